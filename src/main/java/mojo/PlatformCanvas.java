/*
 * Hosts an OpenGL ES 1.x game on an Android SurfaceView. It sizes the drawing buffer, creates and
 * tears down the EGL display, context and window surface, buffers input, and runs one frame
 * through the GameScreen callbacks. Surface and focus callbacks decide when rendering starts,
 * pauses, resumes or ends, and pass that on to four abstract methods. Subclasses implement those
 * with a thread, a handler or vsync callbacks, and call initGraphics, resumeGraphics,
 * pauseGraphics, destroyGraphics and renderFrame from whichever thread draws. Input handlers write
 * into ring buffers and a pointer mask, and flushInput drains them into the game at the start of
 * each frame. Much of the EGL and layout state is static, so every instance shares it.
 */
package mojo;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.opengl.GLES11;
import android.os.Build;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

import net.brinevio.game.MathUtil;

public abstract class PlatformCanvas extends SurfaceView implements SensorEventListener, SurfaceHolder.Callback
{
	static
	{
		// GL state queries as pairs of value count and GL enum, with their names (not used)
		int[] glQueries = {
			1, 3410, 1, 3411, 1, 3412, 1, 3413, 1, 3414, 1, 3415, 1, 3378, 1, 33000, 1, 33001, 1, 3377, 1, 3382,
			1, 3384, 1, 3385, 1, 3379, 1, 34018, 2, 3386, 4, 2978
		};
		String[] glQueryNames = {
			"GL_RED_BITS", "GL_GREEN_BITS", "GL_BLUE_BITS", "GL_ALPHA_BITS", "GL_DEPTH_BITS",
			"GL_STENCIL_BITS", "GL_MAX_CLIP_PLANES", "GL_MAX_ELEMENTS_VERTICES", "GL_MAX_ELEMENTS_INDICES",
			"GL_MAX_LIGHTS", "GL_MAX_MODELVIEW_STACK_DEPTH", "GL_MAX_PROJECTION_STACK_DEPTH",
			"GL_MAX_TEXTURE_STACK_DEPTH", "GL_MAX_TEXTURE_SIZE", "GL_MAX_TEXTURE_UNITS", "GL_MAX_VIEWPORT_DIMS",
			"GL_VIEWPORT"
		};
	}

	public PlatformCanvas( Context context )
	{
		super( context );
	}

	/**
	 * Registers this view with Platform, takes the game callbacks and hooks the surface holder. On
	 * large high-density screens it shrinks the drawing buffer with setFixedSize, so the game
	 * renders fewer pixels and the system scales the buffer to the view.
	 */
	protected void setupWindow()
	{
		Platform.canvas = this;
		gameCallbacks = Platform.listener;

		setKeepScreenOn( true );
		SDK.instance.setLowProfile( this );

		surfaceHolder = getHolder();
		surfaceHolder.addCallback( this );
		if ( SDK.sdkVersion < 9 )
			surfaceHolder.setFormat( PixelFormat.RGB_565 );
		if ( SDK.sdkVersion >= 11 )
			useFixedSizing = true;
		// One device model gets fixed sizing regardless of API level.
		if ( "Kindle Fire".equals( Build.MODEL ) )
		{
			useFixedSizing = true;
			bufferSizeLimit = 580 * 1024; // rendering starts only once the surface has this many pixels
		}

		display = Platform.activity.getWindowManager().getDefaultDisplay();

		// Two further models are kept out of buffer shrinking but keep useFixedSizing, so
		// initGraphics still derives the touch scale from surface size versus view size.
		if ( useFixedSizing &&
			!"Xoom".equals( Build.MODEL ) &&
			!Build.MODEL.startsWith( "MZ60" ) )
		{
			DisplayMetrics metrics = new DisplayMetrics();
			display.getMetrics( metrics );
			// width and height are the long and short sides, so the math below does not depend on
			// orientation; setFixedSize swaps them back for portrait.
			int width = Math.max( metrics.widthPixels, metrics.heightPixels );
			int height = Math.min( metrics.widthPixels, metrics.heightPixels );

			// if physical screen size is larger than 1120x720 px
			if ( width > 1120 && height > 720 )
			{
				// adjust render buffer size only for screens wider than 1440 px
				// or with both high density and high dpi
				if ( width > 1440 ||
					( metrics.density > 1.2f &&
					Math.max( metrics.xdpi, metrics.ydpi ) > 180 ) )
				{					
					int threshold = 1120;
					// widthPixels / xdpi is the current-orientation width in inches.
					if ( metrics.widthPixels / metrics.xdpi < 5 )
						threshold = 1040; // narrower physical screens use a lower minimum width
	
					// Density-independent width rounded to nearest: 2560 px at density 2.0 gives
					// 1280.
					int logicalWidth = (int)(0.5f + width / metrics.density);
					// The +1 here and the mask on the next line keep an even result and raise an
					// odd one: 1280 becomes 1281 and then 1280, while 1121 becomes 1122 and stays
					// 1122.
					logicalWidth = MathUtil.clampBetween( logicalWidth, threshold, 1440 ) + 1;
					logicalWidth &= ~1; // round up to an even width
	
					// Keeps the screen's aspect ratio; the cast makes the division float, while
					// height * logicalWidth is still an int product.
					int logicalHeight = (int)(0.5f + height * logicalWidth / (float)width);
					// A short side under 600 is raised to 600 and the width is recomputed from the
					// aspect ratio. For 1120 on a 1920x1000 screen the height comes out as 583, so
					// the buffer becomes 1152x600.
					if ( logicalHeight < 600 )
					{
						logicalWidth = (int)(0.5f + width * 600 / (float)height);
						logicalHeight = 600;
					}
	
					// The buffer is only ever shrunk, never made larger than the screen;
					// fixedSizeApplied tells later code to reapply or release the size.
					if ( logicalWidth <= width && logicalHeight <= height )
					{
						fixedSizeApplied = true;
						// setFixedSize takes width then height in the current orientation, so the
						// long side goes first only in landscape.
						if ( metrics.widthPixels > metrics.heightPixels )
						{
							surfaceHolder.setFixedSize( logicalWidth, logicalHeight );
						}
						else
						{
							surfaceHolder.setFixedSize( logicalHeight, logicalWidth );
						}
					}
				}
			}
		}

		sensorManager = (SensorManager)getContext().getSystemService( Context.SENSOR_SERVICE );
		accelerometer = sensorManager.getDefaultSensor( Sensor.TYPE_ACCELEROMETER );

		// Focus lets key events reach dispatchKeyEvent.
		setFocusable( true );
		setFocusableInTouchMode( true );
		requestFocus();
	}

	/**
	 * Only raises the flag; the render loops read it after a frame to tear down graphics and
	 * finish the activity.
	 */
	public void requestExit()
	{
		exitRequested = true;
	}

	/**
	 * Pauses rendering before a layout change and, when the buffer was shrunk, hands its size back
	 * to the layout. Does nothing before rendering has started (screenWidth 0), without a surface,
	 * while paused, or once exit is requested.
	 */
	public final void updateLayout()
	{
		if ( !surfaceReady || screenWidth == 0 || paused || exitRequested )
			return;

		pauseRendering();

		if ( fixedSizeApplied )
		{
			surfaceHolder.setSizeFromLayout();
		}
	}

	public static void hookStatic() {}

	/**
	 * An exit request already makes the render loop destroy graphics itself, so teardown happens
	 * here only without one.
	 */
	public final void onDestroyRequest()
	{
		if ( !exitRequested )
			terminateRendering();
	}

	@Override
	public void surfaceCreated( SurfaceHolder holder ) {
		surfaceReady = true;
	}

	@Override
	public void surfaceDestroyed( SurfaceHolder holder ) {
		// Pausing must happen while surfaceReady is still true, because updateLayout returns early
		// once it is false.
		updateLayout();
		surfaceReady = false;
	}

	@Override
	public void surfaceChanged( SurfaceHolder holder, int format, int width, int height )
	{
		// The size is recorded even when the activity is not resumed, so onWindowFocusChanged can
		// compare it later.
		surfaceWidth = width;
		surfaceHeight = height;

		if ( !PlatformActivity.resumed )
			return;

		// A lost EGL context is not rebuilt here: rendering is torn down and exitRequested is set.
		boolean eglError = egl != null && egl.eglGetError() == 12302; // EGL_CONTEXT_LOST
		if ( eglError )
		{
			exitRequested = true;
			terminateRendering();
		}
		else if ( screenWidth == 0 )
		{
			// screenWidth is 0 until initGraphics runs, so this branch is the first start. With a
			// bufferSizeLimit it waits for a later surfaceChanged whose width * height matches
			// exactly.
			if ( bufferSizeLimit == 0 || bufferSizeLimit == width * height )
				startRendering();
		}
		else if ( paused )
		{
			// While paused, a width that differs from the rendering size means the fixed buffer
			// size was lost. It is requested again, and resuming waits until a surfaceChanged
			// reports the matching width.
			if ( width != screenWidth )
			{
				if ( fixedSizeApplied )
				{
					surfaceHolder.setFixedSize( screenWidth, screenHeight );
				}
			}
			else
			{
				resumeRendering();
			}
		}
	}

	@Override
	public void onWindowFocusChanged( boolean focused )
	{
		// restore the rendering size if the surface size differs, otherwise resume
		if ( paused && surfaceReady && focused )
		{
			if ( surfaceWidth != screenWidth )
			{
				if ( fixedSizeApplied )
				{
					surfaceHolder.setFixedSize( screenWidth, screenHeight );
				}
			}
			else
			{
				resumeRendering();
			}
		}
	}

    @Override
    protected void onConfigurationChanged( Configuration config )
    {
    	Platform.setConfiguration( config );
    }

	/**
	 * Binds the new context to the calling thread through eglMakeCurrent, so it must be called
	 * from the thread that then calls renderFrame or swaps buffers.
	 */
	protected final void initGraphics()
	{
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics( metrics );
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		dpi = Math.round( metrics.xdpi );

    	scaleX = 1.0f;
    	scaleY = 1.0f;
    	// getWidth is the view's laid-out width and surfaceWidth is the buffer's, so scaleX maps
    	// touches into buffer pixels and dpi is scaled to match. A 2560 px view over a 1280 px
    	// buffer gives scaleX 0.5 and turns 300 dpi into 150.
    	if ( useFixedSizing )
    	{
    		int width = getWidth();
    		int height = getHeight();
    		scaleX = surfaceWidth / (float)width;
    		scaleY = surfaceHeight / (float)height;
    		screenWidth = surfaceWidth;
    		screenHeight = surfaceHeight;
    		dpi = Math.round( metrics.xdpi * surfaceWidth / width );
    	}

		egl = (EGL10)EGLContext.getEGL();
		eglDisplay = egl.eglGetDisplay( EGL10.EGL_DEFAULT_DISPLAY );
		egl.eglInitialize( eglDisplay, new int[ 2 ] );

		EGLConfig[] configs = getEGLConfigs();
		eglConfig = chooseConfig( configs );

		int[] contextAttrs = new int[] {
		    0x3098, 0x0001, // EGL_CONTEXT_CLIENT_VERSION, 1 (OpenGL ES 1.x)
			0x3038
		}; // EGL_NONE 0x3038
		if ( SDK.sdkVersion < 11 )
			contextAttrs = null;

		eglContext = egl.eglCreateContext( eglDisplay, eglConfig, EGL10.EGL_NO_CONTEXT, contextAttrs );
		// A failure to create the context or the window surface, or to make them current, falls
		// back to recreateContext with the first config.
		if ( eglContext == null || eglContext == EGL10.EGL_NO_CONTEXT )
		{
			recreateContext( configs, contextAttrs );
		}
		else
		{
			eglSurface = egl.eglCreateWindowSurface( eglDisplay, eglConfig, surfaceHolder, null );
			if ( eglSurface == null || eglSurface == EGL10.EGL_NO_SURFACE )
			{
				recreateContext( configs, contextAttrs );
			}
			else
			{
				if ( !egl.eglMakeCurrent( eglDisplay, eglSurface, eglSurface, eglContext ) )
					recreateContext( configs, contextAttrs );
				setViewport();
				eglContext.getGL();
			}
		}

		Platform.init();
		// A new pool of up to 16 simultaneous streams on the music stream.
		PoolSound.pool = new SoundPool( 16, AudioManager.STREAM_MUSIC, 0 );
		PoolSound.loader = new SoundPoolLoader();
		PoolSound.loader.setPool( PoolSound.pool );

		gameCallbacks.init();
		// The new context, display and sound pool are released by the next destroyGraphics.
		destroyed = false;
		// resumeGraphics returns early unless paused is true, so it is set first to force the
		// resume path.
		paused = true;
		// resume right away instead of waiting for the surface callbacks
		resumeGraphics();
	}

	/**
	 * Undoes pauseGraphics. It re-registers the accelerometer only if a pause unregistered it, and
	 * recreates and binds a window surface if the pause destroyed it. It then resumes sound,
	 * clears paused and asks the game to redraw. Calls while already running are ignored.
	 */
	protected final void resumeGraphics()
	{
		if ( !paused )
			return;

		if ( sensorResumePending )
		{
			sensorResumePending = false;
			if ( !sensorRegistered )
			{
				sensorRegistered = true;
				sensorManager.registerListener( this, accelerometer, SensorManager.SENSOR_DELAY_GAME );
			}
		}

		if ( eglSurface == null )
		{
			eglSurface = egl.eglCreateWindowSurface( eglDisplay, eglConfig, surfaceHolder, null );
			egl.eglMakeCurrent( eglDisplay, eglSurface, eglSurface, eglContext );
			setViewport();
		}

		if ( MediaSound.current != null )
			MediaSound.current.resume();
		PoolSound.pool.autoResume();
		paused = false;
		gameCallbacks.updateScreen();
	}

	/**
	 * Marks the canvas paused and tells the game first. Then it unregisters the sensor
	 * (remembering to re-register it), unbinds and destroys the window surface while keeping the
	 * context, and pauses sound. Because the context survives, resumeGraphics only needs a new
	 * surface.
	 */
	protected final void pauseGraphics()
	{
		if ( paused )
			return;

		paused = true;
		gameCallbacks.pause();

		if ( sensorRegistered )
		{
			sensorResumePending = true;

			if ( sensorRegistered )
			{
				sensorRegistered = false;
				sensorManager.unregisterListener( this );
			}
		}

		if ( eglSurface != null )
		{
			egl.eglMakeCurrent( eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT );
			egl.eglDestroySurface( eglDisplay, eglSurface );
			eglSurface = null;
		}

		if ( MediaSound.current != null )
			MediaSound.current.pause();
		PoolSound.pool.autoPause();
	}

	/**
	 * Runs once per initGraphics, which clears destroyed. Pausing first unbinds the surface and
	 * pauses sound. Resetting screenWidth to 0 makes updateLayout ignore the canvas and lets
	 * surfaceChanged start rendering again.
	 */
	protected final void destroyGraphics()
	{
		if ( destroyed )
			return;
		destroyed = true;
		pauseGraphics();

		// The context is unbound before it is destroyed, and the display is terminated last, after
		// the objects created on it.
		egl.eglMakeCurrent( eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT );
		egl.eglDestroyContext( eglDisplay, eglContext );
		if ( eglSurface != null )
			egl.eglDestroySurface( eglDisplay, eglSurface );
		egl.eglTerminate( eglDisplay );
		screenWidth = 0;
		eglSurface = null;
		eglContext = null;
		eglDisplay = null;

		if ( PoolSound.pool != null )
		{
			PoolSound.pool.release();
			PoolSound.pool = null;
		}
		MediaSound.stopCurrent();
	}

	/**
	 * Runs one frame paced to about 30 per second: queued tasks, input, game update and draw,
	 * buffer swap, then a sleep for what is left of 33 ms. A frame that took 10 ms gives 23 and
	 * sleeps 22 ms; a frame of 32 ms or more does not sleep.
	 */
	protected final void renderFrame()
	{
		long startTime = System.currentTimeMillis();
		Platform.runPendingTasks();
		flushInput();
		gameCallbacks.advanceFrame();
		gameCallbacks.drawScreen();
		egl.eglSwapBuffers( eglDisplay, eglSurface );

		int sleepTime = 33 - (int)(System.currentTimeMillis() - startTime);
		if ( sleepTime > 1 )
			SystemClock.sleep( sleepTime - 1 );
	}

	/**
	 * Only a context or surface that was actually created is destroyed before retrying.
	 */
	private void recreateContext( EGLConfig[] configs, int[] contextAttrs )
	{
		// fall back to the first config and rebuild context and surface
		if ( eglContext != null && eglContext != EGL10.EGL_NO_CONTEXT )
			egl.eglDestroyContext( eglDisplay, eglContext );
		if ( eglSurface != null && eglSurface != EGL10.EGL_NO_SURFACE )
			egl.eglDestroySurface( eglDisplay, eglSurface );

		eglConfig = configs[ 0 ];
		eglContext = egl.eglCreateContext( eglDisplay, eglConfig, EGL10.EGL_NO_CONTEXT, contextAttrs );
		eglSurface = egl.eglCreateWindowSurface( eglDisplay, eglConfig, surfaceHolder, null );
		egl.eglMakeCurrent( eglDisplay, eglSurface, eglSurface, eglContext );
	}

	/**
	 * Calls eglChooseConfig twice, first with no array to learn how many configs match, then to
	 * fill an array of that size. API 11 and later ask for ES-renderable configs; earlier levels
	 * request a depth size of 0. Throws when nothing matches.
	 */
	private EGLConfig[] getEGLConfigs()
	{
		int[] configAttrs = new int[] {
			EGL10.EGL_DEPTH_SIZE, 0,
			EGL10.EGL_NONE
		};

		if ( SDK.sdkVersion >= 11 )
		{
			configAttrs = new int[] {
				EGL10.EGL_RENDERABLE_TYPE, 1, // EGL_OPENGL_ES_BIT
				EGL10.EGL_NONE
			};
		}

		int[] configCount = new int[ 1 ];
		egl.eglChooseConfig( eglDisplay, configAttrs, null, 0, configCount );
		int count = configCount[ 0 ];
		if ( count <= 0 )
			throw new RuntimeException( "no EGL config found" );

		EGLConfig[] configs = new EGLConfig[ count ];
		egl.eglChooseConfig( eglDisplay, configAttrs, configs, count, configCount );
		return configs;
	}

	/**
	 * Below API 9 and on the listed device models it returns the first matching config. Otherwise
	 * it returns the first config that is not marked slow, can back a window surface and has 8 red
	 * bits, falling back to the first config.
	 */
	private EGLConfig chooseConfig( EGLConfig[] configs )
	{
		EGLConfig defaultConfig = configs[ 0 ];

		boolean canUse888Config = SDK.sdkVersion >= 9;
		if ( "X10i".equals( Build.MODEL ) )
			canUse888Config = false;
		if ( "R800x".equals( Build.MODEL ) )
			canUse888Config = false;
		if ( "Droid".equals( Build.MODEL ) )
			canUse888Config = false;
		if ( "Milestone".equals( Build.MODEL ) )
			canUse888Config = false;
		if ( "MB525".equals( Build.MODEL ) ||
			"ME525".equals( Build.MODEL ) )
		{
			canUse888Config = false;
		}
		boolean preferMobileClient = !"NOOKcolor".equals( Build.MODEL );
		if ( "BNRV200".equals( Build.MODEL ) )
			preferMobileClient = false;
		if ( !canUse888Config || !preferMobileClient )
			return defaultConfig;

		int[] value = new int[ 1 ];
		for ( int i = 0; i < configs.length; i++ )
		{
			EGLConfig config = configs[ i ];
			// skip slow configs and those that can't render to a window
			if ( getConfigAttrib( value, config, EGL10.EGL_CONFIG_CAVEAT, EGL10.EGL_NONE ) == EGL10.EGL_SLOW_CONFIG )
				continue;
			if ( ( getConfigAttrib( value, config, EGL10.EGL_SURFACE_TYPE, 0 ) & EGL10.EGL_WINDOW_BIT ) == 0 )
				continue;
			if ( getConfigAttrib( value, config, EGL10.EGL_RED_SIZE, 0 ) == 8 )
				return config;
		}
		return defaultConfig;
	}

	/**
	 * value is a reused one-element out array. defaultValue is returned when the query fails, so a
	 * failed caveat query counts as not slow and a failed surface-type query as no window support.
	 */
	private static int getConfigAttrib( int[] value, EGLConfig config, int attrib, int defaultValue )
	{
		if ( egl.eglGetConfigAttrib( eglDisplay, config, attrib, value ) )
			return value[ 0 ];
		return defaultValue;
	}
    /**
     * Covers the whole buffer, so screenWidth and screenHeight must already hold the buffer size
     * from initGraphics.
     */
    private static void setViewport()
    {
        GLES11.glViewport( 0, 0, screenWidth, screenHeight );
    }

	/**
	 * ACTION_MULTIPLE carries a string of characters that goes straight into the character queue;
	 * down and up go to onKeyDown and onKeyUp. Any other action is consumed without effect.
	 */
	@Override
	public boolean dispatchKeyEvent( KeyEvent event )
	{
		int action = event.getAction();
		switch ( action )
		{
		case KeyEvent.ACTION_MULTIPLE:
			String chars = event.getCharacters();
			if ( chars != null )
			{
				int count = Math.min( chars.length(), 64 ); // defend against buffer overflow
				for ( int i = 0; i < count; i++ )
				{
					charQueue[ charWriteIndex ] = chars.charAt( i );
					// The mask wraps the index at 64, making charQueue a ring that flushInput
					// reads from charReadIndex up to here.
					charWriteIndex = ( charWriteIndex + 1 ) & 0x3f;
				}
			}
			pendingEventCount++;
			break;

		case KeyEvent.ACTION_DOWN:
			return onKeyDown( event.getKeyCode(), event );

		case KeyEvent.ACTION_UP:
			return onKeyUp( event.getKeyCode(), event );
		}
		return true;
	}

	/**
	 * A press may queue both a typed character and a mapped key code. Returns false only for a
	 * first press of an unmapped key, leaving it to the system; repeats are always consumed.
	 */
	@Override
	public boolean onKeyDown( int androidKeyCode, KeyEvent event )
	{
		boolean consume = true;

		int c = event.getUnicodeChar(); // respects the keyboard layout
		if ( c != 0 )
		{
			charQueue[ charWriteIndex ] = (char)c;
			charWriteIndex = ( charWriteIndex + 1 ) & 0x3f;
			pendingEventCount++;
		}

		// key repeats are only delivered as characters
		if ( event.getRepeatCount() <= 0 )
		{
			int keyCode = mapKeyCode( androidKeyCode, event );
			if ( keyCode != -1 )
			{
				keyQueue[ keyWriteIndex ] = keyCode;
				keyWriteIndex = ( keyWriteIndex + 1 ) & 0xf;
				pendingEventCount++;
			}
			else
				consume = false;
		}
		return consume;
	}

	@Override
	public boolean onKeyUp( int androidKeyCode, KeyEvent event )
	{
		boolean consume = true;
		int keyCode = mapKeyCode( androidKeyCode, event );
		if ( keyCode != -1 )
		{
			// The sign bit makes the entry negative, which flushInput routes to keyUp after
			// masking it off: BACK released is queued as 0x80000002 and delivered as keyUp(2).
			keyQueue[ keyWriteIndex ] = keyCode | 0x80000000; // mark as KeyUp event
			keyWriteIndex = ( keyWriteIndex + 1 ) & 0xf;
			pendingEventCount++;
		}
		else
			consume = false;
		return consume;
	}

	/**
	 * Maps Android key codes to the game's codes. Menu, back, d-pad and select get small numbers.
	 * Text keys get 0x10000 plus the character's ASCII code, with 0x40000 added for ctrl and
	 * 0x20000 for shift. Anything else returns -1. For example, KEYCODE_C with shift held gives
	 * 0x10043 | 0x20000 = 0x30043.
	 */
	private static int mapKeyCode( int androidKeyCode, KeyEvent event )
	{
		switch ( androidKeyCode )
		{
		case KeyEvent.KEYCODE_MENU:
			return 1;
		case KeyEvent.KEYCODE_BACK:
			return 2;
		case KeyEvent.KEYCODE_DPAD_UP:
			return 3;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			return 4;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			return 5;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			return 6;
		case KeyEvent.KEYCODE_ENTER:
		case KeyEvent.KEYCODE_DPAD_CENTER:
			return 7;
		case KeyEvent.KEYCODE_DEL:
			return 0x10008;
		case KeyEvent.KEYCODE_FORWARD_DEL:
			return 0x1007f;
		default:
		{
			// modifier flags: 0x40000 ctrl, 0x20000 shift
			int metaState = event.getMetaState();
			int keyCode = ( ( metaState & KeyEvent.META_CTRL_MASK ) != 0 ) ? 0x40000 : 0;
			keyCode |= ( ( metaState & KeyEvent.META_SHIFT_MASK ) != 0 ) ? 0x20000 : 0;
			if ( androidKeyCode == KeyEvent.KEYCODE_SPACE )
				return 0x10020 | keyCode;
			else if ( androidKeyCode == KeyEvent.KEYCODE_CLEAR )
				return keyCode | 0x1007f;
			else if ( androidKeyCode == KeyEvent.KEYCODE_DEL )
				return keyCode | 0x10008;
			else if ( androidKeyCode >= KeyEvent.KEYCODE_A && androidKeyCode <= KeyEvent.KEYCODE_Z )
				return 0x10041 + ( androidKeyCode - KeyEvent.KEYCODE_A ) | keyCode;
			else if ( androidKeyCode >= KeyEvent.KEYCODE_0 && androidKeyCode <= KeyEvent.KEYCODE_9 )
				return 0x10030 + ( androidKeyCode - KeyEvent.KEYCODE_0 ) | keyCode;
			else
				return -1; // unsupported
		}
		}
	}

	/**
	 * Keeps the last position of each pointer by pointer id, scaled to buffer pixels and rounded,
	 * plus a bit mask of the pointers that are down; the game sees them at the next flushInput. A
	 * move rebuilds the mask from the pointers present, while other actions update only the
	 * pointer they name.
	 */
	@Override
	public boolean dispatchTouchEvent( MotionEvent event )
	{
		int action = event.getAction();
		int actionMasked = action & MotionEvent.ACTION_MASK;
		if ( actionMasked == MotionEvent.ACTION_MOVE )
		{
			int pointerCount = event.getPointerCount();
			int newMask = 0;
			for ( int i = 0; i < pointerCount; i++ )
			{
				int x = (int)(scaleX * event.getX( i ) + 0.5f);
				int y = (int)(scaleY * event.getY( i ) + 0.5f);
				int pointerId = event.getPointerId( i );
				pointerXs[ pointerId ] = x;
				pointerYs[ pointerId ] = y;
				newMask |= 1 << pointerId;
			}
			pointerMask = newMask;
		}
		else
		{
			// The pointer index of a POINTER_DOWN or POINTER_UP is packed into the action's upper
			// bits; for plain down, up and cancel it is 0.
			int index = ( action & MotionEvent.ACTION_POINTER_INDEX_MASK ) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
			int x = (int)(scaleX * event.getX( index ) + 0.5f);
			int y = (int)(scaleY * event.getY( index ) + 0.5f);
			int pointerId = event.getPointerId( index );
			pointerXs[ pointerId ] = x;
			pointerYs[ pointerId ] = y;
			// down and pointer down set the pointer's bit, up, pointer up and cancel clear it
			boolean pressed = ( ( actionMasked ^ ( actionMasked >> 2 ) ^ 1 ) & 1 ) != 0;
			// Worked through the formula above: DOWN 0 gives 0^0^1 = 1 and POINTER_DOWN 5 gives
			// 5^1^1 = 5, both odd, so pressed. UP 1, CANCEL 3 and POINTER_UP 6 give 0, 2 and 6,
			// all even.
			pointerMask = ( pointerMask & ~( 1 << pointerId ) ) | ( pressed ? ( 1 << pointerId ) : 0 );
		}
		pendingEventCount++;
		return true;
	}

	/**
	 * Press and release reuse the select key code 7 through the key queue; motion accumulates
	 * relative X and Y for flushInput.
	 */
	@Override
	public boolean dispatchTrackballEvent( MotionEvent event )
	{
		switch ( event.getAction() )
		{
		case MotionEvent.ACTION_DOWN:
			keyQueue[ keyWriteIndex ] = 7; // Trackball
			keyWriteIndex = ( keyWriteIndex + 1 ) & 0xf;
			break;

		case MotionEvent.ACTION_UP:
			keyQueue[ keyWriteIndex ] = 7 | 0x80000000; // Trackball, marked as KeyUp event
			keyWriteIndex = ( keyWriteIndex + 1 ) & 0xf;
			break;

		case MotionEvent.ACTION_MOVE:
			trackballX += event.getX();
			trackballY += event.getY();
			break;
		}
		pendingEventCount++;
		return true;
	}

	@Override
	public void onAccuracyChanged( Sensor sensor, int accuracy )
	{
	}

	@Override
	public void onSensorChanged( SensorEvent event )
	{
		sensorEventCount++;
		pendingEventCount++;
	}

	/**
	 * Delivers everything buffered since the last call, in order: pointers, keys, characters, then
	 * trackball motion. The counter is cleared before reading, so an event that arrives during the
	 * flush raises it again and is picked up next time.
	 */
	protected final void flushInput()
	{
		if ( pendingEventCount == 0 )
			return;
		pendingEventCount = 0;

		int mask = pointerMask;
		// Pointer updates are sent while any pointer is down and once more after the last one
		// lifts (new mask 0), then they stop.
		if ( ( lastPointerMask | mask ) != 0 )
		{
			gameCallbacks.updatePointers( lastPointerMask, mask, pointerXs, pointerYs );
			lastPointerMask = mask;
		}

		// The write index is read once, so entries written during the loop wait for the next
		// flush.
		int writeIndex = keyWriteIndex;
		int readIndex = keyReadIndex;
		if ( readIndex != writeIndex )
		{
			while ( readIndex != writeIndex )
			{
				int keyCode = keyQueue[ readIndex++ ];
				readIndex &= 0xf;

				// Entries with the sign bit set are negative and are releases.
				if ( keyCode > 0 )
					gameCallbacks.keyDown( keyCode );
				else
					gameCallbacks.keyUp( keyCode & 0x7fffffff );
			}
			keyReadIndex = readIndex;
		}

		writeIndex = charWriteIndex;
		readIndex = charReadIndex;
		if ( readIndex != writeIndex )
		{
			while ( readIndex != writeIndex )
			{
				gameCallbacks.charTyped( charQueue[ readIndex++ ] );
				readIndex &= 0x3f;
			}
			charReadIndex = readIndex;
		}

		float x = trackballX;
		float y = trackballY;
		float dx = x - lastTrackballX;
		float dy = y - lastTrackballY;
		if ( dx != 0.0f || dy != 0.0f )
		{
			lastTrackballX = x;
			lastTrackballY = y;
			// Motion is passed as 16.16 fixed point: a delta of 0.5 becomes 32768.
			gameCallbacks.trackball( (int)( 65536 * dx ), (int)( 65536 * dy ) );
		}
	}

	/**
	 * These four are called from the surface and focus callbacks; each subclass decides which
	 * thread does the work.
	 */
	protected abstract void startRendering();

	protected abstract void terminateRendering();

	protected abstract void pauseRendering();

	protected abstract void resumeRendering();

	// <internal> {
	static int screenWidth;
	/**
	 * screenWidth and screenHeight hold the drawing buffer size. screenWidth stays 0 until
	 * initGraphics and is reset by destroyGraphics, and other methods treat 0 as not started.
	 */
	static int screenHeight;

	static int dpi;

	/**
	 * Written from the UI side and read by render loops, which may run on another thread.
	 */
	static volatile boolean exitRequested;

	protected GameScreen gameCallbacks;

	static EGL10 egl;
	static EGLDisplay eglDisplay;
	static EGLSurface eglSurface;

	private final int[] pointerXs = new int[ 16 ];
	private final int[] pointerYs = new int[ 16 ];
	private int lastPointerMask;
	/**
	 * Factors from view coordinates to buffer pixels; 1 unless fixed sizing is on.
	 */
	private float scaleX;
	private float scaleY;

	/**
	 * Ring of 16 key entries, written by the input handlers and drained by flushInput.
	 */
	private final int[] keyQueue = new int[ 16 ];
	private volatile int keyWriteIndex;
	private int keyReadIndex;

	private final char[] charQueue = new char[ 64 ];
	private volatile int charWriteIndex;
	private int charReadIndex;

	private float trackballX;
	private float trackballY;
	private float lastTrackballX;
	private float lastTrackballY;

	private int sensorEventCount;

	private static volatile boolean paused;
	private static volatile boolean destroyed;
	/**
	 * True between surfaceCreated and surfaceDestroyed.
	 */
	private static boolean surfaceReady;

	private static boolean fixedSizeApplied;
	private SurfaceHolder surfaceHolder;
	private int surfaceWidth;
	private int surfaceHeight;

	private Display display;
	private static boolean useFixedSizing;
	/**
	 * 0 means no limit; otherwise it is the exact pixel count surfaceChanged waits for before the
	 * first start.
	 */
	private static int bufferSizeLimit;

	private static EGLContext eglContext;
	private static EGLConfig eglConfig;

	private SensorManager sensorManager;
	private Sensor accelerometer;
	private boolean sensorResumePending;
	private boolean sensorRegistered;

	/**
	 * Raised by every input handler so flushInput can skip its work when nothing arrived.
	 */
	private volatile int pendingEventCount;
	private volatile int pointerMask;
	// </internal> }
}
