/*
 * Holds a mutable three-component float vector with in-place arithmetic, binary read and write,
 * and fixed-point loading. A static pool of 16 preallocated vectors lends temporaries: of and
 * copyOf take one from obtain and fill it, and release only steps the index back. Vectors
 * therefore go back in reverse order of obtaining, and at most 16 may be out at once. read builds
 * a new vector outside the pool.
 */
package geometry;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Vector3 {
    public float x, y, z;

    private static int poolIndex;
    private static Vector3[] pool;

    static {
        pool = new Vector3[16];
        for(int i = 0; i < 16; i++){
            pool[i] = new Vector3();
        }
    }

    public static final Vector3 of(float x, float y, float z){
        Vector3 vec = obtain();
        vec.set(x, y, z);
        return vec;
    }

    public static Vector3 read(DataInputStream stream) throws IOException {
        return new Vector3(stream);
    }

    /**
     * Vectors handed out earlier stay with their holders, but the index restarts at 0 over fresh
     * instances.
     */
    public static void resetPool(){
        pool = null;
        poolIndex = 0;
        pool = new Vector3[16];
        for(int i = 0; i < 16; i++){
            pool[i] = new Vector3();
        }
    }

    public static final void release(Vector3 vec){
        // The argument is not read.
        poolIndex--;
    }

    public static final Vector3 obtain(){
        return pool[poolIndex++];
    }

    public static final Vector3 copyOf(Vector3 other){
        Vector3 vec = obtain();
        vec.assign(other);
        return vec;
    }

    public Vector3(){
        x = 0;
        y = 0;
        z = 0;
    }

    public Vector3(DataInputStream in) throws IOException {
        x = in.readFloat();
        y = in.readFloat();
        z = in.readFloat();
    }

    public void assign(Vector3 other){
        x = other.x;
        y = other.y;
        z = other.z;
    }

    public void scaleBy(float scalar){
        x *= scalar;
        y *= scalar;
        z *= scalar;
    }
    
    public float normalize(){
        float mag = length();
        // A zero vector gives an infinite inverse and every component becomes NaN; the returned
        // value is the length before scaling.
        float invMag = 1 / mag;
        x *= invMag;
        y *= invMag;
        z *= invMag;
        return mag;
    }

    public void negate(){
        x = -x;
        y = -y;
        z = -z;
    }

    public float length(){
        return (float)Math.sqrt(x*x + y*y + z*z);
    }

    public float lengthSquared(){
        return x*x + y*y + z*z;
    }

    public void add(Vector3 other) {
        x += other.x;
        y += other.y;
        z += other.z;
    }
    
    public void subtract(Vector3 other) {
        x -= other.x;
        y -= other.y;
        z -= other.z;
    }
    
    public void set(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
    
    public void scale(float scalar) {
        this.x *= scalar;
        this.y *= scalar;
        this.z *= scalar;
    }
    
    public void cross(Vector3 a, Vector3 b){
        float aX, aY, aZ;
        float bX, bY, bZ;
        // Components are copied first so this may be a or b; for example, a (1,0,0) and b (0,1,0)
        // give (0,0,1).
        aX = a.x;
        aY = a.y;
        aZ = a.z;
        bX = b.x;
        bY = b.y;
        bZ = b.z;
        this.x = aY*bZ - aZ*bY;
        this.y = aZ*bX - aX*bZ;
        this.z = aX*bY - aY*bX;
    }
    
    public float dot(Vector3 other){
        return this.x * other.x + this.y * other.y + this.z * other.z;
    }

    public float distance(Vector3 other){
        float x, y, z;
        // Same as the length of other minus this, without taking a pooled vector.
        x = (other.x - this.x);
        y = (other.y - this.y);
        z = (other.z - this.z);
        return (float)Math.sqrt(x * x + y * y + z * z);
    }
    
    public void blendWith(Vector3 other, float blendBias){
        // blendBias 0 keeps this and 1 gives other; for example, x 0 blended with x 4 at 0.25
        // gives 1.
        float notBlendbias = 1 - blendBias;
        this.x = this.x * notBlendbias + other.x * blendBias;
        this.y = this.y * notBlendbias + other.y * blendBias;
        this.z = this.z * notBlendbias + other.z * blendBias;
    }
    
    public void interpolate(Vector3 a, Vector3 b, float alpha) {
        // alpha 0 gives a and 1 gives b; values outside 0..1 extend past them along the same line.
        this.x = a.x + (b.x - a.x) * alpha;
        this.y = a.y + (b.y - a.y) * alpha;
        this.z = a.z + (b.z - a.z) * alpha;
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }

    public void write(DataOutputStream out) throws IOException {
        // Written in the order the stream constructor reads them back.
        out.writeFloat(x);
        out.writeFloat(y);
        out.writeFloat(z);
    }

    // reads three fixed-point values with 10 fractional bits (1/1024)
    public void fromFixed(int[] vals, int index) {
        // index advances only locally; for example, 1536 becomes 1.5.
        x = vals[index++] * 0.0009765625f;
        y = vals[index++] * 0.0009765625f;
        z = vals[index++] * 0.0009765625f;
    }
}
