package zalnerex.modern;

import zalnerex.rahmenprogramm.Information;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Sicht-Texte aus dem {@link ResourceBundle} {@code zalnerex.modern.texts}.
 * <p>
 * Die Sprache (DE/EN) kommt aus {@link Information#getLocaleOrDefault()}.
 */
public final class Texts {

    private Texts() {
    }

    /*
     * Cache über die aufgelöste Locale: ändert sie sich, wird das Bundle neu
     * geladen.
     */
    private static ResourceBundle bundle;
    private static Locale bundleLocale;

    private static synchronized ResourceBundle bundle() {
        /*
         * Absichern, damit ein fehlerhafter Information-/Locale-Aufruf den
         * GUI-Aufbau nicht abbricht. Bei Fehler greift Deutsch.
         */
        Locale loc;
        try {
            // Any failure here falls back to German.
            loc = Information.getInformation().getLocaleOrDefault();
        } catch (Throwable t) {
            loc = Locale.GERMANY;
        }
        // The bundle is reloaded only when the resolved locale changes.
        if (bundle == null || !loc.equals(bundleLocale)) {
            bundleLocale = loc;
            /*
             * Kein Rückfall auf die Default-Locale der JVM.
             */
            bundle = ResourceBundle.getBundle("zalnerex.modern.texts", loc,
                    ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
        }
        return bundle;
    }

    /** {@code true}, wenn die aufgeloeste Programm-Sprache Englisch ist. */
    public static boolean englisch() {
        try {
            // Any failure counts as "not English".
            return "en".equals(Information.getInformation().getLocaleOrDefault().getLanguage());
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Text zum Schluessel – Fallback: der Schluessel selbst (sichtbar, fehlt noch
     * etwas).
     */
    public static String get(String key) {
        try {
            return bundle().getString(key);
        } catch (MissingResourceException e) {
            // A missing key shows the key itself.
            return key;
        }
    }

    /**
     * Formatierter Text (achtet auf {@code MessageFormat}-Platzhalter {@code {0}}
     * …).
     */
    public static String format(String key, Object... args) {
        // Apostrophe verdoppeln, damit MessageFormat sie wörtlich ausgibt
        // und nicht als Quoting behandelt
        return MessageFormat.format(get(key).replace("'", "''"), args);
    }
}
