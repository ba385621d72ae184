package tree;

import android.app.Activity;
import android.content.Context;

/**
 * Restarts a screen so that its theme, locale and layout apply again. A context that is not a
 * screen (a receiver's, for example) has nothing to restart: the request is then left in AppState,
 * and the main screen and the next other screen to resume reload themselves.
 */
public class ActivityReloader {

  public void reload(Context context) {
    if (context instanceof Activity) {
      refresh((Activity) context);
    } else {
      AppState.resumeFromSettings = true;
      AppState.reloadRequested = true;
    }
  }

  public void refresh(Activity activity) {
    activity.recreate();
  }
}
