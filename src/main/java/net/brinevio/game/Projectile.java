/*
 * Actor base that records, through attach, the Unit it belongs to and its index there, holds a
 * layer value and shares two static CellKey buffers.
 */
package net.brinevio.game;

public class Projectile extends Actor {
    /**
     * Shared output buffers for computeEndpoints. Read them before the next call.
     */
    static final CellKey scratchA;
    static final CellKey scratchB;
    protected int layer;
    protected Unit world;
    protected int index;

    static {
        scratchA = new CellKey();
        scratchB = new CellKey();
    }

    public void attach(Unit world, int index) {
        this.world = world;
        this.index = index;
    }
}
