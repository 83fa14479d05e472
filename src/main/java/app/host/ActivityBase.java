/*
 * Abstract lifecycle base: start stores the instance in the static current before calling onStart,
 * while stop and destroy forward to subclass hooks. The static activity backs property reads, exit
 * and raw-resource lookup, so it must be assigned before any of these is called. The input handler
 * is created on first request and reused after that.
 */
package app.host;

import engine2.GameEngine;

public abstract class ActivityBase {

    protected ActivityBase () {
    }

    protected abstract void onStart();
    protected abstract void onStop();
    protected abstract void onDestroy (boolean unconditional);

    /*
     * Properties can be thought of as being global to the application.
     */
    public final String getProperty (String key) {
        return activity.readConfig (key);
    }


    public void start () {
        current = this;
        onStart();
    }


    public void stop () {
        onStop();
    }


    public void destroy (boolean unconditional) {
        onDestroy (unconditional);
    }


    public final void onPauseHook() {
    }


    public final void onResumeHook() {
    }


    public final void exitApp () {
        exited = true;
        activity.finish();
    }


    public static int getRawResourceId (String name) {
        // Turns the name into a raw resource identifier. For example, "/Sounds/Intro.mp3" loses
        // its leading slash, is lowercased, and has every other character mapped to an underscore,
        // giving "sounds_intro_mp3". getIdentifier returns 0 when nothing matches.
        if (name.startsWith("/")) name = name.substring (1);
        name = name.toLowerCase().replaceAll("[^a-z0-9_]", "_");
        return activity.getResources().getIdentifier (
                activity.getPackageName() + ":raw/" + name, null, null);
    }


    public GameEngine getInputHandler() { 
        return inputHandler == null ? (inputHandler = new GameEngine()) : inputHandler;
    }
    private GameEngine inputHandler;


    public static ActivityBase current;
    public static GameActivity activity;
    public static boolean exited;
}
