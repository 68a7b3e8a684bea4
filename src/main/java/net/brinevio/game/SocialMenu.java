/*
 * Routes to the platform's achievements and leaderboard services. showServices opens this menu
 * only when both leaderboards and achievements are available, and otherwise goes straight to
 * whichever one service is available. The menu has one label per leaderboard, an achievements
 * label and an invite label, each with an action id that onEvent decodes.
 */
package net.brinevio.game;

import mojo.GameScreen;
import mojo.Platform;
import mojo.ResourceIndex;
import mojo.TextLayout2;

public final class SocialMenu extends RadiantBootstrap {
    private static SocialMenu INSTANCE = new SocialMenu();
    
    public static void submitScore(int category, int value) {
        Achievements adapter = Platform.getAchievements();
        // Submits only when the adapter exists, is available and has flag 1 set; the value always
        // goes to leaderboard 0.
        if (adapter != null && adapter.isAvailable() && adapter.isFlagSet(1)) {
            adapter.submitScore(0, value);
        }
    }
    
    public static void showServices() {
        Achievements manager = Platform.getAchievements();
        Catalog res = Achievements.catalog;
        // Flag 2 with catalog levels enables achievements, and flag 1 with leaderboards enables
        // the leaderboard.
        final boolean hasServices = manager.isFlagSet(2) && res.hasLevels();
        final boolean hasLeaderboard = manager.isFlagSet(1) && res.hasLeaderboards();
        if (hasServices == true && hasLeaderboard == true) {
            GameScreen.instance.show(INSTANCE);
        } else {
            if (hasServices == true) {
                manager.showAchievements();
            } else if (! hasServices && ! hasLeaderboard) {
                // no-op
            } else {
                // With only leaderboards available, the first one is opened directly.
                manager.showLeaderboard(res.getLeaderboards()[0].id);
            }
        }
    }

    protected final @Override void buildMenu(ChartComponent content) {
        final TextLayout2 font = ResourceIndex.lookup(1);
        
        // add social menu components
        Achievements manager = Platform.getAchievements();
        // Registers this menu for service events each time the menu is built.
        manager.registerListener(this);
        Catalog catalog = Achievements.catalog;
        boolean ready = manager.isFlagSet(1);
        if (ready) {
            // one menu item per catalog entry
            Leaderboard[] trophies = catalog.getLeaderboards();
            final int count = trophies.length;
            for (int a = 0; a < count; a++) {
                Leaderboard item = trophies[a];
                // The action id packs the leaderboard id above a low byte of 4: id 3 gives 0x304,
                // and onEvent shifts it back by 8.
                addLabel(content, this, (item.id << 8) + 4, item.title, font, -1);
            }
        }
        ready = manager.isFlagSet(2) && catalog.hasLevels();
        if (ready) {
            addLabel(content, this, 5, "Achievements", font, -1);
        }
        ready = manager.isFlagSet(3);
        if (ready) {
            // Flag 3 adds the invite label, which onEvent answers only with a click sound.
            addLabel(content, this, 2, "Invite Friends", font, -1);
        }
        addBars(content);
    }
    
    protected final @Override void buildExtras(ChartComponent extras) {
        addButton(extras, 1);
    }
    
    public final @Override void onEvent(int kind, Object source, Object param) {
        if (source == dialog) {
            restoreMenu();
        } else if (source == Platform.getAchievements()) {
            // Kind 3 from the service leaves this menu through forwardToTarget.
            if (kind == 3) {
                forwardToTarget();
            }
        } else if (source instanceof Widget) {
            Widget item = (Widget)source;
            int key = item.getActionId();
            // The low byte picks the action, and the rest is the leaderboard id used by action 4.
            int index = key & 0xff;
            Achievements manager = Platform.getAchievements();
            switch (index) {
                case 1:
                    forwardToTarget();
                    break;
                case 2:
                    GameScreen.instance.playClick();
                    break;

                case 4: {
                    GameScreen.instance.playClick();
                    key >>= 8;
                    manager.showLeaderboard(key);
                    break;
                }
                case 5:
                    GameScreen.instance.playClick();
                    manager.showAchievements();
                default:
                    break;
            }
        }
    }
}
