package au.com.lorsaro.droidset;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The build's aapt step: Robolectric runs the app with its own manifest and resources. */
@RunWith(RobolectricTestRunner.class)
public class BuildTest {
  @Test
  public void appRunsWithItsManifestAndResources() {
    Application app = RuntimeEnvironment.getApplication();
    assertEquals("au.com.lorsaro.droidset", app.getPackageName());
    assertEquals(app.getString(R.string.app_name), app.getApplicationInfo().loadLabel(app.getPackageManager()).toString());
  }
}
