/*
 * Builds the program's single main window lazily. The first getJMainFrame call creates the frame,
 * with the menu at the top, the work area in the centre and the control panel at the bottom, all
 * taken from the GUIContainer singleton. It then applies the canvas colours and sets the title.
 * Closing the window runs schliessen, which ends the program only after unsaved changes are
 * settled. titelAktualisieren shows the project file name in the title and does nothing until the
 * frame exists.
 */
package zalnerex.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.KeyStroke;

import zalnerex.Main;
import zalnerex.modern.Leinwand;
import zalnerex.rahmenprogramm.SzenarioVerwaltung;

/**
 * Das Hauptfenster: Werkzeugleiste oben, Seitenleiste und Leinwand in der Mitte, Einstellungen
 * des ausgewaehlten Knotens unten. Der Titel beginnt mit {@value #TITEL}.
 */
public class JMainFrame extends JFrame {

    private static final long serialVersionUID = 1L;
    public static final String TITEL = "ZALNEREX";

    private static JMainFrame hauptfenster;

    private JMainFrame() {
        super(TITEL);
        // Closing goes through schliessen so that the unsaved-changes check can refuse it. Without
        // this line, JFrame's default would simply hide the window.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                schliessen();
            }
        });
        GUIContainer gc = GUIContainer.getGUIContainer();
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(new GUIMainMenu(), BorderLayout.NORTH);
        getContentPane().add(gc.getArbeitsflaeche(), BorderLayout.CENTER);
        getContentPane().add(gc.getControlPanel(), BorderLayout.SOUTH);
        // Both keys are bound with WHEN_IN_FOCUSED_WINDOW, so they fire whichever child has focus.
        // Escape clears the active tool by passing null.
        taste(KeyEvent.VK_DELETE, "entfernen", gc::tasteEntfernen);
        taste(KeyEvent.VK_ESCAPE, "abbrechen", () -> gc.werkzeugSetzen(null));
        Rectangle schirm = getGraphicsConfiguration().getBounds();
        // The window takes ninety percent of the screen, capped at 1280 by 820. For example, a
        // 1366 by 768 screen gives 1229 by 691 after integer division.
        setSize(Math.min(1280, schirm.width * 9 / 10), Math.min(820, schirm.height * 9 / 10));
        setMinimumSize(new Dimension(760, 520));
        setLocationRelativeTo(null);
    }

    public static JMainFrame getJMainFrame() {
        if (hauptfenster == null) {
            // Colours and title are applied only after the assignment, because titelAktualisieren
            // returns early while hauptfenster is still null.
            hauptfenster = new JMainFrame();
            Leinwand.farben(GUIContainer.getGUIContainer().getActiveSite());
            titelAktualisieren();
        }
        return hauptfenster;
    }

    private void taste(int taste, String name, Runnable aktion) {
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(taste, 0), name);
        getRootPane().getActionMap().put(name, new AbstractAction() {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                aktion.run();
            }
        });
    }

    /** Zeigt den Namen der Projektdatei im Titel, sofern das Hauptfenster schon steht. */
    public static void titelAktualisieren() {
        if (hauptfenster == null) return;
        String pfad = SzenarioVerwaltung.getInstance().holePfad();
        hauptfenster.setTitle(pfad == null ? TITEL : TITEL + " - " + new File(pfad).getName());
    }

    /** Schliessen: nach Rueckfrage bei ungespeicherten Aenderungen endet das Programm. */
    public void schliessen() {
        if (GUIMainMenu.ungespeichertKlaeren()) Main.beenden();
    }
}
