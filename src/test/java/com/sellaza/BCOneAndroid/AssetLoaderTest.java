/*
 * Drives the launcher activity, declared in the manifest, through Robolectric against a local HTTP
 * content server that serves a temporary folder. Each test sets the network and storage state,
 * serves files, launches, and then waits on the main looper for dialogs or a started activity. The
 * tests check which dialog appears, which requests reach the server, what is unpacked into
 * external files, and that the launcher starts xyzApplication and finishes. launch rewrites the
 * activity's meta-data so server_root points at this server.
 */
package com.sellaza.BCOneAndroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import app.util.StorageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.ContentServer;
import standin.GlStandIn;

/** The launcher's jobs, through AssetLoader as the manifest declares it (download and unpack: GameTest's first run). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-mdpi")
public class AssetLoaderTest {
	/**
	 * The zip path requested under this test's 800x480 configuration with the default GL
	 * extensions.
	 */
	static final String DEVICE = "/800x480_etc1_1/resources.zip";
	/**
	 * Requested after the device path fails; with nothing served it is the last request and gets a
	 * 404.
	 */
	static final String FALLBACK = "/480x320_none_1/resources.zip";

	@Rule public TemporaryFolder content = new TemporaryFolder();
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Kept so tearDown can put the default handler back.
	 */
	final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
	final GlStandIn gl = new GlStandIn();
	ContentServer server;

	@Before
	public void setUp() throws Exception {
		// Cleared by reflection so the storage state set below is read fresh.
		Field cached = StorageUtils.class.getDeclaredField("externalDir"); // kept from the last test
		cached.setAccessible(true);
		cached.set(null, null);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Wi-Fi by default, so only mobile data brings up the download warning.
		network(ConnectivityManager.TYPE_WIFI);
		server = new ContentServer(content.getRoot(), 0);
	}

	@After
	public void tearDown() {
		server.stop();
		Thread.setDefaultUncaughtExceptionHandler(handler);
	}

	/**
	 * A negative type leaves no active network.
	 */
	void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	AssetLoader launch() throws Exception {
		return launch(null);
	}

	/**
	 * Starts the launcher as the manifest declares it, server_root pointed at the test's server
	 * (and main_activity at the class given), then probes GL.
	 */
	AssetLoader launch(String mainActivity) throws Exception {
		PackageManager pm = app.getPackageManager();
		ActivityInfo info = pm.getActivityInfo(new ComponentName(app, AssetLoader.class), PackageManager.GET_META_DATA);
		if (mainActivity != null) {
			// Only replaced when a class name is given; otherwise the manifest's value stands.
			info.metaData.putString("main_activity", mainActivity);
		}
		info.metaData.putString("server_root", "http://127.0.0.1:" + server.port() + "/");
		// Re-registers the edited meta-data before the activity is built, so the launcher reads
		// it.
		shadowOf(pm).addOrUpdateActivity(info);
		ActivityController<AssetLoader> controller = Robolectric.buildActivity(AssetLoader.class).create();
		// Passes gl's extension string to the launcher through the renderer callback.
		new GlInfoRenderer(controller.get()).onSurfaceChanged(gl.gl(), 0, 0); // before the looper runs
		return controller.start().postCreate(null).resume().visible().get();
	}

	void idleUntil(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			// Fails after ten seconds, listing what the server received.
			assertTrue("timed out, server saw " + server.requests, System.currentTimeMillis() < end);
			// Runs the work posted to the main looper, then sleeps, so server threads can
			// progress.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** Waits for a new dialog with this message (not the one given) and returns it. */
	AlertDialog dialog(int message, AlertDialog previous) throws InterruptedException {
		// The earlier dialog is excluded, because a repeated dialog with the same message would
		// otherwise match it at once.
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog() != previous);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(message), shadowOf(dialog).getMessage().toString());
		return dialog;
	}

	static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idles the main looper so the work posted by the button runs before the test continues.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the launcher has started main_activity (Robolectric records the intent) and finished. */
	Intent started(AssetLoader loader) throws InterruptedException {
		idleUntil(() -> shadowOf(loader).peekNextStartedActivity() != null);
		assertTrue(loader.isFinishing());
		Intent intent = shadowOf(loader).getNextStartedActivity();
		// The started intent must name xyzApplication.
		assertEquals(xyzApplication.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	void serve(String path, byte[] data) throws Exception {
		File file = new File(content.getRoot(), path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), data);
	}

	/** A zip of one file, after an entry for each folder given. */
	static byte[] zip(String name, byte[] data, String... folders) throws Exception {
		File file = File.createTempFile("pack", ".zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			// Folder entries come before the file, so a zip can list a folder ahead of its
			// contents.
			for (String folder : folders) {
				out.putNextEntry(new ZipEntry(folder));
			}
			out.putNextEntry(new ZipEntry(name));
			out.write(data);
		}
		return Files.readAllBytes(file.toPath());
	}

	@Test
	public void mobileDataWarnsThenNoClosesAndYesDownloads() throws Exception {
		network(ConnectivityManager.TYPE_MOBILE);
		serve(DEVICE, zip("res.bin", new byte[10]));
		AssetLoader loader = launch();
		AlertDialog first = dialog(R.string.download_warning, null);
		// No closes the launcher before any request reaches the server.
		click(first, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(loader.isFinishing());
		assertTrue(server.requests.isEmpty());
		// A fresh launch shows the warning again, and Yes goes on to the download and the game.
		loader = launch();
		click(dialog(R.string.download_warning, first), DialogInterface.BUTTON_POSITIVE);
		started(loader);
	}

	@Test
	public void noConnectionRetriesThenCancelCloses() throws Exception {
		network(-1);
		AssetLoader loader = launch();
		AlertDialog first = dialog(R.string.no_connection, null);
		// Retry with no network shows the same dialog again.
		click(first, DialogInterface.BUTTON_POSITIVE);
		click(dialog(R.string.no_connection, first), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(loader.isFinishing());
	}

	@Test
	public void storageNotReadyRetriesThenCancelCloses() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN); // no external files dir
		AssetLoader loader = launch();
		AlertDialog first = dialog(R.string.SDcardNotReady, null);
		click(first, DialogInterface.BUTTON_POSITIVE);
		AlertDialog second = dialog(R.string.SDcardNotReady, first);
		// Storage comes back but the network goes away, so the next retry moves on to the
		// connection check.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		network(-1);
		click(second, DialogInterface.BUTTON_POSITIVE);
		click(dialog(R.string.no_connection, second), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(loader.isFinishing());
	}

	@Test
	public void downloadFailureRetriesThenNoCloses() throws Exception {
		// A payload that is not a zip fails after it is downloaded.
		serve(DEVICE, "not a zip".getBytes());
		AssetLoader loader = launch();
		AlertDialog first = dialog(R.string.download_failed, null);
		int served = server.requests.size();
		click(first, DialogInterface.BUTTON_POSITIVE);
		click(dialog(R.string.download_failed, first), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(loader.isFinishing());
		assertTrue(server.requests.size() > served);
		// The retry fetches the device path again, and the server answers 200.
		assertEquals("GET " + DEVICE + " 200", server.requests.get(served));
	}

	@Test
	public void missingFallbackShowsTheFailure() throws Exception {
		// Nothing is served, so both the device path and the fallback get a 404.
		launch();
		dialog(R.string.download_failed, null);
		assertEquals("GET " + FALLBACK + " 404", server.requests.get(server.requests.size() - 1));
	}

	@Test
	public void missingMainActivityShowsDialogAndOkCloses() throws Exception {
		AssetLoader loader = launch("com.sellaza.BCOneAndroid.NoSuchGame");
		click(dialog(R.string.no_application, null), DialogInterface.BUTTON_POSITIVE);
		assertTrue(loader.isFinishing());
		// An unknown main activity is reported before anything is downloaded.
		assertTrue(server.requests.isEmpty());
	}

	@Test
	public void framesetPageIsFollowedToTheZip() throws Exception {
		// The device path serves an HTML frameset whose mainFrame src gives an absolute zip
		// address on this server.
		serve(DEVICE, ("<html><frameset><frame name=\"mainFrame\" src=\"http://127.0.0.1:" + server.port()
				+ "/mirror/pack.zip\"></frameset></html>").getBytes());
		serve("/mirror/pack.zip", zip("res.bin", new byte[7]));
		started(launch());
		// The 7 bytes from the mirror zip are unpacked into external files.
		assertEquals(7, new File(app.getExternalFilesDir(null), "res.bin").length());
	}

	@Test
	public void framesetPageWithoutAZipLinkFails() throws Exception {
		// The frame points at a page rather than a zip, so the download fails.
		serve(DEVICE, "<frame name=\"mainFrame\" src=\"http://127.0.0.1/pack.html\">".getBytes());
		launch();
		dialog(R.string.download_failed, null);
	}

	@Test
	public void framesetPageWithARelativeZipLinkFails() throws Exception {
		// A relative src is not followed, so the download fails.
		serve(DEVICE, "<frame name=\"mainFrame\" src=\"mirror/pack.zip\">".getBytes());
		launch();
		dialog(R.string.download_failed, null);
	}

	@Test
	public void zipSentWithoutItsLengthIsUnpacked() throws Exception {
		// The server sends the body without a length, and the launcher must read it to the end.
		server.chunked = true;
		serve(DEVICE, zip("res.bin", new byte[5]));
		started(launch());
		assertEquals(5, new File(app.getExternalFilesDir(null), "res.bin").length());
	}

	@Test
	public void zipWithAFolderIsUnpackedAndIndexed() throws Exception {
		serve(DEVICE, zip("sub/res.bin", new byte[6], "sub/"));
		started(launch());
		assertEquals(6, new File(app.getExternalFilesDir(null), "sub/res.bin").length());
		network(-1); // the content index alone starts the game
		// The second launch has no network and starts from what the first run unpacked and
		// indexed.
		started(launch());
	}

	@Test
	public void glProbeSetsSizeAndQualityOfTheUrl() throws Exception {
		gl.extensions = "GL_OES_rgb8_rgba8 GL_ATI_texture_compression_atitc";
		serve("/800x480_atitc_1/resources.zip", zip("res.bin", new byte[1]));
		started(launch());
		// The atitc extension changes the middle of the requested path, and it is the first
		// request made.
		assertEquals("GET /800x480_atitc_1/resources.zip 200", server.requests.get(0));
	}
}
