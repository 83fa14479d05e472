/*
 * A dialog button handler that restarts the resource download through the owner. It passes true
 * whichever button was clicked.
 */
package com.sellaza.BCOneAndroid;

import android.content.DialogInterface;

class RetryClickListener implements DialogInterface.OnClickListener
{
	final AssetLoader owner;

	RetryClickListener(AssetLoader owner)
	{
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		owner.downloadResources(true);
	}
}
