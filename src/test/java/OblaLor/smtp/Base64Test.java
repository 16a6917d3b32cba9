/*
 * Exercises the Base64 codec on strings in a chosen charset, byte arrays, streams and files, the
 * mail variant that wraps lines with CRLF, and the exceptions thrown for bad input and bad
 * constructor arguments.
 */
package OblaLor.smtp;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Base64Test {

    /**
     * Deterministic test data where byte i is the low eight bits of i*7; since 7 is odd, the first
     * 256 bytes hold each byte value exactly once.
     */
    static byte[] bytes(int intLength) {
        byte[] abyteData = new byte[intLength];
        for (int i = 0; i < intLength; i++) abyteData[i] = (byte) (i * 7);
        return abyteData;
    }

    @Test
    void stringsAndBytes() throws Exception {
        Base64 objCodec = new Base64();
        // The charset argument picks the bytes that are encoded or decoded: ISO-8859-1 bytes are
        // encoded here, and UTF-8 bytes are decoded on the next line.
        assertEquals("R3L832U=", objCodec.encodeStr("Gr\u00fc\u00dfe", "ISO-8859-1"));
        assertEquals("Gr\u00fc\u00dfe", objCodec.decodeStr("R3LDvMOfZQ==", "UTF-8"));
        assertEquals("TQ==", objCodec.encodeBytes("M".getBytes("US-ASCII")));
        assertArrayEquals(bytes(256), objCodec.decodeBytes(objCodec.encodeBytes(bytes(256))));
        ByteArrayOutputStream objOut = new ByteArrayOutputStream();
        // This stream returns at most one byte per read, so encode must keep reading until end of
        // stream instead of stopping on a short read; its output must still match encodeBytes.
        objCodec.encode(new ByteArrayInputStream(bytes(256)) {
            @Override
            public synchronized int read(byte[] abyteBuf, int intOff, int intLen) {
                return super.read(abyteBuf, intOff, Math.min(intLen, 1)); // a stream with short reads
            }
        }, objOut);
        assertEquals(objCodec.encodeBytes(bytes(256)), objOut.toString("US-ASCII"));

        // The returned stream yields the decoded bytes one by one and -1 once they are used up.
        InputStream objIn = objCodec.decodeStrToInputStream("TWFu");
        assertEquals('M', objIn.read());
        assertEquals('a', objIn.read());
        assertEquals('n', objIn.read());
        assertEquals(-1, objIn.read());
    }

    @Test
    void forMailWrapsLinesAndDecodesItsOwnOutput() {
        Base64 objMail = Base64.forMail();
        // 57 bytes are 19 groups of three, which encode to 19*4 = 76 characters, one full mail
        // line; forMail ends it with CRLF.
        String strLine = new Base64().encodeBytes(bytes(57));
        assertEquals(76, strLine.length());
        assertEquals(strLine + "\r\n", objMail.encodeBytes(bytes(57)));
        // Round trips for empty input, one byte under a line, exactly one line, one byte past it
        // and two full lines, so decodeBytes must skip the line breaks that encodeBytes inserts.
        int[] arrLengths = { 0, 56, 57, 58, 114 };
        for (int i = 0; i < arrLengths.length; i++) {
            assertArrayEquals(bytes(arrLengths[i]), objMail.decodeBytes(objMail.encodeBytes(bytes(arrLengths[i]))), "" + arrLengths[i]);
        }
    }

    @Test
    void encodeFileAndDecodeFile(@TempDir File objDir) throws Exception {
        File objFile = new File(objDir, "daten.bin");
        Base64 objCodec = new Base64();
        // decodeFile writes the decoded bytes to the path and returns true, encodeFile reads them
        // back, and a null path makes it return false rather than throw.
        assertTrue(objCodec.decodeFile(objFile.getPath(), objCodec.encodeBytes(bytes(1000))));
        assertArrayEquals(bytes(1000), Helpers.getFileContent(objFile, 1000L));
        assertEquals(objCodec.encodeBytes(bytes(1000)), objCodec.encodeFile(objFile.getPath()));
        assertFalse(objCodec.decodeFile(null, "TWFu"));
    }

    @Test
    void errors() {
        Base64 objCodec = new Base64();
        // The '!' is outside the alphabet, and the message reports its position as 0+3.
        RuntimeException objExc = assertThrows(RuntimeException.class, () -> objCodec.decodeBytes("TW!u"));
        assertTrue(objExc.getMessage().contains("Base64-Zeichen @ pos 0+3"), objExc.getMessage());
        // Six characters leave a trailing group of two, which is reported as too short.
        objExc = assertThrows(RuntimeException.class, () -> objCodec.decodeBytes("TWFuTW"));
        assertTrue(objExc.getMessage().contains("Zu kurze Base64-Sequenz (sind 2 bytes)"), objExc.getMessage());

        // A line length of 6 or -4 is refused, and so is a null or empty line ending.
        assertThrows(IllegalArgumentException.class, () -> new Base64(6, Base64.MAIL_BLOCK_ENDING));
        assertThrows(IllegalArgumentException.class, () -> new Base64(-4, Base64.MAIL_BLOCK_ENDING));
        assertThrows(IllegalArgumentException.class, () -> new Base64(8, null));
        assertThrows(IllegalArgumentException.class, () -> new Base64(8, new byte[0]));
    }
}
