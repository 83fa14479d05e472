/*
 * Renders a scene through fixed-function OpenGL ES on an EGL window surface, which the first
 * attachSurface creates. Textures are uploaded from ResourceStore data in several layouts into
 * textureCache, keyed by id, stamped on use and pruned by age. Small caches (stateArray,
 * enabledCache, boundTextures, boundUnit, texEnvModes, lastStateKey) let repeated requests skip GL
 * calls when the state is already set. applyStateGroup turns one 29-int row of the state table
 * into GL state for the nodes that call it. A frame runs attachSurface, then 3D frames whose
 * camera and projection onBoundsChanged builds, then optional 2D passes between begin2dPass and
 * end2dPass, then endFrame, which swaps buffers; the static renderPhase records which part is
 * running.
 */
package render3d.opengles;

import collections.IntHashMap;
import core.graphics.Graphics;
import core.proxies.midp20.MidpProxy;
import engine.GameCanvas;
import engine.GameLoop;
import engine.PooledMatrix;
import engine.ResourceStore;
import engine.Vec3;
import engine2.Canvas;
import gl.GlCommands;
import gl.egl.EglConfig;
import gl.egl.EglContext;
import gl.egl.EglDisplay;
import gl.egl.EglSurface;
import gl.egl.EglOperations;
import geometry.AffineMatrix;
import geometry.Matrix4;
import geometry.Vector3;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import render3d.math.FixedMath;
import scene.BaseScene;
import scene.Camera;
import scene.Frame;
import scene.Layer;
import scene.ParticleSource;
import scene.SceneNode;

public abstract class GlesRenderer extends BaseScene {
    private EglOperations eglOps;
    EglDisplay display;
    /**
     * Shared by every instance: attachSurface sets it to 2, begin2dPass to 1 and resetPhase to 0,
     * and drawLine and drawParticles branch on it.
     */
    private static int renderPhase;
    // EGL config attributes: 8-bit RGB, no alpha, 16-bit depth
    private static final int[] eglConfigAttribs = new int[]{12324, 8, 12323, 8, 12322, 8, 12321, 0, 12325, 16, 12339, 4, 12344};
    /**
     * Bit sets that applyStateGroup ORs into stateBits: row 0 for unit 0, indexed by state field
     * 15, and row 1 for unit 1, indexed by field 16. Entry 1032 is 0x408, so it carries bit 8,
     * which applyStateFlags tests through its 0xE008 mask to enable unit 0's coordinate array.
     */
    private static final int[][] blendTables = new int[][]{{520, 1032}, {2064, 4112}};
    static final int[] scratchInts = new int[1];
    EglContext eglContext;
    EglSurface eglSurface;
    EglConfig eglConfig;
    protected GlCommands gl;
    /**
     * Maps a texture id to its RenderSettings; resource ids and the temporary ids handed out by
     * createTexture share this one map.
     */
    private IntHashMap textureCache;
    protected BufferFactory bufferFactory;
    private int shadowFlags;
    private int shadowColor;
    private RenderNode[] nodes;
    private int[] nodeFlags;
    private int pendingCount;
    private int idCounter;
    /**
     * Capability table in triples of GL enum, family and enabled flag, indexed by capability
     * number times 3; enableCap and disableCap keep the flag in step with GL.
     */
    private int[] stateArray;
    private boolean depthWrite;
    protected Batcher batcher;
    protected SpriteSink spriteSink;
    protected Marker marker;
    protected BatchSink batchSink;
    protected LineSink lineBatch;
    protected int activeLayers;
    /**
     * Five key/value pairs of light resource id and row index; a negative key marks a free pair,
     * and pair i drives GL light 16384 + i.
     */
    private int[] lightSlots;
    /**
     * Texture id last bound on units 33984 and 33985 (indices 0 and 1), or -1 when unknown;
     * bindTextureUnit skips the GL bind when the requested id matches.
     */
    private int[] boundTextures;
    /**
     * Env mode last set on each unit, so applyStateGroup can skip a texEnv call that would set the
     * same mode again.
     */
    private int[] texEnvModes;
    /**
     * Unit last made active by bindUnit; the initial -1 forces the first call through to GL.
     */
    private int boundUnit;
    /**
     * RenderSettings of the texture recorded in boundTextures at the same index; null when the
     * unit's record was cleared.
     */
    private RenderSettings[] textureSlots;
    /**
     * Two flags per unit: indices 0 and 2 record texturing enabled on units 0 and 1, indices 1 and
     * 3 their texture coordinate arrays.
     */
    private int[] enabledCache;
    /**
     * State row applied last; -1 makes the next applyStateGroup rebuild all state instead of only
     * re-masking.
     */
    private int lastStateKey;
    private int pendingFlags;
    private int pendingMode;
    private int alphaFlag;
    /**
     * uniformBuffer wraps uniformValues, so values written to the array are visible through the
     * buffer without copying.
     */
    private float[] uniformValues;
    private FloatBuffer uniformBuffer;
    private int alphaMul;
    /**
     * Layers whose colour pass shouldUpdate postponed after their depth-only pass; pendingCount is
     * the fill level and the array holds at most 32.
     */
    private Layer[] deferredLayers;
    private int texUnit;
    private Vector3 lightDirection;
    private Vector3 tmpVec;
    /**
     * Temporary texture ids count down from here, one per createTexture call made with a negative
     * id.
     */
    private int nextTempId;
    private Matrix4 matrixA;
    private Matrix4 matrixB;
    private Matrix4 matrixC;
    private Vector3 viewDirection;
    private Vector3 eyePosition;
    private Camera cameraScratch;
    /**
     * Statistics: texture requests, state-row rebuilds, batch texture switches and cache hits;
     * attachSurface resets texBindCount and skipCount.
     */
    private int texBindCount;
    private int bindCount;
    private int skipCount;
    /**
     * Feature bits of the current state row after masking, as applyStateGroup returns them and
     * applyStateFlags applies them.
     */
    private int stateBits;
    private int texHitCount;
    private int drawColor;
    /**
     * planeTable rows are 6 ints and stateTable rows 29 ints; planeCount and stateCount are their
     * row counts, all set by setParam.
     */
    private int[] planeTable;
    private int[] stateTable;
    private int planeCount;
    private int stateCount;
    /**
     * stateChanges counts real capability toggles and unusedCount the requests that enableCap and
     * disableCap skipped.
     */
    private int stateChanges;
    private int unusedCount;
    private boolean drawing;

    /**
     * Every cache starts at a value that makes the first request reach GL: unit and state key -1,
     * bound textures -1, lights free. texEnvModes start at 8448, the GL default env mode, so the
     * cache already matches GL. status starts as 0xFF000000, and the capability table is read from
     * its resource after ensureLoaded.
     */
    public GlesRenderer() {
        this.boundUnit = -1;
        this.lastStateKey = -1;
        this.pendingFlags = 0;
        this.pendingMode = 1;
        this.alphaFlag = 0;
        this.alphaMul = 255;
        this.texUnit = -1;
        this.nextTempId = 32767;
        this.matrixA = new Matrix4();
        this.matrixB = new Matrix4();
        this.matrixC = new Matrix4();
        this.cameraScratch = new Camera();
        this.status = -16777216;
        this.textureCache = new IntHashMap(244);
        ResourceStore.ensureLoaded(132);
        this.stateArray = ResourceStore.getInts(132);
        this.lightSlots = new int[10];
        ResourceStore.fill(this.lightSlots, -1);
        this.initBatches();
        this.boundTextures = new int[2];
        ResourceStore.fill(this.boundTextures, -1);
        this.texEnvModes = new int[2];
        ResourceStore.fill(this.texEnvModes, 8448);
        this.textureSlots = new RenderSettings[2];
        this.enabledCache = new int[4];
        this.uniformValues = new float[4];
        this.uniformBuffer = FloatBuffer.wrap(this.uniformValues);
        this.deferredLayers = new Layer[32];
        this.lightDirection = new Vector3();
        this.tmpVec = new Vector3();
        this.viewDirection = new Vector3();
        this.eyePosition = new Vector3();
    }

    /**
     * Sizes nodes and nodeFlags to the scene resource's row count, reads each row's flags from
     * column 2 and creates every node whose bit 1 is clear; nodes with bit 1 wait for ensureNode.
     * releaseStale(-1) returns at once.
     */
    private void loadNodes(int resId) {
        this.releaseStale(-1);
        int count = ResourceStore.getHeight(resId);
        this.nodes = new RenderNode[count];
        this.nodeFlags = new int[count];
        for (int i = 0; i < count; ++i) {
            this.nodeFlags[i] = ResourceStore.getCell(resId, i, 2);
            if ((this.nodeFlags[i] & 1) != 0) continue;
            this.ensureNode(i);
        }
    }

    /**
     * Creates node id from the current scene's row, where column 4 picks the kind passed to
     * createNode and column 3 names the data resource the node loads; returns at once when the
     * node already exists.
     */
    private void ensureNode(int id) {
        if (this.getNode(id) != null) {
            return;
        }
        int scene = this.sceneId;
        int data = ResourceStore.getCell(scene, id, 3);
        int flags = this.nodeFlags[id];
        int kind = ResourceStore.getCell(scene, id, 4);
        this.nodes[id] = this.createNode(kind);
        this.nodes[id].load(this, data);
        // Data of a non-disposable node with bit 1 set stays loaded for rebuilding after
        // clearLayers drops the node.
        if (ResourceStore.isDeferred(data) || (flags & 1) == 0) {
            ResourceStore.discard(data);
        }
    }

    /**
     * Disposes node n and empties its entry so getNode returns null until ensureNode rebuilds it;
     * an empty entry is left alone.
     */
    private void releaseNode(int n) {
        if (this.nodes[n] != null) {
            this.nodes[n].dispose();
            this.nodes[n] = null;
        }
    }

    /**
     * Loads the unit 0 and unit 1 textures named in fields 13 and 14 of state row nodeId into the
     * cache ahead of drawing; negative fields name no texture.
     */
    private void preloadTextures(int nodeId) {
        int tex0 = this.getStateField(nodeId, 13);
        if (tex0 >= 0) {
            this.acquireTexture(tex0);
        }
        int tex1 = this.getStateField(nodeId, 14);
        if (tex1 >= 0) {
            this.acquireTexture(tex1);
        }
    }

    /**
     * Maps stateBits to GL switches: bit 2 to capability 6, bit 4 to capability 7, bit 0x10 to
     * unit 33985's coordinate array, any of 0xE008 to unit 33984's, any of 0xE0 to capability 8.
     * All five are set on each call, so cleared bits switch features off, and the caches make
     * unchanged ones cost no GL call.
     */
    private void applyStateFlags(int flags) {
        this.setCapability(6, (flags & 2) != 0);
        this.setCapability(7, (flags & 4) != 0);
        this.setTexUnitEnabled(33985, 1, (flags & 0x10) != 0);
        this.setTexUnitEnabled(33984, 1, (flags & 0xE008) != 0);
        this.setCapability(8, (flags & 0xE0) != 0);
    }

    /**
     * For each state row whose field 28 is at least minUpdateCount, binds the textures in its
     * fields 13 and 14 through bindTextureUnit; a negative minUpdateCount does nothing.
     */
    private void releaseStale(int minUpdateCount) {
        if (minUpdateCount < 0) {
            return;
        }
        int count = this.stateCount;
        int base = 0;
        for (int i = 0; i < count; ++i) {
            if (this.stateTable[base + 28] >= minUpdateCount) {
                int tex0 = this.stateTable[base + 13];
                if (tex0 >= 0) {
                    this.bindTextureUnit(tex0, 33984);
                }
                int tex1 = this.stateTable[base + 14];
                if (tex1 >= 0) {
                    this.bindTextureUnit(tex1, 33984);
                }
            }
            base += 29;
        }
    }

    /**
     * Block-compressed upload. The header stores height at offset 12 before width at 16,
     * byte-swapped. Every format has that 128-byte header dropped. Each level is
     * (w+3)/4 * (h+3)/4 blocks of bpp bytes, so 64x64 at 8 gives 16*16*8 = 2048 bytes.
     */
    private int uploadCompressed(int resId, RenderSettings slot) {
        int levels;
        int bpp;
        int glFormat;
        byte[] texData = ResourceStore.getBytes(resId, 22);
        int height = ResourceStore.swapEndian(ResourceStore.readInt(texData, 12));
        int width = ResourceStore.swapEndian(ResourceStore.readInt(texData, 16));
        // Offset 28 holds the mip count; a zero count is written back as 1 so that level 0 still
        // gets uploaded.
        int mipCount = ResourceStore.swapEndian(ResourceStore.readInt(texData, 28));
        int declaredW = ResourceStore.getWidth(resId);
        int declaredH = ResourceStore.getHeight(resId);
        slot.width = declaredW;
        slot.height = declaredH;
        slot.texWidth = width;
        slot.texHeight = height;
        slot.scaleX = 1.0f / (float) width;
        slot.scaleY = 1.0f / (float) height;
        if (mipCount == 0) {
            ResourceStore.writeInt(texData, 28, ResourceStore.swapEndian(1));
            mipCount = 1;
        }
        // The four-byte value at offset 84 selects bytes per block and GL format; any value not
        // listed uses 16 bytes per block.
        switch (ResourceStore.readInt(texData, 84)) {
            case 1096041248: {
                bpp = 8;
                glFormat = 35986;
                levels = 128;
                break;
            }
            case 1096041281: {
                bpp = 16;
                glFormat = 35987;
                levels = 128;
                break;
            }
            case 1096041289: {
                bpp = 16;
                glFormat = 34798;
                levels = 128;
                break;
            }
            case 1146639409: {
                bpp = 8;
                glFormat = 33776;
                levels = 128;
                break;
            }
            default: {
                bpp = 16;
                glFormat = 33779;
                levels = 128;
            }
        }
        byte[] pixelData = texData;
        if (levels != 0) {
            pixelData = new byte[texData.length - levels];
            System.arraycopy(texData, levels, pixelData, 0, pixelData.length);
        }
        // The direct buffer is sized for level 0, the largest, and each smaller level is copied
        // into it from position 0 after the rewind.
        int levelSize = (width + 3) / 4 * ((height + 3) / 4) * bpp;
        ByteBuffer buf = ByteBuffer.allocateDirect(levelSize);
        buf.rewind();
        if (bpp != 0) {
            int level = 0;
            int dataOff = 0;
            while (level < mipCount) {
                int size = (width + 3) / 4 * ((height + 3) / 4) * bpp;
                buf.put(pixelData, dataOff, size);
                buf.rewind();
                this.gl.compressedTexImage2D(3553, level, glFormat, width, height, 0, size, buf);
                ++level;
                dataOff += size;
                // Width and height halve per level, so a 64x64 texture with mip count 3 uploads
                // levels of 64, 32 and 16.
                height >>= 1;
                width >>= 1;
            }
        } else {
            buf.put(pixelData, 0, levelSize);
            buf.rewind();
            this.gl.compressedTexImage2D(3553, 0, glFormat, width, height, 0, levelSize, buf);
        }
        // Bit 1 of the returned flags marks mipmaps present, which filterMode needs before it
        // keeps a mipmapped filter.
        int hint = 0;
        if (mipCount > 1) {
            hint |= 1;
        }
        return hint;
    }

    /**
     * Uploads a blob whose 16-byte header holds shorts for declared width, declared height,
     * texture width, texture height, mip count, internal format and pixel type, then one byte each
     * for bits per pixel and minimum level size. packed 0 sends each level with texImage2D, 1
     * sends the whole payload in one compressed call, 2 sends one compressed call per level.
     */
    private int uploadPlain(int resId, RenderSettings slot, int packed) {
        byte[] info = ResourceStore.getBlob(resId);
        ByteBuffer buf = ByteBuffer.allocateDirect(info.length);
        // put leaves the position at the end of the data; each branch sets the position before
        // handing buf to GL.
        buf.put(info);
        int declaredW = ResourceStore.readShort(info, 0);
        int declaredH = ResourceStore.readShort(info, 2);
        int width = ResourceStore.readShort(info, 4);
        int height = ResourceStore.readShort(info, 6);
        int mipmaps = ResourceStore.readShort(info, 8);
        int intFmt = ResourceStore.readShort(info, 10) & 0xFFFF;
        int fmt = ResourceStore.readShort(info, 12) & 0xFFFF;
        int bitsPerPx = info[14] & 0xFF;
        int minLevelBytes = info[15] & 0xFF;
        slot.width = declaredW;
        slot.height = declaredH;
        slot.texWidth = width;
        slot.texHeight = height;
        slot.scaleX = 1.0f / (float) width;
        slot.scaleY = 1.0f / (float) height;
        int dataOffset = 16;
        if (packed == 1) {
            // paletted data: the level count is passed as a negative level
            buf.position(16);
            // With mipmaps 4 the level argument becomes -3.
            this.gl.compressedTexImage2D(3553, -mipmaps + 1, intFmt, width, height, 0, buf.remaining(), buf);
        } else if (packed == 2) {
            int dataOffset2 = 16;
            for (int level = 0; level < mipmaps; ++level) {
                buf.position(dataOffset2);
                // A level takes width*height*bitsPerPx/8 bytes but at least minLevelBytes: 64x64
                // at 4 bits is 2048 bytes, while a 1x1 level with minimum 8 still takes 8.
                int totalBytes = Math.max(minLevelBytes, width * height * bitsPerPx / 8);
                this.gl.compressedTexImage2D(3553, level, intFmt, width, height, 0, totalBytes, buf);
                dataOffset2 += totalBytes;
                width >>= 1;
                height >>= 1;
                // Halving clamps at 1, so levels past the smallest size stay 1x1 instead of
                // reaching 0.
                if (width <= 0) {
                    width = 1;
                }
                if (height <= 0) {
                    height = 1;
                }
            }
        } else {
            for (int level = 0; level < mipmaps; ++level) {
                buf.position(dataOffset);
                this.gl.texImage2D(3553, level, intFmt, width, height, 0, intFmt, fmt, buf);
                // The offset advances by the size computed before halving, so it lands on the
                // start of the next level.
                dataOffset += Math.max(minLevelBytes, width * height * bitsPerPx / 8);
                width >>= 1;
                height >>= 1;
                if (width <= 0) {
                    width = 1;
                }
                if (height <= 0) {
                    height = 1;
                }
            }
        }
        int hint = 0;
        if (mipmaps > 1) {
            hint |= 1;
        }
        return hint;
    }

    /**
     * Writes key and value into the first pair whose key is negative and returns that pair's
     * index, 0 to 4; with all five pairs in use it returns -1 and leaves the table unchanged. Keys
     * are not checked for duplicates.
     */
    private int storeEntry(int[] table, int key, int value) {
        int slot = 0;
        for (int i = 0; i < 5; ++i) {
            if (table[slot] < 0) {
                table[slot + 0] = key;
                table[slot + 1] = value;
                return i;
            }
            slot += 2;
        }
        return -1;
    }

    /**
     * Returns the shared phase to 0, the value it has before any attachSurface or begin2dPass.
     */
    public static void resetPhase() {
        renderPhase = 0;
    }

    /**
     * Reads chunk chunkId from data, six ints per chunk: atlas id, source x, source y, width,
     * height and frame flags, and queues it as a sprite with right and bottom edges. Chunk 3
     * starts at index 18; srcX 10 with width 20 gives srcRight 30.
     */
    private void drawChunk(int chunkId, int x, int y, int width, int height, int flags) {
        int base = chunkId * 6;
        int[] s = this.data;
        int atlasId = s[base + 0];
        int frameFlags = s[base + 5];
        int srcX = s[base + 1];
        int srcY = s[base + 2];
        int srcRight = s[base + 3] + srcX;
        int srcBottom = srcY + s[base + 4];
        this.spriteSink.addSprite(chunkId, atlasId, srcX, srcY, srcRight, srcBottom, x, y, width, height, frameFlags, flags);
    }

    /**
     * Rescaling normals keeps lighting right under the uniform scales applied in drawFrame and
     * applyScale.
     */
    private void initEgl(Canvas gameCanvas) {
        int[] ver;
        this.eglOps = (EglOperations) EglContext.getEgl();
        this.display = this.eglOps.getDisplay(EglOperations.defaultDisplay);
        ver = new int[2];
        this.eglOps.initialize(this.display, ver);
        EglConfig[] configs = new EglConfig[1];
        int[] count = new int[1];
        // Only the first matching config is used; chooseConfig writes the number of matches into
        // count.
        this.eglOps.chooseConfig(this.display, eglConfigAttribs, configs, 1, count);
        this.eglConfig = configs[0];
        this.eglContext = this.eglOps.createContext(this.display, this.eglConfig, EglOperations.noContext, null);
        this.eglSurface = this.eglOps.createWindowSurface(this.display, this.eglConfig, gameCanvas, null);
        // The context must be current on the surface before getGl and the GL calls that follow.
        this.eglOps.makeCurrent(this.display, this.eglSurface, this.eglSurface, this.eglContext);
        this.gl = (GlCommands) this.eglContext.getGl();
        this.gl.hint(3156, 4353);
        this.gl.disable(3024);
        this.gl.enable(32826);
    }

    /**
     * Frees pair slot by setting its key to -1; the value stays until the next storeEntry
     * overwrites it.
     */
    private void clearSlot(int[] table, int slot) {
        table[slot * 2] = -1;
    }

    /**
     * Uploads header.mipCount + 1 compressed levels that follow the 52-byte header, with the
     * format picked from bitsPerPixel (4 or not) and the alpha flag. Each level pads width to
     * 32/bitsPerPixel and height to 8: at 4 bits a 16x16 level is (16*16*4+7)/8 = 128 bytes, and a
     * 4x4 level counts as 8x8, giving 32 bytes.
     */
    private int uploadDataTable(int resId, RenderSettings slot) {
        byte[] imgData = ResourceStore.getBytes(resId, 21);
        FileHeader header = new FileHeader(imgData);
        int width = header.width;
        int height = header.height;
        int declaredW = ResourceStore.getWidth(resId);
        int declaredH = ResourceStore.getHeight(resId);
        slot.width = declaredW;
        slot.height = declaredH;
        slot.texWidth = width;
        slot.texHeight = height;
        slot.scaleX = 1.0f / (float) width;
        slot.scaleY = 1.0f / (float) height;
        int format = header.bitsPerPixel == 4
                ? (header.alpha == 0 ? 35840 : 35842)
                : (header.alpha == 0 ? 35841 : 35843);
        int rowPad = 32 / header.bitsPerPixel;
        // Sized for level 0; every later level is smaller or equal and reuses the buffer from
        // position 0.
        int bufSize = (Math.max(width, rowPad) * Math.max(height, 8) * header.bitsPerPixel + 7) / 8;
        ByteBuffer buf = ByteBuffer.allocateDirect(bufSize);
        buf.rewind();
        int off = 52;
        int i = 0;
        while (i <= header.mipCount) {
            int size = (Math.max(width, rowPad) * Math.max(height, 8) * header.bitsPerPixel + 7) / 8;
            buf.put(imgData, off, size);
            buf.rewind();
            this.gl.compressedTexImage2D(3553, i, format, width, height, 0, size, buf);
            ++i;
            off += size;
            height >>= 1;
            width >>= 1;
        }
        int hint = 0;
        if (header.mipCount > 0) {
            hint |= 1;
        }
        return hint;
    }

    /**
     * Sets min and mag filters on the texture bound to the active unit, so the caller must have
     * bound the unit first; flags is the slot's upload hint.
     */
    private void applyTexFilter(int minFilterHint, int magFilterHint, int flags) {
        int minMode = this.filterMode(flags, minFilterHint);
        int magMode = this.filterMode(flags, magFilterHint);
        this.gl.texParameter(3553, 10241, minMode);
        this.gl.texParameter(3553, 10240, magMode);
    }

    // without mipmaps, mipmapped filter modes fall back to NEAREST / LINEAR
    private int filterMode(int flags, int filterHint) {
        // Bit 1 comes from the upload hint, so without mipmaps 9985 turns into 9729 while 9728 and
        // 9729 pass through unchanged.
        if ((flags & 1) == 0) {
            switch (filterHint) {
                case 9984:
                case 9986: {
                    return 9728;
                }
                case 9985:
                case 9987: {
                    return 9729;
                }
            }
        }
        return filterHint;
    }

    /**
     * Creates a GL texture for resId, binds it on texUnit and fills it through the path
     * ResourceStore.getType picks: 18 and 19 raw levels, 20 one compressed payload, 23 compressed
     * per level, 21 the table layout, 22 the block layout; any other type leaves it empty with
     * flags 0. The slot enters textureCache before upload, and boundTextures is not updated here.
     */
    private RenderSettings loadTexture(int resId, int texUnit) {
        int[] ids = new int[1];
        this.gl.genTextures(1, ids, 0);
        int glTex = ids[0];
        ResourceStore.ensureLoaded(resId);
        RenderSettings slot = new RenderSettings();
        int type = ResourceStore.getType(resId);
        slot.glName = glTex;
        this.textureCache.put(resId, slot);
        this.bindUnit(texUnit);
        this.gl.bindTexture(3553, glTex);
        int flags = 0;
        if (type == 18) {
            flags = this.uploadPlain(resId, slot, 0);
        } else if (type == 19) {
            flags = this.uploadPlain(resId, slot, 0);
        } else if (type == 20) {
            flags = this.uploadPlain(resId, slot, 1);
        } else if (type == 23) {
            flags = this.uploadPlain(resId, slot, 2);
        } else if (type == 21) {
            flags = this.uploadDataTable(resId, slot);
        } else if (type == 22) {
            flags = this.uploadCompressed(resId, slot);
        }
        ResourceStore.discard(resId);
        slot.flags = flags;
        // Deferred resources give disposable slots, which pruneTextures may delete once they are
        // old enough.
        slot.disposable = ResourceStore.isDeferred(resId);
        return slot;
    }

    /**
     * Creates an empty texture sized to the next powers of two for copyToTexture to fill; 100x60
     * gives 128x64 and scaleX 1/128. A negative id takes a temporary id counting down from
     * 32767, so callers must keep the returned id. An existing slot is returned unchanged and the
     * declared sizes are ignored.
     */
    public int createTexture(int textureId, int declaredW, int declaredH) {
        RenderSettings slot = this.getTextureSlot(textureId);
        if (slot == null) {
            int[] ids = new int[1];
            this.gl.genTextures(1, ids, 0);
            int glTex = ids[0];
            if (textureId < 0) {
                textureId = this.nextTempId;
                --this.nextTempId;
            }
            int texWidth = FixedMath.nextPowerOfTwo(declaredW);
            int texHeight = FixedMath.nextPowerOfTwo(declaredH);
            slot = new RenderSettings();
            slot.width = declaredW;
            slot.height = declaredH;
            slot.texWidth = texWidth;
            slot.texHeight = texHeight;
            slot.scaleX = 1.0f / (float) texWidth;
            slot.scaleY = 1.0f / (float) texHeight;
            slot.glName = glTex;
            this.textureCache.put(textureId, slot);
            slot = this.getTextureSlot(textureId);
            // Binding through bindTextureUnit records the id on unit 0, so the two filter calls
            // below act on the new texture; both filters are 9729.
            this.bindTextureUnit(textureId, 33984);
            this.gl.texParameter(3553, 10240, 9729);
            this.gl.texParameter(3553, 10241, 9729);
        }
        return textureId;
    }

    /**
     * Wraps a Graphics that is not already a GlesGraphics, sizes the bounds to its canvas and runs
     * one attach, clear and endFrame cycle so a black frame is presented; a GlesGraphics is
     * returned unchanged.
     */
    @Override
    public Graphics adaptSurface(Graphics g) {
        if (!(g instanceof GlesGraphics)) {
            GlesGraphics wrapped = new GlesGraphics(this, g.getCanvas());
            this.setBounds(0, 0, g.getCanvas().getWidth(), g.getCanvas().getHeight());
            this.attachSurface(wrapped, 0);
            this.clearScreen(0xFF000000);
            this.setTransforms(Vec3.ZERO, PooledMatrix.shared);
            this.endFrame(0);
            MidpProxy.setCurrent(GameCanvas.getCurrent());
            return wrapped;
        }
        return g;
    }

    protected abstract RenderNode createNode(int kind);

    /**
     * Param 0 loads the plane table (6 ints per row) and param 1 the state table (29 per row).
     * Both reset lastStateKey because old indices now point into a different table. Params 3 and 4
     * set the shadow flags and color drawShadow passes to nodes; other params are ignored.
     */
    @Override
    public void setParam(int param, int value) {
        if (param == 0) {
            ResourceStore.ensureLoaded(value);
            this.planeTable = ResourceStore.getInts(value);
            this.planeCount = ResourceStore.getHeight(value);
            this.lastStateKey = -1;
        } else if (param == 1) {
            ResourceStore.ensureLoaded(value);
            this.stateTable = ResourceStore.getInts(value);
            this.stateCount = ResourceStore.getHeight(value);
            this.lastStateKey = -1;
        } else if (param == 3) {
            this.shadowFlags = value;
        } else if (param == 4) {
            this.shadowColor = value;
        }
    }

    /**
     * Each 2D draw flushes the two other batchers first, so primitives reach GL in call order;
     * this solid quad goes to batchSink with pendingMode and its alpha scaled by applyAlpha.
     */
    public void drawQuad(int x, int y, int w, int h, int color) {
        this.batcher.flush();
        this.lineBatch.flush();
        int argb = this.applyAlpha(color);
        this.batchSink.addQuad(x, y, w, h, this.alphaFlag, this.pendingMode, argb);
    }

    /**
     * Textured quad through batcher, with source rectangle srcX, srcY, srcWidth, srcHeight in
     * image imageId and pendingFlags; line and solid batches are flushed first.
     */
    public void drawQuadBatch(int imageId, int x, int y, int width, int height, int srcX, int srcY, int srcWidth, int srcHeight, int color, int mode) {
        this.lineBatch.flush();
        this.batchSink.flush();
        int argb = this.applyAlpha(color);
        this.batcher.draw(imageId, x, y, width, height, srcX, srcY, srcWidth, srcHeight, this.alphaFlag, this.pendingFlags, argb, mode);
    }

    /**
     * Like drawQuad, but with a texture rectangle and four corner colours, each scaled by alphaMul
     * separately before batchSink receives them.
     */
    protected void drawQuadClipped(int x, int y, int w, int h, int tx, int ty, int tw, int th, int c1, int c2, int c3, int c4) {
        this.batcher.flush();
        this.lineBatch.flush();
        int a1 = this.applyAlpha(c1);
        int a2 = this.applyAlpha(c2);
        int a3 = this.applyAlpha(c3);
        int a4 = this.applyAlpha(c4);
        this.batchSink.addQuadPerVertex(x, y, w, h, tx, ty, tw, th, this.alphaFlag, this.pendingMode, a1, a2, a3, a4);
    }

    /**
     * capability 0 switches texturing (3553) and 1 the texture coordinate array on texUnit. The
     * cache index is (texUnit - 33984) * 2 + capability, so unit 33985 with capability 1 uses
     * enabledCache[3]. The unit is selected only when the cached flag differs; other capability
     * values only change the cache.
     */
    protected void setTexUnitEnabled(int texUnit, int capability, boolean value) {
        int base = (texUnit - 33984) * 2;
        int want = value ? 1 : 0;
        if (this.enabledCache[capability + base] != want) {
            this.bindUnit(texUnit);
            if (capability == 0) {
                if (value) {
                    this.gl.enable(3553);
                } else {
                    this.gl.disable(3553);
                }
            } else if (capability == 1) {
                if (value) {
                    this.gl.enableClientState(32888);
                } else {
                    this.gl.disableClientState(32888);
                }
            }
            this.enabledCache[base + capability] = want;
        }
    }

    /**
     * Renders node nodeId with orientation and position turned from fixed point and the scale
     * divided by 1024, so 2048 gives 2.0; a null scale leaves the transform unscaled. The
     * modelview is pushed and popped around the node, and the camera view is updated only for
     * nodes that report ready.
     */
    @Override
    public void drawFrame(int nodeId, PooledMatrix orientation, Vec3 position, Vec3 scale) {
        AffineMatrix transform = AffineMatrix.acquire();
        transform.fromFixedPoint(orientation, position);
        if (scale != null) {
            transform.setScale(scale.x * 9.765625E-4f, scale.y * 9.765625E-4f, scale.z * 9.765625E-4f);
        }
        this.gl.pushMatrix();
        RenderNode node = this.nodes[nodeId];
        if (node.isReady()) {
            this.camera.updateView(position, orientation);
        }
        node.render(this, transform, -1, -1);
        this.gl.popMatrix();
        AffineMatrix.release(transform);
        ++this.passCount;
    }

    /**
     * Creates the node if needed and passes data on by its type: EmptyHolder and MorphBlend go to
     * an AbstractMesh, SceneNode to a SkinnedMeshBase, and the cast throws if the node is another
     * class; other data types are ignored.
     */
    @Override
    public void setAttribute(int id, Object data) {
        this.ensureNode(id);
        if (data instanceof EmptyHolder) {
            ((AbstractMesh) this.nodes[id]).addListener((EmptyHolder) data);
        } else if (data instanceof SceneNode) {
            ((SkinnedMeshBase) this.nodes[id]).bindMaterials((SceneNode) data);
        } else if (data instanceof MorphBlend) {
            ((AbstractMesh) this.nodes[id]).setMorphBlend((MorphBlend) data);
        }
    }

    /**
     * Routes to enableCap or disableCap, which skip the GL call when stateArray already records
     * the wanted value.
     */
    protected void setCapability(int capability, boolean value) {
        if (value) {
            this.enableCap(capability);
        } else {
            this.disableCap(capability);
        }
    }

    /**
     * Loads texUnit's texture matrix as translate(axis[1..3]) followed by uniform scale axis[0],
     * so coordinates are scaled first and then shifted; the matrix mode is left on 5888 for later
     * modelview calls.
     */
    protected void setTextureMatrix(int texUnit, float[] axis) {
        this.bindUnit(texUnit);
        this.gl.matrixMode(5890);
        this.gl.loadIdentity();
        this.gl.translate(axis[1], axis[2], axis[3]);
        float s = axis[0];
        this.gl.scale(s, s, s);
        this.gl.matrixMode(5888);
    }

    /**
     * While the phase is 2 the camera view is reset to Vec3.ZERO with the shared orientation
     * before the line is queued; the colour's alpha is scaled by alphaMul.
     */
    public void drawLine(Vec3 a, Vec3 b, int color) {
        if (renderPhase == 2) {
            this.camera.updateView(Vec3.ZERO, PooledMatrix.shared);
        }
        int argb = this.applyAlpha(color);
        this.lineBatch.addLine(a.x, a.y, a.z, b.x, b.y, b.z, argb);
    }

    /**
     * Starts a frame: phase 2, counters reset and lastStateKey cleared so the first state row is
     * applied in full. EGL is created on the first call only. Mode bit 2 clears depth through
     * onAttach; bit 1 clears colour to the surface colour only while sequence is negative, and is
     * then removed from mode before it reaches the base class.
     */
    @Override
    public void attachSurface(Graphics paint, int mode) {
        int c;
        renderPhase = 2;
        this.stateChanges = 0;
        this.unusedCount = 0;
        this.texBindCount = 0;
        this.resetLastState();
        this.skipCount = 0;
        Canvas canvas = paint.getCanvas();
        if (this.eglOps == null) {
            this.initEgl(canvas);
        }
        this.eglOps.waitNative(12379, canvas);
        this.disableCap(2);
        this.enableCap(4);
        this.enableCap(1);
        if ((mode & 2) != 0) {
            this.onAttach();
        }
        if ((mode & 1) != 0 && this.sequence < 0) {
            c = this.surface.getColor();
            // Each byte is divided by 255, so 0x336699 gives 0.2, 0.4 and 0.6; the alpha byte is
            // ignored and 1.0 used.
            this.gl.clearColor((float) ((c & 0xFF0000) >> 16) * 0.003921569f, (float) ((c & 65280) >> 8) * 0.003921569f, (float) (c & 255) * 0.003921569f, 1.0f);
            this.gl.clear(16384);
            mode &= ~1;
        }
        super.attachSurface(paint, mode);
        this.drawing = true;
    }

    /**
     * Draws layer l with the far plane multiplied by 8 and the camera moved to target.scale(depth)
     * of its position, then restores both; dirty makes onBoundsChanged rebuild the projection with
     * the larger far plane, so far 1000 becomes 8000 for this layer.
     */
    @Override
    protected void playLayer(Layer l, int depth) {
        int prevFar = this.farPlane;
        this.farPlane *= 8;
        this.dirty = true;
        Vec3 eye = Vec3.obtain();
        Vec3 target = Vec3.obtain();
        eye.copyFrom(this.camera.getPosition());
        target.copyFrom(eye);
        target.scale(depth);
        this.camera.setPosition(target);
        this.onBoundsChanged();
        this.renderChildren(l);
        this.redraw();
        this.farPlane = prevFar;
        this.camera.setPosition(eye);
        this.onBoundsChanged();
        Vec3.release(target);
        Vec3.release(eye);
    }

    /**
     * The flattened shadow is drawn before the node itself when shadowFlags is set and node flag bit 4
     * is on.
     */
    @Override
    protected void renderFrame(Frame f) {
        int nodeId = f.frameIndex;
        if (this.shadowFlags >= 0 && (this.nodeFlags[nodeId] & 4) != 0) {
            this.drawShadow(f);
        }
        AffineMatrix scale = AffineMatrix.acquire();
        scale.fromFixedPoint(f.orientation, f.position);
        this.gl.pushMatrix();
        RenderNode node = this.nodes[nodeId];
        // A null node is skipped, after popping the matrix and releasing the transform acquired
        // above.
        if (node == null) {
            AffineMatrix.release(scale);
            this.gl.popMatrix();
            return;
        }
        if (node.isReady()) {
            this.camera.updateView(f.position, f.orientation);
        }
        node.render(this, scale, f.color, -1);
        this.gl.popMatrix();
        AffineMatrix.release(scale);
        ++this.passCount;
    }

    /**
     * Points data at the source's chunk table for drawChunk and queues each [chunkId, x, y, w, h,
     * flags] tuple from nextParticle until it returns null, then flushes spriteSink. In the 2D
     * phase the other batchers are flushed first, and afterwards depth writes and the draw colour
     * are set again, with depthWrite kept matching GL.
     */
    @Override
    public void drawParticles(ParticleSource ss) {
        this.data = ss.getChunkTable();
        if (renderPhase == 1) {
            this.batcher.flush();
            this.lineBatch.flush();
            this.batchSink.flush();
        }
        this.gl.pushMatrix();
        ss.rewind();

        int[] chunk;
        while ((chunk = ss.nextParticle()) != null) {
            this.drawChunk(chunk[0], chunk[1], chunk[2], chunk[3], chunk[4], chunk[5]);
        }
        this.spriteSink.flush();
        if (renderPhase == 1) {
            this.gl.depthMask(true);
            this.depthWrite = true;
            this.setDrawColor(this.drawColor);
        }
        this.gl.popMatrix();
    }

    /**
     * A non-null matrix pushes the modelview and multiplies it in; null pops it, so each push call
     * must be paired with a later null call.
     */
    public void loadMatrix(Matrix4 matrix) {
        this.gl.matrixMode(5888);
        if (matrix == null) {
            this.gl.popMatrix();
        } else {
            this.gl.pushMatrix();
            this.gl.multMatrix(matrix.values, 0);
        }
    }

    /**
     * Builds a column-major view matrix: a copy of lookMatrix has its x and z axes negated, its
     * axis components fill the rotation columns scaled by 1/1024 from fixed point, and the
     * translation is minus pos transformed by that copy. The translation is not scaled, and the
     * pooled copies are released before return.
     */
    public void buildMatrix(Matrix4 dest, PooledMatrix lookMatrix, Vec3 pos) {
        PooledMatrix m = PooledMatrix.acquireCopy(lookMatrix);
        m.xAxis.negate();
        m.zAxis.negate();
        Vec3 right = m.xAxis;
        Vec3 up = m.yAxis;
        Vec3 fwd = m.zAxis;
        Vec3 shift = Vec3.obtainCopy(pos);
        m.transform(shift);
        float[] values = dest.values;
        values[0] = right.x * 9.765625E-4f;
        values[1] = up.x * 9.765625E-4f;
        values[2] = fwd.x * 9.765625E-4f;
        values[3] = 0.f;
        values[4] = right.y * 9.765625E-4f;
        values[5] = up.y * 9.765625E-4f;
        values[6] = fwd.y * 9.765625E-4f;
        values[7] = 0.f;
        values[8] = right.z * 9.765625E-4f;
        values[9] = up.z * 9.765625E-4f;
        values[10] = fwd.z * 9.765625E-4f;
        values[11] = 0.f;
        values[12] = -shift.x;
        values[13] = -shift.y;
        values[14] = -shift.z;
        values[15] = 1.f;
        Vec3.release(shift);
        PooledMatrix.release(m);
    }

    /**
     * Multiplies the current GL matrix by transform, passing it through a pooled Matrix4 that is
     * released afterwards.
     */
    public void loadTransform(AffineMatrix transform) {
        Matrix4 m = Matrix4.obtain();
        m.setFrom(transform);
        this.gl.multMatrix(m.values, 0);
        Matrix4.release(m);
    }

    /**
     * Same layout as setTextureMatrix's axis, applied to the current matrix: translation s[1..3],
     * then uniform scale s[0].
     */
    protected void applyScale(float[] s) {
        this.gl.translate(s[1], s[2], s[3]);
        float v = s[0];
        this.gl.scale(v, v, v);
    }

    /**
     * For each id found in the plane table, stores its child list in outFlags at the same index
     * and preloads the children's textures; ids not found leave outFlags[i] as it was.
     */
    public void resolveIds(int[] itemIds, String[] labels, int[][] outFlags) {
        int count = itemIds.length;
        for (int i = 0; i < count; ++i) {
            int slot = this.findSlotOf(itemIds[i]);
            if (slot < 0) {
                continue;
            }
            outFlags[i] = this.readChildIds(slot);
        }
    }

    /**
     * Layers with flag bit 2 get a depth-only pass now and their colour pass later; the next layer
     * without the bit first draws every postponed layer and then proceeds. Only postponed layers
     * return false.
     */
    @Override
    protected boolean shouldUpdate(Layer l) {
        if ((l.flags & 2) != 0) {
            // depth-only pass with polygon offset; the layer is drawn later
            this.gl.colorMask(false, false, false, false);
            this.gl.enable(32823);
            this.gl.polygonOffset(0.1f, 10.0f);
            this.updateLayer(l);
            this.gl.disable(32823);
            this.gl.colorMask(true, true, true, true);
            this.deferredLayers[this.pendingCount++] = l;
            return false;
        }
        if (this.pendingCount > 0) {
            while (this.pendingCount > 0) {
                // Postponed layers are drawn in reverse order of arrival, the newest first.
                this.updateLayer(this.deferredLayers[--this.pendingCount]);
            }
            return true;
        }
        return true;
    }

    /**
     * Row layout, 29 ints: 0 depth func, 4 depth mask, 5 cull face, 6 to 8 blend switch, source
     * and destination, 13 and 14 textures for units 0 and 1, 17 to 20 filters, 21 to 24 wrap
     * modes, 25 and 26 env modes, 28 an update count read by releaseStale; applyStateGroup reads
     * the rest.
     */
    public int getStateField(int groupIndex, int field) {
        return this.stateTable[groupIndex * 29 + field];
    }

    protected abstract void initBatches();

    protected void setAlphaFlag(int value) {
        this.alphaFlag = value;
    }

    /**
     * Starts the 2D pass (phase 1). Projection and modelview are pushed here and must be popped by
     * end2dPass. The ortho bounds put y downward, with the axes swapped for orientations 2 and
     * 4.
     */
    @Override
    public void begin2dPass(Graphics paint) {
        renderPhase = 1;
        this.activeLayers = 0;

        this.gl.matrixMode(5889);
        this.gl.pushMatrix();
        this.gl.loadIdentity();
        int orientation = GameCanvas.instance().getOrientation();
        boolean landscape = orientation == 2 || orientation == 4;
        if (landscape) {
            // right and bottom act as width and height here, so left + right is the right edge and
            // top + bottom the lower edge.
            this.gl.ortho(top, top + bottom, left + right, left, -1024.f, 1024.f);
        } else {
            this.gl.ortho(left, left + right, top + bottom, top, -1024.f, 1024.f);
        }
        this.gl.matrixMode(5888);
        this.gl.pushMatrix();
        this.gl.loadIdentity();
        if (GameCanvas.instance().isRotated()) {
            switch (GameCanvas.instance().getOrientation()) {
                case 4:
                    this.gl.rotate(270.f, 0.f, 0.f, 1.f);
                    this.gl.translate(-right, 0.f, 0.f);
                    break;
                case 3:
                    this.gl.rotate(180.f, 0.f, 0.f, 1.f);
                    this.gl.translate(-right, -bottom, 0.f);
                    break;
                case 2:
                    this.gl.rotate(90.f, 0.f, 0.f, 1.f);
                    this.gl.translate(0.f, -bottom, 0.f);
                    break;
            }
        }
        // Unit 0 becomes active with an identity texture matrix, and the draw colour resets to
        // opaque white.
        this.bindUnitAndReset(33984);
        this.drawColor = 0xFFFFFFFF;
        this.setDrawColor(this.drawColor);
        this.disableCap(1);
    }

    // flattens the node onto the ground plane along the first light's direction
    protected void drawShadow(Frame frame) {
        PooledMatrix pose;
        if (frame.orientation == null) {
            pose = PooledMatrix.shared;
        } else {
            pose = frame.orientation;
        }
        Vec3 pos = frame.position;
        int partIndex = frame.frameIndex;
        this.gl.pushMatrix();
        float tx = this.lightDirection.x;
        float tw = this.lightDirection.y;
        // A zero y component would divide by zero below, so it counts as 1.
        if (tw == 0.f) {
            tw = 1.f;
        }
        float ty = this.lightDirection.z;
        Matrix4 mat = this.matrixC;
        float[] values = mat.values;
        values[0] = 1.f;
        values[1] = 0.f;
        values[2] = 0.f;
        // values[4] and values[6] fill the y column: x' = x - (lx/ly)*y, z' = z - (lz/ly)*y and y'
        // = 0, which slides each point along the light onto y = 0. Light (1, 2, 0) moves a point
        // at height 4 by -2 in x.
        values[4] = -tx / tw;
        values[5] = 0.f;
        values[6] = -ty / tw;
        values[8] = 0.f;
        values[9] = 0.f;
        values[10] = 1.f;
        values[12] = 0.f;
        values[13] = 0.f;
        values[14] = 0.f;

        this.gl.multMatrix(mat.values, 0);
        AffineMatrix scale = AffineMatrix.acquire();
        scale.fromFixedPoint(pose, pos);
        this.gl.pushMatrix();
        RenderNode node = this.nodes[partIndex];
        if (node.isReady()) {
            this.camera.updateView(pos, pose);
        }
        // The shadow pass uses shadowColor and shadowFlags in place of the frame's colour.
        node.render(this, scale, this.shadowColor, this.shadowFlags);
        this.gl.popMatrix();
        AffineMatrix.release(scale);
        this.gl.popMatrix();
        ++this.passCount;
    }

    public int getPlaneField(int slot, int field) {
        return this.planeTable[slot * 6 + field];
    }

    /**
     * Returns the field itself, which setupLight overwrites for pair 0, so callers see later
     * changes.
     */
    public Vector3 getLightDirection() {
        return this.lightDirection;
    }

    protected void setPendingFlags(int flags) {
        this.pendingFlags = flags;
    }

    /**
     * Applies state row stateIdx and returns its feature bits ANDed with mask. A row other than
     * lastStateKey is applied in full; repeating the same row only re-masks stateBits when mask
     * clears bits, so cleared bits stay off until resetLastState or a different row. Unit 1 is set
     * up before unit 0, leaving unit 0 active.
     */
    protected int applyStateGroup(int stateIdx, int mask) {
        if (stateIdx != this.lastStateKey) {
            ++this.bindCount;
            int base = stateIdx * 29;
            int[] st = this.stateTable;
            int[] texEnv = this.texEnvModes;
            // Bit 2 is always set; field 2 adds 4, field 9 adds 64, field 27 adds 32, mask bit 128
            // adds 128, and the blendTables entries and blendMode add their bits.
            this.stateBits = 2;
            this.gl.depthFunc(st[base + 0]);
            this.setCapability(1, st[base + 3] != 0);
            this.gl.cullFace(st[base + 5]);
            this.setCapability(4, st[base + 1] != 0);
            boolean wantDepthWrite = st[base + 4] != 0;
            if (wantDepthWrite != this.depthWrite) {
                this.depthWrite = wantDepthWrite;
                this.gl.depthMask(wantDepthWrite);
            }
            boolean wantBlend = st[base + 6] != 0;
            this.setCapability(3, wantBlend);
            if (wantBlend) {
                int src = st[base + 7];
                int dst = st[base + 8];
                this.gl.blendFunc(src, dst);
            }
            int cullFace = st[base + 11];
            this.setCapability(5, cullFace != 0);
            if (cullFace != 0) {
                int winding = st[base + 12];
                this.gl.alphaFunc(cullFace, winding);
            }
            boolean wantDither = st[base + 2] != 0;
            this.setCapability(0, wantDither);
            if (wantDither) {
                this.stateBits |= 4;
            }
            boolean wantSpec = st[base + 9] != 0;
            if (wantSpec) {
                this.stateBits |= 64;
            }
            int tex1 = st[base + 14];
            // A field of -2 enables the unit without binding any texture; either way mask bit 16
            // must also be set.
            boolean tex1Active = (tex1 >= 0 || tex1 == -2) && (mask & 16) != 0;
            this.setTexUnitEnabled(33985, 0, tex1Active);
            // The parameters and env below go to the active unit, which the cached calls above
            // may have left on the unit the last group ended on.
            this.bindUnit(33985);
            if (tex1 >= 0) {
                this.bindTextureUnit(tex1, 33985);
            }
            if (tex1Active) {
                int blend1 = st[base + 16];
                this.stateBits |= blendTables[1][blend1];
                this.applyTexFilter(st[base + 20], st[base + 18], this.textureSlots[1].flags);
                this.gl.texParameter(3553, 10242, st[base + 22]);
                this.gl.texParameter(3553, 10243, st[base + 24]);
            }
            // Field 9 sets a fixed group of texEnv parameters and records 34160 in texEnvModes, so
            // the next row without field 9 differs from the cache and sets its own mode.
            if (wantSpec) {
                this.gl.texEnv(8960, 8704, 34160.f);
                this.gl.texEnv(8960, 34176, 34168.f);
                this.gl.texEnv(8960, 34177, 5890.f);
                this.gl.texEnv(8960, 34161, 8448.f);
                this.gl.texEnv(8960, 34163, 1.f);
                texEnv[1] = 34160;
            } else {
                int env1 = st[base + 26];
                if (texEnv[1] != env1) {
                    this.gl.texEnv(8960, 8704, env1);
                    texEnv[1] = env1;
                }
            }
            int tex0 = st[base + 13];
            int blendMode = st[base + 10];
            // Unit 0 is enabled by mask bit 8 or by a non-zero blendMode from field 10.
            boolean tex0Active = (tex0 >= 0 || tex0 == -2) && ((mask & 8) | blendMode) != 0;
            this.setTexUnitEnabled(33984, 0, tex0Active);
            this.bindUnit(33984);
            if (tex0 >= 0) {
                this.bindTextureUnit(tex0, 33984);
            }
            if (tex0Active) {
                this.stateBits |= blendMode;
                // blendTables row 0 applies only when blendMode is 0.
                if (blendMode == 0) {
                    this.stateBits |= blendTables[0][st[base + 15]];
                }
                this.applyTexFilter(st[base + 19], st[base + 17], this.textureSlots[0].flags);
                this.gl.texParameter(3553, 10242, st[base + 21]);
                this.gl.texParameter(3553, 10243, st[base + 23]);
            }
            if (wantSpec) {
                this.gl.texEnv(8960, 8704, 34160.f);
                this.gl.texEnv(8960, 34176, 34167.f);
                this.gl.texEnv(8960, 34161, 34478.f);
                this.gl.texEnv(8960, 34177, 5890.f);
                texEnv[0] = 34160;
            } else {
                int env0 = st[base + 25];
                if (texEnv[0] != env0) {
                    this.gl.texEnv(8960, 8704, env0);
                    texEnv[0] = env0;
                }
            }
            boolean wantDepthTest = st[base + 27] != 0;
            if (wantDepthTest) {
                this.stateBits |= 32;
            }
            if ((mask & 128) != 0) {
                this.stateBits |= 128;
            }
            this.stateBits &= mask;
            this.applyStateFlags(this.stateBits);
            this.lastStateKey = stateIdx;
        } else if ((this.stateBits & mask) != this.stateBits) {
            this.stateBits &= mask;
            this.applyStateFlags(this.stateBits);
        }
        return this.stateBits;
    }

    public Vector3 getViewDirection() {
        return this.viewDirection;
    }

    protected void setPendingMode(int mode) {
        this.pendingMode = mode;
    }

    public Vector3 getEyePosition() {
        return this.eyePosition;
    }

    public RenderNode getNode(int childIndex) {
        return this.nodes[childIndex];
    }

    /**
     * Binds textureId on texUnit (33984 or 33985) and returns its slot, loading the texture on
     * first use. An id already recorded for the unit returns the recorded slot with no GL call; a
     * negative id other than the record returns null and changes nothing. Each real bind stamps
     * lastUsed with the update count for pruneTextures.
     */
    protected RenderSettings bindTextureUnit(int textureId, int texUnit) {
        RenderSettings slot = null;
        if (textureId != this.boundTextures[texUnit - 33984]) {
            if (textureId < 0) {
                return null;
            }
            ++this.texBindCount;
            slot = this.getTextureSlot(textureId);
            if (slot == null) {
                // loadTexture already binds on texUnit, so only the records need updating here.
                slot = this.loadTexture(textureId, texUnit);
                this.boundTextures[texUnit - 33984] = textureId;
                this.textureSlots[texUnit - 33984] = slot;
            } else {
                ++this.texHitCount;
                this.bindUnit(texUnit);
                this.gl.bindTexture(3553, slot.glName);
                this.boundTextures[texUnit - 33984] = textureId;
                this.textureSlots[texUnit - 33984] = slot;
            }
            slot.lastUsed = this.getUpdateCount();
        } else {
            slot = this.textureSlots[texUnit - 33984];
        }
        return slot;
    }

    /**
     * Enables a directional GL light from row lightIndex of resId when its cell 0 is 1, otherwise
     * returns -1. The light takes a free pair in lightSlots and GL light 16384 plus the pair
     * index; -1 also comes back when all five pairs are used. Cells 10 to 12 give the direction
     * and 1 to 3 and 4 to 6 two colours, all fixed-point over 1024, so 512 reads 0.5.
     */
    @Override
    public int setupLight(int resId, int lightIndex) {
        if (ResourceStore.getCell(resId, lightIndex, 0) != 1) {
            return -1;
        }
        int slot = this.storeEntry(this.lightSlots, resId, lightIndex);
        if (slot >= 0) {
            int chan = 16384 + slot;
            this.gl.enable(chan);
            Vector3 dir = Vector3.of((float) ResourceStore.getCell(resId, lightIndex, 10) * 9.765625E-4f, (float) ResourceStore.getCell(resId, lightIndex, 11) * 9.765625E-4f, (float) ResourceStore.getCell(resId, lightIndex, 12) * 9.765625E-4f);
            dir.normalize();
            this.uniformValues[0] = dir.x;
            this.uniformValues[1] = dir.y;
            this.uniformValues[2] = dir.z;
            // A w of 0 makes GL treat the position as a direction rather than a point.
            this.uniformValues[3] = 0.f;
            // uniformValues is refilled for each of the three light calls, so each call must come
            // before the next refill.
            this.gl.light(chan, 4611, this.uniformValues, 0);
            if (slot == 0) {
                // Only the first light's direction is kept; drawShadow projects shadows along it.
                this.lightDirection.assign(dir);
            }
            Vector3.release(dir);
            this.uniformValues[0] = (float) ResourceStore.getCell(resId, lightIndex, 1) * 9.765625E-4f;
            this.uniformValues[1] = (float) ResourceStore.getCell(resId, lightIndex, 2) * 9.765625E-4f;
            this.uniformValues[2] = (float) ResourceStore.getCell(resId, lightIndex, 3) * 9.765625E-4f;
            this.uniformValues[3] = 1.f;
            this.gl.light(chan, 4608, this.uniformValues, 0);
            this.uniformValues[0] = (float) ResourceStore.getCell(resId, lightIndex, 4) * 9.765625E-4f;
            this.uniformValues[1] = (float) ResourceStore.getCell(resId, lightIndex, 5) * 9.765625E-4f;
            this.uniformValues[2] = (float) ResourceStore.getCell(resId, lightIndex, 6) * 9.765625E-4f;
            this.uniformValues[3] = 1.f;
            this.gl.light(chan, 4609, this.uniformValues, 0);
        }
        return slot;
    }

    protected Camera getCamera() {
        return this.camera;
    }

    /**
     * Returns the children of plane row slot: up to four ids from fields 2 to 5, stopping at the
     * first negative, and preloads each child's state-row textures. A row 7, x, 3, 9, -1, 5 gives
     * [3, 9].
     */
    public int[] readChildIds(int slot) {
        int[] tbl = this.planeTable;
        int count = 0;
        int fieldOff = slot * 6 + 2;
        // count valid children starting at [fieldOff]
        for (int i = fieldOff; i < fieldOff + 4 && tbl[i] >= 0; ++i) {
            ++count;
        }
        int[] ids = new int[count];
        for (int j = 0; j < count; ++j) {
            ids[j] = tbl[fieldOff++];
            this.preloadTextures(ids[j]);
        }
        return ids;
    }

    protected GlCommands getGl() {
        return this.gl;
    }

    /**
     * Sets the multiplier applyAlpha uses on colours; 255 leaves alpha unchanged.
     */
    public void setAlphaValue(int alpha) {
        this.alphaMul = alpha;
    }

    /**
     * Draws node nodeIndex once at the origin with the shared orientation while the camera sits at
     * target.scale(depth) of its position, then restores the eye and rebuilds the view.
     */
    @Override
    protected void playOverlay(int nodeIndex, int depth) {
        Vec3 eye = Vec3.obtain();
        Vec3 target = Vec3.obtain();
        eye.copyFrom(this.camera.getPosition());
        target.copyFrom(eye);
        target.scale(depth);
        this.camera.setPosition(target);
        this.onBoundsChanged();
        this.drawFrame(nodeIndex, PooledMatrix.shared, Vec3.ZERO);
        this.redraw();
        this.camera.setPosition(eye);
        this.onBoundsChanged();
        Vec3.release(target);
        Vec3.release(eye);
    }

    protected int getPhase() {
        return renderPhase;
    }

    /**
     * Each ARGB byte is divided by 255, so 0xFF808080 gives about 0.502 for red, green and blue
     * and 1.0 for alpha.
     */
    public void setDrawColor(int color) {
        this.drawColor = color;
        this.gl.color4((float) ((color >> 16) & 0xFF) * 0.003921569f, (float) ((color >> 8) & 0xFF) * 0.003921569f, (float) (color & 0xFF) * 0.003921569f, (float) ((color >> 24) & 0xFF) * 0.003921569f);
    }

    /**
     * Pre-increment, so the first call returns 1, then 2, 3 and so on.
     */
    protected int nextId() {
        return ++this.idCounter;
    }

    /**
     * Scales only the alpha byte by alphaMul/255 with integer truncation: 0x80FF0000 with alphaMul
     * 128 gives 128*128/255 = 64, so 0x40FF0000.
     */
    protected int applyAlpha(int color) {
        return (color >> 24 & 0xFF) * this.alphaMul / 255 << 24 | color & 0xFFFFFF;
    }

    /**
     * Counts a batch's texture switches; reset with the other pass statistics.
     */
    protected void textureChanged() {
        ++this.skipCount;
    }

    /**
     * Needed whenever GL state changes outside applyStateGroup, or a repeated row would be taken
     * as already applied.
     */
    protected void resetLastState() {
        this.lastStateKey = -1;
    }

    /**
     * The base scene loads first, then the nodes are built from the same resource.
     */
    @Override
    public void loadScene(int resId) {
        super.loadScene(resId);
        this.loadNodes(resId);
    }

    @Override
    protected void onStart() {
    }

    @Override
    public void preloadTexture(int textureId) {
        this.acquireTexture(textureId);
    }

    /**
     * Only when EGL was initialised: releases the batchers, every cached texture and every node,
     * then destroys context and surface and terminates the display; the base destroy runs in all
     * cases.
     */
    @Override
    public void destroy() {
        if (this.eglOps != null && this.display != null) {
            this.batcher.release();
            this.batchSink.release();
            this.lineBatch.release();
            this.spriteSink.release();
            if (this.textureCache != null) {
                this.textureCache.resetIterator();
                while (this.textureCache.hasNext()) {
                    this.deleteTexture(this.textureCache.next());
                }
            }
            if (this.nodes != null) {
                int count = this.nodes.length;
                for (int i = 0; i < count; ++i) {
                    this.releaseNode(i);
                }
            }
            if (this.eglContext != null) {
                this.eglOps.destroyContext(this.display, this.eglContext);
            }
            if (this.eglSurface != null) {
                this.eglOps.destroySurface(this.display, this.eglSurface);
            }
            this.eglOps.terminate(this.display);
        }
        super.destroy();
    }

    /**
     * Loads the texture if needed and marks it not disposable, so pruneTextures keeps it while
     * deleteTexture can still remove it.
     */
    @Override
    public void pinTexture(int textureId) {
        this.acquireTexture(textureId).disposable = false;
    }

    /**
     * Batchers are flushed before the pops, so queued 2D draws still use the projection and
     * modelview that begin2dPass pushed.
     */
    @Override
    public void end2dPass() {
        this.resetBatchers();
        this.gl.matrixMode(5889);
        this.gl.popMatrix();
        this.gl.matrixMode(5888);
        this.gl.popMatrix();
    }

    /**
     * Removes textureId from the cache and deletes its GL name; an id not in the cache does
     * nothing.
     */
    @Override
    public void deleteTexture(int textureId) {
        RenderSettings slot = (RenderSettings) this.textureCache.remove(textureId);
        if (slot != null) {
            int[] arr = {slot.glName};
            this.gl.deleteTextures(1, arr, 0);
            // A unit still recorded as holding it would skip the real bind when it is loaded again.
            for (int unit = 0; unit < 2; ++unit) {
                if (this.boundTextures[unit] == textureId) {
                    this.boundTextures[unit] = -1;
                    this.textureSlots[unit] = null;
                }
            }
        }
    }

    /**
     * Flushes lines, solid quads and textured quads in that order, sending every queued 2D draw to
     * GL.
     */
    public void resetBatchers() {
        this.lineBatch.flush();
        this.batchSink.flush();
        this.batcher.flush();
    }

    /**
     * Enables capability cap only when stateArray records it as off; family 0 uses enable, family
     * 1 client state, and any other family only updates the flag. Real changes count in
     * stateChanges, skipped requests in unusedCount.
     */
    protected void enableCap(int cap) {
        int base = cap * 3;
        int[] arr = this.stateArray;
        int enabled = arr[base + 2];
        boolean needToggle = enabled == 0;
        if (needToggle) {
            int family = arr[base + 1];
            if (family == 0) {
                this.gl.enable(arr[base + 0]);
            }
            if (family == 1) {
                this.gl.enableClientState(arr[base + 0]);
            }
            base += 2;
            arr[base] = 1;
            ++this.stateChanges;
        } else {
            ++this.unusedCount;
        }
    }

    @Override
    protected void onFrameEnd() {
    }

    /**
     * Mirror of enableCap: acts only when the recorded flag is on, then records it off.
     */
    protected void disableCap(int cap) {
        int base = cap * 3;
        int[] arr = this.stateArray;
        boolean alreadyOn = arr[base + 2] != 0;
        boolean needToggle = alreadyOn;
        if (needToggle) {
            int family = arr[base + 1];
            if (family == 0) {
                this.gl.disable(arr[base + 0]);
            }
            if (family == 1) {
                this.gl.disableClientState(arr[base + 0]);
            }
            base += 2;
            arr[base] = 0;
            ++this.stateChanges;
        } else {
            ++this.unusedCount;
        }
    }

    /**
     * Loads a projector matrix into whatever matrix mode the caller has selected: bias by 0.5 to
     * map -1..1 onto 0..1, scale by 1/viewSize (1024 times viewSize/1024), so viewSize 2048 gives
     * 1/2048, then multiply in the view matrix built from cameraScratch's frame and position.
     */
    public void loadProjectorMatrix() {
        this.gl.loadIdentity();
        this.gl.translate(0.5f, 0.5f, 0.5f);
        this.gl.scale(0.5f, 0.5f, 0.5f);
        Camera cam = this.cameraScratch;
        float s = 1.f / (1024.f * (cam.getViewSize() * 9.765625E-4f));
        this.gl.scale(s, s, s);
        Vec3 origin = cam.getPosition();
        PooledMatrix orient = cam.getViewFrame();
        this.buildMatrix(this.matrixB, orient, origin);
        this.gl.multMatrix(this.matrixB.values, 0);
    }

    /**
     * Selects the unit for texture state and client arrays together, so bindings and coordinate
     * arrays always target the same unit; skipped when it is already active.
     */
    void bindUnit(int texUnit) {
        if (texUnit != this.boundUnit) {
            this.gl.activeTexture(texUnit);
            this.gl.clientActiveTexture(texUnit);
            this.boundUnit = texUnit;
        }
    }

    /**
     * Linear search of column 0 of the plane table; returns the row index, or -1 when no row
     * matches.
     */
    public int findSlotOf(int planeId) {
        int[] tbl = this.planeTable;
        int off = 0;
        for (int i = 0; i < this.planeCount; ++i) {
            if (tbl[off] == planeId) {
                return i;
            }
            off += 6;
        }
        return -1;
    }

    /**
     * The projection is rebuilt only while dirty is set; the modelview is always rebuilt.
     * viewDirection receives the orientation's normalized z axis and eyePosition the position.
     */
    @Override
    protected void onBoundsChanged() {
        if (this.gl != null) {
            Camera cam = this.camera;
            cam.updateCullingPlanes();
            Vec3 pos = cam.getPosition();
            PooledMatrix orient = cam.getViewFrame();
            this.viewDirection.set(orient.zAxis.x, orient.zAxis.y, orient.zAxis.z);
            this.viewDirection.normalize();
            this.eyePosition.set(pos.x, pos.y, pos.z);
            if (this.dirty) {
                float nearZ = this.nearPlane;
                float farZ = this.farPlane;
                this.gl.matrixMode(5889);
                this.gl.loadIdentity();
                int zoom = cam.getViewSize();
                int rawW = GameCanvas.instance().getWidth();
                int rawH = GameCanvas.instance().getHeight();
                int orientation = GameCanvas.instance().getOrientation();
                if (orientation != 2 && orientation != 4) {
                    // glViewport counts y from the bottom, so rawH 320, top 0 and bottom 240
                    // give y = 80.
                    this.gl.viewport(this.left, rawH - this.top - this.bottom, this.right, this.bottom);
                    // right and bottom act as width and height. The frustum half-size on the
                    // shorter side is viewSize*nearZ/2048: viewSize 1024 and near 64 give 32, and
                    // 240x320 (aspect 0.75) gives a vertical half of 32/0.75, about 42.7.
                    float aspect = (float) this.right / this.bottom;
                    if (aspect < 1.f) {
                        float fov = zoom * nearZ / 2048.f;
                        this.gl.frustum(-fov, fov, -fov / aspect, fov / aspect, nearZ, farZ);
                    } else {
                        float fov = zoom * nearZ / 2048.f;
                        this.gl.frustum(-fov * aspect, fov * aspect, -fov, fov, nearZ, farZ);
                    }
                } else {
                    // Orientations 2 and 4 swap the axes, so viewport and aspect use bottom and
                    // right exchanged.
                    this.gl.viewport(rawH - this.top - this.bottom, rawW - this.left - this.right, this.bottom, this.right);
                    float aspect = (float) this.bottom / this.right;
                    float fov = zoom * nearZ / 2048.f;
                    this.gl.frustum(-fov, fov, -fov / aspect, fov / aspect, nearZ, farZ);
                }
                this.dirty = false;
            }
            this.gl.matrixMode(5888);
            this.gl.loadIdentity();
            PooledMatrix m = PooledMatrix.acquireCopy(orient);
            Vec3 tmp = Vec3.obtain();
            tmp.copyFrom(m.xAxis);
            // Orientations 2 and 4 swap the x and y axes of a copy, negating one of them, and 3
            // negates both; any other orientation keeps the frame as is.
            switch (GameCanvas.instance().getOrientation()) {
                case 2: {
                    m.xAxis.copyFrom(m.yAxis);
                    m.yAxis.copyFrom(tmp);
                    m.xAxis.negate();
                    break;
                }
                case 3: {
                    m.xAxis.negate();
                    m.yAxis.negate();
                    break;
                }
                case 4: {
                    m.xAxis.copyFrom(m.yAxis);
                    m.yAxis.copyFrom(tmp);
                    m.yAxis.negate();
                    break;
                }
            }
            Vec3.release(tmp);
            this.buildMatrix(this.matrixA, m, pos);
            this.gl.multMatrix(this.matrixA.values, 0);
            // The sprite sink gets the unswapped camera frame.
            this.spriteSink.setAxes(orient);
            PooledMatrix.release(m);
        }
    }

    /**
     * Returns the slot for textureId, loading it if needed, and stamps lastUsed; negative ids give
     * null. Loading binds the new texture on unit 33985, so that unit's record is cleared, which
     * makes the next bindTextureUnit there really bind.
     */
    public RenderSettings acquireTexture(int textureId) {
        if (textureId < 0) {
            return null;
        }
        ++this.texBindCount;
        RenderSettings slot = this.getTextureSlot(textureId);
        if (slot == null) {
            slot = this.loadTexture(textureId, 33985);
            this.boundTextures[33985 - 33984] = -1;
            this.textureSlots[33985 - 33984] = null;
        }
        slot.lastUsed = this.getUpdateCount();
        return slot;
    }

    @Override
    public void redraw() {
    }

    @Override
    public void pruneTextures(int maxAge) {
        // Textures older than maxAge updates are deleted unless pinTexture pinned them. With
        // updateCount 500 and maxAge 100, disposable entries last used before 400 are deleted.
        int count = this.getUpdateCount() - maxAge;
        this.textureCache.resetIterator();
        while (this.textureCache.hasNext()) {
            int key = this.textureCache.next();
            RenderSettings slot = (RenderSettings) this.textureCache.get(key);
            if (!slot.disposable || slot.lastUsed >= count) continue;
            this.deleteTexture(key);
        }
    }

    /**
     * True when any of the five light pairs holds a key of zero or more.
     */
    public boolean hasLights() {
        int[] tbl = this.lightSlots;
        int offset = 0;
        for (int i = 0; i < 5; ++i) {
            if (tbl[offset] >= 0) {
                return true;
            }
            offset += 2;
        }
        return false;
    }

    /**
     * Clears the depth buffer. Depth writes are switched on first because a depth clear obeys the
     * depth mask, then restored from depthWrite.
     */
    @Override
    protected void onAttach() {
        this.gl.depthMask(true);
        this.gl.clear(256);
        this.gl.depthMask(this.depthWrite);
    }

    /**
     * Makes texUnit active and resets its texture matrix to identity, leaving the matrix mode on
     * the modelview.
     */
    protected void bindUnitAndReset(int texUnit) {
        this.bindUnit(texUnit);
        this.gl.matrixMode(5890);
        this.gl.loadIdentity();
        this.gl.matrixMode(5888);
    }

    /**
     * Draws backgroundImage stretched over the bounds in its own 2D pass, using its full size as
     * the source rectangle and colour -1, opaque white.
     */
    @Override
    protected void drawBackground() {
        this.begin2dPass(this.surface);
        int w = ResourceStore.getWidth(this.backgroundImage);
        int h = ResourceStore.getHeight(this.backgroundImage);
        this.drawQuadBatch(this.backgroundImage, this.left, this.top, this.right, this.bottom, 0, 0, w, h, -1, 0);
        this.end2dPass();
    }

    /**
     * Binds textureId on unit 0 and copies the framebuffer rectangle from (0,0) at the texture's
     * power-of-two size into level 0; a 100x60 texture from createTexture copies 128x64.
     */
    public void copyToTexture(int textureId) {
        RenderSettings slot = this.bindTextureUnit(textureId, 33984);
        this.gl.copyTexImage2D(3553, 0, 6407, 0, 0, slot.texWidth, slot.texHeight, 0);
    }

    /**
     * After the base class fills the layers, creates any node a layer frame refers to that does
     * not exist yet, such as nodes with flag bit 1 that clearLayers released.
     */
    @Override
    public void loadLayerNodes() {
        super.loadLayerNodes();
        for (int li = 0, lc = this.layerCount; li < lc; li++) {
            Layer layer = this.layers[li];
            Frame[] frames = layer.children;
            for (int fi = 0, fc = layer.childCount; fi < fc; fi++) {
                if (frames[fi] != null) {
                    int ri = frames[fi].frameIndex;
                    if (this.getNode(ri) == null) {
                        this.ensureNode(ri);
                    }
                }
            }
        }
    }

    /**
     * Marks drawing over and flushes lines, then presents with swapBuffers and waits for GL,
     * unless the game loop is paused or flags bit 1 is set.
     */
    @Override
    public void endFrame(int flags) {
        this.drawing = false;
        this.lineBatch.flush();
        if (!GameLoop.getCurrent().isPaused() && (flags & 1) == 0) {
            this.eglOps.swapBuffers(this.display, this.eglSurface);
            this.eglOps.waitGL();
        }
        super.endFrame(flags);
    }

    /**
     * Only nodes with flag bit 1 are released; loadLayerNodes and setAttribute recreate them on
     * demand.
     */
    @Override
    public void clearLayers() {
        int count = this.nodes.length;
        for (int i = 0; i < count; ++i) {
            if ((this.nodeFlags[i] & 1) == 0) continue;
            this.releaseNode(i);
        }
        super.clearLayers();
    }

    /**
     * Clears colour only, with the alpha byte ignored and 1.0 used, so 0xFF000000 and 0x00000000
     * both give opaque black.
     */
    @Override
    protected void clearScreen(int color) {
        this.gl.clearColor((float) ((color & 0xFF0000) >> 16) * 0.003921569f, (float) ((color & 65280) >> 8) * 0.003921569f, (float) (color & 255) * 0.003921569f, 1.f);
        this.gl.clear(16384);
    }

    /**
     * Null when the id was never loaded or has been deleted.
     */
    protected RenderSettings getTextureSlot(int textureId) {
        return (RenderSettings) this.textureCache.get(textureId);
    }

    public BufferFactory getBufferFactory() {
        return this.bufferFactory;
    }

    /**
     * chan is the pair index setupLight returned; a negative value, such as the -1 of a failed
     * setup, is ignored.
     */
    @Override
    public void releaseLight(int chan) {
        if (chan < 0) {
            return;
        }
        this.clearSlot(this.lightSlots, chan);
        this.gl.disable(16384 + chan);
    }
}
