package net.brinevio.game;

import mojo.ByteReader;
import mojo.KeyframeCurve;

/**
 * One dancer of the swarm. Its position and path offsets are 16.16 fixed point.
 */
public final class Alien extends Actor {
    private MovingUnit type;
    private int variant;
    private int posX;
    private int posY;
    private int xAnchor;
    private int speed;
    private KeyframeCurve path;
    private short[] noteTable;
    private int stunUntil;
    private final PageTurnSprite body = new PageTurnSprite();

    @Override
    public final void read(ByteReader b) {
        type = (MovingUnit)b.readObject();
        variant = b.readShort();
    }
    
    public final void init(int x, int y, int xAnchor, KeyframeCurve path) {
        posX = x<<16;
        posY = y<<16;
        this.xAnchor = xAnchor;
        this.path = path;
        // For example, variant 5 and base speed 100 give 100. The speed is a 16.16 rate, where 65536
        // means one path step per frame.
        speed = variant*20*type.getBaseSpeed()/100;
        noteTable = type.getFrames();
        body.setUniformScale(type.getScale());
        update();
    }
    
    @Override
    public final void update() {
        if (!body.advance()) {
            // The last frame set is never picked, so noteTable needs at least two entries.
            int i = MathUtil.randomBelow(noteTable.length-1);
            body.loadFrames(noteTable[i]);
            body.setRepeat(1);
        }
        // a stunned alien falls behind on its path
        if (GameMain.frameCount < stunUntil) {
            // Each stunned update moves the path time back by 10*speed>>16.
            xAnchor += 10;
        }
    }
    
    public final void move() {
        // The long product avoids overflow before the shift.
        int t = (int)((long)(GameMain.frameCount-xAnchor)*speed>>16);
        int[] offs = path.evaluateLooped(t);
        int px = posX+offs[0];
        int py = posY+offs[1];
        body.setPosition(px, py);
        body.update();
    }

    public final void stunIfNear(int x, int y) {
        int bx = body.posX>>16;
        int by = body.posY>>16;
        int dx = x-bx;
        int dy = y-by;
        // Within 100 pixels (10000 is 100 squared), the alien is stunned for 5 frames.
        if (dx*dx+dy*dy <= 10000) {
            stunUntil = GameMain.frameCount+5;
        }
    }
} // end Alien
