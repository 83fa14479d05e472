/*
 * Fixed-point 3D vector math in which 1024 stands for 1.0, as the unit constants show; products
 * are taken in long and shifted right by 10. A static pool of 16 scratch vectors is handed out and
 * returned in stack order. The public constants are mutable, so callers copy them before changing
 * values.
 */
package engine;

import render3d.math.FixedMath;

public class Vec3 {
    private static int poolTop = 0;
    public int z;

    public static final Vec3 ZERO = new Vec3(0, 0, 0);
    public static final Vec3 UNIT_X = new Vec3(1024, 0, 0);
    public static final Vec3 UNIT_Y = new Vec3(0, 1024, 0);
    public static final Vec3 UNIT_Z = new Vec3(0, 0, 1024);
    public static final Vec3 NEG_UNIT_X = new Vec3(-1024, 0, 0);
    public static final Vec3 NEG_UNIT_Y = new Vec3(0, -1024, 0);
    public static final Vec3 NEG_UNIT_Z = new Vec3(0, 0, -1024);

    private static Vec3[] pool = new Vec3[16];

    public int x, y;

    static {
        for(int index = 0; index < 16; index++) {
            pool[index] = new Vec3();
        }
    }

    public Vec3() {
    }

    public Vec3(int x, int y, int z) {
        this.set(x, y, z);
    }

    public Vec3(Vec3 vector) {
        this.copyFrom(vector);
    }

    /**
     * Rebuilds the pool with new vectors and index 0; vectors obtained before no longer belong to
     * it.
     */
    public static void reset() {
        pool = null;
        poolTop = 0;
        pool = new Vec3[16];
        for(int index = 0; index < 16; index++) {
            pool[index] = new Vec3();
        }
    }

    public static final void release(Vec3 vector) {
        // Only moves the index back and ignores the argument, so vectors must be released in
        // reverse order of obtain.
        poolTop--;
    }

    public static final Vec3 obtain() {
        // At most 16 vectors can be out at once; a seventeenth obtain indexes past the array.
        return pool[poolTop++];
    }

    public static final Vec3 obtainCopy(Vec3 source) {
        Vec3 result = obtain();
        result.copyFrom(source);
        return result;
    }

    public final void scale(int factor) {
        // Multiplies by factor/1024. Example: factor 1536 turns x = 100 into 150. Shifts round
        // toward negative infinity, so -3 halved is -2.
        if(factor != 1024) {
            if(factor == 512) {
                this.x >>= 1;
                this.y >>= 1;
                this.z >>= 1;
            } else {
                long f = (long) factor;
                long xv = (long) this.x;
                long yv = (long) this.y;
                long zv = (long) this.z;
                this.x = (int) (xv * f >> 10);
                this.y = (int) (yv * f >> 10);
                this.z = (int) (f * zv >> 10);
            }
        }
    }

    public void set(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void lerp(Vec3 target, int t) {
        // Moves toward target by t/1024. Example: x = 0, target.x = 1000 and t = 256 give x = 250.
        if(t != 0) {
            if(t == 1024) {
                this.x = target.x;
                this.y = target.y;
                this.z = target.z;
            } else {
                long f = (long) t;
                this.x = this.x + (int) ((target.x - this.x) * f >> 10);
                this.y = this.y + (int) ((target.y - this.y) * f >> 10);
                final int oldZ = this.z;
                this.z = oldZ + (int) (f * (target.z - this.z) >> 10);
            }
        }
    }

    public void setDifference(Vec3 a, Vec3 b) {
        this.x = a.x - b.x;
        this.y = a.y - b.y;
        this.z = a.z - b.z;
    }

    public void setFromTable(int tableId, int row, int col) {
        int c = col;
        // Reads three consecutive cells from col in the given row.
        this.x = ResourceStore.getCell(tableId, row, c++);
        this.y = ResourceStore.getCell(tableId, row, c++);
        this.z = ResourceStore.getCell(tableId, row, c++);
    }

    public final void normalize() {
        int maxComponent = Math.max(Math.max(Math.abs(this.x), Math.abs(this.y)), Math.abs(this.z));
        if(maxComponent != 0) {
            // Components up to 500 are scaled up first to keep precision; a largest component of 3
            // gives a factor of 341. The 26000 cap keeps the sum of squares in int, since 3 ×
            // 26000² is about 2.03 billion. A zero vector is left unchanged.
            if(maxComponent <= 500) {
                int scaleFactor = 1024 / maxComponent;
                this.x *= scaleFactor;
                this.y *= scaleFactor;
                this.z *= scaleFactor;
            }
            if(maxComponent > 26000) {
                // divide each component down to avoid multiply overflow
                int shift = maxComponent / 26000 + 1;
                this.x /= shift;
                this.y /= shift;
                this.z /= shift;
            }
            int lenSq = (this.x * this.x + this.y * this.y + this.z * this.z) >> 10;
            int len = FixedMath.sqrtFixedInt(lenSq);
            if(len == 0) {
                len = 1;
            }
            // Each component becomes component × 1024 / len.
            this.x <<= 10;
            this.x /= len;
            this.y <<= 10;
            this.y /= len;
            this.z <<= 10;
            this.z /= len;
        }
    }

    public final void addComponents(int dx, int dy, int dz) {
        this.x += dx;
        this.y += dy;
        this.z += dz;
    }

    public void copyFrom(Vec3 source) {
        this.x = source.x;
        this.y = source.y;
        this.z = source.z;
    }

    @Override
    public String toString() {
        return null;
    }

    public final int dot(Vec3 other) {
        long xv = (long) this.x;
        long yv = (long) this.y;
        long zv = (long) this.z;
        // Example: UNIT_X dot UNIT_X is 1024 × 1024 >> 10 = 1024.
        return (int) (xv * other.x + yv * other.y + zv * other.z >> 10);
    }

    public final void negate() {
        this.x = -this.x;
        this.y = -this.y;
        this.z = -this.z;
    }

    public final void subComponents(int dx, int dy, int dz) {
        this.x -= dx;
        this.y -= dy;
        this.z -= dz;
    }

    public final long lengthSquared() {
        long xv = (long) this.x;
        long yv = (long) this.y;
        long zv = (long) this.z;
        return xv * xv + yv * yv + zv * zv >> 10;
    }

    public final void add(Vec3 other) {
        this.x += other.x;
        this.y += other.y;
        this.z += other.z;
    }

    public final void subtract(Vec3 other) {
        this.x -= other.x;
        this.y -= other.y;
        this.z -= other.z;
    }
}
