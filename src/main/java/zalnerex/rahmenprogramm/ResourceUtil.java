package zalnerex.rahmenprogramm;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;

/** Findet Dateien, die mit dem Programm ausgeliefert werden. */
public class ResourceUtil {

    private ResourceUtil() {
    }

    /**
     * Dateipfad einer Ressource: liegt sie als Datei auf dem Klassenpfad, deren Pfad, sonst der
     * Pfad relativ zum Arbeitsordner.
     */
    public static String getResourcePath(String relativ) {
        URL url = ResourceUtil.class.getResource("/" + relativ.replaceFirst("^/+", ""));
        if (url != null && "file".equals(url.getProtocol())) {
            try {
                return new File(url.toURI()).getAbsolutePath();
            } catch (URISyntaxException ungueltig) {
                // weiter mit dem relativen Pfad
            }
        }
        return new File(relativ).getAbsolutePath();
    }
}
