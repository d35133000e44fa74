package zalnerex.software;

/**
 * Ein Hintergrundstrang eines Dienstes (DHCP-Client, RIP), der mit jedem Start neu beginnt: der
 * vorige wird unterbrochen und soll aufhoeren, sobald er nicht mehr {@link #istAktuell() aktuell} ist.
 */
public final class Strang {

    private final String name;
    private volatile Thread strang;

    public Strang(String name) {
        this.name = name;
    }

    /** Unterbricht den vorigen Strang und startet die Arbeit in einem neuen (Daemon). */
    public synchronized void starten(Runnable arbeit) {
        beenden();
        Thread t = new Thread(arbeit, name);
        t.setDaemon(true);
        strang = t;
        t.start();
    }

    /** Unterbricht den laufenden Strang. */
    public synchronized void beenden() {
        Thread t = strang;
        strang = null;
        if (t != null) t.interrupt();
    }

    /** Ob der rufende Strang der zuletzt gestartete ist (sonst soll er aufhoeren). */
    public boolean istAktuell() {
        return strang == Thread.currentThread();
    }
}
