/*
 * Drives the SMTP client through whole sessions against Wiser with AUTH LOGIN for one user and
 * password, and against one-shot scripted peers for replies Wiser does not give. The constructor
 * connects, greets and logs in, then leaves the last reply readable through getCode, getMessage
 * and failed; each later command replaces that reply. Missing or wrong login data and an unusable
 * auth mechanism make the constructor throw IOException, while a refused banner only sets failed.
 */
package OblaLor.smtp;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.subethamail.smtp.auth.LoginAuthenticationHandlerFactory;
import org.subethamail.smtp.auth.LoginFailedException;
import org.subethamail.wiser.Wiser;

/** The SMTP session: Wiser asks for AUTH LOGIN with one user; scripted peers for what Wiser cannot answer. */
class SMTPTest {

    private Wiser objWiser;
    private int intPort;

    @BeforeEach
    void start() throws IOException {
        intPort = TestServers.freePort();
        objWiser = TestServers.start(Wiser.create(TestServers.builder(intPort)
            .authenticationHandlerFactory(new LoginAuthenticationHandlerFactory((strUser, strPasswd, objContext) -> {
                // Any other user or password makes the handler throw, which Wiser answers as a
                // failed login.
                if (!"hans".equals(strUser) || !"geheim".equals(strPasswd)) throw new LoginFailedException();
            }))));
    }

    @AfterEach
    void stop() {
        objWiser.stop();
    }

    @Test
    void sessionWithAuthLogin() throws IOException {
        SMTP objSmtp = new SMTP("127.0.0.1", intPort, 5, "hans", "geheim");
        // After a successful login, the last reply is 235, the AUTH success code.
        assertEquals(235, objSmtp.getCode());
        assertFalse(objSmtp.failed());
        objSmtp.mail("hans@firma.example");
        assertEquals(250, objSmtp.getCode());
        objSmtp.rcpt("eva@mail.example");
        assertEquals(250, objSmtp.getCode());
        // The body line starting with a dot must arrive unchanged, so data has to double that dot
        // on the wire, as SMTP requires.
        objSmtp.data("Subject: Test\r\n\r\nZeile 1\r\n.Punkt am Anfang\r\n");
        assertEquals(250, objSmtp.getCode());
        objSmtp.quit();
        // After quit, the text of the first reply line is still there, but getCode throws
        // IllegalStateException.
        assertNotNull(objSmtp.getFirstMessage());
        assertThrows(IllegalStateException.class, objSmtp::getCode);

        assertEquals("hans@firma.example", objWiser.getMessages().get(0).getEnvelopeSender());
        assertTrue(new String(objWiser.getMessages().get(0).getData()).contains("Zeile 1\r\n.Punkt am Anfang\r\n"));
    }

    @Test
    void offeredAuthNeedsNoLoginUnlessRequired() throws IOException {
        // Wiser offers AUTH here, but without a user and password the client skips login and MAIL
        // still gets 250.
        SMTP objSmtp = new SMTP("127.0.0.1", intPort, 5, null, null);
        objSmtp.mail("hans@firma.example");
        assertEquals(250, objSmtp.getCode());
        objSmtp.quit();

        int intRequiring = TestServers.freePort();
        // A server that requires AUTH refuses MAIL in an unauthenticated session; this shows up
        // only in failed(), not as an exception.
        Wiser objRequiring = TestServers.start(Wiser.create(TestServers.builder(intRequiring).requireAuth()
            .authenticationHandlerFactory(new LoginAuthenticationHandlerFactory((strUser, strPasswd, objContext) -> { }))));
        try {
            objSmtp = new SMTP("127.0.0.1", intRequiring, 5, null, null);
            objSmtp.mail("hans@firma.example");
            assertTrue(objSmtp.failed());
        } finally {
            objRequiring.stop();
        }
    }

    @Test
    void multiLineResponseKeepsEveryLine() throws IOException {
        int intPlainPort = TestServers.freePort();
        Wiser objPlain = TestServers.start(Wiser.create(TestServers.builder(intPlainPort).hostName("mail.example")));
        try {
            SMTP objSmtp = new SMTP("127.0.0.1", intPlainPort, 5, null, null);
            // The EHLO reply has several lines: with codes, each line keeps its prefix, 250- or
            // 250 plus a space on the last one; without codes, the same lines lose that prefix.
            // Both are joined by CRLF.
            String[] arrWithCodes = objSmtp.getMessage(true).split("\r\n");
            String[] arrWithout = objSmtp.getMessage(false).split("\r\n");
            assertTrue(arrWithCodes.length > 1);
            assertEquals(arrWithCodes.length, arrWithout.length);
            for (int i = 0; i < arrWithCodes.length; i++) {
                assertEquals((i + 1 < arrWithCodes.length ? "250-" : "250 ") + arrWithout[i], arrWithCodes[i]);
            }
            // getFirstMessage is the first reply line without its code, here the host name Wiser
            // was built with.
            assertEquals("mail.example", objSmtp.getFirstMessage());
            objSmtp.quit();
        } finally {
            objPlain.stop();
        }
    }

    @Test
    void refusedEhloFallsBackToHelo() throws IOException {
        List<String> objReceived = new ArrayList<String>();
        // The script sends a banner, refuses EHLO with 502 and accepts HELO, so the client must
        // fall back using the same host name; the recorded commands prove the order.
        int intScripted = TestServers.script(objReceived, "220 hallo", "502 kein EHLO", "250 ok");
        SMTP objSmtp = new SMTP("127.0.0.1", intScripted, 5, null, null);
        assertEquals(250, objSmtp.getCode());
        assertEquals(Arrays.asList("EHLO localhost.localdomain", "HELO localhost.localdomain"), objReceived);
    }

    @Test
    void refusedBannerIsReportedNotThrown() throws IOException {
        // A 554 banner does not throw: the constructor returns with failed() true and keeps the
        // reply with its code.
        int intScripted = TestServers.script(new ArrayList<String>(), "554 keine Annahme");
        SMTP objSmtp = new SMTP("127.0.0.1", intScripted, 5, null, null);
        assertTrue(objSmtp.failed());
        assertEquals(554, objSmtp.getCode());
        assertEquals("554 keine Annahme", objSmtp.getMessage(true));
    }

    @Test
    void connectErrors() throws IOException {
        // Nothing listens on a fresh free port, so connecting fails, and the message starts with
        // the host and port.
        IOException objExc = assertThrows(IOException.class, () -> new SMTP("127.0.0.1", TestServers.freePort(), 2, null, null));
        assertTrue(objExc.getMessage().startsWith("Verbindung zum SMTP-Server 127.0.0.1:"), objExc.getMessage());

        // A user without a password throws, and a wrong password throws after the server rejects
        // it.
        objExc = assertThrows(IOException.class, () -> new SMTP("127.0.0.1", intPort, 5, "hans", null));
        assertTrue(objExc.getMessage().contains("es fehlen Loginangaben"), objExc.getMessage());

        objExc = assertThrows(IOException.class, () -> new SMTP("127.0.0.1", intPort, 5, "hans", "falsch"));
        assertTrue(objExc.getMessage().contains("User & Passphrase wurden nicht akzeptiert"), objExc.getMessage());

        // The second reply is a two-line EHLO answer offering only CRAM-MD5, which the client
        // refuses as an unknown mechanism when login data is given.
        int intScripted = TestServers.script(new ArrayList<String>(), "220 hallo", "250-hallo\r\n250 AUTH CRAM-MD5");
        objExc = assertThrows(IOException.class, () -> new SMTP("127.0.0.1", intScripted, 5, "hans", "geheim"));
        assertTrue(objExc.getMessage().contains("unbekannten Mechanismus"), objExc.getMessage());
    }
}
