/*
 * Adapts the network canvas of GUIContainer. It enlarges the container and its layers through
 * reflection on private fields. It also colours the canvas background, the scroll panes and the
 * ControlPanels on the main window's south and east edges for design or simulation mode.
 * einrichten wires this up once: it enlarges the canvas, installs listeners that recolour the
 * edges and whiten new empty documentation elements, and applies colours now and on every
 * dark-mode change. aktuell carries the last chosen colour from farben to the edge painting.
 */
package zalnerex.modern;

import zalnerex.gui.ControlPanel;
import zalnerex.gui.GUIContainer;
import zalnerex.gui.JMainFrame;
import zalnerex.gui.netzwerksicht.JDocuElement;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.lang.reflect.Field;

import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

public final class Leinwand {

  // Hintergrund der Leinwand im Entwurfs- und im Simulationsmodus.
  static final Color ENTWURF = Theme.CANVAS;
  static final Color SIMULATION = Theme.farbe(0xeef5f1, 0x0d1a17);

  /**
   * Set by farben before raender runs, and reused whenever components are added to the content
   * pane.
   */
  private static Color aktuell = ENTWURF;

  private Leinwand() {}

  /** Richtet Leinwand, Raender und Farben ein; erst nach dem Aufbau der Oberflaeche aufrufen. */
  public static void einrichten() {
    try {
      // Each step catches its own failures, so the later steps still run.
      vergroessern();
    } catch (Exception | LinkageError ignoriert) {
      // scheitert das Vergroessern, bleibt die Leinwand klein.
    }
    try {
      JMainFrame.getJMainFrame().getContentPane().addContainerListener(new ContainerAdapter() {
        @Override
        public void componentAdded(ContainerEvent e) {
          // Edge panels added or replaced later would otherwise keep the default background.
          raender();
        }
      });
    } catch (RuntimeException ignoriert) {
      // ohne Live-Hauptfenster nur der Modus-Listener unten
    }
    // Neue Dokumentationselemente ohne Text starten weiß.
    try {
      // docuDragPanel is private, hence the reflection; the listener sees each child as it is
      // added.
      Field f = GUIContainer.class.getDeclaredField("docuDragPanel");
      f.setAccessible(true);
      ((java.awt.Container) f.get(GUIContainer.getGUIContainer()))
          .addContainerListener(new ContainerAdapter() {
            @Override
            public void componentAdded(ContainerEvent e) {
              if (e.getChild() instanceof JDocuElement) {
                JDocuElement element = (JDocuElement) e.getChild();
                // Only elements without text are whitened, so elements that already have text keep
                // their colour.
                if (element.getText() == null) {
                  element.setColor(Color.WHITE);
                }
              }
            }
          });
    } catch (Exception | LinkageError ignoriert) {
      // ohne Listener bleiben Neuanlagen beim alten Standard
    }
    farben(GUIContainer.getGUIContainer().getActiveSite());
    // The listener reads the active site when it runs, so the colour follows the mode current at
    // that moment.
    DunkelModus.addListener(() -> farben(GUIContainer.getGUIContainer().getActiveSite()));
  }

  /** Faerbt die ControlPanels im South- und East-Rand des Hauptfensters in der aktuellen Farbe. */
  private static void raender() {
    try {
      java.awt.Container pane = JMainFrame.getJMainFrame().getContentPane();
      // getLayoutComponent exists only on BorderLayout, so other layouts are left alone.
      if (!(pane.getLayout() instanceof BorderLayout)) {
        return;
      }
      BorderLayout layout = (BorderLayout) pane.getLayout();
      faerben(layout.getLayoutComponent(BorderLayout.SOUTH));
      faerben(layout.getLayoutComponent(BorderLayout.EAST));
    } catch (RuntimeException ignoriert) {
    }
  }

  private static void faerben(Component c) {
    if (c instanceof ControlPanel) {
      c.setBackground(aktuell);
      c.repaint();
    } else if (c instanceof java.awt.Container && !(c instanceof JScrollPane)) {
      for (Component cc : ((java.awt.Container) c).getComponents()) {
        if (cc instanceof ControlPanel) {
          faerben(cc);
        }
      }
    }
  }

  /**
   * Vergroessert die Leinwand auf 200 px ueber die groesste Bildschirmgroesse und zieht die
   * Ebenen des GUIContainers mit.
   */
  private static void vergroessern() throws Exception {
    GUIContainer gc = GUIContainer.getGUIContainer();

    int sichtW = 0;
    int sichtH = 0;
    for (GraphicsDevice monitor :
        GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()) {
      Rectangle bounds = monitor.getDefaultConfiguration().getBounds();
      sichtW = Math.max(sichtW, bounds.width);
      sichtH = Math.max(sichtH, bounds.height);
    }
    // The canvas only grows, never shrinks. Example: screens of 1920x1080 and 2560x1440 give
    // 2760x1640, unless the container is already larger.
    int breite = Math.max(gc.getWidth(), sichtW + 200);
    int hoehe = Math.max(gc.getHeight(), sichtH + 200);

    // Nothing is written when the size is already large enough.
    if (breite == gc.getWidth() && hoehe == gc.getHeight()) {
      return;
    }
    // Writes the private width and height fields directly instead of calling setSize.
    feld("width").setInt(gc, breite);
    feld("height").setInt(gc, hoehe);

    Dimension dim = new Dimension(breite, hoehe);
    // The layered pane and the content layers also get minimum and preferred sizes, so layout code
    // sees the new size.
    for (String name : new String[] {"layeredPane", "designListenerPanel", "networkPanel", "docuPanel"}) {
      JComponent komp = (JComponent) feld(name).get(gc);
      komp.setSize(dim);
      komp.setMinimumSize(dim);
      komp.setPreferredSize(dim);
    }
    // Background and drag layers are placed at the origin at full size; networkPanel and docuPanel
    // receive both treatments.
    for (String name :
        new String[] {
          "designBackgroundPanel", "simulationBackgroundPanel", "docuDragPanel", "networkPanel", "docuPanel"
        }) {
      ((Component) feld(name).get(gc)).setBounds(0, 0, breite, hoehe);
    }
    ((JComponent) feld("layeredPane").get(gc)).revalidate();
  }

  private static Field feld(String name) throws NoSuchFieldException {
    Field f = GUIContainer.class.getDeclaredField(name);
    // A missing field throws NoSuchFieldException, which einrichten swallows.
    f.setAccessible(true);
    return f;
  }

  /** Hintergrund und Rollbalken passend zum Modus, inklusive der Scrollbalken-Fläche. */
  public static void farben(int mode) {
    try {
      // Modus 2 ist die Simulation
      Color farbe = (mode == GUIContainer.SIMULATION) ? SIMULATION : ENTWURF;
      // Assigned before raender, so the edge panels pick up the new colour.
      aktuell = farbe;
      raender();
      GUIContainer gc = GUIContainer.getGUIContainer();
      for (Object x : new Object[] {gc.getScrollPane(), gc.getSimpanel()}) {
        if (x instanceof JScrollPane) {
          JScrollPane sp = (JScrollPane) x;
          sp.setBackground(farbe);
          sp.getViewport().setBackground(farbe);
          for (JScrollBar bar :
              new JScrollBar[] {sp.getVerticalScrollBar(), sp.getHorizontalScrollBar()}) {
            bar.setBackground(farbe);
            // A FlatLaf style string such as "track: #ff0010" sets the scrollbar track colour.
            bar.putClientProperty("FlatLaf.style", "track: " + hex(farbe));
          }
          // A fresh corner panel replaces the previous one on each call, so the lower-right gap
          // matches the current colour.
          javax.swing.JPanel ecke = new javax.swing.JPanel();
          ecke.setBackground(farbe);
          sp.setCorner(ScrollPaneConstants.LOWER_RIGHT_CORNER, ecke);
          sp.repaint();
        }
      }
    } catch (RuntimeException ignoriert) {
      // Leiste optional
    }
  }

  private static String hex(Color c) {
    // Alpha is dropped; for example, Color(255, 0, 16) gives #ff0010.
    return String.format("#%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue());
  }
}
