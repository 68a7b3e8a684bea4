package net.brinevio.game;

import mojo.Figure;
import mojo.QuadSprite;
import mojo.TextAppender;
import mojo.TextBuilder;
import mojo.TextLayout2;
import mojo.Transform;

/**
 * An in-game rectangular button.
 */
public final class Button extends Widget
{
	/**
	 * The button slot.
	 */
	public int slot;
	/**
	 * The button tint.
	 */
	public int tint;
	
	/**
	 * Is this button highlighted?
	 */
	public boolean highlighted;
	public int flags;
	
	/**
	 * -1 means no badge; paint skips the badge in that case.
	 */
	private int badge=-1;
	private TextAppender text; private int textHeight;
	/**
	 * -1 means no icon; the overlay is only drawn when an icon is drawn.
	 */
	private int iconIndex=-1;
	private int iconFrame;
	private int iconOffsetY;
	/**
	 * Only read when an icon is set. setIcon always assigns it, so pass -1 there for no overlay.
	 */
	private int overlayIcon;
	private int overlayOffsetY;
	
	public int count;
	public int extra;
	
	/**
	 * Creates a new button.
	 */
	public Button()
	{
		// obtain core font
        TextLayout2 layout=TextLayout2.getInstance(3);
        // The line height lifts the anchor in paint so the label sits at the bottom edge with the
        // icon and badge above it.
        text=layout.createMetrics(); textHeight=layout.getLineHeight();
	}
	
	/**
	 * Initializes the button parameters.
	 * <p>This should be called before the button is activated and shown.
	 *
	 * @param slot the button slot.
	 * @param tint the button tint.
	 * @param badge the button badge sprite.
	 * @param label the button label.
	 * @param highlighted is this button highlighted?
	 */
	public final void setLabel(int slot,int tint,int badge,String label,boolean highlighted)
	{
		// set parameters
		this.slot=slot;
		this.tint=tint;
		this.highlighted=highlighted;

		// set appender
		if (label==null) label="";
		// A null label is replaced by the empty string before it is appended.
		text.appendString(label,0);
		// The label is white when highlighted and grey otherwise; setHighlighted uses the same two
		// colours and must stay in step.
		text.setFrame(highlighted?0xFFFFFFFF:0xFF606060);
		
		// store badge
		this.badge=badge;
	}
	/**
	 * Sets the label text from a text builder.
	 *
	 * @param builder the text builder.
	 */
	public final void setLabelText(TextBuilder builder)
	{
		text.append(builder,0);
	}
	/**
	 * Sets an icon to be displayed.
	 *
	 * @param index the icon index.
	 * @param frame the icon scale.
	 * @param y the icon y offset.
	 * @param overlay the overlay index.
	 * @param oy the overlay y offset.
	 */
	public final void setIcon(int index,int frame,int y,int overlay,int oy)
	{
		this.iconIndex=index;
		this.iconFrame=frame;
		this.iconOffsetY=y;
		this.overlayIcon=overlay;
		this.overlayOffsetY=oy;
	}
	
	/**
	 * Specifies whether this button is highlighted.
	 *
	 * @param highlighted the highlighted flag.
	 */
	public final void setHighlighted(boolean highlighted)
	{
		this.highlighted=highlighted;
		// Same colours as setLabel. The badge also takes this colour in paint, so it dims with the
		// label.
		text.setFrame(highlighted?0xFFFFFFFF:0xFF606060);
	}
	
	/* Widget implementation. */
	
	@Override
	public final void paint()
	{
		// anchor at the bottom center, above the label
		int x=left+width/2,y=top+height-textHeight;
		
		// draw badge if set
		if (badge!=-1)
		{
			// The badge is tinted with the label colour rather than with the tint field.
			int color=text.getFrame();
			QuadSprite quad=GraphicsUtil.getFrame(badge);
			quad.setFrame(color);
			quad.drawAnchored(x,y-1,0x18);
		}
		
		// draw icon if visible
		if (iconIndex!=-1)
		{
			Transform point=Gfx.temp;
			point.setUniformScale(iconFrame);
			// Translation is in 16.16 fixed point, so pixel coordinates are shifted left by 16.
			point.setTranslation(x<<16,(y-iconOffsetY)<<16);
			Figure icons=Figure.getFrame(iconIndex);
			icons.render(0,point);
			// draw overlay if visible
			if (overlayIcon!=-1)
			{
				icons=Figure.getFrame(overlayIcon);
				// translate is relative to the icon's position, so the overlay offset stacks on
				// the icon offset.
				point.translate(0,-overlayOffsetY<<16);
				icons.render(0,point);
			}
		}
		
		// draw label
		text.drawAnchored(x,y+1,0x14);
	}
}
