/*
 * Transparent panel without a layout manager on which the node tiles are placed by position. Its
 * paintComponent draws every connection returned by GUIContainer as a line between the ends given
 * by kabelEnden, solid for cables and dashed for wireless links, then hands each line to
 * Paketfluege. A dashed rubber-band line set through setGummiband is drawn last. In documentation
 * mode contains reports false, so mouse events reach the components beneath.
 */
package zalnerex.gui.netzwerksicht;

import java.awt.BasicStroke;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;

import javax.swing.JPanel;

import zalnerex.gui.GUIContainer;
import zalnerex.hardware.Verbindung;
import zalnerex.modern.Theme;

/** Ebene der Knotenkacheln; zeichnet darunter die Kabel (WLAN gestrichelt). */
public class GUINetworkPanel extends JPanel {

    private static final long serialVersionUID = 1L;
    private static final Stroke KABEL = new BasicStroke(2.2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
    private static final Stroke FUNK = new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1f,
            new float[] { 6f, 6f }, 0f);

    private Point gummiVon;
    private Point gummiBis;

    public GUINetworkPanel() {
        // A null layout means the child tiles keep the positions set on them.
        super(null);
        setOpaque(false);
    }

    /** Linie des Kabelwerkzeugs vom ersten Knoten zum Mauszeiger; null blendet sie aus. */
    public void setGummiband(Point von, Point bis) {
        gummiVon = von;
        gummiBis = bis;
        repaint();
    }

    /** Im Dokumentationsmodus geht die Maus durch das Netz zur Dokumentation darunter. */
    @Override
    public boolean contains(int x, int y) {
        // Returning false makes Swing's hit testing pass over this panel and its tiles.
        return GUIContainer.getGUIContainer().getActiveSite() != GUIContainer.DOKUMENTATION && super.contains(x, y);
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // The graphics object is a copy, so the stroke and colour changes stay local; it is
        // disposed at the end.
        Graphics2D g2 = Theme.smooth(g.create());
        GUIContainer gc = GUIContainer.getGUIContainer();
        for (Verbindung v : gc.getVerbindungen()) {
            Point[] enden = gc.kabelEnden(v);
            // A connection without drawable ends is skipped.
            if (enden == null) continue;
            boolean funk = GUIContainer.istFunk(v);
            g2.setColor(funk ? Theme.CABLE_WIRELESS : Theme.CABLE);
            g2.setStroke(funk ? FUNK : KABEL);
            g2.drawLine(enden[0].x, enden[0].y, enden[1].x, enden[1].y);
            Paketfluege.zeichnen(this, g2, v, enden[0], enden[1]);
        }
        // The rubber band is drawn only when both points are set, so passing null for either hides
        // it.
        if (gummiVon != null && gummiBis != null) {
            g2.setColor(Theme.PATCH_BLUE);
            g2.setStroke(FUNK);
            g2.drawLine(gummiVon.x, gummiVon.y, gummiBis.x, gummiBis.y);
        }
        g2.dispose();
    }
}
