/*
 * Checks that resolve maps a language choice and a system locale to English or Russian only, and
 * that install replaces both the locale and the string lookup that tr uses.
 */
package dev.tracker.app;

import static org.junit.Assert.assertEquals;

import java.util.Locale;
import org.junit.After;
import org.junit.Test;

public class AppLanguageTest {
  /**
   * Saved before each test so that restore can put the locale back; the lookup is reset to one
   * that returns "".
   */
  private final Locale installed = AppLanguage.locale();

  @After public void restore() {
    AppLanguage.install(installed, id -> "");
  }

  /**
   * "system" follows the locale only when it is Russian; German, an unknown choice or a null
   * locale give English.
   */
  @Test public void resolveGivesEnglishOrRussianOnly() {
    assertEquals("en", AppLanguage.resolve("en", new Locale("ru")).getLanguage());
    assertEquals("ru", AppLanguage.resolve("ru", Locale.US).getLanguage());
    assertEquals("ru", AppLanguage.resolve("system", new Locale("ru", "RU")).getLanguage());
    assertEquals("en", AppLanguage.resolve("system", Locale.GERMANY).getLanguage());
    assertEquals("en", AppLanguage.resolve("de", null).getLanguage());
  }

  @Test public void installReplacesLocaleAndStrings() {
    AppLanguage.install(new Locale("ru"), id -> "text " + id);
    assertEquals("ru", AppLanguage.locale().getLanguage());
    assertEquals("text 7", AppLanguage.tr(7));
  }
}
