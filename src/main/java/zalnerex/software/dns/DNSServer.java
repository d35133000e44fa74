package zalnerex.software.dns;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import zalnerex.software.Anwendung;
import zalnerex.software.transportschicht.UDPDienst;
import zalnerex.software.transportschicht.UDPSocket;

/**
 * DNS-Server: beantwortet Anfragen an UDP-Port 53 aus seinen Eintraegen (A, MX, NS). Fuer einen
 * unbekannten Namen antwortet er mit RCODE 3. Laeuft, wenn er eingeschaltet ist und die Simulation
 * laeuft.
 */
public class DNSServer extends Anwendung {

    public static final int PORT = 53;

    private final List<ResourceRecord> eintraege = new CopyOnWriteArrayList<>();
    private volatile boolean aktiv;
    private final UDPDienst dienst = new UDPDienst("DNSServer");

    /** Die Eintraege (lebende Liste). */
    public List<ResourceRecord> holeResourceRecords() {
        return eintraege;
    }

    /** Fuegt einen Eintrag hinzu; Typ A, MX oder NS. */
    public void hinzufuegen(String name, String typ, String wert) {
        eintraege.add(new ResourceRecord(name, typ, wert));
        benachrichtigeBeobachter();
    }

    public void entfernen(int index) {
        if (index >= 0 && index < eintraege.size()) eintraege.remove(index);
        benachrichtigeBeobachter();
    }

    /** Die Eintraege zum Speichern, je Zeile "name typ ttl wert". */
    public String getEintraegeText() {
        StringBuilder s = new StringBuilder();
        for (ResourceRecord rr : eintraege) s.append(rr).append('\n');
        return s.toString();
    }

    public void setEintraegeText(String text) {
        List<ResourceRecord> neu = new ArrayList<>();
        for (String zeile : (text == null ? "" : text).split("\r?\n")) {
            if (zeile.isBlank()) continue;
            try {
                neu.add(ResourceRecord.aus(zeile));
            } catch (IllegalArgumentException unvollstaendig) {
                // unvollstaendige Zeile: auslassen
            }
        }
        eintraege.clear();
        eintraege.addAll(neu);
        benachrichtigeBeobachter();
    }

    public boolean isAktiv() {
        return aktiv;
    }

    /** Schaltet den Server ein oder aus; in der Simulation startet oder stoppt er sofort. */
    public void setAktiv(boolean aktiv) {
        this.aktiv = aktiv;
        if (aktiv && running) dienstStarten();
        else if (!aktiv) dienstBeenden();
        benachrichtigeBeobachter();
    }

    /** Ob der Dienst gerade an Port 53 lauscht. */
    public boolean laeuft() {
        return dienst.laeuft();
    }

    @Override
    public synchronized void starten() {
        super.starten();
        if (aktiv) dienstStarten();
    }

    @Override
    public synchronized void beenden() {
        dienstBeenden();
        super.beenden();
    }

    private synchronized void dienstStarten() {
        if (dienst.laeuft() || getSystemSoftware() == null || !getSystemSoftware().isStarted()) return;
        try {
            dienst.starten(getSystemSoftware(), PORT, this::bearbeiten);
        } catch (IllegalStateException belegt) {
            benachrichtigeBeobachter(belegt);
            return;
        }
        benachrichtigeBeobachter();
    }

    private synchronized void dienstBeenden() {
        dienst.beenden();
    }

    private void bearbeiten(UDPSocket s, String text) {
        DNSNachricht anfrage;
        try {
            anfrage = new DNSNachricht(text);
        } catch (RuntimeException keinDns) {
            return;
        }
        if (anfrage.getQueryResponse() != DNSNachricht.ANFRAGE) return;
        DNSNachricht antwort = beantworten(anfrage);
        s.sendenAn(s.holeLetzteQuellIp(), s.holeLetztenQuellPort(), antwort.toString());
        benachrichtigeBeobachter(s.holeLetzteQuellIp() + ": " + anfrage.holeQueries() + " -> RCODE=" + antwort.getRcode());
    }

    /**
     * Die Antwort auf eine Anfrage: die passenden Eintraege; RCODE 3, wenn der Server den Namen gar
     * nicht kennt, RCODE 0 ohne Eintrag, wenn nur der Typ fehlt.
     */
    public DNSNachricht beantworten(DNSNachricht anfrage) {
        if (anfrage.holeQueries().isEmpty()) return anfrage.antwort(DNSNachricht.RCODE_FORMAT);
        DNSNachricht antwort = anfrage.antwort(DNSNachricht.RCODE_OK);
        antwort.setAutoritativ(true);
        for (Query q : anfrage.holeQueries()) {
            boolean bekannt = false;
            for (ResourceRecord rr : eintraege) {
                if (!ResourceRecord.normal(rr.getDomainname()).equals(ResourceRecord.normal(q.holeDomainname()))) continue;
                bekannt = true;
                if (rr.getType().equalsIgnoreCase(q.holeTyp())) antwort.holeAntwortResourceRecords().add(rr);
            }
            if (!bekannt) antwort.setRcode(DNSNachricht.RCODE_UNBEKANNT);
        }
        return antwort;
    }
}
