package zalnerex.gui.netzwerksicht;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import zalnerex.hardware.Port;
import zalnerex.hardware.Verbindung;
import zalnerex.modern.Paketflug;
import zalnerex.modern.Theme;

/**
 * Paketflug auf den Kabeln der Leinwand: je gezeichnetem Kabel eine bei {@link Paketflug}
 * angemeldete Anzeige; ein gesendeter Frame erscheint als Punkt, der vom sendenden Anschluss
 * das Kabel entlang zum anderen Ende wandert.
 */
public final class Paketfluege {

    /**
     * Anzeigen je Kabel; hier gehalten, weil Paketflug sie nur schwach kennt. Ein getrenntes Kabel
     * faellt von selbst heraus (die Anzeige kennt nur den ersten Anschluss, nicht das Kabel).
     */
    private static final Map<Verbindung, Kabelanzeige> ANZEIGEN = new WeakHashMap<>();

    private Paketfluege() {
    }

    /** Ein Flug: ob er am ersten Anschluss des Kabels beginnt, Start und Dauer. */
    private record Flug(boolean vomErsten, long start, int dauer) {
    }

    /** Anzeige eines Kabels; sammelt die laufenden Fluege. */
    private static final class Kabelanzeige implements Paketflug.Anzeige {
        private final Port erster;
        private final JComponent flaeche;
        private final List<Flug> fluege = new ArrayList<>();
        private final Timer takt;

        Kabelanzeige(Verbindung verbindung, JComponent flaeche) {
            this.erster = verbindung.getAnschluesse()[0];
            this.flaeche = flaeche;
            takt = new Timer(30, e -> flaeche.repaint());
        }

        @Override
        public void paketGesendet(Port port, int verzoegerungMs) {
            synchronized (fluege) {
                fluege.add(new Flug(erster == port, System.currentTimeMillis(), verzoegerungMs));
            }
            SwingUtilities.invokeLater(() -> {
                if (!takt.isRunning()) {
                    takt.start();
                }
            });
        }

        void zeichnen(Graphics2D g, Point a, Point b) {
            long jetzt = System.currentTimeMillis();
            List<Flug> aktiv;
            synchronized (fluege) {
                fluege.removeIf(f -> jetzt - f.start() > f.dauer());
                aktiv = new ArrayList<>(fluege);
            }
            if (aktiv.isEmpty()) {
                takt.stop();
                return;
            }
            for (Flug f : aktiv) {
                double t = Math.min(1.0, (jetzt - f.start()) / (double) Math.max(1, f.dauer()));
                Point von = f.vomErsten() ? a : b;
                Point bis = f.vomErsten() ? b : a;
                int x = (int) Math.round(von.x + (bis.x - von.x) * t);
                int y = (int) Math.round(von.y + (bis.y - von.y) * t);
                g.setColor(Theme.PATCH_BLUE);
                g.fillOval(x - 6, y - 6, 12, 12);
                g.setColor(Color.WHITE);
                g.setStroke(new BasicStroke(2f));
                g.drawOval(x - 6, y - 6, 12, 12);
            }
        }
    }

    /**
     * Meldet das Kabel an (beim ersten Mal) und zeichnet seine laufenden Fluege; {@code a} ist
     * das Ende am ersten Anschluss der Verbindung, {@code b} das am zweiten. Im Ereignisfaden rufen.
     */
    public static void zeichnen(JComponent flaeche, Graphics2D g, Verbindung v, Point a, Point b) {
        Kabelanzeige anzeige = ANZEIGEN.get(v);
        if (anzeige == null || anzeige.flaeche != flaeche) {
            anzeige = new Kabelanzeige(v, flaeche);
            ANZEIGEN.put(v, anzeige);
            Paketflug.anmelden(v, anzeige);
        }
        anzeige.zeichnen(g, a, b);
    }

    /** Anzahl der gerade fliegenden Pakete (fuer Tests). */
    public static int fliegend() {
        long jetzt = System.currentTimeMillis();
        int n = 0;
        for (Kabelanzeige k : ANZEIGEN.values()) {
            synchronized (k.fluege) {
                n += (int) k.fluege.stream().filter(f -> jetzt - f.start() <= f.dauer()).count();
            }
        }
        return n;
    }
}
