/*
 * Swing window for a VpnServer: it switches the server on and off, edits its VPN net and share
 * text, adds and removes accounts, and shows incoming messages in a log. The constructor builds
 * the components first and then copies the server state into them once. After that, update copies
 * it again on the event thread for each notification. Typing in the net and share fields is passed
 * straight to the server through DocumentListeners. The aktualisiere flag mutes those listeners
 * while aktualisieren writes server values back into the same fields, so that a programmatic
 * setText is not sent back as a user edit.
 */
package zalnerex.gui.anwendungssicht;

import zalnerex.modern.Texts;
import zalnerex.modern.Theme;
import zalnerex.rahmenprogramm.I18n;
import zalnerex.software.vpn.Vpn;
import zalnerex.software.vpn.VpnServer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Map;
import java.util.Observable;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/** Bedienoberfläche des {@code VpnServer}s: Ein/Aus, Netz, Freigabe, Konten und Ereignisprotokoll. Die Anzeige spiegelt
 * die Werte des {@link VpnServer}s. */
public class GUIApplicationVpnServerWindow extends GUIApplicationWindow {

    private static final long serialVersionUID = 1L;

    private JButton start;
    private JLabel zustand;
    private JTextField netz;
    private JLabel serverAdresse;
    private JTextField freigabe;
    private JTextField name;
    private JTextField passwort;
    /**
     * Each entry has the form "name  :  password" and is rebuilt on every aktualisieren. Removal
     * recovers the name by cutting at the first space, which is why kontoHinzufuegen rejects names
     * that contain spaces.
     */
    private DefaultListModel<String> konten;
    private JList<String> kontenListe;
    private JTextArea log;
    /** Schutz, damit Bildschirm-Aktualisierungen die Felder nicht als „Änderung" zurückschreiben. */
    private boolean aktualisiere;

    public GUIApplicationVpnServerWindow(GUIDesktopPanel desktop, String appName) {
        super(desktop, appName);
        // The order matters: aktualisieren dereferences the components that aufbauen creates.
        aufbauen();
        aktualisieren();
    }

    private VpnServer server() {
        // The application attached to this window is assumed to be a VpnServer; any other type
        // fails here with a ClassCastException.
        return (VpnServer) holeAnwendung();
    }

    private void aufbauen() {
        JPanel hauptbereich = new JPanel(new BorderLayout());

        // Kopf: Ein/Aus, Port und Laufzustand.
        JPanel kopf = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 6));
        start = new JButton(I18n.messages.getString("webserver_msg1"));
        // This only flips the requested state. The button text and the running indicator change
        // only when aktualisieren runs later.
        start.addActionListener(e -> server().setAktiv(!server().isAktiv()));
        kopf.add(start);
        // Port nur als Anzeige.
        JLabel portInfo = new JLabel(Texts.format("vpn.s.port", String.valueOf(Vpn.PORT)));
        portInfo.setForeground(Theme.INK_2);
        kopf.add(Box.createHorizontalStrut(10));
        kopf.add(portInfo);
        kopf.add(Box.createHorizontalStrut(10));
        zustand = new JLabel();
        zustand.setFont(Theme.font(Font.BOLD, 12.5f));
        kopf.add(zustand);

        // Einstellungen: Netz + Freigabe, daneben die Server-Adresse als Hinweis.
        JPanel einstellungen = new JPanel(new GridBagLayout());
        einstellungen.setBorder(rahmen(Texts.get("vpn.s.settings")));
        GridBagConstraints g = new GridBagConstraints();
        g.insets = new Insets(2, 4, 2, 6);
        g.anchor = GridBagConstraints.WEST;

        g.gridx = 0; g.gridy = 0;
        einstellungen.add(new JLabel(Texts.get("vpn.s.net")), g);
        g.gridx = 1; netz = new JTextField(12);
        netz.setToolTipText(Texts.get("vpn.s.net.tip"));
        einstellungen.add(netz, g);
        g.gridx = 2; serverAdresse = new JLabel(); serverAdresse.setForeground(Theme.INK_2);
        einstellungen.add(serverAdresse, g);

        g.gridx = 0; g.gridy = 1;
        einstellungen.add(new JLabel(Texts.get("vpn.s.share")), g);
        // From here on g spans columns 1 and 2 and stretches horizontally, so the share field
        // fills the width that the net field and the address label share in row 0.
        g.gridx = 1; g.gridwidth = 2; g.fill = GridBagConstraints.HORIZONTAL; g.weightx = 1;
        freigabe = new JTextField(16);
        freigabe.setToolTipText(Texts.get("vpn.s.share.tip"));
        einstellungen.add(freigabe, g);

        // Every keystroke sends the whole current text to the server at once, and nothing is
        // validated here.
        netz.getDocument().addDocumentListener(aenderung(() -> server().setVpnNetz(netz.getText())));
        freigabe.getDocument().addDocumentListener(aenderung(() -> server().setFreigabe(freigabe.getText())));

        // Konten: Name + Passwort anlegen/entfernen.
        JPanel kontenRahmen = new JPanel(new BorderLayout(0, 4));
        kontenRahmen.setBorder(rahmen(Texts.get("vpn.s.users")));
        JPanel erfassen = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        erfassen.add(new JLabel(Texts.get("vpn.s.name")));
        name = new JTextField(9);
        erfassen.add(name);
        erfassen.add(new JLabel(Texts.get("vpn.s.password")));
        passwort = new JTextField(9);
        erfassen.add(passwort);
        JButton hinzu = new JButton(Texts.get("vpn.s.add"));
        hinzu.addActionListener(e -> kontoHinzufuegen());
        // Pressing Enter in the password field adds the account just like the button does.
        passwort.addActionListener(e -> kontoHinzufuegen());
        erfassen.add(hinzu);
        JButton entfernen = new JButton(Texts.get("vpn.s.remove"));
        entfernen.addActionListener(e -> {
            String gewaehlt = kontenListe.getSelectedValue();
            if (gewaehlt != null) {
                // For the entry "alice  :  secret", split(" ")[0] gives "alice", which is the key
                // passed to kontoEntfernen.
                server().kontoEntfernen(gewaehlt.split(" ")[0]);
                aktualisieren();
            }
        });
        erfassen.add(entfernen);
        kontenRahmen.add(erfassen, BorderLayout.NORTH);
        konten = new DefaultListModel<>();
        kontenListe = new JList<>(konten);
        kontenListe.setVisibleRowCount(3);
        kontenListe.setFont(Theme.mono(Font.PLAIN, 12.5f));
        kontenRahmen.add(new JScrollPane(kontenListe), BorderLayout.CENTER);

        // Steuerleiste: Kopf, Einstellungen, Konten untereinander.
        JPanel steuerleiste = new JPanel();
        steuerleiste.setLayout(new BoxLayout(steuerleiste, BoxLayout.Y_AXIS));
        for (JPanel abschnitt : new JPanel[]{kopf, einstellungen, kontenRahmen}) {
            abschnitt.setAlignmentX(Component.LEFT_ALIGNMENT);
            steuerleiste.add(abschnitt);
        }
        hauptbereich.add(steuerleiste, BorderLayout.NORTH);

        // Ereignisprotokoll.
        log = new JTextArea();
        log.setEditable(false);
        log.setFont(Theme.mono(Font.PLAIN, 12f));
        log.setLineWrap(true);
        log.setWrapStyleWord(true);
        JScrollPane logScroll = new JScrollPane(log);
        logScroll.setPreferredSize(new Dimension(300, 110));
        JPanel logPanel = new JPanel(new BorderLayout());
        logPanel.setBorder(BorderFactory.createEmptyBorder(4, 8, 8, 8));
        logPanel.add(logScroll, BorderLayout.CENTER);
        hauptbereich.add(logPanel, BorderLayout.CENTER);

        add(hauptbereich, BorderLayout.CENTER);
    }

    /** Ein Abschnitt mit Titel und gleichem Innenabstand, damit alle Abschnitte auf dieselbe Rahmenbreite fallen. */
    private static Border rahmen(String titel) {
        // An outer 8-pixel side margin, then the titled line, then 4 pixels of inner padding give
        // every section the same width and inset.
        return BorderFactory.createCompoundBorder(
                BorderFactory.createEmptyBorder(2, 8, 2, 8),
                BorderFactory.createCompoundBorder(
                        BorderFactory.createTitledBorder(titel),
                        BorderFactory.createEmptyBorder(0, 4, 4, 4)));
    }

    /** Reagiert auf Tipp-Änderungen — für jedes Textfeld dieselbe Verdrahtung. Bildschirm-Aktualisierungen ignoriert die
     * Methode, damit sie die Felder nicht zurückschreibt; nach der Änderung den Adress-Hinweis neu beschriften. */
    private DocumentListener aenderung(Runnable anwenden) {
        return new DocumentListener() {
            private void los() {
                // While aktualisiere is true, the remove and insert events fired by setText inside
                // aktualisieren end here without reaching the server.
                if (!aktualisiere) {
                    anwenden.run();
                    // The address hint is refreshed after the current document event has finished,
                    // because the net or share value it depends on has just changed.
                    SwingUtilities.invokeLater(GUIApplicationVpnServerWindow.this::zeigeAdressen);
                }
            }
            @Override public void insertUpdate(DocumentEvent e) { los(); }
            @Override public void removeUpdate(DocumentEvent e) { los(); }
            @Override public void changedUpdate(DocumentEvent e) { los(); }
        };
    }

    private void kontoHinzufuegen() {
        String benutzer = name.getText().trim();
        // Input is trimmed first, so " bob " is accepted as "bob". "bob smith" or "a:b" is
        // rejected silently, and both fields keep their text.
        if (benutzer.isEmpty() || benutzer.contains(":") || benutzer.contains(" ")) {
            return; // ungültiger Name
        }
        // The password is trimmed too and may be empty. Clearing the fields afterwards fires no
        // server call, because the name and password fields have no document listener.
        server().kontoHinzufuegen(benutzer, passwort.getText().trim());
        name.setText("");
        passwort.setText("");
        aktualisieren();
    }

    /** Aktualisiert den Server-Adress-Hinweis und den Platzhalter der Freigabe. */
    private void zeigeAdressen() {
        VpnServer s = server();
        serverAdresse.setText(Texts.format("vpn.s.serverAddress", s.eigeneVpnAdresse()));
        freigabe.putClientProperty("JTextField.placeholderText", s.freigabeText());
    }

    /** Spiegelt den Serverzustand auf die Anzeige. Felder mit Fokus bleiben unberührt. */
    private void aktualisieren() {
        VpnServer s = server();
        aktualisiere = true;
        try {
            // The button shows the requested state (isAktiv), while the label below shows whether
            // the server actually runs (laeuft), so the two can differ.
            start.setText(I18n.messages.getString(s.isAktiv() ? "webserver_msg2" : "webserver_msg1"));
            boolean laeuft = s.laeuft();
            zustand.setText(Texts.get(laeuft ? "vpn.s.running" : "vpn.s.stopped"));
            zustand.setForeground(laeuft ? Theme.LED_GREEN : Theme.INK_3);
            // A field the user is typing in is left alone so the cursor and input are not
            // overwritten. The equality check skips setText when nothing changed, which avoids
            // needless document events.
            if (!netz.hasFocus() && !netz.getText().equals(s.getVpnNetz())) netz.setText(s.getVpnNetz());
            if (!freigabe.hasFocus() && !freigabe.getText().equals(s.getFreigabe())) freigabe.setText(s.getFreigabe());

            // The list is cleared and refilled from s.konten() each time, so any selection is lost
            // on every refresh.
            konten.clear();
            for (Map.Entry<String, String> konto : s.konten().entrySet()) {
                konten.addElement(konto.getKey() + "  :  " + konto.getValue());
            }
            zeigeAdressen();
        } finally {
            // The flag is reset in finally, so an exception during mirroring cannot leave the text
            // fields permanently muted.
            aktualisiere = false;
        }
    }

    /**
     * This is the Observable callback, which may run on any thread. A non-null arg becomes one log
     * line; a null arg only triggers a refresh.
     */
    @Override
    public void update(Observable o, Object arg) {
        // Swing nur auf dem Ereignisfaden anfassen: Meldung ins Protokoll hängen und neu spiegeln.
        SwingUtilities.invokeLater(() -> {
            // The null check on log covers a call that arrives before aufbauen has created the
            // text area.
            if (arg != null && log != null) {
                log.append(arg.toString() + "\n");
                // Moving the caret to the document end keeps the newest line scrolled into view.
                log.setCaretPosition(log.getDocument().getLength());
            }
            try {
                // A RuntimeException from the server while mirroring is swallowed, and the display
                // keeps whatever it showed before.
                aktualisieren();
            } catch (RuntimeException ignoriert) {
                // Fehler beim Spiegeln werden ignoriert; die Anzeige behält den letzten Stand.
            }
        });
    }
}
