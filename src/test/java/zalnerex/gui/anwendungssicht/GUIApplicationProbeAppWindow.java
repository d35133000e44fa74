/*
 * Window for the test application; it only shows a "Probe" label in the centre.
 */
package zalnerex.gui.anwendungssicht;

import java.awt.BorderLayout;

import javax.swing.JLabel;

/** Fenster der Test-Anwendung. */
public class GUIApplicationProbeAppWindow extends GUIApplicationWindow {

    /**
     * Fixed serialisation ID of the Swing window.
     */
    private static final long serialVersionUID = 1L;

    public GUIApplicationProbeAppWindow(GUIDesktopPanel desktop, String klasse) {
        super(desktop, klasse);
        add(new JLabel("Probe"), BorderLayout.CENTER);
    }
}
