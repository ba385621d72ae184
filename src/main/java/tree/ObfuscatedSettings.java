package tree;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The licence policy: it keeps the last server answer in SharedPreferences, encrypted with a key
 * made from the licence params, and says whether access is allowed. A stored value that does not
 * decrypt with this app's and device's key reads as no answer.
 */
public class ObfuscatedSettings {
  private static final String PREFS_NAME = "license_settings";
  private static final String KEY_LAST_RESPONSE = "lastResponse";
  private static final Charset UTF8 = Charset.forName("UTF-8");

  private final SharedPreferences prefs;
  private final SecretKeySpec key;
  private final IvParameterSpec iv;
  private int lastResponse;

  public ObfuscatedSettings(Context context, LicenseParams params) {
    prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

    byte[] digest;
    try {
      MessageDigest sha = MessageDigest.getInstance("SHA-256");
      sha.update(params.salt);
      sha.update((params.packageName + params.deviceId).getBytes(UTF8));
      digest = sha.digest();
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
    // The first half of the digest is the AES key, the second half the IV.
    key = new SecretKeySpec(Arrays.copyOfRange(digest, 0, 16), "AES");
    iv = new IvParameterSpec(Arrays.copyOfRange(digest, 16, 32));

    lastResponse = LicenseChecker.RETRY;
    String stored = unobfuscate(prefs.getString(KEY_LAST_RESPONSE, null));
    if (stored != null) {
      try {
        lastResponse = Integer.parseInt(stored);
      } catch (NumberFormatException e) {
        LogUtil.log("NumberFormatException: " + e.fillInStackTrace());
      }
    }
  }

  /**
   * Keeps the server's answer (LICENSED, NOT_LICENSED or RETRY).
   */
  void processServerResponse(int response) {
    lastResponse = response;
    prefs.edit().putString(KEY_LAST_RESPONSE, obfuscate(String.valueOf(response))).apply();
  }

  /**
   * Access is allowed only while the last answer kept is LICENSED.
   */
  boolean allowAccess() {
    return lastResponse == LicenseChecker.LICENSED;
  }

  // The preference key goes into the encrypted text, so a value copied to another key is refused.
  private String obfuscate(String value) {
    try {
      Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      cipher.init(Cipher.ENCRYPT_MODE, key, iv);
      byte[] encrypted = cipher.doFinal((KEY_LAST_RESPONSE + "|" + value).getBytes(UTF8));
      return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  private String unobfuscate(String stored) {
    if (stored == null) {
      return null;
    }

    try {
      Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      cipher.init(Cipher.DECRYPT_MODE, key, iv);
      String plain = new String(cipher.doFinal(Base64.decode(stored, Base64.NO_WRAP)), UTF8);
      String prefix = KEY_LAST_RESPONSE + "|";
      return plain.startsWith(prefix) ? plain.substring(prefix.length()) : null;
    } catch (GeneralSecurityException | IllegalArgumentException e) {
      LogUtil.log("Exception: " + e.fillInStackTrace());
      return null;
    }
  }
}
