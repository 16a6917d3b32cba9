/*
 * Builds an email from headers, a text body and a list of attachments, renders it as one string
 * and sends it over an SMTP connection. send runs MAIL FROM, then one RCPT TO per recipient, then
 * DATA, in that order. It throws IOException at the first step the server rejects, so later
 * commands are not sent. Rendering gives a single-part message when there are no attachments and a
 * multipart/mixed message with a fresh boundary otherwise. Headers, body and attachments must be
 * set before send is called.
 */
package OblaLor.smtp;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.NoSuchElementException;

public class MailMessage {

    protected HeadersEmail objThisHeaders = null;
    /**
     * The body starts as empty text, so a message without setMessage still renders.
     */
    protected Content objThisBody = Content.text("");
    /**
     * Raw list that holds only Content objects; getMultipartMail casts each entry back to Content.
     */
    protected ArrayList objThisAttachments = new ArrayList();

    public MailMessage() {
        this.objThisHeaders = new HeadersEmail();
    }

    public HeadersEmail getHeaders() {
        return objThisHeaders;
    }

    public void setMessage(String msg) {
        objThisBody = Content.text(msg);
    }

    public void setMessage(StringBuffer msg) {
        setMessage(msg.toString());
    }

    public void addAttachment(String msg) {
        objThisAttachments.add(Content.text(msg));
    }

    public void addAttachment(File file, String mimeType) {
        Content objPart = Content.file(file);
        // A null mimeType keeps the headers that Content.file produced; otherwise the type is set
        // together with the file's name.
        if (mimeType != null) objPart.objThisHeaders.setContentType(mimeType, file.getName());
        objThisAttachments.add(objPart);
    }

    public void addAttachment(File file) {
        addAttachment(file, null);
    }

    public void addAttachment(String filename, byte[] content, String extToDeriveMime) {
        // The MIME type is looked up from a File named "." plus the extension, e.g. "pdf" becomes
        // ".pdf".
        objThisAttachments.add(Content.binary(Content.getMimeType(new File("." + extToDeriveMime)), content, filename));
    }

    public int send(SMTP objSmtpClient) throws IOException {
        return sendAtOnce(objSmtpClient);
    }

    private int sendAtOnce(SMTP objSmtpClient) throws IOException {

        // Both recipient lists are sent as RCPT TO; an empty first list also changes how the
        // headers are rendered below.
        Address[] arrSmtpRcpts = objThisHeaders.getRecipients(true, false);
        Address[] arrUndisclosedRcpts = objThisHeaders.getRecipients(false, true);
        // With no recipients at all, this fails before any command reaches the server.
        if (arrSmtpRcpts.length + arrUndisclosedRcpts.length == 0) {
            throw new NoSuchElementException("Missing recipient (none in To:, Cc: or Bcc:) for Email!");
        }
        long timeStarted = System.currentTimeMillis();

        Address objSender = null;
        // Address reports a bad sender with the unchecked SMTPException, which is turned into
        // IOException here so callers handle one checked type.
        try {
            objSender = new Address(objThisHeaders.getFrom());
        } catch (SMTPException e) {
            throw new IOException("Ungültige Absendeadresse '"+objThisHeaders.getFrom()+"' nicht akzeptiert!"
                +" Möglicherweise fehlen  \"\"  oder  <>?");
        }
        // Envelope commands use only the bare address, without a display name.
        objSmtpClient.mail(objSender.getAddressOnly());

        if (objSmtpClient.failed()) {
            throw new IOException("Absender '"+objSender.getAddressOnly()+"' vom Server nicht akzeptiert!"
                +" Fehlermeldung: "+objSmtpClient.getMessage(false));
        }

        for (int n = 0; n < arrSmtpRcpts.length; n++) {
            String recipientRef = arrSmtpRcpts[n].getAddressOnly();
            objSmtpClient.rcpt(recipientRef);
            if (objSmtpClient.failed()) {
                throw new IOException("Empfänger '"+recipientRef+"' nicht akzeptiert.");
            }
        }
        for (int n = 0; n < arrUndisclosedRcpts.length; n++) {
            String recipientRef = arrUndisclosedRcpts[n].getAddressOnly();
            objSmtpClient.rcpt(recipientRef);
            if (objSmtpClient.failed()) {
                throw new IOException("Empfänger '"+recipientRef+"' nicht akzeptiert.");
            }
        }

        // When only the second list has entries, EMPTY_BCC_ADDRESS is passed to header rendering;
        // otherwise null is passed.
        String strContent = this.toString(
            (arrSmtpRcpts.length == 0 ? Address.EMPTY_BCC_ADDRESS : null) );
        objSmtpClient.data(strContent);

        if (objSmtpClient.failed()) {
            throw new IOException("Die Email als solches konnte nach "+Helpers.getEtaFormatted(System.currentTimeMillis()-timeStarted, true)
                +" nicht erfolgreich gesendet werden.\n"
                +"SMTP error:\n"
                +objSmtpClient.getMessage(true));
        }

        // The result is the rendered message length in chars, not the bytes on the wire after
        // dot-stuffing and CRLF conversion in SMTP.sendData.
        return strContent.length();
    }


    /**
     * Renders the message as the single-part or multipart form, depending on whether any
     * attachment was added.
     */
    public String toString(Address objBccRcpt) {
        if (objThisAttachments.size() == 0) {
            return getSimpleMail(objBccRcpt);
        }
        else {
            return getMultipartMail(objBccRcpt);
        }
    }

    protected String getSimpleMail(Address objBccRcpt) {
        StringBuffer objMailMsg = new StringBuffer();

        // A fresh header set merges the message headers with the body's headers, so neither source
        // object is changed.
        HeadersEmail objHeaders = new HeadersEmail();
        objHeaders.fillHeaders(objThisHeaders);

        objHeaders.fillHeaders(objThisBody.objThisHeaders);

        objMailMsg.append( objHeaders.toString(objBccRcpt) );

        objMailMsg.append( objThisBody.toString(false) );
        return objMailMsg.toString();
    }

    /**
     * Frames the body and each attachment between boundary lines and ends with the boundary
     * followed by "--".
     */
    protected String getMultipartMail(Address objBccRcpt) {
        // boundary built from a random and a time-based part
        String strDivider = "--------"
            + Long.toHexString( Math.round(System.currentTimeMillis() * Math.random()) ).toUpperCase()
            + Long.toHexString( System.currentTimeMillis() ).toUpperCase()
            + "HitSmtp";

        // This writes into the message's own headers, so the Content-Type remains after the call,
        // and each call replaces it with a new boundary.
        objThisHeaders.setContentType("multipart/mixed; boundary=\""+strDivider+"\"");

        StringBuffer objMailMsg = new StringBuffer();
        objMailMsg.append( objThisHeaders.toString(objBccRcpt) );
        objMailMsg.append("--" + strDivider + "\r\n");
        objMailMsg.append( objThisBody.toString() );
        objMailMsg.append( "\r\n" );

        for (int n = 0; n < objThisAttachments.size(); n++) {
            Content objPart = (Content)objThisAttachments.get(n);
            String mimePart = objPart.toString();

            // A part whose toString returns null is replaced by a text part naming its file, so
            // the message is still sent.
            if (mimePart != null) {
                objMailMsg.append("--" + strDivider + "\r\n");
                objMailMsg.append( mimePart );
                objMailMsg.append( "\r\n" );
            }
            else {
                Content objMsg = Content.text(
                    "Die mitzuschickende Datei\n"
                    +"> " + objPart.getFilename() + "\n"
                    +"konnte nicht gefunden und somit nicht angehängt werden.");

                objMailMsg.append("--" + strDivider + "\r\n");
                objMailMsg.append( objMsg.toString() );
                objMailMsg.append( "\r\n" );
            }
        }
        objMailMsg.append( "--"+strDivider+"--" + "\r\n" );
        return objMailMsg.toString();
    }

}
