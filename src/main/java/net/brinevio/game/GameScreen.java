/*
 * Level-select screen built on page flipping, with one page per level in MissionScreen. It keeps
 * per-level best scores, stars and mission flags, plus the total score and the highest playable
 * index. GameMain restores these with loadState after loading and writes them with saveState.
 * selectIndex rebuilds the labels for the shown page, recordLevelResult folds in a finished
 * mission, and billing results arriving through onEvent unlock technologies in
 * HintDialog.unlockMask. Achievement progress is derived from the same arrays.
 */
package net.brinevio.game;

import mojo.BaseNode;
import mojo.NumberText;
import mojo.Platform;
import mojo.TextAppender;
import mojo.TextBuilder;
import mojo.TextLayout2;

public final class GameScreen extends PageFlipScreen {
    /**
     * Shared by GameMain and AlienSwarm, which reach the screen's state through it.
     */
    public static final GameScreen instance = new GameScreen();
    
    /**
     * Chooses whether the header shows the score info or the stars; a tap on the header toggles
     * it.
     */
    private static boolean infoVisible = false;
    
    private int[] bestScores;
    private int[] levelScores;
    private int[] levelFlags;
    private TextAppender levelLabel;
    private TextAppender starsText;
    private TextAppender bestScoreLabel;
    private TextAppender totalScoreLabel;
    private Indicator playButton;
    private int topMargin;
    private int titleY;
    private int totalScore;
    /**
     * Highest playable level index: level i is open when i <= unlockedLevels.
     */
    private int unlockedLevels;
    /**
     * Running total of the enemy counts of finished missions, used for achievement 9.
     */
    private int elapsedTime;

    @Override
    protected final void initScene() {
        super.initScene();

        Level[] levels = MissionScreen.instance.levels;
        final int n = levels.length;
        allocatePages(n);
        for (int i = 0; i < n; i++) {
            Level level = levels[i];
            setPage(i, level.difficulty, level.title, level.subtitle);
        }
        // locked levels are drawn dimmed
        for (int i = unlockedLevels+1; i < n; i++) {
            pageAlpha[i] = 96;
        }
        
        levelLabel = TextLayout2.getInstance(6).createMetrics();
        levelLabel.setFrame(0xFFAAAAAA);
        
        TextLayout2 titleFont = TextLayout2.getInstance(0);
        starsText = titleFont.createMetrics();

        // Example: a title line height of 30 gives a 70-pixel header with titles centred at 35.
        topMargin = titleFont.getLineHeight()+20+20;
        titleY = titleFont.getLineHeight()/2+20;
        
        // Pages sit at least 256 pixels below the header, or take half the screen if that is
        // taller.
        pageHeight = Math.max(
                topMargin+256,
                GameMain.screenHeight/2);
        
        TextLayout2 scoreFont = TextLayout2.getInstance(3);
        bestScoreLabel = scoreFont.createMetrics();
        totalScoreLabel = scoreFont.createMetrics();
    }

    @Override
    public final void onPointerDown(int x, int y) {
        // Touches in the header are kept from the pages so that a tap there can toggle the info.
        if (y >= topMargin) {
            super.onPointerDown(x, y);
        }
    }

    @Override
    public final void onPointerDrag(int x, int y) {
        // a tap on the header toggles between the star rating and the score info
        if (y < topMargin && !dragged) {
            infoVisible = !infoVisible;
        } else {
            super.onPointerDrag(x, y);
        }
    }
    
    @Override
    protected final void buildExtras(ChartComponent container) {
        addButton(container, 1);
        
        Border layout = Border.create(2, 4);
        layout.setWidth(100, 0);
        layout.setHeight(100, 0);
        playButton = new Indicator();
        playButton.setLayoutData(layout);
        playButton.show(236, 2);
        playButton.setListener(this);
        container.addChild(playButton);
    }

    @Override
    protected final void selectIndex(int i) {
        super.selectIndex(i);

        TextBuilder text = Gfx.textBuffer;
        // Rating bits fill from the top of a three-bit field: rating 2 gives 0b11 << 1 = 0b110,
        // and rating 0 gives 0.
        int stars = levelScores[i];
        int rating = MissionScreen.instance.levels[i].rating(stars);
        text.clear();
        text.padLeftHex((1<<rating)-1 << (3-rating), 2, '0', 3);
        starsText.append(text, 0);
        
        int pageCount = pageTitles.length;
        text.clear();
        // A single bit marks the page, counted from the left: page 0 of 5 gives 1 << 4 = 0b10000.
        text.padLeftHex(1 << (pageCount-1-i), 2, '0', pageCount);
        levelLabel.append(text, 0);
        
        text.clear();
        text.appendNullable("BEST SCORE: ", 0);
        NumberText.writeInt(text, bestScores[i]);
        bestScoreLabel.append(text, 0);
        
        text.clear();
        text.appendNullable("TOTAL SCORE: ", 0);
        NumberText.writeInt(text, totalScore);
        totalScoreLabel.append(text, 0);
        
        // Locked pages show grey titles and hide the play button.
        boolean visible = i <= unlockedLevels;
        playButton.setVisible(visible);
        int color = visible ? 0xFFFFFFFF : 0xFF808080;
        titleText.setFrame(color);
        pageText.setFrame(color);
    }
    
    @Override
    protected final void onPageChosen(int i) {
        // Choosing a locked page does nothing; only open pages start a mission.
        if (i <= unlockedLevels) {
            GameMain.instance.reloadTiles();
            enterLevel(i);
        }
    }

    private static void enterLevel(int i) {
        // Level 0 is entered in mode 1, and every other level in mode 0.
        int mode = i == 0 ? 1 : 0;
        MissionScreen.instance.enterMission(mode, i);
        GameMain.game.showScreen(MissionScreen.instance);
    }
    
    public final void playFirstLevel() {
        enterLevel(0);
    }

    @Override
    public final void drawAliens() {
        super.drawAliens();
        
        levelLabel.drawAnchored(GameMain.screenWidth/2, GameMain.screenHeight-6, 24);
        
        if (infoVisible) {
            int centerX = GameMain.screenWidth/2;
            int titleY = this.titleY;
            bestScoreLabel.drawAnchored(centerX, titleY, 24);
            totalScoreLabel.drawAnchored(centerX, titleY+4, 20);
        } else {
            int centerX = GameMain.screenWidth/2;
            starsText.drawAnchored(centerX, 20, 20);
        }
    }

    public final int getTotalScore() {
        return totalScore;
    }

    public final void saveState(PacketBuffer pb) {
        pb.writeInt(HintDialog.unlockMask);
        pb.writeInts(bestScores);
        pb.writeInts(levelScores);
        pb.writeInts(levelFlags);
        pb.writeInt(elapsedTime);
    }

    public final void loadState(PacketBuffer pb) {
        Level[] levels = MissionScreen.instance.levels;
        int n = levels.length;
        bestScores = new int[n];
        levelScores = new int[n];
        levelFlags = new int[n];
        
        // Without a save the arrays stay zeroed, so only level 0 is open.
        if (pb != null) {
            HintDialog.unlockMask = pb.readInt();
            // Counts come from the save, so a save with fewer levels fills only the first entries.
            int c = pb.readShort();
            pb.readInts(bestScores, 0, c);
            c = pb.readShort();
            pb.readInts(levelScores, 0, c);
            // Saves below version 2 hold no mission flags or elapsed time; for them, the time is
            // estimated from the enemy counts of the unlocked levels.
            if (GameMain.saves.version >= 2) {
                c = pb.readShort();
                pb.readInts(levelFlags, 0, c);
            }
            
            int totalScore = 0;
            int i;
            for (i = 0; i < n; i++)
                totalScore += bestScores[i];
            this.totalScore = totalScore;
            
            // every level up to the last one with stars is unlocked
            for (i = n-1; i >= 0; i--) {
                // Example: stars {3, 2, 0, 0} stop the loop at 1, which opens levels 0 to 2; no
                // stars at all end it at -1, which opens only level 0.
                int stars = levelScores[i];
                if (stars > 0)
                    break;
            }
            unlockedLevels = i+1;
            
            if (GameMain.saves.version >= 2) {
                elapsedTime = pb.readInt();
            } else {
                for (i = 0; i < unlockedLevels; i++)
                    elapsedTime += levels[i].countEnemies();
            }
            
            // The view starts on the newest open level unless every level is open.
            if (unlockedLevels < n)
                snapToPage(unlockedLevels);
        }
    }

    /**
     * Applies a finished mission to the level at MissionScreen.map.mapId. Stars only rise, and the
     * score is taken even on failure. The game is saved only when stars or the best score
     * improved.
     */
    public final void recordLevelResult(boolean success, int score, int stars, int flags) {
        int n = levelScores.length;
        int idx = MissionScreen.map.mapId;
        boolean saveGame = false;
        
        if (success) {
            // A success opens the next level, and replaying an earlier level never lowers the
            // index.
            unlockedLevels = Math.max(idx+1, unlockedLevels);
            if (stars > levelScores[idx]) {
                levelScores[idx] = stars;
                saveGame = true;
            }
            // pageAlpha is null until initScene has run; once it exists, the labels are refreshed
            // and the next page is shown at full alpha.
            if (idx+1 < n && pageAlpha != null) {
                selectIndex(idx);
                pageAlpha[idx+1] = 255;
            }
            // The flags are overwritten on every success, not only when the result improves.
            levelFlags[idx] = MissionScreen.unlockedMask;
            elapsedTime += MissionScreen.map.countEnemies();
            updateAchievements(flags);
        }
        
        if (score > bestScores[idx]) {
            // The total moves by the improvement only: a best of 500 and a new score of 800 add
            // 300.
            totalScore += score-bestScores[idx];
            bestScores[idx] = score;
            SocialMenu.submitScore(0, totalScore);
            saveGame = true;
        }
        
        // Reported on every result, even when nothing improved.
        SocialSession.reportScore(0, totalScore);
        if (saveGame)
            GameMain.saveGame();
    }

    public final void submitScore() {
        Achievements achievements = Platform.getAchievements();
        if (achievements != null && achievements.isAvailable()) {
            achievements.submitScore(0, totalScore);
            // Passing 0 keeps the score-based achievement 2 from being set here.
            updateAchievements(0);
        }
    }

    private void updateAchievements(int score) {
        Achievements achievements = Platform.getAchievements();
        if (achievements == null) return;
        // Nothing is set unless achievements are available and flag 2 is set.
        if (achievements.isAvailable() && achievements.isFlagSet(2)) {
            if (score >= 1000) {
                achievements.setLevel(2, 100);
            }

            Level[] levels = MissionScreen.instance.levels;
            int count = 0;
            int i;            
            for (i = 0; i < unlockedLevels; i++) {
                int stars = levelScores[i];
                if (levels[i].rating(stars) == 3)
                    count++;
            }
            if (count > 0) {
                // Counts three-star levels: two such levels give 66 for achievement 0 and 16 for
                // achievement 6.
                achievements.setLevel(0, Math.min(count*100/3, 100));
                achievements.setLevel(6, Math.min(count*100/12, 100));
            }
            // Example: an elapsed time of 15 000 gives 50.
            achievements.setLevel(9, Math.min(elapsedTime*100/30000, 100));

            // levels finished without the first charging building type
            Unit[] buildingTypes = MissionScreen.instance.buildingTypes;
            int buildingMask = 0;
            // The mask holds the bit of the first charging type; with none it stays 0, so every
            // open level counts below.
            for (i = 0; i < buildingTypes.length; i++) {
                if (buildingTypes[i].isCharging()) {
                    buildingMask = 1<<i;
                    break;
                }
            }
            count = 0;
            for (i = 0; i < unlockedLevels; i++) {
                if ((levelFlags[i] & buildingMask) == 0) {
                    count++;
                }
            }
            // Five such levels reach 100, and three give 60.
            count = Math.min(count*100/5, 100);
            if (count > 0) {
                achievements.setLevel(8, count);
            }
        }
    }

    @Override
    public final void onEvent(int e, Object source, Object data) {
        if (source instanceof AsyncTask) {
            switch (e) {
            case 5:
                // Event 5 carries the billing results as an array of Resource.
                Resource[] resources = (Resource[])data;
                boolean dirty = false;
                for (int i = 0; i < resources.length; i++) {
                    Resource res = resources[i];
                    boolean ok = false;
                    if (res.isOk()) {
                        LocaleEntry entry = LocaleTable.instance.findByAlias(res.getName());
                        if (entry != null) {
                            byte tech = entry.id;
                            // Entry id 0 unlocks bits 1 to 4 at once (30 is 0b11110). Other ids
                            // set their own bit only when the hint prototype lists them, and only
                            // bits 1 to 4 update MissionScreen's available technology.
                            if (tech == 0) {
                                HintDialog.unlockMask |= 30;
                                MissionScreen.instance.setAvailableTech(HintDialog.unlockMask);
                                ok = true;
                            } else {
                                HintDialog h = (HintDialog)BaseNode.getPrototype(235);
                                if (h.hasItem(tech)) {
                                    HintDialog.unlockMask |= 1 << tech;
                                    if (((1 << tech) & 0x1e) != 0) {
                                        MissionScreen.instance.setAvailableTech(HintDialog.unlockMask);
                                    }
                                    ok = true;
                                }
                            }                                
                        }
                    }
                    
                    dirty |= ok;
                }
                // One save covers every resource applied in this batch.
                if (dirty)
                    GameMain.saveGame();
                break;
            }
        } else {
            // Non-billing events go to the page screen; billing events other than 5 are ignored.
            super.onEvent(e, source, data);
        }
    }
} // end GameScreen
