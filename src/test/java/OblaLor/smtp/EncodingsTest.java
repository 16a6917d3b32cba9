/*
 * Pins the exact output of the Encodings helpers for header words, quoted-printable, Base64 for
 * mail and hex, including where lines break and which charset is chosen.
 */
package OblaLor.smtp;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class EncodingsTest {

    @Test
    void headerWordsInQAndBForm() {
        // Only words with non-ASCII characters become encoded words, and plain words keep their
        // spacing. Text that fits ISO-8859-1 uses Q form, while the euro sign forces UTF-8 in B
        // form.
        assertEquals("=?ISO-8859-1?Q?Gr=FC=DFe?= aus =?ISO-8859-1?Q?K=F6ln?=", Encodings.encodeHeaderWords("Gr\u00fc\u00dfe aus K\u00f6ln"));
        // In Q form the question mark, the equals sign and the tab are escaped as well, since they
        // would end or break the encoded word.
        assertEquals("=?ISO-8859-1?Q?Fr=E9d=3F=3D=09?=", Encodings.encodeHeaderWords("Fr\u00e9d?=\t"));
        assertEquals("=?UTF-8?B?NeKCrA==?= Rabatt", Encodings.encodeHeaderWords("5\u20ac Rabatt"));
        assertEquals("nur  ASCII?", Encodings.encodeHeaderWords("nur  ASCII?"));
        assertNull(Encodings.encodeHeaderWords(null));
    }

    @Test
    void quotedPrintable() {
        assertEquals("a=3Db Gru=DF", Encodings.encodeQuotedPrintable("a=b Gru\u00df"));
        // A space or tab before a line break is escaped, and so is one at the end of the text, so
        // the whitespace survives transports that strip it from line ends.
        assertEquals("Zeile=20\nnoch eine=09\n", Encodings.encodeQuotedPrintable("Zeile \nnoch eine\t\n"));
        assertEquals("Gru=DF=20=20", Encodings.encodeQuotedPrintable("Gru\u00df  "));
        // The euro sign becomes =A4, its byte in ISO-8859-15, whereas the header encoder above
        // switched to UTF-8 for it.
        assertEquals("20 =A4", Encodings.encodeQuotedPrintable("20 \u20ac"));
        StringBuffer objLong = new StringBuffer();
        for (int i = 0; i < 100; i++) objLong.append('x');
        String strEncoded = Encodings.encodeQuotedPrintable(objLong.toString());
        // Lines are cut after 75 characters with a soft break of '=' plus CRLF; an escape that
        // would cross the limit moves whole to the next line, as 74 x's plus =3D shows.
        assertEquals(objLong.substring(0, 75) + "=\r\n" + objLong.substring(75), strEncoded);
        assertEquals(objLong.substring(0, 74) + "=\r\n=3D", Encodings.encodeQuotedPrintable(objLong.substring(0, 74) + "="));
    }

    @Test
    void base64ForMail() {
        byte[] abyteData = Base64Test.bytes(60);
        String strEncoded = Encodings.encodeBase64forEmail(abyteData);
        String strPlain = new Base64().encodeBytes(abyteData);
        // For mail, Base64 lines hold 72 characters: 60 bytes give 80 characters, split into 72
        // and 8, each ending in CRLF; empty input gives an empty string with no line break.
        assertEquals(strPlain.substring(0, 72) + "\r\n" + strPlain.substring(72) + "\r\n", strEncoded);
        assertEquals("R3L832U=\r\n", Encodings.encodeBase64forEmail("Gr\u00fc\u00dfe"));
        assertEquals("", Encodings.encodeBase64forEmail(new byte[0]));
    }

    @Test
    void hex() {
        assertEquals("415A", Encodings.hexencode("AZ"));
        assertEquals("AB01", Encodings.hexencode(new byte[] { (byte) 0xAB, 1 }));
        assertTrue(Encodings.isValidHex("0aF"));
        // With true as the second argument, the same mixed-case string is rejected.
        assertFalse(Encodings.isValidHex("0aF", true));
        assertFalse(Encodings.isValidHex("0g"));
        assertFalse(Encodings.isValidHex(null));
    }
}
