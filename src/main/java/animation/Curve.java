/*
 * Holds one keyframed channel read from a stream: sorted key times plus values, three per key for
 * translation (type 0) or four for a rotation quaternion (type 1). evaluate linearly interpolates
 * between the two keys around a time and caches the segment it found, so nearby times start their
 * search there. After bind hands it a node's translation, rotation and state array, apply writes
 * the evaluated value into them, either outright or blended by a weight, and sets a flag bit for
 * the channel. Static scratch objects are shared by every curve.
 */
package animation;

import geometry.Quaternion;

import geometry.Vector3;

import floats.FloatReader;

import java.io.DataInputStream;
import java.io.IOException;

public class Curve {
	/**
	 * Shared by every Curve; it holds a value only between a set and the blend that follows it.
	 */
	private static Quaternion scratchMatrix = new Quaternion();

	private static Vector3 scratchVector = new Vector3();

	/**
	 * Key index found by the last evaluate, used as the starting point of the next search.
	 */
	private int lastIndex;

	private Vector3 translation;

	private Quaternion matrixTarget;

	private int[] targetFlags;

	private boolean bound;

	private String name;

	private int type;

	private int keyCount;

	private int componentCount;

	private float[] times;

	private float firstTime;

	private float lastTime;

	private float[] values;

	private float[] scratch;

	/**
	 * Times are read before values, and values are stored key by key with componentCount floats
	 * each. At least one key is needed, since the first and last times are read.
	 */
	public Curve(DataInputStream p_in) throws IOException {
		this.name = p_in.readUTF();
		this.type = p_in.readInt();

		this.keyCount = p_in.readInt();
		this.componentCount = 3;

		if (this.type == 1) {
			this.componentCount = 4;
		}

		this.times = new float[this.keyCount];

		FloatReader.readFloats(p_in, this.times);

		this.firstTime = this.times[0];
		this.lastTime = this.times[this.keyCount - 1];

		this.values = new float[this.componentCount * this.keyCount];

		FloatReader.readFloats(p_in, this.values);

		this.scratch = new float[this.componentCount];
	}

	/**
	 * Replaces both shared scratch objects with new ones.
	 */
	public static void resetScratch() {
		Curve.scratchMatrix = new Quaternion();
		Curve.scratchVector = new Vector3();
	}

	/**
	 * Needs bind first, since it writes through the bound targets. A weight of exactly 1.0
	 * overwrites the target; any other weight blends from the target's current value toward the
	 * evaluated one, so 0.5 lands halfway.
	 */
	public void apply(float p_time, float p_t) {
		evaluate(p_time, this.scratch, 0);

		float[] values = this.scratch;
		if (this.type == 1) {
			// Bit 0x2 marks rotation as written, as bit 0x1 does translation below.
			this.targetFlags[0] |= 0x2;

			if (p_t == 1.0f) {
				this.matrixTarget.set(values[0], values[1], values[2],
						values[3]);

				this.matrixTarget.normalize();
			} else {
				Curve.scratchMatrix.set(values[0], values[1], values[2],
						values[3]);

				this.matrixTarget.slerpTo(Curve.scratchMatrix, p_t);
			}
		} else if (this.type == 0) {
			this.targetFlags[0] |= 0x1;

			if (p_t == 1.0f) {
				this.translation.set(values[0], values[1], values[2]);
			} else {
				Curve.scratchVector.set(values[0], values[1], values[2]);

				this.translation.blendWith(Curve.scratchVector, p_t);
			}
		}
	}

	/**
	 * Does nothing unless this is a translation curve; it blends like apply but into the given
	 * vector and sets no flag.
	 */
	public void applyToVector(float p_time, float p_t, Vector3 p_out) {
		if (this.type == 0) {
			evaluate(p_time, this.scratch, 0);

			float[] values = this.scratch;
			if (p_t == 1.0f) {
				p_out.set(values[0], values[1], values[2]);
			} else {
				Curve.scratchVector.set(values[0], values[1], values[2]);

				p_out.blendWith(Curve.scratchVector, p_t);
			}
		}
	}

	public void applyToMatrix(float p_time, float p_t, Quaternion p_out) {
		if (this.type == 1) {
			evaluate(p_time, this.scratch, 0);

			float[] values = this.scratch;
			if (p_t == 1.0f) {
				p_out.set(values[0], values[1], values[2], values[3]);
			} else {
				Curve.scratchMatrix.set(values[0], values[1], values[2],
						values[3]);

				p_out.slerpTo(Curve.scratchMatrix, p_t);
			}
		}
	}

	/**
	 * Example: times 0, 1, 3, cached index 0, time 2: the backward walk stays at 0, the forward
	 * loop moves to keys 1 and 2, the fraction is (2 - 1) / (3 - 1) = 0.5, and each output is
	 * halfway between keys 1 and 2.
	 */
	public void evaluate(float p_time, float[] p_output, int p_offset) {
		int lastIndex = this.lastIndex;
		int nextIndex;
		// Times outside the key range use one end key for both indices, so delta is zero and the
		// output is exactly that key's value.
		if (p_time <= this.firstTime) {
			lastIndex = nextIndex = 0;
		} else if (p_time >= this.lastTime) {
			lastIndex = nextIndex = this.keyCount - 1;
		} else {
			// Backs up from the cached index when time went backwards, then steps forward until
			// times[last] <= time < times[next]; next always stays last + 1.
			while (lastIndex > 0 && this.times[lastIndex] > p_time) {
				lastIndex--;
			}

			for (nextIndex = lastIndex + 1; !(p_time >= this.times[lastIndex])
					|| !(p_time < this.times[nextIndex]); nextIndex++) {
				lastIndex++;
			}
		}

		if (nextIndex >= this.keyCount) {
			nextIndex = lastIndex;
		}

		this.lastIndex = lastIndex;

		int valueStart = this.componentCount * lastIndex;
		int nextStart = this.componentCount * nextIndex;

		float value = this.times[lastIndex];
		float delta = this.times[nextIndex] - value;

		// Keys with equal times give zero delta and fall back to the earlier key's value.
		if (delta > 0.0f) {
			value = p_time - value;

			value /= delta;

			if (value < 0.0f) {
				value = 0.0f;
			}
		} else {
			value = 0.0f;
		}

		for (int i = 0; i < this.componentCount; i++) {
			float start = this.values[valueStart];
			delta = this.values[nextStart] - start;

			p_output[p_offset] = start + value * delta;

			valueStart++;
			nextStart++;
			p_offset++;
		}
	}

	/**
	 * Stores references, so apply writes straight into the node's own objects.
	 */
	public void bind(Vector3 p_translation, Quaternion p_matrix, int[] p_transformState) {
		this.translation = p_translation;
		this.matrixTarget = p_matrix;
		this.targetFlags = p_transformState;

		this.bound = true;
	}

	public boolean isBound() {
		return this.bound;
	}

	public String getName() {
		return this.name;
	}

	public int getType() {
		return this.type;
	}
}
