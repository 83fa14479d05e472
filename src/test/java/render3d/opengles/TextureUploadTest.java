/*
 * Checks how the renderer turns stored texture records into GL calls. Each test builds a fresh
 * Gpu, puts a record into ResourceStore and drives the renderer. It then reads back the GL calls
 * that Gpu records by name and asserts their arguments.
 */
package render3d.opengles;

import static org.junit.Assert.assertEquals;

import engine.ResourceStore;
import java.nio.ByteBuffer;
import org.junit.Test;
import org.junit.runner.RunWith;
import standin.GlStandIn;
import standin.GpuRunner;

@RunWith(GpuRunner.class)
public class TextureUploadTest {
	/** 16-byte header: declared 3x2, texture 4x2, one level, GL_RGBA / GL_UNSIGNED_BYTE, 32 bits. */
	static byte[] rawTexture() {
		// 48 bytes: the header plus 4 x 2 texels of 4 bytes, all zero, so a test can mark the
		// first texel by writing at offset 16.
		byte[] tex = new byte[16 + 4 * 2 * 4];
		byte[] header = {0, 3, 0, 2, 0, 4, 0, 2, 0, 1, 0x19, 0x08, 0x14, 0x01, 32, 0};
		System.arraycopy(header, 0, tex, 0, 16);
		return tex;
	}

	@Test
	public void rawRecordIsUploadedAsOneLevel() {
		Gpu g = new Gpu();
		byte[] tex = rawTexture();
		tex[16] = 42;
		ResourceStore.put(tex, 1900, 18, 0, 0);
		g.renderer.preloadTexture(1900);
		GlStandIn.Call up = Gpu.calls("glTexImage2D").get(0);
		assertEquals(1, Gpu.calls("glTexImage2D").size());
		// In glTexImage2D order: GL_TEXTURE_2D (3553), level 0, GL_RGBA (6408), width 4 and height
		// 2 from the texture size rather than the declared 3, border 0, GL_RGBA and
		// GL_UNSIGNED_BYTE (5121).
		assertEquals(java.util.Arrays.asList(3553, 0, 6408, 4, 2, 0, 6408, 5121),
				java.util.Arrays.asList(up.args).subList(0, 8));
		// The buffer starts with the 42 written at offset 16, so the upload skips exactly the
		// 16-byte header.
		assertEquals(42, ((ByteBuffer) up.args[8]).get());
		RenderSettings slot = g.renderer.acquireTexture(1900);
		// The slot keeps the declared width 3, while scaleX is 0.25 for the 4-texel-wide texture.
		assertEquals(3, slot.width);
		assertEquals(0.25f, slot.scaleX, 0f);
		assertEquals(((int[]) Gpu.calls("glGenTextures").get(0).args[1])[0], slot.glName);
	}

	@Test
	public void dxtRecordUploadsItsBlocksAfterTheHeader() {
		Gpu g = new Gpu();
		// 128-byte header: height 4 and width 8 little-endian at 12 and 16, fourCC DXT1 at 84;
		// then two 8-byte blocks
		byte[] tex = new byte[128 + 16];
		tex[12] = 4;
		tex[16] = 8;
		System.arraycopy(new byte[] {'D', 'X', 'T', '1'}, 0, tex, 84, 4);
		tex[128] = 42;
		ResourceStore.put(tex, 1900, 22, 0, 0);
		g.renderer.preloadTexture(1900);
		GlStandIn.Call up = Gpu.calls("glCompressedTexImage2D").get(0);
		// An 8 x 4 image is two 4 x 4 DXT1 blocks of 8 bytes, so the image size argument is 16;
		// width and height come from the little-endian fields.
		assertEquals(java.util.Arrays.asList(3553, 0, 33776, 8, 4, 0, 16),
				java.util.Arrays.asList(up.args).subList(0, 7));
		assertEquals(42, ((ByteBuffer) up.args[7]).get(0));
	}

	@Test
	public void stateGroupBindsTextureZeroOnBothUnits() {
		Gpu g = new Gpu();
		ResourceStore.put(rawTexture(), 0, 18, 0, 0);
		int[] state = ResourceStore.getInts(Gpu.STATES);
		// Fields 13 and 14 of a state row name the textures of units 0 and 1, as the rows in the
		// next test show.
		state[13] = state[14] = 0;
		g.renderer.applyStateGroup(0, -1);
		int name = (Integer) Gpu.calls("glBindTexture").get(0).args[1];
		assertEquals(2, Gpu.calls("glBindTexture").size());
		assertEquals(name, Gpu.calls("glBindTexture").get(1).args[1]);
	}

	@Test
	public void nextStateGroupSetsUnitOneParametersOnUnitOne() {
		Gpu g = new Gpu();
		ResourceStore.put(rawTexture(), 1900, 18, 0, 0);
		// two rows with the same textures on both units; the second clamps unit 1 (wrap s 33071)
		int[] rows = new int[2 * 29];
		for (int row = 0; row < 2; row++) {
			System.arraycopy(ResourceStore.getInts(Gpu.STATES), 0, rows, row * 29, 29);
			rows[row * 29 + 13] = rows[row * 29 + 14] = 1900;
			rows[row * 29 + 22] = row == 0 ? 10497 : 33071;
		}
		ResourceStore.put(rows, Gpu.STATES, 4, 29, 2);
		g.renderer.setParam(1, Gpu.STATES);
		g.renderer.applyStateGroup(0, -1);
		g.renderer.applyStateGroup(1, -1);
		// The active unit starts at GL_TEXTURE0 (33984); the first clamping glTexParameterx must
		// come while GL_TEXTURE1 (33985) is active.
		int unit = 33984;
		for (GlStandIn.Call c : new java.util.ArrayList<GlStandIn.Call>(Gpu.gpu().calls)) {
			if (c.name.equals("glActiveTexture")) {
				unit = (Integer) c.args[0];
			} else if (c.name.equals("glTexParameterx") && c.args[2].equals(33071)) {
				assertEquals(33985, unit);
				return;
			}
		}
		throw new AssertionError("unit 1 was not clamped");
	}

	@Test
	public void prunedTextureIsBoundAgainWhenNextUsed() {
		Gpu g = new Gpu();
		// a texture the store may drop (bit 15), bound on unit 0, then unused for two updates
		ResourceStore.put(rawTexture(), 1900, 0x8000 | 18, 0, 0);
		g.renderer.bindTextureUnit(1900, 33984);
		g.renderer.attachSurface(g.graphics, 0);
		g.renderer.attachSurface(g.graphics, 0);
		g.renderer.pruneTextures(1);
		assertEquals(1, Gpu.calls("glDeleteTextures").size());
		// The record is put again after the GL texture is deleted, so the next bind must upload it
		// a second time.
		ResourceStore.put(rawTexture(), 1900, 0x8000 | 18, 0, 0);
		g.renderer.bindTextureUnit(1900, 33984);
		assertEquals(2, Gpu.calls("glTexImage2D").size());
	}
}
