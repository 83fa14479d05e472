/*
 * Places one clip on a track's timeline. configure sets the start, speed scale and end time. When
 * flags, both nodes and a previous keyframe are given, it also builds matrixState so the start
 * node's pose at this clip's start lines up with where the previous keyframe's clip left it. apply
 * maps track time to clip time, updates the clip and copies matrixState onto the end node's local
 * transform.
 */
package animation;

import geometry.AffineMatrix;

import geometry.Quaternion;

import geometry.Vector3;

import scene.SceneNode;

public class Keyframe {
	private Clip clip;

	private float start;

	private float end;

	private float scale;

	private float localTime;

	private boolean inRange;

	private boolean reached;

	private SceneNode startNode;

	private SceneNode endNode;

	private AffineMatrix matrixState;

	/**
	 * Example: start 1, scale 0.5 and track time 3 give clip time (3 - 1) * 0.5 = 1.
	 */
	private float toLocal(float p_value) {
		return (p_value - this.start) * this.scale;
	}

	public float getStart() {
		return this.start;
	}

	public void apply(float p_time, float p_opacity) {
		this.localTime = toLocal(p_time);
		this.inRange = this.localTime > this.end;
		this.reached = this.localTime >= this.start;

		this.clip.update(this.localTime, p_opacity);

		// matrixState is the end node's whole placement (each keyframe's builds on the previous
		// one's), so it replaces the local transform and repeated seeks give the same pose.
		if (this.endNode != null) {
			this.endNode.getLocalTransform().copyFrom(this.matrixState);
		}
	}

	public void configure(Clip p_clip, Keyframe p_previous, SceneNode p_startNode, SceneNode p_endNode,
			int p_flags, float p_start, float p_scale) {
		this.clip = p_clip;
		this.start = p_start;
		this.scale = p_scale;
		// Example: duration 2, scale 0.5 and start 1 give end 2 / 0.5 + 1 = 5, in track time.
		this.end = this.clip.getDuration() / p_scale + this.start;
		// A new matrix is made even when the block below is skipped, so apply always has one to
		// copy.
		this.matrixState = new AffineMatrix();
		this.startNode = p_startNode;
		this.endNode = p_endNode;

		// Both clips must have a translation and a rotation curve named like the start node, since
		// the four curves found below are used directly.
		if (p_flags != 0 && this.startNode != null && this.endNode != null && p_previous != null) {
			Clip previousClip = p_previous.clip;

			Curve previousTranslation = previousClip.findCurve(this.startNode.getName(), 0);
			Curve previousRotation = previousClip.findCurve(this.startNode.getName(), 1);
			Curve currentTranslation = this.clip.findCurve(this.startNode.getName(), 0);
			Curve currentRotation = this.clip.findCurve(this.startNode.getName(), 1);

			Quaternion localRotation = Quaternion.acquire();
			Quaternion nextRotation = Quaternion.acquire();

			Vector3 p = Vector3.obtain();
			Vector3 startT = Vector3.obtain();

			// The previous clip is sampled at its end and this clip at time 0, both at full
			// weight.
			previousTranslation.applyToVector(previousClip.getDuration(), 1.0F, startT);
			previousRotation.applyToMatrix(previousClip.getDuration(), 1.0F, localRotation);
			currentTranslation.applyToVector(0.0F, 1.0F, p);
			currentRotation.applyToMatrix(0.0F, 1.0F, nextRotation);

			// Chains the previous keyframe's placement with the start node's final pose, then
			// reads the combined rotation back out.
			AffineMatrix matrix = AffineMatrix.acquireCopy(p_previous.matrixState);
			AffineMatrix temp = AffineMatrix.acquire();

			temp.setTransform(localRotation, startT);

			matrix.multiply(temp);
			matrix.translate(startT);

			localRotation.setFromMatrix(matrix);

			// dT is how far the start node's position at this clip's start lies from where the
			// previous clip ended.
			Vector3 dT = Vector3.copyOf(p);

			dT.subtract(startT);

			// Rotating the same vector by both rotations and zeroing the dropped axes lets
			// blendBasis carry only the kept parts of the turn between them.
			Vector3 initialNormal = Vector3.of(1.0F, 1.0F, 1.0F);
			Vector3 adjustedNormal = Vector3.of(1.0F, 1.0F, 1.0F);

			nextRotation.rotateVector(initialNormal);

			localRotation.rotateVector(adjustedNormal);

			// bits 0x8, 0x10 and 0x20 keep the x, y and z axes of the rotation basis
			if ((p_flags & 0x8) == 0) {
				initialNormal.x = 0.0F;
				adjustedNormal.x = 0.0F;
			}

			if ((p_flags & 0x10) == 0) {
				initialNormal.y = 0.0F;
				adjustedNormal.y = 0.0F;
			}

			if ((p_flags & 0x20) == 0) {
				initialNormal.z = 0.0F;
				adjustedNormal.z = 0.0F;
			}

			Quaternion blendBasis = Quaternion.acquire();

			blendBasis.setFromVectors(initialNormal, adjustedNormal);

			// bits 0x1, 0x2 and 0x4 drop the x, y and z parts of the offset
			if ((p_flags & 0x1) != 0) {
				dT.x = 0.0F;
			}

			if ((p_flags & 0x2) != 0) {
				dT.y = 0.0F;
			}

			if ((p_flags & 0x4) != 0) {
				dT.z = 0.0F;
			}

			// startT becomes the previous end position plus the kept part of the offset.
			startT.add(dT);

			// Moves to the joined position, applies the basis turn, then takes away this clip's
			// own start position so its first frame lands there.
			this.matrixState.translate(startT);
			this.matrixState.rotate(blendBasis);
			this.matrixState.rotate(nextRotation);
			nextRotation.conjugate();
			this.matrixState.rotate(nextRotation);
			p.negate();
			this.matrixState.translate(p);

			// Every pooled object acquired above is released here.
			Quaternion.release(blendBasis);
			Vector3.release(adjustedNormal);
			Vector3.release(initialNormal);
			Vector3.release(dT);

			AffineMatrix.release(temp);
			AffineMatrix.release(matrix);

			Vector3.release(p);
			Vector3.release(startT);

			Quaternion.release(nextRotation);
			Quaternion.release(localRotation);
		}
	}

	public float getEnd() {
		return this.end;
	}

	public Clip getClip() {
		return this.clip;
	}
}
