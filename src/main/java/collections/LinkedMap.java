/*
 * Keeps key/value entries in a doubly linked list in insertion order, with forward, reverse and
 * free-running entry iterators that keep working while entries are removed. Every iterator handed
 * out is recorded in a weak-keyed registry. remove() calls onRemove on each recorded iterator
 * before unlinking the node, so a cursor sitting on that node can still follow its links and move
 * off it. Forward and reverse iterators are bounded by the head and tail present when they were
 * created, so entries appended later lie outside their range.
 */
package collections;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

public class LinkedMap implements Iterable {
    /**
     * Entry node: key and value are fixed once built and setValue always throws, while next/prev
     * are rewired by the map; two nodes are equal when their keys and values are equal.
     */
    public static class Node implements Map.Entry {
        public final Object value, key;
        public Node next, prev;

        public Node(Object k, Object v) {
            key = k;
            value = v;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) return true;
            if (o instanceof Node node) {
                return key.equals(node.key) && value.equals(node.value);
            }
            return false;
        }

        public Object getKey() {
            return key;
        }

        public Object getValue() {
            return value;
        }

        public int hashCode() {
            // XOR of the key and value hashes, the form Map.Entry specifies, so equal nodes hash
            // alike.
            return key.hashCode() ^ value.hashCode();
        }

        @Override
        public Object setValue(Object value) {
            throw new UnsupportedOperationException("An entry modification is not supported");
        }

        public String toString() {
            return key + "=" + value;
        }
    }

    /**
     * Registry of live iterators held as weak keys (the value is unused), so an iterator the
     * caller drops can be collected and then stops receiving onRemove calls.
     */
    public final WeakHashMap entries = new WeakHashMap();
    public Node head, tail;
    /**
     * Count of linked nodes, raised by addLast and lowered by remove.
     */
    public int size = 0;

    public static abstract class Listener {
        public abstract void onRemove(Node n);
    }

    /**
     * Walks from cursor to last inclusive; step gives the direction and stepBack the opposite,
     * supplied by ForwardIterator and ReverseIterator.
     */
    public static abstract class LinkedIterator extends Listener implements Iterator {
        public Node last;
        public Node cursor;

        public LinkedIterator(Node f, Node l) {
            last = l;
            cursor = f;
        }

        @Override
        public void onRemove(Node entry) {
            if (last == entry && entry == cursor) {
                cursor = null;
                last = null;
            }
            if (last == entry) {
                last = stepBack(last);
            }
            if (cursor == entry) {
                cursor = advance();
            }
        }

        /**
         * Returns the cursor and advances; once exhausted it returns null instead of throwing.
         */
        public Map.Entry next() {
            Node ret = cursor;
            cursor = advance();
            return ret;
        }

        /**
         * Null at the bound or when either end has been cleared, otherwise one step in this
         * iterator's direction.
         */
        public final Node advance() {
            return cursor == null || cursor == last || last == null ? null : step(cursor);
        }

        public boolean hasNext() {
            return cursor != null;
        }

        abstract public Node stepBack(Node e);

        abstract public Node step(Node e);
    }

    public static class ForwardIterator extends LinkedIterator {
        public ForwardIterator(Node f, Node l) {
            super(f, l);
        }

        @Override
        public Node stepBack(Node e) {
            return e.prev;
        }

        @Override
        public Node step(Node e) {
            return e.next;
        }
    }

    public static class ReverseIterator extends LinkedIterator {
        public ReverseIterator(Node f, Node l) {
            super(f, l);
        }

        @Override
        public Node stepBack(Node e) {
            return e.next;
        }

        @Override
        public Node step(Node e) {
            return e.prev;
        }
    }

    /**
     * Linear scan from head using key.equals; returns the first match or null.
     */
    public Node findNode(Object k) {
        for (Node iterator = head; iterator != null; iterator = iterator.next) {
            if (iterator.key.equals(k)) {
                return iterator;
            }
        }
        return null;
    }

    /**
     * Appends without checking for an existing key; putIfAbsent is the path that keeps keys
     * unique.
     */
    public Node addLast(Object k, Object v) {
        Node e = new Node(k, v);
        size++;
        if (tail == null) {
            head = tail = e;
        } else {
            tail.next = e;
            e.prev = tail;
            tail = e;
        }
        return e;
    }

    /**
     * Follows the live list rather than a fixed range, so it also reaches nodes appended after it
     * was created; atStart means the next call returns head.
     */
    public class EntryIterator extends Listener implements Iterator {
        public Node current;
        public boolean atStart = true;

        @Override
        public void onRemove(Node node) {
            if (node == current) {
                // When current is removed, fall back to its predecessor; if there is none, reset
                // to the start so the next call yields the new head.
                atStart = (current = current.prev) == null;
            }
        }

        public Map.Entry next() {
            if (atStart) {
                current = head;
                atStart = false;
            } else {
                current = (current != null ? current.next : null);
            }
            return current;
        }

        public boolean hasNext() {
            // Before the first call, true if the list has any node; afterwards, only if current
            // has a successor.
            return atStart ? (head != null) : (current != null && current.next != null);
        }
    }

    public Iterator descendingIterator() {
        LinkedIterator it = new ReverseIterator(tail, head);
        entries.put(it, Boolean.FALSE);
        return it;
    }

    public Map.Entry firstEntry() {
        return head;
    }

    public Map.Entry lastEntry() {
        return tail;
    }

    public EntryIterator entryIterator() {
        EntryIterator it = new EntryIterator();
        entries.put(it, Boolean.FALSE);
        return it;
    }

    /**
     * Order-sensitive: sizes must match, then nodes are compared pairwise with Node.equals along
     * both forward iterators.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof LinkedMap)) return false;

        LinkedMap map = (LinkedMap) o;

        if (size() != map.size()) return false;

        Iterator ours = iterator();
        Iterator theirs = map.iterator();

        while (ours.hasNext() && theirs.hasNext()) {
            Object ours2 = ours.next(), theirs2 = theirs.next();

            if (ours2 == null && theirs2 != null) {
                return false;
            }

            if (ours2 != null && !ours2.equals(theirs2)) {
                return false;
            }
        }

        return !(ours.hasNext() || theirs.hasNext());
    }

    /**
     * Sums the entry hashes, so unlike equals the result does not depend on order.
     */
    @Override
    public int hashCode() {
        int hashCode = 0;

        for (Object o : this) {
            hashCode += o.hashCode();
        }

        return hashCode;
    }

    @Override
    public Iterator iterator() {
        LinkedIterator it = new ForwardIterator(head, tail);
        entries.put(it, Boolean.FALSE);
        return it;
    }

    /**
     * Returns the value already stored for k without replacing it, or null after appending a new
     * entry.
     */
    public Object putIfAbsent(Object k, Object v) {
        Node n = findNode(k);

        if (n != null) {
            return n.value;
        }

        addLast(k, v);
        return null;
    }

    public Object remove(Object k) {
        Node e = findNode(k);

        if (e == null) return null;

        size--;

        // Listeners must run before the links below change, because stepBack and advance follow
        // e's prev/next.
        if (!entries.isEmpty()) {
            // Let live iterators move off the node being removed.
            Iterator i = entries.keySet().iterator();
            while (i.hasNext()) {
                ((Listener) i.next()).onRemove(e);
            }
        }

        Node p = e.prev;
        if (p != null) p.next = e.next;
        else head = e.next;

        Node n = e.next;
        if (n != null) n.prev = p;
        else tail = p;

        // Clears the removed node's links so it no longer points into the list.
        e.next = e.prev = null; // unlink

        return e.value;
    }

    public int size() {
        return size;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[");

        for (Iterator iterator = iterator(); iterator.hasNext(); ) {
            sb.append(((Map.Entry) iterator.next()).toString());
            if (iterator.hasNext())
                sb.append(", ");
        }

        sb.append("]");
        return sb.toString();
    }
}
