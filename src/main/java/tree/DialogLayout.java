package tree;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import au.com.lorsaro.droidset.R;

public final class DialogLayout {

  /**
   * A dialog-style screen is 90% of the screen width wide, in the current orientation.
   */
  public static void setDialogScreenWidth(Activity activity) {
    activity.getWindow().setLayout((int) DisplaySettings.getScaledScreenWidth(activity, 0.9),
        ViewGroup.LayoutParams.WRAP_CONTENT);
  }

  /**
   * Scrolls to the end of the log, only while the log auto-scroll preference is on. The scroll is
   * posted so that it runs after the text just added is laid out.
   */
  public static void scrollToEnd(Context context, final ScrollView scrollView) {
    if (Preferences.getBoolean2(context, context.getString(R.string.code_log_scroll))) {
      scrollView.post(new Runnable() {
        @Override
        public void run() {
          scrollView.fullScroll(View.FOCUS_DOWN);
        }
      });
    }
  }

  /**
   * Scrolls so that the checked choice of the group shows at the top of the scroll view. With no
   * choice checked (checked is null) nothing moves. The scroll is posted, because the callers run
   * before the layout is done.
   */
  public static void scrollToChecked(final ScrollView scrollView, final RadioGroup group,
                                     final View checked) {
    if (checked != null) {
      scrollView.post(new Runnable() {
        @Override
        public void run() {
          Rect bounds = new Rect(checked.getLeft(), checked.getTop(), checked.getRight(),
              checked.getBottom());
          // From the group's coordinates into the scroll view's content coordinates.
          scrollView.offsetDescendantRectToMyCoords(group, bounds);
          scrollView.smoothScrollTo(0, bounds.top);
        }
      });
    }
  }
}
