/*
 * Stores a 4x4 float matrix as 16 values in column-major order, with the translation in entries 12
 * to 14, and changes it in place by multiplication, scaling and translation. A static pool of 16
 * preallocated matrices lends temporaries through obtain and release, which scaleBy uses for its
 * scaling matrix. The pool works as a stack: release only steps the index back, so releases must
 * come in reverse order of obtains.
 */
package geometry;

public class Matrix4 {

    public float[] values;

    private static int poolIndex;
    private static Matrix4[] pool;

    static {
        pool = new Matrix4[16];
        for(int i = 0; i < 16; i++){
            pool[i] = new Matrix4();
        }
    }

    /**
     * Fresh matrices replace the pooled ones and the index restarts at 0; matrices already handed
     * out stay with their holders but are no longer counted.
     */
    public static void resetPool(){
        pool = null;
        poolIndex = 0;
        pool = new Matrix4[16];
        for(int i = 0; i < 16; i++){
            pool[i] = new Matrix4();
        }
    }

    public static final void release(Matrix4 vec){
        // The argument is not read; only poolIndex moves.
        poolIndex--;
    }

    public static final Matrix4 obtain(){
        // At most 16 matrices can be out at once; a further obtain indexes past the array and
        // throws.
        return pool[poolIndex++];
    }

    public Matrix4(){
        values = new float[16];
        setIdentity();
    }

    public void scale(float x) {
        // The matrix is reset first, so earlier contents are lost and the result is a uniform
        // scale by x on three axes.
        setIdentity();
        float[] values = this.values;
        values[0] *= x;
        values[5] *= x;
        values[10] *= x;
    }

    public void translate(float x, float y, float z) {
        float[] values = this.values;
        // The offset is added to the translation entries as given, not transformed by the 3x3
        // part.
        values[12] += x;
        values[13] += y;
        values[14] += z;
    }

    // copies the 12 values of m: three columns of three, then the translation
    public void setFrom(AffineMatrix m) {
        float[] values = this.values;
        float[] mValues = m.values;
        values[0] = mValues[0];
        values[1] = mValues[1];
        values[2] = mValues[2];
        values[4] = mValues[3];
        values[5] = mValues[4];
        values[6] = mValues[5];
        values[8] = mValues[6];
        values[9] = mValues[7];
        values[10] = mValues[8];

        values[12] = mValues[9];
        values[13] = mValues[10];
        values[14] = mValues[11];

        // Entries 3, 7, 11 and 15 form the bottom row, set to 0, 0, 0, 1.
        values[3] = 0;
        values[7] = 0;
        values[11] = 0;
        values[15] = 1;
    }

    public void scaleBy(float x) {
        Matrix4 scale = obtain();
        // The result is this times a diagonal scale, so columns 0 to 2 are multiplied by x and the
        // translation column is unchanged.
        scale.scale(x);
        multiply(scale);
        release(scale);
    }

    public void multiply(Matrix4 mat) {
        float[] A = values;
        float[] B = mat.values;

        // The old entries are copied first because A is overwritten while later entries still need
        // the original values.
        float a0 = A[0];
        float a1 = A[1];
        float a2 = A[2];
        float a3 = A[3];
        float a4 = A[4];
        float a5 = A[5];
        float a6 = A[6];
        float a7 = A[7];
        float a8 = A[8];
        float a9 = A[9];
        float a10 = A[10];
        float a11 = A[11];
        float a12 = A[12];
        float a13 = A[13];
        float a14 = A[14];
        float a15 = A[15];

        // Each result entry is a row of this times a column of mat, so this becomes this times
        // mat; for example, A[4] is row 0, column 1.
        A[0] = B[0]*a0 + B[1]*a4 + B[2]*a8 + B[3]*a12;
        A[4] = B[4]*a0 + B[5]*a4 + B[6]*a8 + B[7]*a12;
        A[8] = B[8]*a0 + B[9]*a4 + B[10]*a8 + B[11]*a12;
        A[12] = a0 * B[12] + a4 * B[13] + B[14] * a8 + B[15] * a12;

        A[1] = B[0]*a1 + B[1]*a5 + B[2]*a9 + B[3]*a13;
        A[5] = B[4]*a1 + B[5]*a5 + B[6]*a9 + B[7]*a13;
        A[9] = B[8]*a1 + B[9]*a5 + B[10]*a9 + B[11]*a13;
        A[13] = a1 * B[12] + B[13] * a5 + B[14] * a9 + B[15] * a13;

        A[2] = B[0]*a2 + B[1]*a6 + B[2]*a10 + B[3]*a14;
        A[6] = B[4]*a2 + B[5]*a6 + B[6]*a10 + B[7]*a14;
        A[10] = B[8]*a2 + B[9]*a6 + B[10]*a10 + B[11]*a14;
        A[14] = B[12]*a2 + B[13]*a6 + B[14]*a10 + B[15]*a14;

        A[3] = B[0]*a3 + B[1]*a7 + B[2]*a11 + B[3]*a15;
        A[7] = B[4]*a3 + B[5]*a7 + B[6]*a11 + B[7]*a15;
        A[11] = B[8]*a3 + B[9]*a7 + B[10]*a11 + B[11]*a15;
        A[15] = B[12] * a3 + B[13] * a7 + B[14] * a11 + B[15] * a15;
    }

    public void setIdentity() {
        float[] values = this.values;
        for(int i = 0; i < 16; i++) {
            values[i] = 0.0f;
        }
        values[0] = 1;
        values[5] = 1;
        values[10] = 1;
        values[15] = 1;
    }

    @Override
    public String toString() {
        // Each line holds four consecutive array entries, which is one column.
        return new StringBuffer().append(values[0]).append(',').append(values[1]).append(",").append(values[2]).append(",").append(values[3]).append('\n')
                                 .append(values[4]).append(',').append(values[5]).append(",").append(values[6]).append(",").append(values[7]).append('\n')
                                 .append(values[8]).append(',').append(values[9]).append(",").append(values[10]).append(",").append(values[11]).append('\n')
                                 .append(values[12]).append(',').append(values[13]).append(",").append(values[14]).append(",").append(values[15]).append('\n')
                                 .toString();
    }
}
