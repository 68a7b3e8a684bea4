/*
 * Holds editable text in one char array with unused slots between gapStart and gapEnd, so repeated
 * edits at one spot avoid copying. Logical positions at or past gapStart map past the gap, and -1
 * for both bounds means no gap. insertAt and deleteAt work at the gap edges and call reallocate to
 * move or refill it.
 */
package net.brinevio.game;

import mojo.Platform;
import mojo.TextBuilder;

public final class GapBuffer {

	private char[] chars = new char[0];
	private int gapStart;
	private int gapEnd;
	
	private int defaultGap = 100;
	
	public GapBuffer(int capacity, int gapSize) {
		gapStart = -1;
		gapEnd = -1;
	}
	
	public final int length() {
		int gap = gapEnd - gapStart;
		return (chars.length - gap);
	}
	
	public final char charAt(int pos) {
		int start = 0;
		int gapOffset = gapEnd - gapStart;
		// Example: with the gap from 2 to 5, logical position 3 reads chars[6].
		if (pos >= start + gapStart) {
			pos += gapOffset;
		}
		return chars[start + pos];
	}

	public final String substring(int start, int end) {
		String out;
		// The range lies before the gap, there is no gap (offset 0), it lies after the gap, or it
		// spans the gap and is joined from both sides.
		if (end <= gapStart) {
			out = new String(chars, start, end - start);
		} else if (gapStart < 0) {
			int gapOffset = gapEnd - gapStart;
			out = new String(chars, gapOffset + start, end - start);
		} else if (start >= gapStart) {
			out = new String(chars, gapEnd + start - gapStart, end - start);
		} else {
			TextBuilder tb = new TextBuilder();
			tb.append(chars, start, gapStart - start);
			tb.append(chars, gapEnd, end - gapStart);
			out = tb.toString();
		}
		return out;
	}
	
	public final void appendTo(TextBuilder tb, int start, int end) {
		if (end <= gapStart) {
			tb.append(chars, start, end - start);
		} else if (gapStart < 0) {
			int gapOffset = gapEnd - gapStart;
			tb.append(chars, gapOffset + start, end - start);
		} else if (start >= gapStart) {
			tb.append(chars, gapEnd + start - gapStart, end - start);
		} else {
			tb.append(chars, start, gapStart - start);
			tb.append(chars, gapEnd, end - gapStart);
		}
	}
	
	public final void setText(String text) {
		if (text == null) text = "";
		chars = text.toCharArray();
		gapStart = -1;
		gapEnd = -1;
	}
	
	public final void insertAt(int pos, char text) {
		if (pos != gapStart) {
			reallocate(pos, 1);
		}
		chars[pos] = text;
		// Once the new char closes the gap, a fresh gap opens at the new gapStart.
		if (++gapStart == gapEnd) {
			reallocate(gapStart, 1);
		}
	}

	public final void deleteAt(int pos) {
		// At gapStart, widening the gap's end removes the char after it; at gapStart-1, moving its
		// start removes the char before it.
		if (pos == gapStart) {
			gapEnd++;
		} else if (pos == gapStart - 1) {
			gapStart--;
		} else {
			reallocate(pos, 1);
			gapEnd++;
		}
	}
	
	private void reallocate(int pos, int delta) {
		int minGap = Math.max(1, defaultGap);
		int gap = gapEnd - gapStart;
		// Example: "abc" with no gap and pos 1 gives length 103, with 'a' at 0, "bc" at 101 and
		// 102, and the gap from 1 to 101.
		char[] text = new char[chars.length + (minGap - gap)];
		int newGapEnd = pos + minGap;
		if (gap == 0) {
			Platform.copyChars(chars, 0, text, 0, pos);
			Platform.copyChars(chars, pos, text, newGapEnd, text.length - newGapEnd);
		} else { 
			if (pos < gapStart) {
				int skip = gapStart - pos;
				Platform.copyChars(chars, 0, text, 0, pos);
				Platform.copyChars(chars, pos, text, newGapEnd, skip);
				Platform.copyChars(chars, gapEnd, text, newGapEnd + skip, chars.length - gapEnd);
			} else {
				int skip = pos - gapStart;
				Platform.copyChars(chars, 0, text, 0, gapStart);
				Platform.copyChars(chars, gapEnd, text, gapStart, skip);
				Platform.copyChars(chars, gapEnd + skip, text, newGapEnd, text.length - newGapEnd);
			}
		}
		chars = text;
		gapStart = pos;
		gapEnd = newGapEnd;
	}
	
}
