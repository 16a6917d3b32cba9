/*
 * Minimal SMTP client over a plain socket. The constructor connects, reads the greeting and sends
 * EHLO, falling back to HELO. When credentials are given and the server offers it, it then logs in
 * with AUTH LOGIN. Callers then call mail, rcpt and data in that order and check failed() after
 * each, because a rejecting reply (code 400 or above) is stored rather than thrown. quit closes
 * the socket; after it, mail, rcpt, data, quit, getCode, failed and getMessage throw
 * IllegalStateException. Each reply is read by readResponse, which replaces the stored reply lines
 * and last code, and main shows the whole sequence with MailMessage.
 */
package OblaLor.smtp;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

public class SMTP {

    protected static final String CRLF = "\r\n";
    public static final int DEFAULT_PORT = 25;

    /**
     * Mechanism ids; getAUTH maps them to names for error messages.
     */
    private static final int AUTH_NONE = 0;
    private static final int AUTH_PLAIN = 1;
    private static final int AUTH_LOGIN = 2;
    private static final int AUTH_CRAM_MD5 = 3;
    private static final int AUTH_SCRAM_SHA1 = 4;
    private static final int AUTH_NTLM = 5;
    private static final int AUTH_UNKNOWN = 9;

	public static final String MAIL_SENDER_ADDRESS = "noreply@sender.example";

    protected String strThisSmtpHost;
    protected int intThisSmtpPort;
    /**
     * Connect timeout in seconds; connect multiplies it by 1000.
     */
    protected int intThisConnectTimeout;
    protected Socket objThisSocket;
    protected BufferedReader objThisIn;
    protected PrintWriter objThisOut;
    /**
     * Text of the first line of the greeting reply.
     */
    protected String strThisBanner;

    private String strThisAuthUser;
    private String strThisAuthPasswd;

    protected int intThisServerAuth = AUTH_NONE;
    /**
     * Set true once MAIL FROM is sent, and back to false if the server rejects it.
     */
    protected boolean boolThisPendingTransaction = false;
    /**
     * Code and text of the last line of the latest reply; objThisLastResponses holds all of that
     * reply's lines as Response objects.
     */
    protected int intThisLastResponseCode;
    protected String strThisLastResponseMsg;
    protected ArrayList objThisLastResponses;




    public SMTP(String strSmtpHost, int connectTimeout, String authUser, String authPasswd) throws IOException {
        this(strSmtpHost, DEFAULT_PORT, connectTimeout, authUser, authPasswd);
    }

    public SMTP(String strSmtpHost, int intSMTPport, int connectTimeout, String authUser, String authPasswd)
        throws IOException
    {
        if (!Helpers.hasValue(strSmtpHost)) throw new IllegalArgumentException("SMTP Hostname must have a value.");
        this.strThisSmtpHost = strSmtpHost;
        this.intThisSmtpPort = intSMTPport;
        this.intThisConnectTimeout = connectTimeout;
        this.strThisAuthUser = authUser;
        this.strThisAuthPasswd = authPasswd;
        try {
            connect();
        } catch (IOException objExc) {
            // Closes the socket that connect opened before passing the error on.
            objThisSocket.close();
            throw objExc;
        }
    }

    public void mail(String strSender) throws IOException {
        ensureSocket();
        sendCommand("MAIL FROM:" + strSender);
        // The flag is set before the reply is read and cleared below on rejection.
        boolThisPendingTransaction = true;
        readResponse();
        if (failed()) {
            boolThisPendingTransaction = false;
        }
    }

    public void rcpt(String strRecipient) throws IOException {
        ensureSocket();
        sendCommand("RCPT TO:" + strRecipient);
        readResponse();
    }

    /**
     * Sends DATA. If the server rejects it (code 400 or above), it returns without sending the
     * body. Otherwise it sends the dot-stuffed body and the closing "." line, then reads the final
     * reply, which failed() then reports.
     */
    public void data(String strMsg) throws IOException {
        ensureSocket();
        sendCommand("DATA");
        readResponse();
        if (failed()) return;
        sendData(strMsg);
        endData();
        readResponse();
    }

    public void quit() throws IOException {
        ensureSocket();
        sendCommand("QUIT");
        readResponse();
        // Nulling the socket makes later calls fail fast in ensureSocket.
        objThisSocket.close();
        objThisSocket = null;
    }


    public int getCode() {
        ensureSocket();
        return intThisLastResponseCode;
    }

    public boolean failed() {
        ensureSocket();
        // Both 4xx and 5xx replies count as failure; 3xx replies such as 334 or 354 do not.
        return (intThisLastResponseCode >= 400);
    }

    public String getMessage(boolean bCodes) {
        ensureSocket();
        StringBuffer sbMessage = new StringBuffer();
        int nResponses = objThisLastResponses.size();
        for (int n = 0; n < nResponses; n++) {
            Response objResponse = (Response)objThisLastResponses.get(n);
            if (sbMessage.length() > 0) sbMessage.append(CRLF);
            if (bCodes) {
                // Pads the code to three digits: 250 gives "1250", then "250"; 5 gives "1005",
                // then "005".
                sbMessage.append(("" + (1000 + objResponse.intThisCode)).substring(1));
                // Using "-" on every line but the last and " " on the last rebuilds the multi-line
                // reply form, e.g. "250-SIZE" then "250 OK".
                sbMessage.append((n + 1 == nResponses) ? " " : "-");
            }
            sbMessage.append(objResponse.strThisMessage);
        }
        return sbMessage.toString();
    }

    /**
     * Does not check the socket; returns null when the last read produced no lines.
     */
    public String getFirstMessage() {
        if (objThisLastResponses.size() < 1) return null;
        Response objResponse = (Response)objThisLastResponses.get(0);
        return objResponse.strThisMessage;
    }

    protected void connect() throws IOException {
        objThisSocket = new Socket();
        try {
            // The timeout is in milliseconds here, e.g. 10 seconds gives 10000.
            objThisSocket.connect(new InetSocketAddress(strThisSmtpHost, intThisSmtpPort), 1000 * intThisConnectTimeout);
        }
        catch (Exception objExc) {
            throw (IOException)new IOException("Verbindung zum SMTP-Server "+strThisSmtpHost+":"+intThisSmtpPort+" fehlgeschlagen"
                  +" (Timeout "+Helpers.getEtaFormatted(1000 * intThisConnectTimeout)+").").initCause(objExc);
        }

        try {
            // Both directions use the platform default charset.
            objThisIn = new BufferedReader(new InputStreamReader(objThisSocket.getInputStream()));
            objThisOut = new PrintWriter(new OutputStreamWriter(objThisSocket.getOutputStream()));
            readResponse();
        } catch (Exception objExc) {
            throw (IOException)new IOException("Konnte die erste Antwort des SMTP-Servers \""+strThisSmtpHost+":"+intThisSmtpPort+
                "\" nicht empfangen!").initCause(objExc);
        }

        strThisBanner = getFirstMessage();
        // A rejecting greeting returns without EHLO and without an exception; the caller sees it
        // through failed(), as main does.
        if (failed()) return;

        String strHostname = "localhost.localdomain";
        sendCommand("EHLO " + strHostname);
        readResponse();
        // A server that rejects EHLO gets HELO, whose reply lines are then scanned instead.
        if (failed()) {
            sendCommand("HELO " + strHostname);
            readResponse();
        }

        intThisServerAuth = AUTH_NONE;

        // Scans each line of the EHLO (or HELO) reply for advertised mechanisms.
        Iterator it = objThisLastResponses.iterator();
        while (it.hasNext()) {
            Response objSmtpResp = (Response)it.next();
            String strResponse = objSmtpResp.strThisMessage;
            if (strResponse.startsWith("AUTH ")) {
                // An AUTH line without LOGIN leaves UNKNOWN, which the default case rejects unless
                // both credentials are empty.
                intThisServerAuth = AUTH_UNKNOWN;
                // The trailing space lets the last mechanism match too, e.g. "AUTH PLAIN LOGIN"
                // becomes "AUTH PLAIN LOGIN ", which contains " LOGIN ".
                String strMechanisms = strResponse + " ";
                if (strMechanisms.indexOf(" LOGIN ") >= 0) intThisServerAuth = AUTH_LOGIN;
            }
        }
        // Ohne jede Loginangabe wird ohne AUTH gesendet; verlangt der Server es, lehnt er MAIL ab.
        if (!Helpers.hasValue(strThisAuthUser) && !Helpers.hasValue(strThisAuthPasswd)) intThisServerAuth = AUTH_NONE;
        switch (intThisServerAuth) {
            case AUTH_NONE:
                break;
            case AUTH_PLAIN:
                throw new IOException("Mailserver erwartet SMTP AUTH,"
                  +" jedoch wird eine Klartext-Authentifizierung nicht unterstützt!");
            case AUTH_LOGIN:
                if (!Helpers.hasValue(strThisAuthUser) || !Helpers.hasValue(strThisAuthPasswd)) {
                    throw new IOException("Der Mailserver erwartet ein SMTP AUTH,"
                        +" aber es fehlen Loginangaben bzw. diese sind unvollständig!");
                }
                Base64 objBase64Codec = new Base64();
                sendCommand("AUTH LOGIN");
                readResponse();
                // Expects a 334 reply whose text equals the fixed prompt compared here before the
                // user name is sent.
                if (intThisLastResponseCode != 334 || !"VXNlcm5hbWU6".equals(strThisLastResponseMsg)) {
                    throw new IOException("SMTP AUTH LOGIN fehlgeschlagen:"
                        +" andere Antwort vom Server erwartet (Anforderung Username)!");
                }
                // User name and password are sent as Base64 through encodeStr with ISO-8859-1.
                sendCommand(objBase64Codec.encodeStr(strThisAuthUser, "ISO-8859-1"));
                readResponse();
                if (intThisLastResponseCode != 334 || !"UGFzc3dvcmQ6".equals(strThisLastResponseMsg)) {
                    throw new IOException("SMTP AUTH LOGIN fehlgeschlagen:"
                        +" andere Antwort vom Server erwartet (Anforderung Passwort)!");
                }
                sendCommand(objBase64Codec.encodeStr(strThisAuthPasswd, "ISO-8859-1"));
                readResponse();
                // Only this last reply shows whether the login was accepted.
                if (failed()) {
                    throw new IOException("SMTP AUTH LOGIN fehlgeschlagen: User & Passphrase wurden nicht akzeptiert!");
                }
                break;
            case AUTH_CRAM_MD5:
            case AUTH_SCRAM_SHA1:
            case AUTH_NTLM:
                throw new IOException("Mailserver erwartet SMTP AUTH,"
                  +" jedoch nicht unterstützten Mechanismus gefunden (\""+getAUTH(intThisServerAuth)+"\")!");
            default:
                throw new IOException("Mailserver erwartet SMTP AUTH,"
                  +" jedoch unbekannten Mechanismus gefunden!");
        }
    }

    protected void ensureSocket() {
        if (objThisSocket == null) throw new IllegalStateException("Socket closed!");
    }

    protected void sendCommand(String strCmd) {
        sendln(strCmd);
    }

    protected void sendData(String strM) {
        try {
            // readLine splits on CR, LF or CRLF, so each line is re-sent with CRLF whatever ending
            // the body used.
            BufferedReader objBuf = new BufferedReader(new StringReader(strM));
            String strLine;
            while((strLine = objBuf.readLine()) != null) {
                // dot-stuffing
                if (strLine.startsWith(".")) strLine = "." + strLine;
                sendln(strLine);
            }
            objBuf.close();
        } catch (IOException objExc) {
        }
    }

    protected void endData() {
        // A lone "." line ends the DATA body.
        sendln(".");
    }

    protected void readResponse() throws IOException {
        // Each reply starts a new list, so the stored lines always belong to the latest command.
        objThisLastResponses = new ArrayList();
        boolean last;
        do {
            String strLine = objThisIn.readLine();
            // Null means the server closed the connection.
            if (strLine == null) throw new IOException("Verbindung abgebrochen!");
            // The first three chars are the code; non-numeric text throws NumberFormatException.
            int code = Integer.parseInt(strLine.substring(0, 3));
            // A line is last when it is exactly 3 chars long or its fourth char is a space; "-"
            // means more lines follow, e.g. "250-PIPELINING" then "250 OK".
            last = strLine.length() == 3 || strLine.substring(3, 4).equals(" ");
            String message = (strLine.length() > 3) ? strLine.substring(4) : "";
            Response objResponse = new Response();
            objResponse.intThisCode = code;
            objResponse.strThisMessage = message;
            // Overwritten on each line, so after the loop these hold the last line's values.
            intThisLastResponseCode = objResponse.intThisCode;
            strThisLastResponseMsg = objResponse.strThisMessage;
            objThisLastResponses.add(objResponse);
        } while (!last);
    }

    /**
     * Returns the mechanism name for error messages; unknown ids become "<unknown:n>".
     */
    private static String getAUTH(int intAuthId) {
        switch (intAuthId) {
            case AUTH_NONE : return "<none>";
            case AUTH_PLAIN : return "PLAIN";
            case AUTH_LOGIN : return "LOGIN";
            case AUTH_CRAM_MD5 : return "CRAM_MD5";
            case AUTH_SCRAM_SHA1 : return "SCRAM-SHA-1";
            case AUTH_NTLM : return "NTLM";
            default : return "<unknown:"+intAuthId+">";
        }
    }

    protected void sendln(String strMsg) {
        send(strMsg + CRLF);
    }

    /**
     * Flushes every write so a command reaches the server before its reply is read.
     */
    protected void send(String strData) {
        objThisOut.print(strData);
        objThisOut.flush();
    }


    /**
     * Formats with English day and month names (Locale.US) and a numeric zone offset; any
     * exception during formatting yields null. A new SimpleDateFormat per call avoids sharing an
     * instance, which is not thread-safe.
     */
    public static String getRFC1123Date(Date objDateSent) {
        try {
            return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).format(objDateSent);
        } catch (Exception e) {
        }
        return null;
    }


    /**
     * One reply line: its code and the text after the code and separator.
     */
    class Response {
        public int intThisCode;
        public String strThisMessage;
    }


    /**
     * Demo: sends one mail with a text body and two attachments to the host and recipient given as
     * the two arguments.
     */
    public static void main(String args[]) {
        System.out.println("Simple SMTP demo");

        String strSMTPhost = (args.length > 0)? args[0] : null;
        String strMailrcpt = (args.length > 1)? args[1] : null;
        if (strSMTPhost == null || strMailrcpt == null) {
            System.err.println("\nErwarte zwei Parameter: <Mailrelay-IP oder -Name> <Empfängeremailadresse>!\n");
            return;
        }
        System.out.println("Send Demo Email to " + strMailrcpt);
        System.out.println("               via " + strSMTPhost);

        MailMessage objMail = new MailMessage();
        HeadersEmail objHeaders = objMail.getHeaders();
        objHeaders.setFrom("\"Demo-Sender\" <"+MAIL_SENDER_ADDRESS+">");
        objHeaders.setTo(strMailrcpt);
        objHeaders.setSubject("Demomail. UTF-Test im Betreff: \u00e4\u00f6\u00fc\u00df. Das \u20acurozeichen separat.");
        objHeaders.setMailer("OblaLor.SMTP-Modul");
        objMail.setMessage("\nDEMO mail aus OblaLor.SMTP-Modul:\n\nScheint wohl zu funktionieren?"
            +"\n\n"
            +"\t(im Anhang zwei kleine Dateien)"
            +"\n\n\n\n");
        objMail.addAttachment(new File("P:\\PROJEKT\\HIT\\OblaLor\\IteratorSet.java"));
        objMail.addAttachment("Anhang in Form eines Textes.");
        try {
            // 10-second connect timeout and no credentials, so no AUTH is attempted.
            SMTP objSmtp = new SMTP(strSMTPhost, 10, null, null);
            // A rejected greeting is not thrown by the constructor and must be checked here.
            if (objSmtp.failed()) {
                System.out.println("Mailserver lieferte Fehler:\n" + objSmtp.getMessage(true));
            }
            else {
                int intBytesSent = objMail.send(objSmtp);
                System.out.println(intBytesSent + " Bytes versendet an " + strMailrcpt);
            }
            // quit runs in both branches, so the session is closed whether or not a mail was sent.
            objSmtp.quit();
            objSmtp = null;
        }
        catch (IOException objExc) {
            System.out.println("Mailversand via " + strSMTPhost + " fehlgeschlagen: " + objExc);
        }
    }

}
