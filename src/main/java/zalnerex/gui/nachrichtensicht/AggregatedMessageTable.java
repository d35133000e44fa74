package zalnerex.gui.nachrichtensicht;

import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import zalnerex.modern.LayerModel;
import zalnerex.modern.Theme;
import zalnerex.rahmenprogramm.I18n;

/**
 * Mitschnitt-Tabelle einer Netzwerkkarte: eine Zeile je Rahmen, und zwar die der hoechsten
 * Schicht, die der Rahmen enthaelt; gefaerbt nach dieser Schicht. Die Schichtspalte folgt dem
 * gewaehlten Schichtenmodell ({@link LayerModel#tableLabel(Object)}).
 */
public class AggregatedMessageTable extends JTable {

    private static final long serialVersionUID = 1L;

    /** Farben der vier TCP/IP-Schichten; die feinere Abstufung dient den OSI-Zwischenschichten. */
    public enum LayerColorVar {
        LINK(Theme.farbe(0xF3DDB8, 0x5A4428), Theme.farbe(0xF9EDD9, 0x46361F)),
        INTERNET(Theme.farbe(0xCFE2F6, 0x244563), Theme.farbe(0xE4EFFA, 0x1C3750)),
        TRANSPORT(Theme.farbe(0xD3ECD1, 0x2B4E2F), Theme.farbe(0xE6F5E5, 0x223F26)),
        APPLICATION(Theme.farbe(0xE6D6F1, 0x45315B), Theme.farbe(0xF2EAF8, 0x38284A));

        public final Color backgroundColor;
        public final Color backgroundColorFine;

        LayerColorVar(Color backgroundColor, Color backgroundColorFine) {
            this.backgroundColor = backgroundColor;
            this.backgroundColorFine = backgroundColorFine;
        }

        /** Farbe zu einem Wert der Schichtspalte; null, wenn die Schicht unbekannt ist. */
        public static LayerColorVar zuSchicht(Object schicht) {
            int i = LayerModel.tcpipIndex(schicht);
            return i < 0 ? null : values()[i];
        }
    }

    /** Spalte der Schicht in den Zeilen des Lauschers. */
    public static final int SPALTE_SCHICHT = 5;

    private final DefaultTableModel modell = new DefaultTableModel(0, 7) {
        private static final long serialVersionUID = 1L;

        @Override
        public boolean isCellEditable(int zeile, int spalte) {
            return false;
        }
    };
    /** Kennung der zuletzt uebernommenen Lauscher-Zeilen: Anzahl, erste und letzte Zeit. */
    private String kennung = "";

    public AggregatedMessageTable() {
        String[] titel = new String[7];
        for (int i = 0; i < 7; i++) {
            titel[i] = I18n.messages.getString("rp_lauscher_msg" + (i + 1));
        }
        modell.setColumnIdentifiers(titel);
        setModel(modell);
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        setFillsViewportHeight(true);
        setAutoCreateRowSorter(false);
        getTableHeader().setReorderingAllowed(false);
        int[] breiten = { 45, 90, 120, 120, 80, 130, 320 };
        for (int i = 0; i < breiten.length; i++) {
            getColumnModel().getColumn(i).setPreferredWidth(breiten[i]);
        }
        setDefaultRenderer(Object.class, new Darsteller());
    }

    /**
     * Uebernimmt die Zeilen des Lauschers ({no, time, source, destination, protocol, layer,
     * content}); nur wenn sich ihre Zahl geaendert hat, wird neu aufgebaut. Die Auswahl bleibt.
     *
     * @return true, wenn sich die Tabelle geaendert hat
     */
    public boolean aktualisieren(Object[][] daten) {
        if (daten == null) {
            daten = new Object[0][];
        }
        String neu = daten.length == 0 ? "0"
                : daten.length + "|" + daten[0][1] + "|" + daten[daten.length - 1][1];
        if (neu.equals(kennung)) {
            return false;
        }
        kennung = neu;
        int gewaehlt = getSelectedRow() < 0 ? -1 : rahmenNummer(getSelectedRow());
        List<Object[]> zeilen = zusammenfassen(daten);
        modell.setRowCount(0);
        for (Object[] z : zeilen) {
            modell.addRow(z);
        }
        for (int i = 0; i < modell.getRowCount() && gewaehlt >= 0; i++) {
            if (rahmenNummer(i) == gewaehlt) {
                setRowSelectionInterval(i, i);
            }
        }
        return true;
    }

    /** Je Rahmennummer die Zeile der hoechsten Schicht, in der Reihenfolge der Rahmen. */
    static List<Object[]> zusammenfassen(Object[][] daten) {
        Map<String, Object[]> proRahmen = new LinkedHashMap<>();
        for (Object[] z : daten) {
            if (z == null || z.length < 7 || z[0] == null) {
                continue;
            }
            Object[] bisher = proRahmen.get(z[0].toString());
            if (bisher == null || LayerModel.tcpipIndex(z[SPALTE_SCHICHT]) >= LayerModel.tcpipIndex(bisher[SPALTE_SCHICHT])) {
                proRahmen.put(z[0].toString(), z);
            }
        }
        return new ArrayList<>(proRahmen.values());
    }

    /** Nummer des Rahmens in der Tabellenzeile; -1, wenn sie keine Zahl ist. */
    public int rahmenNummer(int zeile) {
        try {
            return Integer.parseInt(String.valueOf(modell.getValueAt(zeile, 0)).trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Faerbt nach Schicht und beschriftet die Schichtspalte im aktiven Modell. */
    private final class Darsteller extends DefaultTableCellRenderer {
        private static final long serialVersionUID = 1L;

        @Override
        public Component getTableCellRendererComponent(JTable tabelle, Object wert, boolean gewaehlt,
                boolean fokus, int zeile, int spalte) {
            Object anzeige = spalte == SPALTE_SCHICHT ? LayerModel.tableLabel(wert)
                    : wert == null ? "" : wert.toString().replace('\n', ' ').replace('\r', ' ');
            super.getTableCellRendererComponent(tabelle, anzeige, gewaehlt, fokus, zeile, spalte);
            if (!gewaehlt) {
                LayerColorVar farbe = LayerColorVar.zuSchicht(modell.getValueAt(zeile, SPALTE_SCHICHT));
                setBackground(farbe == null ? tabelle.getBackground() : farbe.backgroundColor);
                setForeground(Theme.INK);
            }
            setToolTipText(spalte == 6 && wert != null ? wert.toString() : null);
            return this;
        }
    }
}
