package zalnerex.software.nat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import zalnerex.software.vermittlungsschicht.IpPaket;

/**
 * Die NAT-Tabelle des Heimrouters: dynamische Eintraege fuer Verbindungen aus dem LAN (und fuer
 * solche, die eine Portweiterleitung von aussen hereingelassen hat).
 */
public class NATTabelle {

    /** Erster Port, der aussen neu vergeben wird, wenn der innere schon belegt ist. */
    static final int ERSTER_PORT = 50000;
    /** So lange (ms) bleibt ein Eintrag ohne Pakete bestehen. */
    static final long GUELTIG_MS = 300_000;

    private final Map<String, NATEintrag> dynamisch = new LinkedHashMap<>();
    private int naechsterPort = ERSTER_PORT;

    /** Die dynamischen Eintraege (nur lesen); Schluessel Protokoll|innen|Gegenstelle. */
    public Map<String, NATEintrag> getDynamicNATTable() {
        return Collections.unmodifiableMap(dynamisch);
    }

    /** Kopie der Eintraege fuer die Anzeige. */
    public synchronized List<NATEintrag> holeEintraege() {
        return new ArrayList<>(dynamisch.values());
    }

    /**
     * Eintrag fuer ein Paket von innen nach aussen; legt ihn an, wenn noch keiner besteht. Der
     * Port aussen bleibt der innere, wenn er frei ist und nicht weitergeleitet wird.
     */
    public synchronized NATEintrag ausgehend(int protokoll, String innenIp, int innenPort, String zielIp, int zielPort,
            List<String[]> weiterleitungen) {
        NATEintrag e = dynamisch.get(NATEintrag.schluessel(protokoll, innenIp, innenPort, zielIp, zielPort));
        if (e == null) {
            int aussen = innenPort;
            if (aussen <= 0 || belegt(protokoll, aussen) || weiterleitung(protokoll, aussen, weiterleitungen) != null) {
                do {
                    aussen = naechsterPort;
                    naechsterPort = naechsterPort >= 65535 ? ERSTER_PORT : naechsterPort + 1;
                } while (belegt(protokoll, aussen) || weiterleitung(protokoll, aussen, weiterleitungen) != null);
            }
            e = new NATEintrag(protokoll, innenIp, innenPort, aussen, zielIp, zielPort, false);
            dynamisch.put(e.schluessel(), e);
        }
        e.zuletzt = System.currentTimeMillis();
        return e;
    }

    /**
     * Eintrag fuer ein Paket von aussen an den Port {@code aussenPort}: erst die dynamischen
     * Eintraege zu dieser Gegenstelle, dann die Portweiterleitungen {Protokoll, Port aussen,
     * IP innen, Port innen}. Null, wenn nichts passt.
     */
    public synchronized NATEintrag eingehend(int protokoll, int aussenPort, String vonIp, int vonPort,
            List<String[]> weiterleitungen) {
        for (NATEintrag e : dynamisch.values()) {
            if (e.getProtokoll() == protokoll && e.getAussenPort() == aussenPort && e.getZielIp().equals(vonIp)
                    && e.getZielPort() == vonPort) {
                e.zuletzt = System.currentTimeMillis();
                return e;
            }
        }
        String[] w = weiterleitung(protokoll, aussenPort, weiterleitungen);
        if (w == null) return null;
        int innenPort;
        try {
            innenPort = Integer.parseInt(w[3].trim());
        } catch (NumberFormatException falsch) {
            return null;
        }
        NATEintrag e = new NATEintrag(protokoll, w[2].trim(), innenPort, aussenPort, vonIp, vonPort, true);
        e.zuletzt = System.currentTimeMillis();
        dynamisch.put(e.schluessel(), e);
        return e;
    }

    /** Der Eintrag mit Protokoll und Port aussen (fuer ICMP-Fehlermeldungen) oder null. */
    public synchronized NATEintrag nachAussenPort(int protokoll, int aussenPort) {
        for (NATEintrag e : dynamisch.values()) {
            if (e.getProtokoll() == protokoll && e.getAussenPort() == aussenPort) return e;
        }
        return null;
    }

    /** Die Portweiterleitung fuer Protokoll und Port aussen oder null. */
    public static String[] weiterleitung(int protokoll, int aussenPort, List<String[]> weiterleitungen) {
        if (weiterleitungen == null) return null;
        synchronized (weiterleitungen) {
            for (String[] w : weiterleitungen) {
                if (w != null && w.length >= 4 && protokollPasst(w[0], protokoll)
                        && String.valueOf(aussenPort).equals(w[1] == null ? "" : w[1].trim())) {
                    return w;
                }
            }
        }
        return null;
    }

    /** Ob die Protokollangabe einer Weiterleitung ("TCP", "UDP", "6", "17") passt. */
    static boolean protokollPasst(String angabe, int protokoll) {
        String a = angabe == null ? "" : angabe.trim().toUpperCase();
        return protokoll == IpPaket.TCP && (a.equals("TCP") || a.equals("6")) || protokoll == IpPaket.UDP && (a.equals("UDP") || a.equals("17"));
    }

    private boolean belegt(int protokoll, int aussenPort) {
        for (NATEintrag e : dynamisch.values()) {
            if (e.getProtokoll() == protokoll && e.getAussenPort() == aussenPort) return true;
        }
        return false;
    }

    /** Entfernt Eintraege, die laenger als {@code ms} ungenutzt sind. */
    public synchronized void altern(long ms) {
        long jetzt = System.currentTimeMillis();
        for (Iterator<NATEintrag> it = dynamisch.values().iterator(); it.hasNext();) {
            if (jetzt - it.next().zuletzt > ms) it.remove();
        }
    }

    public synchronized void leeren() {
        dynamisch.clear();
        naechsterPort = ERSTER_PORT;
    }
}
