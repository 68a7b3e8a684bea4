/*
 * Holds one stage of a unit's configuration, decoded by read from a stream where each optional
 * field is preceded by a presence bit. Angles are converted from degrees to 16.16 fixed-point
 * radians, and ranges are converted to pixels by toRange. Fields of the attack block and of the
 * charge block keep Java's zero or null defaults when their presence bit is clear. Unit reads
 * these public fields through its current frame.
 */
package net.brinevio.game;

import mojo.BaseNode;
import mojo.ByteReader;

public final class UnitTemplate extends BaseNode {
    public int baseTicks;
    public int speed;
    public int minRange;
    public int hitRadius;
    public int maxRange;
    public int spriteId;
    public short[] waypointFrames;
    public int idleFrame;
    public int turnRate;
    public int chaseRange;
    public int attackCooldown;
    public int attackStart;
    public int attackLength;
    public int attackDelay;
    public int repeatFrame;
    public int repeatInterval;
    public int[] hitboxes;
    public int soundId;
    public int effectId;
    public short[] deathFrames;
    public String name;
    public String description;
    private String rawName;
    @Override
    public final void read(ByteReader in) {
        rawName = (in.readBit() ? in.readAscii() : null);
        // Without an explicit name, the raw name is used.
        name = (in.readBit() ? in.readAscii() : rawName);
        description = (in.readBit() ? in.readAscii() : null);
        baseTicks = (int)in.readShort();
        // degrees to 16.16 fixed-point radians
        speed = (int)in.readShort() * 205888 / 180;
        // A stored 5 becomes 6 * 5 + 30 = 60 pixels.
        hitRadius = toRange((int)in.readShort());
        minRange = (in.readBit() ? toRange((int)in.readShort()) : 0);
        // maxRange defaults to hitRadius.
        maxRange = (in.readBit() ? toRange((int)in.readShort()) : hitRadius);
        spriteId = (in.readBit() ? (int)in.readShort() : -1);
        waypointFrames = in.readShortArray();
        // Without this block chaseRange stays 0, so the unit never scans, and hitboxes stays null.
        if (in.readBit()) {
            idleFrame = (int)in.readShort();
            // Default turn of 10 degrees: 10 * 205888 / 180 = 11438.
            turnRate = 11438;
            if (in.readBit()) turnRate = (int)in.readShort() * 205888 / 180;
            // Unless given, bursts are unlimited because shouldAttack compares stepCount with this
            // value.
            chaseRange = Integer.MAX_VALUE;
            if (in.readBit()) chaseRange = (int)in.readShort();
            if (in.readBit()) attackCooldown = (int)in.readShort();
            if (in.readBit()) attackStart = (int)in.readByte();
            if (in.readBit()) attackLength = (int)in.readByte();
            attackDelay = (int)in.readShort();
            // A given cooldown is extended by one attack loop: 60 with attackDelay 6 becomes 66.
            if (attackCooldown > 0) attackCooldown += attackDelay;
            repeatFrame = -1;
            if (in.readBit()) {
                repeatFrame = (int)in.readShort();
                repeatInterval = (in.readBit() ? (int)in.readShort() : attackDelay);
                // An interval of 0 becomes Integer.MAX_VALUE, avoiding a zero divisor in fireAt.
                if (repeatInterval == 0) repeatInterval = Integer.MAX_VALUE;
            }
            // per hitbox: delay, start x, start y, direction x, direction y, projectile prototype
            int n = (int)in.readShort();
            hitboxes = new int[n * 6];
            for (int i = 0, off = 0; i < n; i++) {
                hitboxes[off++] = (int)in.readByte();
                hitboxes[off++] = in.readInt();
                hitboxes[off++] = in.readInt();
                hitboxes[off++] = in.readInt();
                hitboxes[off++] = in.readInt();
                hitboxes[off++] = (int)in.readShort();
            }
        }
        // Sound, effect and the clips of the charged state, used by Unit's states 8 and 9.
        if (in.readBit()) {
            soundId = (int)in.readShort();
            effectId = (int)in.readShort();
            deathFrames = in.readShortArray();
        }
    }
    private static final int toRange(int i) {
        // 0 stays 0; any other value i becomes 6 * i + 30 pixels.
        return (i == 0 ? 0 : (6 * i + 30));
    }
}
