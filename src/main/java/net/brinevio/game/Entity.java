package net.brinevio.game;

import mojo.BaseNode;
import mojo.ByteReader;
import mojo.FixedMath;
import mojo.Transform;

/**
 * Base class for everything drawn in the game world. Holds a transform
 * (position, rotation, scale) along with a visibility flag and the tint
 * and blend mode used during rendering.
 *
 * <p>Position, scale and angle are combined into the cached transform
 * that is applied at render time.</p>
 */
public class Entity extends BaseNode {
    Entity linked;

    protected int posX, posY;
    protected int blend;

    private int tag;
    protected int tint = -1;

    protected boolean visible = true;  // false hides the entity

    protected Transform transform = new Transform();
    /**
     * 65536 is 1.0 in 16.16 fixed point.
     */
    protected int scaleX = 65536, scaleY = 65536;
    /**
     * sin 65536 with cos 0 is the pair this class uses for no rotation. read and resetRotation set
     * it too.
     */
    private int sinAngle = 65536, cosAngle = 0;

    /** Reads scale, angle, position, tint, blend mode and visibility from the stream. */
    @Override
    public void read(ByteReader reader) {
        scaleX = reader.readInt();
        scaleY = reader.readInt();
        int rawAngle = reader.readInt();
        int angle = FixedMath.toAngle(rawAngle);
        // A decoded angle of 0 takes the fixed no-rotation pair instead of sin/cos.
        if (angle == 0) {
            sinAngle = 65536;
            cosAngle = 0;
        } else {
            // The pair goes to setMatrix's cos slot first, so sinAngle takes the cosine.
            sinAngle = FixedMath.cos(angle);
            cosAngle = FixedMath.sin(angle);
        }
        posX = reader.readInt();
        posY = reader.readInt();
        tint = reader.readInt();
        blend = reader.readByte();
        visible = reader.readBoolean();
        // The fields above are assigned directly, bypassing the setters, so the transform must be
        // rebuilt after the last one is read.
        applyTransform();
    }

    public final int getTag() { return tag; }
    public final void setTag(int value) { tag = value; }

    public final void setUniformScale(int s) { setScale(s, s); }

    /** Sets non-uniform X/Y scale and refreshes the transform matrix. */
    public final void setScale(int sx, int sy) {
        scaleX = sx;
        scaleY = sy;
        transform.setMatrix(sinAngle, cosAngle, scaleX, scaleY);
    }

    /** Sets the rotation angle and refreshes the transform matrix. */
    public final void setAngle(int angle) {
        sinAngle = FixedMath.cos(angle);
        cosAngle = FixedMath.sin(angle);
        transform.setMatrix(sinAngle, cosAngle, scaleX, scaleY);
    }

    /** Resets rotation to zero; the arguments are ignored. */
    public final void resetRotation(int unused1, int unused2) {
        sinAngle = 65536;
        cosAngle = 0;
        transform.setMatrix(sinAngle, cosAngle, scaleX, scaleY);
    }

    /** Direct fixed-point transform matrix. Y scale is forced to 1.0. */
    public final void setTransform(int sine, int cosine, int scaleX, int unused) {
        sinAngle = sine;
        cosAngle = cosine;
        this.scaleX = scaleX;
        scaleY = 65536;
        transform.setMatrix(sinAngle, cosAngle, this.scaleX, scaleY);
    }

    /** Sets the position and updates the transform translation. */
    public final void setPosition(int x, int y) {
        posX = x;
        posY = y;
        // Only the translation changes. The rotation/scale matrix is left as it was.
        transform.setTranslation(posX, posY);
    }

    public final void setBlend(int b) { blend = b; }

    public final void setVisible(boolean b) { visible = b; }

    /** Pushes position, rotation and scale into the cached transform. */
    private void applyTransform() {
        transform.setTranslation(posX, posY);
        transform.setMatrix(sinAngle, cosAngle, scaleX, scaleY);
    }

    /** Per-frame update hook; subclasses override as needed. */
    public void update() {
    }

    /** Copies transform state, tag, tint, blend mode and visibility from another entity. */
    protected final void copyFrom(Entity other) {
        // linked and the transform object itself are not copied. The transform is rebuilt from the
        // copied fields by applyTransform.
        scaleX = other.scaleX;
        scaleY = other.scaleY;
        sinAngle = other.sinAngle;
        cosAngle = other.cosAngle;
        posX = other.posX;
        posY = other.posY;
        tag = other.tag;
        tint = other.tint;
        blend = other.blend;
        visible = other.visible;
        applyTransform();
    }
}
