/*
 * A stand-in for the store's licensing service, which is not rebuilt here. It always refuses:
 * every request is answered NOT_LICENSED (561) through the request's replyTo. There is no other
 * answer and nothing to configure.
 */
package tree.stubs;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import tree.LogUtil;

public class LicenseServer extends Service {
  private static final int NOT_LICENSED = 561;

  private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(),
      new Handler.Callback() {
        @Override
        public boolean handleMessage(Message request) {
          try {
            request.replyTo.send(Message.obtain(null, NOT_LICENSED));
          } catch (RemoteException e) {
            // The asker is gone, so there is no one to answer.
            LogUtil.log("RemoteException: " + e.fillInStackTrace());
          }
          return true;
        }
      }));

  @Override
  public IBinder onBind(Intent intent) {
    return messenger.getBinder();
  }
}
