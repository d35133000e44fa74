/*
 * Checks the text form of DHCP messages, both as written by toString and as read back by lesen,
 * and the MAC comparison of a fixed address assignment.
 */
package zalnerex.software.dhcp;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DHCPNachrichtTest {

    @Test
    void textWieDerBeobachterIhnLiest() {
        String text = new DHCPNachricht(DHCPNachricht.ACK).setze("chaddr", "0A:00:00:00:00:07")
                .setze("yiaddr", "192.168.178.50").setze("router", "192.168.178.1").setze("dns", "").toString();
        assertTrue(text.startsWith("DHCPACK\n"));
        // After the first line "DHCPACK", the text splits into alternating names and values, so
        // pairs start at index 1. The empty dns field must not appear at all.
        String[] teile = text.split("[\n=]");
        Map<String, String> felder = new HashMap<>();
        for (int i = 1; i + 1 < teile.length; i += 2) felder.put(teile[i].trim(), teile[i + 1].trim());
        assertEquals("0A:00:00:00:00:07", felder.get("chaddr"));
        assertEquals("192.168.178.50", felder.get("yiaddr"));
        assertFalse(felder.containsKey("dns"));
        DHCPNachricht gelesen = DHCPNachricht.lesen(text);
        assertEquals("DHCPACK", gelesen.getTyp());
        assertEquals("192.168.178.1", gelesen.hole("router"));
        // A field that is absent from the text reads as the empty string, not null.
        assertEquals("", gelesen.hole("mask"));
        // DNS-style text without a DHCP type yields null instead of a message.
        assertNull(DHCPNachricht.lesen("ID=1\nQR=0\nRCODE=0"));
    }

    @Test
    void zuordnungVergleichtMac() {
        // The assignment is given a lowercase, hyphenated MAC, but it compares and reports the MAC
        // in uppercase colon form.
        DHCPAddressAssignment z = new DHCPAddressAssignment("0a-00-00-00-00-07", "192.168.178.50");
        assertTrue(z.passt("0A:00:00:00:00:07"));
        assertFalse(z.passt("0A:00:00:00:00:08"));
        assertEquals("0A:00:00:00:00:07", z.getMAC());
    }
}
