/*
 * Builds MailMessage objects, sends them through the SMTP client to a Wiser server on the loopback
 * address, and checks both the envelope Wiser saw and the raw and parsed data it stored. Each test
 * gets a fresh server on a free port and a connected session, which is closed with QUIT
 * afterwards. The server refuses recipients starting with niemand@ and senders starting with
 * spam@, so sendErrors can reach each refusal path. Jakarta Mail parses the stored data to check
 * decoded headers, body text and attachments.
 */
package OblaLor.smtp;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;

import jakarta.mail.BodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.subethamail.smtp.RejectException;
import org.subethamail.smtp.server.SMTPServer;
import org.subethamail.wiser.Wiser;
import org.subethamail.wiser.WiserMessage;

/** Compose a mail and send it to Wiser; Bcc copies; the errors of send. */
class MailMessageTest {

    private Wiser objWiser;
    private int intPort;
    private SMTP objSmtp;

    @BeforeEach
    void start() throws IOException {
        intPort = TestServers.freePort();
        objWiser = TestServers.start(Wiser.accepter((strFrom, strRcpt) -> !strRcpt.startsWith("niemand@"))
            .server(TestServers.builder(intPort)
                .fromAddressValidator(strFrom -> !strFrom.startsWith("spam@"))));
        objSmtp = connect();
    }

    /** A new session: the client sends no RSET, so a refused transaction leaves its session spent. */
    private SMTP connect() throws IOException {
        return new SMTP("127.0.0.1", intPort, 5, null, null);
    }

    @AfterEach
    void stop() throws IOException {
        // QUIT goes out before Wiser stops, so the session ends while the server is still
        // listening.
        objSmtp.quit();
        objWiser.stop();
    }

    /**
     * A minimal mail with sender, To and a non-ASCII subject and body, which tests extend with Cc,
     * Bcc or attachments; a null strTo leaves To unset.
     */
    static MailMessage mail(String strFrom, String strTo) {
        MailMessage objMail = new MailMessage();
        objMail.getHeaders().setFrom(strFrom);
        objMail.getHeaders().setTo(strTo);
        objMail.getHeaders().setSubject("Gr\u00fc\u00dfe aus K\u00f6ln");
        objMail.setMessage("Hallo,\n\ndie Rechnung \u00fcber 20 Euro folgt.\n");
        return objMail;
    }

    /**
     * Wiser stores one message per accepted recipient, so this list gives the envelope recipients
     * in the order they were sent.
     */
    private List<String> receivers() {
        List<String> objList = new ArrayList<String>();
        for (WiserMessage objMsg : objWiser.getMessages()) objList.add(objMsg.getEnvelopeReceiver());
        return objList;
    }

    @Test
    void sendComposedMail() throws Exception {
        MailMessage objMail = mail("\"Hans Muster\" <hans@firma.example>", "eva@mail.example, \"Bea Beispiel\" <bea@mail.example>");
        HeadersEmail objHeaders = objMail.getHeaders();
        objHeaders.setCC("carl@mail.example");
        objHeaders.setBCC("dora@mail.example");
        objHeaders.setPriority(HeadersEmail.PRIORITY_HIGHEST);
        objHeaders.setMailer("Testmailer");
        objHeaders.setReplyTo("antwort@firma.example");
        objHeaders.setOrganisation("M\u00fcller & S\u00f6hne");

        // send returns the number of characters it wrote, which equals the length of
        // toString(null).
        int intSize = objMail.send(objSmtp);

        assertEquals(objMail.toString(null).length(), intSize);
        // The envelope order is To, then Cc, then Bcc, and a named To address is sent bare.
        assertEquals(Arrays.asList("eva@mail.example", "bea@mail.example", "carl@mail.example", "dora@mail.example"), receivers());
        WiserMessage objMsg = objWiser.getMessages().get(0);
        assertEquals("hans@firma.example", objMsg.getEnvelopeSender());
        String strData = new String(objMsg.getData(), "ISO-8859-1");
        // The Bcc address reaches the envelope but is not in the data stored for the first To
        // recipient.
        assertFalse(strData.contains("dora@"), strData);
        // The headers are checked raw, before Jakarta Mail decodes them, to pin the ISO-8859-1 Q
        // encoding; the ampersand and the plain words stay as written.
        assertTrue(strData.contains("\r\nSubject: =?ISO-8859-1?Q?Gr=FC=DFe?= aus =?ISO-8859-1?Q?K=F6ln?=\r\n"), strData);
        assertTrue(strData.contains("\r\nOrganization: =?ISO-8859-1?Q?M=FCller?= & =?ISO-8859-1?Q?S=F6hne?=\r\n"), strData);
        // The highest priority is written both as X-Priority 1 and as Priority urgent.
        assertTrue(strData.contains("\r\nX-Priority: 1\r\n") && strData.contains("\r\nPriority: urgent\r\n"), strData);
        // The mailer name gets a fixed suffix appended.
        assertTrue(strData.contains("\r\nX-Mailer: Testmailer (http://www.mailer.example/)\r\n"), strData);
        MimeMessage objMime = objMsg.getMimeMessage();
        assertEquals("Gr\u00fc\u00dfe aus K\u00f6ln", objMime.getSubject());
        assertEquals("antwort@firma.example", objMime.getReplyTo()[0].toString());
        // The body comes back with CRLF line ends and one extra CRLF after the text.
        assertEquals("Hallo,\r\n\r\ndie Rechnung \u00fcber 20 Euro folgt.\r\n\r\n", objMime.getContent());
    }

    /**
     * Compares a part's content type including its name parameter, its file name, and its decoded
     * bytes read to end of stream.
     */
    private static void assertPart(BodyPart objPart, String strType, String strName, byte[] abyteData) throws Exception {
        assertEquals(strType + "; name=\"" + strName + "\"", objPart.getContentType());
        assertEquals(strName, objPart.getFileName());
        ByteArrayOutputStream objOut = new ByteArrayOutputStream();
        InputStream objIn = objPart.getInputStream();
        for (int intByte; (intByte = objIn.read()) >= 0; ) objOut.write(intByte);
        assertArrayEquals(abyteData, objOut.toByteArray());
    }

    @Test
    void attachments(@TempDir File objDir) throws Exception {
        // Four different lengths, so that attachments swapped by mistake would not compare equal.
        byte[] abytePdf = Base64Test.bytes(3000), abyteReadme = Base64Test.bytes(10), abyteImage = Base64Test.bytes(77), abyteMemory = Base64Test.bytes(200);
        MailMessage objMail = mail("hans@firma.example", "eva@mail.example");
        objMail.addAttachment("Anhang als Text");
        objMail.addAttachment(TestServers.file(objDir, "daten.pdf", abytePdf));
        objMail.addAttachment(TestServers.file(objDir, "README", abyteReadme));
        objMail.addAttachment(TestServers.file(objDir, "bild.bin", abyteImage), "image/png");
        objMail.addAttachment("r.pdf", abyteMemory, "pdf");
        // A missing file is not an error: it becomes a text part saying the file could not be
        // found, checked as part 6.
        objMail.addAttachment(new File(objDir, "fehlt.txt"));
        objMail.send(objSmtp);

        MimeMultipart objParts = (MimeMultipart) objWiser.getMessages().get(0).getMimeMessage().getContent();
        // Seven parts: the message text at index 0, then one per addAttachment call, in call
        // order.
        assertEquals(7, objParts.getCount());
        assertEquals("Anhang als Text\r\n", objParts.getBodyPart(1).getContent());
        assertPart(objParts.getBodyPart(2), "application/pdf", "daten.pdf", abytePdf);
        // A file without an extension is typed application/octet-stream, while .pdf gives
        // application/pdf; an explicit type overrides the name, and the short type pdf for
        // in-memory bytes becomes application/pdf.
        assertPart(objParts.getBodyPart(3), "application/octet-stream", "README", abyteReadme);
        assertPart(objParts.getBodyPart(4), "image/png", "bild.bin", abyteImage);
        assertPart(objParts.getBodyPart(5), "application/pdf", "r.pdf", abyteMemory);
        String strNotice = (String) objParts.getBodyPart(6).getContent();
        assertTrue(strNotice.contains("fehlt.txt\r\nkonnte nicht gefunden"), strNotice);

        // A mail without message text still has a part at index 0, so its only attachment is at
        // index 1.
        MailMessage objOnlyAttachment = new MailMessage();
        objOnlyAttachment.getHeaders().setFrom("hans@firma.example");
        objOnlyAttachment.getHeaders().setTo("eva@mail.example");
        objOnlyAttachment.getHeaders().setSubject("Anhang");
        objOnlyAttachment.addAttachment("Nur ein Anhang");
        objOnlyAttachment.send(objSmtp);
        objParts = (MimeMultipart) objWiser.getMessages().get(1).getMimeMessage().getContent();
        assertEquals("Nur ein Anhang\r\n", objParts.getBodyPart(1).getContent());
    }

    @Test
    void bccOnlyMailCarriesEmptyBccLine() throws Exception {
        // With To left null and only Bcc set, the stored copy carries an empty Bcc header.
        MailMessage objMail = mail("hans@firma.example", null);
        objMail.getHeaders().setBCC("dora@mail.example, emil@mail.example");
        objMail.send(objSmtp);

        assertEquals(Arrays.asList("dora@mail.example", "emil@mail.example"), receivers());
        String strData = new String(objWiser.getMessages().get(0).getData(), "ISO-8859-1");
        assertTrue(strData.contains("\r\nBcc: \r\n"), strData);

        // For one Bcc recipient, toString puts only that bare address into the Bcc header; an
        // address that is not among the Bcc recipients throws NoSuchElementException.
        String strCopy = objMail.toString(new Address("\"Emil\" <emil@mail.example>"));
        assertTrue(strCopy.contains("\r\nBcc: emil@mail.example\r\n") && !strCopy.contains("dora@"), strCopy);
        assertThrows(NoSuchElementException.class, () -> objMail.toString(new Address("eva@mail.example")));
    }

    @Test
    void sendErrors() throws IOException {
        // With no To, Cc or Bcc recipient, send throws NoSuchElementException.
        assertThrows(NoSuchElementException.class, () -> mail("hans@firma.example", null).send(objSmtp));

        // A From with no address in it fails with its own message, distinct from the server
        // refusal below.
        IOException objExc = assertThrows(IOException.class, () -> mail("Hans Muster", "eva@mail.example").send(objSmtp));
        assertTrue(objExc.getMessage().startsWith("Ung\u00fcltige Absendeadresse 'Hans Muster'"), objExc.getMessage());

        objExc = assertThrows(IOException.class, () -> mail("spam@firma.example", "eva@mail.example").send(objSmtp));
        assertTrue(objExc.getMessage().startsWith("Absender 'spam@firma.example' vom Server nicht akzeptiert!"), objExc.getMessage());

        // One refused recipient fails the whole send, even though the recipient before it was
        // accepted.
        objExc = assertThrows(IOException.class, () -> mail("hans@firma.example", "eva@mail.example, niemand@mail.example").send(connect()));
        assertEquals("Empf\u00e4nger 'niemand@mail.example' nicht akzeptiert.", objExc.getMessage());

        // No DATA was accepted in any of these cases, so Wiser stored nothing.
        assertTrue(objWiser.getMessages().isEmpty());

        // Wiser takes every DATA: SubEthaSMTP's own server with a listener that refuses it
        SMTPServer objServer = TestServers.builder(TestServers.freePort())
            .messageHandler((objContext, strFrom, strTo, abyteData) -> { throw new RejectException(554, "Inhalt abgelehnt"); })
            .build();
        objServer.start();
        try {
            // The refusal after DATA arrives as an IOException whose message ends with the
            // server's code and text.
            SMTP objRefusing = new SMTP("127.0.0.1", objServer.getPort(), 5, null, null);
            objExc = assertThrows(IOException.class, () -> mail("hans@firma.example", "eva@mail.example").send(objRefusing));
            assertTrue(objExc.getMessage().endsWith("nicht erfolgreich gesendet werden.\nSMTP error:\n554 Inhalt abgelehnt"), objExc.getMessage());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            objServer.stop();
        }
    }
}
