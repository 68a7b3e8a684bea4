/*
 * Builds the main menu, reports the install campaign to analytics when the scene is built, and
 * routes widget, news and achievements events. initScene pulls the utm_source value out of the
 * install referrer and falls back to "direct". onEvent maps widget action ids to screens or
 * services, creates or refreshes a news button from news updates, and finishes social logins on
 * achievements results. onShown records achievements availability in flag 32, connects the manager
 * when needsSync is set, and pushes progress.
 */
package net.brinevio.game;

import mojo.Platform;
import mojo.QuadSprite;
import mojo.ResourceIndex;
import mojo.TextLayout2;

public final class MainMenuScreen extends AbstractGameScreen {

    public static MainMenuScreen instance;
    private Button2 newsButton;
    private Widget socialButton;
    /**
     * Set when the social button is pressed; a later achievements event 2 then submits the score
     * and syncs progress.
     */
    private boolean awaitingLogin;
    /**
     * Whether onShown should still connect the achievements manager; buildExtras overwrites it
     * from flag 32.
     */
    private boolean needsSync = true;

    public MainMenuScreen() {
        instance = this;
        this.tutorialOn = true;
        setTitle("/menu");
    }

    @Override
    protected final void initScene() {
        super.initScene();
        NewsScreen.instance.registerListener(this);
        // "paid" when any bit is set in HintDialog's unlock mask, otherwise "free".
        String s_paid = HintDialog.hasUnlocks() ? "paid" : "free";
        AnalyticsTracker tracker = AnalyticsTracker.instance;
        String str = Platform.getInstallReferrer();
        if (str != null && str.length() > 0) {
            // 61 is '=' and 38 is '&'. A referrer with no '=' skips parsing and is reported
            // unchanged as the campaign.
            int pos = str.indexOf(61);
            if (pos != -1) {
                int length = str.length();
                int keyLength = "utm_source".length();
                int offset = 0;
                // The key is tested only at offset 0 and just after each '&', so it matches whole
                // parameter names. Example: "a=b&utm_source=web" fails at 0, jumps past '&' to 4,
                // matches, and the value runs from 15 to the end, giving "web".
                for (;;) {
                    if (str.startsWith("utm_source", offset)) {
                        pos = offset + keyLength;
                        if (pos == length) {
                            str = "";
                            break;
                        }

                        // The key counts only when '=' follows it; a bare key or one followed by
                        // '&' gives an empty value, while a longer name such as "utm_sourcex"
                        // resumes the '&' search after the key.
                        char delimiter = str.charAt(pos);
                        if (delimiter == 38) {
                            str = "";
                            break;
                        }
                        if (delimiter == 61) {
                            int valueStart = pos + 1;
                            // The value ends at the next '&' or at the string end; "utm_source=&x"
                            // gives an empty value.
                            pos = str.indexOf(38, valueStart);
                            if (pos == -1) {
                                pos = length;
                            }
                            if (valueStart == pos) {
                                str = "";
                                break;
                            }
                            str = str.substring(valueStart, pos);
                            break;
                        }
                        offset = pos;
                    }
                    pos = str.indexOf(38, offset) + 1;
                    // No further '&' means the key is absent; the null then falls back to "direct"
                    // below.
                    if (pos == 0) {
                        str = null;
                        break;
                    }
                    offset = pos;
                }
                if (str == null || str.length() <= 0) {
                    str = "direct";
                }
            }
        } else {
            str = "direct";
        }
        String appId = GameMain.getAppId();
        String appName = GameMain.getAppName();
        tracker.setCampaign(str, appId, appName, "hd", s_paid);
        tracker.touch();
        GameMain.game.startMusic();
    }

    @Override
    protected final void buildMenu(ChartComponent p_comp) {
        TextLayout2 style = ResourceIndex.lookup(1);
        addLabel(p_comp, this, 1, "START", style, -1);
        addLabel(p_comp, this, 2, "SCORES", style, -1);
        addLabel(p_comp, this, 3, "OPTIONS", style, -1);
        addLabel(p_comp, this, 4, "ABOUT", style, -1);
        addLabel(p_comp, this, 6, "HELP", style, -1);
        addBars(p_comp);
    }

    @Override
    protected final void buildExtras(ChartComponent p_comp) {
        addButton(p_comp, 5, null, GraphicsUtil.getFrame(32), JsonUtils.replicateByte(176)).getLayoutData().widthValue = 0;
        // needsSync follows flag 32, which onShown sets from the manager's availability, so the
        // next build reconnects only if the manager was available last time.
        needsSync = GameMain.hasFlag(32);
        buildSocial(p_comp);
    }

    @Override
    public final void onEvent(int event, Object source, Object data) {
        if (source != NewsScreen.instance) {
            if (source != Platform.getAchievements()) {
                if (source == dialog) {
                    restoreMenu();
                } else {
                    // Widget action ids: 1 to 4 and 6 are menu labels, 5 and 9 are extra buttons,
                    // and 7 is the toggle created from NewsScreen data.
                    if (source instanceof Widget) {
                        Widget w = (Widget) source;
                        int action = w.getActionId();
                        // Action 0 is not a menu choice and is forwarded without a click sound.
                        if (action == 0) {
                            forwardToTarget();
                            return;
                        }
                        GameMain.instance.playClickSound();
                        switch (action) {
                            case 1:
                                // Flag 4 marks a first start: play the first level directly with
                                // this menu as target, then clear the flag so later starts open
                                // the game screen.
                                if (GameMain.hasFlag(4)) {
                                    GameScreen.instance.target = this;
                                    GameScreen.instance.playFirstLevel();
                                    GameMain.setFlag(4, false);
                                    return;
                                } else {
                                    GameMain.instance.openScreen(GameScreen.instance);
                                    return;
                                }
                            case 2:
                                ScoreboardScreen.instance.setVisibleCount(50);
                                GameMain.instance.openScreen(ScoreboardScreen.instance);
                                break;
                            case 3:
                                GameMain.instance.openScreen(OptionsScreen.instance);
                                break;
                            case 4:
                                GameMain.instance.openScreen(MessageDialog.instance);
                                break;
                            case 5:
                                GameMain.instance.openScreen(LevelCarousel.instance);
                                break;
                            case 6:
                                Platform.showWebDialog().loadUrl("help/index.html");
                                break;
                            case 7:
                                // Opening news switches the button to frame 39, the same frame
                                // news updates use once the first item is loaded.
                                QuadSprite icon = GraphicsUtil.getFrame(39);
                                ((ButtonBar) newsButton.getChild(0)).setSprite(icon);
                                GameMain.instance.openScreen(NewsScreen.instance);
                                break;
                            default:
                                // Action 9 shows services at once when the manager is available;
                                // otherwise it connects and waits for the manager's event.
                                if (action == 9) {
                                    awaitingLogin = true;
                                    Achievements manager = Platform.getAchievements();
                                    if (manager.isAvailable()) {
                                        SocialMenu.showServices();
                                        return;
                                    }
                                    showMessage("Connecting...", true);
                                    manager.removeListener(this);
                                    manager.setListener(this);
                                    manager.connect();
                                    return;
                                }
                        }
                    }
                }
            } else {
                restoreMenu();
                // Any achievements event restores the menu and detaches this listener; only event
                // 2 leads further.
                Platform.getAchievements().removeListener(this);
                if (event == 2) {
                    // Without a social button, one is built into the live scene and aligned to the
                    // screen; otherwise a login started from action 9 is completed.
                    if (socialButton == null) {
                        buildSocial(currentScene);
                        Fill.alignWithin(socialButton, 0, 0, GameMain.screenWidth, GameMain.screenHeight);
                    } else {
                        if (awaitingLogin) {
                            GameScreen.instance.submitScore();
                            syncProgress();
                            SocialMenu.showServices();
                        }
                    }
                }
            }
        } else {
            if (event == 1) {
                NewsItem[] items = (NewsItem[]) data;
                // Frame 38 while the first news item is not loaded, 39 once it is.
                int frame = !items[0].loaded ? 38 : 39;
                QuadSprite icon = GraphicsUtil.getFrame(frame);
                // The news button is created on the first update, given action 7 and added to the
                // current scene; later updates only swap its sprite.
                if (newsButton == null) {
                    Button2 button = createButton(null, icon, -1, 1, 3);
                    Border cell = button.getLayoutData();
                    cell.widthValue = 0;
                    button.setActionId(7);
                    button.setListener(this);
                    newsButton = button;
                    currentScene.addChild(newsButton);
                    Fill.alignWithin(newsButton, 0, 0, GameMain.screenWidth, GameMain.screenHeight);
                } else {
                    ((ButtonBar) newsButton.getChild(0)).setSprite(icon);
                }
            }
        }
    }

    @Override
    public final void onShow() {
        super.onShow();
        NewsScreen.instance.checkForUpdate();
    }

    @Override
    public final void onShown() {
        Achievements manager = Platform.getAchievements();
        if (manager != null) {
            GameMain.setFlag(32, manager.isAvailable());
            // The manager is connected at most once per screen build.
            if (needsSync) {
                needsSync = false;
                manager.setListener(this);
                manager.connect();
            }
            syncProgress();
        }
    }

    private void buildSocial(ChartComponent p_comp) {
        socialButton = addChoice(p_comp, 9, null, GraphicsUtil.getFrame(36), JsonUtils.replicateByte(176));
    }

    private void syncProgress() {
        Achievements manager = Platform.getAchievements();
        // Progress is pushed only when the manager is available and its flag 2 is set; the alien
        // count is used as a percentage capped at 100, so 42 aliens gives 42 and 130 gives 100.
        if (manager != null && manager.isAvailable() && manager.isFlagSet(2)) {
            int alienCount = aliens.getAlienCount();
            int percent = Math.min(alienCount * 100 / 100, 100);
            manager.setLevel(7, percent);
        }
    }
}
