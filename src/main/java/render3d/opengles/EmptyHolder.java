/*
 * Declares an empty public class with no fields or methods.
 */
package render3d.opengles;

public class EmptyHolder
{
}
