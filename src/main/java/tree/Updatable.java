/*
 * Contract for objects that refresh themselves through a single no-argument update call.
 */
package tree;

public interface Updatable {

    void update();
}
