package tree;

import android.app.Application;

/**
 * The base of the app's Application class; ApplicationUtil adds the crash reporting and locale
 * set-up to it.
 */
public class BaseApplication extends Application {
}
