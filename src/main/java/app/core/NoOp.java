/*
 * Provides a static method whose call does nothing.
 */
package app.core;

public class NoOp
{
    public static final void doNothing()
    {
    }

}
