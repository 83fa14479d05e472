/*
 * Simulates up to 256 particles in fixed point, where 1024 stands for 1.0. Particle types are rows
 * of 27 ints in an emitter table loaded from ResourceStore. emit fills slots for one type, and
 * when no slot is free it reuses the slot nearest expiry. advance moves each live particle by the
 * difference between its current and previous positions, lets particles whose life reached 0 spawn
 * follow-on types, and then emits trail particles. rewind and nextParticle walk the live slots and
 * return one interpolated position, level and colour per call in a shared array.
 */
package scene;

import engine.ResourceStore;
import engine.Vec3;
import render3d.math.FixedMath;

// 256 slots of 21 ints each; slot + 10 holds the remaining life, negative when the slot is free
public class ParticleSystem implements ParticleSource {
    /**
     * Number of slots that moved during the last advance; reset at its start.
     */
    public int activeCount;
    /**
     * Slot index from which nextParticle resumes scanning; only rewind moves it back to 0.
     */
    int readCursor;
    /**
     * findFreeSlot starts its scan here and leaves it on the slot it returns, so the next search
     * begins from the most recent pick.
     */
    private int nextSlot;
    /**
     * Subtracted from every life on each advance. nextParticle also uses it as the 1024-based weight
     * between previous and current position.
     */
    private int lifeStep = 1024;
    /**
     * Seven ints per particle: frame, level, x, y, z, colour, and a constant 1.
     */
    int[] mixOutput = new int[7];
    /**
     * Slot fields: 0-2 position and 3-5 previous position, whose difference is the velocity; 6-7
     * start and end color; 8 voice type; 9 drag in 1024ths; 11-12 start and end level; 13 added to
     * y each step; 14-15 trail type and life threshold; 16-18 wave index (-1 for none), phase and
     * row; 19-20 frame and frame-chain resource.
     */
    int[] slots = new int[5376];
    /**
     * Loaded from dataId and only handed out by getChunkTable; nothing here reads it.
     */
    int[] chunkTable;
    /**
     * Rows of 27 ints per type. Entries 0-1 are frame and frame chain, 2 the y step, 3 the initial
     * life, 4 the count, 5-6 the levels, 7-9 the start colour choices, 10 the end colour, 11 the
     * wave, 12 the phase range, 13 the alpha scaling flag, 14-15 the death spawns, 16-17 the
     * trail, 18-21 the drag and speed ranges, 22-25 the direction and jitter, and 26 the mode.
     */
    int[] emitterTable;
    /**
     * Per type, the wave resource's ints, width and row count. These stay null and 0 for a type
     * whose cell 11 is negative.
     */
    int[][] waveData;
    int[] waveLen;
    int[] waveRows;

    public ParticleSystem(int dataId, int scriptId) {
        this.emitterTable = ResourceStore.getInts(scriptId);
        this.chunkTable = ResourceStore.getInts(dataId);
        int count = ResourceStore.getBaseHeight(scriptId);
        this.waveData = new int[count][];
        this.waveLen = new int[count];
        this.waveRows = new int[count];
        // One row per type. Cell 11 of row i names the wave resource that is loaded for that type.
        for (int i = 0; i < count; i++) {
            int j = ResourceStore.getCell(scriptId, i, 11);
            if (j >= 0) {
                this.waveLen[i] = ResourceStore.getBaseWidth(j);
                this.waveRows[i] = ResourceStore.getBaseHeight(j);
                this.waveData[i] = ResourceStore.getInts(j);
            }
        }
        // New int arrays are all zero, and a life of 0 counts as live. Without clear, the first
        // advance would treat every slot as dying and spawn from type 0.
        clear();
    }

    /**
     * Round-robin scan from nextSlot. It returns the first free slot, otherwise the slot with the
     * least life left, so a full system overwrites the particle closest to expiring.
     */
    private int findFreeSlot() {
        // Example: with nextSlot 3 and slot 5 the first free one, slots 3 and 4 are checked and 5
        // is returned. If all slots are live, the loop makes a full lap back to the starting slot
        // and returns the slot with the lowest life; on a tie it keeps the first one found,
        // because the comparison is strict.
        int[] tbl = this.slots;
        int i = this.nextSlot * 21;
        int j = Integer.MAX_VALUE;
        int k = -1;
        int l = 0;
        while (l < 256) {
            int i1 = tbl[i + 10];
            if (i1 < 0) {
                k = this.nextSlot;
                break;
            }
            if (i1 < j) {
                k = this.nextSlot;
                j = i1;
            }
            this.nextSlot += 1;
            i += 21;
            if (this.nextSlot >= 256) {
                this.nextSlot = 0;
                i = 0;
            }
            l++;
        }
        return k;
    }

    public int getSlotCount() {
        return 256;
    }

    @Override
    public void setLifeStep(int step) {
        this.lifeStep = step;
    }

    public void emit(int voiceIndex, int x, int y, int z, int sx, int sy, int sz) {
        // voiceIndex becomes the row offset from here on, and voiceIndex / 27 recovers the type
        // number.
        voiceIndex *= 27;
        int count = this.emitterTable[voiceIndex + 4];
        int mode = this.emitterTable[voiceIndex + 26];
        int[] pitchData = this.slots;
        int[] tbl = this.emitterTable;
        int step;
        switch (mode) {
            case 1:
            case 2:
            case 3:
                // Angle step between ring voices, e.g. 8 voices give 128. count must be non-zero
                // for modes 1-3, and a negative count reverses the ring because abs is taken
                // afterwards.
                step = 1024 / count;
                break;
            default:
                step = 0;
                break;
        }
        // Emits as many particles as the absolute value of entry 4. Each one calls findFreeSlot
        // again, so a large burst into a full system can evict particles from earlier in the same
        // burst.
        count = Math.abs(count);
        for (int i = 0; i < count; i++) {
            int j = findFreeSlot() * 21;
            // The slot stores its type, which advance and nextParticle use to find the row again.
            pitchData[j + 8] = voiceIndex / 27;
            pitchData[j + 19] = tbl[voiceIndex + 0];
            pitchData[j + 20] = tbl[voiceIndex + 1];
            // The slot's life starts at entry 3, the same value nextParticle later divides by when
            // it computes the level.
            pitchData[j + 10] = tbl[voiceIndex + 3];
            pitchData[j + 11] = tbl[voiceIndex + 5];
            pitchData[j + 12] = tbl[voiceIndex + 6];
            // The start colour is taken from the row at 7 plus an offset from
            // FixedMath.randomInRange(0, 3).
            pitchData[j + 6] = tbl[voiceIndex + 7 + FixedMath.randomInRange(0, 3)];
            pitchData[j + 7] = tbl[voiceIndex + 10];
            pitchData[j + 13] = tbl[voiceIndex + 2];
            pitchData[j + 14] = tbl[voiceIndex + 16];
            pitchData[j + 15] = tbl[voiceIndex + 17];
            // Uses the wave loaded for this same voice type; the constructor loads it under the
            // same entry-11 test.
            pitchData[j + 16] = tbl[voiceIndex + 11] >= 0 ? voiceIndex / 27 : -1;
            if (pitchData[j + 16] >= 0) {
                // The phase is random up to entry 12 and the row is random within the wave's rows,
                // so particles of one type read different parts of the wave.
                pitchData[j + 17] = FixedMath.randomInRange(0, tbl[voiceIndex + 12]);
                pitchData[j + 18] = FixedMath.randomInRange(0, this.waveRows[pitchData[j + 16]]);
            }
            int minDrag = tbl[voiceIndex + 18];
            int maxDrag = tbl[voiceIndex + 19];
            int minSpeed = tbl[voiceIndex + 20];
            int maxSpeed = tbl[voiceIndex + 21];
            // Drag and speed are drawn separately for each particle from the type's ranges.
            int drag = FixedMath.randomInRange(minDrag, maxDrag);
            int speed = FixedMath.randomInRange(minSpeed, maxSpeed);
            pitchData[j + 9] = drag;
            pitchData[j + 0] = x;
            pitchData[j + 1] = y;
            pitchData[j + 2] = z;
            // Setting the previous position one shift behind makes the shift the starting
            // velocity. The direction terms below add speed*dir>>10 to that velocity.
            pitchData[j + 3] = x - sx;
            pitchData[j + 4] = y - sy;
            pitchData[j + 5] = z - sz;
            // Mode 0 uses the fixed direction in entries 22-24 plus jitter, and an all-zero
            // direction keeps only the shift. Modes 1-3 place voices on a ring in the XY, XZ or YZ
            // plane.
            if (mode == 0) {
                sx = tbl[voiceIndex + 22];
                sy = tbl[voiceIndex + 23];
                sz = tbl[voiceIndex + 24];
                if (sx != 0 || sy != 0 || sz != 0) {
                    int jitter = tbl[voiceIndex + 25];
                    if (jitter != 0) {
                        sx += FixedMath.randomInRange(-jitter, jitter);
                        sy += FixedMath.randomInRange(-jitter, jitter);
                        sz += FixedMath.randomInRange(-jitter, jitter);
                    }
                    // Example: speed 2048 and direction x 512 subtract 2048*512 >> 10 = 1024 from
                    // the previous x, which adds 1024 to the x velocity.
                    pitchData[j + 3] -= speed * sx >> 10;
                    pitchData[j + 4] -= speed * sy >> 10;
                    pitchData[j + 5] -= speed * sz >> 10;
                }
            } else {
                switch (mode) {
                    case 1:
                        // Particle i sits at angle i * step, so the count particles spread evenly
                        // around the ring.
                        sx = FixedMath.cosLookup(i * step);
                        sy = FixedMath.sinLookup(i * step);
                        sz = 0;
                        break;
                    case 2:
                        sx = FixedMath.cosLookup(i * step);
                        sz = FixedMath.sinLookup(i * step);
                        sy = 0;
                        break;
                    case 3:
                        sy = FixedMath.cosLookup(i * step);
                        sz = FixedMath.sinLookup(i * step);
                        sx = 0;
                        break;
                    default:
                        sz = 0;
                        sy = 0;
                        sx = 0;
                        break;
                }
                pitchData[j + 3] -= speed * sx >> 10;
                pitchData[j + 4] -= speed * sy >> 10;
                pitchData[j + 5] -= speed * sz >> 10;
            }
        }
    }

    @Override
    public void spawn(int voiceIndex, Vec3 pos) {
        // A zero shift means the starting velocity comes only from the type's direction terms.
        playWithTransform(voiceIndex, pos, Vec3.ZERO);
    }

    public void playWithTransform(int i, Vec3 pos, Vec3 shift) {
        // The shift becomes the starting velocity, because emit sets the previous position that
        // far behind the current one.
        emit(i, pos.x, pos.y, pos.z, shift.x, shift.y, shift.z);
    }

    @Override
    public void clear() {
        // Only the life fields are marked free. The other fields keep stale values until emit
        // overwrites all of them.
        int[] tbl = this.slots;
        int i = 10;
        for (int j = 0; j < 256; j++) {
            tbl[i] = -1;
            i += 21;
        }
    }

    @Override
    public void advance() {
        this.activeCount = 0;
        int[] tbl = this.slots;
        int j = 0;
        for (int k = 0; k < 256; k++) {
            int i = tbl[j + 10];
            if (i >= 0) {
                // The life is reduced before the test, but the test uses the old value. With
                // initial life 2048 and step 1024, the particle moves on steps 1 and 2, leaving a
                // life of 0. On step 3 it takes the death branch and ends at -1024, which makes
                // the slot free.
                tbl[j + 10] = i - this.lifeStep;
                // Only a life of exactly 0 takes the death branch. A life that jumps from positive
                // to negative frees the slot without spawning.
                if (i > 0) {
                    int vx = tbl[j + 0];
                    int vy = tbl[j + 1];
                    int vz = tbl[j + 2];
                    // The velocity is the distance between the current and previous positions.
                    int dx = vx - tbl[j + 3];
                    int dy = vy - tbl[j + 4];
                    int dz = vz - tbl[j + 5];
                    int factor = tbl[j + 9];
                    // Velocity is scaled by drag in 1024ths, so 512 halves it each step; 1024
                    // skips the multiply.
                    if (factor != 1024) {
                        dx = dx * factor >> 10;
                        dy = dy * factor >> 10;
                        dz = dz * factor >> 10;
                    }
                    int windSpeed = tbl[j + 13];
                    // The current position becomes the previous one before the velocity is added,
                    // keeping the two one step apart.
                    tbl[j + 3] = vx;
                    tbl[j + 4] = vy;
                    tbl[j + 5] = vz;
                    tbl[j + 0] += dx;
                    // The y step is added only to the current y, so it also feeds next step's dy.
                    // It therefore builds up like a constant acceleration, reduced by drag.
                    tbl[j + 1] += windSpeed + dy;
                    tbl[j + 2] += dz;
                    int oldFrame = tbl[j + 19];
                    int waveId = tbl[j + 20];
                    if (waveId >= 0) {
                        int frames = ResourceStore.getBaseHeight(waveId);
                        // The next frame is read from resource 20 at (current + 1) modulo its
                        // height.
                        tbl[j + 19] = ResourceStore.getValue(waveId, (oldFrame + 1) % frames);
                    }
                    this.activeCount += 1;
                } else {
                    // A slot whose life was exactly 0 is used here for the last time; the
                    // decrement above has already freed it.
                    int voiceIndex = tbl[j + 8];
                    // Read once for both spawns: the first may take this freed slot over.
                    int x = tbl[j + 0];
                    int y = tbl[j + 1];
                    int z = tbl[j + 2];
                    int sx = x - tbl[j + 3];
                    int sy = y - tbl[j + 4];
                    int sz = z - tbl[j + 5];
                    // Entries 14 and 15 of the dead particle's row name up to two types to emit,
                    // where a negative value means none. They start at its position with its
                    // velocity as their shift.
                    int spawnA = this.emitterTable[voiceIndex * 27 + 14];
                    if (spawnA >= 0) {
                        emit(spawnA, x, y, z, sx, sy, sz);
                    }
                    int spawnB = this.emitterTable[voiceIndex * 27 + 15];
                    if (spawnB >= 0) {
                        emit(spawnB, x, y, z, sx, sy, sz);
                    }
                }
            }
            j += 21;
        }
        // Trails are skipped when all 256 slots moved this step. Otherwise each voice with a trail
        // type emits one voice per step while its life exceeds field 15.
        if (this.activeCount < 256) {
            int[] tbl2 = this.slots;
            int i = 0;
            int k = 0;
            while (i < 256) {
                int id = tbl2[k + 10];
                if (id > 0) {
                    int id2 = tbl2[k + 14];
                    // Each trail particle is emitted with the parent's velocity as its shift.
                    // Particles emitted earlier in this same advance also qualify if they meet the
                    // tests.
                    if (id2 >= 0 && id > tbl2[k + 15]) {
                        int px = tbl2[k + 0];
                        int py = tbl2[k + 1];
                        int pz = tbl2[k + 2];
                        emit(id2, px, py, pz, px - tbl2[k + 3], py - tbl2[k + 4], pz - tbl2[k + 5]);
                    }
                }
                i++;
                k += 21;
            }
        }
    }

    @Override
    public void rewind() {
        this.readCursor = 0;
    }

    @Override
    public int[] nextParticle() {
        int[] tbl = this.slots;
        int count = getSlotCount();
        int offset = this.readCursor * 21;
        int id = 0;
        for (; this.readCursor < count; offset += 21, this.readCursor += 1) {
            id = tbl[offset + 10];
            if (id > 0) {
                break;
            }
        }
        // Once no live slot is left, readCursor stays at the slot count, so every further call
        // returns null until rewind.
        if (this.readCursor >= getSlotCount()) {
            return null;
        } else {
            offset = this.readCursor * 21;
            // The life step is added back because advance has already subtracted it, so a particle
            // read right after its first step shows its full starting life.
            int timeInFade = id - 1024 + this.lifeStep;
            // This is entry 3 of the particle's type row, its initial life.
            int trackKind = this.emitterTable[tbl[offset + 8] * 27 + 3];
            int sampleId = tbl[offset + 19];
            int r1 = tbl[offset + 11];
            int r2 = tbl[offset + 12];
            int c1 = tbl[offset + 6];
            int c2 = tbl[offset + 7];
            int waveId = tbl[offset + 16];
            // Level falls from 1024 at spawn to 0 at death, over the type's initial life. For
            // example, with initial 4096, remaining 1024 and lifeStep 1024: level 256, mix 768,
            // and levels 100 and 20 give (25600+15360)>>10 = 40.
            int level = (timeInFade << 10) / trackKind;
            int mix = 1024 - level;
            // Entry 11 is weighted by level and entry 12 by mix, so the result moves from the
            // first value at spawn to the second at death.
            int trackLevel = (r1 * level + r2 * mix) >> 10;
            int trackColor;
            if (waveId >= 0) {
                int width = this.waveLen[waveId];
                int slot1 = tbl[offset + 17];
                int baseIdx = tbl[offset + 18] * width;
                // & binds looser than + and -, so this is (phase + mix) & 1023 scaled to the row
                // width. For example, 1300 with width 64 gives 276*64>>10 = 17.
                id = ((slot1 + mix & 1024 - 1) * width) >> 10;
                int idx = baseIdx + id;
                trackColor = this.waveData[waveId][idx];
            } else {
                trackColor = c1;
            }
            // When the two colors differ, the per-channel blend from c1 to c2 replaces any wave
            // color.
            if (c2 != c1) {
                int cA = (((c1 >> 24) & 255) * level + ((c2 >> 24) & 255) * mix) >> 10;
                int cR = (((c1 >> 16) & 255) * level + ((c2 >> 16) & 255) * mix) >> 10;
                int cG = (((c1 >> 8) & 255) * level + ((c2 >> 8) & 255) * mix) >> 10;
                int cB = ((c1 & 255) * level + (c2 & 255) * mix) >> 10;
                // When entry 13 of the type row is non-zero, red, green and blue are scaled by
                // alpha / 256; for example, red 200 with alpha 128 becomes 100.
                id = this.emitterTable[tbl[offset + 8] * 27 + 13];
                if (id != 0) {
                    cR = cR * cA >> 8;
                    cG = cG * cA >> 8;
                    cB = cB * cA >> 8;
                }
                // The channels are packed back as ARGB, the same layout the colour entries are
                // read in.
                trackColor = (cB & 255) | ((cR & 255) << 16) | ((cG & 255) << 8) | ((cA & 255) << 24);
            }
            // Long arithmetic keeps coordinate * 1024 within range. The output is (prev*(1024-m) +
            // cur*m) >> 10, so m = 512 gives the midpoint.
            long dx = tbl[offset + 0] * (long) this.lifeStep;
            long dy = tbl[offset + 1] * (long) this.lifeStep;
            long dz = tbl[offset + 2] * (long) this.lifeStep;
            int pz = tbl[offset + 5];
            int py = tbl[offset + 4];
            int px = tbl[offset + 3];
            // This is the weight of the previous position; the current position is weighted by
            // lifeStep.
            long scaleInv = 1024 - this.lifeStep;
            // Every call returns this same array, so read it before the next call.
            this.mixOutput[0] = sampleId;
            this.mixOutput[1] = trackLevel;
            this.mixOutput[2] = (int) ((px * scaleInv + dx) >> 10);
            this.mixOutput[3] = (int) ((py * scaleInv + dy) >> 10);
            this.mixOutput[4] = (int) ((pz * scaleInv + dz) >> 10);
            this.mixOutput[5] = trackColor;
            // Always 1 for a returned particle.
            this.mixOutput[6] = 1;
            // Moving past the returned slot lets the next call continue the scan from the
            // following slot.
            this.readCursor += 1;
            return this.mixOutput;
        }
    }

    @Override
    public int[] getChunkTable() {
        // Returns the stored array itself, so a caller's changes are seen here.
        return this.chunkTable;
    }
}
