/*
 * Keeps the layers of a desktop panel matched to the size of its main layered pane, reading the
 * panel's private fields by reflection. einrichten fetches the components once and builds one
 * resize routine. That routine runs whenever the main pane is resized and, deferred, whenever a
 * child is added to the dialog layer. The method also swaps the network icon's own click handling
 * for a toggle of the info layer and keeps the app panel filling the desktop card. A field that
 * cannot be read comes back as null, and only the steps that need it are skipped.
 */
package zalnerex.modern;

import zalnerex.gui.anwendungssicht.GUIDesktopPanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.SwingUtilities;

/**
 * Passt die Ebenen des Desktop-Bereichs an die Größe des Hauptpanels an.
 *
 * <p>Mitgeführt werden die Arbeitsebene, die Info-Ebene mit dem Netzwerk-Hinweis, die
 * Dialog-Ebene und das App-Panel in der Desktop-Karte.
 */
public final class DesktopGroesse {
    private DesktopGroesse() {}

    /**
     * Each call registers a fresh set of listeners, so calling it twice on the same panel runs
     * every adjustment twice.
     */
    public static void einrichten(final GUIDesktopPanel panel) {
        final JLayeredPane haupt = feld(panel, "mainPaneWithOverlay");
        final JComponent arbeit = feld(panel, "workingLayer");
        final JComponent info = feld(panel, "infoLayer");
        final JComponent netzInfo = feld(panel, "networkInfo");
        final JComponent dialogEbene = feld(panel, "dialogLayer");
        final JComponent apps = feld(panel, "appPanel");
        final JComponent karte = feld(panel, "desktopCard");
        if (haupt == null || arbeit == null) {
            return;
        }

        final Runnable anpassen = () -> {
            final int breite = haupt.getWidth();
            final int hoehe = haupt.getHeight();
            // Before the first layout the pane can report zero size; returning then keeps the
            // layers from being collapsed to nothing.
            if (breite <= 0 || hoehe <= 0) {
                return;
            }
            arbeit.setBounds(0, 0, breite, hoehe);
            arbeit.revalidate();

            if (info != null) {
                info.setBounds(0, 0, breite, hoehe);
                // Hinweismeldungen unten rechts
                if (netzInfo != null) {
                    // Pins the hint to the bottom right corner: in an 800 by 600 pane a 200 by 100
                    // hint lands at (600, 500), and a hint larger than the pane is clamped to 0.
                    netzInfo.setLocation(Math.max(0, breite - netzInfo.getWidth()),
                            Math.max(0, hoehe - netzInfo.getHeight()));
                }
            }

            if (dialogEbene != null) {
                // Dialoge mittig im Fenster; die Überschrift (Label an y=0)
                // wird über die volle Breite gespannt
                dialogEbene.setBounds(0, 30, breite, hoehe);
                for (Component kind : dialogEbene.getComponents()) {
                    if (kind instanceof JLabel && kind.getY() == 0) {
                        kind.setSize(breite, kind.getHeight());
                    } else {
                        // With width 800 a 300 pixel wide dialog gets x 250; a dialog wider than
                        // the pane gets x 0 instead of a negative position.
                        kind.setLocation(Math.max(0, (breite - kind.getWidth()) / 2), kind.getY());
                    }
                }
            }
            haupt.repaint();
        };

        haupt.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                anpassen.run();
            }
        });
        if (dialogEbene != null) {
            dialogEbene.addContainerListener(new ContainerAdapter() {
                @Override
                public void componentAdded(ContainerEvent event) {
                    // Deferred to the event queue so the repositioning runs after the current add
                    // call and its caller have finished, not in the middle of adding.
                    SwingUtilities.invokeLater(anpassen);
                }
            });
        }

        // Das Netzwerk-Symbol blendet die Info-Ebene per Klick ein und aus
        final JLabel netzSymbol = feld(panel, "networkIcon");
        if (netzSymbol != null && info != null && haupt != null) {
            // Die vorhandenen Maus-Listener des Panels entfernen
            for (MouseListener ml : netzSymbol.getMouseListeners()) {
                // Matches listeners whose class name begins with the panel's class name, which
                // includes the panel's nested and anonymous classes; listeners from other classes
                // stay.
                if (ml.getClass().getName().startsWith(GUIDesktopPanel.class.getName())) {
                    netzSymbol.removeMouseListener(ml);
                }
            }
            netzSymbol.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            netzSymbol.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent event) {
                    // setInfoVisible ist privat, daher per Reflection
                    boolean sichtbar = haupt.getPosition(info) == 0
                            && JLayeredPane.getLayer(info) == JLayeredPane.getLayer(arbeit);
                    // The info layer counts as shown when it is frontmost in its layer and shares
                    // the working layer's layer number; the call passes the opposite state, and if
                    // lookup or invocation fails the press does nothing.
                    try {
                        Method methode = GUIDesktopPanel.class.getDeclaredMethod("setInfoVisible",
                                boolean.class);
                        methode.setAccessible(true);
                        methode.invoke(panel, !sichtbar);
                    } catch (ReflectiveOperationException ignored) {
                    }
                }
            });
        }

        // Das App-Panel füllt immer die ganze Desktop-Karte
        if (karte != null && apps != null) {
            karte.addComponentListener(new ComponentAdapter() {
                @Override
                public void componentResized(ComponentEvent e) {
                    // Runs only on a resize of the card, so the app panel is first sized on the
                    // first resize after setup, not immediately.
                    apps.setBounds(0, 0, karte.getWidth(), karte.getHeight());
                    apps.revalidate();
                    karte.repaint();
                }
            });
        }
    }


    /**
     * Looks only at fields declared by the target's own runtime class, lifts access checks, and
     * returns null when no such field exists or it cannot be read; the result is cast unchecked to
     * whatever type the caller assigns.
     */
    @SuppressWarnings("unchecked")
    private static <T> T feld(Object ziel, String name) {
        try {
            Field feld = ziel.getClass().getDeclaredField(name);
            feld.setAccessible(true);
            return (T) feld.get(ziel);
        } catch (ReflectiveOperationException | ClassCastException e) {
            return null;
        }
    }

    /** Liefert das Hauptpanel des Desktops. */
    static Container haupt(GUIDesktopPanel panel) {
        return feld(panel, "mainPaneWithOverlay");
    }
}
