/*
 * Mutable holder for one login entry's value, text and flags; toString passes value to
 * ChatConfig.getProtocolLetter.
 */
package unnamed;

public final class LoginInfo {
    public Object value = "";
    public String name = "";
    public String label = "";
    public boolean visible = false;
    public boolean enabled = false;
    public boolean locked = false;
    public boolean hidden = false;
    public boolean selected = false;

    /**
     * Leaves value, visible, enabled and selected unchanged, so callers set those fields directly.
     */
    public final void set(String name, String label, boolean locked, boolean hidden) {
        this.name = name;
        this.label = label;
        this.locked = locked;
        this.hidden = hidden;
    }

    public final String toString() {
        return ChatConfig.getProtocolLetter(this.value);
    }
}
