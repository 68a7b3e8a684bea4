/*
 * Renders on a dedicated thread and keeps it in step with the UI side through a handshake on
 * STATE_LOCK. The UI side writes the requested state (1 running, 2 paused, 3 stopped) and waits
 * until the render thread echoes it in stateAck. The render thread draws frames back to back and
 * takes the lock only when state is not 1, between frames. Pausing parks the render thread inside
 * processStateChange until a resume or stop arrives. A stop destroys graphics and ends the thread,
 * finishing the activity if exit was requested.
 */
package mojo;

import android.content.Context;
import android.os.Process;

public class PlatformCanvasThread extends PlatformCanvas implements Runnable
{
	public PlatformCanvasThread( Context context )
	{
		super( context );
	}

	@Override
	public final void requestExit()
	{
		exitRequested = true;
		synchronized ( STATE_LOCK )
		{
			state = 3;
		}
	}

	@Override
	protected final void startRendering()
	{
		// A thread started again after terminateRendering must not see the old stop request.
		state = 1;
		stateAck = 1;
		renderThread = new Thread( this );
		renderThread.start();
	}

	@Override
	protected final void pauseRendering()
	{
		synchronized ( STATE_LOCK )
		{
			// Ignored unless the render thread has acknowledged running, or when a stop is already
			// pending.
			if ( stateAck != 1 || state == 3 )
				return;
			state = 2;
			while ( state != stateAck )
			{
				try
				{
					STATE_LOCK.wait();
				}
				catch ( InterruptedException e )
				{
				}
			}
		}
	}

	@Override
	protected final void resumeRendering()
	{
		synchronized ( STATE_LOCK )
		{
			if ( stateAck != 2 )
				return;
			state = 1;
			STATE_LOCK.notify();
			while ( state != stateAck )
			{
				try
				{
					STATE_LOCK.wait();
				}
				catch ( InterruptedException e )
				{
				}
			}
		}
	}

	@Override
	protected final void terminateRendering()
	{
		synchronized ( STATE_LOCK )
		{
			if ( stateAck == 3 )
				return;
			state = 3;
			// A paused render thread waits on the lock and needs waking; a running one sees state
			// 3 after its current frame.
			if ( stateAck == 2 )
				STATE_LOCK.notify();
			while ( state != stateAck )
			{
				try
				{
					STATE_LOCK.wait();
				}
				catch ( InterruptedException e )
				{
				}
			}
		}
	}

	@Override
	public void run()
	{
		if ( SDK.sdkVersion >= 14 )
		{
			try
			{
				Process.setThreadPriority( Process.THREAD_PRIORITY_DISPLAY );
			}
			catch ( Exception e )
			{
			}
		}

		boolean stopped;
		initGraphics();

		while ( true )
		{
			renderFrame();
			if ( state == 1 )
				continue;
			if ( ( stopped = processStateChange() ) )
				break;
		}

		if ( stopped && exitRequested )
			Platform.activity.finish();
	}

	protected final boolean processStateChange()
	{
		synchronized ( STATE_LOCK )
		{
			if ( state == 2 )
			{
				pauseGraphics();
				stateAck = 2;
				STATE_LOCK.notify();
				while ( state == 2 )
				{
					try
					{
						STATE_LOCK.wait();
					}
					catch ( InterruptedException e )
					{
					}
				}
			}

			if ( state == 1 )
			{
				resumeGraphics();
				stateAck = 1;
				STATE_LOCK.notify();
			}
			else if ( state == 3 )
			{
				destroyGraphics();
				stateAck = 3;
				STATE_LOCK.notify();
				return true;
			}
		}
		return false;
	}

	// <internal> {
	// states: 1 running, 2 paused, 3 stopped
	protected volatile int state;
	private volatile int stateAck;

	private Thread renderThread;

	private static final Object[] STATE_LOCK = new Object[ 0 ];
	// </internal> }
}
