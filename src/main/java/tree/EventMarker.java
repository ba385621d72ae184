package tree;

/**
 * Marker interface.
 */
public interface EventMarker {
}
