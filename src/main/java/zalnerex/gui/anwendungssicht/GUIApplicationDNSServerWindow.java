/*
 * Shows and edits a DNS server's records, with one tab each for A, MX and NS. Each tab has a
 * read-only table, a name field, a value field, and add and remove buttons. The start button
 * toggles the server's aktiv flag, while the status label reflects laeuft, so the two can differ.
 * Edits go straight to the server. The tables are rebuilt only in aktualisieren, which update
 * posts to the event thread for any non-String notification; String notifications are appended to
 * the log instead.
 */
package zalnerex.gui.anwendungssicht;

import static zalnerex.gui.anwendungssicht.FensterBausteine.*;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import zalnerex.modern.Theme;
import zalnerex.rahmenprogramm.EingabenUeberpruefung;
import zalnerex.rahmenprogramm.I18n;
import zalnerex.software.dns.DNSServer;
import zalnerex.software.dns.ResourceRecord;

/**
 * Fenster des DNS-Servers: Starten/Stoppen, je ein Reiter fuer Adressen (A), Mailaustausch (MX)
 * und Nameserver (NS) mit Hinzufuegen und Entfernen, darunter die beantworteten Anfragen.
 */
@SuppressWarnings("deprecation")
public class GUIApplicationDNSServerWindow extends GUIApplicationWindow implements I18n {

    private static final long serialVersionUID = 1L;
    private static final String[] TYPEN = { "A", "MX", "NS" };
    /**
     * Accepts letters, digits, underscore, hyphen and dot, starting and ending with a letter,
     * digit or underscore, with one optional trailing dot. For example, "mail.example.org."
     * matches but "-host" does not.
     */
    private static final Pattern NAME = Pattern.compile("^[A-Za-z0-9_]([A-Za-z0-9_.-]*[A-Za-z0-9_])?\\.?$");

    private final JButton start = new JButton();
    private final JLabel zustand = new JLabel();
    /**
     * These three lists are indexed by the type's position in TYPEN: 0 is A, 1 is MX, 2 is NS.
     */
    private final List<DefaultTableModel> modelle = new ArrayList<>();
    private final List<JTable> tabellen = new ArrayList<>();
    private final List<JTextField[]> eingaben = new ArrayList<>();
    private final JTabbedPane reiter = new JTabbedPane();
    private final JTextArea log = protokoll();

    public GUIApplicationDNSServerWindow(GUIDesktopPanel desktop, String appKlasse) {
        super(desktop, appKlasse);
        start.addActionListener(e -> server().setAktiv(!server().isAktiv()));
        JPanel kopf = kopf(start, zustand);
        // Tab titles use keys dnsserver_msg5 to dnsserver_msg7. Calling typReiter in order 0, 1, 2
        // fills modelle, tabellen and eingaben at the matching index.
        for (int i = 0; i < TYPEN.length; i++) reiter.addTab(messages.getString("dnsserver_msg" + (5 + i)), typReiter(i));
        JPanel logPanel = abschnitt(messages.getString("dnsserver_msg14"), rollen(log, 420, 90));
        JSplitPane teilung = new JSplitPane(JSplitPane.VERTICAL_SPLIT, reiter, logPanel);
        teilung.setResizeWeight(0.7);
        JPanel haupt = new JPanel(new BorderLayout());
        haupt.add(kopf, BorderLayout.NORTH);
        haupt.add(teilung, BorderLayout.CENTER);
        add(haupt, BorderLayout.CENTER);
        aktualisieren();
    }

    private JPanel typReiter(int typ) {
        // The second column header is dnsserver_msg9, 10 or 11 depending on the type. Cells are
        // never editable, so changes happen only through the add and remove buttons.
        DefaultTableModel m = new DefaultTableModel(new Object[] { messages.getString("dnsserver_msg8"),
                messages.getString("dnsserver_msg" + (9 + typ)) }, 0) {
            private static final long serialVersionUID = 1L;

            @Override
            public boolean isCellEditable(int zeile, int spalte) {
                return false;
            }
        };
        JTable t = new JTable(m);
        t.getTableHeader().setReorderingAllowed(false);
        JTextField name = new JTextField(16), wert = new JTextField(16);
        modelle.add(m);
        tabellen.add(t);
        eingaben.add(new JTextField[] { name, wert });
        JPanel p = new JPanel(new BorderLayout());
        p.add(rollen(t, 420, 120), BorderLayout.CENTER);
        JPanel unten = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 4));
        unten.add(new JLabel(messages.getString("dnsserver_msg8")));
        unten.add(name);
        unten.add(new JLabel(messages.getString("dnsserver_msg" + (9 + typ))));
        unten.add(wert);
        unten.add(knopf(messages.getString("dnsserver_msg12"), () -> hinzufuegen(typ)));
        unten.add(knopf(messages.getString("dnsserver_msg13"), () -> entfernen(typ)));
        // Pressing Enter in the value field adds the record, just like the add button.
        wert.addActionListener(e -> hinzufuegen(typ));
        p.add(unten, BorderLayout.SOUTH);
        return p;
    }

    private DNSServer server() {
        return (DNSServer) holeAnwendung();
    }

    private void hinzufuegen(int typ) {
        JTextField name = eingaben.get(typ)[0], wert = eingaben.get(typ)[1];
        // The non-short-circuit & runs both checks, so the value is checked even when the name
        // fails. A records need an IP address as the value; MX and NS values must match NAME.
        boolean ok = EingabenUeberpruefung.pruefen(name, NAME)
                & EingabenUeberpruefung.pruefen(wert, typ == 0 ? EingabenUeberpruefung.musterIpAdresse : NAME);
        if (!ok) {
            JOptionPane.showMessageDialog(this, messages.getString("dnsserver_msg15"), titel.getText(),
                    JOptionPane.WARNING_MESSAGE);
            return;
        }
        // The trimmed texts are passed along with the type string from TYPEN. The fields are
        // cleared only after a successful add.
        server().hinzufuegen(name.getText().trim(), TYPEN[typ], wert.getText().trim());
        name.setText("");
        wert.setText("");
        name.requestFocusInWindow();
    }

    private void entfernen(int typ) {
        // Table row z is taken as entry z of dieses(typ), since aktualisieren fills the rows from
        // that list in the same order. Each record's index in the full list is then found with
        // indexOf, which relies on ResourceRecord equality.
        int[] zeilen = tabellen.get(typ).getSelectedRows();
        List<ResourceRecord> alle = server().holeResourceRecords();
        List<ResourceRecord> weg = new ArrayList<>();
        List<ResourceRecord> dieses = dieses(typ);
        for (int z : zeilen) weg.add(dieses.get(z));
        for (ResourceRecord rr : weg) server().entfernen(alle.indexOf(rr));
    }

    private List<ResourceRecord> dieses(int typ) {
        List<ResourceRecord> liste = new ArrayList<>();
        for (ResourceRecord rr : server().holeResourceRecords()) {
            // Types are compared ignoring case, so a record stored as "mx" still appears on the MX
            // tab.
            if (rr.getType().equalsIgnoreCase(TYPEN[typ])) liste.add(rr);
        }
        return liste;
    }

    private void aktualisieren() {
        DNSServer s = server();
        // The button text follows the requested state isAktiv. The label text and its colour
        // follow the actual state laeuft.
        start.setText(messages.getString(s.isAktiv() ? "dnsserver_msg2" : "dnsserver_msg1"));
        boolean laeuft = s.laeuft();
        zustand.setText(messages.getString(laeuft ? "dnsserver_msg3" : "dnsserver_msg4"));
        zustand.setForeground(laeuft ? Theme.LED_GREEN : Theme.INK_3);
        for (int typ = 0; typ < TYPEN.length; typ++) {
            DefaultTableModel m = modelle.get(typ);
            // Emptying and refilling each model drops any table selection.
            m.setRowCount(0);
            for (ResourceRecord rr : dieses(typ)) m.addRow(new Object[] { rr.getDomainname(), rr.getRdata() });
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        SwingUtilities.invokeLater(() -> {
            // Any non-String argument, including null, triggers a full refresh of the button,
            // status and tables.
            if (arg instanceof String) anhaengen(log, arg.toString());
            else aktualisieren();
        });
    }
}
