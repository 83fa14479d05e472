/*
 * Fixed-point linear interpolation with a 10-bit fraction.
 */
package engine2;

import render3d.math.FixedMath;

/**
 * Linear steps between two values; t runs from 0 to 1024 (1.0).
 */
public class Interpolator
{
	/**
	 * With clamp, t outside 0..1024 gives the nearer end value.
	 */
	public static int interpolate(int from, int to, int t, boolean clamp)
	{
		if (clamp)
		{
			t = FixedMath.clamp(t, 0, 1024);
		}

		// Example: 100 to 200 at t 512 gives 100 + (100 * 512 >> 10) = 150; the long product keeps
		// large spans from overflowing int.
		return from + (int) ((long) (to - from) * t >> 10);
	}
}
