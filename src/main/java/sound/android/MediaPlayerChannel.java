package sound.android;

import android.media.AudioManager;
import android.media.MediaPlayer;

import app.util.StorageUtils;
import engine.ResourceStore;

import java.io.File;
import java.io.FileInputStream;

/**
 * MediaPlayerChannel - SoundChannel backed by an Android MediaPlayer.
 * Skips a 6-byte header at the start of each sound file.
 */
public class MediaPlayerChannel extends SoundChannel {
    private MediaPlayer player;

    @Override
    protected void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    protected boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    @Override
    protected void setVolumeLevel(int percent) {
        // Capped at 0.99 rather than 1.0; e.g. 50 gives 0.5 and 100 gives 0.99.
        float volume = Math.min(0.99f, percent / 100.0f);
        player.setVolume(volume, volume);
    }

    @Override
    protected void startAt(long position, boolean looping) {
        // A row with a negative file index has no player, so nothing starts.
        if (player == null) {
            return;
        }
        // MediaPlayer positions are in milliseconds.
        player.seekTo((int) position);
        player.setLooping(looping);

        // getScaledVolume is 0-100, so this gives 0-1; e.g. volume 80 at fadeVolume 512 gives 40,
        // which becomes 0.4.
        float volume = Math.min(0.99f, (getScaledVolume() * 100) / 100.0f / 100.0f);
        player.setVolume(volume, volume);
        player.start();
    }

    @Override
    protected boolean loadFile(int fileIndex) {
        String path = ResourceStore.binPath(fileIndex);
        File file = new File(StorageUtils.getExternalDir(), path);
        // setSource calls release first, so any previous player has already been freed.
        this.player = new MediaPlayer();
        
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);

        FileInputStream fileStream = null;
        try {
            // Open file with FileInputStream to strip 6-byte custom header
            fileStream = new FileInputStream(file);
            
            // Set data source with offset/length to skip custom header
            player.setDataSource(fileStream.getFD(), 6, file.length() - 6);
            
            // prepare() is synchronous and blocks until the file is ready to play.
            player.prepare();
            
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            ResourceStore.closeQuietly(fileStream);
        }
    }

    @Override
    protected void pause() {
        if (isPlaying()) {
            player.pause();
        }
    }

    @Override
    protected long getPosition() {
        // Reports 0 while paused or stopped, so a paused position is not kept.
        return player.isPlaying() ? player.getCurrentPosition() : 0;
    }
}
