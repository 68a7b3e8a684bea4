/*
 * Dialog key listener in which releasing the back key calls onBack and consumes the event. The key
 * press itself and all other keys are left to default handling.
 */
package mojo;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class WebDialogKeyListener implements DialogInterface.OnKeyListener {

  private WebDialog owner;

  WebDialogKeyListener(WebDialog webDialog) {
    this.owner = webDialog;
  }

  @Override
  public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

    boolean result = false;

    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
      owner.onBack();
      result = true;
    }

    return result;
  }
}
