/*
 * Checks MimeTypes: the type comes from the file extension regardless of case and ignoring a query
 * string, a name without a known extension gives null, and isText accepts text types and SVG.
 * textContent returns "text" content unchanged, decodes "binaer" content from Base64, and gives an
 * empty string for null input.
 */
package zalnerex.modern.web;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import zalnerex.rahmenprogramm.Base64;

class MimeTypesTest {

    @Test
    void typen() {
        assertEquals("text/html", MimeTypes.forName("webserver/Index.HTML"));
        assertEquals("image/png", MimeTypes.forName("/bilder/logo.png?x=1"));
        assertNull(MimeTypes.forName("README"));
        assertNull(MimeTypes.forName("a.unbekannt"));
        assertTrue(MimeTypes.isText("text/css"));
        assertTrue(MimeTypes.isText("image/svg+xml"));
        assertFalse(MimeTypes.isText("image/png"));
    }

    @Test
    void textInhalt() {
        assertEquals("body{}", MimeTypes.textContent("body{}", "text"));
        // The sample contains a non-ASCII character, so decoding must restore exactly the
        // characters that were encoded.
        assertEquals("body{ä}", MimeTypes.textContent(Base64.encode("body{ä}"), "binaer"));
        assertEquals("", MimeTypes.textContent(null, null));
    }
}
