/*
 * Cancel button of the no-connection dialog: it cancels the dialog and finishes the loader
 * activity instead of checking the network again.
 */
package com.sellaza.BCOneAndroid;

import android.content.DialogInterface;

class ExitOnNoConnectionListener implements DialogInterface.OnClickListener {
	final AssetLoader owner;

	ExitOnNoConnectionListener(
			AssetLoader activity) {
		this.owner = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
		owner.finish();
	}
}
