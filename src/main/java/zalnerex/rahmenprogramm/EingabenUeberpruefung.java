/*
 * Checks text input against the regular expressions here and colours a Swing field's text with
 * farbeRichtig or farbeFalsch by the result. pruefen reads the field, matches it through isGueltig
 * and returns the same verdict.
 */
package zalnerex.rahmenprogramm;

import java.awt.Color;
import java.util.regex.Pattern;

import javax.swing.JTextField;

/** Prueft Eingaben in Textfeldern und faerbt ungueltige ein. */
public class EingabenUeberpruefung {

    /** Schriftfarbe ungueltiger Eingaben. */
    public static Color farbeFalsch = new Color(200, 30, 30);
    /** Schriftfarbe gueltiger Eingaben. */
    public static Color farbeRichtig = Color.BLACK;

    public static final Pattern musterIpAdresse = Pattern.compile(
            "^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");
    public static final Pattern musterSubNetz = Pattern.compile(
            "^(255\\.){3}(255|254|252|248|240|224|192|128|0)$|^(255\\.){2}(254|252|248|240|224|192|128|0)\\.0$"
            + "|^255\\.(254|252|248|240|224|192|128|0)\\.0\\.0$|^(254|252|248|240|224|192|128|0)\\.0\\.0\\.0$");
    /**
     * The empty alternative lets a blank field pass, and since isGueltig trims first, so does one
     * holding only spaces.
     */
    public static final Pattern musterIpAdresseAuchLeer = Pattern.compile(
            "^$|" + musterIpAdresse.pattern());
    public static final Pattern musterKeineLeerzeichen = Pattern.compile("^\\S+$");

    private EingabenUeberpruefung() {
    }

    public static boolean isGueltig(String eingabe, Pattern muster) {
        // Surrounding spaces are trimmed before matching; null never matches.
        return eingabe != null && muster.matcher(eingabe.trim()).matches();
    }

    /** Faerbt das Feld nach dem Ergebnis und gibt es zurueck. */
    public static boolean pruefen(JTextField feld, Pattern muster) {
        boolean gueltig = isGueltig(feld.getText(), muster);
        feld.setForeground(gueltig ? farbeRichtig : farbeFalsch);
        return gueltig;
    }
}
