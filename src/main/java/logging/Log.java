/*
 * Debug logging sink whose debug method discards every message.
 */
package logging;

public class Log {

    public static void debug(String message) {
    }

}
