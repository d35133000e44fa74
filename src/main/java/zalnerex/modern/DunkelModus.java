package zalnerex.modern;

import com.formdev.flatlaf.FlatLaf;

import java.awt.AlphaComposite;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

/**
 * Umschalten zwischen hellem ({@link ZalnerexLaf}) und dunklem ({@link ZalnerexDarkLaf}) Aussehen.
 *
 * <p>Beim Umschalten wird über jedes sichtbare Fenster ein Standbild gelegt, das anschließend
 * ausgeblendet wird. Komponenten werden mit der Stil-Generation markiert, damit später
 * hinzugefügte, veraltete Komponenten erkannt und aktualisiert werden.
 */
public final class DunkelModus {
    private DunkelModus() {}

    /** In den Einstellungen gespeichert. */
    static final String KEY = "modern.dunkel";

    /** Werden nach jedem Umschalten aufgerufen. */
    private static final List<Runnable> HOERER = new CopyOnWriteArrayList<>();

    /** Client-Property mit der Stil-Generation, mit der eine Komponente zuletzt markiert wurde. */
    private static final String KEY_GENERATION = "zalnerex.lafGeneration";

    /** Zählt die Umschaltungen; 0 heißt, es wurde noch nie umgeschaltet. */
    private static int generation = 0;

    /* ================================================================ */

    /** Beim Programmstart: gespeicherte Auswahl laden und das Aussehen einrichten. */
    public static void beimStart() {
        // Light is the default when nothing has been saved.
        Theme.setDunkel(Prefs.getBool(KEY, false));
        lafEinrichten();
    }

    /**
     * Richtet das Look-and-Feel für den aktuellen Stil (hell/dunkel) ein, setzt die
     * Standardschrift und installiert die {@link SafeTextUIs}.
     */
    private static void lafEinrichten() {
        if (Theme.dunkel()) {
            ZalnerexDarkLaf.setup();
        } else {
            ZalnerexLaf.setup();
        }
        UIManager.put("defaultFont", new FontUIResource(Theme.font(Font.PLAIN, 13f)));
        SafeTextUIs.install();
    }

    /** Meldet einen Hörer an, der nach jedem Umschalten aufgerufen wird. */
    public static void addListener(Runnable listener) {
        HOERER.add(listener);
    }

    /** Wechselt zwischen hell und dunkel. */
    public static void umschalten() {
        setzen(!Theme.dunkel());
    }

    /**
     * Setzt den Stil, speichert ihn und aktualisiert alle Fenster.
     */
    public static void setzen(boolean dunkel) {
        // Setting the current style does nothing: no snapshot, no save and no listener calls.
        if (dunkel == Theme.dunkel()) {
            return;
        }

        // Das alte Bild über die Fenster legen, während darunter die Farben wechseln
        List<Bild> bilder = schnappschuss();

        // The snapshot must be taken before this point, or it would already show the new colours.
        Theme.setDunkel(dunkel);
        Prefs.setBool(KEY, dunkel);
        // Raised before stamping so every open window carries the new number. Components added
        // later with an older stamp then count as stale.
        generation++;

        // A failure while switching is only logged. The new style stays saved, and listeners,
        // repaint and fade still run.
        try {
            // Erst den Stil einrichten, dann alle Fenster aktualisieren und markieren
            lafEinrichten();
            FlatLaf.updateUI();
            for (Window w : Window.getWindows()) {
                if (w instanceof RootPaneContainer) {
                    stempeln(((RootPaneContainer) w).getRootPane());
                }
            }
        } catch (Throwable ignoriert) {
            System.err.println("Zalnerex RBZ: could not switch the look: " + ignoriert);
        }

        // Iteration runs over a copy of the list, so a listener added during these calls is first
        // called on the next switch.
        for (Runnable hoerer : HOERER) {
            try {
                hoerer.run();
            } catch (RuntimeException ignoriert) {
                // ein Hörer darf die übrigen nicht aufhalten
            }
        }

        for (Window fenster : Window.getWindows()) {
            fenster.repaint();
        }
        ausblenden(bilder);
    }

    /* ========================= neu hinzugefügte Komponenten ========================= */

    /**
     * Für neu hinzugefügte Komponenten: Stammt die Komponente oder eines ihrer Kinder aus einer
     * älteren Stil-Generation, wird ihr UI aktualisiert; danach wird sie markiert.
     */
    public static void beimHinzufuegen(Component component) {
        if (!(component instanceof JComponent)) {
            return;
        }
        // With generation 0 no component can be stale, so there is no UI update. An existing mark
        // is kept.
        if (generation == 0) {
            // Noch nie umgeschaltet: nur markieren
            if (((JComponent) component).getClientProperty(KEY_GENERATION) == null) {
                ((JComponent) component).putClientProperty(KEY_GENERATION, generation);
            }
            return;
        }
        if (veraltet(component)) {
            SwingUtilities.updateComponentTreeUI(component);
        }
        stempeln(component);
    }

    /** Prüft, ob die Komponente oder eines ihrer Kinder mit einer älteren Generation markiert ist. */
    private static boolean veraltet(Component comp) {
        if (comp instanceof JComponent) {
            Object stempel =
                    ((JComponent) comp).getClientProperty(KEY_GENERATION);
            // Unmarked components do not count as stale; only a stamp with a different number
            // does.
            if (stempel instanceof Integer && ((Integer) stempel).intValue() != generation) {
                return true;
            }
        }
        if (comp instanceof Container) {
            for (Component kind : ((Container) comp).getComponents()) {
                if (veraltet(kind)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void stempeln(Component comp) {
        if (comp instanceof JComponent) {
            ((JComponent) comp).putClientProperty(KEY_GENERATION, generation);
        }
        if (comp instanceof Container) {
            for (Component kind : ((Container) comp).getComponents()) {
                stempeln(kind);
            }
        }
    }

    /* ================================ Überblendung ================================ */

    /** Standbild eines Fensters für die Überblendung. */
    private static final class Bild extends JComponent {
        private static final long serialVersionUID = 1L;
        private final BufferedImage img;
        private final double skala;
        private float alpha = 1f;

        Bild(BufferedImage img, double skala) {
            this.img = img;
            this.skala = skala;
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D g2 = (Graphics2D) graphics.create();
            try {
                // Alpha is clamped because the last fade tick can drop below 0, and AlphaComposite
                // rejects values outside 0..1.
                g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
                        Math.max(0f, alpha)));
                // The image holds device pixels, and scaling by 1/skala maps it back to component
                // size.
                g2.scale(1.0 / skala, 1.0 / skala);
                g2.drawImage(img, 0, 0, null);
            } finally {
                g2.dispose();
            }
        }
    }

    /** Legt über jedes sichtbare Fenster ein Standbild seines aktuellen Inhalts. */
    private static List<Bild> schnappschuss() {
        List<Bild> bilder = new ArrayList<>();
        // With effects off there are no snapshots, and the switch happens without a fade.
        if (!Prefs.effectsEnabled()) {
            return bilder;
        }
        for (Window fenster : Window.getWindows()) {
            if (!fenster.isShowing() || !(fenster instanceof RootPaneContainer)) {
                continue;
            }
            try {
                JLayeredPane lp = ((RootPaneContainer) fenster).getLayeredPane();
                int w = lp.getWidth();
                int h = lp.getHeight();
                if (w <= 0 || h <= 0) {
                    continue;
                }
                // The scale is never below 1. At scale 1.5 an 800×600 pane gives a 1200×900 image.
                double scale = Math.max(1.0,
                        fenster.getGraphicsConfiguration().getDefaultTransform().getScaleX());
                BufferedImage bild = new BufferedImage((int) Math.ceil(w * scale),
                        (int) Math.ceil(h * scale), BufferedImage.TYPE_INT_ARGB);
                Graphics2D g2 = bild.createGraphics();
                g2.scale(scale, scale);
                lp.paint(g2);
                g2.dispose();
                Bild overlay = new Bild(bild, scale);
                overlay.setBounds(0, 0, w, h);
                // DRAG_LAYER + 1 puts the still image above every standard layer, popups and drag
                // layer included.
                lp.add(overlay, (Integer) (JLayeredPane.DRAG_LAYER + 1));
                bilder.add(overlay);
            } catch (RuntimeException ignoriert) {
                // ein fehlerhaftes Fenster soll die anderen nicht aufhalten
            }
        }
        return bilder;
    }

    private static void ausblenden(final List<Bild> bilder) {
        if (bilder.isEmpty()) {
            return;
        }
        final long start = System.currentTimeMillis();
        final Timer timer = new Timer(15, null);
        timer.addActionListener(event -> {
            // Linear fade over 320 ms in 15 ms ticks, so after 160 ms alpha is 0.5. Once it
            // reaches 0 the timer stops and the overlays are removed from their layered panes.
            float wert = 1f - (System.currentTimeMillis() - start) / 320f;
            for (Bild bild : bilder) {
                bild.alpha = wert;
                bild.repaint();
            }
            if (wert <= 0f) {
                timer.stop();
                for (Bild bild : bilder) {
                    Container eltern = bild.getParent();
                    if (eltern != null) {
                        eltern.remove(bild);
                        eltern.repaint();
                    }
                }
            }
        });
        timer.start();
    }
}
