package scene;

import engine.Vec3;

public interface SampleSource {
    void setGain(int gain);
    void playVoice(int voiceIndex, Vec3 position);
    void resetVoices();
    void advance();
    void rewind();
    /**
     * Returns null once no live voice is left; rewind starts a new pass.
     */
    int[] nextBlock();
    int[] getOutputBuffer();
}
