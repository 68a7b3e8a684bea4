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
        // The listener is assigned before super.onCreate runs, so it is already set while the base
        // activity is created.
        Platform.listener = new GameMain();
        super.onCreate(savedInstanceState);
        cocospu();
    }
    
	public void cocospu()
	{
		String id2="YOUR_APP_ID";
        aml.AnzInt(this, id2);
	}
}
