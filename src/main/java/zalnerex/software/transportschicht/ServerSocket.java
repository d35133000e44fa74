package zalnerex.software.transportschicht;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import zalnerex.software.system.InternetKnotenBetriebssystem;

/** Ein wartender TCP-Socket: nimmt Verbindungen an seinem Port an. */
public class ServerSocket extends Socket {

    private final LinkedBlockingQueue<Object> angenommen = new LinkedBlockingQueue<>();
    private final Object endeMarke = new Object();
    private volatile boolean offen = true;

    /** Belegt den TCP-Port; IllegalStateException, wenn er schon belegt ist. */
    public ServerSocket(InternetKnotenBetriebssystem os, int port) {
        super(os);
        if (!os.holeTcp().reservierePort(port, this)) throw new IllegalStateException("TCP port " + port + " in use");
        lokalerPort = port;
    }

    /** Wartet auf die naechste aufgebaute Verbindung; null, wenn der Socket geschlossen wurde. */
    public TCPSocket oeffnen() {
        return oeffnen(Long.MAX_VALUE);
    }

    /** Wie {@link #oeffnen()}, aber null nach ms Millisekunden ohne Verbindung. */
    public TCPSocket oeffnen(long ms) {
        if (!offen) return null;
        try {
            Object s = angenommen.poll(ms, TimeUnit.MILLISECONDS);
            if (s == endeMarke) {
                angenommen.offer(endeMarke);
                return null;
            }
            return (TCPSocket) s;
        } catch (InterruptedException abbruch) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    public boolean istOffen() {
        return offen;
    }

    /** Ein SYN kam an: neue Verbindung anlegen und mit SYN-ACK antworten. */
    void synEmpfangen(String lokaleIp, String fernIp, TcpSegment syn) {
        if (!offen) return;
        TCPSocket neu = new TCPSocket(this, lokaleIp, fernIp, syn.getQuellPort(), syn.getSeqNummer());
        os.holeTcp().anmelden(neu);
        neu.synAckSenden();
    }

    /** Die Verbindung ist aufgebaut (Handshake fertig). */
    void verbunden(TCPSocket socket) {
        if (offen) angenommen.offer(socket);
        else socket.beenden();
    }

    @Override
    public void hinzufuegen(String quelle, int quellPort, Segment segment) {
        // Segmente an den Port verarbeitet TCP selbst.
    }

    @Override
    public void schliessen() {
        if (!offen) return;
        offen = false;
        if (os.holeTcp().holeSocket(lokalerPort) == this) os.holeTcp().gibPortFrei(lokalerPort);
        angenommen.offer(endeMarke);
    }
}
