/*
 * Holds the headers of a single MIME body part. Name, filename and description values are encoded
 * as header words, Content-Length is refused, and every other header is printed first with
 * Content-Type and Content-Transfer-Encoding last.
 */
package OblaLor.smtp;

import java.util.Iterator;

public final class HeadersContent extends Headers {
    public void setContentType(String strVal, String strPropertyValue) {
      // The name is encoded and quoted, so text/plain with a.txt gives text/plain; name="a.txt".
      objThisHeaders.put("Content-Type", strVal + "; name=\"" + Encodings.encodeHeaderWords(strPropertyValue) +"\"");
    }
    public void setContentDisposition(String strVal) {
      objThisHeaders.put("Content-Disposition", "attachment; filename=\"" + Encodings.encodeHeaderWords(strVal) +"\"");
    }
    public void setContentDescription(String strVal) {
      objThisHeaders.put("Content-Description", Encodings.encodeHeaderWords(strVal));
    }
    public void setContentLength(int iVal) {
      // Always throws, so no Content-Length header can be set through this class.
      throw new RuntimeException("Setting Content-Length in emails is discouraged according to RFC 2076!");
    }

    protected void appendFirstHeaders(StringBuffer objBuf) { }

    protected void appendHeaders(StringBuffer objBuf) {
      Iterator it = objThisHeaders.keySet().iterator();
      String strCur;
      while (it.hasNext()) {
        strCur = (String)it.next();
        // These two are skipped here and written by appendLastHeaders; the rest follow HashMap
        // iteration order, not insertion order.
        if (strCur.equals("Content-Type")) continue;
        if (strCur.equals("Content-Transfer-Encoding")) continue;
        objBuf.append(getHeaderPrepared(strCur));
      }
    }
    protected void appendLastHeaders(StringBuffer objBuf) {
      if (doesExist("Content-Type"))
        objBuf.append(getHeaderPrepared("Content-Type"));
      if (doesExist("Content-Transfer-Encoding"))
        objBuf.append(getHeaderPrepared("Content-Transfer-Encoding"));
    }

}
