/*
 * Shows a modal dialog for editing a firewall; all editing is done by a FirewallEditor built from
 * the given Firewall, and the dialog only frames its rule table and default-policy selection with
 * OK and cancel buttons. OK asks the editor to apply its state and closes only if that succeeds;
 * otherwise a warning appears and the dialog stays open.
 */
package zalnerex.gui.netzwerksicht;

import static zalnerex.gui.netzwerksicht.DialogBausteine.*;

import java.awt.Window;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;

import zalnerex.software.firewall.Firewall;

/** Dialog "Firewall einrichten" eines Routers oder Heimrouters. */
public class JFirewallDialog extends JDialog {

    private static final long serialVersionUID = 1L;

    private final FirewallEditor editor;
    private final JTable ruleTable;
    private final JComboBox<String> defaultPolicyCombo;

    public JFirewallDialog(Window eltern, Firewall firewall, String knotenName) {
        // With a null node name the title carries no suffix; otherwise the name is appended after
        // an en dash.
        super(eltern, text("jfirewalldialog_msg1") + (knotenName == null ? "" : " \u2013 " + knotenName),
                ModalityType.APPLICATION_MODAL);
        editor = new FirewallEditor(firewall);
        // Table and combo are the editor's own components, kept here only for the package-private
        // accessors below.
        ruleTable = editor.tabelle;
        defaultPolicyCombo = editor.standard;
        einrichten(this, editor, knopfLeiste(knopf("jfirewalldialog_msg16", this::ok),
                knopf("jfirewalldialog_msg17", this::dispose)));
    }

    private void ok() {
        if (editor.uebernehmen()) {
            dispose();
        } else {
            JOptionPane.showMessageDialog(this, text("jfirewalldialog_msg20"), getTitle(), JOptionPane.WARNING_MESSAGE);
        }
    }

    /** Die Regeltabelle (fuer Tests). */
    JTable regelTabelle() {
        return ruleTable;
    }

    JComboBox<String> standardAuswahl() {
        return defaultPolicyCombo;
    }

    FirewallEditor editor() {
        return editor;
    }
}
