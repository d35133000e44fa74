package zalnerex.gui.netzwerksicht;

import static zalnerex.gui.netzwerksicht.DialogBausteine.*;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.Timer;
import javax.swing.table.DefaultTableModel;

import zalnerex.software.firewall.Firewall;
import zalnerex.software.firewall.FirewallRule;

/**
 * Bearbeitet eine Firewall: Ein/Aus, Standardaktion, Regeltabelle (Quelle, Ziel, Protokoll,
 * Zielport, Aktion; erste passende Regel entscheidet) und zeigt die zuletzt verworfenen Pakete.
 */
public class FirewallEditor extends JPanel {

    private static final long serialVersionUID = 1L;
    private static final String[] PROTOKOLLE = { text("jfirewalldialog_msg15"), "TCP", "UDP" };
    private static final String[] AKTIONEN = { text("jfirewalldialog_msg33"), text("jfirewalldialog_msg34") };

    private final Firewall firewall;
    final JCheckBox aktiv = new JCheckBox(text("jfirewalldialog_msg2"));
    final JComboBox<String> standard = auswahl(AKTIONEN);
    final DefaultTableModel regeln = modell("jfirewalldialog_msg4", "jfirewalldialog_msg5", "jfirewalldialog_msg6",
            "jfirewalldialog_msg7", "jfirewalldialog_msg8", "jfirewalldialog_msg9", "jfirewalldialog_msg10");
    final JTable tabelle = tabelle(regeln);
    private final JTextArea verworfen = new JTextArea(5, 40);
    private final Timer takt = new Timer(1000, e -> verworfeneZeigen());

    public FirewallEditor(Firewall firewall) {
        super(new BorderLayout());
        this.firewall = firewall;
        tabelle.getColumnModel().getColumn(4).setCellEditor(new DefaultCellEditor(auswahl(PROTOKOLLE)));
        tabelle.getColumnModel().getColumn(6).setCellEditor(new DefaultCellEditor(auswahl(AKTIONEN)));
        JPanel oben = new JPanel(new BorderLayout());
        oben.add(reihe(aktiv, new JLabel(text("jfirewalldialog_msg3")), standard), BorderLayout.NORTH);
        oben.add(reihe(new JLabel(text("jfirewalldialog_msg19"))), BorderLayout.SOUTH);
        JPanel mitte = new JPanel(new BorderLayout());
        mitte.add(rollen(tabelle, 640, 160), BorderLayout.CENTER);
        mitte.add(reihe(knopf("jfirewalldialog_msg11", this::hinzufuegen), knopf("jfirewalldialog_msg12", this::entfernen),
                knopf("jfirewalldialog_msg13", () -> schieben(-1)), knopf("jfirewalldialog_msg14", () -> schieben(1))),
                BorderLayout.SOUTH);
        verworfen.setEditable(false);
        JPanel unten = new JPanel(new BorderLayout());
        unten.add(new JLabel(text("jfirewalldialog_msg18")), BorderLayout.NORTH);
        unten.add(rollen(verworfen, 640, 80), BorderLayout.CENTER);
        JSplitPane teilung = new JSplitPane(JSplitPane.VERTICAL_SPLIT, mitte, unten);
        teilung.setResizeWeight(0.75);
        add(oben, BorderLayout.NORTH);
        add(teilung, BorderLayout.CENTER);
        laden();
    }

    /** Zeigt die Einstellungen der Firewall. */
    public void laden() {
        aktiv.setSelected(firewall.isActivated());
        standard.setSelectedIndex(firewall.getDefaultPolicy() == FirewallRule.VERWERFEN ? 1 : 0);
        regeln.setRowCount(0);
        for (FirewallRule r : List.copyOf(firewall.getRuleset())) {
            regeln.addRow(new Object[] { r.srcIP, r.srcMask, r.destIP, r.destMask,
                    r.protocol == 6 ? "TCP" : r.protocol == 17 ? "UDP" : PROTOKOLLE[0], r.port < 0 ? "" : String.valueOf(r.port),
                    AKTIONEN[r.action == FirewallRule.VERWERFEN ? 1 : 0] });
        }
        verworfeneZeigen();
    }

    private void verworfeneZeigen() {
        String text = String.join("\n", firewall.holeVerworfene());
        if (!text.equals(verworfen.getText())) verworfen.setText(text);
    }

    @Override
    public void addNotify() {
        super.addNotify();
        takt.start();
    }

    @Override
    public void removeNotify() {
        takt.stop();
        super.removeNotify();
    }

    private void hinzufuegen() {
        fertig(tabelle);
        regeln.addRow(new Object[] { "", "", "", "", "TCP", "80", AKTIONEN[1] });
        int zeile = regeln.getRowCount() - 1;
        tabelle.setRowSelectionInterval(zeile, zeile);
    }

    private void entfernen() {
        fertig(tabelle);
        int[] zeilen = tabelle.getSelectedRows();
        for (int i = zeilen.length - 1; i >= 0; i--) regeln.removeRow(zeilen[i]);
    }

    private void schieben(int richtung) {
        fertig(tabelle);
        int zeile = tabelle.getSelectedRow(), ziel = zeile + richtung;
        if (zeile < 0 || ziel < 0 || ziel >= regeln.getRowCount()) return;
        regeln.moveRow(zeile, zeile, ziel);
        tabelle.setRowSelectionInterval(ziel, ziel);
    }

    /** Prueft die Tabelle und uebernimmt alles in die Firewall; false (mit markierter Zeile) bei Fehlern. */
    public boolean uebernehmen() {
        fertig(tabelle);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < regeln.getRowCount(); i++) {
            String src = zelle(regeln, i, 0), srcM = zelle(regeln, i, 1), dst = zelle(regeln, i, 2), dstM = zelle(regeln, i, 3);
            String port = zelle(regeln, i, 5);
            if (!src.isEmpty() && srcM.isEmpty()) srcM = "255.255.255.255";
            if (!dst.isEmpty() && dstM.isEmpty()) dstM = "255.255.255.255";
            if (!gueltig(src, IP_LEER) || !gueltig(dst, IP_LEER) || !gueltig(srcM, MASKE_LEER) || !gueltig(dstM, MASKE_LEER)
                    || !gueltig(port, PORT_LEER)) {
                tabelle.setRowSelectionInterval(i, i);
                return false;
            }
            String proto = zelle(regeln, i, 4);
            int protokoll = proto.equals("TCP") ? 6 : proto.equals("UDP") ? 17 : -1;
            int aktion = AKTIONEN[1].equals(zelle(regeln, i, 6)) ? FirewallRule.VERWERFEN : FirewallRule.AKZEPTIEREN;
            text.append(new FirewallRule(src, srcM, dst, dstM, protokoll,
                    port.isEmpty() || port.equals("*") ? -1 : Integer.parseInt(port), aktion)).append('\n');
        }
        firewall.setRegelnText(text.toString());
        firewall.setDefaultPolicy(standard.getSelectedIndex() == 1 ? FirewallRule.VERWERFEN : FirewallRule.AKZEPTIEREN);
        firewall.setActivated(aktiv.isSelected());
        geaendert();
        laden();
        return true;
    }
}
