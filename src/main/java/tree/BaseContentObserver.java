package tree;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;

/**
 * Adds no behaviour on change beyond the base class. It also receives changes made by this
 * application.
 */
public class BaseContentObserver extends ContentObserver {
   protected Context context;
   
   public BaseContentObserver(Handler handler, Context context) {
      super(handler);
      this.context = context;
   }
   
   // Event for this content observer
   @Override
   public void onChange(boolean deliverSensorUpdate) {
      super.onChange(deliverSensorUpdate);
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
