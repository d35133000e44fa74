package zalnerex.software.vermittlungsschicht;

import zalnerex.hardware.NetzwerkInterface;
import zalnerex.software.transportschicht.Segment;

/** Ein IP-Paket: Absender, Empfaenger, TTL, Protokoll (1 ICMP, 6 TCP, 17 UDP) und Segment. */
public class IpPaket implements Cloneable {

    public static final int ICMP = 1;
    public static final int TCP = 6;
    public static final int UDP = 17;

    private final int protocol;
    private long id;
    private String sender;
    private String empfaenger;
    private int ttl = IP.STANDARD_TTL;
    private Segment segment;
    /** Die Netzwerkkarte, an der das Paket ankam (nur auf dem empfangenden Knoten). */
    private transient NetzwerkInterface rcvNic;

    public IpPaket(int protocol, long id) {
        this.protocol = protocol;
        this.id = id;
    }

    public int getProtocol() {
        return protocol;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getEmpfaenger() {
        return empfaenger;
    }

    public void setEmpfaenger(String empfaenger) {
        this.empfaenger = empfaenger;
    }

    public int getTtl() {
        return ttl;
    }

    public void setTtl(int ttl) {
        this.ttl = ttl;
    }

    public Segment getSegment() {
        return segment;
    }

    public void setSegment(Segment segment) {
        this.segment = segment;
    }

    public NetzwerkInterface getRcvNic() {
        return rcvNic;
    }

    public void setRcvNic(NetzwerkInterface rcvNic) {
        this.rcvNic = rcvNic;
    }

    /**
     * Kopie samt Segment: wer ein Paket umschreibt (TTL, NAT), aendert so nicht das Objekt, das
     * der Lauscher beim Absender aufgezeichnet hat.
     */
    public IpPaket kopie() {
        try {
            IpPaket k = (IpPaket) clone();
            k.segment = segment == null ? null : segment.kopie();
            return k;
        } catch (CloneNotSupportedException unmoeglich) {
            throw new IllegalStateException(unmoeglich);
        }
    }

    @Override
    public String toString() {
        return "IP " + sender + " > " + empfaenger + " ttl=" + ttl + " proto=" + protocol;
    }
}
