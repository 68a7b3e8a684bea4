/*
 * Keeps a batch of textured sprite quads in a GPU vertex buffer and draws them with a single call.
 * Sprite data lives in parallel arrays packed densely at positions 0 to count-1, while callers
 * hold stable handles: slots maps a position to its handle and slotOf maps a handle to its
 * position, so removing a sprite can move the last one into the gap. Every edit widens a dirty
 * range of positions, flushDirty rebuilds and uploads only that range, and draw hands off to a
 * queued run() while any range is pending. setAtlas or useFrame and then reserve must be called
 * before sprites are added.
 */
package net.brinevio.game;

import mojo.BufferData;

public final class SpriteBatch extends mojo.BaseObject {
    private mojo.FrameSet atlas;
    private int count;
    /**
     * Packed x in the high 16 bits and y in the low 16 bits, decoded as signed values; for x = -3,
     * y = -5 the word is 0xFFFDFFFB.
     */
    private int[] positions;
    private int[] sizes;
    /**
     * Direction per sprite, stored as a byte and used as an index into the four pairs of the
     * directions table.
     */
    private byte[] layers;
    private int[] colors;
    private short[] frames;
    /**
     * Indexed by handle and giving the current position, or -1 once the handle has been removed.
     */
    private short[] slotOf;
    /**
     * Indexed by position and giving the handle; entries from count upward hold the free handles
     * waiting to be reused.
     */
    private short[] slots;
    private boolean dirty;
    /**
     * An inclusive range of positions to rebuild; MAX_VALUE and MIN_VALUE mark it empty, so the
     * first markDirty sets both ends.
     */
    private int dirtyMin;
    private int dirtyMax;
    private mojo.VertexBuffer vertexBuffer;
    private mojo.VertexBuffer indexBuffer;
    private BufferData vertexData;

    private mojo.Texture material;

    /**
     * Unit vectors for directions 0 to 3; flushDirty shifts them left by 16 to make fixed-point
     * values.
     */
    public static int[] directions = new int[]{
            1, 0,
            0, 1,
            -1, 0,
            0, -1
    };

    public SpriteBatch() {
    }

    /**
     * Takes the atlas and texture from the first quad frame of the given sprite.
     */
    public final void useFrame(int frame) {
        mojo.FrameSet frames = mojo.Sprite.getFrameSet();
        int index = frames.getFrameIndex(mojo.Sprite.getSprite(frame).getQuadFrame(0));
        this.setAtlas(frames, index);
    }

    public final void setAtlas(mojo.FrameSet atlas, int frame) {
        mojo.QuadSprite sprite = atlas.getFrame(frame);
        this.atlas = atlas;
        // Every sprite in the batch is drawn with this one texture.
        this.material = sprite.getTexture();
    }

    /**
     * Empties the batch; arrays and GPU buffers are rebuilt only when capacity reaches the current
     * array length, and a capacity of 0 just sets count to 0.
     */
    public final void reserve(int capacity) {
        this.count = 0;
        if (capacity != 0) {
            this.dirty = false;
            this.dirtyMin = java.lang.Integer.MAX_VALUE;
            this.dirtyMax = java.lang.Integer.MIN_VALUE;
            if (this.slotOf == null || capacity >= this.slotOf.length) {
                this.positions = new int[capacity];
                this.sizes = new int[capacity];
                this.layers = new byte[capacity];
                this.colors = new int[capacity];
                this.frames = new short[capacity];
                this.slotOf = new short[capacity];
                this.slots = new short[capacity];

                // Handles start out equal to positions, so the first capacity adds return handles
                // 0, 1, 2 and so on.
                for (int i = 0; i < capacity; i++) {
                    this.slots[i] = (short) i;
                }

                if (this.vertexData == null) {
                    this.vertexData = new BufferData();
                } else {
                    this.vertexData.release();
                }

                this.vertexData.allocate(capacity * 4, 3);
                if (this.vertexBuffer != null) {
                    this.vertexBuffer.release();
                }

                this.vertexBuffer = mojo.GlRenderer.createBuffer(capacity * 4, 3, false);
                // The index buffer is shared through GraphicsUtil, so it is never released here.
                this.indexBuffer = GraphicsUtil.ensureIndexBuffer(capacity);
            }
        }
    }

    private void markDirty(int slot) {
        this.dirty = true;
        this.dirtyMin = Math.min(this.dirtyMin, slot);
        this.dirtyMax = Math.max(this.dirtyMax, slot);
    }

    /**
     * Centers the sprite on its frame: a 32x20 frame gets origin (16, 10).
     */
    public final int addSprite(int x, int y, int direction, int color, int frame) {
        short[] uvs = this.atlas.getUvTable();
        int width = uvs[frame * 4 + 2];
        int height = uvs[frame * 4 + 3];

        return this.addSpriteAt(x, y, direction, color, frame, width / 2, height / 2);
    }

    public final int addSpriteAt(int x, int y, int direction, int color, int frame, int originX, int originY) {
        // No capacity check: at most reserve's capacity sprites can be live at once.
        int slot = this.count++;

        this.positions[slot] = x << 16 | y & 0xFFFF;
        this.sizes[slot] = originX << 16 | originY;
        this.layers[slot] = (byte) direction;
        this.colors[slot] = color;
        this.frames[slot] = (short) frame;

        this.markDirty(slot);

        // Reuses whatever free handle sits at this position, which may be one released by an
        // earlier remove.
        int handle = this.slots[slot];
        this.slotOf[handle] = (short) slot;

        return handle;
    }

    /**
     * Example: with handles [0,1,2], remove(0) copies position 2 into position 0, so slots becomes
     * [2,1,0], slotOf[2] becomes 0, and handle 0 is parked at position 2 for the next add.
     */
    public final void remove(int slot) {
        int index = --this.count;
        int pos = this.slotOf[slot];

        // When the removed sprite was already last, nothing moves and nothing has to be rebuilt.
        if (pos != index) {
            int lastSlot = this.slots[index];

            this.positions[pos] = this.positions[index];
            this.sizes[pos] = this.sizes[index];
            this.frames[pos] = this.frames[index];
            this.layers[pos] = this.layers[index];
            this.colors[pos] = this.colors[index];

            this.slots[pos] = (short) (int) lastSlot;
            this.slotOf[lastSlot] = (short) pos;

            this.markDirty(pos);
        }

        this.slotOf[slot] = -1;
        this.slots[index] = (short) slot;
    }

    public final void setFrame(int slot, int frame) {
        // The handle must still be live; after remove it maps to -1, which is not a valid index.
        int pos = this.slotOf[slot];
        // Only a real change marks the sprite dirty, so setting the same frame again costs no
        // upload.
        if (this.frames[pos] != frame) {
            this.frames[pos] = (short) frame;
            this.markDirty(pos);
        }
    }

    public final void setLayer(int slot, int layer) {
        int pos = this.slotOf[slot];
        if (this.layers[pos] != layer) {
            this.layers[pos] = (byte) layer;
            this.markDirty(pos);
        }
    }

    public final void flush() {
        this.flushDirty();
    }

    private void flushDirty() {
        if (this.dirty) {
            short[] verts = this.atlas.getVertices();
            short[] offsets = this.atlas.getUvs();
            short[] uvTable = this.atlas.getUvTable();
            int min = this.dirtyMin;
            int max = this.dirtyMax;

            // Each sprite owns four consecutive vertices, so position i starts at vertex i * 4.
            int vi = min * 4;

            for (int i = min; i <= max; i++) {
                int pos = this.positions[i];
                int size = this.sizes[i];
                byte layer = this.layers[i];
                int color = this.colors[i];
                int frame = this.frames[i];

                int cx = pos >> 16;
                int cy = (short) (pos & 0xFFFF);

                // The frame's first vertex pair gives the texture size that the UV rectangle is
                // divided by.
                int vertStart = offsets[frame];
                int vw = verts[vertStart * 2 + 0];
                int vh = verts[vertStart * 2 + 1];

                int u0 = uvTable[frame * 4 + 0];
                int v0 = uvTable[frame * 4 + 1];
                int rw = uvTable[frame * 4 + 2];
                int rh = uvTable[frame * 4 + 3];

                int dirX = directions[layer * 2 + 0] << 16;
                int dirY = directions[layer * 2 + 1] << 16;

                int offX = size >> 16;
                int offY = (short) (size & 0xFFFF);
                // The quad spans from minus the origin to minus the origin plus the frame size:
                // origin 16 with width 32 gives -16 to 16.
                int localMinX = -offX;
                int localMinY = -offY;
                int localMaxX = localMinX + rw;
                int localMaxY = localMinY + rh;

                // UVs become 16.16 fractions of the texture size: u0 = 64 on a 256-wide texture
                // gives 0x4000, a quarter.
                int texX0 = (u0 << 16) / vw;
                int texY0 = (v0 << 16) / vh;
                int texX1 = ((u0 + rw) << 16) / vw;
                int texY1 = ((v0 + rh) << 16) / vh;

                this.vertexData.addQuadPCTxRT(vi, cx << 16, cy << 16, dirX, dirY, localMinX, localMinY, localMaxX, localMaxY, texX0, texY0, texX1, texY1, color);
                vi += 4;
            }

            // Uploads only the changed vertices: with min 2 and max 5, vertices 8 to 23 (16 in
            // all).
            int start = min * 4;
            int count = (max - min + 1) * 4;
            this.vertexBuffer.upload(this.vertexData, start, start, count);
            this.dirty = false;
            this.dirtyMin = Integer.MAX_VALUE;
            this.dirtyMax = Integer.MIN_VALUE;
        }
    }

    @Override
    public final void run() {
        // Runs the pending rebuild when the task queued by draw executes.
        this.flushDirty();
    }

    public final void draw(int x, int y) {
        if (this.count != 0) {
            // While changes are pending, this call only queues the rebuild and draws nothing; the
            // batch appears once a later draw finds it clean.
            if (this.dirty) {
                mojo.Platform.queueTask(this);
            } else {
                mojo.GlRenderer renderer = mojo.GlRenderer.instance;
                renderer.setTranslation(x, y);
                renderer.setColor(-1);
                renderer.bindTexture(this.material);
                renderer.setIndexBuffer(this.indexBuffer);
                renderer.setVertexBuffer(this.vertexBuffer, 0);

                // Six indices per quad from the shared index buffer, covering exactly the count
                // live sprites.
                renderer.drawElements(4, 0, this.count * 6);
            }
        }
    }
}
