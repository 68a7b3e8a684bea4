/*
 * Holds achievement levels and leaderboards read from a binary record stream, and answers lookups
 * by type, name or id. read fills both arrays and publishes this instance as Achievements.catalog,
 * which the Achievements methods depend on. Both arrays stay null until read runs, so every other
 * method assumes read came first. Each lookup is a linear scan that returns the first match or
 * null.
 */
package net.brinevio.game;

import mojo.BaseNode;
import mojo.ByteReader;
import mojo.Platform;

public final class Catalog extends BaseNode {
    private AchievementLevel[] levels;
    private Leaderboard[] leaderboards;

    /**
     * The record order must match the data: level count, then levels, then leaderboard count, then
     * leaderboards.
     */
    @Override
    public final void read(ByteReader src) {
        // Published before any record is parsed, so Achievements sees this instance even while the
        // arrays are still being filled.
        Achievements.catalog = this;

        int i, n;

        n = src.readShort();
        levels = new AchievementLevel[n];
        for (i = 0; i < n; i++) {
            AchievementLevel level = new AchievementLevel();
            level.type = (byte) src.readByte();
            level.name = src.readAscii();
            // The third string of each level record is read only to keep the stream aligned; its
            // value is dropped.
            src.readAscii();
            levels[i] = level;
        }

        n = src.readShort();
        leaderboards = new Leaderboard[n];
        for (i = 0; i < n; i++) {
            Leaderboard achv = new Leaderboard();
            // Each leaderboard record is an id byte, a key and a name. Ids and types are narrowed
            // to byte before lookups compare them.
            achv.id = (byte) src.readByte();
            achv.key = src.readAscii();
            achv.title = src.readAscii();
            leaderboards[i] = achv;
        }
    }

    public final boolean hasLevels() {
        return levels.length > 0;
    }

    public final AchievementLevel findLevel(int type) {
        for (int i = 0; i < levels.length; i++) {
            AchievementLevel level = levels[i];
            // The type was narrowed to byte when read, so a requested type above 127 never
            // matches: a stored 200 is kept as -56.
            if (type == level.type) {
                return level;
            }
        }
        return null;
    }

    public final AchievementLevel findLevelByName(String name) {
        for (int i = 0; i < levels.length; i++) {
            AchievementLevel level = levels[i];
            if (Platform.equalsSafe(name, level.name)) {
                return level;
            }
        }
        return null;
    }

    public final boolean hasLeaderboards() {
        return leaderboards.length > 0;
    }

    /**
     * Returns the internal array itself, so changes made by a caller show up in later lookups.
     */
    public final Leaderboard[] getLeaderboards() {
        return leaderboards;
    }

    public final Leaderboard findLeaderboard(int id) {
        for (int i = 0; i < leaderboards.length; i++) {
            Leaderboard achv = leaderboards[i];
            // The same narrowing as for level types applies here, so an id of 200 only matches a
            // record that was stored as -56.
            if (id == achv.id) {
                return achv;
            }
        }
        return null;
    }
}
