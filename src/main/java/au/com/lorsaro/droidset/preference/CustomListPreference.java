/*
 * Shows the text of the selected entry as the list preference's summary and lets a single tap in
 * the list commit the choice. getSummary looks up the entry for the current value, and both
 * setValue and onDialogClosed push that summary back into the view.
 */
package au.com.lorsaro.droidset.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;

import tree.LogUtil;

public class CustomListPreference extends ListPreference implements AdapterView.OnItemClickListener {
	private Context context;

	public CustomListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public CustomListPreference(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	public CharSequence getSummary() {
		String summary;

		try {
			// A value not in the list gives -1 here, so the array access throws and the catch
			// returns the plain summary.
			int index = findIndexOfValue(getValue());
			summary = getEntries()[index].toString();

			// An entry text containing %s gets the current entry substituted in.
			if (summary.contains("%s"))
				summary = String.format(summary, getEntry());
		}
		catch (Exception ex) {
			LogUtil.log("Exception: " + ex.fillInStackTrace());
			return super.getSummary();
		}

		return summary;
	}

	@Override
	public void setValue(String value) {
		super.setValue(value);
		// Notifying makes the preference redraw with the new summary.
		notifyChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Treats a tap as pressing OK, so the value is saved without a confirm button.
		onClick(getDialog(), DialogInterface.BUTTON_POSITIVE);
		getDialog().dismiss();
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		if (positiveResult) {
			CharSequence summary = getSummary();
			setSummary(summary);
		}
	}
}
