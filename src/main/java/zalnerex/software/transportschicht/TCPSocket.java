package zalnerex.software.transportschicht;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import zalnerex.hardware.Verbindung;
import zalnerex.software.system.InternetKnotenBetriebssystem;
import zalnerex.software.system.Zeitgeber;
import zalnerex.software.vermittlungsschicht.IP;
import zalnerex.software.vermittlungsschicht.IpPaket;

/**
 * Eine TCP-Verbindung mit blockierenden Aufrufen. Aufbau mit SYN, SYN-ACK, ACK; Abbau mit FIN.
 * Nachrichtengrenzen bleiben erhalten: ein {@link #senden(String)} wird in Segmente von hoechstens
 * 1460 Zeichen zerlegt, das letzte traegt PSH, und kommt als ein {@link #empfangen()} an.
 */
public class TCPSocket extends Socket {

    /** Zustaende (Namen wie bei netstat). */
    public enum Zustand {
        CLOSED, SYN_SENT, SYN_RECEIVED, ESTABLISHED, FIN_WAIT
    }

    /** Markiert das Ende der Verbindung in der Warteschlange (Vergleich per Identitaet). */
    @SuppressWarnings("StringOperationCanBeSimplified")
    private static final String ENDE = new String("ENDE");

    private final String zielName;
    private final ServerSocket server;
    private String lokaleIp;
    private volatile Zustand zustand = Zustand.CLOSED;
    private long seq;
    private long ack;
    private final StringBuilder teil = new StringBuilder();
    private final LinkedBlockingQueue<String> nachrichten = new LinkedBlockingQueue<>();
    private final CountDownLatch aufbau = new CountDownLatch(1);
    private volatile boolean lokalGeschlossen;
    private volatile boolean fernGeschlossen;
    private volatile boolean abgelehnt;

    /** Ein Client-Socket zu hostOderIp:port; die Verbindung baut {@link #verbinden()} auf. */
    public TCPSocket(InternetKnotenBetriebssystem os, String hostOderIp, int port) {
        super(os);
        zielName = hostOderIp == null ? "" : hostOderIp.trim();
        zielIp = zielName;
        zielPort = port;
        server = null;
    }

    /** Die Serverseite einer Verbindung nach einem SYN an den ServerSocket. */
    TCPSocket(ServerSocket server, String lokaleIp, String fernIp, int fernPort, long fernSeq) {
        super(server.holeSystemSoftware());
        this.server = server;
        this.zielName = fernIp;
        this.lokaleIp = lokaleIp;
        zielIp = fernIp;
        zielPort = fernPort;
        lokalerPort = server.holeLokalenPort();
        ack = fernSeq + 1;
    }

    /** Wie lange verbinden() auf das SYN-ACK wartet (Millisekunden). */
    public static long verbindungsZeit() {
        return Math.max(5000, 20 * Verbindung.holeRTT());
    }

    /**
     * Baut die Verbindung auf (Name aufloesen, SYN senden, auf SYN-ACK warten).
     *
     * @throws IOException bei unbekanntem Namen, RST (Port geschlossen) oder ohne Antwort
     */
    public void verbinden() throws IOException {
        if (zustand != Zustand.CLOSED || lokalGeschlossen) throw new IOException("socket already used");
        String ip = os.aufloesen(zielName);
        if (ip == null) throw new UnknownHostException(zielName);
        if (!os.isStarted()) throw new ConnectException("system not started");
        synchronized (os.sperre()) {
            zielIp = ip;
            lokalerPort = os.holeTcp().reserviereFreienPort(this);
            if (lokalerPort < 0) throw new IOException("no free port");
            os.holeTcp().anmelden(this);
            seq = ThreadLocalRandom.current().nextLong(1, 1L << 31);
            zustand = Zustand.SYN_SENT;
            TcpSegment syn = segment();
            syn.setAck(false);
            syn.setAckNummer(0);
            syn.setSyn(true);
            ausgeben(syn);
            seq++;
        }
        try {
            aufbau.await(verbindungsZeit(), TimeUnit.MILLISECONDS);
        } catch (InterruptedException abbruch) {
            beenden();
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("connect interrupted");
        }
        if (zustand != Zustand.ESTABLISHED) {
            boolean rst = abgelehnt;
            beenden();
            throw new ConnectException((rst ? "connection refused: " : "no answer: ") + zielIp + ":" + zielPort);
        }
    }

    /** Sendet eine Nachricht (in Segmenten zu hoechstens 1460 Zeichen, das letzte mit PSH). */
    public void senden(String text) {
        synchronized (os.sperre()) {
            if (zustand != Zustand.ESTABLISHED || lokalGeschlossen) throw new IllegalStateException("not connected");
            String t = text == null ? "" : text;
            int i = 0;
            do {
                String stueck = t.substring(i, Math.min(t.length(), i + TCP.MSS));
                i += TCP.MSS;
                TcpSegment s = segment();
                s.setDaten(stueck);
                s.setPush(i >= t.length());
                ausgeben(s);
                seq += stueck.length();
            } while (i < t.length());
        }
    }

    /** Die naechste ganze Nachricht; wartet, bis sie da ist. null, wenn die Verbindung endet. */
    public String empfangen() {
        return empfangen(Long.MAX_VALUE);
    }

    /** Die naechste ganze Nachricht; null nach ms Millisekunden ohne Nachricht oder am Ende. */
    public String empfangen(long ms) {
        if (lokalGeschlossen) return null;
        try {
            String nachricht = nachrichten.poll(ms, TimeUnit.MILLISECONDS);
            if (nachricht == ENDE) {
                nachrichten.offer(ENDE);
                return null;
            }
            return nachricht;
        } catch (InterruptedException abbruch) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    /** Verbunden und noch etwas zu lesen oder zu erwarten. */
    public boolean istVerbunden() {
        return zustand == Zustand.ESTABLISHED && !lokalGeschlossen && !(fernGeschlossen && nachrichten.peek() == ENDE);
    }

    public Zustand holeZustand() {
        return zustand;
    }

    /** Die eigene Adresse der Verbindung (Serverseite: die angesprochene; sonst die der Route). */
    public String holeLokaleIPAdresse() {
        return lokaleIp != null ? lokaleIp : zielIp == null ? null : os.holeIP().absenderFuer(zielIp);
    }

    /** Baut die Verbindung mit FIN ab; wartende empfangen() geben null zurueck. */
    @Override
    public void schliessen() {
        synchronized (os.sperre()) {
            if (lokalGeschlossen) return;
            lokalGeschlossen = true;
            if (zustand == Zustand.ESTABLISHED || zustand == Zustand.SYN_RECEIVED) {
                TcpSegment fin = segment();
                fin.setFin(true);
                ausgeben(fin);
                seq++;
                if (fernGeschlossen) {
                    abmelden();
                } else {
                    zustand = Zustand.FIN_WAIT;
                    Zeitgeber.planen(() -> {
                        synchronized (os.sperre()) {
                            if (zustand == Zustand.FIN_WAIT) abmelden();
                        }
                    }, Math.max(2000, 10 * Verbindung.holeRTT()));
                }
            } else {
                abmelden();
            }
            nachrichten.offer(ENDE);
            aufbau.countDown();
        }
    }

    /** Bricht die Verbindung ohne FIN ab (Ende der Simulation). */
    @Override
    public void beenden() {
        synchronized (os.sperre()) {
            lokalGeschlossen = true;
            abmelden();
            nachrichten.offer(ENDE);
            aufbau.countDown();
        }
    }

    @Override
    public void hinzufuegen(String quelle, int quellPort, Segment segment) {
        // Segmente dieser Verbindung kommen ueber verarbeiten() an.
    }

    // ------------------------------------------------------------------ im Stapel (unter der Sperre)

    void synAckSenden() {
        zustand = Zustand.SYN_RECEIVED;
        seq = ThreadLocalRandom.current().nextLong(1, 1L << 31);
        TcpSegment synAck = segment();
        synAck.setSyn(true);
        ausgeben(synAck);
        seq++;
    }

    /** Ein Segment dieser Verbindung ist angekommen. */
    void verarbeiten(TcpSegment s) {
        if (s.isRst()) {
            abgelehnt = zustand == Zustand.SYN_SENT;
            fernGeschlossen = true;
            abmelden();
            nachrichten.offer(ENDE);
            aufbau.countDown();
            return;
        }
        if (zustand == Zustand.SYN_SENT) {
            if (s.isSyn() && s.isAck()) {
                ack = s.getSeqNummer() + 1;
                zustand = Zustand.ESTABLISHED;
                ausgeben(segment());
                aufbau.countDown();
            }
            return;
        }
        if (zustand == Zustand.SYN_RECEIVED) {
            if (s.isSyn() || !s.isAck()) return;
            zustand = Zustand.ESTABLISHED;
            server.verbunden(this);
        }
        if (zustand == Zustand.CLOSED) return;
        String daten = s.getDaten();
        int laenge = daten == null ? 0 : daten.length();
        if (laenge > 0 || s.isPush()) {
            if (!lokalGeschlossen) {
                teil.append(daten == null ? "" : daten);
                if (s.isPush()) {
                    nachrichten.offer(teil.toString());
                    teil.setLength(0);
                }
            }
            ack = s.getSeqNummer() + laenge;
        }
        if (s.isFin()) {
            ack = s.getSeqNummer() + laenge + 1;
            fernGeschlossen = true;
            nachrichten.offer(ENDE);
        }
        if (laenge > 0 || s.isPush() || s.isFin()) ausgeben(segment());
        if (s.isFin() && zustand == Zustand.FIN_WAIT) abmelden();
    }

    private TcpSegment segment() {
        TcpSegment s = new TcpSegment();
        s.setQuellPort(lokalerPort);
        s.setZielPort(zielPort);
        s.setSeqNummer(seq);
        s.setAckNummer(ack);
        s.setAck(true);
        return s;
    }

    private void ausgeben(TcpSegment s) {
        String quelle = lokaleIp != null && os.holeIP().istEigeneAdresse(lokaleIp) ? lokaleIp : null;
        os.holeIP().senden(zielIp, quelle, IpPaket.TCP, IP.STANDARD_TTL, s);
    }

    private void abmelden() {
        zustand = Zustand.CLOSED;
        os.holeTcp().abmelden(this);
        if (server == null && lokalerPort > 0 && os.holeTcp().holeSocket(lokalerPort) == this) {
            os.holeTcp().gibPortFrei(lokalerPort);
        }
    }

    @Override
    public String toString() {
        return "TCP " + holeLokaleIPAdresse() + ":" + lokalerPort + " > " + zielIp + ":" + zielPort + " " + zustand;
    }
}
