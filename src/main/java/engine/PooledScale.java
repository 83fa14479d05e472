/*
 * Keeps a static pool of 16 preallocated scale holders; reset discards them for fresh ones whose
 * scale starts at 1024.
 */
package engine;

public class PooledScale {
	private static int poolIndex; // pooling utils to avoid repeated object allocations
	private static PooledScale[] pool=new PooledScale[16];
	
	static {
		for (int i=0;i<16;i++) {
			pool[i]=new PooledScale();
		}
	}
	
	public static void reset() {
		pool=null;
		poolIndex=0;
		pool=new PooledScale[16];
		for (int i=0;i<16;i++) {
			pool[i]=new PooledScale();
		}
	}
	
	public int scale=1024;
	

	
	public String toString() {
		return null;
	}
}
