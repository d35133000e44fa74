/*
 * Runs a guided learning path beside the network editor: it finds chapter files on disk, caches
 * parsed chapters and progress per Pfad, and checks each task's Regel against the live network and
 * a shared Ereignisse log. install must run first, since it adds the side panel and starts a 500
 * ms timer whose tick reads saved progress, feeds the Beobachter and calls pruefen. befehl and
 * datenaustausch add node activity to the log, and the project hooks move progress to and from
 * Properties. Whenever the path, chapter or practice phase changes, the log and the seit/vorher
 * maps are cleared and praxisPruefungAb moves to now, so that only later activity counts. With
 * Klausur.AKTIV set, the install, display, event and project hooks do nothing.
 */
package zalnerex.modern.lernpfad;

import zalnerex.Main;
import zalnerex.gui.GUIContainer;
import zalnerex.gui.GUIMainMenu;
import zalnerex.gui.JMainFrame;
import zalnerex.hardware.knoten.Knoten;
import zalnerex.modern.Klausur;
import zalnerex.modern.Overlay;
import zalnerex.modern.Prefs;
import zalnerex.modern.Texts;
import zalnerex.modern.Theme;
import zalnerex.rahmenprogramm.SzenarioVerwaltung;
import zalnerex.software.system.SystemSoftware;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public final class Lernpfad {

    /**
     * Parsed chapters per path, filled lazily by kapitel() and never removed, so files are read
     * once per path for the life of the process.
     */
    private static final Map<Pfad, List<Kapitel>> kapitel = new EnumMap<>(Pfad.class);
    /**
     * Progress per path, replaced wholesale by uebernehmen and per path by zuruecksetzen.
     */
    private static final Map<Pfad, Fortschritt> staende = new EnumMap<>(Pfad.class);
    /**
     * Null means no path is chosen yet; pfad() then reports FORTGESCHRITTEN while gewaehlt() stays
     * false.
     */
    private static Pfad pfad = vorgegeben();

    private static final Ereignisse ereignisse = new Ereignisse();
    private static final Beobachter beobachter = new Beobachter(ereignisse);
    /**
     * Key "chapter|taskId" to the time from which evidence for that task counts, fixed the first
     * time its gate is found open.
     */
    private static final Map<String, Long> seit = new HashMap<>();
    /**
     * Same keys, holding the last check time at which the task's gate was still closed.
     */
    private static final Map<String, Long> vorher = new HashMap<>();

    private static final List<Runnable> hoerer = new ArrayList<>();
    private static final Random zufall = new Random();

    private static Timer timer;
    private static LernpfadPanel panel;
    /**
     * Time of install; tick waits 1500 ms after it before reading progress on its own.
     */
    private static long installiert;
    /**
     * Set by whichever comes first, a project hook or the delayed start read, so progress is not
     * read twice at startup.
     */
    private static boolean startGelesen;
    /**
     * Mode seen on the previous tick, used to detect entering simulation and by adressenUnterwegs.
     */
    private static int letzterModus;
    private static long simulationSeit;
    /**
     * Chapter whose completion is deferred while addresses are pending; 0 means none, as chapter
     * numbers start at 1.
     */
    private static int abschlussWartet;
    /**
     * Earliest timestamp that counts as evidence; nachweisAb never returns an earlier one.
     */
    private static long praxisPruefungAb;

    private Lernpfad() {}

    public static File ordner() {
        // An explicit system property wins over any search.
        String gesetzt = System.getProperty("zalnerex.lernpfad");
        if (gesetzt != null) {
            return new File(gesetzt);
        }

        // From the code location of each anchor class, checks the start folder and up to three
        // parents for lernpfad/kapitel-01.txt; for a jar in /app/lib that is /app/lib/lernpfad,
        // /app/lernpfad and /lernpfad. A missing code source or bad URI just moves on to the next
        // anchor.
        for (Class<?> ankerklasse : new Class<?>[] { Lernpfad.class, Main.class }) {
            try {
                File quelle = new File(ankerklasse.getProtectionDomain().getCodeSource().getLocation().toURI());
                File standort = quelle.isFile() ? quelle.getParentFile() : quelle;
                for (int eltern = 0; eltern < 4 && standort != null; eltern++, standort = standort.getParentFile()) {
                    File kandidat = new File(standort, "lernpfad");
                    if (new File(kandidat, "kapitel-01.txt").isFile()) {
                        return kandidat;
                    }
                }
            } catch (URISyntaxException | RuntimeException moeglich) {
            }
        }
        // Falls back to a folder relative to the working directory, even if it does not exist.
        return new File("lernpfad");
    }

    /**
     * A stored preference fixes the path; otherwise the user may choose (null) only when the
     * standard path has a first chapter, else the advanced path is forced.
     */
    static Pfad vorgegeben() {
        Pfad gesetzt = Pfad.aus(Prefs.lernpfadAuswahl());
        if (gesetzt != null) {
            return gesetzt;
        }
        return zweiPfade() ? null : Pfad.FORTGESCHRITTEN;
    }

    public static boolean zweiPfade() {
        return new File(Pfad.STANDARD.ordner(), "kapitel-01.txt").isFile();
    }

    public static boolean auswahlMoeglich() {
        return vorgegeben() == null;
    }

    public static Pfad pfad() {
        return pfad != null ? pfad : Pfad.FORTGESCHRITTEN;
    }

    public static boolean gewaehlt() {
        return pfad != null;
    }

    static void waehlen(Pfad neuer) {
        // Ignores null and any path other than a preset one, so a preference cannot be overridden
        // here.
        if (neuer == null || (vorgegeben() != null && neuer != vorgegeben())) {
            return;
        }
        pfad = neuer;
        // Activity recorded under the old path must not count as evidence for the new one.
        ereignisse.leeren();
        seit.clear();
        vorher.clear();
        praxisPruefungAb = System.currentTimeMillis();
        geaendertMarkieren();
        geaendert();
    }

    static Fortschritt stand(Pfad p) {
        return staende.computeIfAbsent(p, Fortschritt::new);
    }

    public static Regel regel(String id) {
        return pfad().regel(id);
    }

    static boolean hatSchritte(String id) {
        Regel r = regel(id);
        return r != null && !r.schritte.isEmpty();
    }

    /**
     * Uses the "en" subfolder only when English is active and that folder exists.
     */
    static File sprachOrdner() {
        File basis = pfad().ordner();
        if (Texts.englisch()) {
            File en = new File(basis, "en");
            if (en.isDirectory()) {
                return en;
            }
        }
        return basis;
    }

    private static File datei(String unterordner, String name) {
        File basis = pfad().ordner();
        File sprache = sprachOrdner();
        File ziel = unterordner == null ? new File(sprache, name) : new File(new File(sprache, unterordner), name);
        // Prefers the language file; when it is missing and the language folder differs from the
        // base, falls back to the base folder, so an English chapter 3 missing from en/ is read
        // from the base.
        if (ziel.isFile() || sprache.equals(basis)) {
            return ziel;
        }
        return unterordner == null ? new File(basis, name) : new File(new File(basis, unterordner), name);
    }

    /**
     * Each chapter from 1 to pfad().kapitel is parsed once per path; any parse exception becomes a
     * placeholder with a title and a missing-file goal, so the list always has one entry per
     * chapter number.
     */
    public static synchronized List<Kapitel> kapitel() {
        List<Kapitel> liste = kapitel.get(pfad());
        if (liste == null) {
            liste = new ArrayList<>();
            for (int nummer = 1; nummer <= pfad().kapitel; nummer++) {
                File datei = datei(null, String.format("kapitel-%02d.txt", nummer));
                try {
                    liste.add(KapitelParser.lese(datei.toPath(), nummer));
                } catch (Exception fehler) {
                    Kapitel platzhalter = new Kapitel();
                    platzhalter.nummer = nummer;
                    platzhalter.titel = Texts.format("lp.chapter", nummer);
                    platzhalter.ziel = Texts.format("lp.missing.file", datei.getName());
                    liste.add(platzhalter);
                }
            }
            kapitel.put(pfad(), liste);
        }
        return liste;
    }

    public static Kapitel kapitel(int nummer) {
        // Chapter numbers are 1-based; out of range gives null.
        return nummer < 1 || nummer > kapitel().size() ? null : kapitel().get(nummer - 1);
    }

    static File bild(String name) {
        return datei("bilder", name);
    }

    static File bildDunkel(String name) {
        // Inserts "_dunkel" before the extension, so "netz.png" becomes "netz_dunkel.png"; null
        // when there is no dot or the name starts with it.
        int punkt = name.lastIndexOf('.');
        if (punkt <= 0) {
            return null;
        }
        return datei("bilder", name.substring(0, punkt) + "_dunkel" + name.substring(punkt));
    }

    static File startDatei(int kapitelNummer, int variante) {
        // Only the variant chapter gets a letter: variant 2 gives 'b', as in kapitel-05b.fls, and
        // variant 0 or 1 gives 'a'.
        String kennung = (kapitelNummer == pfad().variantenKapitel())
                ? String.valueOf((char) ('a' + Math.max(0, variante - 1))) : "";
        return datei("start", String.format("kapitel-%02d%s.fls", kapitelNummer, kennung));
    }

    public static Fortschritt fortschritt() {
        return staende.computeIfAbsent(pfad(), Fortschritt::new);
    }

    public static Ereignisse ereignisse() {
        return ereignisse;
    }

    static List<Kapitel.Aufgabe> aufgaben(int nummer) {
        Kapitel kapitel = kapitel(nummer);
        if (kapitel == null) {
            return Collections.emptyList();
        }
        // Variant 0 means none drawn yet, and the tasks of variant 1 are shown.
        int variante = fortschritt().stand(nummer).variante;
        return kapitel.hatVarianten() ? kapitel.aufgabenFuer(variante == 0 ? 1 : variante) : kapitel.aufgaben;
    }

    /**
     * Numbers variant tasks by stem for display: the stem drops everything from the first digit,
     * and tasks sharing it are counted in current order, so with "ping3", "dns1", "ping7" the id
     * "ping7" shows as "ping2".
     */
    static String anzeige(int nummer, String regelId) {
        Kapitel kapitel = kapitel(nummer);
        Kapitel.Aufgabe aufgabe = kapitel == null ? null : kapitel.aufgabe(regelId);
        if (aufgabe == null || aufgabe.varianten.isEmpty()) {
            return regelId;
        }
        String stamm = regelId.replaceAll("\\d.*$", "");
        int zaehler = 0;
        for (Kapitel.Aufgabe kandidat : aufgaben(nummer)) {
            if (!kandidat.varianten.isEmpty()
                    && kandidat.id.replaceAll("\\d.*$", "").equals(stamm)) {
                zaehler++;
                if (kandidat.id.equals(regelId)) {
                    return stamm + zaehler;
                }
            }
        }
        return regelId;
    }

    private static List<String> anzeige(int nummer, List<String> regelIds) {
        List<String> ergebnis = new ArrayList<>();
        for (String id : regelIds) {
            ergebnis.add(anzeige(nummer, id));
        }
        return ergebnis;
    }

    /**
     * A group level is open only when every task of a lower group is done; level 0 or below is
     * always open.
     */
    static boolean gruppeOffen(int nummer, int stufe) {
        if (stufe <= 0) {
            return true;
        }
        Fortschritt.Stand stand = fortschritt().stand(nummer);
        for (Kapitel.Aufgabe a : aufgaben(nummer)) {
            if (a.gruppe < stufe && !stand.erledigt.contains(a.id)) {
                return false;
            }
        }
        return true;
    }

    public static void install(JMainFrame fenster) {
        // Also guards against a second install, since timer is set only here.
        if (Klausur.AKTIV || timer != null) {
            // Prüfungsmodus oder schon installiert: keine Beobachtung, keine Oberfläche.
            return;
        }
        installiert = System.currentTimeMillis();
        panel = new LernpfadPanel();
        panel.setVisible(false);
        try {
            Container inhalt = fenster.getContentPane();
            // The panel and any existing east component share a wrapper so both stay on the east
            // side; with another layout the panel is never added, but the timer still starts.
            if (inhalt.getLayout() instanceof BorderLayout) {
                Component vorhanden = ((BorderLayout) inhalt.getLayout())
                        .getLayoutComponent(BorderLayout.EAST);
                JPanel wrapper = new JPanel(new BorderLayout());
                wrapper.setOpaque(false);
                wrapper.add(panel, BorderLayout.CENTER);
                if (vorhanden != null) {
                    inhalt.remove(vorhanden);
                    wrapper.add(vorhanden, BorderLayout.EAST);
                }
                inhalt.add(wrapper, BorderLayout.EAST);
                inhalt.validate();
            }
        } catch (RuntimeException moeglich) {
        }
        // javax.swing.Timer runs tick on the event dispatch thread every 500 ms.
        timer = new Timer(500, ereignis -> tick());
        timer.start();
    }

    public static boolean sichtbar() {
        return panel != null && panel.isVisible();
    }

    public static void umschalten() {
        if (Klausur.AKTIV || panel == null) {
            return;
        }
        // Showing the panel always returns it to its start view.
        panel.setVisible(!panel.isVisible());
        if (panel.isVisible()) {
            panel.zeigeStart();
        }
        Container vater = panel.getParent();
        if (vater != null) {
            // Both parent and grandparent are revalidated so the window reflows to the panel's new
            // width.
            vater.revalidate();
            vater.getParent().validate();
            vater.repaint();
        }
        for (Runnable h : hoerer) {
            h.run();
        }
    }

    static void zeigen() {
        if (Klausur.AKTIV || panel == null) {
            return;
        }
        if (panel.isVisible()) {
            panel.zeigeStart();
        } else {
            umschalten();
        }
    }

    /**
     * Counts as begun only with a chosen path and either an active chapter or stored progress.
     */
    public static boolean begonnen() {
        if (Klausur.AKTIV) {
            // Im Prüfungsmodus gilt nichts als begonnen.
            return false;
        }
        Fortschritt f = fortschritt();
        return gewaehlt() && (f.aktiv > 0 || !f.leer());
    }

    public static void addListener(Runnable h) {
        hoerer.add(h);
    }

    /**
     * The panel refresh sits in finally so it runs even if a listener throws something hoererRufen
     * does not catch.
     */
    static void geaendert() {
        try {
            hoererRufen();
        } finally {
            if (panel != null) {
                panel.aktualisieren();
            }
        }
    }

    private static void hoererRufen() {
        for (Runnable h : hoerer) {
            try {
                // A runtime failure in one listener is swallowed so the rest still run.
                h.run();
            } catch (RuntimeException uebersprungen) {
            }
        }
    }

    /**
     * Marks the scenario as modified so progress is written with the next save; a failure to reach
     * the manager is ignored.
     */
    static void geaendertMarkieren() {
        try {
            SzenarioVerwaltung.getInstance().setzeGeaendert();
        } catch (RuntimeException moeglich) {
        }
    }

    public static void befehl(Knoten knoten, String befehl, List<String> werte) {
        if (Klausur.AKTIV) {
            return;
        }
        Ereignis ereignis = new Ereignis(Ereignis.Art.BEFEHL, knoten, System.currentTimeMillis());
        // Names are compared trimmed and in lower case; a null command becomes "".
        ereignis.name = befehl == null ? "" : befehl.trim().toLowerCase();
        if (werte != null) {
            ereignis.werte.addAll(werte);
        }
        // quelle, typ and port carry the node's IP, gateway and neighbour count; if a lookup fails
        // they stay unset and the event is still recorded.
        try {
            ereignis.quelle = Netz.ip(knoten);
            ereignis.typ = Netz.gateway(knoten);
            ereignis.port = new Netz().nachbarn(knoten).size();
        } catch (RuntimeException moeglich) {
        }
        ereignisse.add(ereignis);
    }

    public static void datenaustausch(SystemSoftware software) {
        if (Klausur.AKTIV) {
            return;
        }
        if (software == null || software.getKnoten() == null) {
            return;
        }
        // Nodeless software is ignored; the observer gets the event kind, node and time.
        beobachter.fenster(Ereignis.Art.DATENAUSTAUSCH, software.getKnoten(),
                System.currentTimeMillis());
    }

    public static void projektGeladen(String pfad) {
        if (Klausur.AKTIV) {
            return;
        }
        // Setting startGelesen keeps tick from reading progress again.
        Properties daten = ProjektSpeicher.lesen(pfad);
        startGelesen = true;
        if (daten != null) {
            uebernehmen(daten);
            if (begonnen()) {
                // Erst nach dem Ladevorgang anzeigen.
                spaeter(Lernpfad::zeigen);
            }
        } else {
            // No stored progress: only event tracking restarts, and the progress in memory is
            // kept.
            ereignisse.leeren();
            seit.clear();
            vorher.clear();
            praxisPruefungAb = System.currentTimeMillis();
            geaendert();
        }
    }

    public static void projektNeu() {
        if (Klausur.AKTIV) {
            return;
        }
        startGelesen = true;
        // uebernehmen(null) would drop the user's choice to the preset or null, so the current
        // path is restored afterwards.
        Pfad merker = pfad;
        uebernehmen(null);
        pfad = (merker != null) ? merker : vorgegeben();
        geaendert();
        if (panel != null && panel.isVisible()) {
            panel.zeigeStart();
        }
    }

    static void zuruecksetzen() {
        // Only the current path is reset; the other path's progress stays.
        staende.put(pfad(), new Fortschritt(pfad()));
        ereignisse.leeren();
        seit.clear();
        vorher.clear();
        // Was ab jetzt geschieht, ist wirklich neu.
        praxisPruefungAb = System.currentTimeMillis();
        geaendert();
        geaendertMarkieren();
    }

    public static void projektGespeichert(String pfad) {
        if (Klausur.AKTIV) {
            return;
        }
        ProjektSpeicher.schreiben(pfad, alsProperties());
    }

    static Properties alsProperties() {
        // Advanced-path keys are stored unprefixed and standard-path keys with kennung plus ".";
        // "pfad" is written only once a path is chosen.
        Properties daten = staende.computeIfAbsent(Pfad.FORTGESCHRITTEN, Fortschritt::new).alsProperties();
        daten.putAll(staende.computeIfAbsent(Pfad.STANDARD, Fortschritt::new)
                .alsProperties(Pfad.STANDARD.kennung + "."));
        if (pfad != null) {
            daten.setProperty("pfad", pfad.kennung);
        }
        return daten;
    }

    private static void uebernehmen(Properties daten) {
        // Every path gets fresh progress from the data, with null passed through to
        // Fortschritt.aus.
        staende.clear();
        for (Pfad p : Pfad.values()) {
            staende.put(p, Fortschritt.aus(daten, p));
        }
        // Without a stored "pfad", the advanced path is chosen when it already has progress; a
        // preset always wins.
        Pfad wahl = (daten == null) ? null : Pfad.aus(daten.getProperty("pfad"));
        if (wahl == null) {
            Fortschritt f = staende.get(Pfad.FORTGESCHRITTEN);
            if (f.aktiv > 0 || !f.leer()) {
                wahl = Pfad.FORTGESCHRITTEN;
            }
        }
        pfad = (vorgegeben() != null) ? vorgegeben() : wahl;
        ereignisse.leeren();
        seit.clear();
        vorher.clear();
        praxisPruefungAb = System.currentTimeMillis();
        geaendert();
    }

    /**
     * Called once by tick when no project hook has run within 1.5 s, reading progress for the
     * project SzenarioVerwaltung currently holds.
     */
    private static void startFortschritt() {
        startGelesen = true;
        Properties daten = ProjektSpeicher.lesen(SzenarioVerwaltung.getInstance().holePfad());
        uebernehmen(daten);
        if (begonnen()) {
            zeigen();
        }
    }

    static void seiteGelesen(int nummer, int seite) {
        Fortschritt.Stand stand = fortschritt().stand(nummer);
        int ende = kapitel(nummer).seiten.size();
        boolean geaendert = false;
        // Only the furthest page is kept, so paging back does not lower it.
        if (seite > stand.seite) {
            stand.seite = seite;
            geaendert = true;
        }
        // Reaching index size-1 marks the chapter read; with 5 pages, seite 4 does it.
        if (seite >= ende - 1 && !stand.gelesen) {
            stand.gelesen = true;
            geaendert = true;
            // Die Praxis beginnt nun: was bis hierher aufgezeichnet wurde,
            // wird nicht angerechnet.
            seit.clear();
            // The event log is kept, yet older events still don't count, as nachweisAb never
            // returns a time before praxisPruefungAb.
            vorher.clear();
            praxisPruefungAb = System.currentTimeMillis();
        }
        if (geaendert) {
            geaendertMarkieren();
        }
    }

    enum Ergebnis {
        RICHTIG, FALSCH, RICHTIG_NOCH_OFFEN
    }

    static Ergebnis antworten(int nummer, Kapitel.Aufgabe aufgabe, String wert) {
        Fortschritt.Stand stand = fortschritt().stand(nummer);
        boolean ok;
        // Choice tasks compare the text of the correct index; other tasks ask their Regel, and a
        // missing Regel accepts any answer.
        if (aufgabe.hatAuswahl()) {
            ok = String.valueOf(aufgabe.richtig).equals(wert);
        } else {
            Regel regel = regel(aufgabe.id);
            ok = (regel == null) || regel.antwortOk(new Netz(), ereignisse, wert);
        }
        if (!ok) {
            // A wrong answer erases any earlier correct one, so the task can no longer complete on
            // it.
            stand.antworten.remove(aufgabe.id);
            geaendertMarkieren();
            return Ergebnis.FALSCH;
        }
        stand.antworten.put(aufgabe.id, wert);
        geaendertMarkieren();
        // Checking at once lets the task finish now if its other conditions hold; otherwise
        // RICHTIG_NOCH_OFFEN is returned.
        pruefen();
        return stand.erledigt.contains(aufgabe.id) ? Ergebnis.RICHTIG : Ergebnis.RICHTIG_NOCH_OFFEN;
    }

    /**
     * The variant chapter draws variant 1 to 3 on a restart or when none is set, and that always
     * forces loading its start file. A missing file or a failed load leaves progress untouched,
     * the variant too: it is kept only once its start file is loaded.
     */
    static void bearbeiten(int nummer, boolean neuStart) {
        Fortschritt.Stand stand = fortschritt().stand(nummer);
        int variante = stand.variante;
        if (nummer == pfad().variantenKapitel() && (neuStart || variante == 0)) {
            variante = 1 + zufall.nextInt(3);
            neuStart = true;
        }
        if (neuStart) {
            File start = startDatei(nummer, variante);
            if (!start.isFile()) {
                JOptionPane.showMessageDialog(JMainFrame.getJMainFrame(),
                        Texts.format("lp.missing.start", start.getName()),
                        Texts.get("lernpfad"), JOptionPane.WARNING_MESSAGE);
                return;
            }
            if (!GUIMainMenu.vorlageLaden(start.getAbsolutePath())) {
                return;
            }
            stand.variante = variante;
            stand.praxisZuruecksetzen();
        } else if (stand.fertig) {
            // Ein abgeschlossenes Kapitel startet seine Übung frisch.
            stand.praxisZuruecksetzen();
        }
        // Making the chapter active lets pruefen evaluate it, and the evidence window restarts so
        // that activity before starting does not count.
        fortschritt().aktiv = nummer;
        ereignisse.leeren();
        seit.clear();
        vorher.clear();
        praxisPruefungAb = System.currentTimeMillis();
        geaendertMarkieren();
        geaendert();
    }

    static void quizBeginnen(int nummer) {
        Fortschritt.Stand stand = fortschritt().stand(nummer);
        // Every question is queued once, in random order.
        List<Integer> offen = new ArrayList<>();
        for (int i = 0; i < kapitel(nummer).quiz.size(); i++) {
            offen.add(i);
        }
        Collections.shuffle(offen, zufall);
        stand.quizOffen = offen;
        stand.quizFehler = 0;
        geaendertMarkieren();
    }

    static boolean quizAntwort(int nummer, int index, int wahl) {
        Fortschritt.Stand stand = fortschritt().stand(nummer);
        boolean richtig = wahl == kapitel(nummer).quiz.get(index).richtig;
        // Only an answer to the question at the head of the queue changes it; a wrong one goes
        // back to the end, so [2,0,1] with 2 answered wrongly becomes [0,1,2] and quizFehler 1.
        if (stand.quizOffen != null && !stand.quizOffen.isEmpty()
                && stand.quizOffen.get(0) == index) {
            stand.quizOffen.remove(0);
            if (!richtig) {
                stand.quizOffen.add(index);
                stand.quizFehler++;
            }
        }
        // An empty queue finishes the chapter once, with a toast.
        if (stand.quizOffen != null && stand.quizOffen.isEmpty() && !stand.fertig) {
            stand.fertig = true;
            feiern(Texts.format("lp.toast.chapter", nummer));
        }
        geaendertMarkieren();
        return richtig;
    }

    static void feiern(String text) {
        Overlay overlay = Overlay.get();
        if (overlay != null) {
            overlay.toast(text, Theme.LED_GREEN);
            overlay.celebrate();
        }
        hoererRufen();
    }

    /**
     * Mode 0 when the container is not reachable.
     */
    private static int modus() {
        try {
            return GUIContainer.getGUIContainer().getActiveSite();
        } catch (RuntimeException moeglich) {
            return 0;
        }
    }

    private static void tick() {
        int modus = modus();

        // Reads saved progress on its own 1.5 s after install if no project hook has done it.
        if (!startGelesen
                && System.currentTimeMillis() - installiert > 1500) {
            startFortschritt();
        }

        try {
            beobachter.tick(modus == GUIContainer.SIMULATION);
        } catch (RuntimeException moeglich) {
        }

        Overlay overlay = Overlay.get();
        if (overlay != null) {
            try {
                // The hint is wanted only with no nodes placed, in design mode, and with the panel
                // hidden.
                overlay.setHintWanted(GUIContainer.getGUIContainer().getKnotenItems().isEmpty()
                        && modus == GUIContainer.ENTWURF && !sichtbar());
            } catch (RuntimeException moeglich) {
            }
        }

        // Marks the moment simulation mode is entered, starting the 40 s address window.
        if (modus == GUIContainer.SIMULATION && letzterModus != GUIContainer.SIMULATION) {
            simulationSeit = System.currentTimeMillis();
        }
        letzterModus = modus;

        pruefen();

        if (panel != null && panel.isVisible()) {
            try {
                panel.hinweiseAuffrischen();
            } catch (RuntimeException moeglich) {
            }
        }
    }

    /**
     * Returns MAX_VALUE while the gate is closed, remembering that time; once open, evidence
     * counts from the last closed check. With praxis at 1000 and the gate closed at 1500 and 2000
     * but open at 2500, the start is 2000; open from the outset, it is praxisPruefungAb.
     */
    private static long nachweisAb(String schluessel, Regel regel, Netz netz, long jetzt) {
        Long ab = seit.get(schluessel);
        if (ab == null) {
            if (!regel.torOk(netz)) {
                // Tor noch nicht offen: der Zeitpunkt wird vorgemerkt,
                // ohne selbst zu zählen.
                vorher.put(schluessel, jetzt);
                return Long.MAX_VALUE;
            }
            ab = vorher.getOrDefault(schluessel, praxisPruefungAb);
            seit.put(schluessel, ab);
        }
        // Gezählt wird nie vor dem Beginn der Praxis.
        return Math.max(ab, praxisPruefungAb);
    }

    static void pruefen() {
        // Only the active chapter is checked; 0 or an unknown number matches no chapter.
        int nummer = fortschritt().aktiv;
        if (kapitel(nummer) == null) {
            return;
        }
        Fortschritt.Stand stand = fortschritt().stand(nummer);
        // Runs for a chapter that is read or finished, but not in the quiz phase after practice.
        if ((!stand.gelesen && !stand.fertig) || stand.praxisFertig && !stand.fertig) {
            return;
        }

        long jetzt = System.currentTimeMillis();
        Netz netz = new Netz();
        List<String> neuErledigt = new ArrayList<>();

        for (Kapitel.Aufgabe aufgabe : aufgaben(nummer)) {
            // Tasks are checked in order and erledigt grows during the loop, so a higher group can
            // open and complete in the same pass.
            if (stand.erledigt.contains(aufgabe.id) || !gruppeOffen(nummer, aufgabe.gruppe)) {
                continue;
            }
            Regel regel = regel(aufgabe.id);
            if (regel == null) {
                continue;
            }
            try {
                long ab = nachweisAb(nummer + "|" + aufgabe.id, regel, netz, jetzt);
                if (ab == Long.MAX_VALUE) {
                    continue;
                }
                // A task completes once its gate is open, its state holds, its evidence exists
                // since ab, and any question has a correct stored answer.
                if (!regel.zustandOk(netz) || !regel.nachweisOk(netz, ereignisse, ab)) {
                    continue;
                }
                if (aufgabe.hatFrage() && !antwortRichtig(aufgabe, regel, netz, stand.antworten.get(aufgabe.id))) {
                    continue;
                }
            } catch (RuntimeException | LinkageError | StackOverflowError defekteRegel) {
                continue;
            }
            stand.erledigt.add(aufgabe.id);
            neuErledigt.add(aufgabe.id);
        }

        // With nothing new and no deferred completion for this chapter there is nothing to save or
        // announce.
        if (neuErledigt.isEmpty() && abschlussWartet != nummer) {
            return;
        }

        boolean speichern = !neuErledigt.isEmpty();
        try {
            boolean alleErledigt = true;
            for (Kapitel.Aufgabe aufgabe : aufgaben(nummer)) {
                alleErledigt &= stand.erledigt.contains(aufgabe.id);
            }

            // While DHCP hosts still lack addresses, completion waits; abschlussWartet brings
            // later ticks back here even with no new tasks.
            if (alleErledigt && !stand.praxisFertig && adressenUnterwegs(netz, jetzt)) {
                // Die Adressvergabe läuft noch: der Abschluss wird zurückgestellt.
                abschlussWartet = nummer;
                if (!neuErledigt.isEmpty()) {
                    feiern(neuErledigt.size() == 1
                             ? Texts.format("lp.toast.task", anzeige(nummer, neuErledigt.get(0)))
                             : Texts.format("lp.toast.tasks", String.join(", ", anzeige(nummer, neuErledigt))));
                }
            } else if (alleErledigt && !stand.praxisFertig) {
                abschlussWartet = 0;
                speichern = true;
                // Before the practice counts as done, tasks whose state no longer holds are
                // reopened with an amber toast, except transition rules.
                List<String> weg = endkontrolle(nummer, netz);
                if (!weg.isEmpty()) {
                    stand.erledigt.removeAll(weg);
                    Overlay overlay = Overlay.get();
                    if (overlay != null) {
                        overlay.toast(Texts.format("lp.toast.notanymore",
                                        String.join(", ", anzeige(nummer, weg))),
                                Theme.MARKER_AMBER);
                    }
                } else {
                    stand.praxisFertig = true;
                    // Quiz neu beginnen, wenn noch keins läuft oder das Kapitel schon fertig ist
                    if (stand.quizOffen == null || stand.fertig) {
                        quizBeginnen(nummer);
                    }
                    feiern(Texts.get("lp.toast.practice"));
                }
            } else {
                abschlussWartet = 0;
                if (!neuErledigt.isEmpty()) {
                    feiern(neuErledigt.size() == 1
                             ? Texts.format("lp.toast.task", anzeige(nummer, neuErledigt.get(0)))
                             : Texts.format("lp.toast.tasks", String.join(", ", anzeige(nummer, neuErledigt))));
                }
            }
        } finally {
            // Saving and refreshing happen only when a task completed or the practice was settled.
            if (speichern) {
                geaendertMarkieren();
                geaendert();
            }
        }
    }

    private static boolean adressenUnterwegs(Netz netz, long jetzt) {
        // Only within 40 s of entering simulation, while still in it, does a host without an
        // address delay completion.
        if (letzterModus != GUIContainer.SIMULATION || jetzt - simulationSeit > 40000) {
            // Nur in den ersten Sekunden nach dem Start der Simulation.
            return false;
        }
        try {
            for (Knoten knoten : netz.hosts()) {
                String ip = Netz.ip(knoten);
                if (Netz.dhcp(knoten) && (ip == null || ip.isBlank() || ip.equals("0.0.0.0"))) {
                    return true;
                }
            }
            return false;
        } catch (RuntimeException moeglich) {
            return false;
        }
    }

    private static boolean antwortRichtig(Kapitel.Aufgabe aufgabe, Regel regel, Netz netz, String wert) {
        return aufgabe.hatAuswahl() ? String.valueOf(aufgabe.richtig).equals(wert)
                : regel.antwortOk(netz, ereignisse, wert);
    }

    /**
     * Step status for the panel; null unless the chapter is active, the rule has steps, the
     * chapter is read or finished, and the group is open.
     */
    static List<Regel.Stand> stand(int nummer, Kapitel.Aufgabe aufgabe) {
        Fortschritt.Stand stand = fortschritt().stand(nummer);
        Regel regel = regel(aufgabe.id);
        if (fortschritt().aktiv != nummer || regel == null || regel.schritte.isEmpty()
                || (!stand.gelesen && !stand.fertig) || !gruppeOffen(nummer, aufgabe.gruppe)) {
            return null;
        }
        Netz netz = new Netz();
        // Like pruefen, this may record the gate time in seit or vorher as a side effect.
        long ab = nachweisAb(nummer + "|" + aufgabe.id, regel, netz, System.currentTimeMillis());
        List<Regel.Stand> ergebnis = new ArrayList<>(regel.stand(netz, ereignisse, ab, praxisPruefungAb));
        if (aufgabe.hatFrage()) {
            boolean ok;
            try {
                ok = antwortRichtig(aufgabe, regel, netz, stand.antworten.get(aufgabe.id));
            } catch (RuntimeException defekteRegel) {
                ok = false;
            }
            // Question tasks get an extra answer step, false when the rule throws.
            ergebnis.add(new Regel.Stand(Texts.get("lp.step.answer"), ok, null, false));
        }
        return ergebnis;
    }

    private static List<String> endkontrolle(int nummer, Netz netz) {
        List<String> weg = new ArrayList<>();
        for (Kapitel.Aufgabe aufgabe : aufgaben(nummer)) {
            Regel regel = regel(aufgabe.id);
            // Rules marked uebergang never reopen a task.
            if (regel != null && !regel.uebergang && !regel.zustandOk(netz)) {
                weg.add(aufgabe.id);
            }
        }
        return weg;
    }

    static int letzterModus() {
        return letzterModus;
    }

    static JComponent panel() {
        return panel;
    }

    /**
     * Queues the work on the Swing event thread.
     */
    static void spaeter(Runnable arbeit) {
        SwingUtilities.invokeLater(arbeit);
    }
}
