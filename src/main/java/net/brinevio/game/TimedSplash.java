/*
 * Shows splash images over a clear color, fades between them with a full-screen fill, and finally
 * stops the screen. onShow loads the first image and stamps startTime, and onFrame advances the
 * phase machine once per frame, calling GameScreen tick while it waits. onDraw clears the screen,
 * renders the sprite with the transform from layoutSprite, and draws the fade fill during phase 1.
 * startSequence swaps the texture and layout mode, and startPhase sets up a fade and the phase
 * that follows it.
 */
package net.brinevio.game;

import mojo.GameScreen;
import mojo.GlRenderer;
import mojo.InputHandler;
import mojo.MeshRenderer;
import mojo.Platform;
import mojo.QuadSprite;
import mojo.Transform;

/**
 * Splash sequence run by onFrame. Phase 2 starts, 3 waits two seconds, and 4 picks the next
 * image. Phase 1 fades for fadeLength steps and then enters nextPhase. Phase 5 waits until tick
 * returns true, and 6 stops the screen after 3.5 s.
 */
public final class TimedSplash extends InputHandler
{
	/**
	 * Becomes 0 once the sequence stops the screen.
	 */
	private int phase;
	private int frameIndex;
	/**
	 * Millisecond clock truncated to int; the subtraction in onFrame still gives the right elapsed
	 * time across the wrap.
	 */
	private int startTime;
	/**
	 * Layout mode for layoutSprite: 0 centers, 1 stretches, 2 fits to the height or stretches, 3
	 * scales by the screen ratio.
	 */
	private int mode;
	private int clearColor;
	private QuadSprite sprite;
	private int fadeFrom;
	private int fadeTo;
	private int fadeLength;
	private int nextPhase;
	private Transform transform = new Transform();
	private int fadeStep = 1;

	/**
	 * Shows the first image at once; onShow starts it again when the screen change completes.
	 */
	public final void start()
	{
		onShow();
	}

	@Override
	public final void onShow()
	{
		this.phase = 2;
		this.startSequence(77, 0, -1);
		this.startTime = (int) Platform.currentTimeMillis();
	}

	@Override
	public final void onFocusLost()
	{
		if (this.sprite != null)
		{
			this.sprite.release();
			this.sprite = null;
		}
	}

	@Override
	public final void onResize(int width, int height)
	{
		GameScreen.instance.resetLayout();
		this.layoutSprite();
	}

	private void startSequence(int spriteId, int mode, int clearColor)
	{
		// The previous texture is released before the next one is loaded.
		if (this.sprite != null)
		{
			this.sprite.release();
			this.sprite = null;
		}
		this.mode = mode;
		this.clearColor = clearColor;
		this.sprite = GraphicsUtil.getTexture(spriteId);
		this.layoutSprite();
	}

	private void startPhase(int fromAlpha, int toAlpha, int durationFrames, int nextPhase)
	{
		// A fade runs fadeStep from 0 to fadeLength, one step per onFrame call.
		this.phase = 1;
		this.fadeFrom = fromAlpha;
		this.fadeTo = toAlpha;
		this.fadeStep = 0;
		this.fadeLength = 10;
		this.nextPhase = nextPhase;
	}

	// scales are 16.16 fixed point
	private void layoutSprite()
	{
		int offsetX = 0;
		int offsetY = 0;
		int scaleX = 65536;
		int scaleY = 65536;
		if (this.sprite != null)
		{
			int logoW = this.sprite.getWidth();
			int logoH = this.sprite.getHeight();
			switch (this.mode)
			{
				case 0:
					// For example, a 200-pixel logo on an 800-pixel screen gets an offset of 300.
					offsetX = (GameScreen.screenWidth - logoW) / 2;
					offsetY = (GameScreen.screenHeight - logoH) / 2;
					break;
				case 1:
					// For example, 800 << 16 / 400 = 131072, which is a scale of 2.0.
					scaleX = (GameScreen.screenWidth << 16) / logoW;
					scaleY = (GameScreen.screenHeight << 16) / logoH;
					break;
				case 2:
					int scale = 65536;
					// Scales to the screen height and checks the scaled width. For example, an
					// 800×600 screen and a 400×200 logo give a scale of 3.0 and a width of 1200,
					// so the aspect is kept and offsetX is -200, cropping both sides. A narrower
					// result stretches both axes instead.
					int w = (scale = (GameScreen.screenHeight << 16) / logoH) * logoW;
					w >>= 16;
					if (w >= GameScreen.screenWidth)
					{
						scaleX = scaleY = scale;
						offsetX = (GameScreen.screenWidth - w) / 2;
					}
					else
					{
						scaleX = (GameScreen.screenWidth << 16) / logoW;
						scaleY = (GameScreen.screenHeight << 16) / logoH;
					}
					break;
				case 3:
					Platform.getFixedOne();
					int _fpWidth = Platform.getScreenWidth() * 65536 >> 16;
					int _fpHeight = 65536 * Platform.getScreenHeight() >> 16;
					scaleX = (GameScreen.screenWidth << 16) / _fpWidth;
					scaleY = (GameScreen.screenHeight << 16) / _fpHeight;
					offsetX = (GameScreen.screenWidth - logoW * GameScreen.screenWidth / _fpWidth) / 2;
					offsetY = (GameScreen.screenHeight - logoH * GameScreen.screenWidth / _fpWidth) / 2;
					break;
				default:
					scaleY = 65536;
					scaleX = 65536;
			}
			this.transform.setScale(scaleX, scaleY);
			// Offsets are in pixels and are shifted into 16.16 to match the scales.
			this.transform.setTranslation(offsetX << 16, offsetY << 16);
		}
	}

	@Override
	public final void onFrame()
	{
		int elapsed;
		while (true)
		{
			// Recomputed on each pass, because a continue moves to the next phase within the same
			// frame.
			elapsed = (int) Platform.currentTimeMillis() - this.startTime;
			switch (this.phase)
			{
				case 1:
					if (++this.fadeStep > this.fadeLength)
					{
						this.phase = this.nextPhase;
						// Handles the next phase in this same frame.
						continue;
					}
					break;
				case 2:
					this.phase = 3;
					break;
				case 3:
					int loadingTime = 2000 - elapsed;
					// Ticks the game only while more than a second of the two-second wait remains,
					// then re-reads the clock because the tick may take time.
					if (loadingTime > 1000)
					{
						GameScreen.instance.tick();
						elapsed = (int) Platform.currentTimeMillis() - this.startTime;
					}
					if (elapsed > 2000)
					{
						this.startPhase(0, 255, 10, 4);
					}
					break;
				case 4:
					++this.frameIndex;
					// frameIndex starts at 0, so the first pass raises it to 1 and takes the
					// second branch: image 79, mode 2, clear color 0, then a fade in that leads to
					// phase 5.
					if (this.frameIndex <= 0)
					{
						this.startSequence(this.frameIndex + 77, 0, -1);
						this.startPhase(255, 0, 10, 3);
					}
					else
					{
						this.startSequence(79, 2, 0);
						this.startPhase(255, 0, 10, 5);
					}
					// startPhase reset the step to 0, so the fade starts drawing at step 1.
					++this.fadeStep;
					// Restarts the timer, so the 3.5 s of phase 6 counts from this point.
					this.startTime = (int) Platform.currentTimeMillis();
					break;
				case 5:
					if (GameScreen.instance.tick())
					{
						this.phase = 6;
					}
					break;
				case 6:
					if (elapsed > 3500)
					{
						this.phase = 0;
						GameScreen.instance.stop();
					}
					break;
			}
			break;
		}
	}

	@Override
	public final void onDraw()
	{
		GlRenderer.instance.clearScreen(this.clearColor);
		if (this.sprite != null && !this.sprite.isInvalid())
		{
			this.sprite.renderWith(this.transform);
		}
		if (this.phase == 1)
		{
			// Mixes fadeFrom and fadeTo by fadeStep out of fadeLength and moves the result into
			// the top byte of the fill color.
			int fade = MathUtil.interpolate(this.fadeFrom, this.fadeTo, this.fadeStep, this.fadeLength);
			fade = fade << 24;
			MeshRenderer.fillRect(fade, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		}
	}

}
