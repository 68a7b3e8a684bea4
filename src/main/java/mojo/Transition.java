package mojo;

import net.brinevio.game.MathUtil;

/**
 * Fades out the screen in to (overlay alpha 0 to 255, state2 1), then fades in the screen in from
 * (255 to 0, state2 2), then makes from the current screen.
 */
public final class Transition extends InputHandler {

  private InputHandler from;
  private InputHandler to;
  private InputHandler current;

  private int frame;
  private int state2;

  private int startValue;
  private int endValue;
  private int value;

  public final void start(InputHandler target, InputHandler from) {
    to = target;
    this.from = from;

    to.onFocusGained();
    startTransition(target, 0, 0xff, 1);

    state2 = 1;
  }

  @Override
  protected final void forwardToTarget() {}

  /**
   * During fade-out, only the incoming screen is replaced. During fade-in, the roles swap and the
   * fade-out restarts near the opacity already reached: frame 4 of the fade-in resumes at frame 7.
   */
  public final void changeTo(InputHandler to){
    if (state2 == 1) {
      this.from = to;
    } else if (state2 == 2) {
      this.to = this.from;
      this.from = to;

      this.to.onFocusGained();
      startTransition(this.to, 0, 0xff, Math.max(0, TRANSITION_FRAMES - frame + 1));

      state2 = 1;
    }
  }

  private static final int TRANSITION_FRAMES = 10;

  @Override
  public final void onResume() {
    // frame runs from 1 to 10 with one interpolation per tick. The phase switches on the tick
    // after that.
    if (frame > TRANSITION_FRAMES) {
      if (state2 == 1) {

        to.onFocusLost();

        Platform.collectReferences();
        from.onShow();
        from.onHide();
        InputHandler screen = from;
        // A negative state means the screen was never sized. It is sized once before it is first
        // drawn.
        if(screen.state  < 0) {
          screen.state = 0 ;
          screen.onResize(Platform.getScreenWidth(), Platform.getScreenHeight());
        }
        startTransition(from, 255, 0, 1);

        state2 = 2;
      } else if (state2 == 2) {
        state2 = 0;
        GameScreen.instance.setCurrentScreen(from);
        from.onPause();
      }
    } else {
      // Only the incoming screen runs its per-frame logic. The outgoing screen stays frozen while
      // it fades.
      if (state2 == 2) {
        current.onResume();
      }

      value = MathUtil.interpolate(startValue, endValue, frame, TRANSITION_FRAMES);
      frame++;
    }
  }

  private void startTransition(InputHandler target, int start, int end, int look) {
    current = target;
    frame = look;
    startValue = start;
    endValue = end;
    value = MathUtil.interpolate(startValue, endValue, frame, TRANSITION_FRAMES);
  }

  @Override
  public final void onUpdate() {
    current.onUpdate();
    // value goes into the top byte of the colour with the rest zero, so 255 gives 0xff000000.
    MeshRenderer.drawPolyline(value << 24, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
  }

  @Override
  public final void onResize(int width, int height) {
    current.onResize(width, height);
  }
}
