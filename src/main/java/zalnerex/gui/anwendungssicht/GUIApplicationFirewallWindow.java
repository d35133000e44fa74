/*
 * Shows a FirewallEditor for this window's Firewall application, with an apply button beneath it.
 * The editor is created once in the constructor from holeAnwendung; pressing the button calls
 * uebernehmen and, when that returns false, shows a warning dialog titled with the window's title
 * text. Notifications through update are not handled here.
 */
package zalnerex.gui.anwendungssicht;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import zalnerex.gui.netzwerksicht.FirewallEditor;
import zalnerex.rahmenprogramm.I18n;
import zalnerex.software.firewall.Firewall;

/** Fenster der Firewall eines Rechners: dieselben Einstellungen wie am Router, fuer ankommende Pakete. */
public class GUIApplicationFirewallWindow extends GUIApplicationWindow implements I18n {

    private static final long serialVersionUID = 1L;

    public GUIApplicationFirewallWindow(GUIDesktopPanel desktop, String appKlasse) {
        super(desktop, appKlasse);
        FirewallEditor editor = new FirewallEditor((Firewall) holeAnwendung());
        JButton uebernehmen = new JButton(messages.getString("jdhcpkonfiguration_msg15"));
        uebernehmen.addActionListener(e -> {
            if (!editor.uebernehmen()) {
                JOptionPane.showMessageDialog(this, messages.getString("jfirewalldialog_msg20"), titel.getText(),
                        JOptionPane.WARNING_MESSAGE);
            }
        });
        JPanel unten = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        unten.add(uebernehmen);
        JPanel haupt = new JPanel(new BorderLayout());
        haupt.add(editor, BorderLayout.CENTER);
        haupt.add(unten, BorderLayout.SOUTH);
        add(haupt, BorderLayout.CENTER);
    }
}
