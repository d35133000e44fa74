package zalnerex.gui.anwendungssicht;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.Timer;
import javax.swing.table.DefaultTableModel;

import zalnerex.hardware.knoten.Gateway;
import zalnerex.rahmenprogramm.I18n;
import zalnerex.software.nat.NATEintrag;
import zalnerex.software.nat.NatGateway;

/** NAT-Tabelle eines Heimrouters: die dynamischen Eintraege, laufend nachgefuehrt. */
public class NatViewer extends JFrame {

    private static final long serialVersionUID = 1L;
    private static final Map<Gateway, NatViewer> OFFEN = new HashMap<>();

    private final Gateway gateway;
    private final JLabel wan = new JLabel();
    private final DefaultTableModel modell = new DefaultTableModel() {
        private static final long serialVersionUID = 1L;

        @Override
        public boolean isCellEditable(int zeile, int spalte) {
            return false;
        }
    };
    private final Timer takt = new Timer(500, e -> aktualisieren());
    private List<List<String>> zuletzt;

    private NatViewer(Gateway gateway) {
        this.gateway = gateway;
        modell.setColumnIdentifiers(new Object[] { text("natviewer_msg2"), text("natviewer_msg3"), text("natviewer_msg4"),
                text("natviewer_msg5"), text("natviewer_msg6") });
        JTable tabelle = new JTable(modell);
        tabelle.getTableHeader().setReorderingAllowed(false);
        wan.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
        add(wan, BorderLayout.NORTH);
        add(new JScrollPane(tabelle), BorderLayout.CENTER);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                takt.stop();
                OFFEN.remove(gateway, NatViewer.this);
            }
        });
        setSize(620, 300);
        setLocationByPlatform(true);
        aktualisieren();
        takt.start();
    }

    private static String text(String schluessel) {
        return I18n.messages.getString(schluessel);
    }

    /** Zeigt die NAT-Tabelle des Heimrouters (legt das Fenster beim ersten Mal an); im Ereignisfaden rufen. */
    public static NatViewer zeigen(Gateway gateway) {
        NatViewer v = OFFEN.get(gateway);
        if (v == null) {
            v = new NatViewer(gateway);
            OFFEN.put(gateway, v);
        }
        v.setTitle(text("natviewer_msg1") + " " + gateway.getName());
        v.setVisible(true);
        v.toFront();
        return v;
    }

    /** Schliesst alle NAT-Tabellen. */
    public static void alleSchliessen() {
        for (NatViewer v : new ArrayList<>(OFFEN.values())) {
            v.dispose();
        }
        OFFEN.clear();
    }

    public Gateway getGateway() {
        return gateway;
    }

    /** Liest die Tabelle neu aus dem Heimrouter. */
    public void aktualisieren() {
        wan.setText(MessageFormat.format(text("natviewer_msg9"), gateway.holeWANInterface().getIp()));
        List<List<String>> zeilen = new ArrayList<>();
        for (NATEintrag e : ((NatGateway) gateway.getSystemSoftware().holeFirewall()).getNATTable().holeEintraege()) {
            zeilen.add(List.of(e.getProtokollName(), e.getInnenIp() + ":" + e.getInnenPort(),
                    gateway.holeWANInterface().getIp() + ":" + e.getAussenPort(), e.getZielIp() + ":" + e.getZielPort(),
                    text(e.isWeiterleitung() ? "natviewer_msg8" : "natviewer_msg7")));
        }
        if (zeilen.equals(zuletzt)) return;
        zuletzt = zeilen;
        modell.setRowCount(0);
        for (List<String> z : zeilen) modell.addRow(z.toArray());
    }

    /** Anzahl der angezeigten Zeilen. */
    public int anzahlZeilen() {
        return modell.getRowCount();
    }
}
