/*
 * Plays one loaded sample through the shared SoundPool and keeps the stream id returned by play.
 * SoundPool reports no playback state, so isPlaying uses the active flag for looping streams and
 * otherwise compares time since startAt with a duration estimated from the file size. release
 * unloads the sample, and pause stops the stream, so a later start replays it from the beginning.
 */
package sound.android;

import android.media.SoundPool;

import app.util.StorageUtils;
import engine.ResourceStore;

import java.io.File;
import java.io.FileInputStream;

/**
 * SoundPoolChannel - SoundChannel backed by a shared Android SoundPool.
 * Skips a 6-byte header at the start of each sound file.
 */
public class SoundPoolChannel extends SoundChannel {
    /**
     * Set only for a looping stream whose play call returned an id above 0; stopStream acts only
     * while it is set.
     */
    private boolean active;
    private int soundPoolId = -1;
    /**
     * 0 means no stream, which is also what SoundPool.play returns on failure.
     */
    private int streamId;
    private int durationMs;
    private long startedAt;

    private SoundPool soundPool;

    protected SoundPoolChannel(SoundPool soundPool) {
        this.soundPool = soundPool;
    }

    @Override
    protected void release() {
        if (soundPoolId >= 0) {
            soundPool.unload(soundPoolId);
            soundPoolId = -1;
            active = false;
            streamId = 0;
        }
    }

    @Override
    protected boolean isPlaying() {
        // A one-shot sound counts as playing until durationMs has passed since startAt. With
        // startedAt still 0 the elapsed time is far beyond any duration.
        return active || (System.currentTimeMillis() - startedAt < durationMs);
    }

    @Override
    protected void setVolumeLevel(int percent) {
        float volume = Math.min(0.99f, percent / 100.0f);
        soundPool.setVolume(streamId, volume, volume);
    }

    @Override
    protected void startAt(long position, boolean looping) {
        // The level is getScaledVolume / 100 capped at 0.99. Loop -1 repeats until stopped and 0
        // plays once, at priority 1 and normal rate; position is not used.
        float volume = Math.min(0.99f, (getScaledVolume() * 100) / 100.0f / 100.0f);
        streamId = soundPool.play(soundPoolId, volume, volume, 1, looping ? -1 : 0, 1.0f);
        active = looping && streamId > 0;
        startedAt = System.currentTimeMillis();
    }

    @Override
    protected boolean loadFile(int fileIndex) {
        String path = ResourceStore.binPath(fileIndex);
        File file = new File(StorageUtils.getExternalDir(), path);

        try {
            FileInputStream fileStream = new FileInputStream(file);
            
            // Rough play time in ms estimated from the file size at 96 kbit/s, never below 750
            this.durationMs = (int)((file.length() * 8000L) / 96000);
            // A 12000-byte file gives 1000 ms, and a 6000-byte one gives 500, raised to 750.
            this.durationMs = Math.max(750, this.durationMs);
            
            // Load with 6-byte offset/length to skip custom header
            soundPoolId = soundPool.load(fileStream.getFD(), 6, file.length() - 6, 1);
            fileStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // soundPoolId stays at its previous value, -1 after release, when loading throws, so the
        // result then reports failure.
        return soundPoolId >= 0;
    }

    @Override
    protected long getPosition() {
        // SoundPool doesn't expose position tracking
        return 0;
    }

    @Override
    protected void pause() {
        stopStream();
    }

    protected void stopStream() {
        // Only a looping stream is stopped; a one-shot stream keeps sounding and isPlaying stays
        // true until its time estimate runs out.
        if (active) {
            soundPool.setLoop(streamId, 0);
            soundPool.stop(streamId);
            streamId = 0;
            active = false;
            startedAt = 0;
        }
    }
}
