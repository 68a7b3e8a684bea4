/*
 * Text widget that caches its measured size and builds a text mesh for drawing. Setters that
 * change the text, font or wrapping mark the size cache stale and the mesh dirty; measure refills
 * the cache, and painting a dirty label only queues it as a task whose run rebuilds the mesh, so
 * the text appears from a later paint on. A font must be set before the label is measured or
 * painted.
 */
package net.brinevio.game;

import mojo.Platform;
import mojo.Rect;
import mojo.TextAppender;
import mojo.TextLayout2;

public final class Label extends Widget {
   private TextAppender textMesh;
   private TextLayout2 font;
   private String text;
   private int color = -1;
   private int alignment;
   private boolean wrapped;
   private boolean dirty = true;
   /**
    * Integer.MAX_VALUE marks the cached size as stale.
    */
   private int cachedWidth;
   private int cachedHeight;

   public final void setFont(TextLayout2 font) {
      if(this.font != font) {
         this.font = font;
         this.textMesh = null;
         // The cached size was measured with the old font.
         this.cachedWidth = Integer.MAX_VALUE;
         this.dirty = true;
      }

   }

   public final void setText(String text) {
      if(!Platform.equalsSafe(this.text, text)) {
         this.text = text;
         this.cachedWidth = Integer.MAX_VALUE;
         this.dirty = true;
      }

   }

   public final void setTextWithFont(String text, TextLayout2 font) {
      this.setFont(font);
      this.setText(text);
   }

   public final void setColor(int color) {
      this.color = color;
   }

   public final void setAlignment(int align) {
      this.alignment = align;
   }

   public final void setWrapped(boolean wrapped) {
      if(this.wrapped != wrapped) {
         this.wrapped = wrapped;
         this.cachedWidth = Integer.MAX_VALUE;
         this.dirty = true;
      }

   }

   @Override
   public final void onBoundsChanged() {
      // Rebuilds at the new width before dropping the cache, so wrapped text follows the width
      // just set.
      this.rebuildMesh(this.width);
      this.cachedWidth = Integer.MAX_VALUE;
   }

   @Override
   public final void measure(Rect result, int availWidth, int availHeight) {
      // A cached width that fits the offer is reused: text measured at 80 is still 80 when offered
      // 120. A narrower offer, or a stale cache, measures again.
      if(availWidth >= this.cachedWidth) {
         result.left = this.cachedWidth;
         result.top = this.cachedHeight;
      } else {
         String txt = this.text;
         if(this.wrapped) {
            // Wrapping uses the offered width, so the height grows as the width shrinks.
            txt = this.font.wrapText(availWidth, txt);
         }

         Rect size = this.font.measureSize(txt);
         this.cachedWidth = size.width;
         this.cachedHeight = size.height;
         // The new size may not match the current mesh, so the mesh is marked for rebuilding.
         this.dirty = true;
         result.left = this.cachedWidth;
         result.top = this.cachedHeight;
      }

   }

   /**
    * Does nothing unless dirty; returns whether a rebuild happened.
    */
   private boolean rebuildMesh(int width) {
      boolean didRebuild = false;
      if(this.dirty) {
         this.dirty = false;
         if(this.textMesh == null) {
            this.textMesh = this.font.createMetrics();
         }

         if(this.wrapped) {
            String wrappedText = this.font.wrapText(width, this.text);
            this.textMesh.appendString(wrappedText, this.alignment);
         } else {
            this.textMesh.appendString(this.text, this.alignment);
         }

         didRebuild = true;
      }

      return didRebuild;
   }

   @Override
   public final void run() {
      this.rebuildMesh(this.width);
   }

   @Override
   public final void paint() {
      if(this.dirty) {
         // the mesh is rebuilt later by run()
         Platform.queueTask(this);
      } else {
         int x = this.left;
         int y = this.top + translateY;
         int width = this.width;
         int height = this.height;
         // The anchor point moves with the alignment so the mesh is drawn around it: centered text
         // anchors at the middle of the bounds.
         byte align = 0;
         if((this.alignment & 16) != 0) {
            x += width >> 1;
            align = 16;
         } else if((this.alignment & 2) != 0) {
            x += width;
            align = 2;
         }

         if((this.alignment & 32) != 0) {
            y += height >> 1;
            align |= 32;
         } else if((this.alignment & 8) != 0) {
            y += height;
            align |= 8;
         }

         this.textMesh.setFrame(this.color);
         this.textMesh.drawAnchored(x, y, align);
      }

   }
}
