package tree;

import android.widget.Toast;

/**
 * Holder class for a Toast.
 */
public final class ToastHolder {

    /**
     * Static, so every caller shares this one Toast reference.
     */
    public static Toast toast;
}
