/*
 * Builds a support email from a crash report and opens the device's send chooser. The email
 * carries the user's comment and device and app details gathered from resources and helper
 * classes, followed by the stack trace. If no app can handle the email, the failure is logged and
 * the report is not sent.
 */
package tree;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import au.com.lorsaro.droidset.R;
import au.com.lorsaro.droidset.util.ApplicationUtil;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;

/**
 * Sends log reports.
 */
public final class LogReportSender implements ReportSender
{
    /**
     * Strings and startActivity use this stored context rather than the context passed to send.
     */
    private Context context;
    private final String tag = "LocalReportSender";
    /**
     * The message/rfc822 type narrows the send targets to email-capable apps.
     */
    private final String mimeType = "message/rfc822";

    public LogReportSender(final Context context)
    {
        this.context = context;
    }

    @Override
    public final void send(final Context context, final CrashReportData report)
    {
        // Send the latest report.
        final String recipient = this.context.getString(R.string.app_support);
        final String subject = this.context.getString(R.string.log_heading);

        final String userCommentHeading = this.context.getString(R.string.log_user_comment);
        final String userComment = report.get(ReportField.USER_COMMENT);
        // A null or empty user comment is replaced with the not_available string.
        final String comment = userComment == null ||
                               userComment.length() == 0 ?
                               this.context.getString(R.string.not_available) :
                               report.get(ReportField.USER_COMMENT);

        String header = userCommentHeading + ": " + comment;
        // The trailing newline makes the body start on its own line after the comment.
        header += AppState.newLine;

        // Both status values are shown as the localized yes or no strings.
        final String isAdminEnabled = LockScreenManager.isDeviceAdminEnabled(this.context) ?
                                      this.context.getResources().getString(R.string.yes) :
                                      this.context.getResources().getString(R.string.no);

        final String rootStatus = RootChecker.isDeviceRooted(this.context) ?
                                  this.context.getResources().getString(R.string.yes) :
                                  this.context.getResources().getString(R.string.no);

        // Each line is a localized label, a colon and a value, ending with AppState.newLine. The
        // stack trace comes last, after a blank line and its own heading.
        final String body =
            this.context.getResources().getString(R.string.package_name) + ": " + ApplicationUtil.readPackageName(this.context) + AppState.newLine +
            this.context.getResources().getString(R.string.app_version) + ": " + ApplicationUtil.getVersionName(this.context) + AppState.newLine +
            this.context.getResources().getString(R.string.firmware_version) + ": " + DeviceInfo.getFirmwareRelease(this.context) + AppState.newLine +
            this.context.getResources().getString(R.string.firmware_build_no) + ": " + DeviceInfo.getDisplay() + AppState.newLine +
            this.context.getResources().getString(R.string.manufacturer) + ": " + DeviceInfo.getManufacturer() + AppState.newLine +
            this.context.getResources().getString(R.string.model) + ": " + report.get(ReportField.PHONE_MODEL) + AppState.newLine +
            this.context.getResources().getString(R.string.device_admin_success) + ": " + isAdminEnabled + AppState.newLine +
            this.context.getResources().getString(R.string.rooted) + ": " + rootStatus + AppState.newLine +
            this.context.getResources().getString(R.string.timestamp) + ": " + FormatUtils.formatDateTime(System.currentTimeMillis(), 0, 0) + AppState.newLine +
            this.context.getResources().getString(R.string.pref_lang) + ": " + LocaleHelper.getSystemLocaleName() + AppState.newLine +
            AppState.newLine + this.context.getResources().getString(R.string.stack_trace) + ":" + AppState.newLine +
                report.get(ReportField.STACK_TRACE);

        final Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType(mimeType);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { recipient });
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, header + body);
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a non-Activity context,
        // such as the application context.
        emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try
        {
            this.context.startActivity(emailIntent);
        }
        catch (final ActivityNotFoundException e)
        {
            // The exception is caught and passed to LogUtil.log, so send returns normally without
            // mailing the report.
            LogUtil.log("ActivityNotFoundException: " + e.fillInStackTrace());
        }
    }
}
