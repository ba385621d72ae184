/*
 * Contract for objects that can be dismissed through a single no-argument call.
 */
package tree;

public interface Dismissable {

    void dismiss();
}
