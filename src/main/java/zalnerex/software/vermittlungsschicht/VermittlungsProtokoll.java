package zalnerex.software.vermittlungsschicht;

/** Gemeinsames der Vermittlungsschicht: Adressvergleich unter einer Netzmaske. */
public class VermittlungsProtokoll {

    /** Liegen beide IPv4-Adressen unter der Maske im selben Netz? Ungueltige Angaben: false. */
    public static boolean gleichesRechnernetz(String ipA, String ipB, String maske) {
        long a = IP.inetAton(ipA), b = IP.inetAton(ipB), m = IP.inetAton(maske);
        return a >= 0 && b >= 0 && m >= 0 && (a & m) == (b & m);
    }
}
