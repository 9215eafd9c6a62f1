/*
 * Checks two parts of the running game core once the main menu is up. Game.wrapText's packed int
 * array is decoded back into line strings. Named records must read back after the store is closed
 * and its index dropped.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The canvas core: text wrapping and named records. */
public class GameCoreTest extends EmulatorTest {

    private static void startToMainMenu() throws Exception {
        startGame();
        waitUntil("main menu (0) on top", 30000, StartTest::mainMenuShown);
    }

    private static String[] lines(String text, int width) {
        char[] s = text.toCharArray();
        int[] m = Game.wrapText(s, '\0', width, Integer.MAX_VALUE, 0, Game.fonts[0], true);
        String[] result = new String[m[0]];
        for (int i = 0; i < m[0]; i++) {
            // Line entries come after the 17 header slots, offset by m[3]. Each entry packs the
            // start index above bit 16 and the length in the low 15 bits.
            int line = m[17 + m[3] + i];
            result[i] = new String(s, line >>> 16, line & 0x7FFF);
        }
        assertEquals(17 + m[0], m.length);
        // The total height counts an empty text as one line, each line being font 0's height plus
        // m[15].
        assertEquals(Math.max(m[0], 1) * (Game.fontHeight(0) + m[15]), m[7]);
        return result;
    }

    @Test
    public void wrapsTextIntoLines() throws Exception {
        startToMainMenu();
        int w = Game.charsWidth(0, "word word".toCharArray(), 0, 9);
        assertArrayEquals(new String[] {"word word", "word"}, lines("word word word", w));
        // A backslash breaks the line, and the trailing carriage return leaves an empty third
        // line.
        assertArrayEquals(new String[] {"ab", "cd", ""}, lines("ab\\cd\r", 1000));
        assertArrayEquals(new String[] {"abc", "def"}, lines("abcdef", Game.charsWidth(0, "abc".toCharArray(), 0, 3)));
        assertEquals(0, lines("", 100).length);
    }

    @Test
    public void namedRecordsSurviveAReopen() throws Exception {
        startToMainMenu();
        String name = "TEST|a name longer than the thirty-two characters of a store name";
        assertTrue(Game.writeRecord(name, new byte[] {1, 2, 3}));
        assertTrue(Game.writeString("TEST|s", "h\u00e9llo"));
        // Closing the store and clearing recordIndex makes the reads below go back to the store
        // rather than the index built by the writes.
        Game.closeStore();
        Game.recordIndex.clear();
        assertTrue(Game.recordExists(name));
        assertArrayEquals(new byte[] {1, 2, 3}, Game.readRecord(name));
        assertEquals("h\u00e9llo", Game.readString("TEST|s"));
        // deleteRecord returns how many records it removed, so a second delete of the same name
        // gives 0.
        assertEquals(1, Game.deleteRecord(name));
        assertEquals(0, Game.deleteRecord(name));
        assertNull(Game.readRecord(name));
        Game.deleteRecordsWithPrefix("TEST|");
        assertFalse(Game.recordExists("TEST|s"));
    }
}
