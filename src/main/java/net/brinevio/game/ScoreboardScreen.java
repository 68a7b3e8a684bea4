/*
 * Shows online leaderboard rows for the selected tab, driving SocialSession through login, score
 * upload and leaderboard fetch. refresh picks the next step from the session state. Session events
 * 2 and 4 call refresh again, and event 6 delivers the rows. The screen listens from onShow until
 * onFocusLost. pendingName keeps the user name from before a visit to the profile screen, so on
 * return the highlighted rows can be relabelled instead of fetched again.
 */
package net.brinevio.game;

import mojo.GameScreen;
import mojo.Platform;

public final class ScoreboardScreen extends ListScreen {
    public static ScoreboardScreen instance = new ScoreboardScreen();
    
    private String pendingName;
    
    public final @Override void onShow() {
        super.onShow();
        boolean online = Platform.isNetworkConnected();
        if (! online) {
            // When offline, shows the message and neither registers nor fetches.
            showMessage("Connection Failed", false);
        } else {
            SocialSession scores = SocialSession.instance;
            scores.addListener(this);
            String name = pendingName;
            if (name != null) {
                String user = scores.getUserName();
                // If the user name changed on the profile screen, every highlighted row takes the
                // new name and the list is rebuilt.
                if (! Platform.equalsSafe(user, name)) {
                    ScoreRow[] all = listData.entries;
                    final int count = all.length;
                    for (int p = 0; p < count; p++) {
                        ScoreRow item = all[p];
                        if (item.highlighted) {
                            item.name = user;
                            showEntries(all);
                        }
                    }
                }
                // Cleared so that the next show fetches again.
                pendingName = null;
            } else {
                refresh();
            }
        }
    }
    
    public final @Override void onFocusLost() {
        SocialSession scores = SocialSession.instance;
        // The listener is removed before the superclass runs its focus-loss steps.
        scores.removeListener(this);
        super.onFocusLost();
    }
    
    private void refresh() {
        SocialSession scores = SocialSession.instance;
        boolean ready = scores.isReady();
        if (ready == false) {
            showMessage("Connecting...", true);
            // Login completes through a session event, and kinds 2 and 4 come back to refresh.
            scores.login();
        } else {
            ready = GameMain.hasFlag(2);
            int offset = selectedIndex;
            // A pending score for the selected tab is uploaded first, but only when flag 2 is set;
            // otherwise the leaderboard page is fetched.
            ready = ready && SocialSession.hasPendingScore(offset);
            if (ready) {
                showMessage("Sending Score...", true);
                scores.uploadScore(offset);
            } else {
                showMessage("Retrieving Data...", true);
                scores.fetchLeaderboard(selectedIndex, pageSize, visibleCount);
            }
        }
    }

    public final @Override void onEvent(int kind, Object source, Object param) {
        if (super.handleEvent(kind, source, param) == false) {
            if (source == SocialSession.instance) {
                switch (kind) {
                    case 1:
                    case 3:
                    case 5:
                        showMessage("Connection Failed", false);
                        break;
                    case 2:
                    case 4:
                        refresh();
                        break;
                    // Kind 6 carries the rows as a ScoreRow array.
                    case 6: {
                        restoreMenu();
                        showEntries((ScoreRow [])param);
                        break;
                    }
                }
            } else if (source instanceof Widget) {
                Widget option = (Widget)source;
                int selected = option.getActionId();
                switch (selected) {
                    case 1:
                        forwardToTarget();
                        break;
                    case 2: {
                        GameScreen.instance.playClick();
                        // The name is saved so that onShow can tell, on return, whether the
                        // profile screen changed it.
                        pendingName = SocialSession.instance.getUserName();
                        GameScreen.instance.show(ProfileScreen.instance);
                    }
                    default:
                        break;
                }
            }
        }
    }
    
    protected final @Override void selectIndex(int index) {
        if (selectedIndex != index) {
            selectedIndex = index;
            GameScreen.instance.playClick();
            // Changing tab fetches that tab's data again.
            refresh();
            Platform.collectReferences();
        }
    }
    
    protected final @Override void buildExtras(ChartComponent extras) {
        addButton(extras, 1);
        addChoice(extras, 2, "Profile", null, -1);
    }
}
