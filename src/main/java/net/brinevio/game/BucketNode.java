package net.brinevio.game;

final class BucketNode {
    BucketNode next;     // intrusive list pointer
    Actor sprite;        // entry being tracked
    int cellX, cellY;    // grid coordinates
    /**
     * Cells of different coordinates or levels can share a bucket, so every node keeps its exact
     * cell and level for matching.
     */
    int level;           // grid level (5-8)
}
