package unnamed;

import javax.microedition.lcdui.Item;

/**
 * Callback for form items.
 */
public interface ItemHandler {
    /**
     * Handles the specified item.
     *
     * @param item Item.
     */
    void onItem(Item item);
}
