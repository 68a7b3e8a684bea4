/*
 * Editable text field backed by a gap buffer with a cursor. Edits from keys or typed characters
 * change the buffer, the length and the cursor and set dirty; updateLayout then rebuilds the text
 * mesh and the cursor's pixel offset, while pure cursor moves only remeasure the offset. Enter and
 * key 7 send event 0. A font must be set before layout, measuring or painting.
 */
package net.brinevio.game;

import mojo.Rect;
import mojo.TextAppender;
import mojo.TextBuilder;
import mojo.TextLayout2;

public final class TextField extends Widget {
   /**
    * Staging text shared by every field; cleared and refilled before each use.
    */
   private static TextBuilder scratchBuffer = new TextBuilder();
   private TextAppender textMesh;
   private TextLayout2 font;
   private int color = -1;
   private int cursor;
   /**
    * Number of characters in use; reads from the buffer stop here.
    */
   private int length;
   private int maxLength = Integer.MAX_VALUE;
   private boolean dirty = true;
   private int blinkCounter;
   /**
    * Pixel width of the text before the cursor, where the caret is drawn.
    */
   private int cursorX;
   private GapBuffer chars;

   public TextField() {
      this.setFocusable(true);
      this.setLayoutData(Border.CENTER);
      this.chars = new GapBuffer(50, 100);
   }

   public final void setColor(int color) {
      this.color = color;
   }

   public final void setFont(TextLayout2 font) {
      if(this.font != font) {
         this.font = font;
         this.textMesh = null;
         this.dirty = true;
      }

   }

   public final void setMaxLength(int length) {
      this.maxLength = length;
   }

   public final String getText() {
      return this.chars.substring(0, this.length);
   }

   public final void setText(String text) {
      this.chars.setText(text);
      this.length = this.chars.length();
      // New text places the cursor at its end.
      this.cursor = this.length;
      this.dirty = true;
   }

   private void updateLayout() {
      if(this.dirty) {
         this.dirty = false;
         if(this.textMesh == null) {
            this.textMesh = this.font.createMetrics();
         }

         scratchBuffer.clear();
         this.chars.appendTo(scratchBuffer, 0, this.length);
         this.textMesh.append(scratchBuffer, 0);
         // Measures only the first cursor characters of the same staged text.
         this.cursorX = this.font.measureWidth(scratchBuffer, 0, this.cursor);
      }

   }

   private void updateCursor() {
      scratchBuffer.clear();
      this.chars.appendTo(scratchBuffer, 0, this.length);
      this.cursorX = this.font.measureWidth(scratchBuffer, 0, this.cursor);
   }

   @Override
   public final void onBoundsChanged() {
      this.updateLayout();
   }

   @Override
   public final void measure(Rect result, int availWidth, int availHeight) {
      this.updateLayout();
      // Width of the whole text, but always one line tall whatever the offered size.
      result.left = this.textMesh.getWidth();
      result.top = this.font.getLineHeight();
   }

   @Override
   public final boolean wantsKey(int keyCode) {
      // Claims every key so none passes to other widgets.
      return true;
   }

   @Override
   public final void onKeyPressed(int keyCode) {
      switch(keyCode) {
      case 3:
         // Steps back until it lands on a newline or reaches 0; the cursor stops on the newline
         // itself.
         while(this.cursor > 0 && !isNewline(this.chars.charAt(--this.cursor))) {
            ;
         }

         this.updateCursor();
         break;
      case 4:
         // Moves forward to the next newline or to the end.
         while(this.cursor < this.length && !isNewline(this.chars.charAt(this.cursor))) {
            ++this.cursor;
         }

         this.updateCursor();
         break;
      case 5:
         if(this.cursor > 0) {
            --this.cursor;
         }

         this.updateCursor();
         break;
      case 6:
         if(this.cursor < this.length) {
            ++this.cursor;
         }

         this.updateCursor();
         break;
      case 7:
         this.sendEvent(0, null);
         break;
      case 65544:
         // delete the character before the cursor
         boolean wasDirty = this.dirty;
         boolean changed = false;
         if(this.cursor > 0) {
            this.chars.deleteAt(--this.cursor);
            --this.length;
            changed = true;
         }

         // Keeps dirty set if an earlier change was not yet laid out.
         this.dirty = wasDirty | changed;
         break;
      case 65663:
         // delete the character at the cursor
         wasDirty = this.dirty;
         changed = false;
         if(this.cursor < this.length) {
            this.chars.deleteAt(this.cursor);
            --this.length;
            changed = true;
         }

         this.dirty = wasDirty | changed;
      }

      // Runs after every key; it does nothing unless an edit set dirty.
      this.updateLayout();
   }

   @Override
   public final void onCharTyped(char ch) {
      if(ch == '\r') {
         this.sendEvent(0, null);
      } else if(ch >= 32) {
         if(this.length < this.maxLength) {
            boolean allow = false;
            // Only ASCII letters, digits and the characters in the string are inserted; anything
            // else is dropped without notice.
            if(ch >= 97 && ch <= 122 || ch >= 65 && ch <= 90 || ch >= 48 && ch <= 57 || " .,*+-".indexOf(ch) != -1) {
               allow = true;
            }

            if(allow) {
               this.chars.insertAt(this.cursor, ch);
               ++this.cursor;
               ++this.length;
               this.dirty = true;
            }
         }

         this.updateLayout();
      }
   }

   @Override
   public final void paint() {
      this.updateLayout();
      int x = this.left;
      int y = this.top + translateY;
      int height = this.height;
      this.textMesh.setFrame(this.color);
      this.textMesh.drawAnchored(x, y, 0);
      ++this.blinkCounter;
      // Bit 4 of the counter flips every 16 paints, so the 2-pixel caret shows for 16 frames and
      // hides for 16.
      if((this.blinkCounter & 16) != 0) {
         drawAt(this.color, x + this.cursorX, y, 2, height);
      }

   }

   /**
    * Only a line feed counts.
    */
   private static boolean isNewline(char ch) {
      return ch == 10;
   }
}
