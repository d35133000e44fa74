/*
 * Builds a borderless startup window that is centred on screen. It shows an image over a footer
 * holding the version, a localized message, a loading label and an edit credit. Before anything is
 * built, it resets the shared settings in Information. A one-shot timer calls schliessen after 30
 * seconds, and callers may close it sooner; once the flag is set, later calls do nothing.
 */
package zalnerex.gui;

import zalnerex.modern.HiDpiIcons;
import zalnerex.modern.Texts;
import zalnerex.modern.Theme;
import zalnerex.rahmenprogramm.I18n;
import zalnerex.rahmenprogramm.IconMode;
import zalnerex.rahmenprogramm.Information;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class SplashScreen extends JWindow implements I18n {
    private static final long serialVersionUID = 1L;
    /**
     * Set by the first schliessen call so that the timer and an earlier manual close do not both
     * tear the window down.
     */
    private volatile boolean geschlossen;

    public SplashScreen(String bildname, Frame eltern) {
        super(eltern);
        // Settings are fixed first, before the image and texts are chosen.
        einstellungenFestlegen();

        // Example: "splash.png" becomes "splash_en.png" only when that resource exists on the
        // classpath; otherwise the given name is kept.
        if (Texts.englisch() && bildname.endsWith(".png")
                && getClass().getResource("/" + bildname.replace(".png", "_en.png")) != null) {
            bildname = bildname.replace(".png", "_en.png");
        }

        // The name is resolved from the classpath root because of the leading slash.
        JLabel bild = new JLabel(HiDpiIcons.upgrade(new ImageIcon(getClass().getResource("/" + bildname))));
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBackground(Theme.SURFACE);
        panel.setBorder(BorderFactory.createLineBorder(Theme.LINE));
        panel.add(bild, BorderLayout.CENTER);

        JPanel fuss = new JPanel(new BorderLayout());
        fuss.setBackground(Theme.SURFACE_2);
        fuss.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 0, 0, Theme.LINE),
                BorderFactory.createEmptyBorder(7, 14, 7, 14)));
        JLabel versionText = new JLabel("Version " + InfoDialog.versionMitStand() + " \u00b7 "
                + messages.getString("splashscreen_msg1"));
        versionText.setForeground(Theme.INK_3);
        versionText.setFont(Theme.font(Font.PLAIN, 11.5f));

        JLabel ladeText = new JLabel(Texts.get("splash.loading"));
        ladeText.setForeground(Theme.PATCH_BLUE);
        ladeText.setFont(Theme.font(Font.BOLD, 11.5f));

        JLabel autor = new JLabel("Edited by Erika Muster @ Musterschule Nordstadt");
        autor.setForeground(Theme.INK_3);
        autor.setFont(Theme.font(Font.PLAIN, 11.5f));

        JPanel statuszeile = new JPanel(new BorderLayout(16, 0));
        statuszeile.setOpaque(false);
        statuszeile.add(autor, BorderLayout.WEST);
        statuszeile.add(ladeText, BorderLayout.EAST);
        JPanel kopf = new JPanel(new GridLayout(2, 1, 0, 1));
        kopf.setOpaque(false);
        kopf.add(versionText);
        kopf.add(statuszeile);
        fuss.add(kopf, BorderLayout.CENTER);
        panel.add(fuss, BorderLayout.SOUTH);
        setContentPane(panel);

        // pack must run first because centring relies on getSize. For a 1920x1080 screen and a
        // 600x400 window, the location is (660, 340).
        pack();
        Dimension bildschirmGroesse = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension fensterGroesse = getSize();
        setLocation(bildschirmGroesse.width / 2 - fensterGroesse.width / 2, bildschirmGroesse.height / 2
                - fensterGroesse.height / 2);

        // Schliesst sich automatisch nach 30 Sekunden
        Timer t = new Timer(30 * 1000, e -> schliessen());
        // Fires once only, so schliessen runs a single time from the timer.
        t.setRepeats(false);
        t.start();
    }

    public void schliessen() {
        if (geschlossen) {
            return;
        }
        geschlossen = true;
        // Hides the window at once and swallows any runtime error, so the flag stays set even if
        // hiding fails.
        try {
            setAlwaysOnTop(false);
            setVisible(false);
        } catch (RuntimeException ignored) {
            // Fehler beim Ausblenden werden ignoriert.
        }
        // Disposal is queued on the event thread, where Swing expects window teardown, whichever
        // thread called schliessen.
        SwingUtilities.invokeLater(() -> {
            setVisible(false);
            dispose();
        });
    }

    private static void einstellungenFestlegen() {
        Information info = Information.getInformation();
        Locale aktuelleLocale = info.getLocale();
        // Any English locale, such as en_US, is mapped to Locale.UK. A null or any other locale
        // falls back to Locale.GERMANY.
        if (aktuelleLocale != null && "en".equals(aktuelleLocale.getLanguage())) {
            info.setLocale(Locale.UK);
        } else {
            info.setLocale(Locale.GERMANY);
        }
        info.setIconMode(IconMode.DEFAULT);
        info.setLayerVisualization(false);
    }
}
