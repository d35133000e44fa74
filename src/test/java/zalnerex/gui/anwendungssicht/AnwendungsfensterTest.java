/*
 * Opens the windows of the web server, the email server and the email program on a desktop for a
 * new, unstarted PC, and operates them through their buttons. Buttons are found by their
 * translated text through `messages`, which comes from the implemented I18n interface. After each
 * click, the test checks the matching property of the software. Later steps run in a separate
 * event-thread task, so events queued by earlier clicks have been processed first.
 */
package zalnerex.gui.anwendungssicht;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import zalnerex.hardware.knoten.Rechner;
import zalnerex.rahmenprogramm.I18n;
import zalnerex.software.email.EmailAnwendung;
import zalnerex.software.email.EmailServer;
import zalnerex.software.system.Betriebssystem;
import zalnerex.software.www.WebServer;

/** Die Fenster von Webserver, E-Mail-Server und E-Mail-Programm oeffnen und bedienen. */
class AnwendungsfensterTest implements I18n {

    /**
     * Collects matches at every depth, depth-first; a matching container is added and is also
     * searched further.
     */
    static <T extends Component> List<T> finde(Container c, Class<T> typ) {
        List<T> liste = new ArrayList<>();
        for (Component k : c.getComponents()) {
            if (typ.isInstance(k)) {
                liste.add(typ.cast(k));
            }
            if (k instanceof Container) {
                liste.addAll(finde((Container) k, typ));
            }
        }
        return liste;
    }

    /**
     * Returns the first button whose text is exactly equal; otherwise fail throws, so the return
     * null is never reached.
     */
    static AbstractButton knopf(Container c, String text) {
        for (AbstractButton b : finde(c, AbstractButton.class)) {
            if (text.equals(b.getText())) {
                return b;
            }
        }
        fail("kein Knopf " + text);
        return null;
    }

    @Test
    void webserverFenster() throws Exception {
        Betriebssystem bs = new Rechner().getSystemSoftware();
        // Installs the server by its class name and casts the result to WebServer to read its
        // settings.
        WebServer web = (WebServer) bs.installiereSoftware(WebServer.class.getName());
        AtomicReference<GUIApplicationWindow> fenster = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            GUIApplicationWindow w = new GUIDesktopPanel(bs).oeffneAnwendung(WebServer.class.getName());
            assertTrue(w instanceof GUIApplicationWebServerWindow);
            // The webserver_msg4 button must switch HTTPS on.
            knopf(w, messages.getString("webserver_msg4")).doClick();
            assertTrue(web.isHttps());
            fenster.set(w);
        });
        SwingUtilities.invokeAndWait(() -> {
            GUIApplicationWindow w = fenster.get();
            // Then webserver_msg6 makes the certificate self-signed, webserver_msg3 switches HTTP
            // off, and webserver_msg1 makes the server active.
            knopf(w, messages.getString("webserver_msg6")).doClick();
            assertTrue(web.isSelbstSigniert());
            knopf(w, messages.getString("webserver_msg3")).doClick();
            assertFalse(web.isHttp());
            knopf(w, messages.getString("webserver_msg1")).doClick();
            assertTrue(web.isAktiv());
            // At least three checkboxes are expected in the window.
            assertTrue(finde(w, JCheckBox.class).size() >= 3);
        });
    }

    @Test
    void emailFenster() throws Exception {
        AtomicReference<GUIApplicationWindow> fenster = new AtomicReference<>();
        Betriebssystem bs = new Rechner().getSystemSoftware();
        EmailServer server = (EmailServer) bs.installiereSoftware(EmailServer.class.getName());
        EmailAnwendung programm = (EmailAnwendung) bs.installiereSoftware(EmailAnwendung.class.getName());
        // The same user name and password are set up on the server and in the program, with one
        // host for both mail servers.
        server.kontoHinzufuegen("anna", "geheim");
        programm.kontoHinzufuegen("anna@schule.example", "anna", "geheim", "mail.schule.example", "mail.schule.example");
        SwingUtilities.invokeAndWait(() -> {
            GUIDesktopPanel desktop = new GUIDesktopPanel(bs);
            GUIApplicationWindow s = desktop.oeffneAnwendung(EmailServer.class.getName());
            assertTrue(s instanceof GUIApplicationEmailServerWindow);
            knopf(s, messages.getString("webserver_msg1")).doClick();
            assertTrue(server.isAktiv());
            GUIApplicationWindow p = desktop.oeffneAnwendung(EmailAnwendung.class.getName());
            assertTrue(p instanceof GUIApplicationEmailAnwendungWindow);
            knopf(p, messages.getString("emailanwendung_msg3")).doClick();
            knopf(p, messages.getString("emailanwendung_msg14")).doClick();
            // Calls update once with an exception and once with null; the window must handle both
            // without throwing, and nothing else is asserted.
            p.update(null, new Exception("x"));
            p.update(null, null);
            // ein neu gespeichertes Konto ist das gewaehlte, mit dem gesendet und abgerufen wird
            for (JLabel l : finde(p, JLabel.class)) {
                // The text field is taken as child 1 of the label's parent, so the label and the
                // field must share one container, with the field in second place.
                if (messages.getString("emailanwendung_msg15").equals(l.getText())) {
                    ((JTextField) l.getParent().getComponent(1)).setText("max@schule.example");
                }
            }
            // The emailanwendung_msg20 button saves the account that was just entered.
            knopf(p, messages.getString("emailanwendung_msg20")).doClick();
            fenster.set(p);
        });
        // The check runs in a later task, so whatever the save click queued has already run.
        SwingUtilities.invokeAndWait(() -> assertEquals("max@schule.example",
                finde(fenster.get(), JComboBox.class).get(0).getSelectedItem()));
    }
}
