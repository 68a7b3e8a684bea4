/*
 * Each doFrame runs initGraphics before advanceFrame and drawScreen, then registers the canvas
 * itself with the shared choreographer. A Choreographer callback fires once per post, so this
 * object draws no more frames unless it is posted again.
 */
package mojo;

import android.view.Choreographer;

/**
 * The first frame callback of the single-thread vsync canvas: sets up graphics, draws one frame,
 * then hands the following callbacks to the canvas.
 */
final class VSyncFrameLoop implements Choreographer.FrameCallback
{
	private final PlatformCanvasVSyncST canvas;

	VSyncFrameLoop( PlatformCanvasVSyncST canvas )
	{
		this.canvas = canvas;
	}

	@Override
	public final void doFrame( long ns )
	{
		canvas.initGraphics();
		canvas.gameCallbacks.advanceFrame();
		canvas.gameCallbacks.drawScreen();
		PlatformCanvasVSyncST.choreographer.postFrameCallback( canvas );
	}
}
