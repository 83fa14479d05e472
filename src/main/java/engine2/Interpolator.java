package engine2;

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
			t = Math.max(0, Math.min(1024, t));
		}

		return from + (int) ((long) (to - from) * t >> 10);
	}
}
