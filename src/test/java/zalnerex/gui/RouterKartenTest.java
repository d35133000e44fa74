/*
 * Covers two settings in the control panel. For a router, the "karten" spinner sets the number of
 * network cards. When the count is lowered, only cards with no cable are removed. For a notebook,
 * its MAC address must appear in a label. Each test starts a new scenario and works through the
 * GUIContainer on the event thread.
 */
package zalnerex.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import zalnerex.gui.netzwerksicht.GUIKnotenItem;
import zalnerex.hardware.NetzwerkInterface;
import zalnerex.hardware.knoten.Notebook;
import zalnerex.hardware.knoten.Switch;
import zalnerex.hardware.knoten.Vermittlungsrechner;
import zalnerex.rahmenprogramm.SzenarioVerwaltung;

/** Einstellungen, die der Lernpfad (Standard, Kapitel 2 und 4) beschreibt. */
class RouterKartenTest {

    @Test
    void verbindungenVerwaltenStelltDieZahlDerKartenEin() throws Exception {
        // One-element arrays let the two lambdas pass the router and the connected card to each
        // other, because lambdas need effectively final locals.
        Vermittlungsrechner[] router = new Vermittlungsrechner[1];
        NetzwerkInterface[] gesteckt = new NetzwerkInterface[1];
        SwingUtilities.invokeAndWait(() -> {
            SzenarioVerwaltung.getInstance().neu();
            GUIContainer gc = GUIContainer.getGUIContainer();
            GUIKnotenItem item = gc.neuerKnoten(Vermittlungsrechner.class, 20, 20);
            router[0] = (Vermittlungsrechner) item.getKnoten();
            gc.auswaehlen(item);
            JSpinner karten = (JSpinner) finde(gc.getControlPanel(), JSpinner.class, "karten");
            // A new router starts with two cards.
            assertEquals(2, karten.getValue());
            karten.setValue(3);
            assertEquals(3, router[0].getNetzwerkInterfaces().size());
            // The third card is the one just added, at index 2; it is kept so it can be compared
            // by identity later.
            gesteckt[0] = router[0].getNetzwerkInterfaces().get(2);
            // Cables this card to a free port of a new switch, so it is no longer free when the
            // count goes down.
            gc.verbinden(gesteckt[0].getPort(), gc.neuerKnoten(Switch.class, 200, 20).getKnoten().holeFreienPort(), false);
        });
        // This is a separate event-thread task, so anything the previous clicks put on the event
        // queue has run first.
        SwingUtilities.invokeAndWait(() -> {
            GUIContainer gc = GUIContainer.getGUIContainer();
            gc.auswaehlen(gc.getKnotenItem(router[0]));
            ((JSpinner) finde(gc.getControlPanel(), JSpinner.class, "karten")).setValue(1);
            // nur freie Karten fallen weg
            assertEquals(1, router[0].getNetzwerkInterfaces().size());
            // Going from 3 cards to 1 removes the two free cards, so the cabled card stays and
            // moves from index 2 to index 0.
            assertSame(gesteckt[0], router[0].getNetzwerkInterfaces().get(0));
        });
    }

    @Test
    void dieEinstellungenEinesLaptopsZeigenSeineMacAdresse() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            SzenarioVerwaltung.getInstance().neu();
            GUIContainer gc = GUIContainer.getGUIContainer();
            GUIKnotenItem item = gc.neuerKnoten(Notebook.class, 20, 20);
            gc.auswaehlen(item);
            String mac = ((Notebook) item.getKnoten()).getNetzwerkInterfaces().get(0).getMac();
            // The MAC only has to be contained in a label's text, so a label such as "MAC: ..."
            // also matches; the MAC is passed as the failure message.
            assertTrue(finde(gc.getControlPanel(), JLabel.class, mac) != null, mac);
        });
    }

    /** Komponente der Klasse mit dem Namen (oder, bei Beschriftungen, die den Text enthaelt). */
    private static Component finde(Container wo, Class<?> klasse, String name) {
        // The class must match first. Then either the name is equal, or the component is a label
        // whose text contains the search string. Parents are checked before their children.
        for (Component c : wo.getComponents()) {
            if (klasse.isInstance(c) && (name.equals(c.getName())
                    || c instanceof JLabel && ((JLabel) c).getText() != null && ((JLabel) c).getText().contains(name))) {
                return c;
            }
            if (c instanceof Container) {
                Component tiefer = finde((Container) c, klasse, name);
                if (tiefer != null) return tiefer;
            }
        }
        return null;
    }
}
