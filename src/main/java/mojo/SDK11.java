/*
 * Makes setLowProfile dim the system bars with the low-profile flag.
 */
package mojo;

import android.view.View;

public class SDK11 extends SDK9
{
	@Override
	public void setLowProfile( View view )
	{
		view.setSystemUiVisibility( View.SYSTEM_UI_FLAG_LOW_PROFILE );
	}
}
