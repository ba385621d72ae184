package tree;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's shared state and constants. Each value has one field; the screens, tasks, receivers
 * and services read and write them directly.
 */
public class AppState {

  // Text joins and other fixed values
  public static final String newLine = "\n";
  public static final String lineSeparator = "\n";
  public static final String separator = " ";
  public static final String SEPARATOR = ", ";
  public static final String listSeparator = ", ";
  public static final String logSeparator = lineSeparator;
  public static final String messageSeparator = lineSeparator;
  public static final String entrySeparator = lineSeparator;
  public static final String lineEnd = "\n";
  public static final String exitSuffix = "\n";
  public static final String headerText = lineSeparator;
  public static final String logHeader = lineSeparator;
  public static final String serviceUuid = "00001101-0000-1000-8000-00805F9B34FB";
  public static final byte[] appKey = {
      -15, 101, 37, 95, -103, 87, 52, -30, 116, 26, 46, 120, -72, 121, 26, -95, 44, -117, -59, 28
  };
  public static final String[] languageCodes = {"en_AU"};
  public static final String[] languageNames = {"English (Australia)"};
  public static final String[] supportedLocales = languageCodes;
  public static final double minAirplaneSdk = 4.2;
  public static final double minNetworkSdk = 5.0;
  public static final int noScreenTimeout = -1;

  // Name (getSimpleName) of the screen in front: the main screen, and the other screen open over it
  public static String currentActivityName;
  public static String mainActivityName;

  // Root access, found by RootChecker.isDeviceRooted and cleared when the main screen closes
  public static boolean isRooted;

  // Main screen and its tiles. saved*Volume: the volumes taken when the main screen pauses
  public static boolean configChanging;
  public static boolean hasWindowFocus;
  public static boolean ignorePause;
  public static boolean keyPressed;
  public static boolean resumeFromDialog;
  public static boolean resumeFromPermission;
  public static boolean resumeFromSettings;
  public static boolean tipShown;
  public static int tipStep;
  public static int savedAlarmVolume = -1;
  public static int savedMusicVolume = -1;
  public static int savedNotificationVolume = -1;
  public static int savedRingVolume = -1;
  public static int savedSystemVolume = -1;
  public static int savedVoiceVolume = -1;

  // Profile editor: edited value and stored copy
  public static boolean airplane;
  public static boolean storedAirplane;
  public static boolean autoBrightness;
  public static boolean storedAutoBrightness;
  public static boolean autoSync;
  public static boolean storedAutoSync;
  public static boolean bluetooth;
  public static boolean storedBluetooth;
  public static int brightness = -1;
  public static int storedBrightness = -1;
  public static int mediaVolume = -1;
  public static int storedMediaVolume = -1;
  public static boolean network;
  public static boolean storedNetwork;
  public static int notificationVolume = -1;
  public static int storedNotificationVolume = -1;
  public static boolean orientation;
  public static boolean storedOrientation;
  public static boolean repeat;
  public static boolean storedRepeat;
  public static int ringMode = -1;
  public static int storedRingMode = -1;
  public static int ringtoneVolume = -1;
  public static int storedRingtoneVolume = -1;
  public static int scheduleHour = -1;
  public static int storedScheduleHour = -1;
  public static int scheduleMinute = -1;
  public static int storedScheduleMinute = -1;
  public static int screenTimeout = -1;
  public static int storedScreenTimeout = -1;
  public static int systemSound = -1;
  public static int storedSystemSound = -1;
  public static int systemVolume = -1;
  public static int storedSystemVolume = -1;
  public static int theme = -1;
  public static int storedTheme = -1;
  public static int voiceVolume = -1;
  public static int storedVoiceVolume = -1;
  public static boolean wifi;
  public static boolean storedWifi;
  public static int alarmVolume = -1;
  public static int storedAlarmVolume = -1;
  public static boolean creatingProfile;
  public static int newProfilePosition = -1;
  public static String pendingProfileName;
  public static int profilePosition = -1;
  public static int storedProfilePosition = -1;
  public static boolean profileScreenActive;
  public static boolean ringModeFromSystem;
  public static boolean tipsDismissed;

  // Volume screen and volume receiver
  public static int alarmProgress = -1;
  public static int alarmOriginal = -1;
  public static int mediaProgress = -1;
  public static int mediaOriginal = -1;
  public static int notificationProgress = -1;
  public static int notificationOriginal = -1;
  public static int ringtoneProgress = -1;
  public static int ringtoneOriginal = -1;
  public static int systemProgress = -1;
  public static int systemOriginal = -1;
  public static int voiceProgress = -1;
  public static int voiceOriginal = -1;
  public static boolean hasFocus;
  public static boolean touched;
  public static boolean volumeTracking;
  public static boolean volumeTextPending;
  public static boolean ringerChangedInForeground;
  public static boolean showDetails;

  // Auto answer screen
  public static int currentAutoAnswer = -1;
  public static int originalAutoAnswer = -1;
  public static int currentAutoAnswerCallType = -1;
  public static int originalAutoAnswerCallType = -1;
  public static int currentAutoAnswerTimer = -1;
  public static int originalAutoAnswerTimer = -1;
  public static int currentAutoReject = -1;
  public static int originalAutoReject = -1;
  public static int currentAutoRejectTimer = -1;
  public static int originalAutoRejectTimer = -1;
  public static int currentAutoSpeaker = -1;
  public static int originalAutoSpeaker = -1;

  // GPS screen
  public static int pendingGpsAutoList = -1;
  public static int savedGpsAutoList = -1;
  public static boolean pendingGpsChoice;
  public static boolean savedGpsChoice;
  public static int pendingGpsFrequency = -1;
  public static int savedGpsFrequency = -1;
  public static int pendingGpsMethod = -1;
  public static int savedGpsMethod = -1;
  public static int pendingGpsTimer = -1;
  public static int savedGpsTimer = -1;

  // Option dialogs. reloadRequested: the next screen that resumes reloads (see ActivityReloader)
  public static boolean pendingAuto;
  public static boolean committedAuto;
  public static int pendingValue = -1;
  public static int committedValue = -1;
  public static boolean brightnessDirty;
  public static boolean sliderDirty;
  public static boolean timeoutDirty;
  public static boolean windowFocused;
  public static int currentSelection = -1;
  public static int initialSelection = -1;
  public static int lastRingSelection = -1;
  public static boolean selectionChanged;
  public static int selectedOption = -1;
  public static int savedOption = -1;
  public static boolean reloadRequested;
  public static int currentNetworkOption = -1;
  public static int savedNetworkOption = -1;

  // System, timer and reboot commands
  public static int systemActionIndex;
  public static String timerHeading;
  public static boolean timerStarted;

  // Security, lock screen and motion sensor
  public static int failedPasswordAttempts;
  public static boolean isFlipDown;
  public static boolean isFlipUp;
  public static boolean isUpsideDown;
  public static float lightValue;

  // Device information: one dirty flag and one report list per group, in group order
  public static boolean dirtyBattery;
  public static boolean dirtyBluetooth;
  public static boolean dirtyDevice;
  public static boolean dirtyDisplay;
  public static boolean dirtyFirmware;
  public static boolean dirtyIR;
  public static boolean dirtyNetwork;
  public static boolean dirtyOs;
  public static boolean dirtySensor;
  public static boolean dirtyStorage;
  public static boolean dirtyWifi;
  public static List<String> batteryLog = new ArrayList<>();
  public static List<String> bluetoothLog = new ArrayList<>();
  public static List<String> displayLog = new ArrayList<>();
  public static List<String> memoryLog = new ArrayList<>();
  public static List<String> networkLog = new ArrayList<>();
  public static List<String> sensorLog = new ArrayList<>();
  public static List<String> firmwareLines = new ArrayList<>();
  public static List<String> infraredLines = new ArrayList<>();
  public static List<String> deviceLines = new ArrayList<>();
  public static List<String> osLines = new ArrayList<>();
  public static List<String> networkLines = new ArrayList<>();
  public static boolean primaryPending;
  public static boolean secondaryPending;
  public static boolean resultPending;
  public static boolean wifiPending;

  // Preferences, language, themes and tips
  public static String selectedLanguage;
  public static boolean languageChanged;
  public static String languageMessage;
  public static boolean themeChanged;
  public static int tipIndex;
  public static boolean tipsVisible;
  public static String localeDisplayName;
  public static boolean useSystemLocale;
  public static boolean layoutDirty;
  public static boolean dataDirty;

  // Log screens and log files
  public static int logAction;
  public static boolean logPending;
  public static boolean logWritten;
  public static boolean archiveChecked;
  public static int deleteMode;
  public static int sessionHash;

  // Background tasks, receivers and services
  public static List<String> activeTethers;
  public static boolean airplaneRefreshPending;
  public static boolean autoSyncEnabled;
  public static BluetoothDevice bluetoothDevice;
  public static String bluetoothUuids;
  public static boolean callActive;
  public static int callState;
  public static int dockState;
  public static boolean forceRefresh;
  public static boolean gpsActive;
  public static long lastLocationTime;
  public static String lastMessage;
  public static String lastResult;
  public static int lastRingerMode;
  public static int lastTetherActive;
  public static boolean mobileDataControlEnabled;
  public static boolean moreDialogPending;
  public static boolean playVolumeSample;
  public static boolean powerChanged;
  public static boolean powerConnected;
  public static boolean previousStateSaved;
  public static int ringStatus;
  public static int savedTimeout;
  public static boolean screenBrightnessChanged;
  public static boolean screenBrightnessModeChanged;
  public static boolean stateFlag;
  public static boolean stateSaved;
  public static boolean syncSettings;
  public static int syncTaskCount;
  public static int tetherActive;
  public static boolean tetherChanged;
  public static boolean timeoutSetByApp;
  public static boolean toggleInProgress;
  public static boolean unsupportedShown;
  public static boolean usbConnected;
  public static boolean useInternalLabels;
}
