package zalnerex.software.www;

import zalnerex.modern.Texts;
import zalnerex.modern.tls.Tls;
import zalnerex.modern.web.MimeTypes;
import zalnerex.software.clientserver.ServerMitarbeiter;
import zalnerex.software.system.Datei;
import zalnerex.software.transportschicht.TCPSocket;

import java.net.URLDecoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thread zum Verarbeiten der Serveranfragen eines Webservers.
 */
public class WebServerMitarbeiter extends ServerMitarbeiter {
    private static Logger LOG = LoggerFactory.getLogger(WebServerMitarbeiter.class);

    /**
     * Ist {@code null}, wird die Verbindung im Klartext abgewickelt. Andernfalls arbeitet
     * der Zustandsautomat des übergebenen {@link Tls.ServerSitzung} und alle Nachrichten
     * fließen durch den Tunnel.
     */
    private final Tls.ServerSitzung tls;

    public WebServerMitarbeiter(WebServer webServer, TCPSocket socket) {
        this(webServer, socket, null);
    }

    public WebServerMitarbeiter(WebServer webServer, TCPSocket socket, Tls.ServerSitzung tls) {
        super(webServer, socket);
        this.tls = tls;
    }

    /**
     * Verarbeitet eine Anfrage und liefert gfs. eine HTTP-Nachricht mit angeforderter
     * Seite, Fehlermeldung o.ä.
     *
     * @param anfrage Anfrage-Objekt.
     * @return Antwort auf "anfrage", entweder mit Dateinhalt oder Fehlermeldung.
     */
    private HTTPNachricht verarbeiteAnfrage(HTTPNachricht anfrage) {
        Datei datei = null;
        HTTPNachricht antwort;
        WebServerPlugIn webServerPlugIn;
        String htmlSeite;
        String pfad;

        antwort = new HTTPNachricht(0);

        // Path mapping by example: "/" gives "index.html", "/docs/?x=1" gives "docs/" and then
        // "docs/index.html". The leading slash is dropped, so the path is relative to the host
        // prefix.
        pfad = anfrage.getPfad().equals("/") ? "index.html"
                : (anfrage.getPfad().startsWith("/") ? anfrage.getPfad().substring(1) : anfrage.getPfad());
        if (pfad.contains("?")) {
            // Query-String abschneiden, damit z.B. /hallo?a=1 trotzdem
            // zur Datei hallo passt.
            pfad = pfad.substring(0, pfad.indexOf('?'));
        }
        if (pfad.endsWith("/") || pfad.isEmpty()) {
            // Ein Verzeichnis liefert sein index.html.
            pfad = pfad + "index.html";
        }

        // Die Seiten eines virtuellen Hosts liegen unter dem Präfix,
        // das der Server zum Host-Feld der Anfrage liefert.
        String prefix = ((WebServer) server).vhostPrefix(anfrage.getHost());
        if (!prefix.endsWith("/")) {
            prefix += "/";
        }
        // With prefix "site", "docs/index.html" becomes "site/docs/index.html". An empty prefix
        // first became "/", and that slash is removed again below.
        pfad = prefix + pfad;
        if (pfad.startsWith("/")) {
            pfad = pfad.substring(1);
        }

        // Plug-ins are checked first, so a plug-in path is served even if it is named "anmelden"
        // or "zugang.txt".
        webServerPlugIn = ((WebServer) server).holePlugin(pfad);
        if (webServerPlugIn != null) {
            if (anfrage.getMethod().equals("POST")) {
                htmlSeite = webServerPlugIn.holeHtmlSeite(anfrage.getDaten());
            } else {
                htmlSeite = webServerPlugIn.holeHtmlSeite(null);
            }
            if (htmlSeite != null) {
                antwort.setDaten(htmlSeite);
                antwort.setContentType("text/html");
                antwort.setStatusCode(200);
            } else {
                antwort.setStatusCode(500);
            }
        } else if (pfad.equals("anmelden") || pfad.endsWith("/anmelden")) {
            anmelden(pfad, anfrage, antwort);
        } else if (pfad.equals("zugang.txt") || pfad.endsWith("/zugang.txt")
                || ((pfad.equals("bereich.html") || pfad.endsWith("/bereich.html")) && ((WebServer) server)
                        .dateiLiefern(pfad.substring(0, pfad.length() - "bereich.html".length()) + "zugang.txt") != null)) {
            // Die Bereichsseite eines Ordners mit zugang.txt gibt es nur nach der Anmeldung.
            antwort.setStatusCode(403);
        } else {
            datei = ((WebServer) server).dateiLiefern(pfad);

            if (datei != null) {
                // Medientyp aus dem Dateinamen erschließen; unbekannte
                // Endungen gelten als Klartext.
                String mimeTyp = MimeTypes.forName(datei.getName());
                if (mimeTyp == null) {
                    mimeTyp = "text/plain";
                }
                String daten = datei.getDateiInhalt();
                if (MimeTypes.isText(mimeTyp) && !"text/html".equals(mimeTyp)) {
                    // Textinhalte außer HTML passend zum Dateityp aufbereiten.
                    daten = MimeTypes.textContent(daten, datei.getDateiTyp());
                }

                antwort.setDaten(daten);
                antwort.setContentType(mimeTyp);
                antwort.setStatusCode(200);
            } else {
                antwort.setStatusCode(404);
            }
        }
        return antwort;
    }

    /**
     * Anmeldung an einem Homepagebereich: Der Server prüft Name und Passwort gegen die
     * {@code zugang.txt} im Verzeichnis des Formulars. Bei Erfolg wird die
     * Bereichsseite mit dem Namen eingesetzt, sonst die Formularseite mit Fehlermeldung
     * erneut geliefert.
     */
    private void anmelden(String pfad, HTTPNachricht anfrage, HTTPNachricht antwort) {
        // The folder keeps its trailing slash, so "site/a/anmelden" gives "site/a/". Without a
        // slash the folder is "", meaning the host root.
        String ordner = pfad.contains("/") ? pfad.substring(0, pfad.lastIndexOf('/') + 1) : "";
        WebServer webServer = (WebServer) server;
        String felder = anfrage.getDaten() == null ? "" : anfrage.getDaten().trim();
        String nutzer = feld(felder, "name");
        String passwort = feld(felder, "passwort");
        if (passwort.isEmpty()) {
            // Alternativ mit englischer Feldbezeichnung.
            passwort = feld(felder, "password");
        }

        boolean erfolg = false;
        Datei zugang = webServer.dateiLiefern(ordner + "zugang.txt");
        // An empty name never succeeds, even if zugang.txt has a matching entry.
        if (zugang != null && !nutzer.isEmpty()) {
            for (String zeile : zugang.getDateiInhalt().split("\r?\n")) {
                int trenn = zeile.indexOf(':');
                // Comment lines and lines with no colon, or a colon in first position, are
                // skipped. A matched name therefore always has at least one character.
                if (zeile.trim().startsWith("#") || trenn <= 0) {
                    continue;
                }
                // Only the first colon splits the line, so passwords may contain colons. The name
                // is compared ignoring case, the password exactly after trimming. Once true,
                // erfolg stays true for later lines.
                if (zeile.substring(0, trenn).trim().equalsIgnoreCase(nutzer) && zeile.substring(trenn + 1).trim().equals(passwort)) {
                    erfolg = true;
                }
            }
        }

        // Both pages come from the folder of the form. If the needed page is missing, the result
        // is 404 whether or not the login succeeded.
        Datei seite = webServer.dateiLiefern(ordner + (erfolg ? "bereich.html" : "index.html"));
        if (seite == null) {
            antwort.setStatusCode(404);
            return;
        }
        String inhalt = seite.getDateiInhalt();
        // The name is escaped before it replaces every "{name}" in the page.
        antwort.setDaten(
                erfolg ? inhalt.replace("{name}", escape(nutzer))
                        : inhalt.replace("<!--meldung-->",
                                "<p class=\"fehler\">" + Texts.get("web.login.wrong") + "</p>"));
        antwort.setContentType("text/html");
        antwort.setStatusCode(200);
    }

    /**
     * Holt den Wert eines Feldes aus einer formdata/query-Zeichenkette
     * ("a=1&b=2"). Leere Zeichenkette, wenn das Feld fehlt.
     */
    private static String feld(String felder, String name) {
        for (String paar : felder.split("&")) {
            int trenn = paar.indexOf('=');
            // Pairs with no name before "=" are skipped. The first pair whose name matches,
            // ignoring case, is returned.
            if (trenn > 0 && paar.substring(0, trenn).trim().equalsIgnoreCase(name)) {
                try {
                    // "+" becomes a space and %xx sequences are decoded. If the value cannot be
                    // decoded, it is returned raw.
                    return URLDecoder.decode(paar.substring(trenn + 1), "UTF-8").trim();
                } catch (Exception e) {
                    return paar.substring(trenn + 1).trim();
                }
            }
        }
        return "";
    }

    /** Ersetzt Zeichen, die als HTML-Markup missinterpretiert würden. */
    private static String escape(String text) {
        // "&" is replaced first; otherwise the "&" of "&lt;" and "&gt;" would be escaped a second
        // time.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Verarbeitet die Nachricht anhand von {@link #verarbeiteAnfrage} und versendet
     * die entsprechende Antwort über den Socket dieses Mitarbeiters an den Empfänger.
     *
     * @param anfrageText Die gelesene Anfrage, die als Text übergeben wird.
     */
    protected void verarbeiteNachricht(String anfrageText) {
        if (tls == null) {
            server.benachrichtigeBeobachter(">> " + anfrageText);
        }
        HTTPNachricht anfrage = new HTTPNachricht(anfrageText);
        HTTPNachricht antwort;
        // A request with no method, or a method other than GET or POST, gets 501.
        if (anfrage.getMethod() != null && (anfrage.getMethod().equals("GET") || anfrage.getMethod().equals("POST"))) {
            antwort = verarbeiteAnfrage(anfrage);
        } else {
            antwort = new HTTPNachricht(0);
            antwort.setStatusCode(501);
        }
        sendeNachricht(antwort.toString());
    }

    /**
     * Ohne Verschlüsselung senden wie bisher. Mit Verschlüsselung geht die
     * Nachricht durch den TLS-Tunnel; die Beobachter erhalten in beiden Fällen den Klartext.
     */
    @Override
    protected void sendeNachricht(String klartext) {
        if (tls == null) {
            super.sendeNachricht(klartext);
            server.benachrichtigeBeobachter("<< " + klartext);
            return;
        }
        try {
            socket.senden(tls.verschluesseln(klartext));
            // Observers see the plaintext only after a successful send. On failure they get just
            // the exception message.
            server.benachrichtigeBeobachter("<< [TLS] " + klartext);
        } catch (Exception e) {
            server.benachrichtigeBeobachter(e.getMessage());
            LOG.debug("", e);
        }
    }

    /**
     * Ohne Verschlüsselung die Schleife der Basisklasse. Mit Verschlüsselung
     * werden die empfangenen Daten in den TLS-Zustandsautomaten eingespeist.
     */
    @Override
    public void run() {
        if (tls == null) {
            super.run();
            return;
        }
        String roh;
        while (running) {
            try {
                roh = null;
                if (socket.istVerbunden()) {
                    // The wait has no practical time limit. A null result means the connection
                    // ended, and the loop stops.
                    roh = socket.empfangen(Long.MAX_VALUE);
                }
                if (roh == null) {
                    if (socket != null) {
                        socket.schliessen();
                    }
                    running = false;
                    continue;
                }
                Tls.ServerSitzung.Ergebnis ergebnis = tls.empfangen(roh);
                if (ergebnis.protokoll != null) {
                    server.benachrichtigeBeobachter("TLS: " + ergebnis.protokoll);
                }
                if (ergebnis.antwort != null) {
                    // Handshake replies go out before any decrypted request is handled. Its answer
                    // then goes through sendeNachricht, so it is encrypted too.
                    socket.senden(ergebnis.antwort);
                }
                if (ergebnis.klartext != null) {
                    // Der Beobachter erhält den entschlüsselten Text.
                    server.benachrichtigeBeobachter(">> [TLS] " + ergebnis.klartext);
                    verarbeiteNachricht(ergebnis.klartext);
                }
                // The connection closes only after any plaintext in this result has been answered.
                if (ergebnis.schliessen) {
                    socket.schliessen();
                    running = false;
                    server.entferneMitarbeiter(this);
                }
            } catch (Exception e) {
                LOG.debug("", e);
                socket.schliessen();
                running = false;
                server.entferneMitarbeiter(this);
            }
        }
    }
}
