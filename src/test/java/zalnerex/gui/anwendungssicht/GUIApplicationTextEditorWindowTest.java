/*
 * Checks the text editor window on a desktop by opening a file, editing it, saving it and reading
 * it back. A lone computer's operating system gets a TextEditor, which writes the start file. A
 * desktop panel in a frame then opens and closes two editor windows, all on the Swing event
 * thread. The last check reads the saved content straight from the operating system's file system.
 */
package zalnerex.gui.anwendungssicht;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import zalnerex.hardware.knoten.Rechner;
import zalnerex.modern.editor.Syntax;
import zalnerex.software.lokal.TextEditor;
import zalnerex.software.system.Betriebssystem;

/** Im Fenster des Text-Editors eine Datei oeffnen, aendern, speichern und neu laden; der Dateiname ist zu sehen. */
class GUIApplicationTextEditorWindowTest {

    @Test
    void speichernUndNeuLaden() throws Exception {
        Rechner rechner = new Rechner();
        Betriebssystem bs = rechner.getSystemSoftware();
        TextEditor editor = (TextEditor) bs.installiereSoftware(TextEditor.class.getName());
        editor.speichern("webserver/index.html", "<h1>Willkommen</h1>");
        // The frame is never shown, but pack gives the desktop and its children real sizes, which
        // the clipping check further down needs.
        JFrame rahmen = new JFrame();
        // Die Ebenen des Desktops nehmen ihre Groesse erst im naechsten Ereignis an.
        SwingUtilities.invokeAndWait(() -> {
            rahmen.add(new GUIDesktopPanel(bs));
            rahmen.pack();
        });
        // A second invokeAndWait runs only after the first task and any events it queued have
        // finished, so the desktop's layers already have their sizes.
        SwingUtilities.invokeAndWait(() -> {
            GUIDesktopPanel desktop = (GUIDesktopPanel) rahmen.getContentPane().getComponent(0);
            GUIApplicationTextEditorWindow w = (GUIApplicationTextEditorWindow) desktop
                    .oeffneAnwendung(TextEditor.class.getName());
            assertNotNull(w);
            assertTrue(w.oeffnen("webserver/index.html"));
            // validate lays out the window again after oeffnen, so the label's bounds are current
            // before they are measured.
            rahmen.validate();
            JLabel name = AnwendungsfensterTest.finde(w, JLabel.class).stream()
                    .filter(l -> l.getText().startsWith("webserver/")).findFirst().get();
            assertEquals("webserver/index.html", name.getText());
            // The loop walks from the name label up to the window and asks each component to have
            // a positive height and to end inside its parent's height, so the file name is not cut
            // off vertically.
            for (Component c = name; c != w; c = c.getParent()) {
                assertTrue(c.getHeight() > 0 && c.getY() + c.getHeight() <= c.getParent().getHeight(), "abgeschnitten");
            }
            assertEquals("webserver/index.html", w.holePfad());
            assertEquals(Syntax.sprache("index.html", ""), w.holeCode().getSprache());
            assertEquals("<h1>Willkommen</h1>", w.holeCode().getText());
            w.holeCode().setText("<h1>Meine Seite</h1>");
            // Editing the text marks the window as changed with a trailing " *" on the name label,
            // and speichern removes the mark again.
            assertEquals("webserver/index.html *", name.getText());
            w.speichern();
            assertEquals("webserver/index.html", name.getText());
            desktop.schliesseFenster(w);

            GUIApplicationTextEditorWindow neu = (GUIApplicationTextEditorWindow) desktop
                    .oeffneAnwendung(TextEditor.class.getName());
            assertNotSame(w, neu);
            // Here the path has a leading slash and the first call had none, and both must reach
            // the same file.
            assertTrue(neu.oeffnen("/webserver/index.html"));
            assertEquals("<h1>Meine Seite</h1>", neu.holeCode().getText());
        });
        // The file is stored under root/, so the editor's path "webserver/index.html" ends up at
        // root/webserver/index.html.
        assertEquals("<h1>Meine Seite</h1>", bs.getDateisystem().holeDatei("root/webserver/index.html").getDateiInhalt());
    }
}
