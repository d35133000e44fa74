/*
 * Holds the single current project (path, change flag, other ZIP entries) and converts between the
 * canvas and a ZIP project file. speichern writes the canvas as Properties text from netzText,
 * plus the other entries, through a temporary file. laden reads the entries with lesen and
 * rebuilds the canvas through netzAufbauen and knotenBauen. Keys carry running indices such as
 * knoten.0.name, and the loaders for nodes, cables, documentation items, applications and files
 * stop at the first missing index. bohneSchreiben and bohneLesen apply the same tests, so settings
 * come back under the same prefixes.
 */
package zalnerex.rahmenprogramm;

import java.awt.Color;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import zalnerex.gui.GUIContainer;
import zalnerex.gui.JMainFrame;
import zalnerex.gui.netzwerksicht.GUIDocuItem;
import zalnerex.gui.netzwerksicht.GUIKnotenItem;
import zalnerex.hardware.Kabel;
import zalnerex.hardware.NetzwerkInterface;
import zalnerex.hardware.Port;
import zalnerex.hardware.Verbindung;
import zalnerex.hardware.knoten.InternetKnoten;
import zalnerex.hardware.knoten.Knoten;
import zalnerex.hardware.knoten.LokalerKnoten;
import zalnerex.software.Anwendung;
import zalnerex.software.system.Betriebssystem;
import zalnerex.software.system.Datei;
import zalnerex.software.system.Dateisystem;
import zalnerex.software.system.InternetKnotenBetriebssystem;
import zalnerex.software.system.SystemSoftware;

/**
 * Das aktuelle Projekt: Pfad, Aenderungsmarke, Speichern und Laden als {@code .fls} (ZIP). Der
 * Eintrag {@value #NETZ} haelt Netz und Dokumentation als Properties-Text. Einstellungen der
 * Systemsoftware und der Anwendungen werden als einfache Bean-Eigenschaften gespeichert (String,
 * boolean, int, long mit Getter und Setter), bei der Systemsoftware auch die von Objekten aus
 * {@code zalnerex.software.*}, die sie ueber reine Getter liefert. Alle anderen Eintraege einer
 * geoeffneten Datei (z. B. {@code projekt/lernpfad.properties}) werden unveraendert
 * zurueckgeschrieben.
 */
public class SzenarioVerwaltung implements I18n {

    /** Name des Netz-Eintrags in der Projektdatei. */
    public static final String NETZ = "netzwerk.properties";

    private static SzenarioVerwaltung instanz;

    private String pfad;
    private boolean geaendert;
    /**
     * Holds the entries of the project file besides the network entry, by ZIP name in file order,
     * with null for directory entries. A save writes them back, a project load replaces them, and
     * a template load or neu empties them.
     */
    private Map<String, byte[]> andere = new LinkedHashMap<>();

    private SzenarioVerwaltung() {
    }

    public static synchronized SzenarioVerwaltung getInstance() {
        if (instanz == null) {
            instanz = new SzenarioVerwaltung();
        }
        return instanz;
    }

    /** Pfad der Projektdatei; null, solange das Projekt nie gespeichert wurde. */
    public String holePfad() {
        return pfad;
    }

    public boolean istGeaendert() {
        return geaendert;
    }

    public void setzeGeaendert() {
        geaendert = true;
    }

    /** Setzt Pfad und Aenderungsmarke und zeigt den Dateinamen im Fenstertitel. */
    public void setCurrentFile(String pfad, boolean geaendert) {
        this.pfad = pfad;
        this.geaendert = geaendert;
        JMainFrame.titelAktualisieren();
    }

    /** Leeres Projekt ohne Datei. */
    public void neu() {
        GUIContainer.getGUIContainer().leeren();
        andere = new LinkedHashMap<>();
        setCurrentFile(null, false);
    }

    /**
     * Schreibt das Projekt in die Datei (erst in eine .tmp-Datei daneben, dann ersetzt sie die
     * Datei). Die uebrigen Eintraege kommen frisch aus der bisherigen Projektdatei.
     */
    public void speichern(String ziel) throws IOException {
        // Without an existing file at the current path, as for a new project or a vanished file,
        // the extras kept from the last load are written unchanged.
        if (pfad != null && new File(pfad).isFile()) {
            andere = lesen(pfad);
            andere.remove(NETZ);
        }
        Map<String, byte[]> eintraege = new LinkedHashMap<>();
        eintraege.put(NETZ, netzText().getBytes(StandardCharsets.UTF_8));
        eintraege.putAll(andere);
        File datei = new File(ziel).getAbsoluteFile();
        // The temporary file lies beside the target, e.g. projekt.fls.tmp for projekt.fls, so the
        // final move stays within one directory.
        File tmp = new File(datei.getParentFile(), datei.getName() + ".tmp");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(tmp))) {
            for (Map.Entry<String, byte[]> e : eintraege.entrySet()) {
                out.putNextEntry(new ZipEntry(e.getKey()));
                if (e.getValue() != null) out.write(e.getValue());
                out.closeEntry();
            }
        } catch (IOException fehler) {
            // A partly written temporary file is deleted and the error is rethrown; the target
            // file stays untouched.
            tmp.delete();
            throw fehler;
        }
        // The target is replaced only after the ZIP stream has closed without error; the stored
        // path is then absolute and the change flag is cleared.
        Files.move(tmp.toPath(), datei.toPath(), StandardCopyOption.REPLACE_EXISTING);
        setCurrentFile(datei.getPath(), false);
    }

    /**
     * Laedt Netz und Dokumentation aus der Datei. Als Projekt uebernimmt es Pfad und uebrige
     * Eintraege, als Vorlage (Startnetz) nur das Netz.
     */
    public void laden(String quelle, boolean alsProjekt) throws IOException {
        Map<String, byte[]> eintraege = lesen(quelle);
        byte[] netz = eintraege.remove(NETZ);
        // A file lacking the network entry is rejected before the canvas is touched.
        if (netz == null) {
            throw new IOException(MessageFormat.format(messages.getString("szenarioverwaltung_msg1"), quelle));
        }
        Properties p = new Properties();
        // The text is decoded as UTF-8 and loaded through a Reader, matching the UTF-8 bytes that
        // speichern writes, so characters beyond Latin-1 survive without escapes.
        p.load(new StringReader(new String(netz, StandardCharsets.UTF_8)));
        netzAufbauen(p);
        andere = alsProjekt ? eintraege : new LinkedHashMap<>();
        setCurrentFile(alsProjekt ? new File(quelle).getAbsolutePath() : null, false);
    }

    private static Map<String, byte[]> lesen(String datei) throws IOException {
        Map<String, byte[]> eintraege = new LinkedHashMap<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(datei))) {
            ZipEntry e;
            while ((e = in.getNextEntry()) != null) {
                eintraege.put(e.getName(), e.isDirectory() ? null : in.readAllBytes());
            }
        }
        return eintraege;
    }

    // ---------------------------------------------------------------- Schreiben

    /** Netz und Dokumentation der Leinwand als Properties-Text. */
    String netzText() {
        GUIContainer gc = GUIContainer.getGUIContainer();
        StringBuilder t = new StringBuilder("# Zalnerex\n");
        zeile(t, "format", 1);
        List<GUIKnotenItem> items = gc.getKnotenItems();
        // Nodes are numbered by object identity rather than equals, so the cable lines below can
        // turn each port owner back into its knoten index.
        Map<Knoten, Integer> nummer = new IdentityHashMap<>();
        for (int i = 0; i < items.size(); i++) {
            String k = "knoten." + i + ".";
            Knoten knoten = items.get(i).getKnoten();
            nummer.put(knoten, i);
            zeile(t, k + "klasse", knoten.getClass().getName());
            zeile(t, k + "name", knoten.getName());
            zeile(t, k + "x", items.get(i).getImageLabel().getX());
            zeile(t, k + "y", items.get(i).getImageLabel().getY());
            // The port count lets knotenBauen add ports or interfaces up to this number before
            // cables refer to port indices.
            zeile(t, k + "anschluesse", knoten.holeAlleAnschluesse().size());
            if (knoten instanceof InternetKnoten) {
                List<NetzwerkInterface> nics = ((InternetKnoten) knoten).getNetzwerkInterfaces();
                for (int j = 0; j < nics.size(); j++) {
                    String n = k + "nic." + j + ".";
                    // Missing values such as an unset gateway are null and produce no line, so the
                    // loader keeps the interface's own value.
                    zeile(t, n + "mac", nics.get(j).getMac());
                    zeile(t, n + "ip", nics.get(j).getIp());
                    zeile(t, n + "maske", nics.get(j).getSubnetzMaske());
                    zeile(t, n + "gateway", nics.get(j).getGateway());
                }
            }
            SystemSoftware sys = knoten.getSystemSoftware();
            bohneSchreiben(t, k + "system.", sys, true);
            if (sys instanceof Betriebssystem) zeile(t, k + "system.wireless", ((Betriebssystem) sys).wireless());
            if (sys instanceof InternetKnotenBetriebssystem) {
                InternetKnotenBetriebssystem os = (InternetKnotenBetriebssystem) sys;
                List<Anwendung> apps = os.holeInstallierteSoftware();
                for (int j = 0; j < apps.size(); j++) {
                    // The application's class name is the value of key anwendung.j itself, and its
                    // settings follow under the prefix anwendung.j.
                    zeile(t, k + "anwendung." + j, apps.get(j).getClass().getName());
                    bohneSchreiben(t, k + "anwendung." + j + ".", apps.get(j), false);
                }
                int j = 0;
                for (Map.Entry<String, Datei> d : os.getDateisystem().alleDateien().entrySet()) {
                    String n = k + "datei." + j++ + ".";
                    zeile(t, n + "pfad", d.getKey());
                    zeile(t, n + "typ", d.getValue().getDateiTyp());
                    zeile(t, n + "inhalt", d.getValue().getDateiInhalt());
                }
            }
        }
        int i = 0;
        for (Verbindung v : gc.getVerbindungen()) {
            Port a = v.getAnschluesse()[0];
            Port b = v.getAnschluesse()[1];
            // Cables with an end on a node that is not on the canvas are skipped, and i counts
            // only written cables, so the numbers stay gapless for the loader.
            if (!nummer.containsKey(a.getBesitzer()) || !nummer.containsKey(b.getBesitzer())) continue;
            // The value holds node, port, node, port and flag; e.g. kabel.0=0 2 1 0 false joins
            // port 2 of node 0 to port 0 of node 1, with istFunk false.
            zeile(t, "kabel." + i++, nummer.get(a.getBesitzer()) + " " + a.getBesitzer().holeAlleAnschluesse().indexOf(a)
                    + " " + nummer.get(b.getBesitzer()) + " " + b.getBesitzer().holeAlleAnschluesse().indexOf(b)
                    + " " + GUIContainer.istFunk(v));
        }
        List<GUIDocuItem> doku = gc.getDocuItems();
        for (i = 0; i < doku.size(); i++) {
            String d = "doku." + i + ".";
            GUIDocuItem item = doku.get(i);
            zeile(t, d + "typ", item.getType());
            zeile(t, d + "x", item.getX());
            zeile(t, d + "y", item.getY());
            zeile(t, d + "breite", item.getWidth());
            zeile(t, d + "hoehe", item.getHeight());
            zeile(t, d + "text", item.getText());
            // Writes eight hex digits of the ARGB value, e.g. opaque red 0xFFFF0000 gives
            // ffff0000, which the loader parses as long because it exceeds the int range.
            zeile(t, d + "farbe", String.format("%08x", item.getElement().getColor().getRGB()));
        }
        return t.toString();
    }

    /** Eine Zeile im Properties-Format; null-Werte entfallen. */
    private static void zeile(StringBuilder t, String schluessel, Object wert) {
        if (wert == null) return;
        maskieren(t, schluessel, true);
        t.append('=');
        maskieren(t, wert.toString(), false);
        t.append('\n');
    }

    /**
     * Escapes text for Properties.load: backslash, tab, newline, return and form feed always, and
     * = : # ! only in keys. A space is always escaped in keys but in values only in first
     * position, where load would drop leading blanks.
     */
    private static void maskieren(StringBuilder t, String s, boolean schluessel) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\': t.append("\\\\"); break;
                case '\n': t.append("\\n"); break;
                case '\r': t.append("\\r"); break;
                case '\t': t.append("\\t"); break;
                case '\f': t.append("\\f"); break;
                case '=': case ':': case '#': case '!': t.append(schluessel ? "\\" : "").append(c); break;
                case ' ': t.append(schluessel || i == 0 ? "\\ " : " "); break;
                default: t.append(c);
            }
        }
    }

    // ---------------------------------------------------------------- Bean-Eigenschaften

    private static boolean einfach(Class<?> typ) {
        // These are the only property types that are stored; wandeln converts text back to each of
        // them.
        return typ == String.class || typ == boolean.class || typ == Boolean.class || typ == int.class
                || typ == Integer.class || typ == long.class || typ == Long.class;
    }

    private static boolean software(Class<?> typ) {
        // Matches by package name, so every class under zalnerex.software qualifies; a null
        // property type does not.
        return typ != null && typ.getName().startsWith("zalnerex.software.");
    }

    private static PropertyDescriptor[] eigenschaften(Object bohne) {
        try {
            return Introspector.getBeanInfo(bohne.getClass(), Object.class).getPropertyDescriptors();
        } catch (IntrospectionException fehler) {
            return new PropertyDescriptor[0];
        }
    }

    /** Einfache Eigenschaften mit Getter und Setter; mit tief auch Teilobjekte aus reinen Gettern. */
    private static void bohneSchreiben(StringBuilder t, String praefix, Object bohne, boolean tief) {
        for (PropertyDescriptor pd : eigenschaften(bohne)) {
            Method lesen = pd.getReadMethod();
            if (lesen == null) continue;
            try {
                lesen.setAccessible(true);
                // Simple values need a setter so they can be restored. Sub-objects come only from
                // getter-only properties of a software type, and the recursive call passes false,
                // so the walk goes one level deep.
                if (pd.getWriteMethod() != null && einfach(pd.getPropertyType())) {
                    zeile(t, praefix + pd.getName(), lesen.invoke(bohne));
                } else if (tief && pd.getWriteMethod() == null && software(pd.getPropertyType())) {
                    Object teil = lesen.invoke(bohne);
                    if (teil != null) bohneSchreiben(t, praefix + pd.getName() + ".", teil, false);
                }
            } catch (ReflectiveOperationException | RuntimeException unlesbar) {
                // diese Eigenschaft entfaellt
            }
        }
    }

    private static void bohneLesen(Properties p, String praefix, Object bohne, boolean tief) {
        for (PropertyDescriptor pd : eigenschaften(bohne)) {
            Method setzen = pd.getWriteMethod();
            try {
                // Uses the same tests as bohneSchreiben, so only properties that were written are
                // read back; a missing key leaves the value the object was built with.
                if (setzen != null && einfach(pd.getPropertyType())) {
                    String wert = p.getProperty(praefix + pd.getName());
                    if (wert != null) {
                        setzen.setAccessible(true);
                        setzen.invoke(bohne, wandeln(wert, pd.getPropertyType()));
                    }
                } else if (tief && setzen == null && pd.getReadMethod() != null && software(pd.getPropertyType())) {
                    pd.getReadMethod().setAccessible(true);
                    Object teil = pd.getReadMethod().invoke(bohne);
                    if (teil != null) bohneLesen(p, praefix + pd.getName() + ".", teil, false);
                }
            } catch (ReflectiveOperationException | RuntimeException ungueltig) {
                // diese Eigenschaft bleibt bei der Vorgabe
            }
        }
    }

    /**
     * Only called for types einfach accepts, so anything other than String, boolean or int is
     * long. parseBoolean gives false for any text but true in any case, and a failed number parse
     * throws for the caller to catch.
     */
    private static Object wandeln(String wert, Class<?> typ) {
        if (typ == String.class) return wert;
        if (typ == boolean.class || typ == Boolean.class) return Boolean.parseBoolean(wert.trim());
        if (typ == int.class || typ == Integer.class) return Integer.parseInt(wert.trim());
        return Long.parseLong(wert.trim());
    }

    // ---------------------------------------------------------------- Laden

    private static int zahl(Properties p, String schluessel, int vorgabe) {
        // A missing key yields an empty string that fails to parse, so the default is returned,
        // e.g. 0 for an absent knoten.3.x.
        try {
            return Integer.parseInt(p.getProperty(schluessel, "").trim());
        } catch (NumberFormatException fehlt) {
            return vorgabe;
        }
    }

    /** Baut erst alle Knoten, dann leert es die Leinwand und stellt Knoten, Kabel und Dokumentation auf. */
    private void netzAufbauen(Properties p) throws IOException {
        List<Knoten> knoten = new ArrayList<>();
        // All nodes are built before the canvas is cleared, so an unloadable class ends in an
        // IOException while the current net is still intact.
        for (int i = 0; p.getProperty("knoten." + i + ".klasse") != null; i++) {
            knoten.add(knotenBauen(p, "knoten." + i + "."));
        }
        GUIContainer gc = GUIContainer.getGUIContainer();
        gc.leeren();
        for (int i = 0; i < knoten.size(); i++) {
            gc.hinzufuegen(knoten.get(i), zahl(p, "knoten." + i + ".x", 0), zahl(p, "knoten." + i + ".y", 0));
        }
        for (int i = 0; p.getProperty("kabel." + i) != null; i++) {
            try {
                // The value is split on whitespace into node, port, node, port and flag; a bad
                // index or a missing field throws and drops only this cable.
                String[] w = p.getProperty("kabel." + i).trim().split("\\s+");
                Port a = knoten.get(Integer.parseInt(w[0])).holeAlleAnschluesse().get(Integer.parseInt(w[1]));
                Port b = knoten.get(Integer.parseInt(w[2])).holeAlleAnschluesse().get(Integer.parseInt(w[3]));
                // Only two free ports are joined, so a repeated line or a port named twice does
                // not add a second cable.
                if (a.isFrei() && b.isFrei()) new Kabel(a, b, Boolean.parseBoolean(w[4]));
            } catch (RuntimeException ungueltig) {
                // ein unlesbares Kabel entfaellt
            }
        }
        for (int i = 0; p.getProperty("doku." + i + ".typ") != null; i++) {
            String d = "doku." + i + ".";
            Color farbe = null;
            try {
                // The value is parsed as long and cast to int so that values such as ffff0000 fit,
                // and the true flag keeps the alpha byte. On any failure farbe stays null.
                farbe = new Color((int) Long.parseLong(p.getProperty(d + "farbe"), 16), true);
            } catch (RuntimeException ohneFarbe) {
                // Vorgabefarbe des Elements
            }
            // Missing fields default to type FLAECHE, position 0,0 and a size of 200 by 100.
            gc.neuesDokuItem(zahl(p, d + "typ", GUIDocuItem.FLAECHE), zahl(p, d + "x", 0), zahl(p, d + "y", 0),
                    zahl(p, d + "breite", 200), zahl(p, d + "hoehe", 100), p.getProperty(d + "text"), farbe);
        }
        gc.wlanAktualisieren();
    }

    private static Knoten knotenBauen(Properties p, String k) throws IOException {
        Knoten knoten;
        try {
            // Uses the class named in the file and its no-argument constructor; a class that
            // cannot be loaded or built, or that is no Knoten, becomes an IOException naming it.
            knoten = (Knoten) Class.forName(p.getProperty(k + "klasse")).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException fehler) {
            throw new IOException(MessageFormat.format(messages.getString("szenarioverwaltung_msg2"),
                    p.getProperty(k + "klasse")), fehler);
        }
        knoten.setName(p.getProperty(k + "name", ""));
        SystemSoftware sys = knoten.getSystemSoftware();
        // Settings go onto the system software the node created in its constructor, before
        // interfaces and applications are set up.
        bohneLesen(p, k + "system.", sys, true);
        int anschluesse = zahl(p, k + "anschluesse", 0);
        if (knoten instanceof InternetKnoten) {
            InternetKnoten ik = (InternetKnoten) knoten;
            while (ik.getNetzwerkInterfaces().size() < anschluesse) ik.hinzufuegenNetzwerkInterface();
            // Interfaces are only added: a router saved with 3 ports gets one beside its 2
            // built-in ones, while a smaller count removes none.
            for (int j = 0; j < ik.getNetzwerkInterfaces().size(); j++) {
                NetzwerkInterface nic = ik.getNetzwerkInterfaces().get(j);
                String n = k + "nic." + j + ".";
                // The MAC is set only when stored; IP, mask and gateway fall back to the
                // interface's current value.
                if (p.getProperty(n + "mac") != null) nic.setMac(p.getProperty(n + "mac"));
                nic.setIp(p.getProperty(n + "ip", nic.getIp()));
                nic.setSubnetzMaske(p.getProperty(n + "maske", nic.getSubnetzMaske()));
                nic.setGateway(p.getProperty(n + "gateway", nic.getGateway()));
            }
        } else if (knoten instanceof LokalerKnoten) {
            // Ports are only added: a Switch, built with 8, gets 2 more for a stored count of 10.
            List<Port> ports = ((LokalerKnoten) knoten).getAnschluesse();
            while (ports.size() < anschluesse) ports.add(new Port(knoten));
        }
        if (sys instanceof InternetKnotenBetriebssystem) {
            InternetKnotenBetriebssystem os = (InternetKnotenBetriebssystem) sys;
            for (int j = 0; p.getProperty(k + "anwendung." + j) != null; j++) {
                // The stored class name goes to installiereSoftware; with a null result that
                // application's settings are skipped.
                Anwendung app = os.installiereSoftware(p.getProperty(k + "anwendung." + j));
                if (app != null) bohneLesen(p, k + "anwendung." + j + ".", app, false);
            }
            Dateisystem fs = os.getDateisystem();
            // Existing files are deleted first, so files from the node's own setup are not kept
            // beside the saved ones.
            for (String vorhanden : fs.alleDateien().keySet()) {
                fs.loescheDatei(vorhanden);
            }
            for (int j = 0; p.getProperty(k + "datei." + j + ".pfad") != null; j++) {
                String n = k + "datei." + j + ".";
                // A normalised path is split at its last slash, e.g. /home/index.html into
                // directory /home and name index.html. Without a slash the directory is the empty
                // string, and missing content defaults to empty.
                String dateipfad = Dateisystem.normal(p.getProperty(n + "pfad"));
                int trenner = dateipfad.lastIndexOf('/');
                fs.speicherDatei(trenner < 0 ? "" : dateipfad.substring(0, trenner), new Datei(
                        dateipfad.substring(trenner + 1), p.getProperty(n + "typ"), p.getProperty(n + "inhalt", "")));
            }
        }
        return knoten;
    }
}
