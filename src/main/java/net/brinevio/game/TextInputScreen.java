/*
 * Shows a tappable panel with a title and the current text, and collects a new text value from the
 * player. Tapping dispatches event 1 with the current text. If the screen is active, it then opens
 * either an in-game ConfirmDialog or the platform text prompt, with the hint as the default. The
 * reply arrives through the marker as action 0 and is dispatched as event 2, unless it equals the
 * hint.
 */
package net.brinevio.game;

import mojo.GameScreen;
import mojo.Marker;
import mojo.Platform;
import mojo.ResourceIndex;
import mojo.TextLayout2;

public final class TextInputScreen extends BaseScreen
{
	private int maxLength;
	private String inputText;
	private String hint;
	private Marker marker;
	private ChartComponent root;
	private Label inputLabel;

	public final void setMaxLength(int limit)
	{
		this.maxLength = limit;
	}

	public final void setInputText(String text)
	{
		// The label is updated only when the text changes and the layout has been built; before
		// that, buildLayout picks up the stored text.
		if (!Platform.equalsSafe(text, this.inputText))
		{
			this.inputText = text;
			if (this.inputLabel != null)
			{
				this.inputLabel.setText(text);
				this.inputLabel.onBoundsChanged();
			}
		}
	}

	public final void setHint(String hintText)
	{
		this.hint = hintText;
	}

	public final Widget getRoot()
	{
		return this.root;
	}

	@Override
	protected final void buildLayout(ChartComponent parent)
	{
		TextLayout2 inputLayout = ResourceIndex.lookup(3);
		Border b1 = RadiantBootstrap.cachedStyle(1, 3);
		Border b2 = RadiantBootstrap.cachedStyle(5, 3);
		BoxLayout boxLayout = new BoxLayout(0, 2);
		Button2 panel = new Button2();
		panel.setLayout(boxLayout);
		panel.setLayoutData(b2);
		panel.enablePressOverlay(1073741824);
		panel.setListener(this);
		if (this.inputText == null)
		{
			// Makes sure the label is never created with null text.
			this.inputText = "";
		}
		RadiantBootstrap.addLabel(panel, this.title, inputLayout, -1, b1);
		this.inputLabel = RadiantBootstrap.addLabel(panel, this.inputText, inputLayout, -6254, b1);
		parent.addChild(panel);
		this.root = panel;
	}

	@Override
	public final void onEvent(int action, Object source, Object data)
	{
		if (source instanceof Button2)
		{
			this.dispatch(1, this.inputText);
			if (this.active)
			{
				GameScreen.instance.flushInput();
				String prompt = this.title;
				String defaultText = this.hint;
				Marker marker;
				// The platform flags decide whether an in-game dialog or the native prompt
				// collects the text.
				if (!(Platform.hasFlag(4) && Platform.hasFlag(8)) && (Platform.hasFlag(3) || Platform.hasFlag(9)))
				{
					ConfirmDialog confirm = new ConfirmDialog(prompt, null, defaultText, this.maxLength);
					// The dialog returns to this screen's owner when it closes.
					confirm.target = this.owner;
					RadiantBootstrap.setScreen(confirm);
					marker = confirm.getResult();
				}
				else
				{
					marker = Platform.showTextPrompt(prompt, null, defaultText, this.maxLength);
				}
				this.marker = marker;
				// Routes the reply back to onEvent through the marker branch.
				this.marker.setListener(this);
			}
		}
		else if (source == this.marker && action == 0)
		{
			String reply = (String) data;
			// A reply equal to the hint is treated as unchanged and is not dispatched.
			if (!Platform.equalsSafe(reply, this.hint))
			{
				this.dispatch(2, reply);
			}
		}
	}
}
