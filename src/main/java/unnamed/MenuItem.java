/*
 * A ListNode that carries menu data. The two constructors both set name and type and create an
 * empty extras vector and a new SortedVector for children; they differ in whether the second value
 * goes to userData or to label. A separate list of unique strings, children2, is created on the
 * first addChild. copy builds a new item from another item's displayed fields.
 */
package unnamed;

import java.util.Vector;

public final class MenuItem extends ListNode {
    public static int ITEM_WIDTH = 14, ITEM_HEIGHT = 10;
    /**
     * Worked out once at class load: counter = 15 and nextId = 17. Later changes to ITEM_WIDTH do
     * not update them.
     */
    public static int counter = ITEM_WIDTH + 1;
    public static int nextId = counter + 2;

    public java.lang.String personalMessage = "";
    public java.lang.String iconName;
    public int position = -1;
    public boolean focused;

    public Vector extras;
    public String hint = "";

    public byte status = 3;
    public Vector children2 ;

    public boolean handled;
    public boolean visible2;
    public boolean done;

    public MenuItem(java.lang.String name, java.lang.Object data, int id) {
        extras = new Vector(1, 1);
        this.name = name;
        userData = data;
        type = id;
        children = new SortedVector();
    }// MenuItem

    /**
     * A String second argument selects this overload, so the value goes to label instead of
     * userData.
     */
    public MenuItem(java.lang.String title, java.lang.String value,
                    int id) {
        extras = new Vector(1, 1);
        label = value;
        name = title;
        type = id;
        children = new SortedVector();
    }// MenuItem

    public final void addChild(java.lang.String val) {
        if (children2 == null) {
            children2 = new Vector();
        }
        // A duplicate, by equals, is ignored, so each child string appears only once.
        if (!children2.contains(val))
            children2.addElement(val);
    }// addChild

    public final void removeChild(String name) {
        if (children2 != null) {
            children2.removeElement(name);
        }
    }// removeChild

    public final void setHint(java.lang.String val) {
        hint = val;
    }// setHint

    public final java.lang.String getHint() {
        return hint;
    }// getHint

    public final void setIconName(java.lang.String val) {
        // Stored in the inherited subtitle, not in the iconName field.
        subtitle = val;
    }// setIconName

    public final java.lang.String getIconName() {
        return subtitle;
    }// getIconName

    public final void setTarget(java.lang.Object val) {
        userData = val;
    }// setTarget

    public final java.lang.Object getTarget() {
        return userData;
    }// getTarget

    /**
     * Returns status, not the id passed to the constructor.
     */
    public final byte getType() {
        return status;
    }

    public final boolean hasType() {
        // status starts at 3, so a new item reports false until status is set to another value.
        if (status == -1 || status == 3)
            return false;
        return true;
    }

    public final java.lang.String init() {
        return name;
    }

    public final void markDone(boolean val) {
        done = val;
    }// markDone

    public final boolean isDone() {
        return done;
    }

    /**
     * Copies name, userData, type, label, subtitle, status, icons and hidden. extras, children2,
     * hint, position and the flags start fresh, and children is a new empty SortedVector.
     */
    static MenuItem copy(MenuItem src) {
        MenuItem target = new MenuItem(src.name, src.userData,
                src.type);
        target.setLabel(src.label);
        target.subtitle = src.subtitle;
        target.status = src.status;
        target.icon = src.icon;
        target.hidden = src.hidden;
        target.selectedIcon = src.selectedIcon;
        return target;
    }
}
