/*
 * Adds open and close callbacks to a platform Spinner. performClick reports the opening and sets a
 * pending flag. The next time the spinner's window gets focus back, usually as the dropdown is
 * dismissed, the close is reported once and the flag is cleared.
 */
package au.com.lorsaro.droidset.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

@SuppressLint("AppCompatCustomView")
public class CustomSpinner extends Spinner
{
    private SpinnerEventsListener listener;

    /**
     * True from a click until the window next regains focus, so a close is only reported after an
     * open.
     */
    private boolean clickPending = false;

    public interface SpinnerEventsListener
    {
        void onSpinnerOpened(Spinner v);
        void onSpinnerClosed(Spinner v);
    }


    public CustomSpinner(Context context)
    {
        super(context);
    }


    public CustomSpinner(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }


    /**
     * Null is allowed; both callbacks are skipped when no listener is set.
     */
    public void setSpinnerEventsListener(final SpinnerEventsListener onSpinnerEventsListener)
    {
        listener = onSpinnerEventsListener;
    }


    @Override
    public boolean performClick()
    {
        // register that the Spinner was clicked so we know
        // to report an event in onWindowFocusChanged();
        clickPending = true;

        if (listener != null)
        {
            listener.onSpinnerOpened(this);
        }

        return super.performClick();
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        // Focus gains without a prior click are ignored, and clearing the flag first means one
        // close per open.
        if (clickPending && hasFocus)
        {
            clickPending = false;

            if (listener != null)
            {
                listener.onSpinnerClosed(this);
            }
        }
    }
}
