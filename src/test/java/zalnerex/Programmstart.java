/*
 * Launches the program at most once per JVM, guarded by a static flag, and then polls every 100
 * ms, up to 100 times, until the main frame is showing.
 */
package zalnerex;

import javax.swing.SwingUtilities;

import zalnerex.gui.JMainFrame;
import zalnerex.modern.ModernZalnerex;

/** Startet das Programm einmal je Test-JVM wie die README und wartet auf das sichtbare Hauptfenster. */
public final class Programmstart {

    private static boolean gestartet;

    private Programmstart() {
    }

    public static synchronized JMainFrame starten() throws Exception {
        if (!gestartet) {
            gestartet = true;
            ModernZalnerex.main(new String[0]);
        }
        JMainFrame[] fenster = new JMainFrame[1];
        // After the loop ends, the frame may be null or not yet showing; it is returned as it is.
        for (int i = 0; i < 100 && (fenster[0] == null || !fenster[0].isShowing()); i++) {
            Thread.sleep(100);
            SwingUtilities.invokeAndWait(() -> fenster[0] = JMainFrame.getJMainFrame());
        }
        return fenster[0];
    }
}
