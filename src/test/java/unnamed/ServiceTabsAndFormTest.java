package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The service tabs as the controller drives them (levels give the order, a level selects its tab)
 * and the form calls it makes on ItemMenuScreen (first selectable row, hiding a field, targets).
 * Same headless set-up as ItemMenuScreenKeysTest. Not run yet: its classes are still excluded.
 */
public class ServiceTabsAndFormTest {

    @BeforeClass
    public static void startDevice() throws Exception {
        ImSession.device();
    }

    /**
     * A tab's visible flag stands for its service being signed in.
     */
    private static ChatEntry tab(int level, boolean signedIn) {
        ChatEntry e = new ChatEntry(level, "s" + level, null);
        e.visible = signedIn;
        return e;
    }

    @Test
    public void tabsFollowLevelsAndALevelSelectsItsTab() {
        ArrowBar bar = new ArrowBar();
        // The order of addLevel, 7, 3, 5, fixes the tab order, not the order the entries are added
        // in.
        bar.addLevel(7);
        bar.addLevel(3);
        bar.addLevel(5);
        bar.addEntry(tab(5, false));
        bar.addEntry(tab(3, true));
        bar.addEntry(tab(7, true));
        assertEquals(7, bar.getTab(0).index);
        assertEquals(3, bar.getTab(1).index);
        assertEquals(5, bar.getTab(2).index);
        // Two of the three entries are signed in.
        assertEquals(2, bar.status);

        bar.setLevel(5);
        assertEquals(5, bar.getSelected().index);
        assertEquals(5, bar.selectedAccount);

        // clear resets the pending count but keeps all three tabs.
        bar.markUnread(0);
        assertEquals(1, bar.getPendingCount());
        bar.clear();
        assertEquals(0, bar.getPendingCount());
        assertEquals(3, bar.count);
        // setLabel selects the tab of its level too.
        bar.setLabel(3);
        assertEquals(3, bar.getSelected().index);
    }

    @Test
    public void formSelectsFirstSelectableRowAndDropsAHiddenField() {
        ItemMenuScreen form = new ItemMenuScreen(1003);
        ListItem text = new ListItem(-1, 0, "text");
        text.selectable = false;
        InputField name = new InputField("Name", 2, Resources.labelFont, Resources.textFont);
        CheckableItem box = new CheckableItem(4, "box");
        form.addItem(text);
        form.addItem(name);
        form.addItem(box);
        // The text row is not selectable, so the first selectable row is the name field.
        form.setSelection(form.items, -1);
        assertSame(name, form.selectedItem);

        // Hiding the selected field removes it from items and moves the selection to the next row.
        name.setVisible(false);
        assertFalse(form.items.contains(name));
        assertSame(box, form.selectedItem);

        Object pending = new Object();
        form.setTarget(pending, 0);
        assertSame(pending, form.getTarget(0));
    }
}
