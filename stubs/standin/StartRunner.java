package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.sellaza.BCOneAndroid.AssetLoader;
import com.sellaza.BCOneAndroid.GlInfoRenderer;
import com.sellaza.BCOneAndroid.R;
import com.sellaza.BCOneAndroid.xyzApplication;

import app.text.StringResources;
import engine.GameLoop;
import engine2.GameEngine;
import engine2.GameSurface;
import engine2.MenuList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Host driver for the start command (not a test; surefire's default run leaves it out). It plays
 * the device's and the user's part around the app: starts ContentServer on the content folder
 * (system property content.folder, default target/content; an empty or missing folder gets
 * ContentPack's zip at the fallback path), mounts external storage, puts the device on Wi-Fi,
 * launches the launcher activity the way the launcher icon does, does the GL thread's part with
 * GlStandIn's GL, drives the main looper until the next activity is started, prints the status
 * texts, any dialog and the unpacked files, and saves target/launcher.png (with Robolectric's
 * native graphics, which the pom's start-screenshot profile turns on where its library exists). It
 * then starts the game from that intent (see play) with the GPU stand-in (EglStandIn) as the driver.
 * Run: mvn -B -q test -Dtest=StartRunner -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(GpuRunner.class)
public class StartRunner {
	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PackageManager pm = app.getPackageManager();
		Intent icon = pm.getLaunchIntentForPackage(app.getPackageName());
		ActivityInfo info = pm.getActivityInfo(icon.getComponent(), PackageManager.GET_META_DATA);

		File folder = new File(System.getProperty("content.folder", "target/content"));
		String[] held = folder.list();
		if (held == null || held.length == 0) {
			System.out.println("made " + ContentPack.write(folder, pm.getPackageInfo(app.getPackageName(), 0).versionCode));
		}
		ContentServer server = startServer(folder, info);
		shadowOf(pm).addOrUpdateActivity(info);

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The device's media player: it opens any sound file, as PlayTest's does.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(6000, 0));
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

		System.out.println("launching " + icon.getComponent().getClassName());
		@SuppressWarnings("unchecked")
		ActivityController<Activity> controller = Robolectric.buildActivity(
				(Class<Activity>) Class.forName(icon.getComponent().getClassName()), icon).create();
		AssetLoader loader = (AssetLoader) controller.get();
		// Runs the renderer once on the main thread before start and resume, whereas GLSurfaceView
		// calls it repeatedly on its own GL thread after the surface exists.
		runGlThreadPart(loader);
		controller.start().postCreate(null).resume().visible();

		Intent next = drive(loader, server);
		server.stop();
		screenshot(loader, new File("target/launcher.png"));
		if (next == null) {
			throw new AssertionError("the launcher did not start the next activity");
		}
		System.out.println("next activity started: " + next.getComponent().flattenToShortString()
				+ (loader.isFinishing() ? "; launcher finished" : ""));
		File dir = app.getExternalFilesDir(null);
		for (String name : dir.list()) {
			System.out.println("  unpacked " + name + " (" + new File(dir, name).length() + " bytes)");
		}
		System.out.println("  content_index " + new File(app.getFilesDir(), "content_index").length() + " bytes");
		play(next);
	}

	/**
	 * Starts the game from the launcher's intent, does the window system's part (the game surface
	 * is created at the display's size), picks the language the menu offers first, as a user
	 * pressing fire, and runs the game for a few seconds, printing what the GPU stand-in recorded.
	 */
	private static void play(Intent next) throws Exception {
		ActivityController<xyzApplication> controller = Robolectric.buildActivity(xyzApplication.class, next).setup();
		xyzApplication game = controller.get();
		GameSurface surface = GameEngine.renderHost.view;
		Display display = game.getWindowManager().getDefaultDisplay();
		// Calls the surface callbacks directly at the display's size; on a device the window
		// system makes these calls once the surface is laid out.
		surface.surfaceCreated(surface.getHolder());
		surface.surfaceChanged(surface.getHolder(), 0, display.getWidth(), display.getHeight());
		System.out.println("game: " + GameLoop.getCurrent().getClass().getName() + ", surface " + display.getWidth() + "x" + display.getHeight());
		for (long end = System.currentTimeMillis() + 10000; !(GameEngine.current instanceof MenuList); Thread.sleep(10)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no language menu");
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.println("language menu: " + String.join(", ", StringResources.getLanguageNames())
				+ " (" + ((MenuList) GameEngine.current).getItemCount() + " lines)");
		GlStandIn gpu = EglStandIn.gpu;
		int start = gpu.calls.size();
		int swaps = EglStandIn.swaps;
		// Only a key-down is sent; no matching key-up follows, as it would on a device.
		game.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
		int frames = GameLoop.getCurrent().getFrameCount();
		// GL calls and swaps so far, noted each time the swap count moves (at most 8 times)
		int[] calls = new int[9], swapped = new int[9];
		calls[0] = start;
		swapped[0] = swaps;
		int marks = 0;
		for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(2)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (marks < 8 && EglStandIn.swaps != swapped[marks]) {
				swapped[++marks] = EglStandIn.swaps;
				calls[marks] = gpu.calls.size();
			}
		}
		System.out.println("language chosen: " + StringResources.getLanguageNames()[StringResources.currentIndex]
				+ " (string 0: \"" + StringResources.getString(0) + "\")");
		System.out.println("frames run: " + (GameLoop.getCurrent().getFrameCount() - frames) + " in 3 s, buffer swaps "
				+ (EglStandIn.swaps - swaps) + "; textures uploaded " + count(gpu, start, gpu.calls.size(), "TexImage2D"));
		for (int m = 1; m <= marks; m++) {
			System.out.println("  up to swap " + (swapped[m] - swaps) + ": " + count(gpu, calls[m - 1], calls[m], "glDraw")
					+ " draw calls, " + count(gpu, calls[m - 1], calls[m], "glBindTexture") + " texture binds, "
					+ (calls[m] - calls[m - 1]) + " GL calls, " + (swapped[m] - swapped[m - 1]) + " buffer swap(s)");
		}
		controller.pause();
		System.out.println("game left: " + (game.isFinishing() ? "activity finishing" : "still running"));
	}

	/** Recorded calls in [from, to) whose name contains part. */
	private static int count(GlStandIn gpu, int from, int to, String part) {
		int n = 0;
		for (int i = from; i < to; i++) {
			n += gpu.calls.get(i).name.contains(part) ? 1 : 0;
		}
		return n;
	}

	/** Listens on server_root's port; if it is taken, on a free one, and points server_root there. */
	private static ContentServer startServer(File folder, ActivityInfo info) throws IOException {
		URI root = URI.create(info.metaData.getString("server_root"));
		ContentServer server;
		try {
			server = new ContentServer(folder, root.getPort());
		} catch (IOException taken) {
			server = new ContentServer(folder, 0);
			info.metaData.putString("server_root", "http://127.0.0.1:" + server.port() + root.getPath());
		}
		System.out.println("content server: " + info.metaData.getString("server_root") + " serving " + folder);
		return server;
	}

	/** What GLSurfaceView's GL thread does once the surface exists: the renderer's first calls. */
	private static void runGlThreadPart(AssetLoader loader) {
		// A recorder separate from EglStandIn.gpu, so these calls never appear in the counts that
		// play prints.
		GlStandIn driver = new GlStandIn();
		GL10 gl = driver.gl();
		Display display = loader.getWindowManager().getDefaultDisplay();
		GlInfoRenderer renderer = new GlInfoRenderer(loader);
		renderer.onSurfaceCreated(gl, null);
		renderer.onSurfaceChanged(gl, display.getWidth(), display.getHeight());
		renderer.onDrawFrame(gl);
		System.out.println("GL: " + driver.vendor + " / " + driver.renderer + " / " + driver.extensions);
	}

	/** Runs the main looper for up to a minute, printing each status text, request and dialog. */
	private static Intent drive(AssetLoader loader, ContentServer server) throws InterruptedException {
		int[] served = { 0 };
		Runnable requests = () -> {
			while (served[0] < server.requests.size()) {
				System.out.println("  server: " + server.requests.get(served[0]++));
			}
		};
		TextView status = (TextView) loader.findViewById(R.id.StatusOutput);
		status.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			String last;

			public void afterTextChanged(Editable s) {
				requests.run();
				if (!s.toString().equals(last)) {
					System.out.println("status: " + (last = s.toString()));
				}
			}
		});
		AlertDialog dialog = null;
		for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
			requests.run();
			// Any new dialog ends the drive at once with null, so start then fails without waiting
			// for a later activity.
			if (ShadowAlertDialog.getLatestAlertDialog() != dialog) {
				dialog = ShadowAlertDialog.getLatestAlertDialog();
				System.out.println("dialog: " + shadowOf(dialog).getMessage());
				return null;
			}
			Intent next = shadowOf(loader).getNextStartedActivity();
			if (next != null) {
				return next;
			}
		}
		return null;
	}

	private static void screenshot(Activity activity, File png) throws IOException {
		if (ConfigurationRegistry.get(GraphicsMode.Mode.class) != GraphicsMode.Mode.NATIVE) {
			System.out.println("no screenshot: it needs Robolectric's native graphics (robolectric.graphicsMode=NATIVE),"
					+ " which has no Linux Arm build");
			return;
		}
		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (OutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen saved to " + png);
	}
}
