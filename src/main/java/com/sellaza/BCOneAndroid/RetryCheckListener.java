/*
 * Retry button of the storage-not-ready dialog: it reruns checkPrerequisites, which shows the same
 * dialog again while external storage stays unusable.
 */
package com.sellaza.BCOneAndroid;

import android.content.DialogInterface;

class RetryCheckListener implements DialogInterface.OnClickListener {
	final AssetLoader owner;

	RetryCheckListener(
			AssetLoader activity) {
		this.owner = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		owner.checkPrerequisites();
	}
}
