/*
 * Drives the timed fade between two input screens for GameScreen and stands in as the current
 * screen while it runs. changeScreen calls start, or changeTo when a fade is already under way.
 * onFrame advances the frame counter and switches phases, and onDraw paints the active screen
 * under a black overlay.
 */
package mojo;

import net.brinevio.game.MathUtil;

/**
 * Fades out the outgoing screen (overlay alpha 0 to 255, phase 1), then fades in the incoming screen
 * (255 to 0, phase 2), then makes the incoming screen the current screen.
 */
public final class Transition extends InputHandler {

  private InputHandler incoming;
  private InputHandler outgoing;
  private InputHandler current;

  private int frame;
  private int phase;

  private int startValue;
  private int endValue;
  private int value;

  public final void start(InputHandler outgoing, InputHandler incoming) {
    this.outgoing = outgoing;
    this.incoming = incoming;

    // The outgoing screen gets onFocusGained, and the fade-out starts at frame 1.
    outgoing.onFocusGained();
    startTransition(outgoing, 0, 0xff, 1);

    phase = 1;
  }

  @Override
  protected final void forwardToTarget() {}

  public final void changeTo(InputHandler to){
    // During fade-out only the destination changes. During fade-in, the screen that was appearing
    // becomes the one fading out, and the new fade starts at frame 11 minus the current frame. For
    // example, a fade-in at frame 4 resumes fading out at frame 7. In phase 0 nothing happens.
    if (phase == 1) {
      this.incoming = to;
    } else if (phase == 2) {
      this.outgoing = this.incoming;
      this.incoming = to;

      this.outgoing.onFocusGained();
      startTransition(this.outgoing, 0, 0xff, Math.max(0, TRANSITION_FRAMES - frame + 1));

      phase = 1;
    }
  }

  private static final int TRANSITION_FRAMES = 10;

  @Override
  public final void onFrame() {
    // Frames count up to 10, and the first onFrame past that ends the phase. Ending phase 1
    // removes focus from the old screen, shows and resumes the new one, and starts the fade-in.
    // Ending phase 2 makes the new screen GameScreen's current screen.
    if (frame > TRANSITION_FRAMES) {
      if (phase == 1) {

        outgoing.onFocusLost();

        Platform.collectReferences();
        incoming.onShow();
        incoming.onResume();
        InputHandler screen = incoming;
        // A negative state marks a screen that has not been sized yet. It is set to 0 and receives
        // one onResize with the platform size.
        if(screen.state  < 0) {
          screen.state = 0 ;
          screen.onResize(Platform.getScreenWidth(), Platform.getScreenHeight());
        }
        startTransition(incoming, 255, 0, 1);

        phase = 2;
      } else if (phase == 2) {
        phase = 0;
        GameScreen.instance.setCurrentScreen(incoming);
        incoming.onShown();
      }
    } else {
      if (phase == 2) {
        current.onFrame();
      }

      value = MathUtil.interpolate(startValue, endValue, frame, TRANSITION_FRAMES);
      frame++;
    }
  }

  private void startTransition(InputHandler target, int start, int end, int firstFrame) {
    current = target;
    frame = firstFrame;
    startValue = start;
    endValue = end;
    value = MathUtil.interpolate(startValue, endValue, frame, TRANSITION_FRAMES);
  }

  @Override
  public final void onDraw() {
    current.onDraw();
    // value becomes the top byte of the colour with zero in the bytes below, so the overlay is
    // black at that opacity over the whole logical screen.
    MeshRenderer.fillRect(value << 24, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
  }

  @Override
  public final void onResize(int width, int height) {
    current.onResize(width, height);
  }
}
