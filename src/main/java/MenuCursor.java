/**
 * Cursor over a menu grid of columns x rows (the battle menu is 3 x 2, the lists are 1 x n).
 * index is the row, column the column. Lists longer than their window set count, offset and
 * pageSize; the cursor then keeps offset <= index < offset + pageSize.
 */
public class MenuCursor {
    // Current row.
    byte index;
    // Current column.
    byte column;
    // Number of rows; starts as the grid height, lists set it to their length (may be 0).
    byte count;
    // First visible row.
    byte offset;
    // Visible rows.
    byte pageSize;
    // Set by the map's left soft key before the item menu opens (GameScene); nothing here reads them.
    byte elseValue;
    byte gotoValue;

    private byte columns;
    private boolean wrapRows;
    private boolean wrapColumns;

    // The booleans are taken as wrap flags: the first for up/down, the second for left/right.
    MenuCursor(int cols, int rows, boolean wrapRows, boolean wrapColumns) {
        columns = (byte) cols;
        count = (byte) rows;
        pageSize = (byte) rows;
        this.wrapRows = wrapRows;
        this.wrapColumns = wrapColumns;
    }

    // True when the cursor stands on (col, row).
    boolean isAt(int col, int row) {
        return column == col && index == row;
    }

    // -1/-2 move the row up/down, -3/-4 the column left/right; other keys are ignored.
    void onKey(int key) {
        if (key == -1) {
            index = step(index, -1, count, wrapRows);
        } else if (key == -2) {
            index = step(index, 1, count, wrapRows);
        } else if (key == -3) {
            column = step(column, -1, columns, wrapColumns);
        } else if (key == -4) {
            column = step(column, 1, columns, wrapColumns);
        }
        reset();
    }

    // Re-clamps index and column and re-derives offset. Keeps the index (the equipment list
    // calls it right after every onKey).
    void reset() {
        if (index >= count) {
            index = (byte) (count - 1);
        }
        if (index < 0) {
            index = 0;
        }
        if (column >= columns) {
            column = (byte) (columns - 1);
        }
        if (column < 0) {
            column = 0;
        }
        if (index < offset) {
            offset = index;
        }
        if (pageSize > 0 && index >= offset + pageSize) {
            offset = (byte) (index - pageSize + 1);
        }
        if (offset < 0) {
            offset = 0;
        }
    }

    // One step of value within [0, size), wrapping or stopping at the ends.
    private static byte step(int value, int delta, int size, boolean wrap) {
        if (size <= 0) {
            return 0;
        }
        value += delta;
        if (value < 0) {
            value = wrap ? size - 1 : 0;
        } else if (value >= size) {
            value = wrap ? 0 : size - 1;
        }
        return (byte) value;
    }
}
