/*
 * Gets an address for the node's first network card by DHCP on a background thread. holen opens
 * UDP port 68, broadcasts a DISCOVER with a random transaction id, waits for a matching OFFER,
 * broadcasts a REQUEST for the offered address and, on an ACK, writes mask, gateway, DNS server
 * and address into the card and the system. Each starten restarts the Strang, so an earlier run
 * sees istAktuell turn false and leaves its loop. Rounds repeat with a growing pause while the
 * system runs and no ACK has been taken over.
 */
package zalnerex.software.dhcp;

import java.util.concurrent.ThreadLocalRandom;

import zalnerex.hardware.NetzwerkInterface;
import zalnerex.hardware.Verbindung;
import zalnerex.hardware.knoten.InternetKnoten;
import zalnerex.software.Strang;
import zalnerex.software.firewall.Netzadresse;
import zalnerex.software.system.InternetKnotenBetriebssystem;
import zalnerex.software.transportschicht.UDPSocket;

/**
 * DHCP-Client eines Rechners mit "DHCP zur Konfiguration": holt beim Start der Simulation Adresse,
 * Netzmaske, Gateway und DNS-Server fuer die erste Netzwerkkarte (DISCOVER, OFFER, REQUEST, ACK)
 * und versucht es wieder, solange kein Server antwortet.
 */
public class DHCPClient {

    private final InternetKnotenBetriebssystem os;
    private final Strang strang = new Strang("DHCPClient");
    /**
     * Written by the worker thread and read by others through isFertig, hence volatile.
     */
    private volatile boolean fertig;

    public DHCPClient(InternetKnotenBetriebssystem os) {
        this.os = os;
    }

    /** Wartezeit auf eine Antwort des Servers in Millisekunden. */
    static long wartezeit() {
        // At least one second, otherwise four round trips. Example: an RTT of 400 ms gives 1600
        // ms, one of 100 ms gives 1000 ms.
        return Math.max(1000, 4 * Verbindung.holeRTT());
    }

    public synchronized void starten() {
        // The earlier run is stopped before fertig is reset, so it cannot mark the new run as
        // finished by clearing the flag after it.
        beenden();
        fertig = false;
        strang.starten(this::holen);
    }

    public synchronized void beenden() {
        strang.beenden();
    }

    /** Ob die Einstellungen angekommen sind. */
    public boolean isFertig() {
        return fertig;
    }

    private void holen() {
        // A node without network cards has nothing to configure.
        if (!(os.getKnoten() instanceof InternetKnoten) || ((InternetKnoten) os.getKnoten()).getNetzwerkInterfaces().isEmpty()) {
            return;
        }
        NetzwerkInterface nic = ((InternetKnoten) os.getKnoten()).getNetzwerkInterfaces().get(0);
        UDPSocket socket;
        try {
            socket = new UDPSocket(os, DHCPNachricht.CLIENT_PORT);
        } catch (IllegalStateException belegt) {
            return;
        }
        try {
            long pause = 500;
            while (strang.istAktuell() && os.isStarted() && !fertig) {
                // A new id each round, so warten ignores late answers to an earlier round.
                String xid = String.valueOf(ThreadLocalRandom.current().nextInt(1, Integer.MAX_VALUE));
                senden(nic, new DHCPNachricht(DHCPNachricht.DISCOVER).setze("xid", xid).setze("chaddr", nic.getMac()));
                DHCPNachricht angebot = warten(socket, nic, xid, DHCPNachricht.OFFER);
                // An offer without a valid address counts as no answer and leads to the next
                // round.
                if (angebot != null && Netzadresse.gueltig(angebot.hole("yiaddr"))) {
                    senden(nic, new DHCPNachricht(DHCPNachricht.REQUEST).setze("xid", xid).setze("chaddr", nic.getMac())
                            .setze("requested", angebot.hole("yiaddr")).setze("server", angebot.hole("server")));
                    DHCPNachricht ack = warten(socket, nic, xid, DHCPNachricht.ACK, DHCPNachricht.NAK);
                    if (ack != null && ack.getTyp().equals(DHCPNachricht.ACK)) {
                        uebernehmen(nic, ack);
                        return;
                    }
                }
                Thread.sleep(pause);
                // The pause doubles up to 4 s: 500, 1000, 2000, 4000, 4000 ms.
                pause = Math.min(pause * 2, 4000);
            }
        } catch (InterruptedException beendet) {
            // The interrupt flag is restored so code after the loop still sees the stop request.
            Thread.currentThread().interrupt();
        } finally {
            // The socket is closed on every exit, including the return after a successful ACK.
            socket.schliessen();
        }
    }

    private void senden(NetzwerkInterface nic, DHCPNachricht n) {
        Rundruf.senden(os, nic, "0.0.0.0", DHCPNachricht.CLIENT_PORT, DHCPNachricht.SERVER_PORT, n.toString());
    }

    private DHCPNachricht warten(UDPSocket socket, NetzwerkInterface nic, String xid, String... typen) {
        long ende = System.currentTimeMillis() + wartezeit();
        // The remaining time is recomputed on each pass, so messages for other clients do not
        // stretch the wait past ende.
        for (long rest; (rest = ende - System.currentTimeMillis()) > 0;) {
            DHCPNachricht n = DHCPNachricht.lesen(socket.empfangen(rest));
            if (n == null) {
                // An empty receive stops the wait early only if the system has stopped or the
                // thread was interrupted.
                if (!os.isStarted() || Thread.currentThread().isInterrupted()) return null;
                continue;
            }
            // Only answers with this round's xid and this card's MAC count.
            if (!xid.equals(n.hole("xid")) || !nic.getMac().equalsIgnoreCase(n.hole("chaddr"))) continue;
            for (String typ : typen) {
                if (typ.equals(n.getTyp())) return n;
            }
        }
        return null;
    }

    private void uebernehmen(NetzwerkInterface nic, DHCPNachricht ack) {
        synchronized (os.sperre()) {
            // Die Adresse zuletzt: wer sie schon sieht (Tests, Lernpfad), sieht auch Maske, Gateway und DNS.
            if (Netzadresse.gueltig(ack.hole("mask"))) nic.setSubnetzMaske(ack.hole("mask"));
            nic.setGateway(ack.hole("router"));
            os.setDNSServer(ack.hole("dns"));
            nic.setIp(ack.hole("yiaddr"));
            // The ARP cache is emptied so entries learned under the old settings are not reused.
            os.holeArp().leeren();
        }
        // Set after the lock is released; holen returns right after, so the flag matters to
        // isFertig callers.
        fertig = true;
    }
}
