/*
 * Draws the line-number gutter for a CodeFlaeche and keeps it in step with that editor. The
 * constructor wires up the listeners: a mouse press moves the caret, caret moves trigger a repaint
 * so the current line is highlighted, and document edits call pruefeBreite. pruefeBreite stores
 * the digit count that getPreferredSize uses for the width. If the editor's document is replaced,
 * the edit listener moves to the new document. paintComponent draws only the lines inside the
 * clip, each number centred vertically on its line.
 */
package zalnerex.modern.editor;

import zalnerex.modern.Theme;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;

/**
 * Leiste mit senkrecht zentrierten Zeilennummern zu einer {@link CodeFlaeche}.
 * Die Leiste wächst mit der Stellenzahl der Zeilen, hebt die Nummer der
 * Cursor-Zeile hervor und lässt sich anklicken, um den Cursor in die Zeile zu
 * setzen.
 */
public class Zeilennummern extends JComponent {

	private static final long serialVersionUID = 1L;

	private static final Color GRUND = Theme.farbe(0xFFFFFF, 0x141C25);
	private static final Color ZAHL = Theme.farbe(0x8C959F, 0x5E6B78);
	private static final Color AKTUELL = Theme.farbe(0x1F2328, 0xC6CDD5);

	private final CodeFlaeche code;

	/** Letzte Stellenzahl, für die das Layout gerechnet wurde. */
	private int stellen = 0;

	public Zeilennummern(CodeFlaeche code) {
		this.code = code;
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				// x is 0 so only the click height picks the line; a negative result means no
				// position was found, and the caret stays put.
				int pos = code.viewToModel2D(new Point(0, e.getY()));
				if (pos >= 0) {
					code.setCaretPosition(pos);
				}
				code.requestFocusInWindow();
			}
		});
		setFont(EditorSchrift.zeilen());
		setOpaque(true);
		setBackground(GRUND);

		// Cursor-Zeile hervorheben
		code.addCaretListener(e -> repaint());

		DocumentListener wechsel = new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				pruefeBreite();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				pruefeBreite();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				// Stiländerungen ändern die Zeilenzahl nicht
			}
		};
		code.getDocument().addDocumentListener(wechsel);
		// Ein neu gesetztes Dokument übernimmt den Listener
		code.addPropertyChangeListener("document", e -> {
			if (e.getOldValue() != null) {
				((Document) e.getOldValue()).removeDocumentListener(wechsel);
			}
			if (e.getNewValue() != null) {
				((Document) e.getNewValue()).addDocumentListener(wechsel);
			}
			pruefeBreite();
		});
		pruefeBreite();
	}

	/**
	 * Passt die Breite an die Stellenzahl der letzten Zeilennummer an und zeichnet
	 * neu.
	 */
	private void pruefeBreite() {
		// The root element count is the line count, so 1234 lines give 4 digits; the floor of 2
		// keeps one to nine lines at two digits.
		int neu = Math.max(2, String.valueOf(code.getDocument().getDefaultRootElement()
				.getElementCount()).length());
		// Revalidating only when the digit count changes avoids a relayout on every keystroke; a
		// repaint is still needed because the numbers may shift.
		if (neu != stellen) {
			stellen = neu;
			revalidate();
		}
		repaint();
	}

	@Override
	public Dimension getPreferredSize() {
		FontMetrics fm = getFontMetrics(getFont());
		// With a digit width of 8 and 3 digits the gutter is 8*3+22 = 46 pixels; its height
		// follows the editor.
		return new Dimension(fm.charWidth('0') * stellen + 22, code.getPreferredSize().height);
	}

	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2 = Theme.smooth(g.create());
		try {
			Rectangle clip = g2.getClipBounds();
			g2.setColor(getBackground());
			g2.fillRect(clip.x, clip.y, clip.width, clip.height);
			g2.setFont(getFont());
			FontMetrics fm = g2.getFontMetrics();

			Element root = code.getDocument().getDefaultRootElement();
			int aktuelle = root.getElementIndex(code.getCaretPosition());
			// The clip's top and bottom are mapped to line indexes, so only visible lines are
			// painted.
			int vonZeile = root.getElementIndex(code.viewToModel2D(new Point(0, clip.y)));
			int bisZeile = root.getElementIndex(code.viewToModel2D(new Point(0, clip.y + clip.height)));
			for (int zeile = vonZeile; zeile <= bisZeile && zeile < root.getElementCount(); zeile++) {
				Rectangle2D rand = code.modelToView2D(root.getElement(zeile).getStartOffset());
				if (rand == null) {
					continue;
				}
				String nummer = String.valueOf(zeile + 1);
				g2.setColor(zeile == aktuelle ? AKTUELL : ZAHL);
				// For a line at y 40 with height 20 and font height 16, ascent 12, the baseline is
				// 40+2+12 = 54.
				int y = (int) (rand.getY() + (rand.getHeight() - fm.getHeight()) / 2.0 + fm.getAscent());
				// Right-aligns the number 12 pixels from the gutter edge.
				g2.drawString(nummer, getWidth() - 12 - fm.stringWidth(nummer), y);
			}
		} catch (BadLocationException e) {
			// Zeichnen abbrechen
		} finally {
			g2.dispose();
		}
	}
}
