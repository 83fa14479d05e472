package sound.android;

import android.media.AudioManager;
import android.media.SoundPool;

import audio.SoundPlayer;
import engine.ResourceStore;

/**
 * Holds one channel per data-table row of fileId; channels is null before loadBank and after
 * reset.
 */
public class Sound implements SoundPlayer {

    private int fileId = -1;
    private SoundPool soundPool;
    private SoundChannel[] channels;

    private boolean muted;

    private int volume = 100;  // 0-100

    private SoundChannel currentChannel;
    private int playingCount;

    public Sound() {
    }

    @Override
    public void reset() {
        // After reset, methods that index channels without a null check need loadBank to be
        // called again first.
        if (channels != null) {
            final int count = channels.length;

            for (int i = 0; i < count; ++i) {
                channels[i].stop();
                channels[i].release();
                channels[i] = null;
            }
            channels = null;
        }
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
        fileId = -1;
    }

    @Override
    public void loadBank(int fileId) {
        // The channels and pool of an earlier bank are stopped and released first.
        reset();
        this.fileId = fileId;

        final int rowCount = ResourceStore.getBaseHeight(this.fileId);

        channels = new SoundChannel[rowCount];
        // One pool shared by every SoundPoolChannel of this Sound: at most 16 simultaneous
        // streams, the music stream, quality 0.
        soundPool = new SoundPool(16, AudioManager.STREAM_MUSIC, 0);

        for (int i = 0; i < rowCount; ++i) {
            final int formatIndex = ResourceStore.getCell(this.fileId, i, 3);

            // Rows whose column 3 is 9 use MediaPlayer; all other rows share the SoundPool.
            if (formatIndex == 9) {
                channels[i] = new MediaPlayerChannel();
            } else {
                channels[i] = new SoundPoolChannel(soundPool);
            }

            // A row that fails to load keeps its channel object, and the loop goes on to the next
            // row.
            try {
                channels[i].setSource(this, this.fileId, i);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void playFrom(int index, int position) {
        if (!muted) {
            SoundChannel channel = channels[index];

            // Only play if no channel claimed for exclusive play, or this channel owns it
            if (currentChannel == null || channel == currentChannel) {
                channel.setGain(volume);
                channel.play(position);
            }
        }
    }

    @Override
    public void setMuted(boolean enabled) {
        // Playing channels fade out only on the change into muted; while muted, playFrom plays
        // nothing.
        if (enabled && !muted) {
            fadeOutAll();
        }
        muted = enabled;
    }

    @Override
    public void fadeOutAll() {
        if (channels != null) {
            final int count = channels.length;

            for (int i = 0; i < count; ++i) {
                SoundChannel channel = channels[i];

                if (channel.isPlaying()) {
                    // Clearing pendingStart first makes a fade that reaches zero call stop()
                    // rather than pause().
                    channel.cancelPending();
                    channel.fadeOut(-1);
                }
            }
        }
    }

    @Override
    public void play(int index) {
        // Always plays from position 0.
        playFrom(index, 0);
    }

    @Override
    public void setGain(int index, int gain) {
        SoundChannel channel = channels[index];
        if (channel != null) {
            // gain is a percentage of the row's base volume.
            channel.setGain(gain);
        }
    }

    @Override
    public int getPosition(int index) {
        SoundChannel channel = channels[index];
        if (channel == null) {
            return 0;
        }
        // MediaPlayer channels report milliseconds; SoundPool channels always report 0.
        return channel.isPlaying() ? (int) channel.getPosition() : 0;
    }

    @Override
    public void stopAll() {
        if (channels != null) {
            final int count = channels.length;
            for (int i = 0; i < count; ++i) {
                channels[i].stop();
            }

            currentChannel = null;
        }
    }

    @Override
    public void tickFades() {
        // fileId is -1 before loadBank and after reset, so tickFades() does nothing then.
        if (fileId >= 0) {
            final int count = channels.length;
            playingCount = 0;

            for (int i = 0; i < count; ++i) {
                SoundChannel channel = channels[i];

                if (channel.isPlaying()) {
                    // Each tickFades() call advances every playing fade by one step. The exclusive claim
                    // is dropped once its channel has stopped.
                    channel.tickFade();
                    playingCount++;
                } else {
                    if (channel == currentChannel) {
                        currentChannel = null;
                    }
                }
            }
        }
    }

    @Override
    public void reload(int index) {
        channels[index].setSource(this, fileId, index);
    }

    @Override
    public void fadeOut(int index) {
        // Unlike the other index methods, this one ignores an out-of-range index.
        if (channels != null && index >= 0 && index < channels.length) {
            SoundChannel channel = channels[index];
            if (channel.isPlaying()) {
                channel.fadeOut(-1);
            }

            // The claim is dropped even if the channel was not playing.
            if (channel == currentChannel) {
                currentChannel = null;
            }
        }
    }

    @Override
    public boolean isPlaying(int index) {
        SoundChannel channel = channels[index];
        return channel != null ? channel.isPlaying() : false;
    }
}
