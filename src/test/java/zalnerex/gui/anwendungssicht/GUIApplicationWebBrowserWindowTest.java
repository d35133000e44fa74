/*
 * Tests the classic view of the web browser window against a web server on a second simulated
 * computer. Each test builds two computers joined by one cable and places pages, a stylesheet, a
 * login form with its account file and a search form in the server's webserver directory. A
 * "finden" plugin is also registered. The test drives the window on the Swing event thread and
 * polls its shown text through warteAufText, because pages arrive asynchronously over the
 * simulated network. It goes through a link, a POST form, a GET form and a self-signed HTTPS
 * server in that order.
 */
package zalnerex.gui.anwendungssicht;

import static org.junit.jupiter.api.Assertions.*;
import static zalnerex.software.Aufbau.rechner;

import java.net.URL;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.html.HTMLDocument;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import zalnerex.hardware.Kabel;
import zalnerex.hardware.Verbindung;
import zalnerex.hardware.knoten.Rechner;
import zalnerex.modern.tls.Tls;
import zalnerex.software.system.Datei;
import zalnerex.software.www.WebBrowser;
import zalnerex.software.www.WebServer;

/** Das Browserfenster (klassische Ansicht) holt Seiten ueber das simulierte Netz und folgt Links. */
class GUIApplicationWebBrowserWindowTest {

    /**
     * Fresh computers are built for each test in aufbauen and stopped in abbauen.
     */
    private Rechner server, client;
    private WebServer web;

    @BeforeEach
    void aufbauen() {
        // Verbindung.setzeVerzoegerung is a static call, so the delay holds for every connection
        // in the simulation, not only these two computers.
        Verbindung.setzeVerzoegerung(1);
        server = rechner("192.168.0.10");
        client = rechner("192.168.0.20");
        // The cable joins one free port of each computer, which is the only link between them.
        new Kabel(server.holeFreienPort(), client.holeFreienPort());
        web = (WebServer) server.getSystemSoftware().installiereSoftware(WebServer.class.getName());
        // index.html links to stil.css and zwei.html by relative path, so the browser must resolve
        // both against the server's base address.
        server.getSystemSoftware().getDateisystem().speicherDatei("root/webserver",
                new Datei("index.html", "text", "<html><head><link rel=\"stylesheet\" href=\"stil.css\"><title>Start</title></head>"
                        + "<body><h1>Startseite</h1><a href=\"zwei.html\">weiter</a></body></html>"));
        server.getSystemSoftware().getDateisystem().speicherDatei("root/webserver",
                new Datei("zwei.html", "text", "<h1>Zweite Seite</h1>"));
        server.getSystemSoftware().getDateisystem().speicherDatei("root/webserver",
                new Datei("stil.css", "text", "h1 { color: #ff0000; }"));
        // The form in intern posts to "anmelden"; the test logs in with the name and password
        // stored in zugang.txt and expects bereich.html with {name} filled in.
        server.getSystemSoftware().getDateisystem().speicherDatei("root/webserver/intern",
                new Datei("index.html", "text", "<form method=\"post\" action=\"anmelden\"><!--meldung-->Name <input name=\"name\">"
                        + "<input type=\"password\" name=\"passwort\"><input type=\"submit\" value=\"Anmelden\"></form>"));
        server.getSystemSoftware().getDateisystem().speicherDatei("root/webserver/intern",
                new Datei("bereich.html", "text", "<p>Angemeldet als {name}</p>"));
        server.getSystemSoftware().getDateisystem().speicherDatei("root/webserver/intern",
                new Datei("zugang.txt", "text", "anna:Schulfest"));
        server.getSystemSoftware().getDateisystem().speicherDatei("root/webserver",
                new Datei("suche.html", "text", "<h2>Suche</h2><form action=\"finden\"><input name=\"q\"><input type=\"submit\" value=\"Los\"></form>"));
        // The plugin echoes whatever it receives in a paragraph, and the GET test only waits for
        // the word "gesucht" in that reply.
        web.registrierePlugin("finden", post -> "<p>gesucht ohne Rumpf: " + post + "</p>");
        web.setAktiv(true);
        client.getSystemSoftware().installiereSoftware(WebBrowser.class.getName());
        // Both systems are started only after all software and files are in place.
        server.getSystemSoftware().starten();
        client.getSystemSoftware().starten();
    }

    @AfterEach
    void abbauen() {
        // Shutdown runs after every test, even a failing one, so the servers of one test do not
        // stay active into the next.
        server.getSystemSoftware().beenden();
        client.getSystemSoftware().beenden();
        Tls.vergessen();
    }

    /**
     * Polls the window every 30 ms for up to 10 seconds and returns the whole shown text once it
     * contains teil. Each read runs on the event thread, and while the window is loading the text
     * counts as empty, so an old page cannot match. fail throws, so the closing return only
     * satisfies the compiler.
     */
    private static String warteAufText(GUIApplicationWebBrowserWindow w, String teil) throws Exception {
        long ende = System.currentTimeMillis() + 10_000;
        AtomicReference<String> text = new AtomicReference<>("");
        while (System.currentTimeMillis() < ende) {
            SwingUtilities.invokeAndWait(() -> text.set(w.laedt() ? "" : w.angezeigterText()));
            if (text.get().contains(teil)) {
                return text.get();
            }
            Thread.sleep(30);
        }
        fail("nicht angezeigt: " + teil + " / " + text.get());
        return null;
    }

    @Test
    void seiteLinkZurueckUndWarnung() throws Exception {
        AtomicReference<GUIApplicationWebBrowserWindow> fenster = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            GUIDesktopPanel desktop = new GUIDesktopPanel(client.getSystemSoftware());
            fenster.set((GUIApplicationWebBrowserWindow) desktop.oeffneAnwendung(WebBrowser.class.getName()));
        });
        GUIApplicationWebBrowserWindow w = fenster.get();
        // The test is skipped, not failed, when the window uses an embedded view and so has no
        // classic display component.
        org.junit.jupiter.api.Assumptions.assumeTrue(w.anzeige() != null, "eingebettete Ansicht statt der klassischen");
        SwingUtilities.invokeAndWait(() -> w.oeffnen("192.168.0.10"));
        warteAufText(w, "Startseite");
        SwingUtilities.invokeAndWait(() -> {
            HTMLDocument doc = (HTMLDocument) w.anzeige().getDocument();
            // The base URL of the loaded document is the server root, which is the base the
            // relative links and the stylesheet resolve against.
            assertEquals("http://192.168.0.10/", doc.getBase().toString());
            assertNotNull(doc.getStyleSheet().getRule("h1").getAttribute(javax.swing.text.html.CSS.Attribute.COLOR),
                    "Stylesheet ueber das simulierte Netz geladen");
            // Firing the event activates the link as a click would. new URL throws a checked
            // exception that the Runnable lambda cannot pass on, hence the try/catch.
            try {
                w.anzeige().fireHyperlinkUpdate(new HyperlinkEvent(w.anzeige(), HyperlinkEvent.EventType.ACTIVATED,
                        new URL(doc.getBase(), "zwei.html")));
            } catch (Exception e) {
                fail(e);
            }
        });
        warteAufText(w, "Zweite Seite");

        // Formular mit POST: Anmeldung ueber zugang.txt
        SwingUtilities.invokeAndWait(() -> w.oeffnen("http://192.168.0.10/intern/"));
        warteAufText(w, "Name");
        SwingUtilities.invokeAndWait(() -> {
            List<JTextField> felder = AnwendungsfensterTest.finde(w.anzeige(), JTextField.class);
            // The login form has exactly two text fields, name first and password second, in
            // document order.
            assertEquals(2, felder.size());
            felder.get(0).setText("anna");
            felder.get(1).setText("Schulfest");
            AnwendungsfensterTest.knopf(w.anzeige(), "Anmelden").doClick();
        });
        warteAufText(w, "Angemeldet als anna");
        // Formular mit GET
        SwingUtilities.invokeAndWait(() -> w.oeffnen("http://192.168.0.10/suche.html"));
        warteAufText(w, "Suche");
        SwingUtilities.invokeAndWait(() -> {
            AnwendungsfensterTest.finde(w.anzeige(), JTextField.class).get(0).setText("Saft");
            AnwendungsfensterTest.knopf(w.anzeige(), "Los").doClick();
        });
        warteAufText(w, "gesucht");
        // The GET form puts its field into the query string, so the address becomes finden?q=Saft.
        SwingUtilities.invokeAndWait(() -> assertEquals("http://192.168.0.10/finden?q=Saft", w.holeAdresse()));

        // The server now answers only over HTTPS with a self-signed certificate, so the browser
        // does not show the start page directly.
        web.setHttps(true);
        web.setSelbstSigniert(true);
        SwingUtilities.invokeAndWait(() -> w.oeffnen("https://192.168.0.10/"));
        // Waiting for the host address instead of "Startseite" accepts whatever page the browser
        // shows for the untrusted server, as long as it names the server.
        warteAufText(w, "192.168.0.10");
        SwingUtilities.invokeAndWait(() -> assertTrue(w.angezeigterText().length() > 0));
        // The TLS status that the client's system keeps for the server marks it as not trusted.
        assertFalse(Tls.status(client.getSystemSoftware(), "192.168.0.10").vertraut);
        // Opening the address returned by Tls.mitAusnahme then reaches the real start page.
        SwingUtilities.invokeAndWait(() -> w.oeffnen(Tls.mitAusnahme("https://192.168.0.10/")));
        warteAufText(w, "Startseite");
        SwingUtilities.invokeAndWait(() -> w.getDesktop().schliesseFenster(w));
    }
}
