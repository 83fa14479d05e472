/*
 * Reads a named bone's local matrix from a stream, and on refresh sets its state to the host
 * node's world transform multiplied by that matrix.
 */
package render3d.opengles;

import geometry.AffineMatrix;
import java.io.DataInputStream;
import java.io.IOException;
import scene.SceneNode;

public class Bone {

	private String name;

	private AffineMatrix data;
	private AffineMatrix state;

	private SceneNode host;

	public Bone(DataInputStream in, int version) throws IOException {

		name = in.readUTF();

		data = new AffineMatrix(in);

		state = new AffineMatrix();

	}

	public String getName() {
		return name;
	}

	public void setHost(SceneNode d) {
		host = d;
	}

	/**
	 * setHost must be called first, or host is null and this throws.
	 */
	public void refresh() {
		state.copyFrom(host.getWorldTransform());
		state.multiply(data);
	}

	public AffineMatrix getState() {
		return state;
	}

	/**
	 * Returns the same live matrix as getState, not a separate copy.
	 */
	public AffineMatrix getSnapshot() {
		return state;
	}

}
