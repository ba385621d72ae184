/*
 * Lazily creates one shared holder for an Activity reference. Because instance is public, code can
 * replace or null it directly, bypassing the synchronized getInstance.
 */
package tree;

import android.app.Activity;

public class ActivityReference
{
    public Activity activity;
    public static ActivityReference instance;

    public static synchronized ActivityReference getInstance()
    {
        if (instance == null)
        {
            instance = new ActivityReference();
        }

        return instance;
    }

    @Override
    @SuppressWarnings("CloneDoesntCallSuperClone")
    public Object clone() throws CloneNotSupportedException
    {
        super.clone();
        throw new CloneNotSupportedException();
    }
}
