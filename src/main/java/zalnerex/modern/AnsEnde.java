package zalnerex.modern;

import java.awt.Component;
import java.awt.Container;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.HierarchyEvent;

import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Hilfsfunktionen, um Textausgaben und Bildlaufbereiche an ihr Ende zu
 * scrollen. Alle Änderungen werden über {@link SwingUtilities#invokeLater
 * invokeLater} vertagt, damit sie erst nach dem Layout-Lauf stattfinden.
 */
public final class AnsEnde {

    /**
     * Client property marking containers that already carry the listener, so beobachte adds at
     * most one per container.
     */
    private static final String KEY = "zalnerex.modern.ansEnde";

    private AnsEnde() {
    }

    /**
     * Registriert einmalig einen Listener, der beim Sichtbarwerden des
     * Containers den größten Text ans Ende scrollt.
     */
    public static void beobachte(Container c) {
        // Only a JComponent can hold the marker, so any other container gets no listener at all.
        if (!(c instanceof JComponent) || ((JComponent) c).getClientProperty(KEY) != null) {
            return;
        }
        ((JComponent) c).putClientProperty(KEY, Boolean.TRUE);
        c.addHierarchyListener(ev -> {
            // Reacts only when the container turns visible, not when it is hidden or reparented.
            if ((ev.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && c.isShowing()) {
                textAnsEnde(c);
            }
        });
    }

    /**
     * Setzt im größten Text des Containers den Caret ans Ende und scrollt die
     * zugehörige vertikale Bildlaufleiste ganz nach unten.
     */
    public static void textAnsEnde(Container c) {
        JTextComponent text = groessterText(c);
        if (text == null) {
            return;
        }
        Runnable reveal = () -> {
            try {
                // Document length puts the caret after the last character; a failure here is
                // swallowed so the scrollbar is still moved.
                text.setCaretPosition(text.getDocument().getLength());
            } catch (RuntimeException ex) {
            }
            JScrollPane scroll = (JScrollPane) SwingUtilities.getAncestorOfClass(JScrollPane.class, text);
            if (scroll != null) {
                JScrollBar bar = scroll.getVerticalScrollBar();
                // The maximum lies one visible extent past the largest reachable value; the
                // scrollbar model clamps it to the very bottom.
                bar.setValue(bar.getMaximum());
            }
        };
        // doppelt vertagt, damit zuvor angestoßene Layout-Läufe abgeschlossen sind
        SwingUtilities.invokeLater(() -> SwingUtilities.invokeLater(reveal));
    }
    
    /**
     * Scrollt die vertikale Bildlaufleiste des Bereichs ganz nach unten.
     */
    public static void scrollAnsEnde(JScrollPane scroll) {
        if (scroll == null) {
            return;
        }
        SwingUtilities.invokeLater(() -> SwingUtilities.invokeLater(() -> {
            JScrollBar bar = scroll.getVerticalScrollBar();
            bar.setValue(bar.getMaximum());
        }));
    }

    /** Sucht rekursiv den Text mit dem flächengrößten umgebenden Bildlaufbereich. */
    private static JTextComponent groessterText(Container c) {
        JTextComponent best = null;
        // Starts below zero so a text with a zero-sized scroll pane still beats having none.
        long bestArea = -1;
        for (Component child : c.getComponents()) {
            JTextComponent text = null;
            // nur Texte, die in einem Bildlaufbereich liegen
            if (child instanceof JTextComponent
                    && SwingUtilities.getAncestorOfClass(JScrollPane.class, child) != null) {
                text = (JTextComponent) child;
            } else if (child instanceof Container) {
                text = groessterText((Container) child);
            }
            if (text == null) {
                continue;
            }
            JScrollPane scroll = (JScrollPane) SwingUtilities.getAncestorOfClass(JScrollPane.class, text);
            // Long arithmetic keeps width times height from overflowing int.
            long area = scroll == null ? 0 : (long) scroll.getWidth() * scroll.getHeight();
            // Strictly greater, so on equal area the first text in component order is kept.
            if (area > bestArea) {
                bestArea = area;
                best = text;
            }
        }
        return best;
    }

    /**
     * Liefert {@code true}, wenn der Mauszeiger außerhalb des Inhaltsbereichs
     * des Fensters steht (oder seine Lage unbekannt ist); bei Fehlern
     * {@code false}.
     */
    public static boolean vonAussen(Window win) {
        try {
            PointerInfo info = MouseInfo.getPointerInfo();
            if (info == null) {
                // An unknown pointer position, for example with no mouse present, counts as
                // outside.
                return true;
            }
            Point p = info.getLocation();
            if (!win.getBounds().contains(p)) {
                return true;
            }
            // Compares against the content pane, so a pointer over the title bar or border also
            // counts as outside.
            Container frame = (win instanceof RootPaneContainer)
                    ? ((RootPaneContainer) win).getContentPane() : win;
            Point o = frame.getLocationOnScreen();
            return !new Rectangle(o.x, o.y, frame.getWidth(), frame.getHeight()).contains(p);
        } catch (RuntimeException ex) {
            // Errors such as asking a window that is not showing for its screen location give
            // false.
            return false;
        }
    }
}
