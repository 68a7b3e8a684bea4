/*
 * Drives the game's lifecycle. init sizes the viewport and shows a timed splash. advanceLoading is
 * then polled and runs one loading stage per call; its last stage opens the save store and
 * restores settings, social, analytics and level progress. Flags and volumes live in static fields
 * and go back to slot 0 through saveGame, which also runs on every pause. createObject turns
 * serialised type ids into nodes, and onEvent reacts to billing task events.
 */
package net.brinevio.game;

import mojo.AudioClip;
import mojo.BaseNode;
import mojo.BitmapFont;
import mojo.Figure;
import mojo.GlRenderer;
import mojo.KeyframeCurve;
import mojo.Platform;
import mojo.ResourceIndex;
import mojo.Sprite;
import mojo.TextLayout2;
import mojo.TextRenderer;

/**
 * Game entry point. Assets load in steps, and state lives in SaveStore slots: 0 holds settings
 * and progress, 3 analytics, and 4 the social session.
 */
public final class GameMain extends mojo.GameScreen {
    /**
     * Set in init; GameScreen.enterLevel switches screens through it.
     */
    public static GameMain game;
    /**
     * GameScreen.loadState branches on saves.version.
     */
    static SaveStore saves;
    /**
     * Set by the last loading stage; saveGame does nothing before that, because saves is created
     * in the same stage.
     */
    private static boolean assetsLoaded;

    /**
     * Bit flags read with hasFlag and changed with setFlag; they are stored with bit 32 inverted.
     */
    private static int flags;
    private static int musicVolume;
    private static int soundVolume;

    private AudioClip musicTrack;
    private int loadStep;

    @Override
    public final void init() {
        super.init();
        game = this;
        configureViewport();
        GlRenderer.instance.setBlendMode(3);

        String renderer = GlRenderer.instance.getRenderer();
        if (renderer.indexOf("PowerVR") != -1) {
            renderer.indexOf("530");
        }

        TimedSplash splash = new TimedSplash();
        splash.start();
        startScreen(splash);
    }

    @Override
    public final void configureViewport() {
        int height = Platform.getScreenHeight();
        // Screen height over density as a 16.16 ratio, so 0x30000 means 3.0.
        int dpi = (height << 16) / Platform.getScreenDensity();
        // Example: 1920 by 1080 at density 480 gives a ratio of 2.25, so hi = 640 and wi =
        // 640*1920/1080 = 1137, which is rounded up to 1138. A width under 800 is raised to 800,
        // and the height is rescaled to keep the aspect.
        if (dpi < 0x30000 && height > 700) {
            int w = Platform.getScreenWidth();
            int h = Platform.getScreenHeight();
            int hi = MathUtil.clampBetween(h, 600, 640);
            int wi = hi * w / h;
            if (wi < 800) {
                wi = 800;
                hi = h * wi / w;
            }
            // round the width to an even number
            ++wi;
            wi &= ~1;
            setSize(wi, hi);
        } else {
            // All other displays use the fixed design size.
            setDesignSize(960, 1440, 540);
        }
    }

    @Override
    public final void reloadTiles() {
        Gfx.playRandomSound(182, 2);
    }
    
    public final void startMusic() {
        // The looping clip is created once and reused; later calls only reapply the volumes.
        if (musicTrack == null) {
            AudioClip clip = Platform.createSound(0, getTrackName(0));
            clip.setLooping(true);
            musicTrack = clip;
        }
        applySoundSettings();
    }

    /**
     * A music volume of 0 stops the track and any other value plays it; without a track, only the
     * cached volumes change.
     */
    public final void applySoundSettings() {
        musicVolume = Platform.getVolume(0);
        soundVolume = Platform.getVolume(1);
        
        if (musicTrack != null) {
            if (musicVolume > 0) {
                musicTrack.play();
            } else {
                musicTrack.stop();
            }
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        saveGame();
    }

    @Override
    public final boolean advanceLoading() {
        // Each call runs one stage and returns; the caller keeps polling until this returns true,
        // which happens once stage 6 has finished.
        if (!assetsLoaded) {
            switch (loadStep) {
            case 0:
                GraphicsUtil.loadFont();
                TextLayout2.loadRegistry("fonts");
                loadStep++;
                break;
                
            case 1:
                GraphicsUtil.reloadAtlas();
                loadStep++;
                break;
                
            case 2:
                GraphicsUtil.loadSprites();
                Sprite.load("sprites");
                loadStep++;
                break;
                
            case 3:
                GraphicsUtil.loadFigures();
                loadStep++;
                break;
                
            case 4:
                Figure.load();
                loadStep++;
                break;
                
            case 5:
                BaseNode.loadPrototypes("game");
                loadStep++;
                break;
                
            case 6:
                assetsLoaded = true;

                // The store must exist before any slot is loaded below and before saveGame can
                // write.
                saves = new SaveStore(4096);
                new SocialSession("defense");
                SocialSession.instance.readState(saves.load(4));

                new AnalyticsTracker("UA-00000000-0", "stats.example");
                AnalyticsTracker.instance.load(saves.load(3));

                // These defaults stay in force when slot 0 is empty.
                flags = 0xffffffdf;
                musicVolume = 100;
                soundVolume = 100;

                PacketBuffer pb = saves.load(0);
                if (pb == null) {
                    GameScreen.instance.loadState(null);
                } else {
                    // The read order must mirror saveGame: music, sound, flags, then level
                    // progress. An exception keeps the values read before it and skips the rest.
                    try {
                        musicVolume = pb.readByte();
                        soundVolume = pb.readByte();
                        flags = pb.readByte() ^ 32;
                        Platform.setVolume(0, musicVolume);
                        Platform.setVolume(1, soundVolume);
                        GameScreen.instance.loadState(pb);
                    } catch (Exception ex) {
                    }
                }

                // Both the game and GameScreen listen to the billing task, which is started only
                // when the platform provides one.
                AsyncTask task = Platform.getBilling();
                if (task != null) {
                    task.attach(game);
                    task.attach(GameScreen.instance);
                    task.start();
                }
                loadStep++;
                break;
            }
        }
        return assetsLoaded || loadStep > 6;
    }

    @Override
    public final void openMainMenu() {
        changeScreen(new MainMenuScreen());
    }

    /**
     * Maps serialised type ids to classes. Sprite types record their id in typeId, so ids 33 and
     * 34 both build a Trap but stay distinguishable. Unknown ids throw.
     */
    @Override
    public final BaseNode createObject(int objType) {
        BaseNode obj;
        switch (objType) {
        case 3:  obj = new KeyframeCurve(); break;
        case 4:  obj = new BitmapFont(); break;
        case 5:  obj = new StringTable(); break;
        case 6:  obj = new ResourceIndex(); break;
        case 7:  obj = new LocaleTable(); break;
        case 10: obj = new NameHolder(); break;
        case 11: obj = new TermsDialog(); break;
        case 12: obj = new MessageDialog(); break;
        case 13: obj = new Catalog(); break;
        case 14: obj = new PurchaseScreen(); break;
        case 17: obj = new AlienSwarm(); break;
        case 18: obj = new MissionScreen(); break;
        case 19: obj = new Level(); break;
        case 20: obj = new ScoreRecord(); break;
        case 22: obj = new DamageType(); break;
        case 23: ((MovingUnit)(obj = new MovingUnit())).typeId = (byte)objType; break;
        case 24: ((Unit)(obj = new Unit())).typeId = (byte)objType; break;
        case 25: obj = new UnitTemplate(); break;
        case 27: ((TrailSprite)(obj = new TrailSprite())).typeId = (byte)objType; break;
        case 28: ((EffectSprite)(obj = new EffectSprite())).typeId = (byte)objType; break;
        case 29: ((BurstSprite)(obj = new BurstSprite())).typeId = (byte)objType; break;
        case 30: ((FadeSprite)(obj = new FadeSprite())).typeId = (byte)objType; break;
        case 31: ((HomingSprite)(obj = new HomingSprite())).typeId = (byte)objType; break;
        case 33:
        case 34: ((Trap)(obj = new Trap())).typeId = (byte)objType; break;
        case 35: ((HomeBase)(obj = new HomeBase())).typeId = (byte)objType; break;
        case 36: ((StateSprite)(obj = new StateSprite())).typeId = (byte)objType; break;
        case 37: obj = new TileTable(); break;
        case 38: obj = new HintDialog(); break;
        case 39: obj = new LevelMenu(); break;
        case 44: obj = new IconSprite(); break;
        case 45: obj = new PageTurnSprite(); break;
        case 46: obj = new SoundEffect(); break;
        case 47: obj = new Marker(); break;
        case 48: obj = new TextRenderer(); break;
        case 49: obj = new LevelCarousel(); break;
        case 50: obj = new BombSprite(); break;
        default:
            throw new IllegalArgumentException("unknown type " + objType);
        }
        return obj;
    }

    public static boolean hasFlag(int flag) {
        // True when any bit of the mask is set.
        return (flags & flag) != 0;
    }

    public static void setFlag(int flag, boolean on) {
        // Clears the masked bits, then sets them again if on is true; for example, flags 0b1010
        // with setFlag(2, false) gives 0b1000.
        flags = flags & ~flag | (on ? flag : 0);
    }

    static void saveGame() {
        if (assetsLoaded) {
            // Each slot gets a fresh buffer from prepareWrite before its save call.
            PacketBuffer pb = saves.prepareWrite();
            pb.writeByte(musicVolume);
            pb.writeByte(soundVolume);
            pb.writeByte(flags ^ 32);
            GameScreen.instance.saveState(pb);

            saves.save(0);

            PacketBuffer pb2 = saves.prepareWrite();
            SocialSession.instance.writeState(pb2);
            saves.save(4);

            PacketBuffer pb3 = saves.prepareWrite();
            // Analytics are written only when the tracker reports data to save.
            if (AnalyticsTracker.instance.save(pb3))
                saves.save(3);
        }
    }

    @Override
    public final void onEvent(int e, Object source, Object data) {
        if (source instanceof AsyncTask) {
            AsyncTask task = Platform.getBilling();
            switch (e) {
            // Event 2 cancels the billing task while flag 16 is set, and event 4 clears that flag;
            // any other event or source is ignored.
            case 2:
                if (hasFlag(16)) {
                    task.cancel();
                }
                break;
            case 4:
                setFlag(16, false);
                break;
            }
        }
    }
}
