/*
 * Holds one NAT mapping: protocol, inside address and port, the port used outside, the remote
 * address and port, and whether a port forwarding created it. These are fixed at construction;
 * only zuletzt changes, stamped by NATTabelle on each use and read by its aging. schluessel builds
 * the map key from the inside end and the remote end, leaving out the outside port, so NATTabelle
 * can find the entry for an outgoing packet before any outside port is chosen.
 */
package zalnerex.software.nat;

import zalnerex.software.vermittlungsschicht.IpPaket;

/** Eine Zeile der NAT-Tabelle: innere Adresse und Port, Port aussen, Gegenstelle. */
public class NATEintrag {

    private final int protokoll;
    private final String innenIp;
    private final int innenPort;
    private final int aussenPort;
    private final String zielIp;
    private final int zielPort;
    private final boolean weiterleitung;
    /**
     * Last-use time in milliseconds; package-private so NATTabelle can stamp it, and volatile so
     * getZuletzt sees updates made under the table's lock from other threads.
     */
    volatile long zuletzt;

    public NATEintrag(int protokoll, String innenIp, int innenPort, int aussenPort, String zielIp, int zielPort,
            boolean weiterleitung) {
        this.protokoll = protokoll;
        this.innenIp = innenIp;
        this.innenPort = innenPort;
        this.aussenPort = aussenPort;
        this.zielIp = zielIp;
        this.zielPort = zielPort;
        this.weiterleitung = weiterleitung;
    }

    public int getProtokoll() {
        return protokoll;
    }

    /** TCP, UDP, ICMP oder die Nummer. */
    public String getProtokollName() {
        // Protocols other than TCP, UDP and ICMP show as their number, for example 47.
        return protokoll == IpPaket.TCP ? "TCP" : protokoll == IpPaket.UDP ? "UDP" : protokoll == IpPaket.ICMP ? "ICMP" : String.valueOf(protokoll);
    }

    public String getInnenIp() {
        return innenIp;
    }

    public int getInnenPort() {
        return innenPort;
    }

    public int getAussenPort() {
        return aussenPort;
    }

    public String getZielIp() {
        return zielIp;
    }

    public int getZielPort() {
        return zielPort;
    }

    /** Ob der Eintrag durch eine Portweiterleitung (von aussen) entstanden ist. */
    public boolean isWeiterleitung() {
        return weiterleitung;
    }

    public long getZuletzt() {
        return zuletzt;
    }

    /** Schluessel der Innenseite: Protokoll, innen, Gegenstelle. */
    String schluessel() {
        return schluessel(protokoll, innenIp, innenPort, zielIp, zielPort);
    }

    static String schluessel(int protokoll, String innenIp, int innenPort, String zielIp, int zielPort) {
        return protokoll + "|" + innenIp + ":" + innenPort + "|" + zielIp + ":" + zielPort;
    }

    @Override
    public String toString() {
        return getProtokollName() + " " + innenIp + ":" + innenPort + " <-> :" + aussenPort + " <-> " + zielIp + ":" + zielPort;
    }
}
