/*
 * Resolves the app's external files directory once and caches it. setApplication must be called
 * before the first getExternalDir call. The class also reports whether external storage is mounted
 * for reading or writing, and reads the platform SDK level.
 */
package app.util;

import android.annotation.TargetApi;
import android.app.Application;
import android.os.Build;
import android.os.Environment;

import java.io.File;

@SuppressWarnings("deprecation")
public class StorageUtils {

    @TargetApi(8)
    public static File getExternalDir() {
        if (externalDir == null) {
            // From API 8 (FROYO) on, the platform call is used. Older builds get the path built by
            // hand as sdcard/Android/data/<package>/files.
            if (getSdkVersion() >= Build.VERSION_CODES.FROYO) { 
                externalDir = application.getExternalFilesDir (null);
            } else {
                File sdcard = Environment.getExternalStorageDirectory();
                File android = new File(sdcard, "Android");
                File data = new File(android, "data");
                File pkg = new File(data, application.getPackageName());
                externalDir = new File(pkg, "files");
            }
        }
        return externalDir;
    }

    private static File externalDir;


    public static void setApplication (Application application) {
        StorageUtils.application = application;
    }
    private static Application application;


    public static boolean isExternalStorageUsable (boolean writable) {
        String state = Environment.getExternalStorageState();
        boolean available = false;
        boolean readWrite = false;
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            available = true;
            readWrite = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            available = true;
            readWrite = false;
        }
        // Mounted means readable and writable, and mounted read-only means readable only. Any
        // other state is unusable, so asking for writable succeeds only when the state is mounted.
        return writable ? available && readWrite : available;
    }


    public static int getSdkVersion() {
        int sdkVersion = 0;
        try {
            // Build.VERSION.SDK is a string. If it does not parse, the result is 0, which
            // getExternalDir treats as older than FROYO.
            sdkVersion = Integer.parseInt(Build.VERSION.SDK);
        } catch (NumberFormatException ignored) {
        }
        return sdkVersion;
    }

}
