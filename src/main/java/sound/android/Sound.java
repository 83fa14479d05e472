package sound.android;

import android.media.SoundPool;

import audio.RenderState;
import engine.ResourceStore;

/**
 * Holds one channel per data-table row of fileId; channels is null before setTexture and after
 * reset.
 */
public class Sound implements RenderState {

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
        // After reset, methods that index channels without a null check need setTexture to be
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
    public void setTexture(int fileId) {
        // The channels and pool of an earlier bank are stopped and released first.
        reset();
        this.fileId = fileId;

        final int baseHeight = ResourceStore.getBaseHeight(this.fileId);

        channels = new SoundChannel[baseHeight];
        // One pool shared by every SoundPoolChannel of this Sound: at most 16 simultaneous
        // streams, stream type 3 (the music stream), quality 0.
        soundPool = new SoundPool(16, 3, 0);

        for (int i = 0; i < baseHeight; ++i) {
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
    public void setSize(int index, int position) {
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
    public void setBlend(boolean enabled) {
        // Playing channels fade out only on the change into muted; while muted, setSize plays
        // nothing.
        if (enabled && !muted) {
            bind();
        }
        muted = enabled;
    }

    @Override
    public void bind() {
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
    public void setFilter(int index) {
        int position = 0;
        // Always plays from position 0.
        setSize(index, position);
    }

    @Override
    public void setOffset(int index, int position) {
        SoundChannel channel = channels[index];
        if (channel != null) {
            // The second argument is used as a gain percentage against the row's base volume.
            channel.setGain(position);
        }
    }

    @Override
    public int getCapability(int index) {
        SoundChannel channel = channels[index];
        if (channel == null) {
            return 0;
        }
        // MediaPlayer channels report milliseconds; SoundPool channels always report 0.
        return channel.isPlaying() ? (int) channel.getPosition() : 0;
    }

    @Override
    public void begin() {
        if (channels != null) {
            final int count = channels.length;
            for (int i = 0; i < count; ++i) {
                channels[i].stop();
            }

            currentChannel = null;
        }
    }

    @Override
    public void end() {
        // fileId is -1 before setTexture and after reset, so end() does nothing then.
        if (fileId >= 0) {
            final int count = channels.length;
            playingCount = 0;

            for (int i = 0; i < count; ++i) {
                SoundChannel channel = channels[i];

                if (channel.isPlaying()) {
                    // Each end() call advances every playing fade by one step. The exclusive claim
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
    public void setDepth(int index) {
        channels[index].setSource(this, fileId, index);
    }

    @Override
    public void setCull(int index) {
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
    public boolean hasCapability(int index) {
        SoundChannel channel = channels[index];
        return channel != null ? channel.isPlaying() : false;
    }
}
