/*
 * Holds a coordinate frame as three axis vectors and an origin. Each is a new Vec3 copied from
 * Vec3's unit and zero constants, so changing a frame leaves those constants as they were. A
 * static pool of 16 prebuilt frames and its index are rebuilt by resetPool.
 */
package engine;

public class OrientationFrame {
    private static int poolTop = 0;
    public static final OrientationFrame DEFAULT = new OrientationFrame();
    private static OrientationFrame[] pool = new OrientationFrame[16];
    public Vec3 right;
    public Vec3 up;
    public Vec3 forward;
    public Vec3 origin;

    static {
        int index = 0;

        for(int count = 16; index < count; ++index) {
            pool[index] = new OrientationFrame();
        }

    }

    public OrientationFrame() {
        this.right = new Vec3(Vec3.UNIT_X);
        this.up = new Vec3(Vec3.UNIT_Y);
        this.forward = new Vec3(Vec3.UNIT_Z);
        this.origin = new Vec3(Vec3.ZERO);
    }

    public static void resetPool() {
        pool = null;
        poolTop = 0;
        pool = new OrientationFrame[16];
        int index = 0;

        for(int count = pool.length; index < count; ++index) {
            pool[index] = new OrientationFrame();
        }

    }

    @Override
    public String toString() {
        return null;
    }
}
