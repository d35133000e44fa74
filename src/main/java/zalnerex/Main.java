package zalnerex;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import zalnerex.gui.GUIMainMenu;
import zalnerex.gui.JMainFrame;
import zalnerex.gui.SplashScreen;
import zalnerex.modern.MacOeffnen;
import zalnerex.modern.ModernZalnerex;
import zalnerex.rahmenprogramm.Information;

/**
 * Start des Programms: Sprache einstellen, Begruessungsfenster zeigen, Hauptfenster aufbauen und
 * eine als letztes Argument genannte Projektdatei oeffnen. Der Start ist
 * {@link ModernZalnerex} (Einstellungen, Aussehen, Web-Bruecke, Politur); er ruft {@link #main}.
 * Wer Main direkt startet, wird dorthin umgeleitet.
 */
public class Main {

    /** Bild des Begruessungsfensters (Ressource). */
    public static final String SPLASH = "gfx/allgemein/splash.png";
    /** So lange steht das Begruessungsfenster mindestens (ms). */
    private static final int SPLASH_MINDESTENS = 1200;

    private Main() {
    }

    public static void main(String[] args) {
        if (!vonModernZalnerex()) {
            ModernZalnerex.main(args);
            return;
        }
        Locale locale = Information.getInformation().getLocaleOrDefault();
        Locale.setDefault(locale);
        JComponent.setDefaultLocale(locale);
        String datei = args != null && args.length > 0 ? args[args.length - 1] : null;
        long beginn = System.currentTimeMillis();
        try {
            SwingUtilities.invokeAndWait(() -> {
                SplashScreen splash = new SplashScreen(SPLASH, null);
                splash.setVisible(true);
                JMainFrame fenster = JMainFrame.getJMainFrame();
                int rest = (int) Math.max(1, SPLASH_MINDESTENS - (System.currentTimeMillis() - beginn));
                Timer zeigen = new Timer(rest, e -> {
                    fenster.setVisible(true);
                    splash.schliessen();
                    if (datei != null && !datei.startsWith("-") && new File(datei).isFile()) {
                        GUIMainMenu.projektOeffnen(new File(datei));
                    }
                    MacOeffnen.bereit();
                });
                zeigen.setRepeats(false);
                zeigen.start();
            });
        } catch (InterruptedException unterbrochen) {
            Thread.currentThread().interrupt();
        } catch (InvocationTargetException fehler) {
            throw new IllegalStateException(fehler.getCause());
        }
    }

    /** Ob der Aufrufer von main der moderne Start ist. */
    private static boolean vonModernZalnerex() {
        return StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
                .walk(s -> s.skip(2).findFirst())
                .map(f -> f.getDeclaringClass() == ModernZalnerex.class).orElse(false);
    }

    /** Speichert die Einstellungen und beendet das Programm. */
    public static void beenden() {
        Information.getInformation().speichern();
        System.exit(0);
    }
}
