package zalnerex.rahmenprogramm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Properties;

/**
 * Programmweite Einstellungen. Sprache, Symboldarstellung und Schichtanzeige stehen in einer
 * Datei im Benutzerordner, damit ein Neustart in derselben Sprache zurueckkommt.
 */
public class Information {

    private static Information information;

    private final File datei = new File(new File(System.getProperty("user.home"), ".zalnerex"),
            "einstellungen.properties");
    private final Properties werte = new Properties();

    private Information() {
        if (datei.isFile()) {
            try (InputStream in = new FileInputStream(datei)) {
                werte.load(in);
            } catch (IOException unlesbar) {
                werte.clear();
            }
        }
    }

    public static synchronized Information getInformation() {
        if (information == null) {
            information = new Information();
        }
        return information;
    }

    /** Die eingestellte Sprache; null, wenn keine gewaehlt ist. */
    public Locale getLocale() {
        String tag = werte.getProperty("locale");
        return tag == null || tag.isEmpty() ? null : Locale.forLanguageTag(tag);
    }

    /** Die eingestellte Sprache; ohne Wahl oder bei einer anderen als Englisch Deutsch. */
    public Locale getLocaleOrDefault() {
        Locale locale = getLocale();
        return locale != null && "en".equals(locale.getLanguage()) ? Locale.UK : Locale.GERMANY;
    }

    public void setLocale(Locale locale) {
        setze("locale", locale == null ? "" : locale.toLanguageTag());
    }

    public IconMode getIconMode() {
        try {
            return IconMode.valueOf(werte.getProperty("iconmode", IconMode.DEFAULT.name()));
        } catch (IllegalArgumentException unbekannt) {
            return IconMode.DEFAULT;
        }
    }

    public void setIconMode(IconMode mode) {
        setze("iconmode", mode.name());
    }

    public boolean getLayerVisualization() {
        return Boolean.parseBoolean(werte.getProperty("layervisualization", "true"));
    }

    public void setLayerVisualization(boolean sichtbar) {
        setze("layervisualization", String.valueOf(sichtbar));
    }

    private synchronized void setze(String schluessel, String wert) {
        werte.setProperty(schluessel, wert);
        speichern();
    }

    /** Schreibt die Einstellungen in den Benutzerordner. */
    public synchronized void speichern() {
        datei.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(datei)) {
            werte.store(out, "Zalnerex");
        } catch (IOException nichtSchreibbar) {
            // Einstellungen gelten dann nur bis zum Ende des Programms.
        }
    }
}
