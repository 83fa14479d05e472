/*
 * Interpolates a 3D path through timed key points with cubic Hermite blending. Callers fill keys
 * with setKey or setKeyVector, derive tangents from neighbouring keys with computeTangents, then
 * call evaluate. evaluate leaves its position in fields that getX, getY and getZ return.
 */
package geometry;

public class HermiteCurve {

   private float[] times;
   private float[] xs;
   private float[] ys;
   private float[] zs;
   private float[] tangentX;
   private float[] tangentY;
   private float[] tangentZ;
   /**
    * Result of the last evaluate call; reads as 0 before any call.
    */
   private float x, y, z;

   public HermiteCurve(int n) {
      times = new float[n];
      xs = new float[n];
      ys = new float[n];
      zs = new float[n];
      tangentX = new float[n];
      tangentY = new float[n];
      tangentZ = new float[n];
   }

   public float getX() {
      return x;
   }

   public void computeTangents(float tension) {
      int i;
      int l = times.length;
      float y1, y2, y3;
      // Only interior keys get tangents, so the first and last keep zero tangents; with x keys 0,
      // 4, 8 and tension 2, tangentX[1] = 4.
      for (i = 1; i < l - 1; i++) {
         y1 = xs[i + 1] - xs[i - 1];
         y2 = ys[i + 1] - ys[i - 1];
         y3 = zs[i + 1] - zs[i - 1];
         y1 /= tension;
         y2 /= tension;
         y3 /= tension;
         tangentX[i] = y1;
         tangentY[i] = y2;
         tangentZ[i] = y3;
      }
   }

   public void setKey(int i, float time, float x, float y, float z) {
      times[i] = time;
      xs[i] = x;
      ys[i] = y;
      zs[i] = z;
   }

   public void setKeyVector(int i, float time, Vector3 v) {
      times[i] = time;
      xs[i] = v.x;
      ys[i] = v.y;
      zs[i] = v.z;
   }

   public float getY() {
      return y;
   }

   public void evaluate(float alt) {

      float ht00, ht10, ht01, ht11;
      float l = times.length;

      // alt is a fraction of the last key time: times {0,1,2} and alt 0.75 give t = 1.5.
      float t = times[(int)l-1] * alt;
      float t1, t2, tn;
      if (t <= times[0]) {
         x = xs[0];
         y = ys[0];
         z = zs[0];
         return ;
      }
      if (t >= times[(int)l-1]) {
         x = xs[(int)l - 1];
         y = ys[(int)l - 1];
         z = zs[(int)l - 1];
         return ;
      }

      // find the segment [q, r] that contains t
      int q, r;
      // Stops at the first q whose next key time reaches t, which assumes ascending times; t = 1.5
      // gives q = 1.
      for (q = 0; q < l - 1 && !(times[q + 1] >= t); q++) {
      }
      r = q + 1;
      t1 = times[r] - times[q];
      t2 = (t - times[q]) / t1;
      tn = 1 - t2;
      // Hermite basis weights; at t2 = 0.5 they are 0.5, 0.125, 0.5 and -0.125.
      ht00 = (1 + 2 * t2) * tn * tn;
      ht10 = tn * (t2 * tn);
      ht01 = (t2 * t2) * (3 - 2 * t2);
      ht11 = (t2 * t2) * (t2 - 1);
      x = ht00 * xs[q] + ht10 * tangentX[q] + ht01 * xs[r] + ht11 * tangentX[r];
      y = ht00 * ys[q] + ht10 * tangentY[q] + ht01 * ys[r] + ht11 * tangentY[r];
      z = ht00 * zs[q] + ht10 * tangentZ[q] + ht01 * zs[r] + ht11 * tangentZ[r];
   }

   public float getZ() {
      return z;
   }

   public void computeDefaultTangents() {
      computeTangents(2);
   }
}
