/*
 * Base for a platform achievement service: subclasses supply reporting, display and connection,
 * and the final methods here resolve numeric ids to records in the static catalog before calling
 * them. Catalog.read must have set catalog first, or every lookup fails on a null reference.
 */
package net.brinevio.game;

import mojo.BaseService;

public abstract class Achievements extends BaseService {
    public static Catalog catalog;

    protected int flags;

    public final boolean isFlagSet(int ordinal) {
        // Tests one bit: ordinal 3 checks flags & 8; Java masks the shift to five bits, so ordinal
        // 35 also tests bit 3.
        return (flags & 1 << ordinal) != 0;
    }

    public final void submitScore(int id, long progress) {
        Leaderboard achv = catalog.findLeaderboard(id);
        if (achv != null) {
            // The stored progress only ever rises, so a lower later score cannot lower it.
            achv.progress = Math.max(achv.progress, progress);
            reportProgress(achv.key, progress);
        }
    }

    public final void showLeaderboard(int id) {
        Leaderboard achv = catalog.findLeaderboard(id);
        if (achv != null) {
            openLeaderboard(achv.key);
        }
    }

    public void setLevel(int type, int level) {
        AchievementLevel target = Achievements.catalog.findLevel(type);
        if (target != null && target.level < level) {
            target.level = level;
        }
    }

    protected abstract void reportProgress(String name, long progress);

    protected abstract void openLeaderboard(String name);

    public abstract boolean isAvailable();

    public abstract void showAchievements();

    public abstract void connect();
}
