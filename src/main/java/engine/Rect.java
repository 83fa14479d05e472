/*
 * Integer axis-aligned rectangle kept as four edges, where contains treats right and bottom as
 * exclusive. The scaling methods take 1024 as 1.0. Like Point, it keeps a stack-style pool of 16
 * preallocated instances for obtain and obtainCopy, and release only rewinds the count. Point
 * arguments feed the offsetting, moving and alignment methods.
 */
package engine;

public class Rect {
	public int left;
	public int top;
	public int right;
	public int bottom;	
	
		
	private static Rect pool[] = new Rect[16];
	private static int poolCount = 0;
	static{
	for( int i =0 ; i< 16;i++){
	pool[i] = new Rect();	
	}
	}
	
	
	public Rect() {
		
	}

	public Rect(Rect copy) {
		left = copy.left;
		top = copy.top;
		right = copy.right;
		bottom = copy.bottom;
	}
	
	public static void resetPool(){
		pool = null ;
		poolCount = 0;
		
		pool = new Rect[16];
		for( int i =0 ; i< 16;i++){
		pool[i] = new Rect();	
		}
	}
	
	/**
	 * r is not used, so releases must come in reverse order of obtains.
	 */
	public static final void release(Rect r){
		--poolCount;
	}
	
	public static final Rect obtain(){		
		return pool[poolCount++];
	}
	
	public static final Rect obtainCopy(Rect r) {
		Rect copy = Rect.obtain();
		copy.copyFrom(r);
		return copy;
	}	
	public final boolean containsRect(Rect r) {
		return (r.left >= left) && (r.right <= right) && (r.top >= top) && (r.bottom <= bottom);
	}

	/**
	 * Sums the horizontal and vertical gaps to the nearest edge: rect (0,0)-(10,10) and point
	 * (13,14) give 3+4=7, while maxAxisDistanceToPoint gives 4.
	 */
	public final int distanceToPoint(int x, int y) {
		if (contains(x, y)) {
			return 0;
		}

		int dx = 0;
		if (x < left) {
			dx = left - x;
		} else if (x > right) {
			dx = x - right;
		}

		int dy = 0;
		if (y < top) {
			dy = top - y;
		} else if (y > bottom) {
			dy = y - bottom;
		}

		return dx + dy;
	}

	public final int maxAxisDistanceToPoint(int x, int y) {
		int dx = 0;
		if (x < left) {
			dx = left - x;
		} else if (x > right) {
			dx = x - right;
		}

		int dy = 0;
		if (y < top) {
			dy = top - y;
		} else if (y > bottom) {
			dy = y - bottom;
		}

		return Math.max(dx, dy);
	}

	/**
	 * The comparisons are strict, so rectangles that only share an edge do not overlap.
	 */
	public final boolean overlaps(Rect r) {
		return (left < r.right) && (top < r.bottom) && (r.left < right)
				&& (r.top < bottom);
	}

	public final int width() {
		return right - left;
	}

	public final int height() {
		return bottom - top;
	}

	/**
	 * All four edges become equal, so isEmpty reports true and a later unionWith copies the other
	 * rect outright.
	 */
	public final void setEmpty() {
		left = right = top = bottom = Integer.MIN_VALUE;
	}

	/**
	 * Only inverted rects or a single point count as empty; a zero-width rect with nonzero height
	 * does not.
	 */
	public final boolean isEmpty() {
		return left > right || top > bottom || left == right && top == bottom;
	}

	public final void offset(int dx, int dy) {
		left += dx;
		right += dx;
		top += dy;
		bottom += dy;
	}

	public final void offsetBy(Point p) {
		offset(p.x, p.y);
	}

	public final void inflateAll(int n) {
		inflate(n, n, n, n);
	}

	public final void inflate(int l, int t, int r, int b) {
		left -= l;
		top -= t;
		right += r;
		bottom += b;
	}

	/**
	 * Takes a width and a height, not the right and bottom edges.
	 */
	public final void set(int l, int t, int w, int h) {
		left = l;
		top = t;
		right = l + w;
		bottom = t + h;
	}

	public final void moveTo(int x, int y) {
		offset(x - left, y - top);
	}

	public final void moveToPoint(Point p) {
		moveTo(p.x, p.y);
	}

	public final void copyFrom(Rect r) {
		left = r.left;
		top = r.top;
		right = r.right;
		bottom = r.bottom;
	}

	/**
	 * Scales about the origin, not the centre. The long product keeps the multiply from
	 * overflowing int before the 10-bit shift: xScale 2048 turns left 100 into 200.
	 */
	public final void scaleBy(int xScale, int yScale) {
		left = (int) ((long) left * xScale >> 10);
		right = (int) ((long) right * xScale >> 10);
		top = (int) ((long) top * yScale >> 10);
		bottom = (int) ((long) bottom * yScale >> 10);		
	}

	/**
	 * An empty rect takes b's bounds whole; otherwise each edge only moves outward.
	 */
	public final void unionWith(Rect b) {
		if (isEmpty()) {
			copyFrom(b);
		} else {
			if (left > b.left) {
				left = b.left;
			}

			if (top > b.top) {
				top = b.top;
			}

			if (right < b.right) {
				right = b.right;
			}

			if (bottom < b.bottom) {
				bottom = b.bottom;
			}
		}
	}	
	
	public final void clipTo(int l, int t, int w, int h) {
		int r = l + w;
		int b = t + h;
		if (left < l) {
			left = l;
		}
		if (top < t) {
			top = t;
		}
		if (right > r) {
			right = r;
		}
		if (bottom > b) {
			bottom = b;
		}
	}

	/**
	 * A rect that fits in other is moved inside it; a larger one is cropped to it.
	 */
	public final void clampInside(Rect other) {
		// Example: other (0,0)-(100,100) and this (90,10)-(110,30) give dx=-10, which moves it to
		// (80,10)-(100,30). A rect too wide or too tall is cropped by intersectWith instead.
		if (width() <= other.width() && height() <= other.height()) {
			int dx = 0;
			if (left < other.left) {
				dx += other.left - left;
			}

			int dy = 0;
			if (top < other.top) {
				dy += other.top - top;
			}

			if (right > other.right) {
				dx += other.right - right;
			}

			if (bottom > other.bottom) {
				dy += other.bottom - bottom;
			}

			offset(dx, dy);
		} else {
			intersectWith(other);
		}
	}
	
	public final void intersectWith(Rect r) {
		if (left < r.left) {
			left = r.left;
		}
		if (top < r.top) {
			top = r.top;
		}
		if (right > r.right) {
			right = r.right;
		}
		if (bottom > r.bottom) {
			bottom = r.bottom;
		}
	}
	
	public final int centerX() {
		return left + (right - left) / 2;
	}

	public final int centerY() {
		return top + (bottom - top) / 2;
	}	
	/**
	 * The int product shifted by 11 is half the scaled size with 1024 as 1.0: width 100 at xScale
	 * 2048 gives half-width 100, so the result is 200 wide about the old centre.
	 */
	public final void scaleAboutCenter(int xScale, int yScale) {
		int oldCenterX = centerX();
		int oldCenterY = centerY();
		int halfWidth = ((right - left) * xScale) >> 11;
		int halfHeight = ((bottom - top) * yScale) >> 11;
		left = oldCenterX - halfWidth;
		top = oldCenterY - halfHeight;
		right = oldCenterX + halfWidth;
		bottom = oldCenterY + halfHeight;
	}	
	
	
	public final boolean contains(int x, int y) {
		return !(x < left || x >= right || y < top || y >= bottom);
	}
		
	
	// Alignment bits: 4 = left, 1 = horizontal centre, 8 = right;
	// 0x10 = top, 2 = vertical centre, 0x20 = bottom.
	public void alignPointTo(Point p, int alignment) {
		int outX = p.x;
		int outY = p.y;

		// Within each axis the first set bit wins, in the order left, centre, right and top,
		// centre, bottom. An axis with none of its bits set keeps p's coordinate.
		if (alignment != 0) {
			if ((alignment & 4) != 0) {
				outX = left;
			}

			else if ((alignment & 1) != 0) {
				outX = left + ((right - left) >> 1);
			} else if ((alignment & 8) != 0) {
				outX = right;
			}

			if ((alignment & 0x10) != 0) {
				outY = top;
			} else if ((alignment & 2) != 0) {
				outY = top + ((bottom - top) >> 1);
			} else if ((alignment & 0x20) != 0) {
				outY = bottom;
			}
		}

		p.setXY(outX, outY);
	}	
	
	public void alignWith(Rect r, int alignment) {
		int outX = r.left;
		int outY = r.top;

		if (alignment != 0) {
			if ((alignment & 4) != 0) {
				outX = left;
			}

			else if ((alignment & 1) != 0) {
				// Centres r inside this rect: width 100 and r.width() 20 place r.left at left+40.
				outX = left + ((width() - r.width()) >> 1);
			} else if ((alignment & 8) != 0) {
				outX = right - r.width();
			}

			if ((alignment & 0x10) != 0) {
				outY = top;
			} else if ((alignment & 2) != 0) {
				outY = top + ((height() - r.height()) >> 1);
			} else if ((alignment & 0x20) != 0) {
				outY = bottom - r.height();
			}
		}

		// Only r moves, and its size is unchanged.
		r.moveTo(outX, outY);
	}	

	@Override
	public String toString() {
		return super.toString();
	}
}
