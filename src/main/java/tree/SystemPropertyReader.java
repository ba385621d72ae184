/*
 * getSystemProperty looks up one property through a reflected static get with a null default,
 * returning null if the lookup fails, and getSystemPropertyList turns that value into a list.
 */
package tree;

import android.annotation.SuppressLint;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/*
 * Reads Android system properties through reflection.
 */
public class SystemPropertyReader {
  private static final String LOG_TAG = ClassNames.getSimpleClassName(SystemPropertyReader.class);

  @SuppressLint ("PrivateApi")
  public static String getSystemProperty(String key) {
    String value = null;

    try {
      Class<?> c = Class.forName("android.os.SystemProperties");
      Method get = c.getMethod("get", String.class, String.class);
      value = (String)(get.invoke(c, key, null));
    } catch (Exception ex) {
      LogUtil.log("Exception: " + ex.fillInStackTrace());
    }

    return value;
  }

  public static List<String> getSystemPropertyList(String key) {
    List<String> result = new ArrayList<>();
    String value = getSystemProperty(key);

    if (value != null) {
      if (value.contains(",")) {
        // Whitespace around commas is dropped, so "a, b ,c" gives [a, b, c]; this list is
        // fixed-size, unlike the one returned in the other cases.
        result = Arrays.asList(value.split("\\s*,\\s*"));
      } else if (!value.isEmpty()) {
        // An unset property reads as an empty string and gives an empty list.
        result.add(value);
      }
    }

    return result;
  }
}
