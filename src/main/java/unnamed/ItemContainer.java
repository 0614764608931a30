/*
 * A base container for one screen that holds either plain components or tab pages, as chosen by
 * tabMode. While attached is false, changes go into the local items and tabPages vectors and set
 * needsRepaint. Once attached, most changes go to FormCanvas.currentCanvas instead. attach pairs a
 * menu with a MessageHandler, and destroy and onSizeChanged walk every held component to release
 * or reset it.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public class ItemContainer {

    /**
     * The components being shown; in tab mode, the current page's components copied out of its
     * TabPage.
     */
    protected Vector items = null;
    protected Vector tabPages = null;
    protected int selectedTab = 0;
    protected int mode = 1;

    protected int scroll;
    protected int selectedIndex;

    public ScrollMenu menu;
    // 0: the container holds tab pages, 1: it holds plain items
    protected byte tabMode = 1;

    /**
     * The handler given to attach; the menu's own listener is this container, not this handler.
     */
    protected MessageHandler listener;
    protected String title;
    /**
     * While true, adds, title, selection, menu and repaint go to FormCanvas.currentCanvas instead
     * of local state.
     */
    boolean attached = false;
    boolean needsRepaint = true;
    private ItemContainer parent = null;
    protected int width, height;
    /**
     * The first component added is selected, hovered and kept here; removeItem and clearItems
     * leave it unchanged.
     */
    protected UiComponent focusedItem;
    /************************************************
    // VItem icons
    ************************************************/
    public static Image iconFirst = ImageBank.loadImage(3);
    public static Image iconSecond = ImageBank.loadImage(4);
    public static Image iconThird = ImageBank.loadImage(15);
    public static Image iconFourth = ImageBank.loadImage(13);
    public static Image iconFifth = ImageBank.loadImage(16);
    public static Image iconSixth = ImageBank.loadImage(17);
    protected Image background = null;
    /**
     * Static and mutable, so every container shares one set of key codes; ColorPickerForm compares
     * raw key codes against softKeyTwoCode.
     */
    public static int softKeyOneCode = 10;
    public static int softKeyTwoCode = -10;
    public static int keyLeftCode = -22;
    public static int keyRightCode = -23;
    public byte stateFlag = 0x00;
    public byte defaultState = 1;

    public byte lastEvent = 0;

    /**
     * Size starts at FormCanvas's screen size; onSizeChanged replaces it.
     */
    public ItemContainer() {
        this.width = FormCanvas.screenWidth;
        this.height = FormCanvas.screenHeight;
    }

    public void onKeyPressed(int keyCode) {}

    /**
     * In item mode a component with state 7 is refused, in tab mode anything else is; both
     * refusals throw, and sneakyThrow lets the exception leave undeclared.
     */
    public final void addItem(UiComponent item) {
        try {
            if (item == null) return;

            if (items == null) items = new Vector();
            item.setListener(this);

            if (tabMode != 0) {
                if (item.state == 7) throw new Exception("Cannot add VTabPage: VItem expected. Change mode to add Tab page");
                // Adding a plain item drops any stored tab pages, so the two kinds are not held
                // together.
                if (tabPages != null) {
                    tabPages.removeAllElements();
                    tabPages = null;
                }
                // An attached container hands the item to the canvas and returns before storing it
                // or setting needsRepaint.
                if (attached) {
                    FormCanvas.currentCanvas.addItem(item);
                    return;
                }
                // Now add the item in current Vector
                if (items.isEmpty()) {
                    focusedItem = item;
                    focusedItem.setSelected(true);
                    focusedItem.setHovered(true);
                }
                items.addElement(item);
            } else {
                if (item.state == 7) {
                    if (tabPages == null) tabPages = new Vector();
                    TabPage page = (TabPage) item;

                    // Attached to the canvas: let the canvas take the page
                    if (attached) {
                        FormCanvas.currentCanvas.addItem(item);
                        return;
                    }

                    // Add all items of the first page
                    if (tabPages.isEmpty()) {
                        int size = page.getItems().size();
                        for (int i = 0; i < size; ++i) {
                            UiComponent current = (UiComponent) page.getItems().elementAt(i);
                            if (items.isEmpty()) {
                                focusedItem = current;
                                focusedItem.setSelected(true);
                                focusedItem.setHovered(true);
                            }
                            items.addElement(current);
                        }
                    }
                    tabPages.addElement(item);
                    tabPages.size();
                } else {
                    throw new Exception("Cannot add VItem: VTabPage expected. Change mode to add VItems");
                }
            }
            needsRepaint = true;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Does nothing before the first add; the removed item is unselected and unhovered, but
     * focusedItem and selectedIndex do not move.
     */
    public final void removeItem(UiComponent item) {

        if (items == null) return;
        items.removeElement(item);
        item.setSelected(false);
        item.setHovered(false);
        markDirty();
    }

    /**
     * Each component is unselected, unhovered and marked not to repaint before the vectors empty;
     * indices and scroll return to 0, while focusedItem stays.
     */
    public final void clearItems() {

        if (items != null) {
            for (int i = 0; i < items.size(); ++i) {
                UiComponent current = (UiComponent) items.elementAt(i);
                current.setSelected(false);
                current.setHovered(false);
                current.needsRepaint = false;
            }
            items.removeAllElements();
        }
        if (tabPages != null) tabPages.removeAllElements();

        selectedIndex = 0;
        selectedTab = 0;
        scroll = 0;
        if (attached) FormCanvas.currentCanvas.resetScroll();
    }

    /**
     * Needs no instance; it only asks the current canvas to run onPause.
     */
    public static void refreshAll() {
        FormCanvas.currentCanvas.onPause();
    }

    public final void setTitle(String title) {

        if (attached) FormCanvas.currentCanvas.setTitle(title);
        this.title = title;
    }

    public final void selectTab(int index) {

        if (tabMode != 0) return;
        if (tabPages == null) return;
        // An index equal to the page count passes this test but fails the next, so with 3 pages
        // only 0, 1 and 2 change the tab.
        if (index > tabPages.size() || index < 0) return;
        if (index >= 0 && index < tabPages.size()) {
            this.selectedTab = index;
            if (attached) {
                FormCanvas.currentCanvas.activateTab(index);
            } else {
                // When detached, the page's components replace items; the first becomes
                // focusedItem and is selected but, unlike in addItem, not hovered.
                items.removeAllElements();
                Vector tabItems = ((TabPage)tabPages.elementAt(selectedTab)).getItems();
                int size = tabItems.size();
                for (int i = 0; i < size; ++i) {
                    UiComponent current = (UiComponent) tabItems.elementAt(i);
                    if (items.isEmpty()) {
                        focusedItem = current;
                        focusedItem.setSelected(true);
                    }
                    items.addElement(current);
                }
            }
        }
    }

    /**
     * Ignored in tab mode; the index is stored either way, and the canvas moves its focus only
     * when attached.
     */
    public final void setSelectedIndex(int index) {

        if (tabMode != 1) return;
        if (attached) {
            FormCanvas.currentCanvas.focusItemIndex(index);
        } else {
            needsRepaint = true;
        }
        selectedIndex = index;
    }

    protected final ScrollMenu getMenu() {
        return this.menu;
    }

    protected final MessageHandler getListener() {
        return this.listener;
    }

    /**
     * A null menu or handler leaves the old pair in place; each successful attach resets lastEvent
     * to 0.
     */
    public final void attach(ScrollMenu menu, MessageHandler listener) {

        if (menu == null || listener == null) return;
        this.menu = menu;
        this.listener = listener;
        this.menu.setListener(this);
        this.lastEvent = 0x00;
        if (attached) FormCanvas.currentCanvas.showMenu(this.menu, this.listener);
    }

    /**
     * Sets tab mode and returns true; it must run before TabPages are added, since item mode
     * refuses them.
     */
    public final boolean switchToTabs(byte viewMode) {

        if (attached) FormCanvas.currentCanvas.setViewMode((byte) 0);
        tabMode = 0;
        return true;
    }

    public final boolean setMode(byte mode) {

        if (attached) {
            FormCanvas.currentCanvas.setAlignment(mode);
        }
        this.mode = mode;
        return true;
    }

    public final void setParent(ItemContainer p) {
        this.parent = p;
    }

    public final ItemContainer getParent() {
        return this.parent;
    }

    public final void requestRepaint() {

        if (attached) FormCanvas.currentCanvas.repaint();
    }

    /**
     * Calls updateLayout on every component held for the current mode and on the menu, then nulls
     * the vector and every reference field, so the container needs new items before reuse.
     */
    public final void destroy() {

        if (tabMode == 0) {
            if (tabPages != null) {
                Vector items;
                items = new Vector();
                for (int i = 0; i < tabPages.size(); ++i) {
                    items = ((TabPage) tabPages.elementAt(i)).getItems();
                    for (int j = 0; j < items.size(); ++j) {
                        ((UiComponent) items.elementAt(j)).updateLayout();
                    }
                }

                tabPages = null;
            }
        } else {
            if (items != null) {
                for (int i = 0; i < items.size(); ++i) {
                    ((UiComponent) items.elementAt(i)).updateLayout();
                }
                items = null;
            }
        }
        if (focusedItem != null) focusedItem = null;
        if (menu != null) menu.updateLayout();
        menu = null;
        listener = null;
        title = null;
        parent = null;
        background = null;
    }

    /**
     * Resets selection and scroll to 0, reshows the menu with its selection reset and calls reset
     * on every component; failures are printed, not thrown.
     */
    public void onSizeChanged(int w, int h) {

        try {
            this.width = w;
            this.height = h;
            selectedIndex = 0;
            scroll = 0;

            if (menu != null) {
                menu.onShow();
                menu.resetSelection();
            }
            if (tabMode == 0) {
                Vector items = new Vector();
                int size = tabPages.size();
                for (int i = 0; i < size; ++i) {
                    items = ((TabPage) tabPages.elementAt(i)).getItems();
                    int nsize = items.size();
                    for (int j = 0; j < nsize; ++j) {
                        ((UiComponent) items.elementAt(j)).reset();
                    }
                }
            } else {
                if (items != null) {
                    for (int i = 0; i < items.size(); ++i) {
                        ((UiComponent) items.elementAt(i)).reset();
                    }
                }
            }
            needsRepaint = true;
        } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println("Exception in side size changed method    :::: " + ex);

        }
    }

    // Marks the container for a new layout after an item change
    protected final void markDirty() {

        if (attached) {
            FormCanvas.currentCanvas.relayoutItems();
        } else {
            needsRepaint = true;
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is erased, so the cast checks nothing and the original Throwable propagates; the
        // RuntimeException return type lets callers write throw sneakyThrow(t) so the compiler
        // sees the path end.
        throw (T) thrown;
    }
}
