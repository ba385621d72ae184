package tree;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StringChecks {

  public static boolean isNumeric(String value) {
    // Needs one or more ASCII digits only, so "", "-1" and "1.5" give false.
    return value != null && Pattern.matches("[0-9]+", value);
  }

  /**
   * text must not be null.
   */
  public static boolean hasFormatChars(String text) {
    // A string specifier, "%s" or a numbered one such as "%1$s".
    String formatChars = "%s|%[0-9]+\\$s";
    Pattern pattern = Pattern.compile(formatChars);
    Matcher matcher = pattern.matcher(text);

    return matcher.find();
  }
}
