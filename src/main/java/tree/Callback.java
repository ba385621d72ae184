package tree;

/** Marker interface for callbacks */
public interface Callback {
}
