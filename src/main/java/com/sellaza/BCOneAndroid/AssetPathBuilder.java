package com.sellaza.BCOneAndroid;

/**
 * ready must become true before resolveResourceUrl can continue; width, height and quality feed
 * buildResourcePath.
 */
public class AssetPathBuilder {
	final AssetLoader owner;

	String deviceName;
	String modelName;
	int width;
	int height;
	String quality;
	// set on the GL thread, polled on the UI thread
	volatile boolean ready;

	
	public AssetPathBuilder(AssetLoader owner) {
		super();
		this.owner = owner;
	}
	
	/**
	 * return a pathname based on width, height, quality and app version
	 */
	String buildResourcePath() {
		// Example: width 800, height 480, quality "high" and version 12 give "800x480_high_12".
		return String.valueOf(width) + "x" + String.valueOf(height) + "_" + quality + "_" + owner.getAppVersion();
	}

	String buildDefaultPath() {
		return "480x320_none"+"_"+owner.getAppVersion();
	}
}
