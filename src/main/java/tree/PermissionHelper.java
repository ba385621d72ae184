package tree;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;

import au.com.lorsaro.droidset.PermissionActivity;
import au.com.lorsaro.droidset.R;

import java.util.List;

/**
 * This class provides methods to handle permission checks, and may end up starting the permission
 * activity if rationale needs to be displayed to the user.
 *
 */
public final class PermissionHelper
{
    /**
     * Check to see if the required permissions have been granted. If any of the permissions
     * require rationale to be displayed, then call the permission activity, otherwise request what's
     * necessary immediately.
     *
     * @param activity Activity.
     * @param context Application context.
     * @param code Permission request code.
     * @param permissions One or more permissions to check.
     * @return True if at least one permission is given and every permission is granted.
     */
    public static boolean checkPermissions(final Activity activity, final Context context, final int code, final String[] permissions)
    {
        // Any denied entry makes the result false. Example:
        // [granted, denied] returns false, [denied, granted] returns false, and an empty array
        // returns false.
        boolean permissionsGranted = false;
        boolean shouldRequestPermissions = false;

        for (String curPermission : permissions)
        {
            if (ActivityCompat.checkSelfPermission(context, curPermission) != PackageManager.PERMISSION_GRANTED)
            {
                // With a null activity nothing is requested or shown; the loop only checks.
                if (activity != null)
                {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, curPermission))
                    {
                        startPermissionActivity(context, curPermission, code);
                    }
                    else
                    {
                        // The whole array is requested, once for each denied permission without
                        // rationale, so several denied entries give several requests.
                        requestPermissions(activity, permissions, code);
                    }
                }

                shouldRequestPermissions = true;
                permissionsGranted = false;
            }
            else
            {
                permissionsGranted = !shouldRequestPermissions;
            }
        }

        return permissionsGranted;
    }

    /**
     * Another method that may be used in order to start permission requests but with a 2 second
     * delay.
     *
     * @param activity Activity.
     * @param permissions List of String permissions.
     * @param code Permission request code.
     */
    public static void requestPermissionsDelayed(final Activity activity, final List<String> permissions, final int code)
    {
        // An empty list does nothing.
        if (permissions.size() > 0)
        {
            final String[] permissionArray = ListUtil.toStringArray(permissions);

            // The no-argument Handler posts to the calling thread's Looper, so this must run on a
            // thread that has one; the request follows after 2000 ms.
            new Handler().postDelayed(
                    () -> requestPermissions(activity, permissionArray, code),
                    2000
            );
        }
    }

    /**
     * Simple wrapper method to start the permission activity to display rationale to the user.
     *
     * @param context Application context.
     * @param permission Permission message.
     * @param code Permission request code.
     */
    private static void startPermissionActivity(final Context context, final String permission, final int code)
    {
        final Intent networkIntent = new Intent(context, PermissionActivity.class);
        networkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        networkIntent.putExtra(context.getString(R.string.code_intent_extra_permission_activity), true);
        networkIntent.putExtra(context.getString(R.string.code_intent_extra_permission_parcel_1), permission);
        networkIntent.putExtra(context.getString(R.string.code_intent_extra_permission_parcel_2), code);
        context.startActivity(networkIntent);
    }

    /**
     * Retrieves the description to be used for any of the permissions that get checked for.
     * String resources are used, and are looked up according to the given permission name.
     *
     * @param context Application context.
     * @param permission Permission message.
     * @return String description of the requested permission.
     */
    @SuppressWarnings("deprecation")
    private static String getPermissionDescription(final Context context, final String permission)
    {
        String description;

        description = context.getString(R.string.not_available);

        // Matching ignores case. An unknown permission keeps the not_available text, and a null
        // permission throws.
        if (permission.equalsIgnoreCase(Manifest.permission.ACCESS_COARSE_LOCATION))
        {
            description = context.getString(R.string.perm_type_location) + " (" + Manifest.permission.ACCESS_COARSE_LOCATION + ")";
        }
        else if (permission.equalsIgnoreCase(Manifest.permission.ACCESS_FINE_LOCATION))
        {
            description = context.getString(R.string.perm_type_location) + " (" + Manifest.permission.ACCESS_FINE_LOCATION + ")";
        }
        else if (permission.equalsIgnoreCase(Manifest.permission.READ_CONTACTS))
        {
            description = context.getString(R.string.perm_type_contacts) + " (" + Manifest.permission.READ_CONTACTS + ")";
        }
        else if (permission.equalsIgnoreCase(Manifest.permission.READ_EXTERNAL_STORAGE))
        {
            description = context.getString(R.string.perm_type_storage) + " (" + Manifest.permission.READ_EXTERNAL_STORAGE + ")";
        }
        else if (permission.equalsIgnoreCase(Manifest.permission.READ_PHONE_STATE))
        {
            description = context.getString(R.string.perm_type_phone) + " (" + Manifest.permission.READ_PHONE_STATE + ")";
        }

        return description;
    }

    /**
     * This builds up the permission string from the permission names used for permission requests,
     * each formatted with its description.
     *
     * @param context Application context.
     * @param permissions Permissions strings as needed by API.
     * @return String containing formatted permissions.
     */
    public static String buildPermissionMessage(final Context context, final String[] permissions)
    {
        final StringBuilder permissionString = new StringBuilder();

        for (String permission : permissions)
        {
            String permissionLine = LinkOpener.getBoldItalicStartTag(context) +
                    getPermissionDescription(context, permission) +
                    LinkOpener.getBoldItalicEndTag(context);

            // Every entry, the first included, is preceded by the double break tag; an empty array
            // gives an empty string.
            permissionString.append(LinkOpener.getDoubleBrTag(context) + permissionLine);
        }

        return permissionString.toString();
    }

    /**
     * Requests the given permissions for the activity.
     *
     * @param activity Activity.
     * @param permissions Permissions strings as needed by API.
     * @param code Permission request code.
     */
    private static void requestPermissions(final Activity activity, final String[] permissions, final int code)
    {
        ActivityCompat.requestPermissions(activity, permissions, code);
    }
}
