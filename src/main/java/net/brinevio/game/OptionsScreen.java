/*
 * Builds the options menu: a music row and a sound row, each a slider between two buttons, plus a
 * restore-purchases row that appears only when the billing task exists and is available. onEvent
 * handles three kinds of sender: the billing task's completion events, the confirmation dialog's
 * answer, and widgets, which are routed by action id to set volumes, jump sliders to an end,
 * toggle flags or open other screens. Platform volumes are 0–100 and slider steps 0–10, converted
 * by a factor of ten each way. Leaving through forwardToTarget applies sound settings first.
 */
package net.brinevio.game;

import mojo.BaseNode;
import mojo.GameScreen;
import mojo.Platform;
import mojo.QuadSprite;
import mojo.ResourceIndex;
import mojo.TextLayout2;

public final class OptionsScreen extends AbstractGameScreen {
	/**
	 * Eagerly created single instance shared by callers.
	 */
	static OptionsScreen instance = new OptionsScreen();

	private Slider musicSlider;
	private Slider soundSlider;
	private ConfirmDialog2 confirmDialog;
	
	protected final void initScene() {
		// The dialog's text comes from the string table stored as prototype 245, and the dialog
		// exists before super.initScene runs.
		StringTable prompt = (StringTable) BaseNode.getPrototype(245);

		confirmDialog = new ConfirmDialog2(3, prompt.strings);
		confirmDialog.setListener(this);
		
		super.initScene();
	}

	public final void onShow() {
		// super.onShow focuses the first slider.
		super.onShow();
	}

	public final void forwardToTarget() {
		GameMain.game.applySoundSettings();
		super.forwardToTarget();
	}

	protected final void buildMenu(ChartComponent sp) {
		addPanel(sp, 16, 0, 0);

		sp.setLayout(new BoxLayout(12, 2));

		// Channel 0 is music and 1 is sound; dividing by ten fits the slider's 0..10 range, e.g.
		// volume 75 shows as step 7.
		int initialMusicVolume = Platform.getVolume(0);
		int initialSoundVolume = Platform.getVolume(1);
		
		TextLayout2 contentFont = ResourceIndex.lookup(5);
		QuadSprite fullBar = GraphicsUtil.getFrame(45);
		QuadSprite emptyBar = GraphicsUtil.getFrame(44);
		
		GraphicsUtil.getFrame(43);
		GraphicsUtil.getFrame(42);
		GraphicsUtil.getFrame(40);

		QuadSprite hideFrame = GraphicsUtil.getFrame(41);

		BoxLayout rowLayout = new BoxLayout(0, 2);

		Border rowBorder = new Border();
		rowBorder.paddingLeft = 8;
		rowBorder.paddingRight = 8;
		rowBorder.alignX = 5;

		Border captionBorder = new Border();
		captionBorder.paddingLeft = 0;
		captionBorder.paddingRight = 0;

		Palette restoreLayout = new Palette(16, 1);

		Border restoreBorder = new Border();
		restoreBorder.setWidth(90, 1);
		restoreBorder.paddingLeft = 8;
		restoreBorder.paddingRight = 8;
		
		Border restoreCaptionBorder = new Border();
		restoreCaptionBorder.alignX = 2;

		Border toggleBorder = new Border();
		toggleBorder.alignX = 1;

		ChartComponent row = addFilledPanel(sp, rowLayout, rowBorder);
		addCaption(row, captionBorder, "MUSIC", contentFont, -1);
		
		// Music uses slider action 4 and end-button actions 7 (set to 10) and 8 (set to 0), which
		// onEvent maps to channel 0.
		musicSlider = addSlider(row, 4, 16, initialMusicVolume/10,
					emptyBar, fullBar,
					7, 8);
		pushItem(musicSlider);

		row = addFilledPanel(sp, rowLayout, rowBorder);
		addCaption(row, captionBorder, "SOUNDS", contentFont, -1);
		
		// Sound uses slider action 3 and end buttons 5 and 6, mapped to channel 1.
		soundSlider = addSlider(row, 3, 16, initialSoundVolume/10,
				emptyBar, fullBar,
				5, 6);
		pushItem(soundSlider);

		AsyncTask billing = Platform.getBilling();
		// The restore row is built only when billing is present and available at the time the menu
		// is built.
		if (billing != null && billing.isAvailable()) {
			ChartComponent restoreRow = addFilledPanel(sp, restoreLayout, restoreBorder);
			addCaption(restoreRow, restoreCaptionBorder, "RESTORE PURCHASES", contentFont, -1);

			ToggleButton toggle = new ToggleButton();
			// Action 12 makes onEvent start the purchase restore.
			toggle.setActionId(12);
			toggle.setChecked(true);
			toggle.setImages(hideFrame, hideFrame);
			toggle.setListener(this);
			toggle.setLayoutData(toggleBorder);
			restoreRow.addChild(toggle);

			this.pushItem(restoreRow);

			// the row forwards its events to its focusable children
			int num = restoreRow.getChildCount();
			for (int i = 0; i < num; i++) {
				Widget child = restoreRow.getChild(i);
				if (!child.isFocusable()) {
					continue;
				}
				restoreRow.setListener(child);
			}
		}
	}
	
	/**
	 * Creates a slider with ten steps and wraps it in a group ordered min button, slider, max
	 * button, which is appended to row. leftActionId goes to the max button and rightActionId to
	 * the min button. The slider is returned so the caller can push it as a focus item and later
	 * set its value.
	 */
	private Slider addSlider(ChartComponent row, int actionId, int gap, int sliderValue,
			QuadSprite minIcon, QuadSprite maxIcon, int leftActionId, int rightActionId) {
		QuadSprite maxFrame = GraphicsUtil.getFrame(47);
		QuadSprite minFrame = GraphicsUtil.getFrame(46);
		
		Slider slider = new Slider();
		slider.setActionId(actionId);
		slider.setPadding(16, 0);

		slider.resetRange(10);
		slider.setValue(sliderValue);

		slider.setSprites(minIcon, maxIcon);
		slider.setListener(this);

		ChartComponent group = new ChartComponent();
		group.setLayout(new BoxLayout(16, 1));
		ButtonBar maxButton = new ButtonBar();
		maxButton.setActionId(leftActionId);
		maxButton.setSprite(maxFrame);
		maxButton.setFocusable(true);
		maxButton.setListener(this);

		ButtonBar minButton = new ButtonBar();
		minButton.setActionId(rightActionId);
		minButton.setSprite(minFrame);
		minButton.setFocusable(true);
		minButton.setListener(this);
		group.addChild(minButton);
		group.addChild(slider);
		group.addChild(maxButton);
		row.addChild(group);

		return slider;
	}

	public final void onEvent(int eventType, Object sender, Object arg) {
		// Billing events 3 and 4 both detach this listener and restore the menu, and 4 also clears
		// flag 16; other event types leave the listener attached.
		if (sender instanceof AsyncTask) {
			AsyncTask billing = Platform.getBilling();
			switch (eventType) {
			case 3:
				billing.removeListener(this);
				restoreMenu();
				break;
			case 4:
				GameMain.setFlag(16, false); 
				billing.removeListener(this);
				restoreMenu();
				break;
			}
			return;
		} else if (sender == confirmDialog) {
			// Answer 0 returns to this screen; answer 1 sets flag 4 and goes to the main menu.
			switch (eventType) {
			case 0:
				GameMain.game.showScreen(this);
				break;
			case 1:
				GameMain.setFlag(4, true);
				GameMain.game.showScreen(MainMenuScreen.instance);
				break;
			}
			return;
		}

		// Every other sender is treated as a Widget, so a sender of another type makes this cast
		// throw.
		Widget widget = (Widget) sender;
		int action = widget.getActionId();
		switch (action) {
		case 1:
			forwardToTarget();
			break;
		
		case 2:
			GameScreen.instance.playClick();
			ProfileScreen profile = ProfileScreen.instance;
			GameScreen.instance.pushScreen(profile);
			break;

		case 3:
			// For slider actions the event type carries the new step, scaled by ten to a volume,
			// e.g. step 6 sets 60.
			Platform.setVolume(1, eventType * 10);
			break;
		case 4:
			Platform.setVolume(0, eventType * 10);
			break;
		// sounds
		case 5:
			soundSlider.setValue(10);
			break;
		case 6:
			soundSlider.setValue(0);
			break;

		// music
		case 7:
			musicSlider.setValue(10);
			break;
		case 8:
			musicSlider.setValue(0);
			break;
		case 9:
			// A nonzero event type turns the flag on, zero turns it off.
			GameMain.setFlag(1, eventType != 0);
			GameScreen.instance.playClick();
			break;
		case 10:
			GameMain.setFlag(2, eventType != 0);
			GameScreen.instance.playClick();
			break;
		case 11:
			GameScreen.instance.playClick();
			GameMain.game.showDialog(confirmDialog);
			break;
		case 12:
			GameScreen.instance.playClick();

			AsyncTask billing = Platform.getBilling();
			// Billing is checked again because it may have become unavailable since the row was
			// built; in that case the screen just forwards.
			if (billing == null || !billing.isAvailable()) {
				forwardToTarget();
				break;
			}

			// The listener added here is removed again when billing reports event 3 or 4.
			showMessage("Restoring Purchases...", true);
			billing.addListener(this);
			billing.cancel();
			break;
		}
	}
}
