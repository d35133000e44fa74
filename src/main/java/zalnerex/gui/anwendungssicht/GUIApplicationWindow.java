package zalnerex.gui.anwendungssicht;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.util.Observable;
import java.util.Observer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import zalnerex.rahmenprogramm.I18n;
import zalnerex.software.Anwendung;

/**
 * Grundlage aller Anwendungsfenster auf dem Desktop eines Rechners: dunkle Titelleiste im Norden,
 * Inhalt der Unterklasse in der Mitte. Das Fenster beobachtet seine Anwendung.
 */
@SuppressWarnings("deprecation")
public abstract class GUIApplicationWindow extends JPanel implements Observer {

    private static final long serialVersionUID = 1L;

    private final GUIDesktopPanel desktop;
    private final String appKlasse;
    private final Anwendung anwendung;
    /** Titelleiste; Unterklassen duerfen weitere Knoepfe hineinlegen. */
    protected final JPanel titelleiste = new JPanel(new BorderLayout());
    protected final JLabel titel;

    /**
     * @param desktop   Desktop, auf dem das Fenster liegt
     * @param appKlasse voll qualifizierter Klassenname der installierten Anwendung
     */
    public GUIApplicationWindow(GUIDesktopPanel desktop, String appKlasse) {
        super(new BorderLayout());
        this.desktop = desktop;
        this.appKlasse = appKlasse;
        this.anwendung = desktop.getBetriebssystem().holeSoftware(appKlasse);
        if (anwendung != null) {
            anwendung.addObserver(this);
        }
        titelleiste.setBackground(Color.DARK_GRAY);
        titelleiste.setBorder(BorderFactory.createEmptyBorder(2, 10, 2, 2));
        titel = new JLabel(GUIDesktopPanel.anwendungsName(appKlasse));
        titel.setForeground(Color.WHITE);
        titel.setFont(titel.getFont().deriveFont(Font.BOLD));
        titelleiste.add(titel, BorderLayout.CENTER);
        JButton zu = new JButton("\u2715");
        zu.setToolTipText(I18n.messages.getString("guiapplicationwindow_msg1"));
        zu.setForeground(Color.WHITE);
        zu.setContentAreaFilled(false);
        zu.setBorderPainted(false);
        zu.setFocusPainted(false);
        zu.putClientProperty("JButton.buttonType", "borderless");
        zu.addActionListener(e -> schliessen());
        titelleiste.add(zu, BorderLayout.EAST);
        add(titelleiste, BorderLayout.NORTH);
    }

    /** Die Anwendung, die dieses Fenster zeigt. */
    public Anwendung holeAnwendung() {
        return anwendung;
    }

    public GUIDesktopPanel getDesktop() {
        return desktop;
    }

    /** Voll qualifizierter Klassenname der Anwendung. */
    public String getAppKlasse() {
        return appKlasse;
    }

    /** Schliesst das Fenster auf dem Desktop und meldet es bei der Anwendung ab. */
    public void schliessen() {
        desktop.schliesseFenster(this);
    }

    /** Vom Desktop beim Schliessen gerufen; Unterklassen raeumen hier auf. */
    protected void geschlossen() {
        if (anwendung != null) {
            anwendung.deleteObserver(this);
        }
    }

    /** Meldung der Anwendung; Unterklassen ueberschreiben und wechseln in den Ereignisfaden. */
    @Override
    public void update(Observable o, Object arg) {
    }
}
