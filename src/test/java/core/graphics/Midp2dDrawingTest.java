/*
 * Draws into a real Bitmap through MIDP20Graphics after a hand-built pack has been put into
 * ResourceStore, then reads the pixels back. PixelCanvas shadows android.graphics.Canvas so that
 * rectangles are recorded in the legacy paint history while int-array draws are written into the
 * bitmap, and it keeps the last canvas constructed in a static for the assertions. Each test
 * resets ResourceStore, and StringResources or FixedMath, before calling allocate through Pack, so
 * entries from one test never reach the next.
 */
package core.graphics;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.RectF;

import app.text.StringResources;
import engine.ResourceStore;
import engine.TestCanvas;
import engine2.Canvas;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Filter;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLegacyCanvas;
import render3d.math.FixedMath;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Midp2dDrawingTest.PixelCanvas.class)
public class Midp2dDrawingTest {

    /**
     * Legacy canvas that also lays int-array draws onto its bitmap (legacy graphics drops them):
     * opaque pixels replace, fully transparent ones are skipped.
     */
    @Implements(android.graphics.Canvas.class)
    public static class PixelCanvas extends ShadowLegacyCanvas {
        /**
         * The canvas constructed most recently; it is the one Graphics drew into only as long as
         * no other Canvas is built after the target.
         */
        static PixelCanvas last;
        private Bitmap bitmap;

        @Filter
        @Override
        protected void __constructor__(Bitmap bitmap) {
            super.__constructor__(bitmap);
            // The target bitmap is kept so that drawBitmap can write into it.
            this.bitmap = bitmap;
            last = this;
        }

        @Implementation
        protected void drawBitmap(int[] colors, int offset, int stride, int x, int y, int width, int height, boolean hasAlpha, Paint paint) {
            for (int row = 0; row < height; ++row) {
                for (int col = 0; col < width; ++col) {
                    // Without hasAlpha, the alpha is forced to 0xFF so every pixel is drawn; with
                    // it, a pixel whose alpha is 0 is skipped and any other pixel is written
                    // unblended, for example 0x80FF0000 as it stands.
                    int color = colors[offset + row * stride + col] | (hasAlpha ? 0 : 0xFF000000);
                    if (color >>> 24 != 0) {
                        // There is no bounds check here, so a draw must stay inside the bitmap.
                        bitmap.setPixel(x + col, y + row, color);
                    }
                }
            }
        }
    }

    static class Pack extends ResourceStore {
        static void open() {
            allocate();
        }
    }

    @Test
    public void rectBitmapFontTextAndArgbImageAreDrawn() throws Exception {
        ResourceStore.reset();
        Pack.open();
        StringResources.reset();
        // Sixteen green pixels make the 4 by 4 glyph image.
        int[] glyphs = new int[16];
        Arrays.fill(glyphs, 0xFF00FF00);
        ResourceStore.put(glyphs, 1, 4, 4, 4);
        // Font blob: ascent 4, space 4, one glyph 'A' (advance 4, one 4x4 piece from 0,0).
        byte[] blob = {0, 0, 0, 0, 4, 0, 4, 0, 0, 1, 0, 0, 0, 'A', 0, 0, 4, 1, 0, 0, 0, 0, 4, 4};
        ResourceStore.put(blob, 2, 2, blob.length, 1);
        ResourceStore.put(new int[] {2, 1, 0, 0, 0, 0xFF00FF00}, 3, 4, 6, 1);
        StringResources.initFonts(3);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The string table is a count of 40 followed by 40 UTF strings, of which only string 0 has
        // text.
        out.writeShort(40);
        for (int i = 0; i < 40; ++i) {
            out.writeUTF(i == 0 ? "A A" : "");
        }
        ResourceStore.put(bytes.toByteArray(), 1282, 2, bytes.size(), 1);
        StringResources.setLanguage(0);
        // 2x2 ARGB image, its last pixel fully transparent.
        ResourceStore.put(new int[] {0xFF0000FF, 0xFF0000FF, 0xFF0000FF, 0}, 4, 4, 2, 2);

        Bitmap bitmap = Bitmap.createBitmap(32, 16, Bitmap.Config.ARGB_8888);
        Graphics g = new MIDP20Graphics();
        g.bindTarget(new Canvas(bitmap));
        g.setColor(0xFF0000);
        g.fillRect(0, 0, 4, 4);
        g.setFont(0);
        g.drawString(0, 8, 0, 0);
        // The 2 by 2 image placed at 20,10 covers 20..21 and 10..11; its last pixel, at 21,11, is
        // transparent, so that pixel stays 0.
        g.drawImageAt(4, 20, 10, 0);

        ShadowCanvas.RectPaintHistoryEvent rect = PixelCanvas.last.getDrawnRect(0);
        // Only fillRect reaches drawRect; the text and the image arrive as int-array draws.
        assertEquals(1, PixelCanvas.last.getRectPaintHistoryCount());
        assertEquals(new RectF(0, 0, 4, 4), rect.rect);
        assertEquals(0xFFFF0000, rect.paint.getColor());
        assertEquals(Paint.Style.FILL, rect.paint.getStyle());
        // "A A": glyph at 8..11, space to 15, glyph at 16..19.
        assertEquals(0xFF00FF00, bitmap.getPixel(8, 0));
        // x 13 lies inside the space between the two glyphs.
        assertEquals(0, bitmap.getPixel(13, 2));
        assertEquals(0xFF00FF00, bitmap.getPixel(19, 3));
        // At row 3, x 20 is past the second glyph and above the image.
        assertEquals(0, bitmap.getPixel(20, 3));
        assertEquals(0xFF0000FF, bitmap.getPixel(21, 10));
        assertEquals(0xFF0000FF, bitmap.getPixel(20, 11));
        assertEquals(0, bitmap.getPixel(21, 11));
    }

    @Test
    public void imageTurnedFortyFiveDegreesKeepsItsCorners() {
        ResourceStore.reset();
        Pack.open();
        FixedMath.reset();
        // quarter sine wave, 1024 = 1.0, 256 steps to a quarter turn
        short[] sine = new short[257];
        for (int i = 0; i <= 256; ++i) {
            // Entry 128 is about 724 and entry 256 is exactly 1024, so the table covers 0 up to a
            // quarter turn, both ends included.
            sine[i] = (short)Math.round(Math.sin(i * Math.PI / 512) * 1024);
        }
        ResourceStore.put(sine, 580, 3, 257, 1);
        int[] square = new int[20 * 20];
        Arrays.fill(square, 0xFF00FF00);
        ResourceStore.put(square, 5, 4, 20, 20);
        new TestCanvas() {
            @Override
            public int getWidth() {
                return 64;
            }
        };

        Bitmap bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        Graphics g = new MIDP20Graphics();
        g.bindTarget(new Canvas(bitmap));
        g.drawRotatedImage(5, 24, 24, 0, 128);
        // The pixels are read only after the flush.
        g.flush();
        // the corners of the 20x20 square, turned by 128 of 1024 steps, lie 14 pixels from its centre
        assertEquals(0xFF00FF00, bitmap.getPixel(36, 24));
        assertEquals(0xFF00FF00, bitmap.getPixel(24, 12));
    }
}
