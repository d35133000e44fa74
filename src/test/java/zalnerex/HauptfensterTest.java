/*
 * Starts the program through Programmstart and then checks the main window on the event thread.
 * The menu must sit at the top and the control panel at the bottom. The canvas must show in design
 * mode inside the same frame, and the sidebar must hold at least one visible tagged entry.
 * Switching to simulation mode hides the sidebar, and switching back shows it again.
 */
package zalnerex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.Arrays;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import zalnerex.gui.ControlPanel;
import zalnerex.gui.GUIContainer;
import zalnerex.gui.GUIMainMenu;
import zalnerex.gui.JMainFrame;

/** Das Programm startet; Hauptfenster, Leinwand und Seitenleiste sind da, die Modi schalten. */
class HauptfensterTest {

    @Test
    void startZeigtLeinwandUndSeitenleiste() throws Exception {
        JMainFrame f = Programmstart.starten();
        // An assertion that fails inside the task comes back out of invokeAndWait as an exception,
        // so the test still fails.
        SwingUtilities.invokeAndWait(() -> {
            assertTrue(f.isShowing());
            BorderLayout layout = (BorderLayout) f.getContentPane().getLayout();
            assertInstanceOf(GUIMainMenu.class, layout.getLayoutComponent(BorderLayout.NORTH));
            assertInstanceOf(ControlPanel.class, layout.getLayoutComponent(BorderLayout.SOUTH));

            GUIContainer gc = GUIContainer.getGUIContainer();
            assertEquals(GUIContainer.ENTWURF, gc.getActiveSite());
            assertTrue(gc.getScrollPane().isShowing());
            assertSame(f, SwingUtilities.getWindowAncestor(gc.getScrollPane()));
            assertTrue(gc.getSidebarScrollpane().isShowing());
            Component[] eintraege = gc.getSidebar().getLeistenpanel().getComponents();
            // The cast to JComponent happens only after isVisible is true, and anyMatch stops at
            // the first entry that carries the client property.
            assertTrue(Arrays.stream(eintraege).anyMatch(c -> c.isVisible()
                    && ((JComponent) c).getClientProperty("zalnerexModern.sidebarItem") != null));

            // Round trip from simulation back to design, so the visibility of the sidebar is
            // checked in both directions.
            gc.setActiveSite(GUIContainer.SIMULATION);
            assertFalse(gc.getSidebarScrollpane().isVisible());
            gc.setActiveSite(GUIContainer.ENTWURF);
            assertTrue(gc.getSidebarScrollpane().isVisible());
        });
    }
}
