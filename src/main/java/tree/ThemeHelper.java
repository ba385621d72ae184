/*
 * Picks theme styles from the saved theme preference, using Material styles when
 * SdkVersion.isSdkAbove20 is true and AppCompat styles otherwise. getDialogStyle returns a style
 * id for alert dialogs. applyTheme sets an activity's theme for a normal, dialog or no-action-bar
 * screen.
 */
package tree;

import android.app.Activity;
import android.content.Context;

import au.com.lorsaro.droidset.R;

/**
 * <p/>
 * Theme specific helper methods
 */
public final class ThemeHelper {

    public static int getDialogStyle(Context context) {
        int theme = PrefAccessor.getTheme(context);

        if (SdkVersion.isSdkAbove20()) {
            // Only theme 0 maps to dark; every other value, including 2, gives the light dialog
            // style.
            return (theme == 0 ? R.style.Material_Alert_Dialog_Dark_Style : R.style.Material_Alert_Dialog_Light_Style);
        } else {
            return (theme == 0 ? R.style.Alert_Dialog_Dark_Style : R.style.Alert_Dialog_Light_Style);
        }
    }

    /**
     * Android applies setTheme only to views created afterwards, so this belongs before the
     * activity sets its content view.
     */
    public static void applyTheme(Activity activity, int variant) {
        // Variant 1 is a dialog screen and 2 has no action bar; anything else, including
        // out-of-range values reset here, is the normal screen.
        if (variant < 0 || variant > 2) variant = 0;

        int theme = PrefAccessor.getTheme(activity);

        // Theme 2 has its own style only in the normal variant; in the dialog and no-action-bar
        // variants it shares the light style with theme 1.
        if (variant == 1) {
            // Dialog
            if (theme == 0) {
                if (SdkVersion.isSdkAbove20()) {
                    activity.setTheme(R.style.Material_Dialog_Dark_Theme);
                } else {
                    activity.setTheme(R.style.AppCompat_Dialog_Dark_Theme);
                }
            } else if (theme == 1 || theme == 2) {
                if (SdkVersion.isSdkAbove20()) {
                    activity.setTheme(R.style.Material_Dialog_Light_Theme);
                } else {
                    activity.setTheme(R.style.AppCompat_Dialog_Light_Theme);
                }
            }
        } else if (variant == 2) {
            // No action bar
            if (theme == 0) {
                if (SdkVersion.isSdkAbove20()) {
                    activity.setTheme(R.style.Material_NoActionBar_Dark_Theme);
                } else {
                    activity.setTheme(R.style.AppCompat_NoActionBar_Dark_Theme);
                }
            } else if (theme == 1 || theme == 2) {
                if (SdkVersion.isSdkAbove20()) {
                    activity.setTheme(R.style.Material_NoActionBar_Light_Theme);
                } else {
                    activity.setTheme(R.style.AppCompat_NoActionBar_Light_Theme);
                }
            }
        } else {
            // A theme outside 0 to 2 matches no branch, so the activity keeps its current theme;
            // with variant 5 and theme 2, the variant becomes 0 and Light_DarkActionBar is
            // applied.
            if (theme == 0) {
                // Dark
                if (SdkVersion.isSdkAbove20()) {
                    activity.setTheme(R.style.Material_Dark_Theme);
                } else {
                    activity.setTheme(R.style.AppCompat_Dark_Theme);
                }
            } else if (theme == 1) {
                // Light
                if (SdkVersion.isSdkAbove20()) {
                    activity.setTheme(R.style.Material_Light_Theme);
                } else {
                    activity.setTheme(R.style.AppCompat_Light_Theme);
                }
            } else if (theme == 2) {
                // Light, dark action bar
                if (SdkVersion.isSdkAbove20()) {
                    activity.setTheme(R.style.Material_Light_DarkActionBar_Theme);
                } else {
                    activity.setTheme(R.style.AppCompat_Light_DarkActionBar_Theme);
                }
            }
        }
    }
}
