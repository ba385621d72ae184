package tree;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;

/**
 * Only raises AppState flags on brightness changes and never clears them. It also receives changes
 * made by this application.
 */
public class BrightnessObserver extends ContentObserver {
   protected Context context;
   
   protected BrightnessObserver(Handler handler, Context context) {
      super(handler);
      this.context = context;
   }
   
   // Event for this content observer
   @Override
   public void onChange(boolean deliverSensorUpdate, Uri uri) {
      super.onChange(deliverSensorUpdate, uri);
      
      // Mode and level arrive as separate URIs, each setting its own flag. Any other URI is
      // ignored.
      if (uri.equals(Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS_MODE))) {
         AppState.screenBrightnessModeChanged = true;
      } else if (uri.equals(Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS))) {
         AppState.screenBrightnessChanged = true;
      }
   }
   
   /**
    * Returns true so that this observer also receives notifications for changes made by this application.
    * @see ContentObserver#deliverSelfNotifications()
    */
   @Override
   public boolean deliverSelfNotifications() {
      return true;
   }
}
