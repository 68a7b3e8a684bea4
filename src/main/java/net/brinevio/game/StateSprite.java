package net.brinevio.game;

import mojo.BaseNode;
import mojo.ByteReader;
import mojo.Figure;

/**
 * Stateful sprite that cycles through four animation segments,
 * periodically spawns {@link RouteMover}s along its path and draws that
 * path as a trail.
 */
public final class StateSprite extends Actor {

    /** Per-tick route search output — reused across updates. */
    private static Path scratchPath = new Path(32);

    /** Pool prototype. */
    private static StateSprite prototype = new StateSprite();

    /** Path the trail follows; {@link #refreshPath()} recomputes it. */
    private Path path = new Path(32);
    private PageTurnSprite player = new PageTurnSprite();
    private RouteOverlay trail = new RouteOverlay();

    /** Animation ids of the four segments, read as body, mid, end, alt. */
    private int altFrame;
    private int endFrame;
    int lastUpdate;
    private int midFrame;
    int delay;
    int pathId;
    private int bodyFrame;

    /** Animation state (1-4) that picks the next segment when one finishes. */
    private int state;
    /** Tick after which the next mover spawns. */
    private int nextSpawn;
    private int moverFigure;
    /** Tick after which the path is recomputed; Integer.MAX_VALUE when up to date. */
    private int deadline;

    @Override
    public final void read(ByteReader reader) {
        bodyFrame = reader.readShort();
        midFrame = reader.readShort();
        endFrame = reader.readShort();
        altFrame = reader.readShort();
    }

    /** Sets up the spawn schedule and re-enables the trail overlay. */
    public final void start(int cellX, int cellY, int pathColor, int moverFigure) {
        // << binds more loosely than +, so this is (cellX * 60 + 30) << 16, the cell centre in
        // 16.16.
        player.setPosition(cellX * 60 + 30 << 16, cellY * 60 + 30 << 16);
        state = 1;
        playSegment(bodyFrame);
        lastUpdate = 0;
        // A deadline of 0 forces a path search on the first update after tick 0.
        deadline = 0;
        nextSpawn = MissionScreen.tickCount + 80;
        this.moverFigure = moverFigure;
        trail.visible = true;
        trail.setColor(pathColor);
    }

    /** Returns the current path, recomputing it first unless it is up to date. */
    public final Path getPath() {
        if (deadline == Integer.MAX_VALUE) return path;
        refreshPath();
        return path;
    }

    private void refreshPath() {
        // Marked current before the search. An unchanged path keeps the spawn schedule and the
        // trail.
        deadline = Integer.MAX_VALUE;
        MissionScreen.map.findNearestUnit(pathId, scratchPath);
        if (Path.pathsEqual(path, scratchPath)) return;
        // A changed path spawns a mover on the next tick, since update tests with >.
        nextSpawn = MissionScreen.tickCount;
        lastUpdate = MissionScreen.tickCount;
        path.copyFrom(scratchPath);
        trail.drawRoute(path);
    }

    /** Schedules a path recompute {@code delay} ticks from now. */
    public final void scheduleRefresh() {
        // The refresh runs on the first update where tickCount exceeds the deadline.
        deadline = MissionScreen.tickCount + delay;
    }

    /** True until a refresh is scheduled. */
    public final boolean isIdle() {
        return deadline == Integer.MAX_VALUE;
    }

    public final boolean containsCell(int cell) {
        // Called to refresh the path before searching it.
        getPath();
        int index = path.indexOf(cell);
        return index != -1;
    }

    public static void noop() {
    }

    @Override
    public final void update() {
        // Integer.MAX_VALUE is never exceeded, so a current path is never searched again here.
        if (MissionScreen.tickCount > deadline) {
            refreshPath();
        }

        if (MissionScreen.tickCount > nextSpawn) {
            // Advances from the schedule, not from now. After a gap, one mover spawns per tick
            // until it catches up.
            nextSpawn += 80;
            RouteMover mover = RouteMover.obtainMover();
            mover.start(this, moverFigure);
            MissionScreen.instance.addEntity(mover);
        }

        boolean done = !player.advance();
        if (done) {
            Figure frame = player.getFigure();
            // States 1 and 2 loop body and mid. State 3 plays end after body and then drops to
            // looping mid. State 4 plays alt after mid and then returns to body.
            switch (state) {
                case 1 -> playSegment(bodyFrame);
                case 2 -> playSegment(midFrame);
                case 3 -> {
                    if (frame.index == bodyFrame) {
                        playSegment(endFrame);
                    } else {
                        state = 2;
                        playSegment(midFrame);
                    }
                }
                case 4 -> {
                    if (frame.index == midFrame) {
                        playSegment(altFrame);
                    } else {
                        state = 1;
                        playSegment(bodyFrame);
                    }
                }
                default -> { }
            }
        }
    }

    private void playSegment(int frames) {
        player.loadFrames(frames);
        player.setRepeat(1);
    }

    /** Switches to state 3 and plays the end segment. */
    public final void runEndSequence() {
        state = 3;
        playSegment(endFrame);
    }

    public final void setReverse() {
        // Only changes the state; the playing segment finishes first.
        state = 4;
    }

    /** Restarts the spawner phase. */
    @Override
    public final void onResume() {
        nextSpawn = MissionScreen.tickCount + 80;
        trail.visible = true;
    }

    /** Stops spawning and hides the trail overlay. */
    @Override
    public final void onPause() {
        // tickCount never exceeds this, so no movers spawn while disabled.
        nextSpawn = Integer.MAX_VALUE;
        lastUpdate = MissionScreen.tickCount;
        trail.visible = false;
    }

    @Override
    public final void draw() {
        if (trail.visible) {
            MissionScreen.pushEffect(trail, 0);
        }
        if (player.isOnScreen()) {
            MissionScreen.pushEffect(player, 0);
        }
    }

    @Override
    public final BaseNode newInstance() {
        return new StateSprite();
    }

    @Override
    public final BaseNode duplicate() {
        return combine(prototype, this);
    }

    @Override
    protected final void onAttach(BaseNode node) {
        // Only the four segment ids are copied; path, state and schedule are not.
        StateSprite source = (StateSprite) node;
        bodyFrame = source.bodyFrame;
        midFrame = source.midFrame;
        endFrame = source.endFrame;
        altFrame = source.altFrame;
        super.onAttach(source);
    }
}
