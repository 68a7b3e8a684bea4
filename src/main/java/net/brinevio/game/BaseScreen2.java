/*
 * Base for menu-style screens that send all input and drawing to a current Scene. onShow builds
 * that scene through createScene and the buildMenu and buildExtras hooks; if none results, it
 * falls back to one shared empty Scene. Pointer, key and draw calls are then forwarded to it.
 * showMessage swaps the scene for a reusable dialog that remembers the scene beneath, and
 * restoreMenu swaps it back. Keys can instead move a highlight through a menu set by setMenuHidden
 * or, failing that, cycle through widgets registered with pushItem.
 */
package net.brinevio.game;

import mojo.GameScreen;
import mojo.InputHandler;
import mojo.MeshRenderer;
import mojo.QuadSprite;
import mojo.Rect;
import mojo.ResourceIndex;
import mojo.TextLayout2;

public class BaseScreen2 extends InputHandler {
	/**
	 * Created lazily in onShow and shared by every screen that ends up without its own scene;
	 * setScene(null) also selects it.
	 */
	private static Scene sharedScene;
	/**
	 * Static, so it is recomputed on each onShow from platform flags 2 or 3 and applies to
	 * whichever screen is showing.
	 */
	public static boolean navigationEnabled;
	private String title;
	private ObjectList history;
	private ChartComponent menu;
	/**
	 * Frame count before which forwardToTarget is ignored while the dialog is shown; 0 means no
	 * hold.
	 */
	private int holdUntil;
	protected Scene currentScene;
	protected Dialog3 dialog;
	/**
	 * One slot per style and palette pair, each in 0..5, indexed by cachedStyle.
	 */
	private static Border[] styleCache = new Border[6 * 6];

	public final void setTitle(String text) {
		title=text;
	}

	public final void setScene(Scene s) {
		currentScene=(s == null) ? sharedScene : s;
	}

	@Override
	public void onShow() {
		// initScene runs only while no scene exists; if a subclass leaves it null, the shared
		// scene is used.
		if (currentScene == null) {
			initScene();
			if (currentScene == null) {
				if (sharedScene==null) {
					sharedScene=new Scene();
				}
				currentScene=sharedScene;
			}
		}
		
		AnalyticsTracker.instance.trackPage(title);
		navigationEnabled=mojo.Platform.hasFlag(3) || mojo.Platform.hasFlag(2);
		// When history exists, its first widget is made active each time the screen is shown.
		if (history!=null) {
			Widget t=(Widget)history.get(0);
			currentScene.setActive(t);
		}
	}
	
	protected void initScene() {
		setScene(createScene());
	}
	
	protected final Scene createScene() {
		Scene s=new Scene();
		Theme theme=new Theme();
		s.setLayout(theme);
		s.setBounds(0,0,GameScreen.screenWidth, GameScreen.screenHeight);
		ChartComponent root=new ChartComponent();
		root.setLayout(Palette.VERTICAL);
		root.setLayoutData(Border.START);
		// buildMenu fills the root column before it is attached, extras are added after it, and
		// onBoundsChanged runs last so layout sees every child.
		buildMenu(root);
		s.addChild(root);
		buildExtras(s);
		s.onBoundsChanged();
		return s;
	}
	
	protected void buildMenu(ChartComponent menu) {
	}

	protected void buildExtras(ChartComponent root) {
	}

	@Override
	public final void onCharTyped(char c) {
		currentScene.onCharTyped(c);
	}
	
	@Override
	public void onKeyDown(int key) {
		boolean handled=false;
		if (navigationEnabled) {
			// Only key codes 14 and 15 pass this mask, since 49152 has just bits 14 and 15 set;
			// the key >= 32 test keeps the shift in range. Key 14 fires the first focusable button
			// whose left edge lies left of screen centre, key 15 the first one at or right of it.
			if (key >= 32 || (1 << key & 49152) == 0) {
			} else {
				Button2 button = (key == 14) ? findActiveItem(true) : findActiveItem(false);
				if (button != null) {
					button.sendEvent(button.getActionId(), null);
					handled=true;
				}
			}
			if (handled) {
			} else if (menu != null) {
				// Menu keys count as handled even when nothing moves, so they never reach the
				// scene. With no item active (index -1), key 4 selects item 0 while keys 3 and 7
				// do nothing.
				switch (key) {
					case 7:
						int i = findActiveIndex();
						if (i != -1) {
							Widget w=menu.getChild(i);
							onEvent(w.getActionId(), w, null);
						}
						handled=true;
						break;
					case 3:
						i = findActiveIndex();
						if (i > 0) {
							GameScreen.instance.playClick();
							selectIndex(i - 1);
						}
						handled=true;
						break;
					case 4:
						i = findActiveIndex();
						if (i < menu.getChildCount()-1) {
							GameScreen.instance.playClick();
							selectIndex(i + 1);
						}
						handled=true;
						break;
				}
			} else if (history != null) {
				Widget t = currentScene.getActive();
				// Keys the active widget does not claim move through history: 3 and 5 step back, 4
				// and 6 step forward.
				if (!t.wantsKey(key)) {
					int delta=0;
					switch (key) {
						case 3:
						case 5:
							delta--;
							break;
						case 4:
						case 6:
							delta++;
							break;
					}
					if (delta!=0) {
						int idx=history.indexOf(t);
						// An active widget outside history restarts at index 0; otherwise the
						// index wraps, e.g. size 3, index 0, delta -1 gives (-1+3)%3 = 2.
						idx=(idx==-1)?0:idx+delta;
						int size=history.getSize();
						idx=(idx+size)%size;
						Widget next=(Widget)history.get(idx);
						currentScene.setActive(next);
						handled=true;
						GameScreen.instance.playClick();
					}
				}
			}
		}
		// Anything not consumed above goes to the scene, including every key when
		// navigationEnabled is false.
		if (!handled) currentScene.onKeyPressed(key);
	}

	@Override
	public final void onKeyUp(int state) {
		currentScene.onKeyReleased(state);
		super.onKeyUp(state);
	}
	
	@Override
	public void onPointerDown(int x, int y) {
		currentScene.onPress(x, y);
	}

	@Override
	public void onPointerDrag(int x, int y) {
		currentScene.onDrag(x, y);
	}
	
	@Override
	public void onPointerUp(int x, int y) {
		currentScene.onRelease(x, y);
	}

	@Override
	public void onDraw() {
		Scene s=currentScene;
		s.paint();
		// After the scene paints, the active history widget gets a filled rectangle over its
		// bounds; this is skipped when the scene itself is active.
		if (navigationEnabled && history!=null) {
			Widget t=currentScene.getActive();
			if (t!=null && t!=s && history.contains(t)) {
				Rect r=t.getBounds();
				MeshRenderer.fillRect(0x303030, r.left, r.top, r.width, r.height);
			}
		}
	}
	
	@Override
	protected void forwardToTarget() {
		// While the dialog is current, forwarding waits until frameCount reaches holdUntil;
		// backToBase skips this check.
		if (currentScene != dialog || GameScreen.frameCount >= holdUntil)
			super.forwardToTarget();
	}
	
	protected final boolean isDialogShown() {
		return currentScene==dialog;
	}
	
	protected final void showMessage(String message, boolean modal) {
		if (dialog==null) {
			TextLayout2 font=ResourceIndex.lookup(3);
			dialog=new Dialog3(font);
		}
		// When a dialog is already up, the scene beneath is kept, so restoreMenu returns to the
		// real screen rather than to the dialog.
		if (currentScene!=dialog) dialog.setContent(currentScene);
		dialog.setText(message);
		holdUntil=GameScreen.frameCount+500;//going back is ignored until then
		// Removed first so repeated non-modal calls never register this screen twice; only
		// non-modal dialogs report back to onEvent, and they clear the hold.
		dialog.removeListener(this);
		if (!modal) {
			holdUntil=0;
			dialog.addListener(this);
		}
		setScene(dialog);
	}
	
	protected final void restoreMenu() {
		if (currentScene==dialog) {
			setScene(dialog.getContent());
		}
	}
	
	protected final void backToBase() {
		super.forwardToTarget();
	}
	
	/**
	 * Percentage of screen width with integer division, e.g. 5 on a 480-wide screen gives 24.
	 */
	public static int scaled(int n) {
		return n*GameScreen.screenWidth/100;
	}
	
	/**
	 * Both overloads replace root's layout data with a new padded Border rather than adding a
	 * child; this one passes (h, v, h, v) as margins, the other (w, h, gravity, h).
	 */
	public static void addPanel(ChartComponent root, int h, int v) {
		addPanelBounds(root, h, v, h, v);
	}

	public static void addPanel(ChartComponent root, int w, int h, int gravity) {
		addPanelBounds(root, w, h, gravity, h);
	}
	
	private static void addPanelBounds(ChartComponent root, int w, int h, int l, int t) {
		Border panel=new Border();
		panel.setPadding(5);
		panel.setMargins(w, h, l, t);
		root.setLayoutData(panel);
	}
	
	/**
	 * Built once per pair and then shared, so every caller gets the same instance; e.g. style 1,
	 * palette 4 uses slot 10.
	 */
	public static Border cachedStyle(int style, int palette) {
		int id=style*6+palette;
		Border s=styleCache[id];
		if (s==null) styleCache[id]=s=Border.create(style, palette);
		return s;
	}

	public final Button2 addButton(ChartComponent parent, int action, String text, QuadSprite icon, int palette) {
		Button2 b=createButton(text, icon, palette, 1, 4);
		b.setActionId(action);
		b.setListener(this);
		parent.addChild(b);
		return b;
	}
	
	public final Button2 addChoice(ChartComponent parent, int action, String text, QuadSprite icon, int palette) {
		Button2 s=createButton(text, icon, palette, 2, 4);
		s.setActionId(action);
		s.setListener(this);
		parent.addChild(s);
		return s;
	}
	
	/**
	 * Icon and label both use the shared cachedStyle(1, 4) border and are laid out by an 8,1
	 * BoxLayout inside a padded border; color goes to both the icon frame and the label text.
	 */
	public static Button2 createButton(String text, QuadSprite icon, int color, int shape, int corner) {
		Button2 b=new Button2();
		b.setLayout(new BoxLayout(8,1));
		Border s=Border.create(shape, corner);
		s.setPadding(8);
		b.setLayoutData(s);
		if (icon!=null) {
			ButtonBar bar=new ButtonBar();
			bar.setVisible(true);
			bar.setSprite(icon);
			bar.setFrame(color);
			bar.setLayoutData(cachedStyle(1, 4));
			b.addChild(bar);
		}
		if (text!=null) {
			TextLayout2 layout=ResourceIndex.lookup(2);
			Label label=new Label();
			label.setVisible(true);
			label.setTextWithFont(text, layout);
			label.setColor(color);
			label.setLayoutData(cachedStyle(1, 4));
			b.addChild(label);
		}
		return b;
	}

	public static Label addLabel(ChartComponent root, String text, TextLayout2 layout, int color, Border style) {
		Label label=new Label();
		label.setLayoutData(style);
		label.setTextWithFont(text, layout);
		label.setColor(color);
		root.addChild(label);
		return label;
	}

	public static Label addSelectableLabel(ChartComponent root, String text, TextLayout2 layout, int color, Border style) {
		Label c=new Label();
		c.setLayoutData(style);
		c.setTextWithFont(text, layout);
		c.setColor(-1);
		c.setWrapped(true);
		root.addChild(c);
		return c;
	}

	protected static ChartComponent addFilledPanel(ChartComponent parent, Fill bg, Border style) {
		ChartComponent c=new ChartComponent();
		c.setLayout(bg);
		c.setLayoutData(style);
		parent.addChild(c);
		return c;
	}
	
	protected static Label addCaption(ChartComponent root, Border box, String text, TextLayout2 layout, int color) {
		Label c=new Label();
		c.setTextWithFont(text, layout);
		c.setColor(-1);
		c.setLayoutData(box);
		root.addChild(c);
		return c;
	}
	
	protected final void clearHistory() {
		if (history!=null) {
			history.clear();
		}
	}
	
	/**
	 * Call order sets the cycling order for arrow keys; the list is created on first use with room
	 * for 8.
	 */
	protected final void pushItem(Widget w) {
		if (history==null) {
			history=new ObjectList(8);
		}
		history.add(w);
	}
	
	/**
	 * Setting a menu makes onKeyDown take the menu branch ahead of history; item 0 is highlighted
	 * at once.
	 */
	protected final void setMenuHidden(ChartComponent menu) {
		this.menu=menu;
		selectIndex(0);
	}
	
	private Button2 findActiveItem(boolean start) {
		int center=GameScreen.screenWidth/2;
		int size=currentScene.getChildCount();
		for (int i=0; i<size; i++) {
			Widget c=currentScene.getChild(i);
			if (c instanceof Button2) {
				Button2 b=(Button2)c;
				// Left-half buttons match when start is true and the others when it is false; the
				// first match in child order wins.
				if (b.isFocusable() && start==(b.getBounds().left<center)) {
					return b;
				}
			}
		}
		return null;
	}
	
	private int findActiveIndex() {
		int size=menu.getChildCount();
		for (int i=0; i<size; i++) {
			Widget c=menu.getChild(i);
			if (c instanceof Button2 && ((Button2)c).isActive()) return i;
		}
		return -1;
	}

	/**
	 * Every Button2 in the menu is deactivated except the one at index i, so an out-of-range i
	 * clears the highlight.
	 */
	private void selectIndex(int i) {
		if (menu==null) return;
		int count=menu.getChildCount();
		for (int n=0; n<count; n++) {
			Widget c=menu.getChild(n);
			if (c instanceof Button2) {
				Button2 b=(Button2)c;
				b.setActive(n==i);
			}
		}
	}
}
