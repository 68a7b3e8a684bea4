/*
 * Animated tiled background with a group of dancing aliens. read takes the start offset and alien
 * list from data, and initAliens must then run once before scroll or draw. Each frame, scroll
 * advances two wave curves and updates the live aliens, and draw tints the tiles from a colour
 * curve, moves those aliens and shows the score labels. Only the first alienCount aliens take
 * part: one per 100 000 points of total score, up to the number read.
 */
package net.brinevio.game;

import mojo.BaseNode;
import mojo.ByteReader;
import mojo.GlRenderer;
import mojo.KeyframeCurve;
import mojo.MeshRenderer;
import mojo.NumberText;
import mojo.TextAppender;
import mojo.TextBuilder;
import mojo.TextLayout2;

public final class AlienSwarm extends TileBackground {
    boolean active;
    private int frame;
    private KeyframeCurve xWave;
    private KeyframeCurve yWave;
    private KeyframeCurve colorCycle;
    private int lastHitTime;
    private int alienCount;
    private int danceCounter;
    private TextAppender countLabel;
    private TextAppender messageLabel;
    private int startX;
    private int startY;
    private Alien[] aliens;

    @Override
    public final void read(ByteReader b) {
        startX = b.readShort();
        startY = b.readShort();
        int c = b.readShort(); // alien count
        aliens = new Alien[c];
        for (int i = 0; i < c; i++) {
            Alien a = new Alien();
            a.read(b);
            aliens[i] = a;
        }
    }

    public final int getAlienCount() {
        return alienCount;
    }
    
    public final void initAliens() {
        super.setTextures(startX, startY, true);
        xWave = (KeyframeCurve)BaseNode.getPrototype(10);
        yWave = (KeyframeCurve)BaseNode.getPrototype(11);
        colorCycle = (KeyframeCurve)BaseNode.getPrototype(8);
        // Spawn box example: on a 1000 by 600 screen, x lies in 150..700 and y in 48..480, and the
        // first two aliens sit at its centre, 425 by 264.
        int minX = GameMain.screenWidth*15/100;
        int maxX = GameMain.screenWidth*70/100;
        int minY = GameMain.screenHeight*8/100;
        int maxY = GameMain.screenHeight*80/100;
        for (int i = 0; i < aliens.length; i++) {
            KeyframeCurve c = (KeyframeCurve)BaseNode.getPrototype(MathUtil.randomBelow(5)+13);
            int x = MathUtil.randomBetween(minX, maxX);
            int y = MathUtil.randomBetween(minY, maxY);
            // the first two aliens start in the middle
            if (i < 2) {
                x = (maxX+minX)/2;
                y = (minY+maxY)/2;
            }
            // Start times go back by a multiple of 30 frames, so the aliens begin at different
            // points of their paths.
            int startTime = GameMain.frameCount-MathUtil.randomBelow(10)*30;
            aliens[i].init(x, y, startTime, c);
        }
        // Far in the past, so the label fade starts out finished and the labels stay hidden until
        // the first alert.
        lastHitTime = -160;
        countLabel = TextLayout2.getInstance(2).createMetrics();
        messageLabel = TextLayout2.getInstance(3).createMetrics();
    }

    public final void drawCountMessage() {
        if (active) {
            int score = GameScreen.instance.getTotalScore();
            // Example: a score of 250 000 gives 250000/100000+1 = 3 aliens; the clamp caps this at
            // the number of aliens read.
            alienCount = MathUtil.clampBetween(score/100000+1, 0, aliens.length);
            TextBuilder text = Gfx.textBuffer;
            text.clear();
            text.append('*');
            text.append(' ');
            NumberText.writeInt(text, score);
            countLabel.append(text, 0);
            
            text.clear();
            text.replaceAll("$1 Dancing Aliens", "$1", String.valueOf(alienCount));
            text.append('\n');
            text.append("New alien added for every 100 000 score points.");
            messageLabel.append(text, 16);
        }
    }
    
    public final void triggerAlert() {
        if (active) {
            lastHitTime = GameMain.frameCount;
            // The counter's low bit alternates between sounds 184 and 185 on successive alerts.
            Gfx.playSound((danceCounter++&1)+184);
        }
    }

    public final void checkHits(int x, int y) {
        if (active) {
            for (int i = 0; i < alienCount; i++) {
                // Each alien stuns itself when the point lies within 100 pixels of it, since 10000
                // is the squared radius.
                aliens[i].stunIfNear(x, y);
            }
        }
    }
    
    @Override
    public final void scroll() {
        frame++;
        int[] vec = xWave.evaluateLooped(frame);
        // Only component 0 of each wave is used, and the modulus keeps both offsets wrapped.
        scrollOffset = (scrollOffset+vec[0])%wrapWidth;
        vec = yWave.evaluateLooped(frame);
        baseX = (baseX+vec[0])%wrapHeight;
        if (active)
            for (int i = 0; i < alienCount; i++)
                aliens[i].update();
    }
    
    @Override
    public final void draw() {
        super.draw();
        int[] vec = colorCycle.evaluateLooped(frame);
        
        // Curve components are 16.16 fractions, so 32768 gives 32768*255>>16 = 127.
        int r = vec[0]*255>>16;
        int g = vec[1]*255>>16;
        int b = vec[2]*255>>16;
        int color = 0xFF000000|(r<<16)|(g<<8)|b;
        // Blend mode 4 is used for the full-screen tint, then mode 3 is restored, the mode
        // GameMain.init sets.
        GlRenderer.instance.setBlendMode(4);
        MeshRenderer.fillRect(color, 0, 0, GameMain.screenWidth, GameMain.screenHeight);
        GlRenderer.instance.setBlendMode(3);

        if (active) {
            for (int i = 0; i < alienCount; i++)
                aliens[i].move();
            
            // the labels fade out after the last alert
            int c = MathUtil.interpolate(
                    255,
                    0,
                    Math.max(GameMain.frameCount-lastHitTime-80, 0),
                    30);
            // The fade step stays 0 for 80 frames after an alert and then runs against a span of
            // 30; the labels are skipped once the value is 0.
            if (c > 0) {
                c = JsonUtils.replicateByte(c);
                countLabel.setFrame(c);
                countLabel.drawAnchored(GameMain.screenWidth/2, 8, 20);

                messageLabel.setFrame(c);
                messageLabel.drawAnchored(GameMain.screenWidth/2, GameMain.screenHeight-8, 24);
            }
        }
    }
} // end AlienSwarm
