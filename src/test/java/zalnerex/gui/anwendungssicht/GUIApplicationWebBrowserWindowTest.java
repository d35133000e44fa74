package zalnerex.gui.anwendungssicht;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URL;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.html.HTMLDocument;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import zalnerex.hardware.Kabel;
import zalnerex.hardware.NetzwerkInterface;
import zalnerex.hardware.Verbindung;
import zalnerex.hardware.knoten.Rechner;
import zalnerex.modern.tls.Tls;
import zalnerex.software.system.Datei;
import zalnerex.software.www.WebBrowser;
import zalnerex.software.www.WebServer;

/** Das Browserfenster (klassische Ansicht) holt Seiten ueber das simulierte Netz und folgt Links. */
class GUIApplicationWebBrowserWindowTest {

    private Rechner server, client;
    private WebServer web;

    static Rechner rechner(String ip) {
        Rechner r = new Rechner();
        NetzwerkInterface nic = r.getNetzwerkInterfaces().get(0);
        nic.setIp(ip);
        nic.setSubnetzMaske("255.255.255.0");
        return r;
    }

    @BeforeEach
    void aufbauen() {
        Verbindung.setzeVerzoegerung(1);
        server = rechner("192.168.0.10");
        client = rechner("192.168.0.20");
        new Kabel(server.holeFreienPort(), client.holeFreienPort());
        web = (WebServer) server.getSystemSoftware().installiereSoftware(WebServer.class.getName());
        server.getSystemSoftware().getDateisystem().speicherDatei("root/webserver",
                new Datei("index.html", "text", "<html><head><link rel=\"stylesheet\" href=\"stil.css\"><title>Start</title></head>"
                        + "<body><h1>Startseite</h1><a href=\"zwei.html\">weiter</a></body></html>"));
        server.getSystemSoftware().getDateisystem().speicherDatei("root/webserver",
                new Datei("zwei.html", "text", "<h1>Zweite Seite</h1>"));
        server.getSystemSoftware().getDateisystem().speicherDatei("root/webserver",
                new Datei("stil.css", "text", "h1 { color: #ff0000; }"));
        web.setAktiv(true);
        client.getSystemSoftware().installiereSoftware(WebBrowser.class.getName());
        server.getSystemSoftware().starten();
        client.getSystemSoftware().starten();
    }

    @AfterEach
    void abbauen() {
        server.getSystemSoftware().beenden();
        client.getSystemSoftware().beenden();
        Tls.vergessen();
    }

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
        assertNotNull(w.anzeige(), "ohne JavaFX die klassische Ansicht");
        SwingUtilities.invokeAndWait(() -> w.oeffnen("192.168.0.10"));
        warteAufText(w, "Startseite");
        SwingUtilities.invokeAndWait(() -> {
            HTMLDocument doc = (HTMLDocument) w.anzeige().getDocument();
            assertEquals("http://192.168.0.10/", doc.getBase().toString());
            assertNotNull(doc.getStyleSheet().getRule("h1").getAttribute(javax.swing.text.html.CSS.Attribute.COLOR),
                    "Stylesheet ueber das simulierte Netz geladen");
            try {
                w.anzeige().fireHyperlinkUpdate(new HyperlinkEvent(w.anzeige(), HyperlinkEvent.EventType.ACTIVATED,
                        new URL(doc.getBase(), "zwei.html")));
            } catch (Exception e) {
                fail(e);
            }
        });
        warteAufText(w, "Zweite Seite");

        web.setHttps(true);
        web.setSelbstSigniert(true);
        SwingUtilities.invokeAndWait(() -> w.oeffnen("https://192.168.0.10/"));
        warteAufText(w, "192.168.0.10");
        SwingUtilities.invokeAndWait(() -> assertTrue(w.angezeigterText().length() > 0));
        assertFalse(Tls.status(client.getSystemSoftware(), "192.168.0.10").vertraut);
        SwingUtilities.invokeAndWait(() -> w.oeffnen(Tls.mitAusnahme("https://192.168.0.10/")));
        warteAufText(w, "Startseite");
        SwingUtilities.invokeAndWait(() -> w.getDesktop().schliesseFenster(w));
    }
}
