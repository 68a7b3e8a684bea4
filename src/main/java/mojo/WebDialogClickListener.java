/*
 * Close-button click handler that passes each click to the dialog's onBack.
 */
package mojo;

import android.view.View;

final class WebDialogClickListener implements android.view.View.OnClickListener {

  private WebDialog owner;

  WebDialogClickListener(WebDialog webDialog) {
    this.owner = webDialog;
  }

  @Override
  public final void onClick(View v) {
    owner.onBack();
  }
}
