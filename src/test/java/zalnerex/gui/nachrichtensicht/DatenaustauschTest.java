/*
 * Checks the views of captured traffic after a ping on the test network. The first test finds the
 * ICMP frame of host a in the listener's data and shows it in a details panel, first in the normal
 * view and then in the OSI view. The second test opens the data exchange window, checks that ARP
 * and ICMP rows are listed, and selects the first ICMP row. Each test shares the static OSI flag
 * and the open windows, and abbauen resets both.
 */
package zalnerex.gui.nachrichtensicht;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import zalnerex.gui.Testnetz;
import zalnerex.modern.LayerModel;
import zalnerex.modern.Texts;
import zalnerex.rahmenprogramm.nachrichten.Lauscher;

/** Mitschnitt eines Pings: Einzelheiten-Ansicht und Datenaustausch-Fenster. */
class DatenaustauschTest {

    private final Testnetz netz = new Testnetz();

    /**
     * LayerModel.setOsi is static, so the OSI view is switched off again or it would carry into
     * later tests.
     */
    @AfterEach
    void abbauen() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            LayerModel.setOsi(false);
            DatenaustauschFenster.alleSchliessen();
        });
        netz.beenden();
    }

    /**
     * Collects the text of every text component at any depth; labels are not included.
     */
    private static List<String> texte(Container c) {
        List<String> t = new ArrayList<>();
        for (Component k : c.getComponents()) {
            if (k instanceof JTextComponent) {
                t.add(((JTextComponent) k).getText());
            }
            if (k instanceof Container) {
                t.addAll(texte((Container) k));
            }
        }
        return t;
    }

    @Test
    void einzelheitenEinesPings() throws Exception {
        assertTrue(netz.ping());
        String mac = Testnetz.mac(netz.a);
        int nr = -1;
        // Column 4 holds the protocol, column 2 is compared with the pinging host's address, and
        // column 0 holds the frame number. The first matching row is taken.
        for (Object[] zeile : Lauscher.getLauscher().getDaten(mac, false, 0)) {
            if ("ICMP".equals(zeile[4]) && "192.168.0.10".equals(zeile[2])) {
                nr = Integer.parseInt(zeile[0].toString());
                break;
            }
        }
        assertTrue(nr > 0, "die Echo-Anfrage ist mitgeschnitten");
        // The lambda needs an effectively final copy of nr.
        int rahmen = nr;
        SwingUtilities.invokeAndWait(() -> {
            MessageDetailsPanel details = new MessageDetailsPanel(mac);
            details.update(mac, rahmen);
            List<String> t = texte(details);
            assertTrue(t.contains("ICMP"), t.toString());
            assertTrue(t.contains("192.168.0.10") && t.contains("192.168.0.11"), t.toString());
            assertTrue(t.contains(mac), "Netzzugang mit Quell-MAC: " + t);
            // Switching to the OSI view redraws the same panel, which then also shows the hint
            // text for layer 1.
            LayerModel.setOsi(true);
            assertTrue(texte(details).contains(Texts.get("osi.1.hint")), "OSI-Sicht mit Bituebertragung");
            details.clear();
            // clear empties every text component or removes it, so no text is left.
            assertTrue(texte(details).isEmpty());
        });
    }

    @Test
    void fensterListetArpUndIcmp() throws Exception {
        assertTrue(netz.ping());
        String mac = Testnetz.mac(netz.a);
        SwingUtilities.invokeAndWait(() -> {
            DatenaustauschFenster f = DatenaustauschFenster.zeigen(netz.a.getSystemSoftware());
            AggregatedMessageTable t = f.holeTabelle(mac);
            Set<Object> protokolle = new HashSet<>();
            int icmp = -1;
            // Gathers every protocol in the table and keeps the index of the first ICMP row, which
            // stays -1 if there is none.
            for (int i = 0; i < t.getRowCount(); i++) {
                protokolle.add(t.getValueAt(i, 4));
                if ("ICMP".equals(t.getValueAt(i, 4)) && icmp < 0) {
                    icmp = i;
                }
            }
            assertTrue(protokolle.contains("ARP") && protokolle.contains("ICMP"), protokolle.toString());
            // Selecting the row fills the window's details panel for the same MAC address.
            t.setRowSelectionInterval(icmp, icmp);
            assertTrue(texte(f.holeDetails(mac)).contains("ICMP"), "Einzelheiten der gewaehlten Zeile");
            // Column 5 of an ICMP row maps to the INTERNET layer colour.
            assertEquals(AggregatedMessageTable.LayerColorVar.INTERNET,
                    AggregatedMessageTable.LayerColorVar.zuSchicht(t.getValueAt(icmp, 5)));
        });
    }
}
