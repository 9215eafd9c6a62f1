/*
 * Drives the menus with keys as a player would, against a local server and one game per JVM. State
 * carries from test to test: records written, cw001 downloaded, hinted, rated, reset and solved,
 * cw002 downloaded and then deleted. So the name order of the methods is the order the steps rely
 * on. The helpers read menu entry ids and the grid's cell ints, comparing only their low 16 bits
 * where marks may sit above.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The menus' jobs through GameMenu, driven by keys as a player would: main menu entries, the game
 * menu (4) and its sub-menus, the crossword list and its context menus. One game per JVM, so the
 * steps build on each other and run in name order (a: no crossword yet, b: cw001 open, c: list).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends EmulatorTest {

    @BeforeClass
    public static void start() throws Exception {
        // The server has to be up before the game starts, and every test expects menu 0 on top
        // when it begins.
        startServer();
        startGame();
        waitForMenu(0);
    }

    @Test
    public void a1FocusShowsItsTipOnce() throws Exception {
        focus(0, 15);
        waitUntil("tip 131", () -> LoadingScreen.instance != null && LoadingScreen.shownTipId == 131);
        // The first call replaces tip 131. The second call with the same id must leave that
        // instance on screen rather than building a new one.
        LoadingScreen.show(140, -1, true); // another tip takes its place
        LoadingScreen tip = LoadingScreen.instance;
        LoadingScreen.show(140, -1, true);
        assertSame("the tip on screen stays", tip, LoadingScreen.instance);
        press(UP);
        waitUntil("the tip closes", () -> LoadingScreen.instance == null);
    }

    @Test
    public void a2AboutShowsVersionAndPortCode() throws Exception {
        select(0, 11);
        waitUntil("about panel", () -> topScreen() instanceof MessagePanel);
        String about = Game.buffer.toString();
        assertTrue(about, about.contains(jad.getProperty("MIDlet-Version")));
        String portId = null;
        for (String line : Files.readAllLines(Paths.get("target/crossword.jad"))) {
            // The last "portId: " line wins. The substring drops those 8 characters of prefix.
            portId = line.startsWith("portId: ") ? line.substring(8) : portId;
        }
        // The about text must end in the upper-case hex of that port id's String.hashCode.
        assertTrue(about, about.endsWith(Integer.toHexString(portId.hashCode()).toUpperCase()));
        press(SOFT2);
        waitForMenu(0);
    }

    @Test
    public void a3DataTransferShowsThisAndLastMonthInTenthsOfKb() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(2048); // last month (lastMonthBytes)
        out.writeInt(1536); // this month (thisMonthBytes)
        // Calendar.MONTH counts from zero, so adding 1 stores the current month as 1 to 12.
        out.writeByte(Calendar.getInstance().get(Calendar.MONTH) + 1);
        out.writeInt(0);
        assertTrue(Game.writeRecord("dataTransfer", bytes.toByteArray()));
        select(0, 47);
        waitUntil("traffic prompt", () -> topScreen() instanceof PromptScreen);
        String text = Game.buffer.toString();
        String thisMonth = new String(Game.getText(10)), lastMonth = new String(Game.getText(9));
        assertTrue(text, text.startsWith(thisMonth));
        // Bytes are shown in tenths of a kB: 1536 / 1024 = 1.5 for this month, then a backslash
        // line break, then the last-month label and 2048 / 1024 = 2.0.
        assertTrue(text, text.contains("1.5 kB\\" + lastMonth));
        assertTrue(text, text.endsWith("2.0 kB"));
        press(SOFT2);
        waitForMenu(0);
    }

    @Test
    public void a4SettingsToggleSkinAndInputMode() throws Exception {
        // The record is read before any toggle so the end can prove that leaving the menus wrote
        // new settings.
        byte[] saved = Game.readRecord("settings");
        select(0, 39);
        waitForMenu(1);
        boolean checkWhenFull = Game.checkWhenFull;
        select(1, 512); // first toggle: option 46
        waitUntil("option 46 flips", () -> Game.checkWhenFull != checkWhenFull);
        select(1, 40);
        waitForMenu(11);
        int skin = Game.cellSize;
        select(11, 122);
        waitUntil("skin size changes", () -> Game.cellSize != skin);
        boolean move = Game.moveAfterInput, skip = Game.skipFilledCells;
        select(11, 517); // input mode: (F,F) -> (T,T) -> (T,F) -> (F,F)
        waitUntil("input mode changes", () -> Game.moveAfterInput != move || Game.skipFilledCells != skip);
        // Whichever step of the cycle the mode was on, one press must never land on no-move with
        // skip-filled.
        assertFalse("never (false, true)", !Game.moveAfterInput && Game.skipFilledCells);
        press(SOFT2);
        waitForMenu(1);
        press(SOFT2);
        waitForMenu(0);
        assertFalse("leaving saves the settings", Arrays.equals(saved, Game.readRecord("settings")));
    }

    @Test
    public void a5HelpPanels() throws Exception {
        select(0, 23);
        waitForMenu(12);
        select(12, 24);
        waitUntil("help panel 24", () -> topScreen() instanceof MessagePanel);
        List<String> shown = new ArrayList<String>();
        for (Widget2 w : widgets((WidgetGroup) topScreen())) {
            shown.add(text(w));
        }
        assertTrue(shown.toString(), shown.contains(Game.getTextString(24)));
        // The regex "\\\\" matches one backslash, the line break in the help text. Each piece must
        // show as its own widget.
        for (String line : Game.getTextString(78).split("\\\\")) {
            assertTrue(line, shown.contains(line));
        }
        press(SOFT2);
        waitForMenu(12);
        press(SOFT2);
        waitForMenu(0);
    }

    @Test
    public void a6DecliningToGoOnlineReturnsToMore() throws Exception {
        select(0, 23);
        select(12, 32);
        select(13, 25); // Forums: prompt 72 comes before the first page of the run
        waitUntil("go online prompt 72", () -> topScreen() instanceof PromptScreen);
        press(SOFT2);
        waitForMenu(13);
        press(SOFT2);
        waitForMenu(12);
        // Backing out of the prompt and menu 13 must take menu 13 off the screen stack, not just
        // hide it.
        assertFalse("More left behind", Navigator.screens.contains(GameMenu.menus[13]));
        press(SOFT2);
        waitForMenu(0);
    }

    @Test
    public void b1HintRevealsTheCursorWord() throws Exception {
        // the b steps play cw001 (PageScreenTest checks the download itself)
        openBrowser();
        download("cw001");
        // With 3 hints the hint entry is usable, and the spent hint shows as the drop to 2.
        Game.hints = 3;
        openGameMenu();
        int[] word = wordCells();
        // Forcing a wrong letter in the word's first cell means at least one cell differs from the
        // solution. Only such cells add to revealedCount, so the count computed next is what the
        // hint should leave.
        Game.cells[word[0]] = 'X';
        int revealed = Game.revealedCount;
        for (int cell : word) {
            revealed += (Game.cells[cell] & 0xffff) != Game.solution[cell] ? 1 : 0;
        }
        select(4, 36);
        waitUntil("hint prompt 88", () -> topScreen() instanceof PromptScreen);
        press(FIRE);
        waitUntil("hint spent", () -> Game.hints == 2);
        for (int cell : word) {
            // The whole int is compared, so a revealed cell carries no bits above its letter.
            assertEquals("cell " + cell, Game.solution[cell], Game.cells[cell]);
        }
        assertEquals(revealed, Game.revealedCount);
    }

    @Test
    public void b2CluesListAndJump() throws Exception {
        openGameMenu();
        select(4, 17);
        waitForMenu(3);
        // cw001 is 5x5 (gridWidth 7): across HEART 8, ULTRA 22, EIGHT 36; down HOUSE 8, TOAST 12
        assertArrayEquals(new int[] {80, 220, 360, 81, 121, -1}, entryIds(3));
        // The clue ids are cell times ten plus direction: TOAST down starts in cell 12, so 12 * 10
        // + 1 = 121, and choosing it moves the cursor there facing down.
        select(3, 121);
        waitUntil("cursor on TOAST, down", () -> Game.cursorIndex == 12 && Game.direction == 1);
    }

    @Test
    public void b3CheckWithErrorsKeepsPlaying() throws Exception {
        int cell = 22, empty = 36; // first cells of ULTRA and EIGHT, still empty
        Game.cells[cell] = 'X';
        openGameMenu();
        select(4, 22);
        // Checking marks the cell with bits above the low 16 while keeping its letter. So the int
        // changes but its low half still reads 'X'.
        waitUntil("the wrong letter is marked", () -> Game.cells[cell] != 'X' && (Game.cells[cell] & 0xffff) == 'X');
        waitForMenu(4);
        assertFalse(Game.solved);
        assertTrue(Game.editable);
        assertEquals("an empty cell is not marked", 0, Game.cells[empty]);
        // The crossword's value 0 reads 1 after a check with errors and 3 once solved.
        assertEquals("started", 1, Game.getValue(Game.crosswordNames.indexOf("cw001"), 0));
        assertFalse(Game.pendingUploads.contains("cw001"));
        select(4, 20); // continue
        waitUntil("menu 4 closed", () -> !Navigator.screens.contains(GameMenu.menus[4]));
    }

    @Test
    public void b4RateWithStars() throws Exception {
        openGameMenu();
        select(4, 34);
        waitForMenu(10);
        focus(10, 35);
        press(RIGHT);
        waitUntil("six stars", () -> Game.rating == 6);
        // the comment's 100th letter shows its key's popup; a further letter is ignored and opens none
        Game.ratingComment = new String(new char[99]).replace('\0', 'a');
        select(10, 18);
        waitUntil("comment editor", () -> topScreen() instanceof TextScreen);
        TextScreen editor = (TextScreen) topScreen();
        // Key 51 adds the 100th letter, a 'd' as the final check shows, and opens its popup. Key
        // 52 then finds the comment full: no letter and no popup within 200.
        press(51);
        waitUntil("the popup of key 3", () -> editor.view.getPopupHeight() > 0);
        waitUntil("the popup times out", () -> editor.view.getPopupHeight() == 0);
        press(52);
        Thread.sleep(200);
        assertEquals(0, editor.view.getPopupHeight());
        press(SOFT1);
        waitForMenu(10);
        assertTrue(Game.ratingComment, Game.ratingComment.length() == 100 && Game.ratingComment.endsWith("ad"));
        select(10, 37);
        waitUntil("rating done", () -> !Navigator.screens.contains(GameMenu.menus[10]));
        assertEquals(6, Game.rating);
        openGameMenu();
        // After a rating, menu 4 no longer offers entry 34.
        assertFalse("rated: no rate entry", contains(entryIds(4), 34));
        select(4, 20);
        waitUntil("menu 4 closed", () -> !Navigator.screens.contains(GameMenu.menus[4]));
    }

    @Test
    public void b5ResetClearsTheGrid() throws Exception {
        // The grid must hold letters first, or the wait below would pass without the reset doing
        // anything.
        assertTrue(letters() > 0);
        openGameMenu();
        select(4, 16);
        waitUntil("reset prompt 70", () -> topScreen() instanceof PromptScreen);
        press(FIRE);
        waitUntil("grid cleared", () -> letters() == 0);
    }

    @Test
    public void b6CheckSolvedGoesToMainMenu() throws Exception {
        // Copying the solution into every cell makes the next check succeed.
        for (int i = 0; i < Game.cells.length; i++) {
            Game.cells[i] = Game.solution[i];
        }
        openGameMenu();
        select(4, 22);
        waitUntil("solved", () -> Game.solved);
        waitForMenu(0);
        // A solved crossword is queued for upload, and its "CD|" record is written.
        assertEquals("solved", 3, Game.getValue(Game.crosswordNames.indexOf("cw001"), 0));
        assertTrue(Game.pendingUploads.contains("cw001"));
        assertTrue(Game.recordExists("CD|cw001"));
        assertTrue("continue is offered", contains(entryIds(0), 20));
        select(0, 20);
        waitUntil("playing again", () -> Game.state == 5);
    }

    @Test
    public void b7UploadPageDeliversADownload() throws Exception {
        openGameMenu();
        assertFalse(Game.editable);
        // Because cw001 is still queued, leaving the game asks prompt 148 before the upload page
        // opens.
        press(SOFT2); // back (14): a solved crossword waits for upload, so prompt 148 comes first
        waitUntil("upload prompt 148", () -> topScreen() instanceof PromptScreen);
        press(FIRE);
        waitForPage("browse&");
        assertFalse("sent", Game.pendingUploads.contains("cw001"));
        download("cw002");
        assertTrue(Game.crosswordNames.contains("cw002"));
        assertTrue(Game.recordExists("CW|cw002"));
    }

    @Test
    public void c1ListOpensACrossword() throws Exception {
        backToMainMenu();
        openList();
        // List entries use the crossword's index in crosswordNames as their id.
        select(2, Game.crosswordNames.indexOf("cw001"));
        waitUntil("cw001 open", () -> Game.state == 5 && "cw001".equals(Game.currentName));
    }

    @Test
    public void c2SortByDownloadTwiceReverses() throws Exception {
        backToMainMenu();
        openList();
        sortBy(43);
        List<Integer> first = crosswordIds(2);
        sortBy(43);
        List<Integer> second = crosswordIds(2);
        // Only cw001 and cw002 exist at this point, so sorting twice must swap the two.
        assertEquals(2, first.size());
        assertEquals(first.get(0), second.get(1));
        assertEquals(first.get(1), second.get(0));
    }

    @Test
    public void c3DeleteFromContextMenu() throws Exception {
        int index = Game.crosswordNames.indexOf("cw002");
        focus(2, index);
        // Which context menu opens depends on the crossword. The unsolved cw002 gets menu 8.
        press(SOFT1); // context: menu 8 (cw002 is not solved)
        waitForMenu(8);
        select(8, 21);
        waitUntil("delete prompt 73", () -> topScreen() instanceof PromptScreen);
        press(FIRE);
        waitUntil("cw002 deleted", () -> !Game.crosswordNames.contains("cw002"));
        // Deleting removes the name and both its "CW|" and "CD|" records.
        assertFalse(Game.recordExists("CW|cw002"));
        assertFalse(Game.recordExists("CD|cw002"));
        waitForMenu(2);
        assertFalse(crosswordIds(2).contains(index));
        press(SOFT2);
        waitForMenu(0);
    }

    @Test
    public void z1QuitAsksThenEnds() throws Exception {
        select(0, 33);
        waitUntil("quit prompt 84", () -> topScreen() instanceof PromptScreen);
        press(SOFT2);
        waitForMenu(0);
        // Declining the quit prompt must keep the MIDlet alive; only accepting it ends the game.
        assertFalse(destroyed);
        select(0, 33);
        waitUntil("quit prompt 84", () -> topScreen() instanceof PromptScreen);
        press(FIRE);
        waitUntil("the MIDlet ends", () -> destroyed);
    }

    // ---- helpers ----

    static void openList() throws InterruptedException {
        select(0, 38);
        waitForMenu(2);
    }

    static void sortBy(int command) throws InterruptedException {
        // The first crossword entry is focused so the context menu belongs to an existing
        // crossword.
        focus(2, crosswordIds(2).get(0));
        press(SOFT1);
        waitUntil("context menu", () -> topScreen() == GameMenu.menus[6] || topScreen() == GameMenu.menus[8]);
        // Select in whichever of the two context menus came up, so sorting works for solved and
        // unsolved crosswords alike.
        select(GameMenu.menus[6] != null && topScreen() == GameMenu.menus[6] ? 6 : 8, command);
        waitForMenu(2);
    }

    static List<Integer> crosswordIds(int id) {
        List<Integer> ids = new ArrayList<Integer>();
        for (int c : entryIds(id)) {
            // Negative ids are not crosswords and are left out.
            if (c >= 0) {
                ids.add(c);
            }
        }
        return ids;
    }

    static boolean contains(int[] ids, int id) {
        for (int i : ids) {
            if (i == id) {
                return true;
            }
        }
        return false;
    }

    static int[] wordCells() {
        // Across words step one cell, down words a whole row. For TOAST down from cell 12 in a
        // 7-wide grid, the end is 12 + 4 * 7 = 40, so (40 - 12) / 7 + 1 = 5 cells.
        int step = Game.direction == 0 ? 1 : Game.gridWidth;
        int start = Game.wordStartX + Game.wordStartY * Game.gridWidth;
        int end = Game.wordEndX + Game.wordEndY * Game.gridWidth;
        int[] cells = new int[(end - start) / step + 1];
        for (int i = 0; i < cells.length; i++) {
            cells[i] = start + i * step;
        }
        return cells;
    }

    static int letters() {
        int n = 0;
        for (int c : Game.cells) {
            // Only the low 16 bits hold the letter, so a check mark alone does not count as a
            // letter.
            if ((c & 0xffff) != 0) {
                n++;
            }
        }
        return n;
    }
}
