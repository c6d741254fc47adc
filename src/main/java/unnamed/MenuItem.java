package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A row of an ItemMenuScreen as the screen sees it: its type, height, drawing and layout, focus,
 * and the key and select events the screen passes on. BaseItem is the one implementation.
 */
public abstract class MenuItem {
    /** The item type, as given to the BaseItem constructor (kind); InputField.setMode changes it. */
    public int type;
    public boolean enabled = true;
    public boolean autoScroll = true;
    public int alignment = Graphics.LEFT;
    /**
     * Activation is reported through this command.
     */
    public MenuCommand command;
    /** The screen's selection can land on the item. */
    public boolean selectable = true;
    public boolean focused = false;
    public boolean highlighted = false;
    public boolean mirrored = false;
    /** Set while the item's value is being edited, holds text, or was changed since it got focus. */
    public boolean editing = false;
    public boolean hasText = false;
    public boolean changed = false;
    /** The screen holding the item. */
    public ItemMenuScreen parent;
    /** The application object told about the item's events. */
    public Object owner;

    public abstract int getHeight();

    public abstract void draw(Graphics g, int x, int y);

    public abstract void layout();

    public abstract void setText(String text);

    /**
     * Returns true when the item used the key; the default uses none.
     */
    public boolean handleKey(int e) {
        return false;
    }

    /** The item became the selection of its screen. */
    public void focus() {
        // Focus and highlight are set together here and cleared together by blur.
        focused = true;
        highlighted = true;
    }

    /** The item lost the selection. */
    public void blur() {
        focused = false;
        highlighted = false;
    }

    /** The select key on the item. */
    public void select() {
    }

    /** A full-screen editor opens over the item. */
    public void open() {
    }

    /** Left inside the item (an input field moves its cursor). */
    public void press() {
    }

    /** Right inside the item. */
    public void release() {
    }

    /** A key was released. */
    public void stop() {
    }

    /** One animation step. */
    public void nextFrame() {
    }
}
