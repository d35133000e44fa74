/*
 * Runs a web server and a web browser on two cabled computers and sends real requests between
 * them. Each test gets a fresh setup: the server receives an intern folder with a login form, a
 * protected page and an account file, and both systems are started. After each test both systems
 * are stopped again. Tests cover static pages and error codes, login, virtual hosts and plug-ins
 * over a raw TCP socket, names resolved by a DNS server, switching HTTP off, and HTTPS with
 * CA-signed, self-signed and mismatched certificates.
 */
package zalnerex.software.www;

import static org.junit.jupiter.api.Assertions.*;
import static zalnerex.software.Aufbau.rechner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import zalnerex.hardware.Kabel;
import zalnerex.hardware.Verbindung;
import zalnerex.hardware.knoten.Rechner;
import zalnerex.modern.tls.Tls;
import zalnerex.software.system.Datei;
import zalnerex.software.system.Dateisystem;
import zalnerex.software.system.InternetKnotenBetriebssystem;
import zalnerex.software.transportschicht.TCPSocket;

/**
 * Webserver und Webbrowser auf zwei verkabelten Rechnern: Seiten, Anmeldung mit zugang.txt ueber
 * den WebServerMitarbeiter, virtuelle Hosts, Plug-ins und HTTPS ueber Tls.
 */
class WebServerTest {

    private Rechner server, client;
    private WebServer web;
    private WebBrowser browser;

    /**
     * Writes a text file into a folder below the file system's root path, joining the two with a
     * slash.
     */
    static void datei(InternetKnotenBetriebssystem os, String ordner, String name, String inhalt) {
        Dateisystem ds = os.getDateisystem();
        ds.speicherDatei(ds.holeRootPfad() + "/" + ordner, new Datei(name, "text", inhalt));
    }

    @BeforeEach
    void aufbauen() {
        // Sets the connection delay to 1 before any cable is created.
        Verbindung.setzeVerzoegerung(1);
        server = rechner("192.168.0.10");
        client = rechner("192.168.0.20");
        server.setName("Webserver");
        // Connects a free port of each computer with one cable.
        new Kabel(server.holeFreienPort(), client.holeFreienPort());
        InternetKnotenBetriebssystem os = server.getSystemSoftware();
        web = (WebServer) os.installiereSoftware(WebServer.class.getName());
        browser = (WebBrowser) client.getSystemSoftware().installiereSoftware(WebBrowser.class.getName());
        // bereich.html carries the {name} placeholder that a successful login fills in. zugang.txt
        // holds a comment line and then one name:password account.
        datei(os, "webserver/intern", "index.html", "<form method=\"post\" action=\"anmelden\"><!--meldung--></form>");
        datei(os, "webserver/intern", "bereich.html", "<p>Angemeldet als {name}</p>");
        datei(os, "webserver/intern", "zugang.txt", "# Konten\nanna:Schulfest\n");
        // The web server is switched on before the systems are started.
        web.setAktiv(true);
        server.getSystemSoftware().starten();
        client.getSystemSoftware().starten();
    }

    @AfterEach
    void abbauen() {
        server.getSystemSoftware().beenden();
        client.getSystemSoftware().beenden();
    }

    @Test
    void startseiteUndDateien() {
        String startseite = server.getSystemSoftware().getDateisystem().holeDatei("root/webserver/index.html")
                .getDateiInhalt();
        assertTrue(startseite.contains("<h1>"), "neuer Webserver legt die Startseite an");
        WebBrowser.Seite s = browser.holen("http://192.168.0.10/");
        assertEquals(200, s.status);
        assertEquals("text/html", s.typ);
        assertEquals(startseite, s.daten);
        // An address without a scheme is accepted. The account file is refused with 403 instead of
        // being served.
        assertEquals(403, browser.holen("192.168.0.10/intern/zugang.txt").status);
        WebBrowser.Seite fehlt = browser.holen("http://192.168.0.10/fehlt.html");
        assertEquals(404, fehlt.status);
        assertTrue(fehlt.daten.contains("404"), "Fehlerseite aus der Vorlage");
        // A path that climbs out with .. is answered with 404 rather than with the index page.
        assertEquals(404, browser.holen("http://192.168.0.10/../root/webserver/index.html").status);
        // dateiListe gives paths relative to the webserver folder.
        assertTrue(web.dateiListe().contains("intern/zugang.txt"));
    }

    @Test
    void neuerWebserverHatDenInternenBereichFuerKapitel4() {
        Rechner neu = rechner("192.168.0.30");
        WebServer w = (WebServer) neu.getSystemSoftware().installiereSoftware(WebServer.class.getName());
        assertTrue(w.dateiListe().containsAll(List.of("index.html", "intern/index.html", "intern/bereich.html",
                "intern/zugang.txt")), w.dateiListe().toString());
        assertTrue(w.dateiLiefern("intern/zugang.txt").getDateiInhalt().contains("anna:Schulfest"));
        // The template text may be German or English, so the pattern accepts both wordings.
        assertTrue(w.dateiLiefern("intern/bereich.html").getDateiInhalt().matches("(?s).*(Angemeldet als|Signed in as) \\{name\\}.*"));
    }

    @Test
    void anmeldungMitZugangTxt() {
        // The name matches the account despite different capitalization, and the page shows the
        // name as it was submitted.
        WebBrowser.Seite gut = browser.holen("http://192.168.0.10/intern/anmelden", "POST", "name=Anna&passwort=Schulfest");
        assertEquals(200, gut.status);
        assertEquals("<p>Angemeldet als Anna</p>", gut.daten);
        WebBrowser.Seite schlecht = browser.holen("http://192.168.0.10/intern/anmelden", "POST", "name=anna&passwort=falsch");
        assertEquals(200, schlecht.status);
        assertTrue(schlecht.daten.contains("<p class=\"fehler\">"), schlecht.daten);
        assertFalse(schlecht.daten.contains("Angemeldet"));
        // Fetching the protected page directly, without logging in, gives 403.
        assertEquals(403, browser.holen("http://192.168.0.10/intern/bereich.html").status, "nur nach der Anmeldung");
    }

    @Test
    void virtuelleHostsUndPlugins() throws Exception {
        datei(server.getSystemSoftware(), "webserver/shop", "index.html", "<h1>Shop</h1>");
        // The configuration has one host name and folder per line, after a comment line. The Host
        // header below is upper-case and carries a port, yet it still selects the shop folder.
        web.setVirtuelleHosts("# Name Ordner\nwww.shop.de shop\n");
        // The plug-in key includes the virtual host's folder, and the handler receives the raw
        // POST body.
        web.registrierePlugin("shop/suche", post -> "<p>gesucht: " + post + "</p>");
        // A raw socket is used so the Host header can be set by hand. Both requests travel over
        // this one connection.
        TCPSocket s = new TCPSocket(client.getSystemSoftware(), "192.168.0.10", 80);
        s.verbinden();
        HTTPNachricht anfrage = new HTTPNachricht(HTTPNachricht.ANFRAGE);
        anfrage.setMethod("GET");
        anfrage.setPfad("/");
        anfrage.setHost("WWW.shop.de:80");
        s.senden(anfrage.toString());
        assertEquals("<h1>Shop</h1>", new HTTPNachricht(s.empfangen(5000)).getDaten());
        anfrage.setMethod("POST");
        anfrage.setPfad("/suche");
        anfrage.setDaten("q=Saft");
        s.senden(anfrage.toString());
        HTTPNachricht antwort = new HTTPNachricht(s.empfangen(5000));
        assertEquals(200, antwort.getStatusCode());
        assertEquals("<p>gesucht: q=Saft</p>", antwort.getDaten());
        s.schliessen();
    }

    @Test
    void namenPerDnsUndZertifikatFuerDenNamen() {
        // der DNS-Server laeuft mit auf dem Rechner des Webservers
        InternetKnotenBetriebssystem os = server.getSystemSoftware();
        zalnerex.software.dns.DNSServer d = (zalnerex.software.dns.DNSServer) os
                .installiereSoftware(zalnerex.software.dns.DNSServer.class.getName());
        d.hinzufuegen("www.schule.example", "A", "192.168.0.10");
        d.setAktiv(true);
        client.getSystemSoftware().setDNSServer("192.168.0.10");
        assertEquals(200, browser.holen("http://www.schule.example/").status);
        assertTrue(browser.holen("http://unbekannt.example/").daten.contains("<h1>"), "Meldung: Name unbekannt");
        web.setHttps(true);
        // Certificate names are given as a comma-separated list, so both the host name and the
        // address connect without a warning.
        web.setZertifikatNamen("www.schule.example, 192.168.0.10");
        assertFalse(browser.holen("https://www.schule.example/").warnung);
        assertFalse(browser.holen("https://192.168.0.10/").warnung);
        assertTrue(browser.holen("https://192.168.0.10/").daten.contains("<h1>"));
    }

    @Test
    void httpAbschalten() {
        web.setHttp(false);
        // With HTTP switched off, or with the server inactive, the browser reports 502.
        assertEquals(502, browser.holen("http://192.168.0.10/").status);
        web.setHttp(true);
        assertEquals(200, browser.holen("http://192.168.0.10/").status);
        web.setAktiv(false);
        assertEquals(502, browser.holen("http://192.168.0.10/").status);
    }

    @Test
    void httpsMitZertifikatDerZertifizierungsstelle() {
        web.setHttps(true);
        web.setZertifikatNamen("192.168.0.10");
        WebBrowser.Seite s = browser.holen("https://192.168.0.10/intern/anmelden", "POST", "name=anna&passwort=Schulfest");
        assertFalse(s.warnung);
        assertEquals(200, s.status);
        assertEquals("<p>Angemeldet als anna</p>", s.daten);
        // After the CA-signed handshake, the client's TLS status for the server is trusted.
        Tls.Status status = Tls.status(client.getSystemSoftware(), "192.168.0.10");
        assertTrue(status.vertraut);

        web.setHttp(false);
        assertEquals(502, browser.holen("http://192.168.0.10/").status, "nur noch HTTPS");
        assertEquals(200, browser.holen("https://192.168.0.10/").status);
    }

    @Test
    void protokollZeigtHttpUndHttpsAnfragen() throws InterruptedException {
        List<String> protokoll = new CopyOnWriteArrayList<>();
        // Keeps only the first line of notifications that start with >> or <<, which are the
        // request and response lines.
        web.addObserver((o, zeile) -> {
            if (zeile instanceof String && ((String) zeile).matches("(?s)(<<|>>) .*")) protokoll.add(((String) zeile).split("\r?\n")[0]);
        });
        web.setHttps(true);
        web.setZertifikatNamen("192.168.0.10");
        browser.holen("http://192.168.0.10/");
        browser.holen("https://192.168.0.10/");
        // Polls up to 100 times 20 ms, which is 2 seconds, since the log lines may arrive after
        // holen has returned. HTTPS entries carry a [TLS] prefix.
        for (int i = 0; i < 100 && protokoll.size() < 4; i++) Thread.sleep(20);
        assertEquals(List.of(">> GET / HTTP/1.1", "<< HTTP/1.1 200 OK", ">> [TLS] GET / HTTP/1.1", "<< [TLS] HTTP/1.1 200 OK"), protokoll);
    }

    @Test
    void httpsSelbstSigniertZeigtWarnung() {
        web.setHttps(true);
        web.setZertifikatNamen("192.168.0.10");
        web.setSelbstSigniert(true);
        WebBrowser.Seite warnung = browser.holen("https://192.168.0.10/");
        assertTrue(warnung.warnung);
        // The warning page offers a link that contains Tls.AUSNAHME_PARAMETER.
        assertTrue(warnung.daten.contains(Tls.AUSNAHME_PARAMETER));
        assertFalse(Tls.status(client.getSystemSoftware(), "192.168.0.10").vertraut);

        // mitAusnahme adds the exception parameter. The page then reports the plain address
        // without it.
        String weiter = Tls.mitAusnahme("https://192.168.0.10/");
        WebBrowser.Seite seite = browser.holen(weiter);
        assertFalse(seite.warnung);
        assertEquals(200, seite.status);
        assertEquals("https://192.168.0.10/", seite.adresse);
        assertTrue(seite.daten.contains("<h1>"));
        assertFalse(browser.holen("https://192.168.0.10/").warnung, "die Ausnahme bleibt gespeichert");
        // Tls.vergessen runs before the last check, which expects a warning once more.
        Tls.vergessen();

        web.setSelbstSigniert(false);
        web.setZertifikatNamen("www.schule.de");
        // A certificate issued for a different name than the requested address still triggers a
        // warning.
        assertTrue(browser.holen("https://192.168.0.10/").warnung, "falscher Name im Zertifikat");
    }
}
