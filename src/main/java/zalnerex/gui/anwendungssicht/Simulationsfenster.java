/*
 * Connects the simulation canvas to the node windows through callbacks registered on the
 * GUIContainer. A double click opens a host's desktop. A single click opens a switch's SAT or a
 * gateway's NAT table. The context menu gains entries only while the simulation site is active. A
 * mode listener closes desktops, switch tables and NAT tables whenever the site changes to
 * anything but the simulation; data-exchange windows are not closed there.
 */
package zalnerex.gui.anwendungssicht;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import zalnerex.gui.GUIContainer;
import zalnerex.gui.nachrichtensicht.DatenaustauschFenster;
import zalnerex.hardware.knoten.Gateway;
import zalnerex.hardware.knoten.Host;
import zalnerex.hardware.knoten.InternetKnoten;
import zalnerex.hardware.knoten.Knoten;
import zalnerex.hardware.knoten.Switch;
import zalnerex.rahmenprogramm.I18n;
import zalnerex.software.system.InternetKnotenBetriebssystem;

/**
 * Verbindet die Leinwand in der Simulation mit den Fenstern: Doppelklick auf einen Rechner oeffnet
 * seinen Desktop, Klick auf einen Switch seine Tabelle, auf einen Heimrouter seine NAT-Tabelle; das Kontextmenue bietet zusaetzlich den
 * Datenaustausch. Beim Verlassen der Simulation schliessen Desktops und Switch-Tabellen.
 */
public final class Simulationsfenster {

    /**
     * Not instantiable; only the static einrichten is used.
     */
    private Simulationsfenster() {
    }

    /** Meldet die Aktionen beim Container an (aus dessen Konstruktor gerufen). */
    public static void einrichten(GUIContainer gc) {
        gc.setDoppelklick(item -> {
            if (item.getKnoten() instanceof Host) {
                GUIDesktopWindow.zeigen((Host) item.getKnoten());
            }
        });
        gc.setKlick(item -> {
            // Switch is tested before Gateway, so a node matching both would open only the switch
            // table on a click.
            if (item.getKnoten() instanceof Switch) {
                SatViewer.zeigen((Switch) item.getKnoten());
            } else if (item.getKnoten() instanceof Gateway) {
                NatViewer.zeigen((Gateway) item.getKnoten());
            }
        });
        gc.addKontextmenue((item, menue) -> {
            // The listener runs in every mode, so this check keeps the extra entries out of the
            // menu outside the simulation site.
            if (gc.getActiveSite() == GUIContainer.SIMULATION) {
                ergaenzen(item.getKnoten(), menue);
            }
        });
        gc.addModusHoerer(site -> {
            if (site != GUIContainer.SIMULATION) {
                GUIDesktopWindow.alleSchliessen();
                SatViewer.alleSchliessen();
                NatViewer.alleSchliessen();
            }
        });
    }

    private static void ergaenzen(Knoten k, JPopupMenu menue) {
        if (k instanceof Host) {
            eintrag(menue, "simulationsfenster_msg1", () -> GUIDesktopWindow.zeigen((Host) k));
        }
        // Both tests are needed because DatenaustauschFenster is keyed by the
        // InternetKnotenBetriebssystem, not by the node.
        if (k instanceof InternetKnoten && k.getSystemSoftware() instanceof InternetKnotenBetriebssystem) {
            eintrag(menue, "simulationsfenster_msg2",
                    () -> DatenaustauschFenster.zeigen((InternetKnotenBetriebssystem) k.getSystemSoftware()));
        }
        // The checks are separate ifs, not else-ifs, so a node matching several types gets one
        // entry for each.
        if (k instanceof Switch) {
            eintrag(menue, "simulationsfenster_msg3", () -> SatViewer.zeigen((Switch) k));
        }
        if (k instanceof Gateway) {
            eintrag(menue, "natviewer_msg1", () -> NatViewer.zeigen((Gateway) k));
        }
    }

    /**
     * Builds one item labeled from the message bundle; the action runs from the item's action
     * listener when it is chosen.
     */
    private static void eintrag(JPopupMenu menue, String schluessel, Runnable aktion) {
        JMenuItem m = new JMenuItem(I18n.messages.getString(schluessel));
        m.addActionListener(e -> aktion.run());
        menue.add(m);
    }
}
