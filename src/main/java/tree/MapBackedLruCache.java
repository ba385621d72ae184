package tree;

import java.util.HashMap;

/**
 * A map that also keeps its entries in a hash map for fast key lookup.
 */
public final class MapBackedLruCache<K, V> extends SafeIterableMap<K, V> {
   /**
    * This index must mirror the linked entries. Inserts go through putIfAbsent and removals
    * through removeNode so both stay in step.
    */
   public HashMap<K, Node<K, V>> entries = new HashMap<>();
   
   @Override
   protected final Node<K, V> get(K key) {
      return entries.get(key);
   }
   
   @Override
   public final V putIfAbsent(K key, V v) {
      Node<K, V> current = get(key);
      if (current != null) {
         // An existing value is returned and left unchanged.
         return current.value;
      }
      entries.put(key, addNode(key, v));
      return null;
   }
   
   @Override
   public final V removeNode(K key) {
      V removed = super.removeNode(key);
      // The index entry is removed after the base removal, and a missing key leaves both
      // unchanged.
      entries.remove(key);
      return removed;
   }
   
   public final boolean hasKey(K key) {
      return entries.containsKey(key);
   }
}
