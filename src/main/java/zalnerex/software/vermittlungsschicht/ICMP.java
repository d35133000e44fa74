package zalnerex.software.vermittlungsschicht;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import zalnerex.software.system.InternetKnotenBetriebssystem;

/** ICMP eines Knotens: beantwortet Echo-Anfragen und stellt ping/traceroute bereit. */
public class ICMP {

    private static final AtomicInteger KENNUNGEN = new AtomicInteger();

    private final InternetKnotenBetriebssystem os;
    private final Map<String, LinkedBlockingQueue<IcmpPaket>> wartende = new ConcurrentHashMap<>();

    public ICMP(InternetKnotenBetriebssystem os) {
        this.os = os;
    }

    /**
     * Sendet eine Echo-Anfrage und wartet auf die Antwort (blockiert; nicht im Netz-Strang
     * aufrufen).
     *
     * @return die Echo-Antwort, eine Fehlermeldung (Typ 11 Zeit ueberschritten von einem Router,
     *         Typ 3 Ziel unerreichbar) oder null, wenn in der Zeit nichts kam
     */
    public IcmpPaket ping(String ziel, int ttl, int seqNr, long timeoutMs) {
        int kennung = KENNUNGEN.incrementAndGet() & 0xFFFF;
        String schluessel = kennung + "/" + seqNr;
        LinkedBlockingQueue<IcmpPaket> antworten = new LinkedBlockingQueue<>();
        wartende.put(schluessel, antworten);
        try {
            IcmpPaket anfrage = new IcmpPaket(IcmpPaket.ECHO_REQUEST, 0);
            anfrage.setKennung(kennung);
            anfrage.setSeqNr(seqNr);
            anfrage.setEmpfaenger(ziel);
            anfrage.setTtl(ttl);
            if (!os.holeIP().erreichbar(IP.ipCheck(ziel))) {
                // keine Route: der eigene Rechner meldet das Ziel als unerreichbar
                IcmpPaket fehler = new IcmpPaket(IcmpPaket.UNERREICHBAR, 0);
                fehler.setSender(os.holeIP().absenderFuer(ziel));
                fehler.setEmpfaenger(fehler.getSender());
                fehler.setKennung(kennung);
                fehler.setSeqNr(seqNr);
                return fehler;
            }
            os.holeIP().sendenPaket(anfrage);
            return antworten.poll(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException abbruch) {
            Thread.currentThread().interrupt();
            return null;
        } finally {
            wartende.remove(schluessel);
        }
    }

    /** Ein ICMP-Paket fuer diesen Knoten (unter der Sperre des Betriebssystems). */
    public void empfangen(IcmpPaket paket) {
        if (paket.isEchoRequest()) {
            IcmpPaket antwort = new IcmpPaket(IcmpPaket.ECHO_REPLY, 0);
            antwort.setKennung(paket.getKennung());
            antwort.setSeqNr(paket.getSeqNr());
            antwort.setEmpfaenger(paket.getSender());
            if (os.holeIP().istEigeneAdresse(paket.getEmpfaenger())) antwort.setSender(paket.getEmpfaenger());
            os.holeIP().sendenPaket(antwort);
        } else {
            LinkedBlockingQueue<IcmpPaket> antworten = wartende.get(paket.getKennung() + "/" + paket.getSeqNr());
            if (antworten != null) antworten.offer(paket);
        }
    }

    /** Beim Ende der Simulation: niemand wartet mehr. */
    public void beenden() {
        wartende.clear();
    }
}
