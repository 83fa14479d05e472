/*
 * Dialog button handler that closes the dialog and finishes the loader activity when the
 * configured main activity class cannot be loaded.
 */
package com.sellaza.BCOneAndroid;

import android.content.DialogInterface;

class ExitOnCancelListener implements DialogInterface.OnClickListener {
	final AssetLoader owner;

	ExitOnCancelListener(
			AssetLoader activity) {
		this.owner = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
		owner.finish();
	}
}
