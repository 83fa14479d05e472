/*
 * Tests the GLES renderer's mesh paths on a recording GL: morph meshes blended by MorphBlend,
 * meshes culled by a bounding-box tree, skinned meshes bound to a two-node skeleton, shadow passes
 * and colour arrays. Each blob builder writes a mesh file with DataOutputStream in the loader's
 * field order. scene() stores the blob in slot MESH with a one-row scene table pointing at it, and
 * draw() renders frame 0. Each test then reads the recorded GL calls.
 */
package render3d.opengles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import engine.PooledMatrix;
import engine.ResourceStore;
import engine.Vec3;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ShortBuffer;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import scene.SceneNode;
import standin.GlStandIn;
import standin.GpuRunner;

@RunWith(GpuRunner.class)
public class MeshTest {
	static final int SCENE = 1810, MESH = 1811, SKELETON = 1812;

	/**
	 * Writes each float as 4 big-endian bytes, as DataOutputStream does.
	 */
	static void floats(DataOutputStream out, float... v) throws IOException {
		for (float f : v) {
			out.writeFloat(f);
		}
	}

	/** The indices of one triangle, padded to four bytes. */
	static final byte[] TRIANGLE = {0, 0, 1, 0, 2, 0, 0, 0};

	/** One triangle of two morph frames, drawn through an index VBO for plane 7. */
	static byte[] morphBlob() throws IOException {
		// Three indices over the eight bytes of TRIANGLE, with no extra flags and no tree.
		return morphBlob(0, 3, TRIANGLE);
	}

	/**
	 * Triangles over the same vertices for plane 7: extra vertex flags (0x20 colours in the
	 * vertices, 0x40 one joint colouring vertex 0), the index count and bytes, then either none
	 * (drawn through an index VBO) or a bounding-box tree that culls them (mode 1), 10 ints a node.
	 */
	static byte[] morphBlob(int flags, int count, byte[] indices, int... tree) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(0x100 | 2 | flags);
		out.writeInt(3);
		out.writeInt(count);
		out.write(indices);
		out.writeInt(1);
		// The single range draws for plane 7 under the name a.
		out.writeInt(7);
		out.writeUTF("a");
		out.writeInt(0);
		// Written as 1 only when a tree is passed, which picks the culled path.
		out.writeInt(tree.length == 0 ? 0 : 1);
		if (tree.length > 0) {
			out.writeInt(0);
			// Tree table header: 10 ints a node, with rows = tree.length / 10.
			out.writeShort(10);
			out.writeShort(tree.length / 10);
			for (int v : tree) {
				out.writeInt(v);
			}
		}
		out.writeInt(0);
		out.writeInt(count);
		// Flag 0x40 adds one joint entry that colours vertex 0.
		if ((flags & 0x40) != 0) {
			out.writeInt(1);
			out.writeShort(0);
			out.writeInt(0);
			floats(out, 1, 0, 0, 0);
		}
		out.writeInt(3);
		out.writeInt(2);
		// Two frames of 9 shorts each: frame 0 is all 0, and frame 1 holds 100 × i, so its cell 8
		// is 800.
		for (int f = 0; f < 2; f++) {
			for (int i = 0; i < 9; i++) {
				out.writeShort(f * 100 * i);
			}
		}
		out.writeShort(8);
		out.writeShort(3);
		out.writeShort(0);
		floats(out, 1, 0, 0, 0);
		out.writeShort(2);
		out.writeShort(6);
		out.writeShort(0);
		out.writeShort(0);
		floats(out, 0, 0, 0, 0);
		out.writeShort(0);
		out.writeShort(0);
		floats(out, 0, 0, 0, 0);
		out.writeShort(0);
		out.writeShort(0);
		out.writeShort(0);
		out.write(new byte[3 * 8]);
		return bytes.toByteArray();
	}

	/**
	 * Two bones over a skeleton of two nodes; vertex 0 follows bone 0, vertex 1 both by half. Extra
	 * flags (0x20 vertex colours), and the number of names, each drawing the triangle for plane 7.
	 */
	static byte[] skinBlob(int flags, int names) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(2 | flags);
		out.writeInt(2);
		out.writeInt(1);
		// Each bone name is followed by 12 floats in IDENTITY's layout.
		for (String name : new String[] {"root", "arm"}) {
			out.writeUTF(name);
			floats(out, 1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0);
		}
		floats(out, 1, 0, 0, 0);
		out.writeInt(2);
		floats(out, 1, 0, 0, 1, 0, 0);
		out.writeInt(2);
		out.writeInt(2);
		out.writeShort(1);
		out.writeShort(1);
		out.writeShort(0);
		out.writeShort(0);
		out.writeShort(2);
		out.writeShort(1);
		out.writeShort(0);
		out.writeShort(1);
		floats(out, 1, 0, 0.5f, 0.5f);
		// One plane-7 entry per name, then the names, then each range's start 0 and count 3, so
		// every name draws the same triangle.
		out.writeInt(names);
		for (int i = 0; i < names; i++) {
			out.writeInt(7);
		}
		for (int i = 0; i < names; i++) {
			out.writeUTF("a");
		}
		for (int i = 0; i < names; i++) {
			out.writeInt(0);
			out.writeInt(3);
		}
		out.writeInt(3);
		out.write(new byte[] {0, 0, 1, 0, 0, 0});
		// With 0x20, vertex colours follow the indices.
		if ((flags & 0x20) != 0) {
			out.writeShort(8);
			out.write(new byte[2 * 4]);
		}
		return bytes.toByteArray();
	}

	/** root at the origin with child arm, whose local transform is armLocal. */
	static byte[] skeletonBlob(float[] armLocal) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(0);
		out.writeUTF("root");
		out.writeInt(0);
		out.writeInt(1);
		floats(out, 1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0);
		out.writeInt(1);
		out.writeUTF("arm");
		out.writeInt(0);
		out.writeInt(1);
		// The arm's 12 floats, in IDENTITY's layout.
		floats(out, armLocal);
		out.writeInt(0);
		return bytes.toByteArray();
	}

	/** The skinned mesh bound to a skeleton whose arm has the local transform armLocal. */
	static Gpu skinned(byte[] mesh, float[] armLocal) throws IOException {
		Gpu g = scene(mesh, 0);
		ResourceStore.put(skeletonBlob(armLocal), SKELETON, 2, 0, 0);
		SceneNode skeleton = SceneNode.load(SKELETON);
		// World transforms are updated from an identity parent before the skeleton is attached.
		skeleton.update(new geometry.AffineMatrix());
		g.renderer.setAttribute(0, skeleton);
		return g;
	}

	static Gpu scene(byte[] mesh, int kind) {
		Gpu g = new Gpu();
		ResourceStore.put(mesh, MESH, 2, 0, 0);
		// One scene row with MESH in column 3 and kind in column 4; morph tests pass 1 and skinned
		// ones 0.
		ResourceStore.put(new int[] {0, 0, 0, MESH, kind}, SCENE, 4, 5, 1);
		g.renderer.loadScene(SCENE);
		return g;
	}

	static void draw(Gpu g) {
		g.renderer.drawFrame(0, PooledMatrix.shared, Vec3.ZERO, null);
	}

	static List<GlStandIn.Call> dynamicUploads() {
		List<GlStandIn.Call> uploads = Gpu.calls("glBufferData");
		// Keeps only uploads with usage 35048, GL_DYNAMIC_DRAW, the buffers the renderer refills
		// per draw.
		uploads.removeIf(c -> (Integer) c.args[3] != 35048);
		return uploads;
	}

	@Test
	public void morphMeshDrawsTheBlendOfItsFramesFromVbos() throws IOException {
		Gpu g = scene(morphBlob(), 1);
		MorphBlend blend = new MorphBlend();
		// A blend of frame 0 to frame 1 at 512 gives 400 = 50 × 8 below, half of frame 1's 800, so
		// 512 is the half-way weight.
		blend.setValue(0, 1, 512);
		g.renderer.setAttribute(0, blend);
		// Drops the calls made while loading, so only the draw is checked.
		Gpu.gpu().calls.clear();
		draw(g);
		ShortBuffer positions = (ShortBuffer) dynamicUploads().get(0).args[2];
		assertEquals(50 * 8, positions.get(8));
		GlStandIn.Call drawn = Gpu.calls("glDrawElements").get(0);
		// GL_TRIANGLES, 3 indices, unsigned shorts, offset 0 in the bound index buffer.
		assertEquals(java.util.Arrays.asList(4, 3, 5123, 0), java.util.Arrays.asList(drawn.args));
	}

	@Test
	public void meshDrawnAfterItsShadowDrawsTheBlendToo() throws IOException {
		Gpu g = new Gpu();
		// node 0 casts a shadow (flag 4), drawn with plane 7's state list before the node itself
		ResourceStore.put(morphBlob(), MESH, 2, 0, 0);
		ResourceStore.put(new int[] {0, 0, 4, MESH, 1}, SCENE, 4, 5, 1);
		g.renderer.loadScene(SCENE);
		g.renderer.setAttribute(0, new MorphBlend());
		g.renderer.setParam(3, 0);
		Gpu.gpu().calls.clear();
		g.renderer.renderFrame(new scene.Frame());
		// One draw for the shadow and one for the node.
		assertEquals(2, Gpu.calls("glDrawElements").size());
		// both draws take the positions from the blend's buffer (packed), not from the vertex
		// data (8 bytes a vertex)
		for (GlStandIn.Call c : Gpu.calls("glVertexPointer")) {
			assertEquals(0, c.args[2]);
		}
	}

	@Test
	public void culledTreeDrawsOnlyTheTriangleInView() throws IOException {
		// box centre, half sizes, triangle count and first triangle (or 0, 0 and the two children)
		Gpu g = scene(morphBlob(0, 6, new byte[] {0, 0, 1, 0, 2, 0, 0, 0, 2, 0, 1, 0},
				0, 0, 0, 100, 100, 6000, 0, 0, 1, 2,
				0, 0, 5000, 100, 100, 100, 1, 0, 0, 0,
				0, 0, -5000, 100, 100, 100, 1, 1, 0, 0), 1);
		g.renderer.setAttribute(0, new MorphBlend());
		// the camera at the origin looks down +z: the first triangle is ahead, the second behind
		g.renderer.getCamera().lookAt(new Vec3(), new Vec3(0, 0, 1000));
		Gpu.gpu().calls.clear();
		draw(g);
		// Only node 1's triangle is drawn: 3 indices.
		assertEquals(3, Gpu.calls("glDrawElements").get(0).args[1]);
	}

	@Test
	public void skinnedMeshKeepsLengthsWhereBonesDiverge() throws IOException {
		Gpu g = skinned(skinBlob(0, 1), new float[] {0, 1, 0, -1, 0, 0, 0, 0, 1, 0, 0, 0});
		Gpu.gpu().calls.clear();
		draw(g);
		java.nio.FloatBuffer skinned = (java.nio.FloatBuffer) Gpu.calls("glVertexPointer").get(0).args[3];
		// arm turns 90 degrees about z: vertex 0 stays on bone 0, vertex 1 (1, 0, 0) ends halfway
		assertEquals(1f, skinned.get(0), 1e-4f);
		float x = skinned.get(3), y = skinned.get(4);
		assertEquals(1f, x * x + y * y, 1e-4f);
		// Plain averaging of (1, 0, 0) and its turned copy would give a length near 0.707. The
		// assertions require length 1 at 45 degrees, where x = cos 45° ≈ 0.7071.
		assertEquals(0.7071f, x, 1e-3f);
		// Triangles of 3 unsigned-short indices; the fourth argument is not checked here.
		assertEquals(java.util.Arrays.asList(4, 3, 5123), java.util.Arrays.asList(Gpu.calls("glDrawElements").get(0).args).subList(0, 3));
	}

	/**
	 * Identity transform: the arm stays where the root is.
	 */
	static final float[] IDENTITY = {1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0};

	@Test
	public void shadowDrawsEachNamedRangeOncePerState() throws IOException {
		Gpu g = skinned(skinBlob(0, 2), IDENTITY);
		// the shadow pass draws with plane 7's state list
		g.renderer.setParam(3, 0);
		Gpu.gpu().calls.clear();
		g.renderer.drawShadow(new scene.Frame());
		// Two names give two ranges, each drawn once with the one state list: two draws.
		assertEquals(2, Gpu.calls("glDrawElements").size());
	}

	@Test
	public void skinnedColoursStayOnForTheNextRange() throws IOException {
		Gpu g = skinned(skinBlob(0x20, 2), IDENTITY);
		Gpu.gpu().calls.clear();
		draw(g);
		assertEquals(2, Gpu.calls("glDrawElements").size());
		for (GlStandIn.Call c : Gpu.calls("glDisableClientState")) {
			// 32886 is the colour client array from Gpu's capability table; it is never turned off
			// between the two coloured ranges.
			assertNotEquals(32886, c.args[0]);
		}
	}

	@Test
	public void jointColoursUploadEveryVertex() throws IOException {
		Gpu g = scene(morphBlob(0x40, 3, TRIANGLE), 1);
		g.renderer.setAttribute(0, new MorphBlend());
		Gpu.gpu().calls.clear();
		draw(g);
		// four colour bytes for each of the three vertices, uploaded before the positions
		assertEquals(12, dynamicUploads().get(0).args[1]);
	}

	@Test
	public void vertexColoursStayWithNormalTexgen() throws IOException {
		Gpu g = scene(morphBlob(0x20, 3, TRIANGLE), 1);
		// plane 7's state textures unit 0 with coordinates generated from the normals (8192)
		ResourceStore.put(TextureUploadTest.rawTexture(), 1900, 18, 0, 0);
		int[] state = ResourceStore.getInts(Gpu.STATES);
		state[13] = 1900;
		state[10] = 8192;
		g.renderer.setAttribute(0, new MorphBlend());
		Gpu.gpu().calls.clear();
		draw(g);
		// Vertex colours are pointed to once, even with texture coordinates generated.
		assertEquals(1, Gpu.calls("glColorPointer").size());
	}
}
