package com.sellaza.BCOneAndroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.util.StorageUtils;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Launcher activity. It checks prerequisites and the content index, downloads resources when
 * needed, and then starts the class named by the main_activity meta-data.
 */
public class AssetLoader extends Activity {
	ZipUnpackTask unzipTask;
	DownloadTask downloadTask;

	TextView statusView;
	ProgressBar progressBar;
	WifiManager.WifiLock wifiLock;
	private PowerManager.WakeLock screenWakeLock;
	File resourceDir;
	File appFilesDir;
	// Set while the fixed default path downloads, so that its "not found" ends the retries.
	boolean fallbackRequested;

	// Handler for the main thread
	private Handler handler;
	// The surface view for the 3D graphics
	private GLSurfaceView glView;

	/**
	 * Returns null for a malformed URL, and callers pass that value on unchecked.
	 */
	URL toUrl(String url) {
        URL finalUrl = null;
        try {
			finalUrl = new URL(url);
		} catch (MalformedURLException e) {
			// Return null on a malformed URL
			e.printStackTrace();
		}
		return finalUrl;
	}

	AssetPathBuilder pathBuilder;

	/**
     * Resolves the resource download URL.
     * @param fallback if true, it uses the fixed default resources URL
     * @return An URL object with the resource URL.
     */
	private URL resolveResourceUrl(boolean fallback) {
		// The resource URL is build with its directory name
		// the server root and the version of the application

		while (!pathBuilder.ready) {
			try {
				Thread.sleep(100);
			} catch (Exception e) {
			}
		}
		// The loop above polls every 100 ms with no timeout, so this waits for as long as
		// pathBuilder.ready stays false.
		String serverRoot = AssetLoader.readMetaData(this, "server_root");

		String resourcePath = serverRoot + pathBuilder.buildResourcePath() + "/resources.zip";

		// When fallback is true the fixed default path is used; when false, the device-specific
		// path is used.
		if (fallback) {
			resourcePath = serverRoot + pathBuilder.buildDefaultPath() + "/resources.zip";
		}

		// Make the resource name a URL
		return toUrl(resourcePath);
	}

	void startUnzip(File archive) {
		unzipTask = new ZipUnpackTask(this);
		unzipTask.execute(archive);
	}

	/**
	 * A null stream is a no-op and close errors are ignored.
	 */
	void closeQuietly(InputStream stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (Exception e) {
				// do nothing on purpose
			}
		}
	}

	void closeQuietly(OutputStream stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (Exception e) {
				// do nothing on purpose
			}
		}
	}

	/*****************************
	 * DOWNLOAD
	 *****************************/
	private void startDownload(URL url, File dir) {
		// Keep the Wi-Fi connection awake during the download
		wifiLock.acquire();

		// Launch the download on a working thread
		downloadTask = new DownloadTask(this);
		// The Wi-Fi lock taken above is released in onDestroy if it is still held.
		DownloadRequest downloadRequest = new DownloadRequest(this, url, dir);
		downloadTask.execute(downloadRequest);

	}

	/**
	 * Checks run in order: main activity class, then external storage, then the content index.
	 * Retry on the storage dialog runs the whole chain again.
	 */
	final void checkPrerequisites() {
		if (!isMainActivityAvailable()) {
			// The main activity class could not be found, exit the
			// application
			AlertDialog.Builder errorDialog = new AlertDialog.Builder(this);

			errorDialog.setMessage(R.string.no_application);
			// The dialog is not cancelable, so its buttons are the only way to leave it.
			errorDialog.setCancelable(false);
			errorDialog.setPositiveButton(R.string.ok,
					new ExitOnCancelListener(
							this));
			AlertDialog alert = errorDialog.create();
			alert.show();
		} else if (!StorageUtils.isExternalStorageUsable(true)) {
			// No SD-card, let the user retry or exit the application
			AlertDialog.Builder errorDialog = new AlertDialog.Builder(this);
			errorDialog.setMessage(R.string.SDcardNotReady);
			errorDialog.setCancelable(false);
			errorDialog.setPositiveButton(R.string.retry,
					new RetryCheckListener(
							this));
			errorDialog.setNegativeButton(R.string.cancel,
					new ExitOnCancelDialogListener(
							this));
			AlertDialog alert = errorDialog.create();
			alert.show();
		} else {
			// resource directory is in the external storage
			resourceDir = StorageUtils.getExternalDir();
			// mkdirs returns false when the directory already exists, and the result is not checked.
			resourceDir.mkdirs();
			checkContentIndex();
		}
	}

	final void downloadResources(boolean discardArchive) {
		// Start the download of the resources.
		// If discardArchive is set, delete the previously downloaded archive first.
		if (discardArchive) {
			File resourceFile = new File(resourceDir, "resources.zip");
			resourceFile.delete();
		}
		fallbackRequested = false;
		startDownload(resolveResourceUrl(false), resourceDir);
	}

	/**
	 * Check that the main activity class named in the manifest meta-data can be loaded
	 */
	private boolean isMainActivityAvailable() {
		// Class.forName throws for an unknown name and for null. Both are caught, so the result is
		// false.
		String className = readMetaData(this, "main_activity");
		boolean result = false;
		try {
			result = (Class.forName(className) != null);
		} catch (Exception e) {
			// Nothing to do
		}
		return result;
	}

	final void launchMainActivity() {
		// If the main activity has been specified in the meta-data,
		// launch it after the resources are checked.
		String className = AssetLoader.readMetaData(this, "main_activity");
		// Missing or empty meta-data launches nothing. The runnable is posted through the handler
		// created in onCreate.
		if (className != null && className.length() > 0) {
			handler.post(new StartMainActivityRunnable(this, className));
		}
	}

	private void checkContentIndex() {
		// Check the content index
		File index = new File(appFilesDir, "content_index");

		new ContentIndexChecker(this)
		.execute(index);
	}

	final void checkNetwork() {
		// Check if the device is online
		// First, get the connectivity manager
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// Get network info from the connectivity manager
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();

		// If there is an active network
		if ((info != null) && info.isConnectedOrConnecting()) {
			// If we are connected to a mobile network
			if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
				// Warn the user about the data cost
				AlertDialog.Builder confirmation = new AlertDialog.Builder(this);
				// Mobile network: Yes starts the download and No finishes the activity. Other
				// network types start the download directly.
				confirmation.setMessage(R.string.download_warning);
				confirmation.setCancelable(false);
				confirmation.setPositiveButton(R.string.yes,
						new ConfirmDownloadListener(
								this));
				confirmation.setNegativeButton(R.string.no,
						new ExitOnDeclineListener(
								this));
				AlertDialog alert = confirmation.create();
				alert.show();
			} else {
				// Connected to a "free" internet, start the download
				downloadResources(false);
			}
		} else {
			// Show the "no connection" message
			AlertDialog.Builder noNetwork = new AlertDialog.Builder(this);
			// Retry runs checkNetwork again and Cancel finishes the activity.
			noNetwork.setMessage(R.string.no_connection);
			noNetwork.setCancelable(false);
			noNetwork.setPositiveButton(R.string.retry,
					new RetryConnectionListener(
							this));
			noNetwork.setNegativeButton(R.string.cancel,
					new ExitOnNoConnectionListener(
							this));
			AlertDialog alert = noNetwork.create();
			alert.show();
		}
	}

	final void redownloadResources() {
		// Delete the previously downloaded archive and download
		// the default resources
		new File(resourceDir, "resources.zip").delete();
		// Retries with the fixed default path after deleting the partial archive.
		fallbackRequested = true;
		startDownload(resolveResourceUrl(true), resourceDir);
	}

	final void showDownloadFailed() {
		// Ask the user whether to download again
		AlertDialog.Builder redownload = new AlertDialog.Builder(this);

		redownload.setMessage(R.string.download_failed);
		redownload.setCancelable(false);
		redownload.setPositiveButton(R.string.yes,
				new RetryClickListener(
						this));
		redownload.setNegativeButton(R.string.no,
				new ExitOnFailureListener(
						this));
		AlertDialog alert = redownload.create();
		alert.show();
	}

	
	/**
	 * Returns versionCode as text, or null if the package is not found. In the resource paths that
	 * null becomes the text "null".
	 */
	public String getAppVersion() {
		String version = null;
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
			if (info != null) {
				version = String.valueOf(info.versionCode);
			}
		} catch (PackageManager.NameNotFoundException nnfex) {
			// Don't need to do anything on purpose
		}
		return version;
	}

	/** Get the meta data from activity meta information tag */
	public static String readMetaData(Activity activity, String key) {
		// Non-string meta-data values are converted with String.valueOf. A missing activity info,
		// bundle or key, or NameNotFoundException, gives null.
		try {
			ComponentName name = activity.getComponentName();
			PackageManager packageManager = activity.getPackageManager();

			final ActivityInfo activityInfo = packageManager.getActivityInfo(
					name,
					PackageManager.GET_META_DATA);

			if (activityInfo != null) {
				Bundle meta = activityInfo.metaData;
				if (meta != null) {
					Object value = meta.get(key);
					if (value == null || value instanceof String) {
						return (String) value;
					} else {
						return String.valueOf(value);
					}
				}
			}
		} catch (PackageManager.NameNotFoundException nnfex) {
			// Don't need to do anything on purpose, but we're going to return null
		}
		return null;
	}
	
	
	/**
	 * Installed before super.onCreate, so failures during the rest of the setup also reach it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Install the crash handler before anything else
		Thread.setDefaultUncaughtExceptionHandler(new CrashReportHandler(
				Thread.getDefaultUncaughtExceptionHandler()));

		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		handler = new Handler();
		StorageUtils.setApplication(getApplication());

		pathBuilder = new AssetPathBuilder(this);
		// Set the screen on during the download process
		PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		// The screen stays on from here until onDestroy.
		screenWakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK,
				"lock-screen");
		screenWakeLock.acquire();
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "lock-wifi");

		statusView = (TextView) findViewById(R.id.StatusOutput);
		progressBar = (ProgressBar) findViewById(R.id.ProgressBar01);
		glView = (GLSurfaceView) findViewById(R.id.glview);
		// setRenderer may be called only once per GLSurfaceView; onPause and onResume below
		// require it to have been set.
		glView.setRenderer(new GlInfoRenderer(this));
		
		// content index is read from the app files directory
		appFilesDir = getFilesDir();

		// Runs last, after the views, handler and files directory it uses are assigned.
		checkPrerequisites();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Locks are released only if held, because releasing an unheld WakeLock throws.
		if ((screenWakeLock != null) && screenWakeLock.isHeld()) {
			screenWakeLock.release();
			screenWakeLock = null;
		}
		if ((wifiLock != null) && wifiLock.isHeld()) {
			wifiLock.release();
			wifiLock = null;
		}
		if (downloadTask != null) {
			// cancel(true) interrupts the background thread if the task is running.
			downloadTask.cancel(true);
			downloadTask = null;
		}
		if (unzipTask != null) {
			unzipTask.cancel(true);
			unzipTask = null;
		}
	}

	@Override
	public void onPause() {
		// The GL render thread is paused and resumed together with the activity.
		if (glView != null) {
			glView.onPause();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		if (glView != null) {
			glView.onResume();
		}
		super.onResume();
	}
}
