/*
 * Checks that GlesGraphics batches a sprite and a two-glyph string into one indexed draw of
 * textured quads at the right screen corners.
 */
package render3d.opengles;

import static org.junit.Assert.assertEquals;

import app.text.StringResources;
import core.graphics.BitmapFont;
import engine.ResourceStore;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.util.ReflectionHelpers;
import standin.GlStandIn;
import standin.GpuRunner;

@RunWith(GpuRunner.class)
public class GraphicsTest {
	@Test
	public void spriteAndStringBecomeTexturedQuads() {
		Gpu g = new Gpu();
		byte[] tex = new byte[16 + 4 * 8 * 4];
		System.arraycopy(new byte[] {0, 3, 0, 2, 0, 4, 0, 8, 0, 1, 0x19, 0x08, 0x14, 0x01, 32, 0}, 0, tex, 0, 16);
		ResourceStore.put(tex, 1840, 18, 0, 0);
		// one glyph 'A': advance 6, one 4x8 piece cut from the texture at (0, 0); ascent 8, spacing 1
		byte[] glyphs = {0, 0, 0, 0, 8, 0, 4, 1, 0, 1, 0, 0, 0, 'A', 0, 0, 6, 1, 0, 0, 0, 0, 4, 8};
		ResourceStore.put(glyphs, 1841, 2, 0, 0);
		// Font table: glyph slot 1841 and texture slot 1840 in its first two cells.
		ResourceStore.put(new int[] {1841, 1840, 0, 0, 0, -1}, 1842, 4, 6, 1);
		BitmapFont.loadFont(1842);
		ReflectionHelpers.setStaticField(StringResources.class, "strings", new String[] {"AA"});
		GlesGraphics graphics = g.graphics;
		graphics.setClipRect(0, 0, 240, 320);
		graphics.drawImageAt(1840, 10, 20, 0);
		graphics.drawString(0, 50, 60, 0);
		graphics.flush();
		GlStandIn.Call drawn = Gpu.calls("glDrawElements").get(0);
		// Three quads, the sprite and two 'A's, at 6 indices each.
		assertEquals(3 * 6, drawn.args[1]);
		ByteBuffer vertices = ((ByteBuffer) Gpu.calls("glVertexPointer").get(0).args[3]).duplicate();
		// ByteBuffer reads big-endian by default, but the vertex data is little-endian; duplicate
		// leaves the recorded buffer's position and order untouched.
		vertices.order(ByteOrder.LITTLE_ENDIAN);
		int[][] corners = {{10, 20}, {13, 22}, {50, 60}, {54, 68}, {57, 60}};
		// Byte offsets of vertices 0, 2, 4, 6 and 8, consistent with 14 bytes a vertex and 4
		// vertices a quad. They hold the sprite's two opposite corners, then the first glyph's
		// two, then the second glyph's first. The sprite spans 3 by 2, and the second glyph starts
		// at 50 + 6 advance + 1 spacing = 57.
		int[] at = {0, 28, 56, 84, 112};
		for (int i = 0; i < at.length; i++) {
			assertEquals(corners[i][0], vertices.getShort(at[i]));
			assertEquals(corners[i][1], vertices.getShort(at[i] + 2));
		}
	}
}
