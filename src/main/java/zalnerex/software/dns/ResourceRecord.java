package zalnerex.software.dns;

/** Ein DNS-Eintrag: Name, Typ (A, MX, NS), Lebensdauer und Wert. */
public class ResourceRecord {

    /** Lebensdauer, wenn keine angegeben ist (Sekunden). */
    public static final int STANDARD_TTL = 3600;

    private final String domainname;
    private final String type;
    private final int ttl;
    private final String rdata;

    public ResourceRecord(String domainname, String type, String rdata) {
        this(domainname, type, STANDARD_TTL, rdata);
    }

    public ResourceRecord(String domainname, String type, int ttl, String rdata) {
        this.domainname = domainname == null ? "" : domainname.trim();
        this.type = type == null ? "A" : type.trim().toUpperCase();
        this.ttl = ttl;
        this.rdata = rdata == null ? "" : rdata.trim();
    }

    /**
     * Liest die Textform "name typ [ttl] wert" (wie {@link #toString()}); wirft
     * IllegalArgumentException bei weniger als drei Teilen.
     */
    public static ResourceRecord aus(String text) {
        String[] teile = text.trim().split("\\s+");
        if (teile.length < 3) throw new IllegalArgumentException("DNS-Eintrag unvollstaendig: " + text);
        if (teile.length >= 4 && teile[2].matches("\\d{1,9}")) {
            return new ResourceRecord(teile[0], teile[1], Integer.parseInt(teile[2]), teile[3]);
        }
        return new ResourceRecord(teile[0], teile[1], teile[2]);
    }

    public String getDomainname() {
        return domainname;
    }

    public String getType() {
        return type;
    }

    public int getTtl() {
        return ttl;
    }

    public String getRdata() {
        return rdata;
    }

    /** Ob der Eintrag zu Name und Typ passt (Gross-/Kleinschreibung und Schlusspunkt egal). */
    public boolean passt(String name, String typ) {
        return normal(domainname).equals(normal(name)) && type.equalsIgnoreCase(typ);
    }

    /** Name klein und ohne Punkt am Ende. */
    public static String normal(String name) {
        String n = name == null ? "" : name.trim().toLowerCase();
        while (n.endsWith(".")) n = n.substring(0, n.length() - 1);
        return n;
    }

    @Override
    public String toString() {
        return domainname + " " + type + " " + ttl + " " + rdata;
    }
}
