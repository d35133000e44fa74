package zalnerex.modern;

import zalnerex.Main;
import zalnerex.gui.GUIContainer;
import zalnerex.gui.GUIMainMenu;
import zalnerex.gui.JMainFrame;
import zalnerex.rahmenprogramm.Information;
import zalnerex.rahmenprogramm.SzenarioVerwaltung;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.JOptionPane;

/**
 * Sprachumschalter (DE/EN): stellt die Sprache um und startet Zalnerex dazu neu.
 * Ein gespeichertes, geöffnetes Szenario wird beim Neustart wieder geladen.
 */
public final class Sprache {

    private Sprache() {
    }

    /*
     * Fragt nach, ob auf die andere Sprache umgestellt und dazu neu gestartet
     * werden soll. Ist die Sprache fest vorgegeben, erscheint nur ein Hinweis.
     */
    public static void umschalten() {
        // The target language is the opposite of the current one. This value is read before any
        // dialog, and the call to neuStarten maps it: English goes to Germany, anything else goes to UK.
        boolean warEnglisch = Texts.englisch();

        // A locale fixed by the ini file cannot be switched here. The user only gets a notice and
        // nothing restarts.
        if (Prefs.iniLocale() != null) {
            JOptionPane.showMessageDialog(JMainFrame.getJMainFrame(),
                    Texts.format("lang.fixed", Prefs.iniLocale()), Texts.get("lang.title"),
                    JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        // Ja / Abbruch (in der AKTUELLEN Sprache, da noch keine Wahl getroffen)
        Object[] opt = { Texts.get("lang.yes"), Texts.get("dlg.cancel") };
        int wahl = JOptionPane.showOptionDialog(JMainFrame.getJMainFrame(), Texts.get("lang.question"),
                Texts.get("lang.title"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, opt,
                opt[0]);
        // With custom options the dialog returns the button index, and index 0 equals YES_OPTION.
        // "Cancel" (1) and closing the window (CLOSED_OPTION, -1) both abort.
        if (wahl != JOptionPane.YES_OPTION)
            return;

        // Offene Änderungen klären, dann neu starten
        if (!ungespeichertKlaeren())
            return;
        // This runs only after any unsaved changes were saved or explicitly discarded.
        neuStarten(warEnglisch ? Locale.GERMANY : Locale.UK);
    }

    /**
     * Hat das Szenario ungesicherte Änderungen, wird gefragt: "Speichern" /
     * "Nicht speichern" / Abbruch. Ein leeres Szenario ohne Datei wird ohne
     * Nachfrage umgestellt. Liefert {@code true}, wenn weiter umgestellt werden
     * darf.
     */
    private static boolean ungespeichertKlaeren() {
        SzenarioVerwaltung v = SzenarioVerwaltung.getInstance();
        // "Empty" means no nodes and no documentation items.
        boolean leer = GUIContainer.getGUIContainer().getKnotenItems().isEmpty()
                && GUIContainer.getGUIContainer().getDocuItems().isEmpty();
        // Unverändert oder leer und nie gespeichert: nichts zu klären
        if (!v.istGeaendert() || (leer && v.holePfad() == null))
            return true;

        Object[] opt = { Texts.get("dlg.save"), Texts.get("dlg.nosave"), Texts.get("dlg.cancel") };
        int r = JOptionPane.showOptionDialog(JMainFrame.getJMainFrame(), Texts.get("lang.unsaved"),
                Texts.get("lang.title"), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null, opt,
                opt[0]);
        // Button index 0 is save and matches YES_OPTION. Index 1 is "don't save" and matches
        // NO_OPTION. Cancel or closing the dialog falls through to false.
        if (r == JOptionPane.YES_OPTION)
            return GUIMainMenu.speichernMitDialog(); // Fehler/Abbruch → false
        if (r == JOptionPane.NO_OPTION) {
            // Ohne Speichern wechseln: Änderungsmarke zurücksetzen
            v.setCurrentFile(v.holePfad(), false);
            return true;
        }
        return false;
    }

    /*
     * ============== Neustart mit neu gesetzter Sprache ==============
     */
    static void neuStarten(Locale neu) {
        // The locale is set before the command is built and before the program exits.
        Information.getInformation().setLocale(neu);
        List<String> startbefehl = befehl();

        // Der Neustart läuft als Shutdown-Hook, also erst beim Beenden der JVM.
        if (startbefehl != null) {
            // The new process starts from a shutdown hook, so it is launched only while this JVM
            // is shutting down.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try {
                    ProcessBuilder pb = new ProcessBuilder(startbefehl);
                    // Output is discarded because no one is left to read the child's streams once
                    // this process ends.
                    pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
                    pb.redirectError(ProcessBuilder.Redirect.DISCARD);
                    File dir = new File(System.getProperty("user.dir"));
                    if (dir.isDirectory())
                        pb.directory(dir);
                    // Start failures are swallowed, so a failed restart just leaves no new
                    // instance and shows no message.
                    pb.start();
                } catch (Exception ignorieren) {
                }
            }, "zalnerex-neustart"));
        } else {
            JOptionPane.showMessageDialog(JMainFrame.getJMainFrame(), Texts.get("lang.error"),
                    Texts.get("lang.title"), JOptionPane.INFORMATION_MESSAGE);
        }

        // Reached in both branches, so the program exits even when no restart command could be
        // built.
        Main.beenden();
    }

    private static List<String> befehl() {
        try {
            String java = System.getProperty("java.home");
            // On Windows the first choice is javaw.exe (no console). The fallback turns it into
            // java.exe; elsewhere the name stays "java".
            String exe = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win") ? "javaw.exe"
                    : "java";
            File javaBin = new File(new File(java, "bin"), exe);
            if (!javaBin.isFile()) {
                javaBin = new File(new File(java, "bin"), exe.replace("javaw", "java"));
            }
            if (!javaBin.isFile())
                return null;

            List<String> cmd = new ArrayList<>();
            cmd.add(javaBin.getAbsolutePath());

            // JVM-Optionen (-Xmx ...) durchreichen
            try {
                // JVM options such as -Xmx are passed on, except debug and agent options. If they
                // cannot be read, only the executable stays in the command.
                for (String a : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
                    // Debug-/Agent-Optionen nicht an die neue JVM weitergeben
                    if (a.startsWith("-agentlib") || a.startsWith("-javaagent") || a.startsWith("-Xdebug") || a.startsWith("-Xrunjdwp"))
                        continue;
                    cmd.add(a);
                }
            } catch (Throwable ignorieren) {
            }

            // Aufruf (Klasse oder JAR) + bereits gesetzte Zalnerex-Argumente
            File codeSource = new File(ModernZalnerex.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            // Started from a jar, the command reuses -jar. Otherwise it reuses the class path plus
            // the main class name.
            if (codeSource.isFile() && codeSource.getName().endsWith(".jar")) {
                cmd.add("-jar");
                cmd.add(codeSource.getAbsolutePath());
            } else {
                cmd.add("-cp");
                cmd.add(System.getProperty("java.class.path"));
                cmd.add(ModernZalnerex.class.getName());
            }
            String[] args = ModernZalnerex.argumente();
            for (int i = 0; i < args.length; i++) {
                String a = args[i];
                // Only options are kept, and the listed ones take their following value along. For
                // example, {"-w", "dir", "a.fls"} becomes "-w dir"; the file name is added after
                // the options, from the current scenario.
                if (a.startsWith("-")) { // nur Optionen, samt ihrem Wert
                    cmd.add(a);
                    if ((a.equals("-w") || a.equals("-wd") || a.equals("--wd") || a.equals("-r")) && i + 1 < args.length)
                        cmd.add(args[++i]);
                }
            }
            // das geöffnete Szenario wieder laden
            String datei = SzenarioVerwaltung.getInstance().holePfad();
            // Only an existing file is appended, so an unsaved scenario without a path is not
            // reopened.
            if (datei != null && new File(datei).isFile())
                cmd.add(new File(datei).getAbsolutePath());
            return cmd;
        } catch (Exception e) {
            // Any failure, such as converting the code source URI, yields null, and the caller
            // then shows lang.error.
            return null;
        }
    }
}
