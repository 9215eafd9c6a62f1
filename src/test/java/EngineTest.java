import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The crossword engine in Game: cursor scans, the clue walk, hints, checks, the list's sort orders
 * and saved progress. Engine calls run on the game thread (as a Navigator event), as the game makes
 * them; screens they open are answered with keys from here.
 */
public class EngineTest extends EmulatorTest {
    static final int FIRE = -5;

    /**
     * 4x4 grid, gridWidth 6. Across: AB, DEFG, HI, JKL; down (row-major first cells): AD, BEHK, CG,
     * FIL. Numbers: A1 B2 C3 D4 F5 H6 J7.
     */
    static final String[] GRID = {"AB#C", "DEFG", "#HI#", "JKL#"};

    @BeforeClass
    public static void start() throws Exception {
        startServer();
        startGame();
        waitUntil("main menu (0) on top", 20000,
            () -> GameMenu.menus[0] != null && Navigator.screens.contains(GameMenu.menus[0]));
    }

    @Test
    public void moveCursorScansInclusiveAndWraps() throws Throwable {
        onGameThread(() -> {
            open(install("scan", 0, GRID));
            Game.moveCursor(0, 0, 1, false, false, true, true);
            assertCursor(cell(0, 0), 0);
            assertEquals(2, Game.wordEndX);
            // from a block to the next across word start, row-major
            Game.moveCursor(cell(2, 0), 0, 1, false, false, true, true);
            assertCursor(cell(0, 1), 0);
            // the start cell counts: a mid-word cursor stays
            Game.moveCursor(cell(2, 1), 0, 1, false, false, true, true);
            assertCursor(cell(2, 1), 0);
            assertEquals(1, Game.wordStartX);
            assertEquals(4, Game.wordEndX);
            assertEquals("4 Across", new String(Game.acrossLabel));
            assertEquals("5 Down", new String(Game.downLabel));
            assertEquals("across 2", new String(Game.clueText));
            // after the last across word the scan wraps to the first
            Game.moveCursor(cell(3, 3), 0, 1, false, false, true, true);
            assertCursor(cell(0, 0), 0);
            // down scans column-major: below J it goes to the top of the next column (B), not H
            Game.moveCursor(cell(0, 2), 1, 1, false, false, true, true);
            assertCursor(cell(1, 0), 1);
            // after the last down word (CG) the scan wraps to the first (AD)
            Game.moveCursor(cell(3, 2), 1, 1, false, false, true, true);
            assertCursor(cell(0, 0), 1);
        });
    }

    @Test
    public void clueWalkListsEveryClueOnce() throws Throwable {
        onGameThread(() -> {
            open(install("walk", 0, GRID));
            Game.moveCursor(cell(2, 1), 0, 0, false, false, true, true);
            GameMenu.recreate(3);
            closeTips();
        });
        // across words row-major, then down words column-major, then the back entry
        assertArrayEquals(new int[] {70, 130, 200, 250, 71, 81, 151, 101, -1}, entryIds(GameMenu.menus[3]));
        assertCursor(cell(2, 1), 0);
        onGameThread(() -> GameMenu.destroyMenu(3));
    }

    @Test
    public void hintFillsTheCursorWord() throws Throwable {
        onGameThread(() -> {
            open(install("hint", 0, GRID));
            GameMenu.recreate(4);
            Game.moveCursor(cell(2, 1), 1, 0, false, false, true, true);
            Game.cells[cell(2, 1)] = 'X';
            Game.cells[cell(2, 2)] = 'I';
        });
        assertTrue(Game.hasHints());
        int hints = Game.hints;
        Job hint = post(() -> GameMenu.menus[4].onEvent(GameMenu.hintItem, 4, 36));
        waitUntil("hint prompt 88", () -> topScreen() instanceof PromptScreen);
        press(FIRE);
        finish(hint);
        // FIL: F replaces X, I stays, L is filled
        assertEquals('F', Game.cells[cell(2, 1)]);
        assertEquals('I', Game.cells[cell(2, 2)]);
        assertEquals('L', Game.cells[cell(2, 3)]);
        assertEquals(0, Game.cells[cell(1, 1)]);
        assertEquals(2, Game.revealedCount);
        assertEquals(hints - 1, Game.hints);
        assertEquals(1, Game.hintsUsed);
        assertTrue(Game.dirty);
    }

    @Test
    public void checkMarksWrongLettersAndSolvesARightGrid() throws Throwable {
        int index = onGameThread(() -> {
            int i = install("check", 0, GRID);
            open(i);
            for (int c = 0; c < Game.cells.length; c++) {
                Game.cells[c] = Game.solution[c];
            }
            Game.cells[cell(1, 1)] = 'Z';
            Game.cells[cell(2, 2)] = 0;
            assertFalse(Game.checkSolution(false));
            closeTips();
            return i;
        });
        assertFalse(Game.solved);
        assertTrue(Game.editable);
        assertNotEquals(0, Game.cells[cell(1, 1)] & 0x10000);
        assertEquals(0, Game.cells[cell(2, 2)]);
        assertEquals(1, Game.getValue(index, 0));
        assertFalse(Game.pendingUploads.contains("check"));
        onGameThread(() -> {
            Game.cells[cell(1, 1)] = 'E';
            Game.cells[cell(2, 2)] = 'I';
            assertTrue(Game.checkSolution(false));
            closeTips();
        });
        assertTrue(Game.solved);
        assertFalse(Game.editable);
        assertFalse(Game.hasHints());
        assertEquals(3, Game.getValue(index, 0));
        assertTrue(Game.pendingUploads.contains("check"));
        assertTrue(Game.recordExists("CD|check"));
    }

    @Test
    public void sortByDownloadDifficultyAndSizeAgainReverses() throws Throwable {
        // difficulty (f1): s1 < s0 < s2; size (f2): s0 (2x2) < s2 (11x11) < s1 (16x16)
        onGameThread(() -> {
            install("s0", 1, full(2));
            install("s1", 0, full(16));
            install("s2", 2, full(11));
            GameMenu.recreate(2);
            GameMenu.recreate(9);
            GameMenu.recreate(8);
        });
        assertEquals(1, Game.getValue(Game.crosswordNames.indexOf("s0"), 1));
        assertEquals(0, Game.getValue(Game.crosswordNames.indexOf("s0"), 2));
        assertEquals(2, Game.getValue(Game.crosswordNames.indexOf("s1"), 2));
        String byDifficulty = sort(44);
        assertTrue(byDifficulty, byDifficulty.equals("s1 s0 s2") || byDifficulty.equals("s2 s0 s1"));
        boolean ascending = byDifficulty.equals("s1 s0 s2");
        assertEquals(ascending ? "s2 s0 s1" : "s1 s0 s2", sort(44));
        assertEquals(ascending ? "s1 s2 s0" : "s0 s2 s1", sort(45));
        assertEquals(ascending ? "s2 s1 s0" : "s0 s1 s2", sort(43));
    }

    @Test
    public void progressAndSettingsAreSavedAndLoadedBack() throws Throwable {
        onGameThread(() -> {
            int index = install("save", 3, GRID);
            open(index);
            Game.cells[cell(0, 1)] = 'D';
            Game.cells[cell(3, 1)] = 'Q';
            Game.moveCursor(cell(2, 1), 1, 0, false, false, true, true);
            Game.rating = 7;
            Game.ratingComment = "nice";
            Game.hintsUsed = 2;
            Game.dirty = true;
            Game.saveCurrent();
            assertFalse(Game.dirty);
            Game.skinId = 20;
            Game.option118 = true;
            Game.moveAfterInput = true;
            Game.skipFilledCells = true;
            Game.saveSettings();
            Game.pendingUploads.addElement("save");
            Game.saveUploads();
            // forget it all, then load as at start
            Game.currentName = "";
            Game.solution = null;
            Game.cells = null;
            Game.rating = 0;
            Game.ratingComment = "";
            Game.skinId = 16;
            Game.option118 = false;
            Game.skipFilledCells = false;
            Game.crosswordNames.removeAllElements();
            Game.crosswordStates.removeAllElements();
            Game.pendingUploads.removeAllElements();
            Game.loadData();
        });
        // CD: 24-byte header, short 4 + "nice", short 16 + one byte per inner cell
        assertEquals(24 + 2 + 4 + 2 + 16, Game.readRecord("CD|save").length);
        assertEquals("save", Game.currentName);
        assertTrue(Game.crosswordNames.contains("save"));
        assertEquals(3, Game.getValue(Game.crosswordNames.indexOf("save"), 1));
        assertTrue(Game.pendingUploads.contains("save"));
        assertEquals('D', Game.cells[cell(0, 1)]);
        assertEquals('Q', Game.cells[cell(3, 1)]);
        assertEquals(0, Game.cells[cell(1, 1)]);
        assertCursor(cell(2, 1), 1);
        assertEquals(7, Game.rating);
        assertEquals("nice", Game.ratingComment);
        assertEquals(2, Game.hintsUsed);
        assertEquals(20, Game.skinId);
        assertTrue(Game.option118);
        assertTrue(Game.moveAfterInput && Game.skipFilledCells);
    }

    // ---- helpers ----

    /** Index of inner cell (x, y) of a 4x4 grid. */
    static int cell(int x, int y) {
        return x + 1 + (y + 1) * 6;
    }

    static void assertCursor(int index, int direction) {
        assertEquals("cursor", index, Game.cursorIndex);
        assertEquals("direction", direction, Game.direction);
    }

    /** A size x size grid without blocks. */
    static String[] full(int size) {
        String[] rows = new String[size];
        for (int y = 0; y < size; y++) {
            rows[y] = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".substring(0, size);
        }
        return rows;
    }

    /** A CW| record for the rows ('#' block), with clues "across n" / "down n" in row-major order. */
    static byte[] crossword(int difficulty, String[] rows) throws Exception {
        int w = rows[0].length();
        int h = rows.length;
        List<String> across = new ArrayList<String>();
        List<String> down = new ArrayList<String>();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (letter(rows, x, y) && !letter(rows, x - 1, y) && letter(rows, x + 1, y)) {
                    across.add("across " + (across.size() + 1));
                }
                if (letter(rows, x, y) && !letter(rows, x, y - 1) && letter(rows, x, y + 1)) {
                    down.add("down " + (down.size() + 1));
                }
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF("Test");
        out.writeInt(4711);
        out.writeByte(difficulty);
        out.writeUTF("");
        out.writeByte(w);
        out.writeByte(h);
        StringBuilder grid = new StringBuilder();
        for (String row : rows) {
            grid.append(row);
        }
        out.writeUTF(grid.toString());
        out.writeShort(across.size());
        for (String clue : across) {
            out.writeUTF(clue);
        }
        out.writeShort(down.size());
        for (String clue : down) {
            out.writeUTF(clue);
        }
        return bytes.toByteArray();
    }

    static boolean letter(String[] rows, int x, int y) {
        return y >= 0 && y < rows.length && x >= 0 && x < rows[y].length() && rows[y].charAt(x) != '#';
    }

    /** Stores and lists a crossword the way a download does; returns its list index. */
    static int install(String name, int difficulty, String[] rows) throws Exception {
        byte[] data = crossword(difficulty, rows);
        assertTrue(Game.isValidCrossword(data));
        assertTrue(Game.writeRecord("CW|" + name, data));
        Game.crosswordNames.addElement(name);
        Game.crosswordStates.addElement(new Integer(0));
        Game.saveNames();
        Game.registerName(name);
        Game.saveStates();
        return Game.crosswordNames.indexOf(name);
    }

    /** Loads the crossword at index as the current one (state 1). */
    static void open(int index) {
        Game.currentName = (String) Game.crosswordNames.elementAt(index);
        assertTrue(Game.loadCrossword(Game.currentName));
        Game.loadSkin(Game.skinId);
        Game.initGrid();
        Game.setValue(index, 0, 1);
        Game.saveStates();
    }

    /** Runs sort command 43/44/45 from context menu 8 and returns the s0..s2 names in list order. */
    static String sort(int command) throws Throwable {
        onGameThread(() -> GameMenu.menus[8].onEvent(null, 4, command));
        GameMenu menu = (GameMenu) topScreen();
        StringBuilder order = new StringBuilder();
        for (int id : entryIds(menu)) {
            String name = id >= 0 ? (String) Game.crosswordNames.elementAt(id) : "";
            if (name.matches("s[0-2]")) {
                order.append(order.length() > 0 ? " " : "").append(name);
            }
        }
        onGameThread(() -> Navigator.removeScreen(menu));
        return order.toString();
    }

    /** Closes the note (tip screen) a check or the clue menu shows. */
    static void closeTips() {
        LoadingScreen.suppressed = false;
        LoadingScreen.updateAbove();
    }

    /** Commands of a menu's list entries, in order. */
    static int[] entryIds(GameMenu menu) throws Exception {
        Field field = GameMenu.class.getDeclaredField("list");
        field.setAccessible(true);
        WidgetGroup list = (WidgetGroup) field.get(menu);
        int[] ids = new int[list.childCount()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = list.getChild(i).layer;
        }
        return ids;
    }

    interface Step {
        Object run() throws Exception;
    }

    interface VoidStep {
        void run() throws Exception;
    }

    /** A one-off handler of a Navigator event, which the game thread delivers in its loop. */
    static final class Job extends SlotPanel {
        final Step step;
        volatile boolean done;
        volatile Object result;
        volatile Throwable failure;

        Job(Step step) {
            super(false, false, false);
            this.step = step;
        }

        public void onEvent(Object source, int id, int param) {
            try {
                result = step.run();
            } catch (Throwable t) {
                failure = t;
            }
            done = true;
        }
    }

    static Job post(VoidStep step) throws Exception {
        return post(() -> {
            step.run();
            return null;
        });
    }

    static Job post(Step step) throws Exception {
        Job job = new Job(step);
        Field field = Navigator.class.getDeclaredField("eventQueue");
        field.setAccessible(true);
        Object queue = field.get(null);
        // the event is three queue entries: add them while the game thread cannot take one
        synchronized (queue) {
            Navigator.enqueueEvent(null, job, 0, 0);
        }
        return job;
    }

    static Object finish(Job job) throws Throwable {
        waitUntil("game thread ran the step", 20000, () -> job.done);
        if (job.failure != null) {
            throw job.failure;
        }
        return job.result;
    }

    static void onGameThread(VoidStep step) throws Throwable {
        finish(post(step));
    }

    @SuppressWarnings("unchecked")
    static <T> T onGameThread(Step step) throws Throwable {
        return (T) finish(post(step));
    }
}
