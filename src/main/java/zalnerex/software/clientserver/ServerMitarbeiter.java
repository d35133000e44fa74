package zalnerex.software.clientserver;

import zalnerex.software.transportschicht.TCPSocket;

/**
 * Bearbeitet eine Verbindung eines TCP-Servers in einem eigenen Strang: empfaengt je Durchlauf
 * eine ganze Nachricht und gibt sie an {@link #verarbeiteNachricht(String)}; endet die Verbindung,
 * endet auch der Mitarbeiter.
 */
public abstract class ServerMitarbeiter extends Thread {

    protected TCPServerAnwendung server;
    protected TCPSocket socket;
    protected volatile boolean running;

    protected ServerMitarbeiter(TCPServerAnwendung server, TCPSocket socket) {
        this.server = server;
        this.socket = socket;
        setDaemon(true);
        setName(getClass().getSimpleName() + " " + (socket == null ? "" : socket.holeZielIPAdresse()));
    }

    /** Startet den Strang. */
    public void starten() {
        running = true;
        start();
    }

    /** Schliesst die Verbindung und beendet den Strang. */
    public void beenden() {
        running = false;
        TCPSocket s = socket;
        if (s != null) s.schliessen();
        if (server != null) server.entferneMitarbeiter(this);
        if (Thread.currentThread() != this) interrupt();
    }

    @Override
    public void run() {
        while (running) {
            TCPSocket s = socket;
            if (s == null) break;
            String nachricht = s.empfangen(500);
            if (nachricht == null) {
                if (s.istVerbunden()) continue;
                break;
            }
            try {
                verarbeiteNachricht(nachricht);
            } catch (RuntimeException fehler) {
                if (server != null) server.benachrichtigeBeobachter(fehler);
            }
        }
        if (running) beenden();
        running = false;
    }

    /** Sendet eine Nachricht an den Client; Fehler gehen an die Beobachter des Servers. */
    protected void sendeNachricht(String nachricht) {
        TCPSocket s = socket;
        if (s == null) return;
        try {
            s.senden(nachricht);
        } catch (RuntimeException fehler) {
            if (server != null) server.benachrichtigeBeobachter(fehler);
        }
    }

    /** Bearbeitet eine empfangene Nachricht (in der Regel mit einer Antwort per sendeNachricht). */
    protected abstract void verarbeiteNachricht(String nachricht);
}
