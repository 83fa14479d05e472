/*
 * Dialog button handler that starts the resource download, keeping any archive already on storage,
 * once the user accepts the mobile-data warning.
 */
package com.sellaza.BCOneAndroid;

import android.content.DialogInterface;

class ConfirmDownloadListener implements DialogInterface.OnClickListener {
	final AssetLoader owner;

	ConfirmDownloadListener(
			AssetLoader activity) {
		this.owner = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		owner.downloadResources(false);
	}
}
