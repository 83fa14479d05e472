/*
 * Reads string values from the activity's metadata through the activity held by the game bridge.
 * hasLink and hasPublisher report whether a value is non-null, and openLink opens the link value
 * if present.
 */
package app.core;

import app.util.ActivityMetaData;
import com.sellaza.BCOneAndroid.xyzApplication;
import engine.GameBridge;

public class LinkHelper
{

    private static final String fetchConfig(String key)
    {
        return ActivityMetaData.getMetaDataString((xyzApplication)GameBridge.activity, key);
    }

    public static final void openLink()
    {
        String url = fetchConfig("dchoc-gmg-link");
        if (url != null)
        {
            xyzApplication activity = (xyzApplication)GameBridge.activity;
            // The link is opened by posting to the activity's handler rather than on the calling
            // thread.
            activity.handler.post(new LinkOpener(activity, url));
        }
    }

    public static final boolean hasLink()
    {
        return fetchConfig("dchoc-gmg-link") != null;
    }

    public static final boolean hasPublisher()
    {
        return fetchConfig("publisher") != null;
    }
}
