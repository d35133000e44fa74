/*
 * Starts the whole program through Programmstart.starten and inspects the main frame on the event
 * thread. The title must begin with Enhancer.PRODUCT, optionally followed by " - " and more text,
 * and icons must be set. The east region of the content pane wraps the learning path panel in its
 * centre, and the menu bar holds buttons found by their component names. Two clicks on the
 * "lernpfad" button flip Lernpfad.sichtbar and the panel's visibility and then restore the
 * original state for later tests.
 */
package zalnerex.modern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import zalnerex.Programmstart;
import zalnerex.gui.GUIMainMenu;
import zalnerex.gui.JMainFrame;
import zalnerex.modern.lernpfad.Lernpfad;

/** Der moderne Start: Titel umgeschrieben, Lernpfad rechts eingehaengt, Knopf schaltet ihn. */
class ModernStartTest {

    @Test
    void startRichtetHauptfensterEin() throws Exception {
        JMainFrame f = Programmstart.starten();
        // The title is set some time after start, so this polls it from the test thread for up to
        // 50 × 100 ms before the real checks.
        for (int i = 0; i < 50 && !f.getTitle().startsWith(Enhancer.PRODUCT); i++) Thread.sleep(100);
        SwingUtilities.invokeAndWait(() -> {
            assertTrue(f.isShowing());
            assertTrue(f.getTitle().startsWith(Enhancer.PRODUCT), f.getTitle());
            String rest = f.getTitle().substring(Enhancer.PRODUCT.length());
            assertTrue(rest.isEmpty() || rest.startsWith(" - "), f.getTitle());
            assertTrue(!f.getIconImages().isEmpty());

            // The east component is itself a BorderLayout container; the panel sits in its centre
            // and is recognised by its simple class name only.
            Component osten = ((BorderLayout) f.getContentPane().getLayout()).getLayoutComponent(BorderLayout.EAST);
            Component panel = ((BorderLayout) ((Container) osten).getLayout()).getLayoutComponent(BorderLayout.CENTER);
            assertEquals("LernpfadPanel", panel.getClass().getSimpleName());

            GUIMainMenu leiste = (GUIMainMenu) ((BorderLayout) f.getContentPane().getLayout())
                    .getLayoutComponent(BorderLayout.NORTH);
            AbstractButton knopf = assertInstanceOf(AbstractButton.class, finde(leiste, "lernpfad"));
            // The button is only visible when Prefs.missionsEnabled() is true.
            assertEquals(Prefs.missionsEnabled(), knopf.isVisible());
            assertInstanceOf(AbstractButton.class, finde(leiste, "sprache"));
            // The starting visibility is recorded so the assertions work whether the path was
            // shown or hidden before.
            boolean vorher = Lernpfad.sichtbar();
            knopf.doClick();
            assertEquals(!vorher, Lernpfad.sichtbar());
            assertEquals(!vorher, panel.isVisible());
            knopf.doClick();
            assertEquals(vorher, Lernpfad.sichtbar());
        });
    }

    /**
     * Searches direct children only, not nested containers, and returns null when no name matches,
     * which makes the assertInstanceOf calls fail.
     */
    private static Component finde(Container c, String name) {
        for (Component k : c.getComponents()) {
            if (name.equals(k.getName())) return k;
        }
        return null;
    }
}
