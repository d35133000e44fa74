package zalnerex.modern.lernpfad;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Reading and writing the Lernpfad state, stored as a Properties entry inside a `.fls` project
 * file (a ZIP archive). Writing copies every other existing entry unchanged and only replaces the
 * state entry.
 */
public final class ProjektSpeicher {
    /** Path of the state entry inside the ZIP project file. */
    static final String EINTRAG = "projekt/lernpfad.properties";

    private ProjektSpeicher() {}

    /**
     * Reads the state of the project file; {@code null} when there is none or it cannot be read.
     */
    public static Properties lesen(final String dateipfad) {
        if (dateipfad == null || !new File(dateipfad).isFile()) return null;
        try (var eingang = new ZipInputStream(new FileInputStream(dateipfad))) {
            ZipEntry eintrag;
            while ((eintrag = eingang.getNextEntry()) != null) {
                // Backslashes are normalised, so an entry named with Windows separators is still
                // found. The first matching entry wins.
                if (EINTRAG.equals(eintrag.getName().replace('\\', '/'))) {
                    final var properties = new Properties();
                    // The bytes are decoded as UTF-8 before loading, which matches the UTF-8 bytes
                    // that schreiben produces from the stored text.
                    properties.load(new StringReader(
                            new String(eingang.readAllBytes(), StandardCharsets.UTF_8)));
                    return properties;
                }
            }
        } catch (IOException ignorieren) {
            // unlesbarer Stand gilt als nicht vorhanden
        }
        return null;
    }

    /**
     * Writes the state into the project file, overwriting a previous state. The new archive is
     * written to a `.tmp` file next to it, which then replaces the project file.
     *
     * @return {@code true} on success; a read or write error returns {@code false} and leaves the project file untouched.
     */
    public static boolean schreiben(final String dateipfad, final Properties properties) {
        final File projektdatei = new File(dateipfad);
        if (!projektdatei.isFile()) return false;

        // Read out all entries
        final Map<String, byte[]> eintraege = new LinkedHashMap<>();
        try (var eingang = new ZipInputStream(new FileInputStream(projektdatei))) {
            ZipEntry eintrag;
            while ((eintrag = eingang.getNextEntry()) != null) {
                if (eintrag.isDirectory() || EINTRAG.equals(eintrag.getName().replace('\\', '/'))) {
                    // Old state file is skipped - the new state is written exactly once below
                    if (eintrag.isDirectory()) eintraege.put(eintrag.getName(), null);
                } else {
                    eintraege.put(eintrag.getName(), eingang.readAllBytes());
                }
            }
        } catch (IOException e) {
            return false;
        }

        // Write target archive to TEMP file, then replace
        final File target = new File(projektdatei.getParentFile(), projektdatei.getName() + ".tmp");
        try (var ausgang = new ZipOutputStream(new FileOutputStream(target))) {
            for (final var eintrag : eintraege.entrySet()) {
                ausgang.putNextEntry(new ZipEntry(eintrag.getKey()));
                if (eintrag.getValue() != null) ausgang.write(eintrag.getValue());
                ausgang.closeEntry();
            }
            // The state entry always comes last and exactly once, under the normalised name,
            // whatever name or position it had before.
            ausgang.putNextEntry(new ZipEntry(EINTRAG));
            ausgang.write(text(properties).getBytes(StandardCharsets.UTF_8));
            ausgang.closeEntry();
        } catch (IOException e) {
            // On a write error the partial temp file is removed. The project file was never opened
            // for writing.
            target.delete();
            return false;
        }
        try {
            Files.move(target.toPath(), projektdatei.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            target.delete();
            return false;
        }
    }

    private static String text(final Properties properties) {
        final var ausgabe = new StringWriter();
        try {
            properties.store(ausgabe, "Zalnerex (Beispielschule Version) - Lernpfad");
        } catch (IOException ignorieren) {
            // StringWriter wirft nicht
        }
        return ausgabe.toString();
    }
}
