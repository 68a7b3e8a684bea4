/*
 * Beam drawn from the world unit's start point to its grid position while that unit attacks. read
 * fills the scale, damage, optional burst and frame ids, with absent frames stored as -1. onSpawn
 * loads the head and any tail or end overlays. Each update advances the parts and recomputes their
 * placement through updateParts. It also damages the current target and runs the optional burst.
 * The beam removes itself as soon as the world unit is dead or stops attacking.
 */
package net.brinevio.game;

public final class TrailSprite extends Projectile {
    private static TrailSprite prototype;

    private int tailFrames;
    private int endFrames;
    /**
     * 16.16 factor, 0x10000 when absent, passed with the distance to head.setScale and used as the
     * overlays' uniform scale.
     */
    private int scale;
    private int burstId;
    private int burstSpeed;
    private int speed;
    private int damageType;
    private int damageAmount;
    private int auxFrames;
    private int headFrames;
    private PageTurnSprite head;
    private PageTurnSprite tail;
    private PageTurnSprite end;

    public TrailSprite() {
        this.head = new PageTurnSprite();
        this.tail = new PageTurnSprite();
        this.end = new PageTurnSprite();
    }

    @Override
    public final void read(mojo.ByteReader reader) {
        int scaleValue;
        if(reader.readBit()) {
            scaleValue = reader.readInt();
        }
        else {
            scaleValue = 0x10000;
        }
        this.scale = scaleValue;
        this.burstId = -1;
        if(reader.readBit()) {
            this.burstId = reader.readShort();
            // Stored times 6; update uses burstSpeed as the burst radius.
            this.burstSpeed = reader.readShort() * 6;
            this.speed = this.burstSpeed;
            if(reader.readBit()) {
                this.speed = reader.readShort() * 6;
            }
        }

        this.damageType = reader.readShort();
        this.damageAmount = reader.readInt();
        int lastFrames = -1;
        int frames;
        if(reader.readBit()) {
            frames = reader.readShort();
        }
        else {
            frames = -1;
        }

        this.auxFrames = frames;
        this.headFrames = reader.readShort();
        if(reader.readBit()) {
            frames = reader.readShort();
        }
        else {
            frames = -1;
        }

        // Each optional frame id is stored as -1 when absent. onSpawn and draw skip overlays
        // that hold -1.
        this.tailFrames = frames;
        if(reader.readBit()) {
            lastFrames = reader.readShort();
        }

        this.endFrames = lastFrames;
        // The layer is fixed at 1 for every trail and copied in onAttach.
        this.layer = 1;
    }

    @Override
    public final void onSpawn() {
        super.onSpawn();
        this.head.loadFrames(this.headFrames);
        this.head.setBlend(1);
        this.head.setRepeat(0);
        if(this.tailFrames != -1) {
            this.initOverlay(this.tail, this.tailFrames);
        }

        if(this.endFrames != -1) {
            this.initOverlay(this.end, this.endFrames);
        }

        this.updateParts();
    }

    private void initOverlay(PageTurnSprite overlay, int frames) {
        // Overlays take a frame range from the figure, whereas the head uses loadFrames.
        overlay.setFrameRange(mojo.Figure.getFrame(frames));
        overlay.setTag(5);
        overlay.setUniformScale(this.scale);
        overlay.setBlend(1);
        overlay.setRepeat(0);
    }

    private void updateParts() {
        CellKey scratchA = Projectile.scratchA;
        CellKey scratchB = Projectile.scratchB;
        // The start point comes from the first endpoint and the end point from the world's grid
        // position, which update also uses as the burst center.
        this.world.computeEndpoints(this.index, scratchA, scratchB);
        int x0 = scratchA.x;
        int y0 = scratchA.y;
        int x1 = this.world.gridX;
        int y1 = this.world.gridY;
        int dx = x1 - x0;
        int dy = y1 - y0;
        // A length of 100 units, 100 << 16, gives 25600 after the division.
        int distance = mojo.FixedMath.hypot(dx, dy) / 256;
        int angle = mojo.FixedMath.atan2(dy, dx);
        this.head.setScale(distance, this.scale);
        this.head.setAngle(angle);
        this.head.setPosition(x0, y0);
        this.tail.setPosition(x0, y0);
        this.end.setPosition(x1, y1);
    }

    @Override
    public final void update() {
        if(this.world.isAlive() && this.world.isAttacking()) {
            this.head.advance();
            this.tail.advance();
            this.end.advance();
            this.updateParts();
            MovingUnit target = this.world.getTarget();
            if(target != null && this.damageAmount > 0) {
                // Damage reaches the current target on every tick of the beam, not once.
                target.applyDamage(this.damageType, this.damageAmount);
                target.critTick = MissionScreen.tickCount;
            }

            // The burst runs the prototype's damageInRadius directly, using its amounts and the
            // shared hit list, so no entity or animation is spawned.
            if(this.burstId != -1) {
                ((BurstSprite)mojo.BaseNode.getPrototype(this.burstId)).damageInRadius(this.world.gridX, this.world.gridY, this.burstSpeed);
            }
        }
        else {
            MissionScreen.instance.removeEntity(this);
        }
    }

    @Override
    public final void draw() {
        // The head is always drawn; the overlays only when their frame id was read.
        MissionScreen.pushEffect(this.head, 5);
        if(this.tailFrames != -1) {
            MissionScreen.pushEffect(this.tail, 5);
        }

        if(this.endFrames != -1) {
            MissionScreen.pushEffect(this.end, 5);
        }
    }

    @Override
    public final mojo.BaseNode newInstance() {
        return new TrailSprite();
    }

    @Override
    public final mojo.BaseNode duplicate() {
        return combine(TrailSprite.prototype, this);
    }

    /**
     * Copies configuration only. The part sprites get set up again in onSpawn.
     */
    @Override
    protected final void onAttach(mojo.BaseNode node) {
        TrailSprite sup = (TrailSprite)node;
        this.layer = sup.layer;
        this.scale = sup.scale;
        this.burstId = sup.burstId;
        this.burstSpeed = sup.burstSpeed;
        this.speed = sup.speed;
        this.damageType = sup.damageType;
        this.damageAmount = sup.damageAmount;
        this.auxFrames = sup.auxFrames;
        this.headFrames = sup.headFrames;
        this.tailFrames = sup.tailFrames;
        this.endFrames = sup.endFrames;
        super.onAttach(sup);
    }

    static {
        prototype = new TrailSprite();
    }
}
