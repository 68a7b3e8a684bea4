/*
 * Keeps the most recent text or image messages in an eight-slot ring of reusable appenders and
 * draws them stacked up from the widget's bottom edge, fading each one with age. addText and
 * addImage fill the slot at writeIndex, stamp it with the current mission tick and advance. paint
 * first drops leading entries at least 130 ticks old, then draws the rest oldest first. When the
 * ring is full, the oldest entry is overwritten.
 */
package net.brinevio.game;

import mojo.TextAppender;
import mojo.TextBuilder;
import mojo.TextLayout2;

public final class MessageQueue extends Widget {
	/**
	 * Oldest live slot; readIndex == writeIndex means empty, so at most seven of the eight slots
	 * hold messages at once.
	 */
	private int readIndex;
	private int writeIndex;
	private int[] timestamps = new int[8];
	private TextAppender[] bubbles = new TextAppender[8];

	private int bubbleHeight;
	
	public MessageQueue() {
		TextLayout2 contentFont = TextLayout2.getInstance(3);

		bubbles = new TextAppender[8];
		for (int i = 0; i < 8; i++) {
			bubbles[i] = contentFont.createMetrics();
		}
		
		bubbleHeight = contentFont.getLineHeight();
	}

	public final void reset() {
		readIndex = 0;
		writeIndex = 0;
	}
	
	public final void addText(String content) {
		TextAppender builder = bubbles[writeIndex];
		builder.appendString(content, 0);
		advance();
	}

	public final void addImage(TextBuilder image) {
		TextAppender builder = bubbles[writeIndex];
		builder.append(image, 0);
		advance();
	}
	
	private void advance() {
		timestamps[writeIndex] = MissionScreen.tickCount;

		// If the write wraps onto the oldest slot, that slot is dropped so equality still means
		// empty; e.g. read 3, write 2 becomes write 3, read 4.
		writeIndex = (writeIndex+1) % 8;
		if (readIndex == writeIndex) {
			readIndex = (readIndex+1) % 8;
		}
	}

	public final void paint() {
		if (readIndex == writeIndex) {
			return;
		}
		
		int r = readIndex;
		while (r != writeIndex) {
			// The scan stops at the first entry younger than 130 ticks, so only expired entries at
			// the front are removed.
			int age = MissionScreen.tickCount - timestamps[r];
			if (age < 130) {
				break;
			}
			r++;
			r %= 8;
		}
		readIndex = r;

		if (r == writeIndex) {
			return;
		}

		// e.g. read 6, write 1 gives (1-6+8)%8 = 3 rows, so the stack starts three bubble heights
		// above the bottom edge.
		int count = (writeIndex - readIndex + 8) % 8;
		
		int dstX = left;
		int dstY = top + height - count*bubbleHeight;

		while (r != writeIndex) {
			int age = MissionScreen.tickCount - timestamps[r];

			TextAppender builder = bubbles[r];
			// fade out over 30 ticks once a message is 100 ticks old
			int alpha = MathUtil.interpolate(255, 0,
					Math.max(age - 100, 0), 30);
			builder.setFrame(JsonUtils.replicateByte(alpha));
			builder.drawAnchored(dstX, dstY, 0);
			dstY += bubbleHeight;

			r++;
			r %= 8;
		}

	}
}
