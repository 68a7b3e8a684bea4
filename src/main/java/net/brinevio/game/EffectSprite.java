/*
 * Projectile that flies in a straight line from a start point with a fixed per-tick velocity, both
 * taken from the world unit in onSpawn. Each update moves it and its animation until lifetime
 * passes, then plays an optional death effect and removes it. A collision message for an actor
 * with mask bit value 2 damages that unit and calls finish. finish plays the impact sound and
 * effect, optionally triggers a BurstSprite prototype, and removes the sprite. Subclasses such as
 * HomingSprite reuse the position, velocity, lifetime and finish.
 */
package net.brinevio.game;

public class EffectSprite extends Projectile {
    private static EffectSprite prototype;

    private int spawnSpeed;
    private int damageType;
    private int damage;
    private int animId;
    private int spawnSound;
    private int spawnEffect;
    private int impactSound;
    private int impactEffect;
    private int deathEffect;
    /**
     * Ticks after spawn before expiry; a read value of 0 becomes 0x7FFFFFFF, so the sprite
     * effectively lasts until it hits.
     */
    protected int lifetime;
    protected int posX;
    protected int posY;
    /**
     * Per-tick displacement in the units of posX and posY, added once per update.
     */
    protected int velX;
    protected int velY;
    /**
     * Prototype id of the BurstSprite used on impact, or -1 for none.
     */
    private int spawnType;
    private int spawnLife;
    protected final PageTurnSprite anim;
    private final mojo.Outline outline;

    public EffectSprite() {
        this.anim = new PageTurnSprite();
        this.outline = new mojo.Outline();
    }

    @Override
    public void read(mojo.ByteReader reader) {
        this.lifetime = reader.readShort();
        int deathEffect = -1;
        if(reader.readBit()) {
            this.spawnType = reader.readShort();
            // Both values are stored times 6; spawnSpeed defaults to spawnLife, so a raw 5 with no
            // second value gives 30 and 30.
            this.spawnLife = reader.readShort() * 6;
            this.spawnSpeed = this.spawnLife;
            if(reader.readBit()) {
                this.spawnSpeed = reader.readShort() * 6;
            }
        }
        else {
            this.spawnType = -1;
        }

        this.damageType = reader.readShort();
        this.damage = reader.readInt();
        this.animId = reader.readShort();
        int value;
        if(reader.readBit()) {
            value = reader.readShort();
        }
        else {
            value = -1;
        }

        this.spawnSound = value;
        if(reader.readBit()) {
            value = reader.readShort();
        }
        else {
            value = -1;
        }

        this.spawnEffect = value;
        if(reader.readBit()) {
            value = reader.readShort();
        }
        else {
            value = -1;
        }

        this.impactSound = value;
        if(reader.readBit()) {
            value = reader.readShort();
        }
        else {
            value = -1;
        }

        this.impactEffect = value;
        if(reader.readBit()) {
            deathEffect = reader.readShort();
        }

        this.deathEffect = deathEffect;
        if(this.lifetime == 0) {
            this.lifetime = 0x7FFFFFFF;
        }
    }

    @Override
    public void onSpawn() {
        super.onSpawn();
        this.active = true;
        this.setCell(4, 2);
        this.anim.loadFrames(this.animId);
        this.anim.setBlend(1);
        this.anim.setRepeat(0);
        CellKey scratchA = Projectile.scratchA;
        CellKey scratchB = Projectile.scratchB;
        // The first endpoint is the start position and the second is the per-tick velocity.
        this.world.computeEndpoints(this.index, scratchA, scratchB);
        this.posX = scratchA.x;
        this.posY = scratchA.y;
        this.velX = scratchB.x;
        this.velY = scratchB.y;
        // The animation is turned to face along the velocity.
        int angle = mojo.FixedMath.atan2(this.velY, this.velX);
        this.anim.setAngle(angle);
        this.anim.setPosition(this.posX, this.posY);
        if(this.spawnSound != -1) {
            MissionScreen.attachEffect(this.anim, this.spawnSound);
        }

        if(this.spawnEffect != -1) {
            PooledEffect.obtain(this.spawnEffect, this.posX, this.posY, 5, MathUtil.randomBelow(411776));
        }
    }

    @Override
    public void update() {
        // The test is strict, so the effect is removed once elapsed reaches lifetime + 1. The
        // death effect plays only if the anim is visible.
        if(MissionScreen.tickCount - this.spawnTime > this.lifetime) {
            if(this.deathEffect != -1) {
                if(this.anim.isOnScreen()) {
                    PooledEffect.obtain(this.deathEffect, this.posX, this.posY, 5, MathUtil.randomBelow(205888));
                }
            }

            MissionScreen.instance.removeEntity(this);
        }
        else {
            this.anim.advance();
            this.posX += this.velX;
            this.posY += this.velY;
            this.anim.setPosition(this.posX, this.posY);
            this.updateBounds(this.anim);
        }
    }

    @Override
    public final void draw() {
        if(this.anim.isOnScreen()) {
            MissionScreen.pushEffect(this.anim, 3);
        }
    }

    @Override
    public final void refresh() {
        this.updateBounds(this.anim);
    }

    @Override
    protected final mojo.Outline buildShape() {
        this.anim.drawInto(this.outline);
        return this.outline;
    }

    @Override
    public final void onMessage(int id, Object payload) {
        if(id == 1) {
            Actor target = (Actor)payload;
            // Only mask bit value 2 is tested; actors without it are ignored and the sprite keeps
            // flying.
            if((target.collisionMask & 0xFFFF & 2) != 0) {
                MovingUnit unit = (MovingUnit)target;
                unit.applyDamage(this.damageType, this.damage);
                this.finish(unit);
            }
        }
        else {
            super.onMessage(id, payload);
        }
    }

    /**
     * Used for hits and, from HomingSprite, for expiry with a null unit.
     */
    protected final void finish(MovingUnit unit) {
        if(this.impactSound != -1) {
            MissionScreen.attachEffect(this.anim, this.impactSound);
        }

        if(this.impactEffect != -1) {
            PooledEffect.obtain(this.impactEffect, this.posX, this.posY, 5, MathUtil.randomBelow(205888));
        }

        if(this.spawnType != -1) {
            BurstSprite burst = (BurstSprite)mojo.BaseNode.getPrototype(this.spawnType);
            // spawnLife 0 applies the prototype's effects straight to the hit unit, or none when
            // the unit is null; otherwise a copy grows from radius spawnSpeed to spawnLife at the
            // impact point with a random angle.
            if(this.spawnLife == 0) {
                if(unit != null) {
                    burst.applyEffects(unit);
                }
            }
            else {
                BurstSprite dup = (BurstSprite)burst.duplicate();
                dup.setBurst(this.posX, this.posY, MathUtil.randomBelow(205888), this.spawnSpeed, this.spawnLife);
                MissionScreen.instance.addEntity(dup);
            }
        }

        MissionScreen.instance.removeEntity(this);
    }

    @Override
    public mojo.BaseNode newInstance() {
        return new EffectSprite();
    }

    @Override
    public mojo.BaseNode duplicate() {
        return combine(prototype, this);
    }

    /**
     * Copies configuration only. Position and velocity are set again in onSpawn.
     */
    @Override
    protected void onAttach(mojo.BaseNode node) {
        EffectSprite sup = (EffectSprite)node;
        this.lifetime = sup.lifetime;
        this.spawnType = sup.spawnType;
        this.spawnLife = sup.spawnLife;
        this.spawnSpeed = sup.spawnSpeed;
        this.damageType = sup.damageType;
        this.damage = sup.damage;
        this.animId = sup.animId;
        this.spawnSound = sup.spawnSound;
        this.spawnEffect = sup.spawnEffect;
        this.impactSound = sup.impactSound;
        this.impactEffect = sup.impactEffect;
        this.deathEffect = sup.deathEffect;
        super.onAttach(sup);
    }

    static {
        prototype = new EffectSprite();
    }
}
