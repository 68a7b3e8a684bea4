/*
 * Picks a version-specific subclass by API level at start-up and stores it in instance. The
 * subclass is loaded by name through reflection, so a class that is missing or cannot be created
 * leaves instance null. The base class supplies defaults: the static hooks and setLowProfile do
 * nothing, createCanvas returns the threaded canvas, and startIntent launches a pending intent and
 * swallows any failure.
 */
package mojo;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;

public class SDK
{
	public static void selectImplementation()
	{
		// The canvas classes also read sdkVersion.
		sdkVersion = Build.VERSION.SDK_INT;
		if ( sdkVersion >= 16 )
		{
			instance = loadImplementation( "mojo.SDK16" );
		}
		else if ( sdkVersion >= 14 )
		{
			instance = loadImplementation( "mojo.SDK14" );
		}
		else if ( sdkVersion >= 11 )
		{
			instance = loadImplementation( "mojo.SDK11" );
		}
		else if ( sdkVersion >= 9 )
		{
			instance = loadImplementation( "mojo.SDK9" );
		}
		else
		{
			instance = new SDK();
		}
	}

	public static void onStart()
	{
		// Optional (no-op)
	}

	public static void onStop()
	{
		// Optional (no-op)
	}

	public static void onResume()
	{
		// Optional (no-op)
	}

	public void setLowProfile( View view )
	{
		// Optional (no-op)
	}

	public static void startIntent( PendingIntent pendingIntent )
	{
		Intent intent = new Intent();
		try
		{
			Platform.activity.startIntentSender(
				pendingIntent.getIntentSender(), intent, 0, 0, 0 );
		}
		catch ( Exception e ) {}
	}

	public PlatformCanvas createCanvas( Context context )
	{
		return new PlatformCanvasThread( context );
	}

	// <internal> {
	public static int sdkVersion;
	public static SDK instance;

	private static SDK loadImplementation( String className )
	{
		SDK result = null;
		try
		{
			Class<?> clazz = Class.forName( className );
			result = (SDK)clazz.newInstance();
		}
		catch ( Exception e )
		{
		}
		return result;
	}
	// </internal> }
}
