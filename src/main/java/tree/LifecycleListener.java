package tree;

/**
 * Marks an object that observes a {@link Lifecycle}; it is what Lifecycle adds and removes.
 */
public interface LifecycleListener {
}
