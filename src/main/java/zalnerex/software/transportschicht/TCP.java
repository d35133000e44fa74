package zalnerex.software.transportschicht;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import zalnerex.software.system.InternetKnotenBetriebssystem;
import zalnerex.software.vermittlungsschicht.IP;
import zalnerex.software.vermittlungsschicht.IpPaket;

/**
 * TCP eines Knotens. Segmente gehen an die Verbindung (lokaler Port, Gegenstelle); ein SYN an einen
 * {@link ServerSocket} oeffnet eine neue Verbindung; ein SYN an einen geschlossenen Port wird mit
 * RST beantwortet. Segmente an Ports, die ein anderer Socket reserviert hat, bekommt dessen
 * {@link SocketSchnittstelle#hinzufuegen}.
 */
public class TCP extends TransportProtokoll {

    /** Groesste Nutzlast eines Segments (Zeichen). */
    public static final int MSS = 1460;

    private final Map<String, TCPSocket> verbindungen = new LinkedHashMap<>();

    public TCP(InternetKnotenBetriebssystem os) {
        super(os);
    }

    @Override
    public int holeProtokollNummer() {
        return IpPaket.TCP;
    }

    static String schluessel(int lokalerPort, String fernIp, int fernPort) {
        return lokalerPort + "|" + fernIp + "|" + fernPort;
    }

    void anmelden(TCPSocket socket) {
        synchronized (verbindungen) {
            verbindungen.put(schluessel(socket.holeLokalenPort(), socket.holeZielIPAdresse(), socket.holeZielPort()), socket);
        }
    }

    void abmelden(TCPSocket socket) {
        synchronized (verbindungen) {
            verbindungen.values().remove(socket);
        }
    }

    /** Alle Verbindungen (Kopie, fuer netstat). */
    public List<TCPSocket> holeVerbindungen() {
        synchronized (verbindungen) {
            return new ArrayList<>(verbindungen.values());
        }
    }

    @Override
    public void empfangen(IpPaket paket) {
        if (!(paket.getSegment() instanceof TcpSegment)) return;
        TcpSegment segment = (TcpSegment) paket.getSegment();
        TCPSocket verbindung;
        synchronized (verbindungen) {
            verbindung = verbindungen.get(schluessel(segment.getZielPort(), paket.getSender(), segment.getQuellPort()));
        }
        if (verbindung != null) {
            verbindung.verarbeiten(segment);
            return;
        }
        SocketSchnittstelle socket = holeSocket(segment.getZielPort());
        if (socket instanceof ServerSocket && segment.isSyn() && !segment.isAck()) {
            ((ServerSocket) socket).synEmpfangen(paket.getEmpfaenger(), paket.getSender(), segment);
        } else if (socket != null && !(socket instanceof Socket)) {
            socket.hinzufuegen(paket.getSender(), segment.getQuellPort(), segment);
        } else if (!segment.isRst() && (segment.isSyn() || segment.getDaten() != null && !segment.getDaten().isEmpty())) {
            ruecksetzen(paket, segment);
        }
    }

    /** Antwortet mit RST (Verbindung abgelehnt bzw. unbekannt). */
    private void ruecksetzen(IpPaket paket, TcpSegment segment) {
        TcpSegment rst = new TcpSegment();
        rst.setQuellPort(segment.getZielPort());
        rst.setZielPort(segment.getQuellPort());
        rst.setRst(true);
        rst.setAck(true);
        rst.setSeqNummer(segment.isAck() ? segment.getAckNummer() : 0);
        int laenge = segment.getDaten() == null ? 0 : segment.getDaten().length();
        rst.setAckNummer(segment.getSeqNummer() + laenge + (segment.isSyn() ? 1 : 0));
        String quelle = os.holeIP().istEigeneAdresse(paket.getEmpfaenger()) ? paket.getEmpfaenger() : null;
        os.holeIP().senden(paket.getSender(), quelle, IpPaket.TCP, IP.STANDARD_TTL, rst);
    }

    /** Beim Ende der Simulation: alle Verbindungen abbrechen, alle Ports frei. */
    @Override
    public void beenden() {
        for (TCPSocket s : holeVerbindungen()) s.beenden();
        synchronized (verbindungen) {
            verbindungen.clear();
        }
        super.beenden();
    }
}
