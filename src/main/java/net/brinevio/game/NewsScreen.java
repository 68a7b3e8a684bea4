/*
 * Shows a scrolling list of news entries from SocialSession and loads each entry's picture before
 * it builds the list. checkForUpdate asks the session for news at most once a day, and the session
 * answers through onEvent. Action 8 delivers the entries, may put one extra entry in front and
 * sets state 2. While state is 2, loadRows asks the ResourceLoader for one picture at a time, and
 * each arrival queues run, which calls loadRows again for the next. When no picture is left it
 * sets state 3, marks the news read and builds one panel per entry, whose action id carries the
 * row index.
 */
package net.brinevio.game;

import mojo.BaseNode;
import mojo.GameScreen;
import mojo.Platform;
import mojo.QuadSprite;
import mojo.ResourceIndex;
import mojo.TextLayout2;

public final class NewsScreen extends RadiantBootstrap {
	public static NewsScreen instance=new NewsScreen();
	private ChartComponent menu;
	/**
	 * Entries from the last delivery, possibly with an extra entry in front; set only by onEvent
	 * action 8.
	 */
	private NewsItem[] rows;
	/**
	 * Time of the last refresh attempt in ms; checkForUpdate waits from the later of this and the
	 * session's last sync.
	 */
	private long lastRefresh;
	private BoxLayout rowPadding;
	private ResourceLoader loader;
	private TextLayout2 font;
	/**
	 * Index of the row whose picture is loading; loader results are stored into rows[cursor].
	 */
	private int cursor;
	private Border bannerStyle, dateStyle, defaultStyle, highlightStyle, captionStyle, accentStyle;
	/**
	 * 0 before any delivery, 2 while pictures load, 3 once the list is built.
	 */
	private int state;

	@Override
	protected final void initScene() {
		super.initScene();
		
		loader=ResourceLoader.getInstance();
		loader.addListener(this);

		font=ResourceIndex.lookup(4);
		accentStyle = cachedStyle(1, 3);
		highlightStyle = cachedStyle(1, 4);
		rowPadding=new BoxLayout(10,1);
		bannerStyle = new Border();
		bannerStyle.setPadding(5);
		bannerStyle.setWidth(100, 1);
		dateStyle= Border.create(1, 3);
		defaultStyle = accentStyle;
		captionStyle = Border.create(1, 3);
		captionStyle.marginTop=captionStyle.marginBottom=8;
	}
	
	@Override
	public final void onShow() {
		super.onShow();
		// In state 3 the list already exists and is reused. In state 0, loadRows does nothing and
		// the message stays up.
		if (state!=3) {
			if (!mojo.Platform.isNetworkConnected()) {
				showMessage("Connection Failed", false);
			} else {
				showMessage("Retrieving Data...", true);
				loadRows();
			}
		}
	}
	
	private void loadRows() {
		if (state==2) {
			NewsItem[] rows=this.rows;
			int count=rows.length;
			// The scan resumes at cursor, so rows already handled are not requested again, and
			// only one picture is requested at a time.
			for (int i=cursor; i<count; i++) {
				NewsItem row=rows[i];
				if (row.pictureUrl!=null && row.image==null) {
					cursor=i;
					loader.load(row.pictureUrl);
					return;
				}
			}
			cursor=count;
			state=3;

			restoreMenu();
			SocialSession.instance.markNewsRead();
			ChartComponent menu = this.menu;
			rows=this.rows;
			menu.clearChildren();
			ScrollPanel scroller = new ScrollPanel();
			scroller.setLayout(new BoxLayout(16,2));
			menu.addChild(scroller);
			long now = mojo.Platform.currentTimeMillis();
			for (int i = 0; i < rows.length; i++) {
				NewsItem row = rows[i];
				Button2 panel = new Button2();
				panel.setLayout(rowPadding);
				panel.setLayoutData(bannerStyle);
				scroller.addChild(panel);
				QuadSprite image = row.image;
				if (image != null) {
					ButtonBar avatar = new ButtonBar();
					avatar.setSprite(image);
					avatar.setLayoutData(dateStyle);
					panel.addChild(avatar);
					image.setFrame(-1);
				}
				ChartComponent caption = new ChartComponent();
				caption.setLayout(new BoxLayout(0,2));
				caption.setLayoutData(Border.create(5, 3));
				ChartComponent rating = new ChartComponent();
				rating.setLayoutData(defaultStyle);
				rating.setLayout(new BoxLayout(8,1));
				addLabel(rating, row.name, font, -44544, highlightStyle);
				if (row.link != null) {
					ButtonBar flag = new ButtonBar();
					flag.setSprite(GraphicsUtil.getFrame(37));
					flag.setFrame(-1);
					flag.setLayoutData(accentStyle);
					rating.addChild(flag);
				}
				caption.addChild(rating);
				// Each '|' in the message starts a new line.
				String region = row.message.replace('|', '\n');
				addSelectableLabel(caption, region, font, -1, captionStyle);
				// Age in whole seconds: a timestamp 90,000 ms old gives 90.
				String date = SocialSession.formatTimeAgo(null, (int)((now - row.timestamp) / 1000));
				addLabel(caption, date, font, -5264478, accentStyle);
				panel.addChild(caption);
				if (row.link != null) {
					// The low byte 2 marks a news link and the upper bits hold the row, so row 3
					// gets 770; onEvent splits it back.
					panel.setActionId((i<<8)|2);
					panel.setListener(this);
				}
				// Spacers go only between panels, never after the last one.
				if (i+1<rows.length) {
					Spacer spacer=new Spacer();
					spacer.setColor(0x80808080);
					scroller.addChild(spacer);
				}
			}
			menu.layout();
		}
	}
	
	@Override
	public final void onFocusLost() {
		super.onFocusLost();
	}
	
	@Override
	public final void onEvent(int action, Object target, Object extra) {
		if (target==dialog) {
			backToBase();
		} else if (target==loader) {
			switch (action) {
				case 1:
					showMessage("Connection Failed", false);
					break;
				case 2:
					// The picture belongs to the row loadRows requested last; the next request
					// runs through the queued task, not from here.
					rows[cursor].image=loader.get((String)extra);
					mojo.Platform.queueTask(this);
					break;
			}
		} else if (target==SocialSession.instance) {
			SocialSession session = SocialSession.instance;
			switch (action) {
				case 1:
				case 7:
					// Actions 1 and 7 end the exchange without news.
					session.removeListener(this);
					break;
				case 2:
					// Action 2 starts the same fetch that checkForUpdate issues when the session
					// is already ready.
					session.fetchNews();
					break;
				case 8:
					NewsItem[] items=(NewsItem[])extra;
					long time=Platform.getInstallTime();
					if (time>0) {
						long last=session.getLastSync();	
						// Install time plus 86,400,000 ms.
						long oneDayLater=time+ 24 * 60 * 60 * 1000;
						// The extra entry appears only when a day has passed since install and the
						// last sync came no later than that point. It is stamped with that point
						// and placed first.
						if (mojo.Platform.currentTimeMillis()>=oneDayLater && last<=oneDayLater) {
							LevelCarousel link=LevelCarousel.instance;
							NewsItem row=null;
							if (link!=null && link.selectedUrl!=null) {
								String[] strings=((StringTable) BaseNode.getPrototype(179)).strings;
								row=new NewsItem();
								row.link=link.selectedUrl;
								row.name=strings[0];
								row.message=strings[1];
								row.pictureUrl=GameScreen.getString(78);
							}

							if (row!=null) {
								row.timestamp=oneDayLater;
								NewsItem[] copy=new NewsItem[items.length+1];
								copy[0]=row;
								Platform.copyObjects(items, 0, copy, 1, items.length);
								items=copy;
							}
						}
					}
					// A list that is empty, or whose first entry is already loaded, is marked read
					// and shows nothing.
					if (items.length>0 && !items[0].loaded) {
						rows=items;
						state=2;
						sendEvent(1, items);
					} else {
						session.markNewsRead();
					}
					session.removeListener(this);
					break;
			}
		} else if (target instanceof Widget) {
			int id=((Widget)target).getActionId();
			switch ((id&0xFF)) {
				case 1:
					forwardToTarget();
					break;
				case 2:
					id>>=8;
					// The index is checked against rows before the link opens.
					boolean flag=rows!=null && id>=0 && id<rows.length;
					if (flag) {
						Platform.openUrl(rows[id].link);
					}
					break;
			}
		}
	}
	
	@Override
	public final void run() {
		loadRows();
	}
	
	@Override
	protected final void buildExtras(ChartComponent root) {
		addButton(root,1);
	}

	@Override
	protected final void buildMenu(ChartComponent root) {
		addPanel(root, 20, 10, 120);
		menu=root;
	}
	
	public final void checkForUpdate() {
		SocialSession session = SocialSession.instance;
		long allow = Math.max(lastRefresh, session.getLastSync());
		long now = Platform.currentTimeMillis();
		// Waits until 86,400 seconds have passed since the later of the last refresh and the last
		// sync; 23 hours after a sync it returns.
		if ((now - allow) / 1000 < 24 * 60 * 60 || !Platform.isNetworkConnected()) {
			return;
		}
		// lastRefresh is set before the request, so a failed request also waits a day.
		lastRefresh=now;
		// Removing first keeps repeated calls from registering the screen twice.
		session.removeListener(this);
		session.addListener(this);
		if (session.isReady()) {
			session.fetchNews();
		} else {
			session.login();
		}
	}
}
