/*
 * A sprite entity that reads a frame variant and two optional stretch bytes after its Entity data.
 * It draws either through the GraphicsUtil frame or as a textured quad drawn directly with the
 * same tint, blend and transform. A shared prototype is built when the class is initialised, and
 * duplicate passes it and this object to combine. onAttach copies the fields across.
 */
package net.brinevio.game;

import mojo.BaseNode;
import mojo.ByteReader;
import mojo.GlRenderer;
import mojo.QuadSprite;

public final class BombSprite extends Entity {
    private static BaseNode prototype;
    private int variant;
    private short stretchX = 1;
    private short stretchY = 1;
    
    static {
        prototype = new BombSprite();
    }

    /**
     * Each stretch value is present only when its flag bit is set. Otherwise it keeps the default
     * of 1.
     */
    @Override
    public final void read(ByteReader in) {
        // super.read must come first, since the stream holds the Entity fields before variant.
        super.read(in);
        variant = in.readShort();
        if (in.readBit()) {
            // A field whose flag bit is clear keeps its current value, which is 1 only on a fresh
            // object.
            stretchX = (short) in.readByte();
        }
        if (in.readBit()) {
            stretchY = (short) in.readByte();
        }
    }

    @Override
    public final void update() {
        // Without stretch on either axis, the sprite path is used. Otherwise the quad is drawn
        // directly.
        if (stretchX <= 1 && stretchY <= 1) {
            // Example: stretch 3 by 1 fails the test and takes the direct path, while 1 by 1 or 0
            // by 0 stays here.
            GraphicsUtil.getFrame(variant).setFrameFromPair(tint, blend);
            GraphicsUtil.getFrame(variant).renderWith(transform);
        } else {
            GlRenderer renderer = GlRenderer.instance;
            renderer.setColor(JsonUtils.blendColor(tint, blend));
            renderer.bindTexture(GraphicsUtil.getFrame(variant).getTexture());
            renderer.setAffine(transform);
            renderer.setVertexBuffer(null, 0);
            // Mode 5 is GL_TRIANGLE_STRIP, which draws the 4 vertices as one quad.
            renderer.drawArrays(5, 0, 4);
        }
    }

    @Override
    public final BaseNode newInstance() {
        return new BombSprite();
    }

    @Override
    public final BaseNode duplicate() {
        return combine(prototype, this);
    }

    /**
     * Subclass fields are copied before the base class fields.
     */
    @Override
    protected final void onAttach(BaseNode other) {
        // Throws ClassCastException if other is not a BombSprite.
        BombSprite source = (BombSprite) other;
        variant = source.variant;
        stretchX = source.stretchX;
        stretchY = source.stretchY;
        super.copyFrom(source);
    }
}
