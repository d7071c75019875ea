/*
 * Resolves the app's language code, locale and locale identifier, preferring user overrides stored
 * in SharedPreferences and falling back to cached system values. The override values are read from
 * preferences on first use and kept in static fields, with flags that stop further reads. The
 * setters update the cache, persist the value and publish "LanguageLocaleChangedNotification". The
 * system fields start as Locale.US and change only when refreshLocale runs, so fallbacks reflect
 * the device only after that call; getIso3Language alone reads the live configuration.
 */
package com.lanteza.meter;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;

import java.util.Locale;

abstract class LanguageManager {
  /**
   * These three fields start from Locale.US and are replaced together by refreshLocale.
   */
  private static Locale systemLocale = Locale.US;
  private static String systemLocaleString = systemLocale.toString();
  private static String systemLanguage = systemLocale.getLanguage();

  /**
   * overrideLocale and overrideLocaleString are filled only together, from one parsed string, and
   * the loaded flag stops preferences from being read again.
   */
  private static Locale overrideLocale;
  private static String overrideLocaleString;
  private static boolean overrideLocaleLoaded;

  private static String overrideLanguage;
  private static boolean overrideLoaded;

  static String getIso3Language() {
    return getSystemLocale().getISO3Language();
  }

  /**
   * From API 24 on, this takes the first entry of the configuration's locale list; older versions
   * use the single locale field.
   */
  private static Locale getSystemLocale() {
    Configuration config = AppUtils.appContext.getResources().getConfiguration();
    Locale currentLocale;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      currentLocale = config.getLocales().get(0);
    } else {
      currentLocale = config.locale;
    }

    return currentLocale;
  }

  /**
   * An override with text wins. Otherwise the cached system language is used, which is "en" until
   * refreshLocale has run.
   */
  static String getLanguageCode() {
    String language = getOverrideLanguage();
    if (!AppUtils.hasText(language)) {
      language = systemLanguage;
    }

    return language;
  }

  static String getLanguage() {
    return getLanguageCode();
  }

  static Locale getLocale() {
    Locale locale = getOverrideLocale();
    if (locale == null) {
      locale = systemLocale;
    }

    return locale;
  }

  static String getLocaleString() {
    String localeString = getOverrideLocaleString();
    if (!AppUtils.hasText(localeString)) {
      localeString = systemLocaleString;
    }

    return localeString;
  }

  /**
   * The loaded flag is set even when preferences are unavailable, so that first null result sticks
   * until setOverrideLanguage assigns a value.
   */
  static String getOverrideLanguage() {
    if (!overrideLoaded) {
      SharedPreferences prefs = AppUtils.getPreferences();
      if (prefs != null) {
        overrideLanguage = prefs.getString("kUserDefaultsOverrideLanguage", null);
      }

      overrideLoaded = true;
    }

    return overrideLanguage;
  }

  static Locale getOverrideLocale() {
    if (!overrideLocaleLoaded)
      loadOverrideLocale();

    return overrideLocale;
  }

  static String getOverrideLocaleString() {
    if (!overrideLocaleLoaded)
      loadOverrideLocale();

    return overrideLocaleString;
  }

  /**
   * Match is exact and case-sensitive. For example, "es" or "DE" falls back to "en".
   */
  static String getSupportedLanguage() {
    String lang;
    String code = getLanguageCode();
    switch (code) {
      case "en":
      case "de":
      case "ja":
      case "fr":
      case "it":
        lang = code;
        break;
      default:
        lang = "en";
        break;
    }

    return lang;
  }

  /**
   * This uses the same five languages as getSupportedLanguage and also defaults to English.
   */
  static String getSupportedIso3Code() {
    String lang = getLanguageCode();
    switch (lang) {
      case "en":
        return "eng";
      case "de":
        return "deu";
      case "ja":
        return "jpn";
      case "fr":
        return "fra";
      case "it":
        return "ita";
      default:
        return "eng";
    }
  }

  /**
   * The language and the locale string are resolved separately. English gives en_US only when the
   * locale string is exactly en_US, ignoring case. Anything else, such as en_AU or a system de_DE
   * with an English override, gives en_GB.
   */
  static String getLocaleIdentifier() {
    String lang = getSupportedLanguage();
    String id;
    switch (lang) {
      case "en":
        id = "en_US";
        if (!getLocaleString().equalsIgnoreCase("en_US"))
          id = "en_GB";
        break;
      case "de":
        id = "de_DE";
        break;
      case "ja":
        id = "ja_JP";
        break;
      case "fr":
        id = "fr_FR";
        break;
      case "it":
        id = "it_IT";
        break;
      default:
        id = "en_US";
        break;
    }

    return id;
  }

  /**
   * A missing or unparsable stored string leaves both override fields null. The flag is still set,
   * so the read is not tried again.
   */
  private static void loadOverrideLocale() {
    SharedPreferences prefs = AppUtils.getPreferences();
    Locale loc;
    if (prefs != null) {
      String value = prefs.getString("kUserDefaultsOverrideLocaleString", null);
      if (AppUtils.hasText(value)) {
        loc = parseLocale(value);
        if (loc != null) {
          overrideLocale = loc;
          overrideLocaleString = value;
        }
      }
    }

    overrideLocaleLoaded = true;
  }

  /**
   * Splits on underscores and passes 1 to 3 parts to the matching Locale constructor. For example,
   * "de_DE" gives Locale("de", "DE"). Any other part count returns null.
   */
  private static Locale parseLocale(String aLocString) {
    String[] parts = AppUtils.splitString(aLocString, "_");
    Locale loc;

    switch (parts.length) {
      case 1:
        loc = new Locale(parts[0]);
        break;
      case 2:
        loc = new Locale(parts[0], parts[1]);
        break;
      case 3:
        loc = new Locale(parts[0], parts[1], parts[2]);
        break;
      default:
        loc = null;
        break;
    }

    return loc;
  }

  /**
   * A null language removes the key. commit writes synchronously. The in-memory value and the
   * notification change even when preferences are unavailable.
   */
  static void setOverrideLanguage(String aLanguage) {
    overrideLanguage = aLanguage;
    SharedPreferences prefs = AppUtils.getPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (overrideLanguage == null) {
        editor.remove("kUserDefaultsOverrideLanguage");
      } else {
        editor.putString("kUserDefaultsOverrideLanguage", overrideLanguage);
      }

      editor.commit();
    }

    EventHub.publish("LanguageLocaleChangedNotification");
  }

  /**
   * Empty or unparsable input clears the override. Unlike setOverrideLanguage, the cached fields
   * change only when preferences exist, yet the notification is always published.
   */
  static void setOverrideLocaleString(String aLocaleString) {
    SharedPreferences prefs = AppUtils.getPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      boolean success = false;
      if (AppUtils.hasText(aLocaleString)) {
        Locale loc = parseLocale(aLocaleString);
        if (loc != null) {
          success = true;
          overrideLocale = loc;
          overrideLocaleString = aLocaleString;
          editor.putString("kUserDefaultsOverrideLocaleString", aLocaleString);
        }
      }

      if (!success) {
        overrideLocale = null;
        overrideLocaleString = null;
        editor.remove("kUserDefaultsOverrideLocaleString");
      }

      editor.commit();
    }

    EventHub.publish("LanguageLocaleChangedNotification");
  }

  /**
   * The locale string is compared case-insensitively, and the notification fires only on a change.
   * The language field is refreshed either way.
   */
  static void refreshLocale() {
    systemLocale = getSystemLocale();
    String localeString = systemLocale.toString();
    boolean changed = !localeString.equalsIgnoreCase(systemLocaleString);
    systemLocaleString = localeString;
    systemLanguage = systemLocale.getLanguage();
    if (changed)
      EventHub.publish("LanguageLocaleChangedNotification");
  }
}
