/*
 * Checks the Helpers methods for splitting and joining strings, reading a file under a size limit,
 * splitting a path into directory, base name and extension, and formatting a duration given in
 * milliseconds.
 */
package OblaLor.smtp;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HelpersTest {

    @Test
    void splitAndJoin() {
        // Adjacent separators give an empty field, a limit of 2 leaves the rest unsplit, and true
        // as the last argument keeps each separator as its own element. Empty text gives an empty
        // list, null gives null and an empty separator throws.
        assertEquals(Arrays.asList("a", "", "b"), Helpers.split("a  b", " "));
        assertEquals(Arrays.asList("a", "b c"), Helpers.split("a b c", " ", 2, false));
        assertEquals(Arrays.asList("a", "::", "b"), Helpers.split("a::b", "::", -1, true));
        assertTrue(Helpers.split("", ",").isEmpty());
        assertNull(Helpers.split(null, ","));
        assertThrows(IllegalArgumentException.class, () -> Helpers.split("a", ""));

        // A null element is joined as the text null, and a null separator throws even for an empty
        // list.
        assertEquals("a, b, null", Helpers.join(new ArrayList(Arrays.asList("a", "b", null)), ", "));
        assertThrows(IllegalArgumentException.class, () -> Helpers.join(new ArrayList(), null));
    }

    @Test
    void getFileContentKeepsItsSizeLimit(@TempDir File objDir) throws Exception {
        byte[] abyteData = Base64Test.bytes(10000);
        File objFile = TestServers.file(objDir, "daten.bin", abyteData);

        assertArrayEquals(abyteData, Helpers.getFileContent(objFile.getPath(), 10000L));
        // The limit is inclusive: a 10000-byte file reads with limit 10000 and throws with 9999.
        assertThrows(IllegalArgumentException.class, () -> Helpers.getFileContent(objFile, 9999L));
    }

    @Test
    void getFilenameParsed() {
        // The extension starts at the last dot, and a leading dot makes the whole name the
        // extension; without a directory the first element is null.
        assertArrayEquals(new String[] { "/tmp/", "a.tar", ".gz" }, Helpers.getFilenameParsed(new File("/tmp/a.tar.gz")));
        assertArrayEquals(new String[] { null, "", ".profile" }, Helpers.getFilenameParsed(new File(".profile")));
        assertArrayEquals(new String[] { null, "README", "" }, Helpers.getFilenameParsed(new File("README")));
    }

    @Test
    void getEtaFormatted() {
        // Below a minute only seconds show; after a larger unit, minutes and seconds take two
        // digits. True adds milliseconds, e.g. 3723004 ms is 1h02m03.004s; days get their own
        // field followed by a space, and a negative value keeps its sign in front.
        assertEquals("59s", Helpers.getEtaFormatted(59000L));
        assertEquals("1h02m03.004s", Helpers.getEtaFormatted(3723004L, true));
        assertEquals("2d 03h04m05s", Helpers.getEtaFormatted(((2 * 24 + 3) * 3600 + 4 * 60 + 5) * 1000L));
        assertEquals("-1m00s", Helpers.getEtaFormatted(-60000L));
    }
}
