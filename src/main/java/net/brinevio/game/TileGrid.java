package net.brinevio.game;

import mojo.FrameSet;
import mojo.Sprite;

/**
 * Renders the grid of tile sprites that make up the level map. Tiles are
 * laid out in a fixed grid by cell index, pick their frame from their
 * neighbourhood and can be added or removed individually.
 */
public final class TileGrid extends Entity {

    /** Pixel size of one tile cell. */
    private static final int CELL_PX = 60;

    /** Sprites used for tiles with and without flag 8 set. */
    private Sprite activeImage;
    private Sprite idleImage;

    /** Base frame index to use when spawning a fresh tile. */
    private int baseFrame;

    /** SpriteBatch index for each occupied cell, or -1 when empty. */
    private short[] cellStates;

    /** Tile variants indexed by neighbour mask. */
    private TileEntry[] tileDefs;

    private SpriteBatch renderer = new SpriteBatch();

    private int columns;
    private int rows;
    private int zoomLevel;
    private Level map;

    /**
     * Grid size comes from the map. Every cell starts empty (-1) until assignCell or placeTile
     * fills it, so a reused grid never shows tiles from an earlier map.
     */
    public final void setup(Level map, int scale, int maxSprites) {
        this.map = map;
        zoomLevel = scale;
        columns = map.width;
        rows = map.height;

        int size = rows * columns;
        // The array only grows. A larger array left from an earlier map is kept, and only the
        // first rows*columns entries are reset.
        if (cellStates == null || cellStates.length < size) {
            cellStates = new short[size];
        }
        for (int i = 0; i < size; i++) {
            cellStates[i] = -1;
        }

        tileDefs = MissionScreen.instance.gameData.entries;
        activeImage = Sprite.getSprite(47);
        idleImage = Sprite.getSprite(50);
        int frameIndex = idleImage.getQuadFrame(0);
        baseFrame = frameIndex;

        FrameSet sheet = Sprite.getFrameSet();
        // baseFrame keeps the raw frame value from the idle image, while the atlas is bound by
        // that value's index in the shared sheet.
        frameIndex = sheet.getFrameIndex(idleImage.getQuadFrame(0));
        renderer.setAtlas(sheet, frameIndex);

        renderer.reserve(maxSprites);
    }

    /**
     * Neither the frame nor the neighbours are refreshed here, and nothing is flushed. Call
     * refreshAllCells once all cells are assigned.
     */
    public final void assignCell(int cell) {
        // Sprites sit at cell centres, half of the 60 px cell in from the corner. For example,
        // with 5 columns, cell 7 is column 2, row 1, giving (150, 90).
        int x = (cell % columns) * CELL_PX + 30;
        int y = (cell / columns) * CELL_PX + 30;
        int index = renderer.addSprite(x, y, 0, zoomLevel, baseFrame);
        cellStates[cell] = (short) index;
    }

    /** Refreshes the frame and layer of every cell in the grid. */
    public final void refreshAllCells() {
        int size = rows * columns;
        for (int i = 0; i < size; i++) {
            updateCell(i);
        }
    }

    /** Places a tile at the given cell and refreshes surrounding cells. */
    public final void placeTile(int cell) {
        int x = (cell % columns) * CELL_PX + 30;
        int y = (cell / columns) * CELL_PX + 30;
        int index = renderer.addSprite(x, y, 0, zoomLevel, baseFrame);
        cellStates[cell] = (short) index;
        refreshNeighbors(cell);
        renderer.flush();
    }

    /** Removes the tile at the given cell and refreshes surrounding cells. */
    public final void removeTile(int cell) {
        short sprite = cellStates[cell];
        renderer.remove(sprite);
        cellStates[cell] = -1;
        refreshNeighbors(cell);
        renderer.flush();
    }

    /**
     * Refreshes the 3x3 block of cells around {@code cell}, clamped to the
     * grid edges.
     */
    private void refreshNeighbors(int cell) {
        int cx = cell % columns;
        int cy = cell / columns;
        cx -= 1;
        cy -= 1;
        int x0 = Math.max(cx, 0);
        int y0 = Math.max(cy, 0);
        // The block is clamped at the grid edges. For cell 0, cx is -1, so x0 is 0 and x1 is 1: a
        // 2x2 block.
        int x1 = Math.min(cx + 2, columns - 1);
        int y1 = Math.min(cy + 2, rows - 1);
        // Skips the cells of each row that lie outside the block. With 10 columns and a full
        // 3-wide block, stride is 7.
        int stride = columns - ((x1 - x0) + 1);
        int i = columns * y0 + x0;
        for (int y = y0; y <= y1; y++) {
            for (int x = x0; x <= x1; x++) {
                updateCell(i);
                i++;
            }
            i += stride;
        }
    }

    private void updateCell(int cell) {
        short sprite = cellStates[cell];
        // Empty cells have no sprite, so there is nothing to update.
        if (sprite == -1) return;

        byte variant, order;
        int mask = map.neighborMask(cell);
        TileEntry entry = tileDefs[mask];
        if (entry != null) {
            int idx = MathUtil.randomBelow(entry.firstBytes.length - 1);
            variant = entry.firstBytes[idx];
            order = entry.secondBytes[idx];
        } else {
            variant = 0;
            order = 0;
        }

        // Flag 8 on the map tile selects the active image, and the chosen variant then indexes
        // that image's frames.
        boolean occupied = (map.getTileFlags(cell) & 8) != 0;
        Sprite img = occupied ? activeImage : idleImage;
        int frame = img.getQuadFrame(variant);
        renderer.setFrame(sprite, frame);
        renderer.setLayer(sprite, order);
    }

    @Override
    public final void update() {
        // Draw order is bullets, then tiles, then effects, so tiles cover bullets and effects
        // cover tiles.
        Level.bulletPool.draw(0, 0);
        renderer.draw(0, 0);
        Level.effectPool.draw(0, 0);
    }
}
