/*
 * Provides static string, file and time helpers for the mail classes. hasValue is the
 * null-or-empty test used throughout, and split and join convert between a string and a list of
 * pieces around a literal delimiter. getFileContent loads a whole file up to a size cap,
 * getFilenameParsed breaks a path into directory, base name and extension, and getEtaFormatted
 * prints a millisecond span.
 */
package OblaLor.smtp;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;

public class Helpers {
    /**
     * Every member is static; only subclasses and same-package code can construct this class.
     */
    protected Helpers() {}

    public static boolean hasValue(String strThis) {
      if (strThis == null) return false;
      if (strThis.length() == 0) return false;
      return true;
    }
    public static ArrayList split(String objThis, String objDelim) { return split(objThis, objDelim, -1, false); }
    /**
     * The delimiter is matched literally, not as a regex. An iLimit of 0 or less means no limit;
     * n keeps at most n pieces, the last holding the rest. With " ", "a  b" gives ["a", "", "b"],
     * and "a b c" with limit 2 gives ["a", "b c"]. An empty input gives an empty list, not [""].
     */
    public static ArrayList split(String objThis, String objDelim, int iLimit, boolean bDelimToArraylist) {
      // A null input returns null. An empty delimiter throws, because indexOf would keep matching
      // at the same index and iStart would never advance.
      if (objThis == null) return null;
      if (!hasValue(objDelim)) throw new IllegalArgumentException("split(): Empty delimiter not allowed.");

      ArrayList arRet = new ArrayList();
      if (objThis.length() == 0) return arRet;
      if (iLimit == 1) { arRet.add(objThis); return arRet; }

      int iStart = 0, iCount = 0, iFound;
      while (true) {
        // With bDelimToArraylist, the delimiter is added before every piece after the first,
        // including the final remainder, so "a b" gives ["a", " ", "b"].
        if (arRet.size() > 0 && bDelimToArraylist) arRet.add(objDelim);
        // iCount advances only when a limit is set; reaching the limit ends the search and leaves
        // the rest for the final piece.
        if (iLimit <= 0 || ++iCount < iLimit) {
          iFound = objThis.indexOf(objDelim, iStart);
          if (iFound >= 0) {
            arRet.add(objThis.substring(iStart, iFound));
            iStart = iFound + objDelim.length();
            continue;
          }
        }
        break;
      }


      // The text after the last match, or the whole input when nothing matched.
      arRet.add(objThis.substring(iStart));

      return arRet;
    }


    /**
     * Each element is appended in its string form; a null list returns null and a null glue
     * throws.
     */
    public static String join(ArrayList arString, String strGlue) {
      if (arString == null) return null;
      if (strGlue == null) throw new IllegalArgumentException("Null glue?!");
      StringBuffer objBuf = new StringBuffer();
      boolean bNotFirst = false;

      for (Iterator it = arString.iterator(); it.hasNext(); ) {
        if (bNotFirst) objBuf.append(strGlue);
        else bNotFirst = true;
        objBuf.append(it.next());
      }
      return objBuf.toString();
    }

    public static boolean isOneOf(char cCompare, char[] arCompare) { for (int i = 0; i < arCompare.length; i++) if (cCompare == arCompare[i]) return true; return false; }

    public static byte[] getFileContent(String strFilename, long lMaxSize) throws IOException {
      return getFileContent(new File(strFilename), lMaxSize);
    }
    /**
     * The size check runs before the array is allocated. Reads go in chunks of at most 4096 bytes
     * until the expected length is read or read reports end of stream; if fewer bytes arrive, the
     * tail of the array stays zero. The stream is closed even when a read throws.
     */
    public static byte[] getFileContent(File objThis, long lMaxSize) throws IOException {
      byte[] arRet = null;
      long iToRead = objThis.length();
      int iRead = 0, iPos = 0, iTR;
      if (iToRead > lMaxSize)
        throw new IllegalArgumentException("File size exceeds limit of " + lMaxSize + " bytes (is " + iToRead + " bytes)!");

      arRet = new byte[(int)iToRead];

      BufferedInputStream objBufS = new BufferedInputStream(new FileInputStream(objThis));
      try {
        while (iToRead > 0 && iRead >= 0) {
          iTR = (iToRead > 4096 ? 4096 : (int)iToRead);
          iRead = objBufS.read(arRet, iPos, iTR);
          if (iRead >= 0) {
            iPos += iRead;
            iToRead -= iRead;
          }
        }
      } finally {
        objBufS.close();
      }

      return arRet;
    }
    /**
     * Returns {directory, base name, extension}, so /tmp/a.tar.gz gives /tmp/, a.tar and .gz. The
     * directory is null when there is no parent, and a parent ending in a colon gets no separator.
     * The extension keeps its dot and is empty when there is none.
     */
    public static String[] getFilenameParsed(File objThis) {
      String[] arRet = { "", "", "" };
      int iDot;

      arRet[0] = objThis.getParent(); if (arRet[0] != null && !arRet[0].endsWith(":")) arRet[0] += File.separatorChar;
      arRet[1] = objThis.getName();
      iDot = arRet[1].lastIndexOf(".");
      if (iDot < 0) arRet[2] = "";
      else {
        arRet[2] = arRet[1].substring(iDot);
        arRet[1] = arRet[1].substring(0, iDot);
      }
      return arRet;
    }
    /**
     * Builds the pattern from the smallest unit up and stops at the first unit that does not
     * overflow. With bProvideMsToo, 3723004 ms splits into 4 ms and 3723 s, which is 3 s and 62
     * min, which is 2 min and 1 h, giving 1h02m03.004s. A negative span is formatted on its
     * absolute value with a leading minus.
     */
    public static String getEtaFormatted(long lMs, boolean bProvideMsToo) {
      Object[] objArgs = { null, null, null, null, null };
      String strPatternPm = "", strPatternLead = "s";

      boolean bNegative = (lMs < 0);
      if (bNegative) lMs = -lMs;
      strPatternPm = (bNegative ? "-" : "");

      if (!bProvideMsToo) strPatternLead = "s";
      else {
        objArgs[4] = new Long(lMs % 1000);
        strPatternLead = ".{4,number,000}s";
      }

      lMs /= 1000;

      objArgs[3] = new Long(lMs % 60);
      // Under a minute only seconds appear, so 5000 ms gives 5s.
      if (lMs < 60) return strPatternPm + MessageFormat.format("{3,number}"+ strPatternLead, objArgs);

      strPatternLead = "m{3,number,00}"+ strPatternLead;
      lMs /= 60;

      objArgs[2] = new Long(lMs % 60);
      if (lMs < 60) return strPatternPm + MessageFormat.format("{2,number}"+ strPatternLead, objArgs);

      strPatternLead = "h{2,number,00}"+ strPatternLead;
      lMs /= 60;

      objArgs[1] = new Long(lMs % 24);
      if (lMs < 24) return strPatternPm + MessageFormat.format("{1,number}"+ strPatternLead, objArgs);

      lMs /= 24;

      // Days are followed by a space, as in 2d 03h00m00s.
      strPatternLead = "d {1,number,00}"+ strPatternLead;
      objArgs[0] = new Long(lMs);

      return strPatternPm + MessageFormat.format("{0,number}"+ strPatternLead, objArgs);
    }
    public static String getEtaFormatted(long lMs) { return getEtaFormatted(lMs, false); }

}
