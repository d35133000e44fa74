/*
 * Shows a home router's NAT table in a read-only window that the base class Tabellenfenster
 * refreshes on a timer. The static map OFFEN holds at most one window per gateway: zeigen creates
 * or reuses it, and alleSchliessen disposes all of them. On each refresh the WAN address goes into
 * the label above the table first. Then the base class compares the rows from zeilen with the
 * previous ones and redraws only when they differ.
 */
package zalnerex.gui.anwendungssicht;

import java.awt.BorderLayout;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

import zalnerex.hardware.knoten.Gateway;
import zalnerex.rahmenprogramm.I18n;
import zalnerex.software.nat.NATEintrag;
import zalnerex.software.nat.NatGateway;

/** NAT-Tabelle eines Heimrouters: die dynamischen Eintraege, laufend nachgefuehrt. */
public class NatViewer extends Tabellenfenster<Gateway> {

    private static final long serialVersionUID = 1L;
    /**
     * Shared with Tabellenfenster: zeigen looks windows up and puts them here, and the close
     * listener removes the entry, so opening the same gateway again brings its existing window
     * forward.
     */
    private static final Map<Gateway, NatViewer> OFFEN = new HashMap<>();

    private final Gateway gateway;
    private final JLabel wan = new JLabel();

    private NatViewer(Gateway gateway) {
        // The five column headers must match the five cells that zeilen builds for each row, in
        // the same order; 620 is the window width passed to the base constructor.
        super(OFFEN, gateway, new Object[] { text("natviewer_msg2"), text("natviewer_msg3"), text("natviewer_msg4"),
                text("natviewer_msg5"), text("natviewer_msg6") }, 620);
        this.gateway = gateway;
        wan.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
        // The label sits in NORTH, above the scrolled table that the base constructor placed in
        // CENTER.
        add(wan, BorderLayout.NORTH, 0);
    }

    private static String text(String schluessel) {
        return I18n.messages.getString(schluessel);
    }

    /** Zeigt die NAT-Tabelle des Heimrouters (legt das Fenster beim ersten Mal an); im Ereignisfaden rufen. */
    public static NatViewer zeigen(Gateway gateway) {
        return zeigen(OFFEN, gateway, NatViewer::new, text("natviewer_msg1") + " " + gateway.getName());
    }

    /** Schliesst alle NAT-Tabellen. */
    public static void alleSchliessen() {
        alleSchliessen(OFFEN);
    }

    public Gateway getGateway() {
        return gateway;
    }

    /** Liest die Tabelle neu aus dem Heimrouter. */
    @Override
    public void aktualisieren() {
        // The label is set before super.aktualisieren, so it follows the WAN address on every
        // tick, even when the rows are unchanged and the base class returns early.
        wan.setText(MessageFormat.format(text("natviewer_msg9"), gateway.holeWANInterface().getIp()));
        super.aktualisieren();
    }

    @Override
    protected List<? extends List<?>> zeilen() {
        List<List<String>> zeilen = new ArrayList<>();
        // The firewall is cast to NatGateway to reach the NAT table; the rows are rebuilt from its
        // entries on every tick.
        for (NATEintrag e : ((NatGateway) gateway.getSystemSoftware().holeFirewall()).getNATTable().holeEintraege()) {
            // Cells are the protocol, the inside address, the current WAN address with the outside
            // port, the destination, and one of two texts chosen by isWeiterleitung; the outside
            // IP is read from the interface, not from the entry.
            zeilen.add(List.of(e.getProtokollName(), e.getInnenIp() + ":" + e.getInnenPort(),
                    gateway.holeWANInterface().getIp() + ":" + e.getAussenPort(), e.getZielIp() + ":" + e.getZielPort(),
                    text(e.isWeiterleitung() ? "natviewer_msg8" : "natviewer_msg7")));
        }
        return zeilen;
    }
}
