package animation;

import scene.SceneNode;

import render3d.math.FixedMath;

import java.util.Vector;

/**
 * Holds keyframes in the order they were appended. The cursor stays where the last seek left it,
 * so seeks close together in time only move it a step or two.
 */
public class ListTrack extends Track {
	private int cursor;
	private Vector keyframes;

	public ListTrack(SceneNode p_root, String p_startName, String p_endName,
			int p_index) {
		super(p_root, p_startName, p_endName, p_index);
		this.keyframes = new Vector();
	}

	protected void reset() {
		this.keyframes.removeAllElements();
		this.cursor = 0;
	}

	public void seek(float p_time) {
		seekLooped(p_time, false);
	}

	/**
	 * When looping, time is wrapped into [0, endTime]. Example: endTime 2, time 5 gives 5 - 2*2 =
	 * 1, and time -0.5 gives -0.5 + 2 = 1.5.
	 */
	public void seekLooped(float p_time, boolean p_loop) {
		if (p_loop) {
			if (p_time > this.endTime) {
				p_time -= (int) (p_time / this.endTime) * this.endTime;
			}
			if (p_time < 0) {
				p_time = p_time - (int) (p_time / this.endTime) * this.endTime
						+ this.endTime;
			}
		}

		this.currentTime = p_time;
		float adjustedDt = this.currentTime + this.timeOffset;

		Keyframe keyframe = null;

		int size = keyframes.size();

		// Walks back while the keyframe starts after the time and forward while it ends before it.
		// The walk stops on the first keyframe whose span covers the time, or, for a time in the gap
		// between two keyframes, on the earlier one.
		search: while (this.cursor >= 0 && this.cursor < size) {
			keyframe = getRotation();

			if (keyframe.getStart() > adjustedDt) {
				this.cursor--;
				continue search;
			} else if (keyframe.getEnd() >= adjustedDt || this.cursor + 1 < size
					&& ((Keyframe) this.keyframes.elementAt(this.cursor + 1)).getStart() > adjustedDt) {
				break search;
			} else {
				this.cursor++;
			}
		}

		// A time before the first or after the last keyframe pins to that end keyframe. With no
		// keyframes, getRotation returns null and nothing is applied.
		if (this.cursor < 0 || this.cursor >= size) {
			this.cursor = FixedMath.clamp(this.cursor, 0, size - 1);
			keyframe = getRotation();
		}

		if (keyframe != null) {
			keyframe.apply(adjustedDt, 1.0F);
		}
	}

	protected void addKeyframe(Keyframe p_keyframe) {
		this.keyframes.addElement(p_keyframe);
	}

	public int hasFlags() {
		return keyframes.size();
	}

	protected Keyframe getTranslation() {
		return keyframes.size() > 0 ? (Keyframe) keyframes.lastElement() : null;
	}

	@Override
	protected Keyframe getRotation() {
		return keyframes.size() > 0 ? (Keyframe) keyframes.elementAt(cursor) : null;
	}
}
