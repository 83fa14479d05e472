/*
 * Abstract Android activity that publishes itself and its requested orientation through static
 * fields. It goes fullscreen without a title bar and starts the subclass renderer in onStart.
 * setupDisplay and onConfigurationChanged keep the render host's size and the landscape flag in
 * step with the device: a fixed portrait or landscape request is enforced by asking for it again,
 * and any other request resizes the render host to the display. It also opens raw resources by
 * name and answers system property lookups.
 */
package app.host;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import engine2.Canvas;
import engine2.GameEngine;

import java.io.InputStream;

abstract public class GameActivity extends Activity {


    public static int orientationRequest = -1;
    public static boolean landscape = false;
    public static GameActivity activity;


    public GameActivity () {
    }


    abstract public String readConfig (String key);
    abstract public boolean isDebuggable ();
    abstract public void initRenderer();
    abstract public boolean isRendering();
    abstract public boolean isPortrait ();

    abstract public int getWidthHint ();
    abstract public int getHeightHint ();

    public static void setupDisplay () {
        // Spins, yielding the thread each time, until the render host reports it is idle, and only
        // then checks the orientation and resizes.
        while (GameEngine.renderHost.isBusy()) {
            // wait until the render host is idle
            Thread.yield();
        }
        // A fixed orientation keeps the current size; any other request value goes on to detach
        // the canvas and resize to the display.
        if (orientationRequest == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ||
            orientationRequest == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
            return;
        GameEngine.renderHost.attachCanvas ((Canvas) null);
        WindowManager windowManager = activity.getWindow().getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        GameEngine.renderHost.setSize (display.getWidth(), display.getHeight());
    }


    @Override
    public void onCreate (Bundle icicle) {
        super.onCreate (icicle);
        getWindow().setFlags (
            WindowManager.LayoutParams.FLAG_FULLSCREEN, 
            WindowManager.LayoutParams.FLAG_FULLSCREEN 
        );

        // Window features have to be requested before a content view is set, so they are requested
        // here in onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_PROGRESS);

        activity = this;
        // Stored statically so the static setupDisplay and the configuration handler can check it.
        orientationRequest = getRequestedOrientation();
        landscape = (orientationRequest == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }


    @Override
    public void onConfigurationChanged (Configuration newConfig) {
        orientationRequest = getRequestedOrientation();
        if (orientationRequest == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ||
            orientationRequest == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            landscape = (orientationRequest == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            View view = GameEngine.renderHost.getView();
            // The view already matches when it is landscape and wider than tall, or portrait and
            // taller than wide. A square view counts as a mismatch, so the orientation is
            // requested again.
            if (!((landscape && (view.getWidth() > view.getHeight())) ||
                (!landscape && (view.getWidth() < view.getHeight())))) {
                if (landscape) {
                    setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else {
                    setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }
        } else {
            // With no fixed orientation, landscape comes from the new configuration, and the
            // render host is resized to the display.
            landscape = (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
            setupDisplay();          
        }
        super.onConfigurationChanged (newConfig);       
    }


    @Override
    protected void onStart () {
        super.onStart ();
        initRenderer();
    }


    public static InputStream openRawResource (String name) {
        int resourceId = ActivityBase.getRawResourceId (name);
        // Returns null when getRawResourceId reports 0 for no match. The lookup goes through
        // ActivityBase.activity, a static field separate from this class's activity.
        return (resourceId == 0) ? null : activity.getResources().openRawResource (resourceId);
    }


    public static String getSystemProperty (String key) {
        // This one key is answered with "1.0"; every other key falls through to the JVM system
        // properties.
        if (("microedition.io.file.FileConnection.version".equals(key))) {
            return "1.0";
        }
        return System.getProperty (key);
    }
}
