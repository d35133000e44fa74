package zalnerex.software.transportschicht;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import zalnerex.software.system.InternetKnotenBetriebssystem;

/** Ein UDP-Socket an einem lokalen Port: sendenAn und blockierendes empfangen mit Zeitgrenze. */
public class UDPSocket extends Socket {

    private static final Object[] ENDE = new Object[0];

    private final LinkedBlockingQueue<Object[]> eingang = new LinkedBlockingQueue<>();
    private volatile boolean offen = true;
    private volatile String letzteQuellIp;
    private volatile int letzterQuellPort;

    /** Oeffnet den Socket am Port; IllegalStateException, wenn der Port belegt ist. */
    public UDPSocket(InternetKnotenBetriebssystem os, int lokalerPort) {
        super(os);
        if (!os.holeUdp().reservierePort(lokalerPort, this)) {
            throw new IllegalStateException("UDP port " + lokalerPort + " in use");
        }
        this.lokalerPort = lokalerPort;
    }

    /** Oeffnet den Socket an einem freien Port (ab 49152). */
    public UDPSocket(InternetKnotenBetriebssystem os) {
        super(os);
        lokalerPort = os.holeUdp().reserviereFreienPort(this);
        if (lokalerPort < 0) throw new IllegalStateException("no free UDP port");
    }

    /** Sendet den Text an ip:port (auch an 255.255.255.255). */
    public void sendenAn(String ip, int port, String text) {
        if (offen) os.holeUdp().senden(ip, null, lokalerPort, port, text);
    }

    /** Das naechste Datagramm; null nach ms Millisekunden ohne Datagramm oder wenn geschlossen. */
    public String empfangen(long ms) {
        if (!offen) return null;
        try {
            Object[] d = eingang.poll(ms, TimeUnit.MILLISECONDS);
            if (d == null || d == ENDE) return null;
            letzteQuellIp = (String) d[0];
            letzterQuellPort = (Integer) d[1];
            return (String) d[2];
        } catch (InterruptedException abbruch) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    /** Absender des zuletzt empfangenen Datagramms. */
    public String holeLetzteQuellIp() {
        return letzteQuellIp;
    }

    public int holeLetztenQuellPort() {
        return letzterQuellPort;
    }

    @Override
    public void hinzufuegen(String quelle, int quellPort, Segment segment) {
        if (offen) eingang.offer(new Object[] { quelle, quellPort, segment.getDaten() == null ? "" : segment.getDaten() });
    }

    @Override
    public void schliessen() {
        if (!offen) return;
        offen = false;
        if (os.holeUdp().holeSocket(lokalerPort) == this) os.holeUdp().gibPortFrei(lokalerPort);
        eingang.offer(ENDE);
    }
}
