package dev.tracker.app;

import java.util.Locale;
import java.util.function.IntFunction;

/**
 * The app's effective language and its strings, reachable from any thread and without a Context.
 * TrackerApplication installs the locale and a string lookup for it; until then tr() gives "".
 */
final class AppLanguage {
  private static final Locale RUSSIAN = new Locale("ru");

  private static volatile Locale locale = resolve("system", Locale.getDefault());
  private static volatile IntFunction<String> strings = id -> "";

  private AppLanguage() {}

  /** The text of a string resource in the installed language. */
  static String tr(int resId) {
    return strings.apply(resId);
  }

  /** The installed locale: English or Russian, never null. */
  static Locale locale() {
    return locale;
  }

  /**
   * The locale for a language choice: "en" and "ru" give that language; "system" (or anything
   * else) gives Russian on a Russian device and English on any other.
   */
  static Locale resolve(String choice, Locale device) {
    if ("en".equals(choice)) return Locale.ENGLISH;
    if ("ru".equals(choice)) return RUSSIAN;
    return device != null && "ru".equals(device.getLanguage()) ? RUSSIAN : Locale.ENGLISH;
  }

  /** Replaces the locale and the string lookup that locale() and tr() use. */
  static void install(Locale locale, IntFunction<String> strings) {
    AppLanguage.strings = strings;
    AppLanguage.locale = locale;
  }
}
