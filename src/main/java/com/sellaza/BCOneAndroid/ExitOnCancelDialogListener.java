package com.sellaza.BCOneAndroid;

import android.content.DialogInterface;

/**
 * Cancel on the storage dialog; the user chose to stop, so the activity finishes.
 */
class ExitOnCancelDialogListener implements DialogInterface.OnClickListener {
	final AssetLoader owner;

	ExitOnCancelDialogListener(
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
