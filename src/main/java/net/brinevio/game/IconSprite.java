package net.brinevio.game;

import mojo.BaseNode;
import mojo.ByteReader;
import mojo.Sprite;

/**
 * Single-image sprite drawn with the entity transform while visible; the
 * active frame is set via {@link #setFrame(int)}.
 */
public final class IconSprite extends Entity {

    /** Pool prototype. Reused via {@link #duplicate()}. */
    private static BaseNode prototype = new IconSprite();

    private Sprite image;
    private int frame;

    @Override
    public final void read(ByteReader reader) {
        // The entity fields precede the sprite id in the stream.
        super.read(reader);
        image = Sprite.getSprite(reader.readShort());
    }

    /** Switches the image to sprite 46; the argument is ignored. */
    public final void loadImage(int resourceId) {
        image = Sprite.getSprite(46);
    }

    @Override
    public final void update() {
        // Drawing happens in update. A hidden icon is skipped entirely.
        if (!visible) return;
        image.setBlendColor(tint, blend);
        image.setFrame(frame);
        image.draw(transform);
    }

    public final void setFrame(int f) {
        frame = f;
    }

    @Override
    public final BaseNode newInstance() {
        return new IconSprite();
    }

    @Override
    public final BaseNode duplicate() {
        return combine(prototype, this);
    }

    @Override
    protected final void onAttach(BaseNode node) {
        IconSprite source = (IconSprite) node;
        image = source.image;
        // The frame resets to 0 instead of being copied.
        frame = 0;
        super.copyFrom(source);
    }
}
