/*
 * Switches between three cards in one CardLayout panel: inbox, compose and account setup. The
 * window calls the program object from holeAnwendung to load, fetch, send and delete mail and to
 * manage accounts. It keeps its own copy of the inbox in mails, which PostModell reads, and
 * posteingangZeigen refills that copy only when the chosen account is the last one fetched.
 * Notifications in update come as a Throwable (shown in red), a non-null object (shown as status
 * text) or null (refresh of accounts and inbox), and are applied on the event thread.
 */
package zalnerex.gui.anwendungssicht;

import static zalnerex.gui.anwendungssicht.FensterBausteine.*;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

import zalnerex.modern.Theme;
import zalnerex.rahmenprogramm.I18n;
import zalnerex.software.email.Email;
import zalnerex.software.email.EmailAnwendung;
import zalnerex.software.email.EmailKonto;

/**
 * Fenster des E-Mail-Programms: Konto waehlen, Posteingang abrufen, Nachrichten lesen, neue
 * schreiben, antworten, loeschen; Konten einrichten.
 */
@SuppressWarnings("deprecation")
public class GUIApplicationEmailAnwendungWindow extends GUIApplicationWindow implements I18n {

    private static final long serialVersionUID = 1L;
    private static final String POST = "post";
    private static final String SCHREIBEN = "schreiben";
    private static final String KONTEN = "konten";

    /**
     * The card names POST, SCHREIBEN and KONTEN select the three panels added in the constructor.
     */
    private final CardLayout karten = new CardLayout();
    private final JPanel stapel = new JPanel(karten);
    /**
     * kontoModell holds lower-cased addresses, which are used directly as keys into
     * holeKontoListe. kontenModell holds the addresses as stored, and these are lower-cased before
     * lookup.
     */
    private final DefaultComboBoxModel<String> kontoModell = new DefaultComboBoxModel<>();
    private final JComboBox<String> kontoWahl = new JComboBox<>(kontoModell);
    /**
     * This is a snapshot of the shown inbox. No row sorter is installed, so table row i is
     * mails.get(i).
     */
    private final List<Email> mails = new ArrayList<>();
    private final PostModell postModell = new PostModell();
    private final JTable postTabelle = new JTable(postModell);
    private final JTextArea lesen = new JTextArea();
    private final JLabel status = new JLabel(" ");
    private final JTextField an = new JTextField(30);
    private final JTextField cc = new JTextField(30);
    private final JTextField betreff = new JTextField(30);
    private final JTextArea text = new JTextArea(10, 40);
    private final DefaultListModel<String> kontenModell = new DefaultListModel<>();
    private final JList<String> kontenListe = new JList<>(kontenModell);
    private final JTextField adresse = new JTextField(22);
    private final JTextField benutzer = new JTextField(22);
    private final JTextField passwort = new JTextField(22);
    private final JTextField smtp = new JTextField(22);
    private final JTextField imap = new JTextField(22);

    /** Tabelle des Posteingangs: Von, Betreff, Datum. */
    private final class PostModell extends AbstractTableModel {
        private static final long serialVersionUID = 1L;

        @Override
        public int getRowCount() {
            return mails.size();
        }

        @Override
        public int getColumnCount() {
            return 3;
        }

        @Override
        public String getColumnName(int spalte) {
            // Column headers use keys emailanwendung_msg7 to emailanwendung_msg9.
            return messages.getString("emailanwendung_msg" + (7 + spalte));
        }

        @Override
        public Object getValueAt(int zeile, int spalte) {
            Email m = mails.get(zeile);
            // Column 0 shows the sender and column 1 the subject; any other index shows the date.
            return spalte == 0 ? m.getAbsender() : spalte == 1 ? m.getBetreff() : m.getDatum();
        }
    }

    public GUIApplicationEmailAnwendungWindow(GUIDesktopPanel desktop, String appKlasse) {
        super(desktop, appKlasse);
        stapel.add(postKarte(), POST);
        stapel.add(schreibKarte(), SCHREIBEN);
        stapel.add(kontenKarte(), KONTEN);
        JPanel haupt = new JPanel(new BorderLayout());
        haupt.add(stapel, BorderLayout.CENTER);
        status.setBorder(BorderFactory.createEmptyBorder(2, 8, 2, 8));
        haupt.add(status, BorderLayout.SOUTH);
        add(haupt, BorderLayout.CENTER);
        // laden runs only while the program holds no accounts.
        if (programm().holeKontoListe().isEmpty()) {
            programm().laden();
        }
        kontenZeigen();
        posteingangZeigen();
        // With no account the window opens on the account card; otherwise it opens on the inbox.
        karten.show(stapel, programm().holeKontoListe().isEmpty() ? KONTEN : POST);
    }

    private EmailAnwendung programm() {
        return (EmailAnwendung) holeAnwendung();
    }

    // ---------------------------------------------------------------- Posteingang

    private JPanel postKarte() {
        JPanel leiste = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 4));
        leiste.add(new JLabel(messages.getString("emailanwendung_msg1")));
        leiste.add(kontoWahl);
        leiste.add(knopf(messages.getString("emailanwendung_msg2"), this::abrufen));
        leiste.add(knopf(messages.getString("emailanwendung_msg3"), () -> schreiben(null)));
        leiste.add(knopf(messages.getString("emailanwendung_msg4"), () -> schreiben(gewaehlteMail())));
        leiste.add(knopf(messages.getString("emailanwendung_msg5"), this::loeschen));
        leiste.add(knopf(messages.getString("emailanwendung_msg6"), () -> karten.show(stapel, KONTEN)));
        // Changing the account refills the inbox. It stays empty unless that account is the one
        // last fetched.
        kontoWahl.addActionListener(e -> posteingangZeigen());

        postTabelle.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        postTabelle.setFillsViewportHeight(true);
        postTabelle.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
            private static final long serialVersionUID = 1L;

            @Override
            public Component getTableCellRendererComponent(JTable t, Object wert, boolean sel, boolean fokus, int z, int s) {
                Component c = super.getTableCellRendererComponent(t, wert, sel, fokus, z, s);
                // New messages are drawn bold. The z < mails.size() check keeps the renderer from
                // reading past the list if the row count and mails disagree.
                c.setFont(c.getFont().deriveFont(z < mails.size() && mails.get(z).getNeu() ? Font.BOLD : Font.PLAIN));
                return c;
            }
        });
        postTabelle.getSelectionModel().addListSelectionListener(e -> {
            // Only the final event of a selection change loads the message, not the intermediate
            // ones while the user is still adjusting.
            if (!e.getValueIsAdjusting()) {
                anzeigen(gewaehlteMail());
            }
        });
        lesen.setEditable(false);
        lesen.setLineWrap(true);
        lesen.setWrapStyleWord(true);
        JSplitPane teilung = new JSplitPane(JSplitPane.VERTICAL_SPLIT, rollen(postTabelle, 500, 150),
                rollen(lesen, 500, 200));
        teilung.setResizeWeight(0.4);
        JPanel p = new JPanel(new BorderLayout());
        p.add(leiste, BorderLayout.NORTH);
        p.add(teilung, BorderLayout.CENTER);
        return p;
    }

    private EmailKonto gewaehltesKonto() {
        Object a = kontoWahl.getSelectedItem();
        // The combo item is already a lower-cased address; lowering it again keeps the lookup key
        // consistent. The result is null when nothing is selected.
        return a == null ? null : programm().holeKontoListe().get(a.toString().toLowerCase(java.util.Locale.ROOT));
    }

    private Email gewaehlteMail() {
        int i = postTabelle.getSelectedRow();
        return i >= 0 && i < mails.size() ? mails.get(i) : null;
    }

    private void anzeigen(Email m) {
        if (m == null) {
            lesen.setText("");
            return;
        }
        // Opening a message clears its new flag. The repaint then makes its row lose the bold
        // font.
        m.setNeu(false);
        lesen.setText(m.toString());
        lesen.setCaretPosition(0);
        postTabelle.repaint();
    }

    private void abrufen() {
        EmailKonto k = gewaehltesKonto();
        if (k == null) {
            status.setText(messages.getString("emailanwendung_msg25"));
            return;
        }
        status.setText(messages.getString("emailanwendung_msg2") + " \u2026");
        // The status ends with an ellipsis so that a later null notification can replace it with
        // the message count.
        programm().abholen(k);
        posteingangZeigen();
    }

    private void loeschen() {
        EmailKonto k = gewaehltesKonto();
        Email m = gewaehlteMail();
        if (k != null && m != null) {
            // The window does not refill mails here. Its list changes only through a later
            // posteingangZeigen call.
            programm().loeschen(k, m);
        }
    }

    /** Zeigt den Posteingang, wenn er zum gewaehlten Konto gehoert. */
    private void posteingangZeigen() {
        // The selected message is remembered before clearing, so it can be found again with
        // indexOf after the refill. If it is not found, the reading pane is cleared.
        Email gewaehlt = gewaehlteMail();
        mails.clear();
        EmailKonto k = gewaehltesKonto();
        // String.valueOf turns a null fetched account into "null", so the comparison fails instead
        // of throwing.
        if (k != null && k.getEmailAdresse().equalsIgnoreCase(String.valueOf(programm().holeAbgerufenesKonto()))) {
            mails.addAll(programm().holePosteingang());
        }
        postModell.fireTableDataChanged();
        int i = gewaehlt == null ? -1 : mails.indexOf(gewaehlt);
        if (i >= 0) {
            // Selecting the row fires the selection listener, which shows the message again.
            postTabelle.setRowSelectionInterval(i, i);
        } else {
            lesen.setText("");
        }
    }

    // ---------------------------------------------------------------- Schreiben

    private JPanel schreibKarte() {
        JPanel kopf = formular(new String[] { "emailanwendung_msg10", "emailanwendung_msg11", "emailanwendung_msg12" },
                new JTextField[] { an, cc, betreff });
        JPanel knoepfe = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 4));
        knoepfe.add(knopf(messages.getString("emailanwendung_msg13"), this::senden));
        knoepfe.add(knopf(messages.getString("emailanwendung_msg14"), () -> karten.show(stapel, POST)));
        text.setLineWrap(true);
        text.setWrapStyleWord(true);
        JPanel p = new JPanel(new BorderLayout());
        p.add(kopf, BorderLayout.NORTH);
        p.add(rollen(text, 500, 250), BorderLayout.CENTER);
        p.add(knoepfe, BorderLayout.SOUTH);
        return p;
    }

    /** Neue Nachricht; mit einer Nachricht als Antwort darauf. */
    private void schreiben(Email antwortAuf) {
        an.setText(antwortAuf == null ? "" : antwortAuf.getAbsender());
        cc.setText("");
        String b = antwortAuf == null ? "" : antwortAuf.getBetreff();
        // A reply subject gets "Re: " unless it already starts with "Re:" in any case. For
        // example, "RE: Plan" stays as it is, and "Plan" becomes "Re: Plan".
        betreff.setText(antwortAuf == null ? "" : b.regionMatches(true, 0, "Re:", 0, 3) ? b : "Re: " + b);
        // The quoted body starts after two newlines, with every original line prefixed by "> ".
        // The caret at 0 leaves the empty first line ready for typing.
        text.setText(antwortAuf == null ? "" : "\n\n> " + antwortAuf.getText().replace("\n", "\n> "));
        text.setCaretPosition(0);
        karten.show(stapel, SCHREIBEN);
        an.requestFocusInWindow();
    }

    private void senden() {
        EmailKonto k = gewaehltesKonto();
        if (k == null) {
            status.setText(messages.getString("emailanwendung_msg25"));
            return;
        }
        // At least one address recognised by Email.adressen is needed in the To field. Otherwise
        // focus returns there and nothing is sent.
        if (Email.adressen(an.getText()).isEmpty()) {
            an.requestFocusInWindow();
            return;
        }
        Email m = new Email();
        m.setEmpfaenger(an.getText());
        m.setCc(cc.getText());
        m.setBetreff(betreff.getText());
        m.setText(text.getText());
        programm().versenden(k, m);
        // The trailing ellipsis lets a later null notification replace this text with the inbox
        // count, just as after a fetch.
        status.setText(messages.getString("emailanwendung_msg13") + " \u2026");
        karten.show(stapel, POST);
    }

    // ---------------------------------------------------------------- Konten

    private JPanel kontenKarte() {
        JPanel form = formular(new String[] { "emailanwendung_msg15", "emailanwendung_msg16", "emailanwendung_msg17",
            "emailanwendung_msg18", "emailanwendung_msg19" }, new JTextField[] { adresse, benutzer, passwort, smtp, imap });
        // The listener acts only while the address field has focus, so filling the form from the
        // account list leaves the hint unchanged.
        adresse.getDocument().addDocumentListener(aenderung(() -> adresse.hasFocus(), () -> {
            String a = adresse.getText();
            benutzer.putClientProperty("JTextField.placeholderText", a.contains("@") ? a.substring(0, a.indexOf('@')) : "");
            benutzer.repaint();
        }));
        JPanel knoepfe = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 4));
        knoepfe.add(knopf(messages.getString("emailanwendung_msg20"), this::kontoSpeichern));
        knoepfe.add(knopf(messages.getString("emailanwendung_msg21"), () -> {
            if (kontenListe.getSelectedValue() != null) {
                // Removal uses the address as shown in the list. The lists are rebuilt only when
                // kontenZeigen runs, such as on a null notification.
                programm().kontoEntfernen(kontenListe.getSelectedValue());
            }
        }));
        knoepfe.add(knopf(messages.getString("emailanwendung_msg22"), () -> karten.show(stapel, POST)));
        kontenListe.addListSelectionListener(e -> {
            // List entries keep their original case, so they are lower-cased before being used as
            // map keys.
            EmailKonto k = kontenListe.getSelectedValue() == null ? null
                    : programm().holeKontoListe().get(kontenListe.getSelectedValue().toLowerCase(java.util.Locale.ROOT));
            if (k != null) {
                adresse.setText(k.getEmailAdresse());
                benutzer.setText(k.getBenutzername());
                passwort.setText(k.getPasswort());
                smtp.setText(k.getSmtpserver());
                // The incoming-server field is filled from getPop3server, and kontoSpeichern
                // passes it back as the last argument.
                imap.setText(k.getPop3server());
            }
        });
        JPanel links = abschnitt(messages.getString("emailanwendung_msg28"), rollen(kontenListe, 200, 160));
        JPanel rechts = new JPanel(new BorderLayout());
        rechts.add(form, BorderLayout.NORTH);
        rechts.add(knoepfe, BorderLayout.CENTER);
        JPanel p = new JPanel(new BorderLayout());
        p.add(links, BorderLayout.WEST);
        p.add(rechts, BorderLayout.CENTER);
        return p;
    }

    private void kontoSpeichern() {
        String a = adresse.getText().trim();
        if (!a.contains("@")) {
            adresse.requestFocusInWindow();
            return;
        }
        String name = benutzer.getText().trim().isEmpty() ? a.substring(0, a.indexOf('@')) : benutzer.getText().trim();
        String imapServer = imap.getText().trim().isEmpty() ? smtp.getText().trim() : imap.getText().trim();
        programm().kontoHinzufuegen(a, name, passwort.getText(), smtp.getText().trim(), imapServer);
        kontenZeigen();
        // The lower-cased address matches the combo entries that kontenZeigen has just rebuilt.
        kontoWahl.setSelectedItem(a.toLowerCase(java.util.Locale.ROOT));
        karten.show(stapel, POST);
    }

    private void kontenZeigen() {
        Object gewaehlt = kontoWahl.getSelectedItem();
        // The selection is remembered because clearing the model drops it. When addElement later
        // adds the first entry to a model with no selection, that entry becomes selected, so the
        // earlier choice is restored afterwards if it still exists.
        kontoModell.removeAllElements();
        kontenModell.clear();
        // Both lists follow the map's iteration order, lower-cased for the combo box and unchanged
        // for the account list.
        for (EmailKonto k : new ArrayList<>(programm().holeKontoListe().values())) {
            kontoModell.addElement(k.getEmailAdresse().toLowerCase(java.util.Locale.ROOT));
            kontenModell.addElement(k.getEmailAdresse());
        }
        if (gewaehlt != null && kontoModell.getIndexOf(gewaehlt) >= 0) {
            kontoWahl.setSelectedItem(gewaehlt);
        }
    }

    /** Beschriftete Eingabefelder untereinander. */
    private static JPanel formular(String[] schluessel, JTextField[] felder) {
        // Each key and field pair takes one grid row: the label in column 0 without stretching,
        // and the field in column 1 taking all extra width. felder.length sets the number of rows,
        // so schluessel must have at least as many entries.
        JPanel p = new JPanel(new GridBagLayout());
        p.setBorder(BorderFactory.createEmptyBorder(6, 8, 6, 8));
        GridBagConstraints g = new GridBagConstraints();
        g.insets = new Insets(2, 4, 2, 4);
        g.anchor = GridBagConstraints.WEST;
        for (int i = 0; i < felder.length; i++) {
            g.gridy = i;
            g.gridx = 0;
            g.fill = GridBagConstraints.NONE;
            g.weightx = 0;
            p.add(new JLabel(messages.getString(schluessel[i])), g);
            g.gridx = 1;
            g.fill = GridBagConstraints.HORIZONTAL;
            g.weightx = 1;
            p.add(felder[i], g);
        }
        return p;
    }

    @Override
    public void update(Observable o, Object arg) {
        SwingUtilities.invokeLater(() -> {
            if (arg instanceof Throwable) {
                Throwable t = (Throwable) arg;
                // The exception's message is shown, or its toString when the message is null.
                status.setText(messages.getString("emailanwendung_msg24") + " " + (t.getMessage() == null ? t : t.getMessage()));
                status.setForeground(Theme.SIGNAL_RED);
                return;
            }
            if (arg != null) {
                // A status starting with "250 " is shown as text emailanwendung_msg23 followed by
                // the rest. For example, "250 OK" shows that text plus "OK".
                status.setText(arg.toString().startsWith("250 ") ? messages.getString("emailanwendung_msg23") + " "
                        + arg.toString().substring(4) : arg.toString());
                status.setForeground(Theme.INK_2);
                return;
            }
            kontenZeigen();
            // The count replaces the status only while the status still ends with the ellipsis set
            // by abrufen or senden. A status or error text set in between is therefore not
            // overwritten.
            if (programm().holeAbgerufenesKonto() != null && status.getText().endsWith("\u2026")) {
                status.setText(String.format(messages.getString("emailanwendung_msg26"), programm().holePosteingang().size()));
                status.setForeground(Theme.INK_2);
            }
            posteingangZeigen();
        });
    }
}
