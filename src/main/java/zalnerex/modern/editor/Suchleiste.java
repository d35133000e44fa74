/*
 * Implements the editor's find field: the text typed here is matched case-insensitively against a
 * CodeFlaeche, and the matches are listed, highlighted and counted. Two debounce timers drive
 * suchen. One follows edits in the field and scrolls to the first match after the cursor; the
 * other follows edits in the code and only refreshes positions. springe cycles through the match
 * list via index, running a pending search first, and auswaehlen selects the match in the code.
 * markieren and anzahlZeigen keep highlights and the count label in step with the list.
 */
package zalnerex.modern.editor;

import zalnerex.modern.Texts;
import zalnerex.modern.Theme;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;

/**
 * Suchleiste fuer den Editor. Sucht beim Tippen ohne Beachtung der Gross-/Kleinschreibung, hebt
 * alle Treffer hervor — den aktuellen etwas kraeftiger — und zaehlt sie. Enter springt zum
 * naechsten Treffer, Umschalt-Enter zum vorherigen, Esc gibt den Fokus mit der Auswahl an den
 * Text zurueck.
 */
public class Suchleiste extends JTextField {

  private static final long serialVersionUID = 1L;

  /** Hervorhebung aller Treffer und des aktuellen Treffers. */
  private static final Color TREFFER = Theme.farbe(0xFFE58F, 0x5A4612);
  private static final Color AKTUELL = Theme.farbe(0xFFB54D, 0x9A6414);

  private final CodeFlaeche code;
  /**
   * Shows the count or the no-match text inside the field, next to the arrow buttons.
   */
  private final JLabel anzahl = new JLabel();
  private final Highlighter.HighlightPainter alle = new DefaultHighlighter.DefaultHighlightPainter(TREFFER);
  private final Highlighter.HighlightPainter aktuell = new DefaultHighlighter.DefaultHighlightPainter(AKTUELL);

  /**
   * Match ranges as {start, end} offsets into the code, end exclusive, in document order.
   */
  private final List<int[]> treffer = new ArrayList<>();
  /**
   * Tags returned by the code's Highlighter, kept so that each refresh removes exactly these
   * highlights.
   */
  private final List<Object> markierungen = new ArrayList<>();
  /** Index im aktuellen Auswahl-Zyklus; -1, solange der Zyklus noch nicht begonnen hat. */
  private int index = -1;
  /** Startwert beim Zuruecksetzen: der erste Treffer ab der Cursorposition. */
  private int start = -1;

  /**
   * Debounces typing in the field: runs suchen(true) 120 ms after the last keystroke.
   */
  private final Timer spaeter;
  /**
   * Debounces edits in the code: runs suchen(false) so that match offsets stay current without
   * scrolling.
   */
  private final Timer nachText;

  public Suchleiste(CodeFlaeche code) {
    // 16 columns as the base width; getPreferredSize raises it to at least 300 pixels.
    super(16);
    this.code = code;

    // FlatLaf client properties supply the placeholder, the magnifier icon, the trailing toolbar
    // and the clear button.
    putClientProperty("JTextField.placeholderText", Texts.get("editor.find.hint"));
    putClientProperty("JTextField.leadingIcon", new Lupe(14, Theme.INK_3));
    setToolTipText(Texts.get("editor.find.tip"));

    // Anzahl und Vor/Zurueck-Knoepfe rechts im Feld.
    anzahl.setFont(Theme.font(Font.PLAIN, 11.5f));
    anzahl.setForeground(Theme.INK_3);
    anzahl.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));

    JToolBar bar = new JToolBar();
    bar.setFloatable(false);
    bar.setOpaque(false);
    bar.setBorder(BorderFactory.createEmptyBorder());
    bar.add(anzahl);
    bar.add(knopf(new Pfeil(true), Texts.get("editor.find.prev"), () -> springe(false)));
    bar.add(knopf(new Pfeil(false), Texts.get("editor.find.next"), () -> springe(true)));
    bar.add(knopf(new Lupe(15, Theme.PATCH_BLUE), Texts.get("editor.find.button"), () -> springe(true)));
    putClientProperty("JTextField.trailingComponent", bar);
    // Knopf zum Leeren des Felds
    putClientProperty("JTextField.showClearButton", Boolean.TRUE);

    // Live-Suche, leicht verzoegert.
    spaeter = new Timer(120, e -> suchen(true));
    spaeter.setRepeats(false);
    // restart rather than start, so each new keystroke pushes the search back another 120 ms.
    getDocument().addDocumentListener(new Aenderung(() -> spaeter.restart()));

    /* Aendert sich der Code, die Trefferliste nachziehen, ohne zu scrollen. Sonst greift Enter auf
       veraltete Positionen. */
    nachText = new Timer(120, e -> suchen(false));
    nachText.setRepeats(false);
    code.getDocument().addDocumentListener(new Aenderung(() -> {
      // With an empty search term there are no matches to refresh, so code edits are ignored.
      if (!getText().isEmpty()) {
        nachText.restart();
      }
    }));

    // Tasten im Suchfeld; Esc gibt den Fokus an den Text zurueck.
    taste(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "weiter", () -> springe(true));
    taste(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.SHIFT_DOWN_MASK), "zurueck", () -> springe(false));
    taste(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "fertig", this::zumText);

    addFocusListener(new FocusAdapter() {
      @Override
      public void focusGained(FocusEvent e) {
        selectAll(); // ein neuer Suchbegriff ersetzt den alten mit einem Tastendruck
      }
    });
  }

  private JButton knopf(Icon symbol, String hinweis, Runnable mach) {
    JButton b = new JButton(symbol);
    b.setToolTipText(hinweis);
    // Not focusable, so clicking a button leaves keyboard focus in the search field and Enter
    // keeps working.
    b.setFocusable(false);
    b.putClientProperty("JButton.buttonType", "toolBarButton");
    b.setMargin(new Insets(1, 3, 1, 3));
    b.addActionListener(e -> mach.run());
    return b;
  }

  private void taste(KeyStroke taste, String name, Runnable mach) {
    getInputMap(JComponent.WHEN_FOCUSED).put(taste, name);
    getActionMap().put(name, new AbstractAction() {
      private static final long serialVersionUID = 1L;

      @Override
      public void actionPerformed(ActionEvent e) {
        mach.run();
      }
    });
  }

  /** Der Editor hat die Leiste geoeffnet — vorhandene Auswahl als Suchbegriff uebernehmen. */
  public void oeffnen() {
    String auswahl = code.getSelectedText();
    // Only a non-empty, single-line selection shorter than 80 characters becomes the search term;
    // otherwise the previous term stays.
    if (auswahl != null && !auswahl.isEmpty() && auswahl.indexOf('\n') < 0
        && auswahl.length() < 80) {
      setText(auswahl);
      // Searches at once, without scrolling, so highlights and count appear as the field opens.
      suchen(false);
    }
    requestFocusInWindow();
    selectAll();
  }

  private void zumText() {
    code.requestFocusInWindow();
    // Leaves the code's selection unchanged while no match has been chosen.
    if (index >= 0 && index < treffer.size()) {
      int[] t = treffer.get(index);
      code.select(t[0], t[1]);
    }
  }

  /** Sucht alle Treffer neu; mit {@code zeigen} wird der erste Treffer ab dem Cursor ins Blickfeld gerollt. */
  private void suchen(boolean zeigen) {
    Highlighter hl = code.getHighlighter();
    for (Object h : markierungen) {
      hl.removeHighlight(h);
    }
    markierungen.clear();
    treffer.clear();

    String nadel = getText();
    if (nadel.isEmpty()) {
      index = -1;
      anzahlZeigen();
      return;
    }
    String heu = kleinschreiben(code.getText());
    String suche = kleinschreiben(nadel);
    int fundstelle = heu.indexOf(suche);
    // Searching resumes after the end of each match, so matches never overlap: "aa" in "aaaa"
    // yields [0,2] and [2,4]. At most 10000 matches are collected.
    while (fundstelle >= 0 && treffer.size() < 10000) {
      treffer.add(new int[] { fundstelle, fundstelle + suche.length() });
      fundstelle = heu.indexOf(suche, fundstelle + Math.max(1, suche.length()));
    }

    // The first match starting at or after the selection start becomes start; with none after the
    // cursor it wraps to the first match.
    int cursor = code.getSelectionStart();
    // index is reset, so the next springe begins a new cycle from start and the label shows only
    // the total.
    index = -1;
    start = -1;
    for (int i = 0; i < treffer.size(); i++) {
      if (treffer.get(i)[0] >= cursor) {
        start = i;
        break;
      }
    }
    if (start < 0 && !treffer.isEmpty()) {
      start = 0;
    }
    markieren();

    // Only the live search after typing scrolls; refreshes after code edits and the search in
    // oeffnen leave the view alone.
    if (zeigen && start >= 0) {
      int[] t = treffer.get(start);
      code.zeigen(t[0], t[1]);
    }
  }

  /** Springt zum naechsten ({@code vorwaerts}) bzw. vorherigen Treffer. */
  public void springe(boolean vorwaerts) {
    // A running timer means the list may be stale, and an empty list may not have been built yet;
    // searching now also resets index to -1, so the cycle restarts from the cursor.
    if (spaeter.isRunning() || nachText.isRunning() || treffer.isEmpty()) {
      spaeter.stop();
      nachText.stop();
      suchen(false);
    }
    int anzahl = treffer.size();
    if (anzahl == 0) {
      return;
    }
    if (index < 0) {
      // Zyklus beginnt beim ersten Treffer ab dem Cursor bzw. beim Treffer davor.
      index = vorwaerts ? Math.max(0, start) : (Math.max(0, start) - 1 + anzahl) % anzahl;
    } else {
      // Steps wrap at both ends: forward from index 4 of 5 goes to 0.
      index = vorwaerts ? (index + 1) % anzahl : (index - 1 + anzahl) % anzahl;
    }
    markieren();
    auswaehlen();
  }

  private void auswaehlen() {
    int[] t = treffer.get(index);
    // setCaretPosition followed by moveCaretPosition selects the match with the caret at its end.
    code.setCaretPosition(t[0]);
    code.moveCaretPosition(t[1]);
    code.zeigen(t[0], t[1]);
  }

  /**
   * Zeichenweise klein geschrieben, so bleibt jede Fundstelle an ihrer Stelle im Dokument
   * ({@code toLowerCase} macht etwa aus dem großen I mit Punkt zwei Zeichen).
   */
  private static String kleinschreiben(String text) {
    char[] zeichen = text.toCharArray();
    for (int i = 0; i < zeichen.length; i++) {
      zeichen[i] = Character.toLowerCase(zeichen[i]);
    }
    return new String(zeichen);
  }

  private void markieren() {
    Highlighter hl = code.getHighlighter();
    for (Object h : markierungen) {
      hl.removeHighlight(h);
    }
    markierungen.clear();
    for (int i = 0; i < treffer.size(); i++) {
      int[] t = treffer.get(i);
      try {
        // The current match gets the stronger painter; a range that no longer fits the text is
        // skipped, so markierungen can hold fewer tags than treffer has entries.
        markierungen.add(hl.addHighlight(t[0], t[1], i == index ? aktuell : alle));
      } catch (BadLocationException ignored) {
        // Text wurde zwischenzeitlich kuerzer
      }
    }
    anzahlZeigen();
    code.repaint();
  }

  private void anzahlZeigen() {
    // Four states: an empty term clears label and outline; no matches shows the red no-match text
    // with an error outline; matches before any jump show the total; after a jump the label shows
    // the 1-based position and the total, so index 1 of 7 matches shows 2 and 7.
    if (getText().isEmpty()) {
      anzahl.setText("");
      putClientProperty("JComponent.outline", null);
    } else if (treffer.isEmpty()) {
      anzahl.setText(Texts.get("editor.find.none"));
      anzahl.setForeground(Theme.SIGNAL_RED);
      putClientProperty("JComponent.outline", "error");
    } else if (index < 0) {
      anzahl.setText(Texts.format("editor.find.found", treffer.size()));
      anzahl.setForeground(Theme.INK_3);
      putClientProperty("JComponent.outline", null);
    } else {
      anzahl.setText(Texts.format("editor.find.count", index + 1, treffer.size()));
      anzahl.setForeground(Theme.INK_3);
      putClientProperty("JComponent.outline", null);
    }
  }

  @Override
  public Dimension getPreferredSize() {
    Dimension d = super.getPreferredSize();
    // Never narrower than 300 pixels, whatever the column count gives.
    return new Dimension(Math.max(d.width, 300), d.height);
  }

  // Helfer -------------------------------------------------------------------------------------

  private static final class Aenderung implements DocumentListener {
    private final Runnable aktion;

    Aenderung(Runnable aktion) {
      this.aktion = aktion;
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
      aktion.run();
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
      aktion.run();
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
      // Stilwechsel — Treffer unveraendert
    }
  }

  /** Lupe als Umrisssymbol. */
  static final class Lupe implements Icon {
    private final int groesse;
    private final Color farbe;

    Lupe(int groesse, Color farbe) {
      this.groesse = groesse;
      this.farbe = farbe;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
      // Draws on a copy of the Graphics, so stroke and colour changes do not reach the caller; the
      // copy is disposed in finally.
      Graphics2D g2 = Theme.smooth(g.create());
      try {
        // Drawn on a 16-unit grid scaled to groesse: for groesse 14 the scale is 0.875, giving a
        // circle about 7.4 pixels wide and a handle running from about 8.2 to 12.25 pixels along
        // the diagonal.
        double e = groesse / 16.0;
        g2.setColor(farbe);
        g2.setStroke(new BasicStroke((float) (1.8 * e), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g2.draw(new Ellipse2D.Double(x + 2.0 * e, y + 2.0 * e, 8.5 * e, 8.5 * e));
        g2.draw(new Line2D.Double(x + 9.4 * e, y + 9.4 * e, x + 14.0 * e, y + 14.0 * e));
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

  /** Kleiner Pfeil nach oben oder unten. */
  static final class Pfeil implements Icon {
    private final boolean hoch;

    Pfeil(boolean hoch) {
      this.hoch = hoch;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
      Graphics2D g2 = Theme.smooth(g.create());
      try {
        // The colour follows the enabled state of the component the icon is painted on.
        g2.setColor(c.isEnabled() ? Theme.INK_2 : Theme.INK_3);
        g2.setStroke(new BasicStroke(1.7f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        Path2D p = new Path2D.Double();
        if (hoch) {
          // A chevron in a fixed 14-pixel box, with its apex at (7,6) when pointing up or at (7,9)
          // when pointing down.
          p.moveTo(x + 3, y + 10);
          p.lineTo(x + 7, y + 6);
          p.lineTo(x + 11, y + 10);
        } else {
          p.moveTo(x + 3, y + 5);
          p.lineTo(x + 7, y + 9);
          p.lineTo(x + 11, y + 5);
        }
        g2.draw(p);
      } finally {
        g2.dispose();
      }
    }

    @Override
    public int getIconWidth() {
      return 14;
    }

    @Override
    public int getIconHeight() {
      return 14;
    }
  }
}
