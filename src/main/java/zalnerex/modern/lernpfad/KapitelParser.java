/*
 * Parses the lines of a Markdown chapter file into a Kapitel model in a single pass. A "## "
 * heading selects the reading, practice, quiz or glossary section, and the switch then routes each
 * line to the code that builds that part of the model. Local variables hold the page, task, group
 * or quiz question being filled, plus the open paragraph, list and table blocks. Consecutive lines
 * extend the same block until an empty line, a heading or a different kind of line resets it.
 * Table lines pass through zeile, which uses zellen to split cells and trennzeile to drop
 * separator rows; nach extracts the value of a "Keyword: value" control line.
 */
package zalnerex.modern.lernpfad;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Liest ein Unterrichtskapitel aus einer Markdown-Datei.
 *
 * <p>Die Untermenge von Markdown, die die Kapitel verwenden: Kapiteltitel mit
 * {@code #}, Teilüberschriften (Lesen, Praxis, Quiz, Glossar) mit {@code ##},
 * Abschnittstitel mit {@code ###},
 * Steuerzeilen der Form {@code Stichwort: Wert} sowie gekennzeichnete
 * Bildzeilen der Form {@code [Bild: dateiname.svg | Caption]}.
 *
 * <p>Diese Klasse enthält ausschließlich Parsen, nichts von Swing. Sie erzeugt
 * ein Datenmodell, ohne es darzustellen.
 */
public final class KapitelParser {
    /**
     * The whole title must match: an optional single capital letter, digits, then optionally a dot
     * and more digits. "3", "12.4" and "B2.1" are task IDs, while "Übung 1" is not and starts a
     * group.
     */
    private static final Pattern AUFGABE_ID = Pattern.compile("[A-Z]?\\d+(\\.\\d+)?");
    /**
     * One or two digits, a dot and whitespace, with the item text in group 1. "3. Schritt" yields
     * "Schritt"; "100. x" does not match and is treated as paragraph text.
     */
    private static final Pattern NUMMER = Pattern.compile("\\d{1,2}\\.\\s+(.+)");
    /**
     * Group 1 is the file name up to the first "|" or "]", and group 2 is the optional caption
     * after "|". "[Bild: a.svg | Ein Bild]" gives "a.svg" and "Ein Bild"; without "|", group 2 is
     * null. Because matches() is used, the line must contain nothing but the marker.
     */
    private static final Pattern BILD = Pattern.compile("\\[(?:Bild|Picture):\\s*([^|\\]]+?)\\s*(?:\\|\\s*([^\\]]*?))?\\s*\\]");
    /**
     * Matches "- **Term** – explanation", where the separator may be an en dash, an em dash or a
     * hyphen. The term is taken lazily up to the first closing "**".
     */
    private static final Pattern BEGRIFF = Pattern.compile("-\\s*\\*\\*(.+?)\\*\\*\\s*[–—-]\\s*(.+)");
    /**
     * A check mark at the start of an option marks it as the correct answer in both practice tasks
     * and quiz questions.
     */
    private static final String HAKEN = "\u2713";

    /**
     * KOPF is the state before any recognised "## " heading; only the title and the goal are read
     * there.
     */
    private enum Teil {
        KOPF, LESEN, PRAXIS, QUIZ, GLOSSAR
    }

    private KapitelParser() {
    }

    /** Liest eine Kapiteldatei und liefert ihr Datenmodell. */
    public static Kapitel lese(Path datei, int nummer) throws IOException {
        // readAllLines throws an IOException if the file cannot be read or is not valid UTF-8.
        return parse(Files.readAllLines(datei, StandardCharsets.UTF_8), nummer);
    }

    /** Erzeugt das Datenmodell eines Kapitels aus dem Inhalt der Datei. */
    public static Kapitel parse(List<String> zeilen, int nummer) {
        Kapitel kapitel = new Kapitel();
        kapitel.nummer = nummer;
        Teil teil = Teil.KOPF;
        // These containers start as null, meaning none is open yet; lines that need an open
        // container are skipped until one exists.
        Kapitel.Seite seite = null;
        Kapitel.Block absatz = null;
        Kapitel.Block liste = null;
        Kapitel.Block tabelle = null;
        Kapitel.Aufgabe aufgabe = null;
        Kapitel.Gruppe gruppe = null;
        Kapitel.Frage quizfrage = null;

        for (String roh : zeilen) {
            // Ein Byte-Order-Mark am Zeilenanfang wird entfernt.
            String zeile = roh.strip();
            // The check runs after strip, which does not treat U+FEFF as whitespace, so the mark
            // is still the first character here.
            if (zeile.startsWith("\uFEFF")) {
                zeile = zeile.substring(1);
            }

            // Eine Zeile mit "## " wechselt den Teil des Kapitels; ein
            // unbekannter Kopf lässt den aktuellen Teil unverändert.
            if (zeile.startsWith("## ")) {
                // Only the prefix is compared, so "Lesen und Verstehen" and "Reading" both select
                // LESEN.
                String kopf = zeile.substring(3).trim().toLowerCase();
                if (kopf.startsWith("lesen") || kopf.startsWith("read")) {
                    teil = Teil.LESEN;
                } else if (kopf.startsWith("praxis") || kopf.startsWith("practice")) {
                    teil = Teil.PRAXIS;
                } else if (kopf.startsWith("quiz")) {
                    teil = Teil.QUIZ;
                } else if (kopf.startsWith("glossar") || kopf.startsWith("glossary")) {
                    teil = Teil.GLOSSAR;
                }
                // Any "## " line, even an unknown one, closes the open blocks. The current page,
                // task, group and question stay set.
                absatz = null;
                liste = null;
                tabelle = null;
                continue;
            }

            // A "# " line is a title only before the first section heading, and a later one in
            // KOPF overwrites it. In LESEN, such a line becomes paragraph text.
            if (zeile.startsWith("# ") && teil == Teil.KOPF) {
                kapitel.titel = zeile.substring(2).trim();
                continue;
            }

            switch (teil) {
            case KOPF -> {
                // The goal is read only in the header part.
                if (zeile.startsWith("Ziel:") || zeile.startsWith("Goal:")) {
                    kapitel.ziel = nach(zeile);
                }
            }

            case LESEN -> {
                // Each "### " line opens a new page; lines before the first page are dropped at
                // the next check.
                if (zeile.startsWith("### ")) {
                    seite = new Kapitel.Seite();
                    seite.titel = zeile.substring(4).trim();
                    kapitel.seiten.add(seite);
                    absatz = null;
                    liste = null;
                    tabelle = null;
                    continue;
                }
                if (seite == null) {
                    continue;
                }
                if (zeile.isEmpty()) {
                    absatz = null;
                    liste = null;
                    tabelle = null;
                    continue;
                }
                // The image check runs first, so an image line never ends up in a paragraph or a
                // list.
                Matcher bild = BILD.matcher(zeile);
                if (bild.matches()) {
                    Kapitel.Block b = new Kapitel.Block();
                    b.art = Kapitel.BlockArt.BILD;
                    b.text = bild.group(1).trim();
                    b.unterschrift = bild.group(2) == null ? "" : bild.group(2).trim();
                    seite.bloecke.add(b);
                    absatz = null;
                    liste = null;
                    tabelle = null;
                    continue;
                }
                // "> Tipp: x" gives a TIPP block "x", "> Merke: y" gives a MERKE block "y", and
                // any other quote becomes MERKE with its whole text. Each quote line forms its own
                // block.
                if (zeile.startsWith(">")) {
                    String inhalt = zeile.substring(1).trim();
                    Kapitel.Block notiz = new Kapitel.Block();
                    if (inhalt.startsWith("Tipp:") || inhalt.startsWith("Tip:")) {
                        notiz.art = Kapitel.BlockArt.TIPP;
                        notiz.text = nach(inhalt);
                    } else {
                        notiz.art = Kapitel.BlockArt.MERKE;
                        notiz.text = inhalt.startsWith("Merke:") || inhalt.startsWith("Note:") ? nach(inhalt) : inhalt;
                    }
                    seite.bloecke.add(notiz);
                    absatz = null;
                    liste = null;
                    tabelle = null;
                } else if (zeile.startsWith("|")) {
                    // Passing the open table lets consecutive "|" lines collect as rows of one
                    // table block.
                    tabelle = zeile(seite.bloecke, tabelle, zeile);
                    absatz = null;
                    liste = null;
                } else {
                    tabelle = null;
                    Matcher geordnet = NUMMER.matcher(zeile);
                    if (zeile.startsWith("- ") || geordnet.matches()) {
                        // A switch from "- " items to "1. " items opens a new list block because
                        // the numbered flag differs.
                        boolean nummeriert = !zeile.startsWith("- ");
                        if (liste == null || liste.nummeriert != nummeriert) {
                            liste = new Kapitel.Block();
                            liste.art = Kapitel.BlockArt.LISTE;
                            liste.nummeriert = nummeriert;
                            seite.bloecke.add(liste);
                        }
                        // For numbered items, group(1) is valid because a line that does not start
                        // with "- " reached this branch only when NUMMER matched.
                        liste.punkte.add(nummeriert ? geordnet.group(1).trim() : zeile.substring(2).trim());
                        absatz = null;
                    } else {
                        // Zusammenhängende Zeilen bilden einen Absatz, das
                        // erlaubt weiche Zeilenumbrüche in der Quelle.
                        if (absatz == null) {
                            absatz = new Kapitel.Block();
                            absatz.art = Kapitel.BlockArt.ABSATZ;
                            seite.bloecke.add(absatz);
                            absatz.text = zeile;
                        } else {
                            absatz.text = absatz.text + " " + zeile;
                        }
                        liste = null;
                    }
                }
            }

            case PRAXIS -> {
                if (zeile.startsWith("### ")) {
                    absatz = null;
                    liste = null;
                    tabelle = null;
                    String titel = zeile.substring(4).trim();
                    // Ein Titel in Form einer Aufgabenkennung beginnt eine
                    // Aufgabe, jeder andere Titel eine Gruppe.
                    if (AUFGABE_ID.matcher(titel).matches()) {
                        aufgabe = new Kapitel.Aufgabe();
                        aufgabe.id = titel;
                        // The task belongs to the most recently opened group, or to -1 if no group
                        // exists yet.
                        aufgabe.gruppe = kapitel.gruppen.size() - 1;
                        kapitel.aufgaben.add(aufgabe);
                        gruppe = null;
                    } else {
                        gruppe = new Kapitel.Gruppe();
                        gruppe.titel = titel;
                        // start is the index the group's first task will receive in
                        // kapitel.aufgaben.
                        gruppe.start = kapitel.aufgaben.size();
                        kapitel.gruppen.add(gruppe);
                        aufgabe = null;
                    }
                    continue;
                }
                if (zeile.isEmpty()) {
                    absatz = null;
                    liste = null;
                    tabelle = null;
                    continue;
                }
                // Every non-empty line after a group title is appended to the group text, even
                // across empty lines, until the next "### ".
                if (gruppe != null) {
                    gruppe.text = gruppe.text.isEmpty() ? zeile : gruppe.text + " " + zeile;
                    continue;
                }
                // Lines after a section heading but before any task or group title are ignored.
                if (aufgabe == null) {
                    continue;
                }
                boolean zusatzfeld = zeile.startsWith("Tipp:") || zeile.startsWith("Tip:")
                        || zeile.startsWith("Frage:") || zeile.startsWith("Question:")
                        || zeile.startsWith("Eingabe:") || zeile.startsWith("Input:")
                        || zeile.startsWith("Ursache:") || zeile.startsWith("Cause:")
                        || zeile.startsWith("Variante:") || zeile.startsWith("Varianten:")
                        || zeile.startsWith("Variant:") || zeile.startsWith("Variants:");
                // "- " lines count as answer options only after a "Frage:" line has set the
                // question; before that they are ordinary list items.
                boolean wahlzeile = zeile.startsWith("- ") && !aufgabe.frage.isEmpty();
                // Control lines and options close the open blocks, so text after them starts a new
                // block.
                if (zusatzfeld || wahlzeile) {
                    absatz = null;
                    liste = null;
                    tabelle = null;
                }
                if (zusatzfeld || wahlzeile) {
                    if (zeile.startsWith("Tipp:") || zeile.startsWith("Tip:")) {
                        aufgabe.tipp = nach(zeile);
                    } else if (zeile.startsWith("Frage:") || zeile.startsWith("Question:")) {
                        aufgabe.frage = nach(zeile);
                    } else if (zeile.startsWith("Eingabe:") || zeile.startsWith("Input:")) {
                        aufgabe.eingabe = nach(zeile);
                    } else if (zeile.startsWith("Ursache:") || zeile.startsWith("Cause:")) {
                        aufgabe.ursache = nach(zeile);
                    } else if (zeile.startsWith("Variante:") || zeile.startsWith("Varianten:")
                            || zeile.startsWith("Variant:") || zeile.startsWith("Variants:")) {
                        // "Varianten: 1, 2 3" splits on commas and whitespace into 1, 2 and 3. The
                        // empty piece before the first number is skipped, and a non-numeric value
                        // makes parseInt throw a NumberFormatException out of parse.
                        for (String wert : zeile.substring(zeile.indexOf(':') + 1).split("[,\\s]+")) {
                            if (!wert.isBlank()) {
                                aufgabe.varianten.add(Integer.parseInt(wert.trim()));
                            }
                        }
                    } else if (zeile.startsWith("- ")) {
                        // Antwortmöglichkeit zur Frage; ein Haken markiert die richtige.
                        String antwort = zeile.substring(2).trim();
                        if (antwort.startsWith(HAKEN)) {
                            // The index is read before the add, so it equals the position of this
                            // option. If several options are marked, the last one wins.
                            aufgabe.richtig = aufgabe.optionen.size();
                            antwort = antwort.substring(HAKEN.length()).trim();
                        }
                        aufgabe.optionen.add(antwort);
                    }
                    // Skipping to the next line keeps control lines and options out of the blocks
                    // and the task text.
                    continue;
                }
                if (zeile.startsWith("|")) {
                    tabelle = zeile(aufgabe.bloecke, tabelle, zeile);
                    absatz = null;
                    liste = null;
                } else if (zeile.startsWith("- ")) {
                    if (liste == null) {
                        liste = new Kapitel.Block();
                        liste.art = Kapitel.BlockArt.LISTE;
                        aufgabe.bloecke.add(liste);
                    }
                    liste.punkte.add(zeile.substring(2).trim());
                    absatz = null;
                    tabelle = null;
                } else {
                    if (absatz == null) {
                        absatz = new Kapitel.Block();
                        absatz.art = Kapitel.BlockArt.ABSATZ;
                        aufgabe.bloecke.add(absatz);
                        absatz.text = zeile;
                    } else {
                        absatz.text = absatz.text + " " + zeile;
                    }
                    liste = null;
                    tabelle = null;
                }
                // Der Text der Aufgabe sammelt den Inhalt der Blöcke als reinen Text; eine
                // Trennzeile der Tabelle gehört nicht dazu.
                String lesbar = zeile.startsWith("|")
                        ? (trennzeile(zellen(zeile)) ? "" : String.join(" ", zellen(zeile)))
                        : zeile.startsWith("- ") ? zeile.substring(2).trim()
                        : zeile;
                if (!lesbar.isEmpty()) {
                    aufgabe.text = aufgabe.text.isEmpty() ? lesbar : aufgabe.text + " " + lesbar;
                }
            }

            case QUIZ -> {
                if (zeile.startsWith("### ")) {
                    // Each "### " line starts a new question. Later plain lines are appended to
                    // its text in the final branch.
                    quizfrage = new Kapitel.Frage();
                    quizfrage.text = zeile.substring(4).trim();
                    kapitel.quiz.add(quizfrage);
                } else if (quizfrage != null && !zeile.isEmpty()) {
                    if (zeile.startsWith("- ")) {
                        String antwort = zeile.substring(2).trim();
                        if (antwort.startsWith(HAKEN)) {
                            quizfrage.richtig = quizfrage.optionen.size();
                            antwort = antwort.substring(HAKEN.length()).trim();
                        }
                        quizfrage.optionen.add(antwort);
                        // falsch runs parallel to optionen and holds "" until a "Falsch:" line
                        // fills the entry for the most recent option.
                        quizfrage.falsch.add("");
                    } else if ((zeile.startsWith("Falsch:") || zeile.startsWith("Wrong:"))
                            && !quizfrage.falsch.isEmpty()) {
                        quizfrage.falsch.set(quizfrage.falsch.size() - 1, nach(zeile));
                    } else if (zeile.startsWith("Erklärung:") || zeile.startsWith("Explanation:")) {
                        quizfrage.erklaerung = nach(zeile);
                    } else {
                        quizfrage.text = quizfrage.text + " " + zeile;
                    }
                }
            }

            case GLOSSAR -> {
                // Lines that do not match the term pattern, including headings and empty lines,
                // are ignored.
                Matcher begriff = BEGRIFF.matcher(zeile);
                if (begriff.matches()) {
                    Kapitel.Begriff b = new Kapitel.Begriff();
                    b.name = begriff.group(1).trim();
                    b.erklaerung = begriff.group(2).trim();
                    kapitel.glossar.add(b);
                }
            }
            }
        }
        return kapitel;
    }

    /**
     * Creates a table block on the first row and returns the open block, so the caller can pass it
     * back for the next row.
     */
    private static Kapitel.Block zeile(List<Kapitel.Block> bloecke,
            Kapitel.Block aktuell, String zeile) {
        List<String> zellen = zellen(zeile);
        if (aktuell == null) {
            aktuell = new Kapitel.Block();
            aktuell.art = Kapitel.BlockArt.TABELLE;
            bloecke.add(aktuell);
        }
        // A separator row still creates the block when it is the first line, but it is never
        // stored as a row.
        if (!trennzeile(zellen) && !zellen.isEmpty()) {
            aktuell.zeilen.add(zellen);
        }
        return aktuell;
    }

    /** Trennzeilen wie |---|:--:| werden nicht als Datenzeile übernommen. */
    private static boolean trennzeile(List<String> zellen) {
        // Each cell must look like "---", ":--", "--:" or ":---:", with at least two dashes. An
        // empty cell fails the pattern, so "| --- | |" counts as a data row.
        return !zellen.isEmpty() && zellen.stream().allMatch(z -> z.matches(":?-{2,}:?"));
    }

    /**
     * Removes one leading and one trailing pipe, then splits. The limit of -1 keeps empty cells,
     * so "|a||b|" yields "a", "" and "b".
     */
    private static List<String> zellen(String zeile) {
        String inhalt = zeile.trim();
        if (inhalt.startsWith("|")) {
            inhalt = inhalt.substring(1);
        }
        if (inhalt.endsWith("|")) {
            inhalt = inhalt.substring(0, inhalt.length() - 1);
        }
        List<String> zellen = new ArrayList<>();
        for (String zelle : inhalt.split("\\|", -1)) {
            zellen.add(zelle.trim());
        }
        return zellen;
    }

    /**
     * Returns the trimmed text after the first colon, so "Tipp: a: b" gives "a: b". Callers only
     * pass lines whose prefix ends in a colon.
     */
    private static String nach(String steuerzeile) {
        return steuerzeile.substring(steuerzeile.indexOf(':') + 1).trim();
    }
}
