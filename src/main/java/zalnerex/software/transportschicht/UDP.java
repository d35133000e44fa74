/*
 * Delivers incoming UDP datagrams to the socket registered at their destination port in the
 * inherited port table. It also wraps outgoing text into a UdpSegment and hands it to the IP layer
 * with the standard TTL.
 */
package zalnerex.software.transportschicht;

import zalnerex.software.system.InternetKnotenBetriebssystem;
import zalnerex.software.vermittlungsschicht.IP;
import zalnerex.software.vermittlungsschicht.IpPaket;

/** UDP eines Knotens: Datagramme ohne Verbindung, zugestellt an den Socket am Zielport. */
public class UDP extends TransportProtokoll {

    public UDP(InternetKnotenBetriebssystem os) {
        super(os);
    }

    @Override
    public int holeProtokollNummer() {
        return IpPaket.UDP;
    }

    @Override
    public void empfangen(IpPaket paket) {
        Segment segment = paket.getSegment();
        SocketSchnittstelle socket = holeSocket(segment.getZielPort());
        // A free port gives null, and the datagram is dropped without any reply.
        if (socket != null) socket.hinzufuegen(paket.getSender(), segment.getQuellPort(), segment);
    }

    /** Sendet ein Datagramm; ohne Quelle waehlt die Route die Absenderadresse. */
    public void senden(String ziel, String quelle, int quellPort, int zielPort, String daten) {
        UdpSegment segment = new UdpSegment();
        segment.setQuellPort(quellPort);
        segment.setZielPort(zielPort);
        segment.setDaten(daten);
        // The length is the 8-byte header plus the text length, so "hallo" gives 13 and null data
        // gives 8.
        segment.setLaenge(8 + (daten == null ? 0 : daten.length()));
        os.holeIP().senden(ziel, quelle, IpPaket.UDP, IP.STANDARD_TTL, segment);
    }
}
