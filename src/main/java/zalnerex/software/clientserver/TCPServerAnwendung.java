package zalnerex.software.clientserver;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import zalnerex.software.transportschicht.ServerSocket;
import zalnerex.software.transportschicht.Socket;
import zalnerex.software.transportschicht.TCPSocket;

/**
 * Ein TCP-Server: wartet in einem eigenen Strang an {@link #port} auf Verbindungen und gibt jede an
 * {@link #neuerMitarbeiter(Socket)} weiter (in der Regel ein {@link ServerMitarbeiter} je
 * Verbindung).
 */
public abstract class TCPServerAnwendung extends ServerAnwendung {

    protected int port;
    protected List<ServerMitarbeiter> mitarbeiter = new CopyOnWriteArrayList<>();
    private volatile ServerSocket serverSocket;
    private Thread annahme;

    public int getPort() {
        return port;
    }

    /** Setzt den Port; ein laufender Dienst wechselt auf den neuen Port. */
    public void setPort(int port) {
        boolean lief = serverSocket != null;
        if (lief) dienstBeenden();
        this.port = port;
        if (lief) dienstStarten();
    }

    /** Laeuft der Dienst (Port belegt)? */
    public boolean laeuft() {
        return serverSocket != null;
    }

    @Override
    protected synchronized void dienstStarten() {
        if (serverSocket != null || getSystemSoftware() == null) return;
        ServerSocket socket;
        try {
            socket = new ServerSocket(getSystemSoftware(), port);
        } catch (IllegalStateException belegt) {
            benachrichtigeBeobachter(belegt);
            return;
        }
        serverSocket = socket;
        annahme = new Thread(() -> annehmen(socket), getClass().getSimpleName() + " :" + port);
        annahme.setDaemon(true);
        annahme.start();
        benachrichtigeBeobachter();
    }

    private void annehmen(ServerSocket socket) {
        while (socket.istOffen()) {
            TCPSocket verbindung = socket.oeffnen();
            if (verbindung == null) break;
            try {
                neuerMitarbeiter(verbindung);
            } catch (RuntimeException fehler) {
                benachrichtigeBeobachter(fehler);
                verbindung.schliessen();
            }
        }
    }

    @Override
    protected synchronized void dienstBeenden() {
        ServerSocket socket = serverSocket;
        serverSocket = null;
        if (socket != null) socket.schliessen();
        if (annahme != null) annahme.interrupt();
        annahme = null;
        for (ServerMitarbeiter m : new ArrayList<>(mitarbeiter)) {
            m.beenden();
        }
        mitarbeiter.clear();
        benachrichtigeBeobachter();
    }

    /** Eine neue Verbindung (ein {@link TCPSocket}) ist aufgebaut. */
    protected abstract void neuerMitarbeiter(Socket socket);

    /** Ein Mitarbeiter ist fertig. */
    public void entferneMitarbeiter(ServerMitarbeiter m) {
        mitarbeiter.remove(m);
    }
}
