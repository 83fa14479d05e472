/*
 * Plays the started game through GameTest's helpers, held as an instance, so setUp and tearDown
 * forward to it. Input arrives as real key and touch events on the activity. Results are read from
 * the game's private fields by reflection (widgetTree, session, sound) and from the GL calls
 * recorded by EglStandIn. Input is handled on the game thread, so each check first waits: handled
 * waits for two swaps, and until polls the state. Round timing uses the wall clock: noteAt turns a
 * chart note into a System.currentTimeMillis time, and waitUntil spins until that time, so taps
 * land within a few milliseconds of the planned deviation.
 */
package com.sellaza.BCOneAndroid;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import app.core.BeatTracker;
import app.text.StringResources;
import app.ui.Widget;
import engine.GameCanvas;
import engine.GameLoop;
import engine.Rect;
import engine.ResourceStore;
import geometry.Vector3;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import scene.SceneNode;

import standin.ContentPack;
import standin.EglStandIn;
import standin.GlStandIn;
import standin.GpuRunner;

/** Playing: the title screen, touch, a round, saved progress and toggles, in the started game. */
@RunWith(GpuRunner.class)
public class PlayTest {
	/**
	 * The helper instance; game.game is its activity controller.
	 */
	final GameTest game = new GameTest();
	/**
	 * The down time of the current gesture, which every later move and up reuses so that they all
	 * belong to one gesture.
	 */
	long down;

	@Before
	public void setUp() throws Exception {
		// Every media source reports a 6000 ms duration and no preparation delay, so the music can
		// be prepared and played with no audio data.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(6000, 0));
		game.setUp();
	}

	@After
	public void tearDown() throws Exception {
		game.tearDown();
	}

	/** A field of the game base. */
	static <T> T get(GameCanvas loop, String name) {
		// The field is looked up by name through the loop's class hierarchy, and T is unchecked,
		// so a wrong type fails only where the caller uses the value.
		return ReflectionHelpers.getField(loop, name);
	}

	static Widget widget(GameCanvas loop, int type) {
		return PlayTest.<Widget>get(loop, "widgetTree").findByType(type);
	}

	void touch(int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		// Only ACTION_DOWN starts a new gesture time.
		down = action == ACTION_DOWN ? now : down;
		game.game.get().onTouchEvent(MotionEvent.obtain(down, now, action, x, y, 0));
	}

	/** Whether a line of the list lies wholly in its viewport at the current scroll. */
	static boolean inView(Widget list, int line) {
		// The bounds are copied before they are offset, so the child's own Rect is not moved;
		// adding the (negative) scroll maps them into the viewport, for example a top of 60 at a
		// scroll of -40 is tested at 20.
		Rect bounds = new Rect(list.getChild(line).getBounds());
		bounds.offset(0, list.getScrollY());
		return list.getViewport().containsRect(bounds);
	}

	/** Waits for the frame after the next one, so input given now has been handled. */
	void handled() throws InterruptedException {
		// A single swap could belong to a frame that was already under way when the input came in.
		game.frames(2);
	}

	@Test
	public void titleScreenIsLaidOutAndDrawnAndKeysMoveTheFocus() throws Exception {
		GameCanvas loop = game.play();
		Rect root = PlayTest.<Widget>get(loop, "widgetTree").getBounds();
		// The root widget covers the whole surface.
		assertEquals(Arrays.asList(0, 0, loop.getWidth(), loop.getHeight()), Arrays.asList(root.left, root.top, root.right, root.bottom));
		// The log is cleared so that it holds only the calls of the frames that follow.
		EglStandIn.gpu.calls.clear();
		game.frames(2);
		List<Integer> drawn = new ArrayList<Integer>();
		// The game thread keeps appending to the log, so it is read under the list's lock.
		synchronized (EglStandIn.gpu.calls) {
			for (GlStandIn.Call call : EglStandIn.gpu.calls) {
				if (call.name.equals("glDrawElements")) {
					// The second argument of glDrawElements is its index count.
					drawn.add((Integer) call.args[1]);
				}
			}
		}
		// a whole frame: floor and dancer, the title's glyphs as textured quads, the list's fill
		int title = 6 * StringResources.getString(ContentPack.S_TITLE).replace(" ", "").length();
		// The four draws must appear in a row somewhere in the log, and the whole list is printed
		// if they do not.
		assertTrue(drawn.toString(), Collections.indexOfSubList(drawn, Arrays.asList(6, 21, title, 6)) >= 0);
		Widget list = widget(loop, ContentPack.W_LIST);
		assertTrue(list.getChild(0).isFocused());
		game.key(KeyEvent.KEYCODE_DPAD_DOWN);
		handled();
		assertTrue(list.getChild(1).isFocused() && !list.getChild(0).isFocused());
		for (int i = 0; i < 2; i++) {
			game.key(KeyEvent.KEYCODE_DPAD_UP);
			handled();
		}
		// from the first line round to the last, which scrolls into view
		assertTrue(list.getChild(3).isFocused());
		game.until(() -> inView(list, 3));
	}

	@Test
	public void tapActivatesDragScrollsAndFlingSettles() throws Exception {
		GameCanvas loop = game.play();
		Widget list = widget(loop, ContentPack.W_LIST);
		Rect line = list.getChild(1).getBounds();
		int x = line.centerX(), y = line.centerY();
		touch(ACTION_DOWN, x, y);
		handled();
		assertTrue(list.getChild(1).isPressed());
		// Each move is one pixel with a frame between moves, so every move is handled alone and
		// the scroll follows the finger exactly to -3.
		for (int dy = 1; dy <= 3; dy++) {
			touch(ACTION_MOVE, x, y - dy);
			game.frames(1);
		}
		handled();
		assertEquals(-3, list.getScrollY());
		// Lifting the finger after a move leaves it with a velocity, which starts the fling.
		touch(ACTION_UP, x, y - 3);
		// let go, it keeps moving
		game.until(() -> list.getScrollY() < -3);
		// The line is no longer pressed once the touch has turned into a drag.
		assertFalse(list.getChild(1).isPressed());
		int at;
		// The scroll is sampled every three frames until two samples are equal, which means the
		// fling has stopped.
		do {
			at = list.getScrollY();
			game.frames(3);
		} while (at != list.getScrollY());
		// the list's end: its viewport (whole lines) is shorter than the list, and shows the last line
		assertEquals(list.getViewport().height() - list.getBounds().height(), at);
		assertTrue(inView(list, 3));
		// dragged back to its start, the song is tapped
		touch(ACTION_DOWN, x, y);
		// Moving by -at brings the scroll from its end position back to 0; no frames pass between
		// these events.
		touch(ACTION_MOVE, x, y - at);
		touch(ACTION_UP, x, y - at);
		game.until(() -> list.getScrollY() == 0);
		// No round is running before the song is tapped.
		assertNull(get(loop, "session"));
		Rect song = list.getChild(0).getBounds();
		touch(ACTION_DOWN, song.centerX(), song.centerY());
		handled();
		assertTrue(list.getChild(0).isPressed());
		touch(ACTION_UP, song.centerX(), song.centerY());
		handled();
		assertNotNull(get(loop, "session"));
	}

	@Test
	public void keysScrollTheListAgainOnceATapsFlingIsOver() throws Exception {
		GameCanvas loop = game.play();
		Widget list = widget(loop, ContentPack.W_LIST);
		Rect line = list.getChild(1).getBounds();
		touch(ACTION_DOWN, line.centerX(), line.centerY());
		touch(ACTION_UP, line.centerX(), line.centerY());
		// lifting the finger flings the list, which slows to a stop within 43 frames
		game.frames(50);
		// Once the fling has stopped, a key moves the focus again and the focused line is scrolled
		// into view.
		game.key(KeyEvent.KEYCODE_DPAD_UP);
		handled();
		assertTrue(list.getChild(3).isFocused());
		game.until(() -> inView(list, 3));
	}

	/** The wall-clock time of the round's note, plus a deviation. */
	static long noteAt(GameCanvas loop, BeatTracker round, int note, int deviation) {
		// A note's chart cell counts 64ths of a beat: for example, with a 500 ms beat, a cell of
		// 128 gives 1000 ms, plus offsetMs.
		float time = round.beatLengthMs * ResourceStore.getCell(ContentPack.CHART, note, 0) / 64 + round.offsetMs;
		int now = ReflectionHelpers.callInstanceMethod(app.core.GameCanvas.class, loop, "getElapsedTime");
		// Subtracting the game's elapsed time from the wall clock gives the wall time of the game
		// clock's zero, to which the round's start and the note time are added.
		return System.currentTimeMillis() - now + round.getStartTime() + (long) time + deviation;
	}

	static void waitUntil(long time) throws InterruptedException {
		// The sleep ends 5 ms early and the loop spins for the rest, because a sleep can overshoot
		// its target.
		Thread.sleep(Math.max(0, time - System.currentTimeMillis() - 5));
		while (System.currentTimeMillis() < time) {
			Thread.onSpinWait();
		}
	}

	/** The song, chosen by fire, starts the round. */
	BeatTracker startRound(GameCanvas loop) throws InterruptedException {
		// Fire activates the focused line, which is the song.
		game.key(KeyEvent.KEYCODE_DPAD_CENTER);
		game.until(() -> get(loop, "session") != null);
		return get(loop, "session");
	}

	@Test
	public void roundJudgesTapsAndMissesThenShowsTheRatingAndReplaysFromTheStart() throws Exception {
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Every MediaPlayer created is collected, and the first one is the music.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		GameCanvas loop = game.play();
		BeatTracker round = startRound(loop);
		// the game thread starts the music just after it sets the round
		game.until(() -> players.get(0).isPlaying());
		assertEquals(ContentPack.CLIP_LIST, GameTest.field(loop, "clipIndex"));
		SceneNode body = ((SceneNode) GameTest.field(loop, "skeleton")).find("UpperBody");
		Vector3 before = new Vector3(), after = new Vector3();
		body.getWorldTransform().getTranslation(before);
		game.frames(3);
		body.getWorldTransform().getTranslation(after);
		assertNotEquals(before.y, after.y, 0.01f);
		touch(MotionEvent.ACTION_CANCEL, 10, 10); // (the first touch loads its classes)
		// notes 0-2 tapped on time, 100 ms early and 100 ms late
		int[] deviation = {0, -100, 100};
		int[] judged = {ContentPack.S_PERFECT, ContentPack.S_EARLY, ContentPack.S_LATE};
		for (int i = 0; i < 3; i++) {
			// Each tap is given one handled frame before its judgement is read.
			waitUntil(noteAt(loop, round, i, deviation[i]));
			touch(ACTION_DOWN, 10, 10);
			touch(ACTION_UP, 10, 10);
			handled();
			assertEquals(judged[i], widget(loop, ContentPack.W_JUDGE).getStringId());
		}
		assertEquals(1, round.perfectCount);
		assertEquals(3, round.combo);
		// Three hits each add 0x1400 (5120) to 51200, which makes 66560.
		assertEquals(51200 + 3 * 0x1400, round.energy);
		// A perfect tap scores 100 and each early or late tap scores 70, giving 240, within a
		// tolerance of 6.
		assertEquals(100 + 2 * 70, round.score, 6);
		// the other five are missed, each with a miss sound; the last miss shows before the round ends
		waitUntil(noteAt(loop, round, 7, 300));
		assertEquals(ContentPack.S_MISS, widget(loop, ContentPack.W_JUDGE).getStringId());
		assertNotNull(get(loop, "session"));
		game.until(() -> get(loop, "session") == null);
		assertEquals(5, round.misses);
		assertEquals(0, round.combo);
		// The sound object's SoundPool shadow logs one play for each of the five misses.
		SoundPool pool = ReflectionHelpers.getField(ReflectionHelpers.getField(loop, "sound"), "soundPool");
		assertEquals(5, ((List<?>) ReflectionHelpers.getField(shadowOf(pool), "playedSounds")).size());
		assertEquals(ContentPack.S_RATING, widget(loop, ContentPack.W_JUDGE).getStringId());
		// The rating and score strings end with a space followed by the round's values.
		assertTrue(StringResources.getString(ContentPack.S_RATING).endsWith(" " + round.getRating()));
		assertTrue(StringResources.getString(ContentPack.S_SCORE).endsWith(" " + round.score));
		// played again soon after, while the song's end still plays, its music starts again
		Thread.sleep(160);
		long again = System.currentTimeMillis();
		startRound(loop);
		Object music = ((Object[]) ReflectionHelpers.getField(ReflectionHelpers.getField(loop, "sound"), "channels"))[0];
		game.until(() -> (long) ReflectionHelpers.getField(music, "startTime") >= again);
		assertTrue(players.get(0).isPlaying());
	}

	@Test
	public void progressSavedAfterARoundIsReadBackOnTheNextStart() throws Exception {
		GameCanvas loop = game.play();
		BeatTracker round = startRound(loop);
		waitUntil(noteAt(loop, round, 0, 0));
		game.key(KeyEvent.KEYCODE_DPAD_CENTER);
		game.until(() -> get(loop, "session") == null);
		assertTrue(round.score > 0);
		game.frames(2); // saved with the next paint
		game.key(KeyEvent.KEYCODE_BACK);
		game.until(() -> GameLoop.getCurrent() == null);
		GameCanvas next = game.play();
		assertNotSame(loop, next);
		// The new loop instance reads the saved score back from the stored progress.
		assertEquals(round.score, (int) get(next, "lastScore"));
		assertTrue(StringResources.getString(ContentPack.S_SCORE).endsWith(" " + round.score));
	}

	@Test
	public void rapidTapsRunTheToggleRowAndTheBoundWidgetFollows() throws Exception {
		GameCanvas loop = game.play();
		Widget bonus = widget(loop, ContentPack.W_BONUS);
		assertFalse(bonus.isShown());
		for (boolean on : new boolean[] {true, false}) {
			for (int i = 0; i < 11; i++) {
				// Eleven quick taps on the bottom-right pixel make one pass: the first pass turns
				// toggle 0 on and the second turns it off.
				touch(ACTION_DOWN, loop.getWidth() - 1, loop.getHeight() - 1);
				touch(ACTION_UP, loop.getWidth() - 1, loop.getHeight() - 1);
			}
			handled();
			assertEquals(on, loop.isEnabled(0));
			// The bonus widget's visibility follows toggle 0 in both passes.
			assertEquals(on, bonus.isShown());
		}
	}
}
