/*
 * Provides a GameActivity whose abstract members answer null, false, true or 0. install builds one
 * with Robolectric, stores it as the shared static activity and clears the exited flag.
 */
package app.host;

import org.robolectric.Robolectric;

/**
 * The game activity for tests that need the static activity (files, exit); its abstract
 * members answer nothing.
 */
public class HostActivity extends GameActivity {
    public static GameActivity install() {
        ActivityBase.activity = Robolectric.buildActivity(HostActivity.class).create().get();
        ActivityBase.exited = false;
        return ActivityBase.activity;
    }

    public String readConfig(String key) { return null; }
    public boolean isDebuggable() { return false; }
    public void initRenderer() { }
    public boolean isRendering() { return false; }
    public boolean isPortrait() { return true; }
    public int getWidthHint() { return 0; }
    public int getHeightHint() { return 0; }
}
