/*
 * Abstract game root that holds the current input screen, routes frame, draw, key, character and
 * pointer calls to it, and sets the logical screen size. Screen changes made through openScreen
 * and its aliases go through changeScreen. That method puts the shared Transition in front of the
 * current screen, and the transition later installs the new screen through setCurrentScreen. init
 * must run before any routed call, because it creates the transition and a blank starting screen.
 * Many public methods are thin aliases for a single implementation, and the text lookups read the
 * Resources2 tables.
 */
package mojo;

import net.brinevio.game.MathUtil;

public abstract class GameScreen extends Page {

  public GameScreen() {
    // The most recently constructed screen becomes the static instance, which Transition uses to
    // install its incoming screen.
    instance = this;
  }

  public static GameScreen instance;

  public static String getAppName() {
    return Resources2.appTitle;
  }

  public static String getAppVersion() {
    return Resources2.appVersion;
  }

  public static String getAppId() {
    return Resources2.appVersion;
  }

  public static String getLanguage() {
    return Resources2.language;
  }

  public static String getString(int index) {
    // This indexes Resources2.strings directly, so an index outside the table throws.
    return Resources2.strings[index];
  }

  public static String getImageSource(int index) {
    return getString(index);
  }

  /** The sound asset of a sound id. */
  public static String soundFileFor(int id) {
    // For example, sound id 3 maps to "sound3.wav".
    return "sound" + id + ".wav";
  }

  /** The music asset of a track. */
  public String getTrackName(int track) {
    return "music" + track + ".wav";
  }

  /** Builds the object of a serialised type id. */
  public abstract BaseNode createObject(int type);

  /** Runs one loading step; true once loading is done. */
  public boolean advanceLoading() {
    return true;
  }

  public final boolean tick() {
    return advanceLoading();
  }

  /** Shows the main menu once loading is done. */
  public void openMainMenu() {}

  public final void stop() {
    openMainMenu();
  }

  /** A level page was shown. */
  public void reloadTiles() {}

  /** The application pauses. */
  public void onPause() {}

  public final void pause() {
    onPause();
  }

  /** The click of a UI control; the game's data has no click sound. */
  public final void playClick() {}

  public final void playClickSound() {
    playClick();
  }

  /** Drops input state when focus moves; the screens hold none here. */
  public final void resetInput() {}

  public final void flushInput() {
    resetInput();
  }

  /** The trackball has no use in the game. */
  public final void trackball(int dx, int dy) {}

  private Transition transitions;

  private InputHandler currentScreen;

  public final InputHandler getCurrentScreen() {
    return currentScreen;
  }

  public final void pushScreen(InputHandler screen) {
    openScreen(screen);
  }

  public final void show(InputHandler screen) {
    openScreen(screen);
  }

  public final void showScreen(InputHandler screen) {
    openScreen(screen);
  }

  public final void showDialog(InputHandler screen) {
    openScreen(screen);
  }

  public final void setScene(InputHandler screen) {
    openScreen(screen);
  }

  public final void openScreen(InputHandler screen) {
    // The previous screen becomes the new screen's target. While a transition runs, currentScreen
    // is the transition itself, so the transition is what gets stored.
    screen.target = currentScreen;
    changeScreen(screen);
  }

  public final void setCurrentScreen(InputHandler value) {
    currentScreen = value;
  }

  public void onStart() {}

  public boolean isRunning() {
    return true;
  }

  public void onStop() {}

  /**
   * The transition must exist before any changeScreen call, and the blank InputHandler keeps
   * currentScreen non-null for the routed calls.
   */
  public void init() {

    Platform.getScreenWidth();
    Platform.getScreenHeight();

    transitions = new Transition();

    currentScreen = new InputHandler();

  }

  public void focusGained() {
    currentScreen.onFocusGained();
  }

  /**
   * These are 16.16 fixed-point ratios set by setScreenSize: scale maps platform coordinates to
   * logical units, and inverseScale maps them back.
   */
  private static int scaleX;
  private static int scaleY;
  public static int inverseScaleX;
  public static int inverseScaleY;
  public static int screenWidth;
  public static int screenHeight;

  /**
   * Counts advanceFrame calls and is raised after the screen's own onFrame.
   */
  public static int frameCount;

  public final void updateScreen() {

    currentScreen.onResume();

  }

  public final void drawScreen() {
    currentScreen.onDraw();
  }

  public final void advanceFrame() {
    currentScreen.onFrame();
    frameCount++;
  }

  public final void keyDown(int key) {
    // The current screen may translate the platform key code before it handles the key.
    key = currentScreen.mapKeyCode(key);
    currentScreen.onKeyDown(key);
  }

  public final void keyUp(int key) {
    key = currentScreen.mapKeyCode(key);
    currentScreen.onKeyUp(key);
  }

  public final void charTyped(char value) {
    typeChar(value);
  }

  public final void typeChar(char value) {
    currentScreen.onCharTyped(value);
  }

  public final void updatePointers(int last, int now, int[] px, int[] py) {
    dispatchPointer(last, now, px, py);
  }

  // downState and upState are bit masks of pointers; coordinates are scaled to screen units
  public final void dispatchPointer(int downState, int upState, int[] px, int[] py) {

    // Bits set in exactly one of the two masks mark pointers whose state changed, and numDown
    // counts the pointers set in either mask.
    int moved = downState ^ upState;

    int numDown = Integer.bitCount(upState | downState);

    // Each coordinate is multiplied by its 16.16 scale and shifted down 16 bits. For example, with
    // a logical width of 960 on a 1920-pixel screen, scaleX is 32768, so px 1000 becomes
    // 1000*32768>>16 = 500.
    int sx = scaleX;
    int sy = scaleY;

    if (numDown == 1) {
      if (upState != 0) {
        int i = Integer.numberOfTrailingZeros(upState);

        int x = 0;
        x = (px[i] * sx) >> 16;
        int y = 0;
        y = (py[i] * sy) >> 16;

        if (downState == 0) {
          currentScreen.onPointerDown(x, y);
        } else {
          currentScreen.onPointerUp(x, y);
        }

      } else {
        int i = Integer.numberOfTrailingZeros(moved);

        int x = 0;
        x = (px[i] * sx) >> 16;
        int y = 0;
        y = (py[i] * sy) >> 16;
        currentScreen.onPointerDrag(x, y);

      }
    } else {
      if ((moved & ~upState) != 0) {
        if (upState == 0) {
          int i = Integer.numberOfTrailingZeros(moved);

          int x = 0;
          x = (px[i] * sx) >> 16;
          int y = 0;
          y = (py[i] * sy) >> 16;
          currentScreen.onPointerDrag(x, y);

        } else if (Integer.bitCount(upState) == 1) {
          int i = Integer.numberOfTrailingZeros(upState);

          int x = 0;
          x = (px[i] * sx) >> 16;
          int y = 0;
          y = (py[i] * sy) >> 16;
          currentScreen.onPointerUp(x, y);

        }
      } else if ((moved & upState) != 0) {
        int i = Integer.numberOfTrailingZeros(moved & upState);

        int x = 0;
        x = (px[i] * sx) >> 16;
        int y = 0;
        y = (py[i] * sy) >> 16;
        currentScreen.onPointerUp(x, y);

      }
    }
  }
  public final void resize(int width, int height) {
  }

  public final void startScreen(InputHandler value) {
    changeScreen(value);
  }

  public final void setScreen(InputHandler value) {
    changeScreen(value);
  }

  public final void changeScreen(InputHandler value) {
    // Nothing happens if the screen is already current. While a transition runs, only its
    // destination is swapped. Otherwise a new transition starts from the current screen and stands
    // in as current until it finishes.
    if (currentScreen != value) {
      if (currentScreen == transitions) {
       transitions.changeTo(value);
      } else {
         transitions.start(currentScreen, value);
        currentScreen = transitions;
      }
    }
  }

  public static void setSize(int width, int height) {
    setScreenSize(width, height);
  }

  public static void setScreenSize(int width, int height) {
    screenWidth = width;
    screenHeight = height;
    // Each scale is the logical size times 65536 divided by the platform size, so a logical 960 on
    // 1920 pixels gives scaleX 32768 and inverseScaleX 131072. The projection covers 0 to the
    // logical width and height, shifted into 16.16 units, with depth limits of plus and minus
    // 65536.
    scaleX = screenWidth * 0x10000 / Platform.getScreenWidth();
    scaleY = screenHeight * 0x10000 / Platform.getScreenHeight();
    inverseScaleX = Platform.getScreenWidth() * 0x10000 / screenWidth;
    inverseScaleY = Platform.getScreenHeight() * 0x10000 / screenHeight;

    int right = screenWidth << 16;
    int bottom = screenHeight << 16;

    GlRenderer.instance.setOrthoProjection(0, right, bottom, 0, -0x10000, 0x10000);

  }

  // the arguments are ignored; the limits 960..1440 wide and 540 high are fixed
  public static void setDesignSize(int minWidth, int maxWidth, int minHeight) {
    fitToScreen(minWidth, maxWidth, minHeight);
  }

  /**
   * The platform width is clamped to 960..1440, and the height is scaled to keep the aspect ratio.
   * If that height falls below 540, the height becomes 540 and the width is widened instead. For
   * example, 1920x1080 gives 1440 and 810, while 2560x800 gives a scaled height of 450, so the
   * result is 1728x540.
   */
  public static void fitToScreen(int minWidth, int maxWidth,int minHeight) {
    int height = 540;
    int platformWidth = Platform.getScreenWidth();
    int platformHeight = Platform.getScreenHeight();

    int width = MathUtil.clampBetween(platformWidth, 960, 1440);
    int scaledHeight = width * platformHeight / platformWidth;

    if(scaledHeight < 540){
      width = platformWidth * 540 / platformHeight;
    } else {
      height = scaledHeight;
    }

    // Rounds the width up to an even number: 1001 becomes 1002, and 1728 stays 1728.
    width++;
    width &= ~1;
    setScreenSize(width,height);
  }

  /** Sets the logical screen size and its orthographic projection. */
  public void configureViewport() {
    fitToScreen(960, 1440, 540);
  }

  /**
   * The four reset methods all rerun configureViewport, so overriding it changes each of them.
   */
  public final void resetLayout() {
    configureViewport();
  }

  /** After a 3D pager: back to the flat projection. */
  public final void resetView() {
    configureViewport();
  }

  public final void resetState() {
    configureViewport();
  }

  public final void resetTransitions() {
    configureViewport();
  }
}
