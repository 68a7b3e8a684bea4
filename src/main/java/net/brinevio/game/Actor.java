package net.brinevio.game;

import mojo.BaseNode;
import mojo.Outline;
import mojo.Rect;

/**
 * Lightweight base class for active gameplay entities that participate in movement, collision, and
 * screen bounds updates.
 */
public class Actor extends BaseNode
{
    private int shapeFrame;
    private Outline shape;

    byte typeId;
    boolean active;
    int left;
    int top;
    int right;
    int bottom;
    int collisionMask;
    int bucketCode;
    int lastQueryId;

    Actor previous;
    Actor next;

    Actor owner;
    int spawnTime;

    public Actor()
    {
        // MAX_VALUE keeps isExpired() false until a real spawn time is set.
        spawnTime = Integer.MAX_VALUE;
    }

    public final boolean isExpired()
    {
        return spawnTime <= MissionScreen.tickCount;
    }

    public void onSpawn()
    {
    }

    /** A wave starts. */
    public void onPause()
    {
    }

    /** A wave has ended. */
    public void onResume()
    {
    }

    /** Once per wave end, after onResume. */
    public void onRoundEnd()
    {
    }

    public void update()
    {
    }

    public void draw()
    {
    }

    /** Brings left/top/right/bottom up to date before collisions are found. */
    public void refresh()
    {
        updateBounds();
    }

    public void updateBounds()
    {
    }

    /** Message 1: data is an Actor whose hit mask meets this actor's kind (SpatialIndex). */
    public void onMessage(int type, Object data)
    {
    }

    public final void updateBounds(PageTurnSprite sprite)
    {
        Rect r = sprite.currentFrame();
        // Frame bounds are 16.16 and are stored here as whole pixels.
        left = r.left >> 16;
        top = r.top >> 16;
        right = (r.left + r.width) >> 16;
        bottom = (r.top + r.height) >> 16;
    }

    public final void setCell(int mapX, int mapY)
    {
        // Packs y into the high 16 bits and x into the low 16: x is what this actor hits, y what it
        // is (SpatialIndex). For example, (2,0) gives 2. Values of x outside 0–65535 would overlap y.
        collisionMask = (mapY << 16) | mapX;
    }

    public final Outline getShapeCached()
    {
        // The shape is rebuilt at most once per frame and reused for later calls in that frame.
        int frameId = GameMain.frameCount;
        Outline outline;
        if (shapeFrame != frameId)
        {
            shapeFrame = frameId;
            shape = buildShape();
            outline = shape;
        }
        else
        {
            outline = shape;
        }
        return outline;
    }

    protected Outline buildShape()
    {
        return null;
    }

    protected final void copyFrom(Actor other)
    {
        typeId = other.typeId;
        active = other.active;
        collisionMask = other.collisionMask;
        // Copies start with empty bounds and unexpired; list links and owner are not copied.
        left = 0;
        top = 0;
        right = 0;
        bottom = 0;
        spawnTime = Integer.MAX_VALUE;
        resetState();
    }

    /** Called after copyFrom has reset the copy. */
    protected void resetState()
    {
    }

    public void onRemove()
    {
    }

    public void onDestroy()
    {
    }
}
