package au.com.lorsaro.droidset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.Menu;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import au.com.lorsaro.droidset.service.LocaleService;
import au.com.lorsaro.droidset.util.ApplicationUtil;
import tree.AppState;
import tree.LinkOpener;
import tree.PermissionHelper;
import tree.PrefAccessor;
import tree.Preferences;

/** The shell screens: About, What's new, Help, Preferences, the setting chooser, links, Up, the permission prompt. */
@RunWith(RobolectricTestRunner.class)
public class ShellScreensTest {
  private final Application app = RuntimeEnvironment.getApplication();

  @Before
  public void resetState() {
    AppState.resumeFromSettings = false;
    AppState.resumeFromDialog = false;
    AppState.resumeFromPermission = false;
    AppState.reloadRequested = false;
    AppState.themeChanged = false;
    AppState.tipsVisible = true;
    AppState.tipIndex = 3;
  }

  @Test
  public void aboutShowsTheAppTitleAndOkCloses() {
    Activity about = start(AboutActivity.class);

    assertEquals(ApplicationUtil.getAppTitle(app), text(about, R.id.tvAppTitle));
    assertEquals(String.format(app.getString(R.string.copyright), app.getString(R.string.copyright2)), text(about, R.id.tvCopyright));
    about.findViewById(R.id.btnOK).performClick();
    assertTrue(about.isFinishing());
  }

  @Test
  public void whatsNewShowsTheReleaseNotesOfTheAppsLanguage() throws Exception {
    Activity whatsNew = start(WhatsNewActivity.class);

    assertEquals(app.getString(R.string.menu_whatsnew), toolbar(whatsNew).getTitle().toString());
    try (InputStream notes = app.getAssets().open("whatsnew_en.txt")) {
      assertEquals(new String(notes.readAllBytes(), StandardCharsets.UTF_8).trim(), text(whatsNew, R.id.tvWhatsnew));
    }
  }

  // Help

  @Test
  public void helpShowsItsFourGroupsAndTheMenuJumpsToOneThatTheNextVisitReopens() {
    PrefAccessor.setHelpDefault(app, -2);
    Activity help = start(HelpActivity.class);
    ExpandableListView topics = help.findViewById(R.id.elvTopic);

    assertEquals(4, topics.getExpandableListAdapter().getGroupCount());
    assertEquals(app.getString(R.string.navigation), topics.getExpandableListAdapter().getGroup(2));
    toolbar(help).getMenu().performIdentifierAction(R.id.group_menu_navigation, 0);
    assertEquals(2, PrefAccessor.getHelpDefault(app));
    assertExpanded(topics, 2);
    assertExpanded(start(HelpActivity.class).findViewById(R.id.elvTopic), 2);
  }

  @Test
  public void helpExpandAllAndCollapseAllAreRememberedOnTheNextVisit() {
    PrefAccessor.setHelpDefault(app, -2);
    Activity help = start(HelpActivity.class);
    ExpandableListView topics = help.findViewById(R.id.elvTopic);
    Menu menu = toolbar(help).getMenu();

    menu.performIdentifierAction(R.id.menu_expand_collapse, 0);
    assertExpanded(topics, 0, 1, 2, 3);
    assertEquals(app.getString(R.string.collapse_all), menu.findItem(R.id.menu_expand_collapse).getTitle().toString());
    assertEquals(-1, PrefAccessor.getHelpDefault(app));

    Activity again = start(HelpActivity.class);
    assertExpanded(again.findViewById(R.id.elvTopic), 0, 1, 2, 3);
    toolbar(again).getMenu().performIdentifierAction(R.id.menu_expand_collapse, 0);
    assertExpanded(again.findViewById(R.id.elvTopic));
    assertEquals(-2, PrefAccessor.getHelpDefault(app));
  }

  @Test
  public void tappingAHelpGroupOpensOnlyItAndTappingItAgainClosesIt() {
    PrefAccessor.setHelpDefault(app, -1);
    Activity help = start(HelpActivity.class);
    ExpandableListView topics = help.findViewById(R.id.elvTopic);

    tapGroup(topics, 1);
    assertExpanded(topics, 1);
    assertEquals(1, PrefAccessor.getHelpDefault(app));
    tapGroup(topics, 1);
    assertExpanded(topics);
    assertEquals(-2, PrefAccessor.getHelpDefault(app));
  }

  // Menus' check marks

  @Test
  public void helpAndPreferencesMenusCheckNoGroupWhenAllAreOpenAndOnlyTheOneJumpedTo() {
    PrefAccessor.setHelpDefault(app, -1);
    PrefAccessor.setPrefDefault(app, -1);
    for (Class<? extends Activity> screen : Arrays.asList(HelpActivity.class, PreferencesActivity.class)) {
      Activity activity = start(screen);
      Menu menu = toolbar(activity).getMenu();
      assertChecked(activity, menu);

      menu.performIdentifierAction(menu.getItem(3).getItemId(), 0);
      assertChecked(activity, menu, 3);
    }
  }

  // Preferences

  @Test
  public void notificationBoxesAreStoredAndNotifyAllClearsAndLocksTheOthers() {
    PrefAccessor.setPrefDefault(app, 0);
    Activity prefs = start(PreferencesActivity.class);

    CheckBox wifi = prefs.findViewById(R.id.cbPrefNotifyWifi);
    wifi.performClick();
    assertTrue(PrefAccessor.isNotifyWifi(app));
    ((CheckBox) prefs.findViewById(R.id.cbPrefNotifyAll)).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(PrefAccessor.isNotifyAll(app));
    assertFalse(PrefAccessor.isNotifyWifi(app));
    CheckBox shown = prefs.findViewById(R.id.cbPrefNotifyWifi);
    assertFalse(shown.isChecked());
    assertFalse(shown.isEnabled());
  }

  @Test
  public void aTipBoxIsStoredAndHidesTheTips() {
    PrefAccessor.setPrefDefault(app, 3);
    Activity prefs = start(PreferencesActivity.class);

    prefs.findViewById(R.id.cbPrefTipMain).performClick();
    assertTrue(Preferences.getBoolean2(app, app.getString(R.string.code_pref_tip_main)));
    assertFalse(AppState.tipsVisible);
    assertEquals(0, AppState.tipIndex);
  }

  @Test
  public void aNewThemeIsStoredAndTheMainScreenReloadsOnReturn() {
    ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class).setup();
    shadowOf(Looper.getMainLooper()).idle();
    MainActivity main = mainController.get();
    toolbar(main).getMenu().performIdentifierAction(R.id.menu_preferences, 0);
    Intent opened = shadowOf(main).getNextStartedActivity();
    assertEquals(PreferencesActivity.class.getName(), opened.getComponent().getClassName());
    mainController.pause().stop();

    PrefAccessor.setPrefDefault(app, 1);
    ActivityController<PreferencesActivity> prefsController = Robolectric.buildActivity(PreferencesActivity.class, opened).setup();
    shadowOf(Looper.getMainLooper()).idle();
    PreferencesActivity prefs = prefsController.get();
    ((Spinner) prefs.findViewById(R.id.spPrefTheme)).setSelection(1);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, PrefAccessor.getTheme(app));
    assertNotSame(prefs, prefsController.get());

    mainController.restart().start().resume();
    shadowOf(Looper.getMainLooper()).idle();
    assertNotSame(main, mainController.get());
  }

  @Test
  public void automaticLanguageIsStoredAndStartsTheLocaleService() {
    PrefAccessor.setPrefDefault(app, 2);
    Activity prefs = start(PreferencesActivity.class);

    prefs.findViewById(R.id.cbPrefLocaleService).performClick();
    assertTrue(PrefAccessor.isLangAutoChange(app));
    assertEquals(LocaleService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
  }

  // The setting chooser

  @Test
  public void theSettingChooserOpensTheAppsScreenOrTheSystemPage() {
    Intent battery = new Intent(app, SettingActivity.class).putExtra(app.getString(R.string.code_intent_extra_setting), 4);

    Activity chooser = start(SettingActivity.class, battery);
    shadowOf((ListView) chooser.findViewById(R.id.lvFunctions)).performItemClick(0);
    assertTrue(chooser.isFinishing());
    Intent next = shadowOf(chooser).getNextStartedActivity();
    assertEquals(BatteryActivity.class.getName(), next.getComponent().getClassName());
    assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

    chooser = start(SettingActivity.class, battery);
    shadowOf((ListView) chooser.findViewById(R.id.lvFunctions)).performItemClick(1);
    assertTrue(chooser.isFinishing());
    assertEquals(Intent.ACTION_POWER_USAGE_SUMMARY, shadowOf(chooser).getNextStartedActivity().getAction());
  }

  // The agreement

  @Test
  public void decliningTheAgreementAsksAndYesClosesWithoutAccepting() {
    Activity agreement = start(AgreementActivity.class);

    agreement.findViewById(R.id.btnDecline).performClick();
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals(app.getString(R.string.agreement_prompt), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(agreement.isFinishing());
    assertFalse(Preferences.getBoolean2(app, app.getString(R.string.code_accept_agreement)));
  }

  // Links

  @Test
  public void aLinkOpenedFromTheKeysGoesToTheBrowserWithItsAddress() {
    Activity whatsNew = start(WhatsNewActivity.class);
    TextView more = whatsNew.findViewById(R.id.tvMore);

    String url = openLink(more);
    Intent view = shadowOf(whatsNew).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals(url, view.getDataString());
  }

  @Test
  public void withNoBrowserTheHelpPagePromptEndsInTheNoBrowserPrompt() {
    // On this Android a link's own click catches a missing browser, so the prompt comes from the
    // help page prompt the other screens open (LinkOpener.showHelpPrompt, then its OK).
    shadowOf(app).checkActivities(true);
    Activity help = start(HelpActivity.class);
    Spanned more = (Spanned) ((TextView) help.findViewById(R.id.tvMore)).getText();

    LinkOpener.showHelpPrompt(help, more.getSpans(0, more.length(), URLSpan.class)[0].getURL());
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(prompt.isShowing());
    assertEquals(app.getString(R.string.h_web_browser), ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
  }

  // Up

  @Test
  public void upFromTheToolbarScreensGoesToTheMainScreen() {
    for (Class<? extends Activity> screen : Arrays.asList(WhatsNewActivity.class, HelpActivity.class, PreferencesActivity.class)) {
      AppCompatActivity activity = (AppCompatActivity) start(screen);
      assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
      navigationButton(toolbar(activity)).performClick();
      shadowOf(Looper.getMainLooper()).idle();
      // Robolectric's task manager ignores navigateUpTo: the parent it would go to is what is checked.
      assertEquals(screen.getSimpleName(), MainActivity.class.getName(), activity.getSupportParentActivityIntent().getComponent().getClassName());
    }
  }

  // The permission prompt

  @Test
  public void thePermissionPromptExplainsThePermissionAndOkRequestsIt() {
    String[] contacts = { Manifest.permission.READ_CONTACTS };
    shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(contacts[0], true);
    Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
    assertFalse(PermissionHelper.checkPermissions(caller, caller, 253, contacts));

    Intent prompt = shadowOf(caller).getNextStartedActivity();
    assertEquals(PermissionActivity.class.getName(), prompt.getComponent().getClassName());
    Activity permission = start(PermissionActivity.class, prompt);
    assertFalse(permission.isFinishing());
    assertTrue(text(permission, R.id.tvMessage).contains(LinkOpener.parseHtml(PermissionHelper.buildPermissionMessage(app, contacts)).toString().trim()));
    permission.findViewById(R.id.btnOK).performClick();
    ShadowActivity.PermissionsRequest request = shadowOf(permission).getLastRequestedPermission();
    assertEquals(253, request.requestCode);
    assertEquals(contacts[0], request.requestedPermissions[0]);
    assertTrue(permission.isFinishing());
  }

  private Activity start(Class<? extends Activity> type) {
    return start(type, new Intent(app, type));
  }

  private Activity start(Class<? extends Activity> type, Intent intent) {
    Activity activity = Robolectric.buildActivity(type, intent).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    return activity;
  }

  private static String text(Activity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  private static Toolbar toolbar(Activity activity) {
    return activity.findViewById(R.id.toolbar);
  }

  /** Prepares the menu as opening the overflow prepares it, and compares its check marks. */
  private static void assertChecked(Activity activity, Menu menu, Integer... checked) {
    activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
    List<Integer> actual = new ArrayList<>();
    for (int item = 0; item < menu.size(); item++) {
      if (menu.getItem(item).isChecked()) {
        actual.add(item);
      }
    }
    assertEquals(activity.getClass().getSimpleName(), Arrays.asList(checked), actual);
  }

  private static View navigationButton(Toolbar toolbar) {
    for (int i = 0; i < toolbar.getChildCount(); i++) {
      if (toolbar.getChildAt(i) instanceof ImageButton) {
        return toolbar.getChildAt(i);
      }
    }
    throw new AssertionError("no Up button");
  }

  private static void assertExpanded(ExpandableListView topics, int... open) {
    List<Integer> expected = new ArrayList<>();
    for (int group : open) {
      expected.add(group);
    }
    List<Integer> actual = new ArrayList<>();
    for (int group = 0; group < topics.getExpandableListAdapter().getGroupCount(); group++) {
      if (topics.isGroupExpanded(group)) {
        actual.add(group);
      }
    }
    assertEquals(expected, actual);
  }

  private static void tapGroup(ExpandableListView topics, int group) {
    int flat = topics.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group));
    topics.performItemClick(null, flat, group);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Opens the text's first link as a d-pad user does (focus, down selects the link, centre opens
   * it) and returns the link's address. Robolectric's text has no widths, so a touch cannot aim.
   */
  private static String openLink(TextView view) {
    Spanned text = (Spanned) view.getText();
    view.requestFocus();
    for (int key : new int[] { KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER }) {
      view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
      view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
    }
    shadowOf(Looper.getMainLooper()).idle();
    return text.getSpans(0, text.length(), URLSpan.class)[0].getURL();
  }
}
