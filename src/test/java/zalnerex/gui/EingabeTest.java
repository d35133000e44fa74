/*
 * Checks that an IPv4 address with an octet above 255 is marked with the error colour and not
 * stored, and that a valid address is stored.
 */
package zalnerex.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import zalnerex.gui.netzwerksicht.GUIKnotenItem;
import zalnerex.hardware.NetzwerkInterface;
import zalnerex.hardware.knoten.Rechner;
import zalnerex.rahmenprogramm.EingabenUeberpruefung;
import zalnerex.rahmenprogramm.SzenarioVerwaltung;

/** Eine ungueltige Adresse wird markiert und nicht uebernommen. */
class EingabeTest {

    @Test
    void ungueltigeAdresseWirdAbgelehnt() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // Starts a fresh scenario so nodes left over from other tests do not affect the
            // lookup.
            SzenarioVerwaltung.getInstance().neu();
            GUIContainer gc = GUIContainer.getGUIContainer();
            GUIKnotenItem pc = gc.neuerKnoten(Rechner.class, 20, 20);
            NetzwerkInterface nic = ((Rechner) pc.getKnoten()).getNetzwerkInterfaces().get(0);
            gc.auswaehlen(pc);
            // The field is found by its component name "ip0", which means the first interface.
            JTextField ip = (JTextField) finde(gc.getControlPanel(), "ip0");
            String vorher = nic.getIp();

            // The value 300 is outside the octet range 0 to 255, so the interface must keep its
            // earlier address.
            ip.setText("192.168.0.300");
            // Fires the field's action listeners as if Enter had been pressed.
            ip.postActionEvent();
            assertEquals(EingabenUeberpruefung.farbeFalsch, ip.getForeground());
            assertEquals(vorher, nic.getIp());

            // Changes only the last octet to 30, which is valid, so the value is taken over.
            ip.setText("192.168.0.30");
            ip.postActionEvent();
            assertEquals("192.168.0.30", nic.getIp());
        });
    }

    /**
     * Depth-first search in which a parent is checked before its children; it returns the first
     * component with that name, or null.
     */
    private static Component finde(Container wo, String name) {
        for (Component c : wo.getComponents()) {
            if (name.equals(c.getName())) return c;
            if (c instanceof Container) {
                Component tiefer = finde((Container) c, name);
                if (tiefer != null) return tiefer;
            }
        }
        return null;
    }
}
