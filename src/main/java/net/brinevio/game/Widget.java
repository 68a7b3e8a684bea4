/*
 * Base of the widget tree: bounds stored as shorts, a parent link, layout data, focus and
 * visibility flags, and an action id sent as an event when the widget is activated. Subclasses
 * override measure, onBoundsChanged, paint and the input handlers; setBounds calls onBoundsChanged
 * after every change so derived layout follows. Paint code adds the static translateY to vertical
 * positions, which a scrolling container shifts while its children paint.
 */
package net.brinevio.game;

import mojo.EventNode;
import mojo.MeshRenderer;
import mojo.Rect;

public class Widget extends EventNode {
   /**
    * Vertical paint offset shared by all widgets.
    */
   static int translateY;
   /**
    * getBounds fills and returns this one Rect, so the next call on any widget overwrites it.
    */
   private static final Rect tempBounds = new Rect();
   private int actionId;
   /**
    * Stored as short, so setBounds truncates values outside -32768 to 32767.
    */
   protected short left;
   protected short top;
   protected short width;
   protected short height;
   protected ChartComponent parent;
   protected boolean pressed;
   protected boolean visible = true;
   protected Border layoutData;
   private boolean focusable;
   Widget sibling;

   public Widget() {
      this.layoutData = Border.START;
   }

   public final int getActionId() {
      return this.actionId;
   }

   public final void setActionId(int id) {
      this.actionId = id;
   }

   public final boolean hasParent() {
      return this.parent != null;
   }

   public final ChartComponent getParent() {
      return this.parent;
   }

   public final void setParent(ChartComponent parent) {
      this.parent = parent;
   }

   public final Border getLayoutData() {
      return this.layoutData;
   }

   public final void setLayoutData(Border data) {
      this.layoutData = data;
   }

   public final void setVisible(boolean visible) {
      this.visible = visible;
   }

   public final boolean isInRoot() {
      Widget w;
      for(w = this; w.parent != null; w = w.parent) {
         ;
      }

      // True only when the topmost ancestor is a Scene.
      return w instanceof Scene;
   }

   public final boolean detach() {
      boolean success = false;
      if(this.parent == null) {
         success = false;
      } else {
         this.parent.removeChild(this);
         success = true;
      }

      return success;
   }

   public final boolean isFocusable() {
      return this.focusable;
   }

   public final void setFocusable(boolean focusable) {
      this.focusable = focusable;
   }

   /**
    * Climbs to the root; a widget not under a Scene is left as it is.
    */
   public final void bringToFront() {
      Widget w;
      for(w = this; w.parent != null; w = w.parent) {
         ;
      }

      if(w instanceof Scene) {
         ((Scene)w).setActive(this);
      }

   }

   public final int getWidth() {
      return this.width;
   }

   public final Rect getBounds() {
      tempBounds.set(this.left, this.top, this.width, this.height);
      return tempBounds;
   }

   public void setBounds(int left, int top, int width, int height) {
      this.left = (short)left;
      this.top = (short)top;
      this.width = (short)width;
      this.height = (short)height;
      this.onBoundsChanged();
   }

   public final boolean contains(int x, int y) {
      // Right and bottom edges are exclusive: at left 10 with width 5, x from 10 to 14 is inside.
      return x >= this.left && y >= this.top && x - this.left < this.width && y - this.top < this.height;
   }

   public void onBoundsChanged() {
   }

   public void measure(Rect result, int availWidth, int availHeight) {
   }

   protected Widget findChildAt(int x, int y) {
      return this;
   }

   public boolean wantsKey(int keyCode) {
      // Mask 128 is bit 7, so by default only key code 7 is wanted.
      return isKeyInMask(keyCode, 128);
   }

   public static boolean isKeyInMask(int keyCode, int mask) {
      // Codes of 31 and above are never in a mask.
      return keyCode < 31 && (1 << keyCode & mask) != 0;
   }

   public void onKeyPressed(int keyCode) {
      if(keyCode == 7) {
         this.sendEvent(this.actionId, null);
      }

   }

   public void onKeyReleased(int keyCode) {
   }

   public void onPress(int x, int y) {
      // Only focusable widgets remember a press, so others never send a tap event.
      this.pressed = this.focusable;
   }

   public void onRelease(int x, int y) {
      if(this.pressed) {
         this.pressed = false;
         // A tap counts only if released inside the bounds, so sliding off before release cancels
         // it.
         if(this.contains(x, y)) {
            this.sendEvent(this.actionId, null);
         }
      }

   }

   public void onDrag(int x, int y) {
   }

   public void onCharTyped(char ch) {
   }

   public void paint() {
   }

   public void onFocusLost() {
   }

   public static void drawAt(int color, int x, int y, int width, int height) {
      // Adds translateY so fills move with the current scroll shift.
      MeshRenderer.fillRect(color, x, translateY + y, width, height);
   }
}
