/*
 * Keeps a fixed-point camera, with 1024 as the unit and scaling done by shifts of 10, holding a
 * position and a view frame, and derives six clipping planes from them for testing boxes.
 * setPlaneOffsets and setViewport set the screen proportions, the base plane normals and the
 * offsets. lookAt or aimAt build the view frame, and updateView then turns the frame and position
 * into the plane normals and distances that findCullingPlane reads. findCullingPlane keeps a bit
 * mask of the planes still worth testing in planeMask, which callers can set, read or reset
 * between tests.
 */
package scene;

import engine.PooledMatrix;
import engine.Vec3;

/**
 * Fixed-point camera with frustum planes,
 * view transformation, and distance computations.
 */
public class Camera {

    /**
     * Side and up are the negated frame x and y axes, forward is the frame z axis, and eye is the
     * position relative to the anchor; updateView caches all of them.
     */
    private int sideX, sideY, sideZ, upX, upY, upZ, forwardX, forwardY, forwardZ;
    private int eyeX, eyeY, eyeZ;
    private int screenWidth, screenHeight;
    /**
     * halfWidth and halfHeight are the half extents of the view, set by setViewport from viewSize
     * and the aspect ratio. planeOffsetX is added to the distance of plane 4 and planeOffsetY
     * subtracted from that of plane 5.
     */
    private int planeOffsetX, planeOffsetY, halfWidth, halfHeight;
    /**
     * setViewport sets focalX and focalY; updateView sets the two frustum values as dot products
     * of the corner ray with the frame x and y axes.
     */
    private int focalX, focalY, frustumLeftPlane, frustumRightPlane;
    /**
     * Bit i set means plane i may still cut the box being tested; 63 has all six bits set.
     */
    private int planeMask;

    /**
     * setViewport gives half of this size (375) to the shorter screen side.
     */
    private int viewSize = 750;

    private long lastTime;

    /**
     * planeOrigins hold the six camera-space normals filled by setViewport. updateView rotates
     * them by a frame into planeNormals, and updateCullingPlanes rotates them into
     * planeNormalsCopy.
     */
    private Vec3[] planeOrigins, planeNormalsCopy, planeNormals;

    private Vec3 viewOffset;

    private Vec3 position;
    private Vec3 orientation;
    private PooledMatrix viewFrame;

    private Vec3 transform;
    private PooledMatrix cameraFrame;
    private Vec3 eyeVector, leftAxis, upAxis;
    private Vec3 cullOrigin, viewScale;
    /**
     * planeDistances pair by index with planeNormalsCopy, and planeDistancesScratch with
     * planeNormals.
     */
    private int[] planeDistances, planeDistancesScratch;
    private Vec3 cullScratch;

    /**
     * Allocates every working vector once so the per-frame methods need no new objects; the view
     * frame starts on the unit axes.
     */
    public Camera() {
        position = new Vec3();
        orientation = new Vec3();
        viewFrame = new PooledMatrix();
        viewFrame.xAxis.copyFrom(Vec3.UNIT_X);
        viewFrame.yAxis.copyFrom(Vec3.UNIT_Y);
        viewFrame.zAxis.copyFrom(Vec3.UNIT_Z);
        transform = new Vec3();
        cameraFrame = new PooledMatrix();
        eyeVector = new Vec3();
        leftAxis = new Vec3();
        upAxis = new Vec3();
        planeOrigins = new Vec3[6];
        planeNormalsCopy = new Vec3[6];
        planeNormals = new Vec3[6];

        for (int i = 0; i < 6; i++) {
            planeOrigins[i] = new Vec3();
            planeNormalsCopy[i] = new Vec3();
            planeNormals[i] = new Vec3();
        }

        planeDistances = new int[6];
        planeDistancesScratch = new int[6];
        viewOffset = new Vec3();
        cullOrigin = new Vec3();
        cullScratch = new Vec3();
        viewScale = new Vec3();
    }

    private void transformAxis(Vec3 src, Vec3 out, PooledMatrix frame) {
        out.copyFrom(viewOffset);
        frame.transformAndAdd(out, src);
    }

    /**
     * For each of the six planes, copies the camera-space normal, rotates it by frame and stores
     * origin·normal as its distance. Planes 4 and 5 are then shifted by planeOffsetX and
     * planeOffsetY.
     */
    private void computePlanes(Vec3 origin, PooledMatrix frame, Vec3[] planesOut,
                               int[] distancesOut) {
        Vec3[] originAxes = planeOrigins;
        int i = 0;

        for (; i < 6; i++) {
            Vec3 normal = planesOut[i];
            normal.copyFrom(originAxes[i]);
            frame.transform(normal);
            int dot = origin.dot(normal);
            distancesOut[i] = dot;
        }

        distancesOut[4] += planeOffsetX;
        distancesOut[5] -= planeOffsetY;
    }

    /**
     * Tests a box, given as origin and per-axis extents, against the active planes. Its projected
     * radius on a plane is |nx|*ex+|ny|*ey+|nz|*ez. A signed distance below minus that radius
     * returns the plane index; a distance at or above the radius clears the plane's bit. Returns
     * -1 when no plane rejects the box.
     */
    public int findCullingPlane(int originX, int originY, int originZ,
                                int extentX, int extentY, int extentZ, int hintPlane) {
        Vec3[] normals = planeNormals;
        int[] distances = planeDistancesScratch;
        int mask = planeMask;
        int hintMask = -1;

        // The hint plane, if still active, is tested first, so a rejection there skips the other
        // five; hintMask then keeps the loop from testing it a second time.
        if (hintPlane >= 0 && (mask & 1 << hintPlane) != 0) {
            Vec3 normal = normals[hintPlane];
            int nx = normal.x;
            int ny = normal.y;
            int nz = normal.z;
            int dist = distances[hintPlane];
            // Example: normal (1024,0,0), distance 100, originX 50, extentX 20 gives signedDist =
            // 51200 - 102400 = -51200 and extent = 20480, and since -51200 < -20480 the box is
            // rejected.
            int signedDist = nx * originX + ny * originY + nz * originZ - (dist << 10);
            int extent = (nz < 0 ? -nz : nz) * extentZ
                    + ((nx < 0 ? -nx : nx) * extentX + (ny < 0 ? -ny : ny) * extentY);
            // Returning here leaves planeMask as it was.
            if (signedDist < -extent) {
                return hintPlane;
            }
            if (signedDist >= extent) {
                mask &= ~(1 << hintPlane);
            }
            hintMask = ~(1 << hintPlane);
        }

        int evalMask = hintMask & mask;
        int bit = 1;

        for (int planeIndex = 0; planeIndex < 6; bit <<= 1, planeIndex++) {
            if ((evalMask & bit) != 0) {
                Vec3 normal = normals[planeIndex];
                int nx = normal.x;
                int ny = normal.y;
                int nz = normal.z;
                int signedDist = nx * originX + ny * originY + nz * originZ - (distances[planeIndex] << 10);
                int extX = nx < 0 ? -nx : nx;
                int extY = ny < 0 ? -ny : ny;
                int extZ = nz < 0 ? -nz : nz;
                int extent = extZ * extentZ + (extX * extentX + extY * extentY);
                if (signedDist < -extent) {
                    // The mask is stored before returning, so planes cleared earlier in this call
                    // stay cleared.
                    planeMask = mask;
                    return planeIndex;
                }
                if (signedDist >= extent) {
                    mask &= ~bit;
                }
            }
        }

        // Cleared planes stay off in planeMask for later calls until setPlaneMask or
        // enableAllPlanes restores them.
        planeMask = mask;
        return -1;
    }

    public PooledMatrix getViewFrame() {
        return viewFrame;
    }

    public void setPosition(Vec3 pos) {
        position.copyFrom(pos);
    }

    /**
     * Sets the position first, since aimAt measures the look direction from the current position.
     */
    public void lookAt(Vec3 pos, Vec3 target) {
        position.copyFrom(pos);
        aimAt(target);
    }

    /**
     * Works relative to anchor. When outFrame is given, it gets the view position through its
     * transpose and the frame is rotated into its space. The planes written here are the ones
     * findCullingPlane reads.
     */
    public void updateView(Vec3 anchor, PooledMatrix outFrame) {
        // transform is reused as scratch, so viewPosition holds position minus anchor without
        // allocating.
        Vec3 viewPosition = transform;
        viewPosition.copyFrom(position);
        viewPosition.subtract(anchor);

        PooledMatrix frame = cameraFrame;
        frame.copyFrom(viewFrame);

        if (outFrame != null) {
            outFrame.transformTranspose(viewPosition);
            frame.rotateIntoSpaceOf(outFrame);
        }

        // Fills planeNormals and planeDistancesScratch, so updateView must run after the camera
        // moves and before culling.
        computePlanes(viewPosition, frame, planeNormals, planeDistancesScratch);
        transformAxis(viewPosition, cullScratch, frame);

        Vec3 xAxis = frame.xAxis;
        Vec3 yAxis = frame.yAxis;
        Vec3 zAxis = frame.zAxis;
        leftAxis.set(-xAxis.x, -xAxis.y, -xAxis.z);
        upAxis.set(-yAxis.x, -yAxis.y, -yAxis.z);

        Vec3 eye = eyeVector;
        eye.copyFrom(zAxis);
        // Corner ray: forward minus half width along x and half height along y, each scaled back
        // by >>10. With halfWidth 499 and an x axis of (1024,0,0), the x step is 499.
        eye.subComponents(xAxis.x * halfWidth >> 10, xAxis.y * halfWidth >> 10,
                xAxis.z * halfWidth >> 10);
        eye.subComponents(yAxis.x * halfHeight >> 10, yAxis.y * halfHeight >> 10,
                yAxis.z * halfHeight >> 10);

        // Projections of that corner ray onto the frame x and y axes.
        frustumLeftPlane = eye.dot(xAxis);
        frustumRightPlane = eye.dot(yAxis);

        sideX = leftAxis.x;
        sideY = leftAxis.y;
        sideZ = leftAxis.z;
        upX = upAxis.x;
        upY = upAxis.y;
        upZ = upAxis.z;
        forwardX = zAxis.x;
        forwardY = zAxis.y;
        forwardZ = zAxis.z;
        // Eye is the anchor-relative position, after the optional transpose transform.
        eyeX = viewPosition.x;
        eyeY = viewPosition.y;
        eyeZ = viewPosition.z;
    }

    public void setFrame(PooledMatrix frame) {
        viewFrame.copyFrom(frame);
    }

    public void setPlaneMask(int mask) {
        planeMask = mask;
    }

    public void setPlaneOffsets(int opaquePlane, int transparentPlane) {
        planeOffsetX = opaquePlane;
        planeOffsetY = transparentPlane;
    }

    public Vec3 getPosition() {
        return position;
    }

    /**
     * Builds the view frame from position, an up vector and target. The look direction only picks
     * the up vector and goes back to the Vec3 pool before setBasis.
     */
    public void aimAt(Vec3 target) {
        Vec3 look = Vec3.obtain();
        look.copyFrom(target);
        look.subtract(position);
        look.normalize();

        Vec3 up = Vec3.UNIT_Y;
        // When the normalized look is close to vertical (|y| above 900), UNIT_Y would be nearly
        // parallel to it, so UNIT_X is used as up instead.
        if (Math.abs(look.y) > 900) {
            up = Vec3.UNIT_X;
        }

        Vec3.release(look);

        viewFrame.setBasis(position, up, target);
        orientation.copyFrom(target);
    }

    public void setViewport(int width, int height) {
        screenWidth = width;
        screenHeight = height;
        int half = viewSize >> 1;
        int ratio = width << 10;
        ratio /= height;

        // ratio is width/height in units of 1/1024. The shorter side keeps half of viewSize and
        // the longer side is stretched. For 640x480, ratio = 1365, halfHeight = 375 and halfWidth
        // = 375*1365>>10 = 499. For 480x640, ratio = 768, halfWidth = 375 and halfHeight =
        // 384000/768 = 500.
        if (ratio < 1024) {
            halfWidth = half;
            halfHeight = (half << 10) / ratio;
        } else {
            halfHeight = half;
            halfWidth = (half * ratio) >> 10;
        }

        // Screen size is shifted left by 20 and divided by the full view width or height: 640 over
        // 998 gives 672433, and 480 over 750 gives 671088.
        focalX = width << 20;
        focalX /= halfWidth * 2;
        focalY = height << 20;
        focalY /= halfHeight * 2;

        // Each side normal has a 1024 lateral part and halfWidth or halfHeight along z before
        // normalizing. Indices 0 and 1 are the x pair, 2 and 3 the y pair, and 4 and 5 the front
        // and back.
        Vec3 right = planeOrigins[0];
        right.set(-1024, 0, halfWidth);
        right.normalize();

        Vec3 left = planeOrigins[1];
        left.set(1024, 0, halfWidth);
        left.normalize();

        Vec3 top = planeOrigins[3];
        top.set(0, 1024, halfHeight);
        top.normalize();

        Vec3 bottom = planeOrigins[2];
        bottom.set(0, -1024, halfHeight);
        bottom.normalize();

        Vec3 opaque = planeOrigins[4];
        opaque.copyFrom(Vec3.UNIT_Z);

        Vec3 transparent = planeOrigins[5];
        transparent.copyFrom(Vec3.NEG_UNIT_Z);

        // Reads planeOffsetY, so setPlaneOffsets must come before setViewport for these values to
        // match the current offsets.
        Vec3 scale = viewScale;
        scale.set(halfWidth, halfHeight, 1024);
        scale.normalize();
        scale.scale(planeOffsetY);
        Vec3 offset = viewOffset;
        offset.set(0, 0, planeOffsetY >> 1);

        Vec3 diff = Vec3.obtain();
        diff.setDifference(scale, offset);
        // lastTime receives the squared length of scale minus offset.
        lastTime = diff.lengthSquared();

        Vec3.release(diff);
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public int getViewSize() {
        return viewSize;
    }

    /**
     * Same plane computation as updateView, but from the raw position and viewFrame, writing
     * planeNormalsCopy and planeDistances rather than the pair findCullingPlane reads.
     */
    public void updateCullingPlanes() {
        transformAxis(position, cullOrigin, viewFrame);
        computePlanes(position, viewFrame, planeNormalsCopy, planeDistances);
    }

    public int getPlaneMask() {
        return planeMask;
    }

    public void enableAllPlanes() {
        // One bit for each plane index 0..5.
        planeMask = 63;
    }
}
