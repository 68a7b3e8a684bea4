/*
 * Shows a horizontal 3D carousel of page textures, each tied to a title and a link read from a
 * byte stream, and opens the centered page's link. read fills the parallel per-page arrays,
 * initScene wraps the titles and creates the title label, and onShow loads the textures that
 * onFocusLost releases, so drawing needs onShow to have run first. Key and pointer input move
 * targetPos by whole or fractional pages. onFrame eases centerPos toward targetPos and refreshes
 * the title, and drawAliens places up to five pages along curveTable around the fractional center.
 */
package net.brinevio.game;

import mojo.ByteReader;
import mojo.GameScreen;
import mojo.GlRenderer;
import mojo.Platform;
import mojo.QuadSprite;
import mojo.ResourceIndex;
import mojo.TextAppender;
import mojo.TextLayout2;

public final class LevelCarousel extends RadiantBootstrap {
    /**
     * Set by read to the last instance that read its data.
     */
    public static LevelCarousel instance;
    
    // per slot: x offset, y offset, angle in degrees, scale in percent, brightness
    private static final int[] curveTable = {
        -400,  -80, 100, 50, 100,
        -280,  -40,  75, 60, 180,
           0,    0,   0, 100, 0xff,
         280,  -40, -75, 60, 180,
         400,  -80,-100, 50, 100 };
    
    /**
     * Scratch matrix shared by every drawPage call; it is reset before each of the two draws, so
     * no state carries from one page to the next.
     */
    private static FixedMatrix4 tmpMatrix = new FixedMatrix4();
    
    /**
     * Page index whose title is on titleLabel. -1 forces the first onFrame to set the title.
     */
    private int lastIndex = -1;
    
    private String[] targets;
    
    private String[] keys;
    
    private int[] ids;
    
    private String[] titles;
    
    private QuadSprite[] pages;
    
    /**
     * Page position shown at the center, in 16.16 fixed point. Its rounded integer part picks the
     * page whose title is shown and whose link run opens.
     */
    private int centerPos;
    
    /**
     * Position in the same 16.16 unit that centerPos moves toward; the input handlers keep it
     * between 0 and (count - 1) << 16.
     */
    private int targetPos;
    
    private TextAppender titleLabel;
    
    private final FixedMatrix4 modelMatrix = new FixedMatrix4();
    
    private final FixedMatrix4 viewMatrix = new FixedMatrix4();
    
    private int pressX;
    private int pressY;
    private boolean dragMoved;
    /**
     * Holds centerPos at the moment of a press in the carousel area, or -1 when no carousel drag
     * is active and pointer events go to the superclass.
     */
    private int dragOrigin;
    
    String selectedUrl;
    
    /**
     * Stream layout: the selected id and the entry count as shorts, then for each entry the level
     * key, a short id, the title and the target link.
     */
    public final @Override void read(ByteReader input) {
        instance = this;
        int selected = input.readShort();
        final int count = input.readShort();
        targets = new String[count];
        keys = new String[count];
        ids = new int[count]; 
        titles = new String[count];
        pages = new QuadSprite[count];
        for (int i = 0; i < count; i++) {
            String level = input.readAscii();
            int id = input.readShort();
            String title = input.readAscii();
            String target = input.readAscii();
            keys[i] = level;
            ids[i] = id;
            titles[i] = title;
            targets[i] = target;
            // If several entries share the id, the last one sets selectedUrl.
            if (selected == id) {
                selectedUrl = target;
            }
        }
        // Starts on the middle page, rounded down for even counts: 5 pages give (3 - 1) << 16,
        // page 2; 4 pages give (2 - 1) << 16, page 1.
        centerPos = ((count + 1) / 2 - 1) << 16;
        targetPos = centerPos;
    }
    
    protected final @Override void initScene() {
        super.initScene();
        TextLayout2 font = ResourceIndex.lookup(3);
        final int count = keys.length;
        for (int i = 0; i < count; i++) {
            String text = titles[i];
            // Titles are rewrapped in place to width 700, so every later read of titles gets the
            // wrapped text.
            titles[i] = font.wrapText(700, text);
        }
        // No drag is active until a press lands in the carousel area.
        dragOrigin = -1;
        titleLabel = font.createMetrics();
    }
    
    public final @Override void onResize(int width, int height) {
        super.onResize(width, height);
        // The projection depends on the screen size, so it is rebuilt on every resize and again on
        // show.
        updateProjection();
    }
    
    public final @Override void onShow() {
        super.onShow();
        updateProjection();
        final int count = keys.length;
        for (int p = 0; p < count; p++) {
            // Each texture is looked up by the page id read from the stream; the slots stay filled
            // until onFocusLost releases them.
            QuadSprite sprite = GraphicsUtil.getTexture(ids[p]);
            pages[p] = sprite;
        }
    }
    
    public final @Override void onFocusLost() {
        super.onFocusLost();
        GameScreen.instance.resetState();
        final int count = keys.length;
        for (int p = 0; p < count; p++) {
            QuadSprite sprite = pages[p];
            // A slot may already be null if onShow did not run; releasing nulls the slot, so a
            // second call skips it.
            if (sprite != null) {
                sprite.release();
                pages[p] = null;
            }
        }
    }
    
    private void updateProjection() {
        // Screen sizes are converted to 16.16. The near values are a quarter of the width and
        // height, and farD is half the height.
        int fullW = GameScreen.screenWidth << 16;
        int fullH = GameScreen.screenHeight << 16;
        int nearD = fullH / 4;
        int nearW = fullW / 4;
        int farD = fullH / 2;
        viewMatrix.setPerspective(nearW, nearD, farD, farD * 3);
        modelMatrix.setIdentity();
        // Arguments are 1.0, -1.0 and 1.0 in 16.16. The model matrix is then moved by half the
        // width, farD and 2 * farD and combined into viewMatrix.
        modelMatrix.multiplyFixed(0x10000, - 0x10000, 0x10000);
        modelMatrix.translate(- (fullW / 2), - farD, - farD * 2);
        viewMatrix.multiply(viewMatrix, modelMatrix);
        GlRenderer.instance.setProjection(viewMatrix);
    }
    
    public final @Override void onKeyDown(int key) {
        final int count = keys.length;
        switch (key) {
            case 5:
                // Moves the target one page left, never below page 0. centerPos follows gradually
                // in onFrame.
                if (targetPos > 0) {
                    GameScreen.instance.playClick();
                    targetPos -= 0x10000;
                }
                break;
            // Moves the target one page right, never past the last page.
            case 6:
                if (targetPos >> 16 < count - 1) {
                    GameScreen.instance.playClick();
                    targetPos += 0x10000;
                }
                break;
            // Opens the centered page's link, the same action a tap on the center page triggers in
            // onPointerDrag.
            case 7:
                handleCommand(2);
                break;
            default:
                super.onKeyDown(key);
        }
    }
    
    public final @Override void onPointerDown(int x, int y) {
        final int screenHeight = GameScreen.screenHeight;
        // The bottom 128 pixels go to the superclass and cancel any carousel drag. The rest of the
        // screen is left for swiping the pages.
        if (y > screenHeight - 128) {
            dragOrigin = -1;
            super.onPointerDown(x, y);
        } else {
            pressX = x;
            pressY = y;
            dragMoved = false;
            dragOrigin = centerPos;
        }
    }
    
    public final @Override void onPointerUp(int x, int y) {
        int origin = dragOrigin;
        if (origin != -1) {
            // Dragging left gives a positive dragX and moves toward later pages.
            final int dragX = pressX - x;
            final int dragY = pressY - y;
            if (! dragMoved) {
                int absX = Math.abs(dragX);
                int absY = Math.abs(dragY);
                // Once the total movement passes 6 pixels the gesture counts as a swipe, and
                // onPointerDrag then skips its tap handling.
                if (absX + absY > 6) {
                    dragMoved = true;
                }
            }
            // 400 pixels equal one page: a 200-pixel drag to the left gives 200 * 0x10000 / 400 =
            // 0x8000, half a page past dragOrigin.
            int normalizedX = dragX * 0x10000 / 400;
            origin += normalizedX;
            final int count = keys.length;
            // Clamped so that the target stays on an existing page.
            origin = MathUtil.clampBetween(origin, 0, (count - 1) << 16);
            targetPos = origin;
        }
    }
    
    public final @Override void onPointerDrag(int x, int y) {
        final int origin = dragOrigin;
        if (origin == -1) {
            super.onPointerDrag(x, y);
        } else {
            // Applies the drag offset to targetPos before it is rounded.
            onPointerUp(x, y);
            // snap to the nearest page
            targetPos = targetPos + 0x8000 >> 16 << 16;
            if (! dragMoved) {
                // A press without movement counts as a tap. The page rounded from centerPos is
                // hit-tested with its bottom at y 360, where drawPage places it. The strips to its
                // left and right map to the previous-page and next-page keys.
                int index = centerPos + 0x8000 >> 16;
                final QuadSprite sprite = pages[index];
                final int origW = sprite.getWidth();
                final int origH = sprite.getHeight();
                final int capY = 360 - origH;
                final int canvasW = GameScreen.screenWidth;
                final int edgeW = (canvasW - origW) / 2;
                int menuId = -1;
                if (JsonUtils.contains(x, y, edgeW, capY, origW, origH)) {
                    menuId = 7;
                } else if (JsonUtils.contains(x, y, 0, capY, edgeW, origH)) {
                    menuId = 5;
                } else if (JsonUtils.contains(x, y, canvasW - edgeW, capY, edgeW, origH)) {
                    menuId = 6;
                }
                if (menuId != -1) {
                    onKeyDown(menuId);
                }
            }
            dragMoved = false;
            // Ends the gesture, so later events go to the superclass until the next press in the
            // carousel area.
            dragOrigin = -1;
        }
    }
    
    public final @Override void onFrame() {
        int v = centerPos;
        int delta = targetPos - v;
        // Moves at most 0x2000, one eighth of a page, per frame, so a one-page key step takes
        // eight frames.
        delta = MathUtil.clampBetween(delta, -0x2000, 0x2000);
        v += delta;
        centerPos = v;
        // Adding 0x8000 rounds to the nearest page: centerPos 0x18000 gives index 2.
        v += 0x8000;
        int index = v >> 16;
        // The label is rebuilt only when the rounded page changes.
        if (lastIndex != index) {
            lastIndex = index;
            String address = titles[index];
            titleLabel.appendString(address, 16);
        }
    }
    
    public final @Override void drawAliens() {
        GlRenderer.instance.clearScreen(0);
        final int canvasW = GameScreen.screenWidth;
        final int posX = canvasW / 2;
        final int posY = 360;
        final int count = keys.length;
        final int base = centerPos;
        final int index = base + 0x8000 >> 16;
        // Up to two pages on each side are drawn from the outside in, and the center page last, so
        // it covers its neighbours.
        int first = Math.max(index - 2, 0);
        for (int p = first; p < index; p++) {
            // dist is the page's slot in curveTable in 16.16, with the center at 2. For base
            // 0x18000, page 1 gives 0x18000 and page 2 gives 0x28000. Page 4 gives 0x48000, which
            // the right-hand check drops because it lies past slot 4.
            final int dist = (p << 16) + 0x20000 - base;
            if (dist >= 0) {
                drawPage(posX, posY, dist, pages[p]);
            }
        }
        int last = Math.min(index + 2, count - 1);
        for (int p = last; p > index; p--) {
            final int dist = (p << 16) + 0x20000 - base;
            if (dist <= 0x40000) {
                drawPage(posX, posY, dist, pages[p]);
            }
        }
        final int dist = (index << 16) + 0x20000 - base;
        drawPage(posX, posY, dist, pages[index]);
        final int centerX = GameScreen.screenWidth / 2;
        final int labelY = 400;
        titleLabel.drawAnchored(centerX, labelY, 20);
    }
    
    /**
     * position is a 16.16 slot from 0 to 4. Its integer part picks the curveTable slot, and its
     * fraction is passed to MathUtil.scaleWithin with that slot's and the next slot's values for
     * each of the five fields. Slot 4 pairs with itself.
     */
    private static void drawPage(int parentX, int parentY, int position, QuadSprite page) {
        int blend = position >> 16;
        int nextStep = Math.min(blend + 1, 4);
        int start = blend * 5;
        int target = nextStep * 5;
        blend = position & 0xffff;
        int offX = MathUtil.scaleWithin(curveTable[start++], curveTable[target++], blend) + parentX;
        int offY = MathUtil.scaleWithin(curveTable[start++], curveTable[target++], blend) + 360;
        int ang = MathUtil.scaleWithin(curveTable[start++], curveTable[target++], blend);
        // Turns the degree value into the angle unit passed to setRotationY: 100 becomes 100 *
        // 205888 / 180 = 114382.
        ang = ang * 205888 / 180;
        int scale = MathUtil.scaleWithin(curveTable[start++], curveTable[target++], blend);
        // Percent to 16.16: 60 becomes 39321 and 100 becomes 0x10000.
        scale = scale * 0x10000 / 100;
        int rho = MathUtil.scaleWithin(curveTable[start++], curveTable[target++], blend);

        // Anchors the page at its bottom centre, so offX and offY mark the point where the page
        // meets its reflection.
        final int oX = - page.getWidth() / 2;
        final int oY = - page.getHeight();
        tmpMatrix.setIdentity();
        tmpMatrix.setRotationY(ang);
        tmpMatrix.setTranslation(offX << 16, offY << 16, 0);
        tmpMatrix.scale(scale, scale, scale);
        tmpMatrix.translate(oX << 16, oY << 16, 0);
        page.setFrame(grayColor(rho));
        page.drawImage(tmpMatrix);

        // mirrored reflection below the page
        tmpMatrix.setIdentity();
        tmpMatrix.setRotationY(ang);
        tmpMatrix.setTranslation(offX << 16, offY << 16, 0);
        // The negative y scale flips the page about its bottom edge, and the reflection is drawn
        // at a third of the brightness.
        tmpMatrix.scale(scale, - scale, scale);
        tmpMatrix.translate(oX << 16, oY << 16, 0);
        page.setFrame(grayColor(rho / 3));
        page.drawImage(tmpMatrix);
    }
    
    /**
     * Packs one 0 to 255 level into an opaque gray, e.g. 180 gives 0xffb4b4b4.
     */
    private static int grayColor(int composite) {
        return 0xff000000 | composite << 16 | composite << 8 | composite;
    }
    
    protected final @Override void buildMenu(ChartComponent content) {
    }
    
    protected final @Override void buildExtras(ChartComponent extras) {
        // Action ids 1 and 2 here are the codes handleCommand acts on.
        addButton(extras, 1, null, GraphicsUtil.getFrame(31), -1).getLayoutData().paddingBottom = 0;
        addChoice(extras, 2, null, GraphicsUtil.getFrame(33), -1).getLayoutData().paddingTop = 0;
    }
    
    public final @Override void onEvent(int kind, Object source, Object param) {
        // Only widget events are handled, and their action id goes through handleCommand.
        if (source instanceof Widget) {
            Widget triggered = (Widget)source;
            int key = triggered.getActionId();
            handleCommand(key);
        }
    }
    
    public final @Override void run() {
        // Opens the link of the page rounded from centerPos, then returns through restoreMenu.
        int index = centerPos + 0x8000 >> 16;
        final String address = targets[index];
        Platform.openUrl(address);
        restoreMenu();
    }
    
    private void handleCommand(int code) {
        switch (code) {
            case 1:
                // Code 1 goes to forwardToTarget; code 2 plays a click and opens the centered
                // page's link.
                forwardToTarget();
                break;
            case 2:
                GameScreen.instance.playClick();
                run();
            default:
                break;
        }
    }
}
