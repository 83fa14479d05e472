/*
 * Adds packed actions and conditions to GameLoop. Once per frame it handles at most one queued
 * action and one queued data item before the base frame end runs. Actions and conditions keep
 * their kind in the low 10 bits and their argument above them. pack instead fits a kind and two
 * 11-bit values that extractX and extractY read back.
 */
package engine;

import java.util.Vector;

public abstract class QueuedHandler extends GameLoop {
    private Vector pendingKeys;
    private Vector pendingPayloads;
    private Vector pendingEvents;

    public static int pack(int a, int b, int c) {
        // Example: pack(5, 100, 200) is 5 | 100 << 10 | 200 << 21; extractX gives 100 and extractY
        // gives 200. A value of c of 1024 or more sets bit 31, yet extractY still masks to 11
        // bits. The value of a must be under 1024 or it runs into b.
        return (b & 0x7ff) << 10 | (c & 0x7ff) << 21 | 0 | a;
    }

    public static int packPair(int id, int arg) {
        return (arg << 10) | id;
    }

    public static int packEntry(int id, int payload) {
        return (payload << 10) | id;
    }

    public static int actionKind(int action) {
        return action & 0x3ff;
    }

    /**
     * Arithmetic shift, so a negative packed value gives a negative argument.
     */
    public static int actionArg(int action) {
        return action >> 10;
    }

    public static int conditionKind(int condition) {
        return condition & 0x3ff;
    }

    public static int conditionArg(int condition) {
        return condition >> 10;
    }

    public void handleData(int key, byte[] data) {
    }

    /**
     * Kind 1 and unknown kinds never hold, kind 2 always does, and kind 3 depends on its
     * timer.
     */
    public boolean testCondition(int condition) {
        boolean met = false;
        switch (conditionKind(condition)) {
            default:
                break;
            case 1:
                break;
            case 3:
                met = isTimerExpired(conditionArg(condition));
                break;
            case 2:
                met = true;
        }
        return met;
    }

    public void handleAction(int action) {
        switch (actionKind(action)) {
            default:

        }
    }

    /**
     * Each queue is read under the object's monitor and handled outside it. Keys and payloads are
     * parallel vectors removed together, and null queues are skipped.
     */
    protected void onFrameEnd() {
        Integer keyObj = null;
        if(this.pendingEvents != null) {
            synchronized(this) {
                if(this.pendingEvents.size() > 0) {
                    keyObj = (Integer)this.pendingEvents.elementAt(0);
                    this.pendingEvents.removeElementAt(0);
                }
            }
        }

        if(keyObj != null) {
            this.handleAction(keyObj.intValue());
            keyObj = null;
        }

        if(this.pendingKeys != null) {
            byte[] dataBlob = null;
            synchronized(this) {
                if(this.pendingKeys.size() > 0) {
                    keyObj = (Integer)this.pendingKeys.elementAt(0);
                    dataBlob = (byte[])this.pendingPayloads.elementAt(0);
                    this.pendingKeys.removeElementAt(0);
                    this.pendingPayloads.removeElementAt(0);
                }
            }

            if(keyObj != null) {
                this.handleData(keyObj.intValue(), dataBlob);
            }
        }

        super.onFrameEnd();
    }

    protected int extractX(int packed) {
        return actionArg(packed) & 2047;
    }

    protected int extractY(int packed) {
        return actionArg(packed) >> 11 & 2047;
    }
}
