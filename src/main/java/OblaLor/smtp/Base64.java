package OblaLor.smtp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Base64-Encoder/Decoder Klasse.
 * Als interne Codierung wird der Default-Zeichensatz der Plattform benutzt,
 * daher kann es zu &quot;Verwüstungen&quot; von &uuml;ber 127 hinausgehenden
 * Zeichen kommen, falls die Methoden encodeStr() bzw. decodeStr() nicht mit
 * dem Default-Parameter aufgerufen werden.
 */
public class Base64 {

    /** Base64-Chars. */
    protected static final String BASE64_CHARS =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
        +"abcdefghijklmnopqrstuvwxyz"
        +"0123456789"
        +"+/";
    /** Byte-Codierung der Base64-Chars. */
    protected static byte[] BASE64_ENCODE_TABLE = null;

    /**
     * Byte-Decodierung der Base64-Chars.
     * 0xFF für ungültige Zeichen.
     */
    protected static byte[] BASE64_DECODE_TABLE = null;
    /** Standard-Charset zum Encodieren, null für den Default-Zeichensatz. */
    private static final String OCTET_CHARSET = null;

    /** Kein Wrapping. */
    public static final int NO_BLOCKS = 0;
    /** Länge eines Blocks bei Mail-Ausgabe. */
    public static final int MAIL_BLOCK_LENGTH = 76;
    /** Byte(s), mit denen Blöcke abgetrennt werden (Mail-Format). */
    public static final byte[] MAIL_BLOCK_ENDING = new byte[] { 13, 10 };

    /** interne Speicherung der Blocklänge. */
    private int intThisBlockLength = 0;
    /** interne Speicherung der Block-Abgrenzer. */
    private byte[] abyteThisBlockEnding;

    /**
     * Instanzierung, ohne Blockbildung.
     */
    public Base64() {
        this(NO_BLOCKS,null);
    }

    /**
     * Instanzierung mit Blockbildung.
     *
     * @param intBlockLength Die Länge eines Blocks, 0 für kein Wrapping.
     * @param abyteEnding die Block-Abgrenzer
     */
    public Base64(int intBlockLength, byte[] abyteEnding) {
        if(intBlockLength<0)
            throw new IllegalArgumentException("Negative L\u00e4nge?!");
        // Each 3-byte group yields 4 characters, so the line length is checked only at multiples
        // of 4. A length of 76 ends a line after 19 groups.
        if((intBlockLength % 4)!=0)
            throw new IllegalArgumentException("Die L\u00e4nge eines Base64-Blocks mu\u00df durch 4 teilbar sein!");
        if(abyteEnding==null) abyteEnding = new byte[0];
        this.intThisBlockLength = intBlockLength;
        if(doesWrap() && abyteEnding.length==0)
            throw new IllegalArgumentException("Es mu\u00df mindestens ein Byte als Blockbegrenzer angegeben sein!");
        this.abyteThisBlockEnding = abyteEnding;
// Einmalige statische Initialisierung (gesperrt, damit kein Thread halbe Tabellen sieht):
        synchronized(Base64.class) {
            if(BASE64_ENCODE_TABLE==null) {
                // The index is a 6-bit value from 0 to 63. The bytes come from the platform default
                // charset, as OCTET_CHARSET is null.
                BASE64_ENCODE_TABLE = getBytesFor(BASE64_CHARS,OCTET_CHARSET);
                BASE64_DECODE_TABLE = new byte[256];
                for(int i=0;i<BASE64_DECODE_TABLE.length;i++) {
                    // indexOf gives -1 for characters outside the alphabet. As a byte this is 0xFF,
                    // the invalid marker that decode checks for.
                    BASE64_DECODE_TABLE[i] = (byte)BASE64_CHARS.indexOf((char)i);
                }
            }
        }
    }

    /**
     * factory method zum Bauen eines Email-Encoders.
     *
     * @return this instance
     */
    public static Base64 forMail() {
        return new Base64(MAIL_BLOCK_LENGTH,MAIL_BLOCK_ENDING);
    }

    // STRING-ADS
    // ==========

    /**
     * Codiert und liefert den Eingabe-String als entsprechend codiertem
     * String.
     *
     * @param strInput der Eingabe-String.
     * @param strCharset der benötigte Ausgabe-Zeichensatz.
     * @return the encoded string
     */
    public String encodeStr(String strInput, String strCharset) {
        return encodeBytes(getBytesFor(strInput,strCharset));
    }

    /**
     * Decodiert einen Base64-String und liefert das Ergebnis als String in
     * der angegebenen Codierung.
     *
     * @param strBase64 der Eingabe-String.
     * @param strCharset der benötigte Ausgabe-Zeichensatz.
     * @return the decoded string
     */
    public String decodeStr(String strBase64, String strCharset) {
        return getStringFor(decodeBytes(strBase64),strCharset);
    }

    /**
     * Decodiert einen Base64-String und liefert das Ergebnis als
     * <code>InputStream</code>. Als internes Encoding wird dabei der
     * Default-Zeichensatz benutzt.
     *
     * @param strBase64 der Eingabe-String.
     * @return the decoded string as input-stream
     */
    public InputStream decodeStrToInputStream(String strBase64) {
        byte[] abyteData = decodeBytes(strBase64);
        return new ByteArrayInputStream(abyteData);
    }

    // BYTE-ADS
    // ========

    /**
     * Liefert das Byte-Array als codierte Zeichenkette im erwarteten
     * Standard-Zeichensatz.
     *
     * @param abyteData the byte-data
     * @return this as string
     */
    public String encodeBytes(byte[] abyteData) {
        return getStringFor(codecBytes(true,abyteData),OCTET_CHARSET);
    }

    /**
     * Liefert zu der codierten Zeichenkette die ensprechenden Daten. Wobei
     * die Zeichenkette in den Default-Zeichensatz codiert sein muss.
     *
     * @param strBase64 this string
     * @return this as byte-array
     */
    public byte[] decodeBytes(String strBase64) {
        return codecBytes(false,getBytesFor(strBase64,OCTET_CHARSET));
    }

    /**
     * Codiert bzw. decodiert ein Byte-Array im Speicher.
     *
     * @param boolEncode true zum Codieren, false zum Decodieren
     * @param abyteData die Eingabe-Daten
     * @return die Ausgabe-Daten, null bei null als Eingabe
     */
    private byte[] codecBytes(boolean boolEncode, byte[] abyteData) {
        if(abyteData==null) return null;
        ByteArrayInputStream objIn = new ByteArrayInputStream(abyteData);

        int intLength;
        if(boolEncode) {
            // This is only a size hint for the buffer, which grows as needed. 300 input bytes give
            // 400 when encoding, and 400 give 300 when decoding.
            intLength = 4*abyteData.length/3;
        } else {
            intLength = 3*abyteData.length/4;
        }
        ByteArrayOutputStream objOut = new ByteArrayOutputStream(1+intLength);

        try {
            if(boolEncode) {
                encode(objIn,objOut);
            } else {
                decode(objIn,objOut);
            }
        } catch (IOException io) {
            // Memory streams are not expected to fail here, so the checked exception is turned
            // into an unchecked one.
            throw new RuntimeException("IOException "+io.getMessage());
        }
        return objOut.toByteArray();
    }

    /**
     * Encodiert einen ganzen File-Inhalt und liefert dies nur, falls auch
     * wirklich alles geklappt hat!
     *
     * @param strFilename Filename.
     * @return the encoded string
     * @throws IOException falls irgendein IO-Fehler aufgetreten ist.
     */
    public String encodeFile(String strFilename) throws IOException {
        if(strFilename==null) return null;
        File objFile = new File(strFilename);
        InputStream objTmpInput = new BufferedInputStream(new FileInputStream(objFile));
        // Capacity hint taken from the file size. The encoded text is about 4/3 longer, and the
        // buffer grows to fit.
        ByteArrayOutputStream objTmpOutput = new ByteArrayOutputStream((int)objFile.length());

        encode(objTmpInput,objTmpOutput);
        String strTmp = getStringFor(objTmpOutput,OCTET_CHARSET);

        // Reached only when encode returned normally. An IOException propagates instead of a
        // partial result.
        objTmpInput.close();
        objTmpOutput.close();
        return strTmp;
    }

    /**
     * Decodiert eine Datei-Inhalt und liefert dies nur, falls auch
     * wirklich alles geklappt hat!
     *
     * @param strFilename der Ausgabe-Filename
     * @param strBase64 der Eingabe-String
     * @return if succeeded.
     * @throws IOException if an IO error occurred
     */
    public boolean decodeFile(String strFilename, String strBase64) throws IOException {
        // Null arguments return false before the file is touched.
        if(strFilename==null || strBase64==null) return false;
        File objFile = new File(strFilename);

        byte[] abyteData = getBytesFor(strBase64,OCTET_CHARSET);
        ByteArrayInputStream objTmpInput = new ByteArrayInputStream(abyteData);
        // The file is created or truncated here, before any input is decoded.
        OutputStream objTmpOutput = new BufferedOutputStream(new FileOutputStream(objFile));

        try {
            decode(objTmpInput,objTmpOutput);
        } finally {
            objTmpInput.close();
            objTmpOutput.close();
        }
        return true;
    }

    /**
     * Ist die Länge ungleich NO_BLOCKS, wird blockweise geschrieben.
     *
     * @return if this writes blockwise.
     */
    public boolean doesWrap() {
        return (intThisBlockLength>NO_BLOCKS);
    }

    /**
     * Codiert den gegebenen Eingabe-Input in den Ausgabe-Stream.
     *
     * @param objInput the input
     * @param objOutput the output
     * @throws IOException if there's any error while writeing
     */
    public void encode(InputStream objInput, OutputStream objOutput) throws IOException {
        if(objInput==null) throw new IllegalArgumentException("Null input stream?!");
        if(objOutput==null) throw new IllegalArgumentException("Null output stream?!");
        byte[] abyteTmp = new byte[3];
        int iRead = 0, iOut=0;

        while(true) {
            // Each group is read up to 3 bytes, also from streams that deliver fewer per read: 3
            // bytes give 4 characters, and 1 or 2 bytes (end of input) give a padded final group.
            iRead = objInput.read(abyteTmp);
            if(iRead<0) break;
            while(iRead<3) {
                int intMore = objInput.read(abyteTmp,iRead,3-iRead);
                if(intMore<0) break;
                iRead+=intMore;
            }
            // A line ending is written before the next group once the current line has reached
            // the block length, and counting then restarts.
            if(doesWrap() && (iOut>=intThisBlockLength)) {
                objOutput.write(abyteThisBlockEnding);
                iOut=0;
            }
            switch(iRead) {
                case 0: {
                    break;
                }
                case 3: {
                    byte b0 = abyteTmp[0];
                    byte b1 = abyteTmp[1];
                    byte b2 = abyteTmp[2];

                    // The mask on b0 avoids sign extension for bytes of 0x80 and above. Example:
                    // "Man" is 77,97,110, which gives indices 19,22,5,46, i.e. "TWFu".
                    objOutput.write(BASE64_ENCODE_TABLE[ (b0&0xff) >> 2]);
                    objOutput.write(BASE64_ENCODE_TABLE[((b0& 0x3) << 4) | ((b1&0xf0) >> 4)]);
                    objOutput.write(BASE64_ENCODE_TABLE[((b1& 0xf) << 2) | ((b2&0xc0) >> 6)]);
                    objOutput.write(BASE64_ENCODE_TABLE[ b2& 0x3f]);
                    iOut+=4;
                    break;
                }
                // Example: "Ma" encodes to "TWE=".
                case 2: { // ein Füllzeichen
                    byte b0 = abyteTmp[0];
                    byte b1 = abyteTmp[1];

                    objOutput.write(BASE64_ENCODE_TABLE[ (b0&0xff) >> 2]);
                    objOutput.write(BASE64_ENCODE_TABLE[((b0& 0x3) << 4) | ((b1&0xf0) >> 4)]);
                    objOutput.write(BASE64_ENCODE_TABLE[((b1& 0xf) << 2)]);
                    objOutput.write('=');
                    break;
                }
                // Example: "M" encodes to "TQ==".
                case 1: { // zwei Füllzeichen
                    byte b0 = abyteTmp[0];

                    objOutput.write(BASE64_ENCODE_TABLE[ (b0&0xff) >> 2]);
                    objOutput.write(BASE64_ENCODE_TABLE[((b0& 0x3) << 4)]);
                    objOutput.write('=');
                    objOutput.write('=');
                    break;
                }
                default: {
                    throw new RuntimeException("Mehr als 3 Bytes gelesen?!?!");
                }
            }
        }
        // The loop ends only at end of input, so when wrapping, the output always ends with the
        // block ending, also for empty input.
        if(iRead<0) {
            if(doesWrap()) objOutput.write(abyteThisBlockEnding);
        }
    }

    /**
     * Decodiert den gegebenen Eingabe-Input in den Ausgabe-Stream.
     *
     * @param objInput the input
     * @param objOutput the output to write
     * @throws IOException errors
     */
    public void decode(InputStream objInput, OutputStream objOutput) throws IOException {
        long lngPosition = 0;
        byte[] abyteTmp = new byte[4];
        int iRead = 0, iTxd=0, iEnd=0;
        while(true) {
            iTxd=0;
            iEnd=0;
            // Collects up to 4 data bytes for one group. Skipped separator bytes do not use a
            // slot.
            for(int i=0;i<4;i++) {
                iRead = objInput.read();
                if(iRead<0) break;

                // The first bytes read for a group are compared, one position each, with the block
                // ending, and matches are skipped through i--. With CRLF this drops the line break
                // that a wrapping encoder puts before a group. Without wrapping nothing is
                // skipped, and a line break is rejected as an invalid character.
                if(doesWrap() &&
                   abyteThisBlockEnding.length>iEnd &&
                   iRead==abyteThisBlockEnding[iEnd++]) {
                    i--;
                } else {
                    abyteTmp[iTxd++] = (byte)(iRead & 0xFF);
                }
            }
            // End of input with no data ends decoding. 1 to 3 leftover data bytes fall to the
            // default branch and throw.
            if(iRead<0 && iTxd==0) iTxd = -1;
            if(iTxd<0) break;
            switch(iTxd) {
                case 0: {
                    break;
                }
                case 4: {
                    // The mask keeps bytes of 0x80 and above from giving a negative index.
                    byte b0 = BASE64_DECODE_TABLE[abyteTmp[0] & 0xFF];
                    if(b0==(byte)0xFF)
                        throw new IOException("Ung\u00fcliges Base64-Zeichen @ pos "+lngPosition+"+1!");
                    byte b1 = BASE64_DECODE_TABLE[abyteTmp[1] & 0xFF];
                    if(b1==(byte)0xFF)
                        throw new IOException("Ung\u00fcliges Base64-Zeichen @ pos "+lngPosition+"+2!");
                    objOutput.write(((b0&0xff) << 2)|((b1&0x30) >> 4));
                    // Padding ends decoding: "TQ==" gives the single byte "M", and any
                    // input after it is not read.
                    if(abyteTmp[2]=='=') return;// Eigentlich keine Fehlerquelle
                    byte b2 = BASE64_DECODE_TABLE[abyteTmp[2] & 0xFF];
                    if(b2==(byte)0xFF)
                        throw new IOException("Ung\u00fcliges Base64-Zeichen @ pos "+lngPosition+"+3!");
                    objOutput.write(((b1&0x0F) << 4)|((b2&0x3C) >> 2));
                    // Example: "TWE=" gives "Ma".
                    if(abyteTmp[3]=='=') return;// Eigentlich keine Fehlerquelle
                    byte b3 = BASE64_DECODE_TABLE[abyteTmp[3] & 0xFF];
                    if(b3==(byte)0xFF)
                        throw new IOException("Ung\u00fcliges Base64-Zeichen @ pos "+lngPosition+"+4!");
                    // A full group gives three bytes: "TWFu" gives "Man".
                    objOutput.write(((b2&0x03) << 6)|b3&0xFF);
                    break;
                }
                default: {
                    throw new IOException("Zu kurze Base64-Sequenz (sind "+iTxd+" bytes)!");
                }
            }
            // Counts data characters only, so error positions exclude line endings.
            lngPosition+=iTxd;
        }
    }

    /**
     * Liefert für den Eingabe-String das Byte-Array im Default-Zeichensatz
     * zurück.
     *
     * @param strInput the String
     * @param strCharset the charset to use
     * @return the byte-array
     */
    private byte[] getBytesFor(String strInput, String strCharset) {
        if(strInput==null) return null;
        try {
            // A null charset means the platform default.
            return (strCharset==null) ?
                strInput.getBytes() :
                strInput.getBytes(strCharset);
        } catch (UnsupportedEncodingException ex) {
            throw new RuntimeException("UnsupportedEncodingException: "+ex.getMessage());
        }
    }

    /**
     * Liefert für den Stream den String in der Default-Codierung zurück.
     *
     * @param objInput the stream
     * @param strCharset the charset to use to interprete the bytes
     * @return the string
     */
    private String getStringFor(ByteArrayOutputStream objInput, String strCharset) {
        if(objInput==null) return null;
        try {
            return (strCharset==null) ?
                objInput.toString() :
                objInput.toString(strCharset);
        } catch (UnsupportedEncodingException ex) {
            throw new RuntimeException("UnsupportedEncodingException: "+ex.getMessage());
        }
    }

    /**
     * Liefert für das Byte-Array den String im Default-Zeichensatz
     * zurück.
     *
     * @param abyteInput the byte-array
     * @param strCharset the charset to use
     * @return this string
     */
    private String getStringFor(byte[] abyteInput, String strCharset) {
        if(abyteInput==null) return null;
        try {
            return (strCharset==null) ?
                new String(abyteInput) :
                new String(abyteInput,strCharset);
        } catch (UnsupportedEncodingException ex) {
            throw new RuntimeException("UnsupportedEncodingException: "+ex.getMessage());
        }
    }
}
