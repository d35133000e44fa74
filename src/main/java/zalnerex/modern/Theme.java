package zalnerex.modern;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.io.IOException;
import java.io.InputStream;

/**
 * Theme-Tokens: jede Farbe ist eine {@link ThemeFarbe}, deren Wert je nach
 * Farbschema (hell/dunkel) aufgeloest wird.
 * <p>
 * Das Schema liegt in {@link #dunkel} und wird ueber {@link #setDunkel}
 * gesetzt. Ausserdem: Schriften und Render-Hinweise.
 */
public final class Theme {

    private Theme() {
    }

    /**
     * Volatile because every ThemeFarbe.getRGB() reads it, including from paint threads.
     */
    private static volatile boolean dunkel;

    public static boolean dunkel() {
        return dunkel;
    }

    static void setDunkel(boolean d) {
        dunkel = d;
    }

    /**
     * The returned color follows later scheme switches.
     */
    public static Color farbe(int hellRgb, int dunkelRgb) {
        return new ThemeFarbe(hellRgb, dunkelRgb);
    }

    /** Wie {@link #farbe}, die Werte werden aber als ARGB uebernommen. */
    public static Color farbeAlpha(int hellArgb, int dunkelArgb) {
        return new ThemeFarbe(hellArgb, dunkelArgb, true);
    }

    /*
     * ---- Farb-Tokens (hell, dunkel) ----
     */
    public static final Color INK = farbe(0x1C2B3A, 0xE6EDF4); // Text
    public static final Color INK_2 = farbe(0x4A5B6C, 0xADBCCB); // Text sekundär
    public static final Color INK_3 = farbe(0x8796A5, 0x7B8C9D); // Text tertiär
    public static final Color LINE = farbe(0xDDE4EB, 0x2D3B4A); // Haarlinie
    public static final Color LINE_SOFT = farbe(0xEAEFF4, 0x243241);
    public static final Color SURFACE = farbe(0xFFFFFF, 0x17212C);
    public static final Color SURFACE_2 = farbe(0xF6F8FA, 0x1C2835);
    public static final Color CANVAS = farbe(0xF2F5F8, 0x0F1720);
    public static final Color CONTROL = farbe(0xEEF2F6, 0x223040);
    public static final Color CONTROL_HOVER = farbe(0xE4EAF0, 0x2A3A4C);
    public static final Color LINE_STRONG = farbe(0xB8C4D0, 0x46586B);
    public static final Color AUSWAHL = farbe(0xE3ECFA, 0x24395A);
    public static final Color CHROME = farbe(0x1C2B3A, 0x0C131A);
    public static final Color ON_INK = farbe(0xFFFFFF, 0x17212C);
    public static final Color PATCH_BLUE = farbe(0x2E6BD8, 0x4C8DF6);
    public static final Color LED_GREEN = farbe(0x13A35A, 0x26BD6C);
    public static final Color LED_GREEN_BRIGHT = farbe(0x1FD173, 0x35E58A);
    public static final Color MARKER_AMBER = farbe(0xE39B12, 0xF2AE30);
    public static final Color SIGNAL_RED = farbe(0xDB3B3B, 0xF06262);
    public static final Color CABLE = farbe(0x5B6B7C, 0x8A9CAF);
    public static final Color CABLE_WIRELESS = farbe(0x9AA8B6, 0x5E7286);
    // Kennungen der Modi, Farbe dazu über modeColor()
    public static final int MODE_DESIGN = 1;
    public static final int MODE_SIMULATION = 2;
    public static final int MODE_DOCUMENTATION = 3;

    /**
     * Unknown modes get the design color.
     */
    public static Color modeColor(int modus) {
        switch (modus) {
            case MODE_SIMULATION:
                return LED_GREEN;
            case MODE_DOCUMENTATION:
                return MARKER_AMBER;
            default:
                return PATCH_BLUE;
        }
    }

    /*
     * ---- Farbwerkzeuge ----
     */

    /** Farbe mit expliziter Deckkraft (0..1, auf 0..255 gerundet). */
    public static Color alpha(Color c, double opaqueness) {
        // The opacity is clamped to 0..1, so 0.5 gives 128. The result is a plain Color fixed to
        // the scheme current at call time.
        return new Color(c.getRed(), c.getGreen(), c.getBlue(),
                (int) Math.round(Math.max(0, Math.min(1, opaqueness)) * 255));
    }

    /** Mischt von → zu: 0 = von, 1 = zu (einschließlich Alpha). */
    public static Color mix(Color von, Color zu, double t) {
        // Channels are truncated, not rounded: 0 to 255 at t = 0.5 gives 127. The result is also a
        // plain Color that does not follow scheme changes.
        double k = Math.max(0, Math.min(1, t));
        return new Color(
                (int) (von.getRed() + (zu.getRed() - von.getRed()) * k),
                (int) (von.getGreen() + (zu.getGreen() - von.getGreen()) * k),
                (int) (von.getBlue() + (zu.getBlue() - von.getBlue()) * k),
                (int) (von.getAlpha() + (zu.getAlpha() - von.getAlpha()) * k)); // alpha interpolieren
    }

    /*
     * ---- Schriften; ohne gebündelte Dateien gelten die logischen Familien ----
     */

    public static final String FONT_FAMILY = "Atkinson Hyperlegible";
    public static final String MONO_FAMILY = "JetBrains Mono"; // Code (IP/MAC/Log)
    private static boolean fontsRegistered;

    /**
     * Registriert die gebündelten Schriften. Liefert {@code true}, wenn
     * mindestens eine geladen wurde; sonst nutzen {@link #font} und
     * {@link #mono} die logischen Familien.
     */
    public static synchronized boolean registerFonts() {
        // Returns early only after a success. If no font was loaded, the next call tries again.
        if (fontsRegistered)
            return true;
        String[] namen = { "AtkinsonHyperlegible-Regular", "AtkinsonHyperlegible-Bold",
                "AtkinsonHyperlegible-Italic", "AtkinsonHyperlegible-BoldItalic",
                "JetBrainsMono-Regular", "JetBrainsMono-Bold" };
        int ok = 0;
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        for (String name : namen) {
            // A missing resource is skipped without counting.
            try (InputStream in = Theme.class.getResourceAsStream("/zalnerex/modern/fonts/" + name + ".ttf")) {
                if (in != null) {
                    ge.registerFont(Font.createFont(Font.TRUETYPE_FONT, in));
                    ok++;
                }
            } catch (IOException | FontFormatException e) {
                // Schrift kaputt → übersprungen; die übrigen zählen trotzdem
            }
        }
        // One loaded file is enough to switch both font() and mono() to the bundled family names.
        fontsRegistered = ok > 0;
        return fontsRegistered;
    }

    /**
     * Programm-Schrift — fällt auf die logische Familie zurück, solange die
     * Schriften nicht registriert sind.
     */
    public static Font font(int style, float size) {
        // Font takes an int size, so deriveFont restores the fractional size: 12.5 becomes 13,
        // then 12.5 again.
        return new Font(fontsRegistered ? FONT_FAMILY : Font.SANS_SERIF, style, Math.round(size)).deriveFont(size);
    }

    /** Mono (IPv4/IPv6/MAC/IP-Log/Nummern) — fällt auf die logische Familie zurück. */
    public static Font mono(int style, float size) {
        return new Font(fontsRegistered ? MONO_FAMILY : Font.MONOSPACED, style, Math.round(size)).deriveFont(size);
    }

    /*
     * ---- Render-Hinweise ----
     */

    /**
     * Schaltet Kantenglättung, reine Strichführung, Textglättung, Qualitäts-
     * Rendering und bikubische Interpolation ein.
     */
    public static Graphics2D smooth(Graphics graphics) {
        // The caller must pass a Graphics2D; its hints are changed in place.
        Graphics2D g2 = (Graphics2D) graphics;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        return g2;
    }
}
