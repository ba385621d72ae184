/*
 * Lazily creates and hands out one shared holder for an Activity reference. clear drops both the
 * shared instance and its activity field. Cloning always throws.
 */
package tree;

import android.app.Activity;

public class ActivityGuard {
    private static ActivityGuard instance;
    public Activity activity;

    public static synchronized ActivityGuard getInstance() {

        if (instance == null) {
            instance = new ActivityGuard();
        }

        return instance;
    }

    @SuppressWarnings("unused")
    public final void clear() {

        instance = null;
        activity = null;
    }

    @Override
    @SuppressWarnings("CloneDoesntCallSuperClone")
    public Object clone() throws CloneNotSupportedException {

        // ActivityGuard does not implement Cloneable, so Object.clone throws here before the
        // explicit throw is reached.
        super.clone();
        throw new CloneNotSupportedException();
    }
}
