package net.brinevio.game;

/**
 * Represents one row in the score listing.
 *
 */
public final class ScoreRow {
    public String name;
    /**
     * Rank is zero based and displayed as rank + 1.
     */
    public int rank;
    public int score;
    /**
     * Marks the player's own row: drawn in textColor and renamed after a profile change.
     */
    public boolean highlighted;
}
