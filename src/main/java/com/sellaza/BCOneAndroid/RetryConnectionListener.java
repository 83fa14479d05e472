/*
 * Retry button of the no-connection dialog: it reruns checkNetwork, which starts the download,
 * shows the mobile-data warning, or shows this dialog again.
 */
package com.sellaza.BCOneAndroid;

import android.content.DialogInterface;

class RetryConnectionListener implements DialogInterface.OnClickListener {
	final AssetLoader owner;

	RetryConnectionListener(
			AssetLoader activity) {
		this.owner = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		owner.checkNetwork();
	}
}
