package tree;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Parcelable;
import android.provider.Settings;

import au.com.lorsaro.droidset.R;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Static helpers over the default BluetoothAdapter, which is null on hardware without Bluetooth.
 * Methods that fetch it repeatedly re-query it each time.
 */
public final class BluetoothUtil {

    /** String for logging class. */
    private static final String tag = ClassNames.getSimpleClassName(BluetoothUtil.class);

    /**
     * Checks the status of the bluetooth service.
     * 
     * @param context
     *            Context of the caller
     * @return True if bluetooth network interface is available.
     */
    @TargetApi(13)
    public static boolean isBluetoothNetworkAvailable(final Context context) {
        NetworkInfo netInfo = null;

        // From API 13, with an adapter present, availability is read from the ConnectivityManager
        // Bluetooth network entry.
        if (SdkVersion.isSdkAbove12() && BluetoothAdapter.getDefaultAdapter() != null) {
            netInfo = SystemServices.getConnectivityManager(context).getNetworkInfo(ConnectivityManager.TYPE_BLUETOOTH);
        }

        if (SdkVersion.isSdkAbove12()) {
            return netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_BLUETOOTH;

        } else {
            // Below API 13 netInfo is never assigned, so the result depends only on whether an
            // adapter exists.
            if (netInfo == null && BluetoothAdapter.getDefaultAdapter() != null) {
                return true;

            } else {
                return false;
            }
        }
    }

    /**
     * Get bluetooth interface manager.
     * 
     * @param context
     *            Context of the caller
     * @return The bluetooth network available state.
     */
    public static String getBluetoothNetworkText(final Context context) {
        String available = null;
        available = context.getString(R.string.bluetooth_network_not_available);

        // At exactly API 7, availability alone is enough.
        if (SdkVersion.isSdkEquals7() && isBluetoothNetworkAvailable(context)) {
            available = context.getString(R.string.bluetooth_network_available);
        }

        // Above API 7, the Bluetooth feature must also be present. Each check can only switch the
        // text to available, never back.
        if (SdkVersion.isSdkAbove7() && isBluetoothNetworkAvailable(context) && FeatureCheck.hasBluetooth(context)) {
            available = context.getString(R.string.bluetooth_network_available);
        }
        return available;
    }

    /**
     * Get bluetooth interface LE manager.
     * 
     * @param context
     *            Context of the caller
     * @return The bluetooth network LE available state.
     */
    public static String getBluetoothLeNetworkText(final Context context) {
        String available = null;
        available = context.getString(R.string.bluetooth_network_le_not_available);

        if (SdkVersion.isSdkEquals7() && isBluetoothNetworkAvailable(context)) {
            available = context.getString(R.string.bluetooth_network_le_available);
        }

        // Above API 17 the LE text needs the same two conditions. APIs 8 to 17 keep the
        // not-available text.
        if (SdkVersion.isSdkAbove17() && isBluetoothNetworkAvailable(context)
                && FeatureCheck.hasBluetooth(context)) {
            available = context.getString(R.string.bluetooth_network_le_available);
        }
        return available;
    }

    /**
     * Gets the state of the bluetooth service.
     * 
     * @return True if bluetooth is enabled.
     */
    public static boolean isBluetoothEnabled() {
        // The null check short-circuits before isEnabled is called.
        return BluetoothAdapter.getDefaultAdapter() != null && BluetoothAdapter.getDefaultAdapter().isEnabled();
    }

    /**
     * Enables the bluetooth service.
     */
    public static void enableBluetooth() {
        if (BluetoothAdapter.getDefaultAdapter() != null) {
            BluetoothAdapter.getDefaultAdapter().enable();
        }
    }

    /**
     * Disables the bluetooth service.
     */
    public static void disableBluetooth() {
        if (BluetoothAdapter.getDefaultAdapter() != null) {
            BluetoothAdapter.getDefaultAdapter().disable();
        }
    }

    /**
     * Toggles the Bluetooth radio.
     */
    public static void toggleBluetooth() {
        if (isBluetoothEnabled()) {
            disableBluetooth();

        } else {
            enableBluetooth();
        }
    }

    /**
     * Retrieves the bluetooth previous state, enabling/disabling as per setting.
     * 
     * @param context
     *            Of the caller
     */
    @SuppressLint("NewApi")
    public static void restoreBluetoothState(final Context context) {

        // Nothing is restored when no Bluetooth network is available.
        if (!isBluetoothNetworkAvailable(context)) {
            return;
        }

        if (BluetoothAdapter.getDefaultAdapter() != null) {

            boolean bluetoothState = false;

            // The BLUETOOTH_ON setting lives in Settings.Global from API 17 and in Settings.Secure
            // before that. A missing value reads as 0.
            if (SdkVersion.isSdkAbove16()) {

                if (Settings.Global.getInt(context.getContentResolver(), Settings.Global.BLUETOOTH_ON, 0) == 1) {
                    bluetoothState = true;
                }

            } else {
                if (Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.BLUETOOTH_ON, 0) == 1) {
                    bluetoothState = true;
                }
            }

            boolean restoreValue = Preferences.getBoolean2(context, context.getString(R.string.code_bluetooth_previous_state));

            // This only ever enables the radio, never disables it. Either the system setting or
            // the stored previous state being true is enough.
            if (bluetoothState || restoreValue) {
                BluetoothAdapter.getDefaultAdapter().enable();
            }
        }
    }

    /**
     * Gets the state of the bluetooth interface.
     * 
     * @param context
     *            Context of the caller
     * @return The bluetooth state.
     */
    public static String getBluetoothStateText(final Context context) {
        String state = null;

        if (isBluetoothEnabled()) {
            state = context.getString(R.string.bluetooth_state_on);

        } else {
            state = context.getString(R.string.bluetooth_state_off);
        }
        return state;
    }

    /**
     * Get the Bluetooth MAC address.
     * 
     * @param context
     *            Context of the caller
     * @return The bluetooth addresses.
     */
    @SuppressLint("HardwareIds")
    public static String getBluetoothAddress(final Context context) {

        // From API 23 the address is read from the secure setting "bluetooth_address" instead of
        // the adapter.
        if (SdkVersion.isSdkAbove22()) {

            if (SdkVersion.isSdkAbove22()) {

                return Settings.Secure.getString(context.getContentResolver(), "bluetooth_address");

            } else {
                return SystemPropertyReader.getSystemProperty("ro.bt.bdaddr_path");
            }
        }
        // Before API 23, if the adapter reports no address and a root shell is enabled, the file
        // named by ro.bt.bdaddr_path is read through su.
        if (BluetoothAdapter.getDefaultAdapter().getAddress() == null && AppState.isRooted) {
            return RootChecker.runSuAndRead(" cat " + SystemPropertyReader.getSystemProperty("ro.bt.bdaddr_path"));

        } else {
            return BluetoothAdapter.getDefaultAdapter().getAddress();
        }
    }

    /**
     * Device's present name.
     * 
     * @param device
     *            to retrieve the alias from
     * 
     * @return The device's alias, or its name.
     */
    private static String getDeviceDisplayName(final BluetoothDevice device) {
        // The name starts as getName and is replaced by the result of getAlias, found by
        // reflection. Any reflection failure is logged and keeps getName.
        String name = device.getName();

        try {
            Method method = device.getClass().getMethod("getAlias");

            if (method != null) {
                name = (String) method.invoke(device);
            }

        } catch (Exception exp) {
            LogUtil.log("Exception: " + exp.fillInStackTrace());
        }
        return name;
    }

    /**
     * Get the Bluetooth device's local names.
     * 
     * @param context
     *            Context of the caller
     * @return The bluetooth local names.
     */
    public static String getLocalDeviceName(final Context context) {
        if (BluetoothAdapter.getDefaultAdapter().getName() == null) {
            return context.getString(R.string.not_available);

        } else {
            return BluetoothAdapter.getDefaultAdapter().getName();
        }
    }

    /**
     * Get the bluetooth name change text.
     * 
     * @param context
     *            Context of the caller
     * @param next
     *            String of the next local name.
     * @return The bluetooth name change text.
     */
    public static String getDeviceNameChangedText(final Context context, final String next) {
        // Name changed
        return context.getString(R.string.device_name_changed) + " \"" + next + "\"";
    }

    /**
     * Get the bounded device's details.
     * 
     * @param context
     *            Context of the caller
     * @return The bonded devices' details.
     */
    public static List<String> getBondedDevicesInfo(final Context context) {
        List<String> entries = new ArrayList<String>();

        if (BluetoothAdapter.getDefaultAdapter().getBondedDevices() != null) {

            Set<BluetoothDevice> bondedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();

            int counter = 0;

            if (bondedDevices != null) {

                for (BluetoothDevice device : bondedDevices) {

                    String displayName = device.getName();

                    // The alias is used only when it is non-null. Otherwise the getName value
                    // stays.
                    if (getDeviceDisplayName(device) != null) {
                        displayName = getDeviceDisplayName(device);
                    }

                    // Bonded Devices
                    String nameString = context.getString(R.string.device_name) + ": " + displayName;
                    // Each device adds three entries in order: name, MAC address, type. Counter
                    // always equals the list size, so each add appends.
                    entries.add(counter, nameString);
                    counter++;

                    // MAC address
                    String macString = context.getString(R.string.mac_address) + ": " + device.getAddress();
                    entries.add(counter, macString);
                    counter++;

                    // Type
                    String typeString = context.getString(R.string.device_type)
                            + ": " + BluetoothUtil.getDeviceClassText(
                                    context, device.getBluetoothClass().getDeviceClass());
                    // The full device class from getDeviceClass is passed, not just the major
                    // class.
                    entries.add(counter, typeString);
                    counter++;
                }

            } else {
                // None
                entries.add(0, context.getString(R.string.none));
            }
        }
        return entries;
    }

    /**
     * Get the Scan mode text.
     * 
     * @param context
     *            Context of the caller
     * @param mode
     *            Int for the scan code.
     * @return The scan mode text.
     */
    public static String getScanModeText(final Context context, final int mode) {

        // Modes not listed keep the none text.
        String scanMode = context.getString(R.string.none);

        switch (mode) {
        case BluetoothAdapter.SCAN_MODE_CONNECTABLE:
            scanMode = context.getString(R.string.scan_mode_connectable);
            break;

        case BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE:
            scanMode = context.getString(R.string.scan_mode_discoverable);
            break;

        case BluetoothAdapter.SCAN_MODE_NONE:
            scanMode = context.getString(R.string.scan_mode_none);
            break;
        default:
            break;
        }
        return scanMode;
    }

    /**
     * Connection state text.
     * 
     * @param context
     *            Context of the caller
     * @param state
     *            of connection.
     * @return The connection state text.
     */
    public static String getConnectionStateText(final Context context, final int state) {
        String connectionState = null;

        // States not listed return null. The two in-progress states get a trailing ellipsis.
        switch (state) {
        case BluetoothAdapter.STATE_CONNECTED:
            // Connected
            connectionState = context.getString(R.string.bluetooth_state_connected);
            break;

        case BluetoothAdapter.STATE_CONNECTING:
            // Connecting
            connectionState = context.getString(R.string.bluetooth_state_connecting) + "\u2026";
            break;

        case BluetoothAdapter.STATE_DISCONNECTED:
            // Disconnected
            connectionState = context.getString(R.string.bluetooth_state_disconnected);
            break;

        case BluetoothAdapter.STATE_DISCONNECTING:
            // Disconnecting
            connectionState = context.getString(R.string.bluetooth_state_disconnecting) + "\u2026";
            break;
        default:
            break;
        }
        return connectionState;
    }

    /**
     * Adapter state text.
     * 
     * @param context
     *            Context of the caller
     * @param state
     *            of the adapter.
     * @return The adapter state text.
     */
    public static String getAdapterStateText(final Context context, final int state) {
        String adapterState = null;

        switch (state) {
        case BluetoothAdapter.STATE_ON:
            // On
            adapterState = context.getString(R.string.bluetooth_state_on);
            break;

        case BluetoothAdapter.STATE_TURNING_ON:
            // Turning on
            adapterState = context.getString(R.string.bluetooth_state_turning_on) + "\u2026";
            break;

        case BluetoothAdapter.STATE_OFF:
            // Off
            adapterState = context.getString(R.string.bluetooth_state_off);
            break;

        case BluetoothAdapter.STATE_TURNING_OFF:
            // Turning off
            adapterState = context.getString(R.string.bluetooth_state_turning_off) + "\u2026";
            break;
        default:
            break;
        }
        return adapterState;
    }

    /**
     * Get the device class text.
     * 
     * @param context
     *            Context of the caller
     * @param major
     *            The device class code.
     * @return The device's class text.
     */
    private static String getDeviceClassText(final Context context, final int major) {
        // The parameter holds the full device class code, so each comparison is against a complete
        // code. Codes not listed show the unknown text.
        String deviceClass = context.getString(R.string.unknown);

        if (major == 1056) {
            deviceClass = context.getString(R.string.class_audio_video_car_audio);

        } else if (major == 1032) {
            deviceClass = context.getString(R.string.class_audio_video_handsfree);

        } else if (major == 1048) {
            deviceClass = context.getString(R.string.class_audio_video_headphones);

        } else if (major == 1064) {
            deviceClass = context.getString(R.string.class_audio_video_hifi_audio);

        } else if (major == 1044) {
            deviceClass = context.getString(R.string.class_audio_video_loudspeaker);

        } else if (major == 1040) {
            deviceClass = context.getString(R.string.class_audio_video_microphone);

        } else if (major == 1052) {
            deviceClass = context.getString(R.string.class_audio_video_portable_audio);

        } else if (major == 1060) {
            deviceClass = context.getString(R.string.class_audio_video_set_top_box);

        } else if (major == 1072) {
            deviceClass = context.getString(R.string.class_audio_video_video_camera);

        } else if (major == 1080) {
            deviceClass = context.getString(R.string.class_audio_video_video_monitor);

        } else if (major == 1028) {
            deviceClass = context.getString(R.string.class_audio_video_wearable_headset);

        } else if (major == 260) {
            deviceClass = context.getString(R.string.class_computer_desktop);

        } else if (major == 272) {
            deviceClass = context.getString(R.string.class_handheld_pda);

        } else if (major == 268) {
            deviceClass = context.getString(R.string.class_computer_laptop);

        } else if (major == 276) {
            deviceClass = context.getString(R.string.class_palmsize_pda);

        } else if (major == 264) {
            deviceClass = context.getString(R.string.class_computer_server);

        } else if (major == 516) {
            deviceClass = context.getString(R.string.class_phone_cellular);

        } else if (major == 520) {
            deviceClass = context.getString(R.string.class_phone_cordless);

        } else if (major == 524) {
            deviceClass = context.getString(R.string.class_phone_smart);

        } else if (major == 284) {
            deviceClass = context.getString(R.string.class_tablet);

        } else if (major == 1812) {
            deviceClass = context.getString(R.string.class_wearable_glasses);

        } else if (major == 1808) {
            deviceClass = context.getString(R.string.class_wearable_helmet);

        } else if (major == 1796) {
            deviceClass = context.getString(R.string.class_wearable_wrist_watch);
        }
        return deviceClass;
    }

    /**
     * Get the discovery finish text.
     * 
     * @param context
     *            Context of the caller
     * @param finished
     *            true if discovery has finished.
     * @return The discovery finished text.
     */
    public static String getDiscoveryFinishText(final Context context, final boolean finished) {
        String discoveryFinishText;

        if (finished) {
            discoveryFinishText = context.getString(R.string.discovery_finish);

        } else {
            discoveryFinishText = context.getString(R.string.none);
        }
        return discoveryFinishText;
    }

    /**
     * Get the discovery start text.
     * 
     * @param context
     *            Context of the caller
     * @param started
     *            true if discovery has started.
     * @return The discovery start text.
     */
    public static String getDiscoveryStartText(final Context context, final boolean started) {

        String discoveryStartText;

        if (started) {
            discoveryStartText = context.getString(R.string.discovery_start) + "\u2026";

        } else {
            discoveryStartText = context.getString(R.string.none);
        }
        return discoveryStartText;
    }

    /**
     * Get the discoverable request text.
     * 
     * @param context
     *            Context of the caller
     * @param seconds
     *            to be discoverable for.
     * @return The discoverable request text.
     */
    public static String getDiscoverableRequestText(final Context context, final int seconds) {
        return context.getString(R.string.request_discoverable) + " " + String.valueOf(seconds) + " "
                + context.getString(R.string.time_seconds);
    }

    /**
     * Get the enable request text.
     * 
     * @param context
     *            Context of the caller
     * @param requested
     *            true if enable request has been made.
     * @return The enable request text.
     */
    public static String getEnableRequestText(final Context context, boolean requested) {

        String enableRequestText;

        if (requested) {
            enableRequestText = context.getString(R.string.request_enable);

        } else {
            enableRequestText = context.getString(R.string.none);
        }
        return enableRequestText;
    }

    /**
     * Get the acl connect request text.
     * 
     * @param context
     *            Context of the caller
     * @param name
     *            of device requested to connect to.
     * @return The acl connect request text.
     */
    public static String getAclConnectText(final Context context, final String name) {
        return context.getString(R.string.acl_connect) + " \"" + name + "\"";

    }

    /**
     * Get the acl disconnect request text.
     * 
     * @param context
     *            Context of the caller
     * @param name
     *            of device requested to disconnect from.
     * @return The acl disconnect request text.
     */
    public static String getAclDisconnectRequestText(final Context context, final String name) {

        return context.getString(R.string.acl_disconnect_request) + " \"" + name + "\"";
    }

    /**
     * Get the acl disconnect text.
     * 
     * @param context
     *            Context of the caller
     * @param name
     *            of device requested to disconnect from.
     * @return The acl disconnect text.
     */
    public static String getAclDisconnectText(final Context context, final String name) {

        return "\"" + name + "\" " + context.getString(R.string.acl_disconnect);
    }

    /**
     * Get the bond state text.
     * 
     * @param context
     *            Context of the caller
     * @param bondState
     *            of the device.
     * @param deviceName
     *            relevant to the event.
     * @return The bond state text.
     */
    public static String getBondStateText(final Context context, final int bondState, String deviceName) {
        // A null name returns null before any text is built.
        if (deviceName == null) {
            return null;
        }

        String bondStateText = null;

        // Unlisted bond states return null. Each listed state also names the local adapter, so
        // getLocalDeviceName is called here.
        switch (bondState) {
        case BluetoothDevice.BOND_BONDED:
            // Bonded
            bondStateText = "\"" + deviceName + "\" " + context.getString(R.string.bond_bonded) + " \""
                    + BluetoothUtil.getLocalDeviceName(context) + "\" ";
            break;

        case BluetoothDevice.BOND_BONDING:
            // Bonding
            bondStateText = "\"" + deviceName + "\" " + context.getString(R.string.bond_bonding) + " \""
                    + BluetoothUtil.getLocalDeviceName(context) + "\" \u2026";
            break;

        case BluetoothDevice.BOND_NONE:
            // None
            bondStateText = "\"" + deviceName + "\" " + context.getString(R.string.bond_none) + " \""
                    + BluetoothUtil.getLocalDeviceName(context) + "\" ";
            break;
        default:
            break;
        }

        return bondStateText;
    }

    /**
     * Get the device class text.
     * 
     * @param context
     *            Context of the caller
     * @param name
     *            of the relevant device.
     * @param btClass
     *            the device details.
     * @return The class change text.
     */
    public static String getClassChangeText(final Context context, final String name, final BluetoothClass btClass) {

        // Name must be non-null, because it is trimmed here, unlike the other name-based texts.
        return "\"" + name.trim() + "\" " + context.getString(R.string.remote_class_change) + " \""
                + BluetoothUtil.getDeviceClassText(context, btClass.getDeviceClass()) + "\"";
    }

    /**
     * Get the device found text.
     * 
     * @param context
     *            Context of the caller
     * @param name
     *            of the relevant device.
     * @param btClass
     *            the device details.
     * @param rssi
     *            Signal's strength.
     * @return The device found text.
     */
    public static String getDeviceFoundText(final Context context, final String name, final BluetoothClass btClass,
            final int rssi) {

        return "\"" + name + "\" " + context.getString(R.string.action_found)
                + AppState.SEPARATOR + context.getString(R.string.device_type) + ": "
                + BluetoothUtil.getDeviceClassText(context, btClass.getDeviceClass()) + AppState.SEPARATOR
                + context.getString(R.string.rssi) + ": " + String.valueOf(rssi) + " "
                + context.getString(R.string.unit_dbm);
    }

    /**
     * Get the paired name changed text.
     * 
     * @param context
     *            Context of the caller
     * @param name
     *            of the relevant device.
     * @return The paired name change text.
     */
    public static String getPairedNameChangedText(final Context context, final String name) {
        return context.getString(R.string.paired_name_changed) + " \"" + name + "\"";
    }

    /**
     * Get the last bluetooth parcelable.
     * 
     * @param parcels
     *            Array of the parcels.
     * @return The last bluetooth parcelable.
     */
    public static String getLastParcelableString(final Parcelable[] parcels) {
        String parcelable = null;

        if (parcels != null) {
            // Only the last element's toString is kept. A null or empty array returns null.
            for (Parcelable param : parcels) {
                parcelable = param.toString();
            }
        }
        return parcelable;
    }

    /**
     * Get a remote bluetooth uuids.
     * 
     * @param context
     *            Context of the caller
     * @param name
     *            of the device.
     * @param next
     *            uuids.
     * @return The bluetooth uuid text.
     */
    public static String getRemoteUuidText(final Context context, final String name, final String next) {
        // The remote_uuid resource is a format string that receives the quoted device name. The
        // UUID text is appended after it.
        String uuidText = String.format(context.getString(R.string.remote_uuid), "\"" + name + "\"");
        return uuidText + " \"" + next + "\"";
    }

    /**
     * Connects to the stored remote device, falling back to a socket obtained by reflection, and closes the
     * socket afterwards.
     */
    public static void connectToRemoteDevice() throws IOException, IllegalAccessException,
            NoSuchMethodException, InvocationTargetException {

        // The target is AppState.bluetoothDevice. When it is null the method returns without any
        // connection attempt.
        BluetoothDevice device = AppState.bluetoothDevice;
        BluetoothSocket socket = null;

        if (device != null) {
            try {
                // First attempt: an RFCOMM socket for the service UUID held in
                // AppState.serviceUuid. Any exception, including a malformed UUID string, falls
                // through to the fallback.
                socket = device.createRfcommSocketToServiceRecord(UUID.fromString(AppState.serviceUuid));
                socket.connect();

            } catch (Exception exp) {

                // Fall back to a socket created through the remote device's hidden method
                BluetoothDevice realDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(
                        device.getAddress());

                try {
                    Method channelMethod = null;

                    // The method name is decoded at runtime from this string. The method found
                    // takes one int, and 1 is passed below.
                    String channelStringOne = IntegrityChecker.decodeCsv("164,183,166,162,185,166,143,167,164,178,176,176,144,178,164,174,166,185");
                    channelMethod = realDevice.getClass().getMethod(IntegrityChecker.decodeOctal(channelStringOne),
                            new Class[] { int.class });
                    socket = (BluetoothSocket) channelMethod.invoke(realDevice, 1);
                    socket.connect();

                } catch (Exception exp1) {
                    LogUtil.log("Exception: " + exp1.fillInStackTrace());
                    // A fallback failure is logged and rethrown to the caller. The finally block
                    // still runs.
                    throw exp1;
                }
            } finally {
                // The socket is closed on every path, success included, so the connection is not
                // kept open. A close failure is logged, not thrown.
                if (socket != null) {
                    try {
                        socket.close();

                    } catch (IOException ioexp) {
                        LogUtil.log("IOException: " + ioexp.fillInStackTrace());
                    }
                }
            }
        }
    }
}
