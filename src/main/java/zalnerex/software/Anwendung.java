/*
 * Base of all installed applications. Callers queue a method name and its arguments with
 * ausfuehren, and one daemon thread per application takes the jobs in order and invokes the
 * matching method on the subclass by reflection. Outcomes reach the observers through
 * benachrichtigeBeobachter, where an exception thrown inside the invoked method is reported as its
 * cause. starten and beenden create and interrupt that thread, and beenden also drops any queued
 * jobs.
 */
package zalnerex.software;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Observable;
import java.util.concurrent.LinkedBlockingQueue;

import zalnerex.software.system.InternetKnotenBetriebssystem;

/**
 * Eine auf einem Rechner installierte Anwendung. Fenster beobachten sie; Auftraege laufen ueber
 * {@link #ausfuehren(String, Object[])} der Reihe nach im eigenen Strang der Anwendung.
 */
@SuppressWarnings("deprecation")
public abstract class Anwendung extends Observable {

    private InternetKnotenBetriebssystem systemSoftware;
    protected boolean running;
    private Thread strang;
    private final LinkedBlockingQueue<Object[]> auftraege = new LinkedBlockingQueue<>();

    public InternetKnotenBetriebssystem getSystemSoftware() {
        return systemSoftware;
    }

    public void setSystemSoftware(InternetKnotenBetriebssystem systemSoftware) {
        this.systemSoftware = systemSoftware;
    }

    public boolean isRunning() {
        return running;
    }

    /** Startet den Strang der Anwendung. */
    public synchronized void starten() {
        running = true;
        // Calling starten again while the thread is alive only sets running and does not create a
        // second worker.
        if (strang == null || !strang.isAlive()) {
            strang = new Thread(this::abarbeiten, getClass().getSimpleName());
            strang.setDaemon(true);
            strang.start();
        }
    }

    /** Haelt den Strang an; offene Auftraege verfallen. */
    public synchronized void beenden() {
        running = false;
        auftraege.clear();
        if (strang != null) {
            strang.interrupt();
            // Clearing the reference lets the next starten or ausfuehren create a fresh thread.
            strang = null;
        }
    }

    /**
     * Fuehrt die Methode mit dem Namen im Strang der Anwendung aus; null als Argumente heisst
     * "keine". Auch paketprivate Methoden der Unterklasse werden gefunden.
     */
    public void ausfuehren(String methode, Object[] argumente) {
        auftraege.add(new Object[] { methode, argumente == null ? new Object[0] : argumente });
        // A job queued while no thread is alive, even after beenden, starts one, so the job is not
        // left waiting.
        if (strang == null || !strang.isAlive()) {
            starten();
        }
    }

    private void abarbeiten() {
        while (!Thread.currentThread().isInterrupted()) {
            Object[] auftrag;
            try {
                auftrag = auftraege.take();
            } catch (InterruptedException beendet) {
                return;
            }
            try {
                // finde matches on name and parameter count only, searching from the runtime class
                // up through its superclasses, so a subclass method hides one of the same name and
                // count in a parent.
                Method m = finde((String) auftrag[0], (Object[]) auftrag[1]);
                // Needed to invoke private or package-private methods of the subclass.
                m.setAccessible(true);
                m.invoke(this, (Object[]) auftrag[1]);
            } catch (InvocationTargetException fehler) {
                // The exception thrown by the invoked method itself is unwrapped before observers
                // see it.
                benachrichtigeBeobachter(fehler.getCause());
            } catch (ReflectiveOperationException | RuntimeException fehler) {
                // A missing method or unsuitable arguments are reported here, and the loop goes on
                // with the next job.
                benachrichtigeBeobachter(fehler);
            }
        }
    }

    private Method finde(String name, Object[] argumente) throws NoSuchMethodException {
        for (Class<?> k = getClass(); k != null; k = k.getSuperclass()) {
            for (Method m : k.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == argumente.length) {
                    return m;
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    public void benachrichtigeBeobachter() {
        benachrichtigeBeobachter(null);
    }

    public void benachrichtigeBeobachter(Object nachricht) {
        // Observable only notifies after setChanged, so both calls are needed each time.
        setChanged();
        notifyObservers(nachricht);
    }
}
