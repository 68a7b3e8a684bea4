/*
 * Shows web content in a full-screen Android dialog built on the UI thread, while callers on other
 * threads only record their requests. show, onFinish, setTitle and loadUrl each set a bit through
 * postAction. run takes and clears all bits at once and then acts on them. A SHOW request creates
 * the dialog, title text, progress bar and web view. The listener and client classes call back
 * into onBack, fireEvent and progressBar.
 */
package mojo;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

final class WebDialog extends PageLoader implements Runnable {

  /**
   * Holds request bits not yet handled by run, with 0 meaning no run is queued. It is read and
   * written under the lock on this.
   */
  private volatile int pendingFlags;

  private static final int FLAGS_SHOW = 1;
  private static final int FLAGS_EXIT = 2;
  private static final int FLAGS_TITLE = 4;
  private static final int FLAGS_URL = 8;

  private String url;
  private String title;

  private Dialog dialog;

  public final void show() {
    postAction(FLAGS_SHOW);
  }

  @Override
  public final void onFinish() {
    postAction(FLAGS_EXIT);
  }

  @Override
  public final void setTitle(String title) {
    this.title = title;
    postAction(FLAGS_TITLE);
  }

  @Override
  public final void loadUrl(String url) {

    this.url = url.indexOf(':') == -1 ? "file:///android_asset/" + url : url;

    postAction(FLAGS_URL);
  }

  // collects requests and posts a single run() to the UI thread
  private void postAction(int mask) {
    boolean post;
    synchronized (this) {
      // Only the call that finds no bits pending posts run. Later calls before run clears the bits
      // only add to them, so several requests share one run.
      post = pendingFlags == 0;
      pendingFlags |= mask;
    }

    if (post) {
      Platform.activity.runOnUiThread(this);
    }
  }

  @Override
  public final void run() {
    int flags;
    synchronized (this) {
      // Clearing the bits under the lock means any request made while run works posts a fresh run.
      flags = pendingFlags;
      pendingFlags = 0;
    }

    // EXIT outranks every other bit in the same batch: the dialog is dismissed and dropped, and
    // any SHOW, TITLE or URL bits with it are discarded.
    if ((flags & FLAGS_EXIT) != 0) {
      if (dialog != null) {
        dialog.dismiss();
        dialog = null;
      }
    } else {
      if ((flags & FLAGS_SHOW) != 0) {
        dialog = new Dialog(Platform.activity, android.R.style.Theme);
        Window window = dialog.getWindow();
        // Window features must be requested before setContentView, which comes at the end of this
        // block.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setBackgroundDrawable(null);
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Dialog dialog = this.dialog;
        Context context = dialog.getContext();

        // Cookie syncing is set up and cookies are accepted before the web view is created.
        CookieSyncManager.createInstance(Platform.activity);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // The back key on the dialog reaches onBack through the key listener.
        dialog.setOnKeyListener(new WebDialogKeyListener(this));

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(0);

        {
          LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
              ViewGroup.LayoutParams.FILL_PARENT,
              ViewGroup.LayoutParams.FILL_PARENT);
          layout.setLayoutParams(params);
        }

        RelativeLayout header = new RelativeLayout(context);
        {
          header.setBackgroundColor(0);
          LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(
              ViewGroup.LayoutParams.FILL_PARENT,
              ViewGroup.LayoutParams.WRAP_CONTENT);
          header.setLayoutParams(headerParams);
          layout.addView(header);
        }

        titleView = new TextView(context);
        {
          titleView.setBackgroundColor(0);
          titleView.setTextColor(Color.WHITE);
          titleView.setPadding(0, 4, 0, 0);
          titleView.setTypeface(Typeface.DEFAULT_BOLD);
          titleView.setGravity(Gravity.BOTTOM | Gravity.CENTER);
          // Until a title arrives, the header shows the localized text for "Connecting".
          titleView.setText(Resources2.localize("Connecting"));
          LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
              ViewGroup.LayoutParams.FILL_PARENT,
              ViewGroup.LayoutParams.WRAP_CONTENT);
          titleView.setLayoutParams(titleParams);
          header.addView(titleView);
        }

        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        progressBar.setIndeterminate(true);
        {
          RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(
              ViewGroup.LayoutParams.WRAP_CONTENT,
              ViewGroup.LayoutParams.WRAP_CONTENT);
          progressParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
          progressParams.addRule(RelativeLayout.CENTER_VERTICAL);
          progressBar.setLayoutParams(progressParams);
          // The spinner starts hidden. The view client shows it when a page starts and hides it
          // when loading finishes or fails.
          progressBar.setVisibility(View.INVISIBLE);
          progressBar.setPadding(2, 4, 2, 4);
          header.addView(progressBar);
        }

        Bitmap closeButtonImage = Platform.loadBitmap("ui/close.png");
        BitmapDrawable closeButtonDrawable = new BitmapDrawable(
            Platform.activity.getResources(),
            closeButtonImage);

        ImageButton closeButton = new ImageButton(context);
        {
          int padding = closeButton.getPaddingLeft();
          closeButton.setPadding(padding, 4, padding, 4);
          closeButton.setBackgroundColor(0);
          closeButton.setImageDrawable(closeButtonDrawable);
          closeButton.setFocusable(true);
          // A tap on the close button also goes to onBack, the same as the back key.
          closeButton.setOnClickListener(new WebDialogClickListener(this));
          RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(
              ViewGroup.LayoutParams.WRAP_CONTENT,
              ViewGroup.LayoutParams.WRAP_CONTENT);
          buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
          buttonParams.addRule(RelativeLayout.CENTER_VERTICAL);
          closeButton.setLayoutParams(buttonParams);
          header.addView(closeButton);
        }

        webView = new WebView(context);
        {
          LinearLayout.LayoutParams webViewParams = new LinearLayout.LayoutParams(
              ViewGroup.LayoutParams.FILL_PARENT,
              ViewGroup.LayoutParams.FILL_PARENT);
          webView.setLayoutParams(webViewParams);
          webView.setClickable(true);
          webView.requestFocus();
          // The view and chrome clients report page events and titles back to this dialog.
          webView.setWebViewClient(new WebDialogViewClient(this));
          webView.setWebChromeClient(new WebDialogChromeClient(this));
          layout.addView(webView);
        }

        {
          WebSettings settings = webView.getSettings();

          // JavaScript, UTF-8 as the default text encoding, and pinch zoom with built-in controls
          // are enabled for every page.
          settings.setJavaScriptEnabled(true);
          settings.setDefaultTextEncodingName("UTF-8");
          settings.setSupportZoom(true);
          settings.setBuiltInZoomControls(true);
        }

        this.dialog.setContentView(layout);
        this.dialog.show();
      }

      // TITLE and URL act only on an existing dialog. A request made before any SHOW is dropped
      // unless SHOW is in the same batch, in which case the dialog is built first.
      if (dialog != null) {
        if ((flags & FLAGS_TITLE) != 0 && titleView != null) {
          titleView.setText(title);
        }
        if ((flags & FLAGS_URL) != 0) {
          webView.loadUrl(url);
        }
      }
    }
  }

  private WebView webView;

  private TextView titleView;

  /**
   * The field is protected so WebDialogViewClient in the same package can toggle it.
   */
  protected ProgressBar progressBar;
}
