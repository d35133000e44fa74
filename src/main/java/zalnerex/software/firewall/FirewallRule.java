/*
 * Describes one filter rule as source and destination networks, protocol, destination port and
 * action, and tests a packet against it in trifft. Empty addresses and -1 for protocol or port act
 * as wildcards. toString writes the seven fields separated by semicolons, and aus reads that form
 * back, filling missing or unreadable fields with wildcards and the drop action.
 */
package zalnerex.software.firewall;

/**
 * Eine Firewall-Regel. Leere Quelle oder leeres Ziel passt auf jede Adresse; protocol -1 = jedes,
 * 6 = TCP, 17 = UDP; port (Zielport) -1 = jeder; action 0 = verwerfen, 1 = akzeptieren.
 */
public class FirewallRule {

    public static final int VERWERFEN = 0, AKZEPTIEREN = 1;
    public static final int JEDES = -1, TCP = 6, UDP = 17;

    public String srcIP = "";
    public String srcMask = "";
    public String destIP = "";
    public String destMask = "";
    /**
     * A rule made with the no-argument constructor matches every packet and drops it.
     */
    public int protocol = JEDES;
    public int port = JEDES;
    public int action = VERWERFEN;

    public FirewallRule() {
    }

    /**
     * Addresses are trimmed and null becomes empty, which means any address; the numbers are taken
     * as given, without checks.
     */
    public FirewallRule(String srcIP, String srcMask, String destIP, String destMask, int protocol, int port, int action) {
        this.srcIP = srcIP == null ? "" : srcIP.trim();
        this.srcMask = srcMask == null ? "" : srcMask.trim();
        this.destIP = destIP == null ? "" : destIP.trim();
        this.destMask = destMask == null ? "" : destMask.trim();
        this.protocol = protocol;
        this.port = port;
        this.action = action;
    }

    /** Liest die Textform von {@link #toString()} ("quelle;maske;ziel;maske;protokoll;port;aktion"). */
    public static FirewallRule aus(String zeile) {
        String[] t = (zeile + ";;;;;;").split(";", -1);
        return new FirewallRule(t[0], t[1], t[2], t[3], zahl(t[4], JEDES), zahl(t[5], JEDES), zahl(t[6], VERWERFEN));
    }

    private static int zahl(String text, int sonst) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException leer) {
            return sonst;
        }
    }

    /** Ob die Regel auf ein Paket passt; zielPort -1 fuer Pakete ohne Port (ICMP). */
    public boolean trifft(String quelle, String ziel, int protokoll, int zielPort) {
        return (srcIP == null || srcIP.isEmpty() || Netzadresse.gleichesNetz(quelle, srcIP, srcMask))
                && (destIP == null || destIP.isEmpty() || Netzadresse.gleichesNetz(ziel, destIP, destMask))
                && (protocol == JEDES || protocol == protokoll)
                && (port == JEDES || port == zielPort);
    }

    @Override
    public String toString() {
        // This is the exact form aus parses, and the numbers are written in decimal.
        return srcIP + ";" + srcMask + ";" + destIP + ";" + destMask + ";" + protocol + ";" + port + ";" + action;
    }
}
