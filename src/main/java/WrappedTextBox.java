/**
 * Stateful multi-line wrapped-text widget. It keeps the wrapped text and its
 * metrics in widget state and rewraps incrementally when the text changes.
 */
public class WrappedTextBox extends Widget2 {

    /**
     * This holds the wrap result. Element 7 is the wrapped height, and elements 13 and 15 give the
     * line pitch used in offsetByScaleAt. It is also published under metricsKey after each reflow.
     */
    private int[] layoutCache = null;
    /**
     * This is the width the cache was wrapped for, and -1 when there is no cache. A different
     * width forces a full rewrap.
     */
    private int preferredWidth = -1;
    private boolean layoutDirty = false;
    /**
     * These are the text last wrapped and the index from which it changed. Both are handed to
     * rewrapText for an incremental rewrap.
     */
    private char[] text = null;
    private int dirtyStart = -1;
    /**
     * While the constructor runs, this is still false, so the setPropInternal override skips
     * rewrapping. The constructor then reflows once itself.
     */
    private final boolean ready;

    public WrappedTextBox(TreeNode key, int font, char[] data, int align) {
        // Starts out screen-sized, with each side at least 1.
        super(key, 0, 0, Game.screenWidth > 0 ? Game.screenWidth : 1, Game.screenHeight > 0 ? Game.screenHeight : 1);
        WidgetPainter.restoreCachedValues(this, WidgetPainter.fontKey);
        WidgetPainter.restoreCachedValues(this, WidgetPainter.alignKey);
        WidgetPainter.restoreCachedValues(this, WidgetPainter.colorKey);
        if (font >= 0) {
            setIntPropInternal(WidgetPainter.fontKey, font, false);
        }
        if (data != null) {
            setPropInternal(WidgetPainter.textKey, data, false, false);
        }
        if (align != -16) {
            setIntPropInternal(WidgetPainter.alignKey, align, false);
        }
        reflow(getWidth2());
        setPropInternal(WidgetPainter.metricsKey, layoutCache, false, false);
        this.ready = true;
    }

    public WrappedTextBox(char[] data, int align) {
        this(WidgetPainter.textBoxKey, -1, data, align);
    }

    public int computeWidth(int h) {
        return Game.screenWidth > 0 ? Game.screenWidth : 1;
    }

    public int computeHeight(int w) {
        // An unconstrained query reuses the last wrap width, so asking for the height does not
        // force a rewrap at screen width.
        if (w == -1 && this.preferredWidth > 0) {
            w = this.preferredWidth;
        }
        return reflow(w > 0 ? w : Game.screenWidth > 0 ? Game.screenWidth : 1);
    }

    public boolean setSize(int w, int h) {
        boolean result = super.setSize(w, h);
        if (result) {
            reflow(getWidth2());
            setProp(WidgetPainter.metricsKey, this.layoutCache);
        }
        return result;
    }

    // Rounds the offset to a line boundary above (direction < 0) or below, relative to the aligned text top.
    public final int offsetByScaleAt(int offset, int lineHeight, int direction) {
        int metricsOffset = ((int[]) getProp(WidgetPainter.metricsKey))[7];
        // Align value 4 uses the offset as is, and 8 measures from the top of bottom-aligned text.
        // Any other value measures from the top of vertically centered text.
        int align = getIntProp(WidgetPainter.alignKey) & 0xc;
        int col;
        switch (align) {
            case 4:
                col = offset;
                break;
            case 8:
                col = offset - (getHeight2() - metricsOffset);
                break;
            default:
                col = offset - (getHeight2() - metricsOffset) / 2;
                break;
        }
        int col2 = Game.fontHeight(((int[]) getProp(WidgetPainter.metricsKey))[13]);
        col2 += ((int[]) getProp(WidgetPainter.metricsKey))[15];
        // The line pitch is the font height plus element 15. With a pitch of 10, direction < 0
        // maps col 25 to 20 and col 20 to 10. Otherwise, with a lineHeight of 10, col 25 maps to
        // 30. The final term shifts the result back to the widget's coordinates.
        if (direction < 0) {
            return ((col + col2 - 1) / col2 - 1) * col2 + (offset - col);
        } else {
            return ((col + lineHeight) / col2 + 1) * col2 - lineHeight + (offset - col);
        }
    }

    public final boolean setPropInternal(TreeNode key, Object value, boolean notify, boolean markIconDirty) {
        boolean result = super.setPropInternal(key, value, notify, markIconDirty);
        if (!result || !this.ready) {
            return result;
        }
        // A font change drops the whole cache, forcing a full wrap. A text change keeps the cache
        // but marks it dirty from -1 so the wrap can be patched.
        if (key == WidgetPainter.fontKey) {
            reset();
            reflow(getWidth2());
            setPropInternal(WidgetPainter.metricsKey, this.layoutCache, notify, false);
        } else if (key == WidgetPainter.textKey) {
            markDirty(-1);
            reflow(getWidth2());
            setPropInternal(WidgetPainter.metricsKey, this.layoutCache, notify, false);
        }
        return result;
    }

    public final void setText(char[] data, int start, boolean notify, boolean markIconDirty) {
        // Bypasses the override so the rewrap starts at the caller's start index rather than at
        // -1.
        boolean result = super.setPropInternal(WidgetPainter.textKey, data, false, markIconDirty);
        if (!result || !this.ready) {
            return;
        }
        markDirty(start);
        reflow(getWidth2());
        setPropInternal(WidgetPainter.metricsKey, this.layoutCache, false, false);
    }

    public final WrappedTextBox setRowCount(int rows) {
        setIntProp(WidgetPainter.colorKey, rows);
        return this;
    }

    private int reflow(int w) {
        char[] data = (char[]) getProp(WidgetPainter.textKey);
        if (data == null) {
            reset();
            return 1;
        } else {
            // The cache is reused unchanged only when it exists, the width matches and it is not
            // dirty. The same width with dirty text is patched, while a new width gets a full wrap
            // and is recorded.
            if (!(this.layoutCache != null && preferredWidth == w && !this.layoutDirty)) {
                int font = getIntProp(WidgetPainter.fontKey);
                boolean refresh = false;
                if (this.layoutCache != null && preferredWidth == w) {
                    this.layoutCache = Game.rewrapText(this.text, this.layoutCache, this.dirtyStart, data, '\000', w, Integer.MAX_VALUE, font, Game.fonts[font], true);
                    refresh = true;
                }
                if (!refresh) {
                    this.layoutCache = Game.wrapText(data, '\000', w, Integer.MAX_VALUE, font, Game.fonts[font], true);
                    preferredWidth = w;
                }
                this.layoutDirty = false;
                this.text = data;
                this.dirtyStart = -1;
            }
            return this.layoutCache[7];
        }
    }

    private void markDirty(int start) {
        // With no cache there is nothing to patch, and the next reflow performs a full wrap
        // instead.
        if (this.layoutCache == null) {
            return;
        } else {
            this.layoutDirty = true;
            this.dirtyStart = start;
            return;
        }
    }

    private void reset() {
        this.layoutCache = null;
        preferredWidth = -1;
        this.layoutDirty = false;
        this.text = null;
        this.dirtyStart = -1;
    }
}
