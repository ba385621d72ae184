/*
 * Answers Build.VERSION.SDK_INT range questions against named version codes, so callers can branch
 * on the running platform level. The prefix gives the comparison: Below is strictly less, AtMost
 * is less or equal, Above is strictly greater and Equals is exact, each against the API level in
 * the method's name.
 */
package tree;

import android.os.Build;

public final class SdkVersion {

  public static boolean isSdkBelow7() {
    // True only on API levels 1 to 6.
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR_MR1;
  }

  public static boolean isSdkBelow15() {
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
  }

  public static boolean isSdkAtMost20() {
    return Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH;
  }

  public static boolean isSdkAtMost22() {
    return Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1;
  }

  public static boolean isSdkAtMost25() {
    return Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1;
  }

  public static boolean isSdkAbove6() {
    return Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_0_1;
  }

  public static boolean isSdkAbove7() {
    return Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1;
  }

  public static boolean isSdkAbove8() {
    return Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO;
  }

  public static boolean isSdkAbove10() {
    return Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1;
  }

  public static boolean isSdkAbove12() {
    return Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR1;
  }

  public static boolean isSdkAbove13() {
    return Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2;
  }

  public static boolean isSdkAbove15() {
    return Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
  }

  public static boolean isSdkAbove16() {
    // True from API 17, the level where Configuration.setLocale and createConfigurationContext are
    // available to the callers that test it.
    return Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN;
  }

  public static boolean isSdkAbove17() {
    return Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1;
  }

  public static boolean isSdkAbove18() {
    return Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2;
  }

  public static boolean isSdkAbove19() {
    return Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT;
  }

  public static boolean isSdkAbove20() {
    return Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH;
  }

  public static boolean isSdkAbove22() {
    return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1;
  }

  public static boolean isSdkAbove23() {
    // True from API 24, so callers relying on LocaleList or the flags form of Html.fromHtml run
    // only there; API 23 itself answers false.
    return Build.VERSION.SDK_INT > Build.VERSION_CODES.M;
  }

  public static boolean isSdkAbove25() {
    // True from API 26: SDK_INT 25 gives false and 26 gives true.
    return Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1;
  }

  public static boolean isSdkEquals7() {
    return Build.VERSION.SDK_INT == Build.VERSION_CODES.ECLAIR_MR1;
  }

  public static boolean isSdkEquals23() {
    return Build.VERSION.SDK_INT == Build.VERSION_CODES.M;
  }
}
