/*
 * Base for an embedded page, with ids for its events. onBack sends PAGE_BACK to a listener when
 * hasListener reports one, and otherwise closes the page through onFinish.
 */
package mojo;

public abstract class PageLoader  extends Page{

  public static final int PAGE_SHOW        = 1;
  public static final int PAGE_LOADED      = 2;
  public static final int PAGE_ERROR       = 3;
  public static final int PAGE_DOM_CHANGE  = 4;
  public static final int PAGE_URL_REQUEST = 5;
  public static final int PAGE_BACK        = 6;

  public PageLoader() {}

  protected final void onBack() {
    if (hasListener()) {
      fireEvent(PageLoader.PAGE_BACK, null);
    } else {
      onFinish();
    }
  }

  public abstract void onFinish();

  public abstract void setTitle(String title);

  public abstract void loadUrl(String url);
}
