/*
 * Installs a text editor through a computer's operating system and saves a file with it. A second
 * editor is then bound to the same system software by hand, and the test checks that it reads that
 * file. Overwrites made by either editor are visible to the other.
 */
package zalnerex.software.lokal;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import zalnerex.hardware.knoten.Rechner;
import zalnerex.software.system.Betriebssystem;

/** Speichern und erneutes Oeffnen einer Datei im Dateisystem eines Rechners. */
class TextEditorTest {

    @Test
    void speichernUndNeuLaden() {
        Rechner rechner = new Rechner();
        Betriebssystem bs = rechner.getSystemSoftware();
        TextEditor editor = (TextEditor) bs.installiereSoftware(TextEditor.class.getName());
        assertNotNull(editor);
        // Reading before saving yields null. An empty path or a path ending in a slash is refused,
        // and afterwards holeDatei finds no file at the folder path itself.
        assertNull(editor.lesen("webserver/kontakt.html"));
        assertTrue(editor.speichern("webserver/kontakt.html", "<h1>Kontakt</h1>"));
        assertFalse(editor.speichern("", "x"));
        assertFalse(editor.speichern("webserver/", "x"));
        assertNull(bs.getDateisystem().holeDatei("root/webserver"));

        // ein zweiter Editor auf demselben Rechner liest, was der erste gespeichert hat
        TextEditor zweiter = new TextEditor();
        zweiter.setSystemSoftware(bs);
        // A leading slash and the root prefix both resolve to the file saved as
        // webserver/kontakt.html.
        assertEquals("<h1>Kontakt</h1>", zweiter.lesen("/webserver/kontakt.html"));
        assertEquals("<h1>Kontakt</h1>", zweiter.lesen("root/webserver/kontakt.html"));
        assertEquals("text", bs.getDateisystem().holeDatei("root/webserver/kontakt.html").getDateiTyp());
        assertTrue(zweiter.dateiListe().contains("webserver/kontakt.html"));

        zweiter.speichern("webserver/kontakt.html", "<h1>Neu</h1>");
        assertEquals("<h1>Neu</h1>", editor.lesen("webserver/kontakt.html"));
        // Overwriting replaces the file rather than adding one, so the list still holds a single
        // entry.
        assertEquals(1, editor.dateiListe().size());
    }
}
