/*
 * Round-trips DNS messages through their text form: a query, an answer with answer and authority
 * records, an answer for an unknown name, malformed texts, and a record parsed from one line. Each
 * check builds a DNSNachricht, turns it into text with toString and parses it back with the String
 * constructor, so both directions must agree.
 */
package zalnerex.software.dns;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class DNSNachrichtTest {

    @Test
    void anfrageHinUndZurueck() {
        DNSNachricht anfrage = new DNSNachricht("www.ravensberger24.de", "a");
        String text = anfrage.toString();
        // The query text carries at least an ID, QR=0 for a query, and RCODE=0.
        assertTrue(text.contains("ID=") && text.contains("QR=0") && text.contains("RCODE=0"));
        DNSNachricht gelesen = new DNSNachricht(text);
        assertEquals(anfrage.getId(), gelesen.getId());
        assertEquals(0, gelesen.getQueryResponse());
        assertEquals("www.ravensberger24.de", gelesen.holeQueries().getFirst().holeDomainname());
        // The record type given in lowercase comes back as "A".
        assertEquals("A", gelesen.holeQueries().getFirst().holeTyp());
        assertTrue(gelesen.holeAntwortResourceRecords().isEmpty());
    }

    @Test
    void antwortMitEintraegenHinUndZurueck() {
        DNSNachricht anfrage = new DNSNachricht("ravensberger24.de", "MX");
        // antwort builds the response to this query, so the parsed answer keeps the query's ID and
        // has QR=1.
        DNSNachricht antwort = anfrage.antwort(DNSNachricht.RCODE_OK);
        antwort.setAutoritativ(true);
        antwort.holeAntwortResourceRecords().add(new ResourceRecord("ravensberger24.de", "MX", "mail.ravensberger24.de"));
        // Only the authority record gets a TTL, here 60. The answer record has none and must come
        // back with STANDARD_TTL.
        antwort.holeAutoritaetResourceRecords().add(new ResourceRecord("ravensberger24.de", "NS", 60, "ns.ravensberger24.de"));
        DNSNachricht gelesen = new DNSNachricht(antwort.toString());
        assertEquals(anfrage.getId(), gelesen.getId());
        assertEquals(1, gelesen.getQueryResponse());
        assertTrue(gelesen.isAutoritativ());
        ResourceRecord rr = gelesen.holeAntwortResourceRecords().getFirst();
        assertEquals("ravensberger24.de", rr.getDomainname());
        assertEquals("MX", rr.getType());
        assertEquals("mail.ravensberger24.de", rr.getRdata());
        assertEquals(ResourceRecord.STANDARD_TTL, rr.getTtl());
        assertEquals(60, gelesen.holeAutoritaetResourceRecords().getFirst().getTtl());
        // Printing the parsed answer again must give identical text, so toString stays stable over
        // a round trip.
        assertEquals(antwort.toString(), gelesen.toString());
    }

    @Test
    void unbekannterName() {
        DNSNachricht antwort = new DNSNachricht("gibtsnicht.example", "A").antwort(DNSNachricht.RCODE_UNBEKANNT);
        DNSNachricht gelesen = new DNSNachricht(antwort.toString());
        // RCODE_UNBEKANNT is written and read back as 3, and such an answer carries no answer
        // records.
        assertEquals(3, gelesen.getRcode());
        assertTrue(gelesen.holeAntwortResourceRecords().isEmpty());
    }

    @Test
    void keinDnsText() {
        // Each text must be refused with a RuntimeException: one lacks RCODE, one has a
        // non-numeric ID, and one has an ANSWER with too few parts.
        assertThrows(RuntimeException.class, () -> new DNSNachricht("ID=1\nQR=0\n"));
        assertThrows(RuntimeException.class, () -> new DNSNachricht("ID=x\nQR=0\nRCODE=0"));
        assertThrows(RuntimeException.class, () -> new DNSNachricht("ID=1\nQR=1\nRCODE=0\nANSWER=nur zwei"));
    }

    @Test
    void eintragOhneTtlUndVergleich() {
        // A one-line record without a TTL is read as name, type and data. Neither the name's case
        // nor its trailing dot stops passt from matching, while a different type does.
        ResourceRecord rr = ResourceRecord.aus("WWW.Beispiel.de. a 192.0.2.1");
        assertEquals("A", rr.getType());
        assertEquals("192.0.2.1", rr.getRdata());
        assertTrue(rr.passt("www.beispiel.de", "a"));
        assertFalse(rr.passt("www.beispiel.de", "MX"));
    }
}
