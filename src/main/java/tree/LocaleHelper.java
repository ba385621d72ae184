/*
 * Chooses and applies the app's locale and answers locale questions. applySavedLocale and
 * setLocaleByName pick a Locale, applyLocale makes it the JVM default, and updateResourcesLocale
 * reads that default back and pushes it into the context's resource configuration, so the default
 * must be set before the resources are updated. wrapContextWithLocale is a separate path returning
 * a wrapped context for a bare language code, and applyFontScaleLimit caps text scaling.
 * getSystemLocale reads system-wide resources, so it reports the device setting even after the
 * app's locale changes.
 */
package tree;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build.VERSION_CODES;
import android.os.LocaleList;
import android.util.DisplayMetrics;

import au.com.lorsaro.droidset.R;
import au.com.lorsaro.droidset.util.ApplicationUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class LocaleHelper {
  private static final String LOG_TAG = ClassNames.getSimpleClassName(LocaleHelper.class);

  public static String getLocaleName(Context context) {
    // AppState.useSystemLocale picks the source: the system locale's string form, such as "en_AU",
    // or the language saved in preferences.
    if (AppState.useSystemLocale) {
      return String.valueOf(getSystemLocale());
    } else {
      return PrefAccessor.getLang(context);
    }
  }

  @SuppressLint("NewApi")
  public static void applySavedLocale(Context context) {
    Locale locale = getSystemLocale();

    if (locale != null) {
      String sysLang = String.valueOf(locale);

      // An empty supported list means no restriction and the system locale is applied as is;
      // otherwise a system locale that ApplicationUtil.containsSubstring does not find in the list
      // is replaced by en_AU.
      if (AppState.supportedLocales.length > 0) {
        if (!ApplicationUtil.containsSubstring(AppState.supportedLocales, sysLang)) {
          applyLocale(context, parseLocale("en_AU"));
          return;
        }
      }

      applyLocale(context, locale);
    }
  }

  /**
   * To get the Java Locale from a string of
   * type language_country in locales.xml file, with underscore
   * Parse the string it, creating a new Locale if possible
   *
   * @return the locale is successfully parse,
   * null if the entry does not contain an underscore
   * or if the field is null
   */
  private static Locale parseLocale(String localeStr) {
    // "fr_CH" splits into "fr" and "CH" and gives Locale("fr", "CH"); parts after a second
    // underscore are ignored, and a string with no underscore yields null, which applyLocale
    // treats as nothing to do.
    if (localeStr != null && (localeStr.length() > 0) && (localeStr.contains("_"))) {
      String[] parts = localeStr.split("_");
      return new Locale(parts[0], parts[1]);
    } else {
      return null;
    }
  }

  /**
   * Get the current default locale
   */
  public static Locale getDefaultLocale() {
    return Locale.getDefault();
  }
  
  public static Locale getSystemLocale() {
    // Resources.getSystem() holds the device configuration rather than this app's, and from API 24
    // the first entry of its locale list is the preferred locale.
    Configuration config = Resources.getSystem().getConfiguration();

    if (SdkVersion.isSdkAbove23()) {
      return config.getLocales().get(0);
    } else {
      return config.locale;
    }
  }

  public static String getSystemLocaleName() {
    return getSystemLocale().getDisplayName();
  }

  /**
   * Change language and country to a human readable format
   */
  public static String getLocaleDisplayName(Context context, Locale locale) {
    if (locale != null) {
      return locale.getDisplayName();
    }

    return context.getString(au.com.lorsaro.droidset.R.string.unknown);
  }

  /**
   * Use a sorted list to find the
   * country name of a given ISO code
   */
  public static String findCountryName(String code) {
    String countries[] = Locale.getISOCountries();
    List<SortableEntry> countryMap = new ArrayList<>();

    for (String country : countries) {
      Locale locale = new Locale("", country);
      String iso = country;
      String name = locale.getDisplayCountry();
      SortableEntry countryEntry = new SortableEntry(iso, name);
      countryMap.add(countryEntry);
    }

    if (countryMap.size() > 0) {
      // Matching is on the ISO key, ignoring case, and the code is echoed as passed, so "au" gives
      // "Australia (au)" when the default locale shows names in English; an unknown code gives
      // null.
      Collections.sort(countryMap);
      for (SortableEntry entry : countryMap) {
        if (entry.key.equalsIgnoreCase(code)) {
          return entry.name + " (" + code + ")";
        }
      }
    }

    return null;
  }

  /**
   * Set locale based on Locale object
   */
  @SuppressLint("NewApi")
  private static void applyLocale(final Context context, Locale newLocale) {
    if (newLocale != null) {
      // The default is set first because updateResourcesLocale reads it back through
      // getDefaultLocale.
      Locale.setDefault(newLocale);
      updateResourcesLocale(context);
    }
  }

  /**
   * Set locale based on language name (ie: fr_CH)
   */
  @SuppressLint("NewApi")
  public static void setLocaleByName(final Context context, String lang) {
    if (context != null && lang != null) {
      Locale newLocale = parseLocale(lang);
      applyLocale(context, newLocale);
    }
  }

  // update configuration to new desired language
  @TargetApi(VERSION_CODES.N)
  private static void updateConfigurationLocale(final Configuration config,
                                                final Locale           locale) {
    if (locale == null) {
      return;
    }

    if (SdkVersion.isSdkAbove23()) {
      LocaleList localeList = new LocaleList(locale);
      LocaleList.setDefault(localeList);
      config.setLocales(localeList);
    } else if (SdkVersion.isSdkAbove16()) {
      config.setLocale(locale);
    } else {
      config.locale = locale;
    }
  }

  @TargetApi(VERSION_CODES.JELLY_BEAN_MR1)
  private static void updateResourcesLocale(final Context context) {
    Resources resources = context.getResources();
    Configuration configuration = new Configuration(resources.getConfiguration());
    final Locale defaultLocale = getDefaultLocale(); // app default language

    // Set configuration to app default language
    updateConfigurationLocale(configuration, defaultLocale);

    if (SdkVersion.isSdkAbove16()) {
      // The context returned here is not kept; the change that takes effect is the
      // updateConfiguration call below on this context's own resources.
      context.createConfigurationContext(configuration);
    }

    resources.updateConfiguration(configuration, resources.getDisplayMetrics());
  }

  @TargetApi(VERSION_CODES.N)
  public static ContextWrapper wrapContextWithLocale(Context context, String language) {
    Context newContext = context;
    // The string is used as a language only, so pass "fr" rather than "fr_CH"; the resources'
    // Configuration object is changed in place rather than copied.
    Locale locale = new Locale(language);
    Locale.setDefault(locale);
    Resources resources = context.getResources();
    Configuration configuration = resources.getConfiguration();

    if (SdkVersion.isSdkAbove25()) {
      configuration.setLocale(locale);

      LocaleList localeList = new LocaleList(locale);
      LocaleList.setDefault(localeList);
      newContext = context.createConfigurationContext(configuration);
    } else if (SdkVersion.isSdkAbove16()) {
      configuration.setLocale(locale);
      newContext = context.createConfigurationContext(configuration);
    } else {
      resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    return new ContextWrapper(newContext);
  }

  // Limit font size by capping fontScale to a maximum value
  public static void applyFontScaleLimit(Context context, Configuration configuration) {
    float fontLimit = 1.3f;

    // Scales at or below 1.3 leave the configuration untouched. For fontScale 1.5 on a display of
    // density 2.0, the scale becomes 1.3 and scaledDensity 2.6, after the metrics are refreshed
    // from the default display.
    if (configuration.fontScale > fontLimit) {
      configuration.fontScale = fontLimit;
      Resources resources = context.getResources();
      DisplayMetrics metrics = resources.getDisplayMetrics();
      SystemServices.getWindowManager(context).getDefaultDisplay().getMetrics(metrics);
      metrics.scaledDensity = configuration.fontScale * metrics.density;
      resources.updateConfiguration(configuration, metrics);
    }
  }
}
