package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Horizontal bar of tabs (ChatEntry) with a left and a right arrow: the service tabs of the main
 * screens and the conversation tabs of the chat view. Left and right step through the tabs; the
 * selected tab is the current event, whose code Messenger.handleKey reads.
 */
public final class ArrowBar {
    /**
     * Guarded by the synchronized methods; count and size always equal tabs.size() after each
     * change.
     */
    private final Vector tabs = new Vector();
    public int count = 0;
    public int selected = 0;
    public int width = 0;
    public int height = 0;
    public boolean visible = true;
    /** Set while the view under the bar is scrolled away from its newest line. */
    public boolean active = false;
    public boolean needsLayout = true;
    /** Tabs show the protocol icon before their label. */
    public boolean protocolIcons = false;
    private int unreadMask = 0;
    /** How many tabs are marked unread. */
    public int unreadCount = 0;
    private int style = 0;
    private int backgroundColor = Resources.paletteColors[0];
    private int textColor = Resources.paletteColors[4];
    private Image leftArrow;
    private Image rightArrow;
    private final Font font = Resources.boldFont;
    private static ChatEntry noEvent;
    /** The account levels (Contact.level) in the order their tabs are shown; see addLevel. */
    private final Vector levels = new Vector();
    /** The level (ChatEntry.index) of the selected tab; -1 while there is none. */
    public int selectedAccount = -1;
    /** How many tabs stand for a signed-in service (ChatEntry.visible). */
    public int status = 0;
    /** = count (ConversationStore's name). */
    public int size = 0;

    public ArrowBar() {
        // Measures once at construction so height is set before the first paint: with no tabs and
        // no arrows it is the font height + 4.
        layout();
    }

    public final void setArrows(Image left, Image right) {
        this.leftArrow = left;
        this.rightArrow = right;
        this.needsLayout = true;
    }

    public final void setStyle(int style) {
        this.style = style;
        this.needsLayout = true;
    }

    public final void setColors(int background, int text) {
        this.backgroundColor = background;
        this.textColor = text;
    }

    public final void setSize(int w, int h) {
        this.width = w;
        this.needsLayout = true;
        layout();
    }

    public final synchronized void addTab(ChatEntry tab) {
        // Levels are compared as Integer objects; a tab whose level was never added goes last.
        int order = levels.indexOf(new Integer(tab.index));
        int at = tabs.size();
        if (order >= 0) {
            // Tabs follow the order of the levels added before them; unknown levels go last.
            for (int i = 0; i < tabs.size(); i++) {
                int other = levels.indexOf(new Integer(((ChatEntry) tabs.elementAt(i)).index));
                // Inserts before the first tab of a later or unknown level, so tabs of one level
                // stay together in the order they were added.
                if (other < 0 || other > order) {
                    at = i;
                    break;
                }
            }
        }
        tabs.insertElementAt(tab, at);
        count = tabs.size();
        size = count;
        // Keeps the same tab selected when a tab is inserted at or before it. For example, with
        // selected 2 and an insert at 1, selected becomes 3. The very first tab (count 1) stays at
        // 0.
        if (at <= selected && count > 1) {
            selected++;
        }
        updateStatus();
        needsLayout = true;
        layout();
    }

    public final ChatEntry getTab(int index) {
        if (index < 0 || index >= count) {
            return null;
        }
        return (ChatEntry) tabs.elementAt(index);
    }

    /** The tab whose tag is key, ignoring case. */
    public final ChatEntry findTab(String key) {
        if (key == null) {
            return null;
        }
        for (int i = 0; i < count; i++) {
            ChatEntry tab = (ChatEntry) tabs.elementAt(i);
            // Tabs whose tag is not a String are skipped.
            if (tab.key instanceof String && key.toLowerCase().equals(((String) tab.key).toLowerCase())) {
                return tab;
            }
        }
        return null;
    }

    public final ChatEntry getSelected() {
        return getTab(selected);
    }

    /** The selected tab; an entry with code 0 while there is none. */
    public final ChatEntry getEvent() {
        ChatEntry tab = getSelected();
        if (tab == null) {
            // One shared placeholder, made on first need, stands in for every empty bar.
            if (noEvent == null) {
                noEvent = new ChatEntry(-1, "", null);
            }
            tab = noEvent;
        }
        return tab;
    }

    public final synchronized void removeAll() {
        tabs.removeAllElements();
        count = 0;
        size = 0;
        selected = 0;
        selectedAccount = -1;
        status = 0;
        unreadMask = 0;
        unreadCount = 0;
        needsLayout = true;
    }

    /** Forgets the unread marks and the scrolled state. */
    public final void reset() {
        unreadMask = 0;
        unreadCount = 0;
        active = false;
    }

    public final void select(byte index) {
        if (index >= 0 && index < count) {
            selected = index;
            selectedAccount = ((ChatEntry) tabs.elementAt(index)).index;
            // Selecting a tab clears its unread mark.
            unreadMask &= ~(1 << index);
            countUnread();
        }
    }

    public final void selectNext() {
        if (count > 0) {
            // The index goes through a byte, so select only reaches tabs 0 to 127.
            select((byte) ((selected + 1) % count));
        }
    }

    public final void selectPrevious() {
        if (count > 0) {
            // Adding count keeps the operand non-negative so the step wraps: with count 4 and
            // selected 0, (0 + 3) % 4 = 3.
            select((byte) ((selected + count - 1) % count));
        }
    }

    /** Marks tab index as holding unread messages until it is selected. */
    public final void markUnread(int index) {
        // The mask has 32 bits, so tabs from 32 on are never marked; the selected tab is not
        // marked either, as it is being read.
        if (index >= 0 && index < 32 && index != selected) {
            unreadMask |= 1 << index;
            countUnread();
        }
    }

    public final boolean isUnread(int index) {
        return index >= 0 && index < 32 && (unreadMask & (1 << index)) != 0;
    }

    /** relayout: measure again before the next paint; markRead: clear the selected tab's mark. */
    public final void update(boolean relayout, boolean markRead) {
        if (relayout) {
            needsLayout = true;
            updateStatus();
        }
        if (markRead) {
            unreadMask &= ~(1 << selected);
            countUnread();
        }
    }

    private void layout() {
        // Height is the tallest of the font, each tab's frames and the left arrow, plus 4. For
        // example, a font of 14 and icons of 16 give 20.
        int h = font.getHeight() + 4;
        for (int i = 0; i < count; i++) {
            int frameHeight = ((ChatEntry) tabs.elementAt(i)).getMaxHeight() + 4;
            if (frameHeight > h) {
                h = frameHeight;
            }
        }
        // Only the left arrow is measured, so both arrows are taken to be the same size.
        if (leftArrow != null && leftArrow.getHeight() + 4 > h) {
            h = leftArrow.getHeight() + 4;
        }
        height = h;
        needsLayout = false;
    }

    /**
     * The bar across the top: arrows at both ends while there is more than one tab, the tabs'
     * icons in a row (the selected one framed, unread ones underlined) and the selected tab's
     * label in the middle when tabs have no icons.
     */
    public final synchronized void paint(Graphics g) {
        if (needsLayout) {
            layout();
        }
        // Layout runs before this check so height stays current even while the bar is hidden or
        // empty.
        if (!visible || count == 0) {
            return;
        }
        g.setClip(0, 0, width, height);
        g.setColor(backgroundColor);
        g.fillRect(0, 0, width, height);
        int left = 2;
        int right = width - 2;
        // Arrows only appear when there is another tab to step to.
        if (count > 1) {
            if (leftArrow != null) {
                g.drawImage(leftArrow, left, height >> 1, Graphics.LEFT | Graphics.VCENTER);
                left += leftArrow.getWidth() + 2;
            }
            if (rightArrow != null) {
                g.drawImage(rightArrow, right, height >> 1, Graphics.RIGHT | Graphics.VCENTER);
                right -= rightArrow.getWidth() + 2;
            }
        }
        g.setFont(font);
        int x = left;
        // Tabs past the right edge are not drawn.
        for (int i = 0; i < count && x < right; i++) {
            ChatEntry tab = (ChatEntry) tabs.elementAt(i);
            Image icon = null;
            if (tab.frames != null && tab.frames.length > 0) {
                // A tab with two or more frames shows frame 1 while selected and frame 0
                // otherwise.
                icon = tab.frames[i == selected && tab.frames.length > 1 ? 1 : 0];
            }
            int tabWidth;
            if (icon != null) {
                tabWidth = icon.getWidth() + 4;
                g.drawImage(icon, x + 2, height >> 1, Graphics.LEFT | Graphics.VCENTER);
            } else if (i == selected || style == 3) {
                String label = tab.label != null ? tab.label : "";
                tabWidth = font.stringWidth(label) + 6;
                g.setColor(textColor);
                g.drawString(label, x + 3, (height - font.getHeight()) >> 1, Graphics.LEFT | Graphics.TOP);
            } else {
                continue;
            }
            g.setColor(textColor);
            if (i == selected) {
                g.drawRect(x, 1, tabWidth - 1, height - 3);
            }
            if (isUnread(i)) {
                g.drawLine(x + 1, height - 2, x + tabWidth - 2, height - 2);
            }
            x += tabWidth;
        }
        // Restores the full-screen clip so the painting that follows is not cut to the bar.
        g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
    }

    /** = setSize(w, h) (ContactListScreen's name). */
    public final void resize(int w, int h) {
        setSize(w, h);
    }

    /** = paint(g) (ImageListMenu's name). */
    public final void draw(Graphics g) {
        paint(g);
    }

    // Other names the controller (AppContext2) uses for the members above.

    /** Same as addTab. */
    public final void addEntry(ChatEntry tab) {
        addTab(tab);
    }

    /** Same as getTab. */
    public final ChatEntry getLabel(int index) {
        return getTab(index);
    }

    /**
     * Counts the set bits of the 32-bit mask.
     */
    private void countUnread() {
        int n = 0;
        for (int i = 0; i < 32; i++) {
            if ((unreadMask & (1 << i)) != 0) {
                n++;
            }
        }
        unreadCount = n;
    }

    // Second names used by Messenger, ItemMenuScreen, ContactListScreen and AppContext2.

    public final void setIcons(Image left, Image right) {
        setArrows(left, right);
    }

    /** The marks go (reset); the tabs stay, so a tab can be selected right after (setLabel). */
    public final void clear() {
        reset();
    }

    /** = getTab(index) (ContactListScreen reads the service tabs so). */
    public final ChatEntry get(int index) {
        return getTab(index);
    }

    /** = getTab(index) (ConversationStore's name). */
    public final ChatEntry getEntry(int index) {
        return getTab(index);
    }

    // The service tabs as the controller (AppContext2) drives them: one level per account.

    /** Registers an account level; tabs added later are kept in the order of their levels. */
    public final synchronized void addLevel(int level) {
        Integer key = new Integer(level);
        // A level added twice keeps its first position.
        if (!levels.contains(key)) {
            levels.addElement(key);
        }
    }

    /** Selects the tab of the account with this level (ChatEntry.index); others stay as they are. */
    public final void setLevel(int level) {
        for (int i = 0; i < count; i++) {
            if (((ChatEntry) tabs.elementAt(i)).index == level) {
                select((byte) i);
                return;
            }
        }
    }

    /** = setLevel(level): the tab labelled for this account becomes the selected one. */
    public final void setLabel(int level) {
        setLevel(level);
    }

    /** The tabs with unread messages (= unreadCount). */
    public final int getPendingCount() {
        return unreadCount;
    }

    private void updateStatus() {
        int n = 0;
        for (int i = 0; i < tabs.size(); i++) {
            if (((ChatEntry) tabs.elementAt(i)).visible) {
                n++;
            }
        }
        status = n;
        // On an empty bar selectedAccount keeps its old value here; removeAll sets it to -1.
        if (selected < tabs.size()) {
            selectedAccount = ((ChatEntry) tabs.elementAt(selected)).index;
        }
    }
}
