/**
 * Cell grid layout. 
 */
public final class GridPanel extends WidgetGroup
{
    // Grid dimensions: the number of columns and rows.
    private int columns;
    private int rows;
    // Bit arrays marking columns and rows that keep their natural size.
    private int[] fixedOnShrink;
    private int[] fixedOnGrow;
    // Cell content.
    private Widget2[] cells;
    // Horizontal and vertical separator width and height.
    private int hGap;
    private int vGap;
    // Column widths.
    private int[] columnWidths;
    // Row heights.
    private int[] rowHeights;
    // Reusable buffer.
    private static Widget2[] scratch = new Widget2[5];

    /**
     * Constructor.
     * @param parent parent tree node
     * @param columns number of columns
     * @param rows number of rows
     * @param hGap horizontal gap width
     * @param vGap vertical gap height
     */
    private GridPanel(TreeNode parent, int columns, int rows, int hGap, int vGap)
    {
        // The grid starts at 1 x 1 px; arrangeCells works from the size set later.
        super(parent, 0, 0, 1, 1);

        // If a dimension is less than zero, reset it to zero.
        if (columns < 0)
        {
            columns = 0;
        }
        if (rows < 0)
        {
            rows = 0;
        }

        // Save the dimensions.
        this.columns = columns;
        this.rows = rows;

        // Build the arrays.
        cells = new Widget2[columns * rows];
        // Flag bits 0 to columns-1 are for columns and bits columns+r are for rows. Both arrays
        // use this layout and resize remaps it.
        fixedOnShrink = Game.createIntArray(columns + rows);
        fixedOnGrow = Game.createIntArray(columns + rows);

        // Save the gaps.
        this.hGap = hGap;
        this.vGap = vGap;
    }

    /**
     * Constructor.
     */
    public GridPanel()
    {
        this(WidgetPainter.gridKey, -1, -1, 0, 0);
    }

    /**
     * Constructor.
     */
    public GridPanel(int columns, int rows)
    {
        this(WidgetPainter.gridKey, columns, rows, 0, 0);
    }

    /**
     * Constructor.
     */
    public GridPanel(int width, int height, int hGap, int vGap)
    {
        this(WidgetPainter.gridKey, width, height, hGap, vGap);
    }

    /**
     * Computes the preferred width of the control.
     * @param height available height, or -1
     * @return desired width
     */
    public final int computeWidth(int height)
    {
        if ((columns <= 0) || (rows <= 0))
        {
            return 1;
        }

        computeColumnWidths();
        int ms = 0;
        for (int x = 0; x < columns; x += 1)
        {
            ms += columnWidths[x];
        }
        // There is one gap before each column plus one after the last. Example: 3 columns and gap
        // 2 add 8 px.
        ms += (columns + 1) * Widget2.scaleUnits(hGap, 0);
        return (ms > 0) ? ms : 1;
    }

    /**
     * Computes the preferred height of the control.
     * @param width available width, or -1
     * @return desired height
     */
    public final int computeHeight(int width)
    {
        if ((columns <= 0) || (rows <= 0))
        {
            return 1;
        }

        computeRowHeights();
        int ms = 0;
        for (int x = 0; x < rows; x += 1)
        {
            ms += rowHeights[x];
        }
        ms += (rows + 1) * Widget2.scaleUnits(vGap, 0);
        return (ms > 0) ? ms : 1;
    }

    /**
     * Marks a UI component as requiring form layout.
     * @param force flag forcing layout even when this node has no child items visible
     */
    public final void layoutChildren(boolean force)
    {
        super.layoutChildren(force);
        // Cells are placed after the base layout so they use the final bounds.
        arrangeCells();
    }

    /**
     * Gets the widget in the given cell.
     * @param column column number
     * @param row row number
     * @return cell contents, or null
     */
    public final Widget2 getCell(int column, int row)
    {
        if ((column >= 0) && (column < columns) && (row >= 0) && (row < rows))
        {
            return cells[((row * columns) + column)];
        }
        return null;
    }

    /**
     * Sets a flag indicating a column keeps its natural size.
     * @param column column number
     * @param fixed fixed flag
     */
    public final void setColumnFixed(int column, boolean fixed)
    {
        if (column < 0)
        {
            return;
        }

        if (column >= columns)
        {
            // Grows the grid so the flag bit exists before it is set.
            resize(column + 1, rows, false);
        }
        Game.setFlag(fixedOnShrink, column, fixed);
        // Both flag arrays are set: distributeSize reads fixedOnShrink when shrinking and
        // fixedOnGrow when growing.
        Game.setFlag(fixedOnGrow, column, fixed);
    }

    /**
     * Sets the fixed flag for a row.
     * @param row row number
     * @param fixed fixed flag
     */
    public final void setRowFixed(int row, boolean fixed)
    {
        if (row < 0)
        {
            return;
        }

        if (row >= rows)
        {
            resize(columns, row + 1, false);
        }
        // Row flags sit after the column bits, so the offset is the current column count.
        Game.setFlag(fixedOnShrink, columns + row, fixed);
        Game.setFlag(fixedOnGrow, columns + row, fixed);
    }

    /**
     * Appends the given cells at the bottom of this grid. if the number of cells to 
     * insert exceeds the grid width, the grid is resized.
     * @param vet vector of cell contents
     * @return row where the cells were added, or -1 if the operation failed
     */
    private int insertCells(Widget2[] vet)
    {
        // Compute how many cells of the array should be added. Trailing null entries
        // are ignored.
        int cellCount;
        // Trailing nulls are trimmed, but nulls in the middle keep their column positions.
        for (cellCount = vet.length; cellCount > 0 && 
        vet[cellCount - 1] == null; cellCount -= 1) {}
        if (cellCount == 0)
        {
            return -1;
        }

        // Locate the last row that contains items.
        int lastRow;
        // Scans upward; lastRow ends as the number of rows up to and including the last non-empty
        // one, or 0 if the grid is empty.
        outer:
        for (lastRow = rows; lastRow > 0; lastRow -= 1)
        {
            for (int x = (lastRow - 1) * columns, endX = x + columns; 
            x < endX; x += 1)
            {
                if (cells[x] != null)
                {
                    break outer;
                }
            }
        }

        // If the last filled row is the grid's last row, or if more cells than columns 
        // will be added, then the grid must be resized.
        if (lastRow == rows || cellCount > columns)
        {
            // The grid widens to cellCount and gains one row only when there is no free row after
            // the filled ones.
            resize((cellCount <= columns) ? columns : cellCount, 
                   (lastRow < rows) ? rows : lastRow + 1, false);
        }

        // Insert the cells on the row after the last filled one.
        for (int x = 0, gridID = lastRow * columns; x < cellCount; x
        += 1, gridID += 1)
        {
            if (vet[x] != null)
            {
                cells[gridID] = vet[x];
                // Calls the base addChild directly, because this class's addChild would also place
                // the widget in a cell.
                super.addChild(vet[x]);
            }
        }
        return lastRow;
    }

    /**
     * Appends a cell at the bottom of this grid. If the cell width exceeds the grid's,
     * the grid is resized.
     * @param widget cell contents
     * @return row where the cell was added, or -1 if the operation failed
     */
    public final int appendCell(Widget2 widget)
    {
        // scratch is a shared static buffer. It is cleared afterwards so it holds no widgets, and
        // these methods must not be re-entered.
        scratch[0] = widget;
        int row = insertCells(scratch);
        scratch[0] = null;
        return row;
    }

    /**
     * Appends 3 cells at the bottom of this grid. If the number of cells to insert 
     * exceeds the grid width, the grid is resized.
     * @param widget0 cell contents, or null
     * @param widget1 cell contents, or null
     * @param widget2 cell contents, or null
     * @return row where the cell was added, or -1 if the operation failed
     */
    public final int appendCells3(Widget2 widget0, Widget2 widget1, Widget2 widget2)
    {
        scratch[0] = widget0;
        scratch[1] = widget1;
        scratch[2] = widget2;
        int row = insertCells(scratch);
        scratch[0] = null;
        scratch[1] = null;
        scratch[2] = null;
        return row;
    }

    /**
     * Appends 5 cells at the bottom of this grid. If the number of cells to insert 
     * exceeds the grid width, the grid is resized.
     * @param widget0 cell contents, or null
     * @param widget1 cell contents, or null
     * @param widget2 cell contents, or null
     * @param widget3 cell contents, or null
     * @param widget4 cell contents, or null
     * @return row where the cell was added, or -1 if the operation failed
     */
    public final int appendCells5(Widget2 widget0, Widget2 widget1, Widget2 widget2, 
                                  Widget2 widget3, Widget2 widget4)
    {
        scratch[0] = widget0;
        scratch[1] = widget1;
        scratch[2] = widget2;
        scratch[3] = widget3;
        scratch[4] = widget4;
        int row = insertCells(scratch);
        scratch[0] = null;
        scratch[1] = null;
        scratch[2] = null;
        scratch[3] = null;
        scratch[4] = null;
        return row;
    }

    /**
     * Adds a child to this node.
     * @param child node to add
     */
    public final void addChild(Widget2 child)
    {
        // Places the widget in the first empty cell in row-major order, or appends a new row with
        // it in the first column.
        super.addChild(child);

        // Locate a cell to insert the widget in, or resize the grid if none are empty.
        boolean result = false;
        for (int x = 0; x < columns * rows; x += 1)
        {
            if (cells[x] == null)
            {
                cells[x] = child;
                result = true;
                break;
            }
        }
        if (!result)
        {
            resize((columns > 0) ? columns : 1, rows + 1, false);
            // rows already holds the new count here, so rows - 1 is the added row.
            cells[(rows - 1) * columns] = child;
        }

        // Update the layout.
        arrangeCells();
    }

    /**
     * Removes a child from this node.
     * @param child child node to remove
     */
    public final void removeChild(Widget2 child)
    {
        // Locate the cell (if any) that contains the widget to remove, and delete it.
        for (int x = 0; x < columns * rows; x += 1)
        {
            // Only the first matching cell is cleared.
            if (cells[x] == child)
            {
                cells[x] = null;
                arrangeCells();
                break;
            }
        }
        super.removeChild(child);
    }

    /**
     * Resizes the grid.
     * @param columns new colum count
     * @param rows new row count
     * @param clear unused
     */
    private void resize(int columns, int rows, boolean clear)
    {
        // Save the cells so that they may be re-inserted.
        Widget2[] oldCells = cells;

        // Update the grid size.
        cells = new Widget2[columns * rows];
        // Only the overlapping top-left block is copied; cells outside it are dropped from the
        // grid.
        int colNum = (this.columns <= columns) ? this.columns : columns;
        int rowNum = (this.rows <= rows) ? this.rows : rows;
        for (int x = 0; x < rowNum; x += 1)
        {
            for (int y = 0; y < colNum; y += 1)
            {
                cells[(x * columns) + y] = oldCells[(x * this.columns) + y];
                oldCells[(x * this.columns) + y] = null;
            }
        }

        // Rebuild both flag arrays for the new dimensions.
        for (int x = 0; x < 2; x += 1)
        {
            int[] oldArray = (x == 0) ? fixedOnShrink : fixedOnGrow;
            int[] newArray = Game.createIntArray(columns + rows);
            for (int y = 0; y < colNum; y += 1)
            {
                if (Game.getFlag(oldArray, y))
                {
                    Game.setFlag(newArray, y, true);
                }
            }
            for (int y = 0; y < rowNum; y += 1)
            {
                // Row flags move because their offset is the column count. Example: going from 3
                // to 4 columns moves row 0's flag from bit 3 to bit 4.
                if (Game.getFlag(oldArray, this.columns + y))
                {
                    Game.setFlag(newArray, columns + y, true);
                }
            }

            // Update the data arrays.
            if (x == 0)
            {
                fixedOnShrink = newArray;
            }
            else
            {
                fixedOnGrow = newArray;
            }
        }

        // Update the dimension values.
        this.columns = columns;
        this.rows = rows;
    }

    /**
     * Computes the width of all grid columns.
     */
    private void computeColumnWidths()
    {
        if (columnWidths == null || columnWidths.length < columns)
        {
            columnWidths = new int[columns];
        }
        for (int x = 0; x < columns; x += 1)
        {
            int colWidth = 0;
            for (int y = 0; y < rows; y += 1)
            {
                Widget2 widget = cells[(y * columns) + x];
                int width;
                // A column is as wide as its widest widget, or 0 when the column is empty.
                if (widget != null && (width = widget.computeWidth(-1)) > 
                colWidth)
                {
                    colWidth = width;
                }
            }
            columnWidths[x] = colWidth;
        }
    }

    /**
     * Computes the height of all grid rows.
     */
    private void computeRowHeights()
    {
        if (rowHeights == null || rowHeights.length < rows)
        {
            rowHeights = new int[rows];
        }
        for (int x = 0; x < rows; x += 1)
        {
            int rowHeight = 0;
            for (int y = x * columns, endY = y + columns; y < endY; y += 1)
            {
                Widget2 widget = cells[y];
                int width;
                // Heights are measured against the full screen width, not the column width.
                if (widget != null && (width = widget.computeHeight(
                Game.screenWidth)) > rowHeight)
                {
                    rowHeight = width;
                }
            }
            rowHeights[x] = rowHeight;
        }
    }

    /**
     * Distributes a size among the grid columns or rows, according to the weight of each
     * of them (the actual size of its widget). On return, the array holds the 
     * cumulative end positions.
     * @param src array of column widths or row heights
     * @param totalSize total size to distribute
     * @param columns flag indicating if the size is to be distributed onto columns or 
     * rows
     */
    private void distributeSize(int[] src, int totalSize, boolean columns)
    {
        // Compute how wide the grid is, and how wide it should be. If the current width
        // is greater than the desired one, scale the grid components down until they 
        // fit. Otherwise, scale up the components that are not fixed.
        int columnCount = (columns) ? this.columns : this.rows;
        int offset = (columns) ? 0 : this.columns;
        int wantedGridWidth = 0;
        int previousGridWidth = 0;
        int minimumGridWidth = 0;
        int totalGridWidth = 0;
        for (int x = 0; x < columnCount; x += 1)
        {
            // previousGridWidth sums fixedOnShrink entries, wantedGridWidth sums fixedOnGrow entries,
            // and minimumGridWidth sums all of them.
            if (Game.getFlag(fixedOnShrink, offset + x))
            {
                previousGridWidth += src[x];
            }
            if (Game.getFlag(fixedOnGrow, offset + x))
            {
                wantedGridWidth += src[x];
            }
            minimumGridWidth += src[x];
        }

        // Compute how many pixels will be distributed.
        if (previousGridWidth <= totalSize)
        {
            // In this branch minimum is greater than total, which is at least previous, so the
            // divisor is positive. Only unflagged entries shrink.
            if (minimumGridWidth > totalSize)
            {
                for (int x = 0; x < columnCount; x += 1)
                {
                    if (!Game.getFlag(fixedOnShrink, offset + x))
                    {
                        totalGridWidth += (src[x] * (totalSize - 
                                                     previousGridWidth)) / (minimumGridWidth - previousGridWidth);
                    }
                    else
                    {
                        totalGridWidth += src[x];
                    }
                    // src is overwritten with cumulative end positions. Example: widths 10 and 30
                    // become 10 and 40.
                    src[x] = totalGridWidth;
                }
            }
            else
            {
                for (int x = 0; x < columnCount; x += 1)
                {
                    if (!Game.getFlag(fixedOnGrow, offset + x) && src[x] > 0)
                    {
                        // Unflagged entries are scaled toward the total, while fixedOnGrow entries
                        // and empty ones keep their size.
                        totalGridWidth += (src[x] * (totalSize - 
                                                     wantedGridWidth)) / (minimumGridWidth - wantedGridWidth);
                    }
                    else
                    {
                        totalGridWidth += src[x];
                    }
                    src[x] = totalGridWidth;
                }
            }

            // If there are pixels left over, then find out what column or row to 
            // attribute them to and put them there.
            int remainder = (columnCount > 0) ? totalSize - src[columnCount - 1] : 0;
            if (remainder != 0)
            {
                boolean changeNext = false;
                for (int x = 0; x < columnCount; x += 1)
                {
                    if (!Game.getFlag(
                                          ((remainder > 0) ? fixedOnGrow : fixedOnShrink), offset + x))
                    {
                        changeNext = true;
                    }
                    if (changeNext)
                    {
                        src[x] += remainder;
                    }
                }
            }
        }
        else
        {
            for (int x = 0; x < columnCount; x += 1)
            {
                if (Game.getFlag(fixedOnShrink, offset + x))
                {
                    // Shrinking scales only fixedOnShrink entries; unflagged entries get no added
                    // width.
                    totalGridWidth += (src[x] * totalSize) / previousGridWidth;
                }
                src[x] = totalGridWidth;
            }
        }
    }

    /**
     * Updates the layout of all children, if any.
     */
    private void arrangeCells()
    {
        // Compute column sizes.
        computeColumnWidths();
        // Adjust these dimensions to fit the actual bounds.
        int gap = Widget2.scaleUnits(hGap, 0);
        // The gaps, one more than the number of columns, come off the width before it is
        // distributed.
        int gridWidth = getWidth2() - ((columns + 1) * gap);
        distributeSize(columnWidths, gridWidth, true);

        // Compute row sizes.
        computeRowHeights();
        int vGapSize = Widget2.scaleUnits(vGap, 0);
        int gridHeight = getHeight2() - ((rows + 1) * vGapSize);
        distributeSize(rowHeights, gridHeight, false);

        // Compute component rectangles from the cumulative end positions.
        for (int y = vGapSize, rowNum = 0; rowNum < rows; rowNum += 1)
        {
            int y2 = rowHeights[rowNum] + (rowNum + 1) * vGapSize;
            for (int x = gap, columnNum = 0; columnNum < columns; columnNum
            += 1)
            {
                // The cumulative end plus the gaps before it gives this cell's right edge.
                int x2 = columnWidths[columnNum] + (columnNum + 1) * gap;
                Widget2 widget = cells[(rowNum * columns) + columnNum];
                if (widget != null)
                {
                    widget.setLeft(x);
                    widget.setTop(y);
                    // Cells are at least 1 px in each direction, even after rounding.
                    widget.setSize((x2 > x) ? x2 - x : 1, (y2 > y) ? y2 - y : 1);
                }
                x = x2 + gap;
            }
            y = y2 + vGapSize;
        }
    }
}
