/*
 * Base for sounds: subclasses implement play and stop and honour looping.
 */
package mojo;

public abstract class AudioClip extends EventSource
{
    protected boolean looping;

    public final void setLooping(boolean loop)
    {
        looping = loop;
    }

    public abstract void play();

    public abstract void stop();
}
