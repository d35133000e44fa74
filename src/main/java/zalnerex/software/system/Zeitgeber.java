package zalnerex.software.system;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/** Ein gemeinsamer Strang fuer zeitgesteuerte Arbeiten des Protokollstapels (ARP-Wiederholung, TCP-Abbau). */
public final class Zeitgeber {

    private static final ScheduledExecutorService STRANG = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "Zeitgeber");
        t.setDaemon(true);
        return t;
    });

    private Zeitgeber() {
    }

    /** Fuehrt die Arbeit nach ms Millisekunden aus; Fehler darin werden nur ausgegeben. */
    public static void planen(Runnable arbeit, long ms) {
        STRANG.schedule(() -> {
            try {
                arbeit.run();
            } catch (RuntimeException fehler) {
                fehler.printStackTrace();
            }
        }, Math.max(0, ms), TimeUnit.MILLISECONDS);
    }
}
