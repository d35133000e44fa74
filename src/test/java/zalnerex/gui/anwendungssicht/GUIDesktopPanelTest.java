/*
 * Checks that a desktop for a computer builds its parts and shows one icon per installed
 * application. It also checks that opening an application reuses its window and that removing the
 * software closes the window and removes the icon. Private fields are read through reflection. A
 * second test checks that the wallpaper's debanding step changes each colour channel by at most
 * one step.
 */
package zalnerex.gui.anwendungssicht;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import zalnerex.hardware.knoten.Rechner;
import zalnerex.modern.Tapete;

class GUIDesktopPanelTest {

    /**
     * Looks the field up only on the object's own runtime class, so a field declared in a
     * superclass is not found.
     */
    private static Object feld(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    void desktopOeffnetFensterUndZeigtSymbole() throws Exception {
        // All Swing work runs on the event thread. Checked exceptions are wrapped in a
        // RuntimeException, which invokeAndWait passes back to the test.
        SwingUtilities.invokeAndWait(() -> {
            try {
                Rechner pc = new Rechner();
                pc.setName("PC-1");
                pc.getSystemSoftware().installiereSoftware(ProbeApp.class.getName());
                GUIDesktopWindow fenster = GUIDesktopWindow.zeigen(pc);
                GUIDesktopPanel d = fenster.getDesktop();
                assertEquals("PC-1", fenster.getTitle());
                assertTrue(feld(d, "mainPaneWithOverlay") instanceof JLayeredPane);
                assertTrue(feld(d, "networkIcon") instanceof JLabel);
                Component sued = ((BorderLayout) d.getLayout()).getLayoutComponent(BorderLayout.SOUTH);
                assertTrue(sued instanceof JPanel);
                JPanel apps = (JPanel) feld(d, "appPanel");
                // The only installed application is ProbeApp, so the application panel holds
                // exactly one component.
                assertEquals(1, apps.getComponentCount());

                GUIApplicationWindow w = d.oeffneAnwendung(ProbeApp.class.getName());
                assertNotNull(w);
                assertSame(pc.getSystemSoftware().holeSoftware(ProbeApp.class.getName()), w.holeAnwendung());
                Component nord = ((BorderLayout) w.getLayout()).getLayoutComponent(BorderLayout.NORTH);
                // The window's title bar is the NORTH component of its BorderLayout.
                assertEquals(Color.DARK_GRAY, nord.getBackground());
                // A second oeffneAnwendung for the same application returns the open window
                // instead of a new one, so one window stays open.
                assertSame(w, d.oeffneAnwendung(ProbeApp.class.getName()));
                assertEquals(1, d.offeneFenster().size());

                // After the software is removed, aktualisiereSymbole both closes its open window
                // and removes its icon.
                pc.getSystemSoftware().entferneSoftware(ProbeApp.class.getName());
                d.aktualisiereSymbole();
                assertEquals(0, d.offeneFenster().size());
                assertEquals(0, apps.getComponentCount());

                d.zeigeSoftwareDialog();
                assertTrue(((JPanel) feld(d, "dialogLayer")).isVisible());
                // Closing every desktop window keeps this test's frame from staying open for later
                // tests.
                GUIDesktopWindow.alleSchliessen();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    void tapetenDitherBleibtJeKanal() {
        // One row of 64 pixels alternates white 0xFFFFFF and green 0x00FF00.
        BufferedImage bild = new BufferedImage(64, 1, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) bild.setRGB(x, 0, x % 2 == 0 ? 0xFFFFFF : 0x00FF00);
        Tapete.entbaenderung(bild);
        for (int x = 0; x < 64; x++) {
            int vorher = x % 2 == 0 ? 0xFFFFFF : 0x00FF00, jetzt = bild.getRGB(x, 0);
            // Shifts 0, 8 and 16 select blue, green and red. For white each channel may end at 254
            // or 255, and for green red and blue may end at 0 or 1.
            for (int schiebe = 0; schiebe <= 16; schiebe += 8) {
                assertTrue(Math.abs(((vorher >> schiebe) & 0xFF) - ((jetzt >> schiebe) & 0xFF)) <= 1, Integer.toHexString(jetzt));
            }
        }
    }
}
