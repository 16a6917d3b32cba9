/*
 * Checks how Address parses a mailbox string, what getAddressOnly and toString return for bare and
 * named forms, which inputs make the constructor throw SMTPException, and how grabAddresses picks
 * addresses out of free text.
 */
package OblaLor.smtp;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class AddressTest {

    @Test
    void parsesBareAndNamedForms() {
        Address objBare = new Address("Max.Muster@Mail.Firma.example");
        assertEquals("Max.Muster@Mail.Firma.example", objBare.getAddressOnly());
        assertEquals("Max.Muster@Mail.Firma.example", objBare.toString());

        Address objNamed = new Address("\"Max Muster\" <max@firma.example>");
        assertEquals("max@firma.example", objNamed.getAddressOnly());
        assertEquals("\"Max Muster\" <max@firma.example>", objNamed.toString());
        // Quotes around a display name without a space are dropped in toString, while a name with
        // a space keeps them, as the line above shows.
        assertEquals("Max <max@firma.example>", new Address("\"Max\" <max@firma.example>").toString());
        // A non-ASCII display name comes back as an encoded word in ISO-8859-1 Q form.
        assertEquals("=?ISO-8859-1?Q?J=FCrgen?= <j@firma.example>", new Address("J\u00fcrgen <j@firma.example>").toString());
    }

    @Test
    void topLevelLabelHasTwoTo63Letters() {
        // Builds a top-level label of 63 letters, the longest one accepted; one letter more, a
        // single letter or a digit in the label each throws.
        StringBuffer objTld = new StringBuffer();
        for (int i = 0; i < 63; i++) objTld.append('x');
        assertEquals("a@firma." + objTld, new Address("a@firma." + objTld).getAddressOnly());
        assertThrows(SMTPException.class, () -> new Address("a@firma." + objTld + "x"));
        assertThrows(SMTPException.class, () -> new Address("a@firma.x"));
        assertThrows(SMTPException.class, () -> new Address("a@firma.d3"));
    }

    @Test
    void invalidInputThrows() {
        String[] arrInvalid = { null, "", "max", "max@firma", "max@a.example", "max@-firma.example",
            "\"Max\"<max@firma.example>", "Max Muster <max@firma.example>", "\"Max <max@firma.example>" };
        for (int i = 0; i < arrInvalid.length; i++) {
            final String strInvalid = arrInvalid[i];
            assertThrows(SMTPException.class, () -> new Address(strInvalid), strInvalid);
        }
    }

    @Test
    void grabAddressesFromFreeText() {
        // Only well-formed addresses are kept: a domain without a dot and an empty local part are
        // skipped, and the named form yields just its bare address, as toString shows below.
        Address[] arrFound = Address.grabAddresses("An eva@mail.example, \"Bea\" <bea@xy.mail.example>; nicht an kaputt@x oder @leer.example");
        assertEquals(2, arrFound.length);
        assertEquals("eva@mail.example", arrFound[0].getAddressOnly());
        assertEquals("bea@xy.mail.example", arrFound[1].toString());
        assertEquals(0, Address.grabAddresses("keine Adresse").length);
        // Text without any address gives an empty array, but null text gives null.
        assertNull(Address.grabAddresses(null));
    }
}
