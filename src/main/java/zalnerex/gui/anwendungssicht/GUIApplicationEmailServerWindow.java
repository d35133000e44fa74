/*
 * Builds a window that edits an e-mail server's mail domain and account list, switches the server
 * on and off and shows a running log. The constructor wires the start button, the domain field and
 * the account buttons so that each user action goes straight to the EmailServer, then calls
 * aktualisieren once to fill the widgets. When update is called, it moves onto the Swing event
 * thread, appends any non-null argument to the log and re-reads the whole server state through
 * aktualisieren. The aktualisiere flag is shared between aktualisieren and the domain listener so
 * that text written by a refresh is not sent back to the server.
 */
package zalnerex.gui.anwendungssicht;

import static zalnerex.gui.anwendungssicht.FensterBausteine.*;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.util.Observable;

import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import zalnerex.modern.Theme;
import zalnerex.rahmenprogramm.I18n;
import zalnerex.software.email.EmailKonto;
import zalnerex.software.email.EmailServer;

/** Fenster des E-Mail-Servers: Maildomain, Konten, Starten/Stoppen und Protokoll. */
@SuppressWarnings("deprecation")
public class GUIApplicationEmailServerWindow extends GUIApplicationWindow implements I18n {

    private static final long serialVersionUID = 1L;

    private final JButton start = new JButton();
    private final JLabel zustand = new JLabel();
    private final JTextField domain = new JTextField(18);
    private final JTextField benutzer = new JTextField(10);
    private final JTextField passwort = new JTextField(10);
    private final DefaultListModel<String> konten = new DefaultListModel<>();
    private final JList<String> kontenListe = new JList<>(konten);
    private final JTextArea log = protokoll();
    /**
     * True only while aktualisieren is writing into the widgets; the domain listener's guard reads
     * it.
     */
    private boolean aktualisiere;

    public GUIApplicationEmailServerWindow(GUIDesktopPanel desktop, String appKlasse) {
        super(desktop, appKlasse);
        // Only flips the server's state; the button text and status label are not changed here but
        // on the next aktualisieren.
        start.addActionListener(e -> server().setAktiv(!server().isAktiv()));
        JPanel kopf = kopf(start, zustand);
        kopf.add(new JLabel(messages.getString("emailserver_msg1")));
        domain.setToolTipText(messages.getString("emailserver_msg11"));
        kopf.add(domain);
        // The guard lambda reads aktualisiere, which is true only during a refresh, so the
        // refresh's own setText on the field is not written back to setMailDomain as if the user
        // had typed it.
        domain.getDocument().addDocumentListener(aenderung(() -> !aktualisiere, () -> server().setMailDomain(domain.getText())));

        JPanel kontenPanel = new JPanel(new BorderLayout(0, 4));
        kontenPanel.setBorder(rahmen(messages.getString("emailserver_msg2")));
        JPanel erfassen = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        erfassen.add(new JLabel(messages.getString("emailserver_msg3")));
        erfassen.add(benutzer);
        erfassen.add(new JLabel(messages.getString("emailserver_msg4")));
        erfassen.add(passwort);
        erfassen.add(knopf(messages.getString("emailserver_msg5"), this::hinzufuegen));
        passwort.addActionListener(e -> hinzufuegen());
        erfassen.add(knopf(messages.getString("emailserver_msg6"), () -> {
            // The list index maps by position onto the server's account list, which holds because
            // aktualisieren adds the entries in that same order; the bounds check covers a list
            // that changed since the last refresh.
            int i = kontenListe.getSelectedIndex();
            if (i >= 0 && i < server().getListeBenutzerkonten().size()) {
                server().kontoEntfernen(server().getListeBenutzerkonten().get(i).getBenutzername());
            }
        }));
        kontenPanel.add(erfassen, BorderLayout.NORTH);
        kontenListe.setFont(Theme.mono(Font.PLAIN, 12.5f));
        kontenPanel.add(rollen(kontenListe, 300, 90), BorderLayout.CENTER);

        JPanel oben = new JPanel();
        oben.setLayout(new BoxLayout(oben, BoxLayout.Y_AXIS));
        for (JPanel p : new JPanel[] { kopf, kontenPanel }) {
            p.setAlignmentX(Component.LEFT_ALIGNMENT);
            oben.add(p);
        }
        JPanel logPanel = abschnitt(messages.getString("emailserver_msg7"), rollen(log, 400, 150));
        JPanel haupt = new JPanel(new BorderLayout());
        haupt.add(oben, BorderLayout.NORTH);
        haupt.add(logPanel, BorderLayout.CENTER);
        add(haupt, BorderLayout.CENTER);
        // Fills every widget once from the current server state; nothing else sets them before the
        // first update.
        aktualisieren();
    }

    /**
     * Each call asks holeAnwendung again and casts the result to EmailServer.
     */
    private EmailServer server() {
        return (EmailServer) holeAnwendung();
    }

    private void hinzufuegen() {
        String name = benutzer.getText().trim();
        // Names that are empty or contain a colon, an at-sign or a space are ignored without a
        // message and both fields keep their text, so "bob@x" adds nothing; the password is only
        // trimmed, never checked, so an empty one is passed on.
        if (name.isEmpty() || name.contains(":") || name.contains("@") || name.contains(" ")) {
            return;
        }
        server().kontoHinzufuegen(name, passwort.getText().trim());
        benutzer.setText("");
        passwort.setText("");
        benutzer.requestFocusInWindow();
    }

    private void aktualisieren() {
        EmailServer s = server();
        aktualisiere = true;
        try {
            start.setText(messages.getString(s.isAktiv() ? "webserver_msg2" : "webserver_msg1"));
            // Counts as running only when the server is switched on and its system software exists
            // and is started; switched on with unstarted software still shows the not-running
            // text.
            boolean laeuft = s.isAktiv() && s.getSystemSoftware() != null && s.getSystemSoftware().isStarted();
            zustand.setText(messages.getString(laeuft ? "emailserver_msg8" : "emailserver_msg9"));
            zustand.setForeground(laeuft ? Theme.LED_GREEN : Theme.INK_3);
            // The domain can be edited only while the server is switched off.
            domain.setEnabled(!s.isAktiv());
            // A focused field is never overwritten, so typing is not interrupted; otherwise the
            // text is replaced only when it differs, which avoids needless document events.
            if (!domain.hasFocus() && !domain.getText().equals(s.getMailDomain())) {
                domain.setText(s.getMailDomain());
            }
            // The selection is saved before clear() because clearing the model drops it, and it is
            // restored only if that index still exists: index 2 is dropped when just two accounts
            // remain.
            int gewaehlt = kontenListe.getSelectedIndex();
            konten.clear();
            for (EmailKonto k : s.getListeBenutzerkonten()) {
                konten.addElement(String.format(messages.getString("emailserver_msg10"), k.getBenutzername(),
                        s.getMailDomain().isEmpty() ? "" : "@" + s.getMailDomain(), k.getNachrichten().size()));
            }
            if (gewaehlt >= 0 && gewaehlt < konten.size()) {
                kontenListe.setSelectedIndex(gewaehlt);
            }
        } finally {
            aktualisiere = false;
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        // invokeLater runs the log and widget changes on the Swing event thread whatever thread
        // calls update; a null argument only refreshes, anything else is also logged as text.
        SwingUtilities.invokeLater(() -> {
            if (arg != null) {
                anhaengen(log, arg.toString());
            }
            aktualisieren();
        });
    }
}
