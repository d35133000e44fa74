package zalnerex.software.system;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Das Dateisystem eines Rechners: Pfade wie {@code root/webserver/index.html}, Ordner ergeben
 * sich aus den Pfaden der Dateien.
 */
public class Dateisystem {

    private static final String ROOT = "root";

    private final Map<String, Datei> dateien = new TreeMap<>();

    public String holeRootPfad() {
        return ROOT;
    }

    /** Pfad ohne doppelte, fuehrende und abschliessende Schraegstriche. */
    public static String normal(String pfad) {
        String p = pfad == null ? "" : pfad.replace('\\', '/').replaceAll("/+", "/");
        if (p.startsWith("/")) p = p.substring(1);
        if (p.endsWith("/")) p = p.substring(0, p.length() - 1);
        return p;
    }

    /** Die Datei unter dem Pfad; null, wenn es sie nicht gibt. */
    public synchronized Datei holeDatei(String pfad) {
        return dateien.get(normal(pfad));
    }

    /** Legt die Datei im Ordner ab und ersetzt eine gleichnamige. */
    public synchronized void speicherDatei(String ordner, Datei datei) {
        dateien.put(normal(normal(ordner) + "/" + datei.getName()), datei);
    }

    public synchronized boolean loescheDatei(String pfad) {
        return dateien.remove(normal(pfad)) != null;
    }

    /** Die Dateien direkt im Ordner. */
    public synchronized List<Datei> holeDateien(String ordner) {
        String prefix = normal(ordner) + "/";
        List<Datei> liste = new ArrayList<>();
        for (Map.Entry<String, Datei> e : dateien.entrySet()) {
            if (e.getKey().startsWith(prefix) && e.getKey().indexOf('/', prefix.length()) < 0) {
                liste.add(e.getValue());
            }
        }
        return liste;
    }

    /** Alle Dateien mit ihrem Pfad (zum Speichern des Projekts). */
    public synchronized Map<String, Datei> alleDateien() {
        return new TreeMap<>(dateien);
    }
}
