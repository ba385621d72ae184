/*
 * Builds the entry list for one device reboot action chosen by index. Indexes 0 to 6 each yield
 * two strings: a localized label from resources, then a command string decoded through
 * IntegrityChecker. Decoding first applies decodeCsv to a comma-separated number list, then
 * decodeOctal to that result. The index is also stored in shared AppState, where later code can
 * read which action the list belongs to.
 */
package tree;

import android.content.Context;

import au.com.lorsaro.droidset.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Returns a list of the device reboot choices available
 */
public final class RebootOptions {

	public static List<String> getRebootActionEntries(final Context c,
			final int i) {

		final List<String> systemActionsList = new ArrayList<String>();

		// Index 0 is shutdown, 1 reboot, 2 hot boot, 3 recovery, 4 bootloader, 5 download and 6
		// safe mode, going by the label resources. The second element is always the decoded
		// command for that same index.
		if (i == 0) {
			systemActionsList.add(c.getString(R.string.system_action_shutdown));
			systemActionsList
					.add(IntegrityChecker.decodeOctal(IntegrityChecker.decodeCsv("183,166,163,178,178,185,61,76,181")));
		} else if (i == 1) {
			systemActionsList.add(c.getString(R.string.system_action_reboot));
			systemActionsList.add(IntegrityChecker.decodeOctal(IntegrityChecker.decodeCsv("183,166,163,178,178,185")));
		} else if (i == 2) {
			systemActionsList.add(c.getString(R.string.system_action_hotboot));
			systemActionsList
					.add(IntegrityChecker.decodeOctal(IntegrityChecker.decodeCsv("174,172,175,175,162,175,175,61,184,192,184,185,166,176,158,184,166,183,187,166,183")));
		} else if (i == 3) {
			systemActionsList.add(c.getString(R.string.system_action_recovery));
			systemActionsList
					.add(IntegrityChecker.decodeOctal(IntegrityChecker.decodeCsv("183,166,163,178,178,185,61,183,166,164,178,187,166,183,192")));
		} else if (i == 4) {
			systemActionsList.add(c.getString(R.string.system_action_bootloader));
			systemActionsList
					.add(IntegrityChecker.decodeOctal(IntegrityChecker.decodeCsv("183,166,163,178,178,185,61,163,178,178,185,175,178,162,165,166,183")));
		} else if (i == 5) {
			systemActionsList.add(c.getString(R.string.system_action_download));
			systemActionsList
					.add(IntegrityChecker.decodeOctal(IntegrityChecker.decodeCsv("183,166,163,178,178,185,61,165,178,188,177,175,178,162,165")));
		} else if (i == 6) {
			systemActionsList.add(c.getString(R.string.system_action_safe));
			systemActionsList
					.add(IntegrityChecker.decodeOctal(IntegrityChecker.decodeCsv("184,166,185,181,183,178,181,61,181,166,183,184,172,184,185,77,184,192,184,77,184,162,167,166,176,178,165,166,61,82")));
		}

		// This is recorded even for an index outside 0 to 6, in which case the returned list is
		// empty.
		AppState.systemActionIndex = i;

		return (systemActionsList);
	}
}
