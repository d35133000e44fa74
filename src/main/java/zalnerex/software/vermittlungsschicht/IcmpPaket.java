/*
 * Carries an ICMP message inside an IP packet: type and code pick the message kind, and identifier
 * and sequence number tie echo replies and error messages back to the echo request that caused
 * them. The two predicates look only at the type.
 */
package zalnerex.software.vermittlungsschicht;

/**
 * Ein ICMP-Paket: Echo-Anfrage (Typ 8) und -Antwort (0) mit Folgenummer, Zeit ueberschritten (11)
 * und Ziel unerreichbar (3). Fehlermeldungen tragen Kennung und Folgenummer der ausloesenden
 * Echo-Anfrage.
 */
public class IcmpPaket extends IpPaket {

    public static final int ECHO_REPLY = 0;
    public static final int UNERREICHBAR = 3;
    public static final int ECHO_REQUEST = 8;
    public static final int ZEIT_UEBERSCHRITTEN = 11;

    private int icmpType;
    private int icmpCode;
    private int kennung;
    private int seqNr;

    public IcmpPaket() {
        // The IP protocol number is fixed to ICMP, and the packet id starts at -1 until setId
        // changes it.
        super(ICMP, -1);
    }

    public IcmpPaket(int icmpType, int icmpCode) {
        // Chaining to this() keeps the protocol set to ICMP before type and code are stored.
        this();
        this.icmpType = icmpType;
        this.icmpCode = icmpCode;
    }

    public int getIcmpType() {
        return icmpType;
    }

    public void setIcmpType(int icmpType) {
        this.icmpType = icmpType;
    }

    public int getIcmpCode() {
        return icmpCode;
    }

    public void setIcmpCode(int icmpCode) {
        this.icmpCode = icmpCode;
    }

    /** Kennung des Ping-Aufrufs (ordnet Antworten zu). */
    public int getKennung() {
        return kennung;
    }

    public void setKennung(int kennung) {
        this.kennung = kennung;
    }

    public int getSeqNr() {
        return seqNr;
    }

    public void setSeqNr(int seqNr) {
        this.seqNr = seqNr;
    }

    public boolean isEchoRequest() {
        return icmpType == ECHO_REQUEST;
    }

    public boolean isEchoResponse() {
        return icmpType == ECHO_REPLY;
    }

    @Override
    public String toString() {
        // The identifier is not printed; only type, code and sequence number follow the IP part.
        return super.toString() + " ICMP type=" + icmpType + " code=" + icmpCode + " seq=" + seqNr;
    }
}
