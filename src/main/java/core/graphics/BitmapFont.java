/*
 * Draws and measures text from bitmap fonts kept in static arrays, which loadFont fills and
 * releaseFonts clears, so measuring or drawing needs a prior loadFont. Each font blob is read by
 * byte position. Bytes 3 to 5 give the line height and byte 4 the ascent. Byte 6 is the advance
 * for spaces and missing glyphs, and byte 7 is the spacing added after each character. Bytes 8 and
 * 9 hold the glyph count, and from byte 12 comes a sorted table of 16-bit character codes followed
 * by a table of record offsets. Drawing looks each character up by binary search and draws every
 * piece of its glyph record from the font image.
 */
package core.graphics;

import engine.ResourceStore;
import app.text.StringResources;

public class BitmapFont {
    /**
     * Holds glyph indices. Contents stay valid only until the next buildGlyphCache call.
     */
    private static final short[] scratchGlyphs = new short[32];
    private static byte[][] fontData;
    /**
     * Absolute byte offset of each glyph record in its blob, indexed like the code table.
     */
    private static short[][] charIndex;
    private static int[] fontImages;
    /**
     * True when a blob's first byte is 65. Glyph pieces then take eight bytes with 16-bit source
     * coordinates instead of six bytes.
     */
    private static boolean[] wideGlyphs;
    private static short[] glyphCounts;
    /**
     * Six ints per font, read whole from the table resource. drawStringClipped uses the sixth as
     * the text color.
     */
    private static int[] fontInfo;

    public static final int measureString(int fontId, String text) {
        return BitmapFont.measureSubstring(fontId, text, 0, text.length());
    }

    /**
     * The end is clamped to the text length. Spaces and missing glyphs advance by byte 6, newlines
     * by nothing, and spacing follows every other character, the last one included. With byte 6 at
     * 4, spacing 1 and advances of 6 and 2, the text "Hi " measures 7 + 3 + 5 = 15.
     */
    public static final int measureSubstring(int fontId, String text, int start, int length) {
        int width = 0;
        int textLength = text.length();
        if (start + length <= textLength) {
            textLength = start + length;
        }
        byte[] fontBlob = fontData[fontId];
        int glyphCount = glyphCounts[fontId];
        int spacing = fontBlob[7];
        short[] glyphOffsets = charIndex[fontId];
        int i = start;
        while (i < textLength) {
            char ch = text.charAt(i);
            int glyphIndex = BitmapFont.lookupGlyph(glyphCount, fontBlob, ch);
            if (glyphIndex == -1 || glyphIndex == -2) {
                width += fontBlob[6] + spacing;
            } else if (glyphIndex != -3) {
                width += fontBlob[glyphOffsets[glyphIndex] + 0] + spacing;
            }
            ++i;
        }
        return width;
    }

    /**
     * Same sum as measureSubstring. When given, cachedGlyphs holds glyph indices for
     * text[start..end).
     */
    private static final int measureWithGlyphs(int fontId, String text, int start, int end, short[] cachedGlyphs) {
        int actualStart;
        int width = 0;
        byte[] fontBlob = fontData[fontId];
        int spacing = fontBlob[7];
        short[] glyphOffsets = charIndex[fontId];
        if (cachedGlyphs == null) {
            int i;
            int glyphCount = glyphCounts[fontId];
            for (i = start; i < end; ++i) {
                char ch = text.charAt(i);
                int glyphIndex = BitmapFont.lookupGlyph(glyphCount, fontBlob, ch);
                if (glyphIndex == -1 || glyphIndex == -2) {
                    width += fontBlob[6] + spacing;
                    continue;
                }
                if (glyphIndex == -3) continue;
                width += fontBlob[glyphOffsets[glyphIndex] + 0] + spacing;
            }
        } else {
            actualStart = start;
            while (actualStart < end) {
                int index = cachedGlyphs[actualStart - start];
                if (index == -1 || index == -2) {
                    width += fontBlob[6] + spacing;
                } else if (index != -3) {
                    width += fontBlob[glyphOffsets[index] + 0] + spacing;
                }
                ++actualStart;
            }
        }
        return width;
    }

    // Returns the glyph index, -1 for a missing glyph, -2 for a space, -3 for a line break.
    private static final int lookupGlyph(int glyphCount, byte[] fontBlob, char ch) {
        int offset;
        switch (ch) {
            // Space and the other listed character count as spaces and newline as a line break
            // before any lookup, so the table is never searched for them.
            case ' ': 
            case '\u0093': {
                return -2;
            }
            case '\n': {
                return -3;
            }
        }
        // binary search over the sorted code point table
        int pos = 0;
        int span = glyphCount;
        while (pos < span) {
            // Each code is a big-endian short at byte 12 + 2i. With 4 glyphs, the first probe is
            // entry 2 at bytes 16 and 17.
            int i = pos + span >> 1;
            int entryOffset = 12 + (i << 1);
            offset = (fontBlob[entryOffset] & 0xFF) << 8;
            int n = entryOffset + 1;
            int codepoint = offset | fontBlob[n++] & 0xFF;
            if (codepoint == ch) {
                return i;
            }
            if (ch < codepoint) {
                span = i;
                continue;
            }
            pos = i + 1;
        }
        return -1;
    }

    private static final short[] buildGlyphCache(int glyphCount, byte[] fontBlob, String text, int start, int end) {
        short[] cachedGlyphs = null;
        // Only runs shorter than 32 characters fit scratchGlyphs. Longer runs return null, and
        // callers look each glyph up again.
        if (end - start < 32) {
            int i = start;
            int j = 0;
            while (i < end) {
                char ch = text.charAt(i);
                scratchGlyphs[j] = (short)BitmapFont.lookupGlyph(glyphCount, fontBlob, ch);
                ++i;
                ++j;
            }
            cachedGlyphs = scratchGlyphs;
        }
        return cachedGlyphs;
    }

    public static void releaseFonts() {
        BitmapFont.wideGlyphs = null;
        BitmapFont.fontInfo = null;
        fontData = null;
        BitmapFont.glyphCounts = null;
        BitmapFont.charIndex = null;
        BitmapFont.fontImages = null;
    }

    /**
     * fontId names a table resource: its height is the number of fonts, cell 0 of each row is the
     * glyph blob id and cell 1 is the image id. Every call replaces all the static arrays, so
     * fonts from an earlier call are dropped.
     */
    public static final void loadFont(int fontId) {
        int fontCount = ResourceStore.getBaseHeight(fontId);
        fontData = new byte[fontCount][];
        fontImages = new int[fontCount];
        BitmapFont.wideGlyphs = new boolean[fontCount];
        fontInfo = ResourceStore.getInts(fontId);
        glyphCounts = new short[fontCount];
        charIndex = new short[fontCount][];
        int i = 0;
        while (i < fontCount) {
            int glyph;
            int glyphBlobId = ResourceStore.getCell(fontId, i, 0);
            if (glyphBlobId >= 0) {
                ResourceStore.ensureLoaded(glyphBlobId);
                BitmapFont.fontData[i] = ResourceStore.getBlob(glyphBlobId);
                BitmapFont.wideGlyphs[i] = fontData[i][0] == 65;
                fontImages[i] = ResourceStore.getCell(fontId, i, 1);
                int glyphCount = ResourceStore.readShort(fontData[i], 8);
                glyphCounts[i] = (short)glyphCount;
                charIndex[i] = new short[glyphCount];
                glyph = 0;
                while (glyph < glyphCount) {
                    int entryIndex = glyphCount + glyph;
                    // Stored offsets are relative to the end of both tables. With 10 glyphs the
                    // offset table starts at byte 32 and the records at byte 52, so a stored 0
                    // points at byte 52.
                    BitmapFont.charIndex[i][glyph] = (short)(ResourceStore.readShort(fontData[i], 12 + (entryIndex << 1)) + (12 + (glyphCount << 2)));
                    ++glyph;
                }
            }
            ++i;
        }
        return;
    }

    public static final void drawString(Graphics g, int fontId, int stringId, int x, int y, int anchor) {
        BitmapFont.drawStringClipped(g, fontId, stringId, 0, -1, x, y, anchor);
    }

    /**
     * A charCount below zero means to the end of the text, so length 10 with start 3 draws
     * characters 3 to 9, and a run past the end is cut short. Anchor bits move the start point
     * first: bit 1 or 8 by half or all of the run width, and bit 0x20, 2 or 0x40 by the line
     * height, half of it, or the line height less the leading. Anchor 0 skips this step. The color
     * switches to the font color and the clip is saved for the whole run; both are restored at the
     * end.
     */
    public static final void drawStringClipped(Graphics g, int fontId, int stringId, int startChar, int charCount, int x, int y, int anchor) {
        int oldColor = g.setColor(fontInfo[fontId * 6 + 5]);
        int glyphOffset = 0;
        byte[] fontBlob = fontData[fontId];
        int glyphCount = glyphCounts[fontId];
        int ascent = fontBlob[4];
        String text = StringResources.getString(stringId);
        int textLength = text.length();
        int endChar = (charCount < 0 ? textLength - startChar : charCount) + startChar;
        if (endChar > textLength) {
            charCount = textLength - startChar;
            endChar = textLength;
        }
        short[] glyphCache = BitmapFont.buildGlyphCache(glyphCount, fontBlob, text, startChar, endChar);
        if (anchor != 0) {
            if ((anchor & 1) != 0) {
                x -= BitmapFont.measureWithGlyphs(fontId, text, startChar, endChar, glyphCache) >> 1;
            } else if ((anchor & 8) != 0) {
                x -= BitmapFont.measureWithGlyphs(fontId, text, startChar, endChar, glyphCache);
            }
            if ((anchor & 0x20) != 0) {
                y -= BitmapFont.getLineHeight(fontId);
            } else if ((anchor & 2) != 0) {
                y -= BitmapFont.getLineHeight(fontId) >> 1;
            } else if ((anchor & 0x40) != 0) {
                y -= BitmapFont.getLineHeight(fontId) - BitmapFont.getLeading(fontId);
            }
        }
        // Glyph pieces hang from this baseline: a piece of height h and offset dy is drawn with
        // its top at baseLine - h - dy.
        int baseLine = y + ascent;
        int spacing = fontBlob[7];
        int fontImageId = fontImages[fontId];
        g.saveClip();
        int i = startChar;
        while (i < endChar) {
            int glyphIndex;
            if (glyphCache == null) {
                glyphIndex = BitmapFont.lookupGlyph(glyphCount, fontBlob, text.charAt(i));
            } else {
                glyphIndex = glyphCache[i - startChar];
            }
            if (glyphIndex == -2) {
                x += fontBlob[6] + spacing;
            } else if (glyphIndex == -1) {
                // missing glyph: draw a placeholder box
                g.saveClip();
                // The box is ascent high and byte 6 wide. It is filled and outlined in two fixed
                // colors inside a clip narrowed to it, and the previous color comes back
                // afterwards.
                if (g.intersectsClip(x, baseLine - ascent, fontBlob[6], ascent)) {
                    int saveColor = g.getColor();
                    g.setColor(-65536);
                    g.fillRect(x, baseLine - ascent, fontBlob[6], ascent);
                    g.setColor(-256);
                    g.drawRectOutline(x, baseLine - ascent, fontBlob[6] - 1, ascent - 1);
                    g.setColor(saveColor);
                }
                g.restoreClip();
                x += fontBlob[6] + spacing;
            } else if (glyphIndex != -3) {
                glyphOffset = charIndex[fontId][glyphIndex];
                int advance = fontBlob[glyphOffset + 0];
                int pieces = fontBlob[glyphOffset + 1];
                boolean wide = wideGlyphs[fontId];
                int stride = wide ? 8 : 6;
                int index = glyphOffset + 2;
                int j = 0;
                while (j < pieces) {
                    int sx;
                    int sy;
                    int dx;
                    int dy;
                    int w;
                    int h;
                    // Source coordinates are signed 16-bit in wide fonts and unsigned bytes
                    // otherwise. The offsets dx and dy are signed bytes, and the sizes w and h are
                    // unsigned bytes.
                    if (wide) {
                        sx = fontBlob[index + 0] << 8 | fontBlob[index + 0 + 1] & 0xFF;
                        sy = fontBlob[index + 2] << 8 | fontBlob[index + 2 + 1] & 0xFF;
                        dx = fontBlob[index + 4];
                        dy = fontBlob[index + 5];
                        w = fontBlob[index + 6] & 0xFF;
                        h = fontBlob[index + 7] & 0xFF;
                    } else {
                        sx = fontBlob[index + 0] & 0xFF;
                        sy = fontBlob[index + 1] & 0xFF;
                        dx = fontBlob[index + 2];
                        dy = fontBlob[index + 3];
                        w = fontBlob[index + 4] & 0xFF;
                        h = fontBlob[index + 5] & 0xFF;
                    }
                    g.drawImageFrame(fontImageId, x + dx, baseLine - h - dy, sx, sy, w, h);
                    ++j;
                    index += stride;
                }
                x += advance + spacing;
            }
            ++i;
        }
        g.restoreClip();
        g.setColor(oldColor);
    }

    /**
     * Sum of blob bytes 3, 4 and 5. getLeading returns byte 5 alone.
     */
    public static final int getLineHeight(int fontId) {
        byte[] fontBlob = fontData[fontId];
        return fontBlob[4] + fontBlob[5] + fontBlob[3];
    }

    public static final int getLeading(int fontId) {
        return fontData[fontId][5];
    }
}
