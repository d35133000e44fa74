/*
 * Sends one UDP datagram as a link-wide broadcast out of a single network card, with any sender
 * address the caller passes. The text goes into a UDP segment, the segment into an IP packet
 * addressed to IP.BROADCAST, and the packet into an Ethernet broadcast frame.
 */
package zalnerex.software.dhcp;

import java.util.concurrent.atomic.AtomicLong;

import zalnerex.hardware.NetzwerkInterface;
import zalnerex.software.netzzugangsschicht.EthernetFrame;
import zalnerex.software.system.InternetKnotenBetriebssystem;
import zalnerex.software.transportschicht.UdpSegment;
import zalnerex.software.vermittlungsschicht.IP;
import zalnerex.software.vermittlungsschicht.IpPaket;

/**
 * Sendet ein UDP-Datagramm als Rundruf (255.255.255.255) ueber genau eine Netzwerkkarte, mit
 * frei gewaehlter Absenderadresse (auch 0.0.0.0) - fuer DHCP und RIP.
 */
public final class Rundruf {

    /**
     * Shared packet-ID counter; each send takes the next value, so the first packet carries 2^40 +
     * 1.
     */
    private static final AtomicLong IDS = new AtomicLong(1L << 40);

    private Rundruf() {
    }

    public static void senden(InternetKnotenBetriebssystem os, NetzwerkInterface nic, String quelle, int quellPort,
            int zielPort, String text) {
        UdpSegment segment = new UdpSegment();
        segment.setQuellPort(quellPort);
        segment.setZielPort(zielPort);
        segment.setDaten(text);
        // The UDP length is the 8-byte header plus the text length in characters, e.g. "hallo"
        // gives 13.
        segment.setLaenge(8 + text.length());
        IpPaket paket = new IpPaket(IpPaket.UDP, IDS.incrementAndGet());
        paket.setSender(quelle);
        paket.setEmpfaenger(IP.BROADCAST);
        // A TTL of 1 limits the packet to the local link.
        paket.setTtl(1);
        paket.setSegment(segment);
        // The frame is handed over while holding the lock object that os.sperre() returns.
        synchronized (os.sperre()) {
            os.sendeFrame(nic, new EthernetFrame(paket, nic.getMac(), EthernetFrame.BROADCAST, EthernetFrame.IP));
        }
    }
}
