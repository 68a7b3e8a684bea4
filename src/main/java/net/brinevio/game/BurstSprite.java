/*
 * Area effect that applies slow, poison, burn, stun and a hit animation to units around a point.
 * read fills the configuration, then attach takes the center and radii from the world unit, or
 * setBurst sets them directly. onSpawn prepares the expanding animation and derives duration when
 * none was read. On each update while elapsed ticks stay within duration, effects go to units
 * inside a radius interpolated from startRadius toward endRadius, or to the selected units when
 * there is no radius. After that the entity is removed once its animation stops playing.
 */
package net.brinevio.game;

public final class BurstSprite extends Projectile {
    /**
     * Scratch list shared by every BurstSprite and, through a prototype, by TrailSprite; each
     * query clears it first, so its contents hold only until the next query.
     */
    private static ObjectList hitList;
    private static BurstSprite prototype;

    /**
     * Zero skips the animation setup in onSpawn and the drawing in draw.
     */
    private int burstDuration;
    private int fadeAnimId;
    private int centerX;
    private int centerY;
    /**
     * Radii are whole units, compared against positions shifted right by 16 in damageInRadius.
     */
    private int endRadius;
    private int startRadius;
    private PageTurnSprite anim;
    private int duration;
    private int slowAmount;
    private int poisonAmount;
    private int burnAmount;
    private int stunAmount;
    private int hitFrames;
    private int hitAnimId;
    private int spinSpeed;

    public BurstSprite() {
        this.anim = new PageTurnSprite();
    }

    @Override
    public final void read(mojo.ByteReader reader) {
        // The optional amounts default to 0, which disables them in applyEffects. If duration
        // stays 0 here, onSpawn derives it from the frame range.
        int stun = 0;
        if(reader.readBit()) {
            this.duration = reader.readShort();
        }

        int value = reader.readBit() ? reader.readShort() : 0;
        this.slowAmount = value;
        value = reader.readBit() ? reader.readShort() : 0;
        this.poisonAmount = value;
        value = reader.readBit() ? reader.readShort() : 0;
        this.burnAmount = value;
        if(reader.readBit()) {
            stun = reader.readShort();
        }

        this.stunAmount = stun;
        if(reader.readBit()) {
            this.hitFrames = reader.readShort();
            this.hitAnimId = reader.readInt();
        }

        this.burstDuration = reader.readShort();
        if(this.burstDuration > 0) {
            // A nonzero raw value becomes raw * 6 + 30, so 4 gives 54; zero stays zero.
            this.burstDuration = this.burstDuration * 6 + 30;
        }

        this.spinSpeed = reader.readShort();
        this.fadeAnimId = reader.readBit() ? reader.readShort() : -1;
    }

    @Override
    public final void attach(Unit world, int index) {
        super.attach(world, index);
        CellKey scratchA = Projectile.scratchA;
        CellKey scratchB = Projectile.scratchB;
        // Only the first endpoint is used; the second is filled but not read here.
        world.computeEndpoints(index, scratchA, scratchB);
        this.centerX = scratchA.x;
        this.centerY = scratchA.y;
        this.endRadius = world.getHitRadius();
        // A hit radius of 80 gives radii 30 to 80, while a hit radius of 20 gives 20 to 20.
        this.startRadius = Math.min(30, this.endRadius);
        this.anim.setAngle(0);
    }

    /**
     * Places a burst without a world; EffectSprite.finish calls it at its impact point with
     * spawnSpeed as start radius and spawnLife as end radius.
     */
    public final void setBurst(int centerX, int centerY, int angle, int startRadius, int endRadius) {
        this.centerX = centerX;
        this.centerY = centerY;
        this.startRadius = startRadius;
        this.endRadius = endRadius;
        this.anim.setAngle(angle);
    }

    @Override
    public final void onSpawn() {
        super.onSpawn();
        this.anim.reset();
        if(this.burstDuration > 0) {
            int startScale;
            if(this.endRadius > 0) {
                // For example, endRadius 27 with burstDuration 54 gives 0x8000.
                startScale = (this.endRadius << 16) / this.burstDuration;
            }
            else {
                startScale = 0x10000;
            }

            this.anim.loadFrames(this.spinSpeed);
            this.anim.setBlend(1);
            this.anim.setUniformScale(startScale);
            this.anim.setPosition(this.centerX, this.centerY);
            this.anim.setRepeat(1);
        }

        // For example, last frame 10 and origin 3 give 8 ticks of effect.
        if(this.duration == 0) {
            mojo.Figure frame = mojo.Figure.getFrame(this.spinSpeed);
            this.duration = frame.getLastFrame() - frame.getOriginX() + 1;
        }

        if(this.fadeAnimId != -1) {
            MissionScreen.attachEffect(this.anim, this.fadeAnimId);
        }
    }

    @Override
    public final void update() {
        this.anim.advance();
        int elapsed = MissionScreen.tickCount - this.spawnTime;
        // Past duration no more effects are applied, but the entity stays until its animation has
        // finished.
        if(elapsed > this.duration) {
            if(!this.anim.isPlaying()) {
                MissionScreen.instance.removeEntity(this);
            }
        }
        else {
            boolean hasEffect = true;
            // Any nonzero amount or hit animation id enables effects; otherwise the burst only
            // plays its animation.
            if((this.slowAmount | this.poisonAmount | this.burnAmount | this.stunAmount | this.hitAnimId) != 0) {
            }
            else {
                hasEffect = false;
            }

            if(hasEffect) {
                if(this.endRadius > 0) {
                    int radius = MathUtil.interpolate(this.startRadius, this.endRadius, elapsed, this.duration);
                    this.damageInRadius(this.centerX, this.centerY, radius);
                }
                else {
                    // With no radius, every unit collected with filter 2 is hit on each tick,
                    // without a distance check.
                    BurstSprite.hitList.clear();
                    MissionScreen.instance.collectSelected(BurstSprite.hitList, 2);
                    int size = BurstSprite.hitList.getSize();
                    int i;
                    for(i = 0; i < size; ++i) {
                        this.applyEffects(((MovingUnit)BurstSprite.hitList.get(i)));
                    }
                }
            }
        }
    }

    /**
     * Takes a 16.16 center and a whole-unit radius, gathers candidates in the bounding square,
     * then keeps only living units strictly inside the circle.
     */
    protected final void damageInRadius(int centerX, int centerY, int radius) {
        int cellX = centerX >> 16;
        int cellY = centerY >> 16;
        BurstSprite.hitList.clear();

        // AABB pre-check
        MissionScreen.instance.queryEntities(BurstSprite.hitList, 2, cellX - radius, cellY - radius,
                cellX + radius, cellY + radius);
        // The test is strict: dx 3 and dy 4 against radius 5 give 25, which is not below 25, so
        // that unit is skipped.
        int radioSq = radius * radius;
        int size = BurstSprite.hitList.getSize();
        int i;

        // Exact distance check on the AABB candidates
        for(i = 0; i < size; ++i) {
            MovingUnit candidate = (MovingUnit)BurstSprite.hitList.get(i);
            if(candidate.isDead()) {
                continue;
            }

            int dx = (candidate.posX >> 16) - cellX;
            // The vertical position is posY minus baseY, the same point HomingSprite aims at.
            int dy = (candidate.posY - candidate.baseY >> 16) - cellY;
            if(dx * dx + dy * dy >= radioSq) {
                continue;
            }

            this.applyEffects(candidate);
        }
    }

    /**
     * Each effect fires only when its amount is positive, once per call, so update reapplies them
     * on every tick a unit stays in range.
     */
    protected final void applyEffects(MovingUnit unit) {
        if(!unit.isDead()) {
            if(this.hitAnimId > 0) {
                unit.applyDamage(this.hitFrames, this.hitAnimId);
            }

            if(this.slowAmount > 0) {
                unit.delayAction(this.slowAmount);
            }

            if(this.poisonAmount > 0) {
                unit.delayRecoil(this.poisonAmount);
            }

            if(this.burnAmount > 0) {
                unit.extendFreeze(this.burnAmount);
            }

            if(this.stunAmount > 0) {
                unit.extendStun(this.stunAmount);
            }
        }
    }

    @Override
    public final void draw() {
        // The anim is configured only when burstDuration is positive, so nothing else is drawn.
        if(this.burstDuration > 0 && this.anim.isOnScreen()) {
            MissionScreen.pushEffect(this.anim, 5);
        }
    }

    @Override
    public final mojo.BaseNode newInstance() {
        return new BurstSprite();
    }

    @Override
    public final mojo.BaseNode duplicate() {
        return combine(prototype, this);
    }

    /**
     * Copies every field that read fills; center, radii and animation state come from attach or
     * setBurst instead.
     */
    @Override
    protected final void onAttach(mojo.BaseNode node) {
        BurstSprite sup = (BurstSprite)node;
        this.duration = sup.duration;
        this.slowAmount = sup.slowAmount;
        this.poisonAmount = sup.poisonAmount;
        this.burnAmount = sup.burnAmount;
        this.stunAmount = sup.stunAmount;
        this.hitFrames = sup.hitFrames;
        this.hitAnimId = sup.hitAnimId;
        this.spinSpeed = sup.spinSpeed;
        this.burstDuration = sup.burstDuration;
        this.fadeAnimId = sup.fadeAnimId;
        super.onAttach(sup);
    }

    static {
        hitList = new ObjectList(16);
        prototype = new BurstSprite();
    }
}
