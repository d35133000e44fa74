/*
 * Builds a Swing sidebar that walks the user through a learning path: path choice, chapter
 * overview, one chapter with reading, practice, quiz and glossary tabs, and a path-wide glossary.
 * Every state change ends in aufbauen, which throws away the scrollable column's children and
 * rebuilds them from the current view (ansicht), chapter number (nr), tab and page, reading
 * progress afresh from Lernpfad.fortschritt(). Button and mouse handlers first call into Lernpfad
 * to record progress, then set these fields and rebuild. Per-task feedback, typed drafts, open
 * tips and shuffled quiz option orders live in maps that outlive a rebuild. Open hint panels are
 * registered anew on each build, so hinweiseAuffrischen can refill single panels without a full
 * rebuild.
 */
package zalnerex.modern.lernpfad;

import zalnerex.gui.GUIContainer;
import zalnerex.modern.Texts;
import zalnerex.modern.Theme;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.ScrollPaneLayout;
import javax.swing.SwingUtilities;

/**
 * Seitenleiste des Lernpfads: Pfadwahl, Kapitelübersicht und das einzelne Kapitel mit Lesen, Praxis, Quiz und
 * Glossar.
 */
final class LernpfadPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	/** Bevorzugte Breite der Leiste. */
	private static final int BREITE = 400;

	/** Die vier Lehrphasen, in ihrer Reihenfolge. */
	private static final String[] TABS = { "lp.tab.read", "lp.tab.practice", "lp.tab.quiz", "lp.tab.glossary" };

	/**
	 * The views aufbauen switches on; WAHL is forced whenever Lernpfad reports no chosen path,
	 * whatever view was requested.
	 */
	private enum Ansicht {
		WAHL, START, KAPITEL, GLOSSAR
	}

	// ------------------------------------------------------------------ Zustand

	private Ansicht ansicht = Ansicht.START;

	/** Das Kapitel, das gerade offen steht (1-basiert). */
	private int nr = 1;
	/** Die aktive Lehrphase, {@link #TABS}-Index. */
	private int tab = 0;
	/** Die aufgeschlagene Seite im Lernteil. */
	private int seite = 0;

	// ------------------------------------------------------------------ Kopf

	private final JLabel kopfTitel = Ui.label(t("lernpfad"), 16, true, Theme.INK);
	/**
	 * Back link to the overview; aufbauen hides it on the overview itself and on the path choice
	 * while no path has been chosen yet.
	 */
	private final JButton zurueck = Ui.link(t("lp.overview"));

	// ------------------------------------------------------------------ Inhalt

	private final Ui.Inhalt inhalt = new Ui.Inhalt();
	/**
	 * Scrolls the content column; the constructor swaps in the FesteBreite layout, and aufbauen
	 * reads and restores the vertical position around each rebuild.
	 */
	private final JScrollPane scroll = new JScrollPane(inhalt);

	/** Rückmeldung je Aufgabe auf die letzte Antwort. */
	private final Map<String, String> rueckmeldung = new HashMap<>();
	/**
	 * Parallel to rueckmeldung and keyed by task id: true paints the message green, false or a
	 * missing entry paints it red; neither map is cleared by a rebuild.
	 */
	private final Map<String, Boolean> rueckmeldungOk = new HashMap<>();

	/** Getippter Text je Eingabe-Aufgabe, damit er einen Neuaufbau übersteht. */
	private final Map<String, String> entwurf = new HashMap<>();

	/** Welche Aufgaben ihren Tipp gerade aufgeklappt haben. */
	private final Map<String, Boolean> tippOffen = new HashMap<>();

	/** Die im aktuellen Aufbau offenen Hinweisflächen, je Aufgabe. */
	private final Map<String, Hinweis> hinweise = new HashMap<>();

	// ------------------------------------------------------------------ Quiz

	/** Eingesammeltes Ergebnis, bis man weiterklickt: {Frage, gewählte Option, richtig?}. */
	private int[] quizErgebnis;

	// ------------------------------------------------------------------ Aufbau

	LernpfadPanel() {
		super(new BorderLayout());
		setBackground(Theme.SURFACE);
		// The width BREITE is what the surrounding layout should give the sidebar; the height of
		// 400 is only a starting preference.
		setPreferredSize(new Dimension(BREITE, 400));
		// A one-pixel line on the left edge only, separating the sidebar from whatever sits to its
		// left.
		setBorder(BorderFactory.createMatteBorder(0, 1, 0, 0, Theme.LINE));

		add(kopf(), BorderLayout.NORTH);

		// Breite auf die Sichtbreite begrenzen: Karten umbrechen statt Horizontal-Scroll.
		scroll.setBorder(BorderFactory.createEmptyBorder());
		// Replaces the default scroll layout so the viewport width stays the same whether or not
		// the vertical bar is shown.
		scroll.setLayout(new FesteBreite());
		// One wheel notch or arrow click moves the content by 18 pixels instead of the much
		// smaller default.
		scroll.getVerticalScrollBar().setUnitIncrement(18);
		scroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		add(scroll, BorderLayout.CENTER);

		// First build needs the scroll pane already in place, because aufbauen reads its scroll
		// bar; the initial view is START, or WAHL if no path is chosen.
		aufbauen(true);
	}

	/** Kopfzeile mit Zurück-Link, Titel und Schließen-Knopf. */
	private JPanel kopf() {
		final JPanel kopf = new JPanel(new BorderLayout());
		kopf.setBackground(Theme.SURFACE);
		kopf.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Theme.LINE_SOFT),
				BorderFactory.createEmptyBorder(8, 14, 8, 8)));
		final JPanel links = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
		links.setOpaque(false);
		// Whatever view is open, the back link always lands on the overview and scrolls to the
		// top.
		zurueck.addActionListener(ev -> {
			ansicht = Ansicht.START;
			aufbauen(true);
		});
		links.add(zurueck);
		links.add(kopfTitel);
		kopf.add(links, BorderLayout.WEST);
		// Icon-only close button; closing is left to Lernpfad.umschalten, this panel keeps no flag
		// of its own for it.
		final JButton schliessen = Ui.link(null);
		schliessen.setIcon(new Ui.Zeichen(Ui.Symbol.KREUZ, Theme.INK_3, 16));
		schliessen.setToolTipText(t("lp.close"));
		schliessen.addActionListener(ev -> Lernpfad.umschalten());
		kopf.add(schliessen, BorderLayout.EAST);
		return kopf;
	}

	// ================================================================== Einstieg

	/**
	 * Zeigt die Pfadwahl, solange kein Pfad gewählt ist; sonst das laufende oder nächste Kapitel bzw. die Übersicht.
	 */
	void zeigeStart() {
		if (!Lernpfad.gewaehlt()) {
			ansicht = Ansicht.WAHL;
			aufbauen(true);
			return;
		}
		// Precedence: a chapter in progress (aktiv above zero) wins, then the next chapter if
		// there is progress and it is unlocked, otherwise the overview.
		final Fortschritt fortschritt = Lernpfad.fortschritt();
		final int aktuell = fortschritt.aktuell();
		// Was offen steht, schlägt den nächsten Schritt: wer mittendrin aufstand, kehrt dahin zurück.
		if (fortschritt.aktiv > 0) {
			oeffneKapitel(fortschritt.aktiv);
		} else if (!fortschritt.leer() && aktuell <= fortschritt.kapitelAnzahl() && fortschritt.freigeschaltet(aktuell)) {
			oeffneKapitel(aktuell);
		} else {
			ansicht = Ansicht.START;
			aufbauen(true);
		}
	}

	/**
	 * Öffnet ein Kapitel in der Phase, die gerade ansteht.
	 *
	 * <p>Ist das Kapitel weder aktiv noch fertig, folgt danach das Startfenster.</p>
	 */
	void oeffneKapitel(final int neueNr) {
		nr = neueNr;
		ansicht = Ansicht.KAPITEL;
		final Fortschritt.Stand stand = Lernpfad.fortschritt().stand(neueNr);
		// Clamps the stored page to the last page index, e.g. a stored page 7 in a chapter of 5
		// pages opens page 4; with no pages the upper bound is max(0, -1) = 0.
		seite = Math.min(stand.seite, Math.max(0, Lernpfad.kapitel(neueNr).seiten.size() - 1));
		// The tab starts at the phase the progress calls for, so a half-practised chapter reopens
		// on Practice rather than on page one.
		tab = phase(neueNr);
		// Drops a quiz result that belongs to the chapter that was open before.
		quizErgebnis = null;
		aufbauen(true);
		// Das Startfenster erst nach dem Aufbau und nur, wenn das Kapitel dann noch angezeigt wird.
		if (Lernpfad.fortschritt().aktiv != neueNr && !stand.fertig) {
			// Deferred so the chapter is drawn behind the dialog; by the time this runs the user
			// may have left, hence the view, chapter and visibility are checked again.
			SwingUtilities.invokeLater(() -> {
				if (ansicht == Ansicht.KAPITEL && nr == neueNr && isShowing()) {
					startFenster();
				}
			});
		}
	}

	/** Verhindert, dass das Startfenster ein zweites Mal aufgeht, solange es offen ist. */
	private boolean startFensterOffen;

	/** Zeigt das Startfenster, wenn das Kapitel weder aktiv noch fertig ist. */
	private void startFenster() {
		// The guard flag matters because the modal dialog blocks inside setVisible while events
		// keep running, so the banner's start button or a queued call could otherwise open a
		// second dialog.
		final Fortschritt fortschritt = Lernpfad.fortschritt();
		final Fortschritt.Stand stand = fortschritt.stand(nr);
		if (fortschritt.aktiv == nr || stand.fertig || startFensterOffen) {
			return;
		}
		startFensterOffen = true;
		try {
			startFensterZeigen(fortschritt);
		} finally {
			// Reset in finally so an exception while building or showing the dialog cannot leave
			// the window permanently blocked.
			startFensterOffen = false;
		}
	}

	private void startFensterZeigen(final Fortschritt fortschritt) {
		final Kapitel kapitel = Lernpfad.kapitel(nr);

		// The dialog is centred over and owned by the window holding this panel; the title carries
		// the chapter number.
		final java.awt.Window eltern = javax.swing.SwingUtilities.getWindowAncestor(this);
		final javax.swing.JDialog dialog = new javax.swing.JDialog(eltern, t("lp.chapter", nr),
				java.awt.Dialog.ModalityType.APPLICATION_MODAL);

		final javax.swing.JPanel padding = Ui.spalte();
		padding.setOpaque(true);
		padding.setBackground(Theme.SURFACE);
		padding.setBorder(BorderFactory.createEmptyBorder(20, 24, 18, 24));

		// Die Textzeilen werden gesammelt und zusammen gebrochen, sobald die Breite feststeht.
		// Die Knöpfe gehören nicht dazu.
		final List<Ui.Text> texte = new ArrayList<>();
		// 1 for the path's variant chapter, 0 for every other chapter; it picks both the info text
		// and which buttons are offered.
		final int kapitelPfad = nr == Lernpfad.pfad().variantenKapitel() ? 1 : 0;

		// Locale.ROOT keeps the upper-casing independent of the user's default locale.
		final javax.swing.JLabel ueber = Ui.label(t("lp.start.window.over").toUpperCase(java.util.Locale.ROOT), 11.5f,
				true, Theme.PATCH_BLUE);
		padding.add(ueber);
		padding.add(Ui.abstand(4));

		final Ui.Text titel = new Ui.Text(t("lp.start.window.title", nr, kapitel.titel), 20f, Theme.INK, true);
		texte.add(titel);
		padding.add(titel);
		padding.add(Ui.abstand(8));

		final Ui.Text ziel = new Ui.Text(kapitel.ziel, 13.5f, Theme.INK_2);
		texte.add(ziel);
		padding.add(ziel);
		padding.add(Ui.abstand(14));

		// Rein informativ, kein Knopf.
		final String info = kapitelPfad != 0
				? t(Lernpfad.pfad() == Pfad.STANDARD ? "lp.final.text.standard" : "lp.final.text")
				: nr == 1 ? t("lp.start.first") : t("lp.start.other");
		// Info card with a light amber background and no border colour; its text is wrapped
		// narrower below to fit the card's padding.
		final Ui.Karte karte = new Ui.Karte(Ui.AMBER_HELL, null);
		final Ui.Text hinweis = new Ui.Text(info, 12.5f, Theme.INK_2);
		texte.add(hinweis);
		karte.add(hinweis);
		padding.add(karte);

		padding.add(Ui.abstand(16));

		// Die Knöpfe rechtsbündig in einer eigenen Zeile.
		final javax.swing.JPanel knoepfe = new javax.swing.JPanel(
				new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT, 8, 0));
		knoepfe.setOpaque(false);
		knoepfe.setAlignmentX(java.awt.Component.LEFT_ALIGNMENT);

		final javax.swing.JButton abbrechen = Ui.knopf(t("lp.start.cancel"), false);
		abbrechen.addActionListener(ev -> dialog.dispose());
		knoepfe.add(abbrechen);

		// One-element array because the lambdas may only capture effectively final locals; any
		// choice button sets it, so the code after the modal dialog can tell a choice from a plain
		// close.
		final boolean[] gewaehlt = new boolean[1];
		if (kapitelPfad != 0) {
			final javax.swing.JButton start = Ui.knopf(t("lp.final.start"), true);
			start.addActionListener(ev -> {
				gewaehlt[0] = true;
				dialog.dispose();
				// Each start button disposes the dialog first, then records the start through
				// Lernpfad.bearbeiten and rebuilds the panel behind it.
				Lernpfad.bearbeiten(nr, true);
				aufbauen(true);
			});
			knoepfe.add(start);
		} else if (nr == 1) {
			// Nur wenn schon Knoten im Netz liegen, wird nachgefragt.
			final javax.swing.JButton start = Ui.knopf(t("lp.chapter.start"), true);
			start.addActionListener(ev -> {
				gewaehlt[0] = true;
				dialog.dispose();
				// The question only appears when the network already holds items; &&
				// short-circuits, so an empty network passes false without a dialog, and answering
				// No also passes false.
				final boolean feld = !GUIContainer.getGUIContainer().getKnotenItems().isEmpty();
				Lernpfad.bearbeiten(1, feld
						&& bestaetigt(t("lp.empty.q"), t("lp.empty.text")));
				aufbauen(true);
			});
			knoepfe.add(start);
		} else {
			// Two ways to start a later chapter: lauf passes true to bearbeiten, eigen passes
			// false; eigen is the primary button.
			final javax.swing.JButton lauf = Ui.knopf(t("lp.load.start"), false);
			lauf.setToolTipText(t("lp.load.start.tip2"));
			lauf.addActionListener(ev -> {
				gewaehlt[0] = true;
				dialog.dispose();
				Lernpfad.bearbeiten(nr, true);
				aufbauen(true);
			});
			final javax.swing.JButton eigen = Ui.knopf(t("lp.own"), true);
			eigen.setToolTipText(t("lp.own.tip"));
			eigen.addActionListener(ev -> {
				gewaehlt[0] = true;
				dialog.dispose();
				Lernpfad.bearbeiten(nr, false);
				aufbauen(true);
			});
			knoepfe.add(lauf);
			knoepfe.add(eigen);
		}
		// Nur in der Breite dehnen, nicht in der Höhe.
		knoepfe.setMaximumSize(
				new java.awt.Dimension(Integer.MAX_VALUE, knoepfe.getPreferredSize().height));
		padding.add(knoepfe);

		// Breite setzen, DANN Höhe messen: nur so bricht der Text um, statt künstlich breit zu werden.
		final int breite = 472 - 50;
		// Fixing the width before asking for the height makes each text wrap at that width: title
		// and goal get 472 - 50 = 422 pixels, the hint inside its card 422 - 28 = 394.
		for (final Ui.Text text : texte) {
			text.setSize(text == hinweis ? breite - 28 : breite, Short.MAX_VALUE);
			text.setPreferredSize(new java.awt.Dimension(text == hinweis ? breite - 28 : breite, text.getPreferredSize().height));
		}
		// The panel is then held at 470 pixels wide with the height its wrapped contents need.
		padding.setPreferredSize(new java.awt.Dimension(470, padding.getPreferredSize().height));

		// The default button is picked below by position in the button row: child 0 is always
		// cancel, child 1 the single start button in the first two branches, and child 2 the eigen
		// button in the last.
		dialog.setContentPane(padding);
		// Enter löst den rechten Hauptknopf aus, nie den Abbrechen-Knopf.
		dialog.getRootPane().setDefaultButton(kapitelPfad != 0 || nr == 1
				? (javax.swing.JButton) knoepfe.getComponent(1)
				: (javax.swing.JButton) knoepfe.getComponent(2));
		// Escape schließt das Fenster.
		dialog.getRootPane().registerKeyboardAction(ev -> dialog.dispose(),
				javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_ESCAPE, 0),
				javax.swing.JComponent.WHEN_IN_FOCUSED_WINDOW);
		dialog.setResizable(false);
		dialog.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		// pack sizes the dialog from the preferred sizes fixed above; the dialog is not resizable,
		// so the wrap width stays valid.
		dialog.pack();

		// Mittig über dem Fenster des Nutzers.
		dialog.setLocationRelativeTo(eltern);
		// APPLICATION_MODAL makes this call block until the dialog is disposed by a button, Escape
		// or the close box; only then does the code below run.
		dialog.setVisible(true);

		// Ohne Auswahl geschlossen: zurück zur Übersicht.
		if (!gewaehlt[0]) {
			// Closing without a choice must not leave the user inside a chapter that was never
			// started.
			ansicht = Ansicht.START;
			aufbauen(true);
		}
	}

	// ================================================================== Zustand lesen

	/** Die Phase, die für dieses Kapitel gerade ansteht: Lesen, Üben, Quiz oder Glossar. */
	private int phase(final int kapitelNr) {
		// The answer is a TABS index; e.g. a chapter that is read but not yet practised yields 1,
		// one with practice done but quiz open yields 2.
		final Fortschritt.Stand stand = Lernpfad.fortschritt().stand(kapitelNr);
		final boolean aktiv = Lernpfad.fortschritt().aktiv == kapitelNr;
		// Ein fertiges Kapitel, das erneut bearbeitet wird, beginnt wieder bei der Praxis.
		if (stand.fertig) {
			// A finished chapter normally opens on the glossary (3); only when it has been
			// restarted (aktiv) and its practice is not done again does it open on Practice (1).
			return aktiv && !stand.praxisFertig ? 1 : 3;
		}
		if (!stand.gelesen) {
			return 0;
		}
		return stand.praxisFertig ? 2 : 1;
	}

	/** Eine Phase ist erst offen, wenn die davor geleistet ist. */
	private boolean tabOffen(final int index) {
		final Fortschritt.Stand stand = Lernpfad.fortschritt().stand(nr);
		// Each tab opens once the stage before it is recorded, and everything opens for a finished
		// chapter; Reading is always open, the glossary only when the chapter is finished.
		return switch (index) {
			case 0 -> true;
			case 1 -> stand.gelesen || stand.fertig;
			case 2 -> stand.praxisFertig || stand.fertig;
			default -> stand.fertig;
		};
	}

	/** Baut die sichtbare Leiste neu auf und behält dabei die Scrollposition. */
	void aktualisieren() {
		// A hidden sidebar skips the rebuild; false keeps the current scroll position.
		if (isVisible()) {
			aufbauen(false);
		}
	}

	// ================================================================== Aufbau

	private void aufbauen(final boolean nachOben) {
		// The scroll position is read before the old content is removed so it can be restored
		// after rebuilding.
		final int y = scroll.getVerticalScrollBar().getValue();
		inhalt.removeAll();
		// The old hint panels are discarded with the content; aufgabe registers the ones of this
		// build again.
		hinweise.clear();

		// Ohne gewählten Pfad bleibt nur die Wahl.
		if (ansicht != Ansicht.WAHL && !Lernpfad.gewaehlt()) {
			ansicht = Ansicht.WAHL;
		}

		// Example: on WAHL with a path already chosen the link shows, so the user can go back
		// without switching paths; on WAHL without a path it stays hidden.
		zurueck.setVisible(ansicht != Ansicht.START && (ansicht != Ansicht.WAHL || Lernpfad.gewaehlt()));

		// Each builder also sets the header title: path name on overview and choice, chapter
		// number in a chapter, glossary title in the glossary.
		switch (ansicht) {
			case START -> {
				kopfTitel.setText(t("lernpfad"));
				baueStart();
			}
			case WAHL -> {
				kopfTitel.setText(t("lernpfad"));
				baueWahl();
			}
			case KAPITEL -> {
				kopfTitel.setText(t("lp.chapter", nr));
				baueKapitel();
			}
			case GLOSSAR -> {
				kopfTitel.setText(t("lp.tab.glossary"));
				baueGlossar();
			}
		}

		// Den Rest nach oben drücken statt lange Abschnitte zu strecken.
		inhalt.add(Box.createVerticalGlue());
		inhalt.revalidate();
		inhalt.repaint();
		// Deferred to a later event so the new content can be laid out before the position is set;
		// true scrolls to the top, false restores the saved value.
		SwingUtilities.invokeLater(() -> scroll.getVerticalScrollBar().setValue(nachOben ? 0 : y));
	}

	/** Übersicht der Kapitel: wo man steht, was noch fehlt. */
	private void baueStart() {
		final Fortschritt fortschritt = Lernpfad.fortschritt();
		final Pfad pfad = Lernpfad.pfad();

		// Nur bei zwei Pfaden wird der Pfad über der Überschrift genannt, in seiner Farbe.
		if (Lernpfad.zweiPfade()) {
			// The path label only appears when Lernpfad offers two paths, coloured with the path's
			// accent from PFAD_FARBE.
			inhalt.add(Ui.label(t(pfad.textKey()).toUpperCase(java.util.Locale.ROOT), 11.5f, true, PFAD_FARBE.get(pfad)));
			inhalt.add(Ui.abstand(2));
		}
		inhalt.add(Ui.label(t("lp.start.title"), 20f, true, Theme.INK));
		inhalt.add(Ui.abstand(4));
		inhalt.add(new Ui.Text(t(pfad == Pfad.STANDARD ? "lp.start.intro.standard" : "lp.start.intro"), 13f, Theme.INK_2));
		inhalt.add(Ui.abstand(12));

		final int fertig = fortschritt.fertigeKapitel();
		// The bar is the share of finished chapters, e.g. 3 of 8 fills it to 0.375; the label
		// below prints the same two numbers.
		inhalt.add(new Ui.Balken((double) fertig / fortschritt.kapitelAnzahl(), Theme.LED_GREEN));
		inhalt.add(Ui.abstand(4));
		inhalt.add(Ui.label(t("lp.start.done", fertig, fortschritt.kapitelAnzahl()), 12f, true, Theme.LED_GREEN));
		inhalt.add(Ui.abstand(14));

		// Computed once so every chapter row compares against the same current chapter.
		final int aktuell = fortschritt.aktuell();
		for (final Kapitel kapitel : Lernpfad.kapitel()) {
			inhalt.add(kapitelZeile(kapitel, aktuell));
			inhalt.add(Ui.abstand(8));
		}

		inhalt.add(Ui.abstand(8));
		final javax.swing.JButton glossarAlle = Ui.knopf(t("lp.glossary.all"), false);
		glossarAlle.addActionListener(ev -> {
			ansicht = Ansicht.GLOSSAR;
			aufbauen(true);
		});
		inhalt.add(glossarAlle);

		inhalt.add(Ui.abstand(12));
		// The path-switch link only appears when Lernpfad says a choice is possible; it opens the
		// path choice without resetting anything.
		if (Lernpfad.auswahlMoeglich()) {
			final javax.swing.JButton kurs = Ui.link(t("lp.path.switch"));
			kurs.setFont(Theme.font(Font.PLAIN, 12f));
			kurs.setToolTipText(t("lp.path.switch.tip"));
			kurs.addActionListener(ev -> {
				ansicht = Ansicht.WAHL;
				aufbauen(true);
			});
			inhalt.add(kurs);
		}
		// Zurücksetzen nur, wenn es Fortschritt gibt.
		if (!fortschritt.leer()) {
			inhalt.add(Ui.abstand(4));
			final javax.swing.JButton reset = Ui.link(t("lp.reset"));
			reset.setFont(Theme.font(Font.PLAIN, 12f));
			reset.setForeground(Theme.INK_3);
			reset.addActionListener(ev -> {
				// Resetting needs a Yes in the confirmation; No or closing the dialog leaves
				// progress untouched.
				if (bestaetigt(t("lp.reset.title"), t("lp.reset.text"))) {
					Lernpfad.zuruecksetzen();
					// Zurück auf den Start, nicht im alten Kapitel stehen bleiben.
					ansicht = Ansicht.START;
					aufbauen(true);
				}
			});
			inhalt.add(reset);
		}
	}

	// ================================================================== Kurswahl

	/** Akzentfarbe je Pfad, für hellen und dunklen Modus. */
	private static final Map<Pfad, Color> PFAD_FARBE = new EnumMap<>(Pfad.class);
	static {
		// EnumMap keyed by path; these two are the only entries, and the second colour is given as
		// a light and a dark variant to Theme.farbe.
		PFAD_FARBE.put(Pfad.STANDARD, Theme.LED_GREEN);
		PFAD_FARBE.put(Pfad.FORTGESCHRITTEN, Theme.farbe(0x5638C4, 0xB7A6FF));
	}

	/** Die Wahl des Pfades: eine Karte je Pfad. */
	private void baueWahl() {
		inhalt.add(Ui.label(t("lp.choose.title"), 20f, true, Theme.INK));
		inhalt.add(Ui.abstand(4));
		inhalt.add(new Ui.Text(t("lp.choose.intro"), 13f, Theme.INK_2));
		inhalt.add(Ui.abstand(14));

		// One card per value of Pfad, in declaration order, each with its own start or continue
		// button.
		for (final Pfad pfad : Pfad.values()) {
			inhalt.add(pfadKarte(pfad));
			inhalt.add(Ui.abstand(12));
		}

		inhalt.add(new Ui.Text(t("lp.choose.note"), 12f, Theme.INK_3));
	}

	private JComponent pfadKarte(final Pfad pfad) {
		// A card counts as selected only when a path is chosen at all and it is this one.
		final boolean gewaehlt = Lernpfad.gewaehlt() && Lernpfad.pfad() == pfad;
		final Color akzent = PFAD_FARBE.get(pfad);
		final Ui.Karte karte = new Ui.Karte(Theme.SURFACE, gewaehlt ? akzent : Theme.LINE);
		// The left accent edge always uses the path colour; the border uses it only on the
		// selected card.
		karte.kante = akzent;
		karte.setBorder(BorderFactory.createEmptyBorder(14, 18, 14, 14));

		final JPanel kopf = new JPanel(new BorderLayout(8, 0));
		kopf.setOpaque(false);
		kopf.setAlignmentX(java.awt.Component.LEFT_ALIGNMENT);
		kopf.add(Ui.label(t(pfad.textKey()), 16f, true, Theme.INK), BorderLayout.WEST);
		kopf.add(Ui.label(t("lp.choose.chapters", pfad.kapitel), 12f, true, akzent), BorderLayout.EAST);
		// Nur in der Breite dehnen, nicht in der Höhe.
		kopf.setMaximumSize(new java.awt.Dimension(Integer.MAX_VALUE, kopf.getPreferredSize().height));
		karte.add(kopf);

		karte.add(Ui.abstand(6));
		karte.add(new Ui.Text(t(pfad.textKey() + ".text"), 12.5f, Theme.INK_2));
		karte.add(Ui.abstand(6));
		karte.add(new Ui.Text(t(pfad.textKey() + ".topics"), 12f, Theme.INK_3));

		// Vorhandener Fortschritt in diesem Pfad wird angezeigt.
		final Fortschritt stand = Lernpfad.stand(pfad);
		// Progress is read for this card's path, not the active one, so a path used earlier shows
		// its finished chapters here.
		if (!stand.leer()) {
			karte.add(Ui.abstand(6));
			karte.add(Ui.label(t("lp.start.done", stand.fertigeKapitel(), pfad.kapitel), 12f, true, Theme.LED_GREEN));
		}

		karte.add(Ui.abstand(10));
		// The selected path offers a secondary back button; the others a primary button labelled
		// start or continue depending on whether that path has progress.
		final javax.swing.JButton knopf = Ui.knopf(gewaehlt ? t("lp.choose.back")
				: (stand.leer() ? t("lp.choose.start") : t("lp.choose.continue")), !gewaehlt);
		// Switching only happens for a different path; either way zeigeStart then decides between
		// a chapter and the overview.
		knopf.addActionListener(ev -> {
			if (!gewaehlt) {
				Lernpfad.waehlen(pfad);
			}
			zeigeStart();
		});
		karte.add(knopf);
		return karte;
	}

	/** Eine Kapitelkarte in der Übersicht; freigeschaltete Kapitel lassen sich anklicken. */
	private JComponent kapitelZeile(final Kapitel kapitel, final int aktuell) {
		final Fortschritt fortschritt = Lernpfad.fortschritt();
		final Fortschritt.Stand stand = fortschritt.stand(kapitel.nummer);
		final boolean offen = fortschritt.freigeschaltet(kapitel.nummer);

		// Precedence of the ring status: finished beats locked, locked beats current, and
		// everything else is just open.
		final var status = stand.fertig ? Ui.Status.FERTIG : !offen ? Ui.Status.GESPERRT
				: kapitel.nummer == aktuell ? Ui.Status.AKTUELL : Ui.Status.OFFEN;

		// Das aktuelle und das gerade bearbeitete Kapitel werden hervorgehoben.
		final boolean aktiv = kapitel.nummer == aktuell || fortschritt.aktiv == kapitel.nummer;
		// Highlighted when the row is the next chapter to do or the one in progress; the same
		// border colour is restored in mouseExited.
		final Ui.Karte karte = new Ui.Karte(aktiv ? Ui.BLAU_HELL : Theme.SURFACE,
				aktiv ? Theme.farbe(0xC9DAF8, 0x2F4E80) : Theme.LINE);
		karte.setLayout(new BorderLayout(12, 0));

		final javax.swing.JLabel ring = new javax.swing.JLabel(new Ui.Kreis(status, String.valueOf(kapitel.nummer), 30));
		ring.setVerticalAlignment(javax.swing.SwingConstants.TOP);
		karte.add(ring, BorderLayout.WEST);

		final JPanel text = Ui.spalte();

		final Ui.Text titel = new Ui.Text(kapitel.titel, 14f, offen ? Theme.INK : Theme.INK_3, true);
		text.add(titel);

		text.add(Ui.abstand(2));
		text.add(Ui.label(statusText(kapitel), 12f, false, stand.fertig ? Theme.LED_GREEN : Theme.INK_3));

		// Fortschrittsbalken nur für begonnene, noch nicht fertige Kapitel.
		if (offen && !stand.fertig && (stand.gelesen || stand.seite > 0)) {
			// Only an unlocked, unfinished chapter that has been read or paged past page one gets
			// the bar, filled by anteil.
			text.add(Ui.abstand(6));
			text.add(new Ui.Balken(anteil(kapitel), Theme.PATCH_BLUE));
		}
		karte.add(text, BorderLayout.CENTER);

		// Only unlocked chapters react to the mouse; locked ones explain themselves in a tooltip
		// instead.
		if (offen) {
			karte.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			karte.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseReleased(final MouseEvent ev) {
					// Ui.klick decides whether the release counts as a click; anything else is
					// ignored.
					if (!Ui.klick(ev)) {
						return;
					}
					oeffneKapitel(kapitel.nummer);
				}

				@Override
				public void mouseEntered(final MouseEvent ev) {
					karte.rand = Theme.PATCH_BLUE;
					karte.repaint();
				}

				@Override
				public void mouseExited(final MouseEvent ev) {
					karte.rand = aktiv ? Theme.farbe(0xC9DAF8, 0x2F4E80) : Theme.LINE;
					karte.repaint();
				}
			});
		} else {
			// The lock tooltip names the chapter before this one, e.g. chapter 4 points to chapter
			// 3.
			karte.setToolTipText(t("lp.locked.chapter", kapitel.nummer - 1));
		}
		return karte;
	}

	/** Eine Statuszeile pro Kapitel: was genau offen ist. */
	private String statusText(final Kapitel kapitel) {
		final Fortschritt fortschritt = Lernpfad.fortschritt();
		final Fortschritt.Stand stand = fortschritt.stand(kapitel.nummer);

		// A finished chapter that has been restarted shows the repeat status until its practice is
		// done again.
		if (stand.fertig) {
			return fortschritt.aktiv == kapitel.nummer && !stand.praxisFertig ? t("lp.status.repeat")
					: t("lp.status.done");
		}
		if (!fortschritt.freigeschaltet(kapitel.nummer)) {
			return t("lp.status.locked");
		}
		// Example: not yet read, stored page 2 of 6 pages prints page 3 of 6; an untouched chapter
		// (page 0) shows the ready text.
		if (!stand.gelesen) {
			// Beim Lesen die aktuelle Seite von allen nennen.
			return stand.seite > 0
					? t("lp.status.reading", stand.seite + 1, kapitel.seiten.size()) : t("lp.status.ready");
		}
		if (!stand.praxisFertig) {
			// Counts tasks recorded as done against the chapter's current task list from Lernpfad.
			return t("lp.status.practice", stand.erledigt.size(), Lernpfad.aufgaben(kapitel.nummer).size());
		}
		return t("lp.status.quiz");
	}

	/** Wie weit ein Kapitel ist: Lesen und Quiz zählen je ein Viertel, Üben die Hälfte. */
	private double anteil(final Kapitel kapitel) {
		final Fortschritt.Stand stand = Lernpfad.fortschritt().stand(kapitel.nummer);
		// Reading counts the open page as reached: page 1 of 4 gives (1 + 1) / 4 = 0.5; a chapter
		// without pages counts as fully read.
		final double lesen = kapitel.seiten.isEmpty() ? 1
				: (stand.gelesen ? 1 : (stand.seite + 1) / (double) kapitel.seiten.size());
		final int aufgaben = Lernpfad.aufgaben(kapitel.nummer).size();
		// Practice is done tasks over all tasks, e.g. 3 of 6 gives 0.5; with no tasks and practice
		// not finished it counts 0.
		final double uebung = stand.praxisFertig ? 1
				: aufgaben == 0 ? 0 : stand.erledigt.size() / (double) aufgaben;
		// The quiz has one slot per question plus one per wrong answer: 5 questions, 1 error and 2
		// still open give 1 - 2 / 6, about 0.67; max(1, ...) avoids a division by zero.
		final double quiz = stand.fertig ? 1
				: stand.quizOffen == null
						? 0 : 1 - stand.quizOffen.size() / (double) Math.max(1, kapitel.quiz.size() + stand.quizFehler);
		// Weighted sum: with 0.5 reading, 0.5 practice and no quiz the bar reads 0.125 + 0.25 + 0
		// = 0.375.
		return 0.25 * lesen + 0.5 * uebung + 0.25 * quiz;
	}

	// ================================================================== Kapitelansicht

	private void baueKapitel() {
		final Kapitel kapitel = Lernpfad.kapitel(nr);

		// ---- Kopf des Kapitels: wo man ist und was es soll
		final Ui.Text titel = new Ui.Text(kapitel.titel, 20f, Theme.INK, true);
		inhalt.add(titel);
		inhalt.add(Ui.abstand(4));
		inhalt.add(new Ui.Text(kapitel.ziel, 13f, Theme.INK_2));
		inhalt.add(Ui.abstand(12));

		// The banner depends on whether this chapter is in progress or finished; null adds nothing
		// and no spacing.
		final JComponent banner = banner();
		if (banner != null) {
			inhalt.add(banner);
			inhalt.add(Ui.abstand(12));
		}

		// Lesen-Tab: die aufgeschlagene Seite gilt als gelesen, sobald sie gezeigt wird.
		if (tab == 0 && !kapitel.seiten.isEmpty()) {
			// Clamped again because the chapter's page count may have changed since seite was set.
			seite = Math.max(0, Math.min(seite, kapitel.seiten.size() - 1));
			// Every rebuild of the reading tab records the shown page, and it runs before the tab
			// row is built, so the tab row sees the progress that call records.
			Lernpfad.seiteGelesen(nr, seite);
		}

		// ---- Die vier Lehrphasen als Reiter.
		inhalt.add(new Reiter());
		inhalt.add(Ui.abstand(14));

		// A requested tab that is still locked, e.g. Practice before reading is recorded, falls
		// back to Reading.
		if (!tabOffen(tab)) {
			tab = 0;
		}

		switch (tab) {
			case 0 -> baueLesen(kapitel);
			case 1 -> bauePraxis(kapitel);
			case 2 -> baueQuiz(kapitel);
			default -> baueKapitelGlossar(kapitel);
		}
	}

	/**
	 * Die Zeile über den Reitern: bei aktivem Kapitel der Prüfhinweis samt Neustart, sonst Wiederholen oder Starten.
	 * Liefert {@code null}, wenn nichts zu zeigen ist.
	 */
	private JComponent banner() {
		final Fortschritt fortschritt = Lernpfad.fortschritt();
		final Fortschritt.Stand stand = fortschritt.stand(nr);

		// The chapter in progress gets a slim status row; a chapter not in progress gets a repeat
		// card if finished, else a start row.
		if (fortschritt.aktiv == nr) {
			// Nothing to show once a chapter in progress is both finished and practised again.
			if (stand.fertig && stand.praxisFertig) {
				return null;
			}
			final JPanel zeile = new JPanel(new BorderLayout());
			zeile.setOpaque(false);
			zeile.setAlignmentX(java.awt.Component.LEFT_ALIGNMENT);
			final javax.swing.JLabel hinweis = Ui.label(t("lp.checking"), 12f, true, Theme.LED_GREEN);
			hinweis.setIcon(new Ui.Zeichen(Ui.Symbol.PUNKT, Theme.LED_GREEN, 14));
			hinweis.setIconTextGap(3);
			zeile.add(hinweis, BorderLayout.WEST);
			// The restart link only makes sense once there is something to restart, i.e. after
			// reading or completion.
			if (stand.gelesen || stand.fertig) {
				final javax.swing.JButton neu = Ui.link(t("lp.load.start"));
				neu.setFont(Theme.font(Font.PLAIN, 12f));
				neu.setToolTipText(t("lp.load.start.tip1"));
				neu.addActionListener(ev -> {
					// Restarting asks first; on Yes the chapter is restarted through bearbeiten
					// and the view jumps to Practice.
					if (bestaetigt(t("lp.load.start.q"), t("lp.load.start.text", nr))) {
						Lernpfad.bearbeiten(nr, true);
						tab = 1;
						aufbauen(true);
					}
				});
				zeile.add(neu, BorderLayout.EAST);
			}
			zeile.setMaximumSize(new java.awt.Dimension(Integer.MAX_VALUE, zeile.getPreferredSize().height));
			return zeile;
		}

		final Ui.Karte karte = new Ui.Karte(stand.fertig ? Ui.GRUEN_HELL : Ui.AMBER_HELL, null);
		if (stand.fertig) {
			karte.add(new Ui.Text(t("lp.done.text"), 12.5f, Theme.INK_2));
			karte.add(Ui.abstand(8));
			final javax.swing.JButton nochmal = Ui.knopf(t("lp.repeat"), false);
			// Repeating a finished chapter starts it over through bearbeiten and shows reading
			// from the first page.
			nochmal.addActionListener(ev -> {
				Lernpfad.bearbeiten(nr, true);
				tab = 0;
				seite = 0;
				aufbauen(true);
			});
			karte.add(nochmal);
		} else {
			// Noch nicht begonnen: der Knopf öffnet das Startfenster.
			final JPanel zeile = new JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 0, 0));
			zeile.setOpaque(false);
			zeile.setAlignmentX(java.awt.Component.LEFT_ALIGNMENT);
			// Same label choice as in the start window: the variant chapter gets the final label,
			// all others the chapter label.
			final javax.swing.JButton knopf = Ui.knopf(t(nr == Lernpfad.pfad().variantenKapitel() ? "lp.final.start" : "lp.chapter.start"), true);
			// The button goes through startFenster, so its guard against a second dialog and its
			// checks of active and finished apply here too.
			knopf.addActionListener(ev -> startFenster());
			zeile.add(knopf);
			zeile.setMaximumSize(new java.awt.Dimension(Integer.MAX_VALUE, zeile.getPreferredSize().height));
			return zeile;
		}
		return karte;
	}

	/** Übersetzt einen Schlüssel; mit Werten wird formatiert. */
	static String t(final String schluessel, final Object... werte) {
		// With no values the text is fetched as is; with values it is formatted, e.g.
		// t("lp.chapter", 3) fills in 3.
		return werte.length == 0 ? Texts.get(schluessel) : Texts.format(schluessel, werte);
	}

	/** Ja/Nein-Rückfrage; {@code true} bei Ja. */
	private boolean bestaetigt(final String titel, final String text) {
		// Only an explicit Yes counts; No and closing the dialog both return false.
		return JOptionPane.showConfirmDialog(this, text, titel, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
	}

	// ------------------------------------------------------------------ Die Reiter

	/**
	 * Vier Lehrphasen als Reiter: ausgewählt, gesperrte Phasen ausgegraut und mit Grund.
	 */
	private final class Reiter extends JPanel {

		private static final long serialVersionUID = 1L;

		Reiter() {
			setOpaque(false);
			// One row with a column per phase, so the four buttons always share the width equally,
			// 4 pixels apart.
			setLayout(new GridLayout(1, TABS.length, 4, 0));
			setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
			setAlignmentX(java.awt.Component.LEFT_ALIGNMENT);

			for (int i = 0; i < TABS.length; i++) {
				final int index = i;
				final boolean offen = tabOffen(i);
				final javax.swing.JButton knopf = new javax.swing.JButton(t(TABS[i]));
				// Gesperrte Phasen tragen ein Schloss.
				if (!offen) {
					knopf.setIcon(new Ui.Zeichen(Ui.Symbol.SCHLOSS, Theme.INK_3, 12));
					// Using the same icon when disabled keeps the lock visible instead of letting
					// Swing derive a greyed copy.
					knopf.setDisabledIcon(knopf.getIcon());
					knopf.setIconTextGap(3);
					knopf.setMargin(new java.awt.Insets(0, 0, 0, 0));
				}
				knopf.setFont(Theme.font(Font.BOLD, 12.5f));
				knopf.setFocusable(false);
				knopf.setEnabled(offen);
				// The selected tab gets white text because paintComponent draws a blue pill behind
				// it.
				knopf.setForeground(i == tab ? Color.WHITE : (offen ? Theme.INK_2 : Theme.INK_3));
				knopf.setContentAreaFilled(false);
				knopf.setBorderPainted(false);
				knopf.setOpaque(false);
				knopf.setCursor(Cursor.getPredefinedCursor(offen ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
				knopf.setToolTipText(offen ? null : sperrGrund(i));
				// Switching tabs also drops a pending quiz result, so returning to the quiz shows
				// the next open question.
				knopf.addActionListener(ev -> {
					tab = index;
					quizErgebnis = null;
					aufbauen(true);
				});
				add(knopf);
			}

			// Feste Höhe.
			setMaximumSize(new java.awt.Dimension(Integer.MAX_VALUE, 40));
			setPreferredSize(new java.awt.Dimension(300, 40));
		}

		@Override
		protected void paintComponent(final Graphics g0) {
			// The buttons paint no background, so this track and the pill behind the selected
			// button show through; corner radius equals the height for round ends.
			final Graphics2D g = Theme.smooth(g0.create());
			try {
				final int h = getHeight();
				g.setColor(Theme.farbe(0xEEF2F6, 0x223040));
				g.fill(new java.awt.geom.RoundRectangle2D.Double(0, 0, getWidth(), h, h, h));
				// getComponent(tab) expects tab to be a valid index from 0 to 3, one per button
				// added in the constructor.
				final Component aktuell = getComponent(tab);
				g.setColor(Theme.PATCH_BLUE);
				g.fill(new java.awt.geom.RoundRectangle2D.Double(aktuell.getX(), aktuell.getY(), aktuell.getWidth(),
						aktuell.getHeight(), aktuell.getHeight(), aktuell.getHeight()));
			} finally {
				g.dispose();
			}
		}
	}

	/** Warum eine Phase zu ist — genannt statt nur ausgegraut. */
	private String sperrGrund(final int index) {
		// Reading is always open, so index 0 never needs a reason; every index other than 1 and 2
		// falls to the quiz reason.
		return switch (index) {
			case 1 -> t("lp.lock.read");
			case 2 -> t("lp.lock.practice");
			default -> t("lp.lock.quiz");
		};
	}

	// ------------------------------------------------------------------ Lesen

	private void baueLesen(final Kapitel kapitel) {
		if (kapitel.seiten.isEmpty()) {
			inhalt.add(new Ui.Text(t("lp.nopages"), 13f, Theme.INK_3));
			return;
		}
		// seite has already been clamped in baueKapitel, so this lookup stays within the page
		// list.
		final Kapitel.Seite p = kapitel.seiten.get(seite);

		inhalt.add(Ui.label(t("lp.page", seite + 1, kapitel.seiten.size()), 12f, true, Theme.PATCH_BLUE));
		inhalt.add(Ui.abstand(2));
		inhalt.add(new Ui.Text(p.titel, 17f, Theme.INK, true));
		inhalt.add(Ui.abstand(10));

		for (final Kapitel.Block block : p.bloecke) {
			inhalt.add(block(block));
			inhalt.add(Ui.abstand(10));
		}

		inhalt.add(Ui.abstand(6));
		final JPanel blaettern = new JPanel(new BorderLayout());
		blaettern.setOpaque(false);
		blaettern.setAlignmentX(java.awt.Component.LEFT_ALIGNMENT);
		// No back button on the first page; the forward button stays on the right either way.
		if (seite > 0) {
			final javax.swing.JButton zurueck = Ui.knopf(t("lp.back"), false);
			zurueck.addActionListener(ev -> {
				seite--;
				aufbauen(true);
			});
			blaettern.add(zurueck, BorderLayout.WEST);
		}
		// Before the last page the button turns the page; on the last one it leads to Practice,
		// which falls back to Reading if still locked.
		if (seite < kapitel.seiten.size() - 1) {
			final javax.swing.JButton weiter = Ui.knopf(t("lp.next"), true);
			weiter.addActionListener(ev -> {
				seite++;
				aufbauen(true);
			});
			blaettern.add(weiter, BorderLayout.EAST);
		} else {
			// Am Ende: nicht einfach stehen bleiben, sondern zum nächsten Schritt führen.
			final javax.swing.JButton weiter = Ui.knopf(t("lp.to.practice"), true);
			weiter.addActionListener(ev -> {
				tab = 1;
				aufbauen(true);
			});
			blaettern.add(weiter, BorderLayout.EAST);
		}
		blaettern.setMaximumSize(new java.awt.Dimension(Integer.MAX_VALUE, blaettern.getPreferredSize().height));
		inhalt.add(blaettern);
	}

	private JComponent block(final Kapitel.Block block) {
		return switch (block.art) {
			// The block's text serves as the image key for both the light and the dark image.
			case BILD -> new Ui.Bild(Lernpfad.bild(block.text), Lernpfad.bildDunkel(block.text), block.unterschrift);
			case TABELLE -> new Ui.Tabelle(block.zeilen);
			case LISTE -> {
				final JPanel s = Ui.spalte();
				int n = 0;
				for (final String punkt : block.punkte) {
					final Ui.Zeile zeile = new Ui.Zeile(8);
					// The counter starts at 0 and is pre-incremented, so numbered items read 1.,
					// 2., 3.; unnumbered ones get a bullet.
					final String markierung = block.nummeriert ? (++n) + "." : "•";
					final javax.swing.JLabel m = Ui.label(markierung, block.nummeriert ? 13.5f : 14f, true,
							Theme.PATCH_BLUE);
					m.setVerticalAlignment(javax.swing.SwingConstants.TOP);
					if (block.nummeriert) {
						// Numbered markers get a fixed 18-pixel width so item texts line up even
						// when the number grows to two digits.
						m.setPreferredSize(new java.awt.Dimension(18, m.getPreferredSize().height));
					}
					zeile.add(m, BorderLayout.WEST);
					zeile.add(new Ui.Text(punkt, 13.5f, Theme.INK_2), BorderLayout.CENTER);
					s.add(zeile);
					s.add(Ui.abstand(4));
				}
				yield s;
			}
			case MERKE, TIPP -> {
				// Note blocks are blue with the note label, tip blocks amber with the tip label;
				// both get a coloured left edge.
				final boolean merke = block.art == Kapitel.BlockArt.MERKE;
				final Ui.Karte karte = new Ui.Karte(merke ? Ui.BLAU_HELL : Ui.AMBER_HELL, null);
				karte.kante = merke ? Theme.PATCH_BLUE : Theme.MARKER_AMBER;
				karte.add(Ui.label(merke ? t("lp.note") : t("lp.tip"), 12f, true,
						merke ? Theme.PATCH_BLUE : Theme.farbe(0xB57609, 0xF0B04A)));
				karte.add(Ui.abstand(3));
				karte.add(new Ui.Text(block.text, 13f, Theme.INK));
				yield karte;
			}
			default -> new Ui.Text(block.text, 13.5f, Theme.INK_2);
		};
	}

	// ------------------------------------------------------------------ Praxis

	/**
	 * Die Aufgaben, hintereinander als Karten, gegliedert nach Gruppen. Gesperrte Gruppen zeigen nur ihren Kopf
	 * und den Grund der Sperre.
	 */
	private void bauePraxis(final Kapitel kapitel) {
		final Fortschritt fortschritt = Lernpfad.fortschritt();
		final Fortschritt.Stand stand = fortschritt.stand(nr);
		final List<Kapitel.Aufgabe> aufgaben = Lernpfad.aufgaben(nr);

		// Outside the chapter in progress the tasks are still listed, with a notice above them
		// that answers are not yet checked.
		if (fortschritt.aktiv != nr) {
			final Ui.Karte gesperrt = new Ui.Karte(Ui.AMBER_HELL, null);
			gesperrt.add(new Ui.Text(t("lp.practice.notyet"), 12.5f, Theme.INK_2));
			inhalt.add(gesperrt);
			inhalt.add(Ui.abstand(12));
		}

		// Done tasks are counted against the current task list; an empty list gives an empty bar
		// instead of a division by zero.
		int erledigt = 0;
		for (final Kapitel.Aufgabe a : aufgaben) {
			if (stand.erledigt.contains(a.id)) {
				erledigt++;
			}
		}
		inhalt.add(new Ui.Balken(aufgaben.isEmpty() ? 0 : erledigt / (double) aufgaben.size(), Theme.LED_GREEN));
		inhalt.add(Ui.abstand(4));
		inhalt.add(Ui.label(t("lp.tasks.done", erledigt, aufgaben.size()), 12f, true, Theme.INK_2));
		inhalt.add(Ui.abstand(12));

		// Die eine aktuelle Aufgabe heben wir hervor: dort geht es jetzt weiter.
		String naechste = null;
		// The highlighted task is the first one not yet done whose group is open; if none
		// qualifies, no task is highlighted.
		for (final Kapitel.Aufgabe a : aufgaben) {
			if (!stand.erledigt.contains(a.id) && Lernpfad.gruppeOffen(nr, a.gruppe)) {
				naechste = a.id;
				break;
			}
		}

		// Group headers are printed when the group number changes, so the tasks of one group must
		// follow each other; tasks with a negative group get no header.
		int vorigeGruppe = -1;
		for (final Kapitel.Aufgabe a : aufgaben) {
			// Beim Wechsel der Gruppe ihren Kopf zeigen; eine gesperrte Gruppe sagt, dass sie gesperrt ist.
			if (a.gruppe != vorigeGruppe && a.gruppe >= 0) {
				vorigeGruppe = a.gruppe;
				final Kapitel.Gruppe g = kapitel.gruppen.get(vorigeGruppe);
				final boolean offen = Lernpfad.gruppeOffen(nr, vorigeGruppe);
				inhalt.add(Ui.abstand(6));
				if (offen) {
					inhalt.add(new Ui.Text(g.titel, 15f, Theme.INK, true));
				} else {
					final javax.swing.JLabel gesperrt = Ui.label(g.titel, 15f, true, Theme.INK_3);
					gesperrt.setIcon(new Ui.Zeichen(Ui.Symbol.SCHLOSS, Theme.INK_3, 15));
					inhalt.add(gesperrt);
				}
				if (!g.text.isEmpty()) {
					inhalt.add(Ui.abstand(3));
					inhalt.add(new Ui.Text(g.text, 12.5f, Theme.INK_2));
				}
				inhalt.add(Ui.abstand(10));
				if (!offen) {
					inhalt.add(Ui.label(t("lp.lock.part"), 12f, false, Theme.INK_3));
					inhalt.add(Ui.abstand(10));
					// A locked group shows its header, text and lock notice, then skips its first
					// task here.
					continue;
				}
			}
			// Later tasks of the same locked group are skipped here, since the header branch is
			// not entered for them.
			if (a.gruppe >= 0 && !Lernpfad.gruppeOffen(nr, a.gruppe)) {
				continue;
			}
			inhalt.add(aufgabe(a, stand, a.id.equals(naechste)));
			inhalt.add(Ui.abstand(10));
		}

		// The way to the quiz only appears once practice is recorded as finished.
		if (stand.praxisFertig) {
			inhalt.add(Ui.abstand(4));
			final javax.swing.JButton weiter = Ui.knopf(t("lp.to.quiz"), true);
			weiter.addActionListener(ev -> {
				tab = 2;
				aufbauen(true);
			});
			inhalt.add(weiter);
		}
	}

	private JComponent aufgabe(final Kapitel.Aufgabe aufgabe, final Fortschritt.Stand stand, final boolean naechste) {
		final boolean fertig = stand.erledigt.contains(aufgabe.id);

		// Done tasks are tinted green, the next task gets a blue border, all others the plain
		// line.
		final Color toenung = fertig ? Ui.GRUEN_HELL : Theme.SURFACE;
		final Color rand = fertig ? Theme.farbe(0xBFE6CF, 0x2C5B43) : naechste ? Theme.PATCH_BLUE : Theme.LINE;
		final Ui.Karte karte = new Ui.Karte(toenung, rand);
		karte.setLayout(new BorderLayout(10, 0));

		final javax.swing.JLabel ring = new javax.swing.JLabel(new Ui.Kreis(
				fertig ? Ui.Status.FERTIG : naechste ? Ui.Status.AKTUELL : Ui.Status.OFFEN, "", 22));
		ring.setVerticalAlignment(javax.swing.SwingConstants.TOP);
		karte.add(ring, BorderLayout.WEST);

		final JPanel text = Ui.spalte();

		final javax.swing.JLabel kopf = Ui.label(
				t("lp.task", Lernpfad.anzeige(nr, aufgabe.id)), 11.5f, true,
				fertig ? Theme.LED_GREEN : Theme.PATCH_BLUE);
		text.add(kopf);
		text.add(Ui.abstand(3));

		// Beginnt die Aufgabe mit einem Zitat, wird der erste Absatz als Ticket gerahmt.
		final boolean ticket = aufgabe.text.startsWith("„") || aufgabe.text.startsWith("\"")
				|| aufgabe.text.startsWith("“");
		// Framing applies only when the task text starts with an opening quote and only to a first
		// block that is a paragraph.
		boolean ersterBlock = true;
		for (final Kapitel.Block block : aufgabe.bloecke) {
			if (!ersterBlock) {
				text.add(Ui.abstand(6));
			}
			if (ersterBlock && ticket && block.art == Kapitel.BlockArt.ABSATZ) {
				final Ui.Karte zettel = new Ui.Karte(Theme.farbe(0xF3F5F8, 0x1C2835), null);
				zettel.kante = Theme.INK_3;
				zettel.setBorder(BorderFactory.createEmptyBorder(8, 12, 8, 10));
				zettel.add(Ui.label(t("lp.ticket"), 11f, true, Theme.INK_3));
				zettel.add(Ui.abstand(2));
				// Strips the opening quote plus following spaces and the closing quote plus spaces
				// before it, e.g. „Server down“ becomes Server down.
				zettel.add(new Ui.Text(
						block.text.replaceAll("^[„\"“]\\s*", "").replaceAll("\\s*[“\"”]$", ""),
						13f, Theme.INK));
				text.add(zettel);
			} else {
				text.add(aufgabenBlock(block));
			}
			ersterBlock = false;
		}

		// Die Ursache erst nach erledigter Aufgabe zeigen.
		if (fertig && !aufgabe.ursache.isEmpty()) {
			text.add(Ui.abstand(6));
			text.add(new Ui.Text("**" + t("lp.cause") + "** " + aufgabe.ursache, 12.5f, Theme.INK_2));
		}

		// The cause text above only appears on a done task; the question is shown in either state,
		// read-only once done.
		if (aufgabe.hatFrage()) {
			text.add(Ui.abstand(8));
			text.add(frage(aufgabe, stand, fertig));
		}

		// Tipp und Schrittplan teilen sich einen Schalter.
		if (!fertig && (!aufgabe.tipp.isEmpty() || Lernpfad.hatSchritte(aufgabe.id))) {
			text.add(Ui.abstand(6));
			// Tip and step plan are hidden by default; the state is kept per task id so it
			// survives rebuilds.
			final boolean offen = tippOffen.getOrDefault(aufgabe.id, false);
			final javax.swing.JButton tipp = Ui.link(offen ? t("lp.tip.hide") : t("lp.tip.show"));
			tipp.setFont(Theme.font(Font.PLAIN, 12f));
			// Toggling rebuilds without scrolling to the top, so the card stays where the user
			// clicked.
			tipp.addActionListener(ev -> {
				tippOffen.put(aufgabe.id, !offen);
				aufbauen(false);
			});
			text.add(tipp);
			if (offen) {
				// The panel is registered under the task id so hinweiseAuffrischen can refill it
				// alone when the rule state changes.
				final Hinweis hinweis = new Hinweis(aufgabe, Ui.spalte());
				hinweise.put(aufgabe.id, hinweis);
				fuelleHinweis(hinweis, Lernpfad.stand(nr, aufgabe));
				text.add(hinweis.flaeche);
			}
		}

		karte.add(text, BorderLayout.CENTER);
		return karte;
	}

	// ================================================================== Der Schrittplan

	/**
	 * Eine offene Hinweisfläche mit der Signatur des Standes, aus dem sie gefüllt wurde; so lässt sie sich einzeln
	 * nachziehen.
	 */
	private static final class Hinweis {
		final Kapitel.Aufgabe aufgabe;
		final JPanel flaeche;
		/**
		 * Signature of the rule state this panel was last filled from; null until fuelleHinweis
		 * runs.
		 */
		String gezeigt;

		Hinweis(final Kapitel.Aufgabe a, final JPanel f) {
			aufgabe = a;
			flaeche = f;
		}
	}

	/**
	 * Ein Fingerabdruck des Regelstandes: erledigt, zu früh und der aktuelle Wert je Schritt. Ändert er sich, wird
	 * die Hinweisfläche neu gefüllt.
	 */
	private static String signatur(final List<Regel.Stand> s) {
		// No rule state yields "-", an empty list yields "", so the two cases never compare equal.
		if (s == null) {
			return "-";
		}
		final StringBuilder b = new StringBuilder();
		// Per step: '1' or '0' for done, 'f' or a space for early, the current value, then '|'; a
		// done step with value 3 followed by an open early step gives "1 3|0f|".
		for (final Regel.Stand e : s) {
			b.append(e.ok ? '1' : '0').append(e.frueher ? 'f' : ' ')
					.append(e.ist == null ? "" : e.ist).append('|');
		}
		return b.toString();
	}

	/** Füllt eine Hinweisfläche aus dem Regelstand neu. */
	private void fuelleHinweis(final Hinweis h, final List<Regel.Stand> s) {
		final Kapitel.Aufgabe hinweis = h.aufgabe;
		final JPanel flaeche = h.flaeche;
		flaeche.removeAll();
		// The signature is stored before filling, so the next refresh compares against exactly
		// what is drawn.
		h.gezeigt = signatur(s);
		final java.awt.Color invers = Theme.farbe(0x8A5A00, 0xE8B060);
		// Erledigte Schritte zählen und den ersten offenen merken.
		int fertig = 0;
		// Stays -1 when every step is done or there are no steps; then only the tip, if any, is
		// shown.
		int ersterOffen = -1;
		if (s != null) {
			for (int i = 0; i < s.size(); i++) {
				if (s.get(i).ok) {
					fertig++;
				} else if (ersterOffen < 0) {
					ersterOffen = i;
				}
			}
		}
		// Ist schon etwas erledigt, den ganzen Plan zeigen; sonst nur Tipp und nächsten Schritt.
		if (s != null && ersterOffen >= 0 && fertig > 0) {
			flaeche.add(Ui.label(t("lp.step.title"), 11.5f, true, Theme.INK_3));
			for (int i = 0; i < s.size(); i++) {
				final Regel.Stand e = s.get(i);
				flaeche.add(Ui.abstand(4));
				flaeche.add(schrittZeile(e, e.ok ? 0 : (i == ersterOffen ? 1 : 2)));
			}
			// Fehlt nur noch der letzte Schritt einer Frage-Aufgabe, den Tipp dazu.
			if (hinweis.hatFrage() && ersterOffen == s.size() - 1 && !hinweis.tipp.isEmpty()) {
				flaeche.add(Ui.abstand(6));
				flaeche.add(new Ui.Text(hinweis.tipp, 12.5f, invers));
			}
		} else {
			if (!hinweis.tipp.isEmpty()) {
				flaeche.add(new Ui.Text(hinweis.tipp, 12.5f, invers));
			}
			if (s != null && ersterOffen >= 0) {
				if (!hinweis.tipp.isEmpty()) {
					flaeche.add(Ui.abstand(6));
				}
				flaeche.add(schrittZeile(s.get(ersterOffen), 1));
			}
		}
		// Needed because this also runs from hinweiseAuffrischen, outside a full rebuild.
		flaeche.revalidate();
		flaeche.repaint();
	}

	/** 0 erledigt (grün), 1 als nächstes (blau), 2 noch offen (grau). */
	private JComponent schrittZeile(final Regel.Stand e, final int zustand) {
		final Ui.Zeile zeile = new Ui.Zeile(7);
		final javax.swing.JLabel ring = new javax.swing.JLabel(new Ui.Kreis(
				zustand == 0 ? Ui.Status.FERTIG
						: zustand == 1 ? Ui.Status.AKTUELL : Ui.Status.OFFEN, "", 14));
		ring.setVerticalAlignment(javax.swing.SwingConstants.TOP);
		ring.setBorder(BorderFactory.createEmptyBorder(2, 0, 0, 0));
		zeile.add(ring, BorderLayout.WEST);
		// The local t is a string; t(...) calls below still reach the static method, since Java
		// keeps method and variable names apart.
		String t = e.text;
		if (zustand == 1) {
			t = "**" + t("lp.step.next") + "** " + t;
			// Den aktuellen Wert nennen, wenn es einen gibt.
			if (e.ist != null && !e.ist.isBlank()) {
				t += " " + t("lp.step.now", e.ist);
			}
		}
		// Any step not done but flagged early gets the early note, whatever its display state.
		if (!e.ok && e.frueher) {
			t += " " + t("lp.step.early");
		}
		zeile.add(new Ui.Text(t, 12.5f, zustand == 0 ? Theme.INK_3 : zustand == 1 ? Theme.INK : Theme.INK_2),
				BorderLayout.CENTER);
		return zeile;
	}

	/**
	 * Zieht die offenen Hinweisflächen nach, deren Regelstand sich seit dem Füllen geändert hat.
	 */
	void hinweiseAuffrischen() {
		// Only chapter views with open hint panels have anything to refresh.
		if (hinweise.isEmpty() || ansicht != Ansicht.KAPITEL) {
			return;
		}
		for (final Hinweis h : hinweise.values()) {
			final List<Regel.Stand> s = Lernpfad.stand(nr, h.aufgabe);
			// Only panels whose rule state changed are refilled; the rest of the content and the
			// scroll position are left untouched.
			if (!signatur(s).equals(h.gezeigt)) {
				fuelleHinweis(h, s);
			}
		}
	}

	/** Ein Block des Aufgabentextes: Liste, Tabelle oder Absatz. */
	private JComponent aufgabenBlock(final Kapitel.Block block) {
		return switch (block.art) {
			case LISTE -> {
				final JPanel s = Ui.spalte();
				for (int i = 0; i < block.punkte.size(); i++) {
					final Ui.Zeile zeile = new Ui.Zeile(7);
					final javax.swing.JLabel m = Ui.label("•", 13f, true, Theme.PATCH_BLUE);
					m.setVerticalAlignment(javax.swing.SwingConstants.TOP);
					zeile.add(m, BorderLayout.WEST);
					zeile.add(new Ui.Text(block.punkte.get(i), 13f, Theme.INK), BorderLayout.CENTER);
					s.add(zeile);
					// Spacing goes only between items, not after the last one.
					if (i < block.punkte.size() - 1) {
						s.add(Ui.abstand(3));
					}
				}
				yield s;
			}
			case TABELLE -> new Ui.Tabelle(block.zeilen);
			default -> new Ui.Text(block.text, 13f, Theme.INK);
		};
	}

	/**
	 * Die Frage an einer Aufgabe: Auswahl oder Freitext, darunter die Rückmeldung zur letzten Antwort.
	 */
	private JComponent frage(final Kapitel.Aufgabe aufgabe, final Fortschritt.Stand stand, final boolean fertig) {
		final JPanel s = Ui.spalte();

		s.add(new Ui.Text("**" + t("lp.question") + "** " + aufgabe.frage, 13f, Theme.INK));
		s.add(Ui.abstand(6));

		// For choice tasks the stored answer is the option index as a string, which is why it is
		// compared with String.valueOf(i).
		final String gewaehlt = stand.antworten.get(aufgabe.id);
		if (aufgabe.hatAuswahl()) {
			for (int i = 0; i < aufgabe.optionen.size(); i++) {
				final int index = i;
				final boolean ausgewaehlt = String.valueOf(i).equals(gewaehlt);
				final Ui.Karte option = new Ui.Karte(ausgewaehlt ? Ui.BLAU_HELL : Theme.SURFACE,
						ausgewaehlt ? Theme.PATCH_BLUE : Theme.LINE);
				option.setBorder(BorderFactory.createEmptyBorder(7, 10, 7, 10));
				option.setLayout(new BorderLayout(8, 0));
				final javax.swing.JLabel punkt = new javax.swing.JLabel(new Auswahlpunkt(ausgewaehlt));
				punkt.setVerticalAlignment(javax.swing.SwingConstants.TOP);
				option.add(punkt, BorderLayout.WEST);
				option.add(new Ui.Text(aufgabe.optionen.get(i), 12.5f, Theme.INK), BorderLayout.CENTER);

				// Once the task is done the options stay visible but no longer react to clicks.
				if (!fertig) {
					option.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
					option.addMouseListener(new MouseAdapter() {
						@Override
						public void mouseReleased(final MouseEvent ev) {
							if (!Ui.klick(ev)) {
								return;
							}
							pruefeAntwort(aufgabe, String.valueOf(index));
						}
					});
				}
				s.add(option);
				s.add(Ui.abstand(4));
			}
		} else {
			final JPanel zeile = new JPanel(new BorderLayout(6, 0));
			zeile.setOpaque(false);
			zeile.setAlignmentX(java.awt.Component.LEFT_ALIGNMENT);
			// Der Entwurf überlebt den Neuaufbau: das Feld wird bei jedem Aufbau neu erzeugt.
			final String vorige = entwurf.getOrDefault(aufgabe.id, gewaehlt == null ? "" : gewaehlt);
			final javax.swing.JTextField feld = new javax.swing.JTextField(vorige);
			feld.setFont(Theme.font(Font.PLAIN, 13f));
			// Placeholder via a client property, shown only by look and feels that read it.
			feld.putClientProperty("JTextField.placeholderText", aufgabe.eingabe);
			feld.setEnabled(!fertig);
			// Inserts and removals keep the draft current on every keystroke; changedUpdate only
			// reports attribute changes, so it stays empty.
			feld.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
				@Override
				public void insertUpdate(final javax.swing.event.DocumentEvent ev) {
					entwurf.put(aufgabe.id, feld.getText());
				}

				@Override
				public void removeUpdate(final javax.swing.event.DocumentEvent ev) {
					entwurf.put(aufgabe.id, feld.getText());
				}

				@Override
				public void changedUpdate(final javax.swing.event.DocumentEvent ev) {
				}
			});
			// Enter in the field checks just like the button, even after the button has been
			// removed for a done task.
			feld.addActionListener(ev -> pruefeAntwort(aufgabe, feld.getText()));
			zeile.add(feld, BorderLayout.CENTER);
			if (!fertig) {
				final javax.swing.JButton knopf = Ui.knopf(t("lp.check"), false);
				knopf.addActionListener(ev -> pruefeAntwort(aufgabe, feld.getText()));
				zeile.add(knopf, BorderLayout.EAST);
			}
			zeile.setMaximumSize(new java.awt.Dimension(Integer.MAX_VALUE, zeile.getPreferredSize().height));
			s.add(zeile);
		}

		final String meldung = rueckmeldung.get(aufgabe.id);
		// Feedback disappears once the task is done.
		if (meldung != null && !fertig) {
			s.add(Ui.abstand(4));
			s.add(new Ui.Text(meldung, 12.5f,
					rueckmeldungOk.getOrDefault(aufgabe.id, false) ? Theme.LED_GREEN : Theme.SIGNAL_RED));
		}
		return s;
	}

	/**
	 * Prüft eine Antwort auf die Frage einer Aufgabe und setzt die Rückmeldung.
	 *
	 * <p>Ist das Kapitel nicht aktiv, wird nicht geprüft, sondern auf das Starten hingewiesen.</p>
	 */
	private void pruefeAntwort(final Kapitel.Aufgabe aufgabe, final String antwort) {
		// Eine leere Eingabe ist keine Antwort.
		if (antwort == null || antwort.isBlank()) {
			// Blank input is ignored without feedback or rebuild.
			return;
		}
		// Outside the chapter in progress nothing reaches Lernpfad; the user is only told to start
		// the chapter.
		if (Lernpfad.fortschritt().aktiv != nr) {
			rueckmeldung.put(aufgabe.id, t("lp.answer.start"));
			rueckmeldungOk.put(aufgabe.id, false);
			aufbauen(false);
			return;
		}
		// Answers are trimmed before checking, so surrounding spaces never count as wrong.
		final Lernpfad.Ergebnis ergebnis = Lernpfad.antworten(nr, aufgabe, antwort.trim());
		switch (ergebnis) {
			// A plain right answer clears any earlier message instead of storing a new one.
			case RICHTIG -> rueckmeldung.remove(aufgabe.id);
			case RICHTIG_NOCH_OFFEN -> {
				rueckmeldung.put(aufgabe.id, t("lp.answer.right.open"));
				rueckmeldungOk.put(aufgabe.id, true);
				// Richtig, aber noch offen: den Schrittplan aufklappen, wenn es einen gibt.
				if (Lernpfad.hatSchritte(aufgabe.id)) {
					// A right answer with steps still open unfolds the step plan so the next step
					// is visible at once.
					tippOffen.put(aufgabe.id, true);
				}
			}
			// Every result other than the two right ones is reported as wrong, worded for a choice
			// or a typed answer.
			default -> {
				rueckmeldung.put(aufgabe.id, aufgabe.hatAuswahl() ? t("lp.answer.wrong.choice")
						: t("lp.answer.wrong.input"));
				rueckmeldungOk.put(aufgabe.id, false);
			}
		}
		aufbauen(false);
	}

	// ------------------------------------------------------------------ Quiz

	/**
	 * Das Kapitel-Quiz: eine offene Frage nach der anderen, falsch beantwortete kommen wieder.
	 */
	private void baueQuiz(final Kapitel kapitel) {
		final Fortschritt.Stand stand = Lernpfad.fortschritt().stand(nr);

		// The quiz is started lazily the first time the tab is built for a chapter without a quiz
		// state.
		if (stand.quizOffen == null) {
			Lernpfad.quizBeginnen(nr);
		}
		// A pending result is shown before anything else until the user clicks on.
		if (quizErgebnis != null) {
			zeigeQuizErgebnis(kapitel, stand);
			return;
		}
		if (stand.quizOffen.isEmpty()) {
			final Ui.Karte fertig = new Ui.Karte(Ui.GRUEN_HELL, null);
			fertig.add(Ui.label(t("lp.quiz.done"), 17f, true, Theme.LED_GREEN));
			fertig.add(Ui.abstand(4));
			fertig.add(new Ui.Text(stand.quizFehler == 0 ? t("lp.quiz.perfect")
					: stand.quizFehler == 1 ? t("lp.quiz.repeated.one")
							: t("lp.quiz.repeated.many", stand.quizFehler),
					13f, Theme.INK_2));
			fertig.add(Ui.abstand(10));
			final javax.swing.JButton glossar = Ui.knopf(t("lp.to.glossary"), true);
			glossar.addActionListener(ev -> {
				tab = 3;
				aufbauen(true);
			});
			fertig.add(glossar);
			// Das Quiz lässt sich freiwillig noch einmal beginnen.
			fertig.add(Ui.abstand(8));
			final javax.swing.JButton wieder = Ui.link(t("lp.quiz.again"));
			wieder.addActionListener(ev -> {
				Lernpfad.quizBeginnen(nr);
				aufbauen(true);
			});
			fertig.add(wieder);
			inhalt.add(fertig);
			return;
		}

		// Always the first open question; wrong answers come back later through the open list.
		final int index = stand.quizOffen.get(0);
		final Kapitel.Frage frage = kapitel.quiz.get(index);
		final int frageZahl = kapitel.quiz.size();
		// Slots are questions plus errors: 5 questions, 2 errors and 2 open give erledigt 5, which
		// meets the question count, so the repeat label shows instead of a number.
		final int erledigt = Math.max(0, frageZahl + stand.quizFehler - stand.quizOffen.size());

		inhalt.add(new Ui.Balken(erledigt / (double) (frageZahl + stand.quizFehler), Theme.PATCH_BLUE));
		inhalt.add(Ui.abstand(4));
		// Bei der Wiederholung gibt es keine Nummer: sie ginge über die Fragenzahl hinaus.
		final boolean wiederholung = erledigt >= frageZahl;
		inhalt.add(Ui.label(wiederholung
				? (stand.quizOffen.size() == 1 ? t("lp.quiz.repeat.one")
				: t("lp.quiz.repeat.many", stand.quizOffen.size()))
				: t("lp.quiz.question", erledigt + 1, frageZahl),
				12f, true, wiederholung ? Theme.farbe(0xB57609, 0xF0B04A) : Theme.INK_2));
		inhalt.add(Ui.abstand(10));
		inhalt.add(new Ui.Text(frage.text, 16f, Theme.INK, true));
		inhalt.add(Ui.abstand(12));

		// The option order is taken or created here and reused by the result view.
		for (final int i : folge(index, frage, true)) {
			final int optionIndex = i;
			final Ui.Karte option = new Ui.Karte(Theme.SURFACE, Theme.LINE);
			option.setBorder(BorderFactory.createEmptyBorder(10, 12, 10, 12));
			option.add(new Ui.Text(frage.optionen.get(i), 13.5f, Theme.INK));
			option.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			option.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseReleased(final MouseEvent ev) {
					if (!Ui.klick(ev)) {
						return;
					}
					// The answer is recorded right away; quizErgebnis holds question index, chosen
					// option and 1 or 0 for right until the user clicks on.
					final boolean richtig = Lernpfad.quizAntwort(nr, index, optionIndex);
					quizErgebnis = new int[] { index, optionIndex, richtig ? 1 : 0 };
					aufbauen(false);
				}

				@Override
				public void mouseEntered(final MouseEvent ev) {
					option.rand = Theme.PATCH_BLUE;
					option.hintergrund = Ui.BLAU_HELL;
					option.repaint();
				}

				@Override
				public void mouseExited(final MouseEvent ev) {
					option.rand = Theme.LINE;
					option.hintergrund = Theme.SURFACE;
					option.repaint();
				}
			});
			inhalt.add(option);
			inhalt.add(Ui.abstand(6));
		}
	}

	/**
	 * Zufällige Reihenfolge der Antwortoptionen je Frage; sie bleibt gemerkt, bis die Frage abgeschlossen ist, damit
	 * Frage und Ergebnis dieselbe Reihenfolge zeigen.
	 */
	private final Map<Integer, List<Integer>> optionsFolge = new HashMap<>();
	private final Random zufall = new Random();

	private List<Integer> folge(final int frage, final Kapitel.Frage inhalt, final boolean frageGezeigt) {
		List<Integer> folge = optionsFolge.get(frage);
		// A new order is drawn when none is stored, or when a question is shown and its option
		// count no longer matches; the result view reuses whatever is stored.
		if (folge == null || (frageGezeigt && folge.size() != inhalt.optionen.size())) {
			folge = new ArrayList<>();
			for (int i = 0; i < inhalt.optionen.size(); i++) {
				folge.add(i);
			}
			Collections.shuffle(folge, zufall);
			optionsFolge.put(frage, folge);
		}
		return folge;
	}

	private void zeigeQuizErgebnis(final Kapitel kapitel, final Fortschritt.Stand stand) {
		final int index = quizErgebnis[0];
		final int gewaehlt = quizErgebnis[1];
		final boolean richtig = quizErgebnis[2] == 1;
		final Kapitel.Frage frage = kapitel.quiz.get(index);

		inhalt.add(Ui.label(richtig ? t("lp.quiz.right") : t("lp.quiz.wrong"),
				13f, true, richtig ? Theme.LED_GREEN : Theme.SIGNAL_RED));
		inhalt.add(Ui.abstand(8));
		inhalt.add(new Ui.Text(frage.text, 16f, Theme.INK, true));
		inhalt.add(Ui.abstand(12));

		for (final int i : folge(index, frage, false)) {
			final int optionIndex = i;
			// The right option is marked green with a check, a wrongly chosen one red with a
			// cross, the rest stay plain.
			final boolean loesung = optionIndex == frage.richtig;
			final boolean meine = optionIndex == gewaehlt;
			final Ui.Karte option = new Ui.Karte(
					loesung ? Ui.GRUEN_HELL : (meine ? Ui.ROT_HELL : Theme.SURFACE),
					loesung ? Theme.LED_GREEN : (meine ? Theme.SIGNAL_RED : Theme.LINE));
			option.setBorder(BorderFactory.createEmptyBorder(10, 12, 10, 12));
			option.setLayout(new BorderLayout(8, 0));
			if (loesung || meine) {
				final javax.swing.JLabel marke = new javax.swing.JLabel(loesung
						? new Ui.Kreis(Ui.Status.FERTIG, "", 18)
						: new Ui.Zeichen(Ui.Symbol.FALSCH, Theme.SIGNAL_RED, 18));
				marke.setVerticalAlignment(javax.swing.SwingConstants.TOP);
				option.add(marke, BorderLayout.WEST);
			}
			option.add(new Ui.Text(frage.optionen.get(i), 13.5f, Theme.INK), BorderLayout.CENTER);
			inhalt.add(option);
			inhalt.add(Ui.abstand(6));
		}

		// Bei falscher Antwort: warum gerade diese Option falsch ist, sofern hinterlegt.
		final String warum = richtig ? "" : frage.warumFalsch(gewaehlt);
		// The explanation of why the chosen option is wrong only appears for a wrong answer with
		// such a text.
		if (!warum.isEmpty()) {
			inhalt.add(Ui.abstand(4));
			final Ui.Karte geirrt = new Ui.Karte(Ui.ROT_HELL, null);
			geirrt.kante = Theme.SIGNAL_RED;
			geirrt.add(Ui.label(t("lp.quiz.why.wrong"), 12f, true, Theme.SIGNAL_RED));
			geirrt.add(Ui.abstand(3));
			geirrt.add(new Ui.Text(warum, 13f, Theme.INK));
			inhalt.add(geirrt);
			inhalt.add(Ui.abstand(8));
		}

		if (!frage.erklaerung.isEmpty()) {
			inhalt.add(Ui.abstand(4));
			final Ui.Karte erklaerung = new Ui.Karte(Ui.BLAU_HELL, null);
			erklaerung.kante = Theme.PATCH_BLUE;
			erklaerung.add(Ui.label(richtig ? t("lp.explanation") : t("lp.quiz.why.right"),
					12f, true, Theme.PATCH_BLUE));
			erklaerung.add(Ui.abstand(3));
			// Bei falscher Antwort zuerst die richtige Option nennen.
			if (!richtig && frage.richtig >= 0) {
				// A wrong answer first names the right option in bold, provided the question has
				// one.
				erklaerung.add(new Ui.Text("**" + frage.optionen.get(frage.richtig) + "**", 13f, Theme.INK));
				erklaerung.add(Ui.abstand(4));
			}
			erklaerung.add(new Ui.Text(frage.erklaerung, 13f, Theme.INK));
			inhalt.add(erklaerung);
		}

		inhalt.add(Ui.abstand(12));
		// The label depends on whether any questions are still open after this answer.
		final javax.swing.JButton weiter = Ui.knopf(
				stand.quizOffen.isEmpty() ? t("lp.finish") : t("lp.next.question"), true);
		weiter.addActionListener(ev -> {
			// Dropping the stored order means a repeated question gets a fresh shuffle.
			optionsFolge.remove(index);
			quizErgebnis = null;
			aufbauen(true);
		});
		inhalt.add(weiter);
	}

	// ------------------------------------------------------------------ Glossar

	/**
	 * Die Begriffe des geöffneten Kapitels; ist es fertig, folgt der Weg zum nächsten Kapitel oder der Abschluss.
	 */
	private void baueKapitelGlossar(final Kapitel kapitel) {
		final Fortschritt fortschritt = Lernpfad.fortschritt();
		inhalt.add(new Ui.Text(t("lp.glossary.chapter", nr), 12.5f, Theme.INK_2));
		inhalt.add(Ui.abstand(12));

		for (final Kapitel.Begriff begriff : kapitel.glossar) {
			inhalt.add(begriff(begriff, true));
			inhalt.add(Ui.abstand(8));
		}

		// Weiter erst, wenn das aktuelle Kapitel wirklich fertig ist.
		if (nr < fortschritt.kapitelAnzahl() && fortschritt.fertig(nr)) {
			inhalt.add(Ui.abstand(6));
			final javax.swing.JButton weiter = Ui.knopf(t("lp.next.chapter", nr + 1), true);
			weiter.addActionListener(ev -> oeffneKapitel(nr + 1));
			inhalt.add(weiter);
		} else if (nr == fortschritt.kapitelAnzahl() && fortschritt.fertig(nr)) {
			final Ui.Karte geschafft = new Ui.Karte(Ui.GRUEN_HELL, null);
			geschafft.add(Ui.label(t("lp.all.done"), 16f, true, Theme.LED_GREEN));
			geschafft.add(Ui.abstand(4));
			geschafft.add(new Ui.Text(t(Lernpfad.pfad() == Pfad.STANDARD ? "lp.all.done.text.standard" : "lp.all.done.text"),
					13f, Theme.INK_2));
			inhalt.add(geschafft);
		}
	}

	/**
	 * When bekannt is false the term is masked: name and explanation are replaced and the card is
	 * greyed.
	 */
	private JComponent begriff(final Kapitel.Begriff begriff, final boolean bekannt) {
		// Noch nicht erreichte Begriffe bleiben verdeckt.
		final Ui.Karte karte = new Ui.Karte(bekannt ? Theme.SURFACE : Theme.SURFACE_2, Theme.LINE);
		karte.setBorder(BorderFactory.createEmptyBorder(10, 12, 10, 12));
		karte.add(Ui.label(bekannt ? begriff.name : "???", 13.5f, true,
				bekannt ? Theme.INK : Theme.INK_3));
		karte.add(Ui.abstand(2));
		karte.add(new Ui.Text(bekannt ? begriff.erklaerung : t("lp.glossary.locked"), 12.5f,
				bekannt ? Theme.INK_2 : Theme.INK_3));
		return karte;
	}

	/** Das Glossar des ganzen Pfades: Begriffe fertiger Kapitel offen, der Rest verdeckt. */
	private void baueGlossar() {
		final Fortschritt fortschritt = Lernpfad.fortschritt();
		inhalt.add(new Ui.Text(t("lp.glossary.intro"), 12.5f, Theme.INK_2));
		inhalt.add(Ui.abstand(12));

		for (final Kapitel kapitel : Lernpfad.kapitel()) {
			// A chapter's terms are revealed only once it is finished; otherwise header and terms
			// are greyed and masked.
			final boolean auf = fortschritt.fertig(kapitel.nummer);
			inhalt.add(Ui.label(t("lp.chapter.title", kapitel.nummer, kapitel.titel), 12.5f, true,
					auf ? Theme.PATCH_BLUE : Theme.INK_3));
			inhalt.add(Ui.abstand(6));
			for (final Kapitel.Begriff begriff : kapitel.glossar) {
				inhalt.add(begriff(begriff, auf));
				inhalt.add(Ui.abstand(6));
			}
			inhalt.add(Ui.abstand(10));
		}
	}

	/** Schmaler Auswahlpunkt für die Antwortoptionen. */
	private static final class Auswahlpunkt implements Icon {
		private final boolean an;

		Auswahlpunkt(final boolean an) {
			this.an = an;
		}

		@Override
		public void paintIcon(final Component komponente, final Graphics graphics, final int x, final int y) {
			final Graphics2D g = Theme.smooth(graphics.create());
			try {
				// Draws a 13-pixel ring at offset 1.5, 2.5 and, when on, a 6-pixel dot at 5, 6;
				// both are centred on 8, 9 inside the 16 by 18 icon.
				g.setStroke(new BasicStroke(1.6f));
				g.setColor(an ? Theme.PATCH_BLUE : Theme.farbe(0xB8C4D0, 0x46586B));
				g.draw(new Ellipse2D.Double(x + 1.5, y + 2.5, 13, 13));
				if (an) {
					g.fill(new Ellipse2D.Double(x + 5, y + 6, 6, 6));
				}
			} finally {
				g.dispose();
			}
		}

		@Override
		public int getIconWidth() {
			return 16;
		}

		@Override
		public int getIconHeight() {
			return 18;
		}
	}

	// ================================================================== Layout

	/**
	 * Nur vertikal scrollen, nie danebenlaufen: breite Blöcke formatieren sich selbst um.
	 */
	static final class FesteBreite extends ScrollPaneLayout {

		private static final long serialVersionUID = 1L;

		@Override
		public void layoutContainer(final java.awt.Container parent) {
			// After the normal layout, a hidden vertical bar still takes its width from the
			// viewport, e.g. 400 minus a 12-pixel bar leaves 388, so text wraps the same whether
			// the bar shows or not.
			super.layoutContainer(parent);
			// Auch bei ausgeblendetem Balken dessen Breite freihalten, damit der Inhalt beim Ein- und Ausblenden
			// nicht neu umbricht.
			if (vsb != null && !vsb.isVisible() && viewport != null) {
				final java.awt.Rectangle v = viewport.getBounds();
				final int balken = vsb.getPreferredSize().width;
				viewport.setBounds(v.x, v.y, Math.max(0, v.width - balken), v.height);
			}
		}
	}
}
