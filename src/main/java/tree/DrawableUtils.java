/*
 * Static helpers that load drawables and tint icons, text and buttons. The colors come from app
 * resources and the theme preference. applyColorMatrix scales each RGB channel, and tintBlue and
 * tintWhite are presets built on it. Each filter is set on the drawable passed in, and that same
 * object is returned.
 */
package tree;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import au.com.lorsaro.droidset.R;

public final class DrawableUtils {

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static Drawable getDrawable2(final Context context, final int id) {

        Drawable drawable = null;

        // When SdkVersion.isSdkAbove20 is true, the themed overload is used, which the TargetApi
        // annotation ties to Lollipop; otherwise the older single-argument overload is used.
        if (SdkVersion.isSdkAbove20())
        {
            drawable = context.getResources().getDrawable(id, context.getTheme());
        }
        else
        {
            drawable = context.getResources().getDrawable(id);
        }

        return drawable;
    }

    @SuppressLint("NewApi")
    public static void tintIcon(final Context context, final ImageView icon, final boolean enabled)
    {
        // Enabled icons are tinted blue and disabled ones grey.
        final int color = enabled ?
            ContextCompat.getColor(context, R.color.blue) :
            ContextCompat.getColor(context, R.color.grey);

        // SdkVersion.isSdkEquals7 selects the overload with an explicit PorterDuff mode; other
        // versions use the single-argument color overload.
        if (SdkVersion.isSdkEquals7())
        {
            icon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
        else
        {
            icon.setColorFilter(color);
        }
    }

    public static void tintText(final Context context, final TextView text, final boolean enabled)
    {
        // The nested ternaries resolve as follows: enabled with theme 0 gives white, enabled with
        // any other theme gives black, and disabled gives grey whatever the theme.
        final int color = enabled ?
            PrefAccessor.getTheme(context) == 0 ?
                ContextCompat.getColor(context, R.color.white) :
                ContextCompat.getColor(context, R.color.black) :
            ContextCompat.getColor(context, R.color.grey);

        text.setTextColor(color);
    }

    public static void setupButton(final Context context, final ImageButton button, final Drawable icon) {

        // If any argument is null, the method does nothing and reports nothing.
        if (context != null && button != null && icon != null) {

            button.setAdjustViewBounds(true);
            button.setScaleType(ImageView.ScaleType.FIT_START);
            button.setImageDrawable(icon);

            if (DeviceInfo.isTablet(context)) {
                // setPadding takes raw pixels, so this padding does not scale with screen density.
                button.setPadding(15, 5, 15, 5);
            }
        }
    }

    public static void setToggleIcon(final ToggleButton button, final Drawable icon)
    {
        if (button == null || icon == null) { return; }

        final int height = icon.getIntrinsicHeight();
        final int width = icon.getIntrinsicWidth();
        // Integer division rounds each side down to a multiple of 8. For example, a 50x37 icon
        // gets bounds of 48x32, and a side under 8 becomes 0.
        icon.setBounds(0, 0, width / 8 * 8, height / 8 * 8);

        final ImageSpan imageSpan = new ImageSpan(icon);
        // The single character is only a placeholder that the ImageSpan draws over. The same
        // spannable is used for text, textOn and textOff, so the icon shows in both toggle states.
        final SpannableString spannableString = new SpannableString("C");
        spannableString.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        button.setText(spannableString);
        button.setTextOn(spannableString);
        button.setTextOff(spannableString);
    }

    public static Drawable applyColorMatrix(final Drawable imageDrawable, final float r, final float g, final float b)
    {
        // Each channel is multiplied by its argument divided by 255, with no offset, and alpha is
        // kept as is. With tintBlue, red is scaled by 54/255 ≈ 0.21, green by about 0.60 and blue
        // by 0.80.
        final float[] matrixArray = new float[]
            {
                r/255,  0,      0,      0,      0,    // Red
                0,      g/255,  0,      0,      0,    // Green
                0,      0,      b/255,  0,      0,    // Blue
                0,      0,      0,      1,      0     // Alpha
            };

        final ColorMatrixColorFilter matrix = new ColorMatrixColorFilter(matrixArray);
        // The filter is set on the caller's drawable itself, which is then returned.
        imageDrawable.setColorFilter(matrix);
        return imageDrawable;
    }

    public static Drawable tintBlue(final Drawable drawable)
    {
        return applyColorMatrix(drawable, 54, 154, 204);
    }

    public static Drawable desaturate(final Drawable drawable)
    {
        final ColorMatrix matrix = new ColorMatrix();
        // A saturation of 0 maps every pixel to its grey level.
        matrix.setSaturation(0);
        final ColorMatrixColorFilter cf = new ColorMatrixColorFilter(matrix);
        drawable.setColorFilter(cf);
        return drawable;
    }

    public static Drawable tintWhite(final Drawable drawable)
    {
        return applyColorMatrix(drawable, 255, 255, 255);
    }
}
