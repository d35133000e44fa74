/*
 * Models a DNS message as text with one "KEY=value" line per field. New queries are built from
 * name and type, received text is parsed back by the String constructor, and antwort derives a
 * matching reply. toString writes the same line format that the parser reads.
 */
package zalnerex.software.dns;

import java.util.LinkedList;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Eine DNS-Nachricht in Textform, eine Angabe je Zeile:
 * <pre>
 * ID=4711
 * QR=1
 * AA=1
 * RCODE=0
 * QUERY=www.beispiel.de A
 * ANSWER=www.beispiel.de A 3600 192.0.2.10
 * AUTHORITY=beispiel.de NS 3600 ns.beispiel.de
 * </pre>
 * QR 0 = Anfrage, 1 = Antwort; RCODE 0 = in Ordnung, 3 = Name unbekannt.
 */
public class DNSNachricht {

    public static final int ANFRAGE = 0, ANTWORT = 1;
    public static final int RCODE_OK = 0, RCODE_FORMAT = 1, RCODE_SERVERFEHLER = 2, RCODE_UNBEKANNT = 3;

    private int id;
    private int queryResponse;
    private boolean autoritativ;
    private int rcode;
    private final LinkedList<Query> queries = new LinkedList<>();
    private final LinkedList<ResourceRecord> antworten = new LinkedList<>();
    private final LinkedList<ResourceRecord> autoritaet = new LinkedList<>();

    /** Eine leere Anfrage mit zufaelliger ID. */
    public DNSNachricht() {
        // The ID is drawn from 1 to 65535, so a fresh message never has ID 0.
        id = ThreadLocalRandom.current().nextInt(1, 65536);
    }

    /** Eine Anfrage nach Name und Typ. */
    public DNSNachricht(String name, String typ) {
        this();
        queries.add(new Query(name, typ));
    }

    /** Liest die Textform von {@link #toString()}; RuntimeException, wenn ID, QR oder RCODE fehlen. */
    public DNSNachricht(String text) {
        boolean hatId = false, hatQr = false, hatRcode = false;
        // Both "\n" and "\r\n" line ends are accepted, and lines without '=' are skipped.
        for (String zeile : text.split("\r?\n")) {
            int gleich = zeile.indexOf('=');
            if (gleich < 0) continue;
            // Keys are trimmed and upper-cased, so "id = 7" is accepted; unknown keys fall to the
            // empty default and are ignored.
            String schluessel = zeile.substring(0, gleich).trim().toUpperCase();
            String wert = zeile.substring(gleich + 1).trim();
            switch (schluessel) {
                // A non-numeric ID, QR or RCODE makes parseInt throw a NumberFormatException,
                // which is an IllegalArgumentException.
                case "ID" -> { id = Integer.parseInt(wert); hatId = true; }
                case "QR" -> { queryResponse = Integer.parseInt(wert); hatQr = true; }
                // Only the exact value "1" sets AA; a missing AA line leaves it false.
                case "AA" -> autoritativ = "1".equals(wert);
                case "RCODE" -> { rcode = Integer.parseInt(wert); hatRcode = true; }
                case "QUERY" -> queries.add(Query.aus(wert));
                case "ANSWER" -> antworten.add(ResourceRecord.aus(wert));
                case "AUTHORITY" -> autoritaet.add(ResourceRecord.aus(wert));
                default -> { }
            }
        }
        // ID, QR and RCODE must each appear at least once; if a key repeats, its last value wins.
        if (!hatId || !hatQr || !hatRcode) throw new IllegalArgumentException("keine DNS-Nachricht");
    }

    /** Die Antwort auf diese Anfrage: gleiche ID und Fragen, QR=1, noch ohne Eintraege. */
    public DNSNachricht antwort(int rcode) {
        // The no-argument constructor draws a random ID, which is replaced at once by the query's
        // ID so the asker can match the reply.
        DNSNachricht a = new DNSNachricht();
        a.id = id;
        a.queryResponse = ANTWORT;
        a.rcode = rcode;
        // The question objects are shared by reference, and the answer and authority lists start
        // empty.
        a.queries.addAll(queries);
        return a;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /** 0 = Anfrage, 1 = Antwort. */
    public int getQueryResponse() {
        return queryResponse;
    }

    public void setQueryResponse(int queryResponse) {
        this.queryResponse = queryResponse;
    }

    public int getRcode() {
        return rcode;
    }

    public void setRcode(int rcode) {
        this.rcode = rcode;
    }

    public boolean isAutoritativ() {
        return autoritativ;
    }

    public void setAutoritativ(boolean autoritativ) {
        this.autoritativ = autoritativ;
    }

    /**
     * The three list getters return the message's own lists, so adding to them changes what
     * toString writes.
     */
    public LinkedList<Query> holeQueries() {
        return queries;
    }

    public LinkedList<ResourceRecord> holeAntwortResourceRecords() {
        return antworten;
    }

    public LinkedList<ResourceRecord> holeAutoritaetResourceRecords() {
        return autoritaet;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        s.append("ID=").append(id).append('\n').append("QR=").append(queryResponse).append('\n');
        // AA is written only for replies, so a parsed query always has autoritativ false.
        if (queryResponse == ANTWORT) s.append("AA=").append(autoritativ ? 1 : 0).append('\n');
        s.append("RCODE=").append(rcode).append('\n');
        // One line is written per list element, in list order; e.g. a reply with one A record
        // gives ID, QR, AA, RCODE, QUERY and ANSWER lines.
        for (Query q : queries) s.append("QUERY=").append(q).append('\n');
        for (ResourceRecord rr : antworten) s.append("ANSWER=").append(rr).append('\n');
        for (ResourceRecord rr : autoritaet) s.append("AUTHORITY=").append(rr).append('\n');
        return s.toString();
    }
}
