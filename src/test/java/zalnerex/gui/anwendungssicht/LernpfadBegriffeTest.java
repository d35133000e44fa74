/*
 * Checks that the desktop, the VPN server window and the firewall editor show the words the
 * learning path's steps use for them. The helpers collect label and button texts, or combo box
 * items, from a whole component tree. nennt accepts either the German term or the English one, so
 * the test passes in both languages.
 */
package zalnerex.gui.anwendungssicht;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import zalnerex.gui.netzwerksicht.FirewallEditor;
import zalnerex.hardware.knoten.Rechner;
import zalnerex.software.firewall.Firewall;
import zalnerex.software.vpn.VpnServer;

/** Die Oberflaeche nennt Knoepfe und Felder so, wie die Schritte des Lernpfads sie nennen. */
class LernpfadBegriffeTest {

    /**
     * Recurses into every Container, and JLabel and buttons are Containers too, so nested
     * components are found at any depth.
     */
    private static List<String> texte(Container c) {
        List<String> t = new ArrayList<>();
        for (Component k : c.getComponents()) {
            if (k instanceof JLabel) t.add(((JLabel) k).getText());
            if (k instanceof AbstractButton) t.add(((AbstractButton) k).getText());
            if (k instanceof Container) t.addAll(texte((Container) k));
        }
        return t;
    }

    private static boolean nennt(List<String> texte, String de, String en) {
        // The German term must match case for case. The English term is compared with the
        // lowercased text, so it has to be passed in lower case. Null texts, such as those of
        // icon-only labels, are skipped.
        return texte.stream().anyMatch(t -> t != null && (t.contains(de) || t.toLowerCase(Locale.ROOT).contains(en)));
    }

    @Test
    void softwareInstallationNetzImTunnelUndBlacklist() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            Rechner pc = new Rechner();
            pc.setName("VPN-Server");
            pc.getSystemSoftware().installiereSoftware(VpnServer.class.getName());
            GUIDesktopPanel d = GUIDesktopWindow.zeigen(pc).getDesktop();
            // The message lists every collected text, which shows what the desktop says if the
            // term is missing.
            assertTrue(nennt(texte(d), "Software-Installation", "software installation"), texte(d).toString());
            GUIApplicationWindow w = d.oeffneAnwendung(VpnServer.class.getName());
            assertTrue(nennt(texte(w), "Netz im Tunnel", "network in the tunnel"), texte(w).toString());
            // The editor is built on its own for a new Firewall, with no dialog or node around it.
            FirewallEditor editor = new FirewallEditor(new Firewall());
            assertTrue(nennt(List.of(comboText(editor)),
                    "akzeptieren (Blacklist)", "accept (blacklist)"));
        });
    }

    /**
     * Joins the items of every combo box in the tree into one string, each followed by '|', so
     * nennt can search all items at once.
     */
    private static String comboText(Container c) {
        StringBuilder s = new StringBuilder();
        for (Component k : c.getComponents()) {
            if (k instanceof javax.swing.JComboBox) {
                javax.swing.JComboBox<?> b = (javax.swing.JComboBox<?>) k;
                for (int i = 0; i < b.getItemCount(); i++) s.append(b.getItemAt(i)).append('|');
            }
            if (k instanceof Container) s.append(comboText((Container) k));
        }
        return s.toString();
    }
}
