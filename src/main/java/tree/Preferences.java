/*
 * Reads and writes single keys in the package's default SharedPreferences, fetching the instance
 * from PreferenceManager on every call. Int and string getters take the caller's default; the
 * boolean getter always uses false.
 */
package tree;

import android.content.Context;
import android.preference.PreferenceManager;

public final class Preferences {
   
   /*
    * Shared preferences centralised methods
    */
   
   // Default get methods
   public static boolean getBoolean2(Context context, String pref) {
      // A missing key and a stored false give the same result.
      return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(pref, false);
   }
   
   public static int getInt2(Context context, String pref, int val) {
      return PreferenceManager.getDefaultSharedPreferences(context).getInt(pref, val);
   }
   
   public static String getString2(Context context, String pref, String val) {
      return PreferenceManager.getDefaultSharedPreferences(context).getString(pref, val);
   }
   
   // Default set methods
   public static void putBoolean2(Context context, String pref, boolean val) {
      // apply updates memory at once and writes to disk in the background without reporting
      // failure.
      PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(pref, val).apply();
   }
   
   public static void putInt2(Context context, String pref, int val) {
      PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(pref, val).apply();
   }
   
   public static void putString2(Context context, String pref, String val) {
      PreferenceManager.getDefaultSharedPreferences(context).edit().putString(pref, val).apply();
   }
   
   // Default remove method
   public static void remove2(Context context, String pref) {
      // After removal, every getter returns its default for that key.
      PreferenceManager.getDefaultSharedPreferences(context).edit().remove(pref).apply();
   }
}
