package tree;

import android.content.Context;
import android.widget.ArrayAdapter;

import au.com.lorsaro.droidset.R;

import java.util.ArrayList;
import java.util.List;

/**
 * An ArrayAdapter of texts on the app's spinner item layout. Callers set the drop-down layout
 * themselves.
 */
public class SpinnerAdapter extends ArrayAdapter<CharSequence> {

  /**
   * The items are copied into a list of its own, so a list of Strings can be given.
   */
  public SpinnerAdapter(Context context, List<? extends CharSequence> items) {
    super(context, R.layout.custom_spinner_item, new ArrayList<CharSequence>(items));
  }

  public SpinnerAdapter(Context context, CharSequence[] items) {
    super(context, R.layout.custom_spinner_item, items);
  }
}
