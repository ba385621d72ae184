/*
 * Callback that receives int data with optional extra objects, plus a separate completion signal.
 */
package tree;

public interface ResultCallback {

    void onResult(final int[] data, final Object... objects);
    void onComplete();
}
