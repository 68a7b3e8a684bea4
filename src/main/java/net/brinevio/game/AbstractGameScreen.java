/*
 * Base for screens that draw an animated alien swarm behind their current scene. The swarm is a
 * shared prototype fetched on the first onShow and is switched on only while tutorialOn is set.
 * Each onFrame scrolls it, and onDraw paints it before the scene. Pointer drags and releases reach
 * the swarm only when the scene has nothing active, and then go on to the scene. addLabel and
 * addBars build and size a column of labelled entries.
 */
package net.brinevio.game;

import mojo.BaseNode;
import mojo.EventListener;
import mojo.ResourceIndex;
import mojo.TextLayout2;

public abstract class AbstractGameScreen extends BaseScreen2 {
    protected boolean tutorialOn;
    protected AlienSwarm aliens;

    @Override
    public void onShow() {
        // The swarm is built once, on the first show. onFrame, onResize and drawAliens rely on it
        // existing.
        if (aliens == null) {
            TileBackground.init();
            aliens = (AlienSwarm)BaseNode.getPrototype(175);
            aliens.initAliens();
        }
        // Runs on every show, so a change to tutorialOn between shows takes effect; the count
        // message is rebuilt only while the swarm is active.
        aliens.active = tutorialOn;
        aliens.drawCountMessage();
        super.onShow();
    }

    @Override
    public void onFrame() {
        aliens.scroll();
    }

    @Override
    public final void onDraw() {
        // The swarm is drawn first so the scene lands on top; this method is final, so subclasses
        // add overlays by overriding drawAliens.
        drawAliens();
        super.onDraw();
    }

    @Override
    public void onPointerDrag(int x, int y) {
        if (!currentScene.hasActive())
            aliens.triggerAlert();
        currentScene.onRelease(x, y);
    }

    @Override
    public void onPointerUp(int x, int y) {
        if (!currentScene.hasActive())
            aliens.checkHits(x, y);
        currentScene.onDrag(x, y);
    }
    
    public final Button2 addButton(ChartComponent container, int i) {
        Button2 button = addButton(container, 1, null, GraphicsUtil.getFrame(4), -1);
        button.getLayoutData().setPadding(20);
        return button;
    }

    public static Button2 addLabel(ChartComponent container, EventListener listener, int actionId, String text, TextLayout2 font, int mode) {
        TintedScreen tinted = new TintedScreen();
        tinted.setActionId(actionId);
        tinted.setListener(listener);
        tinted.setLayoutData(cachedStyle(2, 5));
        addLabel(tinted, text, font, -1, Border.START);
        // addBars sizes the column from this stored width.
        tinted.textWidth = font.getWidth(text);
        
        container.addChild(tinted);
        return tinted;
    }
    
    public final void addBars(ChartComponent container) {
        // Precondition: the container holds at least one child, and each child is a TintedScreen
        // from addLabel. Example: line height 40, screen height 700 and four children give 600/4 =
        // 150 per row, clamped to 60..80 = 80, so the column is 320 tall and as wide as the widest
        // label text.
        int rowHeight = ResourceIndex.lookup(1).getLineHeight();
        int minHeight = 3*rowHeight/2;
        int maxHeight = 2*rowHeight;
        int spaceRight = 0;
        int count = container.getChildCount();
        for (int i = 0; i < count; i++) {
            TintedScreen tinted = (TintedScreen)container.getChild(i);
            spaceRight = Math.max(tinted.textWidth, spaceRight);
        }
        int height = (GameMain.screenHeight-100)/count;
        height = MathUtil.clampBetween(height, minHeight, maxHeight);
        height *= count;
        
        Border layout = Border.create(2, 3);
        layout.marginTop = 0;
        layout.marginBottom = 20;
        layout.marginRight = 20;
        layout.setWidth(spaceRight, 0);
        layout.setHeight(height, 0);
        container.setLayoutData(layout);
        setMenuHidden(container);
    }
    
    @Override
    public void onResize(int width, int height) {
        GameMain.instance.configureViewport();
        if (currentScene != null)  {
            currentScene.setBounds(0, 0, GameMain.screenWidth, GameMain.screenHeight);
        }
        // The buffer is rebuilt only after onShow has run TileBackground.init and created the
        // swarm.
        if (aliens != null)
            TileBackground.buildBuffer();
    }
    
    protected void drawAliens() {
        aliens.draw();
    }

}
