/*
 * Abstract playback channel bound to one row of a resource table by setSource, which reads the
 * file index, flags and loop bit and asks the subclass to load the file. Loudness is the row's
 * base volume times a gain percentage, multiplied by a fade level from 0 to 1024. start sets the
 * fade up, tickFade moves it each call and fadeOut reverses it. The row columns are read through
 * groupId and index, so setSource must come before play, setGain or fadeOut. Subclasses supply
 * release, loading, starting, pausing, position and the backend volume.
 */
package sound.android;

import engine.ResourceStore;
import engine.GameLoop;
import render3d.math.FixedMath;

public abstract class SoundChannel {
    protected boolean disabled;
    protected boolean pendingStart;
    protected boolean looping;
    protected int groupId;
    protected int index = -1;
    protected int fileIndex = -1;
    protected int volume;
    /**
     * Change to fadeVolume per tick: positive fades in, negative fades out, zero holds.
     */
    protected int fadeStep;
    protected int fadeVolume;
    protected int loopOffset;
    protected int flags;
    protected long startTime;
    /**
     * -1 makes the next updateVolume push the level to the backend.
     */
    protected int lastVolume = -1;

    SoundChannel() {
    }

    private void updateVolume() {
        if (isPlaying()) {
            // The level sent equals getScaledVolume, and setVolumeLevel is called only when it
            // differs from the last level pushed.
            final int effectiveVolume = (getScaledVolume() * 100) / 100;
            if (effectiveVolume != lastVolume) {
                setVolumeLevel(effectiveVolume);
                lastVolume = effectiveVolume;
            }
        }
    }

    private void computeFade() {
        // Runs only when fully faded out or fading out. Column 1 gives the fade-in length; 8 gives
        // fadeStep 128, which reaches 1024 from 0 in 8 ticks. A length of 0 or 1 sets full level
        // at once.
        if (fadeVolume == 0 || fadeStep < 0) {
            int fadeDuration = ResourceStore.getCell(groupId, index, 1);
            if (fadeDuration > 1) {
                fadeStep = 1024 / fadeDuration;
            } else {
                fadeVolume = 1024;
                fadeStep = 0;
            }
        }
    }

    protected abstract void release();

    void start(int position, boolean looping) {
        // Stops first so an earlier stream ends before the new one. lastVolume is reset afterwards
        // so the level is pushed even if unchanged.
        stop();
        computeFade();
        startAt(position, looping);
        startTime = GameLoop.getCurrent().currentTimeMillis();
        lastVolume = -1;
        updateVolume();
    }

    protected abstract void startAt(long position, boolean looping);


    void setSource(Sound sound, int groupId, int index) {
        int fileIndex = ResourceStore.getCell(groupId, index, 0);
        // Stop and release run even when the new file index is negative, leaving the channel with
        // nothing loaded.
        stop();
        release();
        this.fileIndex = fileIndex;

        if (fileIndex >= 0) {
            this.groupId = groupId;
            this.index = index;
            this.flags = ResourceStore.getCell(groupId, index, 6);
            this.loopOffset = ResourceStore.getCell(groupId, index, 5);
            // Bit value 2 of column 6 marks the row as looping.
            this.looping = (this.flags & 2) != 0;
            loadFile(ResourceStore.getCell(groupId, index, 0));
        }
    }

    protected abstract boolean loadFile(int fileIndex);

    protected abstract long getPosition();

    protected abstract void setVolumeLevel(int percent);

    protected abstract void pause();

    void setGain(int gain) {
        int baseVolume = ResourceStore.getCell(groupId, index, 4);
        // Column 4 times gain percent; base 80 with gain 50 gives 40, clamped to 0..100.
        volume = FixedMath.clamp((baseVolume * gain) / 100, 0, 100);
        updateVolume();
    }

    void play(int position) {
        if (!disabled) {
            if (this.pendingStart) {
                try {
                    if (fadeStep <= 0) {
                        computeFade();
                    }

                    this.pendingStart = false;
                    start(position, this.looping);
                } catch (Exception e) {
                }
            } else {
                // A channel already playing is not restarted; only its fade-in is recomputed.
                if (isPlaying()) {
                    computeFade();
                } else {
                    start(position, this.looping);
                }
            }
        }
    }

    protected abstract boolean isPlaying();

    protected int getScaledVolume() {
        // Volume 80 at fadeVolume 512 gives 40.
        return (volume * fadeVolume) >> 10;
    }

    void fadeOut(int duration) {
        // Does nothing while already fading out. Column 2 duration 4 gives fadeStep -256, reaching
        // 0 from full in 4 ticks; a zero duration stops at once, or pauses when a start is
        // pending.
        if (fadeStep >= 0) {
            if (duration < 0) {
                duration = ResourceStore.getCell(groupId, index, 2);
            }

            if (duration > 0) {
                fadeStep = -(1024 / duration);
            } else {
                if (pendingStart) {
                    pause();
                } else {
                    stop();
                }
            }
        }
    }

    void stop() {
        pause();
        this.pendingStart = false;
    }

    void cancelPending() {
        this.pendingStart = false;
    }

    /**
     * Advance the fade by one step while playing.
     * Handles fade-in (fadeStep > 0) and fade-out (fadeStep < 0) by adding fadeStep to the volume.
     * Stops or pauses playback once the volume has faded to zero.
     */
    void tickFade() {
        if (isPlaying() && fadeStep != 0) {
            fadeVolume = FixedMath.clamp(fadeVolume + fadeStep, 0, 1024);

            // Clamping ends the fade exactly at 0 or 1024; for example 900 + 256 becomes 1024.
            // Reaching either end zeroes fadeStep so later ticks change nothing.
            if (fadeVolume <= 0 || fadeVolume >= 1024) {
                fadeStep = 0;
                if (fadeVolume <= 0) {
                    if (pendingStart) {
                        pause();
                    } else {
                        stop();
                    }
                }
            }

            updateVolume();
        }
    }
}
