package zalnerex.software.lokal;

import java.util.ArrayList;
import java.util.List;

import zalnerex.software.Anwendung;
import zalnerex.software.system.Datei;
import zalnerex.software.system.Dateisystem;

/**
 * Text-Editor eines Rechners: oeffnet und speichert Textdateien im Dateisystem des Rechners.
 * Pfade sind relativ zur Wurzel, z.B. {@code webserver/index.html}.
 */
public class TextEditor extends Anwendung {

    /** Dateityp fuer Textdateien, die der Editor anlegt. */
    public static final String TYP_TEXT = "text";

    private Dateisystem dateisystem() {
        return getSystemSoftware() == null ? null : getSystemSoftware().getDateisystem();
    }

    /** Pfad im Dateisystem ({@code root/...}) zu einem Pfad relativ zur Wurzel. */
    public String absolut(String pfad) {
        Dateisystem ds = dateisystem();
        String p = Dateisystem.normal(pfad);
        String root = ds == null ? "root" : ds.holeRootPfad();
        return p.equals(root) || p.startsWith(root + "/") ? p : root + "/" + p;
    }

    /** Pfad relativ zur Wurzel. */
    public String relativ(String pfad) {
        String p = absolut(pfad);
        int s = p.indexOf('/');
        return s < 0 ? "" : p.substring(s + 1);
    }

    /** Die Datei unter dem Pfad; null, wenn es sie nicht gibt. */
    public Datei oeffnen(String pfad) {
        Dateisystem ds = dateisystem();
        return ds == null || pfad == null || pfad.isBlank() ? null : ds.holeDatei(absolut(pfad));
    }

    /** Der Text der Datei; null, wenn es sie nicht gibt. */
    public String lesen(String pfad) {
        Datei datei = oeffnen(pfad);
        return datei == null ? null : datei.getDateiInhalt();
    }

    /**
     * Speichert den Text unter dem Pfad; eine vorhandene Datei behaelt ihren Typ.
     *
     * @return false ohne Dateisystem oder ohne Dateinamen (auch bei einem Ordnerpfad mit "/" am Ende)
     */
    public boolean speichern(String pfad, String inhalt) {
        Dateisystem ds = dateisystem();
        String p = relativ(pfad == null ? "" : pfad);
        if (ds == null || p.isEmpty() || pfad.trim().endsWith("/")) {
            return false;
        }
        int s = p.lastIndexOf('/');
        String ordner = ds.holeRootPfad() + (s < 0 ? "" : "/" + p.substring(0, s));
        String name = p.substring(s + 1);
        Datei alt = ds.holeDatei(absolut(p));
        ds.speicherDatei(ordner, new Datei(name, alt == null ? TYP_TEXT : alt.getDateiTyp(), inhalt == null ? "" : inhalt));
        benachrichtigeBeobachter();
        return true;
    }

    /** Alle Dateien des Rechners, Pfade relativ zur Wurzel, sortiert. */
    public List<String> dateiListe() {
        List<String> liste = new ArrayList<>();
        Dateisystem ds = dateisystem();
        if (ds != null) {
            for (String p : ds.alleDateien().keySet()) {
                liste.add(relativ(p));
            }
        }
        return liste;
    }
}
