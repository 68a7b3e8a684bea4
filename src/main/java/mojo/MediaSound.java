/*
 * Plays a music asset through a new MediaPlayer for each play call, with the static current
 * allowing one such sound at a time. play stops whatever is current, prepares the player
 * synchronously, applies looping and squared volume, then starts it. stop releases the player. On
 * completion prepared is cleared and event 3 is dispatched.
 */
package mojo;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

public final class MediaSound extends AudioClip
implements MediaPlayer.OnCompletionListener
{
    /**
     * Set by play only after preparing succeeds; cleared by stopCurrent or when another sound
     * plays.
     */
    static MediaSound current;

    private AssetFileDescriptor file;
    private MediaPlayer player;
    private boolean prepared;

    static void stopCurrent()
    {
        if (current != null)
        {
            current.stop();
            current = null;
        }
    }

    MediaSound(AssetFileDescriptor afd)
    {
        file = afd;
    }

    public final @Override void onCompletion(MediaPlayer mediaPlayer)
    {
        prepared = false;
        dispatchEvent(3, null);
    }

    public final @Override void play()
    {
        // Calling play again on the current, still prepared sound does nothing; after completion
        // prepared is false, so it plays again.
        if (current == this && prepared)
            return;
        if (current != null)
        {
            current.stop();
            current = null;
        }
        prepared = false;

        try
        {
            player = new MediaPlayer();
            player.setDataSource(
                file.getFileDescriptor(),
                file.getStartOffset(),
                file.getLength());
            // prepare blocks until the file is ready; any failure jumps to the catch, leaving
            // prepared false and current unset.
            player.prepare();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setOnCompletionListener(this);
            player.setLooping(looping);
            applyVolume();

            prepared = true;
            current = this;
            player.start();
        }
        catch (Exception e)
        {
            Platform.logInfo(e.toString());
        }
    }

    public final @Override void stop()
    {
        if (player == null)
            return;
        try
        {
            player.stop();
            player.release();
        }
        catch (Exception e)
        {
            Platform.logInfo(e.toString());
        }
        // Cleared even if stop or release threw, so the next play builds a new player.
        player = null;
        prepared = false;
    }

    public final void pause()
    {
        if (player != null)
            player.pause();
    }

    public final void resume()
    {
        if (player != null)
            player.start();
    }

    final void applyVolume()
    {
        if (player == null)
            return;
        // Maps the musicVolume percentage to a squared gain: 50 becomes 0.5, then 0.25.
        float vol = Platform.musicVolume / 100f;
        vol *= vol;
        player.setVolume(vol, vol);
    }
}
