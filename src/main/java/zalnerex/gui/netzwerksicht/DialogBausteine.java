/*
 * Static helpers shared by the settings dialogs: localized texts, buttons bound to a Runnable,
 * table models whose column titles are looked up by key, layout panels and the validation
 * patterns. A dialog builds its parts with formular, reihe, rollen and knopfLeiste and hands them
 * to einrichten, which packs the dialog and centres it on its owner. Before it reads table data, a
 * dialog calls fertig so that a cell still being edited reaches the model. It then reads cells
 * through zelle and checks them with gueltig or pruefen, and after a successful save it calls
 * geaendert.
 */
package zalnerex.gui.netzwerksicht;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableModel;

import zalnerex.rahmenprogramm.EingabenUeberpruefung;
import zalnerex.rahmenprogramm.I18n;
import zalnerex.rahmenprogramm.SzenarioVerwaltung;

/** Gemeinsame Bausteine der Einstellungsdialoge (DHCP, Firewall, Portweiterleitung, Routing). */
final class DialogBausteine {

    static final Pattern IP = EingabenUeberpruefung.musterIpAdresse;
    static final Pattern IP_LEER = EingabenUeberpruefung.musterIpAdresseAuchLeer;
    static final Pattern MASKE = EingabenUeberpruefung.musterSubNetz;
    /**
     * Alternation binds loosest, so this matches either the empty string or whatever MASKE
     * matches.
     */
    static final Pattern MASKE_LEER = Pattern.compile("^$|" + MASKE.pattern());
    static final Pattern MAC = Pattern.compile("^[0-9A-Fa-f]{2}([:-][0-9A-Fa-f]{2}){5}$");
    /**
     * Accepts 1 to 65535 with no leading zero: "65535" matches the last branch, while "65536", "0"
     * and "080" match none.
     */
    static final Pattern PORT = Pattern.compile("^([1-9]\\d{0,3}|[1-5]\\d{4}|6[0-4]\\d{3}|65[0-4]\\d{2}|655[0-2]\\d|6553[0-5])$");
    /**
     * substring(1) drops PORT's leading caret so the port branch can follow the other
     * alternatives; accepted are an empty value, a single "*" and any port PORT accepts.
     */
    static final Pattern PORT_LEER = Pattern.compile("^$|\\*|" + PORT.pattern().substring(1));

    private DialogBausteine() {
    }

    static String text(String schluessel) {
        return I18n.messages.getString(schluessel);
    }

    static JButton knopf(String schluessel, Runnable aktion) {
        JButton b = new JButton(text(schluessel));
        // The action event is ignored, and the Runnable runs once per click.
        b.addActionListener(e -> aktion.run());
        return b;
    }

    /** Tabellenmodell mit Spaltentiteln (Schluessel); alle Zellen bearbeitbar. */
    static DefaultTableModel modell(String... spalten) {
        // Each key is translated here, so the dialogs pass resource keys, not titles; the model
        // starts with zero rows, and DefaultTableModel reports every cell as editable.
        Object[] titel = new Object[spalten.length];
        for (int i = 0; i < spalten.length; i++) titel[i] = text(spalten[i]);
        return new DefaultTableModel(titel, 0);
    }

    static JTable tabelle(DefaultTableModel modell) {
        JTable t = new JTable(modell);
        // Column dragging is off, so view column indices stay equal to model indices, which the
        // dialogs use directly when they install editors and read cells.
        t.getTableHeader().setReorderingAllowed(false);
        t.setFillsViewportHeight(true);
        // Makes the table commit or end an edit when focus leaves it, for example when a button
        // outside the table is clicked.
        t.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        return t;
    }

    static JScrollPane rollen(Component c, int breite, int hoehe) {
        JScrollPane sp = new JScrollPane(c);
        sp.setPreferredSize(new Dimension(breite, hoehe));
        return sp;
    }

    /** Beendet eine laufende Bearbeitung, damit die Eingabe im Modell steht. */
    static void fertig(JTable t) {
        // When the editor rejects its value, stopCellEditing returns false, and the edit is then
        // cancelled so that the table is not left in editing mode; the model keeps its old value.
        if (t.isEditing() && !t.getCellEditor().stopCellEditing()) t.getCellEditor().cancelCellEditing();
    }

    static String zelle(DefaultTableModel m, int zeile, int spalte) {
        Object w = m.getValueAt(zeile, spalte);
        // A null cell reads as "", and whitespace is trimmed, so "  80 " yields "80".
        return w == null ? "" : w.toString().trim();
    }

    /** Prueft ein Feld, faerbt es und gibt das Ergebnis. */
    static boolean pruefen(JTextField f, Pattern muster) {
        boolean ok = EingabenUeberpruefung.isGueltig(f.getText(), muster);
        // A valid entry gets the Look and Feel's default text colour back, so a field that was
        // marked earlier is cleared.
        f.setForeground(ok ? UIManager.getColor("TextField.foreground") : EingabenUeberpruefung.farbeFalsch);
        return ok;
    }

    static boolean gueltig(String wert, Pattern muster) {
        return EingabenUeberpruefung.isGueltig(wert, muster);
    }

    /** Formular mit Zeilen "Beschriftung: Feld". */
    static JPanel formular(Object... beschriftungUndFeld) {
        JPanel p = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(3, 4, 3, 4);
        c.anchor = GridBagConstraints.WEST;
        // Items are read in pairs of label and field; an odd trailing item is ignored, and
        // formular("a", f1, "b", f2) yields grid rows 0 and 1.
        for (int i = 0; i + 1 < beschriftungUndFeld.length; i += 2) {
            c.gridy = i / 2;
            c.gridx = 0;
            c.fill = GridBagConstraints.NONE;
            c.weightx = 0;
            Object b = beschriftungUndFeld[i];
            // A Component in the label slot is used as it is, for example an empty JLabel used as
            // a spacer; anything else is taken as a resource key.
            p.add(b instanceof Component ? (Component) b : new JLabel(text(b.toString())), c);
            c.gridx = 1;
            c.fill = GridBagConstraints.HORIZONTAL;
            // Only the field column takes extra width, so labels stay at their preferred size.
            c.weightx = 1;
            p.add((Component) beschriftungUndFeld[i + 1], c);
        }
        return p;
    }

    static JPanel reihe(Component... teile) {
        JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 2));
        for (Component t : teile) p.add(t);
        return p;
    }

    static JPanel knopfLeiste(JButton... knoepfe) {
        JPanel p = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 6));
        for (JButton b : knoepfe) p.add(b);
        return p;
    }

    static JComponent rand(JComponent c) {
        c.setBorder(BorderFactory.createEmptyBorder(8, 8, 4, 8));
        return c;
    }

    /** Setzt Inhalt und Knopfleiste, Groesse und Lage des Dialogs. */
    static void einrichten(JDialog d, JComponent inhalt, JPanel knoepfe) {
        d.getContentPane().setLayout(new BorderLayout());
        d.getContentPane().add(rand(inhalt), BorderLayout.CENTER);
        d.getContentPane().add(knoepfe, BorderLayout.SOUTH);
        d.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        // pack must come first so the dialog has its final size when it is centred; a null owner
        // centres it on the screen.
        d.pack();
        d.setLocationRelativeTo(d.getOwner());
    }

    static JComboBox<String> auswahl(String... eintraege) {
        return new JComboBox<>(eintraege);
    }

    /** Merkt die Aenderung fuer das Speichern (ausserhalb eines Projekts ohne Wirkung). */
    static void geaendert() {
        // getInstance or setzeGeaendert may throw a RuntimeException when no project exists, and
        // the exception is swallowed so the dialogs still work.
        try {
            SzenarioVerwaltung.getInstance().setzeGeaendert();
        } catch (RuntimeException keinProjekt) {
            // ohne Projektverwaltung (etwa in Tests)
        }
    }
}
