/*
 * Checks TextLayout2 measuring and wrapping on the first BitmapFont found after two loading steps.
 * It covers line widths, multi-line size, word wrap and appending a run of chars from inside an
 * array.
 */
package mojo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextLayoutTest {

	private static TextLayout2 bitmapFont() {
		// Step 0 loads the font registry, and step 1 the atlases whose frames size its glyphs.
		TestGame.load(2);
		// Scans font indices upward from 0 and returns the first BitmapFont.
		for (int i = 0;; i++) {
			if (TextLayout2.getInstance(i) instanceof BitmapFont)
				return TextLayout2.getInstance(i);
		}
	}

	@Test
	public void measuresLinesAndWrapsWords() {
		TextLayout2 font = bitmapFont();
		int ab = font.getWidth("AB");
		int abcd = font.getWidth("ABCD");
		assertTrue(ab > 0 && abcd > ab);

		Rect size = font.measureSize("AB\nABCD");
		// The width of several lines is that of the widest line, ABCD.
		assertEquals(abcd, size.width);
		int twoLines = size.height;
		assertTrue(twoLines > font.measureSize("AB").height);

		// The limit fits exactly two ABs and one space. The run of three spaces becomes one space,
		// and the third AB wraps.
		int fits = ab + font.spaceWidth + ab;
		assertEquals("AB AB\nAB", font.wrapText(fits, "AB   AB AB"));
		// A word wider than the line stands alone; newlines are kept.
		assertEquals("ABCD\nAB\nAB", font.wrapText(ab, "ABCD AB\nAB"));
	}

	/** A run of chars from an offset inside a longer array lays out as that run alone. */
	@Test
	public void appendsCharsFromTheirOffset() {
		TextLayout2 font = bitmapFont();
		TextAppender whole = font.createMetrics().appendString("ABCD", 0);
		// Offset 3 and count 4 select ABCD from "AB\nABCD", so the result must measure like
		// appendString("ABCD").
		TextAppender part = font.createMetrics().appendChars("AB\nABCD".toCharArray(), 3, 4, 0);
		assertEquals(whole.width, part.width);
		assertEquals(whole.height, part.height);
	}
}
