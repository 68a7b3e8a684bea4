/*
 * Full-screen title card driven by a frame counter in paint. show fills the labels and starts
 * state 0, which fades the background in and enters state 2 at frame 40. In state 2 the title and
 * optional counter are drawn, and a release calls handleBack. startFadeOut switches to state 1,
 * which fades over 10 frames and then detaches the card.
 */
package net.brinevio.game;

public final class TitleCard extends Widget {
    private int state;
    private int timer;
    private boolean showCounter;
    private mojo.TextAppender counterLabel;
    private mojo.TextAppender titleLabel;

    public TitleCard() {
    }

    public final void show(String title, boolean showCounter, int counter) {
        this.showCounter = showCounter;
        if(this.titleLabel == null) {
            this.titleLabel = mojo.TextLayout2.getInstance(5).createMetrics();
            this.counterLabel = mojo.TextLayout2.getInstance(1).createMetrics();
        }

        this.titleLabel.appendString(title, 16);
        this.titleLabel.setFrame(0xFF000000);
        if(showCounter) {
            mojo.TextBuilder buf = Gfx.textBuffer;
            buf.clear();
            // The mask sets counter bits downward from bit 2: counter 1 gives 4, 2 gives 6 and 3
            // gives 7.
            buf.padLeftHex(((1 << counter) - 1 << 3 - counter), 2, '0', 3);
            this.counterLabel.append(buf, 0);
        }

        this.setFocusable(true);
        this.setBounds(0, 0, GameMain.screenWidth, GameMain.screenHeight);
        this.state = 0;
        this.timer = 0;
    }

    public final boolean isShowingCounter() {
        return this.showCounter;
    }

    public final void hideCounter(boolean flag) {
        this.showCounter = false;
    }

    /**
     * Works only after the fade-in has finished, and restarts the timer for the 10-frame fade-out.
     */
    public final void startFadeOut() {
        if(this.state >= 2) {
            this.timer = 0;
            this.state = 1;
        }
    }

    public final boolean isShown() {
        boolean shown;
        if(this.state == 2) {
            shown = true;
        }
        else {
            shown = false;
        }

        return shown;
    }

    public final void finish() {
        this.state = 3;
    }

    @Override
    public final void onRelease(int x, int y) {
        if(this.state == 2) {
            MissionScreen.instance.handleBack();
        }
    }

    @Override
    public final void paint() {
        int alpha = 0xFF;
        ++this.timer;
        switch(this.state) {
            case 0: {
                // Fades in over 35 frames and holds full for 5 more before state 2.
                alpha = MathUtil.interpolate(0, 0xFF, Math.min(this.timer, 35), 35);
                if(this.timer == 40) {
                    this.state = 2;
                }

                break;
            }
            case 1: {
                alpha = MathUtil.interpolate(0xFF, 0, this.timer, 10);
                if(this.timer == 10) {
                    this.detach();
                }
            }
        }

        // The same level goes into all three low bytes, giving a gray from black to white.
        int color = alpha | (alpha << 16 | alpha << 8);
        mojo.MeshRenderer.fillRect(color, 0, 0, GameMain.screenWidth, GameMain.screenHeight);

        // Text shows only in states 2 and 3, not while fading.
        if(this.state >= 2) {
            int x = GameMain.screenWidth / 2;
            int y = GameMain.screenHeight / 2 - this.titleLabel.getHeight();
            this.titleLabel.drawAnchored(x, y, 20);

            if(this.showCounter) {
                int counter_y = y - this.counterLabel.getHeight();
                this.counterLabel.drawAnchored(x, counter_y, 24);
            }
        }
    }
}
