package zalnerex.software.www;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import zalnerex.modern.tls.Tls;
import zalnerex.rahmenprogramm.Information;
import zalnerex.software.clientserver.ServerMitarbeiter;
import zalnerex.software.clientserver.TCPServerAnwendung;
import zalnerex.software.system.Datei;
import zalnerex.software.system.Dateisystem;
import zalnerex.software.system.InternetKnotenBetriebssystem;
import zalnerex.software.transportschicht.Socket;
import zalnerex.software.transportschicht.TCPSocket;

/**
 * Webserver: liefert die Dateien des Ordners {@code webserver} im Dateisystem des Rechners ueber
 * HTTP (Port 80) und auf Wunsch HTTPS (Port 443, Zertifikat ueber {@link Tls}). Jede Verbindung
 * bearbeitet ein {@link WebServerMitarbeiter}. Virtuelle Hosts legen je Hostname einen Unterordner
 * fest; Plug-ins erzeugen Seiten zu festen Pfaden.
 */
public class WebServer extends TCPServerAnwendung {

    public static final String ORDNER = "webserver";
    public static final int HTTP_PORT = 80;

    private boolean http = true;
    private boolean https;
    private boolean selbstSigniert;
    private String zertifikatNamen = "";
    private String virtuelleHosts = "";
    private final Map<String, WebServerPlugIn> plugins = new ConcurrentHashMap<>();
    private Tls.Identitaet identitaet;
    /** Zweiter Lauscher auf Port 443, wenn HTTP und HTTPS zugleich angeboten werden. */
    private final TlsDienst tlsDienst = new TlsDienst();

    public WebServer() {
        port = HTTP_PORT;
    }

    @Override
    public void setSystemSoftware(InternetKnotenBetriebssystem os) {
        super.setSystemSoftware(os);
        startseiteAnlegen();
    }

    // ---------------------------------------------------------------- Dateien

    /** Schreibt die Startseite als index.html, wenn der Ordner noch keine hat. */
    void startseiteAnlegen() {
        InternetKnotenBetriebssystem os = getSystemSoftware();
        if (os == null) {
            return;
        }
        Dateisystem ds = os.getDateisystem();
        if (ds.holeDatei(ds.holeRootPfad() + "/" + ORDNER + "/index.html") != null) {
            return;
        }
        ds.speicherDatei(ds.holeRootPfad() + "/" + ORDNER, new Datei("index.html", "text", startseite()));
        // dazu der Beispielbereich intern/ mit Anmeldung (Name anna, Passwort Schulfest)
        for (String name : new String[] { "index.html", "bereich.html", "zugang.txt" }) {
            String inhalt = vorlage("intern/" + name);
            if (inhalt != null) {
                ds.speicherDatei(ds.holeRootPfad() + "/" + ORDNER + "/intern", new Datei(name, "text", inhalt));
            }
        }
    }

    /** Eine mitgelieferte Seite unter startseite/ in der eingestellten Sprache (name_en.x vor name.x); null, wenn es sie nicht gibt. */
    static String vorlage(String name) {
        boolean englisch = "en".equals(Information.getInformation().getLocaleOrDefault().getLanguage());
        String englischerName = name.replaceFirst("\\.(\\w+)$", "_en.$1");
        for (String n : englisch ? new String[] { englischerName, name } : new String[] { name }) {
            try (InputStream in = WebServer.class.getResourceAsStream("/zalnerex/modern/web/startseite/" + n)) {
                if (in != null) {
                    return new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            } catch (IOException unlesbar) {
                // naechste Seite versuchen
            }
        }
        return null;
    }

    /** Die mitgelieferte Startseite in der eingestellten Sprache. */
    static String startseite() {
        boolean englisch = "en".equals(Information.getInformation().getLocaleOrDefault().getLanguage());
        String seite = vorlage("index.html");
        if (seite != null) {
            return seite;
        }
        return "<!DOCTYPE html>\n<html>\n<head><meta charset=\"utf-8\"><title>Webserver</title></head>\n<body>\n<h1>"
                + (englisch ? "Welcome" : "Willkommen") + "</h1>\n</body>\n</html>\n";
    }

    /**
     * Die Datei zum Pfad relativ zum Webordner (z.B. {@code intern/index.html}); null, wenn es
     * sie nicht gibt oder der Pfad den Ordner verlassen wuerde.
     */
    public Datei dateiLiefern(String pfad) {
        InternetKnotenBetriebssystem os = getSystemSoftware();
        if (os == null || pfad == null) {
            return null;
        }
        String p = Dateisystem.normal(pfad);
        for (String teil : p.split("/")) {
            if (teil.equals("..") || teil.equals(".")) {
                return null;
            }
        }
        Dateisystem ds = os.getDateisystem();
        return ds.holeDatei(ds.holeRootPfad() + "/" + ORDNER + "/" + p);
    }

    /** Alle Dateien des Webordners, Pfade relativ zu ihm. */
    public List<String> dateiListe() {
        List<String> liste = new ArrayList<>();
        InternetKnotenBetriebssystem os = getSystemSoftware();
        if (os != null) {
            String prefix = os.getDateisystem().holeRootPfad() + "/" + ORDNER + "/";
            for (String p : os.getDateisystem().alleDateien().keySet()) {
                if (p.startsWith(prefix)) {
                    liste.add(p.substring(prefix.length()));
                }
            }
        }
        return liste;
    }

    // ---------------------------------------------------------------- virtuelle Hosts, Plug-ins

    /** Je Zeile {@code hostname ordner}, z.B. {@code www.shop.de shop}. */
    public String getVirtuelleHosts() {
        return virtuelleHosts;
    }

    public void setVirtuelleHosts(String virtuelleHosts) {
        this.virtuelleHosts = virtuelleHosts == null ? "" : virtuelleHosts;
    }

    /** Ordner (relativ zum Webordner) fuer den Hostnamen der Anfrage; "" fuer den Webordner selbst. */
    public String vhostPrefix(String host) {
        if (host == null) {
            return "";
        }
        String h = host.trim().toLowerCase(Locale.ROOT);
        if (h.startsWith("[")) {
            h = h.substring(0, Math.max(1, h.indexOf(']') + 1));
        } else if (h.indexOf(':') >= 0) {
            h = h.substring(0, h.indexOf(':'));
        }
        for (String zeile : virtuelleHosts.split("\r?\n")) {
            String[] teile = zeile.trim().split("[\\s=]+");
            if (teile.length >= 2 && !teile[0].startsWith("#") && teile[0].equalsIgnoreCase(h)) {
                return Dateisystem.normal(teile[1]);
            }
        }
        return "";
    }

    /** Meldet ein Plug-in fuer einen Pfad relativ zum Webordner an (z.B. {@code shop/suche}). */
    public void registrierePlugin(String pfad, WebServerPlugIn plugin) {
        plugins.put(Dateisystem.normal(pfad), plugin);
    }

    public void entfernePlugin(String pfad) {
        plugins.remove(Dateisystem.normal(pfad));
    }

    /** Das Plug-in zum Pfad; null, wenn keins angemeldet ist. */
    public WebServerPlugIn holePlugin(String pfad) {
        return pfad == null ? null : plugins.get(Dateisystem.normal(pfad));
    }

    // ---------------------------------------------------------------- HTTP und HTTPS

    /** Ob HTTP auf Port 80 angeboten wird. */
    public boolean isHttp() {
        return http;
    }

    public void setHttp(boolean http) {
        this.http = http;
        neuKonfigurieren();
    }

    /** Ob HTTPS auf Port 443 angeboten wird. */
    public boolean isHttps() {
        return https;
    }

    public void setHttps(boolean https) {
        this.https = https;
        neuKonfigurieren();
    }

    /** Ob das Zertifikat selbst signiert ist (sonst von der Zertifizierungsstelle). */
    public boolean isSelbstSigniert() {
        return selbstSigniert;
    }

    public void setSelbstSigniert(boolean selbstSigniert) {
        this.selbstSigniert = selbstSigniert;
        benachrichtigeBeobachter();
    }

    /** Namen (Adressen), fuer die das Zertifikat gilt, durch Kommas getrennt; leer: der Rechnername. */
    public String getZertifikatNamen() {
        return zertifikatNamen;
    }

    public void setZertifikatNamen(String zertifikatNamen) {
        this.zertifikatNamen = zertifikatNamen == null ? "" : zertifikatNamen.trim();
        benachrichtigeBeobachter();
    }

    /** Die TLS-Identitaet zu den aktuellen Einstellungen; neu ausgestellt nur bei Aenderungen. */
    public synchronized Tls.Identitaet identitaet() {
        InternetKnotenBetriebssystem os = getSystemSoftware();
        String knoten = os == null || os.getKnoten() == null ? null : os.getKnoten().getName();
        identitaet = Tls.identitaet(identitaet, Tls.namen(zertifikatNamen, knoten), selbstSigniert);
        return identitaet;
    }

    /** Das aktuelle Zertifikat (zur Anzeige). */
    public Tls.Zertifikat zertifikat() {
        return identitaet().zertifikat;
    }

    /** Startet die Lauscher neu, wenn der Dienst gerade laeuft. */
    private void neuKonfigurieren() {
        InternetKnotenBetriebssystem os = getSystemSoftware();
        if (isAktiv() && isRunning() && os != null && os.isStarted()) {
            synchronized (this) {
                dienstBeenden();
                dienstStarten();
            }
        }
        benachrichtigeBeobachter();
    }

    /** Ob HTTP (Port 80) oder HTTPS (Port 443) gerade lauscht. */
    public boolean lauscht() {
        return laeuft() || tlsDienst.laeuft();
    }

    @Override
    protected synchronized void dienstStarten() {
        port = HTTP_PORT;
        if (http) {
            super.dienstStarten();
        }
        if (https) {
            tlsDienst.setSystemSoftware(getSystemSoftware());
            tlsDienst.an();
        }
    }

    @Override
    protected synchronized void dienstBeenden() {
        tlsDienst.aus();
        super.dienstBeenden();
    }

    @Override
    protected void neuerMitarbeiter(Socket socket) {
        mitarbeiterStarten((TCPSocket) socket, false);
    }

    private void mitarbeiterStarten(TCPSocket socket, boolean tls) {
        WebServerMitarbeiter m = tls ? new WebServerMitarbeiter(this, socket, new Tls.ServerSitzung(identitaet()))
                : new WebServerMitarbeiter(this, socket);
        mitarbeiter.add(m);
        m.starten();
    }

    /** Lauscht auf Port 443 und uebergibt jede Verbindung als TLS-Verbindung dem Webserver. */
    private final class TlsDienst extends TCPServerAnwendung {
        TlsDienst() {
            port = Tls.PORT;
        }

        void an() {
            dienstStarten();
        }

        void aus() {
            dienstBeenden();
        }

        @Override
        protected void neuerMitarbeiter(Socket socket) {
            mitarbeiterStarten((TCPSocket) socket, true);
        }

        @Override
        public void benachrichtigeBeobachter(Object nachricht) {
            if (nachricht != null) {
                WebServer.this.benachrichtigeBeobachter(nachricht);
            }
        }
    }

    /** Die laufenden Mitarbeiter (fuer Tests). */
    List<ServerMitarbeiter> holeMitarbeiter() {
        return new ArrayList<>(mitarbeiter);
    }
}
