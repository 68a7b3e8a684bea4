/*
 * Presents a purchase offer whose text lines come from read, and buys the product named "trial"
 * through the platform billing task. onShow makes this screen the billing listener and starts
 * billing if it is not yet available. Action 1 stores the product alias in pendingSku and queues
 * this screen; run then passes that alias to billing. Billing results come back to onEvent with
 * action 5, and a message is shown only while pendingSku is set, which onFocusLost clears. Action
 * 2 forwards to the target screen instead.
 */
package net.brinevio.game;

import mojo.ByteReader;
import mojo.Platform;
import mojo.ResourceIndex;
import mojo.TextLayout2;

public final class PurchaseScreen extends RadiantBootstrap
{
	private String[] options;
	private String pendingSku;

	@Override
	public final void read(ByteReader input)
	{
		// Entry 0 becomes the heading and the later entries become the offer lines, so buildMenu
		// needs at least one entry.
		this.options = input.readAsciiArray();
	}

	@Override
	protected final void buildMenu(ChartComponent parent)
	{
		this.addPanel(parent, 20, this.scaled(5), 96);
		Button2 button = new Button2();
		// The whole offer panel uses action id 1, which onEvent handles as the purchase request,
		// just like the YEP choice.
		button.setActionId(1);
		button.setLayoutData(Border.START);
		button.setListener(this);
		parent.addChild(button);
		button.setLayout(new BoxLayout(28, 2));
		Border b0 = RadiantBootstrap.cachedStyle(0, 3);
		Border b1 = RadiantBootstrap.cachedStyle(1, 3);
		TextLayout2 smallText = ResourceIndex.lookup(4);
		TextLayout2 largeText = ResourceIndex.lookup(3);
		RadiantBootstrap.addLabel(button, this.options[0], largeText, -44544, b0);
		for (int i = 1; i < this.options.length; ++i)
		{
			String title = this.options[i];
			// Blank entries are skipped so they leave no empty rows in the panel.
			if (!JsonUtils.isBlank(title))
			{
				this.addSelectableLabel(button, title, smallText, -1, b1);
			}
		}
	}

	@Override
	protected final void buildExtras(ChartComponent parent)
	{
		this.addButton(parent, 2, "NO", null, -858993460);
		this.addChoice(parent, 1, "YEP!", null, -1);
	}

	@Override
	public final void onEvent(int action, Object source, Object data)
	{
		if (source == this.dialog)
		{
			this.restoreMenu();
		}
		else if (source instanceof AsyncTask)
		{
			switch (action)
			{
				case 5:
					Resource[] array = (Resource[]) data;
					Resource resource;
					// Only a result for the resource keyed "trial" produces a message; results for
					// other keys are ignored.
					if ((resource = Resource.findByKey(array, "trial")) != null)
					{
						boolean success = resource.isOk();
						// A null pendingSku means no purchase was started from this screen since
						// it last lost focus, so the result is not reported.
						if (this.pendingSku != null)
						{
							if (success)
							{
								this.showMessage("Thank you for your support!", false);
							}
							else
							{
								this.showMessage("Purchase Failed", false);
							}
						}
					}
					break;
			}
		}
		else if (source instanceof Widget)
		{
			int actionId = ((Widget) source).getActionId();
			// Only the low 8 bits of the id select the action.
			switch (actionId = actionId & 0xff)
			{
				case 1:
					LocaleEntry product = LocaleTable.instance.findByName("trial");
					AsyncTask billing = Platform.getBilling();
					if (product != null && billing != null)
					{
						this.showMessage("Requesting Purchase...", true);
						this.pendingSku = product.alias;
						// run executes later from the platform queue and hands pendingSku to
						// billing.
						Platform.queueTask(this);
					}
					else
					{
						this.showMessage("Service Unavailable", false);
					}
					break;
				case 2:
					super.forwardToTarget();
					break;
			}
		}
	}

	@Override
	public final void onShow()
	{
		super.onShow();
		this.refreshProducts();
	}

	@Override
	public final void onFocusLost()
	{
		// Clearing the pending SKU stops billing results that arrive after leaving the screen from
		// showing messages.
		this.pendingSku = (null);
		AnalyticsTracker.instance.trackPage("/goal/trial");
		super.onFocusLost();
	}

	/**
	 * Listens to billing, and connects it when it does not yet report itself available.
	 */
	private void refreshProducts()
	{
		AsyncTask billing = Platform.getBilling();
		if (billing != null)
		{
			// Registering as listener routes billing results into onEvent, where action 5 is
			// handled.
			billing.setListener(this);
			if (!billing.isAvailable())
			{
				billing.start();
			}
		}
	}

	@Override
	public final void run()
	{
		Platform.getBilling().process(this.pendingSku);
	}
}
