package tree;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import au.com.lorsaro.droidset.R;

import java.io.File;
import java.util.List;

/**
 * Our expandable list adapter which overrides BaseExpandableListAdapter and retains the data we need to load each
 * row in our list and prepare the groups and children where necessary
 *
 */
public final class HelpCategoryAdapter extends BaseExpandableListAdapter {
	// members
	private Context context;
	/**
	 * Read by key in getGroup but by index in getChild, so the titles are expected to be keyed 0
	 * to count-1. A missing key gives a null header title.
	 */
	private SparseArray<String> groupTitles;
	private SparseArray<List<String>> childItems;

	// widgets, drawables etc.
	private Drawable wifiIcon, networkIcon, gpsIcon, bluetoothIcon, deviceIcon;
	/**
	 * These hold only the widgets of the most recently built navigation child view. Each group 2
	 * build overwrites them.
	 */
	private ToggleButton toggleButton1, toggleButton2, toggleButton3, toggleButton4;
	private Button button1, button2, button3;
	private ImageButton imageButton1;

	/**
	 * Default constructor for our HelpCategoryAdapter class
	 *
	 * @param context
	 * @param groupHeaders
	 */
	public HelpCategoryAdapter(final Context context, final SparseArray<String> groupHeaders) {
		// Keeps the caller's array itself, not a copy, so later changes to it show up once the
		// list is refreshed.
		this.context = context;
		this.groupTitles = groupHeaders;
	}

	/**
	 * Gets the group for a given group position
	 *
	 * @param groupPosition int
	 * @return String
	 */
	@Override
	public Object getGroup(final int groupPosition) {
		return groupTitles.get(groupPosition);
	}

	/**
	 * Gets the group size
	 *
	 * @return int
	 */
	@Override
	public int getGroupCount() {
		return groupTitles.size();
	}

	/**
	 * Gets the id for a given group
	 *
	 * @return long
	 */
	@Override
	public long getGroupId(final int groupPosition) {
		// The position doubles as the id, which is why hasStableIds reports false.
		return groupPosition;
	}

	/**
	 * Gets the view for a given group
	 *
	 * @param groupPosition int
	 * @param isExpanded    boolean
	 * @param convertView   View
	 * @param parent        ViewGroup
	 * @return View
	 */
	@SuppressLint({"InflateParams", "NewApi"})
	@Override
	public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView, ViewGroup parent) {
		String headerTitle = (String) getGroup(groupPosition);

		// Header rows are recycled. Inflate only when the list offers no view to reuse, and reset
		// every field below on each call.
		if (convertView == null) {
			LayoutInflater infalInflater = SystemServices.getLayoutInflater(context);
			convertView = infalInflater.inflate(R.layout.activity_expandable_listview_header, null);
		}
		TextView tvGroup = convertView.findViewById(R.id.tvListHeader);

		tvGroup.setText(headerTitle);

		// Fresh drawables are fetched on every call, then tinted by theme. Theme 0 gets white
		// icons, themes 1 and 2 get black through a zero colour matrix, and any other value keeps
		// the drawable's own colours.
		Drawable collapse = DrawableUtils.getDrawable2(context, R.drawable.ic_collapse);
		Drawable expand = DrawableUtils.getDrawable2(context, R.drawable.ic_expand);
		int theme = PrefAccessor.getTheme(context);

		if (theme == 0) {
			// white icons
			DrawableUtils.tintWhite(collapse);
			DrawableUtils.tintWhite(expand);
		} else if (theme == 1 || theme == 2) {
			// black icons
			DrawableUtils.applyColorMatrix(collapse, 0.0f, 0.0f, 0.0f);
			DrawableUtils.applyColorMatrix(expand, 0.0f, 0.0f, 0.0f);
		}
		// The arrow must be set on every call because a recycled header may still show the other
		// state.
		tvGroup.setCompoundDrawablesWithIntrinsicBounds(null, null,
				isExpanded ? expand : collapse, null);

		return convertView;
	} // end getGroupView method

	/**
	 * Gets the child for a given group position
	 *
	 * @param groupPosition int
	 * @param childPosition int
	 * @return Object
	 */
	@Override
	public Object getChild(final int groupPosition, final int childPosition) {
		// Uses the group's key, not its position, to find the child list. The child list must also
		// hold an entry at childPosition.
		return childItems == null ? null : childItems.get(groupTitles.keyAt(groupPosition)).get(childPosition);
	}

	/**
	 * Gets the child id for a given group position
	 *
	 * @param groupPosition int
	 * @param childPosition int
	 * @return long
	 */
	@Override
	public long getChildId(final int groupPosition, final int childPosition) {
		// Every group has exactly one child, so this is always 0.
		return childPosition;
	}

	/**
	 * Get the child size
	 *
	 * @return int
	 */
	@Override
	public int getChildrenCount(final int groupPosition) {
		// return only one size on our list. we can do away with other sizes since
		// this is just content to display below the header
		return 1;
	}

	/**
	 * Gets the view for a given group position
	 *
	 * @param groupPosition int
	 * @param childPosition int
	 * @param isLastChild   boolean
	 * @param convertView   View
	 * @param parent        ViewGroup
	 * @return View
	 */
	@SuppressLint("InflateParams")
	@Override
	public View getChildView(final int groupPosition, final int childPosition,
	                         final boolean isLastChild, final View convertView, final ViewGroup parent) {
		// convertView is never reused because each group inflates a different layout. Every branch
		// assigns childView, so the result is never null. Groups 3 and above all get the log
		// layout.
		View childView = null;

		// draw the various views
		if (groupPosition == 0) {
			childView = SystemServices.getLayoutInflater(context)
					.inflate(R.layout.activity_help_cat_profile, null);
			ImageView ivCancel = childView.findViewById(R.id.ivCancel);
			ImageView ivDelete = childView.findViewById(R.id.ivDelete);
			ImageView ivNew = childView.findViewById(R.id.ivNew);
			ImageView ivRename = childView.findViewById(R.id.ivRename);
			ImageView ivSave = childView.findViewById(R.id.ivSave);

			DrawableUtils.tintIcon(context, ivCancel, true);
			DrawableUtils.tintIcon(context, ivDelete, true);
			DrawableUtils.tintIcon(context, ivNew, true);
			DrawableUtils.tintIcon(context, ivRename, true);
			DrawableUtils.tintIcon(context, ivSave, true);
		} else if (groupPosition == 1) {
			childView = SystemServices.getLayoutInflater(context)
					.inflate(R.layout.activity_help_cat_general, null);
			initIcons(childView);

			// check possible connected networks
			boolean wifiNetworkAvailable = WifiDetails.getWifiNetworkInfo(context) != null;
			// Mobile counts as available only when a network is connected and a SIM is present.
			boolean mobileNetworkAvailable = TelephonyNetworkUtils.isMobileNetworkConnected(context) &&
					!TelephonyNetworkUtils.isSimAbsent(context) ? true : false;

			// applies the drawables
			ImageView ivWifi = childView.findViewById(R.id.ivWifi);
			DrawableUtils.tintIcon(context, ivWifi, wifiNetworkAvailable);
			// The note is appended to the text already in the layout, not to a string resource.
			if (wifiNetworkAvailable == false) {
				TextView tvWifi = childView.findViewById(R.id.tvWifi);
				tvWifi.setText(tvWifi.getText() + " " + context.getString(R.string.wifi_network_not_available));
			} // end wifi network state

			ImageView ivMobileNetwork = childView.findViewById(R.id.ivNetwork);
			DrawableUtils.tintIcon(context, ivMobileNetwork, true);
			TextView tvMobileNetwork = childView.findViewById(R.id.tvNetwork);
			String fMobileDetails = context.getString(R.string.h_network);
			if (mobileNetworkAvailable == true) {
				// The admin permission note appears only when mobile is available and the SDK is
				// above 20. Without mobile, the not-available note is used instead.
				if (SdkVersion.isSdkAbove20()) {
					String minSdk = FormatUtils.formatOneDecimal(AppState.minNetworkSdk);
					fMobileDetails += LinkOpener.getItalicStartTag(context) + " " + context.getString(R.string.note) + ": " +
							String.format(context.getString(R.string.h_admin_perm), minSdk) +
							LinkOpener.getItalicEndTag(context);
				} // end SDK version check
			} else {
				fMobileDetails += LinkOpener.getItalicStartTag(context) + " " + context.getString(R.string.note) + ": " +
						context.getString(R.string.mobile_network_not_available) + ". " +
						context.getString(R.string.sim_state_absent) + "." +
						LinkOpener.getItalicEndTag(context);
			} // end nobile network availability

			// The text contains italic tags, so it is parsed as HTML. Plain setText would show the
			// tags literally.
			tvMobileNetwork.setText(LinkOpener.parseHtml(fMobileDetails));

			//  GPS feature
			ImageView ivGps = childView.findViewById(R.id.ivGps);
			DrawableUtils.tintIcon(context, ivGps, true);

			// bluetooth network feature
			boolean bluetoothNetworkAvailable = BluetoothUtil.isBluetoothNetworkAvailable(context);
			ImageView ivBluetooth = childView.findViewById(R.id.ivBluetooth);
			DrawableUtils.tintIcon(context, ivBluetooth, true);
			TextView tvBluetooth = childView.findViewById(R.id.tvBluetooth);

			String fHelpBtNetwork = context.getString(R.string.h_bluetooth);
			if (bluetoothNetworkAvailable == false) {
				fHelpBtNetwork += " " + LinkOpener.getItalicStartTag(context)
						+ context.getString(R.string.note) + ": " + context.getString(R.string.bluetooth_network_not_available) + "." +
						LinkOpener.getItalicEndTag(context);
			} // end Bluetooth network availability

			tvBluetooth.setText(LinkOpener.parseHtml(fHelpBtNetwork));

			// Screen Rotation feature
			ImageView ivRotate = childView.findViewById(R.id.ivRotate);
			DrawableUtils.tintIcon(context, ivRotate, true);

			// screen lock feature
			ImageView ivScreenLock = childView.findViewById(R.id.ivScreenLock);
			DrawableUtils.tintIcon(context, ivScreenLock, true);
			// The not-available note is added only when device admin is inactive and the SDK
			// equals 7.
			if (LockScreenManager.isDeviceAdminActive(context) == false && SdkVersion.isSdkEquals7() == true) {
				TextView tvH3Agenda_H5 = childView.findViewById(R.id.tvScreenLock);
				String fHelpH3Agenda = tvH3Agenda_H5.getText() + " " + context.getString(R.string.note) + ": " +
						context.getString(R.string.screen_lock_not_available);
				tvH3Agenda_H5.setText(fHelpH3Agenda);
			} // end screen lock feature availability

			// screen unlock feature
			ImageView ivScreenUnlock = childView.findViewById(R.id.ivScreenUnlock);
			DrawableUtils.tintIcon(context, ivScreenUnlock, true);

			// security feature
			ImageView ivSecurity = childView.findViewById(R.id.ivSecurity);
			DrawableUtils.tintIcon(context, ivSecurity, true);

			// phone pick up feature
			boolean pickUpAvailable = (AppState.isRooted == true && TelephonyNetworkUtils.isMobileNetworkConnected(context) &&
					!TelephonyNetworkUtils.isSimAbsent(context)) ? true : false;
			// pickUpAvailable needs root, a connected mobile network and a SIM. Without any one of
			// these, the requirement note is shown.
			ImageView ivAutoAnswer = childView.findViewById(R.id.ivAutoAnswer);
			DrawableUtils.tintIcon(context, ivAutoAnswer, true);
			TextView tvAutoAnswer = childView.findViewById(R.id.tvAutoAnswer);
			String fHelpAutoAnswer = context.getString(R.string.h_auto_answer);
			if (pickUpAvailable == false) {
				fHelpAutoAnswer += " " + LinkOpener.getItalicStartTag(context)
						+ context.getString(R.string.note) + ": " + context.getString(R.string.h_root_sim_require) + LinkOpener.getItalicEndTag(context);
			} // end phone pick up feature availability
			tvAutoAnswer.setText(LinkOpener.parseHtml(fHelpAutoAnswer));

			// ringer feature
			ImageView ivRinger = childView.findViewById(R.id.ivRinger);
			DrawableUtils.tintIcon(context, ivRinger, true);

			// volume feature
			ImageView ivVolume = childView.findViewById(R.id.ivVolume);
			DrawableUtils.tintIcon(context, ivVolume, true);

			// screen brightness feature
			ImageView ivScreenBrightness = childView.findViewById(R.id.ivScreenBrightness);
			DrawableUtils.tintIcon(context, ivScreenBrightness, true);

			// screen timeout feature
			ImageView ivScreenTimeout = childView.findViewById(R.id.ivScreenTimeout);
			DrawableUtils.tintIcon(context, ivScreenTimeout, true);

			// system feature
			ImageView ivSystem = childView.findViewById(R.id.ivSystem);
			DrawableUtils.tintIcon(context, ivSystem, true);
			TextView tvSystem = childView.findViewById(R.id.tvSystem);
			String fHelpSystem = context.getString(R.string.h_system);
			// Rooted devices get a plain suffix. Others get an italic not-available note instead.
			if (AppState.isRooted == true) {
				fHelpSystem += " " + context.getString(R.string.h_root_require);
			} else {
				fHelpSystem += " " + LinkOpener.getItalicStartTag(context) + context.getString(R.string.note) + ": " +
						context.getString(R.string.system_not_available) + "." +
						LinkOpener.getItalicEndTag(context);
			} // end rooted system state
			tvSystem.setText(LinkOpener.parseHtml(fHelpSystem));

			// Auto sync feature
			ImageView ivAutosync = childView.findViewById(R.id.ivAutosync);
			DrawableUtils.tintIcon(context, ivAutosync, true);

			// Airplane mode feature
			ImageView ivPlane = childView.findViewById(R.id.ivPlane);
			DrawableUtils.tintIcon(context, ivPlane, true);
			TextView tvPlane = (TextView) childView.findViewById(R.id.tvPlane);
			// Unlike the mobile note, the airplane admin permission note is always shown, whatever
			// the SDK.
			String minAirplaneSdk = FormatUtils.formatOneDecimal(AppState.minAirplaneSdk);
			String fHelpAirplane = context.getString(R.string.h_plane) + " " + LinkOpener.getItalicStartTag(context) + context.getString(R.string.note) + ": " +
					String.format(context.getString(R.string.h_admin_perm), minAirplaneSdk) +
					LinkOpener.getItalicEndTag(context);
			tvPlane.setText(LinkOpener.parseHtml(fHelpAirplane));

			// Battery feature
			ImageView ivBattery = childView.findViewById(R.id.ivBattery);
			DrawableUtils.tintIcon(context, ivBattery, true);

			// CPU feature
			ImageView ivCpu = childView.findViewById(R.id.ivCpu);
			DrawableUtils.tintIcon(context, ivCpu, true);

			// USB Tethering feature
			ImageView ivUsbTether = childView.findViewById(R.id.ivUsbTether);
			DrawableUtils.tintIcon(context, ivUsbTether, true);
			TextView tvUsbTether = childView.findViewById(R.id.tvUsbTether);
			String fHelpUsbTether = context.getString(R.string.h_usb_tether);
			// SDK 7 gets its own tethering note. Every other version gets the root requirement
			// note.
			if (SdkVersion.isSdkEquals7() == true) {
				fHelpUsbTether += " " + LinkOpener.getItalicStartTag(context) + context.getString(R.string.note) + ": " +
						context.getString(R.string.h_usb_tether_eclair) + LinkOpener.getItalicEndTag(context);
			} else {
				fHelpUsbTether += " " + LinkOpener.getItalicStartTag(context) + context.getString(R.string.note) + ": " +
						context.getString(R.string.h_root_require) +
						LinkOpener.getItalicEndTag(context);
			} // end USB tethering feature availability
			tvUsbTether.setText(LinkOpener.parseHtml(fHelpUsbTether));

			// Device feature
			ImageView ivDevice = childView.findViewById(R.id.ivDevice);
			DrawableUtils.tintIcon(context, ivDevice, true);
		} else if (groupPosition == 2) {
			// show the proper builtin button layout base on device
			if (DeviceInfo.isTablet(context) == true) {
				childView = SystemServices.getLayoutInflater(context).inflate(R.layout.activity_help_cat_nav_tab, null);
			} else {
				childView = SystemServices.getLayoutInflater(context).inflate(R.layout.activity_help_cat_nav, null);
			} // end tablet check
			// Reload the icons from this view's resources before they are tinted and attached
			// below.
			initIcons(childView);
			HorizontalScrollView hsv = (HorizontalScrollView) childView.findViewById(R.id.hsvFunction);
			// disable the scroll bars, normal for scroll view
			if (hsv != null) {
				hsv.setHorizontalScrollBarEnabled(false);
			} // end horizontal scroll view state check

			imageButton1 = (ImageButton) childView.findViewById(R.id.ibButton1);
			toggleButton1 = (ToggleButton) childView.findViewById(R.id.tbButton1);
			toggleButton2 = (ToggleButton) childView.findViewById(R.id.tbButton2);
			toggleButton3 = (ToggleButton) childView.findViewById(R.id.tbButton3);
			toggleButton4 = (ToggleButton) childView.findViewById(R.id.tbButton4);

			// setting the toggle and image button drawable
			DrawableUtils.tintBlue(wifiIcon);
			DrawableUtils.tintBlue(networkIcon);
			DrawableUtils.tintBlue(bluetoothIcon);
			DrawableUtils.tintBlue(gpsIcon);
			DrawableUtils.tintBlue(deviceIcon);

			DrawableUtils.setToggleIcon(toggleButton1, wifiIcon);
			DrawableUtils.setToggleIcon(toggleButton2, networkIcon);
			DrawableUtils.setToggleIcon(toggleButton3, gpsIcon);
			DrawableUtils.setToggleIcon(toggleButton4, bluetoothIcon);
			// setting the image button drawable
			DrawableUtils.setupButton(context, imageButton1, deviceIcon);

			// set up the text for help notice
			TextView tvH1 = (TextView) childView.findViewById(R.id.tvHelp1);
			if (tvH1 != null) {
				String fH1 = null;
				if (DeviceInfo.isTablet(context) == true) {
					fH1 = String.format(context.getString(R.string.tip_toolbar),
							context.getString(R.string.tip_toolbar_dir_2),
							context.getString(R.string.html_br_tag),
							context.getString(R.string.html_br_tag));
				} else {
					fH1 = String.format(context.getString(R.string.tip_toolbar),
							context.getString(R.string.tip_toolbar_dir_1),
							context.getString(R.string.html_br_tag),
							context.getString(R.string.html_br_tag));
				} // end tablet check
				tvH1.setText(LinkOpener.parseHtml(fH1));
			} // end text view null check

			// setting the close function text view
			TextView tvH2 = (TextView) childView.findViewById(R.id.tvHelp2);
			if (tvH2 != null) {
				String fH2 = context.getString(R.string.h_close);
				fH2 = LinkOpener.parseHtml(fH2) + ":";
				tvH2.setText(fH2);
			} // end help notice textview null check

			// initiate the 3 navigation buttons
			button1 = (Button) childView.findViewById(R.id.btn1);
			// The sample buttons stay enabled so they look active with blue text. They are made
			// non-clickable so the preview does nothing when touched.
			button1.setEnabled(true);
			button1.setClickable(false);
			button1.setTextColor(ContextCompat.getColor(context, R.color.blue));

			button2 = (Button) childView.findViewById(R.id.btn2);
			button2.setEnabled(true);
			button2.setClickable(false);
			button2.setTextColor(ContextCompat.getColor(context, R.color.blue));

			button3 = (Button) childView.findViewById(R.id.btn3);
			button3.setEnabled(true);
			button3.setClickable(false);
			button3.setTextColor(ContextCompat.getColor(context, R.color.blue));

			// Every sample control in the preview is made non-clickable, so tapping the help
			// content triggers no action.
			toggleButton1.setClickable(false);
			toggleButton2.setClickable(false);
			toggleButton3.setClickable(false);
			toggleButton4.setClickable(false);
			imageButton1.setClickable(false);
			button1.setClickable(false);
			button2.setClickable(false);
			button3.setClickable(false);
		} else {
			childView = SystemServices.getLayoutInflater(context)
					.inflate(R.layout.activity_help_cat_log, null);
			// Info Logger
			TextView tvH4 = (TextView) childView.findViewById(R.id.tvHelp4);
			if (tvH4 != null) {
				// A null folder, when storage is unmounted or no directories exist, shows the
				// unknown string instead of a path.
				String savedPath = getSaveFolder() != null ? getSaveFolder().toString() : context.getString(R.string.unknown);
				// Each h_* format takes the start and end tags as its two arguments. The sections
				// are joined by double breaks, and the whole text is parsed as HTML below.
				String fH4 = String.format(context.getString(R.string.h_save), LinkOpener.boldText(context, savedPath))
						+ LinkOpener.getDoubleBrTag(context)
						+ String.format(context.getString(R.string.h_auto_save), LinkOpener.getBoldItalicStartTag(context), LinkOpener.getBoldItalicEndTag(context))
						+ LinkOpener.getDoubleBrTag(context)
						+ String.format(context.getString(R.string.h_manual_save), LinkOpener.getBoldItalicStartTag(context), LinkOpener.getBoldItalicEndTag(context))
						+ LinkOpener.getDoubleBrTag(context)
						+ String.format(context.getString(R.string.h_auto_delete), LinkOpener.getBoldItalicStartTag(context), LinkOpener.getBoldItalicEndTag(context))
						+ LinkOpener.getDoubleBrTag(context)
						+ String.format(context.getString(R.string.h_manual_delete), LinkOpener.getBoldItalicStartTag(context), LinkOpener.getBoldItalicEndTag(context))
						+ LinkOpener.getDoubleBrTag(context)
						+ context.getString(R.string.h_sign) + LinkOpener.getBrTag(context);
				tvH4.setText(LinkOpener.parseHtml(fH4));
			} // end help 4
		} // end group position check

		return childView;
	} // // end getChildView method

	/**
	 * Checks if a given child is selected
	 *
	 * @param groupPosition int
	 * @param childPosition int
	 * @return boolean
	 */
	@Override
	public boolean isChildSelectable(final int groupPosition,
	                                 final int childPosition) {
		// Child rows are static help content, so they never take selection.
		return false;
	}

	/**
	 * Checks to see if group IDs are stable
	 *
	 * @return boolean
	 */
	@Override
	public boolean hasStableIds() {
		return false;
	}

	/**
	 * Occurs when a group is collapsed
	 *
	 * @param groupPosition int
	 */
	@Override
	public void onGroupCollapsed(final int groupPosition) {
		super.onGroupCollapsed(groupPosition);
	} // end onGroupCollapsed method

	/**
	 * Occurs when a group is expanded
	 *
	 * @param groupPosition int
	 */
	@Override
	public void onGroupExpanded(final int groupPosition) {
		super.onGroupExpanded(groupPosition);
		// Forces the visible rows to be requested again after a group opens.
		notifyDataSetChanged();
	} // end onGroupExpanded method

	/**
	 * Gets the save folder for our event log
	 *
	 * @return File form
	 */
	private File getSaveFolder() {
		File folder = null;

		// Precondition: a non-null array holds at least one entry, since only its first entry is
		// read.
		File[] dirs = LogFileManager.getExternalLogDirs(context);

		if (dirs != null && DeviceInfo.isExternalStorageMounted()) {
			// The first directory is used only while external storage is mounted. Otherwise null
			// is returned.
			folder = new File(dirs[0].toString());
		}

		return folder;
	} // end getSaveFolder method

	/**
	 * Initializes our icons to be use by our form
	 */
	private void initIcons(final View view) {
		wifiIcon = loadDrawable(view, R.drawable.ic_wifi);
		networkIcon = loadDrawable(view, R.drawable.ic_network);
		gpsIcon = loadDrawable(view, R.drawable.ic_gps);
		bluetoothIcon = loadDrawable(view, R.drawable.ic_bluetooth);
		deviceIcon = loadDrawable(view, R.drawable.ic_device);
	} // end initIcons method

	/**
	 * Gets the drawable base on android SDK
	 *
	 * @param drawable int
	 */
	@SuppressLint("NewApi")
	private static Drawable loadDrawable(final View view, final int drawable) {
		// API 21 and above use the theme-aware overload with no theme. Older APIs fall back to the
		// single-argument form.
		if (SdkVersion.isSdkAbove20()) {
			return view.getResources().getDrawable(drawable, null);
		} else {
			return view.getResources().getDrawable(drawable);
		} // end SDK version check
	} // end loadDrawable method
} // end HelpCategoryAdapter class
