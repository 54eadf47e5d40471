package collections;

import java.util.HashMap;
import java.util.Map;

/*
 * Linked map that also indexes its nodes by key in a HashMap for constant-time lookup.
 */
public class LookupMap extends LinkedMap {
    /**
     * Must always hold exactly the nodes in the linked list, keyed by their keys, because findNode
     * looks only here.
     */
    public final HashMap map = new HashMap();

    @Override
    public Node findNode(Object k) {
        return (Node) map.get(k);
    }

    public boolean contains(Object o) {
        return map.containsKey(o);
    }

    @Override
    public Object putIfAbsent(Object k, Object v) {
        Node n = findNode(k);

        if (n != null) {
            return n.value;
        }

        Node e = addLast(k, v);
        // Without this put, findNode would miss the key and a later putIfAbsent would append a
        // duplicate node.
        map.put(k, e);
        return null;
    }

    @Override
    public Object remove(Object k) {
        // super.remove locates the node through findNode, so the index entry may only be dropped
        // afterwards.
        Object result = super.remove(k);
        map.remove(k);
        return result;
    }

    /*
     * Returns the entry added just before the one for the given key; null if the key is absent.
     */
    public Map.Entry getEntry(Object o) {
        if (!contains(o)) {
            return null;
        }
        // Also null when the key belongs to the first entry.
        return ((Node) map.get(o)).prev;
    }
}
