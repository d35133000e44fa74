/*
 * Chooses the editor fonts: Consolas when the system has it, otherwise the theme's monospaced
 * font, with the line-number font one size smaller.
 */
package zalnerex.modern.editor;

import zalnerex.modern.Theme;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.util.Arrays;
import java.util.Locale;

/** Schriftwahl des Editors. */
final class EditorSchrift {

  /**
   * Cached lookup result; null until consolas() first runs.
   */
  private static Boolean consolas;

  private EditorSchrift() {
  }

  /** Ist Consolas auf diesem System installiert? */
  static boolean consolas() {
    if (consolas == null) {
      boolean ja;
      try {
        ja = Arrays
            .asList(GraphicsEnvironment.getLocalGraphicsEnvironment()
                .getAvailableFontFamilyNames(Locale.ROOT))
            .contains("Consolas");
      } catch (RuntimeException e) {
        // A failing font query, for example in a headless environment, counts as Consolas being
        // absent.
        ja = false;
      }
      consolas = ja;
    }
    return consolas;
  }

  /** Code-Flaeche. */
  static Font code() {
    return consolas() ? new Font("Consolas", Font.PLAIN, 14) : Theme.mono(Font.PLAIN, 13f);
  }

  /** Zeilennummernleiste (knapp kleiner). */
  static Font zeilen() {
    return consolas() ? new Font("Consolas", Font.PLAIN, 13) : Theme.mono(Font.PLAIN, 12f);
  }
}
