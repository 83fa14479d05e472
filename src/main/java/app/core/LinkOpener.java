/*
 * Runnable that, when run, starts a view intent for the given URL, so the launch can be posted to
 * a handler.
 */
package app.core;

import android.content.Intent;
import android.net.Uri;

import com.sellaza.BCOneAndroid.xyzApplication;

final class LinkOpener
    implements Runnable
{

    LinkOpener(xyzApplication application, String url)
    {
        this.application = application;
        this.url = url;
    }

    @Override
    public void run()
    {
        application.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
    }

    final xyzApplication application;
    final String url;
}
