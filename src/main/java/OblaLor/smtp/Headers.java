/*
 * Holds header values in a name-to-value map and prints them as a block of CRLF-ended lines.
 * toString first checks the required headers. It then asks the subclass for its first, middle and
 * last lines in that order and ends with an empty line. Subclasses choose the line order and may
 * require more headers.
 */
package OblaLor.smtp;

import java.util.HashMap;
import java.util.NoSuchElementException;

public abstract class Headers {
    abstract protected void appendFirstHeaders(StringBuffer objBuf);
    /**
     * Shared with subclasses; HeadersEmail.fillHeaders reads another instance's map directly.
     */
    protected HashMap objThisHeaders;

    public Headers() {
        objThisHeaders = new HashMap();
    }
    public void setContentType(String strVal)              { objThisHeaders.put("Content-Type", strVal); }
    public void setContentTransferEncoding(String strVal)  { objThisHeaders.put("Content-Transfer-Encoding", strVal); }

    public boolean isBase64Encoding()        { return isTransferEncoding("base64"); }
    public boolean isQuotedPrintableEncoding(){ return isTransferEncoding("quoted-printable"); }
    /**
     * Compares ignoring case; an absent header counts as no match.
     */
    protected boolean isTransferEncoding(String strVal) {
      String strThisVal = (String)objThisHeaders.get("Content-Transfer-Encoding");
      if (strThisVal == null) return false;
      return strThisVal.equalsIgnoreCase(strVal);
    }

    /**
     * Throws NoSuchElementException when Content-Type is missing, which stops toString before
     * anything is built.
     */
    protected void ensureRequiredHeaders() {
      if (!doesExist("Content-Type"))
        throw new NoSuchElementException("Missing mandatory header \"Content-Type\"!");
    }
    protected boolean doesExist(String strName) { return objThisHeaders.containsKey(strName); }
    protected boolean doesAllExist(String[] arNeedList) {
      for (int i = 0; i < arNeedList.length; i++)
        if (!objThisHeaders.containsKey(arNeedList[i])) return false;
      return true;
    }
    protected boolean doesOneExist (String[] arRequestList) {
      for (int i = 0; i < arRequestList.length; i++)
        if (objThisHeaders.containsKey(arRequestList[i])) return true;
      return false;
    }

    public String toString() {
      ensureRequiredHeaders();

      StringBuffer objBuf = new StringBuffer();
      appendFirstHeaders(objBuf);
      appendHeaders(objBuf);
      appendLastHeaders(objBuf);
      // The empty line marks the end of the header block.
      objBuf.append(Encodings.CRLF);
      return objBuf.toString();
    }
    abstract protected void appendHeaders(StringBuffer objBuf);
    abstract protected void appendLastHeaders(StringBuffer objBuf);

    /**
     * A missing key is concatenated as the text null, so callers check doesExist first.
     */
    protected String getHeaderPrepared(String strName) {
      return getHeaderPrepared(strName, (String)objThisHeaders.get(strName));
    }
    protected String getHeaderPrepared(String strName, String strVal) {
      return strName +": "+ strVal + Encodings.CRLF;
    }

}
