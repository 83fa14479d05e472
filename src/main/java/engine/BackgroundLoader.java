/*
 * Builds an image on a timer thread and keeps it in static fields. State 1 builds it from a byte
 * array, and state 2 from a resource id and size. Each run retries until a non-null image comes
 * back. Then it cancels the timer, clears it and wakes one thread waiting on the lock.
 */
package engine;

import engine2.Image;

import java.util.Timer;
import java.util.TimerTask;

public class BackgroundLoader extends TimerTask {
    private static int state = 0;
    private static byte[] data = null;
    private static Image loaded = null;
    private static int resourceId = 0;
    private static int resourceSize = 0;
    private static Timer timer = null;
    private static final Object lock = new Object();

    public static void reset() {
        state = 0;
        data = null;
        loaded = null;
        resourceId = 0;
        resourceSize = 0;
        timer = null;
    }

    public void run() {
        try {
            switch(state) {
                case 1:
                    loaded = Image.createImage(data, 0, data.length);
                    if(loaded != null) {
                        state = 0;
                    }
                    break;
                case 2:
                    loaded = Image.fromResource(resourceId, resourceSize);
                    if(loaded != null) {
                        state = 0;
                    }
                    break;
            }
        } catch(Exception e) {
        }

        // A failed or null decode leaves state unchanged, so the next timer tick tries again.
        if(state == 0) {
            timer.cancel();
            timer = null;
            synchronized(lock) {
                lock.notify();
            }
        }

    }
}
