/*
 * Provides a plain-text editing area that paints each character in the colour of its syntax class,
 * highlights the caret line and rebinds Tab, Shift-Tab, Enter and the undo keys. Every document
 * edit goes through a listener that marks the cached colour classes stale and hands the edit to
 * gruppieren, which bundles edits into CompoundEdit groups inside one UndoManager. Painting runs
 * through the nested UI, whose FarbView asks farbe for each position. farbe recomputes the whole
 * colour array on its first call after a change. The open undo group is shared state: undo, redo
 * and neuerText end it first so the UndoManager can act on it.
 */
package zalnerex.modern.editor;

import com.formdev.flatlaf.ui.FlatTextAreaUI;

import zalnerex.modern.Theme;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.geom.Rectangle2D;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JTextArea;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.plaf.ComponentUI;
import javax.swing.text.AbstractDocument;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.PlainView;
import javax.swing.text.Segment;
import javax.swing.text.Utilities;
import javax.swing.text.View;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;

/**
 * Die Codeflaeche des Editors: eine mehrzeilige Text-Komponente mit Syntax-Faerbung, aktuell
 * hervorgehobener Zeile, automatischer Einrueckung, Tab-Unterstuetzung und Rueckgaengig/Wiederholen
 * mit zusammengefassten Eingabe-Schritten.
 */
public class CodeFlaeche extends JTextArea {

  private static final long serialVersionUID = 1L;

  /** Untergrundfarben fuer Hell- und Dunkel-Modus. */
  static final Color HINTERGRUND = Theme.farbe(0xFFFFFF, 0x141C25);
  /**
   * Band colour behind the caret line, painted only while the selection is empty.
   */
  static final Color AKTUELLE_ZEILE = Theme.farbe(0xF4F7FB, 0x1C2732);
  static final Color AUSWAHL = Theme.farbe(0xADD6FF, 0x264F78);

  /** Zwei Leerzeichen je Einrueckungsstufe. */
  private static final String EINRUECKUNG = "  ";

  /** Aktive Sprache und zeichenweise Faerb-Klassen; Neuberechnung nur nach Aenderungen. */
  private Syntax.Sprache sprache = Syntax.Sprache.TEXT;
  /**
   * Colour class per character offset, filled by Syntax.faerben; empty until the first call of
   * farbe.
   */
  private byte[] farben = new byte[0];
  private final UndoManager undo = new UndoManager();
  /** Wurde der Text seit der letzten Faerbung veraendert? */
  private boolean farbenVeraltet = true;

  /** Aktuelle Eingabe-Gruppe fuer die Rueckgaengig-Historie. */
  private CompoundEdit gruppe;
  /**
   * Time in milliseconds of the last edit added to the open group; gruppieren measures the 40 ms
   * and 1500 ms thresholds from it.
   */
  private long gruppeZeit;
  /**
   * True when the last grouped edit was a single-character removal, or a single typed character
   * other than space or newline.
   */
  private boolean gruppeTippen;

  public CodeFlaeche() {
    // Installs the nested UI so that FarbView draws the text; updateUI does the same on
    // look-and-feel changes.
    setUI(new UI());
    setFont(EditorSchrift.code());
    setTabSize(2);
    setLineWrap(false);
    setBackground(HINTERGRUND);
    setForeground(Syntax.FARBEN[0]);
    setSelectionColor(AUSWAHL);
    setSelectedTextColor(null);
    setCaretColor(Theme.farbe(0x1F2328, 0xAEAFAD));
    // Not opaque, so the look and feel does not fill the background; paintComponent fills it
    // instead, beneath the caret-line band.
    setOpaque(false);
    // Weicher Abstand zum Rand.
    setMargin(new Insets(4, 8, 4, 8));

    // The manager only ever receives groups from gruppieren, so the limit means up to 500 undo
    // steps, not 500 keystrokes.
    undo.setLimit(500);
    // Watches the initial document and, through the property listener, every document set later,
    // so colouring and undo follow the current document.
    dokumentBeobachten(getDocument());
    addPropertyChangeListener("document", e -> dokumentBeobachten((Document) e.getNewValue()));
    // Repaints on every caret move because the caret-line band is drawn in paintComponent, not by
    // the caret.
    addCaretListener(e -> repaint());

    tasten();
  }

  // Textaenderungen -------------------------------------------------------------------------

  private void dokumentBeobachten(Document dokument) {
    // The document property can change to null; there is nothing to watch then.
    if (dokument == null) {
      return;
    }
    dokument.addDocumentListener(new DocumentListener() {
      @Override
      public void insertUpdate(DocumentEvent e) {
        farbenVeraltet = true;
      }

      @Override
      public void removeUpdate(DocumentEvent e) {
        farbenVeraltet = true;
      }

      @Override
      public void changedUpdate(DocumentEvent e) {
        // Stil-Aenderungen betreffen die Faerbung nicht.
      }
    });
    dokument.addUndoableEditListener(e -> {
      if (e.getEdit() instanceof AbstractDocument.DefaultDocumentEvent de
          && de.getType() == DocumentEvent.EventType.CHANGE) {
        return; // Stil-Aenderungen kommen nicht in die Historie
      }
      gruppieren(e.getEdit());
    });
    // Forces a full recolouring for the newly watched document even before any edit event arrives.
    farbenVeraltet = true;
  }

  /**
   * Fasst zusammengehoerende Eingabe-Schritte zu einem Rueckgaengig-Schritt zusammen: schnell
   * aufeinanderfolgende Tastendruecke werden gemeinsam rueckgaengig gemacht, ein Wort-Abstand
   * trennt die Gruppe.
   */
  private void gruppieren(UndoableEdit edit) {
    long jetzt = System.currentTimeMillis();
    // A single-character insert or removal counts as typing; a paste or any multi-character change
    // does not.
    boolean einzelnesZeichen = edit instanceof AbstractDocument.DefaultDocumentEvent ev
        && ev.getLength() == 1;
    if (einzelnesZeichen) {
      // kein Zusammenfuegen nach Leerzeichen und Zeilenumbruch — jedes steht fuer sich
      try {
        AbstractDocument.DefaultDocumentEvent ev = (AbstractDocument.DefaultDocumentEvent) edit;
        // The listener runs after the insert, so the character at the event offset is the one just
        // typed.
        if (ev.getType() == DocumentEvent.EventType.INSERT
            && " \n".indexOf(getDocument().getText(ev.getOffset(), 1)) >= 0) {
          einzelnesZeichen = false;
        }
      } catch (BadLocationException ignored) {
        // Pruefung ist nur ein Komfort-Merkmal
      }
    }
    // && binds tighter than ||: a new group starts when none is open, or when at least 40 ms have
    // passed and the edit is not typing, the previous edit was not typing, or the pause reached
    // 1500 ms. Edits less than 40 ms apart always join. Example: 'a' at 0 ms and 'b' at 300 ms
    // share a group; a space at 600 ms opens a new one, and the next letter opens another because
    // gruppeTippen is then false.
    boolean neuerSchritt = gruppe == null
        || jetzt - gruppeZeit >= 40 && (!einzelnesZeichen || !gruppeTippen
            || jetzt - gruppeZeit >= 1500);
    if (neuerSchritt) {
      // Ending the old group first matters: an UndoManager offers each new edit to its last edit,
      // and a group still in progress would absorb the new group.
      gruppeBeenden();
      gruppe = new CompoundEdit();
      undo.addEdit(gruppe);
    }
    gruppe.addEdit(edit);
    gruppeZeit = jetzt;
    gruppeTippen = einzelnesZeichen;
  }

  private void gruppeBeenden() {
    if (gruppe != null) {
      gruppe.end();
      gruppe = null;
    }
  }

  // Sprache und Dateien ---------------------------------------------------------------------

  public void setSprache(Syntax.Sprache neueSprache) {
    // Only an actual language change marks the colours stale and repaints, so repeated calls with
    // the same language cost nothing.
    if (neueSprache != sprache) {
      sprache = neueSprache;
      farbenVeraltet = true;
      repaint();
    }
  }

  public Syntax.Sprache getSprache() {
    return sprache;
  }

  /** Tauscht den kompletten Text aus (neue Datei): Cursor an den Anfang, Historie geleert. */
  public void neuerText(String text) {
    // setText itself produces edits that land in a group; ending that group and then discarding
    // all edits leaves an empty history, so undo cannot bring back the previous file.
    setText(text);
    setCaretPosition(0);
    gruppeBeenden();
    undo.discardAllEdits();
  }

  /** Faerb-Klasse des Zeichens; wird nach Aenderungen beim naechsten Aufruf komplett neu berechnet. */
  byte farbe(int position) {
    // Recolours the whole text at once; a paint pass calls this once per character, but only the
    // first call after an edit runs Syntax.faerben.
    if (farbenVeraltet) {
      farben = Syntax.faerben(getText(), sprache);
      farbenVeraltet = false;
    }
    // Positions outside the array fall back to class 0, which is also the foreground colour set in
    // the constructor.
    return position >= 0 && position < farben.length ? farben[position] : (byte) 0;
  }

  // Bei LAF-Wechseln die eigene UI behalten.
  @Override
  public void updateUI() {
    setUI(new UI());
  }

  // Malen -------------------------------------------------------------------------------------

  @Override
  protected void paintComponent(Graphics g) {
    // Hintergrund selbst malen, die Komponente ist nicht opak
    g.setColor(getBackground());
    g.fillRect(0, 0, getWidth(), getHeight());
    try {
      // The caret rectangle supplies the top and height of the caret line; the band spans the full
      // component width.
      Rectangle2D z = modelToView2D(getCaretPosition());
      if (z != null && getSelectionStart() == getSelectionEnd()) {
        g.setColor(AKTUELLE_ZEILE);
        g.fillRect(0, (int) z.getY(), getWidth(), (int) Math.ceil(z.getHeight()));
      }
    } catch (BadLocationException ignored) {
      // Cursor ausserhalb des Dokuments — keine Hervorhebung
    }
    // Called last so the UI paints text, selection and caret on top of the background and band.
    super.paintComponent(g);
  }

  // Nur an die Breite anpassen, solange der Text hineinpasst; sonst horizontal scrollen.
  @Override
  public boolean getScrollableTracksViewportWidth() {
    // Example: a preferred width of 900 in a 700-pixel viewport gives false, so the viewport
    // scrolls horizontally instead of squeezing the text; a missing parent counts as fitting.
    return getParent() == null || getUI().getPreferredSize(this).width <= getParent().getWidth();
  }

  /** Fuellt die Hoehe des Viewports, solange der Text kuerzer ist. */
  @Override
  public boolean getScrollableTracksViewportHeight() {
    // Only inside a JViewport; true for short text stretches the area to the viewport height, so
    // the background fills the visible area below the last line.
    return getParent() instanceof JViewport
        && getUI().getPreferredSize(this).height <= getParent().getHeight();
  }

  // Tasten ------------------------------------------------------------------------------------

  private void tasten() {
    // Menu shortcut mask: Ctrl on most platforms and Command on macOS.
    int mod = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
    aktion(KeyStroke.getKeyStroke(KeyEvent.VK_Z, mod), "rueckgaengig", () -> {
      // The open group must end first; a CompoundEdit still in progress reports canUndo as false,
      // so the latest typing could not be undone otherwise.
      gruppeBeenden();
      try {
        if (undo.canUndo()) {
          undo.undo();
        }
      } catch (CannotUndoException ignored) {
        // leere Historie
      }
    });
    // Shared by the Y and Shift-Z bindings; ends the open group for the same reason as undo.
    Runnable wiederholen = () -> {
      gruppeBeenden();
      try {
        if (undo.canRedo()) {
          undo.redo();
        }
      } catch (CannotRedoException ignored) {
        // leere Historie
      }
    };
    aktion(KeyStroke.getKeyStroke(KeyEvent.VK_Y, mod), "wiederholen", wiederholen);
    aktion(KeyStroke.getKeyStroke(KeyEvent.VK_Z, mod | InputEvent.SHIFT_DOWN_MASK), "wiederholen2", wiederholen);

    // Tab rueckt ein, Umschalt-Tab schiebt aus; Enter haelt die Einrueckung der Vorzeile.
    aktion(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), "einruecken", () -> einruecken(true));
    aktion(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.SHIFT_DOWN_MASK), "ausruecken",
        () -> einruecken(false));
    aktion(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "neueZeile", this::neueZeile);
  }

  private void aktion(KeyStroke taste, String name, Runnable aktion) {
    // WHEN_FOCUSED bindings on this component replace the text area's default Tab and Enter
    // handling while it has focus.
    getInputMap(JComponent.WHEN_FOCUSED).put(taste, name);
    getActionMap().put(name, new AbstractAction() {
      private static final long serialVersionUID = 1L;

      @Override
      public void actionPerformed(ActionEvent e) {
        // On a read-only area every key bound here does nothing, undo and redo included.
        if (isEditable()) {
          aktion.run();
        }
      }
    });
  }

  private void neueZeile() {
    try {
      int caret = getCaretPosition();
      int zeile = getLineOfOffset(caret);
      int zeilenstart = getLineStartOffset(zeile);
      // Only the part of the line left of the caret is examined, so a break inside the leading
      // whitespace copies just the whitespace before the caret.
      String vorCursor = getText(zeilenstart, caret - zeilenstart);
      int ziel = 0;
      while (ziel < vorCursor.length()
          && (vorCursor.charAt(ziel) == ' ' || vorCursor.charAt(ziel) == '\t')) {
        ziel++;
      }
      // Example: a caret at the end of "    return x;" inserts a newline plus four spaces; any
      // selection is replaced by that text.
      replaceSelection("\n" + vorCursor.substring(0, ziel));
    } catch (BadLocationException ignored) {
      // If the offsets cannot be resolved, a bare newline is still inserted.
      replaceSelection("\n");
    }
  }

  private void einruecken(boolean hinein) {
    try {
      int anfang = getSelectionStart();
      int ende = getSelectionEnd();
      int ersteZeile = getLineOfOffset(anfang);
      int letzteZeile = getLineOfOffset(ende);
      // Tab without a multi-line selection acts like typing two spaces; Shift-Tab on a single line
      // still goes through the loop and outdents that line.
      if (hinein && ersteZeile == letzteZeile) {
        replaceSelection(EINRUECKUNG); // ohne mehrzeilige Auswahl: Einzug an der Cursorposition
        return;
      }
      if (letzteZeile > ersteZeile && ende == getLineStartOffset(letzteZeile)) {
        letzteZeile--; // Auswahl endet am Zeilenanfang — diese Zeile nicht versehentlich anfassen
      }
      int gewanderterAnfang = 0;
      int gewanderteLaenge = 0;
      for (int z = ersteZeile; z <= letzteZeile; z++) {
        // Line starts are read afresh on each pass because edits on earlier lines shift every
        // later offset; line numbers stay the same since no newlines are added or removed.
        int start = getLineStartOffset(z);
        if (hinein) {
          // Each line change is a separate document edit; gruppieren merges those arriving less
          // than 40 ms apart into one undo step.
          getDocument().insertString(start, EINRUECKUNG, null);
          gewanderteLaenge += EINRUECKUNG.length();
          if (z == ersteZeile) {
            gewanderterAnfang = EINRUECKUNG.length();
          }
        } else {
          String zeile = getText(start, getLineEndOffset(z) - start);
          int entfernen = 0;
          // Removes up to two leading spaces, or one leading tab when no space comes first; a line
          // starting with a single space loses only that space.
          while (entfernen < EINRUECKUNG.length() && entfernen < zeile.length()
              && zeile.charAt(entfernen) == ' ') {
            entfernen++;
          }
          if (entfernen == 0 && zeile.startsWith("\t")) {
            entfernen = 1;
          }
          if (entfernen > 0) {
            getDocument().remove(start, entfernen);
            gewanderteLaenge -= entfernen;
            if (z == ersteZeile) {
              // The selection start moves left by at most its distance from the line start.
              // Example: a start at column 1 with two spaces removed gives -1, which puts the
              // start at the line start.
              gewanderterAnfang = -Math.min(entfernen, anfang - start);
            }
          }
        }
      }
      // Restored only for a real selection; a bare caret moves with the text on its own. Example:
      // indenting two selected lines moves the start by 2 and the end by 4.
      if (anfang != ende) {
        // Auswahl in den verschobenen Zeilen halten
        select(Math.max(getLineStartOffset(ersteZeile), anfang + gewanderterAnfang),
            ende + gewanderteLaenge);
      }
    } catch (BadLocationException ignored) {
      // Zeilenbereich hat sich zwischenzeitlich veraendert
    }
  }

  // Faerbende Textdarstellung -----------------------------------------------------------------

  private static final class UI extends FlatTextAreaUI {
    /**
     * Every element gets a FarbView, so each line of the plain document is drawn in syntax
     * colours.
     */
    @Override
    public View create(Element elem) {
      return new FarbView(elem);
    }

    @Override
    protected void paintBackground(Graphics g) {
      // den Grund malt die Komponente selbst
    }

    public static ComponentUI createUI(JComponent c) {
      return new UI();
    }
  }

  /**
   * Zeilendarstellung, die jeden Abschnitt in der Farbe seiner Faerb-Klasse malt.
   */
  private static final class FarbView extends PlainView {
    FarbView(Element elem) {
      super(elem);
    }

    @Override
    protected float drawUnselectedText(Graphics2D g, float x, float y, int p0, int p1)
        throws BadLocationException {
      return farbig(g, x, y, p0, p1);
    }

    @Override
    protected float drawSelectedText(Graphics2D g, float x, float y, int p0, int p1) throws BadLocationException {
      // Selected runs get the same colouring as unselected ones, so syntax colours stay visible
      // inside the selection highlight.
      return farbig(g, x, y, p0, p1);
    }

    private float farbig(Graphics2D g, float x, float y, int p0, int p1) throws BadLocationException {
      // FarbView is created only by the private UI, which only CodeFlaeche installs, so the cast
      // holds.
      CodeFlaeche flaeche = (CodeFlaeche) getContainer();
      Document dokument = getDocument();
      Segment segment = new Segment();
      int p = p0;
      // Splits [p0, p1) into runs of equal colour class and draws each run once. Example: classes
      // 3,3,3,0,0 give two runs, drawn in FARBEN[3] and then FARBEN[0], the second starting at the
      // x returned for the first.
      while (p < p1) {
        byte farbe = flaeche.farbe(p);
        int e = p + 1;
        while (e < p1 && flaeche.farbe(e) == farbe) {
          e++;
        }
        dokument.getText(p, e - p, segment);
        g.setColor(Syntax.FARBEN[farbe]);
        // Passing the run's document offset lets tab stops be computed from the real position, so
        // tabs line up no matter where runs split.
        x = Utilities.drawTabbedText(segment, x, y, g, this, p);
        p = e;
      }
      return x;
    }
  }

  /** Rollt den Bereich zwischen zwei Textpositionen ins Blickfeld. */
  public void zeigen(int von, int bis) {
    // Deferred to the event queue so that positions are resolved after any pending layout of a
    // just-changed document.
    SwingUtilities.invokeLater(() -> {
      try {
        Rectangle2D a = modelToView2D(von);
        Rectangle2D b = modelToView2D(bis);
        if (a == null || b == null) {
          return;
        }
        Rectangle ziel = a.getBounds().union(b.getBounds());
        // grow widens each side by 60 pixels and adds three times the height above and below; for
        // one 18-pixel line that is 54 pixels of context each way.
        ziel.grow(60, 3 * ziel.height); // etwas Rand um den Bereich
        scrollRectToVisible(ziel);
      } catch (BadLocationException ignored) {
        // Position nicht mehr im Dokument
      }
    });
  }
}
