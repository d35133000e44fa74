/*
 * Round-trips HTTP requests and responses through toString and the parsing constructor. The cases
 * cover the request line, the Host header, the content type, bodies with line breaks, blank lines
 * and non-ASCII characters, status codes, and malformed input.
 */
package zalnerex.software.www;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class HTTPNachrichtTest {

    @Test
    void anfrageHinUndZurueck() {
        // The int constructor picks the kind of message: 1 builds a request here and 0 a response
        // below, as isAnfrage confirms.
        HTTPNachricht a = new HTTPNachricht(1);
        a.setMethod("POST");
        a.setPfad("/intern/anmelden");
        a.setHost("www.schule.de");
        a.setDaten("name=anna&passwort=Schul fest\n2");
        String text = a.toString();
        assertTrue(text.startsWith("POST /intern/anmelden HTTP/1.1\r\nHost: www.schule.de\r\n"));
        HTTPNachricht b = new HTTPNachricht(text);
        assertTrue(b.isAnfrage());
        assertEquals("POST", b.getMethod());
        assertEquals("/intern/anmelden", b.getPfad());
        assertEquals("www.schule.de", b.getHost());
        // No content type was set, yet the POST body comes back typed as form-encoded.
        assertEquals("application/x-www-form-urlencoded", b.getContentType());
        assertEquals("name=anna&passwort=Schul fest\n2", b.getDaten());
    }

    @Test
    void getOhneRumpf() {
        HTTPNachricht a = new HTTPNachricht(1);
        a.setMethod("GET");
        a.setPfad("/");
        a.setHost("192.168.10.10");
        HTTPNachricht b = new HTTPNachricht(a.toString());
        assertEquals("GET", b.getMethod());
        assertEquals("/", b.getPfad());
        // A GET without a body parses to null data, not to an empty string.
        assertNull(b.getDaten());
    }

    @Test
    void antwortHinUndZurueck() {
        HTTPNachricht a = new HTTPNachricht(0);
        a.setStatusCode(200);
        a.setContentType("text/html");
        // The body itself contains a CRLF blank line and a non-ASCII character, and it must come
        // back unchanged.
        a.setDaten("<h1>Hallo</h1>\r\n\r\nmit Leerzeile ä");
        String text = a.toString();
        assertTrue(text.startsWith("HTTP/1.1 200 OK\r\n"));
        HTTPNachricht b = new HTTPNachricht(text);
        assertFalse(b.isAnfrage());
        assertEquals(200, b.getStatusCode());
        assertEquals("text/html", b.getContentType());
        assertEquals(a.getDaten(), b.getDaten());

        HTTPNachricht fehler = new HTTPNachricht(0);
        fehler.setStatusCode(404);
        HTTPNachricht f = new HTTPNachricht(fehler.toString());
        assertEquals(404, f.getStatusCode());
        assertNull(f.getDaten());
        assertEquals("Not Found", HTTPNachricht.holeStatusNachricht(404));
    }

    @Test
    void unsinnOhneMethode() {
        HTTPNachricht b = new HTTPNachricht("");
        assertNull(b.getMethod());
        // A status line with a non-numeric code yields status 0.
        assertEquals(0, new HTTPNachricht("HTTP/1.1 abc").getStatusCode());
    }
}
