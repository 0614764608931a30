/*
 * Draws and tracks a checkbox row: a box image, an optional icon beside it, and a label that wraps
 * across several lines when it is too wide. onShow measures the label against the screen width and
 * sets rowHeight and lineSpacing. onPress places the row at a given position and recomputes the
 * same values, and paint uses them with the box images held in ItemContainer. The dirty flag, set
 * through setEnabled, greys the row and blocks toggling. The enabled flag, set by updateLayout
 * after the label and icon are released, makes paint draw nothing.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CheckItem extends UiComponent {

	/** Whether the item is checked or not */
	private	boolean			checked;

	/** The label of the item */
	private	String			label;

	/** the label split into lines when it's too wide */
	private	Vector			wrappedLines;

	/** The icon drawn beside the box */
	private Image			checkIcon;

	/** Whether an icon is set or not */
	private boolean			hasCheckIcon;

	/**
	 * The constructor runs onShow at once, so the label is measured before any icon can be set;
	 * onShow reads hasCheckIcon, so the wrap width only leaves room for an icon if onShow runs
	 * after setCheckIcon.
	 */
	public CheckItem(final String title) {
		 try{
            this.state = 1;
            this.label = title;
            this.onShow();
		}
		catch(Exception e){ e.printStackTrace(); }
	}

	public void onShow(){
		int usedWidth;
		this.maxWidth = FormCanvas.screenWidth - (ItemContainer.softKeyOneCode + FormCanvas.selectorImage.getWidth() + 2);
		// With an icon, twice the icon width is reserved on top of the padding, the spacing and
		// the box width.
		if(this.hasCheckIcon)  usedWidth = this.paddingX + this.spacing + ItemContainer.iconSecond.getWidth() + 2 * this.checkIcon.getWidth();
		else   usedWidth = this.paddingX + this.spacing + ItemContainer.iconSecond.getWidth();

		// Only a label wider than the space left is wrapped, and each wrapped line adds
		// rowSpacing, so three lines at a rowSpacing of 14 give a rowHeight of 42. A label that
		// fits leaves wrappedLines null and takes one rowSpacing.
		if(this.font.stringWidth(this.label) > this.maxWidth - usedWidth){
			this.wrappedLines = this.wrapText(this.label, this.maxWidth - usedWidth, 0, this.font);
			this.rowHeight = this.rowSpacing * this.wrappedLines.size();
		} else if(this.label != null){
            this.rowHeight = this.rowSpacing;
		}
		// lineSpacing holds the bottom edge of the row: its top, paddingY, plus its height.
		this.lineSpacing = this.paddingY + this.rowHeight;
	}

	public void paint(Graphics g) {
		if ( this.enabled ) return;
		// A focused row uses the shared colorX, other rows use colorLight, and a dirty row uses
		// colorDisabled; the chosen color is also used for the box fill and the text.
		if ( !this.dirty ) {
			if(this.isFocused()) g.setColor ( CheckItem.colorX);
			else  g.setColor ( this.colorLight );
		}else g.setColor( this.colorDisabled );

		int textX;
		// height of the row: the tallest of the text, the box and the icon
		int contentHeight;
		// contentHeight is the largest of lineHeight, the box height and, when an icon is set, the
		// icon height. With lineHeight 16, a box of 12 and an icon of 20 it is 20, and every image
		// is centred on half of it.
		if(this.hasCheckIcon) {
			if(this.checkIcon.getHeight() > this.lineHeight || ItemContainer.iconSecond.getHeight() > this.lineHeight) {
				if(this.checkIcon.getHeight() > ItemContainer.iconSecond.getHeight()) {
					contentHeight = this.checkIcon.getHeight();
				} else {
					contentHeight = ItemContainer.iconSecond.getHeight();
				}
			} else {
				contentHeight = this.lineHeight;
			}
		} else if(ItemContainer.iconSecond.getHeight() > this.lineHeight) {
			contentHeight = ItemContainer.iconSecond.getHeight();
		} else {
			contentHeight = this.lineHeight;      
		}

		// fill the box area with the current color before drawing the box
		Image box = Image.createImage ( ItemContainer.iconSecond.getWidth(), ItemContainer.iconSecond.getHeight() );
		// The box area is filled with the current color through an offscreen image of the box's
		// size, and the checked or unchecked image is then drawn over it.
		Graphics boxGraphics = box.getGraphics();
		boxGraphics.setColor( g.getColor() );
		boxGraphics.fillRect(0, 0, box.getWidth(), box.getHeight());
		g.drawImage ( box, this.paddingX + this.spacing, this.paddingY + contentHeight / 2, Graphics.VCENTER|Graphics.LEFT );
		
		if(this.checked) {
			g.drawImage(ItemContainer.iconFirst, this.paddingX + this.spacing, this.paddingY + contentHeight / 2, Graphics.VCENTER|Graphics.LEFT);
		} else {
			g.drawImage(ItemContainer.iconSecond, this.paddingX + this.spacing, this.paddingY + contentHeight / 2, Graphics.VCENTER|Graphics.LEFT);
		}

		if(this.hasCheckIcon) {
			// With an icon, the text starts after the box, the icon and one spacing on each side
			// of the icon; without one, it starts after the box and one spacing.
			textX = this.paddingX + this.spacing + ItemContainer.iconSecond.getWidth() + (this.spacing << 1) + this.checkIcon.getWidth();
		} else {
			textX = this.paddingX + this.spacing + ItemContainer.iconSecond.getWidth() + this.spacing; 
		}

		if(this.wrappedLines != null) {
			// Wrapped lines are drawn from paddingY down, while a single label is anchored by its
			// bottom one pixel above the bottom of contentHeight.
			this.drawLines(g, this.wrappedLines, 0, textX, this.paddingY, this.font, g.getColor(), contentHeight - 3);
		} else if(this.label != null) {
			g.setFont ( this.font );
			g.drawString(this.label, textX, this.paddingY + contentHeight - 1, Graphics.BOTTOM|Graphics.LEFT);
		}

		if(this.hasCheckIcon) {
			g.drawImage(this.checkIcon, this.paddingX + this.spacing + ItemContainer.iconSecond.getWidth() + this.spacing, this.paddingY + contentHeight / 2, Graphics.VCENTER|Graphics.LEFT);
		}
	}
	protected void onKeyReleased(int id){}
	
	protected void onKeyRepeated(int id) {
		if ( this.dirty ) return;
		// Game action 8 is Canvas.FIRE; it or softKeyTwoCode flips the check state, and every key
		// that dirty does not block is then forwarded to the canvas.
		if( FormCanvas.currentCanvas.getGameAction(id) == 8 || id == ItemContainer.softKeyTwoCode ){
			if ( this.checked ){ this.checked = false; }
			else this.checked = true;
		}
		FormCanvas.currentCanvas.forwardKey(id);
	}

	protected void onKeyPressed(int id){}

	protected void onPress(int x, int y) {
		// paddingX and paddingY serve as the row's position, so this moves the row and redoes
		// onShow's height and bottom-edge math.
		this.paddingX = x;
		this.paddingY = y;
		
		if ( this.wrappedLines != null ) {
            this.rowHeight = this.rowSpacing * this.wrappedLines.size();
        }else if ( this.label != null ) { 
            this.rowHeight = this.rowSpacing;
        }

        this.lineSpacing = this.paddingY + this.rowHeight;
        this.needsRepaint = true;
    }

	public void setPressed(boolean checked) {
		// Ignored while dirty, so a disabled row keeps its state.
		if ( !this.dirty )
			this.checked = checked;
	}

	public void setCheckIcon(final Image icon) {
		this.checkIcon = icon;
		if(icon != null) {
			this.hasCheckIcon = true;
		} else {
			this.hasCheckIcon = false;
		}
	}

	public boolean isPressed() {
		return this.checked;
	}

	public void setEnabled(boolean enable) {
		// Enabling here sets dirty and hides the row, which stops both key toggling and
		// setPressed.
		this.dirty = enable;
		this.setVisible(!enable);
	}
	public void updateLayout() {
		try{
			this.enabled = true;
			this.label = null;
			
			if ( this.wrappedLines != null )
				this.wrappedLines.removeAllElements();
			this.wrappedLines = null;
			this.checkIcon = null;
		} catch ( Exception e) { e.printStackTrace(); }
	}

}
