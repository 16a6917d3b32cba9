/*
 * Writer that encodes text as quoted-printable into another Writer. Each char goes through
 * encodeAndWrite, which writes it literally, writes an =XX escape from its ISO-8859-15 byte, or
 * holds it back if it is a space or tab. Held-back whitespace is written literally when more text
 * follows, and escaped when a line break or close() follows, so no line ends in plain whitespace.
 * writeEncoded keeps lines within 75 columns by inserting soft breaks ("=" plus CRLF).
 * IOExceptions are not thrown but recorded, and checkError reports them.
 */
package OblaLor.smtp;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;


public class QuotedPrintableEncodingWriter extends Writer {

    /**
     * Null after close; every public write path checks it through ensureOpen.
     */
    private Writer objThisOut;

    /**
     * When true, the underlying writer is flushed after each soft line break.
     */
    private boolean boolThisAutoflush = false;
    /**
     * Set by any swallowed IOException and never reset.
     */
    private boolean boolThisTrouble = false;
    /**
     * True until the first char other than CR or LF; leading line breaks are escaped while it
     * holds.
     */
    private boolean boolThisStart = true;
    private int intThisColumnsWritten = 0;
    /**
     * Spaces and tabs not yet written, waiting to see whether a line break follows.
     */
    private String strThisEOL = "";

    private static final char CR = '\r', LF = '\n', TAB = '\t', SPACE = ' ';
    /** Zeichensatz der Text-Parts (siehe Content.text), in dessen Bytes codiert wird. */
    private static final Charset CHARSET = Charset.forName("ISO-8859-15");


	public QuotedPrintableEncodingWriter(Writer out) {
        this(out, false);
    }
    
    public QuotedPrintableEncodingWriter(Writer out, boolean autoFlush) {
        // Passing out to super makes it the lock object that all methods here synchronize on.
        super(out);
        objThisOut = out;
        boolThisAutoflush = autoFlush;
    }
    
    public QuotedPrintableEncodingWriter(OutputStream aOutStream) {
        this(aOutStream, false);
    }
    public QuotedPrintableEncodingWriter(OutputStream aOutStream, boolean autoFlush) {
        // Wraps the stream in a buffered writer with the platform default charset.
        this(new BufferedWriter(new OutputStreamWriter(aOutStream)), autoFlush);
    }

    /**
     * Flushes first while still open, so errors from the underlying writer show up in the flag.
     */
    public boolean checkError() {
        if (objThisOut != null) flush();
        return boolThisTrouble;
    }
    
    public void close() throws IOException {
        try {
            synchronized (lock) {
                if (objThisOut == null) return;
                // Whitespace still pending at close is escaped, e.g. a final space becomes =20,
                // since no more text follows.
                if (strThisEOL.length() > 0) {
                    for (int i = 0; i < strThisEOL.length(); i++) writeEncoded(encodeChar(strThisEOL.charAt(i)));
                    flush();
                }
                objThisOut.close();
                // Setting null makes a second close return at once.
                objThisOut = null;
            }
        } catch (IOException e) {
            boolThisTrouble = true;
        }
    }
    
    public void flush() {
        try {
            synchronized (lock) {
                ensureOpen();
                objThisOut.flush();
            }
        } catch(IOException e) {
            boolThisTrouble = true;
        }
    }
    
    private void ensureOpen() throws IOException {
        if (objThisOut == null) throw new IOException("Stream closed.");
    }
    
    public void write(int c) {
        try {
            synchronized (lock) {
                ensureOpen();
                encodeAndWrite(c);
            }
        }
        catch (InterruptedIOException x) {
            Thread.currentThread().interrupt();
        }
        catch (IOException e) {
            boolThisTrouble = true;
        }
    }
    
    public void write(char[] buf) {
        write(buf, 0, buf.length);
    }
    
    public void write(String str) {
        write(str, 0, str.length());
    }
    
    public void write(String str, int off, int len) {
        // Same bounds rules as Writer; len 0 writes nothing, and (off + len) < 0 catches int
        // overflow.
        if ((off < 0) || (off > str.length()) || (len < 0) ||
                ((off + len) > str.length()) || ((off + len) < 0)) {
            throw new IndexOutOfBoundsException();
        } else if (len == 0) return;
        try {
            synchronized (lock) {
                ensureOpen();
                for (int i = off; i < off + len; i++) encodeAndWrite(str.charAt(i));
            }
        }
        catch (InterruptedIOException x) {
            Thread.currentThread().interrupt();
        }
        catch (IOException e) {
            boolThisTrouble = true;
        }
    }
    
    public void write(char[] buf, int off, int len) {
        if ((off < 0) || (off > buf.length) || (len < 0) ||
                ((off + len) > buf.length) || ((off + len) < 0)) {
            throw new IndexOutOfBoundsException();
        } else if (len == 0) {
            return;
        }
        try {
            synchronized (lock) {
                ensureOpen();
                for (int i = off; i < off + len; i++) encodeAndWrite(buf[i]);
            }
        } catch (InterruptedIOException x) {
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            boolThisTrouble = true;
        }
    }


    /**
     * Routes one char: a leading CR/LF is escaped, a char that needs escaping first flushes held
     * whitespace literally, a space or tab is held back, and any other char is written as is.
     */
    private void encodeAndWrite(int c) {
        if (boolThisStart && ((char)c == CR || (char)c == LF)) {
            writeEncoded(encodeChar(c));
        } else {
            boolThisStart = false;
            if ( needsQuotedPrintable(c) ) {
                flushEolBuffer(false);
                writeEncoded(encodeChar(c));
            } else if ((char)c == TAB || (char)c == SPACE) {
                // whitespace is held back until it is known whether a line break follows
                strThisEOL = strThisEOL + Character.toString((char)c);
            } else {
                // A following CR or LF makes held whitespace escaped, e.g. "a " then CR gives
                // "a=20" then CR; any other char writes it literally.
                flushEolBuffer((char)c == CR || (char)c == LF);
                writeEncoded(Character.toString((char)c));
            }
        }
    }

    /**
     * True for "=" and for any char outside 33..126 other than tab, space, CR and LF; e.g. "~"
     * (126) stays literal, while "ä" is escaped.
     */
    private boolean needsQuotedPrintable(int c) {
        if ((char)c == '=') return true;
        if (33 <= c && c <= 126) return false;
        else if ((char)c == TAB || (char)c == SPACE) return false;
        else if ((char)c == CR || (char)c == LF) return false;
        return true;
    }

    private void flushEolBuffer(boolean enc) {
        for (int i = 0; i < strThisEOL.length(); i++) {
            String str = Character.toString(strThisEOL.charAt(i));
            writeEncoded(enc ? encodeChar(str.charAt(0)) : str);
        }
        strThisEOL = "";
    }

    private void writeEncoded(String str) {
        int len = str.length();
        // Soft break when the piece would pass column 75: at 74 columns, "=E4" (3 chars) gives 77,
        // so "=" and CRLF come first and the escape starts the next line.
        if (intThisColumnsWritten + len > 75) {
            writeOut("=");
            newLine();
            intThisColumnsWritten = 0;
        }
        // A literal CR or LF sets the count to -1, so adding its length leaves 0 for the new line;
        // escapes start with "=" and do not reset it.
        if (str.charAt(0) == CR || str.charAt(0) == LF) intThisColumnsWritten = -1;
        writeOut(str);
        intThisColumnsWritten += len;
    }

    private void writeOut(String str) {
        try {
            synchronized (lock) {
                ensureOpen();
                objThisOut.write(str);
            }
        }
        catch (InterruptedIOException x) {
            Thread.currentThread().interrupt();
        }
        catch (IOException e) {
            boolThisTrouble = true;
        }
    }

    /**
     * Called only from writeEncoded; a failure here is recorded in boolThisTrouble.
     */
    private void newLine() {
        try {
            objThisOut.write("\r\n");
            if (boolThisAutoflush) objThisOut.flush();
        } catch (IOException e) {
            boolThisTrouble = true;
        }
    }

    private String encodeChar(int c) {
        // das Byte des Zeichens in ISO-8859-15, z.B. =A4 für das Euro-Zeichen, =3F ("?") ohne Entsprechung
        c = String.valueOf((char)c).getBytes(CHARSET)[0] & 0xFF;
        // Two uppercase hex digits: adding 256 keeps a leading zero, e.g. byte 10 gives "10a",
        // then "0a", then "=0A".
        return "=" + Integer.toHexString(256+c).substring(1).toUpperCase();
    }

}
