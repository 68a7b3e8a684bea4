/*
 * Steering variant of EffectSprite. At firstDelay ticks after spawn, and every retargetInterval
 * ticks after that, it turns its velocity toward the world unit's current target by at most
 * turnRate while keeping its speed. It moves like its parent between turns. On expiry it calls
 * finish with no unit instead of the parent's death effect.
 */
package net.brinevio.game;

public final class HomingSprite extends EffectSprite {
    private static HomingSprite prototype;

    private int turnRate;  // Maximum turn per retarget, read in degrees and stored as 16.16 radians
    /**
     * Holds the speed magnitude, set once in onSpawn from the velocity and kept through every
     * turn.
     */
    private int angle;
    private int nextTargetTime;
    private int firstDelay;  // Start-of-life delay before first retarget
    private int retargetInterval;  // How often it tries to retarget

    public HomingSprite() {
    }

    @Override
    public final void read(mojo.ByteReader reader) {
        super.read(reader);
        this.firstDelay = reader.readShort();
        this.retargetInterval = reader.readShort();
        this.turnRate = reader.readShort() * 205888 / 180;
    }

    @Override
    public final void onSpawn() {
        super.onSpawn();
        this.nextTargetTime = MissionScreen.tickCount + this.firstDelay;
        this.angle = mojo.FixedMath.hypot(this.velX, this.velY);
    }

    @Override
    public final void update() {
        if(MissionScreen.tickCount - this.spawnTime > this.lifetime) {
            // Expiry goes through finish, so the impact sound, impact effect and burst all happen
            // here, with no unit to hit.
            this.finish(null);
        }
        else {
            if(MissionScreen.tickCount >= this.nextTargetTime) {
                this.nextTargetTime = MissionScreen.tickCount + this.retargetInterval;
                MovingUnit target = this.world.getTarget();
                if(target != null) {
                    int targetX = target.posX;
                    // The target point is posX together with posY - baseY, the same point
                    // BurstSprite uses for distance.
                    int targetY = target.posY - target.baseY;
                    int dx = targetX - this.posX;
                    int dy = targetY - this.posY;
                    int targetAngle = mojo.FixedMath.atan2(dy, dx);
                    int oldAngle = mojo.FixedMath.atan2(this.velY, this.velX);
                    // The turn is clamped in either direction: with 10 degrees allowed and a
                    // target 30 degrees off, the sprite turns 10 degrees.
                    int delta = MathUtil.clampBetween(MathUtil.wrapAngleDelta(oldAngle, targetAngle), -this.turnRate, this.turnRate);
                    int newAngle = delta + oldAngle;
                    this.velX = mojo.FixedMath.mul(this.angle, mojo.FixedMath.cos(newAngle));
                    this.velY = mojo.FixedMath.mul(this.angle, mojo.FixedMath.sin(newAngle));
                    this.anim.setAngle(newAngle);
                }
            }

            this.anim.advance();
            this.posX += this.velX;
            this.posY += this.velY;
            this.anim.setPosition(this.posX, this.posY);
            this.updateBounds(this.anim);
        }
    }

    @Override
    public final mojo.BaseNode newInstance() {
        return new HomingSprite();
    }

    @Override
    public final mojo.BaseNode duplicate() {
        return combine(prototype, this);
    }

    @Override
    protected final void onAttach(mojo.BaseNode node) {
        HomingSprite sup = (HomingSprite)node;
        this.firstDelay = sup.firstDelay;
        this.retargetInterval = sup.retargetInterval;
        this.turnRate = sup.turnRate;
        super.onAttach(node);
    }

    static {
        prototype = new HomingSprite();
    }
}
