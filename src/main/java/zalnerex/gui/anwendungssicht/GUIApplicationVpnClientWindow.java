/*
 * Swing window for a VPN client: the user edits the server, user name and password, connects or
 * disconnects, and watches the connection state and a log. The constructor builds the widgets and
 * then copies the client's values into them. Each edit to a field is written straight into the
 * client through a document listener. The update method, called as an observer, appends a log line
 * and refreshes the whole view on the event thread. The aktualisiere flag links the refresh and
 * the listeners, so text that the refresh puts into the fields is not written back to the client.
 */
package zalnerex.gui.anwendungssicht;

import zalnerex.modern.Texts;
import zalnerex.modern.Theme;
import zalnerex.software.vpn.VpnClient;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.util.Observable;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Fenster der Anwendung „VPN-Client": Serveradresse, Anmeldedaten, Verbinden-Knopf und ein
 * Zustandsbereich (verbunden ja/nein, VPN-Adresse, Tunnelnetz).
 */
public class GUIApplicationVpnClientWindow extends GUIApplicationWindow {

    private static final long serialVersionUID = 1L;

    /**
     * Casts whatever application the base window holds; a holder that is not a VpnClient makes
     * every caller fail with a ClassCastException.
     */
    private VpnClient client() {
        return (VpnClient) holeAnwendung();
    }

    private JTextField server;
    private JTextField benutzer;
    private JPasswordField passwort;
    private JButton knopf;

    private Punkt punkt;
    private JLabel zustand;
    private JLabel details;

    private JTextArea log;

    /** unterdrueckt die Dokument-Listener, solange die Felder aus dem Client befuellt werden */
    private boolean aktualisiere;

    /**
     * aufbauen must run before aktualisieren, because aktualisieren reads the fields and labels
     * that aufbauen creates and would otherwise hit null.
     */
    public GUIApplicationVpnClientWindow(GUIDesktopPanel desktop, String titel) {
        super(desktop, titel);
        aufbauen();
        aktualisieren();
    }

    /** kleiner Farbpunkt, zeichnet sich selbst */
    private static final class Punkt extends JPanel {
        private static final long serialVersionUID = 1L;
        /**
         * Read on every paint; code that changes it must call repaint, as aktualisieren does,
         * because setting the field alone does not redraw the dot.
         */
        Color farbe = Theme.INK_3;

        Punkt() {
            setOpaque(false);
            setPreferredSize(new Dimension(14, 14));
        }

        @Override
        protected void paintComponent(Graphics g) {
            // Paints on a copy of the graphics context, so the antialiasing hint and colour do not
            // leak into other painting; the copy is disposed afterwards.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(farbe);
            // A 10-pixel circle at offset 2 sits centred in the 14x14 preferred size, leaving 2
            // pixels on each side.
            g2.fillOval(2, 2, 10, 10);
            g2.dispose();
        }
    }

    private void aufbauen() {
        JPanel panel = new JPanel(new BorderLayout());

        // Anmeldung
        JPanel anmeldung = new JPanel(new GridBagLayout());
        anmeldung.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createEmptyBorder(6, 8, 2, 8),
                BorderFactory.createCompoundBorder(
                        BorderFactory.createTitledBorder(Texts.get("vpn.c.title")),
                        BorderFactory.createEmptyBorder(0, 4, 4, 4))));
        // One constraints object is reused for every cell, so each placement sets fill and weightx
        // again; values from the previous add would otherwise carry over.
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(3, 4, 3, 6);
        c.anchor = GridBagConstraints.WEST;

        server = new JTextField(16);
        server.putClientProperty("JTextField.placeholderText", Texts.get("vpn.c.server.placeholder"));
        benutzer = new JTextField(16);
        passwort = new JPasswordField(16);

        String[] etiketten = { Texts.get("vpn.c.server"), Texts.get("vpn.c.user"),
                Texts.get("vpn.c.password") };
        JTextField[] felder = { server, benutzer, passwort };
        // Labels go in column 0 at their natural size, and fields go in column 1 and take all the
        // extra width. The password field fits into the JTextField array because JPasswordField
        // extends it.
        for (int i = 0; i < 3; i++) {
            c.gridx = 0;
            c.gridy = i;
            c.fill = GridBagConstraints.NONE;
            c.weightx = 0;
            anmeldung.add(new JLabel(etiketten[i]), c);
            c.gridx = 1;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.weightx = 1;
            anmeldung.add(felder[i], c);
        }

        // Eingaben werden sofort in den Client geschrieben
        server.getDocument().addDocumentListener(aenderung(() -> client().setServer(server.getText())));
        benutzer.getDocument().addDocumentListener(aenderung(() -> client().setBenutzer(benutzer.getText())));
        passwort.getDocument().addDocumentListener(
                aenderung(() -> client().setPasswort(new String(passwort.getPassword()))));

        // Puts the button in row 3, under the password row, in the field column, and keeps it from
        // stretching.
        c.gridx = 1;
        c.gridy = 3;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0;
        knopf = new JButton(Texts.get("vpn.c.connect"));
        knopf.addActionListener(e -> {
            // Toggles the connection: connected or connecting means disconnect, and any other
            // state, including an error, means connect.
            if (client().zustand() == VpnClient.Zustand.VERBUNDEN
                    || client().zustand() == VpnClient.Zustand.VERBINDET) {
                client().trennen();
            } else {
                client().verbinden();
            }
        });
        // Pressing Enter in the password field calls verbinden whatever the current state is.
        passwort.addActionListener(e -> client().verbinden()); // Enter verbindet
        anmeldung.add(knopf, c);

        // Zustandsbereich
        JPanel zustandsbereich = new JPanel(new BorderLayout(0, 2));
        zustandsbereich.setBorder(BorderFactory.createEmptyBorder(6, 14, 4, 14));
        JPanel zeile = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        punkt = new Punkt();
        zustand = new JLabel();
        zustand.setFont(Theme.font(Font.BOLD, 13));
        zeile.add(punkt);
        zeile.add(zustand);
        zustandsbereich.add(zeile, BorderLayout.NORTH);
        details = new JLabel();
        details.setForeground(Theme.INK_2);
        details.setBorder(BorderFactory.createEmptyBorder(0, 26, 0, 0));
        zustandsbereich.add(details, BorderLayout.CENTER);

        JPanel oben = new JPanel(new BorderLayout());
        oben.add(anmeldung, BorderLayout.NORTH);
        oben.add(zustandsbereich, BorderLayout.CENTER);
        panel.add(oben, BorderLayout.NORTH);

        // Protokoll
        log = new JTextArea();
        log.setEditable(false);
        log.setFont(Theme.mono(Font.PLAIN, 12));
        log.setLineWrap(true);
        log.setWrapStyleWord(true);
        JScrollPane rollleiste = new JScrollPane(log);
        JPanel protokoll = new JPanel(new BorderLayout());
        protokoll.setBorder(BorderFactory.createEmptyBorder(4, 8, 8, 8));
        protokoll.add(rollleiste, BorderLayout.CENTER);
        panel.add(protokoll, BorderLayout.CENTER);

        add(panel, BorderLayout.CENTER);
    }

    /**
     * Wraps an action in a listener that runs it on insert, remove and attribute changes, but not
     * while aktualisiere is set.
     */
    private DocumentListener aenderung(Runnable aktion) {
        return new DocumentListener() {
            private void los() {
                if (!aktualisiere) {
                    aktion.run();
                }
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                los();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                los();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                los();
            }
        };
    }

    private void aktualisieren() {
        VpnClient client = client();
        // setText replaces the text by a remove and an insert, which fires the listeners twice;
        // without this flag the empty intermediate text and then the new text would be pushed back
        // into the client. The finally block clears the flag even if a setter throws.
        aktualisiere = true;
        try {
            // A focused field is skipped so the refresh does not overwrite what the user is
            // typing. The equality check avoids calling setText when nothing differs, which would
            // needlessly reset the text and caret.
            if (!server.hasFocus() && !server.getText().equals(client.getServer())) {
                server.setText(client.getServer());
            }
            if (!benutzer.hasFocus() && !benutzer.getText().equals(client.getBenutzer())) {
                benutzer.setText(client.getBenutzer());
            }
            if (!passwort.hasFocus() && !new String(passwort.getPassword()).equals(client.getPasswort())) {
                passwort.setText(client.getPasswort());
            }
        } finally {
            aktualisiere = false;
        }

        VpnClient.Zustand stand = client.zustand();
        // Connecting counts as connected here, so during a connection attempt the button already
        // offers to disconnect and the fields stay disabled.
        boolean verbunden = stand == VpnClient.Zustand.VERBUNDEN
                || stand == VpnClient.Zustand.VERBINDET;

        // Knopf und Felder passen sich an den Zustand an
        knopf.setText(Texts.get(verbunden ? "vpn.c.disconnect" : "vpn.c.connect"));
        server.setEnabled(!verbunden);
        benutzer.setEnabled(!verbunden);
        passwort.setEnabled(!verbunden);

        // Zustandsbereich
        switch (stand) {
            case VERBUNDEN:
                punkt.farbe = Theme.LED_GREEN;
                zustand.setText(Texts.get("vpn.c.state.connected"));
                details.setText(Texts.format("vpn.c.state.details", client.vpnAdresse(),
                        client.tunnelNetz(), client.serverAdresse()));
                break;
            case VERBINDET:
                punkt.farbe = Theme.farbe(0xd3860b, 0xf5b43a);
                zustand.setText(Texts.get("vpn.c.state.connecting"));
                details.setText(client.meldung());
                break;
            case FEHLER:
                punkt.farbe = Theme.SIGNAL_RED;
                zustand.setText(Texts.get("vpn.c.state.error"));
                // The fixed-width HTML div makes the JLabel wrap a long error message instead of
                // widening the window.
                details.setText("<html><div style='width:420px'>" + client.meldung() + "</div></html>");
                break;
            // Covers every state not named above, including disconnected, with a neutral dot and a
            // hint text.
            default:
                punkt.farbe = Theme.INK_3;
                zustand.setText(Texts.get("vpn.c.state.disconnected"));
                details.setText(Texts.get("vpn.c.state.hint"));
                break;
        }
        zustand.setForeground(stand == VpnClient.Zustand.FEHLER ? Theme.SIGNAL_RED : Theme.INK);
        // Needed because the dot's colour is a plain field whose change Swing cannot detect.
        punkt.repaint();
    }

    /**
     * May be called from any thread, so all Swing work is handed to the event dispatch thread. A
     * non-null argument becomes one log line. The caret is then moved to the end, so the log
     * scrolls to the newest line. log is checked because it exists only after aufbauen has run.
     */
    @Override
    public void update(Observable o, Object arg) {
        SwingUtilities.invokeLater(() -> {
            if (arg != null && log != null) {
                log.append(arg.toString() + "\n");
                log.setCaretPosition(log.getDocument().getLength());
            }
            // A failing refresh is swallowed so it cannot break the event thread; the log line
            // appended just before stays in place.
            try {
                aktualisieren();
            } catch (RuntimeException e) {
                // Fehler beim Aktualisieren der Anzeige werden ignoriert
            }
        });
    }

}
