package unnamed;

/**
 * Receives what happens to menu items (BaseItem.fireCommand reports action 5 when an item is
 * activated, InputField reports edits through onChange) and is told by Dispatcher when the
 * screen size changed, so pending layout changes can be applied.
 */
public interface ItemObserver {
    void onItemAction(BaseItem item, int action);

    /** The item's value changed (InputField reports 7 after an edit). */
    void onChange(BaseItem item, int action);

    /**
     * Called by Dispatcher after the screen size changed; layout changes held back are applied
     * here.
     */
    void commitChanges();
}
