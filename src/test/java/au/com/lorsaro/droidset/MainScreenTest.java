package au.com.lorsaro.droidset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DeviceAdminInfo;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import tree.AppState;
import tree.LockScreenManager;
import tree.LogFileManager;
import tree.Preferences;
import tree.TelephonyNetworkUtils;

/** The main screen: its tiles, button tiles, status log, menu and the results it receives. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private ActivityController<MainActivity> controller;
  private MainActivity main;

  @Before
  public void setUp() {
    AppState.isRooted = false;
    AppState.mobileDataControlEnabled = false;
    AppState.usbConnected = false;
    AppState.resumeFromSettings = false;
    AppState.languageMessage = null;
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE,
        Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION);
    TestSupport.clearSuRecord();
  }

  // ---- the three jobs of the issue

  @Test
  public void theDataTileOpensTheDataSettingsWhenItCannotSwitchData() {
    start();
    tap(R.id.btnNetwork);

    assertEquals(Settings.ACTION_DATA_ROAMING_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    assertNull(ShadowDialog.getLatestDialog());
  }

  @Test
  public void withTheDataFlagSetTheDataTileSwitchesDataThroughSu() throws Exception {
    mobileNetwork();
    AppState.mobileDataControlEnabled = true;
    start();
    tap(R.id.btnNetwork);
    String tile = TestSupport.suRecord();

    assertNull(shadowOf(app).getNextStartedActivity());
    TestSupport.clearSuRecord();
    TelephonyNetworkUtils.toggleMobileData(main);
    assertFalse(tile.isEmpty());
    assertEquals(TestSupport.suRecord(), tile);
  }

  @Test
  public void withRootTheAirplaneTileSwitchesThroughSuAndIsRedrawnOnTheBroadcast() {
    start();
    startService("FlightService");
    tap(R.id.btnPlane);

    assertEquals("settings put global airplane_mode_on 1\n"
        + "am broadcast -a android.intent.action.AIRPLANE_MODE --ez state 1\n", TestSupport.suRecord());
    Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
    app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", true));
    TestSupport.runTasks();
    assertTrue(toggle(R.id.btnPlane).isChecked());
    assertTrue(log().contains(app.getString(R.string.flight_mode_on)));
  }

  // ---- tiles

  private void start() {
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    main = controller.get();
    TestSupport.runTasks();
  }

  private void tap(int id) {
    main.findViewById(id).performClick();
    TestSupport.runTasks();
  }

  private ToggleButton toggle(int id) {
    return (ToggleButton) main.findViewById(id);
  }

  private String log() {
    return ((TextView) main.findViewById(R.id.tvStatus)).getText().toString();
  }

  private void mobileNetwork() {
    ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
    shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
  }

  /** Starts the service the screen asked for, with the intent it sent. */
  private void startService(String name) {
    for (Intent sent = shadowOf(app).getNextStartedService(); sent != null; sent = shadowOf(app).getNextStartedService()) {
      if (sent.getComponent() != null && sent.getComponent().getClassName().endsWith("." + name)) {
        try {
          Class<? extends android.app.Service> service =
              Class.forName(sent.getComponent().getClassName()).asSubclass(android.app.Service.class);
          Robolectric.buildService(service, sent).create().startCommand(0, 1);
        } catch (ClassNotFoundException e) {
          throw new AssertionError(e);
        }
        return;
      }
    }
    throw new AssertionError(name + " was not started");
  }
}
