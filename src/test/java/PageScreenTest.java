/*
 * These steps drive the game's page browser against the local server on port-free loopback,
 * sharing one game and one server that start() launches once, so record-store contents and the
 * server log carry from step to step. Each step opens the browser, presses keys or fires widgets
 * by their action string, then checks the widget tree, the game's records and the server's stdout
 * log. Order matters: step2 relies on the user id stored in step1, and step4 expects the upload
 * queued in step3 to return through p=da.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The page browser as the game opens it (main menu entry 15), against the stand-in server: the home
 * page and its widgets, a long request sent as p=mg pieces, an upload, and a download that installs a
 * crossword. The steps build on each other (one game per JVM), so they run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PageScreenTest extends EmulatorTest {

    @BeforeClass
    public static void start() throws Exception {
        // The server must be up before the game starts, because the game's first page request goes
        // to it.
        startServer();
        startGame();
    }

    @Test
    public void step1HomePageIsParsedIntoWidgets() throws Exception {
        openBrowser();
        assertNotNull("the home page sets the user id", Game.readString("RE|UID"));
        assertEquals("editframe", Game.readString("RE|GETTEXTBOX_TILE_3X3"));
        // The page's white bg element is stored as the page screen's fill property rather than as
        // a widget.
        assertEquals("the page rectangle colours the page", 0xFFFFFFFF, PageScreen.instance.getIntProp(WidgetPainter.fillKey));

        Widget2 link = withAction("browse&p=cw&id=cw001");
        assertTrue("a crossword link is a ChoiceItem", link instanceof ChoiceItem);
        assertEquals("Heart (5x5)", text(((ChoiceItem) link).getCenterChild()));
        assertNotNull(withAction("browse&p=form"));
        assertNotNull(withAction("popup&id=1"));
        assertNotNull(withAction("browse&p=forums"));
        // The exit action is not in the home page data, so finding it shows the client appended
        // its own button.
        assertNotNull("the client adds its close button", withAction("exit"));

        boolean title = false, logo = false;
        for (Widget2 w : widgets(PageScreen.instance)) {
            title |= w instanceof TextFieldItem && "Crosswords".equals(text(w));
            // The logo is served at 48x24, so a spacer of exactly that size shows the image kept
            // its natural size.
            logo |= w instanceof SpacerItem && w.getProp(WidgetPainter.tileKey) instanceof Image
                && w.getWidth2() == 48 && w.getHeight2() == 24;
        }
        assertTrue("one-line text (element 20)", title);
        assertTrue("image by reference (element 3), natural size", logo);
        assertTrue("page images are kept", Game.recordExists("IM|&i=logo"));
        screenshot("page-home");
    }

    @Test
    public void step1bFormAndPopupWithoutThemeImages() throws Exception {
        openBrowser();
        // without the theme records the editor and the popup have no frame images
        Game.deleteRecord("RE|GETTEXTBOX_TILE_3X3");
        Game.deleteRecord("RE|EDITBOX_TILE_3X3");
        focusAndFire("browse&p=form");
        waitForPage("submit&p=formresult");
        press(DOWN, FIRE); // PIN: a masked input that takes digits only
        waitUntil("the editor", () -> topScreen() instanceof CharPickerScreen);
        // 50 is the MIDP key code of the 2 key, so the PIN is the single digit 2 that the result
        // page echoes back.
        press(50, SOFT1);
        waitUntil("the editor closes", () -> !(topScreen() instanceof CharPickerScreen));
        press(SOFT1); // the page's default button submits
        waitForPage("browse&");
        boolean pin = false;
        for (Widget2 w : widgets(PageScreen.instance)) {
            pin |= "PIN read: 2".equals(text(w));
        }
        assertTrue("the masked value is sent", pin);

        focusAndFire("browse&");
        waitForPage("popup&id=1");
        // Returning to the home page stored the frame record again, so it is deleted once more
        // before the popup opens.
        Game.deleteRecord("RE|GETTEXTBOX_TILE_3X3");
        press(SOFT2); // More...
        waitUntil("the popup", () -> topScreen() instanceof MenuScreen);
        press(SOFT2);
        waitUntil("the popup closes", () -> topScreen() == PageScreen.instance);
    }

    @Test
    public void step2FirstUseRecordListIsSentInPieces() throws Exception {
        openBrowser();
        // the first request after the home page stored the user id carries the record list (&a=)
        String log = serverOutput();
        // Two or more p=mg lines mean the request was too long for one piece and was split.
        assertTrue("p=mg pieces: " + log, mgPieces(log) >= 2);
        assertTrue("reassembled: " + log, log.contains("reassembled: ") && log.contains("&a="));
        assertNotNull(Game.readString("midletVersionSignature"));

        focusAndFire("browse&p=forums");
        waitForPage("reload");
        // The cache key repeats the request's screen size and setting 0, so a different screen or
        // setting would miss this record.
        assertTrue("the forums page is cached for 10 minutes", Game.recordExists("PG|p=forums&c="
            + Game.screenWidth + "x" + Game.screenHeight + "&f=" + Game.getSetting(0)));
    }

    @Test
    public void step2bResumeReloadsTheShownPage() throws Exception {
        openBrowser();
        waitUntil("a page", 20000, EmulatorTest::pageReady);
        Widget2 before = PageScreen.instance.getChild(0);
        // Showing another displayable hides the canvas; restoring it must rebuild the page, which
        // is detected by a new first child.
        display().setCurrent(new javax.microedition.lcdui.Form("a call"));
        waitUntil("the game is hidden", () -> display().getCurrent() != GameMidlet.canvas);
        display().setCurrent(GameMidlet.canvas);
        waitUntil("the page is built again", 10000, () -> pageReady() && PageScreen.instance.getChild(0) != before);
    }

    @Test
    public void step3PendingUploadIsSentBeforeThePage() throws Exception {
        openBrowser();
        // The record is an int 1 and 20 zero bytes, then a short-prefixed caption and 25 data
        // bytes; the first 4+20=24 bytes become the 48 hex digits checked below.
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(record);
        out.writeInt(1);
        out.write(new byte[20]);
        out.writeShort(4);
        out.write("Nice".getBytes("ISO-8859-1"));
        out.writeShort(25);
        out.write(new byte[25]);
        assertTrue(Game.writeRecord("CD|cw001", record.toByteArray()));
        Game.pendingUploads.addElement("cw001");

        // Only log text written after this mark is examined, so requests from earlier steps cannot
        // satisfy the checks.
        int mark = serverOutput().length();
        press(SOFT2); // the page's Back button
        waitForPage("browse&p=uploadStatus");
        assertTrue("the upload queue is empty", Game.pendingUploads.isEmpty());
        String log = serverOutput().substring(mark);
        assertTrue("a long upload goes in pieces: " + log, mgPieces(log) >= 2 && log.contains("reassembled: &p=upload&n=cw001&"));
        assertTrue(log, log.contains("UPLOAD n=cw001 d=00000001" + "0000000000000000000000000000000000000000 r=Nice l="));
        // The crossword is not yet installed, so after uploading, the game must drop its saved
        // data record.
        assertFalse("a crossword that is not on the phone keeps no data", Game.recordExists("CD|cw001"));

        focusAndFire("browse&p=uploadStatus");
        waitForPage("back");
        boolean listed = false;
        for (Widget2 w : widgets(PageScreen.instance)) {
            listed |= text(w).contains("cw001");
        }
        assertTrue("the upload status page lists it", listed);
    }

    @Test
    public void step4DownloadInstallsCrossword() throws Exception {
        openBrowser();
        download("cw001");
        assertTrue(Game.crosswordNames.contains("cw001"));
        assertTrue(Game.recordExists("CW|cw001"));
        assertTrue("the saved state comes back (p=da)", Game.recordExists("CD|cw001"));
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Game.readRecord("CW|cw001")));
        // The blob starts with the UTF title followed by the int id, so these two reads check the
        // stored layout.
        assertEquals("Heart", in.readUTF());
        assertEquals(1, in.readInt());
        // Finishing a download closes the browser, which clears the static page screen instance.
        waitUntil("the browser closes", () -> PageScreen.instance == null);
        screenshot("page-download-cw001");
    }

    /**
     * Counts log lines that the server prints for a request whose query begins with &p=mg&, one
     * line per piece received; other lines, including "reassembled:", are ignored.
     */
    static int mgPieces(String log) {
        int pieces = 0;
        for (String line : log.split("\n")) {
            if (line.startsWith("GET ?&p=mg&")) {
                pieces++;
            }
        }
        return pieces;
    }
}
