/*
 * Checked exception that can be built with or without a message.
 */
package app.host;

public class EngineException extends Exception {

    public EngineException () {
        super();
    }

    public EngineException (String message) {
        super (message);
    }
}
