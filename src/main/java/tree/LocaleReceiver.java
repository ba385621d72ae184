/*
 * On a system locale change, adopts the new system locale as the app language. It saves the locale
 * to preferences, applies it to the context, and stores its display name and a formatted message
 * in AppState. When notifications for all events or for language changes are on, it posts that
 * message, then refreshes the icon and persistent notifications.
 */
package tree;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import au.com.lorsaro.droidset.R;

import java.util.Locale;

public final class LocaleReceiver extends BroadcastReceiver
{
    @Override
    public final void onReceive(final Context context, Intent intent)
    {
        final String action = intent.getAction();
        if (action != null)
        {
            if (action.equals("android.intent.action.LOCALE_CHANGED"))
            {
                // Set before any work that follows: the main screen logs the message on its return.
                AppState.resumeFromSettings = true;

                final Locale defaultLocale = LocaleHelper.getSystemLocale();
                // String.valueOf gives the Locale's toString form, such as "en_US", and the same
                // string is both saved and passed to setLocaleByName.
                final String locale = String.valueOf(defaultLocale);

                PrefAccessor.setLang(context, locale);
                LocaleHelper.setLocaleByName(context, locale);

                // Uses Locale.getDisplayName with the default display language, unlike the display
                // string below, which is obtained through the context.
                AppState.localeDisplayName = defaultLocale.getDisplayName();

                final String localeDisplayStr = LocaleHelper.getLocaleDisplayName(context, defaultLocale);

                // When no display name is available, no message is stored and no notification is
                // posted or refreshed.
                if (localeDisplayStr != null)
                {
                    // pref_lang_change is a format string whose placeholder receives the display
                    // name.
                    final String message = String.format(context.getString(R.string.pref_lang_change), localeDisplayStr);

                    if (message != null)
                    {
                        AppState.languageMessage = message;

                        if (PrefAccessor.isNotifyAll(context) || PrefAccessor.isNotifyLang(context))
                        {
                            NotificationHelper.showNormalNotification(context, message);
                        }

                        // The icon and persistent notifications are refreshed even when the normal
                        // notification is skipped.
                        NotificationHelper.updateIconNotification(context);
                        NotificationHelper.updatePersistentNotification(context);
                    }
                }
            }
        }
    }
}
