/*
 * Adds no members; it only names EglOperations under another type.
 */
package gl.egl;

public interface EglCompat extends EglOperations { }
