/*
 * Plays a range of frames of a mojo.Figure and draws the current one. initRange or setRepeat sets
 * the start, the length and the tick limit, and advance then moves one tick per call and picks
 * current. currentFrame, drawInto, update, drawAt and isOnScreen all read current with the
 * inherited transform. Copies come from the static prototype through combine, and onAttach gives a
 * copy the same figure with its playback cleared.
 */
package net.brinevio.game;

/**
 * Plays a range of frames of a Figure. Frame indexes step forward each tick, and the count
 * stops at limit.
 */
public final class PageTurnSprite extends Entity {
    private static mojo.BaseNode prototype;

    private int start;
    /**
     * Ticks since initRange. It is incremented before use, so the first advance shows tick 1.
     */
    private int frame;
    /**
     * Frame index passed to the Figure when drawing.
     */
    private int current;
    /**
     * Last tick that still counts as playing.
     */
    private int limit;
    private int frameCount;
    private int phase;
    private mojo.Figure frameRange;

    /**
     * With frameCount 1, an advance before initRange works: frame 1 and limit 0 give current 0 + 0
     * % 1 = 0.
     */
    public PageTurnSprite() {
        frameCount = 1;
    }

    @Override
    public final void read(mojo.ByteReader reader) {
        super.read(reader);
        this.frameRange = mojo.Figure.getFrame(reader.readShort());
    }

    public final mojo.Figure getFigure() {
        return this.frameRange;
    }

    public final void setFrameRange(mojo.Figure frameRange) {
        this.frameRange = frameRange;
    }

    public final void loadFrames(int frameId) {
        this.frameRange = mojo.Figure.getFrame(frameId);
    }

    public final void setRepeat(int repeatCount) {
        // Plays the whole figure once per repeat, from its getOriginX value through getLastFrame.
        // With repeatCount 1 the limit is length - 1, so advance returns false right after the
        // last frame.
        this.initRange(this.frameRange.getOriginX(), this.frameRange.getLastFrame(), repeatCount, false);
    }

    /**
     * The range is inclusive, so endFrame must be at least startFrame; otherwise frameCount
     * becomes zero or negative and advance divides by it. Example: frames 10..13 with repeatCount
     * 2 gives length 4 and limit 7, so ticks 0..7 play. A repeatCount of zero or less sets limit
     * to Integer.MAX_VALUE, which loops in practice.
     */
    public final void initRange(int startFrame, int endFrame, int repeatCount, boolean flag) {
        int length = endFrame - startFrame + 1;
        int maxTicks;

        if(repeatCount > 0) {
            maxTicks = repeatCount * length - 1;
        }
        else {
            maxTicks = 0x7FFFFFFF;
        }

        this.start = startFrame;
        this.limit = maxTicks;
        this.frameCount = length;
        this.phase = 0;
        this.frame = 0;
        // current shows startFrame until the first advance.
        this.current = this.start;
    }

    /**
     * Sets frame above limit, so isPlaying returns false until initRange runs again.
     */
    public final void reset() {
        this.frame = 1;
        this.limit = 0;
        this.frameCount = 1;
    }

    public final boolean isPlaying() {
        boolean playing;
        if(this.frame <= this.limit) {
            playing = true;
        }
        else {
            playing = false;
        }

        return playing;
    }

    /**
     * frame is capped at limit, so once playback ends current stays on the last frame. Example:
     * start 10, frameCount 4, frame 5 gives current 10 + 1 = 11. phase is 0 everywhere it is set
     * here, so the XOR leaves the index unchanged.
     */
    public final boolean advance() {
        ++this.frame;
        int frame_capped = Math.min(this.frame, this.limit);
        this.current = this.start + ((frame_capped % this.frameCount ^ this.phase));
        return this.frame <= this.limit;
    }

    protected final mojo.Rect currentFrame() {
        // The bounds are in 16.16, as isOnScreen shows by comparing them with shifted screen
        // sizes.
        return this.frameRange.transformBounds(this.current, this.transform);
    }

    protected final void drawInto(mojo.Outline outline) {
        this.frameRange.buildBatch(outline, this.current, this.transform);
    }

    /**
     * The bounds are in 16.16, so the screen size is shifted to match the scroll offsets. The edge
     * tests are inclusive, so a sprite that only touches the screen edge counts as on screen.
     */
    public final boolean isOnScreen() {
        mojo.Rect rect = this.frameRange.transformBounds(this.current, this.transform);
        int left = rect.left;
        int top = rect.top;
        // width and height here hold the right and bottom edges, not sizes.
        int width = rect.width + left;
        int height = rect.height + top;
        int screenLeft = MissionScreen.scrollX;
        int screenTop = MissionScreen.scrollY;
        // A 480-pixel-wide screen becomes 31,457,280, offset by scrollX.
        int screenRightEdge = (GameMain.screenWidth << 16) + screenLeft;
        int screenBottomEdge = (GameMain.screenHeight << 16) + screenTop;
        boolean onScreen;

        if(left <= screenRightEdge && width >= screenLeft && top <= screenBottomEdge && height >= screenTop) {
            onScreen = true;
        }
        else {
            onScreen = false;
        }

        return onScreen;
    }

    @Override
    public final void update() {
        if(this.visible) {
            // Hidden sprites skip rendering, but advance still moves current.
            this.frameRange.render(this.current, this.transform);
        }
    }

    /**
     * Draws at an integer position converted to 16.16 through a scratch transform. The sprite's
     * own transform is left unchanged.
     */
    public final void drawAt(int x, int y) {
        this.frameRange.render(this.current, Gfx.scratchAt(x << 16, y << 16));
    }

    @Override
    public final mojo.BaseNode newInstance() {
        return new PageTurnSprite();
    }

    @Override
    public final mojo.BaseNode duplicate() {
        // Copies are built from the static prototype and this sprite through combine.
        return combine(prototype, this);
    }

    /**
     * Copies only the frame range. Playback state starts fresh; frameCount 1 keeps the modulo in
     * advance from dividing by zero.
     */
    @Override
    protected final void onAttach(mojo.BaseNode node) {
        PageTurnSprite sup = (PageTurnSprite)node;
        this.frameRange = sup.frameRange;
        this.frame = 0;
        this.phase = 0;
        this.start = 0;
        this.limit = 0;
        this.current = 0;
        this.frameCount = 1;
        super.onAttach(sup);
    }

    static {
        prototype = new PageTurnSprite();
    }
}
