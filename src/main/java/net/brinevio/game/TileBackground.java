/*
 * Layered scrolling background. init runs once, marks legacy device models, loads the shared
 * backdrop texture and builds a shared vertex buffer with three quads of four vertices each.
 * setTextures loads each instance's base and overlay textures, and legacy devices lose the
 * backdrop and overlay layers. scroll derives the offsets from the camera each call, and draw
 * renders the base quad, then the backdrop and the overlay when enabled. init must run before
 * draw, because draw uses the shared buffer.
 */
package net.brinevio.game;

import mojo.BufferData;

public class TileBackground extends mojo.BaseNode {
    /**
     * 16.16 width of one repeat of the overlay quad and, in wrapHeight, of the backdrop quad;
     * buildBuffer sets both.
     */
    protected static int wrapWidth;
    protected static int wrapHeight;
    private static mojo.VertexBuffer tileTexture;
    private static mojo.Texture backdrop;
    private static boolean isLegacyDevice;

    protected int scrollOffset;
    protected int baseX;
    private int scrollX;
    private int baseTextureId;
    private int overlayTextureId;
    private boolean hasOverlay;
    private boolean hasTint;
    private mojo.Texture baseTexture;
    private mojo.Texture overlayTexture;

    public TileBackground() {
        this.baseTextureId = -1;
        this.overlayTextureId = -1;
    }

    public final void setTextures(int baseId, int overlayId, boolean tint) {
        this.scrollX = 0;
        // On legacy devices both extra layers stay off whatever the arguments say.
        boolean enabled = (TileBackground.isLegacyDevice ? false : tint);
        this.hasTint = enabled;
        enabled = (TileBackground.isLegacyDevice ? false : (overlayId != -1));
        this.hasOverlay = enabled;

        int currentBaseId = this.baseTextureId;
        if(currentBaseId != baseId) {
            // The old texture is deleted before the replacement is loaded.
            if(this.baseTexture != null) {
                this.baseTexture.delete();
                this.baseTexture = null;
            }

            this.baseTexture = TileBackground.loadTexture(baseId);
        }

        if(overlayId != -1) {
            if(this.overlayTextureId != overlayId) {
                if(this.overlayTexture != null) {
                    this.overlayTexture.delete();
                    this.overlayTexture = null;
                }

                this.overlayTexture = TileBackground.loadTexture(overlayId);
            }
        }
    }

    public void scroll() {
        this.scrollX = -MissionScreen.scrollX / 0x20;
        // scrollOffset advances one unit per call and wraps, so the overlay translation
        // scrollOffset - wrapWidth stays between -wrapWidth and just under 0; the quad is twice
        // wrapWidth wide, so it still covers the screen.
        this.scrollOffset = (this.scrollOffset + 0x10000) % TileBackground.wrapWidth;
        this.baseX = this.scrollX;
    }

    public static void init() {
        // Later calls do nothing because backdrop is already set.
        if(TileBackground.backdrop == null) {
            String device = mojo.Platform.getDeviceModel();
            if(!"BNRV200".equals(device) && (!"NOOKcolor".equals(device)) && (!"Droid".equals(device))) {
                if("Milestone".equals(device)) {
                    TileBackground.isLegacyDevice = true;
                }
            }
            else {
                TileBackground.isLegacyDevice = true;
            }

            TileBackground.backdrop = TileBackground.loadTexture(61);
            TileBackground.buildBuffer();
        }
    }

    public static void buildBuffer() {
        BufferData data = new BufferData();
        data.allocate(12, 2);

        // Quad 0: base texture with one pixel of margin on each side
        int screenWidth = mojo.GameScreen.screenWidth;
        int screenHeight = mojo.GameScreen.screenHeight;
        // Twice the screen height: a height of 480 gives a quad 962 by 482 that starts at -1.
        int maxCoordWidth = (screenHeight * 0x400) / 0x200;
        data.addQuadPT(0, -0x10000, -0x10000, (maxCoordWidth + 2) << 16, (screenHeight + 2) << 16, 0, 0, 0x10000, 0x10000);

        int imgWidth = TileBackground.backdrop.getWidth();
        int imgHeight = TileBackground.backdrop.getHeight();

        // Quad 1: backdrop tiled over twice the screen width
        int horzConcatCount = (screenWidth + imgWidth - 1) / imgWidth;
        int vertConcatCount = (screenHeight + imgHeight - 1) / imgHeight;
        int vertConcatCountDouble = horzConcatCount * 2;
        TileBackground.wrapHeight = horzConcatCount * imgWidth << 16;

        data.addQuadPT(4, 0, 0, vertConcatCountDouble * imgWidth << 16, imgHeight * vertConcatCount << 16, 0, 0, vertConcatCountDouble << 16, vertConcatCount << 16);

        // Quad 2: overlay tiled in squares of screen height over twice the screen width
        int btileDoubleSquare = screenHeight * 0x100 / 0x100;
        int horizConcatCountMinusOne = (screenWidth + btileDoubleSquare - 1) / btileDoubleSquare;
        int horizConcatCountMinusOneDouble = horizConcatCountMinusOne * 2;
        TileBackground.wrapWidth = horizConcatCountMinusOne * btileDoubleSquare << 16;

        data.addQuadPT(8, 0, 0, horizConcatCountMinusOneDouble * btileDoubleSquare << 16, screenHeight << 16, 0, 0, horizConcatCountMinusOneDouble << 16, 0x10000);

        // The GPU buffer is created only once and is refilled by each call.
        if(TileBackground.tileTexture == null) {
            mojo.GlRenderer renderer = mojo.GlRenderer.instance;
            TileBackground.tileTexture = mojo.GlRenderer.createBuffer(12, 2, false);
        }

        TileBackground.tileTexture.upload(data, 0, 0, 12);
        data.release();
    }

    public void draw() {
        mojo.GlRenderer renderer = mojo.GlRenderer.instance;
        renderer.setColor(-1);
        renderer.bindTexture(this.baseTexture);
        renderer.setTranslation(this.scrollX,0);
        renderer.setVertexBuffer(TileBackground.tileTexture, 0);
        renderer.drawArrays(5, 0, 4);
        if(this.hasTint) {
            renderer.setColor(0xFFFFFF);
            renderer.bindTexture(TileBackground.backdrop);
            renderer.setTranslation(this.baseX - TileBackground.wrapHeight,0);
            renderer.drawArrays(5, 4, 4);
        }

        if(this.hasOverlay) {
            renderer.setColor(-1);
            renderer.bindTexture(this.overlayTexture);
            renderer.setTranslation(this.scrollOffset - TileBackground.wrapWidth, 0);
            renderer.drawArrays(5, 8, 4);
        }
    }

    /**
     * Sets the S and T wrap modes, which quads 1 and 2 rely on because their texture coordinates
     * go beyond 0x10000.
     */
    private static mojo.Texture loadTexture(int id) {
        mojo.Texture tex = GraphicsUtil.getTexture(id).getTexture();
        tex.setWrapS(10497);
        tex.setWrapT(10497);
        return tex;
    }
}
