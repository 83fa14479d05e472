/*
 * Stores an affine transform as a rotation/scale block plus a translation and composes by
 * post-multiplication, so scale, rotate and translate each act in the frame already built. Those
 * helpers borrow a scratch instance from the static pool and return it before exiting, which keeps
 * the stack balanced as long as callers also pair acquire with release. Conversions cover dual
 * quaternions, a quaternion plus a vector, and integer fixed-point forms scaled by 1024.
 */
package geometry;

import engine.PooledMatrix;
import engine.Vec3;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Affine transform in 12 floats: a 3x3 rotation/scale block stored by columns, then a translation.
 * Pooled instances work as a 16-slot stack through acquire and release.
 */
public class AffineMatrix {

   /**
    * Entries are created up front; poolIndex is the next free slot and is 0 when nothing is
    * borrowed.
    */
   private static AffineMatrix[] pool;
   private static int poolIndex;

   static {
      pool = new AffineMatrix[16];
      for (int i = 0; i < 16; i++) pool[i] = new AffineMatrix();
   }

   public AffineMatrix() {
      values = new float[12];
      // New instances start as identity, not as all zeros.
      setIdentity();
   }

   /**
    * Reads 12 floats in storage order: the three columns, then the translation.
    */
   public AffineMatrix(DataInputStream in) throws IOException {
      values = new float[12];

      // Each readFloat consumes four bytes, 48 in all; a stream that ends early makes the
      // constructor throw EOFException.
      for (int i = 0; i < 12; i++) values[i] = in.readFloat();
   }

   /**
    * Replaces every pooled instance and empties the stack. Instances handed out earlier stay
    * usable but are no longer pooled.
    */
   public static void resetPool() {
      pool = null;
      poolIndex = 0;
      pool = new AffineMatrix[16];
      for (int i = 0; i < 16; i++) pool[i] = new AffineMatrix();
   }

   /**
    * The argument is ignored and the stack just pops, so releases must come in reverse order of
    * acquires, one per acquire.
    */
   public static final void release(AffineMatrix m) {
      // Releasing more than was acquired drives poolIndex negative, and the next acquire then
      // throws ArrayIndexOutOfBoundsException.
      poolIndex--;
   }

   /**
    * Returns the next pooled instance without clearing it. A 17th outstanding acquire throws
    * ArrayIndexOutOfBoundsException.
    */
   public static final AffineMatrix acquire() {
      // Example: after three acquires poolIndex is 3 and slots 0 to 2 are out.
      return pool[poolIndex++];
   }

   public static final AffineMatrix acquireCopy(AffineMatrix m) {
      // Counts as an acquire, so it needs its own release.
      AffineMatrix m1 = acquire();
      m1.copyFrom(m);
      return m1;
   }

   /**
    * Post-multiplies, so the scale acts in local space before the existing transform and the
    * translation is unchanged.
    */
   public void setScale(float x, float y, float z) {
      AffineMatrix t = acquire();
      // acquire does not clear the instance, so setIdentity is needed before writing the diagonal;
      // otherwise values left by an earlier borrower would enter the product.
      t.setIdentity();
      t.values[0] = x;
      t.values[4] = y;
      t.values[8] = z;
      // Example: identity scaled by (2, 3, 4) gets the diagonal 2, 3, 4, and a translation of (5,
      // 0, 0) stays (5, 0, 0).
      multiply(t);
      // Released only after multiply has read t, which frees the slot for the next borrower.
      release(t);
   }

   /**
    * Casts truncate toward zero, e.g. 2.7 becomes 2 and -2.7 becomes -2.
    */
   public void getTranslationInto(Vec3 e) {
      float[] v = values;
      e.x = (int)v[9];
      e.y = (int)v[10];
      e.z = (int)v[11];
   }

   // Writes the rotation part as fixed point values scaled by 1024.
   public void toFixedPoint(PooledMatrix n) {
      float[] v = values;
      // Casts truncate toward zero, so 0.9999 becomes 1023 and magnitudes below 1/1024 become 0.
      n.xAxis.x = (int)(v[0] * 1024.0F);
      n.xAxis.y = (int)(v[1] * 1024.0F);
      n.xAxis.z = (int)(v[2] * 1024.0F);
      n.yAxis.x = (int)(v[3] * 1024.0F);
      n.yAxis.y = (int)(v[4] * 1024.0F);
      n.yAxis.z = (int)(v[5] * 1024.0F);
      n.zAxis.x = (int)(v[6] * 1024.0F);
      n.zAxis.y = (int)(v[7] * 1024.0F);
      n.zAxis.z = (int)(v[8] * 1024.0F);
   }

   // Reads a fixed point rotation (scaled by 1024) and a translation.
   public void fromFixedPoint(PooledMatrix n, Vec3 e) {
      float[] v = values;
      Vec3 xAxis = n.xAxis;
      Vec3 yAxis = n.yAxis;
      Vec3 zAxis = n.zAxis;
      // 0.0009765625 is 1/1024, so 512 becomes 0.5. The translation is copied unscaled.
      v[0] = xAxis.x * 0.0009765625F;
      v[1] = xAxis.y * 0.0009765625F;
      v[2] = xAxis.z * 0.0009765625F;
      v[3] = yAxis.x * 0.0009765625F;
      v[4] = yAxis.y * 0.0009765625F;
      v[5] = yAxis.z * 0.0009765625F;
      v[6] = zAxis.x * 0.0009765625F;
      v[7] = zAxis.y * 0.0009765625F;
      v[8] = zAxis.z * 0.0009765625F;
      v[9] = e.x;
      v[10] = e.y;
      v[11] = e.z;
   }

   /**
    * Post-multiplies, so p is in the local frame: the translation grows by the rotation block
    * times p. addTranslation adds p in the parent frame instead.
    */
   public void translate(Vector3 p) {
      AffineMatrix c = acquire();
      c.setIdentity();
      // setTranslation writes only the last column, so c is a pure translation.
      c.setTranslation(p);
      // Example: a 90-degree turn about z with no translation, translated by (1, 0, 0), ends with
      // translation (0, 1, 0).
      multiply(c);
      release(c);
   }

   /**
    * The diagonal uses the ww form, so a non-unit real scales the whole rotation block by its
    * squared length.
    */
   public void setFromDualQuaternion(DualQuaternion d) {
      Quaternion real = d.getReal();
      Quaternion dual = d.getDual();
      float xx = real.x * real.x;
      float xy = real.x * real.y;
      float xz = real.x * real.z;
      float xw = real.x * real.w;

      float yy = real.y * real.y;
      float yz = real.y * real.z;
      float yw = real.y * real.w;

      float zz = real.z * real.z;
      float zw = real.z * real.w;

      float ww = real.w * real.w;

      float dx = dual.x;
      float dy = dual.y;
      float dz = dual.z;
      float dw = dual.w;

      float[] v = values;
      // Example: a real part with w = 2 and x, y, z = 0 puts 4 on the diagonal and 0 elsewhere, a
      // uniform scale of 4.
      v[0] = ww + xx - yy - zz;
      v[1] = 2 * (xy + zw);
      v[2] = 2 * (xz - yw);

      v[3] = 2 * (xy - zw);
      v[4] = ww - xx + yy - zz;
      v[5] = 2 * (yz + xw);

      v[6] = 2 * (xz + yw);
      v[7] = 2 * (yz - xw);
      v[8] = ww - xx - yy + zz;

      // Translation is twice the vector part of dual times conj(real).
      v[9] = 2 * (-dw * real.x + dx * real.w - dy * real.z + dz * real.y);
      // Example: real w = 1 with x, y, z = 0, and dual x = 0.5, y = 1, z = 1.5, w = 0, give
      // translation (1, 2, 3).
      v[10] = 2 * (-dw * real.y + dx * real.z + dy * real.w - dz * real.x);
      v[11] = 2 * (-dw * real.z - dx * real.y + dy * real.x + dz * real.w);
   }

   /**
    * Post-multiplies, so the rotation acts in local space and the translation is unchanged.
    */
   public void rotate(Quaternion q) {
      AffineMatrix c = acquire();
      // setRotation with true overwrites all twelve slots, so the borrowed instance needs no
      // setIdentity first.
      c.setRotation(q, true);
      multiply(c);
      release(c);
   }

   /**
    * setRotation clears the translation first, so the result's translation equals p exactly.
    */
   public void setTransform(Quaternion q, Vector3 p) {
      setRotation(q, true);
      addTranslation(p);
   }

   /**
    * The 1 - 2(..) diagonal is correct only for a unit quaternion. With clearTranslation false the
    * existing translation is kept.
    */
   public void setRotation(Quaternion q, boolean clearTranslation) {
      float xx = q.x * q.x;
      float xy = q.x * q.y;
      float xz = q.x * q.z;
      float xw = q.x * q.w;

      float yy = q.y * q.y;
      float yz = q.y * q.z;
      float yw = q.y * q.w;

      float zz = q.z * q.z;
      float zw = q.z * q.w;

      float[] v = values;
      // Example: w = cos 45° and z = sin 45° (a 90-degree turn about z) give v[0] = 0, v[1] = 1,
      // v[3] = -1 and v[4] = 0.
      v[0] = (float)(1 - 2 * (yy + zz));
      v[1] = (float)(2 * (xy + zw));
      v[2] = (float)(2 * (xz - yw));

      v[3] = (float)(2 * (xy - zw));
      v[4] = (float)(1 - 2 * (xx + zz));
      v[5] = (float)(2 * (yz + xw));

      v[6] = (float)(2 * (xz + yw));
      v[7] = (float)(2 * (yz - xw));
      v[8] = (float)(1 - 2 * (xx + yy));
      if (clearTranslation) {
         v[9] = 0;
         v[10] = 0;
         v[11] = 0;
      }
   }

   /**
    * Unlike setTranslation this accumulates, so two calls with (1, 0, 0) move x by 2.
    */
   public void addTranslation(Vector3 p) {
      float[] v = values;
      v[9] += p.x;
      v[10] += p.y;
      v[11] += p.z;
   }

   public void setIdentity() {
      float[] v = values;
      // All twelve slots are cleared, translation included, before the diagonal is set.
      for (int i=0;i<12;i++) v[i] = 0;
      v[0] = 1;
      v[4] = 1;
      v[8] = 1;
   }

   public void setTranslation(Vector3 p) {
      float[] v = values;
      // Only the translation is overwritten; the block is kept.
      v[9] = p.x;
      v[10] = p.y;
      v[11] = p.z;
   }

   /**
    * Same effect as copyFromUnrolled. m may be this.
    */
   public void copyFrom(AffineMatrix m) {
      float[] v = values;
      float[] o = m.values;
      for (int i=0;i<12;i++) v[i] = o[i];
   }

   public void getTranslation(Vector3 p) {
      float[] v = values;
      // The float counterpart of getTranslationInto, without truncation.
      p.x = v[9];
      p.y = v[10];
      p.z = v[11];
   }

   /**
    * This function copies the elements from the given matrix to this matrix.
    */   
   public void copyFromUnrolled(AffineMatrix m)
   {
      float[] v = values;
      float[] o = m.values;
      v[0] = o[0];
      v[1] = o[1];
      v[2] = o[2];
      v[3] = o[3];
      v[4] = o[4];
      v[5] = o[5];
      v[6] = o[6];
      v[7] = o[7];
      v[8] = o[8];
      v[9] = o[9];
      v[10] = o[10];
      v[11] = o[11];
   }

   /**
    * Indices 0-2 are the first column (image of the x axis), 3-5 the second, 6-8 the third, 9-11
    * the translation.
    */
   public float[] values;

   /**
    * In place, p = R * p + t. Identity with translation (1,2,3) maps the origin to (1,2,3).
    */
   public void transformPoint(Vector3 p) {
      float[] v = values;
      float x = p.x;
      float y = p.y;
      float z = p.z;
      // x, y and z are copied first because p is written in place; without the copies, p.y would
      // use the new p.x.
      p.x = v[0] * x + v[3] * y + v[6] * z + v[9];
      p.y = v[1] * x + v[4] * y + v[7] * z + v[10];
      p.z = x * v[2] + y * v[5] + v[8] * z + v[11];

   }

   /**
    * Sets this = this * m, so m applies first. All 24 inputs are read before any write, so m may
    * be this.
    */
   public void multiply(AffineMatrix m) {
      float[] v = values;
      float[] o = m.values;

      float v0, v1, v2, v3, v4, v5, v6, v7, v8, v9, v10, v11, v12, v13, v14, v15, v16, v17, v18, v19, v20, v21, v22, v23;
      v0 = v[0];
      v1 = v[1];
      v2 = v[2];
      v3 = v[3];
      v4 = v[4];
      v5 = v[5];
      v6 = v[6];
      v7 = v[7];
      v8 = v[8];
      v9 = v[9];
      v10 = v[10];
      v11 = v[11];

      v12 = o[0];
      v13 = o[1];
      v14 = o[2];
      v15 = o[3];
      v16 = o[4];
      v17 = o[5];
      v18 = o[6];
      v19 = o[7];
      v20 = o[8];
      v21 = o[9];
      v22 = o[10];
      v23 = o[11];

      // Each new column is this block times m's column, and the translation column also adds this
      // translation; for example, with identity blocks, translations (1, 0, 0) here and (0, 2, 0)
      // in m give (1, 2, 0).
      v[0] = v0 * v12 + v3 * v13 + v6 * v14;
      v[3] = v0 * v15 + v3 * v16 + v6 * v17;
      v[6] = v0 * v18 + v3 * v19 + v6 * v20;
      v[9] = v0 * v21 + v3 * v22 + v6 * v23 + v9;

      v[1] = v1 * v12 + v4 * v13 + v7 * v14;
      v[4] = v1 * v15 + v4 * v16 + v7 * v17;
      v[7] = v1 * v18 + v4 * v19 + v7 * v20;
      v[10] = v1 * v21 + v4 * v22 + v7 * v23 + v10;

      v[2] = v2 * v12 + v5 * v13 + v8 * v14;
      v[5] = v2 * v15 + v5 * v16 + v8 * v17;
      v[8] = v2 * v18 + v5 * v19 + v8 * v20;
      v[11] = v2 * v21 + v5 * v22 + v8 * v23 + v11;
   }

   /**
    * Subtracts the translation and applies the transpose. This inverts only an orthonormal block,
    * so any scale from setScale is not undone.
    */
   public void inverseTransformPoint(Vector3 p) {
      float[] v = values;

      // Example: an identity block with translation (1, 2, 3) maps (1, 2, 3) back to the origin.
      float x = p.x - v[9];
      float y = p.y - v[10];
      float z = p.z - v[11];

      // Each row of the block is dotted with the offset, which applies the transpose.
      p.x = v[0] * x + v[1] * y + v[2] * z;
      p.y = v[3] * x + v[4] * y + v[5] * z;
      p.z = v[6] * x + v[7] * y + v[8] * z;

   }

   /**
    * Same as transformPoint but without the translation.
    */
   public void transformDirection(Vector3 p) {
      float[] v = values;
      float x = p.x;
      float y = p.y;
      float z = p.z;

      // Fits directions and offsets, which a translation must not move.
      p.x = v[0] * x + v[3] * y + v[6] * z;
      p.y = v[1] * x + v[4] * y + v[7] * z;
      p.z = v[2] * x + v[5] * y + v[8] * z;

   }

   /**
    * One line per column, translation last.
    */
   public String toString() {
      // Example: identity prints 1.0,0.0,0.0 on its first line and 0.0,0.0,0.0 on its last.
      return (new StringBuffer())
              .append(values[0])
              .append(',')
              .append(values[1])
              .append(",")
              .append(values[2])
              .append('\n')
              .append(values[3])
              .append(',')
              .append(values[4])
              .append(",")
              .append(values[5])
              .append('\n')
              .append(values[6])
              .append(',')
              .append(values[7])
              .append(",")
              .append(values[8])
              .append('\n')
              .append(values[9])
              .append(',')
              .append(values[10])
              .append(",")
              .append(values[11])
              .append('\n')
              .toString();
   }
}
