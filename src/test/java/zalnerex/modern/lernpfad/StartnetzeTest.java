/*
 * Checks the start network files (.fls) of both learning paths. The advanced folder must contain
 * chapters 01 to 11 and the variants 12a to 12c, and one dynamic test per file found loads it
 * through SzenarioVerwaltung on the event thread and counts the nodes: chapter 1 must be empty,
 * every other file must hold devices. A further test leaves an unsaved network, starts the variant
 * chapter, closes the prompt that appears and checks the variant number is unchanged. aufraeumen
 * resets to a new scenario because the loaded networks stay in the shared GUIContainer.
 */
package zalnerex.modern.lernpfad;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.DynamicTest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestFactory;

import zalnerex.gui.GUIContainer;
import zalnerex.rahmenprogramm.SzenarioVerwaltung;

/** Jedes Startnetz beider Lernpfade laedt ueber die Projektverwaltung des Programms. */
class StartnetzeTest {

    private static final Path FORTGESCHRITTEN = Path.of("lernpfad", "start");
    private static final Path STANDARD = Path.of("lernpfad", "standard", "start");

    @Test
    void fortgeschrittenVollstaendig() {
        for (int n = 1; n <= 11; n++) {
            assertTrue(Files.isRegularFile(FORTGESCHRITTEN.resolve(String.format("kapitel-%02d.fls", n))), "Kapitel " + n);
        }
        for (String v : new String[] {"a", "b", "c"}) {
            assertTrue(Files.isRegularFile(FORTGESCHRITTEN.resolve("kapitel-12" + v + ".fls")), "Kapitel 12" + v);
        }
    }

    @TestFactory
    Stream<DynamicTest> laden() throws IOException {
        List<Path> dateien = new ArrayList<>();
        for (Path ordner : new Path[] {FORTGESCHRITTEN, STANDARD}) {
            // A missing folder is skipped, so that path simply contributes no dynamic tests
            // instead of failing.
            if (!Files.isDirectory(ordner)) continue;
            try (Stream<Path> s = Files.list(ordner)) {
                // Sorting keeps the dynamic tests in a stable order; each test is named after its
                // file path.
                s.filter(p -> p.toString().endsWith(".fls")).sorted().forEach(dateien::add);
            }
        }
        return dateien.stream().map(datei -> DynamicTest.dynamicTest(datei.toString(), () -> {
            // An AtomicInteger carries the node count out of the event-thread lambda.
            AtomicInteger geraete = new AtomicInteger();
            SwingUtilities.invokeAndWait(() -> {
                try {
                    // The Runnable cannot throw a checked IOException, so it is wrapped in an
                    // AssertionError that reaches the test through invokeAndWait.
                    SzenarioVerwaltung.getInstance().laden(datei.toString(), false);
                } catch (IOException fehler) {
                    throw new AssertionError(datei + " laedt nicht", fehler);
                }
                geraete.set(GUIContainer.getGUIContainer().getKnotenItems().size());
            });
            // Comparing only the file name applies the empty rule to kapitel-01.fls in both paths.
            if (datei.getFileName().toString().equals("kapitel-01.fls")) {
                assertEquals(0, geraete.get(), datei + ": Kapitel 1 beginnt leer");
            } else {
                assertTrue(geraete.get() > 0, datei + ": keine Geraete");
            }
        }));
    }

    @Test
    void abgebrochenerNeustartZiehtKeineVariante() throws Exception {
        // Number of the path's chapter that has variants, as reported by Lernpfad.pfad().
        int nr = Lernpfad.pfad().variantenKapitel();
        SwingUtilities.invokeAndWait(() -> {
            try {
                SzenarioVerwaltung.getInstance().laden(Lernpfad.startDatei(2, 0).getPath(), false);
            } catch (IOException fehler) {
                throw new AssertionError(fehler);
            }
            SzenarioVerwaltung.getInstance().setzeGeaendert();
            // The variant is preset to 0 so that any variant chosen by the cancelled start would
            // show in the final assertion.
            Lernpfad.fortschritt().stand(nr).variante = 0;
        });
        // Posted with invokeLater because the prompt blocks inside bearbeiten; the test thread
        // must stay free to close it.
        SwingUtilities.invokeLater(() -> Lernpfad.bearbeiten(nr, true));
        // die Rueckfrage nach dem ungespeicherten Netz schliessen: der Start des Kapitels faellt aus
        for (int i = 0; i < 100 && !abbrechen(); i++) Thread.sleep(50);
        SwingUtilities.invokeAndWait(() -> assertEquals(0, Lernpfad.fortschritt().stand(nr).variante));
    }

    /**
     * Disposes every showing JDialog on the event thread and reports whether there was one; the
     * caller polls this up to 100 × 50 ms, and closing the prompt this way is what cancels the
     * chapter start.
     */
    private static boolean abbrechen() throws Exception {
        AtomicInteger offen = new AtomicInteger();
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    w.dispose();
                    offen.incrementAndGet();
                }
            }
        });
        return offen.get() > 0;
    }

    @AfterAll
    static void aufraeumen() throws Exception {
        SwingUtilities.invokeAndWait(() -> SzenarioVerwaltung.getInstance().neu());
    }
}
