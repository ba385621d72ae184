/*
 * Lazily creates one shared holder for an Activity reference, published through a volatile field.
 * clear drops both the shared instance and the activity on the holder it is called on.
 */
package tree;

import android.app.Activity;

public class ActivityTracker {
    private static volatile ActivityTracker instance;
    public Activity activity;

    public static synchronized ActivityTracker getInstance() {

        if (instance == null) {
            instance = new ActivityTracker();
        }

        return instance;
    }

    /**
     * After clear, getInstance returns a new holder whose activity is null.
     */
    @SuppressWarnings("unused")
    public final void clear() {

        instance = null;
        activity = null;
    }

    @Override
    @SuppressWarnings("CloneDoesntCallSuperClone")
    public Object clone() throws CloneNotSupportedException {

        super.clone();
        throw new CloneNotSupportedException();
    }
}
