/*
 * Thin wrappers over Class.getName and Class.getSimpleName; other classes use the simple name as
 * their log tag.
 */
package tree;

/**
 * Class names
 */
public class ClassNames {

    public static String getClassName(Class<?> activity) {
        return activity.getName();
    }

    public static String getSimpleClassName(Class<?> activity) {
        return activity.getSimpleName();
    }

    // Private class constants
    private static final String TAG = "gt";
}
