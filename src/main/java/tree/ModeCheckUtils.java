package tree;

import android.content.Context;

public final class ModeCheckUtils {

  /**
   * True when normal notifications get an auto-cancel timeout, which is the case the notification
   * service is needed for.
   */
  public static boolean isCompactMode(Context context) {
    return NotificationHelper.getAutoCancelTimeout(context) > 0;
  }
}
