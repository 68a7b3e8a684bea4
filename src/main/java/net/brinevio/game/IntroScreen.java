/*
 * Overlay that plays queued text frames one at a time in the centre of the screen. addText and
 * addFrame queue frames, each with an effect code, and enter starts playback. Each onFocusLost
 * call steps a phase machine: phase 2 animates the frame in, phase 1 holds it, and phase 3
 * animates it out; after that the next frame starts or playback stops. A frame's effect code is
 * applied to the mission screen when its entry ends.
 */
package net.brinevio.game;

import mojo.BaseNode;
import mojo.KeyframeCurve;
import mojo.TextAppender;
import mojo.TextBuilder;
import mojo.TextLayout2;
import mojo.Transform;

public final class IntroScreen extends ChartComponent
{
	private int phase;
	private int phaseTimer;
	private int frameCount;
	private int playIndex;
	private int currentFrame;
	private final Transform drawPoint;
	private TextAppender[] frames;
	private int[] frameCodes;
	private Label titleText;
	private ButtonBar subText;

	public IntroScreen()
	{
		super();
		this.drawPoint = new Transform();
		this.setFocusable(true);
		final TextLayout2 customFont = TextLayout2.getInstance(5);
		// At most six frames can be queued between restart calls, because frameCount indexes these
		// arrays.
		this.frames = new TextAppender[6];
		this.frameCodes = new int[6];
		for (int i = 0; i < 6; ++i)
		{
			this.frames[i] = customFont.createMetrics();
		}
		final TextLayout2 bodyFont = TextLayout2.getInstance(8);
		final Border titleBorder = Border.create(1, 4);
		titleBorder.setPadding(16);
		(this.titleText = new Label()).setFont(bodyFont);
		this.titleText.setFocusable(true);
		this.titleText.setAlignment(48);
		this.titleText.setLayoutData(titleBorder);
		this.titleText.setListener(MissionScreen.instance);
		final Border linkBorder = Border.create(2, 4);
		linkBorder.setPadding(16);
		(this.subText = new ButtonBar()).loadFrame(25);
		this.subText.setFocusable(true);
		this.subText.setLayoutData(linkBorder);
		this.subText.setListener(MissionScreen.instance);
	}

	public final void restart()
	{
		this.frameCount = 0;
		this.relayout();
	}

	public final void addText(final String text, final int width, final int maxWidth)
	{
		this.frames[this.frameCount].appendString(text, 16);
		// Code 0 matches no case in advancePlay, so plain text has no effect.
		this.frameCodes[this.frameCount] = 0;
		++this.frameCount;
	}

	public final void addFrame(final TextBuilder text, final int effectType, final int value)
	{
		this.frames[this.frameCount].append(text, 16);
		// effect type in the top byte, value in the lower 24 bits
		this.frameCodes[this.frameCount] = (effectType << 24 | value);
		++this.frameCount;
	}

	public final void showText(final int alignment, final String text)
	{
		this.titleText.setActionId(10);
		this.titleText.setText(text);
		this.addChild(this.titleText);
	}

	public final void showSubText(final int align)
	{
		this.subText.setActionId(11);
		this.addChild(this.subText);
	}

	public final void enter(final boolean skipInput)
	{
		this.phase = 2;
		this.phaseTimer = 0;
		this.playIndex = 0;
		this.currentFrame = 0;
		this.drawPhaseOne();
		// With skipInput the overlay covers the screen and takes touches; zero bounds let input
		// through.
		if (skipInput)
		{
			this.setBounds(0, 0, GameMain.screenWidth, GameMain.screenHeight);
		}
		else
		{
			this.setBounds(0, 0, 0, 0);
		}
	}

	@Override
	public final void onRelease(final int x, final int y)
	{
		// Releases in the bottom 76 pixels go to the child buttons, and any release above that
		// cuts the hold short.
		if (y > GameMain.screenHeight - 76)
		{
			super.onRelease(x, y);
		}
		else
		{
			this.skipPhase();
		}
	}

	public final void finishAll()
	{
		// Applies every effect not yet applied, in queue order, then stops at once.
		while (this.playIndex < this.frameCount)
		{
			this.advancePlay();
		}
		this.stopPlay();
	}

	public final void skipPhase()
	{
		if (this.phase == 1)
		{
			this.phase = 3;
			this.phaseTimer = 0;
		}
	}

	@Override
	public final void onFocusLost()
	{
		// In phase 1 the timer rises by two per call, starting from the 13 left by entry, so the
		// hold ends at 91 after 39 calls.
		++this.phaseTimer;
		switch (this.phase)
		{
		case 1:
		{
			++this.phaseTimer;
			if (this.phaseTimer < 90)
			{
				break;
			}
			this.phase = 3;
			this.phaseTimer = 0;
			break;
		}
		case 2:
		{
			this.drawPhaseOne();
			break;
		}
		case 3:
		{
			final TextAppender f = this.frames[this.currentFrame];
			this.positionFrame(f, (KeyframeCurve) BaseNode.getPrototype(3), this.phaseTimer);
			applyScale(f, (KeyframeCurve) BaseNode.getPrototype(2), this.phaseTimer);
			// The exit takes 10 calls; then the next frame enters from timer 0, or playback ends.
			if (this.phaseTimer >= 10)
			{
				++this.currentFrame;
				if (this.currentFrame < this.frameCount)
				{
					this.phase = 2;
					this.phaseTimer = 0;
					this.drawPhaseOne();
					break;
				}
				this.phase = 0;
				this.stopPlay();
				break;
			}
			break;
		}
		}
	}

	private void drawPhaseOne()
	{
		final TextAppender f = this.frames[this.currentFrame];
		this.positionFrame(f, (KeyframeCurve) BaseNode.getPrototype(1), this.phaseTimer);
		applyScale(f, (KeyframeCurve) BaseNode.getPrototype(0), this.phaseTimer);
		// The sound plays partway through entry for every frame except the first.
		if (this.phaseTimer == 8 && this.currentFrame > 0)
		{
			Gfx.playSound(233);
		}
		// At tick 13 the frame's effect is applied and the hold phase begins.
		if (this.phaseTimer >= 13)
		{
			this.advancePlay();
		}
	}

	/** Ends playback: the items go and input passes through again. */
	private void stopPlay()
	{
		this.phase = 0;
		this.clearChildren();
		this.setBounds(0, 0, 0, 0);
	}

	private void advancePlay()
	{
		this.phase = 1;
		final int code = this.frameCodes[this.playIndex];
		// For example, type 2 with value 500 gives code 0x020001F4, and the low 24 bits, 500, go
		// to the second applyDelta argument.
		switch (code >> 24)
		{
		case 1:
		{
			MissionScreen.instance.applyDelta(code & 0xFFFFFF, 0);
			break;
		}
		case 2:
		{
			MissionScreen.instance.applyDelta(0, code & 0xFFFFFF);
			break;
		}
		case 3:
		{
			MissionScreen.instance.adjustPower(code & 0xFFFFFF);
			break;
		}
		}
		++this.playIndex;
	}

	private void positionFrame(final TextAppender text, final KeyframeCurve curve, final int tick)
	{
		final int cx = GameMain.screenWidth / 2;
		final int cy = GameMain.screenHeight / 2;
		final Transform t = this.drawPoint;
		final int textWidth = text.getWidth();
		final int textHeight = text.getHeight();
		final int scale = curve.evaluate(tick)[0];
		// This centres the scaled text: with width 100 and a 16.16 scale of 98304 (1.5), the left
		// edge sits 75 pixels left of centre.
		final int offsetX = (cx << 16) - textWidth * scale / 2;
		final int offsetY = (cy << 16) - textHeight * scale / 2;
		t.setUniformScale(scale);
		t.setTranslation(offsetX, offsetY);
	}

	private static void applyScale(final TextAppender text, final KeyframeCurve curve, final int tick)
	{
		final int scale = curve.evaluate(tick)[0];
		// scale * 255 >> 16 maps a 16.16 value to a byte; for example, 32768 gives 127, which
		// replicateByte spreads before setFrame.
		text.setFrame(JsonUtils.replicateByte(scale * 255 >> 16));
	}

	@Override
	public final void paint()
	{
		// Phase 0 means idle, so nothing is drawn.
		if (this.phase != 0)
		{
			this.frames[this.currentFrame].renderWith(this.drawPoint);
			this.paintChildren();
		}
	}
}
