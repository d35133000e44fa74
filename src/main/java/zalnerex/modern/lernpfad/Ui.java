/*
 * Static helpers and small Swing components for building a vertical, left-aligned page: labels,
 * columns, spacers, wrapped rich text with **bold** and `code` markup, rounded cards, a scrollable
 * content panel, a table, buttons, status icons, a progress bar and an image that opens enlarged
 * on click. Most components cap their maximum height at their preferred height, so a BoxLayout
 * column places them at natural height and only stretches them sideways. Text renders each table
 * cell of Tabelle and wraps at word boundaries through the Satz kit and its Stueck views. Text and
 * Tabelle, whose height depends on width, recheck their height after each width change through
 * invokeLater. Bild uses klick to react only to releases inside itself and keeps one static map of
 * open zoom dialogs.
 */
package zalnerex.modern.lernpfad;

import zalnerex.modern.Texts;
import zalnerex.modern.Theme;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;
import java.io.File;
import java.text.BreakIterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.LabelView;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

final class Ui {
	/**
	 * Private constructor: Ui only carries static helpers and nested types, so it is never
	 * instantiated.
	 */
	private Ui() {
	}

	/**
	 * Package-visible colour constants, each built by Theme.farbe from a pair of hex values.
	 */
	static final Color BLAU_HELL = Theme.farbe(0xEAF1FD, 0x1C2E4A);
	static final Color GRUEN_HELL = Theme.farbe(0xE6F6EE, 0x163327);
	static final Color AMBER_HELL = Theme.farbe(0xFDF4E3, 0x3A2E14);
	static final Color ROT_HELL = Theme.farbe(0xFCEAEA, 0x3D1E22);

	/*
	 * ---------------------------------------------------------------- kleine Bausteine
	 */

	/** Beschriftung fester Schriftgröße und Farbe. */
	static JLabel label(String text, float groesse, boolean fett, Color farbe) {
		JLabel label = new JLabel(text);
		label.setFont(Theme.font(fett ? Font.BOLD : Font.PLAIN, groesse));
		label.setForeground(farbe);
		// LEFT_ALIGNMENT matches every other helper here; BoxLayout aligns children by alignmentX,
		// so one child with a different value would shift the others.
		label.setAlignmentX(Component.LEFT_ALIGNMENT);
		return label;
	}

	/** Transparente Spalte, die ihre Kindelemente von links ausrichtet. */
	static JPanel spalte() {
		JPanel spalte = new JPanel();
		// Y_AXIS stacks children top to bottom; transparency lets the parent's background or card
		// show through.
		spalte.setLayout(new BoxLayout(spalte, BoxLayout.Y_AXIS));
		spalte.setOpaque(false);
		spalte.setAlignmentX(Component.LEFT_ALIGNMENT);
		return spalte;
	}

	/**
	 * Fixed-height vertical gap: width 1 preferred but unbounded maximum, so in a BoxLayout column
	 * it may widen but never grows taller than hoehe.
	 */
	static Component abstand(int hoehe) {
		JPanel abstand = new JPanel();
		abstand.setOpaque(false);
		abstand.setPreferredSize(new Dimension(1, hoehe));
		abstand.setMaximumSize(new Dimension(Integer.MAX_VALUE, hoehe));
		abstand.setMinimumSize(new Dimension(1, hoehe));
		abstand.setAlignmentX(Component.LEFT_ALIGNMENT);
		return abstand;
	}

	/**
	 * Returns the same component, so it can wrap an expression inline, for example add(links(new
	 * JButton(...))).
	 */
	static <T extends JComponent> T links(T komponente) {
		komponente.setAlignmentX(Component.LEFT_ALIGNMENT);
		return komponente;
	}

	/** Transparente Zeile mit BorderLayout, nie höher als bevorzugt. */
	static final class Zeile extends JPanel {
		private static final long serialVersionUID = 1L;

		Zeile(int luecke) {
			// luecke is the horizontal gap between the BorderLayout regions; the vertical gap is
			// always 0.
			super(new BorderLayout(luecke, 0));
			setOpaque(false);
			setAlignmentX(Component.LEFT_ALIGNMENT);
		}

		@Override
		public Dimension getMaximumSize() {
			// BoxLayout hands spare height to components whose maximum allows it; capping at
			// preferred height keeps the row at its natural height.
			return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
		}
	}

	/** Linksklick, der innerhalb der Komponente losgelassen wurde. */
	static boolean klick(MouseEvent e) {
		Component komponente = e.getComponent();
		// Coordinates are relative to the component, so on a mouseReleased this is true only if
		// the pointer is still inside; pressing and dragging out before release does not count as
		// a click.
		return SwingUtilities.isLeftMouseButton(e) && komponente != null && e.getX() >= 0 && e.getY() >= 0
				&& e.getX() < komponente.getWidth() && e.getY() < komponente.getHeight();
	}

	/** Links ausgerichtet und nie höher als bevorzugt. */
	static <T extends JComponent> T flach(T komponente) {
		komponente.setAlignmentX(Component.LEFT_ALIGNMENT);
		// The height cap is taken from the preferred size at call time and is not updated if the
		// content changes later.
		komponente.setMaximumSize(new Dimension(Integer.MAX_VALUE, komponente.getPreferredSize().height));
		return komponente;
	}

	/*
	 * ---------------------------------------------------------------- Markup: **fett** und `Code`
	 */

	private static final Pattern MARKUP = Pattern.compile("\\*\\*(.+?)\\*\\*|`(.+?)`");

	/**
	 * Standard-Satzwerkzeug, nur mit anderem Umbruch.
	 */
	private static final class Satz extends StyledEditorKit {
		private static final long serialVersionUID = 1L;

		@Override
		public ViewFactory getViewFactory() {
			// Only elements named "content", the text runs of a Swing document, get Stueck views;
			// paragraphs and sections keep the default views, so only line breaking inside runs
			// changes.
			ViewFactory standard = super.getViewFactory();
			return elem -> ( "content".equals(elem.getName()) ? new Stueck(elem) : standard.create(elem) );
		}
	}

	/**
	 * Textstück, das bevorzugt an Wortgrenzen des ganzen Absatzes umbricht.
	 */
	private static final class Stueck extends LabelView {
		Stueck(Element elem) {
			super(elem);
		}

		/**
		 * Bruchstelle zwischen <code>von</code> und <code>bis</code> oder -1.
		 */
		private int bruch(int von, int bis) {
			try {
				// Result is an absolute document offset greater than von and at most min(bis, end
				// of this view), at which a line may break; -1 means no such word boundary exists.
				int hier = getEndOffset();
				Element absatz = getElement().getParentElement();

				// Text des ganzen Absatzes, damit die Wortgrenzen stimmen
				int absatzVon = absatz == null ? getStartOffset() : absatz.getStartOffset();
				int absatzBis = absatz == null ? hier : absatz.getEndOffset();
				String text = getDocument().getText(absatzVon, absatzBis - absatzVon);

				BreakIterator umbruch = null;
				// A locale-aware line iterator is used only when the document's multiByte property
				// is TRUE; otherwise vorher scans for whitespace.
				if (Boolean.TRUE.equals(getDocument().getProperty("multiByte"))) {
					Container parent = getContainer();
					umbruch = BreakIterator.getLineInstance(parent == null ? Locale.getDefault() : parent.getLocale());
					umbruch.setText(text);
				}

				// preceding(i) returns the last boundary strictly before i, so passing rel + 1
				// allows a break exactly at rel; at the very end of the paragraph rel + 1 would
				// pass the text length, so rel itself is passed.
				int rel = Math.min(bis, hier) - absatzVon;
				int br = vorher(umbruch, text, absatzBis <= hier && rel >= text.length() ? rel : rel + 1);
				// Walks backwards through candidate breaks and accepts the first one that still
				// lies after von, so the fragment keeps at least one character.
				while (br != -1 && absatzVon + br > von) {
					// nicht vor einem öffnenden Anführungszeichen brechen, das direkt an einem Wort hängt
					boolean zitat = br > 0 && br < text.length()
							&& text.charAt(br) == '“'
							&& !Character.isWhitespace( text.charAt(br - 1) );
					if (!zitat) {
						return absatzVon + br;
					}
					br = vorher(umbruch, text, br);
				}
				return -1;
			} catch (BadLocationException | RuntimeException e) {
				return -1;
			}
		}

		/**
		 * Fallback without an iterator: for "ab cd" and i = 5, j starts at 4 ('c' follows 'd'? no,
		 * 'c' after 'c'), then j = 3 has a space before 'c', so 3 is returned and the line may
		 * break before "cd".
		 */
		private static int vorher(BreakIterator umbruch, String text, int i) {
			if (umbruch != null) {
				return umbruch.preceding(i);
			}

			// ohne Iterator: letzter Wortanfang nach Leerraum vor i
			for (int j = Math.min(i - 1, text.length()); j > 0; j--) {
				if (j == text.length()
						|| (Character.isWhitespace(text.charAt(j - 1)) && !Character.isWhitespace(text.charAt(j)))) {
					return j;
				}
			}
			// When no word start is found, 0, the paragraph start, is returned for positive i and
			// -1 otherwise.
			return i > 0 ? 0 : -1;
		}

		@Override
		public int getBreakWeight(int axis, float pos, float len) {
			// Only horizontal breaking is customised; vertical requests use LabelView's handling.
			if (axis != View.X_AXIS) {
				return super.getBreakWeight(axis, pos, len);
			}
			// checkPainter makes sure a glyph painter is set before getGlyphPainter is used.
			checkPainter();
			int anfang = getStartOffset();
			// bis is the last offset whose text still fits into len starting at pos.
			int bis = getGlyphPainter().getBoundedPosition(this, anfang, pos, len);
			// Nothing fits: the view must not be broken here. A word boundary before bis: best
			// choice. Otherwise the view can still be broken anywhere, but with lower priority so
			// the layout prefers another view's word boundary.
			if (bis == anfang) {
				return View.BadBreakWeight;
			} else if (bruch(anfang, bis) != -1) {
				return View.ExcellentBreakWeight;
			}
			return View.GoodBreakWeight;
		}

		@Override
		public View breakView(int axis, int anfang, float pos, float len) {
			if (axis != View.X_AXIS) {
				return this;
			}
			checkPainter();
			// Cuts at the word boundary from bruch when there is one, otherwise at the last
			// character that fits.
			int ende = getGlyphPainter().getBoundedPosition(this, anfang, pos, len);
			int br = bruch(anfang, ende);
			if (br != -1) {
				ende = br;
			}
			// When the piece would cover the whole view, the view itself is returned instead of an
			// identical fragment.
			if (anfang == getStartOffset() && ende == getEndOffset()) {
				return this;
			}
			return createFragment(anfang, ende);
		}
	}

	/** Ein Textkörper: mehrzeilig, fließt in die Spaltenbreite um und nimmt keine Mausereignisse an. */
	static final class Text extends JTextPane {
		private static final long serialVersionUID = 1L;

		Text(String inhalt, float groesse, Color farbe) {
			// Shorthands: not bold and not monospaced unless given.
			this(inhalt, groesse, farbe, false);
		}

		Text(String inhalt, float groesse, Color farbe, boolean fett) {
			this(inhalt, groesse, farbe, fett, false);
		}

		Text(String inhalt, float groesse, Color farbe, boolean fett, boolean mono) {
			// Not editable, not focusable, transparent, no border, margin or highlighter: together
			// with contains returning false the pane acts as a static multi-line label.
			setEditable(false);
			setFocusable(false);
			setOpaque(false);
			setBorder(BorderFactory.createEmptyBorder());
			setMargin(new Insets(0, 0, 0, 0));
			setAlignmentX(Component.LEFT_ALIGNMENT);
			setHighlighter(null);
			// The kit must be installed before getStyledDocument, because setting an editor kit
			// replaces the document with one created by that kit.
			setEditorKit(new Satz());
			StyledDocument doc = getStyledDocument();

			SimpleAttributeSet basis = new SimpleAttributeSet();
			// Only the family is taken from the Theme font; size and weight come from separate
			// attributes.
			StyleConstants.setFontFamily(basis, (mono ? Theme.mono(Font.PLAIN, groesse) : Theme.font(Font.PLAIN, groesse)).getFamily());
			// Monospaced text is set half a point smaller before rounding: 12.5 becomes 12, 13
			// stays 13 because 12.5 rounds up.
			StyleConstants.setFontSize(basis, Math.round(mono ? groesse - 0.5f : groesse));
			StyleConstants.setForeground(basis, farbe);
			StyleConstants.setBold(basis, fett);
			StyleConstants.setLineSpacing(basis, 0.12f);

			SimpleAttributeSet fettStil = new SimpleAttributeSet(basis);
			StyleConstants.setBold(fettStil, true);
			// Bold runs use their own colour, so bold words stand out even in grey text.
			StyleConstants.setForeground(fettStil, Theme.INK);  // unabhängig von der Grundfarbe

			SimpleAttributeSet codeStil = new SimpleAttributeSet(basis);
			StyleConstants.setFontFamily(codeStil, Theme.mono(Font.PLAIN, groesse).getFamily());
			// Code is one point smaller, rounded: size 12.5 gives round(11.5) = 12.
			StyleConstants.setFontSize(codeStil, Math.round(groesse - 1));
			StyleConstants.setBackground(codeStil, Theme.farbe(0xEEF2F6, 0x223040));
			StyleConstants.setForeground(codeStil, Theme.farbe(0x1F3A5F, 0x9CC2FF));

			// schmaler Leerraum mit Code-Hintergrund links und rechts vom Code
			SimpleAttributeSet leerStil = new SimpleAttributeSet(codeStil);
			StyleConstants.setFontFamily(leerStil, Theme.font(Font.PLAIN, groesse).getFamily());
			// The padding space is 40 % of the base size, at least 5: 12.5 gives 5, 20 gives 8.
			StyleConstants.setFontSize(leerStil, Math.max(5, Math.round(groesse * 0.4f)));

			try {
				// Null content yields an empty document; inhalt.substring inside the loop is
				// reached only after a match, so inhalt is non-null there.
				Matcher treffer = MARKUP.matcher(inhalt == null ? "" : inhalt);
				int pos = 0;
				// Example "a **b** `c`": "a " in basis, "b" in fettStil, " " in basis, then a
				// padding space, "c" in codeStil and another padding space. Matches are
				// non-greedy, so "**x** and **y**" gives two bold runs.
				while (treffer.find()) {
					einfuegen(doc, inhalt.substring(pos, treffer.start()), basis);
					if (treffer.group(1) != null) {
						einfuegen(doc, treffer.group(1), fettStil);
					} else {
						doc.insertString(doc.getLength(), " ", leerStil);
						einfuegen(doc, treffer.group(2), codeStil);
						doc.insertString(doc.getLength(), " ", leerStil);
					}
					pos = treffer.end();
				}
				einfuegen(doc, inhalt == null ? "" : inhalt.substring(pos), basis);
				// Applied last over the whole document, with replace false, so paragraph
				// attributes such as the 0.12 line spacing merge into every paragraph.
				doc.setParagraphAttributes(0, doc.getLength(), basis, false);
			} catch (BadLocationException ignoriert) {
			}
		}

		// Zeichen, die die Schrift nicht darstellen kann, in "Dialog" einfügen
		private static void einfuegen(StyledDocument doc, String text, SimpleAttributeSet stil) throws BadLocationException {
			// Empty pieces insert nothing; this also keeps codePointAt(0) below in range.
			if (text.isEmpty()) {
				return;
			}
			// The font is rebuilt from the style's attributes only to ask which code points it can
			// display.
			Font schrift = new Font(StyleConstants.getFontFamily(stil),
					StyleConstants.isBold(stil) ? Font.BOLD : Font.PLAIN,
					StyleConstants.getFontSize(stil));
			SimpleAttributeSet reserve = null;

			int start = 0;
			boolean laufDarstellbar = schrift.canDisplay(text.codePointAt(0));
			// Steps by whole code points, so surrogate pairs are tested as one; at i == length the
			// step is 1, which ends the loop after the last run has been inserted.
			for (int i = 0; i <= text.length(); i += i < text.length() ? Character.charCount(text.codePointAt(i)) : 1) {
				boolean darstellbar = i < text.length() && schrift.canDisplay(text.codePointAt(i));
				// A run ends at the end of the text or when displayability changes; for "xYz"
				// where only Y cannot be shown, "x", "Y" in the Dialog style and "z" are inserted
				// in that order.
				if (i == text.length() || darstellbar != laufDarstellbar) {
					if (i > start) {
						if (!laufDarstellbar && reserve == null) {
							// The fallback style is built lazily, at most once per call.
							reserve = reserveStil(stil);
						}
						doc.insertString(doc.getLength(), text.substring(start, i), laufDarstellbar ? stil : reserve);
					}
					start = i;
					laufDarstellbar = darstellbar;
				}
			}
		}

		private static SimpleAttributeSet reserveStil(SimpleAttributeSet stil) {
			// Copies every attribute and only swaps the family for Dialog, one of Java's logical
			// fonts.
			SimpleAttributeSet alternativ = new SimpleAttributeSet(stil);
			StyleConstants.setFontFamily(alternativ, "Dialog");
			return alternativ;
		}

		@Override
		public Dimension getMaximumSize() {
			// Height capped at preferred height so BoxLayout columns never stretch the text
			// vertically.
			return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
		}

		/** Mausereignisse gehen an die Komponente darunter. */
		@Override
		public boolean contains(int x, int y) {
			return false;
		}

		@Override
		public void setBounds(int x, int y, int width, int height) {
			// Wrapped height depends on width, which is known only after layout; the deferred
			// check runs once the new width has been applied and revalidates only when the
			// preferred height no longer matches.
			int altBreite = getWidth();
			super.setBounds(x, y, width, height);
			// nach einer Breitenänderung die Höhe später erneut prüfen
			if (width != altBreite && width > 0) {
				javax.swing.SwingUtilities.invokeLater(() -> {
					if (getPreferredSize().height != getHeight()) {
						revalidate();
						repaint();
					}
				});
			}
		}
	}

	/*
	 * ---------------------------------------------------------------- Karte
	 */

	/** Gerundete Fläche mit Hintergrund, Rand und optionaler farbiger Kante links. */
	static class Karte extends JPanel {
		private static final long serialVersionUID = 1L;
		/**
		 * Package-visible and mutable; a null colour skips that part of the painting, and a change
		 * shows at the next repaint.
		 */
		Color hintergrund;
		Color rand;
		/**
		 * kante is not set by the constructor, so the left stripe stays off until it is assigned.
		 */
		Color kante;

		Karte(Color hintergrund, Color rand) {
			this.hintergrund = hintergrund;
			this.rand = rand;
			setOpaque(false);
			setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
			// Inner padding keeps children clear of the rounded edge.
			setBorder(BorderFactory.createEmptyBorder(12, 14, 12, 14));
			setAlignmentX(Component.LEFT_ALIGNMENT);
		}

		@Override
		public Dimension getMaximumSize() {
			return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
		}

		@Override
		protected void paintComponent(Graphics g) {
			Graphics2D g2 = Theme.smooth((Graphics2D) g.create());
			try {
				// The 0.5 offset and size minus 1 put the one-pixel outline on pixel centres
				// inside the bounds; 14 is the corner arc.
				RoundRectangle2D.Double bahn = new RoundRectangle2D.Double(0.5, 0.5, getWidth() - 1, getHeight() - 1, 14, 14);
				if (hintergrund != null) {
					g2.setColor(hintergrund);
					g2.fill(bahn);
				}
				if (rand != null) {
					g2.setColor(rand);
					g2.setStroke(new BasicStroke(1));
					g2.draw(bahn);
				}
				if (kante != null) {
					// auf die gerundete Fläche beschnitten, damit die Ecken rund bleiben
					g2.setClip(bahn);
					g2.setColor(kante);
					// The stripe is 4 pixels wide over the full height; the clip trims it to the
					// rounded corners.
					g2.fillRect(0, 0, 4, getHeight());
				}
			} finally {
				g2.dispose();
			}
		}
	}

	/**
	 * Inhaltsfläche für einen ScrollPane: folgt der Breite des Sichtbereichs, nicht seiner Höhe.
	 */
	static final class Inhalt extends JPanel implements Scrollable {
		private static final long serialVersionUID = 1L;

		Inhalt() {
			setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
			setBackground(Theme.SURFACE);
			setBorder(BorderFactory.createEmptyBorder(14, 18, 22, 18));
		}

		@Override
		public Dimension getPreferredScrollableViewportSize() {
			// The viewport wants the panel's preferred size.
			return getPreferredSize();
		}

		@Override
		public int getScrollableUnitIncrement(java.awt.Rectangle sichtbar, int ausrichtung, int richtung) {
			// Fixed 18-pixel step for arrow keys and the mouse wheel.
			return 18;
		}

		@Override
		public int getScrollableBlockIncrement(java.awt.Rectangle sichtbar, int ausrichtung, int richtung) {
			// A page scroll moves one visible height less 40 pixels, so some content of the
			// previous page stays in view.
			return sichtbar.height - 40;
		}

		@Override
		public boolean getScrollableTracksViewportWidth() {
			// Tracking the viewport width makes the panel as wide as the viewport, so wrapped text
			// reflows instead of causing horizontal scrolling.
			return true;
		}

		@Override
		public boolean getScrollableTracksViewportHeight() {
			// Not tracking height lets the content grow taller than the viewport and scroll.
			return false;
		}
	}

	/*
	 * ---------------------------------------------------------------- Tabelle
	 */

	/** Ziffern, Punkte, Schrägstriche, Doppelpunkte, Leerraum und Striche, etwa Adressen und Bereiche. */
	private static final Pattern ADRESSE = Pattern.compile("[0-9./:\\s–—-]+|[–—-]");

	/**
	 * Tabelle als gerundetes Raster mit einem <code>Text</code> je Zelle. Die erste Zeile ist der Kopf; Adresszellen stehen in Monoschrift.
	 */
	static final class Tabelle extends JPanel {
		private static final long serialVersionUID = 1L;

		/**
		 * Padding around each cell's text, horizontal and vertical, in pixels.
		 */
		private static final int PAD_X = 8;
		private static final int PAD_Y = 5;
		private static final float GROESSE = 12.5f;

		/**
		 * Number of columns, the length of the longest row.
		 */
		private final int spalten;
		private final Text[][] zellen;
		/**
		 * Per column: true when every non-empty body cell matches ADRESSE; such a column is never
		 * narrowed below its single-line width.
		 */
		private final boolean[] mono;
		/**
		 * Per column: widest cell text on one line, plus 3 pixels of slack.
		 */
		private final int[] einzeilig;
		/**
		 * Per column: widest single word, or the whole text for address cells, plus 3 pixels.
		 */
		private final int[] wort;
		/**
		 * Top edge of each row plus the bottom edge of the last; empty until the first layout, so
		 * no row lines are painted before that.
		 */
		private int[] zeilenY = new int[0];
		/**
		 * Bottom edge of the header row including its padding; painting fills the header
		 * background up to it.
		 */
		private int kopfHoehe;

		Tabelle(List<List<String>> zeilen) {
			setLayout(null);  // Zellen werden in anordnen() gesetzt
			setOpaque(false);
			setAlignmentX(Component.LEFT_ALIGNMENT);
			// Rows may differ in length; shorter rows get empty cells up to n.
			int n = 0;
			for (List<String> zeile : zeilen) {
				n = Math.max(n, zeile.size());
			}
			spalten = n;
			mono = new boolean[n];
			for (int s = 0; s < n; s++) {
				// Kopfzeile nicht mitprüfen
				boolean zahlen = zeilen.size() > 1;
				// With only a header row the loop does not run and zahlen stays false, so no
				// column becomes an address column.
				for (int z = 1; z < zeilen.size(); z++) {
					String wert = s < zeilen.get(z).size() ? zeilen.get(z).get(s) : "";
					if (!wert.isEmpty() && !ADRESSE.matcher(wert).matches()) {
						zahlen = false;
					}
				}
				mono[s] = zahlen;
			}
			zellen = new Text[zeilen.size()][n];
			einzeilig = new int[n];
			wort = new int[n];
			for (int z = 0; z < zeilen.size(); z++) {
				for (int s = 0; s < n; s++) {
					String wert = s < zeilen.get(z).size() ? zeilen.get(z).get(s) : "";
					boolean kopf = z == 0;
					boolean adresse = !kopf && !wert.isEmpty() && ADRESSE.matcher(wert).matches() && wert.matches(".*\\d.*");  // mindestens eine Ziffer
					// Header cells are smaller, bold and in INK_2; address cells also require a
					// digit, so a lone dash stays in the normal font.
					Text zelle = new Text(wert, kopf ? 11.5f : GROESSE, kopf ? Theme.INK_2 : Theme.INK, kopf, adresse);
					zellen[z][s] = zelle;
					add(zelle);
					// These measuring fonts match what Text sets, rounded like there: bold 12 for
					// the header (11.5), mono 12 for addresses (12.5 - 0.5), otherwise 13 (12.5).
					Font font = kopf ? Theme.font(Font.BOLD, Math.round(11.5f)) : adresse ? Theme.mono(Font.PLAIN, 12f) : Theme.font(Font.PLAIN, Math.round(GROESSE));
					// Markup markers are removed before measuring because they are not shown.
					String roh = wert.replace("**", "").replace("`", "");
					FontMetrics fm = getFontMetrics(font);
					einzeilig[s] = Math.max(einzeilig[s], fm.stringWidth(roh) + 3);
					// Address cells count as one unbreakable word, matching their single-line
					// width.
					for ( String teil : adresse ? new String[] {roh} : roh.split("\\s+") ) {
						wort[s] = Math.max(wort[s], fm.stringWidth(teil) + 3);
					}
				}
			}
		}

		/**
		 * Spaltenbreiten für die verfügbare Breite.
		 */
		private int[] breiten(int breite) {
			int[] anteil = new int[spalten];
			// rand is the width left for text after each column's padding of 2 * PAD_X.
			int rand = breite - spalten * (2 * PAD_X);
			int wunsch = 0;
			for (int s = 0; s < spalten; s++) {
				wunsch += einzeilig[s];
			}

			// passt einzeilig: der Überschuss geht an die erste Spalte
			if (wunsch <= rand) {
				// Example: breite 300 with two columns gives rand 268; einzeilig {100, 120} needs
				// 220, so the result is {148, 120}.
				System.arraycopy(einzeilig, 0, anteil, 0, spalten);
				anteil[0] += rand - wunsch;
				return anteil;
			}

			int minimum = 0;
			int spielraum = 0;
			for (int s = 0; s < spalten; s++) {
				// Adressspalten bleiben einzeilig, sonst reicht das längste Wort
				anteil[s] = mono[s] ? einzeilig[s] : Math.min(einzeilig[s], wort[s]);
				minimum += anteil[s];
				spielraum += einzeilig[s] - anteil[s];
			}
			// Example: rand 168, einzeilig {100, 120}, wort {40, 60}: minimum is 100 and spielraum
			// 120, so 68 pixels remain.
			int uebrig = rand - minimum;
			if (uebrig < 0) {
				// selbst die Mindestbreiten passen nicht: anteilig stauchen, mindestens 20
				for (int s = 0; s < spalten; s++) {
					// Each column scales by rand / minimum, clamped to 20: rand 80 with minima
					// {40, 60} gives {32, 48}. Columns may then overflow the width.
					anteil[s] = Math.max(20, (int) ( (long) anteil[s] * rand / Math.max(1, minimum) ));
				}
				return anteil;
			}
			for (int s = 0; s < spalten; s++) {
				if (spielraum > 0) {
					// Spare width is shared in proportion to how much each column still lacks for
					// one line: 68 * 60 / 120 = 34 each, giving {74, 94}. Integer truncation can
					// leave a few pixels unused.
					anteil[s] += (int) ( (long) uebrig * (einzeilig[s] - anteil[s]) / spielraum );
				}
			}
			return anteil;
		}

		private static int hoehe(Text zelle, int breite) {
			// Measures through the cell's root view, so the height reflects the Stueck wrapping
			// rules.
			View view = zelle.getUI().getRootView(zelle);
			// Breite zweimal setzen, damit der Umbruch neu berechnet wird
			view.setSize(Math.max(1, breite + 7), 5.368709E8f);
			// One pixel less than the column width is used, which leaves a small margin against
			// rounding in the text layout.
			view.setSize(Math.max(1, breite - 1), 5.368709E8f);
			return (int) Math.ceil(view.getPreferredSpan(View.Y_AXIS));
		}

		/** Berechnet die Höhe; mit <code>setzen</code> werden auch die Zellen platziert. */
		private int anordnen(int breite, boolean setzen) {
			// Two pixels are kept for the one-pixel border on each side.
			int[] anteil = breiten(breite - 2);
			// Rows start one pixel below the top border.
			int y = 1;
			int[] grenzen = new int[zellen.length + 1];
			for (int z = 0; z < zellen.length; z++) {
				grenzen[z] = y;
				int hoehe = 0;
				for (int s = 0; s < spalten; s++) {
					// All cells of a row get the height of the tallest one.
					hoehe = Math.max(hoehe, hoehe(zellen[z][s], anteil[s]));
				}
				if (setzen) {
					int x = 1;
					for (int s = 0; s < spalten; s++) {
						zellen[z][s].setBounds(x + PAD_X, y + PAD_Y, anteil[s], hoehe);
						x += anteil[s] + 2 * PAD_X;
					}
				}
				// Each row adds its cell height plus top and bottom padding.
				y += hoehe + 2 * PAD_Y;
				if (z == 0) {
					kopfHoehe = y;
				}
			}
			grenzen[zellen.length] = y;
			if (setzen) {
				zeilenY = grenzen;
			}
			// One more pixel for the bottom border.
			return y + 1;
		}

		@Override
		public Dimension getPreferredSize() {
			// Natural width: every column on one line plus its padding plus 2 border pixels.
			int spalte = 2;
			for (int s = 0; s < spalten; s++) {
				spalte += einzeilig[s] + 2 * PAD_X;
			}
			// Before the first layout the natural width is assumed; afterwards the height is
			// measured for the current width.
			int breite = getWidth() > 0 ? getWidth() : spalte;
			return new Dimension(Math.min(spalte, breite), anordnen(breite, false));
		}

		@Override
		public Dimension getMinimumSize() {
			// Minimum width 100 so the table can shrink far; the height still follows the current
			// width.
			return new Dimension(100, getPreferredSize().height);
		}

		@Override
		public Dimension getMaximumSize() {
			return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
		}

		@Override
		public void doLayout() {
			// Places every cell and records row edges and header height for painting.
			anordnen(getWidth(), true);
		}

		@Override
		public void setBounds(int x, int y, int width, int height) {
			// Same deferred height recheck as in Text: wrapped cells change the table height when
			// the width changes.
			int altBreite = getWidth();
			super.setBounds(x, y, width, height);
			if (width != altBreite && width > 0) {
				javax.swing.SwingUtilities.invokeLater(() -> {
					if (getPreferredSize().height != getHeight()) {
						revalidate();
						repaint();
					}
				});
			}
		}

		@Override
		public boolean contains(int x, int y) {
			// Mouse events pass through to the component below.
			return false;
		}

		@Override
		protected void paintComponent(Graphics g) {
			Graphics2D g2 = Theme.smooth((Graphics2D) g.create());
			try {
				RoundRectangle2D.Double bahn = new RoundRectangle2D.Double(0.5, 0.5, getWidth() - 1, getHeight() - 1, 10, 10);
				g2.setColor(Theme.SURFACE);
				g2.fill(bahn);
				// The header background is clipped to the rounded shape so the top corners stay
				// round.
				g2.setClip(bahn);
				g2.setColor(Theme.farbe(0xF1F4F9, 0x1E2A36));  // Kopfzeile
				g2.fillRect(0, 0, getWidth(), kopfHoehe);
				g2.setClip(null);
				g2.setColor(Theme.LINE);
				// Lines are drawn only between rows; the first and last entries are the outer
				// edges, which the outline covers.
				for (int z = 1; z < zeilenY.length - 1; z++) {
					g2.drawLine(1, zeilenY[z], getWidth() - 2, zeilenY[z]);
				}
				g2.setStroke(new BasicStroke(1f));
				g2.draw(bahn);
			} finally {
				g2.dispose();
			}
		}
	}

	/*
	 * ---------------------------------------------------------------- Steuerelemente
	 */

	/** Schaltfläche; <code>standard</code> macht sie blau hervorgehoben. */
	static JButton knopf(String beschriftung, boolean standard) {
		// Not focusable, so a click does not move keyboard focus away from other components.
		JButton schalter = new JButton(beschriftung);
		schalter.setFont(Theme.font(Font.BOLD, 13));
		schalter.setFocusable(false);
		schalter.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		if (standard) {
			// Styles are given as FlatLaf style strings through a client property; under another
			// look and feel they have no effect.
			schalter.putClientProperty("FlatLaf.style", "background: #2E6BD8; foreground: #FFFFFF; borderWidth: 0; arc: 10;"
					+ " hoverBackground: #2860C4; pressedBackground: #2255B0; margin: 6,14,6,14");
		} else {
			schalter.putClientProperty("FlatLaf.style", "arc: 10; margin: 6,12,6,12");
		}
		schalter.setAlignmentX(Component.LEFT_ALIGNMENT);
		return schalter;
	}

	static JButton link(String text) {
		JButton link = new JButton(text);
		link.setFont(Theme.font(Font.BOLD, 12.5f));
		link.setForeground(Theme.PATCH_BLUE);
		link.setFocusable(false);
		link.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		// Borderless button type plus small margins and left alignment make the button look like a
		// text link.
		link.putClientProperty("JButton.buttonType", "borderless");
		link.setMargin(new Insets(2, 2, 2, 2));
		link.setHorizontalAlignment(SwingConstants.LEFT);
		link.setAlignmentX(Component.LEFT_ALIGNMENT);
		return link;
	}

	/*
	 * ---------------------------------------------------------------- Statusabzeichen
	 */

	enum Status {
		FERTIG, AKTUELL, OFFEN, GESPERRT
	}

	/** Statuskreis: grün mit Haken, blau, weiß oder grau mit Schloss; optional mit Text. */
	static final class Kreis implements Icon {
		/**
		 * text is shown centred when non-empty; groesse is the square icon's width and height in
		 * pixels.
		 */
		final Status status;
		final String text;
		final int groesse;

		Kreis(Status status, String text, int groesse) {
			this.status = status;
			this.text = text;
			this.groesse = groesse;
		}

		@Override
		public void paintIcon(Component c, Graphics g, int x, int y) {
			Graphics2D g2 = Theme.smooth((Graphics2D) g.create());
			try {
				double d = groesse;
				// The circle is inset by one pixel on every side so its outline fits within
				// groesse.
				Ellipse2D.Double kreis = new Ellipse2D.Double(x + 1, y + 1, d - 2, d - 2);
				switch (status) {
				case FERTIG:
					g2.setColor(Theme.LED_GREEN);
					g2.fill(kreis);
					// FERTIG and GESPERRT show the text when there is one and otherwise draw a
					// check mark or a lock; AKTUELL and OFFEN only ever show the text.
					if (!text.isEmpty()) {
						zentriert(g2, x, y, d, Color.WHITE);
					} else {
						g2.setColor(Color.WHITE);
						// Stroke width scales with the icon: d / 11, about 2.2 pixels at 24.
						g2.setStroke(new BasicStroke((float) (d / 11), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
						Path2D haken = new Path2D.Double();
						haken.moveTo(x + d * 0.29, y + d * 0.52);
						haken.lineTo(x + d * 0.44, y + d * 0.66);
						haken.lineTo(x + d * 0.71, y + d * 0.37);
						g2.draw(haken);
					}
					break;
				case AKTUELL:
					g2.setColor(Theme.PATCH_BLUE);
					g2.fill(kreis);
					zentriert(g2, x, y, d, Color.WHITE);
					break;
				case OFFEN:
					g2.setColor(Color.WHITE);
					g2.fill(kreis);
					g2.setColor(Theme.farbe(0xB8C4D0, 0x46586B));
					g2.setStroke(new BasicStroke(1.6f));
					g2.draw(kreis);
					zentriert(g2, x, y, d, Theme.INK_2);
					break;
				case GESPERRT:
					g2.setColor(Theme.farbe(0xDFE5EC, 0x2A3644));
					g2.fill(kreis);
					if (!text.isEmpty()) {
						zentriert(g2, x, y, d, Theme.farbe(0x6F7D8E, 0x8E9DAD));
					} else {
						// Schloss
						g2.setColor(Theme.INK_3);
						// The lock body is 34 % wide and 26 % high, centred horizontally; the
						// shackle arc sits above it.
						double b = d * 0.34;
						double h = d * 0.26;
						double bx = x + (d - b) / 2;
						double by = y + d * 0.47;
						g2.fill(new RoundRectangle2D.Double(bx, by, b, h, 3, 3));
						g2.setStroke(new BasicStroke((float) (d / 14)));
						g2.draw(new java.awt.geom.Arc2D.Double(bx + b * 0.18, by - h * 0.9, b * 0.64, h * 1.5, 0, 180, java.awt.geom.Arc2D.OPEN));
					}
					break;
				}
			} finally {
				g2.dispose();
			}
		}

		private void zentriert(Graphics2D g2, int x, int y, double d, Color fuellfarbe) {
			if (text == null || text.isEmpty()) {
				return;
			}
			// Texts longer than two characters use a smaller font: at d = 24, 0.44 gives 10.56
			// points and 0.34 gives 8.16.
			g2.setFont(Theme.font(Font.BOLD, (float) (d * (text.length() > 2 ? 0.34 : 0.44))));
			FontMetrics fm = g2.getFontMetrics();
			g2.setColor(fuellfarbe);
			// Centred horizontally by string width and vertically by placing the baseline at half
			// the leftover height plus the ascent.
			g2.drawString(text, (float) (x + (d - fm.stringWidth(text)) / 2), (float) (y + (d - fm.getHeight()) / 2 + fm.getAscent()));
		}

		@Override
		public int getIconWidth() {
			return groesse;
		}

		@Override
		public int getIconHeight() {
			return groesse;
		}
	}

	/**
	 * Fortschrittsring, 18 Pixel: grüner Bogen für den erledigten Anteil, Haken wenn alles erledigt ist.
	 */
	static final class Ring implements Icon {
		/**
		 * Read on every paint, so the ring shows the current count without being rebuilt.
		 */
		private final java.util.function.IntSupplier fertig;
		private final int gesamt;

		Ring(java.util.function.IntSupplier fertig, int gesamt) {
			this.fertig = fertig;
			this.gesamt = gesamt;
		}

		@Override
		public void paintIcon(Component c, Graphics g, int x, int y) {
			Graphics2D g2 = Theme.smooth((Graphics2D) g.create());
			try {
				double fr = fertig.getAsInt();
				double d = 18;
				// Bogen beginnt oben (90 Grad) und läuft im Uhrzeigersinn
				g2.setStroke(new BasicStroke(3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
				g2.setColor(Theme.LINE);
				// Grey full circle as the track; the 1.5 inset keeps the 3-pixel stroke inside the
				// 18-pixel square.
				g2.draw(new Ellipse2D.Double(x + 1.5, y + 1.5, d - 3, d - 3));
				if (fr > 0) {
					g2.setColor(Theme.LED_GREEN);
					// A negative extent runs clockwise: fertig 3 of gesamt 4 gives -270 degrees,
					// three quarters from the top.
					g2.draw(new java.awt.geom.Arc2D.Double(x + 1.5, y + 1.5, d - 3, d - 3, 90, -360.0 * fr / gesamt, java.awt.geom.Arc2D.OPEN));
				}
				// Once fertig reaches or passes gesamt the check mark is drawn over the full arc.
				if (fr >= gesamt) {
					g2.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
					Path2D haken = new Path2D.Double();
					haken.moveTo(x + 5.5, y + 9.2);
					haken.lineTo(x + 8, y + 11.8);
					haken.lineTo(x + 12.6, y + 6.6);
					g2.draw(haken);
				}
			} finally {
				g2.dispose();
			}
		}

		@Override
		public int getIconWidth() {
			return 18;
		}

		@Override
		public int getIconHeight() {
			return 18;
		}
	}

	/** Symbole: Punkt, Schloss, Kreuz und durchgestrichener Kreis. */
	enum Symbol {
		PUNKT, SCHLOSS, KREUZ, FALSCH
	}

	/**
	 * Draws one Symbol in farbe inside a groesse by groesse square.
	 */
	static final class Zeichen implements Icon {
		final Symbol symbol;
		final Color farbe;
		final int groesse;

		Zeichen(Symbol symbol, Color farbe, int groesse) {
			this.symbol = symbol;
			this.farbe = farbe;
			this.groesse = groesse;
		}

		@Override
		public void paintIcon(Component c, Graphics g, int x, int y) {
			Graphics2D g2 = Theme.smooth((Graphics2D) g.create());
			try {
				double d = groesse;
				g2.setColor(farbe);
				switch (symbol) {
				case PUNKT:
					// A dot half the icon's size, centred.
					g2.fill(new Ellipse2D.Double(x + d * 0.25, y + d * 0.25, d * 0.5, d * 0.5));
					break;
				case SCHLOSS:
					double b = d * 0.62;
					double h = d * 0.46;
					double bx = x + (d - b) / 2;
					double by = y + d * 0.44;
					g2.fill(new RoundRectangle2D.Double(bx, by, b, h, 3, 3));
					// Stroke widths scale with size but never fall below 1.4 for the lock and 1.5
					// for the cross.
					g2.setStroke(new BasicStroke((float) Math.max(1.4, d / 9)));
					g2.draw(new java.awt.geom.Arc2D.Double(bx + b * 0.2, by - h * 0.75, b * 0.6, h * 1.4, 0, 180, java.awt.geom.Arc2D.OPEN));
					break;
				case KREUZ:
					g2.setStroke(new BasicStroke((float) Math.max(1.5, d / 8), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
					double anfang = d * 0.28;
					double ende = d * 0.72;
					g2.draw(new Line2D.Double(x + anfang, y + anfang, x + ende, y + ende));
					g2.draw(new Line2D.Double(x + ende, y + anfang, x + anfang, y + ende));
					break;
				case FALSCH:
					// FALSCH fills a circle in farbe and draws a white cross on it.
					g2.fill(new Ellipse2D.Double(x + 1, y + 1, d - 2, d - 2));
					g2.setColor(Color.WHITE);
					g2.setStroke(new BasicStroke((float) (d / 11), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
					double a = d * 0.34;
					double e = d * 0.66;
					g2.draw(new Line2D.Double(x + a, y + a, x + e, y + e));
					g2.draw(new Line2D.Double(x + e, y + a, x + a, y + e));
					break;
				}
			} finally {
				g2.dispose();
			}
		}

		@Override
		public int getIconWidth() {
			return groesse;
		}

		@Override
		public int getIconHeight() {
			return groesse;
		}
	}

	/**
	 * Fortschrittsbalken, 6 Pixel hoch und gerundet.
	 */
	static final class Balken extends JComponent {
		private static final long serialVersionUID = 1L;
		/**
		 * Share of the bar to fill; values above 1 are drawn as full.
		 */
		private double anteil;
		private final Color farbe;

		Balken(double anteil, Color farbe) {
			this.anteil = anteil;
			this.farbe = farbe;
			setPreferredSize(new Dimension(100, 6));
			setMaximumSize(new Dimension(Integer.MAX_VALUE, 6));
			setAlignmentX(Component.LEFT_ALIGNMENT);
		}

		@Override
		protected void paintComponent(Graphics g) {
			Graphics2D g2 = Theme.smooth((Graphics2D) g.create());
			try {
				double h = getHeight();
				g2.setColor(Theme.farbe(0xE6ECF2, 0x26333F));
				g2.fill(new RoundRectangle2D.Double(0, 0, getWidth(), h, h, h));
				if (anteil > 0) {
					g2.setColor(farbe);
					// The filled part is at least as wide as the bar is high, so any positive
					// share shows as a round dot: width 200 with anteil 0.02 gives 4, raised to 6.
					g2.fill(new RoundRectangle2D.Double(0, 0, Math.max(h, getWidth() * Math.min(1, anteil)), h, h, h));
				}
			} finally {
				g2.dispose();
			}
		}
	}

	/*
	 * ---------------------------------------------------------------- Bild (Zoom per Klick)
	 */

	/**
	 * Abbildung, im Seitenverhältnis skaliert, mit optionaler dunkler Fassung und Unterschrift. Ein Klick öffnet sie groß.
	 */
	static final class Bild extends JPanel {
		private static final long serialVersionUID = 1L;

		/**
		 * The light image, or null when it could not be loaded; null switches to a placeholder
		 * without zoom.
		 */
		private final Image bild;
		/**
		 * The dark image, kept only when it has the same size as the light one, so bildBreite and
		 * bildHoehe hold for both.
		 */
		private final Image bildDunkel;
		private final int bildBreite;
		/**
		 * Natural size of the image; without one a 16 by 9 ratio is assumed for the placeholder.
		 */
		private final int bildHoehe;
		/**
		 * The area that draws the image; a caption, when present, is laid out below it.
		 */
		private final JComponent flaeche;

		/** @param datei Bilddatei; <code>null</code> zeigt ein Ersatzfeld */
		Bild(File datei, File dunkelDatei, String unterschrift) {
			setOpaque(false);
			setLayout(new BorderLayout(0, 6));
			setAlignmentX(Component.LEFT_ALIGNMENT);
			bild = laden(datei);
			// A dark image is loaded only when a light one exists.
			Image dunkel = bild == null ? null : laden(dunkelDatei);
			// die dunkle Fassung nur bei gleichen Abmessungen verwenden
			bildDunkel = dunkel != null && dunkel.getWidth(null) == bild.getWidth(null)
					&& dunkel.getHeight(null) == bild.getHeight(null) ? dunkel : null;
			bildBreite = bild == null ? 16 : bild.getWidth(null);
			bildHoehe = bild == null ? 9 : bild.getHeight(null);
			flaeche = new JComponent() {
				private static final long serialVersionUID = 1L;

				@Override
				protected void paintComponent(Graphics g) {
					Graphics2D g2 = Theme.smooth((Graphics2D) g.create());
					try {
						g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
						int w = getWidth();
						int h = getHeight();
						RoundRectangle2D.Double rahmen = new RoundRectangle2D.Double(0, 0, w - 1, h - 1, 12, 12);
						if (bild != null) {
							g2.setClip(rahmen);
							// The image is scaled to the area and clipped to the rounded frame;
							// the light or dark image is picked at each paint, so a theme change
							// shows on the next repaint.
							g2.drawImage(aktuell(bild, bildDunkel), 0, 0, w, h, this);
							g2.setClip(null);
							g2.setColor(Theme.LINE);
							g2.draw(rahmen);
						} else {
							g2.setColor(Theme.SURFACE_2);
							g2.fill(rahmen);
							g2.setColor(Theme.LINE);
							g2.draw(rahmen);
							g2.setColor(Theme.INK_3);
							g2.setFont(Theme.font(Font.PLAIN, 12));
							// The placeholder shows the file name, or nothing when no file was
							// given.
							String platzhalter = datei == null ? "" : datei.getName();
							g2.drawString(platzhalter, (w - g2.getFontMetrics().stringWidth(platzhalter)) / 2, h / 2);
						}
					} finally {
						g2.dispose();
					}
				}
			};
			add(flaeche, BorderLayout.CENTER);
			// Ersatzfeld ohne Handcursor und ohne Zoom
			if (bild != null) {
				flaeche.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				flaeche.setToolTipText(Texts.get("lp.zoom"));
				flaeche.addMouseListener(new MouseAdapter() {
					@Override
					public void mouseReleased(MouseEvent e) {
						if (!klick(e)) {
							return;
						}
						// A second click on the same image closes its open zoom window instead of
						// opening another.
						gross(flaeche, bild, bildDunkel, unterschrift);
					}
				});
			}

			if (unterschrift != null && !unterschrift.isEmpty()) {
				add(label(unterschrift, 12f, false, Theme.INK_3), BorderLayout.SOUTH);
			}
		}

		/** Je Bild höchstens ein offenes Zoomfenster. */
		private static final java.util.Map<Image, javax.swing.JDialog> OFFEN = new java.util.HashMap<>();

		private static Image laden(File datei) {
			// Missing files and directories give null.
			if (datei == null || !datei.isFile()) {
				return null;
			}
			ImageIcon icon = new ImageIcon(datei.getAbsolutePath());
			// A width of 0 or less means the file could not be read as an image.
			return icon.getIconWidth() > 0 ? icon.getImage() : null;
		}

		/**
		 * Die dunkle Fassung im dunklen Theme, sonst die helle.
		 */
		private static Image aktuell(Image bild, Image bildDunkel) {
			return bildDunkel != null && Theme.dunkel() ? bildDunkel : bild;
		}

		/**
		 * Öffnet das Bild groß in einem eigenen Fenster; ist es schon offen, wird es geschlossen.
		 */
		static void gross(Component komponente, Image bild, Image bildDunkel, String beschriftung) {
			// The map is keyed by the light image, so Bild instances sharing one Image share one
			// zoom window.
			javax.swing.JDialog offen = OFFEN.get(bild);
			if (offen != null && offen.isDisplayable()) {
				offen.dispose();
				return;
			}
			Window eltern = SwingUtilities.getWindowAncestor(komponente);
			JDialog dialog = new JDialog(eltern, (beschriftung != null && !beschriftung.isEmpty()) ? beschriftung : Texts.get("lp.picture"),
					Dialog.ModalityType.MODELESS);
			// The screen used is the one showing the parent window.
			Rectangle bildschirm = eltern.getGraphicsConfiguration().getBounds();
			int natBreite = bild.getWidth(null);
			int natHoehe = bild.getHeight(null);
			// höchstens Originalgröße, sonst auf den Bildschirm verkleinert
			double gross = Math.min(1d, Math.min((bildschirm.width - 80d) / natBreite, (bildschirm.height - 120d) / natHoehe));
			int breite = (int) Math.round(natBreite * gross);
			int hoehe = (int) Math.round(natHoehe * gross);
			@SuppressWarnings("serial")
			JComponent bildFlaeche = new JComponent() {
				@Override
				protected void paintComponent(Graphics g) {
					Graphics2D g2 = Theme.smooth((Graphics2D) g.create());
					g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
					g2.drawImage(aktuell(bild, bildDunkel), 0, 0, getWidth(), getHeight(), this);
					g2.dispose();
				}
			};
			bildFlaeche.setPreferredSize(new Dimension(breite, hoehe));
			bildFlaeche.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			bildFlaeche.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseReleased(MouseEvent e) {
					if (klick(e)) {
						// A click on the enlarged image closes it.
						dialog.dispose();
					}
				}
			});
			dialog.getContentPane().add(bildFlaeche);
			dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			// nicht von modalen Dialogen der Anwendung blockieren lassen
			if (Toolkit.getDefaultToolkit().isModalExclusionTypeSupported(Dialog.ModalExclusionType.APPLICATION_EXCLUDE)) {
				dialog.setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
			}
			dialog.addWindowListener(new java.awt.event.WindowAdapter() {
				@Override
				public void windowClosed(java.awt.event.WindowEvent e) {
					// Removes the entry only if it still maps to this dialog.
					OFFEN.remove(bild, dialog);
				}
			});
			// Registered before showing, so a further click finds the open window.
			OFFEN.put(bild, dialog);
			dialog.pack();
			// Centred over the parent window.
			dialog.setLocationRelativeTo(eltern);
			dialog.setVisible(true);
		}

		private int hoeheFuer(int breite) {
			// Height for a width: the image is never scaled above its natural width and never
			// below 40 pixels high. Example 400 by 200 at width 600 gives 200; at width 300 it
			// gives 150.
			return Math.max(40, (int) Math.round(Math.min(breite, bild == null ? breite : bildBreite) * (double) bildHoehe / bildBreite));
		}

		@Override
		public Dimension getMaximumSize() {
			return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
		}

		@Override
		public void doLayout() {
			int breite = getWidth();
			int h = hoeheFuer(breite);
			// Width follows from height and aspect ratio, never wider than the panel; the
			// placeholder fills the full width.
			int w = Math.min(bild == null ? breite : (int) Math.round(h * (double) bildBreite / bildHoehe), breite);
			flaeche.setBounds(0, 0, w, h);
			for (Component c : getComponents()) {
				if (c != flaeche) {
					// The caption goes 6 pixels below the image, matching the BorderLayout gap
					// used in getPreferredSize.
					c.setBounds(0, h + 6, breite, c.getPreferredSize().height);
				}
			}
		}

		@Override
		public Dimension getPreferredSize() {
			// Width comes from the parent's inner width, at least 120, or 320 without a parent;
			// height is the image height plus 6 and the caption height.
			int breite = getParent() == null ? 320 : Math.max(120, getParent().getWidth() - getParent().getInsets().left - getParent().getInsets().right);
			int hoehe = hoeheFuer(breite);
			for (Component c : getComponents()) {
				if (c != flaeche) {
					hoehe += 6 + c.getPreferredSize().height;
				}
			}
			return new Dimension(breite, hoehe);
		}
	}
}
