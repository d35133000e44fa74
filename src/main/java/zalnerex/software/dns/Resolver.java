package zalnerex.software.dns;

import java.util.ArrayList;
import java.util.List;

import zalnerex.hardware.Verbindung;
import zalnerex.software.system.InternetKnotenBetriebssystem;
import zalnerex.software.transportschicht.UDPSocket;
import zalnerex.software.vermittlungsschicht.IP;

/** Namensaufloesung eines Rechners: fragt per UDP den eingetragenen DNS-Server. */
public final class Resolver {

    /** Versuche je Anfrage. */
    static final int VERSUCHE = 2;

    private Resolver() {
    }

    /** Wartezeit auf eine Antwort in Millisekunden. */
    public static long wartezeit() {
        return Math.max(2000, 4 * Verbindung.holeRTT());
    }

    /** IP-Adresse zum Namen (eine IP-Adresse ergibt sich selbst); null, wenn unbekannt. */
    public static String aufloesen(InternetKnotenBetriebssystem os, String name) {
        if (name == null || name.isBlank()) return null;
        String ip = IP.ipCheck(name);
        if (ip != null) return ip;
        if (name.trim().equalsIgnoreCase("localhost")) return "127.0.0.1";
        List<String> werte = werte(abfragen(os, name.trim(), "A"), "A");
        return werte.isEmpty() ? null : werte.get(0);
    }

    /** Name des Mailservers der Domain laut MX-Eintrag; null, wenn keiner bekannt ist. */
    public static String aufloesenMX(InternetKnotenBetriebssystem os, String domain) {
        if (domain == null || domain.isBlank()) return null;
        List<String> werte = werte(abfragen(os, domain.trim(), "MX"), "MX");
        return werte.isEmpty() ? null : werte.get(0);
    }

    /** Die Werte der Antworteintraege des Typs. */
    public static List<String> werte(DNSNachricht antwort, String typ) {
        List<String> werte = new ArrayList<>();
        if (antwort == null || antwort.getRcode() != DNSNachricht.RCODE_OK) return werte;
        for (ResourceRecord rr : antwort.holeAntwortResourceRecords()) {
            if (rr.getType().equalsIgnoreCase(typ)) werte.add(rr.getRdata());
        }
        return werte;
    }

    /**
     * Schickt eine Anfrage an den DNS-Server des Rechners und wartet auf die Antwort (blockiert;
     * nie im Netz-Strang). Null ohne DNS-Server, ohne Weg dorthin oder ohne Antwort.
     */
    public static DNSNachricht abfragen(InternetKnotenBetriebssystem os, String name, String typ) {
        return abfragen(os, os.getDNSServer(), name, typ);
    }

    /** Wie {@link #abfragen(InternetKnotenBetriebssystem, String, String)}, an einen bestimmten Server. */
    public static DNSNachricht abfragen(InternetKnotenBetriebssystem os, String server, String name, String typ) {
        String dns = IP.ipCheck(server);
        if (dns == null || !os.isStarted() || "Netz".equals(Thread.currentThread().getName())
                || !os.holeIP().erreichbar(dns)) {
            return null;
        }
        DNSNachricht anfrage = new DNSNachricht(name, typ);
        UDPSocket socket;
        try {
            socket = new UDPSocket(os);
        } catch (IllegalStateException keinPort) {
            return null;
        }
        try {
            for (int versuch = 0; versuch < VERSUCHE; versuch++) {
                socket.sendenAn(dns, DNSServer.PORT, anfrage.toString());
                long ende = System.currentTimeMillis() + wartezeit();
                for (long rest; (rest = ende - System.currentTimeMillis()) > 0;) {
                    String text = socket.empfangen(rest);
                    if (text == null) break;
                    try {
                        DNSNachricht antwort = new DNSNachricht(text);
                        if (antwort.getId() == anfrage.getId() && antwort.getQueryResponse() == DNSNachricht.ANTWORT) {
                            return antwort;
                        }
                    } catch (RuntimeException keinDns) {
                        // fremdes Datagramm: weiter warten
                    }
                }
                if (!os.isStarted() || Thread.currentThread().isInterrupted()) break;
            }
            return null;
        } finally {
            socket.schliessen();
        }
    }
}
