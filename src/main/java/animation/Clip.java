/*
 * Reads an animation clip from a resource block and attaches its curves to scene nodes. load reads
 * a curve count, a duration and that many curves from the block. It then resets the given root and
 * walks its tree, binding each curve whose name matches a node to that node's translation,
 * rotation and state. update clears the root state and has every bound curve write its value for a
 * time.
 */
package animation;

import engine.ResourceStore;

import scene.SceneNode;

import java.io.DataInputStream;
import java.io.IOException;

public class Clip {
	private SceneNode root;

	private int id;

	private int curveCount;

	private float duration;

	private Curve[] curves;

	/**
	 * Stream order is the curve count, then the duration, then each curve's own record back to
	 * back.
	 */
	Clip(DataInputStream p_in) throws IOException {
		this.curveCount = p_in.readInt();
		this.duration = p_in.readFloat();
		this.curves = new Curve[this.curveCount];

		for (int i = 0; i < this.curveCount; i++) {
			this.curves[i] = new Curve(p_in);
		}
	}

	public static Clip load(int p_id, SceneNode p_root) {
		DataInputStream stream = ResourceStore.openBlock(p_id);
		Clip clip = null;
		try {
			clip = new Clip(stream);
		} catch (IOException ioe) {
			// A read error gives no clip, and nothing is bound.
			return null;
		} finally {
			ResourceStore.closeQuietly(stream);
		}
		// Reached only after a successful read; the root is reset before any curve takes
		// references to its nodes' fields.
		p_root.reset();

		clip.bindRoot(p_root);
		clip.id = p_id;
		return clip;
	}

	private void bindRoot(SceneNode p_root) {
		this.root = p_root;
		applyRecursive(this.root);
	}

	/**
	 * A translation curve (type 0) sets flags to 1, a rotation curve (type 1) sets 2, and any
	 * other type sets 0.
	 */
	private void applyCurve(SceneNode p_root, Curve p_curve) {
		int flags = 0;
		if (p_curve.getType() == 0)
			flags |= 0x1;
		p_root.setFlags(flags = p_curve.getType() == 1 ? flags |= 0x2
			: flags);

		p_curve.bind(p_root.getTranslation(), p_root.getRotation(),
				p_root.getState());
	}

	/**
	 * A node matching several curves binds each of them; a curve whose name matches several nodes
	 * ends bound to the last one visited in this depth-first walk, since bind overwrites its
	 * targets.
	 */
	private void applyRecursive(SceneNode p_root) {
		String name = p_root.getName();

		for (int i = 0; i < this.curveCount; i++) {
			Curve curve = this.curves[i];
			if (name.equals(curve.getName()))
				applyCurve(p_root, curve);
		}

		for (SceneNode child : p_root.getChildren()) {
		  applyRecursive(child);
		}
	}

	/**
	 * Returns the first curve with both that name and that type, or null if none matches.
	 */
	public Curve findCurve(String p_name, int p_type) {
		Curve current;
		for (int i = 0; i < this.curveCount; i++) {
			current = this.curves[i];
			if (p_name.equals(current.getName()) && current.getType()
			== p_type) {
				return current;
			}
		}
		return null;
	}

	public void resetRoot() {
		this.root.clearState();
	}

	/**
	 * Clears the root's state before any curve writes, then skips curves that found no matching
	 * node.
	 */
	public void update(float p_time, float p_opacity) {
		resetRoot();

		for (int i = 0; i < this.curveCount; i++) {
			Curve current = this.curves[i];
			if (current.isBound()) {
				current.apply(p_time, p_opacity);
			}
		}
	}

	public float getDuration() {
		return this.duration;
	}
}
