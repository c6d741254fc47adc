package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Resource cache of a messenger service.
 */
public final class ResourceCache {
    /**
     * Creates a new resource cache.
     *
     * @param listener      Messenger service.
     * @param statuses      Status list.
     */
    public ResourceCache(MessengerService listener, Vector statuses) {
        // Both tables are local and dropped when the constructor returns, so the arguments are not
        // kept.
        Hashtable cache = new Hashtable(5);
        cache = new Hashtable(15);
    }
}
