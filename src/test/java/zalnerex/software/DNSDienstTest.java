/*
 * Builds a small routed network in which one host runs a DNS server loaded from record text. A
 * client on the far side of the router then resolves names through its operating system and
 * through terminal commands. Finally the test reads back the DNS messages that passed the client's
 * network card. aufbauen rebuilds and starts every node before each test, and abbauen stops them
 * again, so the two tests share no state.
 */
package zalnerex.software;

import static org.junit.jupiter.api.Assertions.*;
import static zalnerex.software.Aufbau.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import zalnerex.hardware.Verbindung;
import zalnerex.hardware.knoten.Rechner;
import zalnerex.hardware.knoten.Switch;
import zalnerex.hardware.knoten.Vermittlungsrechner;
import zalnerex.software.dns.DNSNachricht;
import zalnerex.software.dns.DNSServer;
import zalnerex.software.dns.ResourceRecord;
import zalnerex.software.lokal.Terminal;

/** DNS: Server mit A- und MX-Eintraegen, Aufloesung, nslookup, host und ping mit Namen. */
class DNSDienstTest {

    // dns und shop im Netz 198.51.100.0/24 hinter dem Router r; client im Netz 192.168.10.0/24
    private Rechner dns, shop, client;
    private Switch sw;
    private Vermittlungsrechner r;
    private DNSServer server;

    @BeforeEach
    void aufbauen() {
        // The delay is set on the class before any node or cable exists, not per connection.
        Verbindung.setzeVerzoegerung(1);
        dns = rechner("198.51.100.53", "198.51.100.1");
        shop = rechner("198.51.100.80", "198.51.100.1");
        client = rechner("192.168.10.11", "192.168.10.1");
        sw = new Switch();
        r = router("198.51.100.1", "192.168.10.1");
        kabel(r, sw);
        kabel(dns, sw);
        kabel(shop, sw);
        kabel(r, client);
        os(client).setDNSServer("198.51.100.53");
        // The cast relies on installiereSoftware returning an instance of the class it was given
        // by name.
        server = (DNSServer) os(dns).installiereSoftware(DNSServer.class.getName());
        // The last line, kaputt, has no type and no value. The first test expects 3 records, so
        // such a line is dropped rather than stored.
        server.setEintraegeText("www.ravensberger24.de A 198.51.100.80\n"
                + "ravensberger24.de MX mail.ravensberger24.de\nmail.ravensberger24.de A 198.51.100.25\nkaputt\n");
        server.setAktiv(true);
        starten(dns, shop, client, sw, r);
    }

    @AfterEach
    void abbauen() {
        beenden(dns, shop, client, sw, r);
    }

    @Test
    void namenUndMailserverAufloesen() throws Exception {
        assertEquals(3, server.holeResourceRecords().size(), "die unvollstaendige Zeile faellt weg");
        // Waits up to 2000 ms for the server to report that it runs, because lookups sent earlier
        // would go unanswered.
        assertTrue(Warten.bis(server::laeuft, 2000));
        assertEquals("198.51.100.80", os(client).aufloesen("www.ravensberger24.de"));
        // Mixed case and a trailing root dot still give the same address, so lookups ignore both.
        assertEquals("198.51.100.80", os(client).aufloesen("WWW.Ravensberger24.de."));
        assertEquals("mail.ravensberger24.de", os(client).aufloesenMX("ravensberger24.de"));
        assertNull(os(client).aufloesen("gibt.es.nicht"));
        // An address literal comes back exactly as given.
        assertEquals("10.1.2.3", os(client).aufloesen("10.1.2.3"));

        Terminal t = (Terminal) os(client).installiereSoftware(Terminal.class.getName());
        // The output of all five commands is checked as one string, so each assertion below only
        // proves that the text appears somewhere in it.
        String text = Warten.befehle(t, "nslookup www.ravensberger24.de", "host ravensberger24.de",
                "nslookup -type=mx ravensberger24.de", "nslookup gibt.es.nicht", "ping -n 1 www.ravensberger24.de");
        assertTrue(text.contains("198.51.100.53") && text.contains("198.51.100.80"), text);
        assertTrue(text.contains("mail.ravensberger24.de"), text);
        assertTrue(text.contains("NXDOMAIN"), text);
        // The ping by name is answered with TTL 63, which is 64 less one hop through r.
        assertTrue(text.contains("TTL=63"), "ping mit Namen wird beantwortet: " + text);

        // was der Beobachter des Lernpfads an der Karte des Clients liest
        boolean mx = false, unbekannt = false, anfrage = false;
        for (String daten : Warten.udpTexte(mac(client))) {
            // Skips UDP payloads that lack the three header fields in text form, so only DNS
            // messages are parsed.
            if (!(daten.contains("ID=") && daten.contains("QR=") && daten.contains("RCODE="))) continue;
            DNSNachricht n = new DNSNachricht(daten);
            // QR 0 marks a query. QR 1 with RCODE 3 is a response reporting a name that does not
            // exist, as in the DNS standard.
            anfrage |= n.getQueryResponse() == 0;
            unbekannt |= n.getQueryResponse() == 1 && n.getRcode() == 3;
            for (ResourceRecord rr : n.holeAntwortResourceRecords()) {
                mx |= rr.getType().equals("MX") && rr.getRdata().equals("mail.ravensberger24.de");
            }
        }
        // A query, an unknown-name answer and the MX answer must each be seen at least once.
        assertTrue(anfrage && unbekannt && mx);
    }

    @Test
    void ausgeschalteterServerAntwortetNicht() {
        server.setAktiv(false);
        assertFalse(server.laeuft());
        // With the server switched off, resolution yields null rather than throwing.
        assertNull(os(client).aufloesen("www.ravensberger24.de"));
        server.setAktiv(true);
        assertTrue(server.laeuft());
        // Switching the server back on restores answers without restarting the node.
        assertEquals("198.51.100.80", os(client).aufloesen("www.ravensberger24.de"));
    }
}
