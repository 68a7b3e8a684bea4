/*
 * Two-state button that shows one of two sprites. A tap released inside its bounds, key 7 or any
 * incoming event flips the state, and setChecked sends an event only when the state really
 * changes. Images must be set before it is measured or painted.
 */
package net.brinevio.game;

import mojo.QuadSprite;
import mojo.Rect;

public final class ToggleButton extends Widget {
   private QuadSprite offImage;
   private QuadSprite onImage;
   private boolean checked;

   public ToggleButton() {
      this.setFocusable(true);
   }

   public final void setChecked(boolean checked) {
      if(this.checked != checked) {
         this.checked = checked;
         // Sends 1 when it becomes checked and 0 when it becomes unchecked, with no payload.
         this.sendEvent(this.checked?1:0, null);
      }

   }

   public final void setImages(QuadSprite imageOn, QuadSprite imageOff) {
      this.onImage = imageOn;
      this.offImage = imageOff;
   }

   @Override
   public final void measure(Rect result, int availWidth, int availHeight) {
      // The size comes from the on image alone, so both images are expected to match.
      result.left = this.onImage.getWidth();
      result.top = this.onImage.getHeight();
   }

   @Override
   public final void onRelease(int x, int y) {
      // pressed is set by Widget.onPress, which works here because the button is focusable.
      if(this.pressed) {
         this.pressed = false;
         if(this.contains(x, y)) {
            this.setChecked(!this.checked);
         }
      }

   }

   @Override
   public final void onKeyPressed(int keyCode) {
      if(keyCode == 7) {
         this.setChecked(!this.checked);
      }

   }

   @Override
   public final void onEvent(int actionId, Object senderData, Object eventData) {
      this.setChecked(!this.checked);
   }

   @Override
   public final void paint() {
      int x = this.left;
      int y = this.top;
      (this.checked?this.onImage:this.offImage).drawAnchored(x, y, 0);
   }
}
