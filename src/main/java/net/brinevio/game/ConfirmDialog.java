/*
 * Modal text-entry dialog that shows an optional heading and message above a length-limited text
 * field, with CANCEL and OK buttons. Every outcome goes through finish, which stores it in the
 * Marker from getResult and then forwards to the base class. The base class's own forwarding is
 * overridden, so leaving the dialog by any other route records a cancel. The on-screen keyboard is
 * shown when the dialog appears and hidden when it loses focus.
 */
package net.brinevio.game;

import mojo.GameScreen;
import mojo.Marker;
import mojo.Platform;
import mojo.ResourceIndex;
import mojo.TextLayout2;

/**
 * Text input dialog. The Marker from getResult receives code 0 with the field text for OK,
 * or code 1 with null for cancel or close.
 */
public final class ConfirmDialog extends RadiantBootstrap {
   private TextField input;
   private String heading;
   private String message;
   private String hint;
   private int maxLength;
   private Marker result;

   public ConfirmDialog(String title, String message, String hint, int maxLength) {
      this.heading = title;
      this.message = message;
      this.hint = hint;
      this.maxLength = maxLength;
      this.result = new Marker();
   }

   public final Marker getResult() {
      return this.result;
   }

   @Override
   public final void onShow() {
      // Platform.showSoftKeyboard here is paired with Platform.hideSoftKeyboard in onFocusLost.
      super.onShow();
      Platform.showSoftKeyboard();
      currentScene.setActive(this.input);
   }

   @Override
   public final void onFocusLost() {
      Platform.hideSoftKeyboard();
      super.onFocusLost();
   }

   /**
    * Calls super.forwardToTarget directly, because going through this class's override would call
    * finish again and recurse without end.
    */
   private void finish(int code, String text) {
      this.result.set(code, text);
      super.forwardToTarget();
   }

   @Override
   protected final void forwardToTarget() {
      this.finish(1, null);
   }

   @Override
   public final int mapKeyCode(int keyCode) {
      return keyCode;
   }

   @Override
   public final void onEvent(int type, Object source, Object data) {
      // The field reports here when it fires its listener, and that counts as OK with the current
      // text. Button ids 2 and 1 are the ones created in buildExtras; any other id is ignored.
      if(source == this.input) {
         GameScreen.instance.playClickSound();
         this.finish(0, this.input.getText());
      } else if(source instanceof Widget) {
         int actionId = ((Widget)source).getActionId();
         if(actionId == 2) {
            GameScreen.instance.playClickSound();
            this.finish(1, null);
         } else if(actionId == 1) {
            GameScreen.instance.playClickSound();
            this.finish(0, this.input.getText());
         }
      }

   }

   @Override
   protected final void buildMenu(ChartComponent panel) {
      addPanel(panel, 80, scaled(15));
      panel.setLayout(new BoxLayout(32, 2));
      TextLayout2 titleFont = ResourceIndex.lookup(3);
      TextLayout2 textFont = ResourceIndex.lookup(3);
      if(this.heading != null) {
         addLabel(panel, this.heading, titleFont, -1, Border.START);
      }

      if(this.message != null) {
         addLabel(panel, this.message, textFont, -6254, Border.START);
      }

      Border inputBorder = new Border();
      inputBorder.alignX = 5;
      (this.input = new TextField()).setFont(textFont);
      this.input.setMaxLength(this.maxLength);
      this.input.setColor(-6254);
      this.input.setLayoutData(inputBorder);
      this.input.setListener(this);
      // A hint, when given, becomes the field's starting text rather than leaving the field empty.
      if(this.hint != null) {
         this.input.setText(this.hint);
      }

      panel.addChild(this.input);
   }

   @Override
   protected final void buildExtras(ChartComponent panel) {
      addButton(panel, 2, "CANCEL", null, -1);
      addChoice(panel, 1, "OK", null, -1);
   }
}
