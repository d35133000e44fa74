/*
 * Chains h1, r1, r2 and h2, so at first each router knows only its directly attached networks and
 * a ping from h1 to h2 fails. After RIP is enabled on both routers, each learns the far network at
 * one hop and its forwarding table gains a route tagged rip. The ping then succeeds with a TTL
 * lowered by two. Disabling RIP on r2 removes every rip-tagged route from its table.
 */
package zalnerex.software;

import static org.junit.jupiter.api.Assertions.*;
import static zalnerex.software.Aufbau.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import zalnerex.hardware.Verbindung;
import zalnerex.hardware.knoten.Rechner;
import zalnerex.hardware.knoten.Vermittlungsrechner;
import zalnerex.software.rip.RIPRoute;
import zalnerex.software.rip.RIPTable;
import zalnerex.software.vermittlungsschicht.IcmpPaket;

/** RIP: zwei Router lernen die Netze des anderen, danach geht ein Ping hinueber. */
class RIPDienstTest {

    // h1 - r1 - r2 - h2; Netze 192.168.10.0/24, 10.0.0.0/24, 198.51.100.0/24
    private Rechner h1, h2;
    private Vermittlungsrechner r1, r2;

    @BeforeEach
    void aufbauen() {
        Verbindung.setzeVerzoegerung(1);
        h1 = rechner("192.168.10.11", "192.168.10.1");
        h2 = rechner("198.51.100.80", "198.51.100.1");
        r1 = router("192.168.10.1", "10.0.0.1");
        r2 = router("10.0.0.2", "198.51.100.1");
        kabel(r1, h1);
        kabel(r1, r2);
        kabel(r2, h2);
        starten(h1, h2, r1, r2);
    }

    @AfterEach
    void abbauen() {
        beenden(h1, h2, r1, r2);
    }

    @Test
    void routerLernenUndPingGehtHinueber() {
        IcmpPaket ohne = os(h1).holeIcmp().ping("198.51.100.80", 64, 1, 2000);
        assertTrue(ohne == null || !ohne.isEchoResponse(), "ohne RIP kennt r1 das Netz nicht");

        os(r1).setRipEnabled(true);
        os(r2).setRipEnabled(true);
        // Waits up to 5000 ms, because the routes are learned from updates that arrive over time.
        assertTrue(Warten.bis(() -> os(r1).getRIPTable().hops("198.51.100.0") == 1
                && os(r2).getRIPTable().hops("192.168.10.0") == 1, 5000));
        RIPTable t = os(r1).getRIPTable();
        // Locks the table while the public routes list is streamed, since RIP may still change it
        // in the meantime.
        synchronized (t) {
            RIPRoute direkt = t.routes.stream().filter(r -> r.getNetAddress().equals("192.168.10.0")).findFirst().get();
            // A directly attached network counts 0 hops.
            assertEquals(0, direkt.hops);
        }
        assertTrue(os(r1).getWeiterleitungstabelle().holeTabelle().stream()
                .anyMatch(z -> z[0].equals("198.51.100.0") && z[3].equals("10.0.0.2") && z[4].equals("rip")));

        IcmpPaket antwort = os(h1).holeIcmp().ping("198.51.100.80", 64, 2, 2000);
        assertNotNull(antwort);
        assertTrue(antwort.isEchoResponse());
        // 64 less 1 for r1 and 1 for r2 gives 62.
        assertEquals(62, antwort.getTtl(), "zwei Router auf dem Weg");

        os(r2).setRipEnabled(false);
        assertTrue(os(r2).getWeiterleitungstabelle().holeTabelle().stream().noneMatch(z -> z[4].equals("rip")));
    }
}
