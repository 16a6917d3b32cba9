/*
 * Unchecked exception with a reason message; MailMessage catches it when parsing the sender.
 */
package OblaLor.smtp;

public class SMTPException extends RuntimeException {
    static final long serialVersionUID = -1L;

    public SMTPException(String strReason) {
        super(strReason);
    }
}
