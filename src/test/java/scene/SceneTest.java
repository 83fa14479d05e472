/*
 * Exercises scene code against records built in memory. Skeletons and clips are written with
 * DataOutputStream in the layout SceneNode.load and ListTrack read, and the hand's world position
 * is sampled after each seek. Separate tests cover frustum culling in a node's turned frame and
 * particle spawning and expiry.
 */
package scene;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;

import animation.ListTrack;
import engine.PooledMatrix;
import engine.ResourceStore;
import engine.Vec3;
import geometry.AffineMatrix;
import geometry.Vector3;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SceneTest {
	@Before
	public void emptyStore() {
		ResourceStore.reset();
		// allocate is private, so it is called by reflection after reset to give each test an
		// empty store.
		ReflectionHelpers.callStaticMethod(ResourceStore.class, "allocate");
	}

	/**
	 * Layout per node: name, two ints, a 3x3 identity rotation, translation (tx, ty, 0), child
	 * count; children follow their parent.
	 */
	static void node(DataOutputStream out, String name, float tx, float ty, int children) throws IOException {
		out.writeUTF(name);
		out.writeInt(0);
		out.writeInt(1);
		for (float f : new float[] {1, 0, 0, 0, 1, 0, 0, 0, 1, tx, ty, 0}) {
			out.writeFloat(f);
		}
		out.writeInt(children);
	}

	@Test
	public void clipOnTrackMovesJointsAsItIsSeeked() throws IOException, InterruptedException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(0);
		node(out, "GlobalSRT", 0, 0, 1);
		node(out, "UpperBody", 0, 1, 1);
		node(out, "hand", 1, 0, 0);
		ResourceStore.put(bytes.toByteArray(), 1820, 2, 0, 0);
		// UpperBody moves from (0, 1, 0) to (2, 1, 0) and turns from 0 to 90 degrees about z in 1 s
		bytes.reset();
		// Each curve: name, type (0 translation, 1 rotation as w x y z), key count, key times, key
		// values.
		out.writeInt(2);
		out.writeFloat(1);
		out.writeUTF("UpperBody");
		out.writeInt(0);
		out.writeInt(2);
		for (float f : new float[] {0, 1, 0, 1, 0, 2, 1, 0}) {
			out.writeFloat(f);
		}
		out.writeUTF("UpperBody");
		out.writeInt(1);
		out.writeInt(2);
		for (float f : new float[] {0, 1, 1, 0, 0, 0, 0.70710677f, 0, 0, 0.70710677f}) {
			out.writeFloat(f);
		}
		ResourceStore.put(bytes.toByteArray(), 1821, 2, 0, 0);
		SceneNode skeleton = SceneNode.load(1820);
		ListTrack track = new ListTrack(skeleton, "UpperBody", "GlobalSRT", 45);
		track.appendClip(1821, 1f);
		// At 0.5 s UpperBody is at (1, 1) turned 45 degrees, so hand (1, 0) lands at (1.7071,
		// 1.7071); at 1 s it is at (2, 1) turned 90 degrees, giving (2, 2).
		float[][] expected = {{1, 1}, {1.70710677f, 1.70710677f}, {2, 2}};
		for (int i = 0; i < 3; i++) {
			assertArrayEquals(expected[i], hand(track, skeleton, i * 0.5f), 1e-4f);
		}
		// the second clip carries the first one's end over to GlobalSRT, the same on every seek
		track.appendClip(1821, 1f);
		// Two seeks to one time must agree, so the carried-over end is not added again on each
		// seek.
		assertArrayEquals(hand(track, skeleton, 1.5f), hand(track, skeleton, 1.5f), 1e-4f);
		// a third clip from 3 s: a seek into the gap after the second one ends returns and holds
		// that end
		track.appendClipAt(1821, 3f, 1f);
		float[] end = hand(track, skeleton, 2f);
		// A daemon thread joined for at most 10 s turns a seek that never returns into a failed
		// assertion instead of a hung run.
		Thread gap = new Thread(() -> track.seek(2.5f));
		gap.setDaemon(true);
		gap.start();
		gap.join(10000);
		assertFalse(gap.isAlive());
		assertArrayEquals(end, hand(track, skeleton, 2.5f), 1e-4f);
	}

	@Test
	public void unreadableClipAddsNoKeyframe() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(0);
		node(out, "GlobalSRT", 0, 0, 0);
		ResourceStore.put(bytes.toByteArray(), 1820, 2, 0, 0);
		// a clip of one curve, cut off after its duration
		bytes.reset();
		// Only the curve count and duration are written, with no curve data.
		out.writeInt(1);
		out.writeFloat(1);
		ResourceStore.put(bytes.toByteArray(), 1821, 2, 0, 0);
		ListTrack track = new ListTrack(SceneNode.load(1820), "UpperBody", "GlobalSRT", 45);
		track.appendClip(1821, 1f);
		assertEquals(0, track.hasFlags());
	}

	static float[] hand(ListTrack track, SceneNode skeleton, float time) {
		track.seek(time);
		skeleton.update(new AffineMatrix());
		Vector3 hand = new Vector3();
		skeleton.find("hand").getWorldTransform().getTranslation(hand);
		return new float[] {hand.x, hand.y};
	}

	static boolean visible(Camera camera, int x, int y, int z) {
		camera.enableAllPlanes();
		// -1 means no plane rejects the 10-unit box at (x, y, z).
		return camera.findCullingPlane(x, y, z, 10, 10, 10, -1) == -1;
	}

	@Test
	public void cameraCullsInTheNodesOwnFrame() {
		Camera camera = new Camera();
		camera.setPlaneOffsets(16, 100000);
		camera.setViewport(240, 320);
		camera.lookAt(new Vec3(0, 0, 0), new Vec3(0, 0, 1000));
		camera.updateView(Vec3.ZERO, null);
		assertTrue(visible(camera, 0, 0, 500));
		assertFalse(visible(camera, 0, 0, -500));
		assertFalse(visible(camera, 5000, 0, 500));
		// a node at z 500 turned half way round: its local +z points back towards the camera
		PooledMatrix turned = new PooledMatrix();
		turned.xAxis.set(-1024, 0, 0);
		turned.zAxis.set(0, 0, -1024);
		// Local (0, 0, 0) is world z 500, local z 600 is world z -100 behind the camera, local z
		// -600 is world z 1100.
		camera.updateView(new Vec3(0, 0, 500), turned);
		assertTrue(visible(camera, 0, 0, 0));
		assertFalse(visible(camera, 0, 0, 600));
		assertTrue(visible(camera, 0, 0, -600));
		// updateView must leave the passed matrix unchanged.
		assertEquals(-1024, turned.xAxis.x);
	}

	@Test
	public void particleSystemSpawnsAndAdvancesParticles() {
		int[] voice = new int[27];
		voice[0] = 5;
		voice[1] = -1;
		voice[2] = 3;
		voice[3] = 3072;
		voice[4] = 2;
		voice[5] = 100;
		voice[6] = 20;
		voice[7] = voice[8] = voice[9] = voice[10] = 0xFF00FF00;
		voice[11] = voice[14] = voice[15] = voice[16] = -1;
		voice[18] = voice[19] = 1024;
		ResourceStore.put(voice, 1830, 4, 27, 1);
		ResourceStore.put(new int[6], 1831, 4, 6, 1);
		ParticleSystem particles = new ParticleSystem(1831, 1830);
		particles.playWithTransform(0, new Vec3(100, 0, 0), new Vec3(10, 0, 0));
		particles.advance();
		assertEquals(2, particles.activeCount);
		particles.rewind();
		int[] first = particles.nextParticle();
		assertEquals(java.util.Arrays.asList(5, 73, 110, 3, 0, 0xFF00FF00, 1),
				java.util.Arrays.asList(first[0], first[1], first[2], first[3], first[4], first[5], first[6]));
		particles.nextParticle();
		assertNull(particles.nextParticle());
		particles.advance();
		particles.advance();
		particles.advance();
		particles.rewind();
		// Three more advances leave no particle active.
		assertNull(particles.nextParticle());
	}
}
