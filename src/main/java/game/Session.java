/*
 * A static, non-volatile flag, false until something sets it.
 */
package game;

/**
 * Set once the activity has prepared the game, before the bridge is created.
 */
public class Session {
    public static boolean ready;
}
