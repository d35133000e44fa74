package zalnerex.modern;

import zalnerex.hardware.Port;
import zalnerex.hardware.Verbindung;

/**
 * Meldet, wann ein Paket über eine Verbindung gesendet wird, an die für diese
 * Verbindung angemeldete Anzeige. Anzeigen werden nur schwach referenziert.
 */
public final class Paketflug {
    private Paketflug() {
    }

    public interface Anzeige {
        /** Ein Paket wird über einen Port gesendet; die Flugdauer wird beigelegt. */
        void paketGesendet(Port port, int verzoegerungMs);
    }

    /**
     * Weak keys and weakly referenced values mean this registry alone keeps neither a connection
     * nor its display alive.
     */
    private static final java.util.Map<Verbindung, java.lang.ref.WeakReference<Anzeige>> ANZEIGEN = new java.util.WeakHashMap<>();

    /** Untergrenze, damit Flüge auch bei verzögerungsfreien Leitungen erkennbar bleiben. */
    public static final int MIN_FLUG_MS = 380;

    /**
     * Null arguments are ignored. A new display replaces the previous one for the connection, and
     * registering the same display again keeps the old reference.
     */
    public static void anmelden(Verbindung v, Anzeige anzeige) {
        if (v == null || anzeige == null) {
            return;
        }
        synchronized (ANZEIGEN) {
            java.lang.ref.WeakReference<Anzeige> vorher = ANZEIGEN.get(v);
            if (vorher == null || vorher.get() != anzeige) {
                ANZEIGEN.put(v, new java.lang.ref.WeakReference<>(anzeige));
            }
        }
    }

    /**
     * Ruft die zur Verbindung angemeldete Anzeige auf, sofern Effekte aktiv sind.
     * Fehler der Anzeige werden abgefangen.
     */
    public static void gesendet(Verbindung v, Port port) {
        if (!Prefs.effectsEnabled()) {
            return;
        }
        Anzeige anzeige;
        synchronized (ANZEIGEN) {
            java.lang.ref.WeakReference<Anzeige> ref = ANZEIGEN.get(v);
            // The reference may already be cleared, in which case nothing is shown.
            anzeige = ref == null ? null : ref.get();
        }
        // The callback runs outside the lock, so a slow display does not block other lookups.
        if (anzeige != null) {
            try {
                // Flight time is at least 380 ms, even when the connection's delay is shorter.
                anzeige.paketGesendet(port, Math.max(MIN_FLUG_MS, Verbindung.holeVerzoegerung()));
            } catch (RuntimeException ignoriert) {
                // Anzeige reißt den Sendepfad nicht mit
            }
        }
    }
}
