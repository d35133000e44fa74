/*
 * Builds the row of service buttons for a node's settings, chosen by the node's type and system
 * software. Hosts and gateways get DHCP, gateways also get firewall and port forwarding, and other
 * nodes running a VermittlungsrechnerBetriebssystem get an RIP checkbox, a routing table button
 * and a firewall button. Each button creates its dialog on click, with the row's window as owner,
 * calls setVisible(true) and then runs a follow-up action.
 */
package zalnerex.gui.netzwerksicht;

import static zalnerex.gui.netzwerksicht.DialogBausteine.*;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import zalnerex.hardware.knoten.Gateway;
import zalnerex.hardware.knoten.Host;
import zalnerex.hardware.knoten.Knoten;
import zalnerex.software.system.GatewayFirmware;
import zalnerex.software.system.InternetKnotenBetriebssystem;
import zalnerex.software.system.VermittlungsrechnerBetriebssystem;

/**
 * Knoepfe der Knoteneinstellungen fuer die Dienste: DHCP-Server (Rechner, Heimrouter), Firewall
 * und Portweiterleitung (Heimrouter), Routing-Tabelle, RIP und Firewall (Router).
 */
public final class DienstKnoepfe {

    private DienstKnoepfe() {
    }

    /** Die Zeile mit den Knoepfen fuer den Knoten; null, wenn er keine Dienste hat. */
    public static JPanel zeile(Knoten k, Runnable geaendert) {
        JPanel z = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 3));
        z.setOpaque(false);
        z.setAlignmentX(Component.LEFT_ALIGNMENT);
        if (k instanceof Host || k instanceof Gateway) {
            // Host and gateway software are both treated as InternetKnotenBetriebssystem here.
            InternetKnotenBetriebssystem os = (InternetKnotenBetriebssystem) k.getSystemSoftware();
            // The dialog is built anew on every click, so it always loads the server's current
            // values.
            z.add(knopf(z, "jdhcpkonfiguration_msg1", w -> new JDHCPKonfiguration(w, os.getDHCPServer())));
        }
        if (k instanceof Gateway) {
            GatewayFirmware fw = ((Gateway) k).getSystemSoftware();
            z.add(knopf(z, "jfirewalldialog_msg1", w -> new JFirewallDialog(w, fw.holeFirewall(), k.getName())));
            z.add(knopf(z, "jportforwardingdialog_msg1", w -> new JPortForwardingDialog(w, fw)));
        } else if (k.getSystemSoftware() instanceof VermittlungsrechnerBetriebssystem) {
            VermittlungsrechnerBetriebssystem os = (VermittlungsrechnerBetriebssystem) k.getSystemSoftware();
            JCheckBox rip = new JCheckBox(text("jroutingdialog_msg2"), os.isRipEnabled());
            rip.setName("rip");
            rip.setOpaque(false);
            // The checkbox writes straight through to the system software and reports the change;
            // no dialog is involved.
            rip.addActionListener(e -> {
                os.setRipEnabled(rip.isSelected());
                geaendert.run();
            });
            z.add(rip);
            // Once setVisible returns, the RIP state is read back from the system software so the
            // checkbox matches what the routing dialog left, and the change callback runs whether
            // or not anything changed.
            z.add(knopf(z, "jroutingdialog_msg1", w -> new JRoutingTabelleDialog(w, os), () -> {
                rip.setSelected(os.isRipEnabled());
                geaendert.run();
            }));
            z.add(knopf(z, "jfirewalldialog_msg1", w -> new JFirewallDialog(w, os.holeFirewall(), k.getName())));
        }
        // Null tells the caller to show no row, for example for a node that is neither host nor
        // gateway and has no router software.
        return z.getComponentCount() == 0 ? null : z;
    }

    private static JButton knopf(Component bezug, String schluessel, java.util.function.Function<Window, java.awt.Dialog> dialog) {
        return knopf(bezug, schluessel, dialog, () -> { });
    }

    private static JButton knopf(Component bezug, String schluessel, java.util.function.Function<Window, java.awt.Dialog> dialog,
            Runnable danach) {
        JButton b = new JButton(text(schluessel));
        b.setName(schluessel);
        b.addActionListener(e -> {
            // The owner window is resolved at click time, because the row may not yet belong to a
            // window when it is built.
            dialog.apply(SwingUtilities.getWindowAncestor(bezug)).setVisible(true);
            danach.run();
        });
        return b;
    }
}
