package tree;

import android.content.Context;

public final class LogAutoDeleteUtils {

  /**
   * True when an auto-delete period is chosen. The stored spinner position is 0 for "never" and -1
   * when unset, so only a position above 0 counts.
   */
  public static boolean isLogAutoDeleteEnabled(Context context) {
    return PrefAccessor.getLogAutoDelete(context) > 0;
  }
}
