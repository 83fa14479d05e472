/*
 * Holds the current language's strings, fonts and a small cache of wrapped-line layouts, all as
 * static state. setLanguage loads strings from a resource blob and copies the first 40 into
 * templates. formatString substitutes %1..%9 arguments into a template and stores the result via
 * setCachedString, which sends ids past the loaded table to extraStrings. getWrappedLines splits a
 * string into line ranges with findLineBreak, measuring with getFont's Font or, when that is null,
 * BitmapFont, and keeps the last eight layouts. A language must be loaded before strings are set;
 * reset restores the state from before the first load.
 */
package app.text;

import collections.IntHashMap;
import core.graphics.BitmapFont;
import engine.ResourceStore;
import engine2.Font;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Vector;

public class StringResources {
    /**
     * Live strings of the current language, indexed by id; null until setLanguage succeeds.
     */
    private static String[] strings;
    /**
     * Unformatted copies of the first 40 strings, which formatString works from.
     */
    private static String[] templates;
    /**
     * Allocated by initFonts with one slot per font-table row; getFont reads it whenever it is
     * non-null.
     */
    private static Font[] fonts;
    private static int[] fontColors;
    private static int textCount;
    /**
     * Ring of up to eight cached line layouts. For each slot, wrapKeys holds id, font and width,
     * and wrapKeyNames holds the exact string object the layout was built from.
     */
    private static short[][] wrapCache;
    private static int[][] wrapKeys;
    private static String[] wrapKeyNames;
    /**
     * Next slot to overwrite, cycling through 0..7.
     */
    private static int wrapCacheIndex;
    /**
     * Index into languageIds of the loaded language, or -1 when none is loaded or the last load
     * failed.
     */
    public static int currentIndex;
    /**
     * Six language names paired by position with languageIds, the resource ids setLanguage loads
     * from. The names come from intToString and are lowercased.
     */
    private static String[] languageNames;
    private static int[] languageIds;
    /**
     * Strings whose ids are at or past the end of the loaded table.
     */
    private static IntHashMap extraStrings;
    /**
     * Scratch list of {start, length} pairs built by getWrappedLines and emptied after each use.
     */
    private static final Vector lineRanges;

    static {
        // reset repeats these assignments, so a change here needs the same change there.
        StringResources.currentIndex = -1;
        StringResources.languageNames = new String[6];
        StringResources.languageIds = new int[6];
        StringResources.languageNames[0] = StringResources.intToString(17742).toLowerCase();
        StringResources.languageIds[0] = 1282;
        StringResources.languageNames[1] = StringResources.intToString(18002).toLowerCase();
        StringResources.languageIds[1] = 1281;
        StringResources.languageNames[2] = StringResources.intToString(18772).toLowerCase();
        StringResources.languageIds[2] = 1292;
        StringResources.languageNames[3] = StringResources.intToString(17477).toLowerCase();
        StringResources.languageIds[3] = 1288;
        StringResources.languageNames[4] = StringResources.intToString(17747).toLowerCase();
        StringResources.languageIds[4] = 1283;
        StringResources.languageNames[5] = StringResources.intToString(19009).toLowerCase();
        StringResources.languageIds[5] = 1290;
        StringResources.extraStrings = new IntHashMap(37);
        lineRanges = new Vector(20);
    }

    /**
     * Returns the pixel width of length characters of the string, starting at startIdx.
     */
    public static final int measureRange(int stringId, int startIdx, int textLength, int fontId) {
        return StringResources.measureText(StringResources.getString(stringId), startIdx, textLength, fontId);
    }

    /**
     * Returns the index where the next line starts, or -1 when start is at or past the end, or
     * when an over-wide word cannot be cut to fit even one character. It scans word by word and
     * records lastPos after each word that still fits. It stops at a newline, falls back to
     * lastPos on overflow, and returns lastPos + 1 to skip the separator, or the length at the
     * end. Example with 10-pixel characters, width 30, on "ab cd": from 0 it returns 3; from 3 it
     * returns 5; from 5 it returns -1.
     */
    private static final int findLineBreak(int start, String str, int fontId, int maxWidth) {
        int len = str.length();
        if(start < len) {
            int returnPoint = 0;
            int resultIdx = start;
            int lastPos = start;
            while(true) {
                if(resultIdx < len) {
                    char ch = str.charAt(resultIdx);
                    // Characters above code 32 extend the current word; codes 32 and below,
                    // including space and newline (10), end it.
                    if(ch > ' ' || ch == 95) {
                        ++resultIdx;
                        continue;
                    }

                    if(resultIdx < len - 1) {
                        // punctuation and quotes stay attached to the neighbouring word
                        char rulesch = str.charAt(resultIdx + 1);
                        if(rulesch == 33 || rulesch == 63 || rulesch == 58 || rulesch == 187 || rulesch == 46) {
                            resultIdx += 2;
                            continue;
                        }

                        if((resultIdx > 0) && (str.charAt(resultIdx - 1) == 171)) {
                            ++resultIdx;
                            continue;
                        }
                    }
                }

                int w = StringResources.measureText(str, start, resultIdx - start, fontId);
                // The word is cut only when no earlier break fitted (lastPos == start). The cut
                // steps back one character at a time until the prefix fits, stepping over one more
                // character when it lands on the tested punctuation.
                if((lastPos == start) && (w > maxWidth)) {
                    // a single word is too wide, so it gets cut
                    while(StringResources.measureText(str, start, resultIdx - start, fontId) > maxWidth) {
                        --resultIdx;
                        char ch = str.charAt(resultIdx);
                        if(ch == 46 || ch == 44 || ch == 12290) {
                            --resultIdx;
                        }

                        if(resultIdx <= start) {
                            return -1;
                        }

                        returnPoint = 1;
                    }
                }
                else {
                    // A fitting candidate becomes the latest break point. At a newline the line
                    // ends there even if there is room left.
                    if(w <= maxWidth) {
                        lastPos = resultIdx;
                    }

                    if((w <= maxWidth) && (resultIdx < len)) {
                        if(str.charAt(resultIdx) != 10) {
                            ++resultIdx;
                            continue;
                        }

                        resultIdx = lastPos;
                    }
                    else {
                        resultIdx = lastPos;
                    }
                }

                // A normal break skips the one separator after lastPos. A cut returns the cut
                // index itself, so no character is skipped.
                if(returnPoint == 0) {
                    if(resultIdx >= len) {
                        return resultIdx;
                    }
                    else {
                        return resultIdx + 1;
                    }
                }

                return resultIdx;
            }
        }

        return -1;
    }

    /**
     * Returns the widest line among wrapData, skipping zero-length lines, or the whole string's
     * width when wrapData is null. If no line has a positive length, it returns Integer.MIN_VALUE,
     * the starting value.
     */
    public static final int maxTextWidth(int stringId, short[] wrapData, int fontId) {
        int worstWid;
        if(wrapData == null) {
            worstWid = StringResources.measureWidth(stringId, fontId);
        }
        else {
            worstWid = -2147483648;
            int count = wrapData[0];
            int idx;
            int pos;
            for(idx = 0, pos = 1; idx < count; pos += 2, ++idx) {
                int len = wrapData[pos + 1];
                if(len > 0) {
                    int wid = StringResources.measureRange(stringId, wrapData[pos + 0], len, fontId);
                    if(wid > worstWid) {
                        worstWid = wid;
                    }
                }
            }
        }

        return worstWid;
    }

    /**
     * Uses BitmapFont by font id whenever getFont gives null, otherwise the Font's own
     * substringWidth. measureWidth and getFontHeight choose the same way.
     */
    private static final int measureText(String text, int start, int length, int fontId) {
        int wid;
        if(StringResources.getFont(fontId) == null) {
            wid = BitmapFont.measureSubstring(fontId, text, start, length);
        }
        else {
            wid = StringResources.getFont(fontId).substringWidth(text, start, length);
        }

        return wid;
    }

    /**
     * Replaces each %d, with d from 1 to 9, by args[d - 1] and returns how many were replaced. A
     * null argument removes its placeholder and still counts. %0 and digits past args.length stay
     * in the text. Example: "a%2b" with {"x","yy"} gives "ayyb" and returns 1.
     */
    public static final int substituteArgs(StringBuffer sb, String[] args) {
        int count = 0;
        int len = args.length;
        int i = 0;
        while(true) {
            // Scanning stops one character short of the end because a placeholder needs two
            // characters, so a trailing % is never examined.
            if(i >= sb.length() - 1) {
                return count;
            }

            // "%1".."%9" is replaced by the matching argument
            if(sb.charAt(i) == 37 && Character.isDigit(sb.charAt(i + 1))) {
                // Subtracting 48 turns the character into its digit, and subtracting one more
                // makes it zero-based, so %1 reads args[0].
                int arg = sb.charAt(i + 1) - 48 - 1;
                if(arg >= 0 && arg < len) {
                    sb.deleteCharAt(i);
                    sb.deleteCharAt(i);
                    if(args[arg] != null) {
                        sb.insert(i, args[arg]);
                        // scanning goes on after the inserted text
                        i += args[arg].length();
                    }

                    ++count;
                    continue;
                }
            }

            ++i;
        }
    }

    /**
     * Returns null when no language is loaded or id is -1. Other negative ids keep only their low
     * eight bits, so -2 reads id 254. Ids below the loaded count read strings; the rest read
     * extraStrings.
     */
    public static final String getString(int id) {
        String res;
        if(StringResources.strings == null) {
            res = null;
        }
        else if(id == -1) {
            res = null;
        }
        else {
            if(id < 0) {
                id = id & 255;
            }

            if(id < StringResources.strings.length) {
                res = StringResources.strings[id];
            }
            else {
                res = (String)StringResources.extraStrings.get(id);
            }
        }

        return res;
    }

    /**
     * Clears strings, templates, fonts, extra strings and the wrap cache, and rebuilds the
     * language table. With currentIndex back at -1, the next setLanguage reloads even the same
     * index.
     */
    public static void reset() {
        StringResources.languageNames = null;
        StringResources.languageIds = null;
        StringResources.currentIndex = -1;
        StringResources.strings = null;
        StringResources.templates = null;
        StringResources.fonts = null;
        StringResources.fontColors = null;
        StringResources.textCount = 0;
        StringResources.extraStrings = null;
        StringResources.languageNames = new String[6];
        StringResources.languageIds = new int[6];
        StringResources.languageNames[0] = StringResources.intToString(17742).toLowerCase();
        StringResources.languageIds[0] = 1282;
        StringResources.languageNames[1] = StringResources.intToString(18002).toLowerCase();
        StringResources.languageIds[1] = 1281;
        StringResources.languageNames[2] = StringResources.intToString(18772).toLowerCase();
        StringResources.languageIds[2] = 1292;
        StringResources.languageNames[3] = StringResources.intToString(17477).toLowerCase();
        StringResources.languageIds[3] = 1288;
        StringResources.languageNames[4] = StringResources.intToString(17747).toLowerCase();
        StringResources.languageIds[4] = 1283;
        StringResources.languageNames[5] = StringResources.intToString(19009).toLowerCase();
        StringResources.languageIds[5] = 1290;
        StringResources.extraStrings = new IntHashMap(37);
        StringResources.wrapCache = null;
        StringResources.wrapKeys = null;
        StringResources.wrapKeyNames = null;
        StringResources.wrapCacheIndex = 0;
    }

    /**
     * Goes through formatString, so fromId's text fills %1 of id's template rather than replacing
     * the string outright. id must therefore be below 40 and have a template.
     */
    public static final void setStringFromIndex(int id, int fromId) {
        StringResources.setString(id, StringResources.getString(fromId));
    }

    /**
     * Overwrites the slot at wrapCacheIndex and advances the index, so the ninth entry replaces
     * the first. The current string object is stored with the key, so a later change of the text
     * misses the cache.
     */
    private static void cacheWrap(int id, int fontId, int maxWidth, short[] wrapData) {
        StringResources.wrapKeys[StringResources.wrapCacheIndex][0] = id;
        StringResources.wrapKeys[StringResources.wrapCacheIndex][1] = fontId;
        StringResources.wrapKeys[StringResources.wrapCacheIndex][2] = maxWidth;
        StringResources.wrapCache[StringResources.wrapCacheIndex] = wrapData;
        StringResources.wrapKeyNames[StringResources.wrapCacheIndex] = StringResources.getString(id);
        ++StringResources.wrapCacheIndex;
        if(StringResources.wrapCacheIndex >= 8) {
            StringResources.wrapCacheIndex = 0;
        }
    }

    /**
     * Example: template "Score %1" with value "12" stores "Score 12"; a template without %1 is
     * stored unchanged.
     */
    public static final void setString(int id, String value) {
        StringResources.formatString(id, new String[] {value});
    }

    public static final void formatStringPair(int id, String first, String second) {
        StringResources.formatString(id, new String[] {first, second});
    }

    /**
     * The template is kept, so the same id can be formatted again and again. The
     * result replaces only the live string.
     */
    public static final void formatString(int id, String[] args) {
        // templates has 40 slots, so ids of 40 or more throw. A null template, for an id past the
        // loaded count, cannot start the buffer.
        StringBuffer buf = new StringBuffer(StringResources.templates[id]);
        StringResources.substituteArgs(buf, args);
        StringResources.setCachedString(id, buf.toString());
    }

    /**
     * Returns null when the whole string fits maxWidth and has no newline, meaning it is drawn on
     * one line. Otherwise it returns a cached layout or builds one laid out as {line count,
     * start0, length0, start1, length1, ...}. For "ab cd" with 10-pixel characters and width 30
     * this is {2, 0, 2, 3, 2}.
     */
    public static short[] getWrappedLines(int stringId, int fontId, int maxWidth) {
        short[] wrappedLines = null;
        String source = StringResources.getString(stringId);
        if((StringResources.measureWidth(stringId, fontId) > maxWidth) || (source.indexOf(10) >= 0)) {
            StringResources.ensureWrapCache();
            wrappedLines = StringResources.findCachedWrap(stringId, fontId, maxWidth);
            if(wrappedLines == null) {
                int startIdx = 0;
                while(startIdx >= 0) {
                    int nextBreak = StringResources.findLineBreak(startIdx, source, fontId, maxWidth);
                    // A -1 means the end was reached or a word could not be cut, and wrapping
                    // stops there.
                    if(nextBreak < 0) {
                        break;
                    }

                    if(nextBreak - startIdx > 0) {
                        // trailing separators are not part of the line
                        int textEnd = nextBreak;
                        // Walks back from the break over spaces, newlines and the other tested
                        // separators, so the stored length covers only the line's text. For break
                        // 3 in "ab cd" it stops at 1, giving length 2.
                        while(textEnd > 0) {
                            --textEnd;
                            char ch = source.charAt(textEnd);
                            if(ch == 32 || ch == 10 || ch == 124 || ch == 95) {
                                continue;
                            }

                            break;
                        }

                        int len = textEnd - startIdx + 1;
                        StringResources.lineRanges.addElement(new int[] {startIdx, len});
                        startIdx = nextBreak;
                    }
                    else {
                        // An empty step still moves one character on, so each pass advances
                        // startIdx.
                        startIdx = nextBreak + 1;
                    }
                }

                wrappedLines = StringResources.createWrapArray(stringId, fontId, StringResources.lineRanges.size(), 2);
                Enumeration enu = StringResources.lineRanges.elements();
                int idx = 1;
                while(enu.hasMoreElements()) {
                    int[] line = (int[])enu.nextElement();
                    // Values are stored as shorts, so starts and lengths keep their values only up
                    // to 32767.
                    wrappedLines[idx + 0] = ((short)line[0]);
                    wrappedLines[idx + 1] = ((short)line[1]);
                    idx += 2;
                }

                // Emptied before caching so the next call starts with no ranges.
                StringResources.lineRanges.removeAllElements();
                StringResources.cacheWrap(stringId, fontId, maxWidth, wrappedLines);
            }
        }

        return wrappedLines;
    }

    /**
     * Width of the whole string, with the same Font or BitmapFont choice as measureText.
     */
    public static int measureWidth(int stringId, int fontId) {
        String str = StringResources.getString(stringId);
        int wid;
        if(StringResources.getFont(fontId) == null) {
            wid = BitmapFont.measureString(fontId, str);
        }
        else {
            wid = StringResources.getFont(fontId).stringWidth(str);
        }

        return wid;
    }

    /**
     * Slot 0 holds the line count; the fieldsPerLine values for each line follow and are filled in
     * by the caller.
     */
    private static final short[] createWrapArray(int stringId, int fontId, int lineCount, int fieldsPerLine) {
        short[] wrapData = new short[lineCount * fieldsPerLine + 1];
        wrapData[0] = ((short)lineCount);
        return wrapData;
    }

    /**
     * Allocated on the first wrap that needs it; reset drops it.
     */
    private static void ensureWrapCache() {
        if(StringResources.wrapCache == null) {
            StringResources.wrapCache = new short[8][];
            StringResources.wrapKeys = new int[8][3];
            StringResources.wrapKeyNames = new String[8];
        }
    }

    /**
     * languageIndex must be within languageIds (0..5). The blob holds a short count followed by
     * that many UTF strings. A failed load throws and clears currentIndex, so calling again with
     * the same index retries it.
     */
    public static void setLanguage(int languageIndex) {
        // Asking for the already loaded index does nothing.
        if(languageIndex != StringResources.currentIndex) {
            // Cleared first, so after a failure getString returns null instead of the previous
            // language's text.
            StringResources.strings = null;
            StringResources.templates = null;
            StringResources.currentIndex = languageIndex;
            int resourceId = StringResources.languageIds[languageIndex];
            DataInputStream stream = null;
            try {
                ResourceStore.ensureLoaded(resourceId);
                stream = ResourceStore.openStream(ResourceStore.getBlob(resourceId));
                ResourceStore.discard(resourceId);
                int count = stream.readShort();
                StringResources.strings = new String[count];
                int idx = 0;
                while(idx < count) {
                    StringResources.strings[idx] = stream.readUTF();
                    ++idx;
                }
            }
            catch(Exception e) {
                StringResources.currentIndex = -1;
                throw new IllegalStateException("language " + languageIndex, e);
            }
            finally {
                ResourceStore.closeQuietly(stream);
            }

            // the first 40 entries keep their unformatted templates for formatString
            StringResources.templates = new String[40];
            // Template slots past the loaded count stay null.
            System.arraycopy(StringResources.strings, 0, StringResources.templates, 0, Math.min(40, StringResources.strings.length));
        }
    }

    /**
     * Matches id, font and width, and compares the stored string with ==. A string replaced
     * through setCachedString, even with equal text, is therefore laid out again.
     */
    private static short[] findCachedWrap(int id, int fontId, int maxWidth) {
        short[] wrap = null;
        int idx = 0;
        while(idx < 8) {
            wrap = StringResources.wrapCache[idx];
            if((wrap != null) && (id == StringResources.wrapKeys[idx][0]) && (fontId == StringResources.wrapKeys[idx][1]) && (maxWidth == StringResources.wrapKeys[idx][2]) && (StringResources.getString(id) == StringResources.wrapKeyNames[idx])) {
                return wrap;
            }

            ++idx;
        }

        return null;
    }

    /**
     * Sizes fonts and fontColors by the row count ResourceStore reports for fontTable, then hands
     * the table to BitmapFont. The Font slots stay null here, so getFont yields null for ids in
     * range and measuring uses BitmapFont.
     */
    public static final void initFonts(int fontTable) {
        int offset = 0;
        ResourceStore.getInts(fontTable);
        int count = ResourceStore.getBaseHeight(fontTable);
        StringResources.fonts = new Font[count];
        StringResources.fontColors = new int[count];
        int idx = 0;
        while(idx < count) {
            offset += 6;
            ++idx;
        }

        BitmapFont.loadFont(fontTable);
    }

    /**
     * True when getFont gives a Font object, so ids measured through BitmapFont report false.
     */
    public static final boolean hasFont(int fontIdx) {
        boolean result;
        if(StringResources.getFont(fontIdx) != null) {
            result = true;
        }
        else {
            result = false;
        }

        return result;
    }

    public static final Font getFont(int fontId) {
        Font font;
        // Id -1, or no font table yet, gives Font.getDefaultFont(). Any other id must index fonts.
        if(fontId != -1 && StringResources.fonts != null) {
            // An id outside fonts throws ArrayIndexOutOfBoundsException.
            font = StringResources.fonts[fontId];
        }
        else {
            font = Font.getDefaultFont();
        }

        return font;
    }

    /**
     * Returns -1 for id -1; other ids read fontColors, which exists only after initFonts.
     */
    public static final int getFontColor(int fontId) {
        int color;
        if(fontId == -1) {
            color = -1;
        }
        else {
            color = StringResources.fontColors[fontId];
        }

        return color;
    }

    public static final int getFontHeight(int fontId) {
        int height;
        if(StringResources.getFont(fontId) == null) {
            height = BitmapFont.getLineHeight(fontId);
        }
        else {
            height = StringResources.getFont(fontId).getHeight();
        }

        return height;
    }

    // Decodes up to four characters packed big-endian into an int.
    public static final String intToString(int value) {
        int i;
        // Zero gives null.
        if(value == 0) {
            return null;
        }

        // Since value is non-zero, at least one byte is non-zero, so the skip loop stays inside
        // the array. Leading zero bytes are dropped, so a value below 256 yields one character,
        // and the bytes are decoded with the platform default charset.
        byte[] bval = {((byte)((value & -16777216) >> 24)), ((byte)((value & 16711680) >> 16)), ((byte)((value & 65280) >> 8)), ((byte)(value & 255))};
        for(i = 0; bval[i] == 0; ++i) {
        }

        return new String(bval, i, 4 - i);
    }

    /**
     * For each row of targetTable whose columns 0 and 1 equal sourceTable and sourceRow, copies
     * the string with the id in column 2 to the id in column 3. The copy goes through
     * setCachedString, so no arguments are substituted and the target's template is untouched.
     */
    public static final void applyLinkedStrings(int sourceTable, int sourceRow, int targetTable) {
        int cnt = ResourceStore.getBaseHeight(targetTable);
        int i = 0;
        while(i < cnt) {
            if(ResourceStore.getCell(targetTable, i, 0) == sourceTable && ResourceStore.getCell(targetTable, i, 1) == sourceRow) {
                int strId = ResourceStore.getCell(targetTable, i, 2);
                int commonId = ResourceStore.getCell(targetTable, i, 3);
                StringResources.setCachedString(commonId, StringResources.getString(strId));
            }

            ++i;
        }
    }

    /**
     * A language must be loaded, because strings.length is read. Ids past the loaded table go to
     * extraStrings instead.
     */
    public static final void setCachedString(int id, String value) {
        // Storing a new object makes cached wraps for this id miss in findCachedWrap.
        if(id >= StringResources.strings.length) {
            StringResources.extraStrings.remove(id);
            StringResources.extraStrings.put(id, value);
        }
        else {
            StringResources.strings[id] = value;
        }
    }

    /**
     * Returns the shared array, so changes by the caller show in this table until reset builds a
     * new one.
     */
    public static final String[] getLanguageNames() {
        return StringResources.languageNames;
    }

    /**
     * Font height times the line count in wraps[0], or one line's height when wraps is null; 3
     * lines at height 12 give 36.
     */
    public static final int lineBlockHeight(int id, short[] wraps, int fontId) {
        int h = StringResources.getFontHeight(fontId);
        return wraps != null ? h * wraps[0] : h;
    }
}
