package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One page of a tabbed form (state 7). FormCanvas draws its caption or icon in the tab row and
 * lays out its items below the row when the page is selected.
 */
final class TabPage extends UiComponent {

	private final String label;
	private final String caption;
	private final Image icon;
	private final ItemContainer owner;
	private final Vector items = new Vector();

	TabPage(String caption, Image icon, ItemContainer owner) {
		this(caption, icon, owner, caption);
	}

	TabPage(String label, Image icon, ItemContainer owner, String caption) {
		this.state = 7;
		this.label = label;
		this.icon = icon;
		this.owner = owner;
		this.caption = caption;
	}

	Vector getItems() {
		return items;
	}

	void append(UiComponent item) {
		item.setListener(owner);
		items.addElement(item);
	}

	void remove(UiComponent item) {
		items.removeElement(item);
	}

	/**
	 * The list becomes the page's only item.
	 */
	void setList(ListView list) {
		items.removeAllElements();
		append(list);
	}

	public String getLabel() {
		return label;
	}

	String getCaption() {
		return caption;
	}

	Image getImage() {
		return icon;
	}

	/**
	 * The height of the tab row. Bar mode 1 puts the icons in the upper half and the caption bar
	 * below them; the other modes use the whole height for the icon or the text.
	 */
	int getContentHeight() {
		int height = Math.max(icon == null ? 0 : icon.getHeight(), lineHeight) + 2;
		return owner.mode == 1 ? 2 * height : height;
	}

	/**
	 * The y of a list placed below the tab row.
	 */
	int getKey() {
		return getContentHeight();
	}

	/**
	 * Runs on the page being left: its items lose the focus and an open choice closes.
	 */
	void deactivate() {
		for (int i = 0; i < items.size(); i++) {
			UiComponent item = (UiComponent) items.elementAt(i);
			item.setSelected(false);
			item.setHovered(false);
			if (item instanceof ChoiceItem)
				((ChoiceItem) item).collapse();
		}
	}

	protected void updateLayout() {
	}

	public void onShow() {
	}

	public void paint(Graphics g) {
	}

	protected void onKeyPressed(int key) {
	}

	protected void onKeyReleased(int key) {
	}

	protected void onKeyRepeated(int key) {
	}

	protected void onPress(int x, int y) {
	}
}
