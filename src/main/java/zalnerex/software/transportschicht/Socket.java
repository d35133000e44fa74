package zalnerex.software.transportschicht;

import zalnerex.software.system.InternetKnotenBetriebssystem;

/** Gemeinsames der Sockets: Betriebssystem, lokaler Port und Gegenstelle. */
public abstract class Socket implements SocketSchnittstelle {

    protected final InternetKnotenBetriebssystem os;
    protected int lokalerPort = -1;
    protected String zielIp;
    protected int zielPort;

    protected Socket(InternetKnotenBetriebssystem os) {
        this.os = os;
    }

    public InternetKnotenBetriebssystem holeSystemSoftware() {
        return os;
    }

    public int holeLokalenPort() {
        return lokalerPort;
    }

    /** Die IP-Adresse der Gegenstelle. */
    public String holeZielIPAdresse() {
        return zielIp;
    }

    public int holeZielPort() {
        return zielPort;
    }

    /** Beim Ende der Simulation wie schliessen(). */
    @Override
    public void beenden() {
        schliessen();
    }
}
