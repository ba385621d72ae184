/*
 * Keeps key-value pairs in insertion order in a doubly linked list with head, tail and size
 * fields, and finds keys by a linear scan with equals. Iterators are registered as weak keys in
 * the iterators map. removeNode notifies every registered iterator before unlinking the node, so
 * each one can move its cursor or end off the removed node. The ascending iterator is bounded by
 * the tail captured when it was created, so entries added later are not visited. The iterator from
 * iteratorWithAdditions follows next links and does see them. Nodes are fixed entries, and
 * setValue throws.
 */
package tree;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

/**
 *  SafeIterableMap is a Map which allows modifications during iteration.
 *  Iterators register themselves as removal listeners, so that removing an entry
 *  while iterating does not break a running iteration.
 *
 */
@SuppressWarnings("unchecked")
public class SafeIterableMap<K, V> implements Iterable<Map.Entry<K, V>>
{
    /**
     * The underlying data structure is a doubly linked list; returns the node
     * holding the given key, or null if there is none.
     */
    protected Node<K, V> get(K k)
    {
        // Walks from head comparing with key.equals(k), so lookup takes linear time; returns null
        // when the walk runs past the tail.
        Node<K, V> currentNode = head;

        while (currentNode != null)
        {
            if (currentNode.key.equals(k))
                break;

            currentNode = currentNode.next;
        }

        return currentNode;
    }

    /**
     * When the key is present, returns its value and leaves it unchanged. Otherwise it appends and
     * returns null, so a stored null value looks the same as a fresh insert.
     */
    public V putIfAbsent(K key, V value)
    {
        Node<K, V> current = get(key);

        if (current != null)
            return current.value;

        addNode(key, value);

        return null;
    }

    /**
     * Always appends at the tail without checking the key, so calling it directly can add a second
     * node with the same key, which get() never reaches behind the first.
     */
    protected final Node<K, V> addNode(K key, V val)
    {
        final Node<K, V> newNode = new Node<>(key, val);

        ++size;

        // An empty list has both head and tail null; testing tail alone is enough because the two
        // are set together.
        if (tail == null)
        {
            head = newNode;
            tail = head;
        }
        else
        {
            tail.next = newNode;
            newNode.previous = tail;
            tail = newNode;
        }

        return newNode;
    }

    /**
     * Returns the removed value, or null when the key is absent.
     */
    public V removeNode(K k)
    {
        Node<K, V> toRemove = get(k);

        if (toRemove == null)
            return null;

        --size;

        // Listeners run before the links change, so an iterator can still follow the node's next
        // and previous links to step away from it.
        if (!iterators.isEmpty())
        {
            for (OnRemovedListener<K, V> listener : iterators.keySet())
                listener.onRemoved(toRemove);
        }

        if (toRemove.previous != null)
            toRemove.previous.next = toRemove.next;
        else
            head = toRemove.next;

        if (toRemove.next != null)
            toRemove.next.previous = toRemove.previous;
        else
            tail = toRemove.previous;

        // Cleared only after the listeners have used them.
        toRemove.next = toRemove.previous = null;

        return toRemove.value;
    }

    /**
     * Weak keys let an iterator that is no longer referenced drop out of this map without an
     * explicit unregister.
     */
    public WeakHashMap<OnRemovedListener<K, V>, Boolean> iterators =
            new WeakHashMap<>();

    public Node<K, V> tail;

    public Node<K, V> head;

    public int size = 0;

    @Override
    public Iterator<Map.Entry<K, V>> iterator()
    {
        // Bounded by the current tail, so nodes added after this call are not reached.
        AscendingIterator<K, V> iterator =
                new AscendingIterator<>(head, tail);

        // Registering is what lets removeNode adjust this iterator.
        iterators.put(iterator, false);

        return iterator;
    }

    /* An iterator from head to tail which also visits entries added while iterating */
    public final SafeIterableMap<K, V>.ListenerIterator iteratorWithAdditions()
    {
        ListenerIterator iterator = new ListenerIterator();

        iterators.put(iterator, false);

        return iterator;
    }

    /**
     * @param o Object
     * @return boolean
     */
    @Override
    public boolean equals(Object o)
    {
        if (o == this)
            return true;

        if (!(o instanceof SafeIterableMap))
            return false;

        SafeIterableMap map = (SafeIterableMap) o;

        // Sizes are compared first as a quick reject. Entries are then compared pairwise in order,
        // so the same pairs in a different order are not equal.
        if (size != map.size)
            return false;

        Iterator<Map.Entry<K, V>> iterator1 = iterator();
        Iterator iterator2 = map.iterator();

        while (iterator1.hasNext() && iterator2.hasNext())
        {
            Map.Entry<K, V> next = iterator1.next();
            Object next2 = iterator2.next();

            if ((next == null && next2 != null) || (next != null && !next.equals(next2)))
                return false;
        }

        return !iterator1.hasNext() && !iterator2.hasNext();
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();

        builder.append("[");

        Iterator<Map.Entry<K, V>> iterator = iterator();

        while (iterator.hasNext())
        {
            builder.append(iterator.next().toString());

            if (iterator.hasNext())
                builder.append(", ");
        }

        builder.append("]");

        return builder.toString();
    }

    /**
     * Key and value are fixed at construction; only the links change.
     */
    public static final class Node<K, V> implements Map.Entry<K, V>
    {
        final K key;

        final V value;

        Node<K, V> next;

        public Node<K, V> previous;

        Node(K key, V value)
        {
            this.key = key;
            this.value = value;
        }

        public final K getKey()
        {
            return key;
        }

        public final V getValue()
        {
            return value;
        }

        public final V setValue(V value)
        {
            // There should not be any modifications of an entry.
            throw new UnsupportedOperationException("An entry modification is not supported");
        }

        public final String toString()
        {
            return key + "=" + value;
        }

        /**
         * Equality uses key and value through equals and ignores the links.
         */
        public final boolean equals(Object o)
        {
            if (o == this)
                return true;

            if (!(o instanceof SafeIterableMap.Node))
                return false;

            SafeIterableMap.Node entry = (SafeIterableMap.Node) o;

            return key.equals(entry.key) && value.equals(entry.value);
        }
    }

    /**
     * Shared cursor logic: cursor is the next node to return and end is the last node to return.
     * Subclasses choose the direction through successor and predecessor.
     */
    abstract static class BaseIterator<K, V>
            implements Iterator, SafeIterableMap.OnRemovedListener<K, V>
    {
        Node<K, V> cursor;

        Node<K, V> end;

        BaseIterator(Node<K, V> start, Node<K, V> expectedEnd)
        {
            end = expectedEnd;
            cursor = start;
        }

        public boolean hasNext()
        {
            return cursor != null;
        }

        /**
         * Returns the node after the cursor, or null once the cursor has reached the end.
         *
         * @return Node<K, V>
         */
        private Node<K, V> advance()
        {
            // Stops once end has been returned. For example, with nodes a and b and end b, next()
            // returns a, then b, and the cursor becomes null.
            if (cursor == end || end == null)
                return null;

            return successor(cursor);
        }

        /**
         * When the removed node is both cursor and end, iteration ends. A removed end moves back
         * one step, and a removed cursor moves on to its successor.
         */
        public final void onRemoved(Node<K, V> node)
        {
            if (end == node && node == cursor)
            {
                cursor = null;
                end = null;
            }

            if (end == node)
                end = predecessor(end);

            if (cursor == node)
                cursor = advance();
        }

        abstract Node<K, V> successor(Node<K, V> node);

        abstract Node<K, V> predecessor(Node<K, V> node);

        public Object next()
        {
            Node<K, V> result = cursor;

            cursor = advance();

            return result;
        }
    }

    /**
     * Starts before head and follows next links one step at a time, so it reaches nodes appended
     * during iteration. beginning stays true until the first next().
     */
    public final class ListenerIterator
            implements Iterator, SafeIterableMap.OnRemovedListener<K, V>
    {
        private boolean beginning = true;

        private Node<K, V> cursor;

        public final void onRemoved(Node<K, V> node)
        {
            // Steps back so the following next() returns the removed node's successor. If there
            // was no previous node, beginning restarts the walk from the new head.
            if (node == cursor)
            {
                cursor = cursor.previous;
                beginning = cursor == null;
            }
        }

        public final boolean hasNext()
        {
            return beginning ? head != null : cursor != null && cursor.next != null;
        }

        public final Object next()
        {
            Node<K, V> node;

            if (beginning)
            {
                beginning = false;
                node = head;
            }
            else
                node = cursor != null ? cursor.next : null;

            cursor = node;

            return cursor;
        }
    }

    /**
     * Walks next links from the start node toward the captured end.
     */
    static final class AscendingIterator<K, V> extends BaseIterator<K, V>
    {
        AscendingIterator(Node<K, V> start, Node<K, V> expectedEnd)
        {
            super(start, expectedEnd);
        }

        final Node<K, V> successor(Node<K, V> node)
        {
            return node.next;
        }

        final Node<K, V> predecessor(Node<K, V> node)
        {
            return node.previous;
        }
    }

    /**
     * Walks previous links from start to end; successor and predecessor are swapped relative to
     * the ascending iterator.
     */
    public static final class DescendingIterator<K, V> extends BaseIterator<K, V>
    {
        public DescendingIterator(Node<K, V> start, Node<K, V> expectedEnd)
        {
            super(start, expectedEnd);
        }

        final Node<K, V> successor(Node<K, V> node)
        {
            return node.previous;
        }

        final Node<K, V> predecessor(Node<K, V> node)
        {
            return node.next;
        }
    }

    interface OnRemovedListener<K, V>
    {
        void onRemoved(Node<K, V> node);
    }
}
