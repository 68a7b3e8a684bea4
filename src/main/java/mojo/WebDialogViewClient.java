/*
 * Web view client of a WebDialog that reports page start, finish and load errors to the dialog's
 * listener and toggles its spinner. Link requests are offered to the listener as PAGE_URL_REQUEST,
 * SSL errors cancel the load, and the remaining overrides only call the superclass.
 */
package mojo;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Message;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class WebDialogViewClient extends WebViewClient {

  private WebDialog owner;

  WebDialogViewClient(WebDialog webDialog) {
    this.owner = webDialog;
  }

  @Override
  public final boolean shouldOverrideUrlLoading(WebView view, String url) {
    final WebDialog dialog = owner;
    final Flag flag = new Flag();
    // handled starts as true, so unless a listener clears it, this returns false and the web view
    // loads the URL itself. A listener that sets it to false makes this return true, and the web
    // view skips the load.
    flag.handled = true;
    dialog.fireEvent(PageLoader.PAGE_URL_REQUEST, flag);
    return !flag.handled;
  }

  @Override
  public final void onPageStarted(WebView view, String url, Bitmap favicon) {
    super.onPageStarted(view, url, favicon);
    owner.fireEvent(PageLoader.PAGE_SHOW, null);
    owner.progressBar.setVisibility(View.VISIBLE);
  }

  @Override
  public final void onPageFinished(WebView view, String url) {
    super.onPageFinished(view, url);

    owner.fireEvent(PageLoader.PAGE_LOADED, null);

    owner.progressBar.setVisibility(View.INVISIBLE);
  }

  @Override
  public final void onReceivedError(WebView view, int errorCode,
      String description, String failingUrl) {

    // The error description becomes the event payload.
    owner.fireEvent(PageLoader.PAGE_ERROR, description);

    owner.progressBar.setVisibility(View.INVISIBLE);
  }

  @Override
  public final void onReceivedSslError(WebView view,
      SslErrorHandler handler, SslError error) {
    // Any certificate error cancels the request instead of continuing it.
    handler.cancel();
  }

  @Override
  public final void onTooManyRedirects(WebView view, Message cancelMsg,
      Message continueMsg) {
    super.onTooManyRedirects(view, cancelMsg, continueMsg);
  }

  @Override
  public final void onFormResubmission(WebView view, Message dontResend,
      Message resend) {
    super.onFormResubmission(view, dontResend, resend);
  }

  @Override
  public final void onLoadResource(WebView view, String url) {
    super.onLoadResource(view, url);
  }

  @Override
  public final void onReceivedHttpAuthRequest(WebView view,
      HttpAuthHandler handler, String host, String realm) {
    super.onReceivedHttpAuthRequest(view, handler, host, realm);
  }
}
