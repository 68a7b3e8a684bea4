/*
 * Starts the game on Android by installing a GameMain as the platform listener, then starting ads
 * once the base activity is created.
 */
package net.brinevio.game;

import android.os.Bundle;

import com.feiwotwo.coverscreen.aml;

import mojo.Platform;
import mojo.PlatformActivity;

public class MainActivity extends PlatformActivity
{
  
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // This is set before super.onCreate, so the listener is already in place when the base
        // start-up runs.
        Platform.listener = new GameMain();
        super.onCreate(savedInstanceState);
        startAds();
    }
    
	public void startAds()
	{
        aml.AnzInt(this, "YOUR_APP_ID");
	}
}
