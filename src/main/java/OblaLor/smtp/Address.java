package OblaLor.smtp;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Encapsuliert eine Mail-Adresse und stellt diverse Methoden zur Aufbereitung
 * und Testung von Mail-Header-Adressen zur Verf&uuml;gung.
 */
public class Address {

    /** Adresse, die beim BCC deliverTo() &uuml;bergeben werden soll. */
    public static final Address EMPTY_BCC_ADDRESS = new Address();

    /** Name der adressierten Person. */
    protected String strThisName;
    /** Mail-Adresse des Empf&auml;ngers. */
    protected String strThisEmail;

    /**
     * Name part of the "Name <address>" form: either quoted, which may contain spaces (group 1),
     * or unquoted without spaces or quotes (group 2).
     */
    protected static final String strNameNoWhiteRE = "([^\"\\s]+)";
    protected static final String strNameWhiteRE = "\"([^\"]+)\"";
    protected static final String strNameRE = "(?:"+strNameWhiteRE+"|"+strNameNoWhiteRE+")";

    protected static final String strNonASCII = "\\x80-\\xff";
    protected static final String strNotQuoted = "[^\\\\"+strNonASCII+"\r\n\"]";
    protected static final String strQuoted = "\\\\[^" + strNonASCII + "]";

    protected static final String strUserChars = "[a-zA-Z0-9][a-zA-Z0-9_.-]*";
    protected static final String strQuotedUser = "\"(?:"+strNotQuoted+"|"+strQuoted+")+\"";
    protected static final String strLocalRE = "(?:"+strUserChars+"|"+strQuotedUser+")";

    /**
     * Each domain label needs at least two characters: "ab" matches, a one-letter label like "a"
     * does not. A hyphen may neither start nor end a label.
     */
    protected static final String strSubdomainRE = "[a-z0-9][-a-z0-9]*[a-z0-9]+";
    /**
     * The top-level label is 2 to 63 letters (a DNS label has at most 63), with no digits.
     */
    protected static final String strTldRE = "[a-z]{2,63}";
    protected static final String strDomainRE = strSubdomainRE+"(?:\\."+strSubdomainRE+")*\\."+strTldRE;

    protected static final String strAddressRE = strLocalRE+"@"+strDomainRE;

    protected static final String strEmailOnly = strAddressRE; // user@subdom.edomain.some
    /**
     * Exactly one space must separate the name from "<". The address is group 3, because the local
     * and domain parts use only non-capturing groups.
     */
    protected static final String strEmailFull = strNameRE + " <("+strAddressRE+")>";

    /**
     * Instanzierung eines Adre&szlig;-Objects.
     *
     * @param strEmail die Emailadresse, Mittels oder Ohne Namen.
     * @throws SMTPException Falls sie <code>null</code> oder illegal ist.
     */
    public Address(String strEmail) throws SMTPException {
        parseAddress(strEmail);
    }

    /** Konstruktor f&uuml;r <code>EMPTY_BCC_ADDRESS</code>. */
    private Address() {
        this.strThisName = "";
        this.strThisEmail = "";
    }

    /**
     * Liefert diese Mail-Adresse wieder. Und zwar mit Name, wenn vorhanden.
     *
     * @return this.
     */
    @Override
    public String toString() {
        if(!Helpers.hasValue(strThisName)) return strThisEmail;
        String strName = "";
        // Names with whitespace or a special character (RFC 5322, e.g. a comma) are quoted again,
        // since parsing kept only the text inside the quotes.
        if(Pattern.compile("[\\s()<>\\[\\]:;@\\\\,]",Pattern.DOTALL).matcher(strThisName).find()) { // Whitespace/Sonderzeichen drin
            strName += "\"" + strThisName + "\"";
        } else {
            strName += strThisName;
        }
        strName = Encodings.encodeHeaderWords(strName);
        return strName + " <" + this.strThisEmail + ">";
    }

    /**
     * Liefert die reine Emailadresse, ohne den Namen darum.
     *
     * @return the email address, withOUT name
     */
    public String getAddressOnly() {
        return strThisEmail;
    }

    /**
     * Testet ob die &uuml;bergebene Eingabe eine g&uuml;ltige
     * Email-Adresse eines der vorgeschriebenen Formate ist, gibt eine
     * Exception, falls dem nicht der Fall ist.
     *
     * @param strAddress Die Email-Adresse.
     * @throws SMTPException Falls die Adresse nicht dem Format
     *     <code>[Name] &lt;name@subdomain.(domain.)topdomain&gt;</code>
     *     entspricht (&lt;name@subdomain.domain.topdomain&gt;).
     */
    protected void parseAddress(String strAddress) throws SMTPException {
        if(strAddress == null) {
            throw new SMTPException("Null email address?!");
        }
        try {
            // The bare form is tried first. CASE_INSENSITIVE lets the lower-case domain classes
            // also accept upper case.
            Pattern p = Pattern.compile("^" + strEmailOnly + "$", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
            Matcher m = p.matcher(strAddress);
            if(m.matches()) {
                this.strThisName = "";
                this.strThisEmail = m.group(0);
                return;
            }
            p = Pattern.compile("^" + strEmailFull + "$", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
            m = p.matcher(strAddress);
            if(m.matches()) {
                // Exactly one of the two name groups is set. The quotes of a quoted name are not
                // kept.
                this.strThisName = (m.group(1) == null ? m.group(2) : m.group(1));
                this.strThisEmail = m.group(3);
                return;
            }
        } catch (PatternSyntaxException pse) {
// Syntax fehler
        }
        // Reached for non-null input that matches neither form, and also when a pattern fails to
        // compile.
        throw new SMTPException("Invalid email address: '"+strAddress
            +"'\nPossibly \"\" or <> missing or too much spaces in it?!");
    }

    /**
     * Extrahiert aus dem gegebenen String alle enthaltenen Email-Adressen; sind
     * keine oder nur ungültige drin, wird ein leeres Array geliefert, bei
     * <code>null</code> als Eingabe <code>null</code>.
     *
     * @param strText der String
     * @return die enthaltenen Adressen.
     */
    public static Address[] grabAddresses(String strText) {
        if(strText == null) return null;
        ArrayList list = new ArrayList();
        int intOff = 0;
        // The pattern is unanchored, so addresses are found inside surrounding text. Names are
        // never captured here.
        Pattern p = Pattern.compile(strAddressRE, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        while(true) {
            // Match positions are relative to the substring, so intOff is added back.
            Matcher m = p.matcher(strText.substring(intOff));
            if(!m.find()) break;
            String strEmail = strText.substring(intOff + m.start(0), intOff + m.end(0));
            try {
                // Candidates that the anchored constructor rejects are dropped silently.
                list.add(new Address(strEmail));
            } catch (SMTPException notAnAddress) {
                // Nicht der richtige String zum parsen...
            }
            // A match always contains "@", so it is never empty and the offset always advances.
            intOff += m.end(0);
        }
        Address[] aobjAddresses = new Address[list.size()];
        list.toArray(aobjAddresses);
        return aobjAddresses;
    }


    /**
     * Mini-Demo.
     *
     * @param arrstrArguments
     */
    public static void main(String[] arrstrArguments) {
        System.out.println("Simple parse test");
        System.out.println("-----------------");
        String strAddresses[] = {
                "max@mail.firma.example",
                "Max <max@mail.firma.example>",
                "\"Max\" <max@mail.firma.example>",
                "\"Max Mustermann\" <max@mail.firma.example>",
                "\"Max Mustermann\" max@mail.firma.example",
                "Max\" <max@mail.firma.example>",
                "\"Max\" <max@mail firma example>", // invalid
                "\"Kj\u00e6rsti S\u00f8rli\" <ks@firma.example>",
                "\"Max \u20acuro\" <max@mail.firma.example>"
            };
        for(int i=0;i<strAddresses.length;i++) {
            System.out.print(strAddresses[i] + " => ");
            try {
                Address obj = new Address(strAddresses[i]);
                System.out.println(obj.toString());
            } catch (Throwable t) {
// Klappt vielleicht nicht => Aber nicht hier diagnostizieren..
                System.out.println("FAILED with "+t);
            }
        }
    }
}
