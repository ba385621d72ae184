/*
 * On sync settings changes, caches the master sync flag in AppState and starts an AutoSyncTask
 * with AppState.syncSettings when the task count is zero. getSettingsObserverType supplies the
 * mask to register with.
 */
package tree;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncStatusObserver;

public class SyncStatusObserver2 implements SyncStatusObserver {
   private Context context;
   
   protected SyncStatusObserver2(Context context) {
      this.context = context;
   }
   
   // Event for this sync status observer
   @Override
   public void onStatusChanged(int which) {
      // Process only settings changes
      if (which == ContentResolver.SYNC_OBSERVER_TYPE_SETTINGS) {
         AppState.autoSyncEnabled = AutoSyncUtils.isMasterSyncEnabled();
         
         // The count is raised before execute, so further events are ignored while it stays
         // nonzero; a null context skips the task.
         if ((context != null) && (AppState.syncTaskCount == 0)) {
            AppState.syncTaskCount++;
            TaskRunner2.execute(new AutoSyncTask(context, AppState.syncSettings));
         }
      }
   }
   
   @SuppressLint("InlinedApi")
   public static int getSettingsObserverType() {
      return ContentResolver.SYNC_OBSERVER_TYPE_SETTINGS;
   }
}
