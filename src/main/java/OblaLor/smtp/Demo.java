/*
 * Sends one plain-text test mail through an SMTP relay and prints the byte count that sending
 * reports. main runs the demo and prints the stack trace of anything thrown; zeigsMir opens the
 * connection, fills sender, recipient, subject and body, sends, then quits.
 */
package OblaLor.smtp;

import java.io.IOException;

/**
 * Demo- und Testprogramm f&uuml;r die smtp-Klasse.
 */
public class Demo {

    /**
     * main().
     *
     * @param args kommandozeilen-Argumente.
     */
    public static void main(String[] args) {
        Demo objMe = new Demo();
        try {
            objMe.zeigsMir();
        } catch (Throwable tEx) {
            tEx.printStackTrace(System.err);
        }
    }

    /**
     * Versendet eine Test-Mail.
     *
     * @throws IOException bei Fehlern.
     */
    private void zeigsMir() throws IOException {
        // The relay host can be set with the system property smtp.host; without it the built-in
        // default host is used.
        String strHost = System.getProperty("smtp.host", "relay.mail.example");
        String strUserRemote = null;
        String strPasswdRemote = null;
        String strMailTo = "demo.empfang@mail.example";

        SMTP objSmtp = new SMTP(strHost,10,strUserRemote,strPasswdRemote);
        MailMessage objMsg = new MailMessage();
        objMsg.getHeaders().setFrom("\"Hit Demo\" <demo.empfang@mail.example>");
        objMsg.getHeaders().setTo(strMailTo);
        objMsg.getHeaders().setSubject("[Hit Demo] Funktioniert?");
        objMsg.setMessage("\n\n\nIch bin nur ein Test.\n\n\nWirklich!\n\n\n");
        // The int returned by send is printed as the number of bytes sent.
        int iSize = objMsg.send(objSmtp);
        System.out.println(iSize+" bytes an "+strMailTo+" versendet!");
        objSmtp.quit();
    }
}
