package zalnerex.hardware.knoten;

import zalnerex.hardware.Port;

/**
 * Hilfsklasse für die Prüfung, ob ein Port zu einem Knoten gehört.
 */
public final class Anschlusssuche {

    private Anschlusssuche() {}

    /**
     * Prüft, ob der Knoten den Port besitzt. Fehler beim Aufruf von
     * {@code hasPort} werden als „gehört nicht dazu" behandelt.
     */
    public static boolean gehoertZu(Port port, Knoten knoten) {
        try {
            // A null port or node counts as not belonging, and the short-circuit keeps hasPort
            // from ever receiving null.
            return port != null && knoten != null && knoten.hasPort(port);
        } catch (RuntimeException ignored) {
            return false;
        }
    }
}
