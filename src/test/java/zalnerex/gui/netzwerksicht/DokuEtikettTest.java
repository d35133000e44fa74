/*
 * Two Swing tests on the documentation view, each starting from a new scenario and switching back
 * to the ENTWURF site at the end, because the GUIContainer singleton is shared by later tests. The
 * first posts a mouse click on an empty area item, finds the dialog that opens from the test
 * thread, fills its text area and presses OK, then polls until the area's text is set. The second
 * paints the canvas with a white area laid over two cabled computers and checks that the cable
 * stays visible while the area is still the component hit under a node. GUI calls run through
 * invokeAndWait, and only waiting and sleeping happen on the test thread.
 */
package zalnerex.gui.netzwerksicht;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.Test;

import zalnerex.gui.GUIContainer;
import zalnerex.hardware.knoten.Rechner;
import zalnerex.rahmenprogramm.SzenarioVerwaltung;

/** Ein Klick auf das "+" einer leeren Flaeche schreibt ihr Etikett (Lernpfad Standard 2.8, 4.7, 5.6). */
class DokuEtikettTest {

    @Test
    void klickAufDasPlusSchreibtDasEtikett() throws Exception {
        // A one-element array lets the lambda hand the created element out of the event thread,
        // since a captured local variable must be effectively final.
        JDocuElement[] flaeche = new JDocuElement[1];
        SwingUtilities.invokeAndWait(() -> {
            SzenarioVerwaltung.getInstance().neu();
            GUIContainer gc = GUIContainer.getGUIContainer();
            gc.setActiveSite(GUIContainer.DOKUMENTATION);
            // The area is created with null text, so getText() starts out null; the polling loop
            // after the OK click relies on that to notice when the label has been written.
            flaeche[0] = gc.neuesDokuItem(GUIDocuItem.FLAECHE, 10, 10, 300, 200, null, null).getElement();
        });
        // Der Dialog ist modal: der Klick laeuft spaeter im Ereignisfaden, der Test fuellt den Dialog aus.
        SwingUtilities.invokeLater(() -> flaeche[0].dispatchEvent(new MouseEvent(flaeche[0], MouseEvent.MOUSE_CLICKED,
                System.currentTimeMillis(), 0, 10, 10, 1, false, MouseEvent.BUTTON1)));
        // Polls up to 100 times at 50 ms, about 5 s, for any showing JDialog; if none appears,
        // dialog stays null and the lookup inside the next invokeAndWait throws.
        JDialog dialog = null;
        for (int i = 0; i < 100 && dialog == null; i++) {
            Thread.sleep(50);
            for (Window w : Window.getWindows()) {
                // Every showing dialog overwrites the variable, so the last one in the window list
                // wins; the test expects exactly one open dialog.
                if (w instanceof JDialog && w.isShowing()) dialog = (JDialog) w;
            }
        }
        // Copied into an effectively final variable so the lambda below can use it.
        JDialog offen = dialog;
        // The OK button is matched by the look and feel's own OK text from UIManager, so the
        // lookup follows whatever locale the dialog uses.
        SwingUtilities.invokeAndWait(() -> {
            ((JTextArea) finde(offen, JTextArea.class, null)).setText("Schulnetz 192.168.0.0");
            ((JButton) finde(offen, JButton.class, UIManager.getString("OptionPane.okButtonText"))).doClick();
        });
        // The text is written only after the dialog closes, so this waits up to about 5 s for a
        // non-null value before the assertion.
        for (int i = 0; i < 100 && flaeche[0].getText() == null; i++) {
            Thread.sleep(50);
        }
        assertEquals("Schulnetz 192.168.0.0", flaeche[0].getText());
        // Restores the design site so later tests do not start on the documentation view.
        SwingUtilities.invokeAndWait(() -> GUIContainer.getGUIContainer().setActiveSite(GUIContainer.ENTWURF));
    }

    /** Eine weisse Flaeche ueber zwei Rechnern laesst Kabel und Knoten sehen und nimmt doch die Maus. */
    @Test
    void flaecheVerdecktDasNetzNicht() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            SzenarioVerwaltung.getInstance().neu();
            GUIContainer gc = GUIContainer.getGUIContainer();
            GUIKnotenItem a = gc.neuerKnoten(Rechner.class, 100, 100);
            gc.verbinden(a.getKnoten(), gc.neuerKnoten(Rechner.class, 400, 100).getKnoten());
            // The cable's midpoint is the average of its two ends, e.g. ends (120,130) and
            // (420,130) give (270,130), a point covered by the area.
            Point[] enden = gc.kabelEnden(gc.getVerbindungen().get(0));
            Point mitte = new Point((enden[0].x + enden[1].x) / 2, (enden[0].y + enden[1].y) / 2);
            gc.setActiveSite(GUIContainer.DOKUMENTATION);
            // The white area at (50,50) with size 600x300 spans both computers placed at (100,100)
            // and (400,100).
            JDocuElement flaeche = gc.neuesDokuItem(GUIDocuItem.FLAECHE, 50, 50, 600, 300, null, Color.WHITE).getElement();
            Container leinwand = (Container) gc.getScrollPane().getViewport().getView();
            // Painting into an offscreen RGB image of the canvas's size captures what is drawn
            // without a visible window; a white pixel at the cable midpoint would mean the area
            // hides the cable.
            BufferedImage bild = new BufferedImage(leinwand.getWidth(), leinwand.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = bild.createGraphics();
            leinwand.paint(g);
            g.dispose();
            assertNotEquals(Color.WHITE.getRGB(), bild.getRGB(mitte.x, mitte.y));
            // A point 10,10 inside the node's image, converted to canvas coordinates; the deepest
            // component there must be the area, so it receives the mouse even though the cable
            // shows through.
            Point knoten = SwingUtilities.convertPoint(a.getImageLabel(), 10, 10, leinwand);
            assertSame(flaeche, SwingUtilities.getDeepestComponentAt(leinwand, knoten.x, knoten.y));
            gc.setActiveSite(GUIContainer.ENTWURF);
        });
    }

    /** Die erste Komponente der Klasse (bei Knoepfen mit dem Text, wenn einer angegeben ist). */
    private static Component finde(Container wo, Class<?> klasse, String text) {
        // Depth-first, pre-order search that returns the first match; with a non-null text only a
        // JButton whose text equals it can match, so other classes are never found in that case.
        for (Component c : wo.getComponents()) {
            if (klasse.isInstance(c) && (text == null || c instanceof JButton && text.equals(((JButton) c).getText()))) return c;
            if (c instanceof Container) {
                Component tiefer = finde((Container) c, klasse, text);
                if (tiefer != null) return tiefer;
            }
        }
        return null;
    }
}
