/*
 * Base screen handler whose lifecycle, draw and input hooks do nothing unless a subclass overrides
 * them. Releasing key 1 or 2 switches to the target screen or exits.
 */
package mojo;

public class InputHandler extends BaseNode
{

	public void onShow()
	{
	}

	public void onResume()
	{
	}

	public void onFocusGained()
	{
	}

	public void onFocusLost()
	{
	}

	public void onShown()
	{
	}

	public void onFrame()
	{
	}

	public void onDraw()
	{
	}

	public void onResize(int w, int h)
	{
	}

	public int mapKeyCode(int keyCode)
	{
		// When bit 0x10000 is set, a masked W, S, A, D or space becomes 3 to 7; for example,
		// 0x10057 masks to 87 and returns 3. Any other code comes back unchanged, flag included.
		if((keyCode & 0x10000) != 0)
		{
			switch(keyCode & 0xEFFFF)
			{
				case 87: // 'W'
					keyCode = 3;
					break;
				case 83: // 'S'
					keyCode = 4;
					break;
				case 65: // 'A'
					keyCode = 5;
					break;
				case 68: // 'D'
					keyCode = 6;
					break;
				case 32: // ' '
					keyCode = 7;
					break;
			}
		}
		return keyCode;
	}

	public void onKeyDown(int keycode)
	{
	}

	public void onKeyUp(int key)
	{
		// With a target, keys 1 and 2 both forward. Without one, only key 2 does, and that
		// asks the game to exit.
		if((key == 2) || (key == 1))
			if(target == null)
			{
				if(key == 2)
					forwardToTarget();
			} else
			{
				forwardToTarget();
			}
	}

	public void onCharTyped(char nativeChar)
	{
	}

	public void onPointerDown(int px, int py)
	{
	}

	public void onPointerDrag(int px, int py)
	{
	}

	public void onPointerUp(int px, int py)
	{
	}

	/**
	 * A null target asks the platform to exit; otherwise the game screen switches to target.
	 */
	protected void forwardToTarget()
	{
		if(target == null)
		{
			Platform.requestExit();
			return;
		}
		GameScreen.instance.changeScreen(target);
	}

	public InputHandler()
	{
	}

	public InputHandler target;
	int state = -1;
}
