/*
 * A modal overlay scene that paints an optional underlying scene, dims the whole screen, and draws
 * centered text. Any key release or touch release sends event 1. Text is appended only when it
 * changes, through an appender created from the TextLayout2 on first use.
 */
package net.brinevio.game;

import mojo.GameScreen;
import mojo.Platform;
import mojo.TextAppender;
import mojo.TextLayout2;

public final class Dialog3 extends Scene {
	private Scene content;
	private String text;
	private TextAppender appender;
	private TextLayout2 layout;

	public Dialog3(TextLayout2 layout) {
		this.layout = layout;
	}

	public final Scene getContent() {
		return content;
	}

	public final void setContent(Scene content) {
		this.content = content;
	}

	public final void setText(String text) {
		if (!Platform.equalsSafe(this.text, text)) {
			this.text = text;
			if (this.appender == null)
				this.appender = layout.createMetrics();
			appender.appendString(this.text, 16);
		}
	}

	@Override
	public final void onKeyReleased(int key) {
		sendEvent(1, null);
	}

	@Override
	public final void onRelease(int x, int y) {
		sendEvent(1, null);
	}

	@Override
	public final void setBounds(int x, int y, int w, int h) {
		// The wrapped scene gets the same bounds, so it lays itself out under the overlay.
		if (content != null)
			content.setBounds(x, y, w, h);
		super.setBounds(x, y, w, h);
	}

	@Override
	public final void paint() {
		if (this.content != null)
			content.paint();

		int w = GameScreen.screenWidth;
		int h = GameScreen.screenHeight;
		int color = 0xA0000000;

		drawAt(color, 0, 0, w, h);
		if (text != null)
			appender.drawAnchored(w / 2, h / 2, 48);
	}
}
