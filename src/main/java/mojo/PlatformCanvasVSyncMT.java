/*
 * Threaded variant whose render thread runs a Looper and draws from Choreographer frame callbacks
 * instead of a tight loop. The first frame is drawn before the loop starts, so the first callback
 * has something to swap. State changes are handled after a drawn frame, and a stop quits the
 * Looper so run returns.
 */
package mojo;

import android.content.Context;
import android.os.Looper;
import android.view.Choreographer;

public final class PlatformCanvasVSyncMT extends PlatformCanvasThread implements Choreographer.FrameCallback
{
	public PlatformCanvasVSyncMT( Context context )
	{
		super( context );
	}

	@Override
	public final void run()
	{
		android.os.Process.setThreadPriority( android.os.Process.THREAD_PRIORITY_DISPLAY );
		Looper.prepare();
		choreographer = Choreographer.getInstance();
		choreographer.postFrameCallback( this );

		initGraphics();
		gameCallbacks.advanceFrame();
		gameCallbacks.drawScreen();
		Looper.loop();

		if ( exitRequested )
			Platform.activity.finish();
	}

	@Override
	public final void doFrame( long ns )
	{
		if ( ns > lastFrameTime )
		{
			// skip vsync frames arriving within 28ms of the last one
			lastFrameTime = ns + 28 * 1000000;
			egl.eglSwapBuffers( eglDisplay, eglSurface );

			Platform.runPendingTasks();
			flushInput();
			gameCallbacks.advanceFrame();
			gameCallbacks.drawScreen();
	
			if ( state != 1 )
			{
				if ( processStateChange() )
				{
					Looper.myLooper().quit();
					return;
				}
			}
		}
		choreographer.postFrameCallback( this );
	}

	// <internal> {
	private Choreographer choreographer;
	private long lastFrameTime;
	// </internal> }
}
