package zalnerex.gui.anwendungssicht;

import static org.junit.jupiter.api.Assertions.*;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import zalnerex.hardware.knoten.Rechner;
import zalnerex.modern.editor.Syntax;
import zalnerex.software.lokal.TextEditor;
import zalnerex.software.system.Betriebssystem;

/** Im Fenster des Text-Editors eine Datei oeffnen, aendern, speichern und neu laden. */
class GUIApplicationTextEditorWindowTest {

    @Test
    void speichernUndNeuLaden() throws Exception {
        Rechner rechner = new Rechner();
        Betriebssystem bs = rechner.getSystemSoftware();
        TextEditor editor = (TextEditor) bs.installiereSoftware(TextEditor.class.getName());
        editor.speichern("webserver/index.html", "<h1>Willkommen</h1>");
        SwingUtilities.invokeAndWait(() -> {
            GUIDesktopPanel desktop = new GUIDesktopPanel(bs);
            GUIApplicationTextEditorWindow w = (GUIApplicationTextEditorWindow) desktop
                    .oeffneAnwendung(TextEditor.class.getName());
            assertNotNull(w);
            assertTrue(w.oeffnen("webserver/index.html"));
            assertEquals("webserver/index.html", w.holePfad());
            assertEquals(Syntax.sprache("index.html", ""), w.holeCode().getSprache());
            assertEquals("<h1>Willkommen</h1>", w.holeCode().getText());
            w.holeCode().setText("<h1>Meine Seite</h1>");
            w.speichern();
            desktop.schliesseFenster(w);

            GUIApplicationTextEditorWindow neu = (GUIApplicationTextEditorWindow) desktop
                    .oeffneAnwendung(TextEditor.class.getName());
            assertNotSame(w, neu);
            assertTrue(neu.oeffnen("/webserver/index.html"));
            assertEquals("<h1>Meine Seite</h1>", neu.holeCode().getText());
        });
        assertEquals("<h1>Meine Seite</h1>", bs.getDateisystem().holeDatei("root/webserver/index.html").getDateiInhalt());
    }
}
