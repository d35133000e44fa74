/*
 * Modal dialog that edits a DHCPServer in two tabs, basic settings and static assignments, through
 * a working copy in text fields and a table. laden fills the controls from the server. uebernehmen
 * validates every field and table row, and only when all of them pass does it write the range and
 * mask, the gateway and DNS values where eigeneWerte holds, and the full assignment list. It then
 * sets the active flag and calls geaendert. Whether gateway and DNS can be edited is fixed once in
 * the constructor.
 */
package zalnerex.gui.netzwerksicht;

import static zalnerex.gui.netzwerksicht.DialogBausteine.*;

import java.awt.BorderLayout;
import java.awt.Window;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

import zalnerex.software.dhcp.DHCPAddressAssignment;
import zalnerex.software.dhcp.DHCPServer;
import zalnerex.software.system.InternetKnotenBetriebssystem;

/**
 * Einstellungen des DHCP-Servers eines Rechners oder Heimrouters: Adressbereich, Netzmaske,
 * Gateway und DNS-Server (beim Rechner von ihm selbst), Ein/Aus und feste Zuordnungen MAC -> IP.
 */
public class JDHCPKonfiguration extends JDialog {

    private static final long serialVersionUID = 1L;

    private final DHCPServer server;
    private final JTextField untergrenze = new JTextField(14);
    private final JTextField obergrenze = new JTextField(14);
    private final JTextField maske = new JTextField(14);
    private final JTextField gateway = new JTextField(14);
    private final JTextField dns = new JTextField(14);
    private final JCheckBox aktiv = new JCheckBox(text("jdhcpkonfiguration_msg9"));
    private final DefaultTableModel statisch = modell("jdhcpkonfiguration_msg10", "jdhcpkonfiguration_msg11");
    private final JTable staticAddressTable = tabelle(statisch);
    private final JTextField neueMac = new JTextField(15);
    private final JTextField neueIp = new JTextField(12);
    /** Ob Gateway und DNS-Server eigens eingetragen werden (Router); beim Rechner kommen sie von ihm. */
    private final boolean eigeneWerte;

    public JDHCPKonfiguration(Window eltern, DHCPServer server) {
        super(eltern, text("jdhcpkonfiguration_msg1"), ModalityType.APPLICATION_MODAL);
        this.server = server;
        InternetKnotenBetriebssystem os = server.getSystemSoftware();
        // eigeneWerte holds only when the server has system software and that software's
        // leitetWeiter returns true.
        eigeneWerte = os != null && os.leitetWeiter();
        if (os != null && os.getKnoten() != null) setTitle(getTitle() + " \u2013 " + os.getKnoten().getName());

        JPanel grund = new JPanel(new BorderLayout());
        grund.add(formular("jdhcpkonfiguration_msg4", untergrenze, "jdhcpkonfiguration_msg5", obergrenze,
                "jdhcpkonfiguration_msg6", maske, "jdhcpkonfiguration_msg7", gateway, "jdhcpkonfiguration_msg8", dns,
                new JLabel(), aktiv), BorderLayout.NORTH);
        JLabel hinweis = new JLabel(text(eigeneWerte ? "jdhcpkonfiguration_msg19" : "jdhcpkonfiguration_msg17"));
        grund.add(reihe(hinweis), BorderLayout.SOUTH);

        JPanel fest = new JPanel(new BorderLayout());
        fest.add(rollen(staticAddressTable, 360, 140), BorderLayout.CENTER);
        fest.add(reihe(new JLabel(text("jdhcpkonfiguration_msg10")), neueMac, new JLabel(text("jdhcpkonfiguration_msg11")),
                neueIp, knopf("jdhcpkonfiguration_msg12", this::hinzufuegen),
                knopf("jdhcpkonfiguration_msg13", this::entfernen)), BorderLayout.SOUTH);

        JTabbedPane reiter = new JTabbedPane();
        reiter.addTab(text("jdhcpkonfiguration_msg2"), grund);
        reiter.addTab(text("jdhcpkonfiguration_msg3"), fest);
        // The three buttons validate and then close, validate and stay open, or close without
        // saving; closing happens only when validation passed.
        einrichten(this, reiter, knopfLeiste(knopf("jdhcpkonfiguration_msg14", () -> {
            if (bestaetigen()) dispose();
        }), knopf("jdhcpkonfiguration_msg15", this::bestaetigen), knopf("jdhcpkonfiguration_msg16", this::dispose)));
        laden();
    }

    /** Zeigt die Werte des Servers. */
    private void laden() {
        untergrenze.setText(server.getUntergrenze());
        obergrenze.setText(server.getObergrenze());
        // An empty stored mask shows the value from bestimmeMaske instead.
        maske.setText(server.getSubnetzmaske().isEmpty() ? server.bestimmeMaske() : server.getSubnetzmaske());
        // Without eigeneWerte the derived values are shown read-only, and uebernehmen never writes
        // them back.
        gateway.setText(eigeneWerte ? server.getGateway() : server.determineGatewayip());
        dns.setText(eigeneWerte ? server.getDnsServer() : server.determineDnsserverip());
        gateway.setEditable(eigeneWerte);
        dns.setEditable(eigeneWerte);
        if (eigeneWerte) {
            // The derived values serve as placeholder hints, which Look and Feels that support
            // this client property show while the field is empty.
            gateway.putClientProperty("JTextField.placeholderText", server.determineGatewayip());
            dns.putClientProperty("JTextField.placeholderText", server.determineDnsserverip());
        }
        aktiv.setSelected(server.isAktiv());
        statisch.setRowCount(0);
        for (DHCPAddressAssignment z : server.holeStaticAssignedAddresses()) {
            statisch.addRow(new Object[] { z.getMAC(), z.getIp() });
        }
    }

    private void hinzufuegen() {
        // The non-short-circuit & checks and colours both fields even when the first one fails;
        // the MAC is stored in upper case.
        if (pruefen(neueMac, MAC) & pruefen(neueIp, IP)) {
            statisch.addRow(new Object[] { neueMac.getText().trim().toUpperCase(), neueIp.getText().trim() });
            neueMac.setText("");
            neueIp.setText("");
        }
    }

    private void entfernen() {
        fertig(staticAddressTable);
        int[] zeilen = staticAddressTable.getSelectedRows();
        // Rows are removed from the highest index down, so the indices still to be removed do not
        // shift.
        for (int i = zeilen.length - 1; i >= 0; i--) statisch.removeRow(zeilen[i]);
    }

    private boolean bestaetigen() {
        if (uebernehmen()) return true;
        JOptionPane.showMessageDialog(this, text("jdhcpkonfiguration_msg18"), getTitle(), JOptionPane.WARNING_MESSAGE);
        return false;
    }

    /** Prueft die Eingaben und uebernimmt sie in den Server; false bei ungueltigen Angaben. */
    boolean uebernehmen() {
        fertig(staticAddressTable);
        // The & operators again check and colour all five fields instead of stopping at the first
        // error.
        boolean ok = pruefen(untergrenze, IP_LEER) & pruefen(obergrenze, IP_LEER) & pruefen(maske, MASKE_LEER)
                & pruefen(gateway, IP_LEER) & pruefen(dns, IP_LEER);
        // The loop stops at the first bad row and leaves that row selected.
        for (int i = 0; i < statisch.getRowCount() && ok; i++) {
            if (!gueltig(zelle(statisch, i, 0), MAC) || !gueltig(zelle(statisch, i, 1), IP)) {
                ok = false;
                staticAddressTable.setRowSelectionInterval(i, i);
            }
        }
        if (!ok) return false;
        server.setUntergrenze(untergrenze.getText());
        server.setObergrenze(obergrenze.getText());
        server.setSubnetzmaske(maske.getText());
        if (eigeneWerte) {
            server.setGateway(gateway.getText());
            server.setDnsServer(dns.getText());
        }
        // The list is cleared and rebuilt from the table, so rows deleted in the dialog disappear
        // from the server as well.
        server.clearStaticAssignments();
        for (int i = 0; i < statisch.getRowCount(); i++) {
            server.addStaticAssignment(zelle(statisch, i, 0), zelle(statisch, i, 1));
        }
        // setAktiv is called only when the state actually differs.
        if (server.isAktiv() != aktiv.isSelected()) server.setAktiv(aktiv.isSelected());
        geaendert();
        return true;
    }
}
