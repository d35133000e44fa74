package zalnerex.software.firewall;

/** Rechnen mit IPv4-Adressen in Punktschreibweise (fuer Firewall, NAT, RIP und DHCP). */
public final class Netzadresse {

    private Netzadresse() {
    }

    /** Ob der Text eine gueltige IPv4-Adresse ist. */
    public static boolean gueltig(String adresse) {
        return wert(adresse) >= 0;
    }

    /** Adresse als Zahl; -1 bei ungueltiger Adresse. */
    public static long wert(String adresse) {
        if (adresse == null) return -1;
        String[] teile = adresse.trim().split("\\.", -1);
        if (teile.length != 4) return -1;
        long ergebnis = 0;
        for (String teil : teile) {
            if (teil.isEmpty() || teil.length() > 3 || !teil.chars().allMatch(Character::isDigit)) return -1;
            int zahl = Integer.parseInt(teil);
            if (zahl > 255) return -1;
            ergebnis = ergebnis * 256 + zahl;
        }
        return ergebnis;
    }

    /** Zahl als Adresse in Punktschreibweise. */
    public static String text(long wert) {
        return ((wert >> 24) & 255) + "." + ((wert >> 16) & 255) + "." + ((wert >> 8) & 255) + "." + (wert & 255);
    }

    /** Ob beide Adressen unter der Maske im selben Netz liegen; falsch bei ungueltigen Angaben. */
    public static boolean gleichesNetz(String a, String b, String maske) {
        long x = wert(a), y = wert(b), m = wert(maske);
        return x >= 0 && y >= 0 && m >= 0 && (x & m) == (y & m);
    }

    /** Netzadresse zu Adresse und Maske; leer bei ungueltigen Angaben. */
    public static String netz(String ip, String maske) {
        long x = wert(ip), m = wert(maske);
        return x < 0 || m < 0 ? "" : text(x & m);
    }

    /** Anzahl der Einsen einer Maske (Praefixlaenge). */
    public static int praefix(String maske) {
        long m = wert(maske);
        return m < 0 ? -1 : Long.bitCount(m);
    }
}
