/*
 * Puts a tablet and a second host behind router r and a shop on the router's other side, with a
 * TCP echo service on shop port 80. The tests load rule text into a firewall, either the router's
 * own or one installed as an application on the shop, and check which traffic still gets through.
 * The echo thread answers each accepted connection once with "echo:" plus the first message it
 * receives. Its loop ends when oeffnen returns null, and abbauen closes web before the nodes stop.
 */
package zalnerex.software;

import static org.junit.jupiter.api.Assertions.*;
import static zalnerex.software.Aufbau.*;

import java.io.IOException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import zalnerex.hardware.Verbindung;
import zalnerex.hardware.knoten.Rechner;
import zalnerex.hardware.knoten.Switch;
import zalnerex.hardware.knoten.Vermittlungsrechner;
import zalnerex.software.firewall.Firewall;
import zalnerex.software.firewall.FirewallRule;
import zalnerex.software.system.VermittlungsrechnerBetriebssystem;
import zalnerex.software.transportschicht.ServerSocket;
import zalnerex.software.transportschicht.TCPSocket;
import zalnerex.software.vermittlungsschicht.IcmpPaket;

/** Firewall am Router: TCP 80 vom Tablet wird verworfen, Ping und andere Rechner kommen durch. */
class FirewallDienstTest {

    private Rechner tablet, anderer, shop;
    private Switch sw;
    private Vermittlungsrechner r;
    private ServerSocket web;
    private Thread echo;

    @BeforeEach
    void aufbauen() {
        Verbindung.setzeVerzoegerung(1);
        tablet = rechner("192.168.178.50", "192.168.178.1");
        anderer = rechner("192.168.178.51", "192.168.178.1");
        shop = rechner("198.51.100.80", "198.51.100.1");
        sw = new Switch();
        r = router("192.168.178.1", "198.51.100.1");
        kabel(r, sw);
        kabel(tablet, sw);
        kabel(anderer, sw);
        kabel(r, shop);
        starten(tablet, anderer, shop, sw, r);
        web = new ServerSocket(os(shop), 80);
        echo = new Thread(() -> {
            for (TCPSocket s; (s = web.oeffnen()) != null;) {
                // Waits 3000 ms for one message. When nothing arrives, nothing is sent back and
                // the loop accepts the next connection.
                String m = s.empfangen(3000);
                if (m != null) s.senden("echo:" + m);
            }
        });
        // As a daemon, a thread still blocked in oeffnen does not keep the JVM alive.
        echo.setDaemon(true);
        echo.start();
    }

    @AfterEach
    void abbauen() {
        web.schliessen();
        beenden(tablet, anderer, shop, sw, r);
    }

    /**
     * A successful call yields "echo:GET /". A connection that cannot be made surfaces as an
     * IOException.
     */
    private static String abrufen(Rechner von) throws IOException {
        return Aufbau.abrufen(von, "198.51.100.80", 80);
    }

    @Test
    void tcp80VomTabletVerworfenPingGehtDurch() throws Exception {
        Firewall fw = ((VermittlungsrechnerBetriebssystem) r.getSystemSoftware()).holeFirewall();
        // Both accessors of the router's operating system must return the same firewall object.
        assertSame(fw, Aufbau.os(r) instanceof VermittlungsrechnerBetriebssystem v ? v.getFirewall() : null);
        fw.setDefaultPolicy(FirewallRule.AKZEPTIEREN);
        fw.setRegelnText(new FirewallRule("192.168.178.50", "255.255.255.255", "198.51.100.80", "255.255.255.255",
                FirewallRule.TCP, 80, FirewallRule.VERWERFEN) + "\n");
        // The rules are loaded but not activated yet, so they have no effect.
        assertEquals("echo:GET /", abrufen(tablet), "ausgeschaltet sperrt die Firewall nichts");

        fw.setActivated(true);
        assertThrows(IOException.class, () -> abrufen(tablet));
        assertFalse(fw.holeVerworfene().isEmpty());
        // Each dropped packet is logged as text naming the protocol and source address.
        assertTrue(fw.holeVerworfene().get(0).contains("TCP 192.168.178.50"), fw.holeVerworfene().toString());
        IcmpPaket ping = os(tablet).holeIcmp().ping("198.51.100.80", 64, 1, 2000);
        // The ping is ICMP, so the TCP rule does not match it.
        assertTrue(ping != null && ping.isEchoResponse(), "Ping kommt durch");
        assertEquals("echo:GET /", abrufen(anderer), "andere Rechner kommen durch");

        // Whitelist: Standard verwerfen, nur TCP 80 erlaubt; Antworten kommen zurueck, Ping nicht
        fw.setDefaultPolicy(FirewallRule.VERWERFEN);
        // Empty addresses and masks match any host, so this rule accepts TCP port 80 from anyone,
        // while the default now drops everything else.
        fw.setRegelnText(new FirewallRule("", "", "", "", FirewallRule.TCP, 80, FirewallRule.AKZEPTIEREN) + "\n");
        assertEquals("echo:GET /", abrufen(tablet));
        assertNull(os(tablet).holeIcmp().ping("198.51.100.80", 64, 2, 1000));
    }

    @Test
    void firewallAlsAnwendungSchuetztDenRechner() {
        // Installed on the shop itself, the firewall filters what reaches that host rather than
        // what the router forwards.
        Firewall fw = (Firewall) os(shop).installiereSoftware(Firewall.class.getName());
        // Protocol and port -1 with an empty destination drop every packet from the tablet, pings
        // included, as the next assertion shows.
        fw.setRegelnText(new FirewallRule("192.168.178.50", "255.255.255.255", "", "", -1, -1, FirewallRule.VERWERFEN) + "\n");
        fw.setActivated(true);
        assertNull(os(tablet).holeIcmp().ping("198.51.100.80", 64, 3, 1000), "der Shop verwirft Pakete des Tablets");
        IcmpPaket ping = os(anderer).holeIcmp().ping("198.51.100.80", 64, 4, 2000);
        assertTrue(ping != null && ping.isEchoResponse());
        // Removing the software ends the filtering without any other change.
        os(shop).entferneSoftware(Firewall.class.getName());
        assertNotNull(os(tablet).holeIcmp().ping("198.51.100.80", 64, 5, 2000));
    }
}
