/*
 * Keeps the app's UI language choice ("system", "en" or "ru") and installs the matching locale. On
 * API 33 and above the choice lives in the platform LocaleManager; below that it lives in private
 * shared preferences, and on first start after reaching API 33 a stored preference is moved to the
 * platform once and then deleted. Startup, select and each configuration change all go through
 * refresh, which resolves the locale against the device locale and installs a localized string
 * source in AppLanguage. refresh also notifies MonitoringService when the locale changed and asks
 * each resumed activity to recheck its language.
 */
package dev.tracker.app;

import android.app.Application;
import android.app.LocaleManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public final class TrackerApplication extends Application {
  private static final String PREF = "ui_language";
  /**
   * Iterated over a copy in refresh, so an activity's checkLanguage can add to or remove from this
   * set while the loop runs.
   */
  final Set<LocalizedActivity> resumed = new HashSet<>();

  @Override public void onCreate() {
    super.onCreate();
    if (Build.VERSION.SDK_INT >= 33 && prefs().contains(PREF)) {
      String choice = prefs().getString(PREF, "system");
      // The stored value is copied only if the platform holds no app locale yet and the value is a
      // supported language; the preference is removed either way, so this migration runs once.
      if ("system".equals(choice()) && ("en".equals(choice) || "ru".equals(choice))) {
        getSystemService(LocaleManager.class).setApplicationLocales(LocaleList.forLanguageTags(choice));
      }
      prefs().edit().remove(PREF).apply();
    }
    refresh();
  }

  private SharedPreferences prefs() {
    return getSharedPreferences("iryum", MODE_PRIVATE);
  }

  String choice() {
    if (Build.VERSION.SDK_INT >= 33) {
      LocaleList locales = getSystemService(LocaleManager.class).getApplicationLocales();
      // An empty platform list means the app follows the device; otherwise the first app locale is
      // reduced to its language code.
      return locales.isEmpty() ? "system" : AppLanguage.resolve("system", locales.get(0)).getLanguage();
    }
    return prefs().getString(PREF, "system");
  }

  void select(String value) {
    if (!value.equals("system") && !value.equals("en") && !value.equals("ru"))
      throw new IllegalArgumentException("Unknown language");
    if (Build.VERSION.SDK_INT >= 33)
      getSystemService(LocaleManager.class)
          .setApplicationLocales(value.equals("system") ? LocaleList.getEmptyLocaleList()
                                                        : LocaleList.forLanguageTags(value));
    else prefs().edit().putString(PREF, value).apply();
    // Applies the new choice right away instead of waiting for a configuration change.
    refresh();
  }

  @Override public void onConfigurationChanged(Configuration configuration) {
    super.onConfigurationChanged(configuration);
    refresh();
  }

  private void refresh() {
    Configuration system = Resources.getSystem().getConfiguration();
    // Device locale source by API level: LocaleManager from 33, the configuration's locale list
    // from 24, the single legacy locale field before that.
    Locale device = Build.VERSION.SDK_INT >= 33
                        ? getSystemService(LocaleManager.class).getSystemLocales().get(0)
                    : Build.VERSION.SDK_INT >= 24 ? system.getLocales().get(0)
                                                  : system.locale;
    Locale locale = AppLanguage.resolve(choice(), device);
    Context context = createConfigurationContext(override(locale));
    // Compared before install, because install replaces the value AppLanguage.locale() returns.
    boolean changed = !locale.equals(AppLanguage.locale());
    AppLanguage.install(locale, context::getString);
    if (changed) MonitoringService.languageChanged();
    for (LocalizedActivity activity : new HashSet<>(resumed)) activity.checkLanguage();
  }

  static Configuration override(Locale locale) {
    Configuration config = new Configuration();
    // Zero marks font scale as undefined, so the override context keeps the base font scale and
    // changes only the locale.
    config.fontScale = 0f;
    config.setLocale(locale);
    return config;
  }
}
