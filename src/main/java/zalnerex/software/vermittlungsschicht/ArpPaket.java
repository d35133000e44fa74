/*
 * Immutable ARP message whose five fields are all fixed by the constructor. ARP sends requests as
 * Ethernet broadcasts and sends replies back to the requester's MAC and IP, taken from the
 * request's source fields.
 */
package zalnerex.software.vermittlungsschicht;

/** Eine ARP-Nachricht: Anfrage (1, "wer hat zielIp?") oder Antwort (2, "quellIp ist bei quellMac"). */
public class ArpPaket {

    public static final int ANFRAGE = 1;
    public static final int ANTWORT = 2;

    private final int operation;
    private final String quellMac;
    private final String quellIp;
    private final String zielMac;
    private final String zielIp;

    public ArpPaket(int operation, String quellMac, String quellIp, String zielMac, String zielIp) {
        this.operation = operation;
        this.quellMac = quellMac;
        this.quellIp = quellIp;
        this.zielMac = zielMac;
        this.zielIp = zielIp;
    }

    public int getOperation() {
        return operation;
    }

    /**
     * Only operation 1 counts as a request; any other value, such as 2, is treated as a reply,
     * including in toString.
     */
    public boolean isAnfrage() {
        return operation == ANFRAGE;
    }

    public String getQuellMac() {
        return quellMac;
    }

    public String getQuellIp() {
        return quellIp;
    }

    public String getZielMac() {
        return zielMac;
    }

    public String getZielIp() {
        return zielIp;
    }

    @Override
    public String toString() {
        return "ARP " + (isAnfrage() ? "request " : "reply ") + quellIp + " (" + quellMac + ") > " + zielIp
                + " (" + zielMac + ")";
    }
}
