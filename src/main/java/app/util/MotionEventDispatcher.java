/*
 * Turns one Android touch event into queued canvas commands, one per affected pointer, all stamped
 * with the same wall-clock time.
 */
package app.util;

import android.view.MotionEvent;

import engine.GameCanvas;

public class MotionEventDispatcher {

    // Command codes passed to the canvas: 1 pressed, 3 dragged, 4 released, 5 cancelled
    public static void dispatchMotionEvent (MotionEvent motionEvent, GameCanvas canvas) {
        long time = System.currentTimeMillis();
        int count = motionEvent.getPointerCount();
        for (int i = 0; i < count; ++i) {
            // Adding the gesture's down time, cut to int, keeps pointer ids from separate gestures
            // apart, even when Android reuses pointer id 0.
            int pid = motionEvent.getPointerId(i) + (int) motionEvent.getDownTime();
            int x = (int) motionEvent.getX(i);
            int y = (int) motionEvent.getY(i);
            switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // The action index names the one pointer that changed. For example, when a second
                // finger lifts with index 1, only i == 1 queues a release, and the finger still
                // down is left alone.
                if (i == ((motionEvent.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT))
                    canvas.queueCommand(pid, 4, x, y, time);
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancel ends the whole gesture, so every pointer still down is cancelled.
                canvas.queueCommand(pid, 5, x, y, time);
                break;
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                if (i == ((motionEvent.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT))
                    canvas.queueCommand(pid, 1, x, y, time);
                break;
            case MotionEvent.ACTION_MOVE:
                // Move events carry every active pointer, so each one queues a drag.
                canvas.queueCommand(pid, 3, x, y, time);
                break;
            }
        }
    }

}
