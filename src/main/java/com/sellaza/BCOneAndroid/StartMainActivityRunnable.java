/*
 * Posted to the main-thread handler once the content index checks out, it finishes the loader and
 * starts the activity named by className in a new task.
 */
package com.sellaza.BCOneAndroid;

import android.content.Intent;

class StartMainActivityRunnable implements Runnable {
	final AssetLoader owner;
	final String className;

	StartMainActivityRunnable(
			AssetLoader activity, String className) {
		this.owner = activity;
		this.className = className;
	}

	@Override
	public void run() {
		Intent newActivity = new Intent();
		newActivity.setClassName(owner, className);
		newActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		owner.finish();
		owner.startActivity(newActivity);
	}
}
