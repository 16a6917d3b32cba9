/*
 * Runs the main methods of SMTP, Demo and Address as a user would and captures their console
 * output. For the two that send mail, it checks what a Wiser server on port 25 of the loopback
 * address received. The smtp.host property that the Demo tests set is cleared after each test, so
 * it does not leak into later ones.
 */
package OblaLor.smtp;

import static org.junit.jupiter.api.Assertions.*;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.subethamail.wiser.Wiser;
import org.subethamail.wiser.WiserMessage;

/** The three programs as a person runs them; SMTP and Demo send to port 25 of this machine. */
class ProgramsTest {

    private Wiser objWiser;

    @AfterEach
    void stop() {
        // The test for an unreachable relay starts no Wiser, so the field can be null.
        if (objWiser != null) objWiser.stop();
        System.clearProperty("smtp.host");
    }

    @Test
    void smtpMainSendsTheDemoMail() throws Exception {
        objWiser = TestServers.start(Wiser.create(TestServers.builder(25)));
        // The two arguments are the relay host and the recipient.
        String strOut = TestServers.capture(false, () -> SMTP.main(new String[] { "127.0.0.1", "you@mail.example" }));
        assertTrue(strOut.contains(" Bytes versendet an you@mail.example"), strOut);

        assertEquals(1, objWiser.getMessages().size());
        WiserMessage objMsg = objWiser.getMessages().get(0);
        // The envelope sender is the class constant, not an argument.
        assertEquals(SMTP.MAIL_SENDER_ADDRESS, objMsg.getEnvelopeSender());
        assertEquals("you@mail.example", objMsg.getEnvelopeReceiver());
        MimeMessage objMime = objMsg.getMimeMessage();
        assertEquals("Demomail. UTF-Test im Betreff: \u00e4\u00f6\u00fc\u00df. Das \u20acurozeichen separat.", objMime.getSubject());
        MimeMultipart objParts = (MimeMultipart) objMime.getContent();
        // Three parts: the demo text, a notice that a source file was not attached, and a text
        // attachment.
        assertEquals(3, objParts.getCount());
        assertTrue(((String) objParts.getBodyPart(0).getContent()).contains("DEMO mail aus OblaLor.SMTP-Modul"));
        String strNotice = (String) objParts.getBodyPart(1).getContent();
        assertTrue(strNotice.contains("IteratorSet.java") && strNotice.contains("nicht angeh\u00e4ngt"), strNotice);
        assertEquals("Anhang in Form eines Textes.\r\n", objParts.getBodyPart(2).getContent());
    }

    @Test
    void smtpMainWithOneArgumentSendsNothing() throws Exception {
        objWiser = TestServers.start(Wiser.create(TestServers.builder(25)));
        // With one argument, main prints a usage error to System.err and connects to nothing that
        // stores mail.
        String strErr = TestServers.capture(true, () -> SMTP.main(new String[] { "127.0.0.1" }));
        assertTrue(strErr.contains("Erwarte zwei Parameter"), strErr);
        assertTrue(objWiser.getMessages().isEmpty());
    }

    @Test
    void demoMainSendsThroughSmtpHost() throws Exception {
        objWiser = TestServers.start(Wiser.create(TestServers.builder(25)));
        System.setProperty("smtp.host", "127.0.0.1");
        String strOut = TestServers.capture(false, () -> Demo.main(new String[0]));
        assertTrue(strOut.contains(" bytes an demo.empfang@mail.example versendet!"), strOut);

        WiserMessage objMsg = objWiser.getMessages().get(0);
        // Demo sends the mail to itself: envelope sender and recipient are the same.
        assertEquals("demo.empfang@mail.example", objMsg.getEnvelopeSender());
        assertEquals("demo.empfang@mail.example", objMsg.getEnvelopeReceiver());
        assertEquals("[Hit Demo] Funktioniert?", objMsg.getMimeMessage().getSubject());
        assertTrue(((String) objMsg.getMimeMessage().getContent()).contains("Ich bin nur ein Test."));
    }

    @Test
    void demoMainPrintsTheStackTraceWhenTheRelayIsUnreachable() throws Exception {
        System.setProperty("smtp.host", "127.0.0.1");
        // No server listens on port 25, so the connection fails and the stack trace printed to
        // System.err must start with the exception line and include the zeigsMir frame.
        String strErr = TestServers.capture(true, () -> Demo.main(new String[0]));
        assertTrue(strErr.startsWith("java.io.IOException: Verbindung zum SMTP-Server 127.0.0.1:25 fehlgeschlagen"), strErr);
        assertTrue(strErr.contains("at OblaLor.smtp.Demo.zeigsMir"), strErr);
    }

    @Test
    void addressMainFailsOnlyTheMalformedSamples() throws Exception {
        // Address.main parses built-in samples and prints input => result, or FAILED with the
        // exception. Counting the pieces split on FAILED with shows exactly three failures: a name
        // without angle brackets, an unbalanced quote and a domain with spaces. The euro name
        // becomes a UTF-8 B encoded word.
        String strOut = TestServers.capture(false, () -> Address.main(new String[0]));
        assertTrue(strOut.contains("\"Max Mustermann\" <max@mail.firma.example> => \"Max Mustermann\" <max@mail.firma.example>\n"), strOut);
        assertTrue(strOut.contains("\"Max\" <max@mail.firma.example> => Max <max@mail.firma.example>\n"), strOut);
        assertTrue(strOut.contains("\"Max \u20acuro\" <max@mail.firma.example> => \"Max =?UTF-8?B?"), strOut);
        assertEquals(3, strOut.split("FAILED with ").length - 1, strOut);
        assertTrue(strOut.contains("\"Max Mustermann\" max@mail.firma.example => FAILED"), strOut);
        assertTrue(strOut.contains("Max\" <max@mail.firma.example> => FAILED"), strOut);
        assertTrue(strOut.contains("<max@mail firma example> => FAILED"), strOut);
    }
}
