/*
 * Holds static menu data shared by the screens built on it, and passes screen changes to the
 * single GameScreen instance.
 */
package net.brinevio.game;

import mojo.GameScreen;
import mojo.InputHandler;

public class RadiantBootstrap extends AbstractGameScreen
{
	public static String versionTag = "Radiant Defense 2.1.3-468 ";
	static int[] zeroSlots = new int[] {0};
	static String[] menuTitles = new String[] {"HALL OF FAME"};
	static int pageIndex = 0;
	static int pageCount = 3;

	public static void setScreen(InputHandler screen)
	{
		GameScreen.instance.setScreen(screen);
	}
}
