/*
 * Starts the application: it stores the arguments, sets rendering and look-and-feel properties,
 * and installs the look, shortcuts and open-file handler. It then hands control to Main.main.
 * Setup failures are printed and skipped, so the program still starts.
 */
package zalnerex.modern;

import zalnerex.Main;
import zalnerex.modern.editor.Tastenkuerzel;
import zalnerex.modern.web.FxSupport;

public final class ModernZalnerex {

  private ModernZalnerex() {}

  private static String[] argumente = new String[0];

  static String[] argumente() {
    // Returns a copy, so callers cannot change the stored arguments.
    return argumente.clone();
  }

  public static void main(String[] args) {
    argumente = args == null ? new String[0] : args.clone();
    if (Klausur.AKTIV) {
      System.out.println("Zalnerex (Beispielschule Version): Klausurversion ohne Lernpfad");
    }

    // Direct3D abschalten, sofern nicht ausdrücklich gesetzt.
    if (System.getProperty("sun.java2d.d3d") == null) {
      // A value set explicitly with -D is respected; otherwise Direct3D is disabled.
      System.setProperty("sun.java2d.d3d", "false");
    }
    try {
      FxSupport.prepareJvm();
    } catch (Throwable e) {
      System.err.println("Zalnerex Beispielschule: web bridge not available: " + e);
    }
    // A failure inside this one block skips all of its later steps, but Main.main still runs.
    try {
      Prefs.load();
      Theme.registerFonts();
      System.setProperty("flatlaf.useWindowDecorations", "true");
      System.setProperty("flatlaf.menuBarEmbedded", "false");
      DunkelModus.beimStart();
      Enhancer.install();
      Tastenkuerzel.install();
      MacOeffnen.install();
    } catch (Throwable e) {
      // ohne das Aussehen läuft Zalnerex ja immerhin weiter
      System.err.println("Zalnerex Beispielschule: could not install modern look: " + e);
    }

    Main.main(args);
  }
}
