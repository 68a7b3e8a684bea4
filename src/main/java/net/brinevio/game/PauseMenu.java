package net.brinevio.game;

import mojo.BaseNode;
import mojo.GameScreen;
import mojo.ResourceIndex;
import mojo.TextLayout2;

/**
 * The in-game pause screen.
 */
public final class PauseMenu extends AbstractGameScreen
{
	/**
	 * The chart the menu is built into. onShow asks it to relayout after the last label changes.
	 */
	private ChartComponent owner;
	private ConfirmDialog2 quitDialog;
	private ConfirmDialog2 resetDialog;
	/**
	 * Holds the sixth button so onShow can change its text after the menu is built.
	 */
	private Button2 quitButton;
	private String label;
	
	/**
	 * Specifies the label of the last button.
	 *
	 * @param label the text label.
	 * @param resume ignored; the dialog of the last button is cleared.
	 */
	public final void setLabel(String label,ConfirmDialog2 resume)
	{
		// With quitDialog null, action 6 ends the frame directly without a confirmation dialog.
		this.label=label; quitDialog=null;
	}
	
	/* Screen overrides. */
	
	@Override
	public final void onShow()
	{
		if (label==null) label="QUIT";
		super.onShow();
		// create reset dialog
		// The reset dialog is created once and reused. Its listener stays registered for the menu's
		// lifetime.
		if (resetDialog==null)
		{
			StringTable table=(StringTable)BaseNode.getPrototype(245);
			resetDialog=new ConfirmDialog2(3,table.strings); resetDialog.addListener(this);
		}
		
		// update label and trigger resize
		((Label)(quitButton.getChild(0))).setText(label); owner.onBoundsChanged();
	}
	
	/* AbstractGameScreen implementation. */
	
	@Override
	protected final void buildMenu(ChartComponent c0)
	{
		this.owner=c0;
		// add components
		TextLayout2 font=ResourceIndex.lookup(1);
		addLabel(c0,this,1,"CONTINUE",font,-1);
		addLabel(c0,this,2,"RETRY WAVE",font,-1);
		addLabel(c0,this,3,"RESET MISSION",font,-1);
		addLabel(c0,this,4,"UPGRADES",font,-1);
		addLabel(c0,this,5,"OPTIONS",font,-1);
		// onShow replaces a null label with "QUIT" before the menu is built.
		quitButton=addLabel(c0,this,6,label,font,-1);
		
		addBars(c0);
	}
	
	/* ActionListener implementation. */
	
	@Override
	public final void onEvent(int eventId,Object source,Object extra)
	{
		MissionScreen mission=MissionScreen.instance;
		
		if (source==quitDialog)
		{
			// last button's dialog
			quitDialog.removeListener(this);
			switch (eventId)
			{
			case 0:
				// Event 0 goes back to this pause screen; event 1 confirms.
				GameMain.game.setScreen(this);
				break;
			case 1:
				mission.endFrame();
				break;
			}
		}
		else
		if (source==resetDialog)
		{
			// reset dialog
			switch (eventId)
			{
			case 0:
				GameMain.game.setScreen(this);
				break;
			case 1:
				// reset session
				mission.resetSession();
				GameMain.game.setScreen(mission);
				break;
			}
		}
		else
		{
			// play sound fx
			GameScreen.instance.playClick();
			// handle user input
			switch (((Widget)source).getActionId())
			{
			// These cases match the action ids 1 to 6 given to addLabel in buildMenu.
			case 1:
				GameMain.game.setScreen(mission);
				break;
			case 2:
				// The wave state is reloaded before the mission screen is shown again.
				mission.reloadState();
				GameMain.game.setScreen(mission);
				break;
			case 3:
				GameMain.game.pushScreen(resetDialog);
				break;
			case 4:
				HintDialog dialog=(HintDialog)BaseNode.getPrototype(235);
				GameMain.game.pushScreen(dialog);
				break;
			case 5:
				GameMain.game.pushScreen(OptionsScreen.instance);
				break;
			case 6:
				if (quitDialog!=null)
				{
					quitDialog.addListener(this);
					GameMain.game.pushScreen(quitDialog);
				}
				else mission.endFrame();
				break;
			}
		}
	}
}
