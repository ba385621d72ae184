package au.com.lorsaro.droidset;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start command (mvn -B test -Pstart): starts the app in Robolectric as a launcher
 * would, with the permissions Android grants at install, prints the texts on the screen it
 * reaches and writes a PNG of it to target/start.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
  @Test
  public void start() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    PackageManager pm = app.getPackageManager();
    String[] requested = pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
    Set<String> normal = normalPermissions();
    normal.retainAll(Arrays.asList(requested));
    shadowOf(app).grantPermissions(normal.toArray(new String[0]));

    Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
    ResolveInfo launcher = pm.queryIntentActivities(launch, 0).get(0);
    launch.setClassName(app.getPackageName(), launcher.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    @SuppressWarnings("unchecked")
    Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launcher.activityInfo.name);
    Activity activity = Robolectric.buildActivity(type, launch).setup().get();
    shadowOf(Looper.getMainLooper()).idle();

    // Follow the screens the app opens by itself, as Android would.
    Intent next;
    while ((next = shadowOf(activity).getNextStartedActivity()) != null && activity.isFinishing()) {
      @SuppressWarnings("unchecked")
      Class<? extends Activity> nextType = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
      activity = Robolectric.buildActivity(nextType, next).setup().get();
      shadowOf(Looper.getMainLooper()).idle();
    }

    View screen = activity.getWindow().getDecorView();
    Dialog dialog = ShadowDialog.getLatestDialog();
    System.out.println("Granted at install: " + normal);
    System.out.println("Screen: " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finishing)" : ""));
    printTexts(screen);
    if (dialog != null && dialog.isShowing()) {
      System.out.println("Dialog:");
      screen = dialog.getWindow().getDecorView();
      printTexts(screen);
    }
    File png = new File("target/start.png");
    Bitmap bitmap = Bitmap.createBitmap(Math.max(screen.getWidth(), 1), Math.max(screen.getHeight(), 1), Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(bitmap));
    try (FileOutputStream out = new FileOutputStream(png)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Picture: " + png.getAbsolutePath());
  }

  /**
   * The framework's permissions whose protection level is normal, which Android grants at
   * install. Robolectric holds no permission definitions, so they are read from the framework
   * package the build's aapt uses.
   */
  private static Set<String> normalPermissions() throws Exception {
    Process dump = new ProcessBuilder("aapt", "dump", "xmltree",
        "/usr/share/android-framework-res/framework-res.apk", "AndroidManifest.xml").start();
    Set<String> normal = new HashSet<>();
    String name = null;
    int level = 0;
    boolean inPermission = false;
    try (BufferedReader lines = new BufferedReader(new InputStreamReader(dump.getInputStream()))) {
      for (String line = lines.readLine(); line != null; line = lines.readLine()) {
        line = line.trim();
        if (line.startsWith("E: ")) {
          if (name != null && (level & PermissionInfo.PROTECTION_MASK_BASE) == PermissionInfo.PROTECTION_NORMAL) {
            normal.add(name);
          }
          name = null;
          level = 0;
          inPermission = line.startsWith("E: permission ");
        } else if (inPermission && line.startsWith("A: android:name(")) {
          name = line.substring(line.indexOf("=\"") + 2, line.indexOf('"', line.indexOf("=\"") + 2));
        } else if (inPermission && line.startsWith("A: android:protectionLevel(")) {
          level = Integer.decode(line.substring(line.lastIndexOf("0x")));
        }
      }
    }
    dump.waitFor();
    return normal;
  }

  private static void printTexts(View view) {
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      System.out.println("  " + ((TextView) view).getText());
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        printTexts(((ViewGroup) view).getChildAt(i));
      }
    }
  }
}
