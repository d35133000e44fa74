package zalnerex.hardware;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import zalnerex.modern.Paketflug;
import zalnerex.software.netzzugangsschicht.EthernetFrame;

/**
 * Verbindung zwischen zwei Ports. Frames kommen nach {@link #holeVerzoegerung()} Millisekunden
 * am anderen Ende an. Alle Verbindungen teilen sich einen Netz-Strang, damit Frames in der
 * Reihenfolge ankommen, in der sie gesendet wurden; wer dort empfaengt, darf nicht blockieren.
 */
public class Verbindung {

    private static volatile int verzoegerung = 10;

    private static final ScheduledExecutorService NETZ = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "Netz");
        t.setDaemon(true);
        return t;
    });

    private final Port[] anschluesse;

    public Verbindung(Port erster, Port zweiter) {
        anschluesse = new Port[] { erster, zweiter };
        erster.setVerbindung(this);
        zweiter.setVerbindung(this);
    }

    public Port[] getAnschluesse() {
        return anschluesse;
    }

    /** Der Port am anderen Ende; null, wenn der Port nicht zu dieser Verbindung gehoert. */
    public Port gegenueber(Port port) {
        if (anschluesse[0] == port) return anschluesse[1];
        if (anschluesse[1] == port) return anschluesse[0];
        return null;
    }

    /** Zieht die Verbindung aus beiden Ports. */
    public void trennen() {
        for (Port p : anschluesse) {
            if (p.getVerbindung() == this) {
                p.setVerbindung(null);
            }
        }
    }

    /** Bringt den Frame nach der Verzoegerung zum anderen Ende. */
    public void uebertragen(Port von, EthernetFrame frame) {
        Port ziel = gegenueber(von);
        if (ziel == null) return;
        Paketflug.gesendet(this, von);
        NETZ.schedule(() -> {
            if (ziel.getVerbindung() == this) {
                try {
                    ziel.empfangen(frame);
                } catch (RuntimeException fehler) {
                    fehler.printStackTrace();
                }
            }
        }, holeVerzoegerung(), TimeUnit.MILLISECONDS);
    }

    /** Laufzeit eines Frames ueber eine Verbindung in Millisekunden. */
    public static int holeVerzoegerung() {
        return verzoegerung;
    }

    public static void setzeVerzoegerung(int ms) {
        verzoegerung = Math.max(0, ms);
    }

    /** Grobe Rundlaufzeit durch ein Netz von bis zu acht Verbindungen in Millisekunden. */
    public static long holeRTT() {
        return 2L * 8 * Math.max(1, verzoegerung);
    }
}
