import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/**
 * Layout rules the menus, dialogs and editors rest on: SlotPanel's head, footer and content slots,
 * ListLayout's column, and GridPanel's footer row and centring column. Built from fixed-size
 * LayoutConstraints, so no fonts or images are involved; the game is not started.
 */
public class LayoutTest extends EmulatorTest {

    private static Widget2 box(int w, int h) {
        return new LayoutConstraints(WidgetPainter.spacerKey, w, h, 0, 0);
    }

    private static SlotPanel panel(int w, int h) {
        SlotPanel p = new SlotPanel(true, true, false) {
            public void onEvent(Object source, int type, int param) {
            }
        };
        p.setSize(w, h);
        return p;
    }

    /** Head on top, footer against the bottom, content fills what is left between them. */
    @Test
    public void slotPanelPlacesHeadFooterAndContent() {
        SlotPanel p = panel(176, 208);
        Widget2 head = box(50, 20);
        Widget2 footer = box(50, 30);
        Widget2 content = box(10, 10);
        p.setHeadSlot(head);
        p.setFooterSlot(footer, false);
        p.setContentSlot(content, 15);

        assertEquals(0, head.getTop());
        assertEquals(176, head.getWidth2());
        assertEquals(20, head.getHeight2());
        assertEquals(208 - 30, footer.getTop());
        assertEquals(176, footer.getWidth2());
        assertEquals(0, content.getLeft());
        assertEquals(20, content.getTop());
        assertEquals(176, content.getWidth2());
        // 208 minus the head's 20 and the footer's 30 leaves 158.
        assertEquals(208 - 20 - 30, content.getHeight2());

        // Removing the footer gives its space back to the content.
        p.removeChild(footer);
        assertEquals(208 - 20, content.getHeight2());
    }

    /** Children stack top to bottom at the list's width; a removal packs them again. */
    @Test
    public void listLayoutStacksChildren() {
        ListLayout list = new ListLayout();
        Widget2 a = box(30, 10);
        Widget2 b = box(60, 20);
        Widget2 c = box(10, 5);
        list.addChild(a);
        list.addChild(b);
        list.addChild(c);
        // With height -1, the list's height comes out as the sum of its children: 10 + 20 + 5 =
        // 35.
        list.setSize(100, -1);

        assertEquals(35, list.getHeight2());
        assertEquals(0, a.getTop());
        assertEquals(10, b.getTop());
        // c starts below a and b: 10 + 20 = 30.
        assertEquals(30, c.getTop());
        assertEquals(100, b.getWidth2());
        assertEquals(0, c.getLeft());

        list.removeChild(b);
        // With b's 20 gone, c packs up directly under a.
        assertEquals(10, c.getTop());
    }

    /**
     * GameMenu.buildFooter's row: columns 0, 2 and 4 flagged keep their width, the two fills take
     * the rest, so the left button sits at the left edge and the right one at the right edge.
     */
    @Test
    public void gridPanelFooterPinsButtonsToTheEdges() {
        GridPanel row = new GridPanel(5, 1);
        Widget2 left = box(30, 10);
        Widget2 right = box(40, 10);
        row.appendCells5(left, LayoutConstraints.createFill(1), LayoutConstraints.createFixedWidth(1),
            LayoutConstraints.createFill(1), right);
        row.setColumnFixed(0, true);
        row.setColumnFixed(2, true);
        row.setColumnFixed(4, true);
        // The fixed columns take 30 + 1 + 40 = 71 of the 200, and the two fills share the other
        // 129, which puts right at 200 - 40 = 160.
        row.setSize(200, 12);

        assertEquals(0, left.getLeft());
        assertEquals(30, left.getWidth2());
        assertEquals(160, right.getLeft());
        assertEquals(40, right.getWidth2());
        assertEquals(12, right.getHeight2());
        assertSame(left, row.getCell(0, 0));
        assertSame(right, row.getCell(4, 0));
    }

    /**
     * MessagePanel's column: appendCell fills rows 0, 1, 2 in turn; the flagged middle row keeps
     * its height and the thin rows around it share the rest, which centres it.
     */
    @Test
    public void gridPanelCentresFlaggedRow() {
        GridPanel grid = new GridPanel(1, 3);
        Widget2 content = box(40, 20);
        assertEquals(0, grid.appendCell(LayoutConstraints.createFixedWidth(1)));
        assertEquals(1, grid.appendCell(content));
        assertEquals(2, grid.appendCell(LayoutConstraints.createFixedWidth(1)));
        grid.setRowFixed(1, true);
        // The fixed row keeps 20 of the 100, and the two thin rows get 40 each, so content starts
        // at 40.
        grid.setSize(40, 100);

        assertEquals(40, content.getTop());
        assertEquals(20, content.getHeight2());
        assertEquals(40, content.getWidth2());
        assertSame(content, grid.getCell(0, 1));
    }

    /** Empty cells and an empty grid lay out, and a fixed flag can be cleared again. */
    @Test
    public void gridPanelLaysOutEmptyCellsAndClearedFlags() {
        GridPanel half = new GridPanel(2, 1);
        Widget2 kept = box(30, 10);
        half.appendCell(kept);
        half.setColumnFixed(0, true);
        half.setSize(200, 12);
        // The fixed column keeps its own 30 even though the grid is 200 wide.
        assertEquals(30, kept.getWidth2());

        GridPanel row = new GridPanel(2, 1);
        Widget2 left = box(30, 10);
        Widget2 right = box(40, 10);
        row.appendCells3(left, right, null);
        row.setColumnFixed(0, true);
        row.setColumnFixed(0, false);
        row.setSize(200, 12);
        // Sharing 200 in the ratio 30 : 40 gives 200 * 30 / 70 = 85.7, which comes out as 86.
        assertEquals("both columns share the width by their size", 86, left.getWidth2());
        assertEquals(86, right.getLeft());

        // A grid with no cells at all must still lay out without throwing.
        new GridPanel().setSize(10, 10);
    }
}
