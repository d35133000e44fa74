/*
 * Builds a small network with a, b and router r on a switch and c on r's second card. The tests
 * then exercise the stack from below: ping over the switch and across the router, TTL expiry and
 * unreachable replies, TCP message integrity and reset, the packet recorder Lauscher, and terminal
 * commands. aufbauen starts all five nodes before each test, and abbauen stops them.
 */
package zalnerex.software;

import static org.junit.jupiter.api.Assertions.*;
import static zalnerex.software.Aufbau.*;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import zalnerex.hardware.Verbindung;
import zalnerex.hardware.knoten.Rechner;
import zalnerex.hardware.knoten.Switch;
import zalnerex.hardware.knoten.Vermittlungsrechner;
import zalnerex.rahmenprogramm.nachrichten.Lauscher;
import zalnerex.software.lokal.Terminal;
import zalnerex.software.transportschicht.ServerSocket;
import zalnerex.software.transportschicht.TCPSocket;
import zalnerex.software.vermittlungsschicht.IcmpPaket;

/** Ping ueber Switch und Router, TCP, Lauscher und Terminal in einem kleinen Netz. */
class StapelTest {

    // a, b und r (Karte 0) am Switch im Netz 192.168.0.0/24; c direkt an r (Karte 1) im Netz 10.0.0.0/24
    private Rechner a, b, c;
    private Switch sw;
    private Vermittlungsrechner r;

    @BeforeEach
    void aufbauen() {
        Verbindung.setzeVerzoegerung(1);
        a = rechner("192.168.0.10", "192.168.0.1");
        b = rechner("192.168.0.11", "192.168.0.1");
        c = rechner("10.0.0.5", "10.0.0.1");
        sw = new Switch();
        r = router("192.168.0.1", "10.0.0.1");
        kabel(a, sw);
        kabel(b, sw);
        kabel(r, sw);
        kabel(r, c);
        starten(a, b, c, sw, r);
    }

    @AfterEach
    void abbauen() {
        beenden(a, b, c, sw, r);
    }

    @Test
    void pingUeberSwitchUndRouter() {
        IcmpPaket antwort = os(a).holeIcmp().ping("192.168.0.11", 64, 1, 2000);
        assertNotNull(antwort);
        assertTrue(antwort.isEchoResponse());
        assertEquals("192.168.0.11", antwort.getSender());
        // The switch has learned a's MAC from a's first frame, so it appears as the first column
        // of the first SAT row.
        assertEquals(mac(a), sw.getSystemSoftware().holeSAT().get(0).get(0));

        antwort = os(a).holeIcmp().ping("10.0.0.5", 64, 2, 2000);
        assertTrue(antwort != null && antwort.isEchoResponse());
        // 64 less one hop through r gives 63.
        assertEquals(63, antwort.getTtl(), "der Router verringert die TTL");

        // Sent with TTL 1, the packet dies at r, which answers with time exceeded from its address
        // on a's side.
        antwort = os(a).holeIcmp().ping("10.0.0.5", 1, 3, 2000);
        assertEquals(IcmpPaket.ZEIT_UEBERSCHRITTEN, antwort.getIcmpType());
        assertEquals("192.168.0.1", antwort.getSender());

        // .99 is in a's own subnet, so no router is involved. Nobody answers, and the result is
        // null after 1000 ms.
        assertNull(os(a).holeIcmp().ping("192.168.0.99", 64, 4, 1000), "unbenutzte Adresse antwortet nicht");
        antwort = os(c).holeIcmp().ping("192.168.0.99", 64, 5, 3000);
        // From c the packet goes through r, and r reports the target as unreachable.
        assertEquals(IcmpPaket.UNERREICHBAR, antwort.getIcmpType(), "Router meldet: Ziel nicht erreichbar");
    }

    @Test
    void tcpNachrichtenBleibenGanz() throws Exception {
        ServerSocket server = new ServerSocket(os(b), 5000);
        Thread echo = new Thread(() -> {
            // Handles only one connection. It echoes each message until empfangen returns null,
            // which happens on a 5000 ms timeout or a close, and then closes.
            TCPSocket s = server.oeffnen();
            for (String m; (m = s.empfangen(5000)) != null;) s.senden("echo:" + m);
            s.schliessen();
        });
        echo.start();
        TCPSocket client = new TCPSocket(os(c), "192.168.0.11", 5000);
        client.verbinden();
        assertTrue(client.istVerbunden());
        // 4000 characters ending in a newline, then a message with a newline in its middle. Each
        // reply must arrive whole, so message borders survive segmentation and an embedded newline
        // does not split a message.
        char[] lang = new char[4000];
        Arrays.fill(lang, 'x');
        lang[3999] = '\n';
        client.senden(new String(lang));
        client.senden("zwei\nZeilen");
        assertEquals("echo:" + new String(lang), client.empfangen(3000));
        assertEquals("echo:zwei\nZeilen", client.empfangen(3000));
        client.schliessen();
        // Closing the client ends the echo loop, so the thread must finish within 3000 ms.
        echo.join(3000);
        assertFalse(echo.isAlive());
        server.schliessen();

        long start = System.currentTimeMillis();
        // Nothing listens on 5001. The reset must turn into an IOException in under 2000 ms, not
        // after a timeout.
        assertThrows(IOException.class, () -> new TCPSocket(os(c), "192.168.0.11", 5001).verbinden());
        assertTrue(System.currentTimeMillis() - start < 2000, "RST statt Zeitablauf");
    }

    @Test
    void lauscherZeichnetPingInBeidenRichtungenAuf() {
        assertNotNull(os(a).holeIcmp().ping("192.168.0.11", 64, 7, 2000));
        // Rows recorded at a's card have 7 columns: 0 is a number starting at 1, 2 the source, 3
        // the destination, 4 the protocol and 5 the layer name.
        Object[][] zeilen = Lauscher.getLauscher().getDaten(mac(a), false, 0);
        List<String> gesehen = new ArrayList<>();
        for (Object[] z : zeilen) {
            assertEquals(7, z.length);
            gesehen.add(z[4] + " " + z[2] + ">" + z[3] + " " + z[5]);
        }
        String schicht = Lauscher.PROTOKOLL_SCHICHTEN[1];
        // ARP request and reply as well as ICMP request and reply must each be recorded, both
        // under layer name index 1.
        assertTrue(gesehen.contains("ARP 192.168.0.10>192.168.0.11 " + schicht), gesehen.toString());
        assertTrue(gesehen.contains("ARP 192.168.0.11>192.168.0.10 " + schicht), gesehen.toString());
        assertTrue(gesehen.contains("ICMP 192.168.0.10>192.168.0.11 " + schicht), gesehen.toString());
        assertTrue(gesehen.contains("ICMP 192.168.0.11>192.168.0.10 " + schicht), gesehen.toString());
        assertEquals("1", zeilen[0][0].toString());
        assertEquals(4, Lauscher.PROTOKOLL_SCHICHTEN.length);
        assertSame(a.getNetzwerkInterfaces().get(0), Lauscher.getLauscher().getInterfaceByID(mac(a)));
    }

    @Test
    void terminalZeigtPingArpUndRoute() throws Exception {
        Terminal t = (Terminal) os(a).installiereSoftware(Terminal.class.getName());
        StringBuilder ausgabe = new StringBuilder();
        // The observer may run on the terminal's thread, so appending and reading the buffer both
        // lock it.
        t.addObserver((o, text) -> {
            if (text != null) synchronized (ausgabe) { ausgabe.append(text); }
        });
        for (String befehl : new String[] { "ping -n 1 192.168.0.11", "arp", "route", "tracert 10.0.0.5", "ipconfig" }) {
            t.befehlAusfuehren(befehl);
            // Waits up to 100 × 50 ms, that is 5 s, for each command to finish before the next one
            // starts.
            for (int i = 0; i < 100 && t.isBeschaeftigt(); i++) Thread.sleep(50);
        }
        String text;
        synchronized (ausgabe) {
            text = ausgabe.toString();
        }
        assertTrue(text.contains("TTL=64"), text);
        assertTrue(text.contains(mac(b)), "arp zeigt die MAC von b: " + text);
        assertTrue(text.contains("| 0.0.0.0         | 0.0.0.0         | 192.168.0.1     | 192.168.0.10    |"), text);
        // tracert lists r as hop 1 and c as hop 2.
        assertTrue(text.contains("  1  192.168.0.1") && text.contains("  2  10.0.0.5"), text);
        assertTrue(text.contains("192.168.0.10"), text);
    }
}
