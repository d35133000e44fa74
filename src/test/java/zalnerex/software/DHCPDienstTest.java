/*
 * Tests the DHCP server of a computer that serves notebooks through a switch. aufbauen gives the
 * computer an address, gateway and DNS server, sets the range .50 to .60 and the mask, adds a
 * static assignment for laptop2's MAC, enables the server and enables DHCP on both notebooks;
 * abbauen stops the nodes. One test checks the settings the notebooks receive, the messages on the
 * wire and keeping the address on restart, another that three simultaneous notebooks get distinct
 * addresses without DHCPNAK, and the third that static assignments survive conversion to text.
 * Results are awaited with Warten.bis under a time limit.
 */
package zalnerex.software;

import static org.junit.jupiter.api.Assertions.*;
import static zalnerex.software.Aufbau.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import zalnerex.hardware.NetzwerkInterface;
import zalnerex.hardware.Verbindung;
import zalnerex.hardware.knoten.Notebook;
import zalnerex.hardware.knoten.Rechner;
import zalnerex.hardware.knoten.Switch;
import zalnerex.software.dhcp.DHCPServer;

/** DHCP: zwei Laptops holen Adresse, Maske, Gateway und DNS-Server, einer seine feste Zuordnung. */
class DHCPDienstTest {

    private Rechner pc;
    private Notebook laptop1, laptop2;
    private Switch sw;
    private DHCPServer server;

    @BeforeEach
    void aufbauen() {
        Verbindung.setzeVerzoegerung(1);
        pc = rechner("192.168.10.2", "192.168.10.1");
        // The DNS server is set on the host's system; the first test asserts that the DHCP server
        // reports this value and the host's gateway as the ones to hand out.
        os(pc).setDNSServer("203.0.113.53");
        laptop1 = new Notebook();
        laptop2 = new Notebook();
        sw = new Switch();
        kabel(pc, sw);
        kabel(laptop1, sw);
        kabel(laptop2, sw);
        for (Notebook l : new Notebook[] { laptop1, laptop2 }) os(l).setDHCPKonfiguration(true);
        server = os(pc).getDHCPServer();
        // getDHCPServer returns the same instance on each call, so the settings made below stay on
        // the server the host uses.
        assertSame(server, os(pc).getDHCPServer());
        server.setUntergrenze("192.168.10.50");
        server.setObergrenze("192.168.10.60");
        server.setSubnetzmaske("255.255.255.0");
        server.addStaticAssignment(mac(laptop2).toLowerCase(), "192.168.10.77");
        server.setAktiv(true);
    }

    @AfterEach
    void abbauen() {
        beenden(pc, laptop1, laptop2, sw);
    }

    @Test
    void laptopsBekommenIhreEinstellungen() {
        assertEquals("192.168.10.1", server.determineGatewayip());
        assertEquals("203.0.113.53", server.determineDnsserverip());
        // die Laptops starten vor dem Server: sie fragen wieder, bis er antwortet
        starten(laptop1, laptop2, sw);
        starten(pc);
        NetzwerkInterface k1 = laptop1.getNetzwerkInterfaces().get(0), k2 = laptop2.getNetzwerkInterfaces().get(0);
        // Waits up to 8000 ms until both notebooks have left 0.0.0.0.
        assertTrue(Warten.bis(() -> !"0.0.0.0".equals(k1.getIp()) && !"0.0.0.0".equals(k2.getIp()), 8000));
        // laptop1 gets the lower bound of the range, while laptop2's static entry takes
        // precedence.
        assertEquals("192.168.10.50", k1.getIp());
        assertEquals("255.255.255.0", k1.getSubnetzMaske());
        assertEquals("192.168.10.1", os(laptop1).getStandardGateway());
        assertEquals("203.0.113.53", os(laptop1).getDNSServer());
        assertEquals("192.168.10.77", k2.getIp(), "feste Zuordnung geht vor");
        assertEquals("203.0.113.53", os(laptop2).getDNSServer());
        assertNotNull(os(laptop1).holeIcmp().ping("192.168.10.2", 64, 1, 2000), "mit der neuen Adresse erreichbar");

        // Nachrichten, wie der Beobachter des Lernpfads sie liest
        boolean discover = false, ack = false;
        for (String daten : Warten.udpTexte(mac(laptop1))) {
            if (!daten.startsWith("DHCP")) continue;
            String[] teile = daten.split("[\n=]");
            Map<String, String> felder = new HashMap<>();
            // Starts at index 1 in steps of two and stops when a key would have no value, so a
            // trailing odd element is ignored.
            for (int i = 1; i + 1 < teile.length; i += 2) felder.put(teile[i].trim(), teile[i + 1].trim());
            discover |= teile[0].equals("DHCPDISCOVER") && mac(laptop1).equalsIgnoreCase(felder.get("chaddr"));
            ack |= teile[0].equals("DHCPACK") && mac(laptop1).equalsIgnoreCase(felder.get("chaddr"))
                    && "192.168.10.50".equals(felder.get("yiaddr"));
        }
        assertTrue(discover && ack);

        // beim naechsten Start behaelt der Laptop seine Adresse
        beenden(laptop1);
        // Clearing the address before the restart makes the wait below succeed only if the
        // notebook gets .50 again.
        k1.setIp("0.0.0.0");
        starten(laptop1);
        assertTrue(Warten.bis(() -> "192.168.10.50".equals(k1.getIp()), 8000));
    }

    @Test
    void gleichzeitigeLaptopsBekommenVerschiedeneAngeboteOhneNak() {
        // Without the static entry all three notebooks draw from the dynamic range.
        server.clearStaticAssignments();
        Notebook laptop3 = new Notebook();
        kabel(laptop3, sw);
        os(laptop3).setDHCPKonfiguration(true);
        starten(pc, sw);
        starten(laptop1, laptop2, laptop3);
        Notebook[] alle = { laptop1, laptop2, laptop3 };
        assertTrue(Warten.bis(() -> java.util.Arrays.stream(alle)
                .noneMatch(l -> "0.0.0.0".equals(l.getNetzwerkInterfaces().get(0).getIp())), 8000));
        // Three distinct addresses show that the offers do not overlap.
        assertEquals(3, java.util.Arrays.stream(alle).map(l -> l.getNetzwerkInterfaces().get(0).getIp()).distinct().count());
        for (Notebook l : alle) {
            assertTrue(Warten.udpTexte(mac(l)).stream().noneMatch(d -> d.startsWith("DHCPNAK")), "ein Angebot gilt bis zur Anfrage");
        }
        // laptop3 is not a field, so it is stopped here; abbauen stops only the field nodes.
        beenden(laptop3);
    }

    @Test
    void einstellungenAlsText() {
        DHCPServer kopie = new DHCPServer();
        // A fresh server gets only the text form of the static list, so one entry with laptop2's
        // MAC and .77 must come back.
        kopie.setStatischText(server.getStatischText());
        assertEquals(1, kopie.holeStaticAssignedAddresses().size());
        assertEquals(mac(laptop2), kopie.holeStaticAssignedAddresses().get(0).getMAC());
        assertEquals("192.168.10.77", kopie.holeStaticAssignedAddresses().get(0).getIp());
        server.clearStaticAssignments();
        assertTrue(server.holeStaticAssignedAddresses().isEmpty());
    }
}
