/*
 * Base list screen that sets up a ListStyle and a ListPanel in initScene and rebuilds the rows in
 * rootPanel whenever showEntries gets new entries. Tab taps arrive in handleEvent as kind 1 with
 * the tab id, and selectIndex stores that id in selectedIndex; subclasses override selectIndex to
 * react. rootPanel is set by buildMenu, so showEntries needs the menu built first.
 */
package net.brinevio.game;

import mojo.GameScreen;
import mojo.ResourceIndex;

public class ListScreen extends RadiantBootstrap {
    private Scene scroller;
    
    protected int selectedIndex;
    
    protected int pageSize;
    
    protected int visibleCount;
    
    protected ListStyle listData;
    
    private ChartComponent rootPanel;
    
    private ListPanel listPanel;
    
    protected final @Override void initScene() {
        selectedIndex = 0;
        pageSize = pageCount;
        // visibleCount keeps any value set earlier by setVisibleCount; only an unset 0 becomes 10.
        if (visibleCount == 0) {
            visibleCount = 10;
        }
        listData = new ListStyle();
        listData.tabIds = zeroSlots;
        listData.labels = menuTitles;
        listData.titleFont = ResourceIndex.lookup(6);
        listData.bodyFont = ResourceIndex.lookup(6);
        ListStyle data = listData;
        data.textColor = 0xffffffff;
        data.unselectedColor = 0xffaaaaaa;
        data.selectedColor = 0xffffffff;
        data.unselectedTextColor = 0xffbbbbbb;
        final int count = menuTitles.length;
        // With one tab or none, the tab labels use font 3 instead of font 6.
        if (count <= 1) {
            listData.bodyFont = ResourceIndex.lookup(3);
        }
        listPanel = new ListPanel();
        listPanel.setStyle(listData);
        listPanel.setListener(this);
        scroller = createScene();
        setScene(scroller);
    }
    
    public final void setVisibleCount(int count) {
        visibleCount = count;
    }
    
    public @Override void onEvent(int kind, Object source, Object param) {
    }
    
    /**
     * Returns false for sources it does not handle, so a subclass can process them.
     */
    protected final boolean handleEvent(int kind, Object source, Object param) {
        boolean handled = true;
        if (source == listPanel) {
            switch (kind) {
                case 1:
                    int index = ((Integer)param).intValue();
                    selectIndex(index);
                    break;
                default:
                    break;
            }
        } else if (source == dialog) {
            restoreMenu();
        } else {
            handled = false;
        }
        return handled;
    }

    protected final void showEntries(ScoreRow [] value) {
        listData.entries = value;
        // selectedIndex holds the tab id from the panel event. It is matched against tabIds and is
        // not used as a row index.
        listData.selectedTab = selectedIndex;
        listData.rowCount = pageSize;
        // The old rows are cleared before buildRows adds new ones, and the result is then laid
        // out.
        clearHistory();
        rootPanel.clearChildren();
        listPanel.buildRows(this, rootPanel);
        rootPanel.doLayout();
        listPanel.getContent();
    }
    
    protected void selectIndex(int index) {
        if (selectedIndex != index) {
            selectedIndex = index;
            GameScreen.instance.playClick();
        }
    }
    
    protected final @Override void buildMenu(ChartComponent menu) {
        addPanel(menu, 8, scaled(5), 80);
        rootPanel = menu;
    }
}
