/*
 * Profile screen that shows the signed-in user's name and location and lets them change the name
 * or redeem a promocode. refresh is a small state machine. It logs in first, then submits at most
 * one pending name or code behind a modal message, and otherwise fills the fields from the
 * session. Session events arriving through onEvent close the message and call refresh again, so
 * queued edits go out one per round trip. Field edits only queue values, and they trigger refresh
 * only while this screen is current.
 */
package net.brinevio.game;

import mojo.GameScreen;
import mojo.Platform;
import mojo.ResourceIndex;

public final class ProfileScreen extends RadiantBootstrap {
	public static ProfileScreen instance=new ProfileScreen();
	
	private TextInputScreen usernameField, redeemField, locationField;
	private String pendingName;
	private String pendingCode;
	
	@Override
	public final void onShow() {
		// super.onShow builds the scene, which creates the input fields through buildMenu, before
		// refresh dereferences them; restoreMenu drops a dialog left over from a previous visit.
		super.onShow();
		restoreMenu();
		SocialSession.instance.addListener(this);
		refresh();
	}
	
	@Override
	public final void onFocusLost() {
		// Paired with addListener in onShow, so session events stop arriving while the screen is
		// hidden.
		SocialSession.instance.removeListener(this);
		super.onFocusLost();
	}

	private void refresh() {
		SocialSession session=SocialSession.instance;
		if (!session.isReady()) {
			// Offline gives a non-modal message, and dismissing it returns to base through
			// onEvent; online starts login behind a modal one.
			if (!Platform.isNetworkConnected()) {
				showMessage("Connection Failed", false);
			} else {
				showMessage("Connecting...", true);
				session.login();
			}
		} else if (pendingName!=null) {
			showMessage("Updating Profile...", true);
			SocialSession.instance.changeName(pendingName);
			// Cleared once sent, so the next refresh moves on to the code or to the field update.
			pendingName=null;
		} else if (pendingCode!=null) {
			showMessage("Redeeming...", true);
			SocialSession.instance.redeemCode(pendingCode);
			pendingCode=null;
		} else {
			usernameField.setInputText(SocialSession.instance.getUserName());
			locationField.setInputText(SocialSession.instance.getUserLocation());
		}
	}
	
	@Override
	public final void onEvent(int action, Object target, Object extra) {
		// Only non-modal dialogs report here; closing one while the session is still not ready
		// leaves the screen.
		if (target==dialog) {
			restoreMenu();
			if (!SocialSession.instance.isReady()) {
				backToBase();
			}
		} else if (target==SocialSession.instance) {
			switch (action) {
				case 1:
					showMessage("Connection Failed", false);
					break;
				case 2:
					// Closes the modal message and reruns refresh, which sends the next pending
					// value or fills the fields.
					restoreMenu();
					refresh();
					break;
				case 9:
					showMessage("Cannot Redeem Promocode", false);
					break;
				case 10:
					showMessage("Promocode Accepted\n" + extra, false);
					break;
				case 11:
					// The field is reset to the session's name because the rejected one is not
					// kept.
					usernameField.setInputText(SocialSession.instance.getUserName());
					showMessage("This username is not available", false);
					break;
				case 12:
					usernameField.setInputText(SocialSession.instance.getUserName());
					restoreMenu();
					break;
			}
		} else if (target instanceof TextInputScreen) {
			switch (((TextInputScreen)target).getMode()) {
				case 1:
					if (action==1) {
						usernameField.setHint(Platform.toStringSafe(extra));
					} else if (!Platform.equalsSafe(SocialSession.instance.getUserName(), extra)){
						pendingName=(String)extra;
						if (GameScreen.instance.getCurrentScreen() == this)
							refresh();
					}
					break;
				case 3:
					if (action==1) {
						redeemField.setHint("");
					} else {
						pendingCode=(String)extra;
						if (GameScreen.instance.getCurrentScreen() == this)
							refresh();
					}
					break;
			}
		} else if (target instanceof Widget) {
			int id=((Widget)target).getActionId();
			// Only the low byte of the action id selects the case, which matches the button with
			// action 1 added in buildExtras.
			switch ((id&0xFF)) {
				case 1:
					forwardToTarget();
					break;
			}
		}
	}

	@Override
	protected final void buildExtras(ChartComponent root) {
		addButton(root, 1);
	}

	@Override
	protected final void buildMenu(ChartComponent root) {
		addPanel(root, 20, scaled(5), 120);
		usernameField=new TextInputScreen();
		usernameField.setMode(1);
		usernameField.setActive(true);
		usernameField.setTitle("Username");
		usernameField.setInputText("-");
		usernameField.setMaxLength(20);
		usernameField.setListener(this);
		locationField=new TextInputScreen();
		locationField.setMode(2);
		locationField.setActive(false);
		locationField.setTitle("Location");
		locationField.setInputText("-");
		locationField.setMaxLength(20);
		locationField.setListener(this);
		ScrollPanel list=new ScrollPanel();
		list.setLayout(new BoxLayout(8,2));
		root.addChild(list);
		Border heading=new Border();
		heading.paddingTop=heading.paddingBottom=3;
		heading.paddingLeft=heading.paddingRight=1;
		heading.marginBottom=8;
		RadiantBootstrap.addLabel(list, "PROFILE", ResourceIndex.lookup(2), -1, heading);
		usernameField.bind(this, list);
		addDivider(list);
		locationField.bind(this, list);
		// Only the username root and, when present, the redeem root join the arrow-key cycle; the
		// location field is skipped.
		pushItem(usernameField.getRoot());
		// the promocode field is only offered where redeeming is available
		if (Platform.getPromoService() != null) {
			addDivider(list);
			redeemField=new TextInputScreen();
			redeemField.setMode(3);
			redeemField.setActive(true);
			redeemField.setTitle("Redeem Promocode");
			redeemField.setInputText("Enter the code");
			redeemField.setMaxLength(12);
			redeemField.setListener(this);
			redeemField.bind(this, list);
			pushItem(redeemField.getRoot());
		}
	}

	private static Spacer addDivider(ChartComponent parent) {
		Spacer spacer=new Spacer();
		spacer.setColor(0x80808080);
		parent.addChild(spacer);
		return spacer;
	}
}
