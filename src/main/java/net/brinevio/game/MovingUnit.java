/*
 * Simulates one enemy creep from its definition to its death. read fills a definition from a
 * ByteReader, and duplicate or onAttach copy that definition onto a unit built with the shared
 * prototype; launch then places the copy on a Path and scales its speed and health. update drives
 * the state: 3 grows the sprite in, 1 walks from cell centre to cell centre, 4 plays a copy of the
 * follow-up Route, and 2 marks death. applyDamage spends the shield before health, and finishMove
 * plays the death effect, applies the impact, strikes a nearby tower and then either removes the
 * unit or starts its route.
 */
package net.brinevio.game;

import mojo.BaseNode;
import mojo.ByteReader;
import mojo.Figure;
import mojo.KeyframeCurve;
import mojo.Outline;
import mojo.FixedMath;

/**
 * Enemy unit that walks along a Path, tracks health, shield and status effects, and plays its
 * death effect or follow-up route when killed.
 */
public final class MovingUnit extends Actor
{
    static int currentTick;

    /**
     * Base passed to combine by duplicate and onEvent when a new unit is made from a definition.
     */
    private static MovingUnit prototype = new MovingUnit();

    private int baseSpeed;
    private int wobble;
    private int scale;
    private int anchorY;
    private short[] frameIds;
    private short[] effectIds;
    private int effectOverride;
    private Route route;

    /**
     * 3 grows in after launch, 1 walks the path, 2 is dead and blocks a second finishMove, and 4
     * plays the follow-up route.
     */
    private int state;
    private int impactCell;
    private int impactPower;
    private int scaleFactor;
    int lastHitTick;
    private int shieldPower;
    /**
     * Health and max health are 16.16 fixed point.
     */
    private int hpFixed;
    private int moveSpeed;

    private Path path;
    private int pathLength;
    private int pathIndex;

    private int segStartX;
    private int segStartY;
    private int segDeltaX;
    private int segDeltaY;
    private int segProgress;
    /**
     * segProgress and segLength are 16.16 pixel distances along the current segment, which runs
     * from segStartX/Y by segDeltaX/Y.
     */
    private int segLength;

    private int freezeUntil;
    private int stunUntil;
    private int actionHoldUntil;
    private int recoilUntil;
    private int mapWidth;
    private int launchScaleX;
    private int launchScaleY;

    private Route activeRoute;
    private int animUntil;

    public String label;
    int startIndex;
    int baseY;
    int posX;
    int posY;
    int critTick;
    int alertTick;
    /** Route.applyTo's counts of this creep in a wave: without and with a shield. */
    int progressA;
    int progressB;
    private int maxHp;
    private int regenRate;
    private int layer;
    private int flags;

    public String description;

    private final PageTurnSprite body = new PageTurnSprite();
    private final PageTurnSprite shieldSprite = new PageTurnSprite();
    private final PageTurnSprite turretSprite = new PageTurnSprite();
    private final IconSprite healthBar = new IconSprite();
    private final Outline outline = new Outline();

    @Override
    public final void read(ByteReader reader)
    {
        label = reader.readAscii();
        description = reader.readAscii();
        // Max health becomes 16.16, so a stored 50 gives 3276800.
        maxHp = reader.readShort() << 16;
        regenRate = reader.readBit() ? reader.readInt() / 100 : 0;
        layer = reader.readBit() ? reader.readByte() : 1;
        int flagCount = reader.readShort();
        for (int j = 0; j < flagCount; j++)
        {
            // Each flag byte sets one bit, so bytes 6 and 9 give 0x240; bit 0x200 is tested by
            // launch and finishMove.
            flags |= 1 << reader.readByte();
        }
        baseSpeed = reader.readInt();
        wobble = reader.readBit() ? reader.readShort() : 0;
        scale = 65536;
        if (reader.readBit())
        {
            // The percentage becomes 16.16, so 150 gives 98304.
            scale = (reader.readShort() << 16) / 100;
        }
        startIndex = reader.readBit() ? reader.readByte() : 0;
        // baseY and anchorY are 16.16 pixel heights above posY: effects and the shield draw at
        // posY - baseY, and the health bar at posY - anchorY.
        baseY = reader.readByte() << 16;
        anchorY = reader.readByte() << 16;
        frameIds = reader.readShortArray();
        effectIds = reader.readShortArray();
        // With no stored value the path-end effect is 129; a value of -1 turns the override off in
        // finishMove.
        effectOverride = reader.readBit() ? reader.readShort() : 129;
        if (reader.readBit())
        {
            route = new Route();
            route.read(reader);
        }
    }

    public final Figure getImage()
    {
        return Figure.getFrame(frameIds[0]);
    }

    public final int getScale()
    {
        return scale;
    }

    public final int getBaseSpeed()
    {
        return baseSpeed;
    }

    public final short[] getFrames()
    {
        return frameIds;
    }

    public final int getPathEnd()
    {
        return path.get(pathLength - 1);
    }

    public final void launch(int startX, int startY, Path lane, int startCell,
                             int speedScale, int healthScale,
                             int shield, int cell, int power, int horizontalScale)
    {
        // Flag 0x200 forces horizontalScale to 1, so the sprite is never mirrored, and it also
        // gives the death effect no rotation.
        int flip = ((flags & 0x200) != 0 ? 1 : 0);
        if (flip != 0)
            horizontalScale = 1;
        impactCell = cell;
        impactPower = power;
        scaleFactor = horizontalScale;
        launchScaleX = speedScale;
        launchScaleY = healthScale;
        posX = startX;
        posY = startY;
        mapWidth = MissionScreen.map.width;
        // The read-in base speed is scaled by speedScale.
        moveSpeed = FixedMath.mul(speedScale, baseSpeed);
        path = lane;
        pathLength = lane.getSize();
        // randomBetween(0,1)*2-1 turns 0 or 1 into -1 or +1, which picks the side of the first
        // sideways offset.
        wobble *= MathUtil.randomBetween(0, 1) * 2 - 1;
        pathIndex = startCell;
        // aimAt reads posX, posY and mapWidth, so those are set before this call.
        aimAt(lane.get(startCell));
        active = true;
        // Mask 2 means this unit hits kind 2 and is kind 0 in the SpatialIndex.
        setCell(2, 0);
        // The body starts at 2048/65536 of full size, and state 3 of update grows it.
        int spriteSize = FixedMath.mul(2048, scale);
        int wscale = horizontalScale;
        body.setScale(wscale * spriteSize, spriteSize);
        body.setPosition(posX, posY);
        body.visible = true;
        body.reset();
        advanceAnimation();
        shieldPower = shield;
        shieldSprite.setBlend(1);
        shieldSprite.loadFrames(99);
        shieldSprite.reset();
        shieldSprite.setVisible(false);
        if (shield > 0)
        {
            shieldSprite.setVisible(true);
            shieldSprite.setRepeat(0);
            shieldSprite.setScale(body.scaleX, body.scaleY);
            shieldSprite.setPosition(posX, posY);
        }
        // maxHp and regenRate are rewritten in place, so a second launch on the same unit would
        // scale them again. Regeneration is derived from the already scaled maxHp and split over
        // 30, so this line must come first.
        maxHp = FixedMath.mul(maxHp, healthScale);
        regenRate = FixedMath.mul(maxHp, regenRate) / 30;
        hpFixed = maxHp;
        healthBar.setBlend(0);
        healthBar.loadImage(46);
        healthBar.setUniformScale(scale * 2);
        healthBar.setFrame(9);
        healthBar.visible = false;
        turretSprite.setUniformScale(scale);
        // Every deadline and hit tick starts at -1, which means none is pending.
        state = 3;
        lastHitTick = -1;
        actionHoldUntil = -1;
        recoilUntil = -1;
        freezeUntil = -1;
        stunUntil = -1;
        animUntil = -1;
        critTick = -1;
        alertTick = -1;
    }

    @Override
    public final void onSpawn()
    {
        super.onSpawn();
    }

    @Override
    public final void update()
    {
        int i = 65536;

        currentTick = MissionScreen.tickCount;
        switch (state)
        {
            case 3:
            {
                // Size moves from 2048 toward 65536 over the 10 ticks after spawnTime; once it is
                // full, the unit starts walking.
                int grow = MathUtil.interpolate(2048, 65536, MissionScreen.tickCount - spawnTime, 10);
                if (grow < 65536)
                {
                    i = grow;
                }
                else
                {
                    state = 1;
                }
                int size = FixedMath.mul(scale, i);
                body.setScale(scaleFactor * size, size);
                shieldSprite.setScale(body.scaleX, body.scaleY);
                break;
            }
            case 1:
            {
                boolean done = false;
                if (pathIndex >= pathLength)
                {
                    done = true;
                }
                else
                {
                    int speed = moveSpeed;
                    // frozen units move at a quarter of their speed
                    if (MissionScreen.tickCount < freezeUntil)
                        speed = speed * 25 / 100;
                    int progress = segProgress + speed;
                    // The 16.16 delta times progress can exceed int range, so the product is done
                    // in long before dividing by segLength.
                    posX = segStartX + (int) ((long) segDeltaX * progress / segLength);
                    posY = segStartY + (int) ((long) segDeltaY * progress / segLength);
                    // Looks one step ahead: if the next step would pass the end, the next cell is
                    // aimed at now from the current position. With segLength 60<<16 and speed
                    // 4<<16, progress 56<<16 stays on the segment (60 ≤ 60), but progress 58<<16
                    // moves on (62 > 60).
                    if (speed + progress <= segLength)
                    {
                        segProgress = progress;
                    }
                    else
                    {
                        int nextIndex = pathIndex + 1;
                        pathIndex = nextIndex;
                        if (nextIndex >= pathLength)
                            done = true;
                        else
                            aimAt(path.get(pathIndex));
                    }
                }
                if (done)
                {
                    // Reaching the end of the path reports damage. Passing atPathEnd as true selects
                    // effectOverride and skips the follow-up route.
                    MissionScreen.instance.onDamage(this, layer);
                    finishMove(1, true);
                }
                else if (pathIndex == pathLength - 1)
                {
                    // On the last segment the unit drains itself with type 24 at 16384 per tick;
                    // clearing the impact first makes its death apply a zero delta and a zero
                    // tower hit.
                    impactCell = 0;
                    impactPower = 0;
                    applyDamage(24, 16384);
                    if (state == 2)
                        MissionScreen.instance.onDamage(this, layer);
                }
                break;
            }
            case 4:
                // update returns true when the route is over. The early return skips animation and
                // bounds while the body is hidden.
                if (activeRoute.update(MissionScreen.tickCount, this))
                {
                    activeRoute.recycle();
                    activeRoute = null;
                    MissionScreen.instance.removeEntity(this);
                }
                return;
        }
        advanceAnimation();
        body.setPosition(posX, posY);
        // For 20 ticks after a hit, the body is scaled by keyframe curve prototype 7; lastHitTick
        // is -1 after launch.
        int elapsed = MissionScreen.tickCount - lastHitTick;
        if (elapsed < 20)
        {
            KeyframeCurve curve = (KeyframeCurve) BaseNode.getPrototype(7);
            int[] vals = curve.evaluate(elapsed);
            int size = FixedMath.mul(scale, vals[0]);
            body.setScale(scaleFactor * size, size);
        }
        // Hold and recoil deal damage types 22 and 21 on every tick they are active.
        if (MissionScreen.tickCount < actionHoldUntil)
            applyDamage(22, 36045);
        if (MissionScreen.tickCount < recoilUntil)
            applyDamage(21, 20972);
        // Regeneration pauses on the tick of a hit and the tick after it, and stops at death.
        if (regenRate > 0 && hpFixed > 0 && hpFixed < maxHp && elapsed > 1)
        {
            hpFixed += regenRate;
            updateHealthBar();
        }
        updateBounds(body);
    }

    private void scheduleAnim(int i, int time)
    {
        animUntil = MissionScreen.tickCount + time;
        Figure anim = Figure.getFrame(i);
        // The turret figure is reloaded only when it changes, so repeated scheduling extends the
        // time without restarting the animation.
        if (turretSprite.getFigure() != anim)
        {
            turretSprite.setFrameRange(anim);
            turretSprite.setRepeat(0);
        }
    }

    private void advanceAnimation()
    {
        // When the body animation ends, an entry of frameIds chosen by randomBelow(length - 1) is
        // loaded.
        if (!body.advance())
        {
            int randomIndex = MathUtil.randomBelow(frameIds.length - 1);
            int frameId = frameIds[randomIndex];
            body.loadFrames(frameId);
            body.setRepeat(1);
        }
        shieldSprite.advance();
    }

    private void aimAt(int cellIndex)
    {
        int width = mapWidth;
        // Converts the cell index to column and row, then to the 16.16 centre of a 60-pixel cell:
        // width 10 and cell 23 give (3, 2), with centre (210, 150).
        int mx = cellIndex % width;
        int my = cellIndex / width;
        int tx = ((mx * 60) + 30) << 16;
        int ty = ((my * 60) + 30) << 16;
        int wobbleAmp = wobble;
        if (wobbleAmp != 0)
        {
            // offset the target sideways, alternating the side on each segment
            int dx = tx - posX;
            // Rotating the delta a quarter turn and taking offset percent of it shifts the target
            // sideways; wobble 20 moves it by 10 to 20 percent of the segment length.
            int dy = -(ty - posY);
            int offset = MathUtil.randomBetween(wobbleAmp / 2, wobbleAmp);
            tx += (dy * offset) / 100;
            ty += (dx * offset) / 100;
            wobble = -wobbleAmp;
        }
        // segLength is the straight distance to the target, which may have been shifted.
        int dist = FixedMath.hypot(tx - posX, ty - posY);
        segProgress = 0;
        segLength = dist;
        segStartX = posX;
        segStartY = posY;
        segDeltaX = tx - posX;
        segDeltaY = ty - posY;
    }

    public final int getRemainingDistance()
    {
        // Counts 64 per whole cell after the current one, plus 64 less the current segment's
        // length in pixels: pathLength 10, pathIndex 3 and segLength 60<<16 give 6*64 + 4 = 388.
        int i = (pathLength - (pathIndex + 1)) * 64;
        i += 64 - (segLength >> 16);
        return i;
    }

    @Override
    public final void onEvent(int type, Object owner, Object data)
    {
        Step step = (Step) data;
        // Children scatter up to |wobble| pixels each way around this unit, start at its path
        // index, and take launch scales multiplied by the step's.
        int spread = Math.abs(wobble) << 16;
        int offsetX = MathUtil.randomBetween(-spread, spread);
        int offsetY = MathUtil.randomBetween(-spread, spread);
        int speedScale = FixedMath.mul(launchScaleX, step.scaleX);
        int healthScale = FixedMath.mul(launchScaleY, step.scaleY);
        MovingUnit proto = step.target;
        // combine makes a unit from the prototype and the step's target; horizontalScale 1 means
        // children are never mirrored.
        MovingUnit unit = (MovingUnit) combine(prototype, proto);
        unit.launch(offsetX + posX, offsetY + posY, path, pathIndex, speedScale, healthScale,
                    step.accumulate, step.tag, step.param, 1);
        MissionScreen.instance.addEntityLast(unit);
    }

    @Override
    public final void refresh()
    {
        updateBounds(body);
    }

    @Override
    protected final Outline buildShape()
    {
        body.drawInto(outline);
        return outline;
    }

    private void updateHealthBar()
    {
        int total = hpFixed;
        int health = total >> 16;
        int maxHealth = maxHp >> 16;
        // Frames 0 to 9 show health in tenths, clamped to 9: 45 of 100 gives 4, and full health
        // gives 10, which shows as 9.
        int i1 = health * 10 / maxHealth;
        int i2 = Math.min(i1, 9);
        healthBar.setFrame(i2);
    }

    public final void applyDamage(int type, int amount)
    {
        if (shieldPower > 0)
        {
            // While shielded, modifiers see flags 32 instead of the unit's flags, and damage
            // beyond the remaining shield does not reach health.
            int damage = DamageType.applyModifiers(type, amount, 32);
            shieldPower = Math.max(shieldPower - damage, 0);
            if (shieldPower == 0)
                shieldSprite.visible = false;
        }
        else
        {
            int flagsLocal = flags;
            // Status bits passed to the modifiers are 0x40 while stunned, 0x80 within one tick of
            // alertTick, and 0x100 on critTick exactly.
            if (MissionScreen.tickCount < stunUntil)
                flagsLocal |= 0x40;
            int delta = Math.abs(MissionScreen.tickCount - alertTick);
            if (delta < 2)
                flagsLocal |= 0x80;
            if (MissionScreen.tickCount == critTick)
                flagsLocal |= 0x100;
            int damage = DamageType.applyModifiers(type, amount, flagsLocal);
            if (damage != 0)
            {
                if (DamageType.isAttack(type))
                {
                    // The hit pulse restarts at most once every 10 ticks, so steady fire does not
                    // keep it at its start.
                    if (MissionScreen.tickCount - lastHitTick > 10)
                        lastHitTick = MissionScreen.tickCount;
                }
                hpFixed = Math.max(hpFixed - damage, 0);
                if (hpFixed == 0)
                {
                    // Damage type 24 (the drain on the last segment) counts as the path end and uses effectOverride.
                    boolean atPathEnd = (type == 24);
                    // The damage tier picks the death effect, which finishMove clamps to the last
                    // entry.
                    int tierIndex = DamageType.getTier(type);
                    finishMove(tierIndex, atPathEnd);
                }
                else
                {
                    updateHealthBar();
                    healthBar.visible = true;
                }
            }
        }
    }

    public final void delayAction(int ticks)
    {
        // Math.max only extends the hold, and the overlay animation runs for the whole remaining
        // time.
        actionHoldUntil = Math.max(actionHoldUntil, MissionScreen.tickCount + ticks);
        scheduleAnim(105, actionHoldUntil - MissionScreen.tickCount);
    }

    public final void delayRecoil(int ticks)
    {
        recoilUntil = Math.max(recoilUntil, MissionScreen.tickCount + ticks);
        scheduleAnim(103, recoilUntil - MissionScreen.tickCount);
    }

    public final void extendFreeze(int ticks)
    {
        // The freeze effect spawns only when no freeze was running; extending an active freeze
        // adds none.
        if (MissionScreen.tickCount > freezeUntil)
        {
            int relY = posY - baseY;
            int rot = MathUtil.randomBelow(205888);
            PooledEffect.obtain(142, posX, relY, 5, rot);
        }
        freezeUntil = Math.max(freezeUntil, MissionScreen.tickCount + ticks);
    }

    public final void extendStun(int ticks)
    {
        if (MissionScreen.tickCount > stunUntil)
        {
            int relY = posY - baseY;
            int rot = MathUtil.randomBelow(205888);
            PooledEffect.obtain(145, posX, relY, 5, rot);
        }
        stunUntil = Math.max(stunUntil, MissionScreen.tickCount + ticks);
        scheduleAnim(139, stunUntil - MissionScreen.tickCount);
    }

    public final boolean isDead()
    {
        return hpFixed <= 0;
    }

    private void finishMove(int i, boolean atPathEnd)
    {
        // A unit dies once, so a second kill returns here.
        if (state == 2)
            return;
        state = 2;
        setCell(0, 0);
        int rotation = ((flags & 0x200) != 0) ? 0 : MathUtil.randomBetween(-205888, 205888);
        int effectIndex = Math.min(i, effectIds.length - 1);
        int effectId = effectIds[effectIndex];
        if (atPathEnd && effectOverride != -1)
            effectId = effectOverride;
        PooledEffect effectInstance = PooledEffect.obtain(effectId, posX, posY - baseY, 5, rotation);
        if (scale > 65536)
            effectInstance.getPlayer().setUniformScale(scale);
        MissionScreen.pushEffectAt(body, 196, 6);
        fireEvent(10, null);
        MissionScreen.instance.applyDelta(impactCell, impactPower);
        Level levelMap = MissionScreen.map;
        int cellX = (posX >> 16) / 60;
        int cellY = (posY >> 16) / 60;
        // Clamping keeps the search inside the map edges.
        int x0 = Math.max(cellX - 1, 0);
        int y0 = Math.max(cellY - 1, 0);
        int x1 = Math.min(cellX + 1, levelMap.width - 1);
        int y1 = Math.min(cellY + 1, levelMap.height - 1);
        // find the nearest eligible tower in the surrounding 3x3 cells
        int bestDist = Integer.MAX_VALUE;
        Unit target = null;
        for (int cx = x0; cx <= x1; cx++)
        {
            for (int cy = y0; cy <= y1; cy++)
            {
                Unit u = levelMap.getTower(mapWidth * cy + cx);
                if (u != null && u.isFinalStage() && u.isStunned())
                {
                    // Uses squared pixel distance, with y measured from posY - baseY like the
                    // death effect; on a tie, the first tower found is kept.
                    int dx = (posX - u.cellX) >> 16;
                    int dy = (posY - baseY - u.cellY) >> 16;
                    int dist = dx * dx + dy * dy;
                    if (dist < bestDist)
                    {
                        bestDist = dist;
                        target = u;
                    }
                }
            }
        }
        if (target != null)
            target.onHit(impactPower);
        // Units with no route, or at the path end, are removed at once. Others hide their body
        // and play a duplicate of their route in state 4.
        if (atPathEnd || route == null)
        {
            MissionScreen.instance.removeEntity(this);
            return;
        }
        state = 4;
        body.visible = false;
        activeRoute = (Route) route.duplicate();
        activeRoute.begin(MissionScreen.tickCount);
    }

    @Override
    public final void draw()
    {
        boolean visible;
        if (!body.visible)
        {
            visible = false;
        }
        else
        {
            // A visible body is still culled when its pixel bounds miss the view rectangle taken
            // from the scroll position.
            int viewX = MissionScreen.scrollX >> 16;
            int viewY = MissionScreen.scrollY >> 16;
            visible = JsonUtils.rectOverlaps(left, top, right, bottom,
                                             viewX, viewY,
                                             viewX + MissionScreen.screenWidth,
                                             viewY + MissionScreen.screenHeight);
        }
        if (visible)
        {
            MissionScreen.pushEffect(body, 4);
            // The overlay from scheduleAnim shows only until animUntil.
            if (MissionScreen.tickCount < animUntil)
            {
                turretSprite.advance();
                turretSprite.setPosition(posX, posY - baseY);
                MissionScreen.pushEffect(turretSprite, 5);
            }
            if (healthBar.visible)
            {
                healthBar.setPosition(posX, posY - anchorY);
                MissionScreen.pushEffect(healthBar, 5);
            }
            if (shieldSprite.visible)
            {
                shieldSprite.setPosition(posX, posY - baseY);
                MissionScreen.pushEffect(shieldSprite, 5);
            }
        }
    }

    @Override
    public final BaseNode newInstance()
    {
        return new MovingUnit();
    }

    @Override
    public final BaseNode duplicate()
    {
        // A copy is made by combining the prototype with this unit's definition.
        return combine(prototype, this);
    }

    @Override
    protected final void onAttach(BaseNode s)
    {
        MovingUnit other = (MovingUnit) s;
        label = other.label;
        description = other.description;
        maxHp = other.maxHp;
        regenRate = other.regenRate;
        layer = other.layer;
        flags = other.flags;
        baseSpeed = other.baseSpeed;
        wobble = other.wobble;
        scale = other.scale;
        baseY = other.baseY;
        anchorY = other.anchorY;
        frameIds = other.frameIds;
        effectIds = other.effectIds;
        effectOverride = other.effectOverride;
        route = other.route;
        // copyFrom runs last: it clears the bounds, resets spawnTime and then calls resetState.
        super.copyFrom(other);
    }
}
