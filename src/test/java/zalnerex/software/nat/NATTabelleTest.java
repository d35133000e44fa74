/*
 * Exercises the NAT table's outbound and inbound lookups, outer-port allocation, port forwarding
 * rules and ageing. Outbound calls pass the protocol number, the inner address and port, the
 * remote address and port, and the forwarding list. Inbound calls pass the protocol, the outer
 * port, the remote address and port, and the same list. Inbound calls return null when nothing
 * matches.
 */
package zalnerex.software.nat;

import static org.junit.jupiter.api.Assertions.*;

import java.util.LinkedList;
import java.util.List;

import org.junit.jupiter.api.Test;

class NATTabelleTest {

    private static final String SHOP = "198.51.100.80";

    @Test
    void abbildungUndRueckweg() {
        NATTabelle t = new NatGateway().getNATTable();
        // A free inner port is kept as the outer port. Repeating the same outbound tuple returns
        // the existing entry instead of creating a second one.
        NATEintrag e = t.ausgehend(6, "192.168.178.50", 40000, SHOP, 80, List.of());
        assertEquals(40000, e.getAussenPort());
        assertSame(e, t.ausgehend(6, "192.168.178.50", 40000, SHOP, 80, List.of()));
        assertEquals(1, t.getDynamicNATTable().size());
        NATEintrag zurueck = t.eingehend(6, 40000, SHOP, 80, List.of());
        assertSame(e, zurueck);
        assertEquals("192.168.178.50", zurueck.getInnenIp());
        assertNull(t.eingehend(6, 40000, "198.51.100.81", 80, List.of()), "fremde Gegenstelle");
        assertNull(t.eingehend(17, 40000, SHOP, 80, List.of()), "anderes Protokoll");
    }

    @Test
    void belegterPortWirdNeuVergeben() {
        NATTabelle t = new NATTabelle();
        NATEintrag a = t.ausgehend(6, "192.168.178.50", 40000, SHOP, 80, List.of());
        // The second host uses the same inner port toward the same peer, so 40000 is taken and b
        // is expected to get ERSTER_PORT.
        NATEintrag b = t.ausgehend(6, "192.168.178.51", 40000, SHOP, 80, List.of());
        assertNotEquals(a.getAussenPort(), b.getAussenPort());
        assertEquals(NATTabelle.ERSTER_PORT, b.getAussenPort());
        assertEquals("192.168.178.51", t.eingehend(6, b.getAussenPort(), SHOP, 80, List.of()).getInnenIp());
        // Protocol 17 has its own port space, so 40000 is still free there.
        NATEintrag udp = t.ausgehend(17, "192.168.178.51", 40000, SHOP, 53, List.of());
        assertEquals(40000, udp.getAussenPort(), "UDP hat eigene Ports");
    }

    @Test
    void portweiterleitung() {
        LinkedList<String[]> weiter = new LinkedList<>();
        // A forwarding rule gives, as strings, the protocol name, the outer port, the inner
        // address and the inner port.
        weiter.add(new String[] {"TCP", "8080", "192.168.178.10", "80"});
        NATTabelle t = new NATTabelle();
        // An inbound packet is forwarded only if both the rule's port and its protocol match.
        assertNull(t.eingehend(6, 8081, "203.0.113.9", 45000, weiter));
        assertNull(t.eingehend(17, 8080, "203.0.113.9", 45000, weiter));
        NATEintrag e = t.eingehend(6, 8080, "203.0.113.9", 45000, weiter);
        assertEquals("192.168.178.10", e.getInnenIp());
        assertEquals(80, e.getInnenPort());
        assertTrue(e.isWeiterleitung());
        // The forwarded server's reply leaves from 8080, the rule's outer port.
        NATEintrag antwort = t.ausgehend(6, "192.168.178.10", 80, "203.0.113.9", 45000, weiter);
        assertEquals(8080, antwort.getAussenPort(), "die Antwort geht von Port 8080 hinaus");
        NATEintrag lan = t.ausgehend(6, "192.168.178.20", 8080, SHOP, 80, weiter);
        assertNotEquals(8080, lan.getAussenPort(), "ein weitergeleiteter Port wird nicht vergeben");
    }

    @Test
    void alternUndLeeren() throws InterruptedException {
        NATTabelle t = new NATTabelle();
        t.ausgehend(1, "192.168.178.50", 7, SHOP, 7, List.of());
        // The entry survives a limit of 60000, but after sleeping 5 ms it does not survive a limit
        // of 1.
        t.altern(60_000);
        assertEquals(1, t.holeEintraege().size());
        Thread.sleep(5);
        t.altern(1);
        assertEquals(0, t.getDynamicNATTable().size());
        t.ausgehend(1, "192.168.178.50", 7, SHOP, 7, List.of());
        t.leeren();
        assertTrue(t.holeEintraege().isEmpty());
    }
}
