/*
 * Calls initGraphics on the canvas and only then posts the canvas itself to its uiHandler, so
 * graphics exist before that run.
 */
package mojo;

/**
 * The first frame task of the handler canvas: sets up graphics on the UI thread, then lets the
 * canvas post its own frames.
 */
final class CanvasFrameTask implements Runnable
{
	private final PlatformCanvasHandler canvas;

	CanvasFrameTask( PlatformCanvasHandler canvas )
	{
		this.canvas = canvas;
	}

	@Override
	public final void run()
	{
		canvas.initGraphics();
		canvas.uiHandler.post( canvas );
	}
}
