/*
 * Edits the manual routing entries of a node's operating system, switches RIP on or off, and shows
 * the full current forwarding table read-only. Manual rows are copied into an editable model; the
 * full table fills a second model whose cells are never editable. On OK, uebernehmen fills in
 * missing interface or gateway values and checks every row. Only when all rows pass does it
 * replace the manual list inside the forwarding table and apply the RIP choice.
 */
package zalnerex.gui.netzwerksicht;

import static zalnerex.gui.netzwerksicht.DialogBausteine.*;

import java.awt.BorderLayout;
import java.awt.Window;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import zalnerex.hardware.NetzwerkInterface;
import zalnerex.hardware.knoten.InternetKnoten;
import zalnerex.software.firewall.Netzadresse;
import zalnerex.software.system.InternetKnotenBetriebssystem;

/**
 * Routing-Tabelle eines Routers: die manuellen Eintraege (Ziel, Maske, Schnittstelle, Gateway)
 * bearbeiten, RIP ("Automatisches Routing") an/aus und die ganze aktuelle Tabelle ansehen.
 */
public class JRoutingTabelleDialog extends JDialog {

    private static final long serialVersionUID = 1L;

    private final InternetKnotenBetriebssystem os;
    private final DefaultTableModel manuell = modell("jroutingdialog_msg3", "jroutingdialog_msg4", "jroutingdialog_msg5",
            "jroutingdialog_msg6");
    private final JTable manuellTabelle = tabelle(manuell);
    /**
     * The full table gets a fifth column beyond the manual one; isCellEditable returning false
     * keeps all of it read-only.
     */
    private final DefaultTableModel alle = new DefaultTableModel(new Object[] { text("jroutingdialog_msg3"),
            text("jroutingdialog_msg4"), text("jroutingdialog_msg5"), text("jroutingdialog_msg6"), text("jroutingdialog_msg12") }, 0) {
        private static final long serialVersionUID = 1L;

        @Override
        public boolean isCellEditable(int zeile, int spalte) {
            return false;
        }
    };
    private final JCheckBox rip = new JCheckBox(text("jroutingdialog_msg2"));

    public JRoutingTabelleDialog(Window eltern, InternetKnotenBetriebssystem os) {
        super(eltern, text("jroutingdialog_msg1") + (os.getKnoten() == null ? "" : " \u2013 " + os.getKnoten().getName()),
                ModalityType.APPLICATION_MODAL);
        this.os = os;
        // The interface column offers the node's own configured addresses; being editable, it also
        // accepts typed addresses that are not in the list.
        JComboBox<String> karten = auswahl(eigeneAdressen().toArray(new String[0]));
        karten.setEditable(true);
        manuellTabelle.getColumnModel().getColumn(2).setCellEditor(new DefaultCellEditor(karten));
        // Rows are cloned while holding the manual list's lock, so table edits stay local until
        // uebernehmen.
        synchronized (os.getWeiterleitungstabelle().getManuelleTabelle()) {
            for (String[] e : os.getWeiterleitungstabelle().getManuelleTabelle()) manuell.addRow(e.clone());
        }
        // These rows are added without cloning; the model is never editable, so they are only
        // shown.
        for (String[] z : os.getWeiterleitungstabelle().holeTabelle()) alle.addRow(z);
        rip.setSelected(os.isRipEnabled());

        JPanel oben = new JPanel(new BorderLayout());
        oben.add(reihe(rip), BorderLayout.NORTH);
        oben.add(rollen(manuellTabelle, 520, 130), BorderLayout.CENTER);
        oben.add(reihe(knopf("jroutingdialog_msg7", () -> {
            fertig(manuellTabelle);
            manuell.addRow(new Object[] { "", "255.255.255.0", karten.getItemCount() > 0 ? karten.getItemAt(0) : "", "" });
        }), knopf("jroutingdialog_msg8", () -> {
            fertig(manuellTabelle);
            int[] zeilen = manuellTabelle.getSelectedRows();
            for (int i = zeilen.length - 1; i >= 0; i--) manuell.removeRow(zeilen[i]);
        })), BorderLayout.SOUTH);
        JPanel unten = new JPanel(new BorderLayout());
        unten.add(new JLabel(text("jroutingdialog_msg11")), BorderLayout.NORTH);
        JTable alleTabelle = tabelle(alle);
        unten.add(rollen(alleTabelle, 520, 110), BorderLayout.CENTER);
        JSplitPane teilung = new JSplitPane(JSplitPane.VERTICAL_SPLIT, oben, unten);
        // The upper pane with the editable entries gets 60 percent of any extra height.
        teilung.setResizeWeight(0.6);
        einrichten(this, teilung, knopfLeiste(knopf("jroutingdialog_msg9", this::ok),
                knopf("jroutingdialog_msg10", this::dispose)));
    }

    private List<String> eigeneAdressen() {
        List<String> liste = new ArrayList<>();
        if (os.getKnoten() instanceof InternetKnoten) {
            for (NetzwerkInterface nic : ((InternetKnoten) os.getKnoten()).getNetzwerkInterfaces()) {
                if (Netzadresse.gueltig(nic.getIp()) && !"0.0.0.0".equals(nic.getIp())) liste.add(nic.getIp());
            }
        }
        return liste;
    }

    private void ok() {
        if (uebernehmen()) {
            dispose();
        } else {
            JOptionPane.showMessageDialog(this, text("jroutingdialog_msg13"), getTitle(), JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Prueft und uebernimmt die Eintraege; fehlt das Gateway, gilt das Netz als direkt an der
     * Schnittstelle, fehlt die Schnittstelle, wird die Karte im Netz des Gateways genommen.
     */
    boolean uebernehmen() {
        fertig(manuellTabelle);
        List<String[]> neu = new ArrayList<>();
        for (int i = 0; i < manuell.getRowCount(); i++) {
            String ziel = zelle(manuell, i, 0), maske = zelle(manuell, i, 1), karte = zelle(manuell, i, 2), gw = zelle(manuell, i, 3);
            if (karte.isEmpty() && gueltig(gw, IP)) karte = karteZu(gw);
            // Without a gateway the interface address is used as gateway, so a row with neither
            // fails validation.
            if (gw.isEmpty()) gw = karte;
            if (!gueltig(ziel, IP) || !gueltig(maske, MASKE) || !gueltig(karte, IP) || !gueltig(gw, IP)) {
                manuellTabelle.setRowSelectionInterval(i, i);
                return false;
            }
            neu.add(new String[] { ziel, maske, karte, gw });
        }
        LinkedList<String[]> liste = os.getWeiterleitungstabelle().getManuelleTabelle();
        // Clearing and refilling happen under the list's lock, so code that also synchronizes on
        // it never sees a half-replaced list.
        synchronized (liste) {
            liste.clear();
            liste.addAll(neu);
        }
        // setRipEnabled is called only when the checkbox differs from the current state.
        if (os.isRipEnabled() != rip.isSelected()) os.setRipEnabled(rip.isSelected());
        geaendert();
        return true;
    }

    /**
     * Returns the address of the first interface whose network, by that interface's mask, contains
     * the gateway; an empty string when none matches or the node is not an InternetKnoten.
     */
    private String karteZu(String gateway) {
        if (os.getKnoten() instanceof InternetKnoten) {
            for (NetzwerkInterface nic : ((InternetKnoten) os.getKnoten()).getNetzwerkInterfaces()) {
                if (Netzadresse.gleichesNetz(nic.getIp(), gateway, nic.getSubnetzMaske())) return nic.getIp();
            }
        }
        return "";
    }
}
