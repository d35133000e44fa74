/*
 * Runs a full VPN path: a client on the WAN side logs in to a VPN server inside a LAN behind a
 * router, then reaches another LAN host over UDP and TCP. Server and client are installed and
 * configured before the nodes start, and the helper verbinden polls the client state. After the
 * traffic checks, the test confirms that the sniffer labels frames as VPN. It then disconnects and
 * logs in again with a wrong password, which must fail quickly and leave no tunnel address.
 */
package zalnerex.software;

import static org.junit.jupiter.api.Assertions.*;
import static zalnerex.software.Aufbau.*;

import org.junit.jupiter.api.Test;

import zalnerex.hardware.Verbindung;
import zalnerex.hardware.knoten.Rechner;
import zalnerex.hardware.knoten.Switch;
import zalnerex.hardware.knoten.Vermittlungsrechner;
import zalnerex.rahmenprogramm.nachrichten.Lauscher;
import zalnerex.software.transportschicht.ServerSocket;
import zalnerex.software.transportschicht.TCPSocket;
import zalnerex.software.transportschicht.UDPSocket;
import zalnerex.software.vpn.Vpn;
import zalnerex.software.vpn.VpnClient;
import zalnerex.software.vpn.VpnServer;

/** VPN: Anmeldung mit Konto, UDP und TCP durch den Tunnel ins freigegebene Netz, falsches Passwort. */
class VpnTest {

    @Test
    void tunnelInsFreigegebeneNetz() throws Exception {
        Verbindung.setzeVerzoegerung(1);
        // LAN 192.168.1.0/24: VPN-Server s, Ziel t, Router r (.1); WAN 10.0.0.0/24: Client k
        Rechner s = rechner("192.168.1.10", "192.168.1.1");
        Rechner t = rechner("192.168.1.20", "192.168.1.1");
        Rechner k = rechner("10.0.0.5", "10.0.0.1");
        Switch sw = new Switch();
        // The router's first address is the gateway of the LAN hosts and its second is the gateway
        // of k, so the only path from k to t runs through r.
        Vermittlungsrechner r = router("192.168.1.1", "10.0.0.1");
        kabel(s, sw);
        kabel(t, sw);
        kabel(r, sw);
        kabel(r, k);
        VpnServer server = (VpnServer) os(s).installiereSoftware(VpnServer.class.getName());
        // A single user:password line defines the account that the client below logs in with.
        server.setBenutzer("anna:geheim\n");
        server.setAktiv(true);
        VpnClient client = (VpnClient) os(k).installiereSoftware(VpnClient.class.getName());
        client.setServer("192.168.1.10");
        client.setBenutzer("anna");
        client.setPasswort("geheim");
        starten(s, t, k, sw, r);
        try {
            assertTrue(server.laeuft());
            assertEquals(VpnClient.Zustand.VERBUNDEN, verbinden(client), client.meldung());
            assertEquals("10.8.0.2", client.vpnAdresse());
            // Der Client meldet sich erst kurz nach VERBUNDEN bei Vpn an.
            for (int i = 0; i < 50 && Vpn.ipconfig(os(k)).isEmpty(); i++) Thread.sleep(20);
            assertFalse(Vpn.ipconfig(os(k)).isEmpty());

            // UDP-Echo auf t: es sieht den VPN-Server als Absender (NAT des Servers)
            UDPSocket echo = new UDPSocket(os(t), 7);
            // The echo thread waits up to 5000 ms for one datagram. It answers the sender with the
            // text plus "@" and the source address it saw, so the reply shows which address
            // reached t.
            Thread udp = new Thread(() -> {
                String m = echo.empfangen(5000);
                if (m != null) echo.sendenAn(echo.holeLetzteQuellIp(), echo.holeLetztenQuellPort(), m + "@" + echo.holeLetzteQuellIp());
            });
            udp.start();
            UDPSocket u = new UDPSocket(os(k));
            u.sendenAn("192.168.1.20", 7, "hallo");
            assertEquals("hallo@192.168.1.10", u.empfangen(5000));
            // The reply arrives with t as its source, so the answer is mapped back before the
            // client sees it.
            assertEquals("192.168.1.20", u.holeLetzteQuellIp());

            // TCP durch den Tunnel
            ServerSocket web = new ServerSocket(os(t), 80);
            // The TCP server accepts one connection within 5000 ms and answers with the peer
            // address it sees and the first line it received.
            Thread tcp = new Thread(() -> {
                TCPSocket v = web.oeffnen(5000);
                if (v != null) {
                    v.senden("Antwort an " + v.holeZielIPAdresse() + " auf " + v.empfangen(5000));
                    v.schliessen();
                }
            });
            tcp.start();
            TCPSocket verbindung = new TCPSocket(os(k), "192.168.1.20", 80);
            verbindung.verbinden();
            verbindung.senden("GET / HTTP/1.1");
            assertEquals("Antwort an 192.168.1.10 auf GET / HTTP/1.1", verbindung.empfangen(5000));
            verbindung.schliessen();

            boolean vpnZeile = false;
            // Each sniffer row for k's card is an Object array. The flag becomes true as soon as
            // any row has "VPN" in column 4.
            for (Object[] z : Lauscher.getLauscher().getDaten(mac(k), false, 0)) vpnZeile |= "VPN".equals(z[4]);
            assertTrue(vpnZeile, "der Lauscher erkennt VPN-Datensaetze");

            // falsches Passwort: abgelehnt (Reject, also vor Ablauf der Wartezeit des Clients)
            client.trennen();
            // Waits up to 100 times 20 ms for GETRENNT, so that the next verbinden starts from a
            // disconnected client.
            for (int i = 0; i < 100 && client.zustand() != VpnClient.Zustand.GETRENNT; i++) Thread.sleep(20);
            client.setPasswort("falsch");
            long start = System.currentTimeMillis();
            assertEquals(VpnClient.Zustand.FEHLER, verbinden(client));
            assertTrue(System.currentTimeMillis() - start < 2500, client.meldung());
            assertNull(client.vpnAdresse());
        } finally {
            beenden(s, t, k, sw, r);
        }
    }

    /**
     * Starts a login and polls every 50 ms, at most 200 times (about 10 s), until the state is
     * VERBUNDEN or FEHLER. After the limit it returns whatever state the client has, so callers
     * compare it with the state they expect.
     */
    private static VpnClient.Zustand verbinden(VpnClient client) throws InterruptedException {
        client.verbinden();
        for (int i = 0; i < 200 && client.zustand() != VpnClient.Zustand.VERBUNDEN
                && client.zustand() != VpnClient.Zustand.FEHLER; i++) Thread.sleep(50);
        return client.zustand();
    }
}
