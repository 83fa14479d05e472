/*
 * Base for a timeline of clips on one scene root. appendClip loads a clip and wraps it in a
 * Keyframe placed at time 0 or at the previous keyframe's end, passing the last keyframe so the
 * new one can align to it. Subclasses store the keyframes and pick the current one in seek. load
 * sets a millisecond offset that shortens the loop length endTime.
 */
package animation;

import scene.SceneNode;

public abstract class Track {
	protected float timeOffset;

	protected float endTime;

	protected float currentTime;

	protected float clipDuration;

	protected int index;

	protected SceneNode root;

	protected SceneNode startNode;

	protected SceneNode endNode;

	public Track(SceneNode p_root, String p_startName, String p_endName, int p_flags) {
		this.index = -1;

		this.root = p_root;
		// This value is passed as the flags to every Keyframe.configure.
		this.index = p_flags;
		this.startNode = p_root.find(p_startName);
		this.endNode = p_root.find(p_endName);
	}

	protected abstract void reset();

	public abstract void seek(float p_time);

	public void load(int p_offset) {
		// Example: 1500 gives 1.5 seconds.
		this.timeOffset = p_offset / 1000.0F;
	}

	public void appendClip(int p_clipId, float p_clipScale) {
		if (hasFlags() == 0) {
			appendClipAt(p_clipId, 0.0F, p_clipScale);
		} else {
			// Later clips start where the previous keyframe ended, so they play back to back.
			appendClipAt(p_clipId, this.clipDuration, p_clipScale);
		}
	}

	public void appendClipAt(int p_clipId, float p_offset, float p_scale) {
		Clip clip = Clip.load(p_clipId, this.root);
		// An unreadable clip adds no keyframe.
		if (clip == null) {
			return;
		}
		Keyframe newKeyframe = new Keyframe();
		// With no keyframe at the cursor, no previous keyframe is passed and alignment is skipped.
		newKeyframe.configure(clip, clearState() ? null : getTranslation(),
				this.startNode, this.endNode, this.index, p_offset, p_scale);

		this.clipDuration = newKeyframe.getEnd();
		// Example: keyframe end 5 and offset 1.5 give endTime 3.5.
		this.endTime = this.clipDuration - this.timeOffset;

		addKeyframe(newKeyframe);
	}

	protected abstract void addKeyframe(Keyframe p_keyframe);

	public abstract int hasFlags();

	protected abstract Keyframe getTranslation();

	protected abstract Keyframe getRotation();

	public Clip getState() {
		return hasFlags() > 0 ? getRotation().getClip() : null;
	}

	public boolean clearState() {
		return getRotation() == null;
	}

	/**
	 * Zeroes both times and lets the subclass clear its keyframes.
	 */
	public void getName() {
		this.currentTime = 0.0F;
		this.endTime = 0.0F;

		reset();
	}

	public SceneNode getLocalTransform() {
		return this.root;
	}
}
