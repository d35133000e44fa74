/*
 * Holds the global choice between the four TCP/IP layers and the seven OSI layers, translates
 * protocol table values between the two, and supplies the pill switch that flips the choice. The
 * flag starts from the preferences and is changed through setOsi. fire then runs the weakly held
 * runnables and repaints every window. Table labels are built on demand from the current flag, so
 * callers only need to redraw after a change.
 */
package zalnerex.modern;

import zalnerex.rahmenprogramm.nachrichten.Lauscher;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public final class LayerModel {

  private LayerModel() {}

  // OSI-Schicht je TCP/IP-Index 0..3 (Netzzugang, Internet, Transport, Anwendung)
  private static final int[] OSI_OF_TCPIP = {2, 3, 4, 7};

  /**
   * Read once at class load; after that it changes only through setOsi.
   */
  private static boolean osi = Prefs.osiByDefault();

  /**
   * Guarded by the class lock in both addListener and fire.
   */
  private static final List<WeakReference<Runnable>> listeners = new ArrayList<>();

  public static boolean isOsi() {
    return osi;
  }

  public static void setOsi(boolean value) {
    // Equal values return early, so a click on the already active segment fires nothing.
    if (osi == value) {
      return;
    }
    osi = value;
    fire();
  }

  /** Lauscher werden schwach gehalten, damit langlebige Komponenten keine Altlasten halten. */
  public static synchronized void addListener(Runnable listener) {
    listeners.add(new WeakReference<>(listener));
  }

  private static void fire() {
    // Live listeners are copied under the lock and run after it is released, so a listener that
    // calls addListener does not change the list during iteration.
    List<Runnable> live = new ArrayList<>();
    synchronized (LayerModel.class) {
      Iterator<WeakReference<Runnable>> it = listeners.iterator();
      while (it.hasNext()) {
        Runnable r = it.next().get();
        if (r == null) {
          // Cleared references are dropped here, the only place entries leave the list.
          it.remove();
        } else {
          live.add(r);
        }
      }
    }
    for (Runnable r : live) {
      r.run();
    }
    // Nicht jede Komponente lauscht; daher alle Fenster neu zeichnen.
    for (java.awt.Window w : java.awt.Window.getWindows()) {
      w.repaint();
    }
  }

  /** TCP/IP-Index eines Tabellenwerts (Index in Lauscher.PROTOKOLL_SCHICHTEN) oder -1. */
  public static int tcpipIndex(Object protocolValue) {
    if (protocolValue == null) {
      return -1;
    }
    for (int i = 0; i < Lauscher.PROTOKOLL_SCHICHTEN.length; i++) {
      // Matches by toString, so any object whose text equals a layer name counts; the array
      // position is the TCP/IP index.
      if (Lauscher.PROTOKOLL_SCHICHTEN[i].equals(protocolValue.toString())) {
        return i;
      }
    }
    return -1;
  }

  public static int osiOf(int tcpipIndex) {
    // Example: index 2 (transport) maps to OSI 4. Anything outside 0..3, including the -1 from
    // tcpipIndex, gives -1.
    return tcpipIndex >= 0 && tcpipIndex < OSI_OF_TCPIP.length ? OSI_OF_TCPIP[tcpipIndex] : -1;
  }

  public static int tcpipOfOsi(int osiLevel) {
    // Reverse of OSI_OF_TCPIP that folds merged levels together: 1 and 2 give 0, 3 gives 1, 4
    // gives 2, and 5 and above give 3.
    if (osiLevel <= 2) {
      return 0;
    }
    if (osiLevel == 3) {
      return 1;
    }
    if (osiLevel == 4) {
      return 2;
    }
    return 3;
  }

  public static String osiName(int level) {
    return Texts.get("osi." + level);
  }

  public static String tcpipName(int tcpipIndex) {
    // The index must lie within PROTOKOLL_SCHICHTEN, because no range check is made here.
    return Lauscher.PROTOKOLL_SCHICHTEN[tcpipIndex];
  }

  /** Bezeichnung eines Tabellenwerts im aktiven Modell. */
  public static String tableLabel(Object protocolValue) {
    if (!osi || protocolValue == null) {
      return protocolValue == null ? "" : protocolValue.toString();
    }
    int osiLevel = osiOf(tcpipIndex(protocolValue));
    // Example: in OSI mode, a value equal to the third layer name becomes "4", two spaces and the
    // OSI-4 text, while unknown values keep their own text.
    return osiLevel < 0 ? protocolValue.toString() : osiLevel + "  " + osiName(osiLevel);
  }

  /** Pillen-Schalter zwischen TCP/IP- und OSI-Modell. */
  public static JComponent createSwitch() {
    return new Switch();
  }

  private static final class Switch extends JComponent {
    private static final long serialVersionUID = 1L;

    /**
     * Kept in a field because the model holds listeners only weakly; this reference keeps the
     * repaint listener alive for as long as the switch exists.
     */
    private final Runnable onChange = this::repaint;
    /**
     * Segment under the mouse (0 or 1), or -1 once the mouse has left.
     */
    private int hover = -1;

    Switch() {
      setFont(Theme.font(Font.BOLD, 12.5f));
      setToolTipText(Texts.get("model.tooltip"));
      setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
      setOpaque(false);
      LayerModel.addListener(onChange);
      MouseAdapter mouse =
          new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
              if (SwingUtilities.isLeftMouseButton(e)) {
                // Segment 1 selects OSI and segment 0 selects TCP/IP; the change then repaints the
                // switch through onChange.
                setOsi(segmentAt(e.getX()) == 1);
              }
            }

            @Override
            public void mouseMoved(MouseEvent e) {
              int h = segmentAt(e.getX());
              if (h != hover) {
                hover = h;
                repaint();
              }
            }

            @Override
            public void mouseExited(MouseEvent e) {
              hover = -1;
              repaint();
            }
          };
      addMouseListener(mouse);
      addMouseMotionListener(mouse);
    }

    private String[] labels() {
      return new String[] {Texts.get("model.tcpip"), Texts.get("model.osi")};
    }

    private int[] widths() {
      FontMetrics fm = getFontMetrics(getFont());
      String[] labels = labels();
      // Both segments get the wider label width plus 28 px of padding, so they are always the same
      // size.
      int w = Math.max(fm.stringWidth(labels[0]), fm.stringWidth(labels[1])) + 28;
      return new int[] {w, w};
    }

    private int segmentAt(int x) {
      int[] widths = widths();
      int total = widths[0] + widths[1] + 6;
      // The track is right-aligned with a 6 px margin, matching the geometry in paintComponent.
      // Example: w=68 gives a total of 142, so at a component width of 154 the track starts at 6.
      // A click at x=70 has offset 64, which is below 71, and hits segment 0.
      int left = getWidth() - total - 6;
      return x - left < 3 + widths[0] ? 0 : 1;
    }

    @Override
    public Dimension getPreferredSize() {
      int[] widths = widths();
      // The track plus a 6 px margin on each side; a height of 34 leaves 3 px above and below the
      // 28 px track.
      return new Dimension(widths[0] + widths[1] + 6 + 12, 34);
    }

    @Override
    public Dimension getMinimumSize() {
      // Minimum and maximum equal the preferred size, so layouts neither stretch nor squash the
      // switch.
      return getPreferredSize();
    }

    @Override
    public Dimension getMaximumSize() {
      return getPreferredSize();
    }

    @Override
    protected void paintComponent(Graphics g) {
      Graphics2D g2 = Theme.smooth(g.create());
      try {
        int[] widths = widths();
        int track = widths[0] + widths[1] + 6;
        int height = 28;
        int x = getWidth() - track - 6;
        int y = (getHeight() - height) / 2;

        g2.setColor(Theme.LINE_SOFT);
        g2.fill(
            new RoundRectangle2D.Double(
                x, y, track, height, height, height));

        // The selection is read from the model at paint time rather than stored in the switch.
        int sel = osi ? 1 : 0;
        FontMetrics fm = g2.getFontMetrics(getFont());
        String[] labels = labels();
        int cursorX = x + 3;
        for (int i = 0; i < 2; i++) {
          if (i == sel) {
            // weicher Schatten unter dem aktiven Mittelplättchen
            g2.setColor(new Color(0, 0, 0, 22));
            g2.fill(
                new RoundRectangle2D.Double(
                    cursorX, y + 4, widths[i], height - 6, height - 6, height - 6));
            // The surface plate sits 1 px above its shadow, so only the shadow's lower edge shows.
            g2.setColor(Theme.SURFACE);
            g2.fill(
                new RoundRectangle2D.Double(
                    cursorX, y + 3, widths[i], height - 6, height - 6, height - 6));
          } else if (i == hover) {
            // The hover highlight applies only to the unselected segment.
            g2.setColor(Theme.alpha(Color.WHITE, 0.55));
            g2.fill(
                new RoundRectangle2D.Double(
                    cursorX, y + 3, widths[i], height - 6, height - 6, height - 6));
          }
          g2.setFont(getFont());
          g2.setColor(i == sel ? Theme.INK : Theme.INK_2);
          // Centres the label horizontally in its segment and vertically on the track's mid-line,
          // using ascent minus descent.
          float tx = cursorX + (widths[i] - fm.stringWidth(labels[i])) / 2.0f;
          float ty = y + (height + fm.getAscent() - fm.getDescent()) / 2.0f;
          g2.drawString(labels[i], tx, ty);
          cursorX += widths[i];
        }
      } finally {
        // Disposes the copy made by g.create(), leaving the caller's Graphics untouched.
        g2.dispose();
      }
    }
  }
}
