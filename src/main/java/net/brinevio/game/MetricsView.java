/*
 * Draws a top status bar: a background frame stretched to the screen width, then five SpinEffect
 * texts for score, health, money, allowance and wave. init loads the frame and sprites and lays
 * them out. Each setter rebuilds its text only when the value changes, and paint draws everything
 * while visible. layoutLines can be run again on its own to reposition the texts.
 */
package net.brinevio.game;

import mojo.NumberText;
import mojo.QuadSprite;
import mojo.TextBuilder;
import mojo.TextLayout2;
import mojo.Transform;

public final class MetricsView extends ChartComponent {

	private QuadSprite chart;
		
	private Transform scale = new Transform();

	private SpinEffect scoreText = new SpinEffect();
	private SpinEffect healthText = new SpinEffect();
	private SpinEffect moneyText = new SpinEffect();
	private SpinEffect allowanceText = new SpinEffect();
	private SpinEffect waveText = new SpinEffect();

	public final void resetSeries() {
		scoreText.startTime = 0;
		healthText.startTime = 0;
		moneyText.startTime = 0;
		allowanceText.startTime = 0;
		waveText.startTime = 0;
	}

	public final void init() {
		chart = GraphicsUtil.getFrame(3);
		// Width ratio in 16.16 fixed point: a screen of 480 and a frame of 240 give 131072, that
		// is 2.0; the 65536 passed next is 1.0 in the same format.
		int factor = (GameMain.screenWidth << 16) / chart.getWidth();
		scale.setScale(factor, 65536);
		TextLayout2 tl = TextLayout2.getInstance(2);
		scoreText.sprite = tl.createMetrics();
		healthText.sprite = tl.createMetrics();
		moneyText.sprite = tl.createMetrics();
		allowanceText.sprite = tl.createMetrics();
		waveText.sprite = tl.createMetrics();
		layoutLines();
	}

	/**
	 * scoreText is centered with zero width. The wave, health, allowance and money texts run leftward
	 * from rightX in that order, each sized by a sample string of its widest expected text, with 20
	 * pixels between them.
	 */
	public final void layoutLines() {
		TextLayout2 tl = TextLayout2.getInstance(2);
		int rightX = GameMain.screenWidth - 8;
		int top = 7;
		
		int height = tl.getLineHeight();
		
		scoreText.setBounds(GameMain.screenWidth / 2, top, 0, height);

		// right to left: ^ 00 / 00, @ 0, # 00, $ 0000
		int padding = 20;
		
		// Example: a screen of 480 gives rightX 472, so a wave width of 60 puts the wave text at
		// 412, and the health text ends 20 pixels before that.
		int waveWidth = tl.getWidth("^ 00 / 00");
		waveText.setBounds(rightX - waveWidth, top, waveWidth, height);

		int healthWidth = tl.getWidth("@ 0");
		healthText.setBounds(rightX - waveWidth - healthWidth - padding, top,healthWidth, height);
		
		int allowanceWidth = tl.getWidth("# 00");
		allowanceText.setBounds(rightX - waveWidth - healthWidth - allowanceWidth - 2 * padding, top,allowanceWidth, height);

		int moneyWidth = tl.getWidth("# 0000");
		moneyText.setBounds(rightX - waveWidth - healthWidth - allowanceWidth - moneyWidth - 3 * padding, 
				top, moneyWidth, height);
	}

	/**
	 * Rebuilds the text only when the value changes; index caches the last value. Gfx.textBuffer is
	 * shared scratch space that every setter clears.
	 */
	public final void setScore(int value) {
		if (scoreText.index != value) {
			scoreText.index = value;
			TextBuilder tb = Gfx.textBuffer;
			tb.clear();
			tb.append('*').append(' ');
			NumberText.writeInt(tb, value);
			scoreText.start(tb);
		}
	}

	public final void setHealth(int value) {
		// Same pattern as setScore with the '@' prefix, giving text such as "@ 5".
		if (healthText.index != value) {
			healthText.index = value;
			TextBuilder tb = Gfx.textBuffer;
			tb.clear();
			tb.append('@').append(' ');
			NumberText.writeInt(tb, value);
			healthText.start(tb);
		}
	}

	public final void setMoney(int value) {
		if (moneyText.index != value) {
			moneyText.index = value;
			TextBuilder tb = Gfx.textBuffer;
			tb.clear();
			tb.append('$').append(' ');
			NumberText.writeInt(tb, value);
			moneyText.start(tb);
		}
	}

	public final void setAllowance(int value) {
		if (allowanceText.index != value) {
			allowanceText.index = value;
			TextBuilder tb = Gfx.textBuffer;
			tb.clear();
			tb.append('#').append(' ');
			NumberText.writeInt(tb, value);
			allowanceText.start(tb);
		}
	}

	public final void setWave(int index, int max) {
		// Packs both numbers into one cache key, so a change to either redraws: wave 3 of 10 gives
		// 3 << 16 | 10 = 196618.
		int key = (index << 16) | max;
		if (waveText.index != key) {
			waveText.index = key;
			TextBuilder tb = Gfx.textBuffer;
			tb.clear();
			tb.append('^').append(' ');
			NumberText.writeInt(tb, index);
			tb.append(' ').append('/').append(' ');
			NumberText.writeInt(tb, max);
			waveText.start(tb);
		}
	}

	@Override
	public final void paint() {
		if (visible) {
			// The frame is drawn first so the texts sit on top of it.
			chart.renderWith(scale);
			scoreText.paint();
			healthText.paint();
			moneyText.paint();
			allowanceText.paint();
			waveText.paint();
		}
	}
	
}
