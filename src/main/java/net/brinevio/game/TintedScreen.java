package net.brinevio.game;

import mojo.BaseNode;
import mojo.KeyframeCurve;

public final class TintedScreen extends Button2 {
	int textWidth;
	private Label label;

	public final void onBoundsChanged() {
		super.onBoundsChanged();
		// Only a Label as the first child is tinted; otherwise label keeps its earlier value.
		if (getChild(0) instanceof Label) {
			label = (Label) getChild(0);
		}
	}
	
	public final void paint() {
		if (label != null) {
			// -1 is opaque white, used when there is no focus pulse.
			int currentColor = -1;
			if (BaseScreen2.navigationEnabled && isActive()) {
				KeyframeCurve ks = (KeyframeCurve) BaseNode.getPrototype(9);
				int tick = GameMain.frameCount;
				// Wraps the tick so the curve repeats.
				tick %= ks.getLastKey();
				// curve value scaled to an alpha byte over white
				currentColor = ks.evaluate(tick)[0] * 255 >> 16 << 24 | 0xffffff;
			}
			label.setColor(JsonUtils.blendColor(currentColor, 0));
		}
		
		super.paint();
	}
}
