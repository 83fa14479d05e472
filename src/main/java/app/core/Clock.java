/*
 * Supplies the current wall-clock time in milliseconds from the system clock.
 */
package app.core;

public class Clock
{

    public static long getNowMillis()
    {
        return System.currentTimeMillis();
    }
}
