/*
 * Draws from Choreographer callbacks on the thread that owned it in setupWindow, at most one frame
 * per 28 ms. At 60 Hz that processes every second vsync (0, 33.3, 66.7 ms and so on). Each
 * processed callback first swaps the frame drawn in the previous one, then updates and draws the
 * next. Pausing removes the callback and resuming reposts it, and exit is checked on every
 * callback.
 */
package mojo;

import android.content.Context;
import android.view.Choreographer;

public final class PlatformCanvasVSyncST extends PlatformCanvas implements Choreographer.FrameCallback
{
	public PlatformCanvasVSyncST( Context context )
	{
		super( context );
	}

	@Override
	protected final void setupWindow()
	{
		choreographer = Choreographer.getInstance();
		super.setupWindow();
	}

	@Override
	public final void pauseRendering()
	{
		pauseGraphics();
		choreographer.removeFrameCallback( this );
	}

	@Override
	public final void resumeRendering()
	{
		resumeGraphics();
		choreographer.postFrameCallback( this );
	}

	@Override
	public final void terminateRendering()
	{
		destroyGraphics();
	}

	@Override
	public final void startRendering()
	{
		VSyncFrameLoop frameLoop = new VSyncFrameLoop( this );
		choreographer.postFrameCallback( frameLoop );
	}

	@Override
	public final void doFrame( long ns )
	{
		if ( ns > lastFrameTime )
		{
			lastFrameTime = ns + 28 * 1000000; // 28ms
			egl.eglSwapBuffers( eglDisplay, eglSurface );

			Platform.runPendingTasks();
			flushInput();
			gameCallbacks.advanceFrame();
			gameCallbacks.drawScreen();
		}

		if ( !exitRequested )
		{
			choreographer.postFrameCallback( this );
		}
		else
		{
			destroyGraphics();
			Platform.activity.finish();
		}
	}

	// <internal> {
	static Choreographer choreographer;
	private static long lastFrameTime;
	// </internal> }
}
