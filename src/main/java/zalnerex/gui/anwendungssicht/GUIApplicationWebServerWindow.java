/*
 * Shows and edits the state of a WebServer application: a start/stop button, HTTP and HTTPS
 * switches, the certificate names and self-signed choice, the web folder's file list and a log.
 * Every control writes straight to the server through server(). The server reports back through
 * update: a non-null argument is appended to the log, and a null one makes aktualisieren copy the
 * whole server state back into the controls. The aktualisiere flag is true only during that copy,
 * so the name field's listener can tell its own writes apart from typing.
 */
package zalnerex.gui.anwendungssicht;

import static zalnerex.gui.anwendungssicht.FensterBausteine.*;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.util.Observable;

import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import zalnerex.modern.Theme;
import zalnerex.modern.tls.Tls;
import zalnerex.rahmenprogramm.I18n;
import zalnerex.software.www.WebServer;

/**
 * Fenster des Webservers: Starten/Stoppen, HTTP und HTTPS an/aus, Namen im Zertifikat, selbst
 * signiert oder von der Zertifizierungsstelle, die Dateien des Webordners und das Protokoll.
 */
@SuppressWarnings("deprecation")
public class GUIApplicationWebServerWindow extends GUIApplicationWindow implements I18n {

    private static final long serialVersionUID = 1L;

    private final JButton start = new JButton();
    private final JLabel zustand = new JLabel();
    private final JCheckBox http = new JCheckBox(messages.getString("webserver_msg3"));
    private final JCheckBox https = new JCheckBox(messages.getString("webserver_msg4"));
    private final JTextField namen = new JTextField(22);
    private final JCheckBox selbst = new JCheckBox(messages.getString("webserver_msg6"));
    private final JLabel zertifikat = new JLabel();
    private final DefaultListModel<String> dateien = new DefaultListModel<>();
    private final JTextArea log = protokoll();
    /**
     * Set only while aktualisieren writes into the controls; the guard passed for the name field's
     * listener reads it, so the server's own value is not fed back as user input.
     */
    private boolean aktualisiere;

    public GUIApplicationWebServerWindow(GUIDesktopPanel desktop, String appKlasse) {
        super(desktop, appKlasse);
        // Toggles rather than sets; the button text is not changed here but refreshed later from
        // isAktiv in aktualisieren.
        start.addActionListener(e -> server().setAktiv(!server().isAktiv()));
        JPanel kopf = kopf(start, zustand);

        JPanel einstellungen = new JPanel();
        einstellungen.setLayout(new BoxLayout(einstellungen, BoxLayout.Y_AXIS));
        einstellungen.setBorder(rahmen(messages.getString("webserver_msg7")));
        JPanel zeile1 = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        zeile1.add(http);
        zeile1.add(https);
        JPanel zeile2 = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        zeile2.add(new JLabel(messages.getString("webserver_msg5")));
        namen.setToolTipText(messages.getString("webserver_msg8"));
        zeile2.add(namen);
        zeile2.add(selbst);
        JPanel zeile3 = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        zertifikat.setForeground(Theme.INK_2);
        zeile3.add(zertifikat);
        for (JPanel z : new JPanel[] { zeile1, zeile2, zeile3 }) {
            z.setAlignmentX(Component.LEFT_ALIGNMENT);
            einstellungen.add(z);
        }
        http.addActionListener(e -> server().setHttp(http.isSelected()));
        https.addActionListener(e -> server().setHttps(https.isSelected()));
        selbst.addActionListener(e -> server().setSelbstSigniert(selbst.isSelected()));
        namen.getDocument().addDocumentListener(aenderung(() -> !aktualisiere,
                () -> server().setZertifikatNamen(namen.getText())));

        JPanel oben = new JPanel();
        oben.setLayout(new BoxLayout(oben, BoxLayout.Y_AXIS));
        kopf.setAlignmentX(Component.LEFT_ALIGNMENT);
        einstellungen.setAlignmentX(Component.LEFT_ALIGNMENT);
        oben.add(kopf);
        oben.add(einstellungen);

        JList<String> liste = new JList<>(dateien);
        JPanel dateiPanel = abschnitt(messages.getString("webserver_msg9"), rollen(liste, 220, 150));
        dateiPanel.add(knopf(messages.getString("webserver_msg10"), this::dateienZeigen), BorderLayout.SOUTH);
        JPanel logPanel = abschnitt(messages.getString("webserver_msg11"), rollen(log, 360, 150));
        JSplitPane teilung = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, dateiPanel, logPanel);
        teilung.setResizeWeight(0.35);

        JPanel haupt = new JPanel(new BorderLayout());
        haupt.add(oben, BorderLayout.NORTH);
        haupt.add(teilung, BorderLayout.CENTER);
        add(haupt, BorderLayout.CENTER);
        // Fills the controls once from the current server state, because update only reacts to
        // later changes; the file list is likewise loaded once here and afterwards only through
        // its button.
        aktualisieren();
        dateienZeigen();
    }

    private WebServer server() {
        // The cast assumes the desktop opened this window for a WebServer application.
        return (WebServer) holeAnwendung();
    }

    private void dateienZeigen() {
        // Rebuilds the list from scratch, so files removed on the server disappear from it too.
        dateien.clear();
        for (String d : server().dateiListe()) {
            dateien.addElement(d);
        }
    }

    /** Spiegelt den Zustand des Servers; ein Feld mit Fokus bleibt unberuehrt. */
    private void aktualisieren() {
        WebServer s = server();
        // The try/finally resets the flag even if reading the server throws, otherwise the name
        // field would stop reporting changes.
        aktualisiere = true;
        try {
            start.setText(messages.getString(s.isAktiv() ? "webserver_msg2" : "webserver_msg1"));
            // Running is shown only when the server is switched on and its system software exists
            // and is started; a switched-on server on a stopped machine shows the idle text.
            boolean laeuft = s.isAktiv() && s.getSystemSoftware() != null && s.getSystemSoftware().isStarted();
            zustand.setText(messages.getString(laeuft ? "webserver_msg12" : "webserver_msg13"));
            zustand.setForeground(laeuft ? Theme.LED_GREEN : Theme.INK_3);
            http.setSelected(s.isHttp());
            https.setSelected(s.isHttps());
            selbst.setSelected(s.isSelbstSigniert());
            // Leaves the field alone while the user is typing in it, and skips the write when the
            // text already matches, which avoids a needless document event and caret jump.
            if (!namen.hasFocus() && !namen.getText().equals(s.getZertifikatNamen())) {
                namen.setText(s.getZertifikatNamen());
            }
            // The placeholder suggests the machine's name for an empty field; with no system
            // software or no node it is the empty string.
            namen.putClientProperty("JTextField.placeholderText",
                    s.getSystemSoftware() == null || s.getSystemSoftware().getKnoten() == null ? ""
                            : s.getSystemSoftware().getKnoten().getName());
            // Names and self-signing only matter for TLS, so both controls are disabled while
            // HTTPS is off.
            boolean tls = s.isHttps();
            namen.setEnabled(tls);
            selbst.setEnabled(tls);
            if (tls) {
                Tls.Zertifikat z = s.zertifikat();
                zertifikat.setText(String.format(messages.getString("webserver_msg14"), z.namenText(), z.aussteller));
            } else {
                // A single space rather than an empty string keeps the label's line height, so the
                // layout does not jump when HTTPS is toggled.
                zertifikat.setText(" ");
            }
        } finally {
            aktualisiere = false;
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        // update may arrive off the event dispatch thread, so all Swing work is moved onto it.
        SwingUtilities.invokeLater(() -> {
            if (arg != null) {
                anhaengen(log, arg.toString());
            } else {
                aktualisieren();
            }
        });
    }
}
