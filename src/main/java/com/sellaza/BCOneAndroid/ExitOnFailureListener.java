package com.sellaza.BCOneAndroid;

import android.content.DialogInterface;

/**
 * No on the download-failed dialog; the user declined to retry, so the activity finishes.
 */
class ExitOnFailureListener implements DialogInterface.OnClickListener {
	final AssetLoader owner;

	ExitOnFailureListener(
			AssetLoader activity) {
		this.owner = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The user has decided to exit. End the
		// application
		dialog.cancel();
		owner.finish();
	}
}
