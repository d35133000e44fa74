/*
 * Reads every chapter file of both learning paths with KapitelParser and checks it against the
 * path's rule class. Each chapter needs at least one quiz question, every task id must be unique
 * within the path and resolve through the path's regel function, and the set of task ids must
 * equal the key set of the class's REGELN map read by reflection. The advanced path has 12 chapter
 * files in lernpfad, the standard path 8 in lernpfad/standard.
 */
package zalnerex.modern.lernpfad;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

/**
 * Die Kapiteldateien beider Lernpfade passen zu ihren Regeln: jede Aufgabe hat eine Regel, jede
 * Regel eine Aufgabe, und jedes Kapitel hat mindestens eine Quizfrage.
 */
class KapitelDatenTest {

    @Test
    void fortgeschritten() throws Exception {
        pruefen(Path.of("lernpfad"), 12, Regeln.class, Regeln::regel);
    }

    @Test
    void standard() throws Exception {
        pruefen(Path.of("lernpfad", "standard"), 8, RegelnStandard.class, RegelnStandard::regel);
    }

    private static void pruefen(Path ordner, int kapitel, Class<?> regeln, Function<String, Regel> regel)
            throws Exception {
        Set<String> aufgaben = new TreeSet<>();
        for (int n = 1; n <= kapitel; n++) {
            // The %02d format gives names kapitel-01.txt to kapitel-12.txt.
            Path datei = ordner.resolve(String.format("kapitel-%02d.txt", n));
            Kapitel k = KapitelParser.lese(datei, n);
            assertFalse(k.quiz.isEmpty(), datei + ": keine Quizfrage");
            for (Kapitel.Aufgabe a : k.aufgaben) {
                // TreeSet.add returns false for an id already seen in an earlier chapter of the
                // same path.
                assertTrue(aufgaben.add(a.id), datei + ": Aufgabe " + a.id + " doppelt");
                // These regel calls run before the REGELN map is read at the end; as the helper
                // notes, regel() fills the map, so the set comparison has to come last.
                assertTrue(regel.apply(a.id) != null, datei + ": keine Regel fuer Aufgabe " + a.id);
            }
        }
        assertEquals(new TreeSet<>(alleRegeln(regeln).keySet()), aufgaben,
                ordner + ": Regeln und Aufgaben stimmen nicht ueberein");
    }

    /** Alle Regeln des Pfads aus der Tabelle der Regelklasse (nur gelesen; regel() fuellt sie). */
    @SuppressWarnings("unchecked")
    private static Map<String, Regel> alleRegeln(Class<?> regeln) throws Exception {
        // The field is static, so it is read with a null receiver; setAccessible allows the read
        // even when the field is not public.
        Field feld = regeln.getDeclaredField("REGELN");
        feld.setAccessible(true);
        return (Map<String, Regel>) feld.get(null);
    }
}
