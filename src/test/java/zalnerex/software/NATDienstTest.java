/*
 * Builds a home Gateway with card 0 on a WAN switch and card 1 on a LAN switch, with hosts on both
 * sides and a notebook that asks for its address by DHCP. Echo servers on the shop and the blog
 * record the peer address of each accepted socket, so the test can see which address the NAT put
 * on the wire. The first test covers outbound NAT, a ping through NAT, a port forward from 8080 to
 * port 80 and a DHCP lease. The second shows that a default drop policy also blocks DHCP until it
 * is changed back.
 */
package zalnerex.software;

import static org.junit.jupiter.api.Assertions.*;
import static zalnerex.software.Aufbau.*;

import java.io.IOException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import zalnerex.hardware.Verbindung;
import zalnerex.hardware.knoten.Gateway;
import zalnerex.hardware.knoten.Notebook;
import zalnerex.hardware.knoten.Rechner;
import zalnerex.hardware.knoten.Switch;
import zalnerex.software.dhcp.DHCPServer;
import zalnerex.software.firewall.FirewallRule;
import zalnerex.software.nat.NATEintrag;
import zalnerex.software.nat.NatGateway;
import zalnerex.software.system.GatewayFirmware;
import zalnerex.software.transportschicht.ServerSocket;
import zalnerex.software.transportschicht.TCPSocket;
import zalnerex.software.vermittlungsschicht.IcmpPaket;

/** Heimrouter: NAT mit WAN-Adresse, Portweiterleitung 8080 -> Blog:80 und DHCP im LAN. */
class NATDienstTest {

    // WAN 203.0.113.0/24: router .3, shop .80, draussen .20; LAN 192.168.178.0/24: router .1, tablet .50, blog .10
    private Rechner shop, draussen, tablet, blog;
    private Notebook laptop;
    private Switch wan, lan;
    private Gateway heim;
    private GatewayFirmware fw;
    private ServerSocket shopServer, blogServer;
    /**
     * Volatile because the server threads write these fields and the test thread reads them.
     */
    private volatile String gesehenVomShop, gesehenVomBlog;

    @BeforeEach
    void aufbauen() {
        Verbindung.setzeVerzoegerung(1);
        shop = rechner("203.0.113.80", "203.0.113.1");
        draussen = rechner("203.0.113.20", "203.0.113.1");
        tablet = rechner("192.168.178.50", "192.168.178.1");
        blog = rechner("192.168.178.10", "192.168.178.1");
        laptop = new Notebook();
        wan = new Switch();
        lan = new Switch();
        heim = new Gateway();
        fw = heim.getSystemSoftware();
        karte(heim, 0, "203.0.113.3", "203.0.113.1");
        karte(heim, 1, "192.168.178.1", "");
        kabel(heim, wan);
        kabel(heim, lan);
        kabel(shop, wan);
        kabel(draussen, wan);
        kabel(tablet, lan);
        kabel(blog, lan);
        kabel(laptop, lan);
        os(laptop).setDHCPKonfiguration(true);
        DHCPServer dhcp = fw.getDHCPServer();
        dhcp.setUntergrenze("192.168.178.100");
        dhcp.setObergrenze("192.168.178.150");
        dhcp.setDnsServer("203.0.113.53");
        dhcp.setAktiv(true);
        // One forwarding line: protocol, outer port, inner address, inner port.
        fw.setPortweiterleitungenText("TCP 8080 192.168.178.10 80\n");
        starten(shop, draussen, tablet, blog, laptop, wan, lan, heim);
        shopServer = echoServer(shop, v -> gesehenVomShop = v);
        blogServer = echoServer(blog, v -> gesehenVomBlog = v);
    }

    /**
     * For each accepted socket, the peer address is reported before the message is awaited. The
     * tablet's request therefore shows up at the shop as 203.0.113.3.
     */
    private static ServerSocket echoServer(Rechner r, java.util.function.Consumer<String> absender) {
        ServerSocket server = new ServerSocket(os(r), 80);
        Thread t = new Thread(() -> {
            for (TCPSocket s; (s = server.oeffnen()) != null;) {
                absender.accept(s.holeZielIPAdresse());
                String m = s.empfangen(3000);
                if (m != null) s.senden("echo:" + m);
            }
        });
        t.setDaemon(true);
        t.start();
        return server;
    }

    @AfterEach
    void abbauen() {
        shopServer.schliessen();
        blogServer.schliessen();
        beenden(shop, draussen, tablet, blog, laptop, wan, lan, heim);
    }

    @Test
    void natPortweiterleitungUndDhcp() throws Exception {
        NatGateway nat = (NatGateway) fw.holeFirewall();
        // A GatewayFirmware that belongs to no node reports an empty gateway address.
        DHCPServer leer = new zalnerex.software.system.GatewayFirmware().getDHCPServer();
        assertEquals("", leer.determineGatewayip(), "ohne Knoten kein Gateway");
        assertEquals("192.168.178.1", fw.getDHCPServer().determineGatewayip(), "beim Heimrouter die LAN-Adresse");
        // The dynamic table is empty before any traffic has crossed the gateway.
        assertEquals(0, nat.getNATTable().getDynamicNATTable().size());

        assertEquals("echo:GET /", abrufen(tablet, "203.0.113.80", 80));
        assertEquals("203.0.113.3", gesehenVomShop, "der Shop sieht die WAN-Adresse");
        assertTrue(nat.getNATTable().getDynamicNATTable().size() > 0);
        NATEintrag e = nat.getNATTable().holeEintraege().get(0);
        assertEquals("192.168.178.50", e.getInnenIp());
        assertEquals("203.0.113.80", e.getZielIp());

        IcmpPaket ping = os(tablet).holeIcmp().ping("203.0.113.80", 64, 1, 2000);
        assertTrue(ping != null && ping.isEchoResponse(), "Ping durch NAT");
        // The reply's sender is the shop's real address, so the return path is translated back
        // correctly.
        assertEquals("203.0.113.80", ping.getSender());

        assertEquals("echo:GET /", abrufen(draussen, "203.0.113.3", 8080), "Portweiterleitung 8080 -> Blog:80");
        assertEquals("203.0.113.20", gesehenVomBlog);
        // 8081 has no forwarding line, so the connection fails.
        assertThrows(IOException.class, () -> abrufen(draussen, "203.0.113.3", 8081));

        // Laptop im LAN per DHCP vom Heimrouter: Gateway ist dessen LAN-Adresse
        assertTrue(Warten.bis(() -> "192.168.178.100".equals(laptop.getNetzwerkInterfaces().get(0).getIp()), 5000));
        assertEquals("192.168.178.1", os(laptop).getStandardGateway());
        assertEquals("203.0.113.53", os(laptop).getDNSServer());
    }

    @Test
    void standardVerwerfenSperrtAuchDhcp() {
        // The firewall is activated with a default drop policy and no rules, so the laptop's DHCP
        // traffic is dropped as well.
        fw.holeFirewall().setDefaultPolicy(FirewallRule.VERWERFEN);
        fw.holeFirewall().setActivated(true);
        // Stopping the laptop, clearing its address and starting it again forces a new DHCP
        // request.
        beenden(laptop);
        laptop.getNetzwerkInterfaces().get(0).setIp("0.0.0.0");
        starten(laptop);
        // No address may arrive within 2500 ms.
        assertFalse(Warten.bis(() -> !"0.0.0.0".equals(laptop.getNetzwerkInterfaces().get(0).getIp()), 2500));
        fw.holeFirewall().setDefaultPolicy(FirewallRule.AKZEPTIEREN);
        // Once the policy accepts again, an address arrives within 6000 ms without restarting the
        // laptop.
        assertTrue(Warten.bis(() -> !"0.0.0.0".equals(laptop.getNetzwerkInterfaces().get(0).getIp()), 6000));
    }
}
