/*
 * Builds the main window's toolbar and provides static project actions (new, open, load template,
 * save, save as) that other code can also call. Any action that would replace the current project
 * first goes through ungespeichertKlaeren, which may itself save through speichernMitDialog.
 * Loading and saving go through the single SzenarioVerwaltung instance. Lernpfad is told the new
 * path only after a project is loaded or saved successfully. The three mode toggles follow the
 * GUIContainer through a listener, so a mode change made elsewhere also moves the selection. IO
 * and runtime errors become an error dialog and a false result.
 */
package zalnerex.gui;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.filechooser.FileNameExtensionFilter;

import zalnerex.modern.DunkelModus;
import zalnerex.modern.Leinwand;
import zalnerex.modern.Prefs;
import zalnerex.modern.Sprache;
import zalnerex.modern.lernpfad.Lernpfad;
import zalnerex.rahmenprogramm.I18n;
import zalnerex.rahmenprogramm.SzenarioVerwaltung;

/**
 * Werkzeugleiste des Hauptfensters: Projekt neu, oeffnen, speichern, speichern unter; die drei
 * Modi; Lernpfad (nur solange {@link Prefs#missionsEnabled()}); Sprache; helles oder dunkles
 * Aussehen; Info. Die statischen Methoden oeffnen und speichern Projekte mit Rueckfrage bei
 * ungespeicherten Aenderungen und melden es dem Lernpfad, der seinen Stand in der Projektdatei haelt.
 */
public class GUIMainMenu extends JToolBar implements I18n {

    private static final long serialVersionUID = 1L;

    public GUIMainMenu() {
        setFloatable(false);
        knopf("neu", "guimainmenu_msg1").addActionListener(e -> neu());
        knopf("oeffnen", "guimainmenu_msg2").addActionListener(e -> oeffnen());
        knopf("speichern", "guimainmenu_msg3").addActionListener(e -> speichernMitDialog());
        knopf("speichernunter", "guimainmenu_msg4").addActionListener(e -> speichernUnter());
        addSeparator();
        // The ButtonGroup makes the toggles mutually exclusive, and the second constructor
        // argument selects only the first toggle at start.
        ButtonGroup modi = new ButtonGroup();
        JToggleButton[] knoepfe = new JToggleButton[3];
        for (int site = 1; site <= 3; site++) {
            // The lambda can capture only an effectively final local, so each button gets its own
            // copy of the mode 1, 2 or 3.
            int modus = site;
            // Labels use keys guimainmenu_msg5 to msg7; for site 2 the key is "guimainmenu_msg" +
            // (4 + 2), that is guimainmenu_msg6.
            knoepfe[site - 1] = new JToggleButton(messages.getString("guimainmenu_msg" + (4 + site)), site == 1);
            knoepfe[site - 1].setName("modus" + site);
            knoepfe[site - 1].addActionListener(e -> GUIContainer.getGUIContainer().setActiveSite(modus));
            modi.add(knoepfe[site - 1]);
            add(knoepfe[site - 1]);
        }
        // The listener maps a mode number back to array index site - 1, so it relies on modes
        // being 1 to 3.
        GUIContainer.getGUIContainer().addModusHoerer(site -> knoepfe[site - 1].setSelected(true));
        // The glue pushes every button added after it to the right end of the toolbar.
        add(Box.createHorizontalGlue());
        AbstractButton lernpfad = knopf("lernpfad", "guimainmenu_msg18");
        lernpfad.setToolTipText(messages.getString("guimainmenu_msg19"));
        lernpfad.addActionListener(e -> Lernpfad.umschalten());
        // Visibility is read from the preference once, while the toolbar is built.
        lernpfad.setVisible(Prefs.missionsEnabled());
        AbstractButton sprache = knopf("sprache", "guimainmenu_msg20");
        sprache.setToolTipText(messages.getString("guimainmenu_msg21"));
        sprache.addActionListener(e -> Sprache.umschalten());
        knopf("dunkel", "guimainmenu_msg8").addActionListener(e -> {
            DunkelModus.umschalten();
            // After the theme flips, the canvas colours are reapplied for the mode that is active
            // now.
            Leinwand.farben(GUIContainer.getGUIContainer().getActiveSite());
        });
        knopf("info", "guimainmenu_msg9").addActionListener(e -> InfoDialog.zeigen(this));
    }

    /**
     * Appends the button in call order, so the toolbar order follows the order of knopf calls; the
     * name allows lookup, and the return value lets callers attach listeners.
     */
    private AbstractButton knopf(String name, String text) {
        JButton b = new JButton(messages.getString(text));
        b.setName(name);
        add(b);
        return b;
    }

    private static Component eltern() {
        return JMainFrame.getJMainFrame();
    }

    /**
     * Klaert ungespeicherte Aenderungen: speichern, verwerfen oder abbrechen. Liefert true, wenn
     * weitergemacht werden darf.
     */
    public static boolean ungespeichertKlaeren() {
        SzenarioVerwaltung v = SzenarioVerwaltung.getInstance();
        GUIContainer gc = GUIContainer.getGUIContainer();
        // The check proceeds without asking if nothing changed, or if there are no node and no
        // docu items and the project never had a path; a fresh project where a node was added and
        // removed again therefore passes silently.
        boolean leer = gc.getKnotenItems().isEmpty() && gc.getDocuItems().isEmpty();
        if (!v.istGeaendert() || (leer && v.holePfad() == null)) return true;
        Object[] wahl = { messages.getString("guimainmenu_msg11"), messages.getString("guimainmenu_msg12"),
                messages.getString("guimainmenu_msg13") };
        int antwort = JOptionPane.showOptionDialog(eltern(), messages.getString("guimainmenu_msg10"),
                JMainFrame.TITEL, JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null, wahl, wahl[0]);
        // Choosing save continues only if saving succeeds, so cancelling the file chooser also
        // aborts the caller; Cancel or closing the dialog gives neither YES nor NO and yields
        // false.
        if (antwort == JOptionPane.YES_OPTION) return speichernMitDialog();
        return antwort == JOptionPane.NO_OPTION;
    }

    /** Neues, leeres Projekt. */
    public static void neu() {
        if (!ungespeichertKlaeren()) return;
        GUIContainer.getGUIContainer().setActiveSite(GUIContainer.ENTWURF);
        SzenarioVerwaltung.getInstance().neu();
        // Lernpfad hears of the new project only after the scenario has been reset.
        Lernpfad.projektNeu();
    }

    /** Fragt nach einer Projektdatei und oeffnet sie. */
    public static void oeffnen() {
        JFileChooser dialog = dateiDialog();
        // The unsaved-changes question comes only after a file was chosen, so cancelling the
        // chooser leaves everything untouched without asking.
        if (dialog.showOpenDialog(eltern()) == JFileChooser.APPROVE_OPTION) {
            projektOeffnen(dialog.getSelectedFile());
        }
    }

    /** Oeffnet die Projektdatei (nach Rueckfrage bei ungespeicherten Aenderungen). */
    public static void projektOeffnen(File datei) {
        if (ungespeichertKlaeren()) laden(datei.getPath(), true);
    }

    /** Laedt ein Startnetz, ohne dessen Pfad zu uebernehmen; false bei Abbruch oder Fehler. */
    public static boolean vorlageLaden(String pfad) {
        // Short-circuit: if the question is cancelled, nothing is loaded and false is returned.
        return ungespeichertKlaeren() && laden(pfad, false);
    }

    /**
     * alsProjekt is passed on to SzenarioVerwaltung and decides whether Lernpfad is told;
     * RuntimeException is caught alongside IOException, so any load failure ends in the dialog
     * with the exception message as {0}.
     */
    private static boolean laden(String pfad, boolean alsProjekt) {
        try {
            // The mode switches to design before loading, even when the load then fails.
            GUIContainer.getGUIContainer().setActiveSite(GUIContainer.ENTWURF);
            SzenarioVerwaltung.getInstance().laden(pfad, alsProjekt);
            // ein Startnetz des Lernpfads ist kein Projekt: dessen Stand bleibt
            if (alsProjekt) Lernpfad.projektGeladen(SzenarioVerwaltung.getInstance().holePfad());
            return true;
        } catch (IOException | RuntimeException fehler) {
            JOptionPane.showMessageDialog(eltern(), MessageFormat.format(messages.getString("guimainmenu_msg15"),
                    fehler.getMessage()), JMainFrame.TITEL, JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }

    /** Speichert in die bisherige Datei, sonst nach Auswahl; false bei Abbruch oder Fehler. */
    public static boolean speichernMitDialog() {
        String pfad = SzenarioVerwaltung.getInstance().holePfad();
        // Without a stored path, saving means save as.
        return pfad == null ? speichernUnter() : speichern(pfad);
    }

    /** Fragt nach einer Datei und speichert dorthin; false bei Abbruch oder Fehler. */
    public static boolean speichernUnter() {
        JFileChooser dialog = dateiDialog();
        if (dialog.showSaveDialog(eltern()) != JFileChooser.APPROVE_OPTION) return false;
        File datei = dialog.getSelectedFile();
        // The check ignores case, so "netz.FLS" stays as it is, while "netz" becomes "netz.fls" in
        // the same folder.
        if (!datei.getName().toLowerCase().endsWith(".fls")) {
            datei = new File(datei.getParentFile(), datei.getName() + ".fls");
        }
        // No overwrite question appears when the target is the current project file, compared by
        // absolute path string; for any other existing file, every answer except Yes aborts with
        // false.
        if (datei.exists() && !datei.getAbsolutePath().equals(SzenarioVerwaltung.getInstance().holePfad())
                && JOptionPane.showConfirmDialog(eltern(), MessageFormat.format(
                        messages.getString("guimainmenu_msg16"), datei.getName()), JMainFrame.TITEL,
                        JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
            return false;
        }
        return speichern(datei.getPath());
    }

    private static boolean speichern(String pfad) {
        // This runs before the scenario is written and outside the try block, so its exceptions do
        // not reach the error dialog below.
        GUIContainer.getGUIContainer().getControlPanel().uebernehmen();
        try {
            SzenarioVerwaltung.getInstance().speichern(pfad);
            // erst jetzt steht die Datei; der Lernpfad schreibt seinen Eintrag hinein
            Lernpfad.projektGespeichert(SzenarioVerwaltung.getInstance().holePfad());
            return true;
        } catch (IOException | RuntimeException fehler) {
            JOptionPane.showMessageDialog(eltern(), MessageFormat.format(messages.getString("guimainmenu_msg14"),
                    fehler.getMessage()), JMainFrame.TITEL, JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }

    /** Dateiauswahl fuer .fls; startet im Speicherort der Einstellungen oder beim aktuellen Projekt. */
    private static JFileChooser dateiDialog() {
        String ort = Prefs.speicherort();
        String aktuell = SzenarioVerwaltung.getInstance().holePfad();
        // Start folder order: the stored save location first, then the current project's folder,
        // otherwise null, which JFileChooser treats as the user's default directory.
        JFileChooser dialog = new JFileChooser(ort != null ? new File(ort)
                : aktuell != null ? new File(aktuell).getParentFile() : null);
        dialog.setFileFilter(new FileNameExtensionFilter(messages.getString("guimainmenu_msg17"), "fls"));
        return dialog;
    }
}
