/*
 * Shows pages as a carousel: the current page faces the viewer and up to two neighbours on each
 * side are turned, shrunk and dimmed, each drawn with a mirrored reflection. Positions are 16.16
 * fixed point in page units: scrollPos is the displayed position and targetPos its goal, and
 * onFrame moves scrollPos toward the goal by at most an eighth of a page per frame. Keys and
 * pointer drags change targetPos, and taps select or turn pages. Subclasses size the arrays with
 * allocatePages, fill them with setPage and override onPageChosen. Textures near the current page
 * load on show, the rest one per frame, and all are released on focus loss.
 */
package net.brinevio.game;

import mojo.GameScreen;
import mojo.GlRenderer;
import mojo.Platform;
import mojo.QuadSprite;
import mojo.ResourceIndex;
import mojo.TextAppender;
import mojo.TextLayout2;

public class PageFlipScreen extends AbstractGameScreen {
	// per slot: x, y, angle (degrees), scale (%), page brightness, reflection brightness
	private static final int[] stepTable = { 
		-400,   -80,	 100,	50,	100,	33,
		-280,   -40, 	 75, 	60,	180,	60,
		   0,     0,	  0,   100,	255,	65,
		 280,   -40,	-75,	60,	180,	60,
		 400,   -80,   -100,	50,	100,	33,
	};
	/**
	 * Scratch matrix rebuilt for every page and reflection draw; being static, it is shared by all
	 * instances.
	 */
	private static FixedMatrix4 tmpMatrix = new FixedMatrix4();

	/**
	 * Screen y of the page bottoms; the tap hit test and the title placed below the pages are
	 * measured from it.
	 */
	protected int pageHeight = 360;

	/**
	 * Number of textures not yet loaded; while nonzero, keys and page drags are ignored and
	 * scrolling does not advance.
	 */
	private int offscreenCount;
	protected QuadSprite[] pageSprites;
	protected int[] pageAlpha;

	protected String[] pageTitles;
	protected TextAppender titleText;
	protected TextAppender pageText;
	protected boolean dragged;

	private int[] pageIds;
	private String[] pageLabels;
	
	private int scrollPos;
	private int targetPos;
	/**
	 * Rounded page whose text was last put into titleText and pageText; -1 forces the first
	 * update.
	 */
	private int lastPage = -1;

	private TextAppender hintText;
	
	/**
	 * Top byte of every page colour from fadeColor; starts at 255 and resetFade sets it to 0.
	 */
	private int fadeAlpha = 255;

	private int dragStartX;
	/**
	 * scrollPos at pointer down, or -1 when no page drag is in progress.
	 */
	private int dragBaseScroll;
	private int dragThreshold;
	private boolean animating;

	private final FixedMatrix4 pageMatrix = new FixedMatrix4();
	private final FixedMatrix4 shadowMatrix = new FixedMatrix4();
	
	protected void initScene() {
		super.initScene();

		dragBaseScroll = -1;
		// Screen density is clamped to 100..250 and mapped onto 4..8 px, so denser screens need a
		// longer move before a touch counts as a drag.
		dragThreshold = MathUtil.interpolate(4, 8,
				MathUtil.clampBetween(Platform.getScreenDensity(), 100, 250) - 100, 150);

		titleText = ResourceIndex.lookup(3).createMetrics();
		pageText = ResourceIndex.lookup(4).createMetrics();
		hintText = TextLayout2.getInstance(5).createMetrics();
	}

	protected final void resetFade() {
		fadeAlpha = 0;
	}

	protected final void showHint(String hintLabel, int color) {
		hintText.appendString(hintLabel, 0);
		hintText.setFrame(color);
	}
	
	protected final void allocatePages(int pageCount) {
		pageIds = new int[pageCount];
		pageAlpha = new int[pageCount];
		pageSprites = new QuadSprite[pageCount];
		pageTitles = new String[pageCount];
		pageLabels = new String[pageCount];
		for (int i = 0; i < pageCount; i++) {
			pageAlpha[i] = 255;
		}
	}

	protected final void setPage(int index, int graphicsId, String title, String text) {
		pageIds[index] = graphicsId;

		TextLayout2 pageFont = ResourceIndex.lookup(3);
		pageTitles[index] = title;
		// The text is stored already wrapped at width 900, so selectIndex can append it directly.
		pageLabels[index] = pageFont.wrapText(900, text);
	}

	public final void snapToPage(int index) {
		// Setting both positions to the same whole page makes the jump immediate, with no
		// animation; titleText is null until initScene has run, so the text update is skipped
		// then.
		scrollPos = index << 16;
		targetPos = scrollPos;
		if (titleText != null) {
			selectIndex(index);
		}
	}

	public final void onResize(int w, int h) {
		super.onResize(w, h);
		updateProjection();
	}

	public void onShow() {
		super.onShow();
		updateProjection();
		// targetPos >> 16 rounds down to the whole page the view was heading toward.
		snapToPage(targetPos >> 16);

		animating = false;

		// Only pages within two of the current one are loaded here. The rest are counted in
		// offscreenCount and loaded one per onFrame call.
		int count = pageSprites.length;
		// e.g. scrollPos 0x18000 (page 1.5) rounds to (0x20000 >> 16) = 2.
		int pos = (scrollPos + 0x8000) >> 16; // round
		int start = Math.max(pos - 2, 0);
		int end = Math.min(pos + 2, count - 1);
		for (int i = start; i <= end; i++) {
			pageSprites[i] = GraphicsUtil.getTexture(pageIds[i]);
		}
		// e.g. 10 pages at page 0 loads pages 0..2 and leaves offscreenCount at 7.
		offscreenCount = count - (end - start + 1);
	}

	public final void onShown() {
		// While set, onFrame loads missing textures or advances the scroll.
		animating = true;
	}

	public void onFocusLost() {
		super.onFocusLost();
		GameScreen.instance.resetView();

		int count = pageSprites.length;
		for (int i = 0; i < count; i++) {
			QuadSprite s = pageSprites[i];
			if (s != null) {
				// Nulling the slot makes the next onShow or onFrame load the texture again.
				s.release();
				pageSprites[i] = null;
			}
		}
	}

	/**
	 * Builds a perspective from quarter and half screen sizes, then combines it with a matrix that
	 * flips y and moves the origin to the screen centre at depth -h, so pages can be placed in
	 * screen pixel coordinates.
	 */
	private void updateProjection() {
		int w = GameScreen.screenWidth << 16;
		int h = GameScreen.screenHeight << 16;
		int quarterH = h / 4;
		int quarterW = w / 4;
		int halfH = h / 2;

		shadowMatrix.setPerspective(quarterW, quarterH, halfH, halfH * 3);

		pageMatrix.setIdentity();
		pageMatrix.multiplyFixed(65536, -65536, 65536);
		pageMatrix.translate(-(w / 2), -halfH, halfH * -2);
		shadowMatrix.multiply(shadowMatrix, pageMatrix);

		GlRenderer.instance.setProjection(shadowMatrix);
	}

	public final void onKeyDown(int key) {
		if (offscreenCount > 0) {
			return;
		}
		
		switch (key) {
		// left
		case 5:
			if (targetPos > 0) {
				GameScreen.instance.playClick();
				shiftPage(-1);
			}
			break;

		// right
		case 6:
			int end = pageSprites.length;
			// targetPos >> 16 is the whole page of the current goal, so repeated presses queue
			// further pages.
			if (targetPos >> 16 < end-1) {
				GameScreen.instance.playClick();
				shiftPage(1);
			}
			break;

		// select
		case 7:
			// Select acts only when the view has settled and no drag happened, so a press during
			// animation is ignored.
			boolean checked = dragged || targetPos != scrollPos;
			if (!checked) {
				handleAction(2);
			}
			break;
		}
	}

	public void onPointerDown(int x, int y) {
		if (offscreenCount > 0 || isDialogShown()) {
			dragBaseScroll = -1;
			super.onPointerDown(x, y);
			return;
		}

		// Touches in the bottom 128 px go to the base screen's widgets instead of starting a page
		// drag.
		if (y > GameScreen.screenHeight-128) {
			dragBaseScroll = -1;
			super.onPointerDown(x, y);
			return;
		}
		
		dragStartX = x;
		dragged = false;
		dragBaseScroll = scrollPos;
	}

	public void onPointerUp(int x, int y) {
		if (dragBaseScroll != -1) {
			// Moving the finger left gives a positive length, which advances toward later pages.
			int dragLength = dragStartX - x;
			if (!dragged) {
				if (Math.abs(dragLength) > dragThreshold) {
					dragged = true;
				}
			}

			// 400 px of drag per page
			dragLength = (dragLength * 65536) / 400;
			int count = pageSprites.length;
			// e.g. a 200 px leftward drag from page 1 gives 0x10000 + 0x8000 = page 1.5, clamped
			// to 0 .. last page.
			targetPos = MathUtil.clampBetween(dragBaseScroll + dragLength, 0, (count-1) << 16);
		}
	}

	public void onPointerDrag(int x, int y) {
		if (dragBaseScroll == -1) {
			super.onPointerDrag(x, y);
			return;
		}

		// Ends the gesture: targetPos is set from this final x, rounded to a whole page, and a tap
		// is handled if no drag happened.
		onPointerUp(x, y);

		// snap to integer position
		targetPos = ((targetPos + 0x8000) >> 16) << 16;

		if (!dragged) {
			// a tap on the centre page selects it, a tap beside it turns the page
			int pos = (scrollPos + 0x8000) >> 16; // round
			QuadSprite page = pageSprites[pos];
			int pw = page.getWidth();
			int ph = page.getHeight();
			// Hit areas use the centre page's unscaled size: the page itself, the strip from the
			// left edge to the page, and a mirrored strip on the right; hot stays -1 when none is
			// hit.
			int py =  pageHeight-ph;
			int px = (GameScreen.screenWidth-pw)/2;

			int hot = -1;
			if (Gfx.inRect(x, y, px, py, pw, ph)) {
				hot = 0;
			} else if (Gfx.inRect(x, y, 0, py, px, ph)) {
				hot = 1;
			} else if (Gfx.inRect(x, y, GameScreen.screenWidth-px, py, px, ph)) {
				hot = 2;
			}

			if (hot == 0) {
				handleAction(2);
			} else if (hot == 1) {
				// Taps go through onKeyDown, so they obey its loading check and page bounds.
				onKeyDown(5);
			} else if (hot == 2) {
				onKeyDown(6);
			}
		}

		dragBaseScroll = -1;
		dragged = false;
	}

	private void shiftPage(int step) {
		int end = (pageSprites.length - 1) << 16;
		// The goal stays between page 0 and the last page, e.g. stepping back from page 0 leaves
		// it at 0.
		targetPos = MathUtil.clampBetween(targetPos + (step << 16), 0, end);
	}

	public final void onFrame() {
		boolean animate = false;
		if (animating) {
			// Each frame loads at most one missing texture; only when none are missing does the
			// scroll advance.
			if (offscreenCount != 0) {
				int count = pageSprites.length;
				for (int i = 0; i < count; i++) {
					if (pageSprites[i] == null) {
						pageSprites[i] = GraphicsUtil.getTexture(pageIds[i]);
						--offscreenCount;
						break;
					}
				}
			} else {
				animate = true;
			}
		}

		if (animate) {
			// The step is clamped to ±0x2000, one eighth of a page, so moving from page 0 to page
			// 2 takes 16 frames.
			scrollPos += MathUtil.clampBetween(targetPos - scrollPos, -0x2000, 0x2000);
			
			int pos = (scrollPos + 0x8000) >> 16; // round
			// Page text is rebuilt only when the rounded page changes.
			if (lastPage != pos) {
				lastPage = pos;
				selectIndex(pos);
			}
		}
	}

	protected void selectIndex(int pageIndex) {
		String title = pageTitles[pageIndex];
		titleText.appendString(title, 16);

		String text = pageLabels[pageIndex];
		pageText.appendString(text, 16);
	}

	public void drawAliens() {
		GlRenderer.instance.clearScreen(0);

		{
			hintText.drawAnchored(GameScreen.screenWidth/2, 16, 20);
		}

		int centerX = GameScreen.screenWidth/2;
		int centerY = pageHeight;

		int numPages = pageSprites.length;
		int pos = (scrollPos + 0x8000) >> 16; // round

		// Left neighbours are drawn from the farthest inward, then right neighbours from the
		// farthest inward, and the centre page last, so nearer pages cover farther ones. dist is
		// index - scrollPos + 2 in 16.16, range 0..4, one row of stepTable per unit with row 2 the
		// centre; e.g. scrollPos 1.25 and index 0 gives 0.75.
		for (int index = Math.max(pos-2, 0); index < pos; index++) {
			int dist = (index << 16) + 0x20000 - scrollPos;
			if (dist >= 0) {
				drawPage(index, centerX, centerY, dist);
			}
		}

		for (int index = Math.min(pos+2, numPages-1); index > pos; index--) {
			int dist = (index << 16) + 0x20000 - scrollPos;
			if (dist <= 0x40000) {
				drawPage(index, centerX, centerY, dist);
			}
		}
		drawPage(pos, centerX, centerY, (pos << 16) + 0x20000 - scrollPos);

		{
			int titleX = GameScreen.screenWidth / 2;
			int titleY = centerY + 40;
			titleText.drawAnchored(titleX, titleY, 20);

			int textX = titleX;
			int textY = titleY + titleText.getHeight();
			pageText.drawAnchored(textX, textY + 40, 20);
		}
	}
	
	private void drawPage(int page, int centerX, int centerY, int distance) {
		QuadSprite s = pageSprites[page];
		if (s != null) {
			int overrideAlpha = pageAlpha[page];
			
			// The integer part picks a row and the next row (capped at 4), and the 16-bit fraction
			// d blends all six columns between them; e.g. distance 0x28000 lies halfway between
			// rows 2 and 3.
			int dist = distance >> 16;
			int c1i = dist;
			int c2i = Math.min(dist+1, 4);
			
			int c1 = c1i*6;
			int c2 = c2i*6;
			
			int d = distance & 0xffff;
			int x = centerX + MathUtil.scaleWithin(stepTable[c1++], stepTable[c2++], d);
			int y = centerY + MathUtil.scaleWithin(stepTable[c1++], stepTable[c2++], d);
			int a = MathUtil.scaleWithin(stepTable[c1++], stepTable[c2++], d);
			// degrees to 16.16 radians
			a = (a*205888) / 180;

			int s1d = MathUtil.scaleWithin(stepTable[c1++], stepTable[c2++], d);
			// Percent to 16.16 scale, e.g. 60 becomes 39321.
			s1d = (65536 * s1d) / 100;

			int a1 = MathUtil.scaleWithin(stepTable[c1++], stepTable[c2++], d);
			int a2 = MathUtil.scaleWithin(stepTable[c1++], stepTable[c2++], d);

			// pageAlpha scales both brightnesses; 255 leaves them unchanged.
			a1 = (a1 * overrideAlpha)/255;
			a2 = (overrideAlpha * a2)/255;

			// Offsets of -half width and -height anchor the page at its bottom centre, so the
			// reflection's negative y scale makes it hang below the same edge.
			int page_hw = -(s.getWidth() / 2);
			int page_hh = -s.getHeight();

			// page
			tmpMatrix.setIdentity();
			tmpMatrix.setRotationY(a);
			tmpMatrix.setTranslation(x << 16, y << 16, 0);
			tmpMatrix.scale(s1d, s1d, s1d);
			tmpMatrix.translate(page_hw << 16, page_hh << 16, 0);

			s.setFrame(fadeColor(a1));
			s.drawImage(tmpMatrix);

			// mirrored reflection
			tmpMatrix.setIdentity();
			tmpMatrix.setRotationY(a);
			tmpMatrix.setTranslation(x << 16, y << 16, 0);
			tmpMatrix.scale(s1d, -s1d, s1d);
			tmpMatrix.translate(page_hw << 16, page_hh << 16, 0);

			s.setFrame(fadeColor(a2));
			s.drawImage(tmpMatrix);
		}
	}
	
	/**
	 * fadeAlpha goes into the top byte and the brightness into each colour byte, e.g. fadeAlpha
	 * 255 and alpha 180 give 0xFFB4B4B4.
	 */
	private int fadeColor(int alpha) {
		return (fadeAlpha << 24) |
		(alpha << 16) | 
		(alpha << 8) |
		alpha;
	}

	protected final void buildMenu(ChartComponent parent) {
	}
	
	/**
	 * Button action 1 and choice action 2 reach handleAction through onEvent.
	 */
	protected void buildExtras(ChartComponent box) {
		addButton(box, 1);
		
		addChoice(box, 2, null, GraphicsUtil.getFrame(30), -1);
	}

	public void onEvent(int eventType, Object sender, Object arg) {
		if (sender == dialog) {
			restoreMenu();
		} else if (sender instanceof Widget) {
			Widget b = (Widget) sender;
			int action = b.getActionId();
			handleAction(action);
		}
	}

	private void handleAction(int action) {
		// Action 1 leaves the screen; action 2 passes the rounded current page to onPageChosen.
		switch (action) {
		case 1:
			forwardToTarget();
			break;
		case 2:
			int page = (scrollPos+0x8000) >> 16;
			onPageChosen(page);
			break;
		}
	}

	protected final boolean isDragging() {
		return dragBaseScroll != -1;
	}

	protected final int currentPage() {
		return (scrollPos+0x8000) >> 16;
	}

	protected void onPageChosen(int index) {
	}
}
