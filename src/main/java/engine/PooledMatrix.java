/*
 * Holds a 3x3 rotation as three fixed-point axis vectors and applies it, or its transpose, to Vec3
 * values in place. A static pool of 16 preallocated instances is lent out and returned in stack
 * order, so callers can borrow temporaries without allocating.
 */
package engine;

import render3d.math.FixedMath;

public class PooledMatrix {
	final static public PooledMatrix shared = new PooledMatrix();
	/**
	 * Next free slot: acquire returns pool[poolIndex] and then advances, and release steps back.
	 * At most 16 can be held at once, and they must be returned in reverse order of acquisition.
	 */
	static private int poolIndex; // pooling utils to avoid repeated object allocations
	static private PooledMatrix[] pool=new PooledMatrix[16];
	
	static {
		for (int i=0;i<16;i++) {
			pool[i]=new PooledMatrix();
		}
	}
	
	/**
	 * Replaces every pooled instance with a fresh one and rewinds the index, so matrices handed
	 * out earlier are no longer part of the pool.
	 */
	public static void reset() {
		pool=null;
		poolIndex=0;
		pool=new PooledMatrix[16];
		for (int i=0;i<16;i++) {
			pool[i]=new PooledMatrix();
		}
	}
	/**
	 * Only rewinds the index; m is never looked at, so the most recently acquired matrix is the
	 * one handed out next.
	 */
	public static final void release(PooledMatrix m) {
		poolIndex--;
	}
	
	public static final PooledMatrix acquire() {
		return pool[poolIndex++];
	}
	
	/**
	 * Takes a pool slot and fills it from source, so it must be released like any other acquire.
	 */
	public static final PooledMatrix acquireCopy(PooledMatrix source) {
		PooledMatrix m = acquire();
		m.copyFrom(source);
		return m;
	}
	
	public Vec3 xAxis=new Vec3(Vec3.UNIT_X);
	public Vec3 yAxis=new Vec3(Vec3.UNIT_Y);
	public Vec3 zAxis=new Vec3(Vec3.UNIT_Z);
	
	
	/**
	 * Loads the axes from one row of a table, reading x at column col, y at col+3 and z at col+6.
	 */
	public void setAxes(int tableId,int row,int col) {
		xAxis.setFromTable(tableId,row,col);
		yAxis.setFromTable(tableId,row,col+3);
		zAxis.setFromTable(tableId,row,col+6);
	}
	
	public void transform(Vec3 target) {
		// The components are copied first because target is overwritten while its old values are
		// still needed.
		int tempX = target.x;
		int tempY = target.y;
		int tempZ = target.z;

		// Each axis acts as a column: the result is x·xAxis + y·yAxis + z·zAxis, and >> 10 removes
		// a 1024 scale. For example, xAxis (1024,0,0) with an input x of 5 gives 5120 >> 10 = 5.
		target.x = ((xAxis.x * tempX) + (yAxis.x * tempY) + (zAxis.x * tempZ)) >> 10;
		target.y = ((xAxis.y * tempX) + (yAxis.y * tempY) + (zAxis.y * tempZ)) >> 10;
		target.z = ((xAxis.z * tempX) + (yAxis.z * tempY) + (zAxis.z * tempZ)) >> 10;
	}
	
	/**
	 * Same rotation, then adds translation, which itself is not rotated.
	 */
	public void transformAndAdd(Vec3 target,Vec3 translation) {
		int tempX = target.x;
		int tempY = target.y;
		int tempZ = target.z;
		
		target.x = (((xAxis.x * tempX) + (yAxis.x * tempY) + (zAxis.x * tempZ)) >> 10) + translation.x;
		target.y = (((xAxis.y * tempX) + (yAxis.y * tempY) + (zAxis.y * tempZ)) >> 10) + translation.y;
		target.z = (((xAxis.z * tempX) + (yAxis.z * tempY) + (zAxis.z * tempZ)) >> 10) + translation.z;
	}
	
	public void setBasis(Vec3 origin, Vec3 up, Vec3 aimPoint) {
		// The inputs are widened to long and shifted left by 6, so the cross products below keep
		// precision before each >> 16.
		long upX = up.x << 6;
		long upY = up.y << 6;
		long upZ = up.z << 6;
		
		long lookX = (aimPoint.x - origin.x) << 6;
		long lookY = (aimPoint.y - origin.y) << 6;
		long lookZ = (aimPoint.z - origin.z) << 6;
		
		// side axis = up x look
		long tempX = ((upY * lookZ) - (upZ * lookY)) >> 16;
		long tempY = ((upZ * lookX) - (upX * lookZ)) >> 16;
		long tempZ = ((upX * lookY) - (upY * lookX)) >> 16;
		
		// corrected up axis = look x side
		upX = ((lookY * tempZ) - (lookZ * tempY)) >> 16;
		// Example: up (0,1024,0) and look (0,0,1024) become 65536 after the shift. That gives side
		// (65536,0,0) and corrected up (0,65536,0), three mutually perpendicular axes.
		upY = ((lookZ * tempX) - (lookX * tempZ)) >> 16;
		upZ = ((lookX * tempY) - (lookY * tempX)) >> 16;
		
		// normalize each axis by its length
		long norm = FixedMath.sqrtScaled(((tempX * tempX) + (tempY * tempY) + (tempZ * tempZ)) >> 16);
		// A zero length, for example when aimPoint equals origin or up is parallel to the look
		// direction, would divide by zero. With 1 as the divisor, that axis comes out as zero
		// instead.
		if (norm==0) {
			norm=1;
		}
		xAxis.x = (int)((tempX<<16) / norm) >> 6;
		xAxis.y = (int)((tempY<<16) / norm) >> 6;
		xAxis.z = (int)((tempZ<<16) / norm) >> 6;
		
		norm = FixedMath.sqrtScaled(((upX * upX) + (upY * upY) + (upZ * upZ)) >> 16);
		if (norm==0) {
			norm=1;
		}
		yAxis.x = (int)((upX<<16) / norm) >> 6;
		yAxis.y = (int)((upY<<16) / norm) >> 6;
		yAxis.z = (int)((upZ<<16) / norm) >> 6;

		norm = FixedMath.sqrtScaled(((lookX * lookX) + (lookY * lookY) + (lookZ * lookZ)) >> 16);
		if (norm==0) {
			norm=1;
		}
		zAxis.x = (int)((lookX<<16) / norm) >> 6;
		zAxis.y = (int)((lookY<<16) / norm) >> 6;
		zAxis.z = (int)((lookZ<<16) / norm) >> 6;
	}
	
	public void transformTranspose(Vec3 target) {
		int tempX = target.x;
		int tempY = target.y;
		int tempZ = target.z;

		// The axes are used as rows here, giving the dot product of target with each axis; for
		// perpendicular axes of length 1024 this undoes transform.
		target.x = ((xAxis.x * tempX) + (xAxis.y * tempY) + (xAxis.z * tempZ)) >> 10;
		target.y = ((yAxis.x * tempX) + (yAxis.y * tempY) + (yAxis.z * tempZ)) >> 10;
		target.z = ((zAxis.x * tempX) + (zAxis.y * tempY) + (zAxis.z * tempZ)) >> 10;
	}
	
	/**
	 * Copies the values into this matrix's own axis objects; the references in xAxis, yAxis and
	 * zAxis stay the same.
	 */
	public void copyFrom(PooledMatrix source) {
		xAxis.copyFrom(source.xAxis);
		yAxis.copyFrom(source.yAxis);
		zAxis.copyFrom(source.zAxis);
	}
	
	/**
	 * Rotates this matrix's axes into dest's space through dest's transpose, and
	 * leaves dest as it is. Camera.updateView culls in a node's own frame this way.
	 */
	public void rotateIntoSpaceOf(PooledMatrix dest) {
		dest.transformTranspose(xAxis);
		dest.transformTranspose(yAxis);
		dest.transformTranspose(zAxis);
	}

	
	public String toString() {
		return null;
	}
}
