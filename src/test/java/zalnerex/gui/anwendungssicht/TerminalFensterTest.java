/*
 * Checks the terminal application on a test network's desktop. It installs the terminal through
 * the software selection, runs one ping and waits for the statistics line in its output. It then
 * opens the switch's table viewer. Windows are closed on the event thread after each test, before
 * the network is stopped.
 */
package zalnerex.gui.anwendungssicht;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.MessageFormat;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import zalnerex.gui.Testnetz;
import zalnerex.rahmenprogramm.I18n;
import zalnerex.software.lokal.Terminal;

/** Befehlszeile auf dem Desktop und Switch-Tabelle. */
class TerminalFensterTest {

    /**
     * JUnit makes a new test instance for each test method by default, so each test gets its own
     * network.
     */
    private final Testnetz netz = new Testnetz();

    @AfterEach
    void abbauen() throws Exception {
        // Both kinds of window are closed on the event thread first, and the network is stopped
        // afterwards in abbauen.
        SwingUtilities.invokeAndWait(() -> {
            GUIDesktopWindow.alleSchliessen();
            SatViewer.alleSchliessen();
        });
        netz.beenden();
    }

    @Test
    void pingImTerminalUndSwitchTabelle() throws Exception {
        String terminal = Terminal.class.getName();
        AtomicReference<GUIApplicationTerminalWindow> fenster = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            GUIDesktopPanel d = GUIDesktopWindow.zeigen(netz.a).getDesktop();
            SoftwareAuswahl auswahl = new SoftwareAuswahl(d);
            // The software selection works with display names, so the class name is turned into
            // the name shown in the list before installing.
            String name = GUIDesktopPanel.anwendungsName(terminal);
            assertTrue(auswahl.verfuegbareNamen().contains(name));
            auswahl.installieren(java.util.List.of(name));
            assertTrue(auswahl.installierteNamen().contains(name));
            fenster.set((GUIApplicationTerminalWindow) d.oeffneAnwendung(terminal));
            // The ping runs asynchronously, so its output is read outside the event thread in the
            // loop below.
            fenster.get().ausfuehren("ping 192.168.0.11 -n 1");
        });
        // The expected line comes from the same resource message that the terminal formats, with
        // the target address and the counts of one ping, so the check holds in every language.
        String statistik = MessageFormat.format(I18n.messages.getString("sw_terminal_msg16"), "192.168.0.11", "1",
                "1", "0", "0");
        String text = "";
        // Polls up to 50 times with a 100 ms pause, so the output gets about five seconds to show
        // the statistics.
        for (int i = 0; i < 50 && !text.contains(statistik); i++) {
            Thread.sleep(100);
            text = fenster.get().holeAusgabe();
        }
        assertTrue(text.contains(statistik), text);
        // After the ping the switch's table shows exactly two rows.
        SwingUtilities.invokeAndWait(() -> assertEquals(2, SatViewer.zeigen(netz.sw).anzahlZeilen()));
    }
}
