package tree;

import android.app.Activity;
import android.content.Context;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public final class SoftInputUtils {

  /**
   * Shows the soft keyboard if it is hidden, or hides it if it is shown.
   */
  public static void toggleSoftInput2(Context context) {
    SystemServices.getInputMethodManager(context).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
  }

  /**
   * Hides the soft keyboard from the window the given field is in.
   */
  public static void hideSoftInput(Context context, EditText editText) {
    SystemServices.getInputMethodManager(context).hideSoftInputFromWindow(editText.getWindowToken(), 0);
  }

  /**
   * The window pans to keep the focused field visible instead of resizing for the keyboard.
   */
  public static void setAdjustPan(Activity activity) {
    activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
  }
}
