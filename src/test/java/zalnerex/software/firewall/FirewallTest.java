/*
 * Checks the firewall's packet decisions. The first matching rule decides, masks and empty fields
 * widen a rule, -1 for protocol or port matches anything, and the default applies when no rule
 * matches. Replies to allowed connections pass, and the rule list survives its text form. The
 * helper firewall adds rules in order, sets the default and activates the firewall. In these
 * tests, action 1 lets a packet through and 0 drops it.
 */
package zalnerex.software.firewall;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class FirewallTest {

    private static final String TABLET = "192.168.178.50", SHOP = "198.51.100.80";

    /**
     * Rules are added in the given order, which is the order in which they are checked. Activation
     * comes after the default has been set.
     */
    private static Firewall firewall(int standard, FirewallRule... regeln) {
        Firewall fw = new Firewall();
        for (FirewallRule r : regeln) fw.getRuleset().add(r);
        fw.setDefaultPolicy(standard);
        fw.setActivated(true);
        return fw;
    }

    @Test
    void ersteTreffendeRegelEntscheidet() {
        Firewall fw = firewall(1,
                new FirewallRule(TABLET, "255.255.255.255", SHOP, "255.255.255.255", 6, 80, 1),
                new FirewallRule(TABLET, "255.255.255.255", "", "", 6, 80, 0));
        // The packet to the shop matches the first rule and passes. Another host on port 80 skips
        // that rule, matches the second and is dropped, although the default of 1 would have let
        // it through.
        assertTrue(fw.durchlassen(TABLET, 40000, SHOP, 80, 6));
        assertFalse(fw.durchlassen(TABLET, 40001, "198.51.100.30", 80, 6));
    }

    @Test
    void maskeUndLeereAdressen() {
        FirewallRule netz = new FirewallRule("192.168.178.0", "255.255.255.0", "", "", -1, -1, 0);
        assertTrue(netz.trifft("192.168.178.99", "1.2.3.4", 17, 53));
        assertFalse(netz.trifft("192.168.179.1", "1.2.3.4", 17, 53));
        // An empty source mask is not a wildcard the way an empty address is: the rule matches
        // nothing, not even the tablet itself.
        FirewallRule ohneMaske = new FirewallRule(TABLET, "", "", "", -1, -1, 0);
        assertFalse(ohneMaske.trifft(TABLET, SHOP, 6, 80), "ungueltige Maske passt nie (wie in den Regeln des Lernpfads)");
        // A null source with a null mask behaves like an empty one and matches any sender.
        FirewallRule ziel = new FirewallRule(null, null, SHOP, "255.255.255.255", -1, -1, 0);
        assertTrue(ziel.trifft("10.0.0.1", SHOP, 1, -1));
        assertFalse(ziel.trifft("10.0.0.1", "198.51.100.81", 1, -1));
    }

    @Test
    void protokollUndPort() {
        FirewallRule tcp80 = new FirewallRule("", "", "", "", 6, 80, 0);
        assertTrue(tcp80.trifft(TABLET, SHOP, 6, 80));
        assertFalse(tcp80.trifft(TABLET, SHOP, 17, 80));
        assertFalse(tcp80.trifft(TABLET, SHOP, 6, 443));
        assertFalse(tcp80.trifft(TABLET, SHOP, 1, -1), "Ping hat keinen Port");
        FirewallRule jederPort = new FirewallRule("", "", "", "", 17, -1, 0);
        assertTrue(jederPort.trifft(TABLET, SHOP, 17, 5353));
        // Protocol -1 with port 80 matches port 80 over UDP and TCP alike.
        FirewallRule alles = new FirewallRule("", "", "", "", -1, 80, 0);
        assertTrue(alles.trifft(TABLET, SHOP, 17, 80));
        assertTrue(alles.trifft(TABLET, SHOP, 6, 80));
    }

    @Test
    void standardaktionUndAus() {
        Firewall fw = firewall(0, new FirewallRule("", "", SHOP, "255.255.255.255", 6, 80, 1));
        // The only rule covers TCP port 80 to the shop, so the DHCP packet falls through to the
        // default of 0.
        assertFalse(fw.durchlassen(TABLET, 68, "255.255.255.255", 67, 17), "Standard verwerfen sperrt auch DHCP");
        // aktion returns the decision for a packet without ports, here 0 from the default.
        assertEquals(0, fw.aktion(TABLET, "8.8.8.8", 1, -1));
        assertEquals(1, fw.holeVerworfene().size());
        fw.setActivated(false);
        // Once deactivated, the firewall passes the packet it dropped before.
        assertTrue(fw.durchlassen(TABLET, 68, "255.255.255.255", 67, 17));
    }

    @Test
    void antwortenAufZugelasseneVerbindungen() {
        Firewall fw = firewall(0, new FirewallRule(TABLET, "255.255.255.255", "", "", 6, 80, 1));
        // A packet from the shop's port 80 is dropped until the tablet has opened an allowed
        // connection. After that, only replies from port 80 to port 40000 get through.
        assertFalse(fw.durchlassen(SHOP, 80, TABLET, 40000, 6), "ohne Verbindung keine Antwort");
        assertTrue(fw.durchlassen(TABLET, 40000, SHOP, 80, 6));
        assertTrue(fw.durchlassen(SHOP, 80, TABLET, 40000, 6));
        assertFalse(fw.durchlassen(SHOP, 81, TABLET, 40000, 6));
    }

    @Test
    void regelnAlsText() {
        Firewall fw = new Firewall();
        fw.getRuleset().add(new FirewallRule(TABLET, "255.255.255.255", SHOP, "255.255.255.255", 6, 80, 0));
        fw.getRuleset().add(new FirewallRule());
        Firewall kopie = new Firewall();
        // getRegelnText and setRegelnText carry the rules over to a second firewall. The rule
        // built with the default constructor comes back with an empty source and port -1.
        kopie.setRegelnText(fw.getRegelnText());
        assertEquals(2, kopie.getRuleset().size());
        FirewallRule r = kopie.getRuleset().get(0);
        assertEquals(TABLET, r.srcIP);
        assertEquals(SHOP, r.destIP);
        assertEquals(6, r.protocol);
        assertEquals(80, r.port);
        assertEquals(0, r.action);
        assertEquals(-1, kopie.getRuleset().get(1).port);
        assertEquals("", kopie.getRuleset().get(1).srcIP);
    }
}
