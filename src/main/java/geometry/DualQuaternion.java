/*
 * Holds a real and a dual quaternion built from a matrix's rotation and translation, and blends
 * pairs componentwise with lerp or weighted sums; AffineMatrix.setFromDualQuaternion turns a pair
 * back into a matrix. acquire hands out the next preallocated instance without clearing it, so
 * releases must mirror acquires in reverse order.
 */
package geometry;

/**
 * Dual quaternion, pooled as the same 16-slot stack as AffineMatrix: release ignores its argument and
 * pops.
 */
public class DualQuaternion {

   private static DualQuaternion[] pool;
   private static int poolIndex;

   static {
      pool = new DualQuaternion[16];
      for (int i = 0; i < 16; i++) pool[i] = new DualQuaternion();
   }

   public static void resetPool() {
      // Any instance still borrowed is dropped with the old pool, and the index restarts at 0.
      pool = null;
      poolIndex = 0;
      pool = new DualQuaternion[16];
      for (int i = 0; i < 16; i++) pool[i] = new DualQuaternion();
   }

   public static final void release(DualQuaternion m) {
      poolIndex--;
   }

   public static final DualQuaternion acquire() {
      return pool[poolIndex++];
   }

   /**
    * Allocated per instance, so the 16 pooled objects never share quaternions.
    */
   private Quaternion real = new Quaternion();
   private Quaternion dual = new Quaternion();

   /**
    * Arguments follow AffineMatrix's column order, with m00, m01, m02 as the first column. The branch
    * with the largest diagonal keeps s away from zero. Identity gives t = 3, s = 4, w = 1.
    */
   public void setFromComponents(float m00, float m01, float m02, float m10, float m11, float m12, float m20, float m21, float m22, float m03, float m13, float m23) {
      float t;
      float s;
      Quaternion real = this.real;
      Quaternion dual = this.dual;

      t = m00 + m11 + m22;
      // A positive diagonal sum makes s = 2 * sqrt(t + 1) greater than 2, so the divisions below
      // stay well conditioned.
      if (t > 0) {
         s = (float)Math.sqrt(t + 1) * 2;
         real.w = 0.25f * s;
         real.x = (m12 - m21) / s;
         real.y = (m20 - m02) / s;
         real.z = (m01 - m10) / s;
      } else {
         // The non-short-circuit & evaluates both comparisons, with the same result as && here.
         if (m00 > m11 & m00 > m22) {
            s = (float)Math.sqrt(1 + m00 - m11 - m22) * 2;
            // Example: a 180-degree turn about x (diagonal 1, -1, -1) gives t = -1, takes this
            // branch with s = 4, and yields x = 1 and w = 0.
            real.w = (m12 - m21) / s;
            real.x = 0.25f * s;
            real.y = (m10 + m01) / s;
            real.z = (m20 + m02) / s;
         } else if (m11 > m22) {
            s = (float)Math.sqrt(1 + m11 - m00 - m22) * 2;
            real.w = (m20 - m02) / s;
            real.x = (m10 + m01) / s;
            real.y = 0.25f * s;
            real.z = (m21 + m12) / s;
         } else {
            s = (float)Math.sqrt(1 + m22 - m00 - m11) * 2;
            real.w = (m01 - m10) / s;
            real.x = (m20 + m02) / s;
            real.y = (m21 + m12) / s;
            real.z = 0.25f * s;
         }
      }

      // Dual is (1, t/2) times real. AffineMatrix.setFromDualQuaternion reads only the vector part of
      // dual times conj(real), where the scalar 1 drops out.
      dual.set(1, .5f * m03, .5f * m13, .5f * m23);
      dual.multiply(real);
   }

   public void setFromMatrix(AffineMatrix m) {
      float[] v = m.values;
      // values go in storage order, so the first column becomes m00, m01, m02 and the translation
      // becomes m03, m13, m23.
      setFromComponents(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], v[9], v[10], v[11]);
   }

   /**
    * Returns the live field, so changes write through.
    */
   public Quaternion getReal() {
      return real;
   }

   public Quaternion getDual() {
      return dual;
   }

   /**
    * Componentwise blend with no sign check or renormalization. Alpha 0 keeps this, 1 copies d.
    */
   public void lerp(DualQuaternion d, float alpha) {
      Quaternion db = d.real;
      Quaternion dd = d.dual;
      Quaternion real = this.real;
      Quaternion dual = this.dual;
      // Example: real.w of 1 blended toward 0 with alpha 0.25 gives 0.75.
      real.w += alpha * (db.w - real.w);
      real.x += alpha * (db.x - real.x);
      real.y += alpha * (db.y - real.y);
      real.z += alpha * (db.z - real.z);

      dual.w += alpha * (dd.w - dual.w);
      dual.x += alpha * (dd.x - dual.x);
      dual.y += alpha * (dd.y - dual.y);
      dual.z += alpha * (dd.z - dual.z);
   }

   /**
    * Adds weight times d componentwise, real and dual parts alike.
    */
   public void addWeighted(DualQuaternion d, float weight) {
      Quaternion db = d.real;
      Quaternion dd = d.dual;
      // Weights are not normalized, so two equal inputs each added with weight 1 give twice one
      // input.
      real.w += weight * db.w;
      real.x += weight * db.x;
      real.y += weight * db.y;
      real.z += weight * db.z;

      dual.w += weight * dd.w;
      dual.x += weight * dd.x;
      dual.y += weight * dd.y;
      dual.z += weight * dd.z;
   }

   public String toString() {
      // Both halves use Quaternion's own toString.
      return real + " - " + dual;
   }
}
