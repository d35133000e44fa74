package zalnerex.software.dns;

/** Eine Frage einer DNS-Nachricht: Name und Typ (A, MX, NS). */
public class Query {

    private final String domainname;
    private final String typ;

    public Query(String domainname, String typ) {
        this.domainname = domainname == null ? "" : domainname.trim();
        this.typ = typ == null || typ.isBlank() ? "A" : typ.trim().toUpperCase();
    }

    /** Liest die Textform "name typ". */
    public static Query aus(String text) {
        String[] teile = text.trim().split("\\s+");
        return new Query(teile[0], teile.length > 1 ? teile[1] : "A");
    }

    public String holeDomainname() {
        return domainname;
    }

    public String holeTyp() {
        return typ;
    }

    @Override
    public String toString() {
        return domainname + " " + typ;
    }
}
