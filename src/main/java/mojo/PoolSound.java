/*
 * Short sound effect played from a shared SoundPool. Construction queues loading through the
 * shared loader, and play does nothing while soundId is still 0.
 */
package mojo;

import android.content.res.AssetFileDescriptor;
import android.media.SoundPool;

public final class PoolSound extends AudioClip
{
    static SoundPool pool;
    static SoundPoolLoader loader;

    AssetFileDescriptor file;
    private int streamId;
    int soundId;

    PoolSound(AssetFileDescriptor file)
    {
        this.file = file;
        loader.load(this);
    }

    public final @Override void play()
    {
        if (soundId == 0)
            return;
        // A looping clip stops its previous stream first, so repeated play does not stack loops;
        // non-looping plays may overlap.
        if (looping)
        {
            if (streamId != 0)
                pool.stop(streamId);
        }

        float vol = Platform.soundVolume / 100f;
        vol *= vol;

        // In SoundPool, -1 loops until stopped and 0 plays once.
        int loop = looping ? -1 : 0;
        streamId = pool.play(soundId, vol, vol, 0, loop, 1f);
    }

    public final @Override void stop()
    {
        if (streamId == 0)
            return;
        pool.stop(streamId);
        streamId = 0;
    }
}
