/*
 * Converts text and bytes into forms that can go into mail. encodeHeaderWords rewrites header
 * words that are not plain printable ASCII as encoded words, using either Q-encoded ISO-8859-1 or
 * Base64 of UTF-8. The Base64 path goes from encodeBase64(String…) to the byte overload, which can
 * also wrap lines with CRLF. The header classes use CRLF to end each of their lines.
 */
package OblaLor.smtp;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class Encodings {
    /**
     * Line terminator for every header line and for wrapped Base64 output.
     */
    public static final String CRLF = "\r\n";
    /**
     * Indexed by a 6-bit value, 0 to 63, to pick each Base64 output character.
     */
    static final protected String BASE64_TABLE = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    /**
     * Printable ASCII from space to tilde; a word made only of these characters is left unencoded.
     */
    static final protected String VALID_ASCII_CHARS = " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~";
    private final static char[] HEX_CHARS = { '0', '1', '2', '3', '4', '5', '6', '7',
                                              '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    /**
     * Splits on single spaces, encodes only the words that need it and joins them back with single
     * spaces, so runs of spaces survive as empty words. For example, in "Grüße" both ü (0xFC) and
     * ß (0xDF) are within Latin-1, so the word becomes =?ISO-8859-1?Q?Gr=FC=DFe?=.
     */
    public static String encodeHeaderWords(String objThis) {

      if (objThis == null) return null;

      ArrayList arList = Helpers.split(objThis, " ");
      StringBuffer objEncoded;
      int iPos = 0, iLen, iPos2;
      String strWord, strEncoded;
      char cCur;
      boolean bIsPrintableAsciiOnly, bNeedsUtf8;
      objEncoded = new StringBuffer(0);

      for (; iPos < arList.size(); iPos++) {
        strWord = (String)arList.get(iPos);


        bIsPrintableAsciiOnly = true;
        for (iPos2 = 0; bIsPrintableAsciiOnly && iPos2 < strWord.length(); iPos2++)
          if (VALID_ASCII_CHARS.indexOf(strWord.charAt(iPos2)) < 0)
            bIsPrintableAsciiOnly = false;
        // Words of plain printable ASCII stay in the list untouched.
        if (bIsPrintableAsciiOnly) continue;

        iLen = strWord.length();
        bNeedsUtf8 = false;
        // The buffer is shared across words, so it is cleared before each one.
        objEncoded.setLength(0);
        for (iPos2 = 0; iPos2 < iLen; iPos2++) {
          cCur = strWord.charAt(iPos2);
          // characters beyond Latin-1 cannot be Q-encoded, fall back to UTF-8 Base64
          if (cCur > 255) {
            bNeedsUtf8 = true;
            break;
          }
          // Space, ? and = are escaped as well, because inside a Q-encoded word they would end or
          // break it.
          if (VALID_ASCII_CHARS.indexOf(cCur) < 0 || cCur == ' ' || cCur == '?' || cCur == '=') {
            strEncoded = Integer.toHexString(cCur).toUpperCase();
            // Characters below 0x10 give a single hex digit, so a tab (9) becomes =09.
            if ((strEncoded.length() % 2) == 1) strEncoded = "0" + strEncoded;
            objEncoded.append("=" + strEncoded);

          }
          else objEncoded.append(cCur);
        }

        // Once any character above 255 is found, the whole word is Base64-encoded from its UTF-8
        // bytes with a line length of 0, so no CRLF lands inside the encoded word.
        if (bNeedsUtf8)
         arList.set(iPos, "=?UTF-8?B?" + encodeBase64(strWord, 0, "UTF-8") +"?=");
        else
         arList.set(iPos, "=?ISO-8859-1?Q?" + objEncoded.toString() +"?=");

      }

      return Helpers.join(arList, " ");
    }
    public static String encodeQuotedPrintable(String objThis) {
      StringWriter objStringW;
      QuotedPrintableEncodingWriter enc;

      objStringW = new StringWriter();
      enc = new QuotedPrintableEncodingWriter(objStringW);
      enc.write(objThis);
      // The writer is closed before the StringWriter is read; an IOException from close is dropped
      // and whatever was written is returned.
      try { enc.close(); } catch (IOException e) { }
      return objStringW.toString();
    }
    /**
     * Uses the platform default charset to get the bytes.
     */
    public static String hexencode(String objThis) { return hexencode(objThis.getBytes()); }
    /**
     * Each byte becomes two uppercase hex digits, high nibble first; the masks keep negative bytes
     * in range, so -1 gives FF.
     */
    public static String hexencode(byte[] objThis) {
      StringBuffer objBuf = new StringBuffer();
      for (int i = 0; i < objThis.length; i++) {
        byte b = objThis[i];
        objBuf.append(HEX_CHARS[(b & 0xF0) >> 4]);
        objBuf.append(HEX_CHARS[b & 0x0F]);
      }
      return objBuf.toString();
    }
    public static boolean isValidHex(String objThis) { return isValidHex(objThis, false); }
    /**
     * Case is ignored through toUpperCase, and an empty string passes. With bStrict an odd length
     * fails, so "ABC" is valid only when not strict.
     */
    public static boolean isValidHex(String objThis, boolean bStrict) {
      if (objThis == null) return false;

      char cThis;
      String hexdigits = objThis.toUpperCase();
      int iLen = objThis.length();
      if (bStrict && iLen % 2 == 1)
        return false;

      for (int i = 0; i < iLen; i++) {
        cThis = hexdigits.charAt(i);
        if (!Helpers.isOneOf(cThis, HEX_CHARS))
          return false;
      }
      return true;
    }
    /**
     * Base64 lines of 72 characters, which is 18 four-character groups.
     */
    public static final int EMAIL_STANDARD_WIDTH = 72;
    public static String encodeBase64forEmail(String objThis) { return encodeBase64(objThis, EMAIL_STANDARD_WIDTH, "ISO-8859-1"); }
    public static String encodeBase64forEmail(byte[] objThis) { return encodeBase64(objThis, EMAIL_STANDARD_WIDTH); }
    /**
     * A null charset means UTF-8. If the charset is unsupported, arByte stays null and the byte
     * overload returns null.
     */
    public static String encodeBase64(String objThis, int iLineLen, String strCharset) {
      if (objThis == null) return null;
      if (objThis.length() == 0) return "";
      byte[] arByte = null;

      try {
        if (strCharset == null) strCharset = "UTF-8";
        arByte = objThis.getBytes(strCharset);
      }
      catch (UnsupportedEncodingException e) { }

      return encodeBase64(arByte, iLineLen);
    }
    /**
     * Takes three bytes per pass and emits four characters. A trailing single byte gives two
     * characters plus ==, and two trailing bytes give three plus =; for example "Ma" (0x4D 0x61)
     * yields TWE=. A positive iLineLen wraps after iLineLen/4 groups and ends the output with
     * CRLF, while 0 or less gives one unbroken line.
     */
    public static String encodeBase64(byte[] arThis, int iLineLen) {
      if (arThis == null) return null;
      if (arThis.length == 0) return "";

      int
        iLen = arThis.length,
        iIn = 0,
        iLines = 0,
        i1, i2, i3,
        iSize = (8 * arThis.length / 6 + (iLineLen > 0 ? CRLF.length() * arThis.length / iLineLen : 0) + 1);
      StringBuffer objOut = new StringBuffer(iSize);

      while (iIn < iLen) {
        i1 = arThis[iIn++] & 0xFF;
        if (iIn == iLen) {
          objOut.append(BASE64_TABLE.charAt(i1 >> 2));
          objOut.append(BASE64_TABLE.charAt((i1 & 0x3) << 4));
          objOut.append("==");
          break;
        }
        i2 = arThis[iIn++] & 0xFF;

        if (iIn != iLen) {
          i3 = arThis[iIn++] & 0xFF;
          objOut.append(BASE64_TABLE.charAt(i1>>2));
          objOut.append(BASE64_TABLE.charAt(((i1 & 0x3) << 4) | ((i2 & 0xF0) >> 4)));
          objOut.append(BASE64_TABLE.charAt(((i2 & 0xF) << 2) | ((i3 & 0xC0) >> 6)));
          objOut.append(BASE64_TABLE.charAt(i3 & 0x3F));
        }
        else {
          objOut.append(BASE64_TABLE.charAt(i1 >> 2));
          objOut.append(BASE64_TABLE.charAt(((i1 & 0x3) << 4) | ((i2 & 0xF0) >> 4)));
          objOut.append(BASE64_TABLE.charAt((i2 & 0xF) << 2));
          objOut.append("=");
          break;
        }
        iLines++;
        // The iIn check skips a break after the last group, so the final CRLF below does not leave
        // an empty line.
        if (iLineLen > 0 && iLines >= iLineLen / 4 && iIn != iLen) {
          objOut.append(CRLF);
          iLines = 0;
        }
      }

      if (iLineLen > 0)
          objOut.append(CRLF);

      return objOut.toString();
    }

}
