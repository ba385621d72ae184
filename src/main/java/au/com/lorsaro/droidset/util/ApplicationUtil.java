package au.com.lorsaro.droidset.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.SystemClock;

import java.util.List;

import au.com.lorsaro.droidset.R;

import org.acra.ACRA;
import org.acra.ACRAConfiguration;
import org.acra.ACRAConfigurationException;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

import tree.BaseApplication;
import tree.ClassNames;
import tree.EmptyHolder;
import tree.FormatUtils;
import tree.LocaleHelper;
import tree.LogReportSender;
import tree.LogUtil;
import tree.PrefAccessor;

//@formatter:off
@ReportsCrashes(buildConfigClass = EmptyHolder.class,
                mode = ReportingInteractionMode.DIALOG,
                resDialogTitle = R.string.log_heading,
                resDialogText = R.string.log_msg,
                resDialogCommentPrompt = R.string.log_user_comment)
//@formatter:on
/**
 * A {@link android.app.Application Application} class responsible for maintaining global configuration information that
 * applies to all the application components.
 */
public class ApplicationUtil extends BaseApplication
{
    private static final String tag = ClassNames.getSimpleClassName(ApplicationUtil.class);


    @Override
    public void attachBaseContext(Context context)
    {
        super.attachBaseContext(context);

        // The locale wrapper is applied after the base context is attached.
        LocaleHelper.setLocaleByName(context, LocaleHelper.getLocaleName(context));
    }


    @Override
    @SuppressLint("NewApi")
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // The saved locale is reapplied because a configuration change can reset the locale to the
        // system one.
        LocaleHelper.applySavedLocale(this);
    }

    /** {@inheritDoc} */
    @Override
    public void onCreate()
    {
        // The following line triggers the initialization of ACRA
        ACRA.init(this);

        // These settings override the ones in the class annotation once setConfig is called below.
        ACRAConfiguration acraConfig = ACRA.getNewDefaultConfig(this);
        acraConfig.setBuildConfigClass(getClass());
        acraConfig.setResDialogTitle(R.string.log_heading);
        acraConfig.setResDialogText(R.string.log_msg);
        acraConfig.setResDialogCommentPrompt(R.string.log_user_comment);

        // The dialog resources are set first because switching to DIALOG mode checks them and
        // throws if they are missing. On failure the previous mode stays.
        try
        {
            acraConfig.setMode(ReportingInteractionMode.DIALOG);
        }
        catch (final ACRAConfigurationException e)
        {
            LogUtil.log("ACRAConfigurationException: " + e.fillInStackTrace());
        }

        ACRA.setConfig(acraConfig);
        ACRA.getErrorReporter().setReportSender(new LogReportSender(this));

        // ACRA is set up before the base onCreate, so crashes inside it are reported too.
        super.onCreate();

        LocaleHelper.setLocaleByName(this, PrefAccessor.getLang(this));
    }


    /**
     * Read the current package info
     *
     * @return the package info
     */
    public static PackageInfo getPackageInfo2(final Context cxt)
    {
        // This returns null when the package lookup fails.
        PackageInfo packageInfo = null;

        try
        {
            final PackageManager packageManager = cxt.getPackageManager();

            packageInfo = packageManager.getPackageInfo(cxt.getPackageName(), 0);
        }
        catch (final PackageManager.NameNotFoundException e)
        {
            LogUtil.log("NameNotFoundException: " + e.fillInStackTrace());
        }

        return packageInfo;
    }


    /**
     * Return the full application title
     *
     * @return the title
     */
    public static String getAppTitle(final Context cxt)
    {
        final PackageInfo packageInfo = getPackageInfo2(cxt);
        // For example, a versionName of 1.2 is inserted into the app_fullname format as v1.2.
        return String.format(cxt.getString(R.string.app_fullname), "v" + packageInfo.versionName);
    }


    /**
     * Read the current package name
     *
     * @return the name
     */
    public static String readPackageName(final Context cxt)
    {
        final PackageInfo packageInfo = getPackageInfo2(cxt);

        return packageInfo.packageName;
    }


    /**
     * Read the current package version name
     *
     * @return the name
     */
    public static String getVersionName(final Context cxt)
    {
        final PackageInfo packageInfo = getPackageInfo2(cxt);

        return packageInfo.versionName;
    }


    /**
     * Tests if the given activity can be resolved.
     *
     * @param packageName        the package of the activity
     * @param fullyQualifiedName the class name of the activity
     * @return true if it can be resolved
     */
    public static boolean isActivityResolvable(Context cxt, String packageName, String fullyQualifiedName)
    {
        // Verify it resolves
        Intent intent = new Intent();
        intent.setClassName(packageName, fullyQualifiedName);
        PackageManager packageManager = cxt.getPackageManager();
        // MATCH_DEFAULT_ONLY limits the result to activities that declare CATEGORY_DEFAULT, which
        // are the ones startActivity can launch.
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        boolean isIntentSafe = activities.size() > 0;
        return isIntentSafe;
    }


    /**
     * Return true if the given list contains the given snippet.
     *
     * @param list    the list to scan
     * @param snippet the item to find
     * @return the state
     */
    public static boolean containsSubstring(final String[] list, final String snippet)
    {
        // An empty array returns false. An empty snippet matches any element.
        for (String string2 : list)
        {
            if (string2.indexOf(snippet) >= 0)
            {
                return true;
            }
        }

        return false;
    }


    /**
     * Return the text to display device uptime
     *
     * @return the text
     */
    public static String getUptimeText(final Context context)
    {
        final long elapsedTime = SystemClock.elapsedRealtime();
        // Boot time is the wall clock minus time since boot. For example, 10,000,000 ms now minus
        // 3,600,000 ms elapsed gives 6,400,000 ms.
        final long bootTime = System.currentTimeMillis() - elapsedTime;

        final StringBuilder uptimeText = new StringBuilder(
                context.getString(R.string.uptime));

        // The duration is passed in seconds, so 3,600,000 ms elapsed is shown as 3600.
        uptimeText.append(": ")
                .append(FormatUtils.formatDateTime(bootTime, 0, 0))
                .append(" (")
                .append(FormatUtils.formatDuration(context, SystemClock.elapsedRealtime() / 1000)).append(")");

        return uptimeText.toString();
    }
}
