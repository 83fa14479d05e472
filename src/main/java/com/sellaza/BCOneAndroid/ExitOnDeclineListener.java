/*
 * Dialog button handler for declining the mobile-data download warning: it cancels the dialog and
 * finishes the loader activity, so nothing is downloaded.
 */
package com.sellaza.BCOneAndroid;

import android.content.DialogInterface;

class ExitOnDeclineListener implements DialogInterface.OnClickListener {
	final AssetLoader owner;

	ExitOnDeclineListener(
			AssetLoader activity) {
		this.owner = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
		// Exit the application
		owner.finish();
	}
}
