/*
 * Web chrome client of a WebDialog, in which every override except onReceivedTitle only calls the
 * superclass. A received page title goes to the dialog's listener as PAGE_DOM_CHANGE when one
 * exists. Otherwise it becomes the header text through setTitle, which posts a TITLE request to
 * the UI thread.
 */
package mojo;

import android.graphics.Bitmap;
import android.os.Message;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

final class WebDialogChromeClient extends WebChromeClient {

  private WebDialog owner;

  WebDialogChromeClient(WebDialog webDialog) {
    this.owner = webDialog;
  }

  @Override
  public final void onCloseWindow(WebView window) {
    super.onCloseWindow(window);
  }

  @Override
  public final boolean onCreateWindow(WebView view, boolean isDialog,
      boolean isUserGesture, Message resultMsg) {
    return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
  }

  @Override
  public final void onProgressChanged(WebView view, int newProgress) {
    super.onProgressChanged(view, newProgress);
  }

  @Override
  public final void onReceivedIcon(WebView view, Bitmap icon) {
    super.onReceivedIcon(view, icon);
  }

  @Override
  public final void onReceivedTitle(WebView view, String title) {
    super.onReceivedTitle(view, title);

    PageLoader page = owner;
    if (page.hasListener()) {
      page.fireEvent(PageLoader.PAGE_DOM_CHANGE, title);
    } else {
      page.setTitle(title);
    }
  }
}
