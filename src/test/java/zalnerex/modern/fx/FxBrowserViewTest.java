/*
 * Runs a BrowserView on a small simulated network and checks what it reports through its listener.
 * aufbauen puts a server and a client on a switch, adds a third computer with no cable, installs a
 * web server holding two linked pages under /webserver and starts every node; abbauen disposes the
 * views and the frame on the event thread, then stops all nodes. Each view is created with the id
 * that SimHttp.register returns for one computer's system software, which routes its requests
 * through that computer. Loading is asynchronous, so every step waits through warten for the
 * expected callbacks.
 */
package zalnerex.modern.fx;

import static org.junit.jupiter.api.Assertions.*;
import static zalnerex.software.Aufbau.rechner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledForJreRange;
import org.junit.jupiter.api.condition.JRE;

import zalnerex.hardware.Kabel;
import zalnerex.hardware.Verbindung;
import zalnerex.hardware.knoten.Rechner;
import zalnerex.hardware.knoten.Switch;
import zalnerex.modern.web.BrowserView;
import zalnerex.modern.web.FxSupport;
import zalnerex.modern.web.SimHttp;
import zalnerex.software.system.Datei;
import zalnerex.software.system.Dateisystem;
import zalnerex.software.system.InternetKnotenBetriebssystem;
import zalnerex.software.www.WebServer;

/**
 * Laedt eine simulierte Seite mit der JavaFX-Engine: FxSupport holt FxBrowserView aus lib/javafx
 * (Systemeigenschaft zalnerex.modern.javafx, von Surefire gesetzt), die Anfragen gehen ueber
 * SimHttp und den Rechner, unter dem die Ansicht angemeldet ist. Braucht Java 21+ und ein
 * Display (Xvfb).
 */
@EnabledForJreRange(min = JRE.JAVA_21)
class FxBrowserViewTest {

    /**
     * Time limit in milliseconds for each single warten condition, not for the whole test.
     */
    private static final long WARTEN_MS = 60_000;

    private Rechner server, client, abseits;
    private Switch sw;
    private JFrame fenster;
    private BrowserView ansicht, ansichtAbseits;

    /** Sammelt, was die Ansicht meldet. */
    static final class Protokoll implements BrowserView.Listener {
        /**
         * Copy-on-write lists and volatile flags let the polling test thread read while callbacks
         * add entries from whatever thread the view uses, without ConcurrentModificationException
         * and with visible updates.
         */
        final List<String> orte = new CopyOnWriteArrayList<>();
        final List<String> titel = new CopyOnWriteArrayList<>();
        final List<String> geladen = new CopyOnWriteArrayList<>();
        final List<Boolean> beschaeftigt = new CopyOnWriteArrayList<>();
        volatile boolean zurueck, vor;

        public void locationChanged(String url) { orte.add(url); }
        public void titleChanged(String t) { titel.add(t); }
        public void historyChanged(boolean b, boolean f) { zurueck = b; vor = f; }
        public void busyChanged(boolean busy) { beschaeftigt.add(busy); }
        public void loaded(String url, boolean erfolg) { geladen.add(url + " " + erfolg); }

        /**
         * Returns null when nothing has been reported yet, so equals checks with the literal on
         * the left simply stay false until the first event.
         */
        String letzterTitel() { return titel.isEmpty() ? null : titel.get(titel.size() - 1); }
        String letzterOrt() { return orte.isEmpty() ? null : orte.get(orte.size() - 1); }
    }

    /**
     * Checks the condition every 50 ms and fails the test with the given description once
     * WARTEN_MS has passed without success.
     */
    static void warten(String was, BooleanSupplier bedingung) throws InterruptedException {
        long ende = System.currentTimeMillis() + WARTEN_MS;
        while (!bedingung.getAsBoolean()) {
            if (System.currentTimeMillis() > ende) {
                fail("Zeit abgelaufen: " + was);
            }
            Thread.sleep(50);
        }
    }

    @BeforeEach
    void aufbauen() {
        FxSupport.prepareJvm();
        Verbindung.setzeVerzoegerung(1);
        server = rechner("192.168.0.10");
        client = rechner("192.168.0.20");
        abseits = rechner("192.168.0.30"); // ohne Kabel: erreicht den Webserver nicht
        sw = new Switch();
        new Kabel(server.holeFreienPort(), sw.holeFreienPort());
        new Kabel(client.holeFreienPort(), sw.holeFreienPort());
        InternetKnotenBetriebssystem os = server.getSystemSoftware();
        WebServer web = (WebServer) os.installiereSoftware(WebServer.class.getName());
        Dateisystem ds = os.getDateisystem();
        // Both pages are stored in the same folder; index.html links to zwei.html, and each has
        // its own title that the test waits for.
        ds.speicherDatei(ds.holeRootPfad() + "/webserver", new Datei("index.html", "text",
                "<html><head><title>Schulserver</title></head><body><a href=\"zwei.html\">weiter</a></body></html>"));
        ds.speicherDatei(ds.holeRootPfad() + "/webserver", new Datei("zwei.html", "text",
                "<html><head><title>Seite zwei</title></head><body>zwei</body></html>"));
        web.setAktiv(true);
        sw.getSystemSoftware().starten();
        for (Rechner r : new Rechner[] {server, client, abseits}) {
            r.getSystemSoftware().starten();
        }
    }

    @AfterEach
    void abbauen() throws Exception {
        // The views and the frame exist only if the test got that far, hence the null checks; they
        // are disposed on the event thread before the nodes are stopped.
        SwingUtilities.invokeAndWait(() -> {
            if (ansicht != null) ansicht.dispose();
            if (ansichtAbseits != null) ansichtAbseits.dispose();
            if (fenster != null) fenster.dispose();
        });
        for (Rechner r : new Rechner[] {server, client, abseits}) {
            r.getSystemSoftware().beenden();
        }
        sw.getSystemSoftware().beenden();
    }

    @Test
    void seiteUeberDenSimuliertenRechnerLaden() throws Exception {
        assertTrue(FxSupport.isAvailable(), "Engine nicht verfuegbar: " + FxSupport.reason());
        Protokoll p = new Protokoll();
        Protokoll pAbseits = new Protokoll();
        // Each registration returns the id that ties a view's requests to that computer; the view
        // without a cable is registered last.
        long id = SimHttp.register(client.getSystemSoftware());
        long idAbseits = SimHttp.register(abseits.getSystemSoftware());
        SwingUtilities.invokeAndWait(() -> {
            ansicht = FxSupport.createView(id);
            ansichtAbseits = FxSupport.createView(idAbseits);
            assertNotNull(ansicht, FxSupport.reason());
            // The view class must come from a named module, which shows it was loaded from the
            // module path and not from the test classpath.
            assertTrue(ansicht.getClass().getModule().isNamed(), "aus dem Modul in lib/javafx geladen");
            ansicht.setListener(p);
            ansichtAbseits.setListener(pAbseits);
            // The frame title is the same string the test later expects as the title of the
            // unconnected view's error page.
            fenster = new JFrame("Waterwolf");
            fenster.add(ansicht.component());
            fenster.setSize(640, 480);
            fenster.setVisible(true);
        });

        // Zuletzt angemeldet ist die Ansicht ohne Verbindung: nur die Kennung im User-Agent fuehrt
        // die Anfragen der ersten Ansicht ueber ihren eigenen Rechner.
        ansicht.load("http://192.168.0.10/");
        warten("Startseite geladen", () -> p.geladen.contains("http://192.168.0.10/ true"));
        warten("Titel der Startseite", () -> "Schulserver".equals(p.letzterTitel()));
        assertEquals("http://192.168.0.10/", p.letzterOrt());
        // A busy state must have been reported at some point during the load, and the last
        // reported value must end up false.
        assertTrue(p.beschaeftigt.contains(true));
        // The list cannot be empty here because the check above found a true entry.
        warten("nicht mehr beschaeftigt", () -> !p.beschaeftigt.get(p.beschaeftigt.size() - 1));

        // Die zweite Ansicht holt ueber ihren Rechner ohne Kabel: Fehlerseite der Bruecke.
        ansichtAbseits.load("http://192.168.0.10/");
        warten("Fehlerseite der zweiten Ansicht", () -> "Waterwolf".equals(pAbseits.letzterTitel()));

        ansicht.load("http://192.168.0.10/zwei.html");
        warten("zweite Seite geladen", () -> p.geladen.contains("http://192.168.0.10/zwei.html true"));
        warten("Titel der zweiten Seite", () -> "Seite zwei".equals(p.letzterTitel()));
        // After a second page, going back must be possible and going forward not.
        warten("Verlauf: zurueck moeglich", () -> p.zurueck && !p.vor);

        ansicht.back();
        warten("zurueck auf der Startseite", () -> "http://192.168.0.10/".equals(p.letzterOrt())
                && "Schulserver".equals(p.letzterTitel()));
        // Going back swaps the flags: forward becomes possible and back does not, with only two
        // pages in the history.
        warten("Verlauf: vor moeglich", () -> !p.zurueck && p.vor);

        // loadContent shows raw HTML with no URL; only the title change is checked.
        ansicht.loadContent("<html><head><title>Eigener Inhalt</title></head><body>x</body></html>");
        warten("Inhalt geladen", () -> "Eigener Inhalt".equals(p.letzterTitel()));
    }
}
