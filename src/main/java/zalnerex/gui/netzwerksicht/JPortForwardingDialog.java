/*
 * Edits the port forwardings of a home router in a modal table dialog. The rows start as copies of
 * the firmware's static NAT entries. Add and remove act on the table model only. Nothing reaches
 * the firmware until OK, when uebernehmen checks every row and writes all of them back as one
 * text; one bad row blocks the whole write.
 */
package zalnerex.gui.netzwerksicht;

import static zalnerex.gui.netzwerksicht.DialogBausteine.*;

import java.awt.BorderLayout;
import java.awt.Window;

import javax.swing.DefaultCellEditor;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import zalnerex.software.system.GatewayFirmware;

/** Dialog der Portweiterleitungen eines Heimrouters: Protokoll, Port aussen, IP und Port innen. */
public class JPortForwardingDialog extends JDialog {

    private static final long serialVersionUID = 1L;

    private final GatewayFirmware firmware;
    private final DefaultTableModel modell = modell("jportforwardingdialog_msg2", "jportforwardingdialog_msg3",
            "jportforwardingdialog_msg4", "jportforwardingdialog_msg5");
    private final JTable staticTable = tabelle(modell);

    public JPortForwardingDialog(Window eltern, GatewayFirmware firmware) {
        // getKnoten() is read twice, once for the null check and once for the name; a null node
        // gives a title without suffix.
        super(eltern, text("jportforwardingdialog_msg1") + (firmware.getKnoten() == null ? ""
                : " \u2013 " + firmware.getKnoten().getName()), ModalityType.APPLICATION_MODAL);
        this.firmware = firmware;
        // Column 0 is the protocol, so its editor offers only TCP and UDP.
        staticTable.getColumnModel().getColumn(0).setCellEditor(new DefaultCellEditor(auswahl("TCP", "UDP")));
        // The copy loop holds the lock of the firmware's list so that code also synchronizing on
        // it cannot change the list mid-iteration; each row array is cloned so table edits do not
        // alter the firmware's entries before OK.
        synchronized (firmware.getStaticNAT()) {
            for (String[] w : firmware.getStaticNAT()) modell.addRow(w.clone());
        }
        JPanel inhalt = new JPanel(new BorderLayout());
        inhalt.add(rollen(staticTable, 460, 150), BorderLayout.CENTER);
        inhalt.add(reihe(knopf("jportforwardingdialog_msg6", () -> {
            fertig(staticTable);
            modell.addRow(new Object[] { "TCP", "8080", "", "80" });
        }), knopf("jportforwardingdialog_msg7", () -> {
            fertig(staticTable);
            int[] zeilen = staticTable.getSelectedRows();
            // getSelectedRows is ascending, so rows are removed from the last index down; removing
            // upward would shift later indices and delete the wrong rows.
            for (int i = zeilen.length - 1; i >= 0; i--) modell.removeRow(zeilen[i]);
        })), BorderLayout.SOUTH);
        einrichten(this, inhalt, knopfLeiste(knopf("jportforwardingdialog_msg8", this::ok),
                knopf("jportforwardingdialog_msg9", this::dispose)));
    }

    private void ok() {
        if (uebernehmen()) {
            dispose();
        } else {
            JOptionPane.showMessageDialog(this, text("jportforwardingdialog_msg10"), getTitle(), JOptionPane.WARNING_MESSAGE);
        }
    }

    /** Prueft die Tabelle und uebernimmt sie; false (mit markierter Zeile) bei Fehlern. */
    boolean uebernehmen() {
        fertig(staticTable);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < modell.getRowCount(); i++) {
            // The protocol is upper-cased, so a typed "tcp" passes and is stored as "TCP".
            String proto = zelle(modell, i, 0).toUpperCase(), aussen = zelle(modell, i, 1), ip = zelle(modell, i, 2),
                    innen = zelle(modell, i, 3);
            if (!(proto.equals("TCP") || proto.equals("UDP")) || !gueltig(aussen, PORT) || !gueltig(ip, IP)
                    || !gueltig(innen, PORT)) {
                // The first failing row is selected and the method returns at once, so the
                // firmware keeps its old forwardings.
                staticTable.setRowSelectionInterval(i, i);
                return false;
            }
            text.append(proto).append(' ').append(aussen).append(' ').append(ip).append(' ').append(innen).append('\n');
        }
        firmware.setPortweiterleitungenText(text.toString());
        geaendert();
        return true;
    }
}
