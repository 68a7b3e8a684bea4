/*
 * Arranges a container's children in one row or one column with a fixed gap between them. Both
 * measureChildren and layoutChildren first call distributeWidths or distributeHeights, which fill
 * the weights array with each child's size along the main axis from its Border settings. Measuring
 * then asks each child for its cross size, while layout places each child in its slot with
 * alignWithin and advances by the slot plus the gap. The weights array is shared between these
 * steps, so layout reruns the distribution instead of trusting values left by an earlier measure.
 * Sizes travel in a Rect whose left holds a width and whose top holds a height.
 */
package net.brinevio.game;

import mojo.Rect;

public final class BoxLayout extends Fill {
   /**
    * One scratch Rect shared by every BoxLayout; its contents are only meaningful right after the
    * measureWidget call that filled it.
    */
   private static final Rect scratchBounds = new Rect();
   private int orientation;
   /**
    * Main-axis slot size per child, indexed by child position; it grows to the child count and
    * never shrinks, so entries past the current count are leftovers.
    */
   private int[] weights;
   private int spacing;

   /**
    * A mode of 1 lays children out left to right; any other value stacks them top to bottom.
    */
   public BoxLayout(int spacing, int mode) {
      this.weights = new int[0];
      this.orientation = 1;
      this.spacing = spacing;
      this.orientation = mode;
   }

   @Override
   public final void measureChildren(ChartComponent parent, Rect result, int availWidth, int availHeight) {
      int i = 0;
      // An empty container reports a size of zero by zero.
      if(parent.isEmpty()) {
         result.left = 0;
         result.top = 0;
      } else if(this.orientation == 1) {
         int widgetCount = parent.getChildCount();
         // Gaps go only between children: 3 children with spacing 4 take 8 pixels, removed from
         // the width handed out to the children.
         int spaceWidth = this.spacing * (widgetCount - 1);
         int totalWidth = this.distributeWidths(parent, availWidth - spaceWidth, availHeight);
         Rect r = scratchBounds;
         int maxHeight = 0;

         for(i = 0; i < widgetCount; ++i) {
            Widget c = parent.getChild(i);
            // Each child is measured at the width it was just given, so content that wraps reports
            // the height it needs at that width.
            measureWidget(c, r, this.weights[i], availHeight);
            maxHeight = Math.max(maxHeight, r.top);
         }

         // The total can be below availWidth when no child takes a share of the leftover space, or
         // above it when fixed sizes overrun.
         result.left = totalWidth + spaceWidth;
         result.top = maxHeight;
      } else {
         int widgetCount = parent.getChildCount();
         int spaceHeight = this.spacing * (widgetCount - 1);
         // Mirror of the row case, with height as the main axis.
         int totalHeight = this.distributeHeights(parent, availWidth, availHeight - spaceHeight);
         Rect r = scratchBounds;
         int maxWidth = 0;

         for(i = 0; i < widgetCount; ++i) {
            Widget c = parent.getChild(i);
            measureWidget(c, r, availWidth, this.weights[i]);
            maxWidth = Math.max(maxWidth, r.left);
         }

         result.left = maxWidth;
         result.top = totalHeight + spaceHeight;
      }

   }

   @Override
   public final void layoutChildren(ChartComponent parent) {
      int i = 0;
      if(!parent.isEmpty()) {
         int widgetCount;
         int n;
         int widgetWidth;
         int y;
         Border b;
         int x;
         Widget c;
         int att;
         if(this.orientation == 1) {
            widgetCount = parent.getChildCount();
            // n is the total gap size; widgetWidth below actually holds the inner height, which is
            // the cross size each child gets in a row.
            n = this.spacing * (widgetCount - 1);
            b = parent.layoutData;
            x = parent.left + b.paddingLeft;
            y = parent.top + b.paddingTop;
            widgetWidth = parent.height - b.paddingTop - b.paddingBottom;
            // Recomputes the slots against the real inner width, since weights may still hold
            // values from a measure at another size.
            this.distributeWidths(parent, parent.width - b.paddingLeft - b.paddingRight - n, widgetWidth);

            for(i = 0; i < widgetCount; ++i) {
               c = parent.getChild(i);
               att = this.weights[i];
               alignWithin(c, x, y, att, widgetWidth);
               // The next slot starts after this child's slot and one gap; no gap follows the last
               // child.
               x += this.spacing + att;
            }
         } else {
            widgetCount = parent.getChildCount();
            n = this.spacing * (widgetCount - 1);
            b = parent.layoutData;
            x = b.paddingLeft + parent.left;
            y = parent.top + b.paddingTop;
            // Here widgetWidth is the inner width, the cross size for a column.
            widgetWidth = parent.width - b.paddingLeft - b.paddingRight;
            this.distributeHeights(parent, widgetWidth, parent.height - b.paddingTop - b.paddingBottom - n);

            for(i = 0; i < widgetCount; ++i) {
               c = parent.getChild(i);
               att = this.weights[i];
               alignWithin(c, x, y, widgetWidth, att);
               y += this.spacing + att;
            }
         }
      }

   }

   /**
    * Three passes: fixed (mode 0) and percentage (mode 1) sizes are taken first, then share-0
    * children are measured each against an equal slice of what remains, then children with a
    * non-zero share divide what is still left in proportion to their shares. Returns the sum of
    * all slots, which can exceed availMain when the first passes already do.
    */
   private int distributeWidths(ChartComponent scene, int availMain, int availCross) {
      int widgetCount = scene.getChildCount();
      if(this.weights.length < widgetCount) {
         this.weights = new int[widgetCount];
      }

      int p100Count = 0;
      int total100Percent = 0;
      int allocatedSize = 0;

      Border b;
      int sizeMode;
      int mag;
      int k;
      // mode 0: fixed size, 1: percentage, 2: share of the remaining space (0 = measured)
      for(k = 0; k < widgetCount; ++k) {
         b = scene.getChild(k).layoutData;
         sizeMode = b.widthMode;
         mag = b.widthValue;
         switch(sizeMode) {
         case 0:
            this.weights[k] = mag;
            allocatedSize += this.weights[k];
            break;
         case 1:
            // Integer division truncates: 25 percent of 310 gives 77.
            this.weights[k] = mag * availMain / 100;
            allocatedSize += this.weights[k];
            break;
         case 2:
            total100Percent += mag;
            // A share of 0 marks a child sized by its own measurement rather than by share.
            if(mag == 0) {
               ++p100Count;
            }
         }
      }

      int allocatedAutoSize;
      if(p100Count > 0) {
         allocatedAutoSize = 0;
         // Example: availMain 300 with one fixed child of 100 and two measured children gives
         // wantedSize 100.
         int wantedSize = (availMain - allocatedSize) / p100Count;
         int autoLimit = wantedSize;

         for(k = 0; k < widgetCount; ++k) {
            b = scene.getChild(k).layoutData;
            sizeMode = b.widthMode;
            mag = b.widthValue;
            if(sizeMode == 2 && mag == 0) {
               // The limit is the running budget minus what earlier measured children used, so
               // space one leaves unused carries over: if the first child in the example takes 60,
               // the second may take up to 140.
               measureWidget(scene.getChild(k), scratchBounds, autoLimit - allocatedAutoSize, availCross);
               this.weights[k] = scratchBounds.left;
               allocatedAutoSize += this.weights[k];
               autoLimit += wantedSize;
            }
         }

         allocatedSize += allocatedAutoSize;
      }

      if(total100Percent > 0) {
         // What remains after fixed, percentage and measured children, negative if they overran.
         // Example: 200 left with shares 1 and 3 gives 50 and 150; rounding remainders stay
         // unassigned.
         allocatedAutoSize = availMain - allocatedSize;

         for(k = 0; k < widgetCount; ++k) {
            b = scene.getChild(k).layoutData;
            sizeMode = b.widthMode;
            mag = b.widthValue;
            if(sizeMode == 2 && mag != 0) {
               this.weights[k] = mag * allocatedAutoSize / total100Percent;
               allocatedSize += this.weights[k];
            }
         }
      }

      return allocatedSize;
   }

   /**
    * Same three passes as distributeWidths, applied to heights.
    */
   private int distributeHeights(ChartComponent scene, int availMain, int availCross) {
      int widgetCount = scene.getChildCount();
      if(this.weights.length < widgetCount) {
         this.weights = new int[widgetCount];
      }

      int p100Count = 0;
      int total100Percent = 0;
      int allocatedSize = 0;

      Border b;
      int sizeMode;
      int mag;
      int k;
      for(k = 0; k < widgetCount; ++k) {
         b = scene.getChild(k).layoutData;
         sizeMode = b.heightMode;
         mag = b.heightValue;
         switch(sizeMode) {
         case 0:
            this.weights[k] = mag;
            allocatedSize += this.weights[k];
            break;
         case 1:
            // In this method the main axis is availCross, so percentages, equal slices and the
            // leftover are all taken from the third argument, while availMain is only the cross
            // width passed to measureWidget.
            this.weights[k] = mag * availCross / 100;
            allocatedSize += this.weights[k];
            break;
         case 2:
            total100Percent += mag;
            if(mag == 0) {
               ++p100Count;
            }
         }
      }

      int allocatedAutoSize;
      if(p100Count > 0) {
         allocatedAutoSize = 0;
         int wantedSize = (availCross - allocatedSize) / p100Count;
         int autoLimit = wantedSize;

         for(k = 0; k < widgetCount; ++k) {
            b = scene.getChild(k).layoutData;
            sizeMode = b.heightMode;
            mag = b.heightValue;
            if(sizeMode == 2 && mag == 0) {
               measureWidget(scene.getChild(k), scratchBounds, availMain, autoLimit - allocatedAutoSize);
               // The measured height becomes the slot.
               this.weights[k] = scratchBounds.top;
               allocatedAutoSize += this.weights[k];
               autoLimit += wantedSize;
            }
         }

         allocatedSize += allocatedAutoSize;
      }

      if(total100Percent > 0) {
         allocatedAutoSize = availCross - allocatedSize;

         for(k = 0; k < widgetCount; ++k) {
            b = scene.getChild(k).layoutData;
            sizeMode = b.heightMode;
            mag = b.heightValue;
            if(sizeMode == 2 && mag != 0) {
               this.weights[k] = mag * allocatedAutoSize / total100Percent;
               allocatedSize += this.weights[k];
            }
         }
      }

      return allocatedSize;
   }
}
