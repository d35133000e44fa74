package zalnerex.modern;

import java.awt.Color;

/**
 * Theme-{@link Color}: ist das Schema dunkel, liefert sie den dunklen
 * ARGB-Wert, sonst den hellen.
 * <p>
 * Da die Kanal-Zugriffe von {@link Color} (getRed/getGreen/… ) ueber
 * {@link #getRGB()} laufen, wirkt der Tausch auf alle Zugriffe.
 */
public final class ThemeFarbe extends Color {
    private static final long serialVersionUID = 1L;

    private final int dunkel;

    public ThemeFarbe(int hellRgb, int darkRgb) {
        // The light and dark values are made opaque.
        this(0xFF000000 | hellRgb, 0xFF000000 | darkRgb, true);
    }

    public ThemeFarbe(int hellHex, int darkHex, boolean mitOpacitaet) {
        // Werte werden als ARGB uebernommen
        super(hellHex, true);
        // The flag is not used; both values are kept as given ARGB.
        this.dunkel = darkHex;
    }

    @Override
    public int getRGB() {
        return Theme.dunkel() ? dunkel : super.getRGB();
    }

    @Override
    public int hashCode() {
        // Hash and equality follow the current scheme, so the same object can hash differently
        // after a switch.
        return getRGB();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Color && ((Color) o).getRGB() == getRGB();
    }
}
