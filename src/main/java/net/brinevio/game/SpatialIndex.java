/*
 * Groups actors by size level and reports which of them collide and which lie in a rectangle.
 * insert and remove keep one array per level, and each actor's bucketCode records where it is
 * stored. findPairs builds a 256-slot hash of grid cells from those arrays, collects candidate
 * pairs, filters them by bounding box and shape, and sends message 1 where the collision masks
 * match. queryRect reads the cells left by the latest findPairs, so it sees bounds as they were at
 * that call. Both passes skip repeated actors through each actor's lastQueryId, and bucket nodes
 * are recycled through a static free list shared by every instance.
 */
package net.brinevio.game;

import mojo.Outline;
import mojo.Platform;

/**
 * Fixed-shift spatial hash grid used for both broad-phase collision and
 * range queries. Sprites are inserted by their world-space bounding box.
 */
final class SpatialIndex {

    /** Scan counter — bumped by each {@link #findPairs()} call to invalidate bucket stamps. */
    private int frame;
    /** Number of entries in {@code pairs}; two per candidate pair. */
    private int pairCount;
    private int minLevel;
    private int maxLevel;

    /** Free list of recycled bucket nodes. */
    private static Bucket nodePool = new Bucket();

    /** Hash table of buckets, indexed by (cellX, cellY, level). */
    private final Bucket[] buckets = new Bucket[256];
    /**
     * Flat pair buffer: entries 2k and 2k+1 form one candidate pair, with the scanning actor
     * first.
     */
    private Actor[] pairs = new Actor[32];
    /**
     * Query serials start at 0x10000000, above any bucketCode (level 8 gives at most 0x08FFFFFF),
     * so a query stamp in lastQueryId never equals a findPairs stamp.
     */
    private int queryId = 0x10000000;

    /** Number of actors stored per size level. */
    private int[] levelCounts = new int[9];

    /** Actors stored per size level; levels 5..8 are used. */
    private Actor[][] levelBuckets = new Actor[9][];

    /**
     * Each level starts with room for 16 actors, and insert doubles a level's array when it fills.
     */
    SpatialIndex() {
        for (int i = 0; i < levelBuckets.length; i++) {
            levelBuckets[i] = new Actor[16];
        }
    }

    /**
     * Only the counts are reset; stored actors keep their old bucketCode values.
     */
    public final void clear() {
        for (int i = 0; i < levelCounts.length; i++) {
            levelCounts[i] = 0;
        }
    }

    /** Adds an actor to the index by its current bounding box. */
    public final void insert(Actor actor) {
        // Inactive actors get bucketCode -1, which remove reads as not stored.
        if (!actor.active) {
            actor.bucketCode = -1;
            return;
        }

        // The larger side picks the level. If nextPowerOfTwo gives 128 for 100, the trailing-zero
        // count is 7, so cells are 128 units. Levels outside 5..8 are clamped, and an empty box is
        // not stored.
        int w = Math.max(actor.right - actor.left, actor.bottom - actor.top);
        int level;
        if (w <= 0) {
            level = -1;
        } else {
            int bits = MathUtil.nextPowerOfTwo(w);
            level = Integer.numberOfTrailingZeros(bits);
            level = MathUtil.clampBetween(level, 5, 8);
        }
        if (level == -1) {
            actor.bucketCode = -1;
            return;
        }

        minLevel = Math.min(minLevel, level);
        maxLevel = Math.max(maxLevel, level);

        int bin = levelCounts[level];
        Actor[] bins = levelBuckets[level];
        // A full array is doubled, e.g. from 16 to 32, and existing indices are kept, so stored
        // bucketCodes stay valid.
        if (bin == bins.length) {
            int grown = bin * 2;
            Actor[] larger = new Actor[grown];
            Platform.copyObjects(bins, 0, larger, 0, bin);
            levelBuckets[level] = larger;
            bins = larger;
        }
        bins[bin] = actor;
        levelCounts[level] = bin + 1;
        // The level goes in the top byte and the index in the low 24 bits, so level 6, index 3
        // gives 0x06000003; findPairs reads the level back from this value.
        actor.bucketCode = (level << 24) | bin;
    }

    /** Removes an actor by swapping with the last entry in its level bin. */
    public final void remove(Actor actor) {
        if (actor.bucketCode == -1) return;
        int level = actor.bucketCode >> 24;
        int bin = actor.bucketCode & 16777215;
        int last = levelCounts[level] - 1;
        Actor[] bins = levelBuckets[level];
        // Swap-remove: the last entry fills the hole and gets the new index. If the actor is
        // itself last, moved is the actor, and the -1 below replaces the code just written.
        Actor moved = bins[bin] = bins[last];
        bins[last] = null;
        levelCounts[level] = last;
        moved.bucketCode = (level << 24) | bin;
        actor.bucketCode = -1;
    }

    /**
     * Rebuilds the hash buckets, collects candidate pairs and notifies the
     * actors whose shapes overlap.
     */
    public final void findPairs() {
        // Bumping frame marks every bucket stale, and bucketFor recycles a bucket's old nodes the
        // first time this scan touches it.
        frame++;
        pairCount = 0;

        // Larger levels go first. By the time an actor is handled, every larger actor and every
        // earlier actor at its level is already in the buckets, so each pair is found once, by the
        // later of the two.
        for (int level = 8; level >= 5; level--) {
            int count = levelCounts[level];
            Actor[] bins = levelBuckets[level];
            for (int idx = 0; idx < count; idx++) {
                Actor actor = bins[idx];
                // This is cleared before the actor enters any bucket, so a stamp left by an
                // earlier scan or query cannot hide the actor from later actors.
                actor.lastQueryId = -1;

                // Shifting by the level turns coordinates into cell indices: at level 7, left 300
                // falls in cell 2.
                int scale = actor.bucketCode >> 24;
                int left = actor.left >> scale;
                int top = actor.top >> scale;
                int rightBin = actor.right >> scale;
                int bottomBin = actor.bottom >> scale;

                // At its own level, the actor is checked against each covered cell and then
                // appended to it.
                int l = scale;
                Bucket[] cells = buckets;
                int y = top;
                while (y <= bottomBin) {
                    for (int x = left; x <= rightBin; x++) {
                        Bucket bucket = bucketFor(cells, x, y, l);

                        collectPairs(actor, bucket, x, y, l);

                        // allocate a BucketNode and append
                        BucketNode node;
                        // A node is taken from the free list when one exists; a one-node list,
                        // where head equals tail, becomes empty.
                        if (nodePool.head == null) {
                            node = new BucketNode();
                        } else {
                            Bucket pool = nodePool;
                            node = pool.head;
                            if (pool.head == pool.tail) {
                                pool.tail = null;
                                pool.head = null;
                            } else {
                                pool.head = node.next;
                            }
                            node.next = null;
                        }
                        node.cellX = x;
                        node.cellY = y;
                        node.level = l;
                        node.sprite = actor;
                        if (bucket.head == null) {
                            bucket.tail = node;
                            bucket.head = node;
                        } else {
                            bucket.tail.next = node;
                            bucket.tail = node;
                        }
                    }
                    y++;
                }

                // At coarser levels the actor is only checked, not inserted. Halving the indices
                // matches one more bit of shift, so cell 2 at level 7 is cell 1 at level 8.
                l++;
                for (; l <= 8; l++) {
                    left >>= 1;
                    top >>= 1;
                    rightBin >>= 1;
                    bottomBin >>= 1;
                    for (int yy = top; yy <= bottomBin; yy++) {
                        for (int xx = left; xx <= rightBin; xx++) {
                            collectPairs(actor, bucketFor(cells, xx, yy, l), xx, yy, l);
                        }
                    }
                }
            }
        }

        int pairsToCheck = pairCount / 2;
        int write = 0;
        for (int i = 0; i < pairsToCheck; i++) {
            Actor a0 = pairs[write++];
            Actor a1 = pairs[write++];
            // Pairs are skipped while either actor's spawnTime is still ahead of tickCount.
            if (Math.max(a0.spawnTime, a1.spawnTime) > MissionScreen.tickCount) continue;

            boolean matches;
            // Boxes that only touch at an edge are rejected. Overlapping boxes go on to the shape
            // test, where a missing shape on either side means no match.
            if (a1.left >= a0.right)      matches = false;
            else if (a1.right <= a0.left) matches = false;
            else if (a1.top >= a0.bottom) matches = false;
            else if (a1.bottom <= a0.top) matches = false;
            else {
                Outline v1 = a0.getShapeCached();
                Outline v2 = a1.getShapeCached();
                matches = v1 == null || v2 == null ? false : Outline.overlaps(v1, v2);
            }
            if (!matches) continue;

            // Each mask has a low and a high 16-bit half. An actor gets message 1 when the other
            // actor's low half shares a bit with its own high half, so both, one or neither may be
            // told.
            int mask0 = a0.collisionMask;
            int mask1 = a1.collisionMask;
            int hit0 = mask0 & 65535;
            int hit1 = mask1 & 65535;
            int shape0 = mask0 >> 16 & 65535;
            int shape1 = mask1 >> 16 & 65535;
            if ((hit1 & shape0) != 0) a0.onMessage(1, a1);
            if ((hit0 & shape1) != 0) a1.onMessage(1, a0);
        }
    }

    /** Look up a bucket by (cellX, cellY, level). Lazily creates the
     *  bucket and, on first access in a new scan, returns its nodes to
     *  the free list. */
    private Bucket bucketFor(Bucket[] table, int x, int y, int level) {
        // Hash slots are shared, so one bucket can hold nodes from several cells and levels;
        // callers match cellX, cellY and level on each node.
        int index = hash(x, y, level);
        Bucket entry = table[index];
        if (entry == null) {
            entry = new Bucket();
            table[index] = entry;
        }
        // A stale bucket's whole list is joined to the free list in one step through the tail
        // pointers, then the bucket is emptied and stamped with the current frame.
        if (entry.stamp != frame) {
            Bucket pool = nodePool;
            if (entry.head != null) {
                if (pool.head == null) {
                    pool.head = entry.head;
                    pool.tail = entry.tail;
                } else {
                    pool.tail.next = entry.head;
                    pool.tail = entry.tail;
                }
            }
            entry.stamp = frame;
            entry.head = null;
            entry.tail = null;
        }
        return entry;
    }

    /** 256-slot fixed-shift hash → bucket slot index. */
    private static int hash(int x, int y, int shift) {
        // Clearing the sign bit keeps the remainder in 0..255 for negative coordinates: x = -1, y
        // = 0 gives slot 255 at any level.
        int h = x ^ y ^ (shift << 24);
        h &= 2147483647;
        return h % 256;
    }

    /**
     * Appends (actor, other) for each node of this cell whose collision
     * masks can interact with the actor's, at most once per other actor.
     */
    private void collectPairs(Actor actor, Bucket bucket, int x, int y, int level) {
        BucketNode cur = bucket.head;
        while (cur != null) {
            boolean match = cur.cellX == x && cur.cellY == y && cur.level == level;
            if (match) {
                Actor other = cur.sprite;
                // If the other actor already carries this actor's bucketCode, it was paired from
                // an earlier cell of the same actor.
                if (actor.bucketCode != other.lastQueryId) {
                    int first = actor.collisionMask;
                    int second = other.collisionMask;
                    // The halves of the actor's mask are swapped, so the test passes if either
                    // message check in findPairs could fire.
                    int shifted = (first >> 16) & 65535 | (first << 16);
                    if ((shifted & second) != 0) {
                        other.lastQueryId = actor.bucketCode;
                        // A full pair buffer doubles, e.g. from 32 to 64 entries.
                        if (pairCount == pairs.length) {
                            int grown = pairCount * 2;
                            Actor[] larger = new Actor[grown];
                            Platform.copyObjects(pairs, 0, larger, 0, pairCount);
                            pairs = larger;
                        }
                        int slot = pairCount;
                        pairs[slot + 0] = actor;
                        pairs[slot + 1] = other;
                        pairCount = pairCount + 2;
                    }
                }
            }
            cur = cur.next;
        }
    }

    public final void queryRect(ObjectList out, int filterMask, int x0, int y0, int x1, int y1) {
        // A fresh serial for each call skips actors that span several cells or levels.
        int serial = queryId++;
        int l = 5;
        int spanY0 = y0 >> l;
        int spanX1 = x1 >> l;
        int spanX0 = x0 >> l;
        int spanY1 = y1 >> l;
        Bucket[] table = buckets;

        while (l <= 8) {
            for (int y = spanY0; y <= spanY1; y++) {
                for (int x = spanX0; x <= spanX1; x++) {
                    Bucket bucket = table[hash(x, y, l)];
                    // Buckets not touched by the latest findPairs are stale and skipped, so actors
                    // inserted since then are not seen until the next findPairs.
                    if (bucket == null || bucket.stamp != frame) continue;

                    BucketNode cur = bucket.head;
                    while (cur != null) {
                        boolean match = cur.cellX == x && cur.cellY == y && cur.level == l;
                        if (match) {
                            Actor entry = cur.sprite;
                            // Bounds are compared strictly, so an actor that only touches the
                            // rectangle's edge is left out.
                            if (entry.lastQueryId != serial
                                    && (entry.collisionMask & filterMask) != 0
                                    && entry.left < x1
                                    && entry.right > x0
                                    && entry.top < y1
                                    && entry.bottom > y0) {
                                entry.lastQueryId = serial;
                                out.add(entry);
                            }
                        }
                        cur = cur.next;
                    }
                }
            }
            // Moving up one level halves every span, as in findPairs.
            spanX0 >>= 1;
            l++;
            spanX1 >>= 1;
            spanY0 >>= 1;
            spanY1 >>= 1;
        }
    }
}
