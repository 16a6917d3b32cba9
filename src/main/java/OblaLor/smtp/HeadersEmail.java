/*
 * Holds the headers of a whole message. The constructor fills Date, User-Agent, MIME-Version and a
 * normal priority, and the setters store or remove values through setHeader. getRecipients parses
 * To, Cc and Bcc into one Address array. Output comes only from toString(Address), which checks
 * the required headers, then writes From and Date, an optional single Bcc line, the other headers,
 * and Content-Type and Content-Transfer-Encoding last. The stored Bcc list itself is never
 * written, so each Bcc copy can name only its own recipient.
 */
package OblaLor.smtp;

import java.util.Date;
import java.util.Iterator;
import java.util.NoSuchElementException;

public final class HeadersEmail extends Headers {
    /**
     * X-Priority levels; 1 is the most urgent and 5 the least.
     */
    public static final int PRIORITY_HIGHEST = 1;
    public static final int PRIORITY_HIGH = 2;
    public static final int PRIORITY_NORMAL = 3;
    public static final int PRIORITY_LOW = 4;
    public static final int PRIORITY_LOWEST = 5;

    public HeadersEmail() {
      // Defaults that later setter calls can overwrite or, with an empty value, remove.
      setHeader("Date",        SMTP.getRFC1123Date(new Date()));
      setHeader("User-Agent",  "Java/" + System.getProperty("java.version"));
      setHeader("MIME-Version","1.0");
      setPriority(PRIORITY_NORMAL);
    }
    /**
     * Copies every header of objFrom, such as a body part's Content-Type, over same-named headers
     * here. Values go through setHeader, so an empty value removes the header instead of copying
     * it.
     */
    public void fillHeaders(Headers objFrom) {
      Iterator it = objFrom.objThisHeaders.keySet().iterator();
      String strCur;
      while (it.hasNext()) {
        strCur = (String)it.next();
        setHeader(strCur, (String)objFrom.objThisHeaders.get(strCur));
      }
    }
    public String getFrom() { return (String)objThisHeaders.get("From"); }

    /**
     * Order is To, then Cc, then Bcc. A group whose grabAddresses call yields null adds nothing,
     * so the result may be empty but is never null.
     */
    public Address[] getRecipients(boolean bIncludingMainRecipients, boolean bIncludingBCC) {
      Address[] arTo = null, arCc = null, arBcc = null;
      int iLen = 0;

      if (bIncludingMainRecipients) {
        arTo = Address.grabAddresses((String)objThisHeaders.get("To"));
        if (arTo != null) iLen += arTo.length;
        arCc = Address.grabAddresses((String)objThisHeaders.get("Cc"));
        if (arCc != null) iLen += arCc.length;
      }
      if (bIncludingBCC) {
        arBcc = Address.grabAddresses((String)objThisHeaders.get("Bcc"));
        if (arBcc != null) iLen += arBcc.length;
      }

      Address[] arThis = new Address[iLen];
      // The second pass reuses iLen as the write offset into arThis.
      iLen = 0;
      if (arTo != null) {
        System.arraycopy(arTo, 0, arThis, iLen, arTo.length);
        iLen += arTo.length;
      }
      if (arCc != null) {
        System.arraycopy(arCc, 0, arThis, iLen, arCc.length);
        iLen += arCc.length;
      }
      if (arBcc != null) {
        System.arraycopy(arBcc, 0, arThis, iLen, arBcc.length);
        iLen += arBcc.length;
      }
      return arThis;
    }
    public String toStringRcpts() {
      StringBuffer objBuf = new StringBuffer();
      Address[] arRcpts = getRecipients(true, true);

      for (int i = 0; i < arRcpts.length; i++) {
        if (i > 0) objBuf.append(", ");
        objBuf.append(arRcpts[i].toString());
      }
      return objBuf.toString();
    }
    public void setFrom(String strVal) { setHeader("From", strVal); }
    public void setTo(String strVal) { setHeader("To", strVal); }
    public void setCC(String strVal) { setHeader("Cc", strVal); }
    public void setBCC(String strVal) { setHeader("Bcc", strVal); }
    /**
     * Subject and Organization pass through encodeHeaderWords; address headers are stored as
     * given.
     */
    public void setSubject(String strVal) {
      setHeader("Subject", Encodings.encodeHeaderWords(strVal));
    }
    public void setOrganisation(String strVal) { setHeader("Organization", Encodings.encodeHeaderWords(strVal)); }
    public void setReplyTo(String strVal) { setHeader("Reply-To", strVal); }
    public void setReturnReceiptTo(String strVal) { setHeader("Return-Receipt-To", strVal); }
    public void setNotificationTo(String strVal) { setHeader("Disposition-Notification-To", strVal); }
    public void setConfirmReadingTo(String strVal) { setHeader("X-Confirm-Reading-To", strVal); }
    /**
     * Out-of-range levels throw before anything changes. Levels 1 and 2 map to urgent and high, 3
     * to normal, and 4 and 5 to non-urgent and low; X-Priority keeps the number itself.
     */
    public void setPriority(int iVal) {
      if (iVal < PRIORITY_HIGHEST || iVal > PRIORITY_LOWEST) throw new IllegalArgumentException("Invalid priority level. 1 is highest, 5 is lowest.");
      setHeader("X-Priority", "" + iVal);
      switch (iVal) {
        case PRIORITY_HIGHEST: setHeader("Priority", "urgent" ); setHeader("Importance", "high" ); break;
        case PRIORITY_HIGH: setHeader("Priority", "urgent" );    setHeader("Importance", "high" );    break;
        case PRIORITY_NORMAL: setHeader("Priority", "normal");  setHeader("Importance", "normal");  break;
        case PRIORITY_LOW: setHeader("Priority", "non-urgent" );     setHeader("Importance", "low");     break;
        case PRIORITY_LOWEST: setHeader("Priority", "non-urgent" );  setHeader("Importance", "low" ); break;
      }
    }
    /**
     * A null name removes X-Mailer; any other name gets a fixed suffix appended.
     */
    public void setMailer(String strVal) { setHeader("X-Mailer", (strVal == null ? null : strVal + " (http://www.mailer.example/)")); }
    /**
     * Every setter in this class goes through this method: an empty name throws, and a null or
     * empty value deletes the header rather than storing it.
     */
    private void setHeader(String strName, String value) {
      if (!Helpers.hasValue(strName)) throw new IllegalArgumentException("Leerer Headername?!");
      if (!Helpers.hasValue(value)) objThisHeaders.remove(strName);
      else objThisHeaders.put(strName, value);
    }
    /**
     * Beyond Content-Type, requires From, at least one of To, Cc or Bcc, and Subject.
     */
    protected void ensureRequiredHeaders() {
      super.ensureRequiredHeaders();
      if (!doesOneExist(new String[]{"From"}))
        throw new NoSuchElementException("Missing mandatory header for Email.");
      if (!doesOneExist(new String[]{"To", "Cc", "Bcc"}))
        throw new NoSuchElementException("Missing mandatory header for Email.");
      if (!doesOneExist(new String[]{"Subject"}))
        throw new NoSuchElementException("Missing mandatory header for Email.");

    }

    public String toString() {
      // Always throws, so callers must use toString(Address) and pass null when no Bcc line is
      // wanted.
      throw new IllegalStateException("@Deprecated!");
    }
    public String toString(Address objBccRcpt) {
      ensureRequiredHeaders();

      // The given recipient must equal one Bcc address by its bare address, otherwise
      // NoSuchElementException is thrown; the check runs only when that address is non-empty.
      if (objBccRcpt != null && Helpers.hasValue(objBccRcpt.getAddressOnly())) {
        boolean bFound = false;
        Address[] arRcpt = getRecipients(false, true);
        for (int i = 0; i < arRcpt.length; i++) {
          bFound = objBccRcpt.getAddressOnly().equals(arRcpt[i].getAddressOnly());
          if (bFound) break;
        }
        if (!bFound) throw new NoSuchElementException("Unknown recipient \""+ objBccRcpt.getAddressOnly() +"\" - does not exist in Bcc:!");
      }

      StringBuffer objBuf = new StringBuffer();
      appendFirstHeaders(objBuf);
      // Only this one Bcc recipient is written, as a bare address, right after From and Date.
      if (objBccRcpt != null) objBuf.append(getHeaderPrepared("Bcc", objBccRcpt.getAddressOnly()));
      appendHeaders(objBuf);
      appendLastHeaders(objBuf);
      objBuf.append(Encodings.CRLF);
      return objBuf.toString();
    }

    protected void appendFirstHeaders(StringBuffer objBuf) {
      if (doesExist("From")) objBuf.append(getHeaderPrepared("From"));
      if (doesExist("Date")) objBuf.append(getHeaderPrepared("Date"));
    }
    /**
     * Skips the headers written by the first and last steps, and the stored Bcc list.
     */
    protected void appendHeaders(StringBuffer objBuf) {
      Iterator it = objThisHeaders.keySet().iterator();
      String strCur;
      while (it.hasNext()) {
        strCur = (String)it.next();
        if (strCur.equals("Date")) continue;
        if (strCur.equals("From")) continue;
        if (strCur.equals("Content-Type")) continue;
        if (strCur.equals("Content-Transfer-Encoding")) continue;
        if (strCur.equals("Bcc")) continue;
          objBuf.append(getHeaderPrepared(strCur));
      }
    }
    protected void appendLastHeaders(StringBuffer objBuf) {
      if (doesExist("Content-Type")) objBuf.append(getHeaderPrepared("Content-Type"));
      if (doesExist("Content-Transfer-Encoding")) objBuf.append(getHeaderPrepared("Content-Transfer-Encoding"));
    }
}
