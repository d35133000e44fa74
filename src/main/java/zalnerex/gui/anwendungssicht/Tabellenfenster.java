package zalnerex.gui.anwendungssicht;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.Timer;
import javax.swing.table.DefaultTableModel;

/**
 * Fenster mit einer nur lesbaren Tabelle eines Knotens (Switch-Tabelle, NAT-Tabelle), die ein Takt
 * alle 500 ms nachfuehrt; je Knoten hoechstens eines.
 */
abstract class Tabellenfenster<K> extends JFrame {

    private static final long serialVersionUID = 1L;

    private final DefaultTableModel modell = new DefaultTableModel() {
        private static final long serialVersionUID = 1L;

        @Override
        public boolean isCellEditable(int zeile, int spalte) {
            return false;
        }
    };
    private final Timer takt = new Timer(500, e -> aktualisieren());
    private List<?> zuletzt;

    Tabellenfenster(Map<K, ? extends Tabellenfenster<K>> offen, K knoten, Object[] spalten, int breite) {
        modell.setColumnIdentifiers(spalten);
        JTable tabelle = new JTable(modell);
        tabelle.getTableHeader().setReorderingAllowed(false);
        add(new JScrollPane(tabelle), BorderLayout.CENTER);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                takt.stop();
                offen.remove(knoten, Tabellenfenster.this);
            }
        });
        setSize(breite, 300);
        setLocationByPlatform(true);
    }

    /** Zeigt das Fenster des Knotens (legt es beim ersten Mal an und startet den Takt); im Ereignisfaden rufen. */
    static <K, F extends Tabellenfenster<K>> F zeigen(Map<K, F> offen, K knoten, Function<K, F> anlegen, String titel) {
        F f = offen.get(knoten);
        if (f == null) {
            f = anlegen.apply(knoten);
            f.aktualisieren();
            ((Tabellenfenster<K>) f).takt.start();
            offen.put(knoten, f);
        }
        f.setTitle(titel);
        f.setVisible(true);
        f.toFront();
        return f;
    }

    /** Schliesst alle Fenster der Art. */
    static void alleSchliessen(Map<?, ? extends Tabellenfenster<?>> offen) {
        for (Tabellenfenster<?> f : new ArrayList<>(offen.values())) {
            f.dispose();
        }
        offen.clear();
    }

    /** Die Zeilen, wie sie jetzt sind (je Zeile die Zellen). */
    protected abstract List<? extends List<?>> zeilen();

    /** Liest die Tabelle neu aus dem Knoten; fuellt sie nur, wenn sich etwas geaendert hat. */
    public void aktualisieren() {
        List<? extends List<?>> zeilen = zeilen();
        if (zeilen.equals(zuletzt)) return;
        zuletzt = zeilen;
        modell.setRowCount(0);
        for (List<?> z : zeilen) modell.addRow(z.toArray());
    }

    /** Anzahl der angezeigten Zeilen. */
    public int anzahlZeilen() {
        return modell.getRowCount();
    }
}
