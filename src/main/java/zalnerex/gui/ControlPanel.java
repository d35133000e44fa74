/*
 * Builds the settings of the node selected in the design as a vertical stack of rows, with text
 * fields, checkboxes, radio buttons and a spinner bound directly to the node's getters and
 * setters. Each text field is wrapped in a Feld holding its pattern, a supplier that reads the
 * model value and a consumer that writes it. Typing only re-validates and recolours the field; a
 * valid, changed value is written on Enter, on focus loss or when uebernehmen is called. Every
 * write ends in geaendert, which reports the node to GUIContainer and refreshes the WLAN status.
 * zeige commits pending input of the old node before it rebuilds everything, so felder always
 * matches the fields on screen.
 */
package zalnerex.gui;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import zalnerex.gui.netzwerksicht.DienstKnoepfe;
import zalnerex.gui.netzwerksicht.GUIKnotenItem;
import zalnerex.hardware.NetzwerkInterface;
import zalnerex.hardware.Port;
import zalnerex.hardware.Verbindung;
import zalnerex.hardware.knoten.Gateway;
import zalnerex.hardware.knoten.Host;
import zalnerex.hardware.knoten.InternetKnoten;
import zalnerex.hardware.knoten.Knoten;
import zalnerex.hardware.knoten.Notebook;
import zalnerex.hardware.knoten.Switch;
import zalnerex.hardware.knoten.Vermittlungsrechner;
import zalnerex.modern.Theme;
import zalnerex.rahmenprogramm.EingabenUeberpruefung;
import zalnerex.rahmenprogramm.I18n;
import zalnerex.software.system.Betriebssystem;
import zalnerex.software.system.GatewayFirmware;
import zalnerex.software.system.InternetKnotenBetriebssystem;
import zalnerex.software.system.SwitchFirmware;

/**
 * Einstellungen des ausgewaehlten Knotens im Entwurf. Eingaben werden mit Enter, beim Verlassen
 * des Feldes und vor Speichern oder Moduswechsel uebernommen; ungueltige erscheinen in
 * {@link EingabenUeberpruefung#farbeFalsch} und werden nicht uebernommen.
 */
public class ControlPanel extends JPanel implements I18n {

    private static final long serialVersionUID = 1L;
    /**
     * Only text with at least one non-whitespace character satisfies this pattern, so a name made
     * only of spaces is rejected.
     */
    private static final Pattern NAME = Pattern.compile(".*\\S.*");
    /**
     * (?s) lets the dot match line breaks as well, so any text passes, including an empty one;
     * this is used for SSIDs.
     */
    private static final Pattern BELIEBIG = Pattern.compile("(?s).*");

    /**
     * Fields of the node now shown; cleared and refilled on every zeige, so uebernehmen only
     * reaches live fields.
     */
    private final List<Feld> felder = new ArrayList<>();
    /**
     * Node item being shown; geaendert and wlanStatusZeigen read it, and the spinner's deferred
     * rebuild compares against it.
     */
    private GUIKnotenItem item;
    /**
     * Set only while a notebook's WLAN row exists; otherwise null, and wlanStatusZeigen returns at
     * once.
     */
    private JLabel wlanStatus;

    public ControlPanel() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Theme.LINE),
                BorderFactory.createEmptyBorder(4, 6, 6, 6)));
    }

    /** Zeigt die Einstellungen des Knotens; null blendet das Panel aus. */
    public void zeige(GUIKnotenItem neu) {
        // Commits before item is replaced, so pending input is written to the old node and
        // geaendert still reports the old item.
        uebernehmen();
        item = neu;
        removeAll();
        felder.clear();
        // Dropped so the status label of a previous notebook is not updated after its row is gone.
        wlanStatus = null;
        if (neu != null) aufbauen(neu.getKnoten());
        // A null item hides the whole panel.
        setVisible(neu != null);
        revalidate();
        repaint();
    }

    /** Uebernimmt alle gueltigen, noch nicht uebernommenen Eingaben. */
    public void uebernehmen() {
        for (Feld f : felder) {
            f.uebernehmen();
        }
    }

    /**
     * The name field always comes first. Host and Gateway are tested before the general
     * InternetKnoten branch, so they get their own rows instead of one generic row per interface.
     */
    private void aufbauen(Knoten k) {
        JPanel kopf = zeile();
        feld(kopf, "name", "controlpanel_msg1", NAME, k::getName, k::setName);
        if (k instanceof Host) {
            InternetKnotenBetriebssystem bs = ((Host) k).getSystemSoftware();
            // Hosts are edited only through their first interface, so that interface must exist.
            NetzwerkInterface nic = ((Host) k).getNetzwerkInterfaces().get(0);
            feld(kopf, "ip0", "controlpanel_msg2", EingabenUeberpruefung.musterIpAdresse, nic::getIp, nic::setIp);
            feld(kopf, "maske0", "controlpanel_msg3", EingabenUeberpruefung.musterSubNetz, nic::getSubnetzMaske,
                    nic::setSubnetzMaske);
            // The MAC address is only shown as a label and cannot be edited.
            kopf.add(new JLabel(MessageFormat.format(messages.getString("controlpanel_mac"), nic.getMac())));
            JPanel netz = zeile();
            feld(netz, "gateway", "controlpanel_msg4", EingabenUeberpruefung.musterIpAdresseAuchLeer,
                    bs::getStandardGateway, bs::setStandardGateway);
            feld(netz, "dns", "controlpanel_msg5", EingabenUeberpruefung.musterIpAdresseAuchLeer, bs::getDNSServer,
                    bs::setDNSServer);
            // Unlike the text fields, the checkbox writes to the model on each click.
            JCheckBox dhcp = new JCheckBox(messages.getString("controlpanel_msg6"), bs.isDHCPKonfiguration());
            dhcp.setName("dhcp");
            dhcp.setOpaque(false);
            dhcp.addActionListener(e -> {
                bs.setDHCPKonfiguration(dhcp.isSelected());
                geaendert();
            });
            netz.add(dhcp);
            // A Notebook is a Host, so it keeps the host fields and gets the WLAN row as well.
            if (k instanceof Notebook) wlanZeile(((Notebook) k).getSystemSoftware());
        } else if (k instanceof Switch) {
            SwitchFirmware fw = ((Switch) k).getSystemSoftware();
            feld(kopf, "ssid", "controlpanel_msg7", BELIEBIG, fw::getSSID, fw::setSSID);
        } else if (k instanceof Gateway) {
            Gateway g = (Gateway) k;
            GatewayFirmware fw = g.getSystemSoftware();
            feld(kopf, "ssid", "controlpanel_msg7", BELIEBIG, fw::getSsid, fw::setSsid);
            // WAN is index 0 with its own gateway field, LAN is index 1 without one, giving field
            // names ip0, maske0, gateway0, ip1 and maske1.
            schnittstelleZeile(g, g.holeWANInterface(), 0, true);
            schnittstelleZeile(g, g.holeLANInterface(), 1, false);
        } else if (k instanceof InternetKnoten) {
            InternetKnoten ik = (InternetKnoten) k;
            InternetKnotenBetriebssystem bs = (InternetKnotenBetriebssystem) ik.getSystemSoftware();
            feld(kopf, "gateway", "controlpanel_msg4", EingabenUeberpruefung.musterIpAdresseAuchLeer,
                    bs::getStandardGateway, bs::setStandardGateway);
            // One row per interface; the index becomes the suffix of the field names, so the third
            // interface gets ip2 and maske2.
            for (int i = 0; i < ik.getNetzwerkInterfaces().size(); i++) {
                schnittstelleZeile(ik, ik.getNetzwerkInterfaces().get(i), i, false);
            }
            // Only a Vermittlungsrechner gets the spinner for the number of cards.
            if (k instanceof Vermittlungsrechner) verbindungenZeile(ik);
        }
        JPanel dienste = DienstKnoepfe.zeile(k, this::geaendert);
        // A null service row is not added.
        if (dienste != null) add(dienste);
    }

    /**
     * The index i keeps each interface's field names distinct; mitGateway adds a gateway field for
     * that interface only.
     */
    private void schnittstelleZeile(InternetKnoten k, NetzwerkInterface nic, int i, boolean mitGateway) {
        JPanel z = zeile();
        JLabel titel = new JLabel(MessageFormat.format(messages.getString("controlpanel_msg10"),
                GUIContainer.schnittstelle(k, nic), nic.getMac()));
        titel.setFont(titel.getFont().deriveFont(Font.BOLD));
        z.add(titel);
        feld(z, "ip" + i, "controlpanel_msg2", EingabenUeberpruefung.musterIpAdresse, nic::getIp, nic::setIp);
        feld(z, "maske" + i, "controlpanel_msg3", EingabenUeberpruefung.musterSubNetz, nic::getSubnetzMaske,
                nic::setSubnetzMaske);
        if (mitGateway) {
            feld(z, "gateway" + i, "controlpanel_msg4", EingabenUeberpruefung.musterIpAdresseAuchLeer,
                    nic::getGateway, nic::setGateway);
        }
    }

    /** "Verbindungen verwalten": die Zahl der Karten eines Routers; entfernt werden nur freie Karten. */
    private void verbindungenZeile(InternetKnoten k) {
        JPanel z = zeile();
        List<NetzwerkInterface> karten = k.getNetzwerkInterfaces();
        // Starts at the current number of cards and allows 1 to 16 in steps of 1.
        JSpinner zahl = new JSpinner(new SpinnerNumberModel(karten.size(), 1, 16, 1));
        zahl.setName("karten");
        z.add(new JLabel(messages.getString("controlpanel_verbindungen")));
        z.add(zahl);
        zahl.addChangeListener(e -> {
            int soll = (Integer) zahl.getValue();
            while (karten.size() < soll) k.hinzufuegenNetzwerkInterface();
            // Shrinks from the last card towards the first and removes only cards whose port is
            // free, stopping as soon as the target is reached; occupied cards are skipped.
            for (int i = karten.size() - 1; i >= 0 && karten.size() > soll; i--) {
                if (karten.get(i).getPort().isFrei()) k.entferneNetzwerkInterface(karten.get(i));
            }
            geaendert();
            // The rebuild runs later, outside this change event, so the rows can show the new
            // cards; it is skipped if another node was selected in between.
            GUIKnotenItem gewaehlt = item;
            SwingUtilities.invokeLater(() -> {
                if (item == gewaehlt) zeige(gewaehlt);
            });
        });
    }

    private void wlanZeile(Betriebssystem bs) {
        JPanel z = zeile();
        // The wired button starts selected exactly when the system is not wireless.
        JRadioButton kabel = new JRadioButton(messages.getString("controlpanel_msg8"), !bs.wireless());
        JRadioButton funk = new JRadioButton(messages.getString("controlpanel_msg9"), bs.wireless());
        funk.setName("wlan");
        ButtonGroup gruppe = new ButtonGroup();
        for (JRadioButton b : new JRadioButton[] { kabel, funk }) {
            b.setOpaque(false);
            gruppe.add(b);
            z.add(b);
            // Both buttons share one action that writes funk.isSelected(), so a click on either
            // sets the mode.
            b.addActionListener(e -> {
                bs.setWireless(funk.isSelected());
                geaendert();
            });
        }
        feld(z, "wlanssid", "controlpanel_msg7", BELIEBIG, bs::getSsid, bs::setSsid);
        wlanStatus = new JLabel();
        z.add(wlanStatus);
        // Fills the label at once instead of waiting for the first change.
        wlanStatusZeigen();
    }

    private void wlanStatusZeigen() {
        if (wlanStatus == null || item == null) return;
        // The cast holds because wlanStatus is created only in wlanZeile, which runs only for
        // notebooks.
        Port port = ((Notebook) item.getKnoten()).getNetzwerkInterfaces().get(0).getPort();
        Verbindung v = port.getVerbindung();
        // Names the peer only for a radio link; a plugged cable or no connection shows the other
        // text.
        wlanStatus.setText(GUIContainer.istFunk(v) ? MessageFormat.format(messages.getString("controlpanel_msg11"),
                v.gegenueber(port).getBesitzer().getName()) : messages.getString("controlpanel_msg12"));
    }

    private JPanel zeile() {
        JPanel z = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 3));
        z.setOpaque(false);
        // Under the vertical BoxLayout this keeps all rows aligned on the left edge.
        z.setAlignmentX(Component.LEFT_ALIGNMENT);
        add(z);
        return z;
    }

    private void feld(JPanel zeile, String name, String text, Pattern muster, Supplier<String> wert,
            Consumer<String> setzen) {
        // Name and SSID fields are 12 columns wide, all other fields 10.
        JTextField f = new JTextField(wert.get(), name.startsWith("name") || name.contains("ssid") ? 12 : 10);
        f.setName(name);
        JLabel l = new JLabel(messages.getString(text));
        // Ties the label to the field, so the label's mnemonic moves focus to it.
        l.setLabelFor(f);
        zeile.add(l);
        zeile.add(f);
        Feld feld = new Feld(f, muster, wert, setzen);
        felder.add(feld);
        // Enter and focus loss commit; the document listener below only validates and recolours.
        f.addActionListener(e -> feld.uebernehmen());
        f.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                feld.uebernehmen();
            }
        });
        f.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                feld.pruefen();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                feld.pruefen();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                feld.pruefen();
            }
        });
    }

    private void geaendert() {
        // Nothing is reported while no node is shown.
        if (item == null) return;
        GUIContainer.getGUIContainer().knotenGeaendert(item);
        // knotenGeaendert may have re-linked WLAN connections, so the status is read afterwards.
        wlanStatusZeigen();
    }

    /** Ein Eingabefeld mit Muster und Ziel im Modell. */
    private final class Feld {
        private final JTextField f;
        private final Pattern muster;
        private final Supplier<String> wert;
        private final Consumer<String> setzen;

        Feld(JTextField f, Pattern muster, Supplier<String> wert, Consumer<String> setzen) {
            this.f = f;
            this.muster = muster;
            this.wert = wert;
            this.setzen = setzen;
        }

        /**
         * The whole current text is checked, and the result sets both the colour and the return
         * value.
         */
        boolean pruefen() {
            boolean gueltig = EingabenUeberpruefung.isGueltig(f.getText(), muster);
            f.setForeground(gueltig ? UIManager.getColor("TextField.foreground") : EingabenUeberpruefung.farbeFalsch);
            return gueltig;
        }

        void uebernehmen() {
            // Invalid text is neither trimmed nor written and keeps its warning colour.
            if (!pruefen()) return;
            // Trimmed before the comparison: if the model holds PC-1 and the field holds PC-1 with
            // a trailing space that passes the pattern, the values are equal and nothing is
            // written.
            String text = f.getText().trim();
            // Unchanged values are not written, so leaving a field without editing does not report
            // a change.
            if (!text.equals(wert.get())) {
                setzen.accept(text);
                geaendert();
            }
        }
    }
}
