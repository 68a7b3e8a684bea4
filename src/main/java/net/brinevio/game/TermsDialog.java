/*
 * Terms-of-service variant of the message dialog with a fixed heading, NO and YES buttons, and no
 * static instance registration. YES clears game flag 8 and switches to the main menu, and NO
 * forwards to the target. Any other action, such as a link button, falls through to
 * MessageDialog.onEvent.
 */
package net.brinevio.game;

import mojo.ByteReader;
import mojo.GameScreen;
import mojo.InputHandler;

public final class TermsDialog extends MessageDialog {
   @Override
   public final void read(ByteReader reader) {
      heading = "Terms of Service";
      readTexts(reader);
   }

   @Override
   protected final void buildExtras(ChartComponent panel) {
      addButton(panel, 4, "NO", null, -1);
      addChoice(panel, 3, "YES", null, -1);
   }

   @Override
   public final void onEvent(int type, Object source, Object data) {
      switch(((Widget)source).getActionId() & 255) {
      case 3:
         GameMain.setFlag(8, false);
         // Accepted: the main menu follows and keeps this dialog's back target.
         InputHandler next = MainMenuScreen.instance;
         next.target = target;
         GameScreen.instance.changeScreen(next);
         break;
      case 4:
         forwardToTarget();
         break;
      default:
         super.onEvent(type, source, data);
      }

   }
}
