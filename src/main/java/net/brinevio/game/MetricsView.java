package net.brinevio.game;

import mojo.NumberText;
import mojo.QuadSprite;
import mojo.TextBuilder;
import mojo.TextLayout2;
import mojo.Transform;

/**
 * Status strip with five text lines drawn over a chart frame that is stretched to the screen
 * width.
 */
public final class MetricsView extends ChartComponent {

	private QuadSprite chart;
		
	private Transform scale = new Transform();

	private SpinEffect lineA = new SpinEffect();
	private SpinEffect lineB = new SpinEffect();
	private SpinEffect lineC = new SpinEffect();
	private SpinEffect lineD = new SpinEffect();
	private SpinEffect lineE = new SpinEffect();

	/**
	 * index is not cleared, so setting the same value again afterwards does not rebuild the text.
	 */
	public final void resetSeries() {
		lineA.startTime = 0;
		lineB.startTime = 0;
		lineC.startTime = 0;
		lineD.startTime = 0;
		lineE.startTime = 0;
	}

	public final void init() {
		chart = GraphicsUtil.getFrame(3);
		// Horizontal scale in 16.16 fixed point. Screen 960 over frame 480 gives 131072 (2.0); the
		// vertical scale stays 65536 (1.0).
		int factor = (GameMain.screenWidth << 16) / chart.getWidth();
		scale.setScale(factor, 65536);
		TextLayout2 tl = TextLayout2.getInstance(2);
		lineA.sprite = tl.createMetrics();
		lineB.sprite = tl.createMetrics();
		lineC.sprite = tl.createMetrics();
		lineD.sprite = tl.createMetrics();
		lineE.sprite = tl.createMetrics();
		layoutLines();
	}

	/**
	 * lineA is centered with zero width. Lines E, B, D and C are placed leftward from rightX, each
	 * sized by a sample string of its widest expected text, with 20 pixels between them.
	 */
	public final void layoutLines() {
		TextLayout2 tl = TextLayout2.getInstance(2);
		int rightX = GameMain.screenWidth - 8;
		int top = 7;
		
		int height = tl.getLineHeight();
		
		lineA.setBounds(GameMain.screenWidth / 2, top, 0, height);

		// right to left: ^ 00 / 00, @ 0, # 00, $ 0000
		int padding = 20;
		
		int lineEWidth = tl.getWidth("^ 00 / 00");
		lineE.setBounds(rightX - lineEWidth, top, lineEWidth, height);

		int lineBWidth = tl.getWidth("@ 0");
		lineB.setBounds(rightX - lineEWidth - lineBWidth - padding, top,lineBWidth, height);
		
		int lineDWidth = tl.getWidth("# 00");
		lineD.setBounds(rightX - lineEWidth - lineBWidth - lineDWidth - 2 * padding, top,lineDWidth, height);

		int lineCWidth = tl.getWidth("# 0000");
		lineC.setBounds(rightX - lineEWidth - lineBWidth - lineDWidth - lineCWidth - 3 * padding, 
				top, lineCWidth, height);
	}

	/**
	 * Rebuilds the text only when the value changes; index caches the last value. Gfx.tileCache is
	 * shared scratch space that every setter clears.
	 */
	public final void setLineA(int value) {
		if (lineA.index != value) {
			lineA.index = value;
			TextBuilder tb = Gfx.tileCache;
			tb.clear();
			tb.append('*').append(' ');
			NumberText.writeInt(tb, value);
			lineA.start(tb);
		}
	}

	public final void setLineB(int value) {
		if (lineB.index != value) {
			lineB.index = value;
			TextBuilder tb = Gfx.tileCache;
			tb.clear();
			tb.append('@').append(' ');
			NumberText.writeInt(tb, value);
			lineB.start(tb);
		}
	}

	public final void setLineC(int value) {
		if (lineC.index != value) {
			lineC.index = value;
			TextBuilder tb = Gfx.tileCache;
			tb.clear();
			tb.append('$').append(' ');
			NumberText.writeInt(tb, value);
			lineC.start(tb);
		}
	}

	public final void setLineD(int value) {
		if (lineD.index != value) {
			lineD.index = value;
			TextBuilder tb = Gfx.tileCache;
			tb.clear();
			tb.append('#').append(' ');
			NumberText.writeInt(tb, value);
			lineD.start(tb);
		}
	}

	public final void setLineE(int index, int max) {
		// Packs index into the high 16 bits and max into the low 16. Example: 3 / 10 gives
		// 0x3000A. Keys stay distinct only while max is in 0..65535.
		int key = (index << 16) | max;
		if (lineE.index != key) {
			lineE.index = key;
			TextBuilder tb = Gfx.tileCache;
			tb.clear();
			tb.append('^').append(' ');
			NumberText.writeInt(tb, index);
			tb.append(' ').append('/').append(' ');
			NumberText.writeInt(tb, max);
			lineE.start(tb);
		}
	}

	@Override
	public final void paint() {
		if (visible) {
			chart.renderWith(scale);
			lineA.paint();
			lineB.paint();
			lineC.paint();
			lineD.paint();
			lineE.paint();
		}
	}
	
}
