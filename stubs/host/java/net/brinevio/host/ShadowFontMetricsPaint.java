package net.brinevio.host;

import android.graphics.Paint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPaint;

/**
 * Stands in for the device's font metrics. Robolectric's Paint (legacy graphics) answers 0 for the
 * line spacing and the ascent and 1 pixel per character, so mojo.TextRenderer would size its text
 * bitmaps 0 high, which Bitmap.createBitmap refuses. This shadow (registered in
 * robolectric.properties) gives the usual proportions of a sans-serif font of the paint's text
 * size; the rest is Robolectric's ShadowPaint.
 */
@Implements(value = Paint.class, isInAndroidSdk = false)
public class ShadowFontMetricsPaint extends ShadowPaint {

	@Implementation
	protected float measureText(String text) {
		return text.length() * 0.55f * getTextSize();
	}

	@Implementation
	protected float measureText(char[] text, int index, int count) {
		return count * 0.55f * getTextSize();
	}

	@Implementation
	protected float getFontSpacing() {
		return getTextSize() * 1.17f;
	}

	@Implementation
	protected float ascent() {
		return -0.93f * getTextSize();
	}

	@Implementation
	protected float descent() {
		return 0.24f * getTextSize();
	}
}
