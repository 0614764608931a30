/*
 * Represents one node of a tree list with display text, fonts, colors, an icon and an optional
 * vector of child nodes. addChild keeps children in case-insensitive name order through
 * insertSorted. The collapsed flag picks one of two shared ItemContainer icons through updateIcon,
 * which collapse and setPopulated call after changing state.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class ListNode {

	public String name;
	public String label;
	public String subtitle;
	public int depth = 1;
	public Image icon;
	public Object userData;
	/**
	 * Null until the first addChild; after that it holds ListNode elements in name order.
	 */
	public Vector children;
	public int type;
	public Font font = FormCanvas.defaultFont;
	public Font secondaryFont = FormCanvas.defaultFont;
	public int textColor;
	private int backColor;
	public int color;
	public boolean populated;
	public boolean collapsed = true;
	public boolean dragging;
	public boolean highlighted;
	public boolean visible = true;
	public boolean dirty;
	public boolean hidden;
	private boolean sorted = true;
	public Image selectedIcon;

	/**
	 * Both constructors run this after setting their text fields. Text and accent colors become
	 * RGB 0 (black) and the background becomes 0xFFFFFF (white), and depth and the flags go back
	 * to their defaults.
	 */
	private void init()
	{
		userData = new Object();

		depth = 1;
		textColor =  Integer.parseInt("000000", 16);
		backColor = Integer.parseInt("FFFFFF", 16);
		color = Integer.parseInt("000000", 16);

		populated = false;
		collapsed = true;

		dragging = false;
		dirty = false;
		visible = true;
	}

	public ListNode( String label )
	{
		this.label = label;
		// Sort order uses name, not label, and setLabel later changes only label.
		this.name = label;
		subtitle = FormCanvas.emptyString;
		type = 2;
		init();
	}

	public ListNode()
	{
		label = FormCanvas.emptyString;
		name = FormCanvas.emptyString;
		subtitle = FormCanvas.emptyString;
		type = 2;
		init();
	}

	final public void setLabel(String _label)
	{
		if( _label != null ) label = _label;
	}

	final public void setTextColor(int color)
	{
		textColor = color;
		this.color = color;
	}

	final public boolean isExpanded()
	{
		if( !collapsed ) return true;
		return false;
	}

	final public void setPopulated( boolean popped )
	{
		populated = popped;
		updateIcon();
	}

	final public void collapse()
	{
		collapsed = true;
		updateIcon();
	}

	/**
	 * Swaps only between the two shared icons: collapsed picks iconThird and expanded picks
	 * iconFifth. A null icon gets the icon for the current state, and any other icon is left as
	 * set.
	 */
	final public void updateIcon()
	{
		if (collapsed) {
			if (icon == null) {
				icon = ItemContainer.iconThird;
			}else if (icon.equals(ItemContainer.iconFifth)) {
				icon = ItemContainer.iconThird;
			}
		} else {
			if (icon == null) {
				icon = ItemContainer.iconFifth;
			}else if (icon.equals(ItemContainer.iconThird)) {
				icon = ItemContainer.iconFifth;
			}
		}
	}

	final public void addChild(ListNode _child)
	{
		populated = true;
		if( children==null )
		{
			children = new Vector();
			// The first child sets the icon directly from the collapsed state, replacing any
			// custom icon.
			if( collapsed )
			{
					icon = ItemContainer.iconThird;
			}
			else
			{
				icon = ItemContainer.iconFifth;
			}
		}
		if (sorted) {
			insertSorted( _child, 0, children.size() );
		} else if (!sorted) {
			children.addElement(_child);
		}
	}

	// binary search for the position that keeps children ordered by name, ignoring case
	private void insertSorted( ListNode _child, int low, int high)
	{
		for( ;; )
		{
			if( low==high )
			{
				children.insertElementAt( _child, low );
				return;
			}
			if( compareNames(_child, (ListNode)children.elementAt(low)) < 0)
			{
				children.insertElementAt( _child, low );
				return;
			}
			if( low+1==high )
			{
				children.insertElementAt( _child, high );
				return;
			}
			int mid = (low+high)/2;;
			// The element at low is already known not to exceed the child, so low can move past
			// it. Example: names [a, c, e] with d gives mid 1 and low 1, then mid 2 gives high 2
			// and low 2, so d is inserted at 2.
			if (compareNames(_child, (ListNode)children.elementAt(mid)) < 0 ) { high = mid; low++; } else low = mid;
		}
	}

private static int compareNames(ListNode a, ListNode b)
{
	return a.name.toLowerCase().compareTo( b.name.toLowerCase() );
}

	final public void removeChild(ListNode _child)
	{
		// populated and the icon stay as they are even when the last child is removed.
		if( populated && children != null ) children.removeElement(_child);
	}

	public final void setUserData(Object data)
	{
		if(userData==null) userData = new Object();
		userData = data;
	}
}
