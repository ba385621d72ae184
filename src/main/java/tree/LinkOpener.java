/*
 * Makes links in TextViews fail gracefully and supplies HTML helpers for dialog text. onTouchEvent
 * wraps the stock link handling so that a missing handler app leads to a browser prompt instead of
 * a crash. showHelpPrompt asks the user before openUrl starts a view intent, and openUrl falls
 * back to the same prompt on any failure. parseHtml and formatHtml turn resource strings into
 * Spanned text, and the remaining helpers build tag strings from string resources for callers to
 * splice into that HTML.
 */
package tree;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build.VERSION_CODES;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

import au.com.lorsaro.droidset.R;

public class LinkOpener extends LinkMovementMethod {
  private static final String LOG_TAG = ClassNames.getSimpleClassName(LinkOpener.class);

  // Clicking on a url loaded into a Spannable TextView without a handler installed
  // throws an ActivityNotFoundException, so catch it and show a prompt instead
  @Override
  public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
    try {
      return super.onTouchEvent(widget, buffer, event);
    } catch (ActivityNotFoundException ex) {
      LogUtil.log("ActivityNotFoundException: " + ex.fillInStackTrace());

      showBrowserPrompt(widget.getContext());

      // Returning true marks the touch as consumed, so the widget does not handle it further after
      // the prompt is shown.
      return true;
    }
  }

  public static void showHelpPrompt(Context context, final String url) {
    // Without a context the strings cannot be loaded, and without a url the confirm action would
    // have nothing to open, so the call silently does nothing.
    if (context == null || url == null) {
      return;
    }

    String helpString = context.getString(R.string.h_prompt);
    DialogHelper.showOkCancelDialog(context, context.getString(R.string.menu_help), parseHtml(helpString),
                                    () -> openUrl(url, context), null);
  }

  private static void openUrl(String url, Context context) {
    try {
      Intent i = new Intent(Intent.ACTION_VIEW);
      i.setData(Uri.parse(url));
      context.startActivity(i);
    } catch (Exception ex) {
      LogUtil.log("Exception: " + ex.fillInStackTrace());

      showBrowserPrompt(context);
    }
  }

  private static void showBrowserPrompt(Context context) {
    String browserString = context.getString(R.string.h_web_browser);

    DialogHelper.showOkDialog(context, context.getString(R.string.menu_help), parseHtml(browserString),
                              () -> noop());
  }

  @TargetApi(VERSION_CODES.N)
  public static Spanned parseHtml(String str) {
    // isSdkAbove23 is true from API 24, where the two-argument fromHtml exists; older releases use
    // the single-argument form.
    if (SdkVersion.isSdkAbove23()) {
      return Html.fromHtml(str, Html.FROM_HTML_MODE_LEGACY);
    } else {
      return Html.fromHtml(str);
    }
  }

  @TargetApi(VERSION_CODES.N)
  public static Spanned formatHtml(String format, Object... args) {
    if (SdkVersion.isSdkAbove23()) {
      // The arguments are substituted before parsing, so markup inside them is parsed too:
      // formatHtml("%s left", "<b>3</b>") parses "<b>3</b> left" and bolds the 3.
      return Html.fromHtml(String.format(format, args), Html.FROM_HTML_MODE_LEGACY);
    } else {
      return Html.fromHtml(String.format(format, args));
    }
  }

  /**
   * Wraps text between the bold start and end tag resources; the text is not escaped, so any
   * markup it holds reaches parseHtml unchanged.
   */
  public static String boldText(Context context, String text) {
    StringBuilder sb = new StringBuilder();

    sb.append(context.getString(R.string.html_bold_start_tag));
    sb.append(text);
    sb.append(context.getString(R.string.html_bold_end_tag));

    return sb.toString();
  }

  public static String italicText(Context context, String text) {
    StringBuilder sb = new StringBuilder();

    sb.append(context.getString(R.string.html_italic_start_tag));
    sb.append(text);
    sb.append(context.getString(R.string.html_italic_end_tag));

    return sb.toString();
  }

  public static String getBoldItalicEndTag(Context context) {
    return context.getString(R.string.html_bold_italic_end_tag);
  }

  public static String getBoldItalicStartTag(Context context) {
    return context.getString(R.string.html_bold_italic_start_tag);
  }

  public static String getItalicEndTag(Context context) {
    return context.getString(R.string.html_italic_end_tag);
  }

  public static String getItalicStartTag(Context context) {
    return context.getString(R.string.html_italic_start_tag);
  }

  public static String getDoubleBrTag(Context context) {
    return context.getString(R.string.html_br_tag) + context.getString(R.string.html_br_tag);
  }

  public static String getBrTag(Context context) {
    return context.getString(R.string.html_br_tag);
  }

  private static void noop() {

  }
}
