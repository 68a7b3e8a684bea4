/*
 * Runs one grid-placed unit. read loads its flag bitsets, names and an array of UnitTemplate
 * stages, and duplicate and onAttach share that configuration with copies. spawnAt or resume then
 * place a copy on a 60-pixel cell, with coordinates in 16.16 fixed point. update is a state
 * machine on the state field: state 1 grows the sprite in, beginPhase picks a behaviour from
 * moveFlags, states 4 to 11 scan, chase, turn and fire, and state 2, entered through onDeath,
 * shrinks the sprite and removes the entity. Turning runs through targetAngle and turnAccum,
 * attacking through phase, stepCount and animation ranges on position, and fireAt spawns
 * Projectile clones at the hitbox delays of the current stage.
 */
package net.brinevio.game;

import mojo.BaseNode;
import mojo.ByteReader;
import mojo.FixedMath;
import mojo.Sprite;
import mojo.TextBuilder;
import mojo.Transform;

public final class Unit extends Actor {
    /**
     * Cell centre in 16.16 fixed-point pixels, set by spawnAt; angles, ranges and sprite effects
     * are measured from this point.
     */
    int cellX;
    int cellY;
    /**
     * Bitset built by read from byte bit indices. The masks tested below are 2, 4, 8, 16, 32, 64,
     * 128, 256 and 512, and beginPhase sets 512 itself.
     */
    private int moveFlags;
    private int flags;
    private short typeCode;
    private short typeFlags;
    /**
     * Index of the current stage in frames, kept in step with frame by spawnAt, advanceFrame and
     * resume.
     */
    private int frameIndex;
    private UnitTemplate[] frames;
    private UnitTemplate frame;
    private PageTurnSprite position = new PageTurnSprite();
    private String primaryName;
    private String secondaryName;
    /**
     * Set to 1 or 0 by beginPhase depending on whether a wave is running, then incremented by
     * onRoundEnd; any positive value halves getTotalDuration.
     */
    private int hitCount;
    /**
     * Values used: 1 growing in, 2 shrinking out, 3 grown, 4 waiting, 5 chasing, 6 wandering
     * attacker, 7 stunned idle, 8 charging, 9 charged, 10 turning to the locked cell, 11 firing.
     */
    private int state;
    public int kind;
    /**
     * Charge ticks counted in state 8, capped at frame.attackCooldown; reaching the cap moves the
     * unit to state 9.
     */
    private int progress;
    private int effectId;
    /**
     * Sprite scale in 16.16: 2048 while spawning or vanishing, 65536 at full size. States 1 and 2
     * step it by 6553 per tick.
     */
    private int scale;
    private Effect animation;
    /**
     * Tick of the last hit sound; onHit plays at most one sound and effect per 16 ticks.
     */
    private int lastSoundTick;
    /**
     * Aim point in 16.16 pixels: the locked cell's centre via refreshTarget, or the target
     * position lifted by baseY via syncTargetPosition.
     */
    int gridX;
    int gridY;
    /**
     * Map cell this unit occupies through setSelectedTower, or -1 when none.
     */
    private int lockedCell;
    private PageTurnSprite lockPosition = new PageTurnSprite();
    /**
     * State 4 scans only once the tick exceeds this value; Integer.MAX_VALUE disables scanning.
     */
    private int lastScanTick;
    /**
     * Tick after which maybeRetarget may pick a new wander angle; Integer.MAX_VALUE for stages
     * with no speed.
     */
    private int retargetTime;
    /**
     * Remaining angle difference measured before the latest turn step, not the step itself; it is
     * 0 once turnAccum has reached targetAngle.
     */
    private int moveDelta;
    private int turnAccum;
    /**
     * Largest remaining turn at which updateChase still attacks; frame.turnRate after a target is
     * acquired, 0 after startWait.
     */
    private int turnLimit;
    private MovingUnit target;
    private int targetAngle;
    /**
     * Frame timing passed to pushEffect by draw: 3, or 4 for fleeing units.
     */
    private int frameTicks;
    /**
     * 0 idle, 1 wind-up frames 0..attackStart-1, 2 attack loop.
     */
    private int phase;
    /**
     * Attack loops in the current burst, compared with frame.chaseRange by shouldAttack.
     */
    private int stepCount;
    /**
     * Tick the latest attack loop started; fireAt times hitboxes from it and shouldAttack times
     * the cooldown from it.
     */
    private int lastMoveTick;
    /**
     * Tick the current burst began, used to time repeatFrame in fireAt.
     */
    private int phaseStartTick;
    private static Unit prototype;
    /**
     * One scratch list shared by every Unit for acquireTarget queries; it is cleared after each
     * use.
     */
    private static ObjectList nearby;

    @Override
    public final void read(ByteReader in) {
        int n = in.readShort();
        // Each byte is a bit index, so bytes 3 and 5 give 8 | 32 = 40.
        for (int i = 0; i < n; i++) moveFlags |= (1 << in.readByte());
        n = in.readShort();
        for (int i = 0; i < n; i++) flags |= (1 << in.readByte());
        typeCode = (short)in.readShort();
        if (in.readBit()) typeFlags = (short)(0x10000 | in.readByte());
        primaryName = (in.readBit() ? in.readAscii() : null);
        secondaryName = (in.readBit() ? in.readAscii() : null);
        n = in.readShort();
        frames = new UnitTemplate[n];
        for (int i = 0; i < n; i++) {
            frames[i] = (UnitTemplate)in.readObject();
        }
        // At least one stage is expected, and stage 0 is the starting frame.
        frame = frames[0];
    }
    public final int getFlags() {
        return flags;
    }
    public final boolean hasFlag(int flag) {
        return ((flags & flag) == flags);
    }
    public final int getKind() {
        return typeCode;
    }
    public final int getTypeFlags() {
        return typeFlags;
    }
    /**
     * A stage name takes precedence over the unit's own primaryName.
     */
    public final String getName() {
        String name = frame.name;
        return (name == null ? primaryName : name);
    }
    public final String getLabel() {
        String label = frame.description;
        return (label == null ? secondaryName : label);
    }
    public final int getHitCount() {
        return hitCount;
    }
    public final int getFrameIndex() {
        return frameIndex;
    }
    public final int getFrameCount() {
        return (frames == null ? 0 : frames.length);
    }
    /**
     * Sums baseTicks of stages 0 through frameIndex: stages of 100 and 150 at frameIndex 1 give
     * 250, or 125 when hitCount is positive.
     */
    public final int getTotalDuration() {
        int t = 0;
        for (int i = 0, n = frameIndex + 1; i < n; i++) {
            t += frames[i].baseTicks;
        }
        return (hitCount > 0 ? t / 2 : t);
    }
    public final int getFirstFrameTicks() {
        return frames[0].baseTicks;
    }
    public final int getNextFrameTicks() {
        int n = (frameIndex + 1);
        // Returns -1 when the unit is already at its last stage.
        return (n >= frames.length ? -1 : frames[n].baseTicks);
    }
    public final boolean hasNextFrame() {
        return ((frameIndex + 1) < frames.length);
    }
    public final int getHitRadius() {
        return frame.hitRadius;
    }
    public final int getMaxRange() {
        return frame.maxRange;
    }
    public final boolean isFinalStage() {
        return (state >= 4);
    }
    public final boolean isBlocking() {
        // Bit 2 clear plus a positive chaseRange is also the condition under which startWait
        // enables target scanning.
        return (((moveFlags & 2) == 0) && frame.chaseRange > 0);
    }
    public final boolean isFleeing() {
        return ((moveFlags & 64) != 0);
    }
    public final boolean isCharging() {
        return ((moveFlags & 128) != 0);
    }
    public final boolean isIdle() {
        return !isBlocking();
    }
    public final boolean isStunned() {
        return ((moveFlags & 256) != 0);
    }
    public final void spawnAt(int col, int row) {
        frameIndex = 0;
        frame = frames[frameIndex];
        // Cell centre in 16.16: col 2 gives (2 * 60 + 30) << 16, that is 150 pixels.
        cellX = col * 60 + 30 << 16;
        cellY = row * 60 + 30 << 16;
        // State 1 grows the sprite by 6553 per tick from 2048; 2048 + 10 * 6553 = 67578 reaches
        // full size on the tenth tick.
        state = 1;
        scale = 2048;
        position.setScale(scale, scale);
        position.resetRotation(1 << 16, 0);
        position.setPosition(cellX, cellY);
        pickRandomFrame();
        // Clearing effectId first makes applyFrame add the stage sprite without removing anything
        // from the pool.
        effectId = -1;
        applyFrame(frame.spriteId);
        gridX = 0;
        gridY = 0;
        lockedCell = -1;
        targetAngle = 0;
        turnAccum = 0;
        turnLimit = 0;
        frameTicks = (isFleeing() ? 4 : 3);
        target = null;
        animation = null;
        lastMoveTick = 0;
        stepCount = 0;
        phase = 0;
    }
    /**
     * Replaces this unit's static sprite in the shared effect pool: the old id is removed, newId
     * (unless -1) is added at the cell's pixel position with the sprite's own offsets, and the
     * pool is flushed only if something changed.
     */
    private void applyFrame(int newId) {
        Level map = MissionScreen.map;
        SpriteBatch pool = Level.getEffectPool();
        boolean dirty = false;
        if (effectId != -1) {
            pool.remove(effectId);
            effectId = -1;
            dirty = true;
        }
        if (newId != -1) {
            Sprite spr = Sprite.getSprite(newId);
            int xOff = spr.getLeft(0);
            int yOff = spr.getTop(0);
            int x = cellX >> 16;
            int y = cellY >> 16;
            effectId = pool.addSpriteAt(x, y, 0, -1, spr.getQuadFrame(0), xOff, yOff);
            dirty = true;
        }
        if (dirty) pool.flush();
    }
    public final void onDeath() {
        // Starts the shrink-out in state 2 and stops listening to the current target.
        state = 2;
        if (target != null) target.removeListener(this);
    }
    /**
     * Requires hasNextFrame, since frameIndex is incremented without a bound check. A running
     * attack is stopped because its animation ranges belong to the previous stage.
     */
    public final void advanceFrame() {
        PooledEffect.obtain(154, cellX, cellY, 5, 0);
        frame = frames[++frameIndex];
        applyFrame(frame.spriteId);
        if (isAttacking()) stopAttack();
    }
    public final void resume(int frameIndex, int hitCount) {
        this.frameIndex = frameIndex;
        frame = frames[this.frameIndex];
        applyFrame(frame.spriteId);
        beginPhase();
        // hitCount is assigned after beginPhase because beginPhase overwrites it.
        this.hitCount = hitCount;
    }
    /**
     * Chooses behaviour by moveFlags in priority order 16, 256, 64, otherwise the waiting state 4;
     * the sprite is set to full size first.
     */
    public final void beginPhase() {
        scale = 1 << 16;
        position.setScale(scale, scale);
        // Bit 8 or 32 (mask 40) switches on 512, which makes acquireTarget rank candidates by
        // getRemainingDistance instead of squared distance.
        if ((moveFlags & 40) != 0) moveFlags |= 512;
        if ((moveFlags & 16) != 0) {
            state = 6;
            scheduleRetarget(0);
        } else if ((moveFlags & 256) != 0) {
            state = 7;
            lastSoundTick = MissionScreen.tickCount;
            scheduleRetarget(0);
        } else if ((moveFlags & 64) != 0) {
            state = 8;
            progress = 0;
            MissionScreen screen = MissionScreen.instance;
            animation = screen.obtainUnitPanel();
            animation.init(this, frame.soundId, frame.effectId);
            animation.reset();
            // An anchored charger claims a nearby free cell, shows the lock indicator (frames 144)
            // there, and later turns toward it in state 10.
            boolean anchored = ((moveFlags & 8) != 0);
            if (anchored) {
                lockPosition.loadFrames(144);
                lockPosition.setRepeat(0);
                Level level = MissionScreen.map;
                int x = (cellX >> 16) / 60;
                int y = (cellY >> 16) / 60;
                // try the four neighbouring cells before falling back to the unit's own cell
                int anchorCell = level.findEmptyCell(x, y, 1, 0, 3);
                if (anchorCell == -1) anchorCell = level.findEmptyCell(x, y, 0, -1, 3);
                if (anchorCell == -1) anchorCell = level.findEmptyCell(x, y, -1, 0, 3);
                if (anchorCell == -1) anchorCell = level.findEmptyCell(x, y, 0, 1, 3);
                if (anchorCell == -1) anchorCell = level.getDistance(x, y);
                lockCell(anchorCell);
                level.setSelectedTower(anchorCell, this);
            }
        } else {
            state = 4;
            startWait(0);
        }
        // The same value resume overrides with its saved count.
        hitCount = (MissionScreen.instance.isWaveRunning() ? 1 : 0);
    }
    @Override
    public final void onRoundEnd() {
        hitCount++;
    }
    @Override
    public final void onPause() {
    }
    @Override
    public final void onResume() {
    }
    @Override
    public final void updateBounds() {
        // A 60 by 60 pixel box centred on the sprite's pixel position, matching one grid cell.
        int x = position.posX >> 16;
        int y = position.posY >> 16;
        left = (x - 30);
        top = (y - 30);
        right = (x + 30);
        bottom = (y + 30);
    }
    @Override
    public final void update() {
        // State 3 has no case here, so a grown unit stays inert until beginPhase.
        switch (state) {
        case 6:
            updateMoveDelta();
            maybeRetarget();
            // While the current animation plays, fireAt spawns projectiles on their delays; when
            // it ends, the unit either loops another attack or drops to an idle clip.
            if (position.advance()) fireAt(null);
            else if (shouldAttack()) {
                startAttack();
                fireAt(null);
            } else {
                stopAttack();
                pickRandomFrame();
            }
            break;
        case 7:
            if (!position.advance()) pickRandomFrame();
            break;
        case 5:
            updateChase();
            break;
        case 4:
            updateMoveDelta();
            if (!position.advance()) pickRandomFrame();
            int tick = MissionScreen.tickCount;
            // Scans are rate-limited: a scan at tick 100 sets lastScanTick to 133, so the next
            // scan is at tick 134.
            if (tick > lastScanTick && shouldAttack()) {
                tick += 33;
                lastScanTick = tick;
                if (acquireTarget()) {
                    state = 5;
                    turnLimit = frame.turnRate;
                    // Bit 32 restarts the animation on acquiring a target.
                    if ((moveFlags & 32) != 0) position.reset();
                    updateChase();
                    break;
                }
            }
            maybeRetarget();
            break;
        case 2:
            // From 65536 the tenth tick brings scale to 2048 or below; the panel, the pool sprite
            // and the map cell are released before the entity is removed.
            if ((scale -= 6553) <= 2048) {
                scale = 2048;
                state = 4;
                if (animation != null) {
                    MissionScreen.instance.releaseUnitPanel(animation);
                    animation = null;
                }
                if (effectId != -1) applyFrame(-1);
                if (lockedCell != -1) {
                    MissionScreen.map.setSelectedTower(lockedCell, null);
                }
                MissionScreen.instance.removeEntity(this);
            }
            position.setScale(scale, scale);
            break;
        case 8:
            updateMoveDelta();
            int cap = frame.attackCooldown;
            if (MissionScreen.instance.isWaveRunning()) {
                // Charge only advances during a wave and never exceeds the cap.
                progress = Math.min(progress + 1, cap);
            }
            if (!position.advance()) {
                // The switch to state 9 waits for the current clip to finish, so a full charge can
                // sit at the cap for a few ticks.
                if (progress >= cap) {
                    state = 9;
                    animation.turnOff();
                    setWaypointFrame(frame.deathFrames[0]);
                    // Message 249 with its ${name} placeholder replaced by this unit's name.
                    String msg = NameHolder.nameAt(249);
                    // textBuffer is a shared builder, so it is cleared before each message.
                    TextBuilder sb = Gfx.textBuffer;
                    sb.clear();
                    sb.replaceAll(msg, "${name}", getName());
                    MissionScreen.instance.showText(sb);
                } else {
                    pickRandomFrame();
                }
            }
            break;
        case 9:
            updateMoveDelta();
            if (!position.advance()) pickNextWaypoint();
            break;
        case 1:
            // See spawnAt: ten ticks from 2048 to full size, then state 3.
            scale += 6553;
            if (scale >= 1 << 16) {
                scale = 1 << 16;
                state = 3;
            }
            position.setScale(scale, scale);
            break;
        case 10:
            updateMoveDelta();
            // An anchored unit fires only once its turn toward the locked cell is complete.
            if (moveDelta == 0) {
                state = 11;
                updateRest();
            } else {
                if (!position.advance()) pickNextWaypoint();
            }
            break;
        case 11:
            updateRest();
            break;
        }
    }
    /**
     * Returns to waiting state 4 and schedules the next wander turn after delay extra ticks.
     */
    private void startWait(int delay) {
        state = 4;
        int ch = frame.chaseRange;
        if (ch > 0) stopAttack();
        if (!position.isPlaying()) pickRandomFrame();
        turnLimit = 0;
        lastScanTick = Integer.MAX_VALUE;
        // Only stages with a positive chaseRange ever scan; others keep lastScanTick at
        // Integer.MAX_VALUE.
        if (ch > 0) lastScanTick = 0;
        scheduleRetarget(delay);
    }
    // turns toward targetAngle by at most the frame's speed per tick
    private void updateMoveDelta() {
        int speed = frame.speed;
        // A stage with speed 0 never turns and leaves moveDelta untouched.
        if (speed == 0) return;
        if (turnAccum == targetAngle) {
            moveDelta = 0;
            return;
        }
        int dd = MathUtil.wrapAngleDelta(turnAccum, targetAngle);
        // With speed 11438 and a remaining difference of 30000, turnAccum advances by 11438 while
        // moveDelta records 30000.
        int moved = MathUtil.clampBetween(dd, -speed, speed);
        moveDelta = dd;
        turnAccum += moved;
        position.setAngle(turnAccum);
        // When the wrapped difference is 0 although the raw values differ, turnAccum is set to
        // targetAngle so the next call sees them as equal.
        if (dd == 0) turnAccum = targetAngle;
    }
    private void scheduleRetarget(int bias) {
        // Stages with no speed never retarget.
        retargetTime = Integer.MAX_VALUE;
        if (frame.speed <= 0) return;
        retargetTime = (MissionScreen.tickCount + bias + MathUtil.randomBetween(15, 100));
    }
    private void maybeRetarget() {
        // While still turning, the deadline is pushed back by 15 to 100 ticks; once the turn is
        // done, a new random heading is chosen.
        if (MissionScreen.tickCount > retargetTime) {
            if (turnAccum != targetAngle) {
                retargetTime = (MissionScreen.tickCount + MathUtil.randomBetween(15, 100));
            } else {
                // Random degrees converted to 16.16 radians: 90 gives 90 * 205888 / 180 = 102944.
                targetAngle = (MathUtil.randomBetween(-180, 180) * 205888 / 180);
            }
        }
    }
    public final void onHit(int damage) {
        MissionScreen screen = MissionScreen.instance;
        // Damage goes to the screen's second delta argument; sound 194 and effect 138 are
        // throttled to one per 16 ticks.
        screen.applyDelta(0, damage);
        int tick = MissionScreen.tickCount;
        if ((tick - lastSoundTick) > 15) {
            lastSoundTick = tick;
            Gfx.playSound(194);
            PooledEffect.obtain(138, cellX, cellY, 5, 0);
        }
    }
    public final int getLockedCell() {
        return lockedCell;
    }
    /**
     * Moves the unit's claim to cell: the old cell's registration is cleared, the indicator moves
     * to the new cell centre and the map records this unit there.
     */
    public final void lockCell(int cell) {
        Level map = MissionScreen.map;
        if (lockedCell != -1) {
            map.setSelectedTower(lockedCell, null);
        }
        lockedCell = cell;
        int x = map.columnOf(lockedCell);
        int y = map.rowOf(lockedCell);
        x = (x * 60 + 30 << 16);
        y = (y * 60 + 30 << 16);
        lockPosition.setPosition(x, y);
        // In state 11 the aim point and angle stay as they are; only the indicator and the claim
        // move.
        if (state != 11) refreshTarget();
        map.setSelectedTower(cell, this);
    }
    public final int getProgressRatio() {
        // Charge as a 16.16 fraction: progress 50 of cooldown 200 gives 16384, a quarter.
        return ((progress << 16) / frame.attackCooldown);
    }
    public final void setProgress(int value) {
        // Inverse of getProgressRatio: 32768 with cooldown 200 sets progress 100. Reaching the cap
        // enters state 9 without the message update shows.
        progress = FixedMath.mul(value, frame.attackCooldown);
        if (progress >= frame.attackCooldown) {
            state = 9;
            animation.turnOff();
            setWaypointFrame(frame.deathFrames[0]);
        }
    }
    private void refreshTarget() {
        gridX = lockPosition.posX;
        gridY = lockPosition.posY;
        targetAngle = angleTo(gridX, gridY);
    }
    private void pickNextWaypoint() {
        // Entry 0 is played on entering state 9; later loops pick from entries 1 onward, and with
        // one or two entries the index is fixed.
        short[] frames = frame.deathFrames;
        int count = frames.length;
        int idx = (count - 1);
        if (idx > 1) idx = MathUtil.randomBetween(1, idx);
        setWaypointFrame(frames[idx]);
    }
    /**
     * State 11: each ended clip either loops another attack, or, when shouldAttack refuses,
     * returns to charging in state 8 with progress 0 and the aim reset to the locked cell.
     */
    private void updateRest() {
        if (position.advance()) {
            fireAt(target);
        } else {
            if (!shouldAttack()) {
                state = 8;
                progress = 0;
                animation.reset();
                refreshTarget();
                stopAttack();
                if (!position.isPlaying()) pickRandomFrame();
            } else {
                startAttack();
                fireAt(target);
            }
        }
    }
    public final void onAttackStart() {
        // Acts only on a charged unit in state 9. An anchored unit with no locked cell shows
        // message 250 and stays charged.
        if (state == 9) {
            boolean anchored = ((moveFlags & 8) != 0);
            if (anchored) {
                if (lockedCell == -1) {
                    String msg = NameHolder.nameAt(250);
                    TextBuilder sb = Gfx.textBuffer;
                    sb.clear();
                    sb.replaceAll(msg, "${name}", getName());
                    MissionScreen.instance.showText(sb);
                    return;
                }
                targetAngle = angleTo(gridX, gridY);
                state = 10;
            } else {
                state = 11;
                startAttack();
                fireAt(null);
            }
            animation.turnOn();
        }
    }
    /**
     * State 5: follows the target's angle, keeps firing while the clip plays, and between clips
     * revalidates or reacquires the target before choosing wait, hold or attack.
     */
    private void updateChase() {
        syncTargetPosition();
        updateMoveDelta();
        if (position.advance()) {
            fireAt(target);
        } else {
            // The target's y is lifted by baseY, matching the point syncTargetPosition aims at.
            if (target == null || target.isDead() || !isInRange(target.posX, target.posY - target.baseY, frame.minRange, frame.hitRadius)) {
                boolean stopOnChase = ((moveFlags & 32) != 0);
                // With bit 32 a lost target ends the chase instead of searching for another.
                if (stopOnChase) {
                    startWait(0);
                    return;
                }
                acquireTarget();
            }
            if (target == null) startWait(0);
            else if (!shouldAttack()) {
                // A finished burst waits before the next retarget, at most 150 ticks.
                int delay = Math.min(frame.attackCooldown, 150);
                startWait(delay);
            } else if (((moveFlags & 4) == 0) && (Math.abs(moveDelta) > turnLimit)) {
                stopAttack();
                pickRandomFrame();
            } else {
                startAttack();
                fireAt(target);
            }
        }
    }
    private void syncTargetPosition() {
        // Bit 4 keeps the aim point where it was set.
        if (((moveFlags & 4) != 0) || target == null) return;
        int x = target.posX;
        int y = target.posY;
        y = (y - target.baseY);
        gridX = x;
        gridY = y;
        targetAngle = angleTo(x, y);
    }
    @Override
    public final void onEvent(int kind, Object payload, Object extra) {
        switch (kind) {
        // On event 10 from a MovingUnit the listener is dropped, and target is cleared if it was
        // that unit.
        case 10:
            MovingUnit mv = (MovingUnit)payload;
            mv.removeListener(this);
            if (target == mv) target = null;
            break;
        }
    }
    private int angleTo(int x, int y) {
        x -= cellX;
        y -= cellY;
        // Angle from the cell centre to the point, from 16.16 offsets.
        return FixedMath.atan2(y, x);
    }
    /**
     * Whole-pixel squared distance strictly between min squared and max squared. An offset of (20,
     * 20) gives 800, inside max 36 (1296). A point at distance 0 fails even when min is 0.
     */
    private boolean isInRange(int x, int y, int min, int max) {
        x -= cellX;
        x >>= 16;
        y -= cellY;
        y >>= 16;
        int d = (x * x + y * y);
        min *= min;
        max *= max;
        return (d > min && d < max);
    }
    private void setWaypointFrame(int frameId) {
        position.loadFrames(frameId);
        position.setRepeat(1);
    }
    private void pickRandomFrame() {
        short[] frames = frame.waypointFrames;
        // Picks an idle clip by randomBelow over frames.length - 1.
        int idx = MathUtil.randomBelow(frames.length - 1);
        int frameId = frames[idx];
        position.loadFrames(frameId);
        position.setRepeat(1);
    }
    private boolean acquireTarget() {
        // A target still in range is kept without a new query.
        if (target != null && isInRange(target.posX, target.posY - target.baseY, frame.minRange, frame.hitRadius)) {
            syncTargetPosition();
            return true;
        }
        if (target != null) target.removeListener(this);
        int x = (position.posX >> 16);
        int y = (position.posY >> 16);
        int r = frame.hitRadius;
        MissionScreen screen = MissionScreen.instance;
        // Category 2 entities within a square of side 2 * hitRadius around the sprite's pixel
        // position; the ring test below then trims the corners.
        screen.queryEntities(nearby, 2, x - r, y - r, x + r, y + r);
        int tick = MissionScreen.tickCount;
        boolean preferLast = (typeCode == 14);
        boolean avoidHit = ((moveFlags & 32) != 0);
        boolean useHealth = ((moveFlags & 512) != 0);
        int sat = (frame.minRange * frame.minRange);
        int sq = (frame.hitRadius * frame.hitRadius);
        MovingUnit best = null;
        int bestScore = Integer.MAX_VALUE;
        for (int i = 0, n = nearby.getSize(); i < n; i++) {
            MovingUnit mv = (MovingUnit)nearby.get(i);
            int dx = ((mv.posX >> 16) - x);
            int dy = (((mv.posY - mv.baseY) >> 16) - y);
            int dsq = (dx * dx + dy * dy);
            // Bounds here are inclusive, unlike isInRange. With bit 32, units already hit this
            // tick by such a unit are skipped.
            if (dsq < sat || dsq > sq || (avoidHit && mv.lastHitTick == tick)) {
                continue;
            }
            int cost = (useHealth ? mv.getRemainingDistance() : dsq);
            // penalize units another such tower targeted within the last tick
            if (preferLast && Math.abs(tick - mv.alertTick) < 2) {
                cost += 1000000;
            }
            // The lowest cost wins; on a tie the earlier entity in the list is kept.
            if (cost < bestScore) {
                bestScore = cost;
                best = mv;
            }
        }
        // Stamps the chosen unit so the penalty above applies to it for the next tick.
        if (preferLast && best != null) best.alertTick = tick;
        nearby.clear();
        target = best;
        if (target == null) return false;
        syncTargetPosition();
        // Removing before adding keeps this unit from being registered twice on a target it
        // already listened to.
        target.removeListener(this);
        target.addListener(this);
        return true;
    }
    /**
     * Attacks only during a wave. With chaseRange 3 and attackCooldown 60, three loops run back to
     * back, then the next waits until 60 ticks after the third began, when stepCount restarts at
     * 0.
     */
    private boolean shouldAttack() {
        boolean go = false;
        if (MissionScreen.instance.isWaveRunning()) {
            if (frame.chaseRange > stepCount) {
                go = true;
            } else if (MissionScreen.tickCount - lastMoveTick >= frame.attackCooldown) {
                stepCount = 0;
                go = true;
            }
        }
        return go;
    }
    /**
     * Restarts the animation and, if an attack was in progress, plays the wind-down. With
     * attackStart 4, attackDelay 6 and attackLength 3 that is frames 10..12.
     */
    private void stopAttack() {
        position.reset();
        if (phase != 0) {
            phase = 0;
            if (frame.attackLength > 0) {
                int from = frame.attackStart + frame.attackDelay;
                int to = frame.attackStart + frame.attackDelay + frame.attackLength - 1;
                position.initRange(from, to, 1, false);
            }
        }
    }
    /**
     * The first call plays the wind-up (frames 0..attackStart-1) when attackStart is positive;
     * later calls play one attack loop (frames attackStart..attackStart+attackDelay-1) and count
     * it toward the burst.
     */
    private void startAttack() {
        position.loadFrames(frame.idleFrame);
        if (phase == 0 && frame.attackStart > 0) {
            phase = 1;
            position.initRange(0, frame.attackStart - 1, 1, false);
        } else {
            // Entering phase 2 from elsewhere starts a new burst.
            if (phase != 2) {
                stepCount = 0;
                phaseStartTick = MissionScreen.tickCount;
            }
            stepCount++;
            lastMoveTick = MissionScreen.tickCount;
            phase = 2;
            position.initRange(frame.attackStart, frame.attackStart + frame.attackDelay - 1, 1, false);
        }
    }
    public final boolean isAttacking() {
        return (phase == 2);
    }
    /**
     * False from the sale (state 2) on; trails of this unit stop with it.
     */
    public final boolean isAlive() {
        return (state != 2);
    }
    /**
     * Called every tick an attack clip plays; spawns nothing unless phase is 2.
     */
    private void fireAt(MovingUnit payload) {
        // With bit 32 the target is marked as hit this tick, which acquireTarget uses to skip it.
        if (payload != null && (moveFlags & 32) != 0) {
            payload.lastHitTick = MissionScreen.tickCount;
        }
        if (phase != 2) return;
        if (frame.repeatFrame != -1) {
            int elapsed = (MissionScreen.tickCount - phaseStartTick);
            // Fires repeatFrame every repeatInterval ticks since the burst began; an interval of
            // Integer.MAX_VALUE fires only at the burst's first tick.
            if (elapsed % frame.repeatInterval == 0) {
                MissionScreen.vibrateFor(position, frame.repeatFrame);
            }
        }
        boolean midStep = ((moveFlags & 8) != 0);
        // With bit 8 only the first loop of a burst spawns projectiles.
        if (midStep && stepCount > 1) return;
        // spawn the projectiles whose delay equals the time since the attack started
        int elapsed2 = (MissionScreen.tickCount - lastMoveTick);
        int[] keyframes = frame.hitboxes;
        int count = (keyframes.length / 6);
        for (int i = 0, off = 0; i < count; i++, off = (off + 6)) {
            int delay = keyframes[(off + 0)];
            // Hitboxes must be ordered by ascending delay: the first delay beyond the elapsed time
            // ends the scan. Delays 0 and 5 spawn at elapsed 0 and 5.
            if (elapsed2 < delay) return;
            if (elapsed2 == delay) {
                int hitFrame = keyframes[(off + 5)];
                Projectile template = (Projectile)BaseNode.getPrototype(hitFrame);
                Projectile clone = (Projectile)template.duplicate();
                // The clone is told which hitbox index spawned it.
                clone.attach(this, i);
                MissionScreen.instance.addEntity(clone);
            }
        }
    }
    public final MovingUnit getTarget() {
        return target;
    }
    // maps a hitbox's start point and direction through the sprite's transform
    public final void computeEndpoints(int frameIndex, CellKey start, CellKey end) {
        // frameIndex here is a hitbox index, not the stage index field.
        int[] keyframes = frame.hitboxes;
        Transform xf = position.transform;
        int base = (frameIndex * 6);
        int i = (base + 1);
        int sx0 = keyframes[i];
        int sy0 = keyframes[(i + 1)];
        int sx1 = keyframes[(i + 2)];
        int sy1 = keyframes[(i + 3)];
        start.x = (FixedMath.mul(xf.m00, sx0) + FixedMath.mul(xf.m01, sy0) + xf.x);
        start.y = (FixedMath.mul(xf.m10, sx0) + FixedMath.mul(xf.m11, sy0) + xf.y);
        // end has no translation added, so it is a direction vector, not a point.
        end.x = (FixedMath.mul(xf.m00, sx1) + FixedMath.mul(xf.m01, sy1));
        end.y = (FixedMath.mul(xf.m10, sx1) + FixedMath.mul(xf.m11, sy1));
    }
    @Override
    public final void draw() {
        // frameTicks selects the animation timing passed to the renderer.
        if (position.isOnScreen()) MissionScreen.pushEffect(position, frameTicks);
        if (lockedCell != -1 && lockPosition.isOnScreen()) {
            // The indicator animation is advanced only when it is drawn on screen.
            lockPosition.advance();
            MissionScreen.pushEffect(lockPosition, 5);
        }
    }
    @Override
    public final BaseNode newInstance() {
        return new Unit();
    }
    @Override
    public final BaseNode duplicate() {
        // Copies are built from the static prototype with this instance as the source for
        // onAttach.
        return combine(prototype, this);
    }
    @Override
    protected final void onAttach(BaseNode src) {
        // Copies only configuration. frames is shared by reference, and frame, position and the
        // runtime fields are left to spawnAt or resume.
        Unit o = (Unit)src;
        kind = o.kind;
        moveFlags = o.moveFlags;
        flags = o.flags;
        typeCode = o.typeCode;
        typeFlags = o.typeFlags;
        primaryName = o.primaryName;
        secondaryName = o.secondaryName;
        frames = o.frames;
        super.copyFrom(o);
    }
    static {
        // prototype is the blank base for duplicate; nearby holds up to 16 entries before it needs
        // to grow.
        prototype = new Unit();
        nearby = new ObjectList(16);
    }
}
