/*
 * Collects device status lines (location, Bluetooth, display, audio, network, sensors, power,
 * uptime) on a background thread and posts them to the main activity's result listener.
 * doInBackground builds the list in a fixed order from helper classes. onPostExecute sets the log
 * scroll preference and, only while MainActivity is the recorded main activity, appends each entry
 * in that order. The task shares AppState: it writes powerConnected, reads dockState and consumes
 * lastMessage.
 */
package tree;

import android.content.Context;
import android.os.AsyncTask;

import au.com.lorsaro.droidset.MainActivity;
import au.com.lorsaro.droidset.R;
import au.com.lorsaro.droidset.util.ApplicationUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/** Class for creating asynchronous task running in background to collect device status messages */
public final class DeviceStatusTask extends AsyncTask {
	/**
	 * Holds the main activity, which is cast to ResultListener when the results are posted.
	 */
	private final ActivityKeeper settings = ActivityKeeper.getInstance();
    protected final WeakReference<Context> contextRef;

			@Override
			protected final void onPostExecute(Object messageText) {
				// The list built by doInBackground; it is empty when the context was gone at that
				// time.
				List <?> messageList = (ArrayList) messageText;
				super.onPostExecute(messageList);
                Context popupContext = contextRef.get();
				// With an empty list or a cleared context, nothing is posted and the log scroll
				// flag is not set.
				if (messageList != null && !messageList.isEmpty() && popupContext != null) {
                    // This write sits outside the main activity check, so the flag is set even
                    // when no listener receives the lines.
                    Preferences.putBoolean2(popupContext, popupContext.getString(R.string.code_log_scroll), true); // set log scroll flag

                    /** Show details about device status to the main activity listener */
                    MainActivity mainActivity = new MainActivity();
                    // Matches the recorded name against the simple class name of a new
                    // MainActivity instance.
                    if (AppState.mainActivityName != null && AppState.mainActivityName.equals(mainActivity.getClass().getSimpleName())) {
                        if (settings.activity != null) {
                            ResultListener activity = (ResultListener) settings.activity;
                            if (activity != null) {
                                for (int i = 0; i < messageList.size(); i++) {
                                    /** Display log message */
                                    activity.appendObject(messageList.get(i));
                                }
                            }
                        }
                    }
					messageList.clear();
				}
			}

            public DeviceStatusTask(Context context) {
            	contextRef = new WeakReference<Context>(context);
            }

			@Override
			protected final Object doInBackground(Object[] objects) {
				// Stays empty if the context has been cleared, which onPostExecute treats as
				// nothing to show.
				List<String> goodResults = new ArrayList<String>();
                Context context = contextRef.get();
                if (context != null) {
					/** Get GPS messages */
                    goodResults.add(GpsUtils.getGpsEnableText(context));
					// Each feature getter is called twice, once to test for null and once for the
					// value that is added, so null texts add no line.
					if (SdkVersion.isSdkAbove7()) {
                        if (GpsUtils.getLocationFeatureText(context) != null) {
                            goodResults.add(GpsUtils.getLocationFeatureText(context));
                        }
                        if (GpsUtils.getGpsFeatureText(context) != null) {
                            goodResults.add(GpsUtils.getGpsFeatureText(context));
                        }
                        if (GpsUtils.getNetworkFeatureText(context) != null) {
                            goodResults.add(GpsUtils.getNetworkFeatureText(context));
                        }
					}

                    /** Get Bluetooth messages */
                    goodResults.add(BluetoothUtil.getBluetoothNetworkText(context));
                    goodResults.add(BluetoothUtil.getBluetoothLeNetworkText(context));
                    // add detailed info if Bluetooth network was detected
                    if (BluetoothUtil.isBluetoothNetworkAvailable(context)) {
                        // Example: with no Bluetooth network detected, only the two network texts
                        // are added and the state text is skipped.
                        goodResults.add(BluetoothUtil.getBluetoothStateText(context));
                    }

                    /** Get device status messages */
                    goodResults.add(DisplaySettings.getAutoRotateText(context, true));
                    goodResults.add(AirplaneMode.getAirplaneModeLabel(context, true));
                    goodResults.add(AutoSyncUtils.getAutoSyncStateLabel(context, true));
                    // The ringer label is built from the mode value that getRingerMode2 returns.
                    goodResults.add(AudioHelper.getRingerModeLabel(context, AudioHelper.getRingerMode2(context)));
                    goodResults.add(AudioHelper.getVolumeSummary(context));
                    goodResults.add(DisplaySettings.getBrightnessLevelText(context));
                    goodResults.add(DisplaySettings.getScreenTimeoutText(context, true));
					// An active device admin adds no line here.
					if (!LockScreenManager.isDeviceAdminActive(context)) {
                        goodResults.add(LockScreenManager.getDeviceAdminUnavailableText(context));
					}
                    goodResults.add(TelephonyNetworkUtils.getMobileNetworkStatus(context));
                    goodResults.add(TelephonyNetworkUtils.getSimStateText(context));
                    goodResults.add(WifiDetails.describeAvailability(context));

                    goodResults.add(SensorUtils.getAccelerometerStatus(context));
                    goodResults.add(SensorUtils.getLightStatus(context));
                    goodResults.add(SensorUtils.getProximityStatus(context));
					if (SdkVersion.isSdkAbove18()) {
                        // Adds the IR line only above SDK 18, choosing between the two strings by
                        // hasIrEmitter2.
                        goodResults.add(SdkVersion.isSdkAbove18() && IrEmitterUtils.hasIrEmitter2(context) ? context.getString(R.string.ir_available) : context.getString(R.string.ir_not_available));
					}
					
					/** Get power state messages */
                    AppState.powerConnected = PowerState.isPowerConnected(context);
                    // The connection text is built from the value just stored in
                    // AppState.powerConnected.
                    goodResults.add(PowerState.getPowerConnectionText(context, AppState.powerConnected));
                    goodResults.add(DockUtil.getDockStateText(context, AppState.dockState));
					// Example: with power connected, the list gets the power text, the dock text,
					// the USB availability label, then the tether label above SDK 7; with none,
					// the availability label is skipped.
					if (AppState.powerConnected) {
						/** Reset the power flag once it has been used */
						AppState.powerConnected = false;
                        goodResults.add(UsbTethering.getUsbAvailabilityLabel(context));
					}
					if (SdkVersion.isSdkAbove7()) {
                        goodResults.add(UsbTethering.getUsbTetherLabel(context, true));
					}
                    // Uptime is the last fixed entry; only lastMessage can follow it.
                    goodResults.add(ApplicationUtil.getUptimeText(context));

					/** Append the last shown message and clear it */
					if (AppState.lastMessage != null) {
						// Because lastMessage is then nulled, the duplicate checks in
						// ScreenBrightnessTask and ScreenTimeoutTask will show the next message
						// even if it equals this one.
						goodResults.add(AppState.lastMessage);
						AppState.lastMessage = null;
					}
				}
				return goodResults;
			}
}
