package zalnerex.gui.anwendungssicht;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.Timer;
import javax.swing.table.DefaultTableModel;

import zalnerex.hardware.knoten.Switch;
import zalnerex.rahmenprogramm.I18n;

/** Switch-Tabelle (SAT) eines Switches: gelernte MAC-Adressen mit ihrem Port; laufend nachgefuehrt. */
public class SatViewer extends JFrame {

    private static final long serialVersionUID = 1L;
    private static final Map<Switch, SatViewer> OFFEN = new HashMap<>();

    private final Switch schalter;
    private final DefaultTableModel modell = new DefaultTableModel() {
        private static final long serialVersionUID = 1L;

        @Override
        public boolean isCellEditable(int zeile, int spalte) {
            return false;
        }
    };
    private final Timer takt = new Timer(500, e -> aktualisieren());
    private Vector<Vector<String>> zuletzt;

    private SatViewer(Switch schalter) {
        this.schalter = schalter;
        modell.setColumnIdentifiers(new Object[] { I18n.messages.getString("satviewer_msg2"),
                I18n.messages.getString("satviewer_msg3") });
        JTable tabelle = new JTable(modell);
        tabelle.getTableHeader().setReorderingAllowed(false);
        add(new JScrollPane(tabelle));
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                takt.stop();
                OFFEN.remove(schalter, SatViewer.this);
            }
        });
        setSize(380, 300);
        setLocationByPlatform(true);
        aktualisieren();
        takt.start();
    }

    /** Zeigt die Tabelle des Switches (legt das Fenster beim ersten Mal an); im Ereignisfaden rufen. */
    public static SatViewer zeigen(Switch schalter) {
        SatViewer v = OFFEN.get(schalter);
        if (v == null) {
            v = new SatViewer(schalter);
            OFFEN.put(schalter, v);
        }
        v.setTitle(I18n.messages.getString("satviewer_msg1") + " " + schalter.getName());
        v.setVisible(true);
        v.toFront();
        return v;
    }

    /** Schliesst alle Switch-Tabellen. */
    public static void alleSchliessen() {
        for (SatViewer v : new ArrayList<>(OFFEN.values())) {
            v.dispose();
        }
        OFFEN.clear();
    }

    public Switch getSwitch() {
        return schalter;
    }

    /** Liest die Tabelle neu aus der Firmware. */
    public void aktualisieren() {
        Vector<Vector<String>> sat = schalter.getSystemSoftware().holeSAT();
        if (sat.equals(zuletzt)) {
            return;
        }
        zuletzt = sat;
        modell.setRowCount(0);
        for (Vector<String> zeile : sat) {
            modell.addRow(zeile.toArray());
        }
    }

    /** Anzahl der angezeigten Zeilen. */
    public int anzahlZeilen() {
        return modell.getRowCount();
    }
}
