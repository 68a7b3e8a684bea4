/*
 * Runs SoundPool loads one at a time: each completion callback starts the next queued sound. load
 * and onLoadComplete lock on the queue, which guards both the queue and the loading flag. setPool
 * must run before the first load.
 */
package mojo;

import android.media.SoundPool;

import java.util.LinkedList;

// loads sounds one after another
final class SoundPoolLoader
implements SoundPool.OnLoadCompleteListener
{
    private SoundPool pool;
    private final LinkedList queue = new LinkedList();
    private boolean loading;

    public final void setPool(SoundPool pool)
    {
        this.pool = pool;
        pool.setOnLoadCompleteListener(this);
    }

    public final void load(PoolSound sound)
    {
        synchronized (queue)
        {
            // While a load is running the sound waits in the queue, and its soundId stays 0 until
            // its turn.
            if (loading)
                queue.add(sound);
            else // not loading
            {
                loading = true;
                sound.soundId = pool.load(sound.file, 1);
            }
        }
    }

    public final @Override void onLoadComplete(
        SoundPool pool, int sampleId, int status)
    {
        synchronized (queue)
        {
            PoolSound next = (PoolSound)queue.poll();
            // An empty queue ends the chain, so the next load call starts loading directly.
            if (next == null)
            {
                loading = false;
                return; // finish
            }
            // more sounds to load
            next.soundId = pool.load(next.file, 1);
        }
    }
}
