/*
 * Keeps one process-wide table of resource slots in parallel static arrays: a type tag, two size
 * shorts and a payload object per slot. It also keeps a second cache of byte arrays for named
 * record stores, tracked by loaded and dirty bit masks. loadStep must be called again and again.
 * The first call allocates the arrays and reads a record count from /res.bin, each later call
 * decodes one record through readRecord, and it returns false once that count is reached. Slots
 * whose type has bit 16384 are filled lazily by touch through loadGroup, and slots with bit 32768
 * are filled by getObject from their own /r<slot>.bin asset. Payloads may be plain or compressed
 * with tokens and back-references, and writeObject and readObject move arrays, Vectors and Point
 * arrays through data streams in a small tagged format. All state is static, and reset returns it
 * to empty.
 */
package engine;

import engine2.Image;

import collections.IntHashMap;
import recordstore.RecordEnumeration;
import recordstore.RecordStore;
import recordstore.RecordStoreNotFoundException;
import recordstore.StorageException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class ResourceStore {
    /**
     * Type bit for a slot whose payload stays unread in the pack: readRecord stores only the tag,
     * and getObject later loads the payload from binPath(slot) on first request.
     */
    private static final int VIRTUAL_RESOURCE = 32768;
    /**
     * Type bit for a slot that belongs to a group: the low byte of the type names the group slot,
     * and touch loads that group's file. readRecord keeps an existing payload when it sees this
     * bit.
     */
    private static final int LOADED_FLAG = 16384;

    /**
     * columns, intData, shortData and byteData cache the array and row stride of the last slot
     * read by getCell. currentKey and currentType identify that slot, so repeated reads of one
     * table skip the type lookup.
     */
    private static int columns;
    private static int[] intData;
    private static short[] shortData;
    private static byte[] byteData;
    private static int screenWidth;
    private static int screenHeight;
    private static int[] intBuffer;
    /**
     * Sprite table of 7 shorts per entry, taken from slot entriesSlot by loadEntries.
     */
    private static short[] entries;
    /**
     * Per-slot size pair. For array tables the width is the column count, which serves as the row
     * stride, and the height is the row count. For a group slot filled by readRaw the height is
     * the number of member slot ids.
     */
    protected static short[] widths;
    protected static short[] heights;
    protected static short[] types;
    /**
     * Payload per slot: a primitive array, an Image or another object, or null when not loaded.
     */
    protected static Object[] objects;
    private static Image sprite;
    private static int count;
    private static int slotCount;
    private static int spare;
    private static int capacity;
    private static int limit;
    /**
     * Count of slots handed out by add, which places them after the first 1955 slots.
     */
    private static int nextSlot;
    /**
     * Maps a slot to a short array of (width, height, source slot) triples; setScreenSize replays
     * every entry through moveSlot.
     */
    private static IntHashMap pending;
    /**
     * Number of records loadStep has decoded so far, which is also the next slot it fills.
     */
    private static int loaded;
    /**
     * Open pack stream with its block number, the record count of the current block and the
     * records already read from it.
     */
    private static DataInputStream packStream;
    private static int blockNo;
    private static int blockTotal;
    private static int blockRead;
    /**
     * Result of the last record store operation: 0 success, 1 store missing or empty, 2
     * StorageException, 3 any other exception. takeError reads it and resets it to 0.
     */
    private static int status;
    /**
     * names[i] is the record store name for cache slot i, and cache[i] holds its bytes; setNames
     * sets both.
     */
    private static String[] names;
    private static byte[][] cache;
    /**
     * Bit i is set once cache[i] holds the store's content. Bits come from 1 << slot, which Java
     * takes modulo 32, so only slots 0 to 31 each get their own bit.
     */
    private static int loadedMask;
    private static int dirtyMask;
    private static int currentType;
    /**
     * Group of type 12 that touch last loaded, or -1 when there is none; touch unloads it before
     * loading another such group.
     */
    private static int residentGroup = -1;
    private static int currentKey = -1;
    /**
     * Receives each value decoded by readVarint; the decompressors read it right after each call.
     */
    protected static final int[] scratch = new int[1];
    /**
     * Slot whose short array becomes the sprite table; -1 means none is set.
     */
    private static int entriesSlot = -1;

    /**
     * True only when slot idx is both loaded and changed since its last save; flushSlot writes
     * only in that case.
     */
    public static final boolean isDirty(int idx) {
        return (1 << idx & dirtyMask & loadedMask) != 0;
    }

    /**
     * Deletes the named record store and forgets its cached bytes. Both bits are cleared, so the
     * next loadBytes reads storage again instead of returning the old array.
     */
    public static final void releaseSlot(int slot) {
        deleteResource(names[slot]);
        cache[slot] = null;
        int bit = 1 << slot;
        dirtyMask &= ~bit;
        loadedMask &= ~bit;
    }

    /**
     * The table is read right away, so the slot must already be loadable when this is called.
     */
    public static final void setEntriesTable(int slot) {
        entriesSlot = slot;
        loadEntries();
    }

    /**
     * Unpacks an id from packFlags: lowWord gives bits 0 to 15 and highWord bits 16 to 30, without
     * the sign bit. Example: packFlags(5, 3) gives 0x80030005, so lowWord is 5 and highWord is 3.
     */
    public static final int lowWord(int packed) {
        return 65535 & packed;
    }

    public static final int highWord(int packed) {
        return packed >> 16 & 32767;
    }

    /**
     * Ids from packFlags are negative because their top bit is set, so anything below -1 is read
     * as a sprite index in its low word, and other ids are slot numbers. Example: packFlags(5, 3)
     * reads entries[5 * 7 + 4].
     */
    public static final int getWidth(int id) {
        return id < -1 ? getSpriteWidth(lowWord(id)) : getBaseWidth(id);
    }

    public static final int getHeight(int id) {
        return id < -1 ? getSpriteHeight(lowWord(id)) : getBaseHeight(id);
    }

    public static final int getSpriteWidth(int idx) {
        // Each entry has 7 shorts: 0 is the frame id, 4 and 5 the size drawFrame draws. Example:
        // index 3 reads entries[21] to entries[27].
        return entries[idx * 7 + 4];
    }

    public static final int getSpriteHeight(int idx) {
        return entries[idx * 7 + 5];
    }

    /**
     * Second short of the 7-short entry.
     */
    public static final int getFrameWidth(int idx) {
        return entries[idx * 7 + 1];
    }

    public static final int getFrameId(int idx) {
        return entries[idx * 7 + 0];
    }

    /**
     * Example: group 7 opens /g7.bin, and chunkFileName(2) gives /c2.bin.
     */
    private static final String groupFileName(int g) {
        return "/g" + g + ".bin";
    }

    private static final String chunkFileName(int c) {
        return "/c" + c + ".bin";
    }

    /**
     * Reads byte idx from shorts packed high byte first: an even idx takes the high byte. Example:
     * idx 5 reads the low byte of buf[2].
     */
    public static final byte getByteAt(short[] buf, int idx) {
        int word = idx >> 1;
        return (idx & 1) == 0 ? (byte)(buf[word] >> 8 & 255) : (byte)(buf[word] & 255);
    }

    /**
     * Reads the cell at (row, col) of a row-major table, using the slot's base width as the
     * stride.
     */
    public static final int getCell(int slot, int row, int col) {
        touch(slot);
        // The type and array are looked up only when the slot differs from the last one read.
        // Nothing here except reset sets currentKey back, so the cached array stays in use until a
        // different slot is read.
        if (currentKey != slot) {
            int tag = getType(slot);
            columns = getBaseWidth(slot);
            currentKey = slot;
            currentType = tag;
            switch (tag) {
                case 2:
                case 8:
                    byteData = (byte[])getObject(slot);
                    break;
                case 3:
                case 13:
                    shortData = (short[])getObject(slot);
                    break;
                case 4:
                    intData = (int[])getObject(slot);
            }
        }
        // Types 8 and 13 read unsigned and types 2 and 3 signed; any other type gives 0. Example:
        // a stored byte 0xFF reads as 255 for type 8 and as -1 for type 2.
        int stride = columns;
        switch (currentType) {
            case 2:
                return byteData[stride * row + col];
            case 3:
                return shortData[stride * row + col];
            case 4:
                return intData[stride * row + col];
            case 8:
                return byteData[stride * row + col] & 255;
            case 13:
                return shortData[stride * row + col] & 65535;
            default:
                return 0;
        }
    }

    /**
     * Same type mapping as getCell, applied to a flat index into an array passed in by the caller.
     */
    private static int elementAt(int tag, Object store, int index) {
        if (index < 0) {
            verify();
        }
        switch (tag) {
            case 2:
                return ((byte[])store)[index];
            case 3:
                return ((short[])store)[index];
            case 4:
                return ((int[])store)[index];
            case 8:
                return ((byte[])store)[index] & 255;
            case 13:
                return ((short[])store)[index] & 65535;
            default:
                return 0;
        }
    }

    /**
     * Reads two shorts and turns them into a length through decodeValue.
     */
    protected static final int readEncoded(DataInputStream in) throws IOException {
        return decodeValue(in.readShort(), in.readShort());
    }

    /**
     * Stores the raw shorts as the slot's width and height before decoding them. Example: a table
     * of 10 columns and 20 rows stores 10 and 20, and the returned length is 200.
     */
    protected static final int readEntry(DataInputStream in, int idx) throws IOException {
        short incElems = in.readShort();
        short incEntries = in.readShort();
        widths[idx] = incElems;
        heights[idx] = incEntries;
        return decodeValue(incElems, incEntries);
    }

    public static final int readFully(DataInputStream in, byte[] buf) throws IOException {
        return readFully(in, buf, 0, buf.length);
    }

    /**
     * Loops because read may return fewer bytes than asked. length is an end index, not a count,
     * because each read asks for length - pos bytes. The return value is the position reached,
     * which is less than length when the stream ends early.
     */
    public static final int readFully(DataInputStream in, byte[] buf, int offset, int length) throws IOException {
        int pos = offset;

        do {
            int remainingBytes = in.read(buf, pos, length - pos);
            if (remainingBytes == -1) {
                return pos;
            }

            pos += remainingBytes;
        } while(pos < length);

        return pos;
    }

    /**
     * The first call uses slot 1955 and the next 1956. allocate reserves 8 slots past 1955, so
     * slots 1955 to 1962 fit.
     */
    public static final int add(Object resource, int resourceType, int incElems, int incEntries) {
        int idx = 1955 + nextSlot++;
        objects[idx] = resource;
        types[idx] = (short)resourceType;
        widths[idx] = (short)incElems;
        heights[idx] = (short)incEntries;
        return idx;
    }

    // With the top bit of high set, the two halves form one 31-bit value; otherwise they are multiplied.
    public static final int decodeValue(short high, short low) {
        // Both halves are read unsigned. Example: high 0x8001 and low 0x0002 give (1 << 16) | 2 =
        // 65538, while high 10 and low 20 give 200.
        return (32768 & high) != 0 ? ((high & 32767) << 16 | 65535 & low) : (high & '\uffff') * ('\uffff' & low);
    }

    /**
     * The high byte keeps its sign. Example: {0x01, 0x02} gives 258, and {0xFF, 0x00} gives -256.
     */
    public static final int readShort(byte[] arr, int idx) {
        return arr[idx] << 8 | arr[idx + 1] & 255;
    }

    /**
     * Big-endian 7-bit groups, where bit 128 means another byte follows. The caller has already
     * consumed the first byte, so the return counts only the extra bytes. Example: first 0x81
     * followed by 0x05 gives 133 and returns 1.
     */
    protected static int readVarint(int[] out, int first, DataInputStream in) throws IOException {
        int length = 0;
        int value = 0;
        value = (value << 7 | first & 127);

        for(int next = first; (next & 128) != 0; ++length) {
            next = in.readUnsignedByte();
            value = value << 7 | next & 127;
        }

        out[0] = value;
        return length;
    }

    /**
     * Reads every byte itself, so the return counts them all. Example: a single 0x05 gives 5 and
     * returns 1.
     */
    protected static int readVarint(int[] out, DataInputStream in) throws IOException {
        int length = 0;
        int value = 0;
        int next;

        do {
            next = in.readUnsignedByte();
            value = value << 7 | next & 127;
            ++length;
        } while((next & 128) != 0);

        out[0] = value;
        return length;
    }

    /**
     * The array holds (width, height, slot) triples and must contain at least one. An exact
     * match wins at once. Otherwise the closest entry no wider and no taller than the screen wins
     * by squared distance. If none qualifies, the first triple's slot is used.
     */
    private static final int nearestIndex(short[] triples) {
        int pairs = triples.length / 3;
        int best = 0;
        int offset = 0;
        int bestDist = Integer.MAX_VALUE;

        for(int i = 0; i < pairs; ++i) {
            int dx = screenWidth - triples[offset + 0];
            int dy = screenHeight - triples[offset + 1];
            if (dx == 0 && dy == 0) {
                return triples[offset + 2];
            }

            // Example: on a 240x320 screen, a (240, 300) entry qualifies with distance 400, and
            // (176, 208) gives 4096 + 12544, so the first entry wins.
            if (dx >= 0 && dy >= 0) {
                int dist = dx * dx + dy * dy;
                if (dist < bestDist) {
                    bestDist = dist;
                    best = i;
                }
            }

            offset += 3;
        }

        return triples[best * 3 + 2];
    }

    /**
     * touch first, so a group member gets its group loaded before the payload is read.
     */
    public static final Image getSprite(int slot) {
        touch(slot);
        return (Image)getObject(slot);
    }

    public static final DataInputStream openStream(String path) {
        return openResource(path);
    }

    public static final DataInputStream openStream(byte[] data) {
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        return new DataInputStream(bis);
    }

    /**
     * Example: pathFor(12, ".bin") gives /r12.bin.
     */
    public static final String pathFor(int idx, String ext) {
        return "/r" + idx + ext;
    }

    /**
     * Sets every static field back to its starting value. types becomes null, so loadStep,
     * loadGroup and ensureLoaded call allocate again, and loadStep starts over from /res.bin.
     */
    public static void reset() {
        residentGroup = -1;
        sprite = null;
        count = 0;
        slotCount = 0;
        spare = 0;
        widths = null;
        heights = null;
        types = null;
        objects = null;
        capacity = 0;
        limit = 0;
        nextSlot = 0;
        pending = null;
        loaded = 0;
        packStream = null;
        blockNo = 0;
        blockTotal = 0;
        blockRead = 0;
        status = 0;
        names = null;
        cache = null;
        loadedMask = 0;
        dirtyMask = 0;
        currentKey = -1;
        currentType = 0;
        columns = 0;
        intData = null;
        shortData = null;
        byteData = null;
        screenWidth = 0;
        screenHeight = 0;
        intBuffer = null;
        entries = null;
        entriesSlot = -1;
    }

    /**
     * Row-major index. Example: width 4, row 2 and col 1 give index 9.
     */
    public static final void setCell(int slot, int row, int col, int value) {
        setValue(slot, getBaseWidth(slot) * row + col, value);
    }

    /**
     * Stores the caller's array itself. The dirty bit is set only on a change: null to an array,
     * an array to null, a different length, or any differing byte. Identical content leaves the
     * dirty bit as it was. The loaded bit is always set, so a later loadBytes returns this array
     * without reading storage.
     */
    public static final void setBytes(int slot, byte[] newData) {
        int bit = 1 << slot;
        boolean changed = cache[slot] == null && newData != null;
        if (cache[slot] != null && newData == null) {
            changed = true;
        }

        if (cache[slot] != null && newData != null && cache[slot].length != newData.length) {
            changed = true;
        }

        if (!changed && cache[slot] != null && newData != null && cache[slot].length == newData.length) {
            int len = newData.length;

            for(int i = 0; i < len; ++i) {
                if (cache[slot][i] != newData[i]) {
                    changed = true;
                    break;
                }
            }
        }

        cache[slot] = newData;
        if (changed) {
            dirtyMask |= bit;
        }

        loadedMask |= bit;
    }

    /**
     * Each int becomes 4 bytes, high byte first, through toBytes.
     */
    public static final void setInts(int slot, int[] newData) {
        setBytes(slot, toBytes(newData));
    }

    /**
     * Copies the type, sizes and payload of the source slot picked for the current screen into
     * slot, then clears the source payload. A source with bit 32768 in its type would then be
     * reloaded from its file by getObject.
     */
    private static void moveSlot(int slot, short[] triples) {
        int src = nearestIndex(triples);
        ensureLoaded(src);
        types[slot] = types[src];
        objects[slot] = objects[src];
        widths[slot] = widths[src];
        heights[slot] = heights[src];
        objects[src] = null;
    }

    private static final void readRecord(DataInputStream in, int idx, int tag) throws IOException {
        // For a group member the tag is recorded only when the slot is still empty, so touch can
        // load the group later.
        if ((tag & LOADED_FLAG) != 0) {
            if (objects[idx] == null) {
                types[idx] = (short)tag;
            }
        } else {
            int incElems = 0;
            int incEntries = 0;
            // A tag with bit 32768 reads no payload; only the tag is stored below.
            if ((tag & VIRTUAL_RESOURCE) == 0) {
                // Bit 8192 marks a compressed payload. It is cleared (-8193 equals ~8192)
                // before the type codes are compared.
                boolean cmpd = (tag & 8192) != 0;
                tag &= -8193;
                if (tag == 2 || tag == 8) {
                    byte[] buf = new byte[readEntry(in, idx)];
                    if (cmpd) {
                        readCompressed(in, buf);
                    } else {
                        readFully(in, buf);
                    }

                    objects[idx] = buf;
                }

                if (tag == 3 || tag == 13) {
                    short[] buf = new short[readEntry(in, idx)];
                    if (cmpd) {
                        readCompressed(in, buf);
                    } else {
                        readShorts(in, buf);
                    }

                    objects[idx] = buf;
                }

                if (tag == 4) {
                    int[] buf = new int[readEntry(in, idx)];
                    if (cmpd) {
                        readCompressed(in, buf);
                    } else {
                        readInts(in, buf);
                    }

                    objects[idx] = buf;
                }

                // These types carry their own width and height as the first two big-endian shorts
                // of the payload.
                if (tag == 19 || tag == 18 || tag == 20 || tag == 23) {
                    byte[] buf = new byte[readEncoded(in)];
                    if (cmpd) {
                        readCompressed(in, buf);
                    } else {
                        readFully(in, buf);
                    }

                    incElems = readShort(buf, 0);
                    incEntries = readShort(buf, 2);
                    widths[idx] = (short)incElems;
                    heights[idx] = (short)incEntries;
                    objects[idx] = buf;
                }

                // The encoded length includes four bytes of width and height, which are read on
                // their own before the payload, so the payload is len - 4 bytes.
                if (tag == 21 || tag == 22 || tag == 24) {
                    int len = readEntry(in, idx);
                    short clut = widths[idx] = in.readShort();
                    short palRest = heights[idx] = in.readShort();
                    byte[] buf = new byte[len - 4];
                    if (cmpd) {
                        readCompressed(in, buf);
                    } else {
                        readFully(in, buf);
                    }

                    objects[idx] = buf;
                    incElems = clut;
                    incEntries = palRest;
                }

                // The raw short list gives width 1 and height equal to its length.
                if (tag == 12) {
                    readRaw(in, idx);
                    incElems = widths[idx];
                    incEntries = heights[idx];
                }
            }

            // Type and sizes are filled only where they are still zero, so values already set by
            // readEntry or readRaw stay. loadGroup zeroes member types before calling this, so the
            // new tag is stored.
            if (types[idx] == 0) {
                types[idx] = (short)tag;
            }

            if (widths[idx] == 0) {
                widths[idx] = (short)incElems;
            }

            if (heights[idx] == 0) {
                heights[idx] = (short)incEntries;
            }
        }

    }

    /**
     * Reads count objects one after another, each with its own tag header.
     */
    public static final void readVector(DataInputStream in, Vector out, int count) throws IOException {
        for(int i = 0; i < count; ++i) {
            out.addElement(readObject(in));
        }

    }

    /**
     * Fills the whole array, one int per element; a stream that ends early throws EOFException
     * from DataInputStream.
     */
    public static final void readInts(DataInputStream in, int[] arr) throws IOException {
        int length = arr.length;

        for(int i = 0; i < length; ++i) {
            arr[i] = in.readInt();
        }

    }

    /**
     * A false flag leaves that element unchanged, which is null for a new array.
     */
    public static final void readPoints(DataInputStream in, Point[] buf, int length) throws IOException {
        for(int i = 0; i < length; ++i) {
            if (in.readBoolean()) {
                Point p = new Point();
                p.x = in.readInt();
                p.y = in.readInt();
                buf[i] = p;
            }
        }

    }

    public static final void readShorts(DataInputStream in, short[] arr) throws IOException {
        int length = arr.length;

        for(int i = 0; i < length; ++i) {
            arr[i] = in.readShort();
        }

    }

    /**
     * Example: this writes tag 0 and 0x80000000. readEncoded decodes that as 0, so readObject
     * returns null.
     */
    public static final void writeNull(DataOutputStream out) throws IOException {
        writeHeader(out, 0, 0);
    }

    /**
     * The count is written as an int with its top bit set. These are the two shorts readEncoded
     * decodes as one 31-bit value. Example: count 300 writes 0x8000012C, which decodes back to
     * 300.
     */
    public static final void writeHeader(DataOutputStream out, int tag, int elementCount) throws IOException {
        out.writeShort(tag);
        out.writeInt(Integer.MIN_VALUE | elementCount);
    }

    /**
     * A non-null value of any other type writes nothing.
     */
    public static void writeObject(DataOutputStream out, Object v) throws IOException {
        if (v == null) {
            writeNull(out);
        } else if (v instanceof int[]) {
            writeInts(out, (int[])v, 0, ((int[])v).length);
        } else if (v instanceof short[]) {
            writeShorts(out, (short[])v, 0, ((short[])v).length);
        } else if (v instanceof byte[]) {
            writeBytes(out, (byte[])v, 0, ((byte[])v).length);
        }

    }

    /**
     * Uses tag 10 with a class name string that readObject compares to choose readVector; each
     * element carries its own header.
     */
    public static final void writeVector(DataOutputStream out, Vector vec) throws IOException {
        int size = vec.size();
        writeHeader(out, 10, size);
        out.writeUTF("java.lang.Vector");

        for(int i = 0; i < size; ++i) {
            Object element = vec.elementAt(i);
            if (element instanceof int[]) {
                writeInts(out, (int[])element, 0, ((int[])element).length);
            } else if (element instanceof short[]) {
                writeShorts(out, (short[])element, 0, ((short[])element).length);
            } else if (element instanceof byte[]) {
                writeBytes(out, (byte[])element, 0, ((byte[])element).length);
            }
        }

    }

    /**
     * Writes count bytes starting at offset, after a tag 2 header.
     */
    public static final void writeBytes(DataOutputStream out, byte[] arr, int offset, int count) throws IOException {
        writeHeader(out, 2, count);
        int index = offset;

        for(int end = offset + count; index < end; ++index) {
            out.writeByte(arr[index]);
        }

    }

    public static final void writeInts(DataOutputStream out, int[] arr, int offset, int count) throws IOException {
        writeHeader(out, 4, count);
        int index = offset;

        for(int end = offset + count; index < end; ++index) {
            out.writeInt(arr[index]);
        }

    }

    /**
     * Each element is a presence boolean, followed by x and y when present, matching readPoints.
     */
    public static final void writePoints(DataOutputStream out, Point[] pts) throws IOException {
        int length = pts.length;
        writeHeader(out, 10, length);
        out.writeUTF("core.Point[]");

        for(int i = 0; i < length; ++i) {
            Point p = pts[i];
            if (p == null) {
                out.writeBoolean(false);
            } else {
                out.writeBoolean(true);
                out.writeInt(p.x);
                out.writeInt(p.y);
            }
        }

    }

    public static final void writeShorts(DataOutputStream out, short[] arr, int offset, int count) throws IOException {
        writeHeader(out, 3, count);
        int index = offset;

        for(int end = offset + count; index < end; ++index) {
            out.writeShort(arr[index]);
        }

    }

    public static final void closeQuietly(InputStream in) {
        try {
            in.close();
        } catch (Exception e) {
        }

    }

    public static final void closeQuietly(OutputStream out) {
        try {
            out.close();
        } catch (Exception e) {
        }

    }

    /**
     * Overwrites the slot's payload, type and sizes directly, without touching the record store
     * bit masks.
     */
    public static final void put(Object resource, int slot, int resourceType, int incValue, int incEntries) {
        objects[slot] = resource;
        types[slot] = (short)resourceType;
        widths[slot] = (short)incValue;
        heights[slot] = (short)incEntries;
    }

    /**
     * Reads one record, a tag and then its body, into the slot. A missing asset leaves the slot
     * unchanged, and read errors are dropped, leaving whatever readRecord had already set.
     */
    private static final void loadSlot(String path, int slot) {
        DataInputStream in = openStream(path);
        if (in != null) {
            try {
                int tag = in.readUnsignedShort();
                readRecord(in, slot, tag);
            } catch (Exception e) {
            } finally {
                closeQuietly((InputStream)in);
            }
        }

    }

    /**
     * Replaces the first enumerated record when the store has any, otherwise adds one. A null
     * array writes nothing and leaves status at 0.
     */
    public static final void saveRecord(String recordName, byte[] data) {
        RecordStore recordStore = null;
        status = 0;
        if (data != null) {
            try {
                recordStore = RecordStore.open(recordName, true);
                if (recordStore.getNumRecords() != 0) {
                    RecordEnumeration re = recordStore.enumerateRecords(null, null, false);
                    recordStore.setRecord(re.nextRecordId(), data, 0, data.length);
                    re.close();
                } else {
                    recordStore.addRecord(data, 0, data.length);
                }
            } catch (StorageException e) {
                status = 2;
            } catch (Exception e) {
                status = 3;
            } finally {
                if (recordStore != null) {
                    try {
                        recordStore.close();
                    } catch (Exception e) {
                    }
                }

            }
        }

    }

    public static final void fill(byte[] dst, byte v) {
        fill(dst, 0, dst.length, v);
    }

    /**
     * Big-endian; readInt reverses it. Example: 0x01020304 writes 1, 2, 3, 4.
     */
    public static final void writeInt(byte[] arr, int offset, int value) {
        arr[offset++] = (byte)(value >> 24 & 255);
        arr[offset++] = (byte)(value >> 16 & 255);
        arr[offset++] = (byte)(value >> 8 & 255);
        arr[offset] = (byte)(value & 255);
    }

    /**
     * Fills from the end downward; writes nothing when endExclusive is not above startInclusive.
     */
    public static final void fill(byte[] dst, int startInclusive, int endExclusive, byte v) {
        while(--endExclusive >= startInclusive) {
            dst[endExclusive] = v;
        }

    }

    public static final void fill(int[] ints, int v) {
        fill(ints, 0, ints.length, v);
    }

    /**
     * Replaces one byte of ints packed high byte first. Example: index 6 sets bits 8 to 15 of
     * ints[1], using the mask -65281 (0xFFFF00FF).
     */
    public static final void setByte(int[] ints, int index, byte value) {
        int word = index >> 2;
        int w = ints[word];
        int b = 255 & value;
        switch (index & 3) {
            case 0:
                w = 16777215 & w | b << 24;
                break;
            case 1:
                w = w & -16711681 | b << 16;
                break;
            case 2:
                w = w & -65281 | b << 8;
                break;
            case 3:
                w = w & -256 | b;
        }

        ints[word] = w;
    }

    public static final void fill(int[] ints, int startInclusive, int endExclusive, int v) {
        while(--endExclusive >= startInclusive) {
            ints[endExclusive] = v;
        }

    }

    /**
     * Selection sort on keys that swaps values in step, so values must be at least as long as
     * keys. Keys are compared after being multiplied by direction, so 1 sorts ascending and -1
     * descending. Example: {3, 1, 2} with -1 gives {3, 2, 1}.
     */
    public static final void sortByKey(int[] keys, int[] values, int direction) {
        int n = keys.length;
        int last = n - 1;

        for(int i = 0; i < last; ++i) {
            int min = i;

            for(int j = i + 1; j < n; ++j) {
                if (keys[j] * direction < keys[min] * direction) {
                    min = j;
                }
            }

            int temp = keys[min];
            keys[min] = keys[i];
            keys[i] = temp;
            temp = values[min];
            values[min] = values[i];
            values[i] = temp;
        }

    }

    /**
     * Replaces the names and empties the byte cache; the loaded and dirty masks are left as they
     * were.
     */
    public static final void setNames(String[] recordNames) {
        int len = recordNames.length;
        names = recordNames;
        cache = new byte[len][];
    }

    /**
     * Same as the int version, for two bytes per short; an even index replaces the high byte.
     */
    public static final void setByte(short[] shorts, int index, byte value) {
        int word = index >> 1;
        short w = shorts[word];
        int b = 255 & value;
        shorts[word] = (index & 1) == 0 ? (short)((short)(w & 255) | b << 8) : (short)((short)(w & '\uff00') | b);
    }

    public static final void fill(boolean[] flags, int startInclusive, int endExclusive, boolean value) {
        while(--endExclusive >= startInclusive) {
            flags[endExclusive] = value;
        }

    }

    public static final void fill(boolean[] flags, boolean value) {
        fill(flags, 0, flags.length, value);
    }

    /**
     * Returns the slot's payload as bytes, after touch.
     */
    public static final byte[] getBytes(int slot, int arg) {
        touch(slot);
        return (byte[])getObject(slot);
    }

    /**
     * Storage is read only while the loaded bit is clear, and the bit is set only when the read
     * succeeds. A failed read therefore stores and returns null, status holds the error, and the
     * next call tries again.
     */
    public static final byte[] loadBytes(int slot, boolean markDirty) {
        int bit = 1 << slot;
        if ((loadedMask & bit) == 0) {
            cache[slot] = readBytes(names[slot]);
            if (status == 0) {
                loadedMask |= bit;
            }
        }

        if (markDirty) {
            markLoaded(slot);
        }

        return cache[slot];
    }

    /**
     * Big-endian, 4 bytes per int. Example: {1} gives {0, 0, 0, 1}. Write errors are dropped.
     */
    public static final byte[] toBytes(int[] ints) {
        byte[] b = null;
        int length = ints.length;
        ByteArrayOutputStream bos = new ByteArrayOutputStream(length << 2);
        DataOutputStream dos = new DataOutputStream(bos);

        try {
            for(int i = 0; i < length; ++i) {
                dos.writeInt(ints[i]);
            }
        } catch (Exception e) {
        } finally {
            closeQuietly((OutputStream)dos);
        }

        b = bos.toByteArray();
        return b;
    }

    /**
     * Index 0 is the top byte of ints[0], and index 5 is bits 16 to 23 of ints[1].
     */
    public static final byte getByteAt(int[] ints, int index) {
        int word = ints[index >> 2];
        byte b;
        switch (index & 3) {
            case 0:
                b = (byte)(word >> 24 & 255);
                break;
            case 1:
                b = (byte)(word >> 16 & 255);
                break;
            case 2:
                b = (byte)(word >> 8 & 255);
                break;
            default:
                b = (byte)(word & 255);
        }

        return b;
    }

    /**
     * Only the low byte is returned, so the flag bits 16384 and 32768 never show in the result.
     */
    public static final int getType(int slot) {
        touch(slot);
        return types[slot] & 255;
    }

    /**
     * The first byte keeps its sign, so the result covers the full int range; it reverses
     * writeInt.
     */
    public static final int readInt(byte[] arr, int offset) {
        return (arr[offset++] << 24) + ((arr[offset++] & 255) << 16) + ((arr[offset++] & 255) << 8) + (arr[offset++] & 255);
    }

    /**
     * Returns null for the zero header and for any unknown tag. Tag 10 reads a class name first; a
     * name that matches neither case returns null after reading only the name.
     */
    public static final Object readObject(DataInputStream in) throws IOException {
        Object ret = null;
        short tag = in.readShort();
        int length = readEncoded(in);
        if (tag != 0 || length != 0) {
            switch (tag) {
                case 2:
                    byte[] bytes = new byte[length];
                    ret = bytes;
                    readFully(in, bytes);
                    return ret;
                case 3:
                    short[] shorts = new short[length];
                    ret = shorts;
                    readShorts(in, shorts);
                    return ret;
                case 4:
                    int[] ints = new int[length];
                    ret = ints;
                    readInts(in, ints);
                    return ret;
                case 10:
                    String className = in.readUTF();
                    if ("java.lang.Vector".equals(className)) {
                        Vector vector = new Vector(length);
                        ret = vector;
                        readVector(in, vector, length);
                        return ret;
                    } else {
                        if ("core.Point[]".equals(className)) {
                            Point[] pts = new Point[length];
                            ret = pts;
                            readPoints(in, pts, length);
                        }

                        return ret;
                    }
            }
        }

        return ret;
    }

    /**
     * Does nothing when the size is unchanged. Otherwise every pending slot is filled again from
     * the triple nearest to the new size.
     */
    public static final void setScreenSize(int width, int height) {
        if (width != screenWidth || height != screenHeight) {
            screenWidth = width;
            screenHeight = height;
            if (pending != null) {
                IntHashMap map = pending;
                map.resetIterator();

                while(map.hasNext()) {
                    int key = map.next();
                    moveSlot(key, (short[])map.get(key));
                }
            }

        }
    }

    /**
     * Writes into the slot's live array. Types 2 and 8 both store a byte, and 3 and 13 both store
     * a short; any other type writes nothing.
     */
    public static final void setValue(int slot, int index, int value) {
        switch (getType(slot)) {
            case 2:
                getBlob(slot)[index] = (byte)value;
                break;
            case 3:
                getShorts(slot)[index] = (short)value;
                break;
            case 4:
                getInts(slot)[index] = value;
                break;
            case 8:
                getBytesOf(slot)[index] = (byte)value;
                break;
            case 13:
                getShortsOf(slot)[index] = (short)value;
        }

    }

    /**
     * Reads an unsigned short count and then that many shorts. In a group file these shorts are
     * the member slot ids. An IOException leaves the slot as it was before the failing step.
     */
    private static final void readRaw(DataInputStream in, int idx) {
        try {
            int length = in.readUnsignedShort();
            short[] buf = new short[length];
            readShorts(in, buf);
            objects[idx] = buf;
            widths[idx] = 1;
            heights[idx] = (short)length;
        } catch (IOException e) {
        }

    }

    // Compressed data: a token byte introduces either a literal token (followed by 0)
    // or a back-reference given as two varints (repeat length, distance).
    private static void readCompressed(DataInputStream in, int[] out) throws IOException {
        // The first header int is read only to move past it. The second, byte-swapped, is the
        // compressed length counted from the token byte on, which is why srcOffset starts at 1.
        swapEndian(in.readInt());
        int srcLength = swapEndian(in.readInt());
        int token = in.readByte();
        int[] intBuf = scratch;
        int srcOffset = 1;
        int dstOffset = 0;

        while(true) {
            int value = in.readByte();
            ++srcOffset;
            if (value == token) {
                value = in.readByte();
                ++srcOffset;
                if (value == 0) {
                    setByte(out, dstOffset++, (byte)token);
                } else {
                    srcOffset += readVarint(intBuf, value, in);
                    int repeatLength = intBuf[0];
                    srcOffset += readVarint(intBuf, in);
                    int backDistance = intBuf[0];

                    // Copying one byte at a time lets a distance shorter than the length repeat a
                    // pattern. Example: output ending in AB, with length 4 and distance 2, gives
                    // ABABAB.
                    for(int i = 0; i < repeatLength; ++i) {
                        setByte(out, dstOffset, getByteAt(out, dstOffset - backDistance));
                        ++dstOffset;
                    }
                }
            } else {
                setByte(out, dstOffset++, (byte)value);
            }

            if (srcOffset >= srcLength) {
                return;
            }
        }
    }

    /**
     * Same decoder as the int version; output bytes fill each short high byte first through
     * setByte.
     */
    private static void readCompressed(DataInputStream in, short[] out) throws IOException {
        swapEndian(in.readInt());
        int srcLength = swapEndian(in.readInt());
        int token = in.readByte();
        int[] intBuf = scratch;
        int srcOffset = 1;
        int dstOffset = 0;

        while(true) {
            int value = in.readByte();
            ++srcOffset;
            if (value == token) {
                value = in.readByte();
                ++srcOffset;
                if (value == 0) {
                    setByte(out, dstOffset++, (byte)token);
                } else {
                    srcOffset += readVarint(intBuf, value, in);
                    int repeatLength = intBuf[0];
                    srcOffset += readVarint(intBuf, in);
                    int backDistance = intBuf[0];

                    for(int i = 0; i < repeatLength; ++i) {
                        setByte(out, dstOffset, getByteAt(out, dstOffset - backDistance));
                        ++dstOffset;
                    }
                }
            } else {
                setByte(out, dstOffset++, (byte)value);
            }

            if (srcOffset >= srcLength) {
                return;
            }
        }
    }

    /**
     * True once loaded reaches 1955 records.
     */
    public static boolean isReady() {
        return loaded > 0 && loaded >= 1955;
    }

    /**
     * Uses the first byte-swapped header int as the output size when no buffer is given, and the
     * second as the compressed length at which decoding stops.
     */
    private static byte[] readCompressed(DataInputStream in, byte[] out) throws IOException {
        int header0 = swapEndian(in.readInt());
        int header1 = swapEndian(in.readInt());
        if (out == null) {
            out = new byte[header0];
        }

        byte token = in.readByte();
        int[] intBuf = scratch;
        int srcOffset = 1;
        int dstOffset = 0;

        while(true) {
            int value = in.readByte();
            ++srcOffset;
            if (value == token) {
                value = in.readByte();
                ++srcOffset;
                if (value == 0) {
                    out[dstOffset++] = token;
                } else {
                    srcOffset += readVarint(intBuf, value, in);
                    int repeatLength = intBuf[0];
                    srcOffset += readVarint(intBuf, in);
                    int backDistance = intBuf[0];

                    for(int i = 0; i < repeatLength; ++i) {
                        out[dstOffset] = out[dstOffset - backDistance];
                        ++dstOffset;
                    }
                }
            } else {
                out[dstOffset++] = (byte)value;
            }

            if (srcOffset >= header1) {
                return out;
            }
        }
    }

    /**
     * Reads record id 1 and maps each failure to a status code; the store is closed on every path.
     */
    public static final byte[] readBytes(String recordName) {
        status = 0;
        RecordStore recordStore = null;
        byte[] ret = null;

        try {
            recordStore = RecordStore.open(recordName, false);
            if (recordStore == null || recordStore.getNumRecords() == 0) {
                status = 1;
                return ret;
            }

            ret = recordStore.getRecord(1);
        } catch (RecordStoreNotFoundException e) {
            status = 1;
            return ret;
        } catch (StorageException e) {
            status = 2;
            return ret;
        } catch (Exception e) {
            status = 3;
            return ret;
        } finally {
            if (recordStore != null) {
                try {
                    recordStore.close();
                } catch (Exception e) {
                }
            }

        }

        return ret;
    }

    /**
     * Reads one element by flat index, signed or unsigned by type as in elementAt.
     */
    public static final int getValue(int slot, int index) {
        touch(slot);
        return elementAt(getType(slot), getObject(slot), index);
    }

    /**
     * Scans column col of a row-major table from the top and returns the first matching row, or
     * -1. Types 3 and 4 compare raw signed values; other types go through getCell, which reads
     * types 8 and 13 unsigned.
     */
    public static final int indexOf(int slot, int col, int value) {
        int rows = getBaseHeight(slot);
        switch (getType(slot)) {
            case 3:
                short[] shorts = getShorts(slot);
                int stride = getBaseWidth(slot);
                int idx = 0;

                for(int r = 0; r < rows; ++r) {
                    if (value == shorts[col + idx]) {
                        return r;
                    }

                    idx += stride;
                }

                return -1;
            case 4:
                int[] ints = getInts(slot);
                int _stride = getBaseWidth(slot);
                int _idx = 0;

                for(int r = 0; r < rows; ++r) {
                    if (value == ints[col + _idx]) {
                        return r;
                    }

                    _idx += _stride;
                }

                return -1;
            default:
                for(int r = 0; r < rows; ++r) {
                    if (value == getCell(slot, r, col)) {
                        return r;
                    }
                }

                return -1;
        }
    }

    /**
     * Asks the current GameLoop for the asset; a null stream becomes a null result.
     */
    private static DataInputStream openResource(String path) {
        InputStream in = GameLoop.getCurrent().openAsset(path);
        return in == null ? null : new DataInputStream(in);
    }

    /**
     * Sizes the arrays for 1955 pack slots plus 8 for add, and sets loaded back to 0.
     */
    protected static final void allocate() {
        capacity = 1955 + 8;
        types = new short[capacity];
        widths = new short[capacity];
        heights = new short[capacity];
        objects = new Object[capacity];
        loaded = 0;
    }

    public static final byte[] getBlob(int slot) {
        touch(slot);
        return (byte[])getObject(slot);
    }

    /**
     * Follows a chain of rows. Column 1 of row seed gives the first row, column 2 of each row
     * gives the next, and a negative value ends the chain. Example: column 1 holds 4, row 4 holds
     * 7 in column 2, and row 7 holds -1, so the result is 2.
     */
    public static final int countMatches(int slot, int seed) {
        int row = getCell(slot, seed, 1);
        if (row >= 0) {
            int total;
            for(total = 1; (row = getCell(slot, row, 2)) >= 0; ++total) {
            }

            return total;
        } else {
            return 0;
        }
    }

    /**
     * Deletion errors, such as a missing store, are dropped.
     */
    private static final void deleteResource(String path) {
        if (path != null) {
            try {
                RecordStore.delete(path);
            } catch (Exception e) {
            }
        }

    }

    public static final boolean loadStep() {
        // The first call only opens /res.bin, allocates the arrays if needed and reads the record
        // count into limit and blockTotal; it returns true without decoding a record.
        if (!isReady() && packStream == null) {
            DataInputStream res = openStream("/res.bin");

            try {
                if (types == null) {
                    allocate();
                }

                limit = res.readShort();
                blockTotal = limit;
                packStream = res;
            } catch (Exception e) {
                return true;
            }

            return true;
        } else if (loaded >= limit) {
            closeQuietly((InputStream)packStream);
            System.gc();
            return false;
        } else {
            try {
                // Each call decodes a single record into slot loaded, so loading is spread over
                // many calls.
                if (blockRead < blockTotal) {
                    int idx = loaded;
                    int tag = packStream.readUnsignedShort();
                    readRecord(packStream, idx, tag);
                    ++loaded;
                    ++blockRead;
                } else {
                    // When the current block's count is used up, the stream is closed and the
                    // block number advanced.
                    ++blockNo;
                    closeQuietly((InputStream)packStream);
                    if (blockNo < 0) {
                        String chunkName = chunkFileName(blockNo);
                        packStream = openStream(chunkName);
                        blockTotal = packStream.readUnsignedShort();
                        blockRead = 0;
                        return true;
                    }
                }

                return true;
            } catch (OutOfMemoryError e) {
                return true;
            } catch (Exception e) {
                return true;
            }
        }
    }

    public static final byte[] getRawBytes(int slot) {
        touch(slot);
        return (byte[])getObject(slot);
    }

    public static final int takeError() {
        int ret = status;
        status = 0;
        return ret;
    }

    /**
     * The top bit makes the result negative, so getWidth and getHeight treat it as a packed sprite
     * index; see lowWord for a worked value.
     */
    public static final int packFlags(int low, int high) {
        long value = 2147483648L | (long)((high & 32767) << 16 | 65535 & low);
        return (int)value;
    }

    public static final byte[] getBytesOf(int slot) {
        touch(slot);
        return (byte[])getObject(slot);
    }

    /**
     * Writes every dirty, loaded named slot back to its record store through flushSlot.
     */
    public static final void reloadAll() {
        int n = names.length;

        for(int i = 0; i < n; ++i) {
            flushSlot(i);
        }

    }

    public static final short[] getShorts(int slot) {
        touch(slot);
        return (short[])getObject(slot);
    }

    public static final short[] getEntries() {
        return entries;
    }

    public static final short[] getShortsOf(int slot) {
        touch(slot);
        return (short[])getObject(slot);
    }

    private static final void verify() {
    }

    public static final int[] getInts(int slot) {
        touch(slot);
        return (int[])getObject(slot);
    }

    private static final void loadEntries() {
        // A negative slot keeps the previous entries table.
        if (entriesSlot >= 0) {
            entries = getShorts(entriesSlot);
        }

    }

    /**
     * Does not call touch, so a group member whose group is not loaded reports false.
     */
    public static final boolean isCached(int slot) {
        return slot >= 0 && objects != null ? objects[slot] != null : false;
    }

    public static final boolean isDeferred(int slot) {
        return slot >= 0 && types != null && (types[slot] & VIRTUAL_RESOURCE) != 0;
    }

    /**
     * touch runs first so that group members are filled. A slot that is still empty and has bit
     * 32768 is then loaded from its own file.
     */
    protected static final Object getObject(int slot) {
        touch(slot);
        Object o = objects[slot];
        if (o == null && (types[slot] & VIRTUAL_RESOURCE) != 0) {
            loadSlot(binPath(slot), slot);
            o = objects[slot];
        }

        return o;
    }

    // A slot flagged 16384 belongs to a group (low byte) that is loaded on first access.
    protected static final void touch(int slot) {
        if ((types[slot] & LOADED_FLAG) != 0) {
            int group = types[slot] & 255;
            // Only a group whose own slot has type exactly 12 is exclusive: loading it unloads the
            // previously resident one. Other groups load without unloading anything.
            if (types[group] == 12) {
                if (residentGroup >= 0) {
                    unloadGroup(residentGroup);
                }

                residentGroup = group;
            }

            loadGroup(group);
        }

    }

    public static final void preload(int id) {
        loadGroup(id);
    }

    /**
     * Reads the member slot list into slot g with readRaw, then one record per member in list
     * order. Each member's type is zeroed first, so readRecord stores the new tag and the group
     * flag is dropped unless that tag carries it.
     */
    public static final void loadGroup(int g) {
        if (types == null) {
            allocate();
        }

        DataInputStream in = openStream(groupFileName(g));
        readRaw(in, g);
        int numEntries = heights[g];
        short[] slotIds = (short[])objects[g];

        try {
            for(int i = 0; i < numEntries; ++i) {
                short slotId = slotIds[i];
                types[slotId] = 0;
                int tag = in.readUnsignedShort();
                readRecord(in, slotId, tag);
            }
        } catch (IOException e) {
        } finally {
            closeQuietly((InputStream)in);
        }

    }

    /**
     * Drops each member's payload and sizes and tags it with the group plus 16384, so the next
     * touch reloads the group. The group slot keeps its member list, which this relies on.
     */
    public static final void unloadGroup(int g) {
        int numEntries = heights[g];
        short[] slotIds = (short[])objects[g];

        for(int i = 0; i < numEntries; ++i) {
            short slotId = slotIds[i];
            objects[slotId] = null;
            widths[slotId] = 0;
            heights[slotId] = 0;
            types[slotId] = (short)(g | LOADED_FLAG);
        }

        System.gc();
    }

    public static final String binPath(int idx) {
        return pathFor(idx, ".bin");
    }

    public static final void discard(int slot) {
        if (slot >= 0 && objects != null && objects[slot] != null) {
            objects[slot] = null;
        }

    }

    /**
     * Masked to 16 bits, so a raw size short with its top bit set reads as 32768 or more rather
     * than negative.
     */
    public static final int getBaseWidth(int slot) {
        touch(slot);
        return widths[slot] & '\uffff';
    }

    public static final int getBaseHeight(int slot) {
        touch(slot);
        return heights[slot] & '\uffff';
    }

    /**
     * Allocates the arrays if needed and loads the slot's own file when it is empty, whatever its
     * flags; getObject then also runs touch.
     */
    public static final void ensureLoaded(int slot) {
        if (types == null) {
            allocate();
        }

        if (objects[slot] == null) {
            loadSlot(binPath(slot), slot);
        }

        getObject(slot);
    }

    /**
     * Reverses byte order. Example: 0x11223344 gives 0x44332211.
     */
    public static final int swapEndian(int v) {
        return 0 | v >> 24 & 255 | v >> 8 & '\uff00' | v << 8 & 16711680 | v << 24 & -16777216;
    }

    /**
     * A cached slot is read from its byte payload. Otherwise the asset is opened and 6 bytes are
     * skipped, which matches the tag short and the two size shorts that readRecord reads before a
     * byte payload.
     */
    public static final DataInputStream openBlock(int slot) {
        DataInputStream in = null;
        if (isCached(slot)) {
            byte[] blob = getBlob(slot);
            in = openStream(blob);
        } else {
            String path = binPath(slot);
            in = openStream(path);

            try {
                in.skip(6L);
            } catch (IOException e) {
            }
        }

        return in;
    }

    /**
     * Sets only the dirty bit; the loaded bit is left as it was.
     */
    public static final void markLoaded(int idx) {
        dirtyMask |= 1 << idx;
    }

    public static final DataInputStream openBytesStream(int slot) {
        byte[] data = loadBytes(slot, false);
        return data == null ? null : openStream(data);
    }

    /**
     * Decodes the cached bytes as big-endian ints and ignores 1 to 3 trailing bytes. On a read
     * error the partly filled array is returned.
     */
    public static final int[] loadInts(int slot) {
        int[] ints = null;
        byte[] b = loadBytes(slot, false);
        if (b != null && status == 0) {
            DataInputStream in = openStream(b);
            ints = new int[b.length >> 2];

            try {
                readInts(in, ints);
            } catch (Exception e) {
                return ints;
            } finally {
                closeQuietly((InputStream)in);
            }

            return ints;
        } else {
            return ints;
        }
    }

    /**
     * The dirty bit is cleared only when the save reports status 0, so a failed write is tried
     * again on the next flush.
     */
    public static final void flushSlot(int idx) {
        if (isDirty(idx)) {
            saveRecord(names[idx], cache[idx]);
            if (status == 0) {
                dirtyMask &= ~(1 << idx);
            }
        }

    }

}
