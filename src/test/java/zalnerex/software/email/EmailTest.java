/*
 * Checks that an Email written with toString and parsed by the String constructor keeps its
 * headers and body. It also checks that parsing copes with CRLF, header names in any case, and
 * addresses with display names.
 */
package zalnerex.software.email;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

class EmailTest {

    @Test
    void nachrichtHinUndZurueck() {
        Email e = new Email();
        e.setAbsender("anna@schule.de");
        e.setEmpfaenger("verkauf@rgg.de, ben@schule.de");
        e.setCc("chef@rgg.de");
        // The subject contains a line break, which comes back as a space. The body starts with an
        // empty line and contains a From: line and a lone dot, all of which must survive.
        e.setBetreff("Bestellung\nzweite Zeile");
        e.setText("\nHallo,\n\nFrom: kein Kopf\n.\nGruss");
        Email f = new Email(e.toString());
        assertEquals(e.getAbsender(), f.getAbsender());
        assertEquals(e.getEmpfaenger(), f.getEmpfaenger());
        assertEquals("chef@rgg.de", f.getCc());
        assertEquals("Bestellung zweite Zeile", f.getBetreff());
        assertEquals(e.getDatum(), f.getDatum());
        assertEquals(e.getText(), f.getText());
        assertEquals(e.toString(), f.toString());
        // A freshly parsed mail is marked as new and not as deleted.
        assertTrue(f.getNeu());
        assertFalse(f.getDelete());
    }

    @Test
    void crlfUndAdressen() {
        // Header names match regardless of case, CRLF line ends are accepted, and the empty line
        // separates the header from the body.
        Email f = new Email("From: A <a@x.de>\r\nSUBJECT: Hi\r\n\r\nText");
        assertEquals("Hi", f.getBetreff());
        assertEquals("Text", f.getText());
        assertEquals(List.of("a@x.de", "b@y.de"), Email.adressen(f.getAbsender() + "; b@y.de"));
    }
}
