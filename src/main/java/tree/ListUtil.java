/*
 * Copies a list of strings, element by element and in order, into a new String array; null
 * elements are kept and the input list is left unchanged.
 */
package tree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/*
 * Utility methods related to Lists
 */
public class ListUtil {
  private static final String LOG_TAG = ClassNames.getSimpleClassName(ListUtil.class);

  public static String[] toStringArray(final List<String> list) {
    List<String> strings = new ArrayList<>();

    for (String str : list) {
      Collections.addAll(strings, str);
    }

    return strings.toArray(new String[strings.size()]);
  }
}
