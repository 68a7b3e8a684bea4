/*
 * Renders on the thread of the Handler created in setupWindow by posting itself after each frame,
 * so one frame runs per pass of that thread's message loop. Pausing removes the pending post and
 * resuming posts it again. When exit is requested, run tears down graphics and finishes the
 * activity.
 */
package mojo;

import android.content.Context;
import android.os.Handler;

public final class PlatformCanvasHandler extends PlatformCanvas implements Runnable
{
	public PlatformCanvasHandler( Context context )
	{
		super( context );
	}

	@Override
	protected final void setupWindow()
	{
		uiHandler = new Handler();
		super.setupWindow();
	}

	@Override
	public final void pauseRendering()
	{
		pauseGraphics();
		uiHandler.removeCallbacks( this );
	}

	@Override
	public final void resumeRendering()
	{
		resumeGraphics();
		uiHandler.post( this );
	}

	@Override
	public final void terminateRendering()
	{
		destroyGraphics();
	}

	@Override
	public final void startRendering()
	{
		CanvasFrameTask frameTask = new CanvasFrameTask( this );
		uiHandler.post( frameTask );
	}

	@Override
	public final void run()
	{
		renderFrame();
		if ( !exitRequested )
		{
			uiHandler.post( this );
		}
		else
		{
			destroyGraphics();
			Platform.activity.finish();
		}
	}

	// <internal> {
	Handler uiHandler;
	// </internal> }
}
