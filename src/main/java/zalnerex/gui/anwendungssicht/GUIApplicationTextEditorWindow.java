/*
 * Edits text files of the simulated computer in a code area with line numbers and a find bar,
 * reading and writing through the TextEditor application. The pfad and geaendert fields carry the
 * state: zeigen loads a text and clears the flag, the document listener sets it on the first
 * insert or removal, successful saves clear it again, and beschriften shows both in the label. New
 * and open first ask verwerfenOk while there are unsaved changes, and dateiDialog supplies the
 * paths for opening and for saving under a new name. Find, save and open keys are bound through
 * taste on both the code area and the window.
 */
package zalnerex.gui.anwendungssicht;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Observable;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import zalnerex.modern.editor.CodeFlaeche;
import zalnerex.modern.editor.Suchleiste;
import zalnerex.modern.editor.Syntax;
import zalnerex.modern.editor.Zeilennummern;
import zalnerex.rahmenprogramm.I18n;
import zalnerex.software.lokal.TextEditor;
import zalnerex.software.system.Datei;

/**
 * Fenster des Text-Editors: Code-Flaeche mit Zeilennummern und Suchleiste; oeffnet und speichert
 * Dateien des Rechners.
 */
@SuppressWarnings("deprecation")
public class GUIApplicationTextEditorWindow extends GUIApplicationWindow implements I18n {

    private static final long serialVersionUID = 1L;

    private final CodeFlaeche code = new CodeFlaeche();
    private final Suchleiste suchleiste = new Suchleiste(code);
    private final JLabel dateiLabel = new JLabel();
    /** Pfad relativ zur Wurzel; null fuer einen neuen, ungespeicherten Text. */
    private String pfad;
    /**
     * Set by the first edit after loading or saving; cleared by zeigen and by successful saves.
     */
    private boolean geaendert;

    public GUIApplicationTextEditorWindow(GUIDesktopPanel desktop, String appKlasse) {
        super(desktop, appKlasse);
        JPanel leiste = new JPanel(new BorderLayout());
        JPanel knoepfe = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 2));
        knoepfe.add(knopf(messages.getString("texteditor_msg1"), this::neu));
        knoepfe.add(knopf(messages.getString("texteditor_msg2"), this::oeffnenDialog));
        knoepfe.add(knopf(messages.getString("texteditor_msg3"), this::speichern));
        knoepfe.add(knopf(messages.getString("texteditor_msg4"), this::speichernUnter));
        dateiLabel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
        leiste.add(knoepfe, BorderLayout.CENTER);
        leiste.add(dateiLabel, BorderLayout.SOUTH);
        JPanel suche = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 2));
        suche.add(suchleiste);
        leiste.add(suche, BorderLayout.EAST);

        JScrollPane scroll = new JScrollPane(code);
        scroll.setRowHeaderView(new Zeilennummern(code));
        JPanel inhalt = new JPanel(new BorderLayout());
        inhalt.add(leiste, BorderLayout.NORTH);
        inhalt.add(scroll, BorderLayout.CENTER);
        add(inhalt, BorderLayout.CENTER);

        int menue = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
        // Both Ctrl and the platform's menu shortcut key get find, save and open; where the two
        // masks are equal the second pass just rebinds the same keys.
        for (int maske : new int[] { InputEvent.CTRL_DOWN_MASK, menue }) {
            taste(KeyStroke.getKeyStroke(KeyEvent.VK_F, maske), "suchen", suchleiste::oeffnen);
            taste(KeyStroke.getKeyStroke(KeyEvent.VK_S, maske), "speichern", this::speichern);
            taste(KeyStroke.getKeyStroke(KeyEvent.VK_O, maske), "oeffnen", this::oeffnenDialog);
        }
        // changedUpdate reports only attribute changes, so only inserts and removals mark the text
        // as changed.
        code.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                aendern();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                aendern();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
            }
        });
        beschriften();
    }

    private TextEditor editor() {
        return (TextEditor) holeAnwendung();
    }

    private static JButton knopf(String text, Runnable aktion) {
        JButton b = new JButton(text);
        // Not focusable, so clicking a button leaves keyboard focus in the code area.
        b.setFocusable(false);
        b.addActionListener(e -> aktion.run());
        return b;
    }

    /**
     * Registers one action under the given name twice: WHEN_FOCUSED on the code area and
     * WHEN_ANCESTOR_OF_FOCUSED_COMPONENT on the window, so the key works both while the code area
     * has focus and while another child such as the find bar does.
     */
    private void taste(KeyStroke taste, String name, Runnable aktion) {
        AbstractAction a = new AbstractAction() {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                aktion.run();
            }
        };
        code.getInputMap(JComponent.WHEN_FOCUSED).put(taste, name);
        code.getActionMap().put(name, a);
        getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(taste, name);
        getActionMap().put(name, a);
    }

    private void aendern() {
        // Only the first change relabels, so typing does not rebuild the label on every keystroke.
        if (!geaendert) {
            geaendert = true;
            beschriften();
        }
    }

    private void beschriften() {
        // The label is the path, or the localized placeholder for unsaved text, plus " *" while
        // there are changes, e.g. "webserver/index.html *".
        dateiLabel.setText((pfad == null ? messages.getString("texteditor_msg9") : pfad) + (geaendert ? " *" : ""));
    }

    /** Ob ungespeicherte Aenderungen verworfen werden duerfen. */
    private boolean verwerfenOk() {
        // Without changes no dialog appears; otherwise only OK allows discarding, while Cancel or
        // closing the dialog returns false.
        return !geaendert || JOptionPane.showConfirmDialog(this, messages.getString("texteditor_msg8"),
                messages.getString("texteditor_msg1"), JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION;
    }

    private void neu() {
        if (verwerfenOk()) {
            zeigen(null, "");
        }
    }

    /** Zeigt den Text einer Datei (oder einen neuen Text). */
    private void zeigen(String neuerPfad, String text) {
        pfad = neuerPfad;
        // The syntax language is chosen from path and text; a new text uses an empty path so only
        // the text decides.
        code.setSprache(Syntax.sprache(neuerPfad == null ? "" : neuerPfad, text));
        code.neuerText(text);
        // Cleared after neuerText, so document events raised while the new text is put in do not
        // leave it marked as changed.
        geaendert = false;
        beschriften();
        code.requestFocusInWindow();
    }

    /** Oeffnet die Datei unter dem Pfad (relativ zur Wurzel). */
    public boolean oeffnen(String dateiPfad) {
        Datei datei = editor().oeffnen(dateiPfad);
        // A null Datei from the application ends with a message naming the requested path and a
        // false result.
        if (datei == null) {
            JOptionPane.showMessageDialog(this, messages.getString("texteditor_msg7") + " " + dateiPfad);
            return false;
        }
        // The path is stored in the form returned by relativ, and missing content is shown as an
        // empty text.
        zeigen(editor().relativ(dateiPfad), datei.getDateiInhalt() == null ? "" : datei.getDateiInhalt());
        return true;
    }

    private void oeffnenDialog() {
        if (!verwerfenOk()) {
            return;
        }
        // The dialog is prefilled with the current path, or empty for unsaved text.
        String gewaehlt = dateiDialog(messages.getString("texteditor_msg5"), pfad == null ? "" : pfad);
        if (gewaehlt != null) {
            oeffnen(gewaehlt);
        }
    }

    /** Speichert unter dem aktuellen Pfad; ohne Pfad wie "Speichern unter". */
    public void speichern() {
        // Without a path this defers to speichernUnter; when editor().speichern returns false, the
        // flag and label stay as they are.
        if (pfad == null) {
            speichernUnter();
        } else if (editor().speichern(pfad, code.getText())) {
            geaendert = false;
            beschriften();
        }
    }

    private void speichernUnter() {
        // Unsaved text gets "webserver/" as the suggested start of its path.
        String gewaehlt = dateiDialog(messages.getString("texteditor_msg6"), pfad == null ? "webserver/" : pfad);
        if (gewaehlt == null) {
            return;
        }
        if (!editor().speichern(gewaehlt, code.getText())) {
            JOptionPane.showMessageDialog(this, messages.getString("texteditor_msg10") + " " + gewaehlt);
        } else {
            pfad = editor().relativ(gewaehlt);
            // After a successful save the language is chosen again, since the new name may call
            // for a different one.
            code.setSprache(Syntax.sprache(pfad, code.getText()));
            geaendert = false;
            beschriften();
        }
    }

    /** Auswahl einer Datei des Rechners: Liste und Eingabefeld; null bei Abbruch. */
    private String dateiDialog(String titel, String vorschlag) {
        // Offers the application's file list; selecting an entry copies it into the field, where
        // it can still be edited before confirming.
        JList<String> liste = new JList<>(editor().dateiListe().toArray(new String[0]));
        JTextField feld = new JTextField(vorschlag, 30);
        liste.addListSelectionListener(e -> {
            if (liste.getSelectedValue() != null) {
                feld.setText(liste.getSelectedValue());
            }
        });
        JPanel panel = new JPanel(new BorderLayout(0, 6));
        JScrollPane sp = new JScrollPane(liste);
        sp.setPreferredSize(new Dimension(360, 200));
        panel.add(sp, BorderLayout.CENTER);
        panel.add(feld, BorderLayout.SOUTH);
        JOptionPane pane = new JOptionPane(panel, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
        javax.swing.JDialog dialog = pane.createDialog(this, titel);
        liste.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2 && liste.getSelectedValue() != null) {
                    // Setting the value on the option pane closes the dialog made by createDialog,
                    // so a double click confirms the entry at once.
                    pane.setValue(JOptionPane.OK_OPTION);
                }
            }
        });
        // The dialog from createDialog is modal, so setVisible returns only after OK, Cancel or
        // closing.
        dialog.setVisible(true);
        dialog.dispose();
        Object wert = pane.getValue();
        String text = feld.getText().trim();
        // The text is returned only when the value is the Integer OK_OPTION and the trimmed field
        // is not empty; Cancel, closing the window or a blank field give null.
        return Integer.valueOf(JOptionPane.OK_OPTION).equals(wert) && !text.isEmpty() ? text : null;
    }

    /** Aktueller Dateipfad (relativ zur Wurzel) oder null. */
    public String holePfad() {
        return pfad;
    }

    /** Die Code-Flaeche (fuer Tests). */
    CodeFlaeche holeCode() {
        return code;
    }

    /**
     * Notifications from the application leave this window unchanged.
     */
    @Override
    public void update(Observable o, Object arg) {
    }
}
