/*
 * Lazily creates one shared holder for an Activity reference. reset clears only the static slot,
 * so the next getInstance builds a fresh holder with a null activity.
 */
package tree;

import android.app.Activity;

public class ActivityStore {
    private static ActivityStore instance;
    public Activity activity;

    public static synchronized ActivityStore getInstance() {

        if (instance == null) {
            instance = new ActivityStore();
        }

        return instance;
    }

    /**
     * reset is not synchronized, unlike getInstance, and it leaves the old holder's activity field
     * untouched.
     */
    public static void reset() {
        instance = null;
    }

    @Override
    @SuppressWarnings("CloneDoesntCallSuperClone")
    public Object clone() throws CloneNotSupportedException {

        super.clone();
        throw new CloneNotSupportedException();
    }
}
