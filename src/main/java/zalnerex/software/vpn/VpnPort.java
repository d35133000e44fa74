package zalnerex.software.vpn;

import zalnerex.software.system.InternetKnotenBetriebssystem;
import zalnerex.software.transportschicht.Segment;
import zalnerex.software.transportschicht.SocketSchnittstelle;
import zalnerex.software.transportschicht.TransportProtokoll;
import zalnerex.software.transportschicht.UdpSegment;
import zalnerex.software.vermittlungsschicht.IP;
import zalnerex.software.vermittlungsschicht.IpPaket;

import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ein UDP-Port für den VPN-Betrieb.
 *
 * Eingehende Datagramme werden in eine Warteschlange gereiht und von einem eigenen Strang
 * nacheinander an den Empfänger weitergereicht.
 */
final class VpnPort implements SocketSchnittstelle {

    private static final Logger LOG = LoggerFactory.getLogger(VpnPort.class);
    /**
     * One generator is shared by all ports for picking random port numbers.
     */
    private static final Random ZUFALL = new Random();

    /** Das Betriebssystem, an dem der Port hängt. */
    private final InternetKnotenBetriebssystem bs;
    /** Der Port, unter dem die Segmente ausgehen. */
    final int port;
    private final Empfaenger empfaenger;

    /** Eingänge als {Quelle, Quellport, Daten}. */
    private final LinkedBlockingQueue<Object[]> eingang = new LinkedBlockingQueue<Object[]>();
    private volatile boolean offen = true;
    private final Thread arbeiter;

    /** Wer die Nachrichten dieses Ports bekommt. */
    interface Empfaenger {
        void empfangen(String quelle, int quellPort, String daten);
    }

    private VpnPort(InternetKnotenBetriebssystem bs, int port, Empfaenger empfaenger) {
        this.bs = bs;
        this.port = port;
        this.empfaenger = empfaenger;
        this.arbeiter = new Thread(this::arbeiten, "VPN port " + port);
        // A daemon thread does not keep the JVM alive. It is started only after a successful
        // reservation, so a failed open leaves no thread behind.
        this.arbeiter.setDaemon(true);
    }

    /**
     * Reserviert einen bestimmten UDP-Port. Wird von {@link #oeffnenFrei} gebraucht.
     *
     * @return den Port oder {@code null}, wenn er sich nicht reservieren ließ.
     */
    static VpnPort oeffnen(InternetKnotenBetriebssystem bs, int port, Empfaenger empfaenger) {
        VpnPort vpnPort = new VpnPort(bs, port, empfaenger);
        if (!bs.holeUdp().reservierePort(port, vpnPort)) {
            return null;
        }
        vpnPort.arbeiter.start();
        return vpnPort;
    }

    /**
     * Nimmt einen zufälligen freien UDP-Port aus dem Bereich der ephemeren Ports.
     */
    static VpnPort oeffnenFrei(InternetKnotenBetriebssystem bs, Empfaenger empfaenger) {
        for (int versuch = 0; versuch < 200; versuch++) {
            // Range 49152 to 65151, because nextInt(16000) yields 0 to 15999. After 200 misses the
            // caller gets null.
            int port = TransportProtokoll.ERSTER_FREIER_PORT + ZUFALL.nextInt(16000);
            // The isUsed check only skips known ports cheaply; reservation can still fail, which
            // is why a null from oeffnen just moves on to the next try.
            if (bs.holeUdp().isUsed(port)) {
                continue;
            }
            VpnPort vpnPort = oeffnen(bs, port, empfaenger);
            if (vpnPort != null) {
                return vpnPort;
            }
        }
        return null;
    }

    /** Reiht ein eingehendes Datagramm ein. */
    public void hinzufuegen(String quelle, int quellPort, Segment segment) {
        // After closing, incoming datagrams are discarded.
        if (!offen || segment == null) {
            return;
        }
        eingang.offer(new Object[] { quelle, quellPort, segment.getDaten() });
    }

    /** Reicht die eingereihten Datagramme nacheinander weiter, bis der Port geschlossen wird. */
    private void arbeiten() {
        while (offen) {
            Object[] eintrag;
            try {
                // The timeout lets the loop recheck offen. An interrupt from schliessen just loops
                // back, and the loop then ends because offen is false.
                eintrag = eingang.poll(500, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ex) {
                continue;
            }
            // Entries still queued at closing time are never delivered.
            if (eintrag == null || !offen) {
                continue;
            }
            try {
                empfaenger.empfangen((String) eintrag[0], (Integer) eintrag[1],
                        eintrag[2] == null ? "" : eintrag[2].toString());
            } catch (RuntimeException ex) {
                // Eine fehlerhafte Nachricht darf den Port nicht verstummen lassen
                LOG.debug("VPN: datagram not handled", ex);
            }
        }
    }

    /** Sendet eine Nachricht unter diesem Port an ein Ziel. */
    void senden(String ziel, int zielPort, String nachricht) {
        UdpSegment segment = new UdpSegment();
        segment.setQuellPort(port);
        segment.setZielPort(zielPort);
        segment.setDaten(nachricht);
        bs.holeIP().senden(ziel, null, IpPaket.UDP, IP.STANDARD_TTL, segment);
    }

    /** Ob der Port noch offen ist. */
    boolean istOffen() {
        return offen;
    }

    @Override
    public void schliessen() {
        // Calling this twice does nothing the second time.
        if (!offen) {
            return;
        }
        offen = false;
        eingang.clear();
        try {
            // The port is released only if it is still registered to this socket, so a number
            // already taken by another socket stays reserved.
            if (bs.holeUdp().holeSocket(port) == this) {
                bs.holeUdp().gibPortFrei(port);
            }
        } catch (Exception ex) {
            // Freigabe scheitert still, der Port gilt trotzdem als geschlossen
        }
        arbeiter.interrupt();
    }

    public void beenden() {
        schliessen();
    }
}
