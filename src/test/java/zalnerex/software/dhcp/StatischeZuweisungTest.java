/*
 * Stores a notebook's MAC in lowercase with hyphens as a static DHCP assignment on a server. It
 * then checks that Netz.statischeZuweisung still finds the fixed address for that notebook.
 */
package zalnerex.software.dhcp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import zalnerex.hardware.knoten.Notebook;
import zalnerex.hardware.knoten.Rechner;
import zalnerex.modern.lernpfad.Netz;

/** Eine feste Zuordnung mit '-' eingegeben gilt fuer den Lernpfad (Standard 7.5) wie mit ':'. */
class StatischeZuweisungTest {

    @Test
    void macMitBindestrichenPasstZurKarte() {
        Rechner server = new Rechner();
        Notebook lehrer = new Notebook();
        String mac = lehrer.getNetzwerkInterfaces().get(0).getMac();
        server.getSystemSoftware().getDHCPServer().addStaticAssignment(mac.replace(':', '-').toLowerCase(), "192.168.0.13");
        // Netz.mac supplies the card's MAC in its own spelling, so the lookup succeeds only if
        // both spellings are treated alike.
        assertEquals("192.168.0.13", Netz.statischeZuweisung(server, Netz.mac(lehrer)));
    }
}
