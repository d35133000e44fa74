/*
 * A label that shows its icon above the text and paints its own backdrop. Mouse enter and exit set
 * a hover flag, and setAusgewaehlt sets a selection flag; both trigger a repaint. Selection wins
 * over hover in the painted colour. A coloured plate drawn behind the icon marks the device type.
 * getMitte gives the icon centre in parent coordinates as an anchor point.
 */
package zalnerex.gui.netzwerksicht;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;

import zalnerex.modern.Theme;

/** Kachel mit Symbol und Namen: Eintrag der Seitenleiste oder Knoten auf der Leinwand. */
public class JSidebarButton extends JLabel {

    private static final long serialVersionUID = 1L;

    private final Color platte;
    private boolean ausgewaehlt;
    private boolean ueberfahren;

    /** Die Platte hinter dem Symbol zeigt den Geraetetyp in seiner Farbe. */
    public JSidebarButton(String text, Icon icon, Color platte) {
        super(text, icon, CENTER);
        this.platte = platte;
        setVerticalTextPosition(BOTTOM);
        setHorizontalTextPosition(CENTER);
        setIconTextGap(4);
        setBorder(BorderFactory.createEmptyBorder(6, 8, 6, 8));
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                ueberfahren = true;
                repaint();
            }

            @Override
            public void mouseExited(MouseEvent e) {
                ueberfahren = false;
                repaint();
            }
        });
    }

    public void setAusgewaehlt(boolean ausgewaehlt) {
        this.ausgewaehlt = ausgewaehlt;
        repaint();
    }

    /** Mitte des Symbols im Koordinatensystem des Elternelements (Kabelenden). */
    public Point getMitte() {
        Insets r = getInsets();
        int h = getIcon() == null ? 0 : getIcon().getIconHeight();
        // getX/getY place the point in the parent's coordinates. Example: at (100, 50), width 80,
        // top inset 6 and a 32-pixel icon, the result is (140, 72).
        return new Point(getX() + getWidth() / 2, getY() + r.top + h / 2);
    }

    @Override
    protected void paintComponent(Graphics g) {
        // Drawing goes to a copy of the Graphics, disposed at the end, so the smoothing setup does
        // not carry into super.paintComponent.
        Graphics2D g2 = Theme.smooth(g.create());
        if (ausgewaehlt || ueberfahren) {
            g2.setColor(ausgewaehlt ? Theme.AUSWAHL : Theme.CONTROL_HOVER);
            // Width and height minus one keep the rounded outline inside the component bounds.
            g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 12, 12);
            if (ausgewaehlt) {
                g2.setColor(Theme.PATCH_BLUE);
                g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 12, 12);
            }
        }
        Icon icon = getIcon();
        // The plate sits exactly under the icon: centred horizontally, starting at the top inset
        // as getMitte assumes. It is filled with Theme.mix of SURFACE and platte at 0.16 and
        // outlined in platte.
        if (icon != null && platte != null) {
            int x = (getWidth() - icon.getIconWidth()) / 2;
            int y = getInsets().top;
            g2.setColor(Theme.mix(Theme.SURFACE, platte, 0.16));
            g2.fillRoundRect(x, y, icon.getIconWidth(), icon.getIconHeight(), 14, 14);
            g2.setColor(platte);
            g2.drawRoundRect(x, y, icon.getIconWidth() - 1, icon.getIconHeight() - 1, 14, 14);
        }
        g2.dispose();
        // The superclass paints icon and text last, so they lie on top of the backdrop and plate.
        super.paintComponent(g);
    }
}
