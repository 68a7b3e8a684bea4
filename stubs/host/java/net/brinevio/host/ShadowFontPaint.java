package net.brinevio.host;

import android.graphics.Paint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPaint;

/**
 * Stand-in for the device's font engine under Robolectric (registered in robolectric.properties).
 * Robolectric's own Paint, where its native graphics are not available (Linux on Arm, say),
 * measures every font as 0 high and 1 px a character, so the engine's text textures come out
 * 0 px high. This one gives the proportions of a plain sans-serif face at the paint's text size:
 * ascent 0.93, descent 0.24, line spacing 1.17 and 0.55 of the size a character.
 */
@Implements(Paint.class)
public class ShadowFontPaint extends ShadowPaint {

	/**
	 * Width counts only characters, so 10 at text size 20 give 110 px for any text. Real Paint
	 * measures each glyph, so "iii" and "WWW" differ there.
	 */
	private float width(int chars) {
		return chars * 0.55f * getTextSize();
	}

	@Implementation
	protected float ascent() {
		return -0.93f * getTextSize();
	}

	@Implementation
	protected float descent() {
		return 0.24f * getTextSize();
	}

	@Implementation
	protected float getFontMetrics(Paint.FontMetrics metrics) {
		float size = getTextSize();
		if (metrics != null) {
			metrics.top = -1.06f * size;
			metrics.ascent = -0.93f * size;
			metrics.descent = 0.24f * size;
			metrics.bottom = 0.27f * size;
			metrics.leading = 0;
		}
		return 1.17f * size;
	}

	@Implementation
	protected float measureText(String text) {
		return width(text.length());
	}

	@Implementation
	protected float measureText(CharSequence text, int start, int end) {
		return width(end - start);
	}

	@Implementation
	protected float measureText(String text, int start, int end) {
		return width(end - start);
	}

	@Implementation
	protected float measureText(char[] text, int index, int count) {
		return width(count);
	}
}
