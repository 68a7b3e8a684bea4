/*
 * Builds a list screen's widget tree from a ListStyle. It adds a header of tab labels and a scroll
 * panel with one row per ScoreRow, each row holding a rank, a name and a score followed by a
 * separator. setStyle must run before buildRows, since buildRows reads the style and the Border
 * and BoxLayout objects that setStyle creates. Taps on tab labels come back through onEvent, which
 * splits the action id and fires it on to this panel's listener.
 */
package net.brinevio.game;

import mojo.EventDispatcher;
import mojo.TextLayout2;

/**
 * Builds the tab bar and the score rows of a list screen.
 *
 */
final class ListPanel extends EventDispatcher {
    
    private BoxLayout spacer;
    
    private BoxLayout gap;
    
    private Border labelStyle;
    
    private Border rankStyle;
    
    private Border nameStyle;
    
    private Border valueStyle;
    
    private Border headerStyle;
    
    private ListStyle style;
    
    /**
     * The scroll panel made by the last buildRows call; null before the first call.
     */
    private ScrollPanel content;
    
    public final ScrollPanel getContent() {
        return content;
    }
    
    /**
     * Action ids hold the event kind in the low byte and the tab id above it. A tab with id 3 has
     * action id 0x301 and fires kind 1 with Integer 3.
     */
    public final @Override void onEvent(int kind, Object source, Object param) {
        Widget component = (Widget)source;
        int commandId = component.getActionId();
        fireEvent(commandId & 0xff, new Integer(commandId >> 8));
    }

    public final void setStyle(ListStyle value) {
        style = value;
        // Borders are built once on the first call. Later calls only swap the style, so the rank
        // width stays measured with the first titleFont.
        if (headerStyle == null) {
            headerStyle = new Border();
            headerStyle.alignY = 5;
            headerStyle.alignX = 5;
            headerStyle.paddingLeft = 10;
            headerStyle.paddingRight = 10;
            TextLayout2 font = style.titleFont;
            final int stringWidth = font.getWidth("0000");
            spacer = new BoxLayout(0, 1);
            labelStyle = new Border();
            labelStyle.alignY = 5;
            labelStyle.alignX = 5;
            labelStyle.setWidth(100, 1);
            rankStyle = new Border();
            rankStyle.setWidth(stringWidth, 0);
            rankStyle.alignX = 2;
            nameStyle = new Border();
            nameStyle.alignX = 1;
            nameStyle.setWidth(1, 2);
            valueStyle = new Border();
            valueStyle.alignX = 2;
            // Layout for each row's name container.
            gap = new BoxLayout(12, 1);
        }
    }
    
    protected final void buildRows(BaseScreen2 model, ChartComponent parent) {
        // parent holds the header and, below it, the scroll panel.
        parent.setLayout(new BoxLayout(4, 2));
        
        final TextLayout2 font = style.bodyFont;
        
        // header holding the tab labels
        ChartComponent header = new ChartComponent();
        header.setLayout(new Theme());
        // This local tab-bar layout shadows the field spacer; the rows use this.spacer.
        BoxLayout spacer = new BoxLayout(20, 1);
        final int selectedTab = style.selectedTab;
        int selectedColor = style.selectedColor;
        int optionColor = style.unselectedTextColor;
        
        // add the top level toolbar
        Label selection = null;
        int[] codes = style.tabIds;
        int count = codes == null ? 0 : codes.length;
        if (count > 0) {
            ChartComponent bar = new ChartComponent();
            for (int a = 0; a < count; a++) {
                final int rValue = codes[a];
                // The tab whose id equals selectedTab gets selectedColor, and the others get
                // unselectedTextColor.
                int currentColor = rValue == selectedTab ? selectedColor : optionColor;
                final Label text = addLabel(bar, style.labels[a], font, currentColor, Border.START);
                text.setAlignment(48);
                text.setActionId((rValue << 8) | 1);
                text.setFocusable(true);
                text.setListener(this);
                // Tabs are pushed to the model only when there is more than one. Only then can one
                // become the selection brought to the front.
                if (count > 1) {
                    model.pushItem(text);
                    if (rValue == selectedTab) {
                        selection = text;
                    }
                }
            }

            bar.setLayout(spacer);
            bar.setLayoutData(Border.create(1, 5));
            header.addChild(bar);
        }
        Border top = new Border();
        top.alignY = 5;
        top.alignX = 5;
        top.widthValue = 0;
        // Header height is one line of the tab font plus 28 pixels.
        top.setHeight(font.getLineHeight() + 28, 0);
        header.setLayoutData(top);
        parent.addChild(header);
        if (selection != null) {
            selection.bringToFront();
        }
        
        // scrollable panel holding the rows
        final ScrollPanel scrollPane = new ScrollPanel();
        content = scrollPane;
        BoxLayout middle = new BoxLayout(4, 2);
        scrollPane.setLayout(middle);
        parent.addChild(scrollPane);
        
        ScoreRow[] scores = style.entries;
        final int size = scores.length;
        for (int a = 0; a < size; a++) {
            final ScoreRow item = scores[a];
            
            ChartComponent scroller = content;
            // Highlighted rows use textColor and the others use unselectedColor.
            final int color = item.highlighted ? style.textColor : style.unselectedColor;
            TextLayout2 titleFont = style.titleFont;
            // draw the rank
            final ChartComponent region1 = new ChartComponent();
            region1.setLayout(this.spacer);
            region1.setLayoutData(labelStyle);
            // rank is stored from 0 and shown from 1: rank 0 prints as "1".
            final String rank = String.valueOf(item.rank + 1);
            addLabel(region1, rank, titleFont, color, rankStyle);
            // draw the name inside its own container
            Border border = Border.START;
            BoxLayout gap = this.gap;
            final ChartComponent region = new ChartComponent();
            region.setLayout(gap);
            region.setLayoutData(nameStyle);
            addLabel(region, item.name, titleFont, color, border);
            region1.addChild(region);
            // draw the score value
            final String value = String.valueOf(item.score);
            addLabel(region1, value, titleFont, color, valueStyle);
            scroller.addChild(region1);
            
            // add spacer to cause a gap between entries
            Spacer rowSeparator = new Spacer();
            rowSeparator.setColor(0x80808080);
            content.addChild(rowSeparator);
        }
    }
    
    /**
     * Adds a label with the given text, font, color and layout data to component and returns it,
     * so callers can set its action id and focus.
     */
    private static Label addLabel(ChartComponent component, final String text, final TextLayout2 font, final int color, final Border layoutStyle) {
        Label caption = new Label();
        caption.setLayoutData(layoutStyle);
        caption.setTextWithFont(text, font);
        caption.setColor(color);
        component.addChild(caption);
        return caption;
    }
    
}
