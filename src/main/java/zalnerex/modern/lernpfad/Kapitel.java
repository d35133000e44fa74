/*
 * Describes one chapter's content as plain data: pages made of typed blocks, tasks that may carry
 * a choice or free-text question and may apply only to certain variants, groups, a multiple-choice
 * quiz with an explanation per option, and a glossary. The methods only look things up in these
 * lists: a task by id, the tasks valid for a variant, and whether any task uses variants.
 */
package zalnerex.modern.lernpfad;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class Kapitel {
    public enum BlockArt {
        ABSATZ,
        LISTE,
        TABELLE,
        BILD,
        MERKE,
        TIPP
    }

    public static final class Block {
        public BlockArt art;
        public String text = "";
        // Bildunterschrift
        public String unterschrift = "";
        public final List<String> punkte = new ArrayList<>();
        public boolean nummeriert;
        /**
         * Each row is a list of cell texts.
         */
        public final List<List<String>> zeilen = new ArrayList<>();
    }

    public static final class Seite {
        public String titel = "";
        public final List<Block> bloecke = new ArrayList<>();
    }

    public static final class Aufgabe {
        public String id = "";
        public String text = "";
        public final List<Block> bloecke = new ArrayList<>();
        public String tipp = "";
        public String frage = "";
        public String eingabe = "";
        public final List<String> optionen = new ArrayList<>();
        /**
         * Index into optionen. It stays -1 unless set.
         */
        public int richtig = -1;
        // leer = gilt fuer alle Varianten
        public final Set<Integer> varianten = new LinkedHashSet<>();
        public String ursache = "";
        public int gruppe = -1;

        /**
         * A task counts as having a question when optionen is non-empty or eingabe is non-empty,
         * and hatFrage combines the two.
         */
        public boolean hatAuswahl() {
            return !optionen.isEmpty();
        }

        public boolean hatEingabe() {
            return !eingabe.isEmpty();
        }

        public boolean hatFrage() {
            return hatAuswahl() || hatEingabe();
        }
    }

    public static final class Gruppe {
        public String titel = "";
        public String text = "";
        public int start;
    }

    public static final class Frage {
        public String text = "";
        public final List<String> optionen = new ArrayList<>();
        // Zu jeder Option, parallel zu optionen, die Erklaerung des Irrtums.
        public final List<String> falsch = new ArrayList<>();
        public int richtig = -1;
        public String erklaerung = "";

        public String warumFalsch(int index) {
            // Any index outside falsch yields an empty string, so a falsch list shorter than
            // optionen does not cause an error.
            return index >= 0 && index < falsch.size() ? falsch.get(index) : "";
        }
    }

    public static final class Begriff {
        public String name = "";
        public String erklaerung = "";
    }

    public int nummer;
    public String titel = "";
    public String ziel = "";
    public final List<Seite> seiten = new ArrayList<>();
    public final List<Aufgabe> aufgaben = new ArrayList<>();
    public final List<Gruppe> gruppen = new ArrayList<>();
    public final List<Frage> quiz = new ArrayList<>();
    public final List<Begriff> glossar = new ArrayList<>();

    public Aufgabe aufgabe(String id) {
        // The first task with a matching id wins. An unknown or null id gives null.
        for (Aufgabe a : aufgaben) {
            if (a.id.equals(id)) {
                return a;
            }
        }
        return null;
    }

    // Alle Aufgaben, die für die gewählte Variante gelten (relevant bei Kapiteln mit Varianten).
    public List<Aufgabe> aufgabenFuer(int variante) {
        List<Aufgabe> treffer = new ArrayList<>();
        for (Aufgabe a : aufgaben) {
            // A task with varianten {2} is returned only for variante 2. A task with an empty set
            // is returned for every variant.
            if (a.varianten.isEmpty() || a.varianten.contains(variante)) {
                treffer.add(a);
            }
        }
        return treffer;
    }

    public boolean hatVarianten() {
        // Returns true as soon as one task restricts itself to specific variants.
        for (Aufgabe a : aufgaben) {
            if (!a.varianten.isEmpty()) return true;
        }
        return false;
    }
}
