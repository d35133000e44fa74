/*
 * Checks the status pages that routers and gateways serve about themselves, fetched by a
 * WebBrowser installed on a host. The first test connects a host and two routers, turns on RIP,
 * waits until the route learned from the second router appears, and then reads /routes. The second
 * test builds a gateway with a WAN card, a LAN card and a list of firewall rules. It lets a
 * blocked TCP connection fail, reads /log from the LAN side, and then makes sure that a WAN host
 * gets no page. Each test stops its nodes in finally so that their threads do not outlive it.
 */
package zalnerex.software;

import static org.junit.jupiter.api.Assertions.*;
import static zalnerex.software.Aufbau.*;

import java.io.IOException;
import java.text.MessageFormat;

import org.junit.jupiter.api.Test;

import zalnerex.hardware.Kabel;
import zalnerex.hardware.Verbindung;
import zalnerex.hardware.knoten.Gateway;
import zalnerex.hardware.knoten.Rechner;
import zalnerex.hardware.knoten.Vermittlungsrechner;
import zalnerex.rahmenprogramm.I18n;
import zalnerex.software.firewall.Firewall;
import zalnerex.software.transportschicht.TCPSocket;
import zalnerex.software.www.WebBrowser;

/** Die eingebaute Verwaltungsoberflaeche der Router: /routes mit den RIP-Hops, /log mit der Nummer der Sperrregel. */
class VerwaltungsseitenTest {

    /**
     * Each call asks the computer's operating system for a WebBrowser by class name and casts the
     * result.
     */
    private static WebBrowser browser(Rechner r) {
        return (WebBrowser) os(r).installiereSoftware(WebBrowser.class.getName());
    }

    @Test
    void routesZeigtDieRipHops() {
        Verbindung.setzeVerzoegerung(1);
        Rechner h1 = rechner("192.168.10.11", "192.168.10.1");
        Vermittlungsrechner r1 = router("192.168.10.1", "203.0.113.1");
        Vermittlungsrechner r2 = router("203.0.113.2", "198.51.100.1");
        kabel(r1, h1);
        kabel(r1, r2);
        starten(h1, r1, r2);
        try {
            os(r1).setRipEnabled(true);
            os(r2).setRipEnabled(true);
            assertTrue(Warten.bis(() -> os(r1).getRIPTable().hops("198.51.100.0") == 1, 5000));
            WebBrowser.Seite seite = browser(h1).holen("http://192.168.10.1/routes");
            assertEquals(200, seite.status);
            // The expected row holds the network, its mask, the addresses of r1 and r2 on their
            // shared link, the source rip and the hop count 1. The page text is the failure
            // message.
            assertTrue(seite.daten.contains("<td>198.51.100.0</td><td>255.255.255.0</td><td>203.0.113.1</td><td>203.0.113.2</td>"
                    + "<td>rip</td><td>1</td>"), seite.daten);
            assertEquals(200, browser(h1).holen("http://192.168.10.1/").status);
        } finally {
            beenden(h1, r1, r2);
        }
    }

    @Test
    void logNenntDieSperrregelUndDieSeiteBleibtImLan() {
        Verbindung.setzeVerzoegerung(1);
        Gateway heim = new Gateway();
        karte(heim, 0, "203.0.113.3", "");
        karte(heim, 1, "192.168.178.1", "");
        Rechner shop = rechner("203.0.113.80", "");
        Rechner tablet = rechner("192.168.178.50", "192.168.178.1");
        new Kabel(heim.holeWANInterface().getPort(), shop.holeFreienPort());
        new Kabel(heim.holeLANInterface().getPort(), tablet.holeFreienPort());
        Firewall fw = heim.getSystemSoftware().holeFirewall();
        // The second line names the tablet and the shop with protocol 6, port 80 and action 0, the
        // values FirewallTest uses for a dropped TCP port-80 rule. That makes it rule number 2,
        // which the log must show. The first line lets protocol 17, port 53 through with action 1.
        fw.setRegelnText(";;;;17;53;1\n192.168.178.50;255.255.255.255;203.0.113.80;255.255.255.255;6;80;0\n");
        fw.setActivated(true);
        starten(heim, shop, tablet);
        try {
            // The TCP connection to the shop on port 80 must fail with an IOException, and that
            // failure produces the log entry read next.
            assertThrows(IOException.class, () -> new TCPSocket(os(tablet), "203.0.113.80", 80).verbinden());
            WebBrowser.Seite log = browser(tablet).holen("http://192.168.178.1/log");
            assertEquals(200, log.status);
            assertTrue(log.daten.contains("192.168.178.50") && log.daten.contains(
                    MessageFormat.format(I18n.messages.getString("verwaltung_msg10"), 2)), log.daten);
            assertNotEquals(200, browser(shop).holen("http://203.0.113.3/").status, "nicht aus dem WAN");
        } finally {
            beenden(heim, shop, tablet);
        }
    }
}
