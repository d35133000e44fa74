/*
 * Shows one of two images according to Theme.dunkel(), checking the scheme again on every getImage
 * and paintIcon call. If no dark image is given, one is built from the light image the first time
 * it is needed and kept in a field. Each resolution variant is recoloured separately: dark, weakly
 * saturated pixels become light tones and keep their alpha.
 */
package zalnerex.modern;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BaseMultiResolutionImage;
import java.awt.image.BufferedImage;
import java.awt.image.MultiResolutionImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;

/**
 * Theme-faehiges {@link ImageIcon}: im Dunkelschema wird ein eigenes dunkles
 * Bild gezeigt oder, falls keines vorliegt, ein umgefaerbtes (→
 * {@link #umfaerben}).
 */
public final class ThemeIcon extends ImageIcon {
    private static final long serialVersionUID = 1L;

    private final Image hell;
    private Image dunkel; // vorgegeben oder beim ersten Bedarf umgefaerbt

    public ThemeIcon(Image hell, String beschreibung) {
        super(hell, beschreibung);
        this.hell = hell;
    }

    /** Mit eigenem dunklen Bild — kein Umfaerben noetig. */
    public ThemeIcon(Image hell, Image dunkel, String beschreibung) {
        this(hell, beschreibung);
        this.dunkel = dunkel;
    }

    /**
     * Reading the scheme on each call means a scheme switch shows up at the next paint, without
     * creating new icons.
     */
    private Image aktuell() {
        if (!Theme.dunkel())
            return hell;
        if (dunkel == null)
            dunkel = umfaerben(hell);
        return dunkel;
    }

    @Override
    public Image getImage() {
        return aktuell();
    }

    @Override
    public synchronized void paintIcon(Component c, Graphics g, int x, int y) {
        // Width and height come from the light image given to the super constructor, so a dark
        // image of another size is stretched to that size.
        g.drawImage(aktuell(), x, y, getIconWidth(), getIconHeight(), c);
    }

    // Färbt jede Auflösungsvariante einzeln um
    static Image umfaerben(Image ausgang) {
        if (ausgang instanceof MultiResolutionImage) {
            List<Image> teile = new ArrayList<>();
            for (Image variante : ((MultiResolutionImage) ausgang)
                    .getResolutionVariants())
                teile.add(umfaerbenEinzeln(variante));
            // The new multi-resolution image keeps the variants in the source's order.
            return new BaseMultiResolutionImage(teile.toArray(new Image[0]));
        }
        return umfaerbenEinzeln(ausgang);
    }

    private static Image umfaerbenEinzeln(Image ausgang) {
        int w = ausgang.getWidth(null), h = ausgang.getHeight(null);
        // While the size is still unknown (-1), the source is returned unchanged and is not
        // recoloured.
        if (w <= 0 || h <= 0)
            return ausgang;
        BufferedImage bild = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = bild.createGraphics();
        // Copying into a TYPE_INT_ARGB buffer allows pixel access whatever type the source has.
        g.drawImage(ausgang, 0, 0, null);
        g.dispose();
        // Dunkle, wenig gesättigte Pixel werden auf helle Töne abgebildet
        final Color von = new Color(0xE6EDF4); // Theme.INK Dunkel
        final Color bis = new Color(0x8FA0B2);
        float[] hsb = new float[3];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int argb = bild.getRGB(x, y), alpha = argb >>> 24;
                if (alpha == 0)
                    continue;
                Color.RGBtoHSB(argb >> 16 & 0xFF, argb >> 8 & 0xFF, argb & 0xFF, hsb);
                // Gesättigte oder helle Pixel bleiben unverändert
                if (hsb[1] > 0.45 || hsb[2] > 0.75)
                    continue;
                // Brightness 0 maps to von and 0.60 or more maps to bis. For example, brightness
                // 0.30 gives t = 0.5 and red = round(230 + (143 - 230) * 0.5) = 187.
                double t = Math.min(1, hsb[2] / 0.60);
                int r = (int) Math.round(von.getRed() + (bis.getRed() - von.getRed()) * t);
                int gr = (int) Math.round(von.getGreen() + (bis.getGreen() - von.getGreen()) * t);
                int b = (int) Math.round(von.getBlue() + (bis.getBlue() - von.getBlue()) * t);
                bild.setRGB(x, y, alpha << 24 | r << 16 | gr << 8 | b);
            }
        return bild;
    }

}
