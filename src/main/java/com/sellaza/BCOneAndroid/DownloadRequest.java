package com.sellaza.BCOneAndroid;

import java.io.File;
import java.net.URL;

/** This class bundles a URL and a destination for the download task.
 */
public class DownloadRequest {
	final AssetLoader owner;
	URL url;
	File target;
	
	
	/**
	 * url may be null when toUrl failed; no field is checked here.
	 */
	public DownloadRequest(AssetLoader owner, URL url, File target) {
		super();
		this.owner = owner;
		this.url = url;
		this.target = target;
	}

}
