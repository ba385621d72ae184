package au.com.lorsaro.droidset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import java.util.Locale;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import tree.LogReportSender;
import tree.Preferences;
import tree.stubs.LicenseServer;

/** The start-up chain: launcher, licence check, agreement, main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest {
  private final Application app = RuntimeEnvironment.getApplication();

  @Test
  public void theAppStartsInItsDefaultLanguage() {
    assertEquals(new Locale("en", "AU"), Locale.getDefault());
    assertEquals(new Locale("en", "AU"), app.getResources().getConfiguration().getLocales().get(0));
  }

  @Test
  public void launcherSaysThisAndroidIsUnsupportedAndOkCloses() {
    CheckActivity check = Robolectric.buildActivity(CheckActivity.class).setup().get();

    assertEquals(app.getString(R.string.unsupport), ((TextView) check.findViewById(R.id.tvStatus)).getText().toString());
    check.findViewById(R.id.btnOK).performClick();
    assertTrue(check.isFinishing());
  }

  @Test
  public void onlineRefusalFromTheLicenceServerOffersToBuyAndExitCloses() {
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
    bindLicenceServer();
    InitActivity init = startInit();

    assertEquals(app.getString(R.string.lic_not_allow), ((TextView) init.findViewById(R.id.tvStatusInit)).getText().toString());
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals(app.getString(R.string.btn_buy), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(init.isFinishing());
    assertEquals(null, shadowOf(init).getNextStartedActivity());
  }

  @Test
  public void onlineWithNoLicenceServerOffersRetry() {
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
    startInit();

    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals(app.getString(R.string.btn_retry), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
  }

  @Test
  public void offlineRefusalGoesToTheAgreementThenAcceptOpensTheMainScreen() {
    bindLicenceServer();
    InitActivity init = startInit();

    assertTrue(init.isFinishing());
    Intent next = shadowOf(init).getNextStartedActivity();
    assertEquals(AgreementActivity.class.getName(), next.getComponent().getClassName());

    AgreementActivity agreement = Robolectric.buildActivity(AgreementActivity.class, next).setup().get();
    agreement.findViewById(R.id.btnAccept).performClick();
    assertTrue(Preferences.getBoolean2(app, app.getString(R.string.code_accept_agreement)));
    next = shadowOf(agreement).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

    Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(main.isFinishing());
    assertNotNull(main.findViewById(R.id.btnWifi));
  }

  @Test
  public void aLicensedAnswerThatTheAppsKeyCannotVerifyIsARefusal() {
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
    // This test's own server, not the stand-in: it claims LICENSED with a signature of its own.
    Messenger claimsLicensed = new Messenger(new Handler(Looper.getMainLooper(), request -> {
      Message reply = Message.obtain(null, 256);
      Bundle data = new Bundle();
      data.putString("signedData", "256|" + request.getData().getLong("nonce") + "|" + app.getPackageName());
      data.putString("signature", "c2lnbmVk");
      reply.setData(data);
      try {
        request.replyTo.send(reply);
      } catch (RemoteException e) {
        throw new AssertionError(e);
      }
      return true;
    }));
    bindLicenceServer(claimsLicensed.getBinder());
    InitActivity init = startInit();

    assertEquals(app.getString(R.string.lic_not_allow), ((TextView) init.findViewById(R.id.tvStatusInit)).getText().toString());
    assertEquals(null, shadowOf(init).getNextStartedActivity());
  }

  @Test
  public void aCrashReportIsMailedToSupportWithTheStackTraceAndRootState() {
    CrashReportData report = new CrashReportData();
    report.put(ReportField.STACK_TRACE, "java.lang.IllegalStateException: boom");
    new LogReportSender(app).send(app, report);

    Intent mail = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, mail.getAction());
    assertEquals(app.getString(R.string.app_support), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    String text = mail.getStringExtra(Intent.EXTRA_TEXT);
    assertTrue(text.contains(app.getString(R.string.log_user_comment) + ": " + app.getString(R.string.not_available)));
    assertTrue(text.contains(app.getString(R.string.rooted) + ": " + app.getString(R.string.yes)));
    assertTrue(text.endsWith("java.lang.IllegalStateException: boom"));
  }

  private InitActivity startInit() {
    InitActivity init = Robolectric.buildActivity(InitActivity.class).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    return init;
  }

  private void bindLicenceServer() {
    bindLicenceServer(Robolectric.buildService(LicenseServer.class).create().get().onBind(null));
  }

  private void bindLicenceServer(IBinder server) {
    Intent request = new Intent("com.android.vending.licensing.ILicensingService").setPackage("com.android.vending");
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(request,
        new ComponentName("com.android.vending", LicenseServer.class.getName()),
        server);
  }
}
