/*
 * Mutable integer 2D point whose interpolation treats 1024 as 1.0, giving fractions 10 fractional
 * bits. A static pool of 16 preallocated instances backs create, obtain and obtainCopy. The pool
 * works as a stack, so callers release in the reverse order they obtained and keep at most 16 out
 * at once. resetPool replaces every pooled instance with a new one and rewinds the count.
 */
package engine;

/**
 * A fixed point 2D point that can be pooled for reuse to reduce memory pressure.
 */
public class Point {
	
	public static final Point ZERO = new Point(0, 0);
	public static final Point UNIT_X = new Point(1024, 0);	
	
	
	public int x;
	public int y;

	private static Point pool[]= new Point[16];
	private static int poolCount = 0;
	static{
	for( int i =0 ; i< 16;i++){
	pool[i] = new Point();	
	}
	}
	
	public Point() {
	}	
	public Point( int x , int y) {
		setXY(x, y);
	}
	public static final Point create( int x , int y) {
		Point p = Point.obtain();
		p.setXY(x, y);
		return p;
	}
	
	public static void resetPool(){
		pool = null ;
		poolCount = 0;
		
		pool = new Point[16];
		for( int i =0 ; i< 16;i++){
		pool[i] = new Point();	
		}
	}
	
	/**
	 * Ignores p and only steps the count back, so the next obtain hands out the most recently
	 * obtained slot again.
	 */
	public static final void release(Point p){
		--poolCount;
	}
	
	public static final Point obtain(){		
		return pool[poolCount++];
	}
	
	public static final Point obtainCopy(Point p) {
		Point copy = Point.obtain();
		copy.copyFrom(p);
		return copy;
	}
	public final void add(Point p) {
		x += p.x;
		y += p.y;
	}
	
	
	public final void subtract(Point p) {
		x -= p.x;
		y -= p.y;
	}
	
	public final void shiftLeft(int shift) {
		x <<= shift;
		y <<= shift;
	}
	
	
	
	
	public final void translate(int dx, int dy) {
		x += dx;
		y += dy;
	}	
	
	public void copyFrom(Point p) {
		x = p.x;
		y = p.y;
	}
	
	public boolean equalsPoint(Point other) {
		if(other == null)
			return false;

		if(x != other.x)
			return false;

		return y == other.y;
	}
	

	
	/**
	 * Moves this point toward end by fraction/1024: x=100, end.x=300 and fraction 256 give
	 * 100+(256*200>>10)=150. The halfway case divides, rounding toward zero, while the general
	 * case shifts, rounding down. A fraction of 0 leaves the point unchanged.
	 */
	public void interpolateTo(Point end, int fraction) {
		if (fraction == (1024 >> 1)) {
			x += (end.x - (long) x) / 2;
			y += (end.y - (long) y) / 2;
		} else if (fraction == 1024) {
			x = end.x;
			y = end.y;
		} else if (fraction != 0) {
			final long f = fraction;
			x += (f * (end.x - x)) >> 10;
			y += (f * (end.y - y)) >> 10;
		}
	}
	
	public void interpolateBetween(Point start, Point to, int fraction) {
		if (fraction == (1024 >> 1)) {
			x = start.x + (int) ((to.x - (long) start.x) / 2);
			y = start.y + (int) ((to.y - (long) start.y) / 2);
		} else if (fraction == 1024) {
			x = to.x;
			y = to.y;
		} else if (fraction == 0) {
			x = start.x;
			y = start.y;
		} else {
			final long f = fraction;
			x = start.x + (int) ((f * (to.x - start.x)) >> 10);
			y = start.y + (int) ((f * (to.y - start.y)) >> 10);
		}
	}	

	public void setXY(int x, int y) {
		this.x = x;
		this.y = y;
	}

	@Override
	public String toString() {
		return super.toString();
	}
}
