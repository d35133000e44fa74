/*
 * Models one HTTP/1.1 request or response and converts it both ways. The string constructor parses
 * wire text into the fields, toString builds wire text from them, and holeStatusNachricht supplies
 * the reason phrase for a status line. Only the start line, the Host and Content-Type headers and
 * the body are kept; every other header is dropped on parsing. Whether a message is a request
 * decides which fields toString writes.
 */
package zalnerex.software.www;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Eine HTTP-Nachricht (Anfrage oder Antwort). {@link #toString()} liefert den Text, der ueber das
 * Netz geht; {@link #HTTPNachricht(String)} liest ihn wieder ein.
 */
public class HTTPNachricht {

    /** Art einer Nachricht: Antwort des Servers. */
    public static final int ANTWORT = 0;
    /** Art einer Nachricht: Anfrage des Clients. */
    public static final int ANFRAGE = 1;

    private static final String VERSION = "HTTP/1.1";

    private boolean anfrage;
    private String method;
    private String pfad;
    private String host;
    private String contentType;
    private String daten;
    private int statusCode;

    /** Leere Nachricht: 0 Antwort, 1 Anfrage. */
    public HTTPNachricht(int art) {
        // Any value other than ANFRAGE, not just 0, yields a response.
        anfrage = art == ANFRAGE;
    }

    /** Liest den Text einer Anfrage oder Antwort, wie ihn {@link #toString()} schreibt. */
    public HTTPNachricht(String text) {
        if (text == null) {
            text = "";
        }
        // Finds the end of the header. A bare "\n\n" wins when it comes before the first
        // "\r\n\r\n", so LF-only text also parses, and rumpf points just past whichever separator
        // was chosen.
        int kopfEnde = text.indexOf("\r\n\r\n");
        int rumpf = kopfEnde >= 0 ? kopfEnde + 4 : -1;
        int lfEnde = text.indexOf("\n\n");
        if (lfEnde >= 0 && (kopfEnde < 0 || lfEnde < kopfEnde)) {
            kopfEnde = lfEnde;
            rumpf = lfEnde + 2;
        }
        // Without a blank line the whole text is header and the body stays null.
        String kopf = kopfEnde >= 0 ? text.substring(0, kopfEnde) : text;
        String[] zeilen = kopf.split("\r?\n");
        // Splits into at most three parts, so a reason phrase with spaces such as "Not Found"
        // stays one token; an empty text gives a single empty token.
        String[] start = zeilen[0].trim().split(" ", 3);
        // A start line beginning with HTTP/ (in any case) makes a response; a status that is
        // missing or not a number becomes 0.
        if (start[0].toUpperCase(Locale.ROOT).startsWith("HTTP/")) {
            anfrage = false;
            try {
                statusCode = start.length > 1 ? Integer.parseInt(start[1].trim()) : 0;
            } catch (NumberFormatException ungueltig) {
                statusCode = 0;
            }
        } else {
            anfrage = true;
            // The method is upper-cased, e.g. "get" becomes "GET"; an empty start line leaves both
            // method and path null.
            method = start[0].isEmpty() ? null : start[0].toUpperCase(Locale.ROOT);
            pfad = start.length > 1 ? start[1] : null;
        }
        for (int i = 1; i < zeilen.length; i++) {
            int doppelpunkt = zeilen[i].indexOf(':');
            // Skips lines without a colon or with one in first place, since they have no header
            // name.
            if (doppelpunkt <= 0) {
                continue;
            }
            String name = zeilen[i].substring(0, doppelpunkt).trim();
            String wert = zeilen[i].substring(doppelpunkt + 1).trim();
            if (name.equalsIgnoreCase("Host")) {
                host = wert;
            } else if (name.equalsIgnoreCase("Content-Type")) {
                contentType = wert;
            }
        }
        // A blank line at the very end leaves daten null rather than empty: for "GET /
        // HTTP/1.1\r\n\r\n", rumpf equals the text length.
        if (rumpf >= 0 && rumpf < text.length()) {
            daten = text.substring(rumpf);
        }
    }

    public boolean isAnfrage() {
        return anfrage;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getPfad() {
        return pfad;
    }

    public void setPfad(String pfad) {
        this.pfad = pfad;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /** Der Rumpf; null, wenn die Nachricht keinen hat. */
    public String getDaten() {
        return daten;
    }

    public void setDaten(String daten) {
        this.daten = daten;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    /** Der Text der Nachricht, wie er uebertragen wird. */
    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        String typ = contentType;
        if (anfrage) {
            // A missing method falls back to GET, and a missing or empty path falls back to "/".
            s.append(method == null ? "GET" : method).append(' ').append(pfad == null || pfad.isEmpty() ? "/" : pfad)
                    .append(' ').append(VERSION).append("\r\n");
            if (host != null && !host.isEmpty()) {
                s.append("Host: ").append(host).append("\r\n");
            }
            // A POST with a body and no type gets the form encoding in the output only; the field
            // itself is not changed.
            if (typ == null && daten != null && "POST".equalsIgnoreCase(method)) {
                typ = "application/x-www-form-urlencoded";
            }
        } else {
            s.append(VERSION).append(' ').append(statusCode).append(' ').append(holeStatusNachricht(statusCode))
                    .append("\r\n");
        }
        if (typ != null && !typ.isEmpty()) {
            s.append("Content-Type: ").append(typ).append("\r\n");
        }
        // Content-Length goes out whenever there is a body, and on every response even without one
        // (then as 0).
        if (daten != null || !anfrage) {
            // Counts UTF-8 bytes, not chars: "ä" gives 2.
            int laenge = daten == null ? 0 : daten.getBytes(StandardCharsets.UTF_8).length;
            s.append("Content-Length: ").append(laenge).append("\r\n");
        }
        s.append("\r\n");
        if (daten != null) {
            s.append(daten);
        }
        return s.toString();
    }

    /** Die Bezeichnung eines Statuscodes, z.B. 404 "Not Found". */
    public static String holeStatusNachricht(int code) {
        // Codes not listed, including 0 from a failed parse, map to "Unknown".
        switch (code) {
            case 100: return "Continue";
            case 200: return "OK";
            case 201: return "Created";
            case 204: return "No Content";
            case 301: return "Moved Permanently";
            case 302: return "Found";
            case 303: return "See Other";
            case 304: return "Not Modified";
            case 307: return "Temporary Redirect";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            case 408: return "Request Timeout";
            case 500: return "Internal Server Error";
            case 501: return "Not Implemented";
            case 502: return "Bad Gateway";
            case 503: return "Service Unavailable";
            case 504: return "Gateway Timeout";
            default: return "Unknown";
        }
    }
}
