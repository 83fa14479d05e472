/*
 * Holds a rotation as a quaternion with scalar w and vector part x, y, z. It can be built from an
 * axis and angle, a 3x3 rotation matrix, a pair of vectors, or four floats read from a stream. It
 * can be composed (multiply), blended (slerp), inverted for unit length (conjugate) and applied to
 * a Vector3 in place. Every operation writes into this object. setFromVectors and slerp finish
 * with normalize, which both rescales and reports the former length. A static pool of 16 instances
 * is handed out by acquire, which advances an index; release steps the index back one, and
 * resetPool refills the pool with identity quaternions.
 */
package geometry;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Quaternion with w as the scalar part, pooled as a 16-slot stack whose release ignores its
 * argument.
 */
public class Quaternion {

   /**
    * Sixteen preallocated instances; acquire walks them by index, so the same objects are reused
    * after each release.
    */
   private static Quaternion[] pool;
   /**
    * Index of the instance the next acquire returns; 0 after class load and after resetPool.
    */
   private static int poolIndex;

   static {
      // Filled at class load the same way resetPool refills it.
      pool = new Quaternion[16];
      for (int i = 0; i < 16; i++) pool[i] = new Quaternion();
   }


   public Quaternion() {
      setIdentity();
   }

   /**
    * Reads w first, then x, y, z.
    */
   public Quaternion(DataInputStream in) throws IOException {
      // Reads four floats, 16 bytes in all, in the big-endian form that DataInputStream.readFloat
      // uses.
      w = in.readFloat();
      x = in.readFloat();
      y = in.readFloat();
      z = in.readFloat();
   }

   /**
    * Builds sixteen new identity instances and rewinds the index, so instances acquired earlier no
    * longer belong to the pool.
    */
   public static void resetPool() {
      pool = null;
      poolIndex = 0;
      pool = new Quaternion[16];
      for (int i = 0; i < 16; i++) pool[i] = new Quaternion();
   }

   /**
    * Only the index moves, so the next acquire hands back the last instance acquired, still
    * holding whatever values it was left with.
    */
   public static final void release(Quaternion m) {
      poolIndex--;
   }

   public static final Quaternion acquire() {
      // The instance is not reset here, so callers should set it before reading it.
      return pool[poolIndex++];
   }

   /**
    * With w initialized to 1 and x, y, z defaulting to 0, a fresh instance is the identity
    * rotation even before the constructor body runs.
    */
   public float w = 1.0f;
   public float x, y, z;

   /**
    * Scaling by s multiplies the length by |s|, so rotateVector afterwards also scales vectors by
    * s squared until normalize is called.
    */
   public void scale(float s) {
      w *= s;
      x *= s;
      y *= s;
      z *= s;
   }

   /**
    * Stored as given, with no normalization.
    */
   public void set(float w, float x, float y, float z) {
      this.w = w;
      this.x = x;
      this.y = y;
      this.z = z;
   }


   /**
    * Same branch choice as DualQuaternion.setFromComponents, with arguments in AffineMatrix's column order.
    */
   public void setFromMatrixComponents(float m00, float m01, float m02, float m10, float m11, float m12, float m20, float m21, float m22) {
      // For a unit quaternion the trace equals 4w^2 - 1, so s = 2*sqrt(t + 1) = 4|w|. For the
      // identity, t = 3, s = 4, w = 1 and the off-diagonal differences make x, y and z zero.
      float t = m00 + m11 + m22;
      float s;
      // The divisor s must stay well away from zero, so when the trace is not positive the largest
      // diagonal entry picks the branch. For a half turn about X (diagonal 1, -1, -1), t = -1, the
      // first else branch gives s = 4 and x = 1.
      if (t > 0) {
         s = (float)Math.sqrt(t + 1) * 2;
         w = 0.25f * s;
         x = (m12 - m21) / s;
         y = (m20 - m02) / s;
         z = (m01 - m10) / s;
      } else {
         // On booleans, & evaluates both comparisons but gives the same result as &&.
         if (m00 > m11 & m00 > m22) {
            s = (float)Math.sqrt(1 + m00 - m11 - m22) * 2;
            w = (m12 - m21) / s;
            x = 0.25f * s;
            y = (m10 + m01) / s;
            z = (m20 + m02) / s;
         } else if (m11 > m22) {
            s = (float)Math.sqrt(1 + m11 - m00 - m22) * 2;
            w = (m20 - m02) / s;
            x = (m10 + m01) / s;
            y = 0.25f * s;
            z = (m21 + m12) / s;
         } else {
            s = (float)Math.sqrt(1 + m22 - m00 - m11) * 2;
            w = (m01 - m10) / s;
            x = (m20 + m02) / s;
            y = (m21 + m12) / s;
            z = 0.25f * s;
         }
      }
   }

   /**
    * Computes q v conj(q). A non-unit q also scales the result by its squared length.
    */
   public void rotateVector(Vector3 v) {
      // The second set of locals is the conjugate of q, so the two products below form q v
      // conj(q).
      float w0 = w;
      float x0 = x;
      float y0 = y;
      float z0 = z;
      float w1 = w;
      float x1 = -x;
      float y1 = -y;
      float z1 = -z;
      float x2 = v.x;
      float y2 = v.y;
      float z2 = v.z;

      // First product, q times v taken as a quaternion with zero scalar part; w3 is minus the dot
      // of q's vector part with v.
      float w3 = -x0 * x2 - y0 * y2 - z0 * z2;
      float x3 = y0 * z2 - z0 * y2 + w0 * x2;
      float y3 = z0 * x2 + -x0 * z2 + w0 * y2;
      float z3 = w0 * z2 + (x0 * y2 - y0 * x2);
      // Second product, by conj(q). Its scalar part is zero for a vector input, so only x, y and z
      // are written back. With q = (0,0,0.707|0.707), a quarter turn about Z, the vector (1,0,0)
      // becomes (0,1,0).
      v.x = x3 * w1 + y3 * z1 - z3 * y1 + w3 * x1;
      v.y = -x3 * z1 + y3 * w1 + z3 * x1 + w3 * y1;
      v.z = x3 * y1 - y3 * x1 + z3 * w1 + w3 * z1;
   }


   /**
    * (|from||to| + from.to, from x to) normalizes to the rotation taking from onto to, without
    * needing unit inputs. normalize returns 0 only for opposite or very short vectors.
    */
   public void setFromVectors(Vector3 from, Vector3 to) {

      // temp is handed back through Vector3.release at the end, and no return comes before that.
      Vector3 temp = Vector3.obtain();
      temp.cross(from, to);
      x = temp.x;
      y = temp.y;
      z = temp.z;
      // Example: from (1,0,0) to (0,1,0) gives cross (0,0,1) and w = 1 + 0 = 1, which normalizes
      // to (0,0,0.707|0.707), a quarter turn about Z.
      w = (float)Math.sqrt(from.lengthSquared() * to.lengthSquared()) + from.dot(to);
      if (normalize() <= 0) {
         // Opposite vectors fall back to a half turn about Y, or about X for vectors along Y,
         // which Y would leave where they are; otherwise identity.
         if (from.dot(to) < 0) {
            if (from.x == 0 && from.z == 0) {
               setAxisAngle(1, 0, 0, 3.141592F);
            } else {
               setAxisAngle(0, 1, 0, 3.141592F);
            }
         } else {
            x = y = z = 0;
            w = 1;
         }
      }

      Vector3.release(temp);
   }

   /**
    * The first nine entries of m.values are passed in order as m00 through m22; any later entries
    * are not read.
    */
   public void setFromMatrix(AffineMatrix m) {
      float[] v = m.values;
      setFromMatrixComponents(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8]);
   }


   /**
    * Blends linearly and renormalizes rather than following the arc, so angular speed varies.
    * Inputs go to locals first, so this may be q1 or q2.
    */
   public void slerp(Quaternion q1, Quaternion q2, float alpha) {

      float c;

      float x1 = q1.x;
      float y1 = q1.y;
      float z1 = q1.z;
      float w1 = q1.w;

      float x2 = q2.x;
      float y2 = q2.y;
      float z2 = q2.z;
      float w2 = q2.w;

      // This is the four-dimensional dot of the inputs.
      c = w1 * w2 + x1 * x2 + y1 * y2 + z1 * z2;

      // q and -q give the same rotation, so flipping takes the shorter path.
      if (c < 0) {
         w2 = -w2;
         x2 = -x2;
         y2 = -y2;
         z2 = -z2;
      }

      // alpha 0 gives q1 and alpha 1 gives q2 or its negation. For unit inputs the flip makes c at
      // least 0, so the blend's squared length is at least 0.5 and normalize never reports a
      // degenerate result. Identity blended halfway with (0,0,1|0) gives (0,0,0.5|0.5), which
      // normalizes to a quarter turn.
      w = w1 + alpha * (w2 - w1);
      x = x1 + alpha * (x2 - x1);
      y = y1 + alpha * (y2 - y1);
      z = z1 + alpha * (z2 - z1);
      normalize();
   }

   public void slerpTo(Quaternion q2, float alpha)
   {
      // Passing this as q1 works because slerp copies both inputs to locals before writing any
      // field.
      slerp(this, q2, alpha);
   }

   /**
    * The axis should be unit length and a is in radians. a = pi about Y gives (0,1,0|0).
    */
   public void setAxisAngle(float x0, float y0, float z0, float a) {
      float sinA;
      float cosA;

      // Halving the angle is what makes q v conj(q) turn by the full a; a = pi/2 about Z stores w
      // = z = 0.707.
      a /= 2;

      sinA = (float)Math.sin(a);
      cosA = (float)Math.cos(a);

      x = x0 * sinA;
      y = y0 * sinA;
      z = z0 * sinA;
      w = cosA;
   }

   /**
    * Sets this = this * q2 as a Hamilton product. q2 may be this.
    */
   public void multiply(Quaternion q2) {
      float w0 = w;
      float x0 = x;
      float y0 = y;
      float z0 = z;
      float w1 = q2.w;
      float x1 = q2.x;
      float y1 = q2.y;
      float z1 = q2.z;

      // Applying the result with rotateVector turns a vector by q2 first and then by the old value
      // of this. Two quarter turns about Z, (0,0,0.707|0.707) times itself, give (0,0,1|0).
      this.w = -x0 * x1 - y0 * y1 - z0 * z1 + w0 * w1;
      this.x = x0 * w1 + y0 * z1 - z0 * y1 + w0 * x1;
      this.y = -x0 * z1 + y0 * w1 + z0 * x1 + w0 * y1;
      this.z = w0 * z1 + (x0 * y1 - y0 * x1 + z0 * w1);
   }

   public void setIdentity() {
      w = 1;
      x = y = z = 0;
   }

   /**
    * Gives 1 for two equal unit quaternions and -1 for q and -q, which are the same rotation;
    * slerp computes the same sum to decide its flip.
    */
   public float dot(Quaternion q) {
      return w * q.w + x * q.x + y * q.y + z * q.z;
   }


   /**
    * Gives the inverse only for a unit quaternion.
    */
   public void conjugate() {
      // The scalar w is left unchanged, so for a unit quaternion the result turns vectors back by
      // the same angle.
      x = -x;
      y = -y;
      z = -z;
   }

   public float length() {
      return (float) Math.sqrt(dot(this));
   }

   // Normalizes in place and returns the previous length (0 if degenerate, 1 if already unit).
   public float normalize() {

      // Tests the squared length. Below 0.0005 the components are left unchanged; within 0.0005 of
      // 1 no sqrt is taken. Squared length 4 returns 2 and halves each component.
      float m = w * w + x * x + y * y + z * z;
      float d;
      if (m < 0.0005f) {
         d = 0;
      } else if (!(m > 1.0005f) && !(m < 0.9995f)) {
         d = 1;
      } else {
         d = (float)Math.sqrt(m);
         m = 1 / d;
         w *= m;
         x *= m;
         y *= m;
         z *= m;
      }
      return d;
   }

   public String toString() {
      // Prints the vector part first and w after the bar, so the identity prints as
      // (0.0,0.0,0.0|1.0).
      return "(" + x + "," + y + "," + z + "|" + w + ")";
   }
}
