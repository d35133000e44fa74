/*
 * Loads the chapter 11 start scenario the way the program does, on the Swing thread. It records
 * every node by name and resets six clients so they must get their addresses, gateway and DNS
 * server by DHCP. It then switches the GUI to the simulation and checks DHCP, RIP, DNS, the home
 * router's firewall, NAT and a port forward in turn. Later steps depend on earlier ones: lookups
 * and pings need the leased addresses and the learned routes. abbauen changes the GUI site and
 * starts a new scenario so that the next test begins empty.
 */
package zalnerex.software;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import zalnerex.gui.GUIContainer;
import zalnerex.gui.netzwerksicht.GUIKnotenItem;
import zalnerex.hardware.NetzwerkInterface;
import zalnerex.hardware.Verbindung;
import zalnerex.hardware.knoten.Gateway;
import zalnerex.hardware.knoten.InternetKnoten;
import zalnerex.hardware.knoten.Knoten;
import zalnerex.rahmenprogramm.SzenarioVerwaltung;
import zalnerex.software.lokal.Terminal;
import zalnerex.software.nat.NatGateway;
import zalnerex.software.system.InternetKnotenBetriebssystem;
import zalnerex.software.transportschicht.TCPSocket;
import zalnerex.software.vermittlungsschicht.IcmpPaket;

/**
 * Das Startnetz von Kapitel 11 wie ein Lernender: laden, Simulation starten, dann DNS, DHCP, RIP,
 * Firewall und NAT mit Portweiterleitung ueber die Klassen des Programms.
 */
class KapitelNetzTest {

    /**
     * Filled on the Swing thread while loading. A duplicate node name would overwrite the earlier
     * entry.
     */
    private final Map<String, Knoten> knoten = new HashMap<>();

    /**
     * Assumes the named node exists and that its system software is an
     * InternetKnotenBetriebssystem.
     */
    private InternetKnotenBetriebssystem os(String name) {
        return (InternetKnotenBetriebssystem) knoten.get(name).getSystemSoftware();
    }

    private String ip(String name) {
        // Reads only the first network interface of the node.
        return ((InternetKnoten) knoten.get(name)).getNetzwerkInterfaces().get(0).getIp();
    }

    /**
     * A single HTTP request: connect, send GET with a Host header, wait up to 5000 ms for one
     * reply, close. A failed connect throws the IOException that the firewall check expects.
     */
    private static String http(InternetKnotenBetriebssystem os, String ziel, int port) throws IOException {
        TCPSocket s = new TCPSocket(os, ziel, port);
        s.verbinden();
        s.senden("GET / HTTP/1.1\r\nHost: " + ziel + "\r\n\r\n");
        String antwort = s.empfangen(5000);
        s.schliessen();
        return antwort;
    }

    @AfterEach
    void abbauen() throws Exception {
        // GUI state is changed inside invokeAndWait, so it runs on the event thread and is
        // finished before the next test starts.
        SwingUtilities.invokeAndWait(() -> {
            GUIContainer.getGUIContainer().setActiveSite(1);
            SzenarioVerwaltung.getInstance().neu();
        });
    }

    @Test
    void dnsDhcpRipFirewallUndNatImGesamtnetz() throws Exception {
        Verbindung.setzeVerzoegerung(1);
        SwingUtilities.invokeAndWait(() -> {
            try {
                SzenarioVerwaltung.getInstance().laden("lernpfad/start/kapitel-11.fls", false);
            } catch (IOException fehler) {
                // The Runnable cannot throw a checked exception, so a load failure is rethrown as
                // an assertion failure.
                throw new AssertionError(fehler);
            }
            // The map is filled inside the same invokeAndWait call, so it is complete once the
            // call returns.
            for (GUIKnotenItem item : GUIContainer.getGUIContainer().getKnotenItems()) {
                knoten.put(item.getKnoten().getName(), item.getKnoten());
            }
        });
        for (String laptop : new String[] { "Laptop-1", "Laptop-2", "Laptop-3", "Laptop-4", "Heim-Laptop", "Tablet" }) {
            NetzwerkInterface nic = ((InternetKnoten) knoten.get(laptop)).getNetzwerkInterfaces().get(0);
            // After clearing the address, gateway and DNS server, any value seen later can only
            // have come from DHCP.
            nic.setIp("0.0.0.0");
            nic.setGateway("");
            os(laptop).setDNSServer("");
        }
        SwingUtilities.invokeAndWait(() -> GUIContainer.getGUIContainer().setActiveSite(GUIContainer.SIMULATION));

        // DHCP: Adressen aus dem Bereich, Laptop-4 und das Tablet ihre feste Zuordnung
        assertTrue(Warten.bis(() -> !ip("Laptop-1").equals("0.0.0.0") && !ip("Laptop-4").equals("0.0.0.0")
                && !ip("Tablet").equals("0.0.0.0") && !ip("Heim-Laptop").equals("0.0.0.0"), 10000));
        assertTrue(ip("Laptop-1").startsWith("192.168.10."), ip("Laptop-1"));
        // Laptop-4 and the Tablet get the fixed addresses that the scenario assigns to them.
        assertEquals("192.168.10.200", ip("Laptop-4"));
        assertEquals("192.168.178.50", ip("Tablet"));
        assertEquals("192.168.10.1", os("Laptop-1").getStandardGateway());
        assertEquals("203.0.113.53", os("Laptop-1").getDNSServer());
        assertEquals("192.168.178.1", os("Heim-Laptop").getStandardGateway());

        // RIP: R1 lernt das Netz der RGG, ein Ping geht hinueber
        assertTrue(Warten.bis(() -> os("R1 Router Schule").getRIPTable().hops("198.51.100.0") == 1, 5000));
        IcmpPaket ping = os("Laptop-1").holeIcmp().ping("198.51.100.80", 64, 1, 3000);
        assertTrue(ping != null && ping.isEchoResponse());

        // DNS: nslookup, host (MX) und ping mit Namen in der Befehlszeile
        Terminal t = (Terminal) os("Laptop-1").holeSoftware(Terminal.class.getName());
        String text = Warten.befehle(t, "nslookup www.ravensberger24.de", "host ravensberger24.de",
                "ping -n 1 www.ravensberger24.de");
        assertTrue(text.contains("198.51.100.80"), text);
        assertTrue(text.contains("mail.ravensberger24.de"), text);
        // TTL 62 is 64 less the two routers on the way from Laptop-1 to the shop.
        assertTrue(text.contains("TTL=62"), text);

        // Firewall am Heimrouter: TCP 80 vom Tablet zum Shop verworfen, Ping kommt durch
        assertThrows(IOException.class, () -> http(os("Tablet"), "198.51.100.80", 80));
        ping = os("Tablet").holeIcmp().ping("198.51.100.80", 64, 2, 3000);
        assertTrue(ping != null && ping.isEchoResponse());

        // NAT: der Heim-Laptop erreicht den Shop, die NAT-Tabelle hat einen Eintrag
        assertTrue(http(os("Heim-Laptop"), "www.ravensberger24.de", 80).startsWith("HTTP/1.1 200"));
        // In this scenario the home router's firewall object is a NatGateway.
        NatGateway nat = (NatGateway) ((Gateway) knoten.get("Heimrouter")).getSystemSoftware().holeFirewall();
        // The table must contain an entry linking the Heim-Laptop's leased inside address to the
        // shop.
        assertTrue(nat.getNATTable().holeEintraege().stream()
                .anyMatch(e -> e.getInnenIp().equals(ip("Heim-Laptop")) && e.getZielIp().equals("198.51.100.80")));

        // Portweiterleitung 8080 -> Blog-Server:80 von aussen
        assertTrue(http(os("Laptop-2"), "203.0.113.3", 8080).startsWith("HTTP/1.1 200"));
    }
}
