/*
 * Shows a paged list of purchasable items and starts purchases through the platform billing task.
 * Items come from read, which must run before initScene because page allocation uses the array
 * length. Unlock state is a static bit mask indexed by item id, which selectIndex uses to choose
 * between the BUY button and an unlocked hint. onShow connects billing, onPageChosen records the
 * product and queues this object so run hands it to billing, and onEvent reports the outcome.
 */
package net.brinevio.game;

import mojo.ByteReader;
import mojo.Platform;
import mojo.QuadSprite;

public final class HintDialog extends PageFlipScreen {

    /**
     * Filled by read, with indexes matching page indexes, so items[i] is the item shown on page i.
     */
    private PurchaseItem[] items;
    private String pendingProduct;
    private AsyncTask billingTask;
    private Widget buyButton;
    /**
     * Bit n set means the item with id n is unlocked; it is shared by every instance and by the
     * static checks.
     */
    static int unlockMask;
    private QuadSprite lockIcon;

    @Override
    public final void read(ByteReader p_in) {
        int i_qty = p_in.readShort();
        items = new PurchaseItem[i_qty];
        for (int i = 0; i < i_qty; i++) {
            PurchaseItem item = new PurchaseItem();
            item.read(p_in);
            items[i] = item;
        }
    }

    @Override
    protected final void initScene() {
        super.initScene();
        resetFade();
        allocatePages(items.length);
        for (int i = 0; i < items.length; i++) {
            PurchaseItem item = items[i];
            setPage(i, item.slot, item.title, item.subtitle);
        }
    }

    @Override
    protected final void buildExtras(ChartComponent p_comp) {
        addButton(p_comp, 1);
        buyButton = addChoice(p_comp, 2, "BUY", null, -1);
    }

    /**
     * Snaps to the first page whose item has this id; an unknown id leaves the page unchanged.
     */
    public final void selectItemById(int i_id) {
        for (int i = 0; i < items.length; i++) {
            if (items[i].id == i_id) {
                snapToPage(i);
                break;
            }
        }
    }

    public final boolean hasItem(int i_id) {
        boolean z_found = false;
        for (int i = 0; i < items.length; i++) {
            if (items[i].id == i_id) {
                z_found = true;
                break;
            }
        }
        return z_found;
    }

    public static boolean hasUnlocks() {
        return unlockMask != 0;
    }

    /**
     * Returns false at the first locked item, so an empty item list yields true.
     */
    public final boolean allUnlocked() {
        boolean all = false;
        for (int i = 0; i < items.length; i++) {
            if (!isItemUnlocked(items[i].id)) return all;
        }
        all = true;
        return all;
    }

    // Check if the item's bit is set in the unlock mask
    public static boolean isItemUnlocked(int id) {
        // Negative ids are never unlocked, and Java masks the shift count to five bits, so only
        // ids 0 to 31 get their own bit; id 3 tests bit value 8.
        if (id >= 0) {
            int n = 1 << id;
            if ((HintDialog.unlockMask & n) != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected final void onPageChosen(int index) {
        // Choosing a locked page starts a purchase, but only for items with a locale entry, whose
        // alias is the product name.
        if (!isItemUnlocked(items[index].id)) {
            GameMain.instance.playClickSound();
            PurchaseItem item = items[index];
            LocaleEntry entry = LocaleTable.instance.findById(item.id);
            if (entry != null) {
                showMessage("Requesting Purchase...", true);
                // Stored before queueing because run and the purchase-result branch of onEvent
                // both read it.
                pendingProduct = entry.alias;
                Platform.queueTask(this);
            }
        }
    }

    @Override
    protected final void selectIndex(int index) {
        super.selectIndex(index);
        // Unlocked items hide BUY and set the icon that drawAliens draws; locked items show BUY
        // and clear the icon.
        boolean isUnlocked = isItemUnlocked(items[index].id);
        buyButton.setVisible(!isUnlocked);
        if (isUnlocked) {
            showHint("UNLOCKED", -16711864);
            pageText.appendString("", 0);
            lockIcon = GraphicsUtil.getFrame(51);
        } else {
            lockIcon = null;
            showHint("PREMIUM UPGRADES", -1);
        }
    }

    @Override
    public final void onShow() {
        super.onShow();
        restoreMenu();
        if (!Platform.isNetworkConnected()) {
            showMessage("Connection Failed", false);
        } else {
            // The billing task is fetched once and reused; if the platform returns none, the
            // dialog says so and skips listener setup.
            if (billingTask == null) {
                billingTask = Platform.getBilling();
                if (billingTask == null) {
                    showMessage("Service Unavailable", false);
                    return;
                }
            }
            billingTask.setListener(this);
            // Only a task that is not yet available is started; its connection result comes back
            // through onEvent.
            if (!billingTask.isAvailable()) {
                showMessage("Connecting...", true);
                billingTask.start();
            }
        }
    }

    @Override
    public final void onFocusLost() {
        // Clearing the product and detaching the listener means a result arriving after focus is
        // lost is not acted on here.
        pendingProduct = null;
        if (billingTask != null) {
            billingTask.removeListener(this);
        }
        super.onFocusLost();
    }

    @Override
    public final void run() {
        AsyncTask task = Platform.getBilling();
        task.process(pendingProduct);
    }

    @Override
    public final void drawAliens() {
        super.drawAliens();
        if (lockIcon != null) {
            int x = GameMain.screenWidth / 2;
            // Centres the icon horizontally, 40 units below the page height plus the title height.
            int y = pageHeight + 40 + titleText.getHeight();
            lockIcon.drawAnchored(x, y, 20);
        }
    }

    @Override
    public final void onEvent(int event, Object source, Object data) {
        if (source == dialog) {
            // Reapplying the current page refreshes BUY visibility and the hint after a dialog
            // closes.
            restoreMenu();
            selectIndex(currentPage());
        } else {
            if (source == billingTask) {
                switch (event) {
                    case 1:
                        showMessage("Service Unavailable", false);
                        break;
                    case 2:
                        restoreMenu();
                        break;
                    case 5:
                        // Event 5 delivers purchase results; only the resource named like the
                        // pending product decides success, and a missing entry or one that is not
                        // ok counts as failure.
                        Resource[] res = (Resource[]) data;
                        if (pendingProduct != null) {
                            Resource r = Resource.findByName(res, pendingProduct);
                            if (r != null && r.isOk()) {
                                showMessage("Thank you for your support!", false);
                            } else {
                                showMessage("Purchase Failed", false);
                            }
                        }
                        break;
                    default:
                        break;
                }
            } else {
                super.onEvent(event, source, data);
            }
        }
    }
}
