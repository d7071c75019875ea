package app.util;

import java.util.Locale;

/**
 * The locale for text that machines read (hex, ids, serial numbers, addresses), which must not
 * change with the user's language.
 */
public final class Locales {

    public static final Locale ROOT = Locale.ROOT;

    public static final Locale DEFAULT = ROOT;

    public static final Locale locale = ROOT;

    public static final Locale lowercaseLocale = ROOT;

    private Locales() {
    }
}
