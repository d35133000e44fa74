/*
 * Maps file names to media types through a fixed extension table and decides how file content
 * travels. forName strips query and fragment, keeps the last path segment and looks up its
 * lowercase extension. istBinaerTyp relies on isText for types containing a slash, and textContent
 * uses istBinaerTyp to choose Base64 decoding.
 */
package zalnerex.modern.web;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import zalnerex.rahmenprogramm.Base64;

/** Medientypen (MIME) nach Dateiendung fuer Webserver und Browser. */
public final class MimeTypes {

    private static final Map<String, String> TYPEN = new HashMap<>();

    static {
        String[][] paare = {
            { "html", "text/html" }, { "htm", "text/html" }, { "css", "text/css" },
            { "js", "text/javascript" }, { "mjs", "text/javascript" }, { "txt", "text/plain" },
            { "csv", "text/csv" }, { "xml", "application/xml" }, { "json", "application/json" },
            { "svg", "image/svg+xml" }, { "png", "image/png" }, { "jpg", "image/jpeg" },
            { "jpeg", "image/jpeg" }, { "gif", "image/gif" }, { "bmp", "image/bmp" },
            { "ico", "image/x-icon" }, { "webp", "image/webp" }, { "pdf", "application/pdf" },
            { "mp3", "audio/mpeg" }, { "wav", "audio/wav" }, { "ogg", "audio/ogg" },
            { "mp4", "video/mp4" }, { "webm", "video/webm" }, { "woff", "font/woff" },
            { "woff2", "font/woff2" }, { "ttf", "font/ttf" }, { "otf", "font/otf" },
            { "zip", "application/zip" }, { "bin", "application/octet-stream" } };
        for (String[] p : paare) {
            TYPEN.put(p[0], p[1]);
        }
    }

    private MimeTypes() {
    }

    /** Medientyp zu einem Dateinamen oder Pfad (Anfrageteil wird ignoriert); null, wenn unbekannt. */
    public static String forName(String name) {
        if (name == null) {
            return null;
        }
        String n = name;
        // The query is cut off first, then the fragment, then the directory part, e.g.
        // docs/Bild.PNG?v=2#top becomes Bild.PNG and maps to image/png.
        int frage = n.indexOf('?');
        if (frage >= 0) {
            n = n.substring(0, frage);
        }
        int raute = n.indexOf('#');
        if (raute >= 0) {
            n = n.substring(0, raute);
        }
        n = n.substring(n.lastIndexOf('/') + 1);
        int punkt = n.lastIndexOf('.');
        // Only the text after the last dot counts, so archiv.tar.zip gives application/zip; no
        // dot, a trailing dot or an unlisted extension gives null.
        return punkt < 0 ? null : TYPEN.get(n.substring(punkt + 1).toLowerCase(Locale.ROOT));
    }

    /** Ob der Typ als Text (nicht als Base64) uebertragen wird. */
    public static boolean isText(String typ) {
        if (typ == null) {
            return false;
        }
        String t = typ.toLowerCase(Locale.ROOT).trim();
        // These are prefix tests on the lowercased, trimmed type, so a suffix such as ;
        // charset=utf-8 does not matter, and image/svg+xml counts as text while other images do
        // not.
        return t.startsWith("text/") || t.startsWith("image/svg") || t.startsWith("application/json")
                || t.startsWith("application/xml") || t.startsWith("application/javascript");
    }

    /** Ob ein Dateityp des Dateisystems Base64-Inhalt bedeutet. */
    public static boolean istBinaerTyp(String dateiTyp) {
        if (dateiTyp == null) {
            return false;
        }
        String t = dateiTyp.toLowerCase(Locale.ROOT).trim();
        // Any type with a slash is binary unless isText accepts it, so application/pdf is binary
        // while text/css is not.
        return t.startsWith("bin") || t.equals("base64") || t.startsWith("bild") || t.startsWith("image")
                || (t.contains("/") && !isText(t));
    }

    /**
     * Textinhalt einer Datei fuer die Uebertragung: Liegt sie laut Dateityp als Base64 vor,
     * wird sie als UTF-8 entschluesselt; sonst bleibt der Text, wie er ist.
     */
    public static String textContent(String inhalt, String dateiTyp) {
        if (inhalt == null) {
            return "";
        }
        if (istBinaerTyp(dateiTyp)) {
            try {
                return new String(Base64.decode(inhalt.trim()), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException keinBase64) {
                // Content that is not valid Base64 is passed through as it is.
                return inhalt;
            }
        }
        return inhalt;
    }
}
