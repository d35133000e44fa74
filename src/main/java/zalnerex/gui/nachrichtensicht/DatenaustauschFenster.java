/*
 * Shows one computer's captured traffic in a window with one Mitschnitt panel per network card;
 * each panel combines an AggregatedMessageTable with a MessageDetailsPanel. The static OFFEN map
 * holds one window per operating system: zeigen creates or raises it, and closing stops the timer
 * and removes the entry. A 400 ms Swing timer calls aktualisieren. It does nothing unless the
 * Lauscher's stand value changed. Otherwise each Mitschnitt pulls its card's rows, keeps the
 * selected frame, and follows the newest row when the view was scrolled to the end.
 */
package zalnerex.gui.nachrichtensicht;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import zalnerex.hardware.NetzwerkInterface;
import zalnerex.hardware.knoten.InternetKnoten;
import zalnerex.modern.LayerModel;
import zalnerex.modern.lernpfad.Lernpfad;
import zalnerex.rahmenprogramm.I18n;
import zalnerex.rahmenprogramm.nachrichten.Lauscher;
import zalnerex.software.system.InternetKnotenBetriebssystem;

/**
 * Datenaustausch eines Rechners: je Netzwerkkarte der Mitschnitt des {@link Lauscher}s als
 * Tabelle, darueber der Schalter TCP/IP | OSI, darunter die Einzelheiten des gewaehlten Rahmens.
 * Solange das Fenster offen ist, wird die Tabelle laufend nachgefuehrt.
 */
public class DatenaustauschFenster extends JFrame {

    private static final long serialVersionUID = 1L;
    /**
     * Keyed by operating system, so repeated calls for the same computer share one window;
     * windowClosed removes the entry only while it still maps to this window.
     */
    private static final Map<InternetKnotenBetriebssystem, DatenaustauschFenster> OFFEN = new HashMap<>();

    private final InternetKnotenBetriebssystem os;
    private final List<Mitschnitt> mitschnitte = new ArrayList<>();
    /**
     * A javax.swing.Timer fires on the event thread, so aktualisieren runs there like the rest of
     * the UI code.
     */
    private final Timer takt = new Timer(400, e -> aktualisieren());
    /** Stand des Lauschers beim letzten Nachfuehren. */
    private long stand = -1;

    private DatenaustauschFenster(InternetKnotenBetriebssystem os) {
        this.os = os;
        JPanel inhalt = new JPanel(new BorderLayout());
        JPanel kopf = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 2));
        kopf.add(LayerModel.createSwitch());
        inhalt.add(kopf, BorderLayout.NORTH);
        // A node that is not an InternetKnoten gives no cards, and the window then shows an empty
        // tabbed pane.
        List<NetzwerkInterface> nics = os.getKnoten() instanceof InternetKnoten
                ? ((InternetKnoten) os.getKnoten()).getNetzwerkInterfaces() : List.of();
        for (NetzwerkInterface nic : nics) {
            mitschnitte.add(new Mitschnitt(nic));
        }
        // With exactly one card its panel is placed directly; with zero or several cards, tabs are
        // used, each titled with the card's IP and MAC.
        if (mitschnitte.size() == 1) {
            inhalt.add(mitschnitte.get(0), BorderLayout.CENTER);
        } else {
            JTabbedPane reiter = new JTabbedPane();
            for (Mitschnitt m : mitschnitte) {
                reiter.addTab(m.nic.getIp() + " (" + m.nic.getMac() + ")", m);
            }
            inhalt.add(reiter, BorderLayout.CENTER);
        }
        setContentPane(inhalt);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                takt.stop();
                OFFEN.remove(os, DatenaustauschFenster.this);
            }
        });
        setSize(940, 680);
        setLocationByPlatform(true);
        // The first refresh runs before the timer starts, so the tables are filled as soon as the
        // window opens; stand starts at -1, so this call passes the change test unless holeStand
        // returns -1.
        aktualisieren();
        takt.start();
    }

    /** Zeigt den Datenaustausch des Rechners (legt das Fenster beim ersten Mal an); im Ereignisfaden rufen. */
    public static DatenaustauschFenster zeigen(InternetKnotenBetriebssystem os) {
        DatenaustauschFenster f = OFFEN.get(os);
        if (f == null) {
            f = new DatenaustauschFenster(os);
            OFFEN.put(os, f);
        }
        // The title is set again on each call; an operating system without a node gets only the
        // prefix.
        f.setTitle(I18n.messages.getString("datenaustauschfenster_msg1") + " "
                + (os.getKnoten() == null ? "" : os.getKnoten().getName()));
        // Aufgaben des Lernpfads fragen, ob der Datenaustausch dieses Rechners angesehen wurde.
        Lernpfad.datenaustausch(os);
        // setVisible and toFront run on every call, so a hidden or covered window comes back to
        // the front.
        f.setVisible(true);
        f.toFront();
        return f;
    }

    /** Das offene Fenster des Rechners oder null. */
    public static DatenaustauschFenster holeFenster(InternetKnotenBetriebssystem os) {
        return OFFEN.get(os);
    }

    /** Schliesst alle Datenaustausch-Fenster. */
    public static void alleSchliessen() {
        // Iterates over a copy, because dispose leads to windowClosed, which removes entries from
        // OFFEN; clear then empties the map in any case.
        for (DatenaustauschFenster f : new ArrayList<>(OFFEN.values())) {
            f.dispose();
        }
        OFFEN.clear();
    }

    public InternetKnotenBetriebssystem getBetriebssystem() {
        return os;
    }

    /** Die Tabelle der Netzwerkkarte mit der MAC-Adresse oder null. */
    public AggregatedMessageTable holeTabelle(String mac) {
        for (Mitschnitt m : mitschnitte) {
            // The MAC comparison ignores letter case; the first card that matches wins.
            if (m.nic.getMac().equalsIgnoreCase(mac)) {
                return m.tabelle;
            }
        }
        return null;
    }

    /** Die Einzelheiten-Ansicht der Netzwerkkarte mit der MAC-Adresse oder null. */
    public MessageDetails holeDetails(String mac) {
        for (Mitschnitt m : mitschnitte) {
            if (m.nic.getMac().equalsIgnoreCase(mac)) {
                return m.details;
            }
        }
        return null;
    }

    /** Holt neue Zeilen aus dem Lauscher. */
    public void aktualisieren() {
        // The Lauscher's stand value is compared with the one from the previous call; when they
        // are equal, no card is asked for data on that tick.
        long jetzt = Lauscher.getLauscher().holeStand();
        if (jetzt == stand) {
            return;
        }
        stand = jetzt;
        for (Mitschnitt m : mitschnitte) {
            m.aktualisieren();
        }
    }

    /** Tabelle und Einzelheiten einer Netzwerkkarte. */
    private static final class Mitschnitt extends JPanel {
        private static final long serialVersionUID = 1L;
        private final NetzwerkInterface nic;
        private final AggregatedMessageTable tabelle = new AggregatedMessageTable();
        private final MessageDetailsPanel details;
        private final JScrollPane tabellenRolle = new JScrollPane(tabelle);
        /** Nummer des gezeigten Rahmens, -1 fuer keinen. */
        private int gezeigt = -1;
        /** Waehrend des Nachfuehrens sind Auswahl-Ereignisse kein Benutzerwunsch. */
        private boolean nachfuehren;

        Mitschnitt(NetzwerkInterface nic) {
            super(new BorderLayout());
            this.nic = nic;
            details = new MessageDetailsPanel(nic.getMac());
            // Events that are still adjusting, and events fired while the table is rebuilt
            // (nachfuehren), are ignored, so the details follow only settled selections.
            tabelle.getSelectionModel().addListSelectionListener(e -> {
                if (!e.getValueIsAdjusting() && !nachfuehren) {
                    zeigeGewaehlten();
                }
            });
            JScrollPane detailRolle = new JScrollPane(details);
            detailRolle.getVerticalScrollBar().setUnitIncrement(16);
            JSplitPane teilung = new JSplitPane(JSplitPane.VERTICAL_SPLIT, tabellenRolle, detailRolle);
            teilung.setResizeWeight(0.45);
            tabellenRolle.setPreferredSize(new Dimension(900, 260));
            teilung.setBorder(BorderFactory.createEmptyBorder());
            add(teilung, BorderLayout.CENTER);
        }

        private void zeigeGewaehlten() {
            int zeile = tabelle.getSelectedRow();
            int nr = zeile < 0 ? -1 : tabelle.rahmenNummer(zeile);
            // Selecting the frame that is already shown leaves the details untouched; nr is -1
            // when nothing is selected or the number cell is not numeric, and that clears the
            // details.
            if (nr == gezeigt) {
                return;
            }
            gezeigt = nr;
            if (nr < 0) {
                details.clear();
            } else {
                details.update(nic.getMac(), nr);
            }
        }

        void aktualisieren() {
            JScrollBar leiste = tabellenRolle.getVerticalScrollBar();
            // Treated as at the end when the bottom edge is within 4 pixels of the maximum; for
            // example, value 700, visible 296 and maximum 1000 give 996 >= 996, so the view
            // follows new rows.
            boolean amEnde = leiste.getValue() + leiste.getVisibleAmount() >= leiste.getMaximum() - 4;
            // The flag is reset in finally, so an exception from the table cannot leave selection
            // events muted for good.
            nachfuehren = true;
            boolean neu;
            try {
                // Rows for this card's MAC; the table rebuilds only when its key of row count,
                // first time and last time differs from the last one.
                neu = tabelle.aktualisieren(Lauscher.getLauscher().getDaten(nic.getMac(), false, 0));
            } finally {
                nachfuehren = false;
            }
            if (neu) {
                // The selection events of the rebuild were muted, so the restored selection is
                // checked here once; if the selected frame disappeared, the details are cleared.
                zeigeGewaehlten();
            }
            if (neu && amEnde) {
                // Scrolling is deferred with invokeLater so that the table has its new size before
                // the last row's rectangle is computed.
                SwingUtilities.invokeLater(() -> {
                    int n = tabelle.getRowCount();
                    if (n > 0) {
                        tabelle.scrollRectToVisible(tabelle.getCellRect(n - 1, 0, true));
                    }
                });
            }
        }
    }
}
