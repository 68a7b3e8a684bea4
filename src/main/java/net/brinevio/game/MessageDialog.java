/*
 * Information dialog filled from a byte stream. read stores the instance in a static field, takes
 * the heading from the inherited versionTag and loads text lines plus label/value pairs. buildMenu
 * shows the heading, each non-blank line, and one button per pair whose action id packs the pair
 * index above a low byte of 2. onEvent unpacks that id to open the pair's value as a URL, while
 * action 1 from the extra button forwards to the target.
 */
package net.brinevio.game;

import mojo.ByteReader;
import mojo.GameScreen;
import mojo.Platform;
import mojo.QuadSprite;
import mojo.ResourceIndex;
import mojo.TextLayout2;

public class MessageDialog extends RadiantBootstrap {
   public static MessageDialog instance;
   protected String heading;
   private String[] texts;
   private String[] labels;
   private String[] values;

   @Override
   public void read(ByteReader reader) {
      instance = this;
      this.heading = versionTag;
      this.readTexts(reader);
   }

   /**
    * Stream order is an ASCII string array, then a short count, then count pairs read label first
    * and value second.
    */
   protected final void readTexts(ByteReader reader) {
      this.texts = reader.readAsciiArray();
      int count = reader.readShort();
      this.labels = new String[count];
      this.values = new String[count];

      for(int i = 0; i < count; ++i) {
         this.labels[i] = reader.readAscii();
         this.values[i] = reader.readAscii();
      }

   }

   @Override
   protected final void buildMenu(ChartComponent panel) {
      int index = 0;
      addPanel(panel, 20, scaled(5));
      panel.setLayout(new BoxLayout(28, 2));
      Border textBorder;
      (textBorder = new Border()).alignX = 1;
      textBorder.setPadding(4);
      Border barBorder = cachedStyle(1, 3);
      Border labelBorder = cachedStyle(1, 4);
      TextLayout2 textFont = ResourceIndex.lookup(3);
      TextLayout2 titleFont = ResourceIndex.lookup(3);
      if(this.heading != null) {
         addLabel(panel, this.heading, titleFont, -44544, textBorder);
      }

      for(int i = 0; i < this.texts.length; ++i) {
         String text;
         if(!JsonUtils.isBlank(text = this.texts[i])) {
            addSelectableLabel(panel, text, textFont, -1, textBorder);
         }
      }

      QuadSprite barSprite = GraphicsUtil.getFrame(37);
      for(; index < this.values.length; ++index) {
         Button2 button;
         (button = new Button2()).setLayout(new BoxLayout(8, 1));
         button.setLayoutData(textBorder);
         // Example: pair 3 gets id 3 << 8 | 2 = 770, and onEvent reads 770 & 255 = 2 and 770 >> 8
         // = 3.
         button.setActionId(index << 8 | 2);
         panel.addChild(button);
         addLabel(button, this.labels[index], textFont, -5592406, labelBorder);
         ButtonBar bar;
         (bar = new ButtonBar()).setSprite(barSprite);
         bar.setFrame(-5592406);
         bar.setLayoutData(barBorder);
         button.addChild(bar);
         button.setListener(this);
      }

   }

   @Override
   protected void buildExtras(ChartComponent panel) {
      addButton(panel, 1);
   }

   @Override
   public void onEvent(int type, Object source, Object data) {
      // Every source is cast to Widget, so only widgets may report to this listener.
      int actionId = ((Widget)source).getActionId();
      switch(actionId & 255) {
      case 1:
         forwardToTarget();
         break;
      case 2:
         String url = this.values[actionId >> 8];
         GameScreen.instance.playClickSound();
         Platform.openUrl(url);
      }

   }
}
