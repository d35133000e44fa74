/*
 * Carries the TCP header fields on top of the ports and data kept by Segment: sequence and
 * acknowledgement numbers, six control bits, window, data offset and urgent pointer. Fields are
 * plain state that is set and read through accessors without checks, and flags and toString only
 * read them to build a line of text.
 */
package zalnerex.software.transportschicht;

/** Ein TCP-Segment mit Folge- und Quittungsnummer und den Steuerbits. */
public class TcpSegment extends Segment {

    /**
     * Kept as long so the full unsigned 32-bit range of TCP sequence and acknowledgement numbers
     * fits.
     */
    private long seqNummer;
    private long ackNummer;
    private boolean urg, ack, push, rst, syn, fin;
    /**
     * The window defaults to 65535, the largest value of the 16-bit field, and the data offset
     * defaults to 5, which means a 20-byte header counted in 32-bit words.
     */
    private int window = 65535;
    private int dataOffset = 5;
    private int urgentPointer;

    public long getSeqNummer() {
        return seqNummer;
    }

    public void setSeqNummer(long seqNummer) {
        this.seqNummer = seqNummer;
    }

    public long getAckNummer() {
        return ackNummer;
    }

    public void setAckNummer(long ackNummer) {
        this.ackNummer = ackNummer;
    }

    public boolean isUrg() {
        return urg;
    }

    public void setUrg(boolean urg) {
        this.urg = urg;
    }

    public boolean isAck() {
        return ack;
    }

    public void setAck(boolean ack) {
        this.ack = ack;
    }

    /** PSH: das letzte Segment einer Nachricht (eine Nachricht = ein senden()). */
    public boolean isPush() {
        return push;
    }

    public void setPush(boolean push) {
        this.push = push;
    }

    public boolean isRst() {
        return rst;
    }

    public void setRst(boolean rst) {
        this.rst = rst;
    }

    public boolean isSyn() {
        return syn;
    }

    public void setSyn(boolean syn) {
        this.syn = syn;
    }

    public boolean isFin() {
        return fin;
    }

    public void setFin(boolean fin) {
        this.fin = fin;
    }

    public int getWindow() {
        return window;
    }

    public void setWindow(int window) {
        this.window = window;
    }

    public int getDataOffset() {
        return dataOffset;
    }

    public void setDataOffset(int dataOffset) {
        this.dataOffset = dataOffset;
    }

    public int getUrgentPointer() {
        return urgentPointer;
    }

    public void setUrgentPointer(int urgentPointer) {
        this.urgentPointer = urgentPointer;
    }

    /** Die gesetzten Steuerbits, etwa "SYN, ACK". */
    public String flags() {
        // Each set bit appends a leading comma, so substring(2) removes only the first one. With
        // SYN and ACK set, the builder holds ", SYN, ACK" and the result is "SYN, ACK". With no
        // bit set, the result is empty.
        StringBuilder s = new StringBuilder();
        if (syn) s.append(", SYN");
        if (fin) s.append(", FIN");
        if (rst) s.append(", RST");
        if (push) s.append(", PSH");
        if (urg) s.append(", URG");
        if (ack) s.append(", ACK");
        return s.length() == 0 ? "" : s.substring(2);
    }

    @Override
    public String toString() {
        return getQuellPort() + " > " + getZielPort() + " [" + flags() + "] seq=" + seqNummer + " ack=" + ackNummer;
    }
}
