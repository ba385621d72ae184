package tree;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Asks the store's licensing service whether this app is licensed.
 *
 * <p>Each check binds to the service, sends it the package name and a random nonce in a Message
 * through a Messenger, and waits for the reply: a Message whose {@code what} is the response code,
 * with the signed data ("code|nonce|package|...") and its Base64 SHA1withRSA signature in its data
 * Bundle. A LICENSED answer counts only when the signature verifies against the public key and
 * the signed data answers this request. A public key that does not decode verifies nothing.
 *
 * <p>The listener gets exactly one callback per check, on the main thread, unless stop() comes
 * first.
 */
public class LicenseChecker {
  static final int LICENSED = 256;
  static final int NOT_LICENSED = 561;
  static final int RETRY = 291;

  private static final String SERVICE_ACTION = "com.android.vending.licensing.ILicensingService";
  private static final String SERVICE_PACKAGE = "com.android.vending";
  private static final String KEY_PACKAGE_NAME = "packageName";
  private static final String KEY_NONCE = "nonce";
  private static final String KEY_SIGNED_DATA = "signedData";
  private static final String KEY_SIGNATURE = "signature";
  private static final long TIMEOUT_MS = 10 * 1000;

  private final Context context;
  private final ObfuscatedSettings settings;
  private final PublicKey publicKey;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final SecureRandom random = new SecureRandom();
  private final List<Check> checks = new ArrayList<>();

  public LicenseChecker(Context context, ObfuscatedSettings settings, String encodedPublicKey) {
    this.context = context;
    this.settings = settings;
    this.publicKey = decodePublicKey(encodedPublicKey);
  }

  /**
   * Starts a check; its result goes to the listener.
   */
  public void check(LicenseListener listener) {
    Check check = new Check(listener, random.nextLong());
    checks.add(check);
    check.start();
  }

  /**
   * Ends every running check and unbinds from the service; no callback comes after this.
   */
  public void stop() {
    for (Check check : new ArrayList<>(checks)) {
      check.cancel();
    }
  }

  // A Base64 X.509 RSA key, or null when the text is no such key.
  private static PublicKey decodePublicKey(String encodedPublicKey) {
    try {
      byte[] encoded = Base64.decode(encodedPublicKey, Base64.DEFAULT);
      return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
    } catch (IllegalArgumentException | GeneralSecurityException e) {
      LogUtil.log("Exception: " + e.fillInStackTrace());
      return null;
    }
  }

  private boolean verify(String signedData, String signature, long nonce) {
    if (publicKey == null || signedData == null || signature == null) {
      return false;
    }

    try {
      Signature verifier = Signature.getInstance("SHA1withRSA");
      verifier.initVerify(publicKey);
      verifier.update(signedData.getBytes(Charset.forName("UTF-8")));
      if (!verifier.verify(Base64.decode(signature, Base64.DEFAULT))) {
        return false;
      }
    } catch (IllegalArgumentException | GeneralSecurityException e) {
      LogUtil.log("Exception: " + e.fillInStackTrace());
      return false;
    }

    String[] fields = signedData.split("\\|");
    return fields.length >= 3 && fields[0].equals(String.valueOf(LICENSED))
        && fields[1].equals(String.valueOf(nonce)) && fields[2].equals(context.getPackageName());
  }

  /**
   * One request: the binding, the timeout and the reply, ending in one result.
   */
  private final class Check implements ServiceConnection, Handler.Callback, Runnable {
    private final LicenseListener listener;
    private final long nonce;
    private final Messenger replyTo = new Messenger(new Handler(Looper.getMainLooper(), this));
    private boolean bound;
    private boolean done;

    Check(LicenseListener listener, long nonce) {
      this.listener = listener;
      this.nonce = nonce;
    }

    void start() {
      handler.postDelayed(this, TIMEOUT_MS);

      // The connection is released in release() even when the bind fails, as bindService asks.
      bound = true;
      boolean binding = false;
      Intent intent = new Intent(SERVICE_ACTION).setPackage(SERVICE_PACKAGE);
      try {
        binding = context.bindService(intent, this, Context.BIND_AUTO_CREATE);
      } catch (SecurityException e) {
        LogUtil.log("SecurityException: " + e.fillInStackTrace());
      }

      if (!binding) {
        finish(RETRY);
      }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      if (done) {
        return;
      }

      if (binder == null) {
        finish(RETRY);
        return;
      }

      Message request = Message.obtain();
      Bundle data = new Bundle();
      data.putString(KEY_PACKAGE_NAME, context.getPackageName());
      data.putLong(KEY_NONCE, nonce);
      request.setData(data);
      request.replyTo = replyTo;

      try {
        new Messenger(binder).send(request);
      } catch (RemoteException e) {
        LogUtil.log("RemoteException: " + e.fillInStackTrace());
        finish(RETRY);
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // The service went away before it answered.
      finish(RETRY);
    }

    // The server's reply.
    @Override
    public boolean handleMessage(Message reply) {
      if (done) {
        // Too late: the check timed out or was stopped.
        return true;
      }

      int code = reply.what;
      Bundle data = reply.getData();

      if (code == 1 || code == 2 || code == 3) {
        finish(code);
        return true;
      }

      int result;
      if (code == LICENSED) {
        boolean verified =
            verify(data.getString(KEY_SIGNED_DATA), data.getString(KEY_SIGNATURE), nonce);
        result = verified ? LICENSED : NOT_LICENSED;
      } else if (code == RETRY || code == 4 || code == 5) {
        // 4 server failure and 5 over quota: no answer could be had, as with RETRY.
        result = RETRY;
      } else {
        // NOT_LICENSED, and any code the protocol does not know.
        result = NOT_LICENSED;
      }

      settings.processServerResponse(result);
      finish(result);
      return true;
    }

    // The timeout.
    @Override
    public void run() {
      finish(RETRY);
    }

    private void finish(final int result) {
      if (done) {
        return;
      }

      release();

      handler.post(new Runnable() {
        @Override
        public void run() {
          if (!checks.remove(Check.this)) {
            // stop() came first.
            return;
          }

          if (result == LICENSED && settings.allowAccess()) {
            listener.onLicensed();
          } else if (result == 1 || result == 2 || result == 3) {
            listener.onRetryableError(result);
          } else if (result == RETRY) {
            listener.onLicenseError(RETRY);
          } else {
            listener.onLicenseError(NOT_LICENSED);
          }
        }
      });
    }

    void cancel() {
      checks.remove(this);
      release();
    }

    private void release() {
      done = true;
      handler.removeCallbacks(this);
      if (bound) {
        bound = false;
        try {
          context.unbindService(this);
        } catch (IllegalArgumentException e) {
          // The bind failed before the connection was registered.
          LogUtil.log("IllegalArgumentException: " + e.fillInStackTrace());
        }
      }
    }
  }
}
