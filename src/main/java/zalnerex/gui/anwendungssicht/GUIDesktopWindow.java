package zalnerex.gui.anwendungssicht;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;

import zalnerex.hardware.knoten.InternetKnoten;
import zalnerex.software.system.InternetKnotenBetriebssystem;

/** Fenster mit dem Desktop eines Rechners; je Rechner hoechstens eines, betitelt mit seinem Namen. */
public class GUIDesktopWindow extends JFrame {

    private static final long serialVersionUID = 1L;
    private static final Map<InternetKnoten, GUIDesktopWindow> OFFEN = new HashMap<>();

    private final InternetKnoten knoten;
    private final GUIDesktopPanel desktop;

    private GUIDesktopWindow(InternetKnoten knoten) {
        super(knoten.getName());
        this.knoten = knoten;
        this.desktop = new GUIDesktopPanel((InternetKnotenBetriebssystem) knoten.getSystemSoftware());
        setContentPane(desktop);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                OFFEN.remove(knoten, GUIDesktopWindow.this);
                desktop.alleFensterSchliessen();
            }
        });
        pack();
        setLocationByPlatform(true);
    }

    /** Zeigt den Desktop des Rechners (legt das Fenster beim ersten Mal an); im Ereignisfaden rufen. */
    public static GUIDesktopWindow zeigen(InternetKnoten knoten) {
        GUIDesktopWindow w = OFFEN.get(knoten);
        if (w == null) {
            w = new GUIDesktopWindow(knoten);
            OFFEN.put(knoten, w);
        }
        w.setTitle(knoten.getName());
        w.desktop.aktualisiereSymbole();
        w.setVisible(true);
        w.toFront();
        return w;
    }

    /** Das offene Desktop-Fenster des Rechners oder null. */
    public static GUIDesktopWindow holeFenster(InternetKnoten knoten) {
        return OFFEN.get(knoten);
    }

    /** Schliesst alle Desktop-Fenster (etwa beim Verlassen der Simulation). */
    public static void alleSchliessen() {
        for (GUIDesktopWindow w : new ArrayList<>(OFFEN.values())) {
            w.dispose();
        }
        OFFEN.clear();
    }

    public GUIDesktopPanel getDesktop() {
        return desktop;
    }

    public InternetKnoten getKnoten() {
        return knoten;
    }
}
