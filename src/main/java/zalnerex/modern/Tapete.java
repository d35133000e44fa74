package zalnerex.modern;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.LinearGradientPaint;
import java.awt.MultipleGradientPaint;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BaseMultiResolutionImage;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.net.URL;

import javax.imageio.ImageIO;

/**
 * Editor-Tapete: diagonaler Farbverlauf, ein Netz-Bild unten rechts und ein
 * feiner Dither gegen Banding.
 */
public final class Tapete {

    public static final String BILD = "gfx/desktop/hintergrundbild.png";

    /** Zeichengröße des Netz-Bilds. */
    static final int NETZ_W = 340;
    static final int NETZ_H = 305;

    /** Stützstellen des Verlaufs, smoothstep-gewichtet zwischen DUNKEL und HELL. */
    private static final int STUFEN_ANZAHL = 17;
    /**
     * Stop positions are evenly spaced from 0 to 1, and only the colors are smoothstep-weighted.
     * For i = 4: t = 0.25, k = 0.15625, red = 27 + 31 * 0.15625 ≈ 32.
     */
    private static final float[] STUFEN = new float[STUFEN_ANZAHL];
    private static final Color[] FARBEN = new Color[STUFEN_ANZAHL];

    /** Verlaufsfarbe oben links. */
    static final Color DUNKEL = new Color(0x1B3769);
    /** Verlaufsfarbe unten rechts. */
    static final Color HELL = new Color(0x3A70CF);

    static {
        for (int i = 0; i < STUFEN_ANZAHL; i++) {
            float t = i / (float) (STUFEN_ANZAHL - 1);
            // Smoothstep flattens the color change near both ends of the gradient.
            float k = t * t * (3f - 2f * t); // Smoothstep
            STUFEN[i] = t;
            FARBEN[i] = new Color(mische(DUNKEL.getRed(), HELL.getRed(), k),
                    mische(DUNKEL.getGreen(), HELL.getGreen(), k), mische(DUNKEL.getBlue(), HELL.getBlue(), k));
        }
    }

    private static int mische(int a, int b, float k) {
        return Math.round(a + (b - a) * k);
    }

    private Tapete() {
    }

    /** {@code true}, wenn {@code pfad} auf das Editor-Hintergrundbild zeigt. */
    public static boolean istTapete(String pfad) {
        // Backslashes are normalized so Windows paths match too.
        return pfad != null && pfad.replace('\\', '/').endsWith(BILD);
    }

    /**
     * Füllt die Fläche {@code w}×{@code h} mit dem Verlauf von DUNKEL (oben
     * links) nach HELL (unten rechts).
     */
    public static void verlauf(Graphics2D g, int w, int h) {
        if (w <= 0 || h <= 0)
            return;
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
        // Verlauf im Einheitsquadrat, auf die Fläche skaliert
        g.setPaint(new LinearGradientPaint(new Point2D.Float(0f, 0f), new Point2D.Float(1f, 1f), STUFEN, FARBEN,
                MultipleGradientPaint.CycleMethod.NO_CYCLE, MultipleGradientPaint.ColorSpaceType.SRGB,
                AffineTransform.getScaleInstance(w, h)));
        g.fillRect(0, 0, w, h);
    }

    /**
     * Feiner Farb-Dither gegen Verlaufs-Banding: etwa die Hälfte der Pixel
     * wird um ±1 je Kanal verschoben. Nur für {@code TYPE_INT_RGB}.
     */
    public static void entbaenderung(BufferedImage img) {
        // Only an int-backed TYPE_INT_RGB image is changed; every other image is left as it is.
        if (img.getType() != BufferedImage.TYPE_INT_RGB)
            return;
        if (!(img.getRaster().getDataBuffer() instanceof DataBufferInt))
            return;
        int[] p = ((DataBufferInt) img.getRaster().getDataBuffer()).getData();
        // The fixed seed gives the same pattern on every call. The low two bits decide: 0 means
        // -1, 3 means +1, and 1 or 2 leave the pixel alone.
        int s = 0x2545F491; // xorshift – deterministisch
        for (int i = 0; i < p.length; i++) {
            s ^= s << 13;
            s ^= s >>> 17;
            s ^= s << 5;
            int d = s & 3;
            if (d == 1 || d == 2)
                continue; // diese Pixel bleiben unverändert
            int delta = (d == 0) ? -1 : 1;
            // Jeder Kanal für sich; einer an 0 bzw. 255 bleibt stehen, statt in den Nachbarkanal
            // überzulaufen.
            for (int schiebe = 0; schiebe <= 16; schiebe += 8) {
                int kanal = ((p[i] >> schiebe) & 0xFF) + delta;
                if (kanal >= 0 && kanal <= 255)
                    p[i] += delta << schiebe;
            }
        }
    }

    /**
     * Zeichnet das Netz-Bild so, dass seine untere rechte Ecke bei
     * {@code (wx, wy)} liegt. Fehlt die Ressource, wird nichts gezeichnet.
     */
    public static void netz(Graphics2D g, int wx, int wy) {
        Image bild = netzBild();
        if (bild == null)
            return;
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        // The image is always drawn at 340×305 regardless of its pixel size, so the @2x variant
        // can serve HiDPI screens.
        g.drawImage(bild, wx - NETZ_W, wy - NETZ_H, NETZ_W, NETZ_H, null);
    }

    private static Image netz;
    private static boolean netzGeladen;

    private static synchronized Image netzBild() {
        // The flag is set before loading, so a failed load is not retried and the null result
        // stays cached.
        if (!netzGeladen) {
            netzGeladen = true;
            try {
                BufferedImage einfach = lies("/gfx/desktop/hintergrund_netz.png");
                BufferedImage doppelt = lies("/gfx/desktop/hintergrund_netz@2x.png");
                // Without the base image there is no image at all, even if @2x exists. Without
                // @2x, the base image alone is used.
                netz = (einfach == null) ? null
                        : (doppelt == null) ? einfach : new BaseMultiResolutionImage(einfach, doppelt);
            } catch (Exception ignoriert) { // fehlende Ressource: netz() zeichnet dann nichts
                netz = null;
            }
        }
        return netz;
    }

    private static BufferedImage lies(String pfad) throws Exception {
        URL r = Tapete.class.getResource(pfad);
        return (r == null) ? null : ImageIO.read(r);
    }

}
