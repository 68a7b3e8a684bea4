/*
 * Puts the given View's system UI into low-profile mode through setSystemUiVisibility.
 */
package mojo;

import android.view.View;

public class SDK14 extends SDK11
{
	@Override
	public final void setLowProfile(View view)
	{
		view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
	}
}
