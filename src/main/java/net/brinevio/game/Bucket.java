package net.brinevio.game;

final class Bucket {
    /**
     * Compared with SpatialIndex.frame. A mismatch means the nodes are stale and are recycled on
     * next access.
     */
    int stamp;                  // frame number of last touch
    BucketNode head, tail;      // intrusive singly-linked list
}
