package zalnerex.modern;

import java.util.Properties;

/**
 * Minimaler Einstellungsspeicher der Modern-Variante (unter
 * {@code ~/.zalnerex/zalnerex-modern.properties}), ergänzt um Vorgaben aus
 * {@code config/zalnerex.ini}.
 */
public final class Prefs {
    private Prefs() {
    }

    private static final Properties props = new Properties();
    private static java.io.File file;

    /**
     * Each call merges the file into the existing properties and reads the ini again; save does
     * nothing until this has run.
     */
    public static synchronized void load() {
        java.io.File dir = new java.io.File(System.getProperty("user.home"), ".zalnerex");
        file = new java.io.File(dir, "zalnerex-modern.properties");
        if (file.isFile()) {
            try (java.io.InputStream in = new java.io.FileInputStream(file)) {
                props.load(in);
            } catch (java.io.IOException ignoriert) {
                // nur Einstellungen, kein Drama
            }
        }
        readIni();
    }

    // --- config/zalnerex.ini ---
    private static boolean missionsAllowedGlobally = true;
    private static boolean osiByDefault = false;
    private static boolean browserEngineAllowed = true;
    private static boolean modernStartPage = true;
    /** Sprachcode aus {@code locale=…}. */
    private static String iniLocale;
    /** Wert von {@code modern-lernpfad-auswahl}; null ohne Angabe. */
    private static String lernpfadAuswahl;

    private static void readIni() {
        try {
            java.net.URL url = ClassLoader.getSystemResource("config/zalnerex.ini");
            // The ini is read only as a plain file; a URL with another protocol, such as a
            // resource inside a jar, is skipped.
            if (url == null || !"file".equals(url.getProtocol())) {
                return;
            }
            // als UTF-8 lesen, ersatzweise Latin-1; ein BOM wird entfernt
            byte[] bytes = java.nio.file.Files.readAllBytes(new java.io.File(url.toURI()).toPath());
            String text;
            try {
                // The strict decoder throws on malformed bytes instead of substituting characters,
                // and that exception is what triggers the Latin-1 fallback.
                text = java.nio.charset.StandardCharsets.UTF_8.newDecoder()
                        .decode(java.nio.ByteBuffer.wrap(bytes)).toString();
            } catch (java.nio.charset.CharacterCodingException kein8bit) {
                text = new String(bytes, java.nio.charset.StandardCharsets.ISO_8859_1);
            }
            text = text.replace("\uFEFF", "");
            for (String line : text.split("\\r?\\n")) { // auch CRLF-Zeilenenden
                line = line.trim();
                // Only the first '=' splits the line, so values may contain '='. Later lines
                // override earlier ones.
                if (line.startsWith("#") || !line.contains("=")) {
                    continue;
                }
                String key = line.substring(0, line.indexOf('=')).trim();
                String value = line.substring(line.indexOf('=') + 1).trim();
                if (key.equalsIgnoreCase("modern-lernpfad") || key.equalsIgnoreCase("modern-missions")) {
                    // Both keys set the same flag, and only an exact "0" disables it.
                    missionsAllowedGlobally = !"0".equals(value);
                } else if (key.equalsIgnoreCase("modern-schichtmodell")) {
                    osiByDefault = "osi".equalsIgnoreCase(value);
                } else if (key.equalsIgnoreCase("modern-browser")) {
                    browserEngineAllowed = !"klassisch".equalsIgnoreCase(value) && !"0".equals(value);
                } else if (key.equalsIgnoreCase("modern-startseite")) {
                    modernStartPage = !"original".equalsIgnoreCase(value) && !"0".equals(value);
                } else if (key.equalsIgnoreCase("locale") && !value.isEmpty()) {
                    iniLocale = value;
                } else if (key.equalsIgnoreCase("modern-lernpfad-auswahl")) {
                    lernpfadAuswahl = value;
                } else if (key.equalsIgnoreCase("modern-speicherort") && !value.isEmpty()) {
                    speicherort = value;
                }
            }
        } catch (Exception ignoriert) {
            // keine gut lesbare ini → bleibt bei den Vorgaben
        }
    }

    public static synchronized void save() {
        if (file == null) {
            return;
        }
        try {
            file.getParentFile().mkdirs();
            try (java.io.OutputStream out = new java.io.FileOutputStream(file)) {
                props.store(out, "Zalnerex (Beispielschule Version)");
            }
        } catch (java.io.IOException ignoriert) {
            // Einstellungen gehen dann eben nicht über den Neustart
        }
    }

    public static synchronized boolean getBool(String key, boolean dflt) {
        String value = props.getProperty(key);
        // Any value other than "true", in any case, reads as false.
        return value == null ? dflt : Boolean.parseBoolean(value);
    }

    public static synchronized void setBool(String key, boolean value) {
        props.setProperty(key, Boolean.toString(value));
        // Every change rewrites the whole file immediately.
        save();
    }

    /** Ob Effekte (Paketanimation, Konfetti) aktiv sind; derzeit immer. */
    public static boolean effectsEnabled() {
        return true;
    }

    /** Wert von {@code modern-lernpfad-auswahl} aus der zalnerex.ini; {@code null} ohne Angabe. */
    public static synchronized String lernpfadAuswahl() {
        return lernpfadAuswahl;
    }

    /**
     * Ob Missionen verfügbar sind: nicht über die zalnerex.ini abgeschaltet und
     * kein Klausurbetrieb.
     */
    public static boolean missionsEnabled() {
        return missionsAllowedGlobally && !Klausur.AKTIV;
    }

    /** Ob der Browser die eingebaute Browser-Engine (JavaFX-WebView) nutzen darf (Vorgabe an; abschaltbar über "modern-browser=klassisch" oder "0"). */
    public static boolean browserEngineAllowed() {
        return browserEngineAllowed;
    }

    /** Vorgabe-Startseite für den Browser: {@code true} moderne Übersichtsseite, {@code false} Original. Über "modern-startseite=original" oder "0" rückstellbar. */
    public static boolean modernStartPage() {
        return modernStartPage;
    }

    /** Schichtenvorgabe (zalnerex.ini {@code modern-schichtmodell=osi}); sonst IP. */
    public static boolean osiByDefault() {
        return osiByDefault;
    }

    private static String speicherort;

    /**
     * Speicherort aus der Systemeigenschaft {@code zalnerex.speicherort} oder aus
     * {@code modern-speicherort=…} der zalnerex.ini; {@code null} ohne Angabe.
     * Umgebungsvariablen der Form {@code %NAME%} und {@code ${NAME}} sowie ein
     * führendes {@code ~} werden aufgelöst.
     */
    public static String speicherort() {
        // The system property takes precedence over the ini. The path is normalized, so
        // "a/./b/../c" becomes "a/c"; an invalid path is returned trimmed as given.
        String laufzeit = System.getProperty("zalnerex.speicherort");
        if (laufzeit != null && !laufzeit.isBlank()) {
            try {
                return java.nio.file.Paths.get(laufzeit.trim()).normalize().toString();
            } catch (RuntimeException ungueltig) {
                return laufzeit.trim();
            }
        }
        if (speicherort == null) return null;
        // umschließende Anführungszeichen entfernen
        String roh = speicherort.replaceAll("^[\"']|[\"']$", "");
        java.util.regex.Matcher gefunden = java.util.regex.Pattern
                .compile("%([A-Za-z0-9_]+)%|\\$\\{([A-Za-z0-9_]+)\\}").matcher(roh);
        StringBuilder ersetzt = new StringBuilder();
        while (gefunden.find()) {
            String name = gefunden.group(1) != null ? gefunden.group(1) : gefunden.group(2);
            String wert = umgebung(name);
            // quoteReplacement keeps '$' and '\' in values literal, for example in Windows paths.
            // Unknown variables stay as written.
            gefunden.appendReplacement(ersetzt, java.util.regex.Matcher.quoteReplacement(
                    wert == null ? gefunden.group() : wert));
        }
        gefunden.appendTail(ersetzt);
        String pfad = ersetzt.toString();
        // Unix-üblicher Ersatz für Benutzerverzeichnis; Java löst ~ sonst nicht auf.
        if (pfad.equals("~") || pfad.startsWith("~/") || pfad.startsWith("~\\")) {
            pfad = System.getProperty("user.home") + pfad.substring(1);
        }
        return pfad;
    }

    private static String umgebung(String name) {
        // An exact match is tried first, then a case-insensitive search of all variables.
        String wert = System.getenv(name);
        if (wert == null) {
            for (java.util.Map.Entry<String, String> eintrag : System.getenv().entrySet()) {
                if (eintrag.getKey().equalsIgnoreCase(name)) return eintrag.getValue();
            }
        }
        return wert;
    }

    /** Der Sprachcode aus {@code locale=…} der zalnerex.ini; {@code null} ohne Angabe. */
    public static String iniLocale() {
        return iniLocale;
    }

    /** Alle Schlüssel mit dem Präfix entfernen. */
    public static synchronized void remove(String prefix) {
        // stringPropertyNames returns a separate set, so removing entries does not disturb the
        // iteration.
        props.stringPropertyNames().stream().filter(k -> k.startsWith(prefix)).forEach(props::remove);
        save();
    }
}
