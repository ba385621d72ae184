/*
 * Gathers Wifi and general network facts from Android system services and turns them into
 * localized, display-ready text, and also switches the Wifi radio on and off. Public describe and
 * get methods call private getters, which read a fresh WifiManager or ConnectivityManager on each
 * call, along with the device's NetworkInterface list, the latest scan results, two bundled XML
 * lookup tables and, in one method, a remote HTTP server. Many private getters first check
 * isWifiConnected and return a sentinel (-1 or null) when it is false, and the describe methods
 * turn those sentinels into resource strings such as not_available or static_ip. Readings based on
 * scan results are gated by a coarse-location permission check or by SDK level, using the same
 * test in several places. No mutable state is shared between calls; enableWifi and disableWifi
 * block the calling thread while they poll the radio state.
 */
package tree;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Parcelable;
import android.provider.Settings;

import au.com.lorsaro.droidset.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Every member is static and each method takes the Context it needs, so callers use the class
 * directly without creating an instance. Results depend only on live system state at the moment of
 * each call, so two calls in a row can disagree.
 */
public final class WifiDetails
{
    /* Get the name of this class */
    private static final String TAG = ClassNames.getSimpleClassName(WifiDetails.class);

    /* Permission helper instance */
    private static final PermissionHelper permissionChecker = new PermissionHelper();

    /* Get relevant permissions */
    private static final String[] coarseLocationPermissions = { Manifest.permission.ACCESS_COARSE_LOCATION };
    /**
     * Passed to PermissionHelper.checkPermissions by the two NetworkInfo lookups below. The
     * coarse-location array above is passed by the scan-result readers.
     */
    private static final String[] networkStatePermissions = { Manifest.permission.ACCESS_NETWORK_STATE };

    /* Get Wifi network details */
    public static NetworkInfo getWifiNetworkInfo(final Context context)
    {
        // Returns null either when no ConnectivityManager is available or when the permission
        // check fails, so callers cannot tell these two cases apart. The manager is fetched again
        // for the actual query instead of being kept from the null check.
        if (SystemServices.getConnectivityManager(context) != null)
        {
            if ((PermissionHelper.checkPermissions(ActivityKeeper.getInstance().activity, context, 252, networkStatePermissions)))
            {
                return SystemServices.getConnectivityManager(context).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            }
        }

        return null;
    }

    /* Get connected network details */
    public static NetworkInfo getConnectedNetworkInfo(final Context context)
    {
        // Asks for the active network of any type, not only Wifi, and returns it only while it
        // reports isConnected. A network that is present but still connecting is therefore treated
        // the same as no network and gives null.
        if (SystemServices.getConnectivityManager(context) != null)
        {
            if ((PermissionHelper.checkPermissions(ActivityKeeper.getInstance().activity, context, 252, networkStatePermissions)))
            {
                final NetworkInfo network = SystemServices.getConnectivityManager(context).getActiveNetworkInfo();

                if (network != null && network.isConnected())
                {
                    return network;
                }
            }
        }

        return null;
    }

    /* Check Wifi network availability */
    public static boolean isWifiAvailable(final Context context)
    {
        boolean wifiAvailable = false;

        // Availability is read from the TYPE_WIFI NetworkInfo, so the result is false both when
        // the radio cannot be used and when getWifiNetworkInfo returned null because of a missing
        // service or permission.
        final NetworkInfo network = getWifiNetworkInfo(context);

        if (network != null)
        {
            wifiAvailable = network.isAvailable();
        }

        return wifiAvailable;
    }

    /* Check Wifi network connectivity state */
    public static NetworkInfo.State getWifiNetworkState(final Context context)
    {
        NetworkInfo.State state = State.UNKNOWN;

        // The state comes from getConnectedNetworkInfo, which reports the active network whatever
        // its type and only while it is connected. NetworkInfo.isConnected is true only in the
        // CONNECTED state, so in practice this returns CONNECTED or the UNKNOWN default, never
        // DISCONNECTED or CONNECTING.
        final NetworkInfo network = getConnectedNetworkInfo(context);

        if (context != null && network != null)
        {
            state = network.getState();

            // A null state from the platform is folded into UNKNOWN, so callers always get a
            // non-null value.
            if (state == null)
            {
                state = State.UNKNOWN;
            }
        }

        return state;
    }

    /* Describe Wifi network availability */
    public static String describeAvailability(final Context context)
    {
        // Starts from the not-available text, and either branch may replace it. When isSdkEquals7
        // holds, availability of the Wifi network is enough. When isSdkAbove7 holds,
        // FeatureCheck.hasWifi must also be true. On any other SDK level the default text is
        // always returned.
        String availability = context.getString(R.string.wifi_network_not_available);

        if (SdkVersion.isSdkEquals7() && isWifiAvailable(context))
        {
            availability = context.getString(R.string.wifi_network_available);
        }

        if (SdkVersion.isSdkAbove7() && isWifiAvailable(context) && FeatureCheck.hasWifi(context))
        {
            availability = context.getString(R.string.wifi_network_available);
        }

        return availability;
    }

    /* Check whether Wifi network is connected */
    public static boolean isWifiConnected(final Context context)
    {
        boolean wifiConnected = false;

        // Connected here requires both isAvailable and isConnected on the TYPE_WIFI NetworkInfo.
        // Most private getters below check this before reading WifiInfo or DhcpInfo and fall back
        // to a sentinel when it is false.
        final NetworkInfo network = getWifiNetworkInfo(context);

        if (network != null)
        {
            wifiConnected = (network.isAvailable() && network.isConnected());
        }

        return wifiConnected;
    }

    /* Check whether Wifi network is enabled */
    public static boolean isWifiEnabled2(final Context context)
    {
        // Unlike the NetworkInfo-based checks above, this asks WifiManager directly about the
        // radio, with no permission check and no null check on the manager.
        return getWifiManager(context).isWifiEnabled();
    }

    /* Describe Wifi network state */
    public static String describeWifiState(final Context context, final int state)
    {
        // Maps the WifiManager WIFI_STATE_* constants to labels. The two transitional states,
        // disabling and enabling, get a trailing ellipsis (U+2026). Any other value, including
        // WIFI_STATE_UNKNOWN, keeps the unknown label.
        String wifiState = context.getString(R.string.wifi_state_unknown);

        switch (state)
        {
            case WifiManager.WIFI_STATE_DISABLED:
                wifiState = context.getString(R.string.wifi_state_off);
                break;
            case WifiManager.WIFI_STATE_DISABLING:
                wifiState = context.getString(R.string.wifi_state_turning_off) + "\u2026";
                break;
            case WifiManager.WIFI_STATE_ENABLED:
                wifiState = context.getString(R.string.wifi_state_on);
                break;
            case WifiManager.WIFI_STATE_ENABLING:
                wifiState = context.getString(R.string.wifi_state_turning_on) + "\u2026";
                break;
            default:
                break;
        }

        return wifiState;
    }

    /* Get network state from a network info parcelable */
    public static State getNetworkState(final Parcelable parcelable)
    {
        State state = null;

        if (parcelable != null)
        {
            // The parcelable must be a NetworkInfo, because any other type throws
            // ClassCastException here. A null argument returns null rather than UNKNOWN, unlike
            // getWifiNetworkState.
            state = ((NetworkInfo) parcelable).getState();
        }

        return state;
    }

    /* Describe network state from a network info parcelable */
    public static String describeNetworkState(final Context context, final Parcelable parcelable)
    {
        String networkState = context.getString(R.string.wifi_network_state_unknown);

        if (parcelable != null)
        {
            // The same cast as getNetworkState applies. The checks below are independent ifs, but
            // at most one can match, since the state is a single enum value. States without a
            // branch, such as UNKNOWN, leave the default text.
            final State state = ((NetworkInfo) parcelable).getState();

            if (state != null)
            {
                if (state == State.CONNECTED)
                {
                    networkState = context.getString(R.string.wifi_network_state_connected);
                }

                if (state == State.CONNECTING)
                {
                    networkState = context.getString(R.string.wifi_network_state_connecting) + "\u2026";
                }

                if (state == State.DISCONNECTED)
                {
                    networkState = context.getString(R.string.wifi_network_state_disconnected);
                }

                if (state == State.DISCONNECTING)
                {
                    networkState = context.getString(R.string.wifi_network_state_disconnecting);
                }

                if (state == State.SUSPENDED)
                {
                    networkState = context.getString(R.string.wifi_network_state_suspended);
                }
            }
        }

        return networkState;
    }

    /* Describe supplicant error code */
    public static String describeSupplicantError(final Context context, final int errorCode)
    {
        // Only codes 1 and 2 have labels, and both get a trailing space so that a caller can
        // append more text after them. Every other code, including 0 and negatives, gives the
        // generic unknown string with no space.
        String supplicantError = context.getString(R.string.unknown);

        switch (errorCode)
        {
            case 1:
                supplicantError = context.getString(R.string.supplicant_error_bssid) + " ";
                break;
            case 2:
                supplicantError = context.getString(R.string.supplicant_error_ssid) + " ";
                break;
            default:
                break;
        }

        return supplicantError;
    }

    /* Describe supplicant state */
    @SuppressLint("NewApi")
    public static String describeSupplicantState(final Context context, final Parcelable parcelable)
    {
        String supplicantState = context.getString(R.string.supplicant_state_unknown);

        if (parcelable != null)
        {
            // Compares each SupplicantState constant to the argument with equals, so a parcelable
            // of another type never matches and leaves the unknown label. States that are still in
            // progress (associating, the two handshakes, scanning, authenticating) get an
            // ellipsis.
            if (SupplicantState.ASSOCIATED.equals(parcelable))
            {
                supplicantState = context.getString(R.string.supplicant_state_associated);
            }

            if (SupplicantState.ASSOCIATING.equals(parcelable))
            {
                supplicantState = context.getString(R.string.supplicant_state_associating) + "\u2026";
            }

            if (SupplicantState.COMPLETED.equals(parcelable))
            {
                supplicantState = context.getString(R.string.supplicant_state_completed);
            }

            if (SupplicantState.DISCONNECTED.equals(parcelable))
            {
                supplicantState = context.getString(R.string.supplicant_state_disconnected);
            }

            if (SupplicantState.DORMANT.equals(parcelable))
            {
                supplicantState = context.getString(R.string.supplicant_state_dormant);
            }

            if (SupplicantState.FOUR_WAY_HANDSHAKE.equals(parcelable))
            {
                supplicantState = context.getString(R.string.supplicant_state_four_way_handshake) + "\u2026";
            }

            if (SupplicantState.GROUP_HANDSHAKE.equals(parcelable))
            {
                supplicantState = context.getString(R.string.supplicant_state_group_handshake) + "\u2026";
            }

            if (SupplicantState.INACTIVE.equals(parcelable))
            {
                supplicantState = context.getString(R.string.supplicant_state_inactive);
            }

            if (SupplicantState.INVALID.equals(parcelable))
            {
                supplicantState = context.getString(R.string.supplicant_state_invalid);
            }

            if (SupplicantState.SCANNING.equals(parcelable))
            {
                supplicantState = context.getString(R.string.supplicant_state_scanning) + "\u2026";
            }

            if (SupplicantState.UNINITIALIZED.equals(parcelable))
            {
                supplicantState = context.getString(R.string.supplicant_state_uninitialised);
            }

            // AUTHENTICATING and INTERFACE_DISABLED are checked only when isSdkAbove13 holds, and
            // the method carries @SuppressLint("NewApi") for them. On lower levels those states
            // keep the unknown label.
            if (SdkVersion.isSdkAbove13())
            {
                if (SupplicantState.AUTHENTICATING.equals(parcelable))
                {
                    supplicantState = context.getString(R.string.supplicant_state_authenticating) + "\u2026";
                }

                if (SupplicantState.INTERFACE_DISABLED.equals(parcelable))
                {
                    supplicantState = context.getString(R.string.supplicant_state_interface_disabled);
                }
            }
        }

        return supplicantState;
    }

    /* Disable Wifi */
    public static void disableWifi(final Context context)
    {
        // Blocks the calling thread, polling every 500 ms until the state reaches
        // WIFI_STATE_DISABLED. A refused request returns at once. There is no upper bound on the
        // wait; an interrupt is logged and ends it. The disconnect only happens after Wifi is off.
        final WifiManager wifiManager = getWifiManager(context);

        if (wifiManager != null)
        {
            if (!wifiManager.setWifiEnabled(false))
            {
                return;
            }

            while (wifiManager.getWifiState() != WifiManager.WIFI_STATE_DISABLED)
            {
                try
                {
                    Thread.sleep(500);
                }
                catch (final InterruptedException e)
                {
                    LogUtil.log("InterruptedException: " + e.fillInStackTrace());
                    Thread.currentThread().interrupt();
                    return;
                }
            }

            wifiManager.disconnect();
        }
    }

    /* Enable Wifi */
    public static void enableWifi(final Context context)
    {
        // Mirrors disableWifi: it asks for the radio to be turned on, returns at once if the
        // request is refused, and otherwise blocks until the state is WIFI_STATE_ENABLED before
        // trying to rejoin a saved network.
        final WifiManager wifiManager = getWifiManager(context);

        if (wifiManager != null)
        {
            if (!wifiManager.setWifiEnabled(true))
            {
                return;
            }

            // Polls every 500 ms with no upper bound on the wait, so if the radio never reaches
            // ENABLED the calling thread stays here until it is interrupted.
            while (wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED)
            {
                try
                {
                    Thread.sleep(500);
                }
                catch (final InterruptedException e)
                {
                    LogUtil.log("InterruptedException: " + e.fillInStackTrace());
                    // Restores the interrupt flag that Thread.sleep cleared, so code further up
                    // the calling thread can still see that an interrupt was requested after this
                    // method returns early.
                    Thread.currentThread().interrupt();
                    return;
                }
            }

            @SuppressWarnings("MissingPermission")
            final List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();

            // The SSID is read from the current connection just after the radio comes up, and it
            // is matched case-insensitively against each saved WifiConfiguration. If either the
            // SSID or the configured list is null, the method ends without reconnecting.
            final String ssid = getSsid(context);

            if (configuredNetworks != null && ssid != null)
            {
                for (final WifiConfiguration configuredNetwork : configuredNetworks)
                {
                    if (configuredNetwork.SSID != null && configuredNetwork.SSID.equalsIgnoreCase(ssid))
                    {
                        // Passing false for disableOthers enables this network without disabling
                        // the other saved ones. Only the first matching configuration is used,
                        // because the method returns right after asking to reconnect.
                        wifiManager.enableNetwork(configuredNetwork.networkId, false);
                        wifiManager.reconnect();
                        return;
                    }
                }
            }
        }
    }

    /* Toggle Wifi */
    public static void toggleWifi(final Context context)
    {
        // An enabled radio is turned off. Otherwise the radio is turned on unless it is already in
        // ENABLING, so a second toggle during start-up does nothing. A radio in DISABLING reports
        // not enabled and is not ENABLING, so it is asked to turn on again. Both paths block as
        // described on the two methods.
        if (getWifiManager(context).isWifiEnabled())
        {
            disableWifi(context);
        }
        else if (getWifiManager(context).getWifiState() != WifiManager.WIFI_STATE_ENABLING)
        {
            enableWifi(context);
        }
    }

    /* Re-enable Wifi if the system setting or the stored previous state says it was on */
    @SuppressLint("NewApi")
    public static void restoreWifiState(final Context context)
    {
        // Returns without action unless the Wifi NetworkInfo reports available, so on a device or
        // session where that check fails, both the system setting and the stored preference are
        // ignored.
        if (!isWifiAvailable(context))
        {
            return;
        }

        boolean wifiState = false;

        // When isSdkAbove16 holds, the flag is read from Settings.Global, and otherwise from
        // Settings.Secure. A missing value defaults to 0, which counts as off, and only the value
        // 1 counts as on.
        if (SdkVersion.isSdkAbove16())
        {
            if (Settings.Global.getInt(context.getContentResolver(), Settings.Global.WIFI_ON, 0) == 1)
            {
                wifiState = true;
            }
        }
        else
        {
            if (Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.WIFI_ON, 0) == 1)
            {
                wifiState = true;
            }
        }

        // Either source alone is enough to turn the radio on. The preference key is itself a
        // string resource, so changing that resource changes which stored value is read.
        final boolean storedState = Preferences.getBoolean2(context, context.getString(R.string.code_wifi_previous_state));

        if (wifiState || storedState)
        {
            enableWifi(context);
        }
    }

    /* Get Wifi SSID */
    private static String getSsid(final Context context)
    {
        // Reads the SSID of the current connection with no connection check, so what comes back
        // while disconnected is whatever WifiInfo reports. getConnectionInfo is called without a
        // null check on the manager.
        return getWifiManager(context).getConnectionInfo().getSSID();
    }

    /* Get AP BSSID */
    private static String getBssid(final Context context)
    {
        return getWifiManager(context).getConnectionInfo().getBSSID();
    }

    /* Get Wifi MAC address */
    @SuppressLint("HardwareIds")
    private static String getWifiMacAddress(final Context context)
    {
        String macAddress = null;

        // The MAC address is read only while isWifiConnected holds, and null is returned
        // otherwise. getManufacturerName and getModelName rely on that null to skip the device
        // lookup.
        if (isWifiConnected(context))
        {
            macAddress = getWifiManager(context).getConnectionInfo().getMacAddress();
        }

        return macAddress;
    }

    /* Get WLAN MAC address */
    @SuppressLint("NewApi")
    private static String getWlanMacAddress()
    {
        String macAddressString = null;

        try
        {
            // Walks all interfaces and keeps the hardware address of any named wlan0, ignoring
            // case, formatted by FormatUtils.bytesToHex. The loop keeps going after a match, so if
            // several interfaces had that name, the last one would win.
            final Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();

            if (networkInterfaces == null)
            {
                return null;
            }

            for (final NetworkInterface networkInterface : Collections.list(networkInterfaces))
            {
                if (networkInterface.getName().equalsIgnoreCase("wlan0"))
                {
                    final byte[] macAddressBytes = networkInterface.getHardwareAddress();

                    if (macAddressBytes != null)
                    {
                        macAddressString = FormatUtils.bytesToHex(macAddressBytes);
                    }
                }
            }
        }
        catch (final SocketException e)
        {
            // A SocketException while listing interfaces is logged and gives null, the same result
            // as finding no wlan0 interface or no hardware address.
            LogUtil.log("SocketException: " + e.fillInStackTrace());
        }

        return macAddressString;
    }

    /* Get network order */
    private static String getNetworkOrder(final Context context)
    {
        String networkOrder = null;

        @SuppressWarnings("MissingPermission")
        final List<WifiConfiguration> configuredNetworks = getWifiManager(context).getConfiguredNetworks();

        // Looks only at configurations whose status is CURRENT. If one has networkId 0, the
        // primary label (with a trailing space) is used, and any other id gives the secondary
        // label. If several entries were CURRENT, the last one in the list decides the result.
        if (configuredNetworks != null && !configuredNetworks.equals(Collections.emptyList()))
        {
            for (final WifiConfiguration configuredNetwork : configuredNetworks)
            {
                if (configuredNetwork.status == WifiConfiguration.Status.CURRENT)
                {
                    if (configuredNetwork.networkId == 0)
                    {
                        networkOrder = context.getString(R.string.primary_wifi) + " ";
                    }
                    else
                    {
                        networkOrder = context.getString(R.string.secondary_wifi);
                    }
                }
            }
        }

        return networkOrder;
    }

    /* Describe presence of hidden SSID */
    private static String describeHiddenSsid(final Context context)
    {
        boolean hiddenSsid = false;

        // The hidden flag is read only while connected. When not connected the answer is the
        // localized no, so a disconnected device never reports a hidden SSID.
        if (isWifiConnected(context))
        {
            hiddenSsid = getWifiManager(context).getConnectionInfo().getHiddenSSID();
        }

        return (hiddenSsid ? context.getString(R.string.yes) : context.getString(R.string.no));
    }

    /* Get configured AP priority */
    private static String getPriority(final Context context)
    {
        String priority = null;

        @SuppressWarnings("MissingPermission")
        final List<WifiConfiguration> configuredNetworks = getWifiManager(context).getConfiguredNetworks();

        // Priority is read only when isSdkAtMost25 holds; on later levels the method always
        // returns null. The loop asks WifiManager for the configured list a second time rather
        // than reusing the list checked for null above, and the last CURRENT entry supplies the
        // value.
        if (configuredNetworks != null && SdkVersion.isSdkAtMost25())
        {
            for (final WifiConfiguration configuration : getWifiManager(context).getConfiguredNetworks())
            {
                if (configuration != null)
                {
                    if (configuration.status == WifiConfiguration.Status.CURRENT)
                    {
                        priority = String.valueOf(configuration.priority);
                    }
                }
            }
        }

        return priority;
    }

    /* Get DHCP server address */
    private static int getDhcpServerAddress(final Context context)
    {
        int serverAddress = -1;

        // -1 means the Wifi network was not connected. describeDhcpServer shows the static_ip
        // label for that sentinel instead of an address.
        if (isWifiConnected(context))
        {
            serverAddress = getWifiManager(context).getDhcpInfo().serverAddress;
        }

        return serverAddress;
    }

    /* Describe DHCP server */
    private static String describeDhcpServer(final Context context)
    {
        // Reads the DHCP server address twice, once for the test and once for formatting, so a
        // connection change between the two calls can mix states. Any value other than -1,
        // including 0, is passed to FormatUtils.intToIpLe as an address.
        if (getDhcpServerAddress(context) == -1)
        {
            return context.getString(R.string.static_ip);
        }

        return FormatUtils.intToIpLe(getDhcpServerAddress(context));
    }

    /* Get IP address */
    private static String getIpAddress(final Context context)
    {
        int ipAddress = -1;

        // Like the gateway, netmask and DNS getters below, this reads a single DhcpInfo field only
        // while connected and otherwise formats -1. The result is therefore never null, and the
        // caller's null checks never skip these lines.
        if (isWifiConnected(context))
        {
            ipAddress = getWifiManager(context).getDhcpInfo().ipAddress;
        }

        return FormatUtils.intToIpLe(ipAddress);
    }

    /* Get gateway address */
    private static String getGatewayAddress(final Context context)
    {
        int gatewayAddress = -1;

        if (isWifiConnected(context))
        {
            gatewayAddress = getWifiManager(context).getDhcpInfo().gateway;
        }

        return FormatUtils.intToIpLe(gatewayAddress);
    }

    /* Get netmask address */
    private static String getNetmaskAddress(final Context context)
    {
        int netmaskAddress = -1;

        if (isWifiConnected(context))
        {
            netmaskAddress = getWifiManager(context).getDhcpInfo().netmask;
        }

        return FormatUtils.intToIpLe(netmaskAddress);
    }

    /* Get primary DNS address */
    private static String getPrimaryDns(final Context context)
    {
        int dns1 = -1;

        if (isWifiConnected(context))
        {
            dns1 = getWifiManager(context).getDhcpInfo().dns1;
        }

        return FormatUtils.intToIpLe(dns1);
    }

    /* Get secondary DNS address */
    private static String getSecondaryDns(final Context context)
    {
        int dns2 = -1;

        if (isWifiConnected(context))
        {
            dns2 = getWifiManager(context).getDhcpInfo().dns2;
        }

        return FormatUtils.intToIpLe(dns2);
    }

    /* Get fully qualified domain name for AP */
    @TargetApi(21)
    private static String getFqdn(final Context context)
    {
        String fqdn = null;

        // FQDN exists on WifiConfiguration only from API 21, hence the isSdkAbove20 guard and
        // @TargetApi(21). Lower levels always get null. The last CURRENT configuration supplies
        // the value, which may itself be null.
        if (SdkVersion.isSdkAbove20())
        {
            @SuppressWarnings("MissingPermission")
            final List<WifiConfiguration> configuredNetworks = getWifiManager(context).getConfiguredNetworks();

            if (configuredNetworks != null)
            {
                for (final WifiConfiguration configuration : configuredNetworks)
                {
                    if (configuration != null)
                    {
                        if (configuration.status == WifiConfiguration.Status.CURRENT)
                        {
                            fqdn = configuration.FQDN;
                        }
                    }
                }
            }
        }

        return fqdn;
    }

    /* Get scanned frequency */
    private static int getScanFrequency(final Context context)
    {
        boolean scanAllowed = false;

        // The same scan gate appears in describeCapabilities, getScanResultSsids and
        // describeWifiDetails. When isSdkAbove22 holds, scanning needs a live activity in
        // ActivityKeeper and a passing coarse-location check. When isSdkAtMost22 and isSdkAbove6
        // both hold, it is allowed outright. Anything else leaves scanning off, so the result is
        // -1.
        if (SdkVersion.isSdkAbove22())
        {
            final ActivityKeeper activityKeeper = ActivityKeeper.getInstance();

            if (activityKeeper.activity != null)
            {
                scanAllowed = (PermissionHelper.checkPermissions(activityKeeper.activity, context, 250, coarseLocationPermissions));
            }
        }
        else if (SdkVersion.isSdkAtMost22() && SdkVersion.isSdkAbove6())
        {
            scanAllowed = true;
        }

        int frequency = -1;

        if (scanAllowed)
        {
            @SuppressWarnings("MissingPermission")
            List<ScanResult> scanResults = getWifiManager(context).getScanResults();

            if (scanResults != null && !scanResults.isEmpty())
            {
                // Each scan result overwrites the frequency, so the value returned belongs to the
                // last entry in the list, not to the connected access point or the strongest
                // signal.
                for (final ScanResult scanResult : scanResults)
                {
                    frequency = scanResult.frequency;
                }
            }
        }

        return frequency;
    }

    /* Describe nearby AP frequency */
    private static String describeFrequency(final Context context)
    {
        final int scanFrequency = getScanFrequency(context);

        String frequency = context.getString(R.string.not_available);

        // The sentinel -1 means scanning was not allowed or returned nothing. For example, 2437
        // becomes formatNumber(2437.0) followed by the MHz unit label.
        if (scanFrequency != -1)
        {
            frequency = FormatUtils.formatNumber((double) scanFrequency) + " " + context.getString(R.string.unit_mhz);
        }

        return frequency;
    }

    /* Get scanned channel */
    private static int getChannel(final Context context)
    {
        int channel = -1;

        int scanFrequency = getScanFrequency(context);

        if (scanFrequency != -1)
        {
            // 2484 MHz is special-cased to channel 14. Other frequencies below it use (f - 2407) /
            // 5, so 2412 gives 1 and 2437 gives 6. Frequencies above it use f / 5 - 1000, so 5180
            // gives 36. The integer division drops any remainder.
            if (scanFrequency == 2484)
            {
                channel = 14;
                return channel;
            }

            if (scanFrequency < 2484)
            {
                scanFrequency -= 2407;
                channel = scanFrequency / 5;
            }
            else
            {
                scanFrequency /= 5;
                channel = scanFrequency - 1000;
            }
        }

        return channel;
    }

    /* Describe nearby AP channel */
    private static String describeChannel(final Context context)
    {
        String apChannel = context.getString(R.string.not_available);

        // getChannel is called twice, and each call reads the scan results again through
        // getScanFrequency, so the value tested and the value shown can come from different scans.
        if (getChannel(context) != -1)
        {
            apChannel = String.valueOf(getChannel(context));
        }

        return apChannel;
    }

    /* Describe nearby AP capabilities */
    private static StringBuilder describeCapabilities(final Context context)
    {
        boolean scanAllowed = false;

        if (SdkVersion.isSdkAbove22())
        {
            final ActivityKeeper activityKeeper = ActivityKeeper.getInstance();

            if (activityKeeper.activity != null)
            {
                // Uses the same scan gate as getScanFrequency, but passes 251 to the permission
                // check instead of 250.
                scanAllowed = (PermissionHelper.checkPermissions(activityKeeper.activity, context, 251, coarseLocationPermissions));
            }
        }
        else if (SdkVersion.isSdkAtMost22() && SdkVersion.isSdkAbove6())
        {
            scanAllowed = true;
        }

        final StringBuilder scanCapabilities = new StringBuilder();

        if (scanAllowed)
        {
            List<ScanResult> scanResults = getWifiManager(context).getScanResults();

            if (scanResults != null && scanResults.size() > 0)
            {
                // Only the first scan result is described. Its raw capability string is appended
                // first, and a numbered list of localized names follows below it.
                String capabilities = scanResults.get(0).capabilities;

                scanCapabilities.append(capabilities);

                // The rewrites turn known hyphenated tokens into underscore forms, turn '+' and
                // ']' into commas, drop '[' and split the remaining hyphens. For example,
                // "[WPA2-PSK-CCMP][ESS]" becomes "WPA2_PSK,CCMP,ESS,", and split drops the
                // trailing empty entry.
                capabilities = capabilities.replaceAll("BLE+", "BLE");
                capabilities = capabilities.replaceAll("IEEE\\-802.1X+", "IEEE_802.1X");
                capabilities = capabilities.replaceAll("WEP\\-40+", "WEP_40");
                capabilities = capabilities.replaceAll("WEP\\-104+", "WEP_104");
                capabilities = capabilities.replaceAll("WPA\\-EAP+", "WPA_EAP");
                capabilities = capabilities.replaceAll("WPA\\-PSK+", "WPA_PSK");
                capabilities = capabilities.replaceAll("WPA2\\-PSK+", "WPA2_PSK");
                capabilities = capabilities.replaceAll("\\+", ",");
                capabilities = capabilities.replaceAll("\\]+", ",");
                capabilities = capabilities.replaceAll("\\[+", "");
                capabilities = capabilities.replaceAll("\\-+", ",");
                capabilities = capabilities.replaceAll("\\]+", "");

                // The LinkedHashSet removes repeated names while keeping their first order, and
                // the case-insensitive sort then orders them. The example above gives CCMP, ESS,
                // WPA2_PSK, shown as items 1 to 3.
                final List<String> uniqueCapabilities = Arrays.asList(capabilities.split("\\s*,\\s*"));
                final Set<String> capabilitiesSet = new LinkedHashSet<String>(uniqueCapabilities);
                final List<String> sortedCapabilities = new ArrayList<String>(capabilitiesSet);

                Collections.sort(sortedCapabilities, String.CASE_INSENSITIVE_ORDER);

                // capabilityIndex is the 1-based number printed before each entry. elementIndex is
                // 0-based and drives the layout: a newline before the first entry separates the
                // list from the raw string, and a newline after every entry except the last.
                int capabilityIndex = 1;
                int elementIndex = 0;

                // Keeps the last matched description when a name is not recognised
                String capability = null;

                for (int index = 0; index < sortedCapabilities.size(); index++)
                {
                    if (sortedCapabilities.get(index) != null)
                    {
                        final String capabilityName = sortedCapabilities.get(index);

                        if (capabilityName.equalsIgnoreCase("BLE"))
                        {
                            capability = context.getString(R.string.bluetooth_le);
                        }
                        else if (capabilityName.equalsIgnoreCase("CCMP"))
                        {
                            capability = context.getString(R.string.wifi_security_ccmp);
                        }
                        else if (capabilityName.equalsIgnoreCase("ESS"))
                        {
                            capability = context.getString(R.string.wifi_security_ess);
                        }
                        else if (capabilityName.equalsIgnoreCase("IEEE-802.1X"))
                        {
                            capability = context.getString(R.string.wifi_security_ieee_8021x);
                        }
                        else if (capabilityName.equalsIgnoreCase("LEAP"))
                        {
                            capability = context.getString(R.string.wifi_security_leap);
                        }
                        else if (capabilityName.equalsIgnoreCase("OPEN"))
                        {
                            capability = context.getString(R.string.wifi_security_open);
                        }
                        else if (capabilityName.equalsIgnoreCase("RSN") || capabilityName.equalsIgnoreCase("WPA2"))
                        {
                            capability = context.getString(R.string.wifi_security_rsn);
                        }
                        else if (capabilityName.equalsIgnoreCase("SHARED"))
                        {
                            capability = context.getString(R.string.wifi_security_shared);
                        }
                        else if (capabilityName.equalsIgnoreCase("TKIP"))
                        {
                            capability = context.getString(R.string.wifi_security_tkip);
                        }
                        else if (capabilityName.equalsIgnoreCase("WEP-40"))
                        {
                            capability = context.getString(R.string.wifi_security_wep_40);
                        }
                        else if (capabilityName.equalsIgnoreCase("WEP-104"))
                        {
                            capability = context.getString(R.string.wifi_security_wep_104);
                        }
                        else if (capabilityName.equalsIgnoreCase("WPA"))
                        {
                            capability = context.getString(R.string.wifi_security_wpa);
                        }
                        else if (capabilityName.equalsIgnoreCase("WPA_PSK"))
                        {
                            capability = context.getString(R.string.wifi_security_wpa_psk);
                        }
                        else if (capabilityName.equalsIgnoreCase("WPA_EAP"))
                        {
                            capability = context.getString(R.string.wifi_security_wpa_eap);
                        }
                        else if (capabilityName.equalsIgnoreCase("WPA2_PSK"))
                        {
                            capability = context.getString(R.string.wifi_security_wpa2_psk);
                        }
                        else if (capabilityName.equalsIgnoreCase("WPS"))
                        {
                            capability = context.getString(R.string.wifi_security_wps);
                        }

                        if (elementIndex == 0)
                        {
                            scanCapabilities.append(AppState.newLine);
                        }

                        scanCapabilities.append(capabilityIndex + ". " + capability);

                        if ((sortedCapabilities.size() - elementIndex) > 1)
                        {
                            scanCapabilities.append(AppState.newLine);
                        }
                    }

                    capabilityIndex++;
                    elementIndex++;
                }
            }
            else
            {
                // Both fallbacks append not_available, one when the scan list is empty and one
                // when scanning is not allowed, so the returned builder is never left with nothing
                // appended.
                scanCapabilities.append(context.getString(R.string.not_available));
            }
        }
        else
        {
            scanCapabilities.append(context.getString(R.string.not_available));
        }

        return scanCapabilities;
    }

    /* Describe configured security settings of the current network */
    private static String describeSecurity(final Context context)
    {
        // Builds one section for each of five WifiConfiguration bit sets of the current network.
        // For each set it fills securityList with the labels in the set's bit order, so that list
        // index i names bit i. Only sets that are non-null and non-empty produce a heading and
        // entries.
        final StringBuilder scanSecurity = new StringBuilder();
        final List<String> securityList = new ArrayList<String>();

        BitSet securitySet = null;

        // Each pass handles one category: 0 group ciphers, 1 key management, 2 pairwise ciphers, 3
        // protocols and 4 auth algorithms. securityIndex restarts at 1 so that each section is
        // numbered on its own.
        for (int loopIndex = 0; loopIndex < 5; loopIndex++)
        {
            int securityIndex = 1;

            if (loopIndex == 0)
            {
                securitySet = getAllowedGroupCiphers(context);

                if (securitySet != null && !securitySet.isEmpty())
                {
                    scanSecurity.append(context.getString(R.string.group_ciphers) + ": ");
                    securityList.add(context.getString(R.string.wifi_security_wep_40));
                    securityList.add(context.getString(R.string.wifi_security_wep_104));
                    securityList.add(context.getString(R.string.wifi_security_tkip));
                    securityList.add(context.getString(R.string.wifi_security_ccmp));
                }
            }

            if (loopIndex == 1)
            {
                securitySet = getAllowedKeyManagement(context);

                if (securitySet != null && !securitySet.isEmpty())
                {
                    scanSecurity.append(context.getString(R.string.key_management) + ": ");
                    securityList.add(context.getString(R.string.none));
                    securityList.add(context.getString(R.string.wifi_security_wpa_psk));
                    securityList.add(context.getString(R.string.wifi_security_wpa_eap));
                    securityList.add(context.getString(R.string.wifi_security_ieee_8021x));
                }
            }

            if (loopIndex == 2)
            {
                securitySet = getAllowedPairwiseCiphers(context);

                if (securitySet != null && !securitySet.isEmpty())
                {
                    scanSecurity.append(context.getString(R.string.pairwise_cipher) + ": ");
                    securityList.add(context.getString(R.string.none));
                    securityList.add(context.getString(R.string.wifi_security_tkip));
                    securityList.add(context.getString(R.string.wifi_security_ccmp));
                }
            }

            if (loopIndex == 3)
            {
                securitySet = getAllowedProtocols(context);

                if (securitySet != null && !securitySet.isEmpty())
                {
                    scanSecurity.append(context.getString(R.string.protocols) + ": ");
                    securityList.add(context.getString(R.string.wifi_security_wpa));
                    securityList.add(context.getString(R.string.wifi_security_rsn));
                }
            }

            if (loopIndex == 4)
            {
                securitySet = getAllowedAuthAlgorithms(context);

                if (securitySet != null && !securitySet.isEmpty())
                {
                    scanSecurity.append(context.getString(R.string.auth_algorithms) + ": ");
                    securityList.add(context.getString(R.string.wifi_security_open));
                    securityList.add(context.getString(R.string.wifi_security_shared));
                    securityList.add(context.getString(R.string.wifi_security_leap));
                }
            }

            if (securitySet != null && !securitySet.isEmpty())
            {
                int spaceIndex = 0;

                // Visits bits 0 to length() - 1 and prints only those that are set and have a
                // label. For example, group-cipher bits {2, 3} print "1. TKIP" and "2. CCMP",
                // using the localized labels, while set bits beyond the label list are skipped.
                // spaceIndex only places one newline before the first entry.
                for (int index = 0; index < securitySet.length(); index++)
                {
                    if (spaceIndex == 0)
                    {
                        scanSecurity.append(AppState.newLine);
                    }

                    if (securitySet.get(index) && index < securityList.size())
                    {
                        scanSecurity.append(securityIndex + ". " + securityList.get(index) + AppState.newLine);
                        securityIndex++;
                    }

                    spaceIndex++;
                }
            }

            // Clearing the list is required, because the next category adds its own labels
            // starting at index 0, and leftover labels would shift every index.
            securityList.clear();
        }

        // trim removes the newline that ends the last entry. null means no category had any set
        // bits, which includes every case where the device was not connected.
        return (scanSecurity.length() > 0 ? scanSecurity.toString().trim() : null);
    }

    /* Get allowed authentication algorithms */
    private static BitSet getAllowedAuthAlgorithms(final Context context)
    {
        BitSet allowedAuthAlgorithms = null;

        // This and the next four getters share one pattern. While connected, they scan the saved
        // configurations and return the named BitSet of the last CURRENT entry. Otherwise, or when
        // nothing matches, they return null, and describeSecurity skips that category.
        if (isWifiConnected(context))
        {
            @SuppressWarnings("MissingPermission")
            final List<WifiConfiguration> configuredNetworks = getWifiManager(context).getConfiguredNetworks();

            if (configuredNetworks != null && !configuredNetworks.isEmpty())
            {
                for (final WifiConfiguration configuration : configuredNetworks)
                {
                    if (configuration != null)
                    {
                        if (configuration.status == WifiConfiguration.Status.CURRENT)
                        {
                            allowedAuthAlgorithms = configuration.allowedAuthAlgorithms;
                        }
                    }
                }
            }
        }

        return allowedAuthAlgorithms;
    }

    /* Get allowed group ciphers */
    private static BitSet getAllowedGroupCiphers(final Context context)
    {
        BitSet allowedGroupCiphers = null;

        if (isWifiConnected(context))
        {
            @SuppressWarnings("MissingPermission")
            final List<WifiConfiguration> configuredNetworks = getWifiManager(context).getConfiguredNetworks();

            if (configuredNetworks != null && !configuredNetworks.isEmpty())
            {
                for (final WifiConfiguration configuration : configuredNetworks)
                {
                    if (configuration != null)
                    {
                        if (configuration.status == WifiConfiguration.Status.CURRENT)
                        {
                            allowedGroupCiphers = configuration.allowedGroupCiphers;
                        }
                    }
                }
            }
        }

        return allowedGroupCiphers;
    }

    /* Get allowed key management */
    private static BitSet getAllowedKeyManagement(final Context context)
    {
        BitSet allowedKeyManagement = null;

        if (isWifiConnected(context))
        {
            @SuppressWarnings("MissingPermission")
            final List<WifiConfiguration> configuredNetworks = getWifiManager(context).getConfiguredNetworks();

            if (configuredNetworks != null && !configuredNetworks.isEmpty())
            {
                for (final WifiConfiguration configuration : configuredNetworks)
                {
                    if (configuration != null)
                    {
                        if (configuration.status == WifiConfiguration.Status.CURRENT)
                        {
                            allowedKeyManagement = configuration.allowedKeyManagement;
                        }
                    }
                }
            }
        }

        return allowedKeyManagement;
    }

    /* Get allowed pairwise ciphers */
    private static BitSet getAllowedPairwiseCiphers(final Context context)
    {
        BitSet allowedPairwiseCiphers = null;

        if (isWifiConnected(context))
        {
            @SuppressWarnings("MissingPermission")
            final List<WifiConfiguration> configuredNetworks = getWifiManager(context).getConfiguredNetworks();

            if (configuredNetworks != null && !configuredNetworks.isEmpty())
            {
                for (final WifiConfiguration configuration : configuredNetworks)
                {
                    if (configuration != null)
                    {
                        if (configuration.status == WifiConfiguration.Status.CURRENT)
                        {
                            allowedPairwiseCiphers = configuration.allowedPairwiseCiphers;
                        }
                    }
                }
            }
        }

        return allowedPairwiseCiphers;
    }

    /* Get allowed protocols */
    private static BitSet getAllowedProtocols(final Context context)
    {
        BitSet allowedProtocols = null;

        if (isWifiConnected(context))
        {
            @SuppressWarnings("MissingPermission")
            final List<WifiConfiguration> configuredNetworks = getWifiManager(context).getConfiguredNetworks();

            if (configuredNetworks != null && !configuredNetworks.isEmpty())
            {
                for (final WifiConfiguration configuration : configuredNetworks)
                {
                    if (configuration != null)
                    {
                        if (configuration.status == WifiConfiguration.Status.CURRENT)
                        {
                            allowedProtocols = configuration.allowedProtocols;
                        }
                    }
                }
            }
        }

        return allowedProtocols;
    }

    /* Describe Wifi network interfaces */
    @SuppressLint("NewApi")
    public static String describeNetworkInterfaces(final Context context, final boolean includeHtml)
    {
        Enumeration<NetworkInterface> networkInterfaces = null;

        try
        {
            // A SocketException leaves the enumeration null, and the method then returns an empty
            // string rather than null.
            networkInterfaces = NetworkInterface.getNetworkInterfaces();
        }
        catch (final SocketException e)
        {
            LogUtil.log("SocketException: " + e.fillInStackTrace());
        }

        // With includeHtml, each label goes through LinkOpener.boldText and lines are separated by
        // <br>. Without it, plain labels and AppState.newLine are used. The host-name label cannot
        // be fixed here, because it depends on each address.
        String interfaceLabel = (includeHtml ? LinkOpener.boldText(context, context.getString(R.string.network_interface)) : context.getString(R.string.network_interface));
        String mtuLabel = (includeHtml ? LinkOpener.boldText(context, context.getString(R.string.mtu)) : context.getString(R.string.mtu));
        String macAddressLabel = (includeHtml ? LinkOpener.boldText(context, context.getString(R.string.mac_address)) : context.getString(R.string.mac_address));
        String hostNameLabel = ""; // populated later
        String hostAddressLabel = (includeHtml ? LinkOpener.boldText(context, context.getString(R.string.host_ip_address)) : context.getString(R.string.host_ip_address));
        String byteAddressLabel = (includeHtml ? LinkOpener.boldText(context, context.getString(R.string.byte_address)) : context.getString(R.string.byte_address));
        String classLabel = (includeHtml ? LinkOpener.boldText(context, context.getString(R.string.ip_address_class)) : context.getString(R.string.ip_address_class));
        String prefixLabel = (includeHtml ? LinkOpener.boldText(context, context.getString(R.string.network_prefix)) : context.getString(R.string.network_prefix));
        String broadcastLabel = (includeHtml ? LinkOpener.boldText(context, context.getString(R.string.broadcast_ip)) : context.getString(R.string.broadcast_ip));
        String netmaskLabel = (includeHtml ? LinkOpener.boldText(context, context.getString(R.string.netmask_address)) : context.getString(R.string.netmask_address));
        String localLabel = (includeHtml ? LinkOpener.boldText(context, context.getString(R.string.is_local_ip)) : context.getString(R.string.is_local_ip));
        String parentLabel = (includeHtml ? LinkOpener.boldText(context, context.getString(R.string.principal_interface)) : context.getString(R.string.principal_interface));
        String childLabel = (includeHtml ? LinkOpener.boldText(context, context.getString(R.string.subnet_interface)) : context.getString(R.string.subnet_interface));
        String pointLabel = (includeHtml ? LinkOpener.boldText(context, context.getString(R.string.point_to_point)) : context.getString(R.string.point_to_point));
        String activeLabel = (includeHtml ? LinkOpener.boldText(context, context.getString(R.string.is_active)) : context.getString(R.string.is_active));
        String virtualLabel = (includeHtml ? LinkOpener.boldText(context, context.getString(R.string.is_virtual_interface)) : context.getString(R.string.is_virtual_interface));

        String interfaceNames = "";
        String currentInterfaceLabel = null;
        String interfaceName = null;
        String hostName = null;
        byte[] macAddressBytes = null;
        String childAddress = null;
        InetAddress address = null;
        String hostAddress = null;
        Double mtu = null;
        int networkPrefix = -1;
        InetAddress broadcast = null;

        // Counts every address visited, including loopback ones, and is used only to decide
        // whether a separator goes before the next interface.
        int addressCount = 0;

        if (networkInterfaces != null)
        {
            for (final NetworkInterface networkInterface : Collections.list(networkInterfaces))
            {
                for (final InetAddress inetAddress : Collections.list(networkInterface.getInetAddresses()))
                {
                    // Loopback addresses are skipped, so an interface that has only loopback
                    // addresses never appears in the output.
                    if (!inetAddress.isLoopbackAddress())
                    {
                        interfaceName = (networkInterface.getName() != null ? networkInterface.getName() : networkInterface.getDisplayName());

                        // After an interface's first non-loopback address has printed all of its
                        // InterfaceAddress entries, its later addresses hit this break, so each
                        // interface is described once. This compares only with the interface just
                        // printed.
                        if (interfaceName.equalsIgnoreCase(currentInterfaceLabel) && currentInterfaceLabel != null)
                        {
                            break;
                        }

                        // The extra blank line (<br><br> in HTML) is added only once text already
                        // exists, so the output never starts with a separator.
                        if (addressCount > 0 && interfaceNames.length() > 0)
                        {
                            interfaceNames += (includeHtml ? "<br><br>" : AppState.newLine);
                        }

                        interfaceNames += interfaceLabel + ": " + interfaceName;

                        try
                        {
                            // getMTU and getHardwareAddress share one try block. If getMTU throws,
                            // the MAC line is skipped as well, and the interface's address details
                            // still follow.
                            mtu = (double) networkInterface.getMTU();
                            interfaceNames += (includeHtml ? "<br>" : AppState.newLine) + mtuLabel + ": " + FormatUtils.formatNumber(mtu) + " " + context.getString(R.string.unit_bytes);

                            macAddressBytes = networkInterface.getHardwareAddress();

                            if (macAddressBytes != null)
                            {
                                interfaceNames += (includeHtml ? "<br>" : AppState.newLine);
                            }

                            interfaceNames += macAddressLabel;

                            if (macAddressBytes != null)
                            {
                                interfaceNames += ": " + FormatUtils.bytesToHex(macAddressBytes);
                            }
                        }
                        catch (final SocketException e)
                        {
                            LogUtil.log("SocketException: " + e.fillInStackTrace());
                        }

                        // Every InterfaceAddress of the interface is listed, each with its own
                        // host address.
                        for (final InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses())
                        {
                            address = interfaceAddress.getAddress();
                            hostAddress = address.getHostAddress();
                            // When getHostName is non-null, it is labelled as the host name, and
                            // otherwise the canonical name is labelled as the FQDN. getHostName
                            // may do a reverse DNS lookup, so this loop can block on the network.
                            hostName = (address.getHostName() != null ? address.getHostName() : address.getCanonicalHostName());
                            hostNameLabel = (address.getHostName() != null ? context.getString(R.string.host_name) : context.getString(R.string.fqdn));

                            if (includeHtml)
                            {
                                hostNameLabel = LinkOpener.boldText(context, hostNameLabel);
                            }

                            interfaceNames += (includeHtml ? "<br>" : AppState.newLine) + hostNameLabel + ": " + hostName;

                            interfaceNames += (includeHtml ? "<br>" : AppState.newLine) + hostAddressLabel + ": " + hostAddress;

                            byte[] byteAddress = address.getAddress();

                            interfaceNames += (includeHtml ? "<br>" : AppState.newLine) + byteAddressLabel;

                            if (byteAddress != null)
                            {
                                interfaceNames += ": " + FormatUtils.bytesToHex(byteAddress);
                            }

                            interfaceNames += (includeHtml ? "<br>" : AppState.newLine) + classLabel + ": " + address.getClass().getSimpleName();

                            // The prefix length is shown for both IPv4 and IPv6, for example "/24
                            // (24 bits)". The broadcast line appears only when getBroadcast
                            // returns an address, which does not happen for IPv6.
                            networkPrefix = interfaceAddress.getNetworkPrefixLength();
                            interfaceNames += (includeHtml ? "<br>" : AppState.newLine) + prefixLabel + ": /" + networkPrefix + " (" + networkPrefix + " " + context.getString(R.string.unit_bits) + ")";

                            if (interfaceAddress.getBroadcast() != null)
                            {
                                broadcast = interfaceAddress.getBroadcast();
                                interfaceNames += (includeHtml ? "<br>" : AppState.newLine) + broadcastLabel + ": " + broadcast.getHostAddress();
                            }

                            // The shift count is networkPrefix - 1 because subtraction binds
                            // tighter than >>. An arithmetic right shift copies the sign bit into
                            // every vacated position, so prefix 24 shifts by 23 and gives
                            // 0xFFFFFF00, which the big-endian formatter shows as 255.255.255.0.
                            // Prefix 8 gives 0xFF000000, which is 255.0.0.0. The 32-bit mask
                            // fits IPv4 only; an IPv6 address has just its prefix, shown above.
                            if (address instanceof Inet4Address)
                            {
                                int subnetMask = 0x80000000 >> networkPrefix - 1;
                                interfaceNames += (includeHtml ? "<br>" : AppState.newLine) + netmaskLabel + ": " + FormatUtils.intToIpBe(subnetMask);
                            }

                            interfaceNames += (includeHtml ? "<br>" : AppState.newLine) + localLabel + " " + (
                                    address.isSiteLocalAddress() ? context.getString(R.string.yes) : context.getString(R.string.no));
                        }

                        // Only an interface that has a parent gets the parent line, followed by
                        // details of its own subinterfaces. Each child lists its MTU,
                        // point-to-point flag and up flag, and its virtual flag is always added
                        // because isVirtual does not throw.
                        if (networkInterface.getParent() != null)
                        {
                            interfaceNames += (includeHtml ? "<br>" : AppState.newLine) + parentLabel + ": " + networkInterface.getParent();

                            for (final NetworkInterface childInterface : Collections.list(networkInterface.getSubInterfaces()))
                            {
                                childAddress = (childInterface.getName() != null ? childInterface.getName() : childInterface.getDisplayName());

                                interfaceNames += (includeHtml ? "<br>" : AppState.newLine) + childLabel + ": " + childAddress;

                                // Details read before a failure stay in the output
                                try
                                {
                                    interfaceNames += (includeHtml ? "<br>" : AppState.newLine);
                                    interfaceNames += mtuLabel;
                                    interfaceNames += ": " + childInterface.getMTU();
                                    interfaceNames += (includeHtml ? "<br>" : AppState.newLine);
                                    interfaceNames += pointLabel;
                                    interfaceNames += " " + childInterface.isPointToPoint();
                                    interfaceNames += (includeHtml ? "<br>" : AppState.newLine);
                                    interfaceNames += activeLabel;
                                    interfaceNames += " " + childInterface.isUp();
                                }
                                catch (final SocketException e)
                                {
                                    LogUtil.log("SocketException: " + e.fillInStackTrace());
                                }

                                interfaceNames += (includeHtml ? "<br>" : AppState.newLine) + virtualLabel + " " + childInterface.isVirtual();
                            }
                        }

                        // Records the interface just printed so that the break above can recognise
                        // its later addresses.
                        currentInterfaceLabel = interfaceName;
                    }

                    addressCount++;
                }
            }
        }

        return interfaceNames;
    }

    /* Get WAN Internet connectivity details */
    public static String getWanAddress(final Context context)
    {
        // Makes one blocking HTTP request to the server named by the wan_server resource and pulls
        // the public IP address out of the reply. It then resolves a host name for that IP. Every
        // failure is logged and gives null.
        URL url = null;
        HttpURLConnection httpURLConnection = null;
        BufferedReader bufferedReader = null;
        String content = null;
        String bufferedContent = null;
        String ipAddress = null;
        String hostName = null;
        InetAddress inetAddress = null;

        try
        {
            url = new URL(context.getString(R.string.wan_server));

            // System.setProperty changes the named property for the whole process, not only for
            // this request, and the change stays in place after the method returns.
            System.setProperty(context.getString(R.string.url_http_keepalive_prop), "false");

            httpURLConnection = (HttpURLConnection) url.openConnection();

            httpURLConnection.setDoInput(true);
            // Only the connect timeout is set, at 5000 ms, and no read timeout, so reading the
            // reply can still wait as long as the connection's default read timeout allows.
            httpURLConnection.setConnectTimeout(5000);
            httpURLConnection.setRequestMethod(context.getString(R.string.url_method_post));
            httpURLConnection.setRequestProperty(context.getString(R.string.url_connection_prop), context.getString(R.string.url_keepalive_prop));
            httpURLConnection.setRequestProperty(context.getString(R.string.url_charset_prop), "UTF-8");
            httpURLConnection.setRequestProperty(context.getString(R.string.url_content_type_prop), context.getString(R.string.url_content_type_form_prop) + "UTF-8");

            // getInputStream sends the request and waits for the reply. The request is a POST with
            // no body written and the form content type, with the charset set to UTF-8.
            bufferedReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));

            content = null;

            while (true)
            {
                if ((bufferedContent = bufferedReader.readLine()) == null)
                {
                    break;
                }

                content += bufferedContent;
            }

            if (content != null && content.contains(":"))
            {
                ipAddress = content.substring(content.indexOf(":") + 2);
                ipAddress = ipAddress.substring(0, ipAddress.indexOf(context.getString(R.string.html_body_end_tag)));

                // getByName on an IP literal parses it without a lookup. getHostName may then do a
                // reverse DNS query, and it returns the address text itself when no name is found.
                inetAddress = InetAddress.getByName(ipAddress.trim());
                hostName = (inetAddress.getHostName() == null ? inetAddress.getCanonicalHostName() : inetAddress.getHostName());
            }
        }
        catch (final MalformedURLException e)
        {
            LogUtil.log("MalformedURLException: " + e.fillInStackTrace());
        }
        catch (final UnknownHostException e)
        {
            LogUtil.log("UnknownHostException: " + e.fillInStackTrace());
        }
        catch (final ProtocolException e)
        {
            LogUtil.log("ProtocolException: " + e.fillInStackTrace());
        }
        catch (final StringIndexOutOfBoundsException e)
        {
            LogUtil.log("StringIndexOutOfBoundsException: " + e.fillInStackTrace());
        }
        catch (final IOException e)
        {
            LogUtil.log("IOException: " + e.fillInStackTrace());
        }
        finally
        {
            // Closes the reader and then disconnects, whichever path led here. A failure to close
            // is only logged, so disconnect still runs.
            if (bufferedReader != null)
            {
                try
                {
                    bufferedReader.close();
                }
                catch (final IOException e)
                {
                    LogUtil.log("IOException: " + e.fillInStackTrace());
                }
            }

            if (httpURLConnection != null)
            {
                httpURLConnection.disconnect();
            }
        }

        // Both parts must be present. A reply without a colon leaves ipAddress null, and the
        // method returns null rather than half a result.
        return (ipAddress == null || hostName == null ?

                null :

                context.getString(R.string.wan_ip_address) + ": " + ipAddress + AppState.newLine +

                        context.getString(R.string.wan_host_name) + ": " + hostName);
    }

    /* Get Wifi setting label */
    public static String getWifiSettingLabel(final Context context)
    {
        return context.getString(R.string.wifi_setting);
    }

    /* Get Wifi ID change label */
    public static String getWifiIdChangeLabel(final Context context)
    {
        return context.getString(R.string.wifi_id_change);
    }

    /* Get RSSI change details */
    public static String describeRssiChange(final Context context, final int rssi)
    {
        // Formats a signal-strength change. For example, an rssi of -55 gives the change label,
        // then -55, then the dBm unit label, separated by spaces.
        return context.getString(R.string.wifi_rssi_change) + " " + rssi + " " + context.getString(R.string.unit_dbm);
    }

    /* Get SSID of scanned APs */
    private static String getScanResultSsids(final Context context)
    {
        String scanResult = null;
        String scanResultSsid = null;

        String[] coarseLocation = new String[1];
        coarseLocation[0] = Manifest.permission.ACCESS_COARSE_LOCATION;

        boolean scanAllowed = false;

        if (SdkVersion.isSdkAbove22())
        {
            final ActivityKeeper activityKeeper = ActivityKeeper.getInstance();

            if (activityKeeper.activity != null)
            {
                scanAllowed = (PermissionHelper.checkPermissions(activityKeeper.activity, context, 250, coarseLocationPermissions));
            }
        }
        else if (SdkVersion.isSdkAtMost22() && SdkVersion.isSdkAbove6())
        {
            scanAllowed = true;
        }

        // Uses the same scan gate as getScanFrequency. When scanning is not allowed, the result is
        // null. When it is allowed but no results exist, not_available is returned, which lets
        // describeWifiDetails tell the two cases apart.
        if (scanAllowed)
        {
            @SuppressWarnings("MissingPermission")
            List<ScanResult> scanResults = getWifiManager(context).getScanResults();

            if (scanResults != null && !scanResults.isEmpty())
            {
                for (final ScanResult scanResultData : scanResults)
                {
                    // Each pass overwrites scanResult, so only the last access point's SSID,
                    // wrapped in double quotes and put into the scan_results format string, is
                    // returned.
                    scanResultSsid = "\"" + scanResultData.SSID + "\"";

                    scanResult = String.format(context.getString(R.string.scan_results), scanResultSsid);
                }
            }
            else
            {
                scanResult = context.getString(R.string.not_available);
            }
        }

        return scanResult;
    }

    /* Supplicant connectivity */
    public static String describeSupplicantConnection(final Context context, final boolean supplicantConnection)
    {
        // true gives the connection-gained text and false gives the connection-lost text. No other
        // state is consulted.
        String connectionLost = context.getString(R.string.supplicant_connection_lost);

        return (supplicantConnection ? context.getString(R.string.supplicant_connection_gain) : connectionLost);
    }

    /* Get manufacturer name for AP */
    private static String getManufacturerName(final Context context, final boolean online)
    {
        // Looks up a vendor name for a MAC address in the bundled oui XML resource. With online
        // true, the address is the access point's BSSID; with false, it is this device's own Wifi
        // MAC address. The generic unknown string is returned whenever the address is missing,
        // malformed or not found.
        String manufacturer = context.getString(R.string.unknown);
        String macAddress;
        String macNumber = null;

        // No BSSID to look up while connected
        if (getBssid(context) == null && online)
        {
            return manufacturer;
        }

        // No MAC address to look up for this device
        if (getWifiMacAddress(context) == null && !online)
        {
            return manufacturer;
        }

        // For this device's own address, the wlan0 interface is read when isSdkAbove22 holds, and
        // WifiInfo is used otherwise. The check above still goes through getWifiMacAddress, so a
        // disconnected device returns unknown even when wlan0 could supply an address.
        macAddress = (online ? getBssid(context) : (SdkVersion.isSdkAbove22() ? getWlanMacAddress() : getWifiMacAddress(context)));

        if (macAddress != null)
        {
            // Strip delimiters and check MAC (BSSID) address length
            macNumber = macAddress.replaceAll(":", "").replaceAll("-", "").replaceAll("\\.", "");

            // After the colons, hyphens and dots are removed, exactly 12 characters must remain.
            // For example, "00:11:22:33:44:55" becomes "001122334455", and anything shorter or
            // longer stops the lookup.
            if (macNumber.length() != 12)
            {
                return manufacturer;
            }

            try
            {
                final XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory.newInstance();

                xmlPullParserFactory.setNamespaceAware(true);

                // Parsing reads the compiled XML resource through getResources().getXml. The
                // parser from that factory is never used, so its namespace setting has no effect
                // on this parser.
                final XmlPullParser xmlPullParser = context.getResources().getXml(R.xml.oui);

                int xmlEvent = xmlPullParser.getEventType();

                boolean phraseFound = false;
                boolean nameFound = false;
                boolean locationFound = false;

                // The event type is read again at the top of each pass and the parser advances at
                // the bottom, so each event is handled exactly once.
                while (xmlEvent != XmlPullParser.END_DOCUMENT)
                {
                    xmlEvent = xmlPullParser.getEventType();

                    if (xmlEvent == XmlPullParser.START_TAG && xmlPullParser.getName().contentEquals("vendor"))
                    {
                        // A vendor element matches when its first attribute equals the first six
                        // hex digits, ignoring case, which is "001122" in the example above.
                        final String macVendor = macNumber.substring(0, 6);

                        if (xmlPullParser.getAttributeValue(0).equalsIgnoreCase(macVendor))
                        {
                            phraseFound = true;
                        }
                    }
                    else if (xmlEvent == XmlPullParser.START_TAG && xmlPullParser.getName().contentEquals("name"))
                    {
                        if (phraseFound)
                        {
                            nameFound = true;
                        }
                    }
                    else if (xmlEvent == XmlPullParser.START_TAG && xmlPullParser.getName().contentEquals("location"))
                    {
                        if (phraseFound)
                        {
                            locationFound = true;
                        }
                    }
                    else if (xmlEvent == XmlPullParser.TEXT)
                    {
                        // Once a vendor has matched, the next name text becomes the manufacturer.
                        // The next location text is then appended in parentheses and ends the
                        // search, for example "Name (Place)". The match flag is never cleared, so
                        // later vendors' text can still be picked up until a location is read.
                        if (phraseFound)
                        {
                            if (nameFound)
                            {
                                manufacturer = xmlPullParser.getText();
                                nameFound = false;
                            }
                            else if (locationFound)
                            {
                                manufacturer += " (" + xmlPullParser.getText() + ")";
                                return manufacturer;
                            }
                        }
                    }

                    xmlPullParser.next();
                }
            }
            catch (final IOException e)
            {
                LogUtil.log("IOException: " + e.fillInStackTrace());
            }
            catch (final XmlPullParserException e)
            {
                LogUtil.log("XmlPullParserException: " + e.fillInStackTrace());
            }
        }

        return manufacturer;
    }

    /* Get model name for AP */
    private static String getModelName(final Context context, final boolean online)
    {
        // Works like getManufacturerName but reads the dui resource. It needs two things to match
        // before returning a model: the vendor prefix and a number element equal to the last six
        // hex digits.
        String model = context.getString(R.string.unknown);
        String macAddress;

        // No BSSID to look up while connected
        if (getBssid(context) == null && online)
        {
            return model;
        }

        // No MAC address to look up for this device
        if (getWifiMacAddress(context) == null && !online)
        {
            return model;
        }

        macAddress = (online ? getBssid(context) : (SdkVersion.isSdkAbove22() ? getWlanMacAddress() : getWifiMacAddress(context)));

        if (macAddress != null)
        {
            // Strip delimiters and check MAC (BSSID) address length
            String macNumber = macAddress.replaceAll(":", "").replaceAll("-", "").replaceAll("\\.", "");

            if (macNumber.length() != 12)
            {
                return model;
            }

            try
            {
                final XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory.newInstance();

                xmlPullParserFactory.setNamespaceAware(true);

                final XmlPullParser xmlPullParser = context.getResources().getXml(R.xml.dui);

                int xmlEvent = xmlPullParser.getEventType();

                boolean phraseFound = false;
                boolean nameFound = false;
                boolean numberFound = false;
                boolean numberMatched = false;
                String numberVendor = null;

                while (xmlEvent != XmlPullParser.END_DOCUMENT)
                {
                    xmlEvent = xmlPullParser.getEventType();

                    if (xmlEvent == XmlPullParser.START_TAG && xmlPullParser.getName().contentEquals("vendor"))
                    {
                        final String macVendor = macNumber.substring(0, 6);

                        // The suffix is the last six of the twelve digits, "334455" in the earlier
                        // example, and it is recomputed at each vendor element.
                        numberVendor = macNumber.substring(6, macNumber.length());

                        if (xmlPullParser.getAttributeValue(0).equalsIgnoreCase(macVendor))
                        {
                            phraseFound = true;
                        }
                    }
                    else if (xmlEvent == XmlPullParser.START_TAG && xmlPullParser.getName().contentEquals("number"))
                    {
                        if (phraseFound)
                        {
                            numberFound = true;
                        }
                    }
                    else if (xmlEvent == XmlPullParser.START_TAG && xmlPullParser.getName().contentEquals("name"))
                    {
                        if (phraseFound)
                        {
                            nameFound = true;
                        }
                    }
                    else if (xmlEvent == XmlPullParser.TEXT)
                    {
                        if (phraseFound)
                        {
                            // A number text is compared with the suffix and clears numberFound
                            // whether or not it matches. After a match, the next name text is
                            // returned as the model. The flags are never reset between vendors.
                            if (numberFound)
                            {
                                if (xmlPullParser.getText().equalsIgnoreCase(numberVendor))
                                {
                                    numberMatched = true;
                                }

                                numberFound = false;
                            }

                            if (nameFound)
                            {
                                if (numberMatched)
                                {
                                    model = xmlPullParser.getText();
                                    return model;
                                }
                            }
                        }
                    }

                    xmlPullParser.next();
                }
            }
            catch (final IOException e)
            {
                LogUtil.log("IOException: " + e.fillInStackTrace());
            }
            catch (final XmlPullParserException e)
            {
                LogUtil.log("XmlPullParserException: " + e.fillInStackTrace());
            }
        }

        return model;
    }

    /* Get the Ethernet buffer sizes */
    public static List<String> getEthernetBufferSizes()
    {
        // Returns the entries of the net.tcp.buffersize.ethernet system property as a list, as
        // split by SystemPropertyReader. The Wifi variant below reads net.tcp.buffersize.wifi in
        // the same way.
        return SystemPropertyReader.getSystemPropertyList("net.tcp.buffersize.ethernet");
    }

    /* Get the Wifi buffer sizes */
    public static List<String> getWifiBufferSizes()
    {
        return SystemPropertyReader.getSystemPropertyList("net.tcp.buffersize.wifi");
    }

    /* Describe nearby APs */
    public static String describeWifiDetails(final Context context)
    {
        final StringBuilder wifiDetails = new StringBuilder();

        String securitySettings = null;
        String capabilities = null;
        String frequency = null;
        String channel = null;
        String scanResultSsids = null;

        boolean scanAllowed = false;

        // Here, when isSdkAbove22 holds, GpsUtils.isGpsEnabled must be true as well as the
        // permission check, which is stricter than the helpers it calls. When the gate fails, no
        // scan data is read and the method returns null.
        if (SdkVersion.isSdkAbove22() && GpsUtils.isGpsEnabled(context))
        {
            final ActivityKeeper activityKeeper = ActivityKeeper.getInstance();

            if (activityKeeper.activity != null)
            {
                scanAllowed = (PermissionHelper.checkPermissions(activityKeeper.activity, context, 251, coarseLocationPermissions));
            }
        }
        else if (SdkVersion.isSdkAtMost22() && SdkVersion.isSdkAbove6())
        {
            scanAllowed = true;
        }

        if (scanAllowed)
        {
            // Each section is prefixed with a newline, so the result starts with a line break. The
            // helpers repeat their own gate, so their checks must stay consistent with this one.
            scanResultSsids = getScanResultSsids(context);

            if (scanResultSsids != null)
            {
                scanResultSsids = AppState.newLine + scanResultSsids;
                wifiDetails.append(scanResultSsids);
            }

            final StringBuilder capabilitiesData = describeCapabilities(context);

            if (capabilitiesData.length() > 0)
            {
                capabilities = AppState.newLine + context.getString(R.string.capabilities) + ": " + capabilitiesData;
                wifiDetails.append(capabilities);
            }

            frequency = describeFrequency(context);

            if (frequency != null)
            {
                frequency = AppState.newLine + context.getString(R.string.signal_frequency) + ": " + frequency;
                wifiDetails.append(frequency);
            }

            channel = describeChannel(context);

            if (channel != null)
            {
                channel = AppState.newLine + context.getString(R.string.signal_channel) + ": " + channel;
                wifiDetails.append(channel);
            }

            securitySettings = describeSecurity(context);

            if (securitySettings != null)
            {
                securitySettings = AppState.newLine + securitySettings;
                wifiDetails.append(securitySettings);
            }
        }

        // describeFrequency and describeChannel never return null, so whenever scanning was
        // allowed this returns the built text, and null means only that the gate above failed.
        return (scanResultSsids != null || capabilities != null || frequency != null || channel != null || securitySettings != null) ? wifiDetails.toString() : null;
    }

    /* Describe connected Wifi network details */
    public static String describeConnection(final Context context)
    {
        // Lists the connected access point first, then this device's own details and then the
        // DHCP-assigned addresses. Each line is the label, a colon and the value, joined with
        // AppState.newLine after the wifi_connected heading.
        final StringBuilder wifiDetails = new StringBuilder();

        String rssiDetails = null;
        int MAX_WIFI_LEVEL = 5;

        wifiDetails.append(context.getString(R.string.wifi_connected));

        String ssidDetails = getSsid(context);

        if (ssidDetails != null)
        {
            wifiDetails.append(AppState.newLine + context.getString(R.string.ssid) + ": " + ssidDetails);
        }

        String bssidDetails = getBssid(context);

        if (bssidDetails != null)
        {
            wifiDetails.append(AppState.newLine + context.getString(R.string.bssid) + ": " + bssidDetails);
        }

        // With online set to true, the lookup uses the access point's BSSID. The same two lookups
        // run again further down with false for this device's own MAC address, so the manufacturer
        // and model labels appear twice.
        String manufacturerDetails = getManufacturerName(context, true);

        if (manufacturerDetails != null)
        {
            wifiDetails.append(AppState.newLine + context.getString(R.string.manufacturer) + ": " + manufacturerDetails);
        }

        String modelDetails = getModelName(context, true);

        if (modelDetails != null)
        {
            wifiDetails.append(AppState.newLine + context.getString(R.string.model) + ": " + modelDetails);
        }

        String networkOrderDetails = getNetworkOrder(context);

        if (networkOrderDetails != null)
        {
            wifiDetails.append(AppState.newLine + context.getString(R.string.network_order) + ": " + networkOrderDetails);
        }

        String hiddenSsidDetails = describeHiddenSsid(context);

        if (hiddenSsidDetails != null)
        {
            wifiDetails.append(AppState.newLine + context.getString(R.string.hidden) + " " + hiddenSsidDetails);
        }

        String priorityDetails = getPriority(context);

        if (priorityDetails != null)
        {
            wifiDetails.append(AppState.newLine + context.getString(R.string.priority) + ": " + priorityDetails);
        }

        String dhcpDetails = describeDhcpServer(context);

        if (dhcpDetails != null)
        {
            wifiDetails.append(AppState.newLine + context.getString(R.string.dhcp_server) + ": " + dhcpDetails);
        }

        // The read WiFi link lease duration in seconds from a DHCP server
        String leaseDuration = FormatUtils.formatNumber((double) getWifiManager(context).getDhcpInfo().leaseDuration) + " " + context.getString(R.string.time_seconds);

        // The lease duration and link speed are read straight from WifiManager, without the
        // isWifiConnected check that the DHCP address getters use.
        if (leaseDuration != null)
        {
            wifiDetails.append(AppState.newLine + context.getString(R.string.lease_duration) + ": " + leaseDuration);
        }

        String linkSpeed = String.valueOf(getWifiManager(context).getConnectionInfo().getLinkSpeed()) + " Mbps";

        if (linkSpeed != null)
        {
            wifiDetails.append(AppState.newLine + context.getString(R.string.link_speed) + ": " + linkSpeed);
        }

        // calculateSignalLevel with 5 levels gives 0 to 4 from the current RSSI, and dividing by 4
        // and multiplying by 100 maps that to 0, 25, 50, 75 or 100 percent.
        int percentSignal = WifiManager.calculateSignalLevel(getWifiManager(context).getConnectionInfo().getRssi(), MAX_WIFI_LEVEL);

        double percentSignal2 = (percentSignal / 4D) * 100;

        int signalLevel = (int) percentSignal2;

        String signalQuality = context.getString(R.string.bad);

        // With those five values, 100 is excellent, 75 is good and 50 is average, while both 25
        // and 0 keep the bad default, because the ranges are open at their lower end.
        if (signalLevel > 75 && signalLevel <= 100)
        {
            signalQuality = context.getString(R.string.excellent);
        }

        if (signalLevel > 50 && signalLevel <= 75)
        {
            signalQuality = context.getString(R.string.good);
        }

        if (signalLevel > 25 && signalLevel <= 50)
        {
            signalQuality = context.getString(R.string.average);
        }

        String signalLevelDetails = String.valueOf(signalLevel) + context.getString(R.string.symbol_percent_sign) + " (" + signalQuality + ")";

        if (signalLevelDetails != null)
        {
            wifiDetails.append(AppState.newLine + context.getString(R.string.signal_level) + ": " + signalLevelDetails);
        }

        // The RSSI is read from WifiInfo again here, separately from the signal-level calculation,
        // so the two lines can show different samples.
        rssiDetails = String.valueOf(getWifiManager(context).getConnectionInfo().getRssi()) + " " +
                context.getString(R.string.unit_dbm);

        if (rssiDetails != null)
        {
            wifiDetails.append(AppState.newLine + context.getString(R.string.rssi) + ": " + rssiDetails);
        }

        // When isSdkAbove22 holds, the device MAC address is read from the wlan0 interface, and
        // otherwise it comes from WifiInfo, which also needs an active connection. The same choice
        // is made in the manufacturer and model lookups.
        if (SdkVersion.isSdkAbove22())
        {
            String wifiMacAddressDetails = getWlanMacAddress();

            if (wifiMacAddressDetails != null)
            {
                wifiDetails.append(AppState.newLine + context.getString(R.string.mac_address) + ": " + wifiMacAddressDetails);
            }
        }
        else
        {
            String wifiMacAddressDetails = getWifiMacAddress(context);

            if (wifiMacAddressDetails != null)
            {
                wifiDetails.append(AppState.newLine + context.getString(R.string.mac_address) + ": " + wifiMacAddressDetails);
            }
        }

        manufacturerDetails = getManufacturerName(context, false);

        if (manufacturerDetails != null)
        {
            wifiDetails.append(AppState.newLine + context.getString(R.string.manufacturer) + ": " + manufacturerDetails);
        }

        modelDetails = getModelName(context, false);

        if (modelDetails != null)
        {
            wifiDetails.append(AppState.newLine + context.getString(R.string.model) + ": " + modelDetails);
        }

        String ipAddressDetails = getIpAddress(context);
        if (ipAddressDetails != null)
        {
            wifiDetails.append(AppState.newLine + context.getString(R.string.ip_address) + ": " + ipAddressDetails);
        }

        // The local-IP line is always written as yes, without testing the address.
        wifiDetails.append(AppState.newLine + context.getString(R.string.is_local_ip) + " " + context.getString(R.string.yes));

        String gatewayAddressDetails = getGatewayAddress(context);

        if (gatewayAddressDetails != null)
        {
            wifiDetails.append(AppState.newLine + context.getString(R.string.gateway_address) + ": " + gatewayAddressDetails);
        }

        String netmaskAddressDetails = getNetmaskAddress(context);

        if (netmaskAddressDetails != null)
        {
            wifiDetails.append(AppState.newLine + context.getString(R.string.netmask_address) + ": " + netmaskAddressDetails);
        }

        String primaryDnsDetails = getPrimaryDns(context);

        if (primaryDnsDetails != null)
        {
            wifiDetails.append(AppState.newLine + context.getString(R.string.primary_dns) + ": " + primaryDnsDetails);
        }

        String secondaryDnsDetails = getSecondaryDns(context);

        if (secondaryDnsDetails != null)
        {
            wifiDetails.append(AppState.newLine + context.getString(R.string.secondary_dns) + ": " + secondaryDnsDetails);
        }

        String fqdnDetails = getFqdn(context);

        if (fqdnDetails != null)
        {
            wifiDetails.append(AppState.newLine + context.getString(R.string.fqdn) + ": " + fqdnDetails);
        }

        // The builder always holds at least the wifi_connected heading, so not_available is
        // returned only if that resource string is empty.
        return (wifiDetails.length() > 0 ? wifiDetails.toString() : context.getString(R.string.not_available));
    }

    /* Get Wifi Manager System Service */
    private static WifiManager getWifiManager(final Context context)
    {
        // Fetched from the application context on every call, so the manager is never tied to an
        // Activity passed in as the context. Nothing here checks for null.
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }
}
