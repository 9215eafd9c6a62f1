/*
 * Exercises Navigator's key ring, pointer queue, event queue, focus moves and dirty rectangles on
 * a hand-built screen. A Page with three stacked Items is shown fresh before each test. The tests
 * then feed input with queueKey or queuePointer and advance time with tick, reading back the order
 * of presses, releases and events. Time only moves when a test calls tick, so repeat delays are
 * set by the deltas passed in.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/**
 * The toolkit's input, event and repaint machinery, driven directly (the game itself is not
 * started, so nothing else calls Navigator.tick meanwhile).
 */
public class NavigatorTest extends EmulatorTest {

    /** A full-display scene that records the events it receives as "source:id:param". */
    static class Page extends Scene {
        /**
         * Each entry is "source:id:param", with sources named through name(): "a", "b", "c",
         * "other" or "null".
         */
        final Vector events = new Vector();
        /**
         * An event with this id makes the handler post id + 100 from the same source, letting a
         * test see events posted during delivery.
         */
        int echo = -1;

        Page() {
            super(WidgetPainter.panelKey, 0, 0, 100, 100);
        }

        public int computeWidth(int h) {
            return 100;
        }

        public int computeHeight(int w) {
            return 100;
        }

        public void onEvent(Object src, int id, int param) {
            events.addElement(name(src) + ":" + id + ":" + param);
            if (id == echo) {
                Navigator.postEvent(src, id + 100);
            }
        }
    }

    /** A 50x20 widget that takes key focus and the pointer and logs the keys it is offered. */
    static class Item extends Widget2 {
        final String name;
        final StringBuffer keys = new StringBuffer();

        Item(String name, int x, int y) {
            super(WidgetPainter.rootKey, x, y, 50, 20);
            this.name = name;
            takesFocus = true;
            takesPointer = true;
        }

        public int computeWidth(int h) {
            return 50;
        }

        public int computeHeight(int w) {
            return 20;
        }

        public boolean handleKeyEvent(int keyCode, int action, int flags) {
            // "P" plus the action marks a press. A trailing "r" means flag bit 2 was set, which
            // the held-key test reads as a repeat.
            keys.append("P" + action + ((flags & 2) != 0 ? "r " : " "));
            return super.handleKeyEvent(keyCode, action, flags);
        }

        public boolean onKeyRelease(int keyCode, int action, int flags) {
            keys.append("R" + action + " ");
            return false;
        }

        public String toString() {
            return name;
        }
    }

    static String name(Object o) {
        return o instanceof Item ? o.toString() : o == null ? "null" : "other";
    }

    Page page;
    Item a, b, c;

    @Before
    public void freshNavigator() {
        // drop what an earlier test left: screens, focus, queued keys/pointer entries and events
        Navigator.screens.removeAllElements();
        Navigator.pinnedScreen = null;
        Navigator.focusedWidget = null;
        // Pausing and then ticking with 0 flushes keys, pointer entries and events queued by an
        // earlier test before the new screen is built.
        Navigator.pause();
        Navigator.tick(0);
        // a column of three widgets
        page = new Page();
        // The widgets form one column at y 10, 40 and 70, each 50 by 20, which the pointer and
        // dirty-rectangle tests rely on.
        a = new Item("a", 10, 10);
        b = new Item("b", 10, 40);
        c = new Item("c", 10, 70);
        page.addChild(a);
        page.addChild(b);
        page.addChild(c);
        Navigator.showScreen(page, true);
        // Showing the screen focuses a and posts focus events. They are delivered and then dropped
        // so each test starts with an empty log.
        Navigator.processEvents();
        page.events.removeAllElements();
    }

    @Test
    public void heldKeyIsPressedOnceThenRepeatsAfterTheDelayUntilReleased() {
        assertSame(a, Navigator.focusedWidget);
        Navigator.queueKey(55, 7);
        Navigator.tick(0);
        assertEquals("P7 ", a.keys.toString());
        Navigator.tick(100);
        assertEquals("no repeat before 250 units", "P7 ", a.keys.toString());
        // 100 and 200 add up to 300, past the 250 delay, so this tick repeats the held key with
        // the repeat flag.
        Navigator.tick(200);
        assertEquals("P7 P7r ", a.keys.toString());
        // Clearing the repeat flags and ticking releases the key. Later ticks, however long,
        // produce nothing more.
        Navigator.clearKeyRepeatFlags();
        Navigator.tick(0);
        assertEquals("P7 P7r R7 ", a.keys.toString());
        Navigator.tick(1000);
        assertEquals("released key leaves the ring", "P7 P7r R7 ", a.keys.toString());
        assertEquals("the rest of the screen is offered each key once", "P7 P7r R7 ", b.keys.toString());
    }

    @Test
    public void aNewKeyEndsTheHeldOneAndKeysKeepTheirOrder() {
        Navigator.queueKey(55, 7);
        Navigator.tick(0);
        Navigator.queueKey(56, 8);
        Navigator.tick(0);
        // Queuing key 56 while 55 is held releases 55 before 56 is pressed.
        assertEquals("P7 R7 P8 ", a.keys.toString());
        Navigator.tick(300);
        assertEquals("only the newest key repeats", "P7 R7 P8 P8r ", a.keys.toString());
        Navigator.clearKeyRepeatFlags();
        Navigator.tick(0);
        assertEquals("P7 R7 P8 P8r R8 ", a.keys.toString());
    }

    @Test
    public void fireOnTheFocusedWidgetPostsEvent4AndDeliversItAtOnce() {
        a.setEventArg(42);
        Navigator.queueKey(53, 9);
        Navigator.tick(0);
        // Key 53 with action 9 turns into event 4 with a's event arg, delivered inside the same
        // tick.
        assertEquals("[a:4:42]", page.events.toString());
    }

    @Test
    public void eventQueueDeliversOnTickToTheSourcesScreen() {
        Page other = new Page();
        b.setEventArg(5);
        Navigator.postEvent(b, 3);
        Navigator.enqueueEvent(b, other, 8, -1);
        assertEquals("queued, not yet delivered", 0, page.events.size());
        Navigator.tick(0);
        assertEquals("[b:3:5]", page.events.toString());
        // enqueueEvent names its own handler, so the event goes to other and not to b's screen.
        assertEquals("explicit handler; a negative param survives the packing", "[b:8:-1]", other.events.toString());
    }

    @Test
    public void eventsPostedByAHandlerAreDeliveredInTheSameRun() {
        page.echo = 3;
        Navigator.postEvent(c, 3);
        Navigator.processEvents();
        // The echo posted while event 3 was handled arrives in the same processEvents run, right
        // after it.
        assertEquals("[c:3:0, c:103:0]", page.events.toString());
    }

    @Test
    public void timerTicksAndItsEventsGoToItsWidgetsScreen() {
        final int[] advanced = new int[1];
        Widget timer = new Widget(b) {
            public void advance(int delta) {
                advanced[0] += delta;
            }
        };
        timer.withEventArg(7);
        // The timer is the event source, so the log names it "other"; its screen is b's, the page.
        timer.start(); // event 5, joins the ticking timers
        assertTrue(timer.isRunning());
        Navigator.tick(16);
        assertEquals(16, advanced[0]);
        assertEquals(1, page.events.size());
        assertEquals("other:5:7", page.events.elementAt(0));
        timer.stop();
        Navigator.tick(16);
        // After stop, a tick no longer advances it. Event 6 with the same arg is logged second.
        assertEquals("stopped timer does not tick", 16, advanced[0]);
        assertEquals("other:6:7", page.events.elementAt(1));
    }

    @Test
    public void pickChildNearStepsAlongTheAxisAndStopsAtTheEnds() {
        // With no current widget, direction 1 picks the first child and -1 the last. Past either
        // end the answer is null.
        assertSame(a, Navigator.pickChildNear(page, null, false, 1));
        assertSame(c, Navigator.pickChildNear(page, null, false, -1));
        assertSame(b, Navigator.pickChildNear(page, a, false, 1));
        assertSame(c, Navigator.pickChildNear(page, b, false, 1));
        assertNull(Navigator.pickChildNear(page, c, false, 1));
        assertSame(a, Navigator.pickChildNear(page, b, false, -1));
        assertNull("nothing beside a in a column", Navigator.pickChildNear(page, a, true, 1));
        assertSame(a, Navigator.pickChild(page));
    }

    @Test
    public void pickChildNearSkipsDisabledWidgets() {
        b.disabled = true;
        assertSame(c, Navigator.pickChildNear(page, a, false, 1));
    }

    @Test
    public void setFocusMovesFocusAndTellsBothWidgets() {
        Navigator.setFocus(b);
        assertSame(b, Navigator.focusedWidget);
        Navigator.processEvents();
        // The widget losing focus gets event 1 and the one gaining it event 2.
        assertEquals("[a:1:0, b:2:0]", page.events.toString());
        Navigator.setFocus(b);
        Navigator.processEvents();
        assertEquals("same widget again: no events", 2, page.events.size());
    }

    @Test
    public void downAndUpKeysMoveTheFocusThroughTheScene() {
        Navigator.queueKey(-2, 3);
        Navigator.tick(0);
        assertSame(b, Navigator.focusedWidget);
        // The key must be released between presses; otherwise the next queued key would find the
        // previous one still held.
        Navigator.clearKeyRepeatFlags();
        Navigator.tick(0);
        Navigator.queueKey(-2, 3);
        Navigator.tick(0);
        Navigator.clearKeyRepeatFlags();
        Navigator.tick(0);
        assertSame(c, Navigator.focusedWidget);
        Navigator.queueKey(-2, 3);
        Navigator.tick(0);
        Navigator.clearKeyRepeatFlags();
        Navigator.tick(0);
        assertSame("stays on the last one", c, Navigator.focusedWidget);
        Navigator.queueKey(-1, 1);
        Navigator.tick(0);
        assertSame(b, Navigator.focusedWidget);
    }

    @Test
    public void pointerPressAndReleaseOnAWidgetFocusesAndOpensIt() {
        // Pointer type 0 at (20, 45) falls inside b, which spans y 40 to 60, so the press focuses
        // b.
        Navigator.queuePointer(0, 20, 45);
        Navigator.tick(0);
        assertSame(b, Navigator.focusedWidget);
        page.events.removeAllElements();
        Navigator.queuePointer(2, 20, 45);
        Navigator.tick(0);
        // Releasing (type 2) on the pressed widget opens it with event 3.
        assertEquals("[b:3:0]", page.events.toString());
    }

    @Test
    public void pointerDraggedAwayDoesNotOpen() {
        Navigator.queuePointer(0, 20, 75);
        // The drag ends at (90, 95), outside c's x range of 10 to 60. So the release opens nothing
        // and focus stays on c.
        Navigator.queuePointer(1, 90, 95);
        Navigator.queuePointer(2, 90, 95);
        Navigator.tick(0);
        assertSame(c, Navigator.focusedWidget);
        assertTrue(page.events.toString(), !page.events.toString().contains(":3:"));
    }

    @Test
    public void pointerDraggedOnAScrollPaneWithoutContentIsIgnored() {
        ScrollPane pane = new ScrollPane(new Item("d", 0, 0), false, true);
        pane.removeChild(pane.content);
        // With the content removed, every pointer handler must return false.
        assertFalse(pane.onPointerPressed(5, 5, false));
        assertFalse(pane.onPointerDragged(20, 30, 0, 0, false));
        assertFalse(pane.onPointerReleased(20, 30, 0, 0, false));
    }

    @Test
    public void refreshingTwoWidgetsMarksBothOnTheScreen() {
        int[][] all = {page.dirtyRect, a.dirtyRect, b.dirtyRect, c.dirtyRect};
        for (int i = 0; i < all.length; i++) {
            Navigator.setEmptyRect(all[i]);
        }
        assertTrue(a.refresh());
        assertTrue(c.refresh());
        // The screen's rectangle is the union of a (10, 10, 50, 20) and c (10, 70, 50, 20): x 10,
        // y 10, width 50, height 90 - 10 = 80.
        assertArrayEquals("screen repaints the area covering a and c", new int[] {10, 10, 50, 80}, page.dirtyRect);
        assertArrayEquals(new int[] {10, 70, 50, 20}, c.dirtyRect);
        assertTrue(!Navigator.isEmptyRect(page.dirtyRect));
    }
}
