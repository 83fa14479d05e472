/*
 * Reads one value from the calling activity's manifest meta-data bundle. A String is returned as
 * is, any other type goes through String.valueOf (an integer 5 gives "5"), and an absent key gives
 * null. Null is also returned when the activity info or its bundle is missing, or the component is
 * not found.
 */
package app.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class ActivityMetaData {

    public static String getMetaDataString (Activity context, String key) {
        try {
            ComponentName c = context.getComponentName();
            ActivityInfo ai = context.getPackageManager().getActivityInfo(c, PackageManager.GET_META_DATA);
            if (ai != null) { 
                Bundle b = ai.metaData;
                if (b != null) {
                    Object value = b.get(key);
                    try {
                        return (String) value;
                    } catch (Exception x) {
                        return String.valueOf(value);
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException x) {
        }
        return null;
    }

}
