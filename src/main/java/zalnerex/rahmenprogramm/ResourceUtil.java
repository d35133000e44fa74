package zalnerex.rahmenprogramm;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Findet Dateien, die mit dem Programm ausgeliefert werden. */
public class ResourceUtil {

    private ResourceUtil() {
    }

    /**
     * Dateipfad einer Ressource: liegt sie als Datei auf dem Klassenpfad, deren Pfad; liegt sie im
     * Jar, der Pfad einer temporaeren Kopie; sonst der Pfad relativ zum Arbeitsordner.
     */
    public static String getResourcePath(String relativ) {
        URL url = ResourceUtil.class.getResource("/" + relativ.replaceFirst("^/+", ""));
        if (url != null && "file".equals(url.getProtocol())) {
            try {
                return new File(url.toURI()).getAbsolutePath();
            } catch (URISyntaxException ungueltig) {
                // weiter mit dem relativen Pfad
            }
        } else if (url != null) {
            try (InputStream ein = url.openStream()) {
                File kopie = File.createTempFile("zalnerex", new File(relativ).getName());
                kopie.deleteOnExit();
                Files.copy(ein, kopie.toPath(), StandardCopyOption.REPLACE_EXISTING);
                return kopie.getAbsolutePath();
            } catch (IOException unlesbar) {
                // weiter mit dem relativen Pfad
            }
        }
        return new File(relativ).getAbsolutePath();
    }
}
