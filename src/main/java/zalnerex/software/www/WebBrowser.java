/*
 * Fetches pages over the simulated network as a client application. holen parses the address with
 * Adresse, resolves the host by DNS, and sends an HTTPNachricht over a TCP socket, either directly
 * or through a TLS client session; it then parses the reply into a Seite. Failures before a reply
 * arrives come back as short message pages with status 502. Error statuses without a body get a
 * page built from a language template, and a certificate problem yields the TLS warning page.
 */
package zalnerex.software.www;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Locale;

import zalnerex.modern.tls.Tls;
import zalnerex.modern.web.MimeTypes;
import zalnerex.rahmenprogramm.Base64;
import zalnerex.rahmenprogramm.I18n;
import zalnerex.rahmenprogramm.Information;
import zalnerex.rahmenprogramm.ResourceUtil;
import zalnerex.software.clientserver.ClientAnwendung;
import zalnerex.software.system.InternetKnotenBetriebssystem;
import zalnerex.software.transportschicht.TCPSocket;

/**
 * Webbrowser: holt Seiten ueber das simulierte Netz (TCP, Namen per DNS aufgeloest), HTTPS ueber
 * {@link Tls.ClientSitzung}. Bei einem Zertifikatsproblem kommt die Warnseite von Tls, deren Link
 * (mit {@link Tls#AUSNAHME_PARAMETER}) die Ausnahme fuer den Host speichert.
 */
public class WebBrowser extends ClientAnwendung implements I18n {

    /** Wartezeit auf eine Antwort. */
    static final long WARTEZEIT = 60_000;

    /** Eine geholte Seite. */
    public static final class Seite {
        /** Adresse (ohne Ausnahme-Parameter). */
        public final String adresse;
        public final int status;
        /** Medientyp ohne Zeichensatz, z.B. text/html. */
        public final String typ;
        /** Text bzw. bei binaeren Typen Base64. */
        public final String daten;
        /** Ob die Seite die Zertifikatswarnung ist. */
        public final boolean warnung;

        /**
         * A null body becomes an empty string, so bytes() needs no null check.
         */
        Seite(String adresse, int status, String typ, String daten, boolean warnung) {
            this.adresse = adresse;
            this.status = status;
            this.typ = typ;
            this.daten = daten == null ? "" : daten;
            this.warnung = warnung;
        }

        /** Der Inhalt als Bytes (binaere Typen aus Base64). */
        public byte[] bytes() {
            // Types that are neither text nor empty are treated as Base64 and decoded; if that
            // fails, each char becomes one byte via ISO-8859-1. Text and empty types are encoded
            // as UTF-8.
            if (!MimeTypes.isText(typ) && !typ.isEmpty()) {
                try {
                    return Base64.decode(daten.trim());
                } catch (IllegalArgumentException keinBase64) {
                    return daten.getBytes(StandardCharsets.ISO_8859_1);
                }
            }
            return daten.getBytes(StandardCharsets.UTF_8);
        }
    }

    /** Zerlegte Adresse. */
    static final class Adresse {
        boolean https;
        String host = "";
        int port;
        String pfad = "/";

        /** Liest "http://host:port/pfad?x"; ohne Schema gilt http. */
        static Adresse lesen(String text) {
            Adresse a = new Adresse();
            String t = text == null ? "" : text.trim();
            int schema = t.indexOf("://");
            if (schema >= 0) {
                a.https = t.substring(0, schema).equalsIgnoreCase("https");
                t = t.substring(schema + 3);
            }
            int raute = t.indexOf('#');
            if (raute >= 0) {
                t = t.substring(0, raute);
            }
            int ende = t.length();
            for (char c : new char[] { '/', '?' }) {
                int i = t.indexOf(c);
                if (i >= 0 && i < ende) {
                    ende = i;
                }
            }
            String hostPort = t.substring(0, ende);
            String rest = t.substring(ende);
            a.pfad = rest.isEmpty() ? "/" : rest.startsWith("?") ? "/" + rest : rest;
            // The default port depends on the scheme and is replaced only by a port that parses as
            // a number.
            a.port = a.https ? Tls.PORT : WebServer.HTTP_PORT;
            int dp = hostPort.lastIndexOf(':');
            // The colon must come after any ']' so that a bracketed IPv6 literal like "[::1]"
            // keeps its colons; a non-numeric tail stays in the host name.
            if (dp > 0 && hostPort.indexOf(']') < dp) {
                try {
                    a.port = Integer.parseInt(hostPort.substring(dp + 1));
                    hostPort = hostPort.substring(0, dp);
                } catch (NumberFormatException keinPort) {
                    // als Teil des Namens behalten
                }
            }
            a.host = hostPort.toLowerCase(Locale.ROOT);
            return a;
        }

        String basis() {
            boolean standard = port == (https ? Tls.PORT : WebServer.HTTP_PORT);
            return (https ? "https" : "http") + "://" + host + (standard ? "" : ":" + port);
        }

        @Override
        public String toString() {
            return basis() + pfad;
        }
    }

    /** Holt eine Seite mit GET. */
    public Seite holen(String adresse) {
        return holen(adresse, "GET", null);
    }

    /**
     * Holt eine Seite (blockiert bis zur Antwort; nicht im Ereignisfaden aufrufen).
     *
     * @param methode   GET oder POST
     * @param postDaten Formulardaten bei POST
     */
    public Seite holen(String adresse, String methode, String postDaten) {
        Adresse a = Adresse.lesen(adresse);
        InternetKnotenBetriebssystem os = getSystemSoftware();
        // A non-null result means the address carried the exception parameter from the warning
        // page's link. The path is cleaned, and the exception is stored for the host before
        // connecting, so it is already in place for this request's handshake.
        String bestaetigt = Tls.ohneAusnahme(a.pfad);
        if (bestaetigt != null) {
            a.pfad = bestaetigt;
            Tls.ausnahme(os, a.host);
        }
        // No host, no operating system, or a stopped one ends here without any network traffic.
        if (a.host.isEmpty() || os == null || !os.isStarted()) {
            return meldung(a, 502, "sw_webbrowser_msg1");
        }
        String ip = os.aufloesen(a.host);
        if (ip == null) {
            return meldung(a, 502, "sw_webbrowser_msg2");
        }
        HTTPNachricht anfrage = new HTTPNachricht(HTTPNachricht.ANFRAGE);
        // Any method other than POST, in any case, is sent as GET. A POST always carries a body,
        // empty if none was given, so Content-Length is written.
        anfrage.setMethod("POST".equalsIgnoreCase(methode) ? "POST" : "GET");
        anfrage.setPfad(a.pfad);
        anfrage.setHost(a.host);
        if ("POST".equals(anfrage.getMethod())) {
            anfrage.setDaten(postDaten == null ? "" : postDaten);
        }
        String antwort = null;
        TCPSocket socket = null;
        try {
            socket = new TCPSocket(os, ip, a.port);
            socket.verbinden();
            // For https, the TLS session runs over the already connected socket and does its own
            // sending and receiving.
            if (a.https) {
                Tls.ClientSitzung sitzung = Tls.ClientSitzung.verbinden(socket, os, a.host, WARTEZEIT);
                sitzung.senden(anfrage.toString());
                antwort = sitzung.empfangen(WARTEZEIT);
            } else {
                socket.senden(anfrage.toString());
                antwort = socket.empfangen(WARTEZEIT);
            }
        } catch (Tls.ZertifikatProblem problem) {
            String weiter = Tls.mitAusnahme(a.toString());
            return new Seite(a.toString(), 200, "text/html", Tls.warnseite(problem, a.host, weiter), true);
        } catch (Exception fehler) {
            antwort = null;
        } finally {
            // The socket is closed on every path, including the warning-page return; close errors
            // are ignored.
            if (socket != null) {
                try {
                    socket.schliessen();
                } catch (Exception egal) {
                    // schon geschlossen
                }
            }
        }
        if (antwort == null) {
            return meldung(a, 502, "sw_webbrowser_msg1");
        }
        HTTPNachricht n = new HTTPNachricht(antwort);
        // A status of 0, which the parser gives for an unreadable status line, becomes 502.
        int status = n.getStatusCode() > 0 ? n.getStatusCode() : 502;
        // Keeps only the media type, lowercased: "Text/HTML; charset=utf-8" becomes "text/html".
        String typ = n.getContentType() == null ? "" : n.getContentType().split(";")[0].trim().toLowerCase(Locale.ROOT);
        // A missing or plain-text type is replaced by the one MimeTypes derives from the path, if
        // it finds one. Otherwise an empty type becomes text/plain.
        if (typ.isEmpty() || typ.equals("text/plain")) {
            String ausPfad = MimeTypes.forName(a.pfad);
            typ = ausPfad != null ? ausPfad : typ.isEmpty() ? "text/plain" : typ;
        }
        String daten = n.getDaten();
        // Error statuses with no body get the template error page instead of an empty one.
        if (status >= 400 && (daten == null || daten.isEmpty())) {
            return new Seite(a.toString(), status, "text/html", fehlerseite(status), false);
        }
        return new Seite(a.toString(), status, typ, daten, false);
    }

    private static Seite meldung(Adresse a, int status, String schluessel) {
        return new Seite(a.toString(), status, "text/html", "<html><head><meta charset=\"utf-8\"></head><body>"
                + messages.getString(schluessel) + "</body></html>", false);
    }

    /** Fehlerseite zum Statuscode aus {@code tmpl/http_fehler_<sprache>.txt}. */
    public static String fehlerseite(int status) {
        String vorlage;
        try {
            String pfad = ResourceUtil.getResourcePath("tmpl/http_fehler_" + Information.getInformation().getLocaleOrDefault() + ".txt");
            vorlage = new String(Files.readAllBytes(Paths.get(pfad)), StandardCharsets.UTF_8);
        } catch (Exception fehlt) {
            vorlage = null;
        }
        if (vorlage == null) {
            try (java.io.InputStream in = WebBrowser.class.getResourceAsStream(
                    "/tmpl/http_fehler_" + Information.getInformation().getLocaleOrDefault() + ".txt")) {
                vorlage = in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } catch (Exception fehlt) {
                vorlage = null;
            }
        }
        if (vorlage == null) {
            vorlage = "<html><body><h1>:code: :meldung:</h1></body></html>";
        }
        return vorlage.replace(":code:", Integer.toString(status)).replace(":meldung:",
                HTTPNachricht.holeStatusNachricht(status));
    }
}
