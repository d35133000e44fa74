package zalnerex.software.transportschicht;

import java.util.Map;
import java.util.TreeMap;

import zalnerex.software.system.InternetKnotenBetriebssystem;
import zalnerex.software.vermittlungsschicht.IpPaket;

/** Gemeinsamer Teil von TCP und UDP: die Port-Tabelle eines Knotens. */
public abstract class TransportProtokoll {

    /** Erster Port fuer frei vergebene (ephemere) Ports. */
    public static final int ERSTER_FREIER_PORT = 49152;

    /** Steht an Ports, die ohne Socket reserviert wurden. */
    private static final SocketSchnittstelle OHNE_SOCKET = new SocketSchnittstelle() {
        public void hinzufuegen(String quelle, int quellPort, Segment segment) {
        }

        public void schliessen() {
        }

        public void beenden() {
        }
    };

    protected final InternetKnotenBetriebssystem os;
    private final Map<Integer, SocketSchnittstelle> ports = new TreeMap<>();
    private int naechsterPort = ERSTER_FREIER_PORT;

    protected TransportProtokoll(InternetKnotenBetriebssystem os) {
        this.os = os;
    }

    public InternetKnotenBetriebssystem getSystemSoftware() {
        return os;
    }

    /** Die Protokollnummer im IP-Kopf (6 TCP, 17 UDP). */
    public abstract int holeProtokollNummer();

    /** Nimmt ein Paket der IP-Schicht entgegen, das an diesen Knoten geht. */
    public abstract void empfangen(IpPaket paket);

    public boolean isUsed(int port) {
        synchronized (ports) {
            return ports.containsKey(port);
        }
    }

    /** Reserviert den Port fuer den Socket; false, wenn er schon belegt ist. */
    public boolean reservierePort(int port, SocketSchnittstelle socket) {
        synchronized (ports) {
            if (port <= 0 || port > 65535 || ports.containsKey(port)) return false;
            ports.put(port, socket == null ? OHNE_SOCKET : socket);
            return true;
        }
    }

    /** Reserviert einen freien Port ab 49152 ohne Socket; -1, wenn keiner frei ist. */
    public int reserviereFreienPort() {
        return reserviereFreienPort(null);
    }

    /** Reserviert einen freien Port ab 49152 fuer den Socket; -1, wenn keiner frei ist. */
    public int reserviereFreienPort(SocketSchnittstelle socket) {
        synchronized (ports) {
            for (int i = 0; i <= 65535 - ERSTER_FREIER_PORT; i++) {
                int port = naechsterPort;
                naechsterPort = port >= 65535 ? ERSTER_FREIER_PORT : port + 1;
                if (reservierePort(port, socket)) return port;
            }
            return -1;
        }
    }

    public void gibPortFrei(int port) {
        synchronized (ports) {
            ports.remove(port);
        }
    }

    /** Der Socket am Port; null, wenn der Port frei ist. */
    public SocketSchnittstelle holeSocket(int port) {
        synchronized (ports) {
            return ports.get(port);
        }
    }

    /** Alle belegten Ports mit ihrem Socket (Kopie, fuer netstat). */
    public Map<Integer, SocketSchnittstelle> holePorts() {
        synchronized (ports) {
            return new TreeMap<>(ports);
        }
    }

    /** Beim Start der Simulation: ein neuer Zaehler fuer freie Ports. */
    public void starten() {
        synchronized (ports) {
            naechsterPort = ERSTER_FREIER_PORT + (int) (Math.random() * 1000);
        }
    }

    /** Beim Ende der Simulation: alle Sockets beenden und alle Ports freigeben. */
    public void beenden() {
        for (SocketSchnittstelle s : holePorts().values()) {
            try {
                s.beenden();
            } catch (RuntimeException fehler) {
                // ein Socket darf das Beenden der anderen nicht verhindern
            }
        }
        synchronized (ports) {
            ports.clear();
        }
    }
}
