package net.brinevio.game;

import mojo.TextLayout2;

/**
 * Display settings and data for the list screen.
 *
 */
public final class ListStyle {
    /**
     * List of IDs shown as top level tabs of the list.
     */
    public int[] tabIds;
    
    /**
     * List of names matching tabIds.
     */
    public String[] labels;
    
    /**
     * Font used for the list rows.
     */
    public TextLayout2 titleFont;
    
    /**
     * Font used for the tab labels.
     */
    public TextLayout2 bodyFont;
    
    /**
     * All colors are ARGB.
     */
    public int textColor;
    
    public int unselectedColor;
    
    public int selectedColor;
    
    public int unselectedTextColor;
    
    /**
     * Id of the selected tab, matched against tabIds, not an index into entries.
     */
    public int selectedTab;
    
    /**
     * Page size copied from ListScreen.
     */
    public int rowCount;
    
    /**
     * A set of ranked entries to display
     * in the scoreboard.
     */
    public ScoreRow[] entries;
    
}
