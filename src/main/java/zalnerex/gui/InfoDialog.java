/*
 * Builds the version text as VERSION followed by STAND in parentheses, and shows it in an
 * information dialog whose message pattern and title come from the shared message bundle.
 */
package zalnerex.gui;

import java.awt.Component;
import java.text.MessageFormat;

import javax.swing.JOptionPane;

import zalnerex.rahmenprogramm.I18n;

/** Versionsangabe und Info-Fenster. */
public class InfoDialog implements I18n {

    public static final String VERSION = "1.0";
    public static final String STAND = "2025-06";

    private InfoDialog() {
    }

    /** Version mit Stand, z. B. "1.0 (2025-06)". */
    public static String versionMitStand() {
        return VERSION + " (" + STAND + ")";
    }

    public static void zeigen(Component eltern) {
        // The version text fills placeholder {0} of the pattern. A null eltern makes JOptionPane
        // fall back to a default frame.
        JOptionPane.showMessageDialog(eltern, MessageFormat.format(messages.getString("infodialog_msg1"),
                versionMitStand()), messages.getString("infodialog_msg2"), JOptionPane.INFORMATION_MESSAGE);
    }
}
