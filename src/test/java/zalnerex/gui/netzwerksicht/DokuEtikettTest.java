package zalnerex.gui.netzwerksicht;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.Test;

import zalnerex.gui.GUIContainer;
import zalnerex.rahmenprogramm.SzenarioVerwaltung;

/** Ein Klick auf das "+" einer leeren Flaeche schreibt ihr Etikett (Lernpfad Standard 2.8, 4.7, 5.6). */
class DokuEtikettTest {

    @Test
    void klickAufDasPlusSchreibtDasEtikett() throws Exception {
        JDocuElement[] flaeche = new JDocuElement[1];
        SwingUtilities.invokeAndWait(() -> {
            SzenarioVerwaltung.getInstance().neu();
            GUIContainer gc = GUIContainer.getGUIContainer();
            gc.setActiveSite(GUIContainer.DOKUMENTATION);
            flaeche[0] = gc.neuesDokuItem(GUIDocuItem.FLAECHE, 10, 10, 300, 200, null, null).getElement();
        });
        // Der Dialog ist modal: der Klick laeuft spaeter im Ereignisfaden, der Test fuellt den Dialog aus.
        SwingUtilities.invokeLater(() -> flaeche[0].dispatchEvent(new MouseEvent(flaeche[0], MouseEvent.MOUSE_CLICKED,
                System.currentTimeMillis(), 0, 10, 10, 1, false, MouseEvent.BUTTON1)));
        JDialog dialog = null;
        for (int i = 0; i < 100 && dialog == null; i++) {
            Thread.sleep(50);
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) dialog = (JDialog) w;
            }
        }
        JDialog offen = dialog;
        SwingUtilities.invokeAndWait(() -> {
            ((JTextArea) finde(offen, JTextArea.class, null)).setText("Schulnetz 192.168.0.0");
            ((JButton) finde(offen, JButton.class, UIManager.getString("OptionPane.okButtonText"))).doClick();
        });
        for (int i = 0; i < 100 && flaeche[0].getText() == null; i++) {
            Thread.sleep(50);
        }
        assertEquals("Schulnetz 192.168.0.0", flaeche[0].getText());
        SwingUtilities.invokeAndWait(() -> GUIContainer.getGUIContainer().setActiveSite(GUIContainer.ENTWURF));
    }

    /** Die erste Komponente der Klasse (bei Knoepfen mit dem Text, wenn einer angegeben ist). */
    private static Component finde(Container wo, Class<?> klasse, String text) {
        for (Component c : wo.getComponents()) {
            if (klasse.isInstance(c) && (text == null || c instanceof JButton && text.equals(((JButton) c).getText()))) return c;
            if (c instanceof Container) {
                Component tiefer = finde((Container) c, klasse, text);
                if (tiefer != null) return tiefer;
            }
        }
        return null;
    }
}
