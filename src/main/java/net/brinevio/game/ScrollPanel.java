/*
 * Vertically scrolling container that stacks its children in a gapless column. It measures content
 * at unlimited height, lays children out over that full height, and paints only children
 * overlapping the visible window, shifting them by the scroll offset through Widget.translateY and
 * clipping to its own rows. The panel takes touches itself and passes them to the pressed child in
 * content coordinates until a drag passes 6 pixels; then the press is cancelled and the content
 * scrolls, leaving a fling that decays on each paint.
 */
package net.brinevio.game;

import mojo.GameScreen;
import mojo.MeshRenderer;
import mojo.Rect;

public final class ScrollPanel extends ChartComponent {
   /**
    * One column layout shared by every panel.
    */
   private static final BoxLayout layout = new BoxLayout(0, 2);
   private Widget pressedChild;
   private Rect viewport;
   private int scrollOffset;
   private int contentHeight;
   private int lastTouchY;
   // drag speed and fling velocity are 16.16 fixed point
   private int dragSpeed;
   private int scrollVelocity;
   private boolean dragging;

   public ScrollPanel() {
      this.viewport = new Rect();
      this.setFocusable(true);
      this.setLayout(layout);
      this.setLayoutData(Border.CENTER);
   }

   @Override
   public final void onPress(int x, int y) {
      this.scrollVelocity = this.dragSpeed = 0;
      this.lastTouchY = y;
      this.dragging = false;
      this.pressedChild = null;
      // From here on y is a content coordinate.
      y += this.scrollOffset;

      // Uses the inherited search, because this class's own findChildAt returns the panel so that
      // parents route every touch here.
      Widget child = super.findChildAt(x, y);
      if(child != null) {
         // climb to the nearest focusable ancestor
         for(; !child.isFocusable(); child = child.getParent()) {
         }

         // The climb stops at the panel at the latest, since it is focusable; reaching it means no
         // child takes the press.
         if(child == this) {
            child = null;
         }
      }

      this.pressedChild = child;
      if(this.pressedChild != null) {
         this.pressedChild.onPress(x, y);
      }

   }

   @Override
   public final void onDrag(int x, int y) {
      int scrollLimit = Math.max(0, this.contentHeight - this.height);
      int dt = y - this.lastTouchY;
      // Half the step in 16.16 fixed point: a 10-pixel move gives 327680, a speed of 5 pixels per
      // frame.
      this.dragSpeed = dt << 15;
      // lastTouchY stays at the press point until dragging starts, so the threshold measures total
      // distance since the press.
      if(!this.dragging && Math.abs(dt) > 6) {
         this.dragging = true;
         if(this.pressedChild != null) {
            // -1,-1 lies outside a child at a non-negative position, so the child sees a cancelled
            // tap.
            this.pressedChild.onRelease(-1, -1);
            this.pressedChild = null;
         }
      }

      if(this.dragging) {
         this.scrollOffset = MathUtil.clampBetween(this.scrollOffset - dt, 0, scrollLimit);
         this.lastTouchY = y;
      }

   }

   @Override
   public final void onRelease(int x, int y) {
      if(this.pressedChild != null) {
         // Maps y into content coordinates, as onPress did.
         this.pressedChild.onRelease(x, this.scrollOffset + y);
      }

      if(this.dragging) {
         this.scrollVelocity = this.dragSpeed;
      }

   }

   @Override
   public final Widget findChildAt(int x, int y) {
      return this;
   }

   @Override
   public final void measure(Rect result, int availWidth, int availHeight) {
      // contentHeight keeps the unclamped height for scroll limits and layout.
      super.measure(result, availWidth, Integer.MAX_VALUE);
      this.contentHeight = result.top;
      result.left = Math.min(result.left, availWidth);
      result.top = Math.min(result.top, availHeight);
   }

   @Override
   public final void onBoundsChanged() {
      // lay the children out over the full content height
      short h = this.height;
      // The cast truncates content taller than 32767.
      this.height = (short)this.contentHeight;
      this.getLayout().layoutChildren(this);
      this.height = h;
   }

   @Override
   public final void paint() {
      int scrollLimit = Math.max(0, this.contentHeight - this.height);
      // Scrolls by the whole pixels of the fling: a speed of 327680 moves 5, then 4, 4, 3 as it
      // decays.
      this.scrollOffset = MathUtil.clampBetween(this.scrollOffset - (this.scrollVelocity >> 16), 0, scrollLimit);
      // Pulls the speed toward zero by at most half a pixel per frame, landing exactly on zero.
      this.scrollVelocity += MathUtil.clampBetween(-this.scrollVelocity, -32768, 32768);
      this.viewport.left = this.left;
      // The viewport is kept in content coordinates so it can be compared with child bounds.
      this.viewport.top = this.top + this.scrollOffset;
      this.viewport.width = this.width;
      this.viewport.height = this.height;
      // Clips to the panel's rows across the full screen width.
      MeshRenderer.setClip(0, this.top, GameScreen.screenWidth, this.height);
      // Children add translateY when painting, so their content moves up by the offset; the shift
      // is undone after the loop.
      Widget.translateY -= this.scrollOffset;
      int k = 0;

      for(int widgetCount = this.getChildCount(); k < widgetCount; ++k) {
         Widget widget = this.getChild(k);
         if(widget.visible) {
            Rect view = this.viewport;
            Rect bounds = widget.getBounds();
            boolean overlaps;
            if(bounds != view) {
               overlaps = bounds.left < view.left + view.width && bounds.top < view.top + view.height
                     && bounds.left + bounds.width > view.left && bounds.top + bounds.height > view.top;
            } else {
               overlaps = true;
            }

            if(overlaps) {
               widget.paint();
            }
         }
      }

      Widget.translateY += this.scrollOffset;
      MeshRenderer.resetClip();
   }
}
