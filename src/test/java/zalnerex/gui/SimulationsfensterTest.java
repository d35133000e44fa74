/*
 * Drives the canvas in simulation mode with two PCs and a switch. A double click on a PC must open
 * its desktop, and a single click on the switch must open a visible SatViewer for that switch.
 * After one paint, a ping is sent between the PCs and must be answered while packets are shown in
 * flight. Back in design mode, the desktop must be gone. The canvas is cleared before and after
 * the test.
 */
package zalnerex.gui;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import zalnerex.gui.anwendungssicht.GUIDesktopWindow;
import zalnerex.gui.anwendungssicht.SatViewer;
import zalnerex.gui.netzwerksicht.Paketfluege;
import zalnerex.hardware.knoten.Rechner;
import zalnerex.hardware.knoten.Switch;

/** Leinwand in der Simulation: Doppelklick oeffnet den Desktop, Klick die Switch-Tabelle, Pakete fliegen. */
class SimulationsfensterTest {

    /**
     * Builds a synthetic left-button MOUSE_CLICKED at (5,5) with the given click count and sends
     * it straight to the tile.
     */
    private static void klicken(JComponent kachel, int anzahl) {
        kachel.dispatchEvent(new MouseEvent(kachel, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5,
                anzahl, false, MouseEvent.BUTTON1));
    }

    @Test
    void doppelklickKlickUndPaketflug() throws Exception {
        GUIContainer gc = GUIContainer.getGUIContainer();
        Rechner[] pc = new Rechner[2];
        SwingUtilities.invokeAndWait(() -> {
            // Clears the canvas so nodes from earlier tests cannot interfere.
            gc.leeren();
            pc[0] = (Rechner) gc.neuerKnoten(Rechner.class, 40, 40).getKnoten();
            pc[1] = (Rechner) gc.neuerKnoten(Rechner.class, 300, 40).getKnoten();
            Switch sw = (Switch) gc.neuerKnoten(Switch.class, 170, 200).getKnoten();
            gc.verbinden(pc[0], sw);
            gc.verbinden(pc[1], sw);
            // Switches to simulation mode before clicking, because this mode is where the clicks
            // are expected to open the desktop and the switch table.
            gc.setActiveSite(GUIContainer.SIMULATION);
            // A click count of 2 makes this a double click.
            klicken(gc.getKnotenItem(pc[0]).getImageLabel(), 2);
            assertNotNull(GUIDesktopWindow.holeFenster(pc[0]), "Desktop nach Doppelklick");
            klicken(gc.getKnotenItem(sw).getImageLabel(), 1);
            // Looks through all open windows for a visible SatViewer bound to exactly this switch.
            assertTrue(java.util.Arrays.stream(Window.getWindows())
                    .anyMatch(w -> w instanceof SatViewer && w.isVisible() && ((SatViewer) w).getSwitch() == sw));
            // einmal zeichnen: jedes Kabel meldet dabei seine Anzeige an
            gc.getDesignpanel().paint(new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB).getGraphics());
        });
        // The ping runs on the test thread after the event-thread task has finished.
        String ziel = pc[1].getNetzwerkInterfaces().get(0).getIp();
        assertNotNull(pc[0].getSystemSoftware().holeIcmp().ping(ziel, 64, 1, 2000));
        // The counter is read right after the ping returns, so it must still see packets in flight
        // at that moment.
        assertTrue(Paketfluege.fliegend() > 0, "Pakete fliegen ueber die Kabel");
        SwingUtilities.invokeAndWait(() -> {
            gc.setActiveSite(GUIContainer.ENTWURF);
            assertNull(GUIDesktopWindow.holeFenster(pc[0]), "Desktops schliessen mit der Simulation");
            // Clears the canvas again so the nodes do not carry over into later tests.
            gc.leeren();
        });
    }
}
