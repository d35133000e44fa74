/*
 * An immutable Ethernet frame whose payload is either an IP packet or an ARP message, with the
 * type stored as text.
 */
package zalnerex.software.netzzugangsschicht;

/** Ein Ethernet-Frame; er traegt ein IP-Paket oder eine ARP-Nachricht. */
public class EthernetFrame {

    /**
     * Values for typ; BROADCAST is the destination MAC that every receiver accepts.
     */
    public static final String IP = "IP";
    public static final String ARP = "ARP";
    public static final String BROADCAST = "FF:FF:FF:FF:FF:FF";

    private final String quellMacAdresse;
    private final String zielMacAdresse;
    private final String typ;
    /**
     * The payload is untyped; receivers tell IP from ARP with instanceof, not by typ.
     */
    private final Object daten;

    public EthernetFrame(Object daten, String quellMacAdresse, String zielMacAdresse, String typ) {
        this.daten = daten;
        this.quellMacAdresse = quellMacAdresse;
        this.zielMacAdresse = zielMacAdresse;
        this.typ = typ;
    }

    public Object getDaten() {
        return daten;
    }

    public String getQuellMacAdresse() {
        return quellMacAdresse;
    }

    public String getZielMacAdresse() {
        return zielMacAdresse;
    }

    public String getTyp() {
        return typ;
    }
}
