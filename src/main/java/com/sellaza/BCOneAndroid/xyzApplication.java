/*
 * The activity that hosts the game. It creates the GameBridge engine on demand in initRenderer,
 * after clearing static state through GameInitializer. It starts, stops and destroys the engine
 * with the activity lifecycle, and each of these steps needs a live engine and ActivityBase.exited
 * to be false. Key and touch events go to GameEngine.inputHandler with key codes from mapKeyCode.
 * readConfig answers MIDlet manifest lookups with fixed values. Because isRendering is true,
 * pausing destroys the game and finishes the activity.
 */
package com.sellaza.BCOneAndroid;

import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;

import engine.GameBridge;
import engine.GameCanvas;
import engine2.GameEngine;
import game.Session;
import app.host.ActivityBase;
import app.host.GameActivity;
import app.util.MotionEventDispatcher;
import app.util.StorageUtils;

public class xyzApplication extends GameActivity
{
	public GameBridge engine;
	public Handler handler = new Handler();

	int lastTouchX = -1;
	int lastTouchY = -1;
	long lastTouchTime = -1;

	// maps Android key codes to MIDP key codes and characters
	public int mapKeyCode(int keyCode)
	{
		// The order of the tests matters. Each <= test catches every code not claimed above it, so
		// the == tests for volume, power and camera must come before the letter range. Digits:
		// KEYCODE_0 (7) becomes 48 and KEYCODE_9 (16) becomes 57. The D-pad keys up, down, left,
		// right and center (19 to 23) become -1 to -5. Letters: KEYCODE_A (29) becomes 97. Alt
		// keys give -69, shift keys -68, and tab and space both give 32. Any other code passes
		// through unchanged.
		return
			keyCode == KeyEvent.KEYCODE_SOFT_LEFT ? -6:
			keyCode == KeyEvent.KEYCODE_SOFT_RIGHT ? -7:
			keyCode == KeyEvent.KEYCODE_HOME ? -6:
			keyCode == KeyEvent.KEYCODE_BACK ? -74:
			keyCode == KeyEvent.KEYCODE_CALL ? -6:
			keyCode == KeyEvent.KEYCODE_ENDCALL ? -11:
			keyCode <= KeyEvent.KEYCODE_9 ? 57 - (KeyEvent.KEYCODE_9 - keyCode):
			keyCode <= KeyEvent.KEYCODE_DPAD_CENTER ? KeyEvent.KEYCODE_DPAD_CENTER - keyCode - 5:
			keyCode == KeyEvent.KEYCODE_VOLUME_UP ? -70:
			keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ? -71:
			keyCode == KeyEvent.KEYCODE_POWER ? -72:
			keyCode == KeyEvent.KEYCODE_CAMERA ? -73:
			keyCode == KeyEvent.KEYCODE_DEL ? -67:
			keyCode <= KeyEvent.KEYCODE_Z ? 122 - (KeyEvent.KEYCODE_Z - keyCode):
			keyCode == KeyEvent.KEYCODE_COMMA ? 44:
			keyCode == KeyEvent.KEYCODE_PERIOD ? 46:
			keyCode <= KeyEvent.KEYCODE_ALT_RIGHT ? -69:
			keyCode <= KeyEvent.KEYCODE_SHIFT_RIGHT ? -68:
			keyCode <= KeyEvent.KEYCODE_SPACE ? 32:
			keyCode == KeyEvent.KEYCODE_ENTER ? 10:
			keyCode == KeyEvent.KEYCODE_AT ? 64:
			keyCode == KeyEvent.KEYCODE_MENU ? -75:
			keyCode;
	}

	@Override
	public String readConfig(String key)
	{
		// Keys not listed here return null.
		return "MIDlet-1".equals(key) ? "BCOne,/icon.png,core.Tinlet" :
			"MIDlet-Data-Size".equals(key) ? "1000" :
			"MIDlet-Description".equals(key) ? "BCOne" :
			"MIDlet-Name".equals(key) ? "BCOne" :
			"MIDlet-Vendor".equals(key) ? "Example Vendor" :
			"MIDlet-Info-URL".equals(key) ? "http://www.vendor.example" :
			"MIDlet-Icon".equals(key) ? "/icon.png" :
			"MIDlet-Version".equals(key) ? "1.0.0" :
			"MIDlet-Jar-URL".equals(key) ? "BCOne.jar" :
			"MIDlet-Jar-Size".equals(key) ? "-1" :
			"Manifest-Version".equals(key) ? "1.0" :
			"MicroEdition-Configuration".equals(key) ? "CLDC-1.1" :
			"MicroEdition-Profile".equals(key) ? "MIDP-2.0" : null;
	}

	@Override
	public final boolean isRendering()
	{
		return true;
	}

	@Override
	public final boolean isDebuggable()
	{
		return false;
	}

	@Override
	public final boolean isPortrait()
	{
		return true;
	}

	@Override
	public final int getWidthHint()
	{
		// Read from the default display each time this is called.
		return getWindowManager().getDefaultDisplay().getWidth();
	}

	@Override
	public final int getHeightHint()
	{
		return getWindowManager().getDefaultDisplay().getHeight();
	}

	@Override
	public void initRenderer()
	{
		// The null check makes repeated calls keep the current engine. GameEngine statics are
		// cleared and ActivityBase.activity is set before the resets and the GameBridge
		// construction.
		if (engine == null)
		{
			GameEngine.current = null;
			GameEngine.inputHandler = null;
			GameEngine.renderer = null;
			ActivityBase.activity = this;
			ActivityBase.exited = false;
			initGame();
			Session.ready = true;
			engine = new GameBridge();
		}
	}

	public void initGame()
	{
		// Call registries resets
		GameInitializer.initAll();
	}

	public void resumeGame()
	{
		// Exceptions from start are printed and swallowed, so resuming never throws.
		if (engine != null && !ActivityBase.exited)
		{
			try
			{
				engine.start();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}

	public void destroyGame()
	{
		if (engine != null && !ActivityBase.exited)
		{
			try
			{
				engine.destroy(true);
				// Cleared only if destroy returns normally. If destroy throws, the reference stays
				// set.
				engine = null;
			}
			catch (Exception ex)
			{
			}
		}
	}

	public void pauseGame()
	{
		if (engine != null && !ActivityBase.exited)
		{
			try
			{
				engine.stop();
			}
			catch (Exception ex)
			{
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Set before super.onCreate so the hardware volume keys change the music stream. onKeyDown
		// and onKeyUp pass those keys on for this.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		super.onCreate(savedInstanceState);

		StorageUtils.setApplication(getApplication());
	}

	@Override
	protected void onDestroy()
	{
		destroyGame();

		// Cleared only after destroyGame has run.
		StorageUtils.setApplication(null);

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean handled;

		if (GameEngine.inputHandler != null && keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN)
		{
			// The first press goes to pressKey and auto-repeats go to repeatKey. Back and menu are
			// consumed here too.
			if (event.getRepeatCount() == 0)
			{
				GameEngine.inputHandler.pressKey(mapKeyCode(keyCode));
			}
			else
			{
				GameEngine.inputHandler.repeatKey(mapKeyCode(keyCode));
			}
			handled = true;
		}
		else
		{
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		boolean handled;

		if (GameEngine.inputHandler != null && keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN)
		{
			GameEngine.inputHandler.releaseKey(mapKeyCode(keyCode));
			handled = true;
		}
		else
		{
			handled = super.onKeyUp(keyCode, event);
		}

		return handled;
	}

	@Override
	protected void onPause()
	{
		// isRendering always returns true here, so leaving the foreground destroys the engine and
		// finishes the activity.
		if (isRendering())
		{
			destroyGame();
			finish();
		}
		else
		{
			pauseGame();
		}

		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		resumeGame();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// On API 5 and up, touches go to the canvas. If there is no canvas, the event falls
		// through to super.
		if (StorageUtils.getSdkVersion() >= 5)
		{
			// API level 5 and up: hand the event to the canvas
			GameCanvas view = GameCanvas.instance();
			if (view != null)
			{
				MotionEventDispatcher.dispatchMotionEvent(event, view);
			}
		}
		else
		{
			if (GameEngine.inputHandler != null)
			{
				switch (event.getAction())
				{
					case MotionEvent.ACTION_DOWN:
						lastTouchX = Math.round(event.getX());
						lastTouchY = Math.round(event.getY());
						lastTouchTime = System.currentTimeMillis();
						GameEngine.inputHandler.pointerDown(lastTouchX, lastTouchY);
						return true;
					case MotionEvent.ACTION_UP:
						GameEngine.inputHandler.pointerUp(Math.round(event.getX()), Math.round(event.getY()));
						return true;
					case MotionEvent.ACTION_MOVE:
						int moveX = Math.round(event.getX());
						int moveY = Math.round(event.getY());
						long currentTime = System.currentTimeMillis();
						// Reports a move only when more than 10 ms have passed since the last
						// reported point and the position has changed. A move 5 ms after the touch
						// down is dropped, but lastTouch is left as it was, so a later move can
						// still pass.
						if (currentTime - lastTouchTime > 10 && (moveX != lastTouchX || moveY != lastTouchY))
						{
							GameEngine.inputHandler.pointerMove(moveX, moveY);
							lastTouchX = moveX;
							lastTouchY = moveY;
							lastTouchTime = currentTime;
						}
						return true;
					// Other actions, such as cancel, fall through to super.
					default:
						break;
				}
			}
		}
		return super.onTouchEvent(event);
	}
}
