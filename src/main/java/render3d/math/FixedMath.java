/*
 * Integer and fixed-point helpers with static state shared by every caller. The sine table is
 * loaded from the resource store on first use and covers one quarter wave. sinLookup and cosLookup
 * map 1024 steps per turn onto that quarter by symmetry. A Park-Miller generator keeps its state
 * in randomState, and reset puts that state back and drops the tables so they reload. The file
 * also has per-channel ARGB colour arithmetic, bit tricks and integer square roots scaled by 32 or
 * 256.
 */
package render3d.math;

import engine.ResourceStore;
import engine.Point;

public class FixedMath {
    private static short[] sineTable;
    private static short[] secondaryTable;
    private static long seed = 815L;
    private static long randomState = 6077L;

    public static final int clamp(int v, int min, int max) {
        if (v < min) return min;
        if (v > max) return max;
        return v;
    }

    /**
     * When max is not above min the range becomes one value wide; for example randomInRange(5, 5)
     * sets max to 6 and returns 0 + 5.
     */
    public static final int randomInRange(int min, int max) {
        if (max <= min) max = min + 1;
        return randomBelow(max - min) + min;
    }

    /**
     * Each byte is added on its own and saturates at 255 instead of carrying into the next
     * channel; for example red 200 plus red 100 gives 255.
     */
    public static final int addColors(int c1, int c2) {
        int a = clamp(((c1 >> 24) & 0xFF) + ((c2 >> 24) & 0xFF), 0, 255);
        int r = clamp(((c1 >> 16) & 0xFF) + ((c2 >> 16) & 0xFF), 0, 255);
        int g = clamp(((c1 >> 8) & 0xFF) + ((c2 >> 8) & 0xFF), 0, 255);
        int b = clamp((c1 & 0xFF) + (c2 & 0xFF), 0, 255);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

// Linear blend of each ARGB channel; t is shifted down by 2 to a 0-255 weight
public static final int blendColors(int c1, int c2, int t) {
    // With t = 512, ti is 128, so a red of 0 moving toward 200 becomes 0 + (200 * 128 >> 8) = 100,
    // half way.
    int ti = t >> 2;
    int a = (c1 >> 24) & 0xFF;
    int r = (c1 >> 16) & 0xFF;
    int g = (c1 >> 8) & 0xFF;
    int b = c1 & 0xFF;
    a += (((c2 >> 24) & 0xFF) - a) * ti >> 8;
    r += (((c2 >> 16) & 0xFF) - r) * ti >> 8;
    g += (((c2 >> 8) & 0xFF) - g) * ti >> 8;
    b += ((c2 & 0xFF) - b) * ti >> 8;
    return (a << 24) | (r << 16) | (g << 8) | b;
}

    /**
     * Cosine goes to x and sine to y, in the sine table's units.
     */
    public static final void sinCos(int angle, Point out) {
        out.x = cosLookup(angle);
        out.y = sinLookup(angle);
    }

    public static final int randomBelow(int bound) {
        // The state stays within 0..2^31-1, so the result lies in 0..bound-1 for a positive bound;
        // a zero bound throws ArithmeticException.
        return nextRandom() % bound;
    }

    // Park-Miller step: x * 16807 mod (2^31 - 1)
    private static final long nextSeed(long x) {
        // The top half times 16807 is split so that its bits at or above 2^31 (hi >> 15) are added
        // back at the bottom, since 2^31 equals 1 modulo 2^31 - 1.
        long hi = (x >> 16) * 16807L;
        long v = (0xFFFFL & x) * 16807L + ((0x7FFFL & hi) << 16) + (hi >> 15);
        if (v > 0x7FFFFFFFL) {
            v -= 0x7FFFFFFFL;
        }
        return v;
    }

    public static final int nextRandom() {
        // One state is shared by all callers, so every call moves the sequence on for everyone
        // until reset restores it.
        randomState = nextSeed(randomState);
        return (int) randomState;
    }

    public static final int cosLookup(int angle) {
        // A quarter turn is 256 steps, so cosine is sine read 256 steps ahead.
        return sinLookup(angle + 256);
    }

    public static final int lowBitMask(int bits) {
        // For example bits = 4 gives -1 >>> 28 = 0xF, and bits = 32 gives all ones; 0 or less
        // gives 0.
        return (bits > 0) ? (-1 >>> (32 - bits)) : 0;
    }

    public static final int lowestSetBit(long bits) {
        // Scans upward and returns the first set bit's index, so 12 gives 2 and 0 gives -1.
        for (int i = 0; i < 64; i++) {
            if ((bits & (1L << i)) != 0) {
                return i;
            }
        }
        return -1;
    }

    public static final int nextPowerOfTwo(int n) {
        // Subtracting one first keeps exact powers unchanged: 16 becomes 15, spreads to 15 and
        // returns 16. 17 becomes 16, spreads to 31 and returns 32. An input of 0 returns 0.
        n = n - 1;
        n = n | n >> 0x10;
        n = n | n >> 8;
        n = n | n >> 4;
        n = n | n >> 2;
        n = n | n >> 1;
        return n + 1;
    }

    public static void reset() {
        seed = 815L;
        // Dropping the tables makes the next lookup load them again.
        sineTable = null;
        secondaryTable = null;
        randomState = 6077L;
    }

    public static final long sqrtScaled(long v) {
        // Inputs from 0xFF01 to 0x100FF snap to 0x10000. Other inputs get sqrtFixed's root times
        // 32 shifted by 3 more, so the root is scaled by 256; sqrt(0x10000) is 256, times 256 is
        // 0x10000.
        if (v >= 0xFF01L && v < 0x10100L) {
            return 0x10000L;
        }
        return sqrtFixed(v) << 3;
    }
    
    // Bitwise integer square root, shifted left by 5
    public static final long sqrtFixed(long v) {
        // Values at or above Integer.MAX_VALUE use this 64-bit loop starting from bit 62; smaller
        // ones use the int version.
        if (v >= 2147483647L) {
            long bit = 1L << 62;
            long result = 0L;
            do {
                // Digit-by-digit root: each round tries the next bit pair against the remainder,
                // and the root is halved so it ends as the integer square root.
                long candidate = result + bit;
                result >>= 1;
                if (candidate <= v) {
                    v -= candidate;
                    result += bit;
                }
                bit >>= 2;
            } while (bit != 0L);
            // A remainder above the root means v exceeds root^2 + root, so the result is rounded
            // up to the nearer integer.
            if (result < v) {
                ++result;
            }
            return result << 5;
        }
        return sqrtFixedInt((int) v);
    }

    public static final int sqrtFixedInt(int v) {
        // Inputs 993 to 1056 return exactly 1024, which is 32 (the root of 1024) times 32.
        if (v >= 993 && v < 1057) {
            return 1024;
        }
        // Starts at 2^30, the highest even power of two in an int. A negative input never passes
        // the candidate test and returns 0.
        int bit = 0x40000000;
        int result = 0;
        do {
            int candidate = result + bit;
            result >>= 1;
            if (candidate <= v) {
                v -= candidate;
                result += bit;
            }
            bit >>= 2;
        } while (bit != 0);
        if (result < v) {
            ++result;
        }
        return result << 5;
    }

    // 1024 angle steps per turn; the table holds one quarter wave
    public static final int sinLookup(int angle) {
        // Masking wraps any angle, negative ones included, into 0..1023; -1 becomes 1023.
        angle &= 0x3FF;
        if (sineTable == null) {
            // The code indexes entries 0 to 256 of this table, so it needs at least 257 of them.
            sineTable = ResourceStore.getShorts(580);
        }
        short[] table = sineTable;
        // Each quarter reads the table directly, mirrored, negated or negated mirrored; angle 300
        // reads table[212] and angle 800 reads -table[224].
        if (angle <= 256) {
            return table[angle];
        }
        if (angle <= 512) {
            return table[512 - angle];
        }
        return (angle <= 768) ? -table[angle - 512] : -table[1024 - angle];
    }
}
