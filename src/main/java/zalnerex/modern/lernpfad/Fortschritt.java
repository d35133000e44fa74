/*
 * Holds progress per chapter of one learning path and converts it to and from flat Properties.
 * stand creates chapter states lazily, so a query through fertig or freigeschaltet also adds an
 * entry, which alsProperties then writes. aus reads back the keys that alsProperties writes. For
 * advanced-path data saved by older versions, it renumbers chapters and task ids through
 * neueNummer before storing them.
 */
package zalnerex.modern.lernpfad;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

public final class Fortschritt {
    /**
     * Progress within one chapter: reading position, finished tasks with their answers, quiz state
     * and the overall finished flag. alsProperties writes every field, except that quizOffen is
     * left out while it is null.
     */
    public static final class Stand {
        public int seite;
        public boolean gelesen;
        public final Set<String> erledigt = new LinkedHashSet<>();
        public final Map<String, String> antworten = new LinkedHashMap<>();
        public boolean praxisFertig;
        // Variante des Kapitels (nur relevant bei Kapiteln mit Varianten).
        public int variante;
        // Offene Quiz-Fragen (Indizes); null = noch kein Quiz begonnen.
        public List<Integer> quizOffen;
        public int quizFehler;
        public boolean fertig;

        // Setzt nur den Praxisteil zurueck; Seite, gelesen und Quiz bleiben.
        void praxisZuruecksetzen() {
            erledigt.clear();
            antworten.clear();
            praxisFertig = false;
        }
    }

    static final int VERSION = 3;
    /**
     * The TreeMap keeps chapters sorted by number. Entries exist only for chapters that were
     * reached through stand.
     */
    private final Map<Integer, Stand> kapitel = new TreeMap<>();
    public int aktiv;
    public final Pfad pfad;

    public Fortschritt() {
        this(Pfad.FORTGESCHRITTEN);
    }

    public Fortschritt(Pfad pfad) {
        this.pfad = pfad;
    }

    public int kapitelAnzahl() {
        return pfad.kapitel;
    }

    /**
     * Never returns null. A missing chapter gets a fresh, empty Stand that is stored in the map,
     * and this also happens for numbers outside 1..kapitelAnzahl.
     */
    public Stand stand(int nummer) {
        return kapitel.computeIfAbsent(nummer, n -> new Stand());
    }

    public boolean fertig(int nummer) {
        return stand(nummer).fertig;
    }

    // Jedes bestandene Kapitel oeffnet das folgende. Außerdem bleibt jedes
    // abgeschlossene Kapitel selbst erreichbar.
    public boolean freigeschaltet(int nummer) {
        // Chapter 1 and every number below it are always open. For example, chapter 4 opens once
        // chapter 3 is finished.
        return nummer <= 1 || fertig(nummer - 1) || fertig(nummer);
    }

    public int aktuell() {
        // Returns the first unfinished chapter. When all kapitelAnzahl chapters are finished, the
        // result is kapitelAnzahl + 1.
        for (int i = 1; i <= kapitelAnzahl(); i++) {
            if (!fertig(i)) return i;
        }
        return kapitelAnzahl() + 1;
    }

    public int fertigeKapitel() {
        int zaehler = 0;
        for (int i = 1; i <= kapitelAnzahl(); i++) {
            if (fertig(i)) zaehler++;
        }
        return zaehler;
    }

    public boolean leer() {
        for (Stand s : kapitel.values()) {
            // antworten, praxisFertig, quizFehler and variante are not checked here, so a state
            // that holds only those still counts as empty.
            if (s.seite > 0 || s.gelesen || !s.erledigt.isEmpty() || s.fertig || s.quizOffen != null) {
                return false;
            }
        }
        return true;
    }

    public Properties alsProperties() {
        Properties props = new Properties();
        props.setProperty("version", String.valueOf(VERSION));
        props.setProperty("aktiv", String.valueOf(aktiv));
        for (Map.Entry<Integer, Stand> eintrag : kapitel.entrySet()) {
            // Keys have the form k<number>.<field>, for example k3.seite or k3.antwort.<task id>.
            // seite is written for each stored chapter because aus uses its presence to decide
            // whether a chapter was saved.
            String praefix = "k" + eintrag.getKey() + ".";
            Stand s = eintrag.getValue();
            props.setProperty(praefix + "seite", String.valueOf(s.seite));
            props.setProperty(praefix + "gelesen", String.valueOf(s.gelesen));
            props.setProperty(praefix + "erledigt", String.join(",", s.erledigt));
            for (Map.Entry<String, String> antwort : s.antworten.entrySet()) {
                props.setProperty(praefix + "antwort." + antwort.getKey(), antwort.getValue());
            }
            props.setProperty(praefix + "praxisFertig", String.valueOf(s.praxisFertig));
            // quizOffen is written only once a quiz has started. An empty list is written as an
            // empty string, which aus reads back as an empty but non-null list, so the started
            // state survives a round trip.
            if (s.quizOffen != null) {
                List<String> teile = new ArrayList<>();
                for (Integer index : s.quizOffen) teile.add(String.valueOf(index));
                props.setProperty(praefix + "quizOffen", String.join(",", teile));
            }
            props.setProperty(praefix + "quizFehler", String.valueOf(s.quizFehler));
            props.setProperty(praefix + "fertig", String.valueOf(s.fertig));
            props.setProperty(praefix + "variante", String.valueOf(s.variante));
        }
        return props;
    }

    public static Fortschritt aus(Properties props) {
        return aus(props, Pfad.FORTGESCHRITTEN);
    }

    public static Fortschritt aus(Properties props, Pfad pfad) {
        Fortschritt f = new Fortschritt(pfad);
        // Der Fortgeschrittenen-Pfad speichert ohne Praefix, alle anderen Pfade unter ihrer Kennung.
        Properties jetzt = pfad == Pfad.FORTGESCHRITTEN ? props : ohnePraefix(props, pfad.kennung + ".");
        // If no keys are found for this path, the fresh default progress is returned.
        if (jetzt == null || jetzt.isEmpty()) return f;
        // Advanced-path data without a version key is treated as version 1. Other paths are always
        // read as the current version and are never renumbered.
        int version = pfad == Pfad.FORTGESCHRITTEN ? zahl(jetzt.getProperty("version"), 1) : VERSION;
        boolean umnummeriert = version < VERSION;
        // Gespeicherte Nummern aelterer Versionen auf die aktuelle abbilden.
        int aktiv = zahl(jetzt.getProperty("aktiv"), 0);
        // Math.max keeps aktiv at 0 or above after mapping.
        f.aktiv = umnummeriert ? Math.max(0, neueNummer(aktiv, version)) : aktiv;
        // Only saved numbers 1..kapitelAnzahl are read, and each one's data goes to its mapped
        // target. A target of 0 means the chapter no longer exists, so its data is skipped.
        for (int nummer = 1; nummer <= f.kapitelAnzahl(); nummer++) {
            String praefix = "k" + nummer + ".";
            if (jetzt.getProperty(praefix + "seite") == null) continue;
            int ziel = umnummeriert ? neueNummer(nummer, version) : nummer;
            if (ziel <= 0) continue;
            Stand s = f.stand(ziel);
            s.seite = zahl(jetzt.getProperty(praefix + "seite"), 0);
            s.gelesen = Boolean.parseBoolean(jetzt.getProperty(praefix + "gelesen"));
            for (String id : jetzt.getProperty(praefix + "erledigt", "").split(",")) {
                if (!id.isBlank()) s.erledigt.add(umnummeriert ? neueAufgabe(id.trim(), version) : id.trim());
            }
            // Answers are found by scanning all keys for the k<number>.antwort. prefix, because
            // their task ids are not listed anywhere else.
            for (String schluessel : jetzt.stringPropertyNames()) {
                if (schluessel.startsWith(praefix + "antwort.")) {
                    String id = schluessel.substring((praefix + "antwort.").length());
                    s.antworten.put(umnummeriert ? neueAufgabe(id, version) : id, jetzt.getProperty(schluessel));
                }
            }
            s.praxisFertig = Boolean.parseBoolean(jetzt.getProperty(praefix + "praxisFertig"));
            String offen = jetzt.getProperty(praefix + "quizOffen");
            if (offen != null) {
                s.quizOffen = new ArrayList<>();
                for (String index : offen.split(",")) {
                    if (!index.isBlank()) s.quizOffen.add(zahl(index.trim(), 0));
                }
            }
            s.quizFehler = zahl(jetzt.getProperty(praefix + "quizFehler"), 0);
            s.fertig = Boolean.parseBoolean(jetzt.getProperty(praefix + "fertig"));
            s.variante = zahl(jetzt.getProperty(praefix + "variante"), 0);
        }
        return f;
    }

    // Nur die Schluessel mit dem Praefix, das Praefix entfernt.
    static Properties ohnePraefix(Properties props, String praefix) {
        // Returns null for null input, which aus treats like empty data. With prefix "p.", the key
        // "p.k1.seite" becomes "k1.seite", and keys without the prefix are dropped.
        if (props == null) return null;
        Properties teil = new Properties();
        for (String schluessel : props.stringPropertyNames()) {
            if (schluessel.startsWith(praefix)) {
                teil.setProperty(schluessel.substring(praefix.length()), props.getProperty(schluessel));
            }
        }
        return teil;
    }

    // Alle Schluessel mit vorangestelltem Praefix.
    public Properties alsProperties(String praefix) {
        // Counterpart to ohnePraefix: saving with pfad.kennung + "." as prefix produces exactly
        // the keys that aus strips for that path. A null or empty prefix returns the unprefixed
        // set.
        Properties innen = alsProperties();
        if (praefix == null || praefix.isEmpty()) return innen;
        Properties aussen = new Properties();
        for (String schluessel : innen.stringPropertyNames()) {
            aussen.setProperty(praefix + schluessel, innen.getProperty(schluessel));
        }
        return aussen;
    }

    // Abbildung der Kapitelnummern von Version 1 auf Version 2.
    static int neueNummer(int alt) {
        switch (alt) {
            case 5: return 7;
            case 6: return 5;
            case 7: return 6;
            default: return alt;
        }
    }

    // Abbildung der Kapitelnummern auf Version 3; 0 = Kapitel entfaellt.
    static int nummer3(int alt) {
        switch (alt) {
            case 4: return 5;
            case 5: return 6;
            case 6: return 7;
            case 7: return 8;
            case 8: return 10;
            case 10: return 0;
            default: return alt;
        }
    }

    static int neueNummer(int alt, int version) {
        // The mappings run in order, first version 1 to 2 and then 2 to 3. Chapter 5 saved in
        // version 1 becomes 7 and then 8. Chapter 8 saved in version 2 becomes 10. Version 3
        // numbers stay unchanged.
        int nachSeiten = version < 2 ? neueNummer(alt) : alt;
        return version < 3 ? nummer3(nachSeiten) : nachSeiten;
    }

    // Aufgaben-Ids beginnen mit der Kapitelnummer vor dem Punkt; diese wird mit abgebildet.
    static String neueAufgabe(String id, int version) {
        // For example, "5.2" saved in version 1 becomes "8.2". Ids without a dot, starting with a
        // dot, or with a non-numeric part before the dot are returned unchanged.
        int punkt = id.indexOf('.');
        if (punkt <= 0) return id;
        int nr = zahl(id.substring(0, punkt), -1);
        return nr < 0 ? id : neueNummer(nr, version) + id.substring(punkt);
    }

    private static int zahl(String text, int dflt) {
        try {
            // Surrounding whitespace is ignored. Null, empty or non-numeric text yields dflt
            // instead of throwing.
            return text == null ? dflt : Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }
}
