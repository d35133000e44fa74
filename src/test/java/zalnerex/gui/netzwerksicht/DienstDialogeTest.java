package zalnerex.gui.netzwerksicht;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Container;
import java.awt.Component;
import java.awt.Window;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.junit.jupiter.api.Test;

import zalnerex.gui.anwendungssicht.GUIApplicationDNSServerWindow;
import zalnerex.gui.anwendungssicht.GUIDesktopWindow;
import zalnerex.gui.anwendungssicht.GUIApplicationWindow;
import zalnerex.gui.anwendungssicht.NatViewer;
import zalnerex.hardware.knoten.Gateway;
import zalnerex.hardware.knoten.Rechner;
import zalnerex.hardware.knoten.Vermittlungsrechner;
import zalnerex.rahmenprogramm.I18n;
import zalnerex.software.dhcp.DHCPServer;
import zalnerex.software.dns.DNSServer;
import zalnerex.software.firewall.Firewall;
import zalnerex.software.firewall.FirewallRule;
import zalnerex.software.system.GatewayFirmware;
import zalnerex.software.system.VermittlungsrechnerBetriebssystem;

/** Die Dialoge und Fenster der Dienste, mit den privaten Feldern, die zalnerex.modern.Dialoge liest. */
class DienstDialogeTest {

    private static Object feld(Object o, String name) throws Exception {
        for (Class<?> k = o.getClass(); k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException weiter) {
                // Oberklasse
            }
        }
        throw new NoSuchFieldException(name);
    }

    private static List<AbstractButton> knoepfe(Container c) {
        List<AbstractButton> liste = new ArrayList<>();
        for (Component k : c.getComponents()) {
            if (k instanceof AbstractButton) liste.add((AbstractButton) k);
            if (k instanceof Container) liste.addAll(knoepfe((Container) k));
        }
        return liste;
    }

    private static AbstractButton knopf(Container c, String schluessel) {
        String text = I18n.messages.getString(schluessel);
        return knoepfe(c).stream().filter(b -> text.equals(b.getText())).findFirst().orElseThrow();
    }

    private static void imEdt(ThrowingRunnable r) throws Exception {
        Exception[] fehler = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                r.run();
            } catch (Exception e) {
                fehler[0] = e;
            }
        });
        if (fehler[0] != null) throw fehler[0];
    }

    interface ThrowingRunnable {
        void run() throws Exception;
    }

    @Test
    void dhcpDialogUebernimmtEinstellungenUndFesteZuordnungen() throws Exception {
        Rechner pc = new Rechner();
        pc.getNetzwerkInterfaces().get(0).setIp("192.168.10.2");
        pc.getSystemSoftware().setStandardGateway("192.168.10.1");
        pc.getSystemSoftware().setDNSServer("203.0.113.53");
        DHCPServer server = pc.getSystemSoftware().getDHCPServer();
        imEdt(() -> {
            JDHCPKonfiguration d = new JDHCPKonfiguration(null, server);
            assertSame(server, feld(d, "server"));
            JTable tabelle = (JTable) feld(d, "staticAddressTable");
            assertEquals(2, tabelle.getColumnCount());
            assertEquals("192.168.10.1", ((JTextField) feld(d, "gateway")).getText(), "vom eigenen Rechner");
            ((JTextField) feld(d, "untergrenze")).setText("192.168.10.50");
            ((JTextField) feld(d, "obergrenze")).setText("192.168.10.99");
            ((JTextField) feld(d, "neueMac")).setText("0a:00:00:00:00:42");
            ((JTextField) feld(d, "neueIp")).setText("192.168.10.77");
            knopf(d, "jdhcpkonfiguration_msg12").doClick();
            ((javax.swing.JCheckBox) feld(d, "aktiv")).setSelected(true);
            knopf(d, "jdhcpkonfiguration_msg15").doClick();
            assertEquals("192.168.10.50", server.getUntergrenze());
            assertEquals("192.168.10.99", server.getObergrenze());
            assertEquals("255.255.255.0", server.getSubnetzmaske());
            assertTrue(server.isAktiv());
            assertEquals("192.168.10.77", server.holeStaticAssignedAddresses().get(0).getIp());
            assertEquals("0A:00:00:00:00:42", server.holeStaticAssignedAddresses().get(0).getMAC());
            knopf(d, "jdhcpkonfiguration_msg14");
            ((JTextField) feld(d, "untergrenze")).setText("192.168.10.");
            assertFalse(d.uebernehmen(), "ungueltige Adresse");
            assertEquals("192.168.10.50", server.getUntergrenze());
            d.dispose();
        });
    }

    @Test
    void dialogeUebernimmtTabelleBeimBestaetigen() throws Exception {
        Rechner pc = new Rechner();
        DHCPServer server = pc.getSystemSoftware().getDHCPServer();
        imEdt(() -> {
            JDHCPKonfiguration d = new JDHCPKonfiguration(null, server);
            Method m = Class.forName("zalnerex.modern.Dialoge").getDeclaredMethod("beimOeffnen", Window.class);
            m.setAccessible(true);
            m.invoke(null, d);
            ((DefaultTableModel) ((JTable) feld(d, "staticAddressTable")).getModel())
                    .addRow(new Object[] { "0A:00:00:00:00:43", "192.168.10.78" });
            knopf(d, "jdhcpkonfiguration_msg15").doClick();
        });
        imEdt(() -> { });
        assertEquals(1, server.holeStaticAssignedAddresses().size());
        assertEquals("192.168.10.78", server.holeStaticAssignedAddresses().get(0).getIp());
    }

    @Test
    void firewallDialogMitRegelnUndStandardaktion() throws Exception {
        Vermittlungsrechner r = new Vermittlungsrechner();
        Firewall fw = ((VermittlungsrechnerBetriebssystem) r.getSystemSoftware()).holeFirewall();
        imEdt(() -> {
            JFirewallDialog d = new JFirewallDialog(null, fw, "R1");
            @SuppressWarnings("unchecked")
            JComboBox<String> combo = (JComboBox<String>) feld(d, "defaultPolicyCombo");
            assertEquals(I18n.messages.getString("jfirewalldialog_msg33"), combo.getItemAt(0));
            assertEquals(I18n.messages.getString("jfirewalldialog_msg34"), combo.getItemAt(1));
            JTable tabelle = (JTable) feld(d, "ruleTable");
            knopf(d, "jfirewalldialog_msg11").doClick();
            tabelle.setValueAt("192.168.178.50", 0, 0);
            tabelle.setValueAt("198.51.100.80", 0, 2);
            FirewallEditor editor = d.editor();
            editor.aktiv.setSelected(true);
            assertTrue(editor.uebernehmen());
            FirewallRule regel = fw.getRuleset().get(0);
            assertEquals("192.168.178.50", regel.srcIP);
            assertEquals("255.255.255.255", regel.srcMask, "fehlende Maske: genau diese Adresse");
            assertEquals(6, regel.protocol);
            assertEquals(80, regel.port);
            assertEquals(0, regel.action);
            assertTrue(fw.isActivated());
            assertEquals(1, fw.getDefaultPolicy());
            tabelle.setValueAt("99999", 0, 5);
            assertFalse(editor.uebernehmen());
            d.dispose();
        });
    }

    @Test
    void portweiterleitungUndNatTabelle() throws Exception {
        Gateway heim = new Gateway();
        heim.holeWANInterface().setIp("203.0.113.3");
        GatewayFirmware fw = heim.getSystemSoftware();
        imEdt(() -> {
            JPortForwardingDialog d = new JPortForwardingDialog(null, fw);
            JTable tabelle = (JTable) feld(d, "staticTable");
            knopf(d, "jportforwardingdialog_msg6").doClick();
            tabelle.setValueAt("192.168.178.10", 0, 2);
            assertTrue(d.uebernehmen());
            assertArrayEquals(new String[] { "TCP", "8080", "192.168.178.10", "80" }, fw.getStaticNAT().get(0));
            d.dispose();

            ((zalnerex.software.nat.NatGateway) fw.holeFirewall()).getNATTable().ausgehend(6, "192.168.178.50", 40000,
                    "198.51.100.80", 80, fw.getStaticNAT());
            NatViewer v = NatViewer.zeigen(heim);
            assertSame(heim, v.getGateway());
            assertEquals(1, v.anzahlZeilen());
            NatViewer.alleSchliessen();
        });
    }

    @Test
    void knoepfeInDenKnoteneinstellungen() throws Exception {
        imEdt(() -> {
            JPanel router = DienstKnoepfe.zeile(new Vermittlungsrechner(), () -> { });
            assertNotNull(knopf(router, "jroutingdialog_msg1"));
            assertNotNull(knopf(router, "jfirewalldialog_msg1"));
            assertNotNull(knopf(router, "jroutingdialog_msg2"));
            JPanel heim = DienstKnoepfe.zeile(new Gateway(), () -> { });
            assertNotNull(knopf(heim, "jdhcpkonfiguration_msg1"));
            assertNotNull(knopf(heim, "jportforwardingdialog_msg1"));
            assertNotNull(knopf(DienstKnoepfe.zeile(new Rechner(), () -> { }), "jdhcpkonfiguration_msg1"));
        });
    }

    @Test
    void routingTabelleUndRip() throws Exception {
        Vermittlungsrechner r = new Vermittlungsrechner();
        r.getNetzwerkInterfaces().get(0).setIp("10.0.0.1");
        imEdt(() -> {
            JRoutingTabelleDialog d = new JRoutingTabelleDialog(null, r.getSystemSoftware());
            knopf(d, "jroutingdialog_msg7").doClick();
            DefaultTableModel m = (DefaultTableModel) ((JTable) feld(d, "manuellTabelle")).getModel();
            m.setValueAt("172.16.0.0", 0, 0);
            m.setValueAt("10.0.0.2", 0, 3);
            ((javax.swing.JCheckBox) feld(d, "rip")).setSelected(true);
            assertTrue(d.uebernehmen());
            assertArrayEquals(new String[] { "172.16.0.0", "255.255.255.0", "10.0.0.1", "10.0.0.2" },
                    r.getSystemSoftware().getWeiterleitungstabelle().getManuelleTabelle().get(0));
            assertTrue(r.getSystemSoftware().isRipEnabled());
            d.dispose();
        });
    }

    @Test
    void dnsServerFenster() throws Exception {
        Rechner pc = new Rechner();
        DNSServer dns = (DNSServer) pc.getSystemSoftware().installiereSoftware(DNSServer.class.getName());
        imEdt(() -> {
            GUIDesktopWindow fenster = GUIDesktopWindow.zeigen(pc);
            GUIApplicationWindow w = fenster.getDesktop().oeffneAnwendung(DNSServer.class.getName());
            assertTrue(w instanceof GUIApplicationDNSServerWindow);
            JTextField[] mx = ((List<JTextField[]>) feld(w, "eingaben")).get(1);
            mx[0].setText("ravensberger24.de");
            mx[1].setText("mail.ravensberger24.de");
            knoepfe(w).stream().filter(b -> b.getText().equals(I18n.messages.getString("dnsserver_msg12"))).toList().get(1)
                    .doClick();
            knopf(w, "dnsserver_msg1").doClick();
            fenster.dispose();
        });
        assertEquals(1, dns.holeResourceRecords().size());
        assertEquals("MX", dns.holeResourceRecords().get(0).getType());
        assertTrue(dns.isAktiv());
    }
}
