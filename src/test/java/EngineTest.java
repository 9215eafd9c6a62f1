import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The crossword engine in Game: cursor scans, the list's sort orders and saved progress, on
 * crosswords downloaded from the stand-in as a player gets them. Engine calls run on the game
 * thread (as a Navigator event), as the game makes them.
 */
public class EngineTest extends EmulatorTest {

    /**
     * Level: cw003 and cw004 0, cw001 1. Size: cw003 (3x3) and cw001 (5x5) up to 100 cells, cw004
     * (11x11) more. cw001 is the crossword loaded last: HEART, ULTRA, EIGHT across, HOUSE, TOAST down.
     */
    @BeforeClass
    public static void start() throws Exception {
        startServer();
        startGame();
        // The order matters: cw001 comes last, so it is the current crossword. Returning to the
        // main menu after each download lets the next openBrowser start from it.
        for (String name : new String[] {"cw004", "cw003", "cw001"}) {
            openBrowser();
            download(name);
            backToMainMenu();
        }
    }

    @Test
    public void moveCursorScansInclusiveAndWraps() throws Throwable {
        onGameThread(() -> {
            Game.moveCursor(0, 0, 1, false, false, true, true);
            assertCursor(cell(0, 0), 0);
            // Word bounds are grid columns. Inner x 0..4 are columns 1..5, so a full-width word
            // ends at 5.
            assertEquals(5, Game.wordEndX);
            // from a block to the next across word start, row-major
            Game.moveCursor(cell(1, 1), 0, 1, false, false, true, true);
            assertCursor(cell(0, 2), 0);
            // the start cell counts: a mid-word cursor stays
            Game.moveCursor(cell(4, 2), 0, 1, false, false, true, true);
            assertCursor(cell(4, 2), 0);
            assertEquals(1, Game.wordStartX);
            assertEquals(5, Game.wordEndX);
            assertEquals("3 Across", new String(Game.acrossLabel));
            assertEquals("2 Down", new String(Game.downLabel));
            assertEquals("Beyond, as a prefix", new String(Game.clueText));
            // after the last across word the scan wraps to the first
            Game.moveCursor(cell(4, 4) + 1, 0, 1, false, false, true, true);
            assertCursor(cell(0, 0), 0);
            // down scans column-major: from the block below E it goes to the top of TOAST, not back to HOUSE
            Game.moveCursor(cell(1, 1), 1, 1, false, false, true, true);
            assertCursor(cell(4, 0), 1);
            // after the last down word (TOAST) the scan wraps to the first (HOUSE)
            Game.moveCursor(cell(4, 4) + 7, 1, 1, false, false, true, true);
            assertCursor(cell(0, 0), 1);
        });
    }

    @Test
    public void sortByDifficultyAndSizeAgainReverses() throws Throwable {
        onGameThread(() -> {
            GameMenu.recreate(2);
            GameMenu.recreate(9);
            GameMenu.recreate(8);
        });
        // Value 1 is the level and value 2 the size class, as set out in start's comment.
        assertEquals(1, Game.getValue(Game.crosswordNames.indexOf("cw001"), 1));
        assertEquals(0, Game.getValue(Game.crosswordNames.indexOf("cw001"), 2));
        assertEquals(1, Game.getValue(Game.crosswordNames.indexOf("cw004"), 2));
        String byDifficulty = sort(44);
        // The first direction is left open. The test only requires that repeating reverses it and
        // that size sorts the same way. cw001 is the only level-1 crossword, and cw004 the only
        // large one, so each must be at one end.
        boolean ascending = byDifficulty.endsWith("cw001");
        assertTrue(byDifficulty, ascending || byDifficulty.startsWith("cw001"));
        String again = sort(44);
        assertTrue(again, ascending ? again.startsWith("cw001") : again.endsWith("cw001"));
        String bySize = sort(45);
        assertTrue(bySize, ascending ? bySize.startsWith("cw004") : bySize.endsWith("cw004"));
    }

    @Test
    public void progressAndSettingsAreSavedAndLoadedBack() throws Throwable {
        onGameThread(() -> {
            Game.cells[cell(0, 1)] = 'O';
            Game.cells[cell(4, 1)] = 'Q';
            Game.moveCursor(cell(4, 2), 1, 0, false, false, true, true);
            Game.rating = 7;
            Game.ratingComment = "nice";
            Game.hintsUsed = 2;
            Game.dirty = true;
            Game.saveCurrent();
            assertFalse(Game.dirty);
            Game.cellSize = 20;
            Game.showClueNumbers = true;
            Game.moveAfterInput = true;
            Game.skipFilledCells = true;
            Game.saveSettings();
            Game.pendingUploads.addElement("cw001");
            Game.saveUploads();
            // forget it all, then load as at start
            Game.currentName = "";
            Game.solution = null;
            Game.cells = null;
            Game.rating = 0;
            Game.ratingComment = "";
            Game.cellSize = 16;
            Game.showClueNumbers = false;
            Game.skipFilledCells = false;
            Game.crosswordNames.removeAllElements();
            Game.crosswordStates.removeAllElements();
            Game.pendingUploads.removeAllElements();
            Game.loadData();
        });
        // CD: 24-byte header, short 4 + "nice", short 25 + one byte per inner cell
        assertEquals(24 + 2 + 4 + 2 + 25, Game.readRecord("CD|cw001").length);
        assertEquals("cw001", Game.currentName);
        assertEquals(3, Game.crosswordNames.size());
        assertEquals(1, Game.getValue(Game.crosswordNames.indexOf("cw001"), 1));
        assertTrue(Game.pendingUploads.contains("cw001"));
        assertEquals('O', Game.cells[cell(0, 1)]);
        assertEquals('Q', Game.cells[cell(4, 1)]);
        // Never set, so it stays 0.
        assertEquals(0, Game.cells[cell(1, 0)]);
        assertCursor(cell(4, 2), 1);
        assertEquals(7, Game.rating);
        assertEquals("nice", Game.ratingComment);
        assertEquals(2, Game.hintsUsed);
        assertEquals(20, Game.cellSize);
        assertTrue(Game.showClueNumbers);
        assertTrue(Game.moveAfterInput && Game.skipFilledCells);
    }

    // ---- helpers ----

    /** Index of inner cell (x, y) of a 5x5 grid (gridWidth 7). */
    static int cell(int x, int y) {
        // For example, cell(0, 0) is 8 and cell(4, 4) is 40.
        return x + 1 + (y + 1) * 7;
    }

    static void assertCursor(int index, int direction) {
        assertEquals("cursor", index, Game.cursorIndex);
        assertEquals("direction", direction, Game.direction);
    }

    /** Runs sort command 43/44/45 from context menu 8 and returns the names in list order. */
    static String sort(int command) throws Throwable {
        onGameThread(() -> GameMenu.menus[8].onEvent(null, 4, command));
        Scene menu = topScreen();
        StringBuilder order = new StringBuilder();
        for (Widget2 w : widgets((WidgetGroup) menu)) {
            if (w.parent instanceof ListLayout && w.eventArg >= 0) {
                order.append(order.length() > 0 ? " " : "").append(Game.crosswordNames.elementAt(w.eventArg));
            }
        }
        // Removing the menu makes the next sort start from the same screens.
        onGameThread(() -> Navigator.removeScreen(menu));
        return order.toString();
    }

    interface Step {
        void run() throws Exception;
    }

    /** A one-off handler of a Navigator event, which the game thread delivers in its loop. */
    static final class Job extends SlotPanel {
        final Step step;
        volatile boolean done;
        volatile Throwable failure;

        Job(Step step) {
            super(false, false, false);
            this.step = step;
        }

        public void onEvent(Object source, int id, int param) {
            try {
                step.run();
            } catch (Throwable t) {
                failure = t;
            }
            // Set after failure, and both are volatile, so a waiter that sees done also sees the
            // failure.
            done = true;
        }
    }

    static void onGameThread(Step step) throws Throwable {
        Job job = new Job(step);
        // eventQueue is private, so reflection is the only way to reach the lock it uses.
        Field field = Navigator.class.getDeclaredField("eventQueue");
        field.setAccessible(true);
        Object queue = field.get(null);
        // the event is three queue entries: add them while the game thread cannot take one
        synchronized (queue) {
            Navigator.enqueueEvent(null, job, 0, 0);
        }
        waitUntil("game thread ran the step", 20000, () -> job.done);
        if (job.failure != null) {
            // Rethrows the original so the test reports the real assertion.
            throw job.failure;
        }
    }
}
