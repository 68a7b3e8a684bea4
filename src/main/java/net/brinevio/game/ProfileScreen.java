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
		super.onShow();
		restoreMenu();
		SocialSession.instance.addListener(this);
		refresh();
	}
	
	@Override
	public final void onFocusLost() {
		SocialSession.instance.removeListener(this);
		super.onFocusLost();
	}

	private void refresh() {
		SocialSession session=SocialSession.instance;
		if (!session.isReady()) {
			if (!Platform.isNetworkConnected()) {
				showMessage("Connection Failed", false);
			} else {
				showMessage("Connecting...", true);
				session.onShow();
			}
		} else if (pendingName!=null) {
			showMessage("Updating Profile...", true);
			SocialSession.instance.setTitle(pendingName);
			pendingName=null;
		} else if (pendingCode!=null) {
			showMessage("Redeeming...", true);
			SocialSession.instance.redeemCode(pendingCode);
			pendingCode=null;
		} else {
			usernameField.setText(SocialSession.instance.getUserName());
			locationField.setText(SocialSession.instance.getUserLocation());
		}
	}
	
	@Override
	public final void onEvent(int action, Object target, Object extra) {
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
					usernameField.setText(SocialSession.instance.getUserName());
					showMessage("This username is not available", false);
					break;
				case 12:
					usernameField.setText(SocialSession.instance.getUserName());
					restoreMenu();
					break;
			}
		} else if (target instanceof ObjectMap) {
			switch (((ObjectMap)target).size()) {
				case 1:
					if (action==1) {
						usernameField.setTitle(Platform.toStringSafe(extra));
					} else if (!Platform.equalsSafe(SocialSession.instance.getUserName(), extra)){
						pendingName=(String)extra;
						if (GameScreen.instance.getCurrentScreen() == this)
							refresh();
					}
					break;
				case 3:
					if (action==1) {
						redeemField.setTitle("");
					} else {
						pendingCode=(String)extra;
						if (GameScreen.instance.getCurrentScreen() == this)
							refresh();
					}
					break;
			}
		} else if (target instanceof Widget) {
			int id=((Widget)target).getActionId();
			switch ((id&0xFF)) {
				case 1:
					forwardToTarget();
					break;
			}
		}
	}

	@Override
	protected final void buildExtras(ChartComponent root) {
		addBackButton(root, 1);
	}

	@Override
	protected final void buildMenu(ChartComponent root) {
		addPanel(root, 20, scaled(5), 120);
		usernameField=new TextInputScreen();
		usernameField.setId(1);
		usernameField.setEditable(true);
		usernameField.setLabel("Username");
		usernameField.setText("-");
		usernameField.setMaxLength(20);
		usernameField.setListener(this);
		locationField=new TextInputScreen();
		locationField.setId(2);
		locationField.setEditable(false);
		locationField.setLabel("Location");
		locationField.setText("-");
		locationField.setMaxLength(20);
		locationField.setListener(this);
		ScrollPanel list=new ScrollPanel();
		list.setLayout(new BoxLayout(8,2));
		root.addChild(list);
		Border heading=new Border();
		heading.padY=3;
		heading.padX=1;
		heading.height=8;
		RadiantBootstrap.addLabel(list, "PROFILE", ResourceIndex.lookup(2), -1, heading);
		usernameField.addTo(this, list);
		addDivider(list);
		locationField.addTo(this, list);
		pushItem(usernameField.getWidget());
		// the promocode field is only offered where redeeming is available
		if (Platform.getPromoService() != null) {
			addDivider(list);
			redeemField=new TextInputScreen();
			redeemField.setId(3);
			redeemField.setEditable(true);
			redeemField.setLabel("Redeem Promocode");
			redeemField.setText("Enter the code");
			redeemField.setMaxLength(12);
			redeemField.setListener(this);
			redeemField.addTo(this, list);
			pushItem(redeemField.getWidget());
		}
	}

	private static Spacer addDivider(ChartComponent parent) {
		Spacer spacer=new Spacer();
		spacer.setColor(0x80808080);
		parent.addChild(spacer);
		return spacer;
	}
}
