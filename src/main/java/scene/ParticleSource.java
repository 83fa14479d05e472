/*
 * Declares a particle cycle: set the life step, spawn at positions, advance each step, then rewind
 * and read particles one by one.
 */
package scene;

import engine.Vec3;

public interface ParticleSource {
    void setLifeStep(int step);
    void spawn(int emitter, Vec3 position);
    void clear();
    void advance();
    void rewind();
    /**
     * Returns null once no live particle is left; rewind starts a new pass.
     */
    int[] nextParticle();
    int[] getChunkTable();
}
