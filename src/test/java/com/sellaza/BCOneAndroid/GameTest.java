/*
 * Drives the game activity end to end under GpuRunner: it writes the content pack into external
 * files, starts xyzApplication, makes the surface callbacks by hand, and then measures time in
 * presented frames counted by EglStandIn.swaps. An AssetLoaderTest instance serves as a helper
 * rather than as a test, and it owns storage, network and a content server; setUp and tearDown
 * forward to it. The helpers build on each other: install writes the files, index describes them,
 * start brings the activity up, languageMenu waits for the first menu, key and frames drive input
 * and time, and play chains all of these into a running stage. Every test that starts the game
 * must leave GameLoop.getCurrent() null, so that the next test begins with no loop running.
 * PlayTest reuses these helpers through an instance of this class.
 */
package com.sellaza.BCOneAndroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import app.core.LinkHelper;
import app.model.CharacterSprite;
import app.model.FileStreamLoader;
import app.text.StringResources;
import engine.GameCanvas;
import engine.GameLoop;
import engine.ResourceStore;
import engine.Vec3;
import engine2.GameEngine;
import engine2.GameSurface;
import engine2.MenuList;
import engine2.Font;
import geometry.Vector3;
import render3d.opengles.MorphBlend;
import scene.SceneNode;
import scene.ParticleSystem;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import standin.ContentPack;
import standin.EglStandIn;
import standin.GpuRunner;

/** The game's jobs, from the launcher or the game activity on, with the GPU stand-in. */
@RunWith(GpuRunner.class)
public class GameTest {
	/**
	 * The application whose external files dir receives the unpacked content and whose internal
	 * files dir receives content_index.
	 */
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Its content folder, its server request log and its idleUntil are shared by every test here.
	 */
	final AssetLoaderTest launcher = new AssetLoaderTest();
	/**
	 * Set only by start, so it stays null in tests that never start the game, and tearDown checks
	 * for that before pausing.
	 */
	ActivityController<xyzApplication> game;

	@Before
	public void setUp() throws Exception {
		// Created before the launcher's own setup and deleted after its teardown, so the two steps
		// mirror each other.
		launcher.content.create();
		launcher.setUp(); // storage mounted and reset, Wi-Fi, a content server
	}

	@After
	public void tearDown() throws Exception {
		launcher.tearDown();
		launcher.content.delete();
		// A game that is still running is paused, and the wait for the loop to clear means the
		// next test does not start while this test's loop thread is still running.
		if (game != null && GameLoop.getCurrent() != null) {
			game.pause();
			until(() -> GameLoop.getCurrent() == null);
		}
	}

	/**
	 * All waits go through the launcher's idleUntil, so every test polls state in the same way.
	 */
	void until(BooleanSupplier done) throws InterruptedException {
		launcher.idleUntil(done);
	}

	/** The content the launcher unpacks, written where it unpacks it; returns the file names in the zip's order. */
	Set<String> install() throws Exception {
		// Every entry is written flat under the external files dir, keyed by its name, which is
		// the directory the game loads from.
		Map<String, byte[]> pack = ContentPack.build();
		for (Map.Entry<String, byte[]> file : pack.entrySet()) {
			Files.write(new File(app.getExternalFilesDir(null), file.getKey()).toPath(), file.getValue());
		}
		return pack.keySet();
	}

	/** The content_index of these unpacked files, as ContentIndexChecker reads it: count, then name, size, date. */
	byte[] index(Set<String> names) throws Exception {
		// DataOutputStream writes big-endian values, so each entry is a modified-UTF name with a
		// two-byte length, a four-byte size and an eight-byte timestamp.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream index = new DataOutputStream(bytes);
		index.writeInt(names.size());
		for (String name : names) {
			File file = new File(app.getExternalFilesDir(null), name);
			index.writeUTF(name);
			index.writeInt((int) file.length());
			// The timestamp comes from the file on disk, so an index built here matches only files
			// that have not been rewritten since.
			index.writeLong(file.lastModified());
		}
		return bytes.toByteArray();
	}

	/** Starts the game activity and does the window system's part: the surface is created. */
	xyzApplication start(Intent intent) {
		// setup() takes the activity through create, start and resume, but the window system's
		// surface callbacks are not made, so they are called by hand.
		game = Robolectric.buildActivity(xyzApplication.class, intent).setup();
		GameSurface view = GameEngine.renderHost.view;
		view.surfaceCreated(view.getHolder());
		// The 320 by 480 size given here is the width that the frame test later reads back from
		// the loop.
		view.surfaceChanged(view.getHolder(), 0, 320, 480);
		return game.get();
	}

	MenuList languageMenu() throws InterruptedException {
		// The current engine screen becomes a MenuList only once enough of the pack has loaded to
		// offer the language choice.
		until(() -> GameEngine.current instanceof MenuList);
		return (MenuList) GameEngine.current;
	}

	void key(int code) {
		// A down event and an up event are sent together, so each call is one whole press as the
		// activity's handlers see it.
		game.get().onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
		game.get().onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	/** Waits for this many more frames presented (buffer swaps). */
	void frames(int count) throws InterruptedException {
		// The target is fixed at call time, so the count starts from now and not from any earlier
		// baseline.
		int end = EglStandIn.swaps + count;
		until(() -> EglStandIn.swaps >= end);
	}

	/** The installed game started, its first language chosen by key, and the stage shown. */
	GameCanvas play() throws Exception {
		return play(0);
	}

	/** The same, the language menu read for this many milliseconds before the choice. */
	GameCanvas play(long reading) throws Exception {
		install();
		start(null);
		languageMenu();
		// Real time passes while the menu shows, so time-driven animation on the stage has already
		// moved on when the choice is made, for example 2500 ms in the dancer test.
		Thread.sleep(reading);
		// Fire takes the focused first line, which is language index 0, as the frame test checks
		// through StringResources.currentIndex.
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		frames(5);
		return GameCanvas.instance();
	}

	/**
	 * The launcher runs from the icon (AssetLoaderTest's GL probe and server) and starts the game,
	 * which loads the pack from the unpacked files up to the language menu.
	 */
	void launchGame() throws Exception {
		// launch() runs the launcher from its icon, and started() returns the intent it started,
		// which is passed on so that the game receives the launcher's own intent.
		start(launcher.started(launcher.launch()));
		languageMenu();
		// At the language menu the running loop is already the FileStreamLoader that reads from
		// the unpacked files.
		assertTrue(GameLoop.getCurrent() instanceof FileStreamLoader);
		assertTrue(ResourceStore.isReady());
	}

	@Test
	public void installedContentStartsTheGameWithoutNetwork() throws Exception {
		// A content_index that matches the files on disk is written first, so the launcher's check
		// finds the content already present; the empty request log then shows that the server was
		// never asked.
		Files.write(new File(app.getFilesDir(), "content_index").toPath(), index(install()));
		launcher.network(-1);
		launchGame();
		assertTrue(launcher.server.requests.isEmpty());
	}

	@Test
	@Config(qualifiers = "w800dp-h480dp-mdpi")
	public void firstRunDownloadsUnpacksIndexesAndStartsTheGame() throws Exception {
		ContentPack.write(launcher.content.getRoot(), 1);
		launchGame();
		// the device's path is not served, the fallback is; the flat zip is unpacked in place of the zip
		List<String> requests = launcher.server.requests;
		// The first request is for the device-specific path, which is refused, and the last
		// request is for the fallback, which succeeds.
		assertEquals("GET " + AssetLoaderTest.DEVICE + " 404", requests.get(0));
		assertEquals("GET " + AssetLoaderTest.FALLBACK + " 200", requests.get(requests.size() - 1));
		assertFalse(new File(app.getExternalFilesDir(null), "resources.zip").exists());
		// every file with its size, in the format the installed-content test shows ContentIndexChecker accepts
		byte[] index = Files.readAllBytes(new File(app.getFilesDir(), "content_index").toPath());
		// The launcher's index must equal, byte for byte, the one rebuilt here from the unpacked
		// files, including their sizes and timestamps.
		assertArrayEquals(index(ContentPack.build().keySet()), index);
	}

	@Test
	public void gameStartsLoadsAndPresentsFrames() throws Exception {
		// The baseline is taken before play, so the later comparison counts the loading frames,
		// the five waited for in play, and three more.
		int swaps = EglStandIn.swaps;
		GameCanvas loop = play();
		assertTrue(loop instanceof FileStreamLoader);
		assertTrue(loop.isRunning() && loop.getFrameCount() > 5);
		assertEquals(0, StringResources.currentIndex);
		assertTrue(StringResources.getString(0).length() > 0);
		assertTrue(StringResources.getFontHeight(0) > 0);
		assertEquals(320, loop.getWidth());
		frames(3);
		assertTrue(EglStandIn.swaps > swaps + 5);
		assertTrue(EglStandIn.gpu.count("glDrawElements") > 0);
	}

	@Test
	public void dancerViewDrawsStageAndDancerAndFollowsTheBeat() throws Exception {
		// the language menu read for longer than the dancer's first move lasts (2 s)
		GameCanvas loop = play(2500);
		// These private fields are read through reflection from CharacterSprite, the class that
		// the loop is an instance of.
		MorphBlend blend = (MorphBlend) field(loop, "upperBlend");
		Vec3 camera = (Vec3) field(loop, "cameraPos");
		int firstBlend = blend.getBlend();
		// The camera's coordinates are copied now because the same Vec3 object is read again after
		// the frames and would then show the new values.
		int[] firstCamera = {camera.x, camera.y, camera.z};
		SceneNode body = ((SceneNode) field(loop, "skeleton")).find("UpperBody");
		Vector3 firstBody = new Vector3(), lastBody = new Vector3();
		body.getWorldTransform().getTranslation(firstBody);
		// Both baselines are taken together, so the average below covers exactly the frames(10)
		// window.
		int draws = EglStandIn.gpu.count("glDrawElements");
		int swaps = EglStandIn.swaps;
		frames(10);
		// floor and dancer each frame, then the title screen's text, list fill and text
		assertEquals(5, Math.round((float) (EglStandIn.gpu.count("glDrawElements") - draws) / (EglStandIn.swaps - swaps)));
		assertNotEquals(firstBlend, blend.getBlend());
		assertFalse(Arrays.equals(firstCamera, new int[] {camera.x, camera.y, camera.z}));
		// the dancer's first move plays on the title screen
		body.getWorldTransform().getTranslation(lastBody);
		assertNotEquals(firstBody.y, lastBody.y, 0.01f);
		// particles age each frame and die out
		ParticleSystem particles = (ParticleSystem) field(loop, "effects");
		// The assertion after twelve frames requires a spawned particle to live for fewer than
		// twelve frames.
		particles.spawn(0, new Vec3());
		frames(12);
		assertEquals(0, particles.activeCount);
		// the floor colour under the dancer (0xA0A040 in the pack's grid), 8 per channel step
		assertEquals(0xA0 << 3, ResourceStore.getCell(1948, 0, 4));
		assertEquals(0xA0 << 3, ResourceStore.getCell(1948, 0, 5));
		assertEquals(0x40 << 3, ResourceStore.getCell(1948, 0, 6));
	}

	/** A field of the dancer view (CharacterSprite). */
	static Object field(GameCanvas loop, String name) throws Exception {
		// getDeclaredField finds only fields declared in CharacterSprite itself, and get throws
		// unless the loop is a CharacterSprite.
		Field field = CharacterSprite.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(loop);
	}

	@Test
	public void backQuitsReleasesTheRendererAndFinishes() throws Exception {
		play();
		// Baseline of texture deletions, so a rise after Back shows that the renderer released its
		// textures.
		int deleted = EglStandIn.gpu.count("glDeleteTextures");
		key(KeyEvent.KEYCODE_BACK);
		until(() -> GameLoop.getCurrent() == null);
		assertTrue(EglStandIn.gpu.count("glDeleteTextures") > deleted);
		// The activity finishing is waited for separately, because it can come after the loop has
		// already cleared.
		until(() -> game.get().isFinishing());
	}

	@Test
	public void leavingTheActivityEndsTheGame() throws Exception {
		play();
		// Pausing alone, with no stop or destroy, both ends the loop and finishes the activity.
		game.pause();
		until(() -> GameLoop.getCurrent() == null);
		assertTrue(game.get().isFinishing());
	}

	@Test
	public void configurationChangeResizesThroughTheRenderHost() throws Exception {
		GameCanvas loop = play();
		xyzApplication activity = game.get();
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		RuntimeEnvironment.setQualifiers("+land");
		// The new configuration goes to the same controller; the same activity and the same loop
		// afterwards show that nothing was recreated and that only the size changed.
		game.configurationChange(new Configuration(app.getResources().getConfiguration()));
		// The loop turns wider than tall only once the render host has passed the landscape size
		// on to it.
		until(() -> loop.getWidth() > loop.getHeight());
		assertSame(activity, game.get());
		assertSame(loop, GameLoop.getCurrent());
		assertTrue(loop.isRunning() && !activity.isFinishing());
	}

	@Test
	public void readConfigAndLinkHelper() throws Exception {
		PackageManager pm = app.getPackageManager();
		// The activity info is read with its meta data so that it can be changed and registered
		// again later in the test.
		ActivityInfo info = pm.getActivityInfo(new ComponentName(app, xyzApplication.class), PackageManager.GET_META_DATA);
		xyzApplication activity = Robolectric.buildActivity(xyzApplication.class).create().start().get();
		assertEquals("BCOne", activity.readConfig("MIDlet-Name"));
		assertEquals("MIDP-2.0", activity.readConfig("MicroEdition-Profile"));
		// A key that is not present reads as null.
		assertNull(activity.readConfig("Force-Locale"));
		LinkHelper.openLink();
		// Idling the main looper runs anything that openLink posted before the check; with no link
		// entry, no activity is started.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(activity).getNextStartedActivity());
		// A new Bundle replaces the meta data with only the link entry, and addOrUpdateActivity
		// makes the package manager return the changed info.
		info.metaData = new android.os.Bundle();
		info.metaData.putString("dchoc-gmg-link", "http://127.0.0.1/more");
		shadowOf(pm).addOrUpdateActivity(info);
		LinkHelper.openLink();
		shadowOf(Looper.getMainLooper()).idle();
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://127.0.0.1/more", view.getDataString());
	}

	@Test
	public void languageMenuChosenByTouchLoadsThatLanguage() throws Exception {
		install();
		start(null);
		MenuList menu = languageMenu();
		// The menu has one line for each language name.
		assertEquals(StringResources.getLanguageNames().length, menu.getItemCount());
		// A line is the font height plus 4, so a y of one and a half lines falls in the middle of
		// the second line, which is index 1; with a 12-pixel font the lines are 16 pixels high and
		// y is 24.
		int line = Font.getDefaultFont().getHeight() + 4;
		long now = SystemClock.uptimeMillis();
		Thread.sleep(200); // the menu has been drawn, which places its lines
		// Both events share the same down time, and the up event's time is 50 ms later, so
		// together they form a single short tap.
		game.get().onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, line * 3 / 2, 0));
		game.get().onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, line * 3 / 2, 0));
		// Language 1 loads first, and only after that does the engine move on to the touch-input
		// screen.
		until(() -> StringResources.currentIndex == 1);
		until(() -> GameEngine.current == GameCanvas.getTouchInput());
		assertNotEquals(StringResources.getString(0), null);
		frames(3);
	}
}
