/*
 * Movable, resizable documentation area or text label drawn on the documentation layer. Text,
 * colour and selection are held here, and each setter repaints. In documentation mode the inner
 * Maus listener selects the element on press, then either moves it or, when the drag starts on the
 * bottom-right handle, resizes it. A click on the "+" or a double-click opens bearbeiten, and the
 * context menu offers text, colour and delete. Every change made through the mouse, text or colour
 * is reported to GUIContainer through dokuGeaendert.
 */
package zalnerex.gui.netzwerksicht;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import zalnerex.gui.GUIContainer;
import zalnerex.modern.Theme;
import zalnerex.rahmenprogramm.I18n;

/**
 * Sichtbares Dokumentationselement im Dokumentationsmodus: verschieben, an der rechten unteren
 * Ecke in der Groesse aendern, mit Doppelklick beschriften, ueber das Kontextmenue faerben.
 */
public class JDocuElement extends JComponent implements I18n {

    private static final long serialVersionUID = 1L;
    /**
     * Side length in pixels of the square at the bottom-right corner that acts as the resize
     * handle.
     */
    private static final int GRIFF = 12;

    private final int typ;
    private String text;
    private Color farbe;
    private boolean ausgewaehlt;

    public JDocuElement(int typ) {
        this.typ = typ;
        // An area starts as translucent blue (alpha 40 of 255); a text field starts fully
        // transparent.
        farbe = typ == GUIDocuItem.FLAECHE ? new Color(46, 107, 216, 40) : new Color(255, 255, 255, 0);
        setOpaque(false);
        Maus maus = new Maus();
        addMouseListener(maus);
        addMouseMotionListener(maus);
    }

    public int getTyp() {
        return typ;
    }

    /** Der Text; null, solange noch keiner eingegeben wurde. */
    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        repaint();
    }

    public Color getColor() {
        return farbe;
    }

    public void setColor(Color farbe) {
        this.farbe = farbe;
        repaint();
    }

    public void setAusgewaehlt(boolean ausgewaehlt) {
        this.ausgewaehlt = ausgewaehlt;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = Theme.smooth(g.create());
        // One pixel is subtracted so the outline stays inside the component bounds.
        int w = getWidth() - 1;
        int h = getHeight() - 1;
        // Only a fill with alpha above 120 counts as opaque, and only an opaque fill can switch
        // the text to the dark colour.
        boolean deckend = farbe.getAlpha() > 120;
        g2.setColor(farbe);
        g2.fillRoundRect(0, 0, w, h, 10, 10);
        boolean leer = text == null || text.isBlank();
        // The outline is drawn when the element is selected, is an area, or has no text, so an
        // empty transparent text field stays visible.
        if (ausgewaehlt || typ == GUIDocuItem.FLAECHE || leer) {
            g2.setColor(ausgewaehlt ? Theme.PATCH_BLUE : Theme.LINE_STRONG);
            g2.setStroke(ausgewaehlt ? new BasicStroke(2f)
                    : new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 1f, new float[] { 5f, 4f }, 0f));
            g2.drawRoundRect(0, 0, w, h, 10, 10);
        }
        if (leer && typ == GUIDocuItem.FLAECHE) {
            // Das "+" oben links: ein Klick darauf schreibt das Etikett der Flaeche.
            g2.setColor(Theme.LINE_STRONG);
            g2.setFont(Theme.font(Font.BOLD, 16f));
            g2.drawString("+", 8, 6 + g2.getFontMetrics().getAscent());
        }
        if (!leer) {
            // Weighted brightness in per mille: white gives 255, which is above 150, so it gets
            // dark text, while pure blue gives 29 and gets Theme.INK.
            boolean hell = deckend && (farbe.getRed() * 299 + farbe.getGreen() * 587 + farbe.getBlue() * 114) / 1000 > 150;
            g2.setColor(hell ? new Color(0x1C2B3A) : Theme.INK);
            g2.setFont(Theme.font(typ == GUIDocuItem.FLAECHE ? Font.BOLD : Font.PLAIN, 13f));
            FontMetrics fm = g2.getFontMetrics();
            // Clipping keeps long lines inside the element.
            g2.clip(new Rectangle(0, 0, w, h));
            int y = 6 + fm.getAscent();
            // Painting breaks lines only at "\n"; the word wrap in the edit dialog does not apply
            // here.
            for (String zeile : text.split("\n")) {
                g2.drawString(zeile, 8, y);
                y += fm.getHeight();
            }
        }
        if (ausgewaehlt) {
            g2.setColor(Theme.PATCH_BLUE);
            // The handle is filled as an 8 by 8 square flush with the bottom-right corner.
            g2.fillRect(w - GRIFF + 4, h - GRIFF + 4, GRIFF - 4, GRIFF - 4);
        }
        g2.dispose();
    }

    /** Fragt den Text in einem Dialog ab. */
    public void bearbeiten() {
        JTextArea feld = new JTextArea(text == null ? "" : text, 6, 32);
        feld.setLineWrap(true);
        feld.setWrapStyleWord(true);
        JOptionPane frage = new JOptionPane(new JScrollPane(feld), JOptionPane.PLAIN_MESSAGE,
                JOptionPane.OK_CANCEL_OPTION);
        JDialog dialog = frage.createDialog(this, messages.getString("jdocuelement_msg4"));
        // Focus is requested whenever the dialog gains focus, so typing goes straight into the
        // text area.
        dialog.addWindowFocusListener(new WindowAdapter() {
            @Override
            public void windowGainedFocus(WindowEvent e) {
                feld.requestFocusInWindow();
            }
        });
        dialog.setVisible(true);
        dialog.dispose();
        // Closing the window leaves a value that is not OK_OPTION, and equals on the Integer
        // covers that case as well as Cancel.
        if (Integer.valueOf(JOptionPane.OK_OPTION).equals(frage.getValue())) {
            setText(feld.getText());
            GUIContainer.getGUIContainer().dokuGeaendert();
        }
    }

    private void farbeWaehlen() {
        Color neu = JColorChooser.showDialog(this, messages.getString("jdocuelement_msg5"), farbe);
        // A null result means the chooser was cancelled, so nothing changes.
        if (neu != null) {
            setColor(neu);
            GUIContainer.getGUIContainer().dokuGeaendert();
        }
    }

    private void menue(MouseEvent e) {
        JPopupMenu menue = new JPopupMenu();
        JMenuItem text = new JMenuItem(messages.getString("jdocuelement_msg1"));
        text.addActionListener(a -> bearbeiten());
        JMenuItem farbe = new JMenuItem(messages.getString("jdocuelement_msg2"));
        farbe.addActionListener(a -> farbeWaehlen());
        JMenuItem loeschen = new JMenuItem(messages.getString("jdocuelement_msg3"));
        loeschen.addActionListener(a -> GUIContainer.getGUIContainer().entfernen(this));
        menue.add(text);
        menue.add(farbe);
        menue.addSeparator();
        menue.add(loeschen);
        menue.show(this, e.getX(), e.getY());
    }

    /** Verschieben und Groesse aendern, nur im Dokumentationsmodus. */
    private final class Maus extends MouseAdapter {
        private Point start;
        private Rectangle vorher;
        private boolean groesse;
        private boolean bewegt;

        private boolean aktiv() {
            return GUIContainer.getGUIContainer().getActiveSite() == GUIContainer.DOKUMENTATION;
        }

        private boolean imGriff(MouseEvent e) {
            return e.getX() >= getWidth() - GRIFF && e.getY() >= getHeight() - GRIFF;
        }

        @Override
        public void mousePressed(MouseEvent e) {
            // Outside documentation mode every mouse action of the element is ignored.
            if (!aktiv()) return;
            // The element is selected before the popup check, so the menu always applies to a
            // selected element.
            GUIContainer.getGUIContainer().dokuAuswaehlen(JDocuElement.this);
            if (e.isPopupTrigger()) {
                menue(e);
                return;
            }
            // The start point is kept in parent coordinates, because the element itself moves
            // during the drag and its own coordinates would shift.
            start = SwingUtilities.convertPoint(JDocuElement.this, e.getPoint(), getParent());
            vorher = getBounds();
            groesse = imGriff(e);
            bewegt = false;
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            if (start == null || !aktiv()) return;
            Point p = SwingUtilities.convertPoint(JDocuElement.this, e.getPoint(), getParent());
            int dx = p.x - start.x;
            int dy = p.y - start.y;
            if (groesse) {
                // Resizing never goes below 40 by 24 pixels, and moving never goes left of or
                // above 0.
                setSize(Math.max(40, vorher.width + dx), Math.max(24, vorher.height + dy));
            } else {
                setLocation(Math.max(0, vorher.x + dx), Math.max(0, vorher.y + dy));
            }
            bewegt = true;
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            if (!aktiv()) return;
            // The popup trigger is checked on both press and release, because platforms differ in
            // which event carries it.
            if (e.isPopupTrigger()) {
                menue(e);
            } else if (bewegt) {
                GUIContainer.getGUIContainer().dokuGeaendert();
            }
            // Clearing start ends the drag, so later drag events are ignored until the next press.
            start = null;
        }

        @Override
        public void mouseClicked(MouseEvent e) {
            // An empty area opens the editor with a single click inside the 26 by 26 pixel zone of
            // the "+"; everywhere else editing needs a double-click.
            boolean plus = typ == GUIDocuItem.FLAECHE && (text == null || text.isBlank()) && e.getX() < 26 && e.getY() < 26;
            if (aktiv() && e.getClickCount() == (plus ? 1 : 2) && SwingUtilities.isLeftMouseButton(e)) {
                bearbeiten();
            }
        }

        @Override
        public void mouseMoved(MouseEvent e) {
            // A null cursor falls back to the parent's cursor outside documentation mode.
            setCursor(!aktiv() ? null : Cursor.getPredefinedCursor(imGriff(e) ? Cursor.SE_RESIZE_CURSOR
                    : Cursor.MOVE_CURSOR));
        }
    }
}
