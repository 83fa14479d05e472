/*
 * Abstract base with a per-instance Vector and a shared count that reset() zeroes.
 */
package util;

import java.util.Vector;

public abstract class BaseRegistry {
	private Vector items = new Vector();
	private static int count;

	protected BaseRegistry() {
	}

	public static void reset() {
		count = 0;
	}
}
