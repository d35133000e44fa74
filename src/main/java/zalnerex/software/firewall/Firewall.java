package zalnerex.software.firewall;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import zalnerex.hardware.NetzwerkInterface;
import zalnerex.rahmenprogramm.I18n;
import zalnerex.software.Anwendung;
import zalnerex.software.system.InternetKnotenBetriebssystem;
import zalnerex.software.transportschicht.Segment;
import zalnerex.software.vermittlungsschicht.IP;
import zalnerex.software.vermittlungsschicht.IpPaket;

/**
 * Paketfilter eines Routers oder Heimrouters. Die Regeln werden der Reihe nach geprueft, die erste
 * passende entscheidet, sonst die Standardaktion (0 = verwerfen, 1 = akzeptieren). Antworten auf
 * zugelassene Verbindungen passieren immer (zustandsbehaftet).
 */
public class Firewall extends Anwendung {

    /** So lange (ms) gilt eine zugelassene Verbindung ohne Pakete als bekannt. */
    static final long VERBINDUNG_MS = 120_000;

    private final Vector<FirewallRule> ruleset = new Vector<>();
    private boolean activated;
    private int defaultPolicy = FirewallRule.AKZEPTIEREN;
    private final Map<String, Long> verbindungen = new LinkedHashMap<>();
    private final LinkedList<String> verworfen = new LinkedList<>();

    public Vector<FirewallRule> getRuleset() {
        return ruleset;
    }

    public boolean isActivated() {
        return activated;
    }

    public void setActivated(boolean activated) {
        this.activated = activated;
        verbindungenVergessen();
        benachrichtigeBeobachter();
    }

    /** 0 = verwerfen, 1 = akzeptieren. */
    public int getDefaultPolicy() {
        return defaultPolicy;
    }

    public void setDefaultPolicy(int defaultPolicy) {
        this.defaultPolicy = defaultPolicy == FirewallRule.VERWERFEN ? FirewallRule.VERWERFEN : FirewallRule.AKZEPTIEREN;
        verbindungenVergessen();
        benachrichtigeBeobachter();
    }

    /** Die Regeln zum Speichern, eine je Zeile. */
    public String getRegelnText() {
        StringBuilder s = new StringBuilder();
        synchronized (ruleset) {
            for (FirewallRule r : ruleset) s.append(r).append('\n');
        }
        return s.toString();
    }

    public void setRegelnText(String text) {
        synchronized (ruleset) {
            ruleset.clear();
            if (text != null) {
                for (String zeile : text.split("\r?\n")) {
                    if (!zeile.isBlank()) ruleset.add(FirewallRule.aus(zeile));
                }
            }
        }
        verbindungenVergessen();
        benachrichtigeBeobachter();
    }

    /** Aktion fuer ein neues Paket nach Regeln und Standardaktion, unabhaengig von isActivated(). */
    public int aktion(String quelle, String ziel, int protokoll, int zielPort) {
        synchronized (ruleset) {
            int nummer = regelNummer(quelle, ziel, protokoll, zielPort);
            return nummer == 0 ? defaultPolicy : ruleset.get(nummer - 1).action;
        }
    }

    /** Nummer (ab 1) der ersten passenden Regel; 0, wenn die Standardaktion entscheidet. */
    public int regelNummer(String quelle, String ziel, int protokoll, int zielPort) {
        synchronized (ruleset) {
            for (int i = 0; i < ruleset.size(); i++) {
                if (ruleset.get(i).trifft(quelle, ziel, protokoll, zielPort)) return i + 1;
            }
        }
        return 0;
    }

    /**
     * Ob ein Paket passieren darf: ja, wenn die Firewall aus ist, es zu einer zugelassenen
     * Verbindung zurueckgeht oder die Regeln es akzeptieren. Ports -1 bei Paketen ohne Port.
     */
    public boolean durchlassen(String quelle, int quellPort, String ziel, int zielPort, int protokoll) {
        if (!activated) return true;
        long jetzt = System.currentTimeMillis();
        String hin = protokoll + "|" + quelle + ":" + quellPort + "|" + ziel + ":" + zielPort;
        String rueck = protokoll + "|" + ziel + ":" + zielPort + "|" + quelle + ":" + quellPort;
        synchronized (verbindungen) {
            for (Iterator<Long> it = verbindungen.values().iterator(); it.hasNext();) {
                if (jetzt - it.next() > VERBINDUNG_MS) it.remove();
            }
            if (verbindungen.containsKey(hin) || verbindungen.containsKey(rueck)) {
                verbindungen.put(verbindungen.containsKey(hin) ? hin : rueck, jetzt);
                return true;
            }
        }
        if (aktion(quelle, ziel, protokoll, zielPort) == FirewallRule.VERWERFEN) {
            protokolliere(quelle, quellPort, ziel, zielPort, protokoll);
            return false;
        }
        synchronized (verbindungen) {
            verbindungen.put(hin, jetzt);
        }
        return true;
    }

    /**
     * Haken fuer Pakete, die an der Karte ankommen: solche an diesen Knoten (auch Rundrufe) prueft
     * die Firewall hier, weiterzuleitende erst in {@link #weiterleitung}. Null = verwerfen.
     */
    public IpPaket eingang(IpPaket paket, NetzwerkInterface ein) {
        return !anDiesenKnoten(paket, ein) || durchlassen(paket) ? paket : null;
    }

    /** Haken fuer weitergeleitete Pakete; null = verwerfen. */
    public IpPaket weiterleitung(IpPaket paket, NetzwerkInterface ein, NetzwerkInterface aus) {
        return durchlassen(paket) ? paket : null;
    }

    /** Ob das Paket an eine eigene Adresse oder als Rundruf ankam. */
    protected boolean anDiesenKnoten(IpPaket paket, NetzwerkInterface ein) {
        String ziel = paket.getEmpfaenger();
        InternetKnotenBetriebssystem os = getSystemSoftware();
        return IP.BROADCAST.equals(ziel) || ziel != null && ziel.equals(IP.broadcastAdresse(ein.getIp(), ein.getSubnetzMaske()))
                || os != null && os.holeIP().istEigeneAdresse(ziel);
    }

    /** Prueft ein IP-Paket mit seinen Ports (ICMP ohne Ports). */
    public boolean durchlassen(IpPaket paket) {
        Segment s = paket.getProtocol() == IpPaket.ICMP ? null : paket.getSegment();
        return durchlassen(paket.getSender(), s == null ? -1 : s.getQuellPort(), paket.getEmpfaenger(),
                s == null ? -1 : s.getZielPort(), paket.getProtocol());
    }

    private void protokolliere(String quelle, int quellPort, String ziel, int zielPort, int protokoll) {
        String name = protokoll == IpPaket.TCP ? "TCP" : protokoll == IpPaket.UDP ? "UDP" : protokoll == IpPaket.ICMP ? "ICMP" : "IP " + protokoll;
        String zeile;
        synchronized (verworfen) {
            int nummer = regelNummer(quelle, ziel, protokoll, zielPort);
            zeile = String.format("%tT %s %s%s -> %s%s (%s)", System.currentTimeMillis(), name, quelle,
                    quellPort >= 0 ? ":" + quellPort : "", ziel, zielPort >= 0 ? ":" + zielPort : "",
                    nummer > 0 ? MessageFormat.format(I18n.messages.getString("verwaltung_msg10"), nummer)
                            : I18n.messages.getString("verwaltung_msg11"));
            verworfen.add(zeile);
            while (verworfen.size() > 100) verworfen.removeFirst();
        }
        benachrichtigeBeobachter(zeile);
    }

    /** Die zuletzt verworfenen Pakete (hoechstens 100), aelteste zuerst. */
    public List<String> holeVerworfene() {
        synchronized (verworfen) {
            return new ArrayList<>(verworfen);
        }
    }

    /** Nach geaenderten Regeln gelten sie auch fuer schon bekannte Verbindungen. */
    public void verbindungenVergessen() {
        synchronized (verbindungen) {
            verbindungen.clear();
        }
    }

    /** Vergisst Verbindungen und Protokoll (beim Ende der Simulation). */
    public void zuruecksetzen() {
        verbindungenVergessen();
        synchronized (verworfen) {
            verworfen.clear();
        }
    }
}
