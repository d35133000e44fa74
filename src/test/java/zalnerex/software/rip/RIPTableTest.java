/*
 * Tests the RIP table on small routers with two networks each. The cases cover learning routes
 * from a neighbour's offer, split horizon with poisoned reverse, preferring shorter routes,
 * timeout and removal, dropped direct networks, and the text format of requests and answers. The
 * current time is passed explicitly as the last argument of aktualisieren, altern and
 * direkteNetze.
 */
package zalnerex.software.rip;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

class RIPTableTest {

    private static final String M = "255.255.255.0";

    /**
     * Takes network and interface address in pairs, gives each the same /24 mask and registers
     * them as direct networks at time 0. The table is built with the timing values 1000 and 500,
     * which alternDannLoeschen relies on.
     */
    private static RIPTable router(String... netzeUndIps) {
        RIPTable t = new RIPTable(1000, 500);
        java.util.ArrayList<String[]> netze = new java.util.ArrayList<>();
        for (int i = 0; i < netzeUndIps.length; i += 2) netze.add(new String[] {netzeUndIps[i], M, netzeUndIps[i + 1]});
        t.direkteNetze(netze, 0);
        return t;
    }

    @Test
    void lerntNetzeDesNachbarn() {
        RIPTable r1 = router("192.168.10.0", "192.168.10.1", "203.0.113.0", "203.0.113.1");
        RIPTable r2 = router("203.0.113.0", "203.0.113.2", "198.51.100.0", "198.51.100.1");
        // aktualisieren gets the neighbour address, the own interface address, the offered routes
        // and the current time, and reports whether anything changed. The neighbour's direct
        // network arrives with 0 hops and is stored with 1.
        assertTrue(r1.aktualisieren("203.0.113.2", "203.0.113.1", r2.angebot("203.0.113.2"), 0));
        assertEquals(1, r1.hops("198.51.100.0"));
        assertEquals(0, r1.hops("203.0.113.0"), "direktes Netz bleibt direkt");
        RIPRoute gelernt = r1.gelernte().get(0);
        assertEquals("203.0.113.2", gelernt.getNextHop());
        assertEquals("203.0.113.1", gelernt.getSchnittstelle());
        assertFalse(r1.aktualisieren("203.0.113.2", "203.0.113.1", r2.angebot("203.0.113.2"), 10), "nichts Neues");
    }

    @Test
    void splitHorizonMitPoisonedReverse() {
        RIPTable r1 = router("192.168.10.0", "192.168.10.1", "203.0.113.0", "203.0.113.1");
        // The route is learned through the interface given as second argument. Offering it back on
        // that interface advertises 16 hops, while another interface gets the real count of 1.
        r1.aktualisieren("203.0.113.2", "203.0.113.1", List.of(new RIPRoute("198.51.100.0", M, "", "", 0)), 0);
        List<RIPRoute> zurueck = r1.angebot("203.0.113.1");
        RIPRoute vergiftet = zurueck.stream().filter(r -> r.getNetAddress().equals("198.51.100.0")).findFirst().get();
        assertEquals(16, vergiftet.hops);
        List<RIPRoute> anderswo = r1.angebot("192.168.10.1");
        assertEquals(1, anderswo.stream().filter(r -> r.getNetAddress().equals("198.51.100.0")).findFirst().get().hops);
    }

    @Test
    void bessereRouteUndVerschlechterungVomSelbenNachbarn() {
        RIPTable t = router("10.0.0.0", "10.0.0.1");
        // The offer of 3 is stored as 4 hops. The other neighbour's 5 would give 6 and is ignored,
        // while its 1 gives 2 and wins, making it the next hop. Its later 16 is therefore accepted
        // even though it is worse, and hops then reports -1.
        t.aktualisieren("10.0.0.2", "10.0.0.1", List.of(new RIPRoute("172.16.0.0", M, "", "", 3)), 0);
        assertEquals(4, t.hops("172.16.0.0"));
        t.aktualisieren("10.0.0.3", "10.0.0.1", List.of(new RIPRoute("172.16.0.0", M, "", "", 5)), 0);
        assertEquals(4, t.hops("172.16.0.0"), "schlechteres Angebot eines anderen zaehlt nicht");
        t.aktualisieren("10.0.0.3", "10.0.0.1", List.of(new RIPRoute("172.16.0.0", M, "", "", 1)), 0);
        assertEquals(2, t.hops("172.16.0.0"));
        t.aktualisieren("10.0.0.3", "10.0.0.1", List.of(new RIPRoute("172.16.0.0", M, "", "", 16)), 0);
        assertEquals(-1, t.hops("172.16.0.0"), "vom eigenen Nachbarn auch schlechtere Nachricht");
        // Reads the package-visible routes list while holding the table's monitor. The unreachable
        // route is still stored, with 16 hops.
        synchronized (t) {
            assertEquals(16, t.routes.stream().filter(r -> r.getNetAddress().equals("172.16.0.0")).findFirst().get().hops);
        }
    }

    @Test
    void alternDannLoeschen() {
        RIPTable t = router("10.0.0.0", "10.0.0.1");
        t.aktualisieren("10.0.0.2", "10.0.0.1", List.of(new RIPRoute("172.16.0.0", M, "", "", 0)), 0);
        // The route was learned at time 0. At 900 nothing has expired; at 1001 it becomes
        // unreachable but stays listed beside the direct network; at 1600 it is removed.
        assertFalse(t.altern(900));
        assertTrue(t.altern(1001));
        assertEquals(-1, t.hops("172.16.0.0"));
        assertEquals(2, t.routes.size());
        assertTrue(t.altern(1600));
        assertEquals(1, t.routes.size());
        assertEquals(0, t.hops("10.0.0.0"), "direkte Netze altern nicht");
    }

    @Test
    void wegfallendesDirektesNetzWirdUnerreichbar() {
        RIPTable t = router("10.0.0.0", "10.0.0.1", "10.1.0.0", "10.1.0.1");
        // Passing a shorter list at time 5 reports a change, and the network left out becomes
        // unreachable.
        assertTrue(t.direkteNetze(List.<String[]>of(new String[] {"10.0.0.0", M, "10.0.0.1"}), 5));
        assertEquals(-1, t.hops("10.1.0.0"));
    }

    @Test
    void nachrichtenText() {
        RIPTable t = router("10.0.0.0", "10.0.0.1");
        // An offer is serialized with antwortText and parsed back with ausAntwort. Text that is
        // not a RIP answer parses to null.
        String text = RIPTable.antwortText(t.angebot("10.0.0.1"));
        List<RIPRoute> gelesen = RIPTable.ausAntwort(text);
        assertEquals(1, gelesen.size());
        assertEquals("10.0.0.0", gelesen.get(0).getNetAddress());
        assertEquals(M, gelesen.get(0).getNetMask());
        assertEquals(0, gelesen.get(0).hops);
        assertNull(RIPTable.ausAntwort("DHCPDISCOVER"));
        assertTrue(RIPTable.istAnfrage(RIPTable.anfrageText()));
    }
}
