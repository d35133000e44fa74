package zalnerex.rahmenprogramm;

import java.nio.charset.StandardCharsets;

/** Base64 fuer binaere Dateien, die im simulierten Netz als Text reisen. */
public class Base64 {

    private Base64() {
    }

    public static String encode(byte[] daten) {
        return java.util.Base64.getEncoder().encodeToString(daten);
    }

    public static String encode(String text) {
        return encode(text.getBytes(StandardCharsets.UTF_8));
    }

    /** Wirft eine IllegalArgumentException bei ungueltigem Text. */
    public static byte[] decode(String text) {
        return java.util.Base64.getMimeDecoder().decode(text);
    }
}
