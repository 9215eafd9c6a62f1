import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * The game's canvas: main loop, drawing, texts, records, the crossword engine and the play screen,
 * and the phone services the page browser calls.
 */
public class Game extends Canvas implements Runnable {

    // ---- canvas, main loop and input ----

    static MIDlet midlet;
    static Display display;
    /** 5 = a crossword on screen, 6 = main menu (changeState sets it). */
    static int state;
    /** Set by shutdown(): every loop, nested ones too, ends. */
    static boolean quitting;
    /** Exit flag of the modal wait in redrawScreen: Navigator.tick sets it once the overlay has closed. */
    static boolean modalDone;
    /** Code and time of the last key press (TextEditor's multi-tap reads and writes them). */
    static int currentKey;
    static long keyPressMillis;
    /** Canvas size: the layout size and the base of the per-mille units. */
    static int screenWidth;
    static int screenHeight;
    static int scaleWidth;
    static int scaleHeight;

    private static final int FRAME_MILLIS = 40;
    private static Game gameCanvas;
    private static Thread gameThread;
    private static boolean exiting;
    private static long lastFrame;
    /** Guards the input buffer and keeps paints from other threads out of a running frame. */
    private static final Object paintLock = new Object();
    private static volatile boolean idle;
    private static volatile boolean painting;
    private static volatile boolean missedPaint;
    private static volatile boolean resized;
    /** Input from the event thread, three ints each: kind (0 key press, 1 key release, 2/3/4 pointer press/drag/release), a, b. */
    private static int[] input = new int[96];
    private static int inputCount;

    public Game(MIDlet m, Display d) {
        midlet = m;
        display = d;
        gameCanvas = this;
    }

    /** Called by every startApp: shows the canvas and starts the game thread the first time. */
    public void start() {
        setFullScreenMode(true);
        display.setCurrent(this);
        // The size is taken again at every start.
        setScreenSize(getWidth(), getHeight());
        // startApp can run again after a pause, but the thread starts only once.
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    public void run() {
        try {
            // A RuntimeException in startup is printed, and the loop still runs with whatever got
            // loaded.
            startup();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        while (!quitting) {
            frame();
            rest();
        }
    }

    private static void startup() {
        setScreenSize(gameCanvas.getWidth(), gameCanvas.getHeight());
        openStore();
        // Texts and fonts[0] are set up before loadData, which may change the level and lay the
        // screens out again.
        texts = loadTexts("/texts.txt");
        setLevelIndex(level);
        frameImage = loadImage("/frame.png", -1, 0, 0);
        loadData();
        TextEditor.loadCharSets(readText("/keypad.txt"), 0);
        Navigator.painter = new GameResources();
        GameResources.loadResources();
        LoadingScreen.showStartScreen();
        changeState(6, true);
    }

    /** One pass of the main loop: hands the buffered input to Navigator, ticks it and paints. */
    private static void frame() {
        int[] events;
        // The event thread appends under the same lock. Copying lets the events run without
        // holding it.
        synchronized (paintLock) {
            // While idle is false, paints from other threads during the frame only set
            // missedPaint.
            idle = false;
            events = new int[inputCount];
            System.arraycopy(input, 0, events, 0, inputCount);
            inputCount = 0;
        }
        for (int i = 0; i < events.length; i += 3) {
            if (events[i] == 0) {
                // keyPressMillis is the time the frame handles the press, not the time it
                // happened.
                currentKey = events[i + 1];
                keyPressMillis = System.currentTimeMillis();
                Navigator.queueKey(events[i + 1], events[i + 2]);
            } else if (events[i] == 1) {
                Navigator.clearKeyRepeatFlags();
            } else {
                // Kinds 2, 3, 4 become pointer kinds 0 press, 1 drag, 2 release.
                Navigator.queuePointer(events[i] - 2, events[i + 1], events[i + 2]);
            }
        }
        // A resize lays every screen out again and then needs a full repaint.
        if (resized) {
            resized = false;
            Navigator.refreshAll();
            missedPaint = true;
        }
        if (missedPaint) {
            missedPaint = false;
            Navigator.updateVisibility();
        }
        long now = System.currentTimeMillis();
        int dt = (int) (now - lastFrame);
        lastFrame = now;
        try {
            // dt is clamped to 0..1000 ms: a clock set back gives 0, and a 5 s stall counts as 1
            // s.
            Navigator.tick(dt < 0 ? 0 : dt > 1000 ? 1000 : dt);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        paintNow();
    }

    /** Sleeps out the rest of the frame; paints from other threads may run meanwhile. */
    private static void rest() {
        // Example: a frame that took 15 ms sleeps 25 ms. One that took 40 ms or more still sleeps
        // 5 ms, so the event thread gets time.
        long wait = FRAME_MILLIS - (System.currentTimeMillis() - lastFrame);
        synchronized (paintLock) {
            idle = true;
        }
        try {
            Thread.sleep(wait > 5 ? wait : 5);
        } catch (InterruptedException e) {
        }
    }

    static void paintNow() {
        // painting tells paint() that the game itself asked for this paint.
        painting = true;
        gameCanvas.repaint();
        gameCanvas.serviceRepaints();
        painting = false;
    }

    /** The overlay whose modal loop runs innermost; null outside any. */
    private static Object loopOwner;

    /**
     * The nested loop of a modal screen: Navigator.runModal installs a new overlay and calls
     * this, which runs frames until tick sets modalDone. Called while no new overlay stands
     * (MessagePopup painting a change during a load) it only paints.
     */
    static void redrawScreen() {
        Object owner = Navigator.modalScreen != null ? Navigator.modalScreen : Navigator.modalTimer;
        // With no overlay, or the same owner as the running loop, this is a paint, not a new loop.
        if (owner == null || owner == loopOwner) {
            paintNow();
            return;
        }
        // Loops nest, and the outer owner comes back when this one ends.
        Object outer = loopOwner;
        loopOwner = owner;
        modalDone = false;
        while (!modalDone && !quitting) {
            // A page load asked for while the browser was hidden runs inside the page screen's own
            // loop.
            if (PageScreen.pendingNavigate && owner == PageScreen.instance) {
                PageScreen.restore();
            }
            frame();
            rest();
        }
        // Cleared again so the enclosing loop does not end along with this one.
        modalDone = false;
        loopOwner = outer;
    }

    /** One pass of the main loop, at most one a frame time, for callers that block (network reads). */
    static void serviceEvents() {
        // Callers in a blocking read run at most one pass per 40 ms frame.
        if (System.currentTimeMillis() - lastFrame >= FRAME_MILLIS) {
            frame();
        }
    }

    /**
     * Saves the settings, closes the store and ends the loops; runs once. The crossword itself is
     * saved by GameMidlet.destroyApp (when dirty) before it calls this.
     */
    static void shutdown() {
        // Runs once, even if several callers reach it.
        if (quitting) {
            return;
        }
        quitting = true;
        saveSettings();
        closeStore();
    }

    /** Ends the application: GameMidlet.exitRequested runs destroyApp (and so shutdown), then notifyDestroyed. */
    static void quit() {
        // exiting stops a second exit request.
        if (!exiting) {
            exiting = true;
            ((GameMidlet) midlet).exitRequested();
        }
    }

    protected void paint(Graphics g) {
        synchronized (paintLock) {
            // A paint from the platform during a frame is dropped, and the next frame does it
            // again through missedPaint.
            if (!painting) {
                if (!idle) {
                    missedPaint = true;
                    return;
                }
                // a paint the game did not ask for (the platform's or a screenshot's) draws everything
                Navigator.updateVisibility();
            }
            // graphics is valid only during this paint; drawChars and setFontColor use it.
            graphics = g;
            Navigator.paintScreens(g);
        }
    }

    protected void keyPressed(int keyCode) {
        addInput(0, keyCode, actionFor(keyCode));
    }

    protected void keyReleased(int keyCode) {
        addInput(1, keyCode, 0);
    }

    protected void pointerPressed(int x, int y) {
        addInput(2, x, y);
    }

    protected void pointerDragged(int x, int y) {
        addInput(3, x, y);
    }

    protected void pointerReleased(int x, int y) {
        addInput(4, x, y);
    }

    /** Hidden while the page browser is open (a call, WAP, an SMS prompt): the page reloads on return. */
    protected void hideNotify() {
        Navigator.pause();
        // paused marks only a page screen that was hidden; showNotify turns it into a reload.
        PageScreen.paused = PageScreen.instance != null;
    }

    protected void showNotify() {
        missedPaint = true;
        // |= keeps a reload that is already pending.
        PageScreen.pendingNavigate |= PageScreen.paused;
        PageScreen.paused = false;
    }

    protected void sizeChanged(int w, int h) {
        setScreenSize(w, h);
        resized = true;
    }

    private static void setScreenSize(int w, int h) {
        screenWidth = w;
        screenHeight = h;
        scaleWidth = w;
        scaleHeight = h;
    }

    private static void addInput(int kind, int a, int b) {
        synchronized (paintLock) {
            // Room for 32 events; any more between two frames are dropped.
            if (inputCount < input.length) {
                input[inputCount++] = kind;
                input[inputCount++] = a;
                input[inputCount++] = b;
            }
        }
    }

    /** The toolkit's action of a key: 1 up, 2 right, 3 down, 4 left, 9 fire, 10/11 soft keys, 13 case, 14 clear. */
    private static int actionFor(int keyCode) {
        // 35 is the '#' key (Canvas.KEY_POUND).
        switch (keyCode) {
        case -1:
            return 1;
        case -4:
            return 2;
        case -2:
            return 3;
        case -3:
            return 4;
        case -5:
            return 9;
        case -6:
            return 10;
        case -7:
            return 11;
        case 35:
            return 13;
        case -8:
            return 14;
        default:
            return 0;
        }
    }

    /** The key code of an action, the inverse of actionFor (0 if none). */
    static int keyCodeFor(int action) {
        switch (action) {
        case 1:
            return -1;
        case 2:
            return -4;
        case 3:
            return -2;
        case 4:
            return -3;
        case 9:
            return -5;
        case 10:
            return -6;
        case 11:
            return -7;
        case 13:
            return 35;
        case 14:
            return -8;
        default:
            return 0;
        }
    }

    // ---- drawing ----

    /** The clip last set through setClipRect/intersectClip (Navigator's clip stack). */
    static int clipX;
    static int clipY;
    static int clipW;
    static int clipH;
    /** The nine-slice frame of menus, messages and text screens. */
    static Image frameImage;
    /** The Graphics of the paint in progress, for drawChars, setFontColor and drawTextLayout. */
    private static Graphics graphics;

    static void setClipRect(Graphics g, int x, int y, int w, int h) {
        clipX = x;
        clipY = y;
        // A negative size becomes 0, an empty clip.
        clipW = w > 0 ? w : 0;
        clipH = h > 0 ? h : 0;
        g.setClip(clipX, clipY, clipW, clipH);
    }

    static void intersectClip(Graphics g, int x, int y, int w, int h) {
        // Example: clip (0, 0, 100, 100) with (50, 20, 80, 30) gives (50, 20, 50, 30).
        int right = min(clipX + clipW, x + w);
        int bottom = min(clipY + clipH, y + h);
        clipX = max(clipX, x);
        clipY = max(clipY, y);
        setClipRect(g, clipX, clipY, right - clipX, bottom - clipY);
    }

    static boolean rectsOverlap(int x, int y, int w, int h, int x2, int y2, int w2, int h2) {
        return x < x2 + w2 && x2 < x + w && y < y2 + h2 && y2 < y + h;
    }

    static void tileImage(Graphics g, Image img, int x, int y, int w, int h) {
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        // Tiles are drawn only inside (x, y, w, h) within the old clip, which is restored
        // afterwards.
        g.clipRect(x, y, w, h);
        for (int ty = y; ty < y + h; ty += img.getHeight()) {
            for (int tx = x; tx < x + w; tx += img.getWidth()) {
                g.drawImage(img, tx, ty, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(cx, cy, cw, ch);
    }

    /** Fills the rectangle with steps bands from c1 to c2, top to bottom (vertical) or left to right. */
    static void fillGradient(Graphics g, int x, int y, int w, int h, int c1, int c2, int steps, boolean vertical) {
        int size = vertical ? h : w;
        for (int i = 0; i < steps; i++) {
            // Band edges for size 10 in 3 steps are 0, 3, 6, 10, so the bands fill size with no
            // gap.
            int from = size * i / steps;
            int to = size * (i + 1) / steps;
            // The colour runs from 0 to 100 %: 3 steps give 0, 50, 100, and a single step uses c1.
            g.setColor(interpolateColor(c1, c2, steps > 1 ? i * 100 / (steps - 1) : 0) & 0xFFFFFF);
            if (vertical) {
                g.fillRect(x, y + from, w, to - from);
            } else {
                g.fillRect(x + from, y, to - from, h);
            }
        }
    }

    // ---- fonts and text size level ----

    /** Text size levels: small, medium, large. */
    static int levelCount = 3;
    static int level = 1;
    /** The font of each font id (only id 0 is used). */
    static Font[] fonts = new Font[1];
    /** Signed side padding of each font's characters. */
    static byte[] charPadding = new byte[1];
    private static final int[] FONT_SIZES = {Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE};

    static void setLevelIndex(int i) {
        // Clamped to 0..levelCount - 1, the index range of FONT_SIZES.
        level = i < 0 ? 0 : i >= levelCount ? levelCount - 1 : i;
        fonts[0] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, FONT_SIZES[level]);
    }

    /** Lays every screen out again with the fonts of the current level. */
    static void applyLevel() {
        Navigator.refreshAll();
        Navigator.updateVisibility();
    }

    static int fontHeight(int f) {
        return fonts[f].getHeight();
    }

    /** Extra space between lines (the fonts' height already has some). */
    static int lineSpacing(int f) {
        return 0;
    }

    static int charWidth(int f, char c, boolean spaced) {
        return fonts[f].charWidth(c);
    }

    static int charsWidth(int f, char[] s, int off, int len) {
        return len > 0 ? fonts[f].charsWidth(s, off, len) : 0;
    }

    /** Draws at the top left corner (x, y) on the Graphics of the paint in progress. */
    static void drawChars(int f, char[] s, int off, int len, int x, int y) {
        if (len > 0) {
            graphics.setFont(fonts[f]);
            graphics.drawChars(s, off, len, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    static void setFontColor(int f, int argb) {
        graphics.setColor(argb & 0xFFFFFF);
    }

    // ---- text layout ----
    // A layout is an int[17 + lines]: [0] line count, [1] widest line, [2] wrap width, [3] offset of
    // the line entries after cell 17 (0), [6] and [7] text height, [13] font id, [14] reading time in
    // ms, [15] extra line spacing, [17 + [3] + i] = start << 16 | length of line i. Lines break at
    // '\n', '\r' and '\\' (the texts' line separator), and where the width runs out: at the last space
    // when words is set, which belongs to neither line.

    static int[] wrapText(char[] s, char c, int width, int maxH, int f, Object font, boolean words) {
        int n = s.length;
        int[] lines = new int[16];
        int count = 0;
        int widest = 0;
        int pos = 0;
        // pos = n + 1 marks the end. A text ending in a break gets an empty last line; an empty
        // text gets no lines.
        while (n > 0 && pos <= n) {
            int start = pos;
            int x = 0;
            int space = -1;
            int i = start;
            while (i < n && !isBreak(s[i])) {
                int w = charWidth(f, s[i], true);
                // i > start makes every line take at least one char, even one wider than width, so
                // the loop always moves on.
                if (x + w > width && i > start) {
                    break;
                }
                if (s[i] == ' ') {
                    space = i;
                }
                x += w;
                i++;
            }
            int len;
            if (i >= n) {
                len = i - start;
                pos = n + 1;
            } else if (isBreak(s[i]) || s[i] == ' ') {
                len = i - start;
                pos = i + 1;
            } else if (words && space > start) {
                len = space - start;
                pos = space + 1;
            } else {
                len = i - start;
                // With no space to break at, the line ends mid-word and the char that did not fit
                // starts the next line.
                pos = i;
            }
            if (count == lines.length) {
                int[] grown = new int[count * 2];
                System.arraycopy(lines, 0, grown, 0, count);
                lines = grown;
            }
            // Example: start 40, length 12 gives 40 << 16 | 12 = 2621452. Lengths must stay below
            // 32768 for the 0x7FFF mask in drawTextLayout.
            lines[count++] = start << 16 | len;
            widest = max(widest, charsWidth(f, s, start, len));
        }
        int[] m = new int[17 + count];
        m[0] = count;
        m[1] = widest;
        m[2] = width;
        // An empty text still takes one line of height.
        m[6] = m[7] = max(count, 1) * (fontHeight(f) + lineSpacing(f));
        m[13] = f;
        // Reading time is 60 ms a char: 50 chars give 3000 ms.
        m[14] = n * 60;
        m[15] = lineSpacing(f);
        System.arraycopy(lines, 0, m, 17, count);
        return m;
    }

    /** Wraps the new text again (in full: the old text and layout are not needed). */
    static int[] rewrapText(char[] old, int[] oldLayout, int dirtyFrom, char[] s, char c, int width, int maxH, int f, Object font, boolean words) {
        return wrapText(s, c, width, maxH, f, font, words);
    }

    private static boolean isBreak(char ch) {
        return ch == '\n' || ch == '\r' || ch == '\\';
    }

    /** Draws a layout with its top left at (x, y); anchor 0 left, 1 centre, 2 right in the wrap width. */
    static void drawTextLayout(int x, int y, int color, int anchor, char[] text, int[] m) {
        int f = m[13];
        int step = fontHeight(f) + m[15];
        for (int i = 0; i < m[0]; i++) {
            int top = y + i * step;
            // A line below the clip ends the loop; lines above it are skipped.
            if (top >= clipY + clipH) {
                break;
            }
            if (top + step <= clipY) {
                continue;
            }
            int start = m[17 + m[3] + i] >>> 16;
            int len = m[17 + m[3] + i] & 0x7FFF;
            int left = x;
            if (anchor != 0) {
                // free is the room left in the wrap width: anchor 1 adds half of it, anchor 2 all
                // of it.
                int free = m[2] - charsWidth(f, text, start, len);
                left += anchor == 1 ? free / 2 : free;
            }
            drawChars(f, text, start, len, left, top);
        }
    }

    // ---- math ----

    static int min(int a, int b) {
        return a < b ? a : b;
    }

    static int max(int a, int b) {
        return a > b ? a : b;
    }

    static int max(int a, int b, int c) {
        return max(max(a, b), c);
    }

    static int abs(int a) {
        return a < 0 ? -a : a;
    }

    static boolean inRange(int v, int lo, int hi) {
        return v >= lo && v <= hi;
    }

    /** a + (b - a) * pct / 100. */
    static int interpolate(int a, int b, int pct) {
        // Integer division truncates: interpolate(0, 255, 50) is 127.
        return a + (b - a) * pct / 100;
    }

    /** interpolate on each of the four ARGB channels. */
    static int interpolateColor(int c1, int c2, int pct) {
        int result = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            // Example: 0xFF000000 to 0xFFFFFFFF at 50 gives 0xFF7F7F7F.
            result |= (interpolate(c1 >>> shift & 0xFF, c2 >>> shift & 0xFF, pct) & 0xFF) << shift;
        }
        return result;
    }

    /** The half-way mix of two colours. */
    static int blend(int c1, int c2) {
        return interpolateColor(c1, c2, 50);
    }

    private static Random random = new Random();

    /** 0 to n - 1. */
    static int randomInt(int n) {
        // >>> 1 clears the sign, so the remainder is 0..n-1. n must be above 0.
        return (random.nextInt() >>> 1) % n;
    }

    static int[] createIntArray(int bits) {
        // Example: 33 bits need (33 + 31) >> 5 = 2 ints.
        return new int[(bits + 31) >> 5];
    }

    static void setFlag(int[] a, int bit, boolean on) {
        if (on) {
            // bit >> 5 picks the int and bit & 31 the bit inside it, so bit 37 is bit 5 of a[1].
            a[bit >> 5] |= 1 << (bit & 31);
        } else {
            a[bit >> 5] &= ~(1 << (bit & 31));
        }
    }

    static boolean getFlag(int[] a, int bit) {
        return (a[bit >> 5] & 1 << (bit & 31)) != 0;
    }

    // ---- texts ----

    /** Scratch text; getText(-2) returns a copy of it. */
    static StringBuffer buffer = new StringBuffer();
    /** /texts.txt, line n = text id n. */
    private static char[][] texts = new char[0][];

    /** A copy of text id (callers may change it), -2 for the buffer, empty for an unknown id. */
    static char[] getText(int id) {
        char[] text;
        if (id == -2) {
            text = new char[buffer.length()];
            buffer.getChars(0, text.length, text, 0);
        } else if (id >= 0 && id < texts.length) {
            text = new char[texts[id].length];
            System.arraycopy(texts[id], 0, text, 0, text.length);
        } else {
            text = new char[0];
        }
        return text;
    }

    static String getTextString(int id) {
        return new String(getText(id));
    }

    static void clearBuffer() {
        buffer.setLength(0);
    }

    /** The append helpers put a space first when spaceBefore is set. */
    static void appendText(int id, boolean spaceBefore) {
        appendChars(getText(id), spaceBefore);
    }

    static void appendChars(char[] s, boolean spaceBefore) {
        if (spaceBefore) {
            buffer.append(' ');
        }
        buffer.append(s);
    }

    static void appendNumber(int n, boolean spaceBefore) {
        appendChars(String.valueOf(n).toCharArray(), spaceBefore);
    }

    /** Appends a value after its label (the text just appended): a space, then the value. */
    static void appendField(int field, char[] value) {
        buffer.append(' ');
        buffer.append(value);
    }

    /** The rows of s between the separators (a separator at the end gives an empty last row). */
    static char[][] split(char[] s, char separator, boolean unused1, boolean unused2) {
        Vector rows = new Vector();
        int start = 0;
        for (int i = 0; i <= s.length; i++) {
            if (i == s.length || s[i] == separator) {
                // Example: "a,,b" gives "a", "", "b". An empty s gives one empty row.
                char[] row = new char[i - start];
                System.arraycopy(s, start, row, 0, row.length);
                rows.addElement(row);
                start = i + 1;
            }
        }
        char[][] result = new char[rows.size()][];
        rows.copyInto(result);
        return result;
    }

    /** The UTF-8 bytes of the first n chars of s (all of them when n < 0). */
    static byte[] toUtf8(String s, int n) {
        // n < 0, or n past the end, takes the whole string.
        int len = n < 0 || n > s.length() ? s.length() : n;
        ByteArrayOutputStream out = new ByteArrayOutputStream(len);
        for (int i = 0; i < len; i++) {
            int c = s.charAt(i);
            // A high surrogate followed by a low one becomes one code point written as four bytes.
            // A lone surrogate is written as three bytes.
            if (c >= 0xD800 && c < 0xDC00 && i + 1 < len && s.charAt(i + 1) >= 0xDC00 && s.charAt(i + 1) < 0xE000) {
                c = 0x10000 + (c - 0xD800 << 10) + (s.charAt(++i) - 0xDC00);
            }
            if (c < 0x80) {
                out.write(c);
            } else if (c < 0x800) {
                // Example: 'é' (0xE9) gives 0xC3 0xA9.
                out.write(0xC0 | c >> 6);
                out.write(0x80 | c & 0x3F);
            } else if (c < 0x10000) {
                out.write(0xE0 | c >> 12);
                out.write(0x80 | c >> 6 & 0x3F);
                out.write(0x80 | c & 0x3F);
            } else {
                out.write(0xF0 | c >> 18);
                out.write(0x80 | c >> 12 & 0x3F);
                out.write(0x80 | c >> 6 & 0x3F);
                out.write(0x80 | c & 0x3F);
            }
        }
        return out.toByteArray();
    }

    /** The lines of a UTF-8 resource. */
    private static char[][] loadTexts(String path) {
        String all = readText(path);
        Vector lines = new Vector();
        int start = 0;
        for (int i = 0; i <= all.length(); i++) {
            if (i == all.length() || all.charAt(i) == '\n') {
                // The \r of a \r\n line end is dropped.
                int end = i > start && all.charAt(i - 1) == '\r' ? i - 1 : i;
                lines.addElement(all.substring(start, end).toCharArray());
                start = i + 1;
            }
        }
        char[][] result = new char[lines.size()][];
        lines.copyInto(result);
        return result;
    }

    /** A UTF-8 resource as a String without a byte order mark ("" if missing). */
    private static String readText(String path) {
        try {
            String text = new String(readResource(path), "UTF-8");
            // A leading U+FEFF is dropped so that text id 0 does not start with it.
            return text.length() > 0 && text.charAt(0) == '\uFEFF' ? text.substring(1) : text;
        } catch (IOException e) {
            return "";
        }
    }

    private static byte[] readResource(String path) throws IOException {
        InputStream in = Game.class.getResourceAsStream(path);
        if (in == null) {
            throw new IOException(path);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        int n;
        // read returns -1 at the end of the stream.
        while ((n = in.read(chunk)) > 0) {
            out.write(chunk, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    // ---- records: one store, each record = writeUTF(name) + data ----

    /** Record name -> record id (Integer) of every record in the store. */
    static Hashtable recordIndex = new Hashtable();
    private static RecordStore store;

    /** Opens the store (if not open) and indexes its records by name. */
    private static synchronized boolean openStore() {
        if (store != null) {
            return true;
        }
        try {
            // The store is created on first use.
            store = RecordStore.openRecordStore("game", true);
            recordIndex.clear();
            RecordEnumeration e = store.enumerateRecords(null, null, false);
            while (e.hasNextElement()) {
                int id = e.nextRecordId();
                // Every record starts with its writeUTF name, which is read back here to rebuild
                // the index.
                String name = new DataInputStream(new ByteArrayInputStream(store.getRecord(id))).readUTF();
                recordIndex.put(name, new Integer(id));
            }
            e.destroy();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // store is set to null so the next call tries to open it again.
            store = null;
            return false;
        }
    }

    static synchronized void closeStore() {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (RecordStoreException e) {
            }
            store = null;
        }
    }

    static synchronized boolean recordExists(String name) {
        return openStore() && recordIndex.containsKey(name);
    }

    /** The data of a record, null if there is none. */
    static synchronized byte[] readRecord(String name) {
        Integer id;
        if (!openStore() || (id = (Integer) recordIndex.get(name)) == null) {
            return null;
        }
        try {
            byte[] record = store.getRecord(id.intValue());
            // Skips the name: 2 length bytes plus its UTF bytes. "CD|x" takes 2 + 4 = 6.
            int skip = 2 + ((record[0] & 0xFF) << 8 | record[1] & 0xFF);
            byte[] data = new byte[record.length - skip];
            System.arraycopy(record, skip, data, 0, data.length);
            return data;
        } catch (RecordStoreException e) {
            return null;
        }
    }

    /** Writes (adds or replaces) a record; false if the store is full or fails. */
    static synchronized boolean writeRecord(String name, byte[] data) {
        if (!openStore()) {
            return false;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(name);
            // Null data stores the name alone, which reads back as empty data.
            if (data != null) {
                out.write(data);
            }
            byte[] record = bytes.toByteArray();
            Integer id = (Integer) recordIndex.get(name);
            if (id != null) {
                // For a known name the record is replaced in place, and its id is unchanged.
                store.setRecord(id.intValue(), record, 0, record.length);
            } else {
                recordIndex.put(name, new Integer(store.addRecord(record, 0, record.length)));
            }
            return true;
        } catch (RecordStoreFullException e) {
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    static boolean writeString(String name, String value) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            new DataOutputStream(bytes).writeUTF(value);
            return writeRecord(name, bytes.toByteArray());
        } catch (IOException e) {
            return false;
        }
    }

    /** A record written by writeString, null if there is none. */
    static String readString(String name) {
        byte[] data = readRecord(name);
        try {
            return data == null ? null : new DataInputStream(new ByteArrayInputStream(data)).readUTF();
        } catch (IOException e) {
            return null;
        }
    }

    /** The number of records deleted (0 or 1). */
    static synchronized int deleteRecord(String name) {
        Integer id;
        if (!openStore() || (id = (Integer) recordIndex.get(name)) == null) {
            return 0;
        }
        try {
            store.deleteRecord(id.intValue());
        } catch (RecordStoreException e) {
            return 0;
        }
        recordIndex.remove(name);
        return 1;
    }

    static synchronized void deleteRecordsWithPrefix(String prefix) {
        if (!openStore()) {
            return;
        }
        // Names are collected first, because deleteRecord removes entries from recordIndex while
        // it is being enumerated.
        Vector names = new Vector();
        for (Enumeration e = recordIndex.keys(); e.hasMoreElements(); ) {
            String name = (String) e.nextElement();
            if (name.startsWith(prefix)) {
                names.addElement(name);
            }
        }
        for (int i = 0; i < names.size(); i++) {
            deleteRecord((String) names.elementAt(i));
        }
    }

    // ---- images ----

    /** A PNG resource, null if it cannot be read (the three ints are not needed here). */
    static Image loadImage(String path, int unused1, int unused2, int unused3) {
        try {
            return Image.createImage(path);
        } catch (IOException e) {
            return null;
        }
    }

    /** The images of a set file: u8 count, then per image u16 length and the PNG bytes; null if unreadable. */
    static Image[] loadImageSet(String path, Object unused1, int unused2, int unused3) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(readResource(path)));
            // The count is an unsigned byte, so at most 255 images.
            Image[] images = new Image[in.readUnsignedByte()];
            for (int i = 0; i < images.length; i++) {
                byte[] png = new byte[in.readUnsignedShort()];
                in.readFully(png);
                images[i] = Image.createImage(png, 0, png.length);
            }
            return images;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    // ---- crossword engine, lists, settings, play screen ----

    /** Grid size with a 1-cell border all round; a cell's index is x + y * gridWidth. */
    static int gridWidth;
    static int gridHeight;
    /** Entered letters: the low 16 bits hold the letter (0 = empty), bit 16 marks one a check found wrong. */
    static int[] cells;
    /** The letter of each cell, 0 for blocks and the border; null while no crossword is loaded. */
    static int[] solution;
    /** The cursor cell and its direction (0 across, 1 down). */
    static int cursorIndex;
    static int direction;
    /** Bordered x/y of the first and last cell of the word under the cursor. */
    static int wordStartX;
    static int wordStartY;
    static int wordEndX;
    static int wordEndY;
    /** First inner column and row shown on the play screen. */
    static int viewX;
    static int viewY;
    /** Cursor and direction the clue was last worked out for; -1 forces a new one. */
    static int prevCursorIndex = -1;
    static int prevDirection = -1;
    /** The clue of the cursor's word and the labels ("12 Across") of the words through the cursor cell. */
    static char[] clueText = new char[0];
    static char[] acrossLabel = new char[0];
    static char[] downLabel = new char[0];
    /** Per crossword: hints left (HINTS_PER_CROSSWORD less those used), hints used, cells they changed. */
    static int hints;
    static int hintsUsed;
    static int revealedCount;
    static boolean solved;
    static boolean editable;
    /** Progress not saved yet. */
    static boolean dirty;
    /** Stars given, 0 = not rated, else 1..10, and the comment; both kept per crossword. */
    static int rating;
    static String ratingComment = "";
    /** Crossword in play ("" = none), and the one a page download delivered last. */
    static String currentName = "";
    static String downloadedName;
    /** Crossword names, their packed values (state | f1 << 8 | f2 << 16), names waiting for an upload. */
    static Vector crosswordNames = new Vector();
    static Vector crosswordStates = new Vector();
    static Vector pendingUploads = new Vector();
    /** Theme name -> Integer: how many crosswords use its CS| skin records. */
    static Hashtable skins = new Hashtable();
    /** Skin sizes, the cell size in px; cellSize is the one in use. */
    static int[] cellSizes = {16, 20};
    static int cellSize = 16;
    /** Check when full, show the clue bar, highlight the word, clue numbers, mark wrong letters, clue bar on top. */
    static boolean checkWhenFull = true;
    static boolean showClueBar = true;
    static boolean highlightWord = true;
    static boolean showClueNumbers;
    static boolean markWrongLetters = true;
    static boolean clueBarOnTop = true;
    /** Input mode: (false, false) stay, (true, true) advance skipping filled cells, (true, false) advance. */
    static boolean moveAfterInput = true;
    static boolean skipFilledCells;
    /** List icons: [0] difficulty 0..3, [1] grid size 0..2. */
    static Image[][] imageGrid;
    /** The play screen, at the bottom of the screen stack. */
    static PointerHandler gameScreen;
    /** Held keys repeat on the play screen. */
    static boolean keyRepeatToGame = true;

    /** Hints each crossword brings. */
    private static final int HINTS_PER_CROSSWORD = 5;
    /** Flag on a cell whose letter a check found wrong. */
    private static final int WRONG_LETTER = 0x10000;
    private static int crosswordId;
    private static String crosswordTheme = "";
    /** Clues and the first cells of their words, both in row-major order of the first cell. */
    private static char[][] acrossClues;
    private static char[][] downClues;
    private static int[] acrossStarts;
    private static int[] downStarts;
    /** Clue number of each cell that starts a word, else 0. */
    private static int[] clueNumbers;
    /** Cursor read from the progress record, placed by initGrid. */
    private static int savedCursor = -1;
    private static int savedDirection;
    /** Size of the loaded crossword (prepareFile sizes gridWidth/gridHeight for another one). */
    private static int loadedWidth;
    private static int loadedHeight;
    /** The play screen shows the solution until the next key. */
    private static boolean showSolution;
    /** Skin strip of the theme: empty cell, block, cursor cell, word cell; null = drawn look. */
    private static Image skinImage;
    /** Label and clue as the clue bar shows them. */
    private static char[] clueBarText = new char[0];
    /** Last multi-tap key, the cell it wrote, the letter index and the time. */
    private static int tapKey;
    private static int tapCell = -1;
    private static int tapIndex;
    private static long tapTime;
    /** Fields of the crossword parseCrossword read last. */
    private static int parsedId;
    private static int parsedDifficulty;
    private static int parsedWidth;
    private static int parsedHeight;
    private static String parsedTheme;
    private static int[] parsedGrid;
    private static char[][] parsedAcross;
    private static char[][] parsedDown;

    /**
     * Reads a CW| record: UTF title, int id, byte f1 (0..3), UTF theme, byte W, byte H, UTF grid
     * (W*H chars row-major, '#' block, A-Z), short n + n UTF across clues, short m + m UTF down
     * clues. False for bad data, a letter in no word, clue counts that differ from the grid's words,
     * and grids the clue walk cannot go round: across words all in one row, down words all in one
     * column.
     */
    private static boolean parseCrossword(byte[] data) {
        if (data == null) {
            return false;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            in.readUTF();
            int id = in.readInt();
            int difficulty = in.readByte();
            String theme = in.readUTF();
            int w = in.readByte();
            int h = in.readByte();
            String grid = in.readUTF();
            // W and H are signed bytes and only 2..60 pass. The grid string must hold exactly W*H
            // chars.
            if (difficulty < 0 || difficulty > 3 || w < 2 || h < 2 || w > 60 || h > 60 || grid.length() != w * h) {
                return false;
            }
            int gw = w + 2;
            int[] letters = new int[gw * (h + 2)];
            for (int i = 0; i < w * h; i++) {
                char c = grid.charAt(i);
                if (c != '#') {
                    if (c < 'A' || c > 'Z') {
                        return false;
                    }
                    // Inner cell (i % w, i / w) moves one right and one down into the bordered
                    // grid. With w = 5 (gw = 7), grid char 7 lands at 3 + 2 * 7 = 17.
                    letters[i % w + 1 + (i / w + 1) * gw] = c;
                }
            }
            // A negative count throws, and the catch below turns that into false.
            char[][] across = new char[in.readShort()][];
            for (int i = 0; i < across.length; i++) {
                across[i] = in.readUTF().toCharArray();
            }
            char[][] down = new char[in.readShort()][];
            for (int i = 0; i < down.length; i++) {
                down[i] = in.readUTF().toCharArray();
            }
            int acrossWords = 0;
            int downWords = 0;
            int acrossRow = -1;
            int downColumn = -1;
            boolean acrossSpread = false;
            boolean downSpread = false;
            for (int i = 0; i < letters.length; i++) {
                if (letters[i] == 0) {
                    continue;
                }
                // The border of zeros means a letter cell's four neighbours are always in range. A
                // letter with no neighbour in either direction belongs to no word.
                boolean inAcross = letters[i - 1] != 0 || letters[i + 1] != 0;
                boolean inDown = letters[i - gw] != 0 || letters[i + gw] != 0;
                if (!inAcross && !inDown) {
                    return false;
                }
                // A word starts where a letter has a blank before it. Starts are met in row-major
                // order, the order loadCrossword uses to pair them with the clues.
                if (inAcross && letters[i - 1] == 0) {
                    acrossWords++;
                    // Spread is set once word starts are seen in two different rows (down:
                    // columns). Both flags must be set or the grid is refused.
                    acrossSpread |= acrossRow != -1 && acrossRow != i / gw;
                    acrossRow = i / gw;
                }
                if (inDown && letters[i - gw] == 0) {
                    downWords++;
                    downSpread |= downColumn != -1 && downColumn != i % gw;
                    downColumn = i % gw;
                }
            }
            // The clue counts must equal the word counts, because loadCrossword pairs the k-th
            // start with the k-th clue by index.
            if (acrossWords != across.length || downWords != down.length || !acrossSpread || !downSpread) {
                return false;
            }
            parsedId = id;
            parsedDifficulty = difficulty;
            parsedWidth = w;
            parsedHeight = h;
            parsedTheme = theme;
            parsedGrid = letters;
            parsedAcross = across;
            parsedDown = down;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Checks a downloaded CW| record before it is stored. */
    static boolean isValidCrossword(byte[] data) {
        return parseCrossword(data);
    }

    /** One byte a character (Latin-1): stored bytes to the text PageScreen uploads. */
    static String decodeText(byte[] data) {
        char[] text = new char[data.length];
        for (int i = 0; i < data.length; i++) {
            // & 0xff reads each byte as a char 0..255.
            text[i] = (char) (data[i] & 0xff);
        }
        return new String(text);
    }

    /** The inverse of decodeText: a character to one byte. */
    static byte[] decodeData(String text) {
        byte[] data = new byte[text.length()];
        for (int i = 0; i < data.length; i++) {
            // (byte) keeps the low 8 bits of each char, so chars 0..0xFF come back unchanged
            // through decodeText.
            data[i] = (byte) text.charAt(i);
        }
        return data;
    }

    /**
     * Loads CW|name into the grid, solution and clues, and the progress from CD|name: cells,
     * counters, rating and comment, and the cursor initGrid places. False if CW| is missing or bad.
     */
    static boolean loadCrossword(String name) {
        // Cleared first so that a failed load leaves no crossword open. solution is only set again
        // at the very end.
        solution = null;
        showSolution = false;
        solved = false;
        editable = true;
        dirty = false;
        if (!parseCrossword(readRecord("CW|" + name))) {
            return false;
        }
        crosswordId = parsedId;
        crosswordTheme = parsedTheme;
        acrossClues = parsedAcross;
        downClues = parsedDown;
        // Both sizes include the border. loadedWidth/loadedHeight keep them when prepareFile
        // changes gridWidth/gridHeight.
        gridWidth = loadedWidth = parsedWidth + 2;
        gridHeight = loadedHeight = parsedHeight + 2;
        int[] letters = parsedGrid;
        clueNumbers = new int[letters.length];
        acrossStarts = new int[acrossClues.length];
        downStarts = new int[downClues.length];
        int number = 0;
        int across = 0;
        int down = 0;
        for (int i = 0; i < letters.length; i++) {
            if (letters[i] == 0) {
                continue;
            }
            // This is the same walk as parseCrossword, so acrossStarts[k] and downStarts[k] match
            // acrossClues[k] and downClues[k].
            boolean startsAcross = letters[i - 1] == 0 && letters[i + 1] != 0;
            boolean startsDown = letters[i - gridWidth] == 0 && letters[i + gridWidth] != 0;
            if (startsAcross || startsDown) {
                // One number per starting cell, shared by an across and a down word that begin
                // there.
                clueNumbers[i] = ++number;
            }
            if (startsAcross) {
                acrossStarts[across++] = i;
            }
            if (startsDown) {
                downStarts[down++] = i;
            }
        }
        cells = new int[letters.length];
        hintsUsed = 0;
        revealedCount = 0;
        rating = 0;
        ratingComment = "";
        savedCursor = -1;
        savedDirection = 0;
        byte[] data = readRecord("CD|" + name);
        if (data != null) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                in.readInt();
                hintsUsed = in.readUnsignedShort();
                revealedCount = in.readUnsignedShort();
                rating = in.readByte();
                // Masked to 0 or 1, the only two directions.
                savedDirection = in.readByte() & 1;
                savedCursor = in.readUnsignedShort();
                in.readInt();
                in.readInt();
                in.readInt();
                byte[] comment = new byte[in.readUnsignedShort()];
                in.readFully(comment);
                ratingComment = decodeText(comment);
                // The cells are taken only when the stored count equals this grid's W*H. Otherwise
                // every entry starts empty.
                if (in.readUnsignedShort() == parsedWidth * parsedHeight) {
                    for (int y = 1; y <= parsedHeight; y++) {
                        for (int x = 1; x <= parsedWidth; x++) {
                            // Stored letters are upper-cased, and bytes stored for block cells are
                            // dropped.
                            int letter = Character.toUpperCase((char) in.readUnsignedByte());
                            if (letters[x + y * gridWidth] != 0) {
                                cells[x + y * gridWidth] = letter;
                            }
                        }
                    }
                }
            } catch (IOException e) {
                // a short record keeps what was read
            }
        }
        // Never below 0, even if the record counts more hints used than HINTS_PER_CROSSWORD.
        hints = max(0, HINTS_PER_CROSSWORD - hintsUsed);
        prevCursorIndex = -1;
        prevDirection = -1;
        // Set last, so methods that test solution for null see the crossword only once it is
        // complete.
        solution = letters;
        return true;
    }

    /** Sets gridWidth/gridHeight to the size of CW|name, for its blank progress reservation. */
    static void prepareFile(String name, boolean blank) {
        if (parseCrossword(readRecord("CW|" + name))) {
            gridWidth = parsedWidth + 2;
            gridHeight = parsedHeight + 2;
        }
    }

    /**
     * Fills the values of a name just added to the list: f1 = the CW difficulty, f2 = the grid size
     * (0 up to 100 cells, 1 up to 225, 2 above), state = the one in a delivered CD| header (bytes
     * 16-19), else 0. Puts back the loaded crossword's size that prepareFile changed.
     */
    static void registerName(String name) {
        int index = crosswordNames.indexOf(name);
        if (index >= 0 && parseCrossword(readRecord("CW|" + name))) {
            byte[] data = readRecord("CD|" + name);
            int area = parsedWidth * parsedHeight;
            // Bytes 16-19 of the CD| header are the packed-state int, big-endian, so byte 19 is
            // its low byte: the state field. A header shorter than 24 bytes, or a state outside
            // 0..3, gives 0.
            setValue(index, 0, data != null && data.length >= 24 && data[19] >= 0 && data[19] <= 3 ? data[19] : 0);
            setValue(index, 1, parsedDifficulty);
            // Example: 10 x 10 = 100 gives 0, 15 x 15 = 225 gives 1, 15 x 16 gives 2.
            setValue(index, 2, area <= 100 ? 0 : area <= 225 ? 1 : 2);
        }
        // Puts back the open crossword's size, which prepareFile may have changed for this name.
        if (solution != null) {
            gridWidth = loadedWidth;
            gridHeight = loadedHeight;
        }
    }

    /** Keeps the values in step with the names after a delete. */
    static void updateList() {
        // Drops extra values at the end and adds 0 for names without a value.
        while (crosswordStates.size() > crosswordNames.size()) {
            crosswordStates.removeElementAt(crosswordStates.size() - 1);
        }
        while (crosswordStates.size() < crosswordNames.size()) {
            crosswordStates.addElement(new Integer(0));
        }
    }

    /** The packed value of crossword index: state | f1 << 8 | f2 << 16; 0 out of range. */
    static int getCrosswordState(int index) {
        return index < 0 || index >= crosswordStates.size() ? 0 : ((Integer) crosswordStates.elementAt(index)).intValue();
    }

    /** Field 0 state (0 new, 1 opened, 2 upload under way, 3 solved), 1 difficulty, 2 grid size. */
    static int getValue(int index, int field) {
        // Each field is one byte, so field 1 reads bits 8-15. Example: 0x020103 gives state 3,
        // difficulty 1, size 2.
        return getCrosswordState(index) >> (field << 3) & 0xff;
    }

    static void setValue(int index, int field, int value) {
        // An index out of range is ignored, so the -1 from indexOf for an unlisted name writes
        // nothing.
        if (index >= 0 && index < crosswordStates.size()) {
            int shift = field << 3;
            // The field's byte is cleared before the new one goes in; the value is cut to 8 bits.
            crosswordStates.setElementAt(new Integer(getCrosswordState(index) & ~(0xff << shift) | (value & 0xff) << shift), index);
        }
    }

    static Image getImage(int kind, int value) {
        return imageGrid[kind][value];
    }

    /** Places the cursor (the saved one, else the first across word) on a fresh view. */
    static void initGrid() {
        if (solution == null) {
            return;
        }
        // Fresh cells when the sizes differ, so indexes into cells stay in range.
        if (cells == null || cells.length != solution.length) {
            cells = new int[solution.length];
        }
        prevCursorIndex = -1;
        prevDirection = -1;
        viewX = 0;
        viewY = 0;
        tapCell = -1;
        // The saved cursor counts only if it still lies in a word along the saved direction.
        // Otherwise a scan from cell 0 finds the first across word.
        if (inWord(savedCursor, savedDirection)) {
            moveCursor(savedCursor, savedDirection, 0, false, false, true, true);
        } else {
            moveCursor(0, 0, 1, false, false, true, true);
        }
    }

    /** True if cell i lies in a word (a run of 2 or more letters) along dir. */
    private static boolean inWord(int i, int dir) {
        int step = dir == 0 ? 1 : gridWidth;
        // solution[i] != 0 means i is an inner cell, so i - step and i + step stay inside the
        // bordered array.
        return solution != null && i >= 0 && i < solution.length && solution[i] != 0
                && (solution[i - step] != 0 || solution[i + step] != 0);
    }

    /**
     * Moves the cursor. Mode 0 puts it on index along dir (along the other direction if only that
     * has a word there). Mode 1 puts it on the first cell from index on, inclusive, that lies in a
     * word along dir: across scans row-major, down column-major, both wrap round once; with
     * inWordOnly it scans only the rest of the cursor's word and stays if nothing fits. skipFilled
     * passes over filled cells, scroll brings the word into view, update works out the clue and
     * repaints when the cursor or direction changed.
     */
    static void moveCursor(int index, int dir, int mode, boolean skipFilled, boolean inWordOnly, boolean scroll, boolean update) {
        if (solution == null) {
            return;
        }
        int size = solution.length;
        if (mode == 0) {
            // Mode 0 turns the direction when only the other one has a word at index. If neither
            // has one, the cursor stays.
            if (!inWord(index, dir)) {
                dir = 1 - dir;
            }
            if (inWord(index, dir)) {
                cursorIndex = index;
                direction = dir;
            }
        } else if (inWordOnly) {
            // Uses the current direction and the word end worked out by the last move. An index
            // past that end runs no pass, and the cursor stays.
            int step = direction == 0 ? 1 : gridWidth;
            int end = wordEndX + wordEndY * gridWidth;
            for (int i = index; i <= end; i += step) {
                if (!skipFilled || (cells[i] & 0xffff) == 0) {
                    cursorIndex = i;
                    break;
                }
            }
        } else {
            // An index off the grid starts the scan at cell 0.
            if (index < 0 || index >= size) {
                index = 0;
            }
            // position in scan order: row-major across, column-major down
            int position = dir == 0 ? index : index % gridWidth * gridHeight + index / gridWidth;
            // At most size steps: every cell is tried once, wrapping from the last position to 0.
            for (int n = 0; n < size; n++, position = (position + 1) % size) {
                int i = dir == 0 ? position : position / gridHeight + position % gridHeight * gridWidth;
                if (inWord(i, dir) && (!skipFilled || (cells[i] & 0xffff) == 0)) {
                    cursorIndex = i;
                    direction = dir;
                    break;
                }
            }
        }
        int step = direction == 0 ? 1 : gridWidth;
        int start = cursorIndex;
        int end = cursorIndex;
        // Outside a word, the start and end are the cursor cell itself.
        if (inWord(cursorIndex, direction)) {
            while (solution[start - step] != 0) {
                start -= step;
            }
            while (solution[end + step] != 0) {
                end += step;
            }
        }
        wordStartX = start % gridWidth;
        wordStartY = start / gridWidth;
        wordEndX = end % gridWidth;
        wordEndY = end / gridWidth;
        if (scroll) {
            int cell = cellSize;
            // Coordinates are passed without the border (minus 1), because viewX/viewY count inner
            // columns and rows.
            viewX = scrollAxis(viewX, wordStartX - 1, wordEndX - 1, cursorIndex % gridWidth - 1, gridWidth - 2, screenWidth / cell);
            viewY = scrollAxis(viewY, wordStartY - 1, wordEndY - 1, cursorIndex / gridWidth - 1, gridHeight - 2,
                    (screenHeight - clueBarHeight()) / cell);
        }
        // prevCursorIndex = -1 forces the clue to be worked out and the grid repainted.
        if (update && (cursorIndex != prevCursorIndex || direction != prevDirection)) {
            prevCursorIndex = cursorIndex;
            prevDirection = direction;
            updateClue();
        }
    }

    /** First shown row or column that keeps the word, and at least the cursor, in view. */
    private static int scrollAxis(int view, int start, int end, int cursor, int size, int visible) {
        // Example: size 15, visible 10, view 0, word 8..12. End 12 lies past 9, so view becomes 3;
        // start 8 is already in view; clamped to 0..5, view stays 3. A grid that fits always shows
        // from 0.
        if (size <= visible || visible < 1) {
            return 0;
        }
        if (end >= view + visible) {
            view = end - visible + 1;
        }
        // When the word is longer than the view, the start wins over the end. The cursor check
        // then moves the view back so the cursor stays shown.
        if (start < view) {
            view = start;
        }
        if (cursor >= view + visible) {
            view = cursor - visible + 1;
        }
        return max(0, min(view, size - visible));
    }

    /**
     * Sets acrossLabel and downLabel for the words through the cursor cell, clueText for the one
     * along direction, and repaints the clue bar and grid.
     */
    static void updateClue() {
        clueText = new char[0];
        acrossLabel = new char[0];
        downLabel = new char[0];
        for (int dir = 0; dir < 2; dir++) {
            if (!inWord(cursorIndex, dir)) {
                continue;
            }
            int step = dir == 0 ? 1 : gridWidth;
            int start = cursorIndex;
            while (solution[start - step] != 0) {
                start -= step;
            }
            int[] starts = dir == 0 ? acrossStarts : downStarts;
            // The label is the clue number, a space, then text 62 (across) or 63 (down).
            char[] number = (clueNumbers[start] + " ").toCharArray();
            char[] name = getText(dir == 0 ? 62 : 63);
            char[] label = new char[number.length + name.length];
            System.arraycopy(number, 0, label, 0, number.length);
            System.arraycopy(name, 0, label, number.length, name.length);
            if (dir == 0) {
                acrossLabel = label;
            } else {
                downLabel = label;
            }
            for (int k = 0; k < starts.length; k++) {
                // clueText comes only from the word along the cursor's direction, though both
                // labels are set.
                if (starts[k] == start && dir == direction) {
                    clueText = (dir == 0 ? acrossClues : downClues)[k];
                }
            }
        }
        char[] label = direction == 0 ? acrossLabel : downLabel;
        // Clue bar text: the label, ": ", then the clue.
        char[] text = new char[label.length + 2 + clueText.length];
        System.arraycopy(label, 0, text, 0, label.length);
        text[label.length] = ':';
        text[label.length + 1] = ' ';
        System.arraycopy(clueText, 0, text, label.length + 2, clueText.length);
        clueBarText = text;
        redrawGrid();
    }

    /** A hint can be spent: a crossword is open for input, not solved, and hints are left. */
    static boolean hasHints() {
        return solution != null && editable && !solved && hints > 0;
    }

    /**
     * Compares every letter with the solution. All right: the crossword is solved (state 3, queued
     * for upload, saved), note 64 says so, and true is returned. Otherwise false; unless silent,
     * the wrong letters are marked and note 94 (some marked) or 65 (letters missing) says so.
     */
    static boolean checkSolution(boolean silent) {
        if (solution == null) {
            return false;
        }
        boolean right = true;
        boolean marked = false;
        for (int i = 0; i < solution.length; i++) {
            // The low 16 bits hold the letter, so a WRONG_LETTER mark from an earlier check does
            // not count.
            if (solution[i] != 0 && (cells[i] & 0xffff) != solution[i]) {
                right = false;
                // Empty cells are wrong but never marked. marked chooses note 94 over 65.
                if (!silent && markWrongLetters && (cells[i] & 0xffff) != 0) {
                    cells[i] |= WRONG_LETTER;
                    marked = true;
                }
            }
        }
        if (!right) {
            if (!silent) {
                redrawGrid();
                showNote(marked ? 94 : 65);
            }
            return false;
        }
        // State 3 is set before saveGame(true), which writes the packed state into the CD| header.
        // The name is queued for upload only once.
        solved = true;
        editable = false;
        restoreSolved(true);
        setValue(crosswordNames.indexOf(currentName), 0, 3);
        saveStates();
        GameMenu.recreate(2);
        if (!pendingUploads.contains(currentName)) {
            pendingUploads.addElement(currentName);
        }
        saveUploads();
        saveGame(true);
        showNote(64);
        return true;
    }

    /** Shows text id over the next menu without waiting, as GameMenu shows its notes (a tip screen). */
    private static void showNote(int textId) {
        LoadingScreen.suppressed = true;
        LoadingScreen.show(textId, -1, false);
    }

    /** Fills every letter cell from the solution (a solved crossword). */
    static void restoreSolved(boolean redraw) {
        if (solution == null) {
            return;
        }
        for (int i = 0; i < solution.length; i++) {
            // Copying the solution also clears every WRONG_LETTER mark.
            cells[i] = solution[i];
        }
        if (redraw) {
            redrawGrid();
        }
    }

    /** Shows the solution on the play screen until the next key (note 93); a solved grid shows it already. */
    static void viewSolution(boolean isSolved) {
        showSolution = solution != null && !isSolved;
        if (showSolution) {
            showNote(93);
        }
        redrawGrid();
    }

    /** Clears every letter; all = true also gives back the hints and clears the counters. */
    static void resetGrid(boolean all) {
        if (solution == null) {
            return;
        }
        for (int i = 0; i < cells.length; i++) {
            cells[i] = 0;
        }
        if (all) {
            hintsUsed = 0;
            revealedCount = 0;
            hints = HINTS_PER_CROSSWORD;
        }
        tapCell = -1;
        dirty = true;
        redrawGrid();
    }

    /** Repaints the play screen (grid and clue bar). */
    static void redrawGrid() {
        if (gameScreen != null) {
            gameScreen.refresh();
        }
    }

    /** Puts the cursor on a word, scrolls it into view, works out the clue and repaints. */
    static void refreshView() {
        if (solution == null) {
            return;
        }
        // prepareFile may have sized gridWidth/gridHeight for another crossword, so the loaded
        // size comes back before the cursor moves.
        gridWidth = loadedWidth;
        gridHeight = loadedHeight;
        prevCursorIndex = -1;
        prevDirection = -1;
        if (inWord(cursorIndex, 0) || inWord(cursorIndex, 1)) {
            moveCursor(cursorIndex, direction, 0, false, false, true, true);
        } else {
            moveCursor(0, 0, 1, false, false, true, true);
        }
    }

    /** A step of the game (0 open, 1 leave, 8 hint, 9 option, 10 reset/delete, 11 sort, 13 sms): repaints. */
    static void notifyChange(int change) {
        redrawGrid();
    }

    /** Help: 0 from the game menu shows the keys (text 90), 1 on a crossword's first open how to play (78). */
    static void showHelp(int reason) {
        if (reason == 0) {
            new MessagePanel(90, 12, null, false, null).showModal();
        } else {
            new MessagePanel(78, 24, null, false, null).showModal();
        }
    }

    /**
     * 5: the play screen takes the keys. 6: saves the game and, if show, runs the main menu (0)
     * over the play screen.
     */
    static void changeState(int newState, boolean show) {
        if (gameScreen == null) {
            gameScreen = new PointerHandler();
        }
        // Progress is saved before the menu takes over.
        if (newState == 6) {
            saveCurrent();
            state = 6;
            // The play screen is pushed only once; it stays at the bottom behind the menus.
            if (!Navigator.screens.contains(gameScreen)) {
                Navigator.showScreen(gameScreen, true);
            }
            if (show) {
                GameMenu.runMenu(0);
            }
            return;
        }
        state = newState;
        Navigator.showScreen(gameScreen, true);
        refreshView();
        redrawGrid();
    }

    /** Uses the skin of the given cell size: loads its tiles and scrolls the cursor back into view. */
    static void setSkin(int size) {
        // cellSize is set before the cursor moves, so scrolling counts in the new cell size.
        cellSize = size;
        loadSkin(size);
        if (solution != null) {
            prevCursorIndex = -1;
            moveCursor(cursorIndex, direction, 0, false, false, true, true);
        }
        redrawGrid();
    }

    /** Loads CS|theme|size, a PNG strip of 4 tiles of size px; without one the grid is drawn plain. */
    static void loadSkin(int size) {
        skinImage = null;
        // The record name is CS|theme|size. A crossword without a theme uses the drawn look.
        byte[] data = crosswordTheme.length() > 0 ? readRecord("CS|" + crosswordTheme + "|" + size) : null;
        if (data != null) {
            try {
                Image strip = Image.createImage(data, 0, data.length);
                // A strip narrower than 4 tiles of size px, or shorter than one, is not used.
                if (strip.getWidth() >= 4 * size && strip.getHeight() >= size) {
                    skinImage = strip;
                }
            } catch (Exception e) {
                // not an image: the plain look
            }
        }
    }

    /** Counts the crosswords using a theme; at 0 its skin records go. */
    static void changeThemeRefs(String theme, int delta) {
        Integer refs = (Integer) skins.get(theme);
        int count = (refs == null ? 0 : refs.intValue()) + delta;
        // At 0 or below, the theme is dropped and its CS|theme| records are deleted.
        if (count > 0) {
            skins.put(theme, new Integer(count));
        } else {
            skins.remove(theme);
            deleteRecordsWithPrefix("CS|" + theme + "|");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeShort(skins.size());
            for (Enumeration e = skins.keys(); e.hasMoreElements();) {
                String name = (String) e.nextElement();
                out.writeUTF(name);
                out.writeShort(((Integer) skins.get(name)).intValue());
            }
        } catch (IOException e) {
            // a ByteArrayOutputStream does not fail
        }
        // "themes": short count, then a UTF name and a short count for each theme.
        writeRecord("themes", bytes.toByteArray());
    }

    /**
     * Writes CD|currentName when a crossword is loaded and force or dirty: int CW id, short
     * hintsUsed, short revealedCount, byte rating, byte direction, short cursorIndex, int 0, int
     * packed state, int 0, short n + n comment bytes (n <= 99), short m + one byte per inner cell
     * row-major (0 empty or block, else the letter). A name in state 2 or 3 is queued for upload.
     */
    static void saveGame(boolean force) {
        // Reads as: no crossword, no name, or neither forced nor dirty.
        if (solution == null || currentName.length() == 0 || !force && !dirty) {
            return;
        }
        int index = crosswordNames.indexOf(currentName);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeInt(crosswordId);
            out.writeShort(hintsUsed);
            out.writeShort(revealedCount);
            out.writeByte(rating);
            out.writeByte(direction);
            out.writeShort(cursorIndex);
            out.writeInt(0);
            out.writeInt(getCrosswordState(index));
            out.writeInt(0);
            byte[] comment = decodeData(ratingComment);
            // Count and bytes are capped together at 99, so loadCrossword reads back exactly what
            // was written.
            out.writeShort(min(comment.length, 99));
            out.write(comment, 0, min(comment.length, 99));
            out.writeShort((loadedWidth - 2) * (loadedHeight - 2));
            for (int y = 1; y < loadedHeight - 1; y++) {
                for (int x = 1; x < loadedWidth - 1; x++) {
                    // writeByte keeps the low 8 bits, so the letter is stored but the WRONG_LETTER
                    // bit 16 is not.
                    out.writeByte(cells[x + y * loadedWidth]);
                }
            }
        } catch (IOException e) {
            // a ByteArrayOutputStream does not fail
        }
        // dirty stays set if the store is full or the write fails, so a later save tries again.
        if (writeRecord("CD|" + currentName, bytes.toByteArray())) {
            dirty = false;
        }
        // An unlisted name has index -1, whose state reads 0, so it is not queued.
        if (getValue(index, 0) >= 2 && !pendingUploads.contains(currentName)) {
            pendingUploads.addElement(currentName);
            saveUploads();
        }
    }

    /** Saves the game if it changed. */
    static void saveCurrent() {
        saveGame(false);
    }

    /**
     * "settings": UTF currentName, boolean PageScreen.hasDownloaded, byte level, int cellSize, byte input
     * mode (0 stay, 1 advance skipping filled cells, 2 advance), booleans checkWhenFull, showClueBar, highlightWord,
     * showClueNumbers, markWrongLetters, clueBarOnTop.
     */
    static void saveSettings() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeUTF(currentName);
            out.writeBoolean(PageScreen.hasDownloaded);
            out.writeByte(level);
            out.writeInt(cellSize);
            out.writeByte(moveAfterInput ? skipFilledCells ? 1 : 2 : 0);
            out.writeBoolean(checkWhenFull);
            out.writeBoolean(showClueBar);
            out.writeBoolean(highlightWord);
            out.writeBoolean(showClueNumbers);
            out.writeBoolean(markWrongLetters);
            out.writeBoolean(clueBarOnTop);
        } catch (IOException e) {
            // a ByteArrayOutputStream does not fail
        }
        writeRecord("settings", bytes.toByteArray());
    }

    /** "names": short count + UTF each. */
    static void saveNames() {
        saveList("names", crosswordNames);
    }

    /** "states": short count + int each. */
    static void saveStates() {
        saveList("states", crosswordStates);
    }

    /** "uploads": short count + UTF each. */
    static void saveUploads() {
        saveList("uploads", pendingUploads);
    }

    private static void saveList(String key, Vector list) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeShort(list.size());
            for (int i = 0; i < list.size(); i++) {
                Object item = list.elementAt(i);
                if (item instanceof Integer) {
                    out.writeInt(((Integer) item).intValue());
                } else {
                    out.writeUTF((String) item);
                }
            }
        } catch (IOException e) {
            // a ByteArrayOutputStream does not fail
        }
        writeRecord(key, bytes.toByteArray());
    }

    private static void loadList(String key, Vector list, boolean numbers) {
        list.removeAllElements();
        byte[] data = readRecord(key);
        if (data == null) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // A zero or negative count gives an empty list.
            for (int n = in.readShort(); n > 0; n--) {
                list.addElement(numbers ? new Integer(in.readInt()) : in.readUTF());
            }
        } catch (IOException e) {
            // a short record keeps what was read
        }
    }

    /**
     * At start, before the menus are built: the settings, the lists, the theme counts, the list
     * icons, and the current crossword.
     */
    static void loadData() {
        byte[] data = readRecord("settings");
        if (data != null) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                currentName = in.readUTF();
                PageScreen.hasDownloaded = in.readBoolean();
                int savedLevel = in.readByte();
                cellSize = in.readInt();
                int mode = in.readByte();
                moveAfterInput = mode != 0;
                skipFilledCells = mode == 1;
                checkWhenFull = in.readBoolean();
                showClueBar = in.readBoolean();
                highlightWord = in.readBoolean();
                showClueNumbers = in.readBoolean();
                markWrongLetters = in.readBoolean();
                clueBarOnTop = in.readBoolean();
                // The level is applied only when it differs. setLevelIndex clamps it to
                // 0..levelCount - 1, and applyLevel lays the screens out again.
                if (savedLevel != level) {
                    level = savedLevel;
                    setLevelIndex(savedLevel);
                    applyLevel();
                }
            } catch (IOException e) {
                // a short record keeps what was read
            }
        }
        loadList("names", crosswordNames, false);
        loadList("states", crosswordStates, true);
        loadList("uploads", pendingUploads, false);
        updateList();
        skins.clear();
        data = readRecord("themes");
        if (data != null) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                for (int n = in.readShort(); n > 0; n--) {
                    String theme = in.readUTF();
                    skins.put(theme, new Integer(in.readShort()));
                }
            } catch (IOException e) {
                // a short record keeps what was read
            }
        }
        imageGrid = new Image[][] {new Image[4], new Image[3]};
        for (int i = 0; i < 4; i++) {
            imageGrid[0][i] = drawIcon(0, i);
        }
        for (int i = 0; i < 3; i++) {
            imageGrid[1][i] = drawIcon(1, i);
        }
        if (currentName.length() > 0) {
            if (loadCrossword(currentName)) {
                loadSkin(cellSize);
                initGrid();
                // State 3 in the list makes a reopened crossword solved and read-only, with the
                // solution in its cells.
                if (getValue(crosswordNames.indexOf(currentName), 0) == 3) {
                    solved = true;
                    editable = false;
                    restoreSolved(false);
                }
            } else {
                // A name whose CW| record is missing or bad is forgotten.
                currentName = "";
            }
        }
    }

    /** A 12 px list icon: kind 0 = v + 1 of 4 bars (difficulty), kind 1 = a square of size v. */
    private static Image drawIcon(int kind, int v) {
        int[] argb = new int[144];
        for (int y = 0; y < 12; y++) {
            for (int x = 0; x < 12; x++) {
                int color = 0;
                if (kind == 0) {
                    int bar = x / 3;
                    // x / 3 gives four bars, each 2 px wide with a 1 px gap. Bar b starts at row 9
                    // - 2b, so bar 0 is 3 px high and bar 3 is 9 px. Bars up to v are dark.
                    if (x % 3 < 2 && y >= 9 - 2 * bar) {
                        color = bar <= v ? 0xff303030 : 0xffb0b0b0;
                    }
                } else {
                    // Distances are doubled so the centre 5.5 becomes a whole number. v = 0, 1, 2
                    // gives a square 4, 8 or 12 px wide, with a dark one-pixel ring and a white
                    // inside.
                    int half = 2 + 2 * v;
                    int dx = abs(2 * x - 11);
                    int dy = abs(2 * y - 11);
                    if (dx <= 2 * half && dy <= 2 * half) {
                        color = dx >= 2 * half - 1 || dy >= 2 * half - 1 ? 0xff303030 : 0xffffffff;
                    }
                }
                argb[x + y * 12] = color;
            }
        }
        return Image.createRGBImage(argb, 12, 12, true);
    }

    /** Height of the clue bar at the top of the play screen: two lines of font 0. */
    private static int clueBarHeight() {
        // Example: with a 14 px font the bar is 2 * 14 + 4 = 32 px, since lineSpacing adds
        // nothing.
        return showClueBar ? 2 * (fontHeight(0) + lineSpacing(0)) + 4 : 0;
    }

    /**
     * Paints the play screen within the clip: the grid at the skin size, scrolled by viewX/viewY
     * (centred when it fits), with blocks, letters, the cursor and its word, then the clue bar.
     * Behind menus it is the backdrop; with no crossword open it is a plain colour.
     */
    static void drawBackground(Graphics g) {
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.setColor(0x1e4620);
        g.fillRect(cx, cy, cw, ch);
        int[] letters = solution;
        int[] entered = cells;
        int gw = gridWidth;
        int gh = gridHeight;
        if (letters == null || entered == null || currentName.length() == 0) {
            return;
        }
        int cell = cellSize;
        int bar = clueBarHeight();
        int barY = clueBarOnTop ? 0 : screenHeight - bar;
        // A grid narrower than the screen is centred; a wider one scrolls by viewX whole cells.
        int left = (gw - 2) * cell <= screenWidth ? (screenWidth - (gw - 2) * cell) / 2 : -viewX * cell;
        int top = (clueBarOnTop ? bar : 0) + ((gh - 2) * cell <= screenHeight - bar ? (screenHeight - bar - (gh - 2) * cell) / 2 : -viewY * cell);
        int step = direction == 0 ? 1 : gw;
        int start = wordStartX + wordStartY * gw;
        int end = wordEndX + wordEndY * gw;
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, cell < 20 ? Font.SIZE_SMALL : Font.SIZE_MEDIUM);
        g.setFont(font);
        // x and y count inner cells from 0, so gw - 3 is the last column. Only cells inside the
        // clip are drawn.
        int lastX = min(gw - 3, (cx + cw - left) / cell);
        int lastY = min(gh - 3, (cy + ch - top) / cell);
        for (int y = max(0, (cy - top) / cell); y <= lastY; y++) {
            for (int x = max(0, (cx - left) / cell); x <= lastX; x++) {
                int i = x + 1 + (y + 1) * gw;
                int px = left + x * cell;
                int py = top + y * cell;
                // Tile order is block, cursor cell, cell of the cursor's word, then plain. (i -
                // start) % step keeps a down word to its own column.
                int tile = letters[i] == 0 ? 1 : i == cursorIndex ? 2 : highlightWord && i >= start && i <= end && (i - start) % step == 0 ? 3 : 0;
                if (skinImage != null) {
                    // Tile t of the strip starts at t * cell px.
                    g.drawRegion(skinImage, tile * cell, 0, cell, cell, 0, px, py, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.setColor(tile == 1 ? 0x000000 : tile == 2 ? 0xffd200 : tile == 3 ? 0xb4dcff : 0xffffff);
                    g.fillRect(px, py, cell, cell);
                    g.setColor(0x404040);
                    g.drawRect(px, py, cell - 1, cell - 1);
                }
                if (showClueNumbers && clueNumbers[i] != 0) {
                    g.setColor(0x606060);
                    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                    g.drawString(String.valueOf(clueNumbers[i]), px + 1, py, Graphics.TOP | Graphics.LEFT);
                    g.setFont(font);
                }
                int letter = showSolution ? letters[i] : entered[i] & 0xffff;
                if (letter != 0) {
                    g.setColor(!showSolution && (entered[i] & WRONG_LETTER) != 0 ? 0xd00000 : 0x000000);
                    boolean numbered = showClueNumbers && clueNumbers[i] != 0;
                    // A numbered cell's letter sits 2 px to the right and at the bottom of the
                    // cell, clear of the number.
                    g.drawChar((char) letter, px + cell / 2 + (numbered ? 2 : 0), py + (cell - font.getHeight()) / (numbered ? 1 : 2),
                            Graphics.TOP | Graphics.HCENTER);
                }
            }
        }
        if (cy < barY + bar && cy + ch > barY) {
            g.setColor(0x0c2a0e);
            g.fillRect(0, barY, screenWidth, bar);
            setFontColor(0, 0xffffffff);
            char[] text = clueBarText;
            int position = 0;
            for (int line = 0, y = barY + 2; line < 2 && position < text.length; line++, y += fontHeight(0) + lineSpacing(0)) {
                // Two lines at most; the rest of a long clue is not shown.
                int length = fitChars(text, position, screenWidth - 4);
                drawChars(0, text, position, length, 2, y);
                position += length;
                // Spaces where a line broke are not drawn at the start of the next line.
                while (position < text.length && text[position] == ' ') {
                    position++;
                }
            }
        }
    }

    /** How many chars of text from offset fit in width, broken after a space where one is. */
    private static int fitChars(char[] text, int offset, int width) {
        int length = text.length - offset;
        if (charsWidth(0, text, offset, length) <= width) {
            return length;
        }
        // Each line takes at least one char, even one wider than width, so the bar always moves
        // on.
        int fit = 1;
        while (fit < length && charsWidth(0, text, offset, fit + 1) <= width) {
            fit++;
        }
        // fit is below length here (the whole text did not fit), so text[offset + fit] exists. A
        // break at a space at k leaves that space to be skipped at the next line.
        for (int k = fit; k > 0; k--) {
            if (text[offset + k] == ' ') {
                return k;
            }
        }
        return fit;
    }

    /**
     * A key on the play screen (PointerHandler passes the key code and the game action). Soft keys
     * open the game menu; while the crossword takes input, letter keys (multi-tap through
     * TextEditor's key tables) fill the cursor cell and advance by the input mode; arrows move the
     * cursor, fire turns the direction, clear empties a cell. Any key ends viewSolution.
     */
    static void gameKey(int keyCode, int action) {
        // This key only ends the solution view and does nothing else.
        if (showSolution) {
            showSolution = false;
            redrawGrid();
            return;
        }
        // tapKey = 0 ends multi-tap, so the next letter key starts a new cell.
        if (action == 10 || action == 11) {
            tapKey = 0;
            GameMenu.runMenu(state == 5 ? 4 : 0);
            return;
        }
        // Keys act only in state 5 with a crossword loaded, and a letter key taken by typeLetter
        // goes no further. A read-only grid skips typing, so its keys only move the cursor.
        if (state != 5 || solution == null || editable && typeLetter(keyCode)) {
            return;
        }
        tapKey = 0;
        switch (action) {
        case 1:
            moveBy(-gridWidth);
            break;
        case 2:
            moveBy(1);
            break;
        case 3:
            moveBy(gridWidth);
            break;
        case 4:
            moveBy(-1);
            break;
        case 9:
            moveCursor(cursorIndex, 1 - direction, 0, false, false, true, true);
            break;
        default:
            // The clear key counts either by its action or by its key code.
            if (editable && (action == 14 || keyCode == -8)) {
                clearCell();
            }
            break;
        }
    }

    /**
     * Writes the letter of keyCode into the cursor cell; a multi-tap key pressed again within a
     * second changes the letter it wrote last instead. After a letter the grid is checked quietly
     * once it is full; solved, the main menu follows. False if the key has no letter.
     */
    private static boolean typeLetter(int keyCode) {
        char[] letters = null;
        char[][][] sets = TextEditor.getCharSets();
        int[] codes = TextEditor.getKeyCodes();
        for (int k = 0; codes != null && sets != null && k < codes.length; k++) {
            // For each key, the chars of set 1 win over set 0. Only A-Z are kept, upper-cased.
            char[] chars = sets[1] != null && sets[1][k] != null ? sets[1][k] : sets[0] != null ? sets[0][k] : null;
            if (codes[k] == keyCode && chars != null) {
                StringBuffer found = new StringBuffer();
                for (int c = 0; c < chars.length; c++) {
                    char letter = Character.toUpperCase(chars[c]);
                    if (letter >= 'A' && letter <= 'Z') {
                        found.append(letter);
                    }
                }
                letters = found.length() > 0 ? found.toString().toCharArray() : null;
            }
        }
        if (letters == null) {
            return false;
        }
        long now = System.currentTimeMillis();
        // The same key within 1000 ms, with more than one letter, cycles the cell written last
        // instead of filling a new one. With letters ABC, three presses leave C in one cell.
        if (letters.length > 1 && keyCode == tapKey && now - tapTime <= 1000 && tapCell >= 0) {
            tapIndex = (tapIndex + 1) % letters.length;
            cells[tapCell] = letters[tapIndex];
        } else {
            tapIndex = 0;
            tapCell = cursorIndex;
            cells[cursorIndex] = letters[0];
            if (moveAfterInput) {
                // Advances only within the word (inWordOnly), starting from the next cell along
                // the direction.
                moveCursor(cursorIndex + (direction == 0 ? 1 : gridWidth), direction, 1, skipFilledCells, true, true, true);
            }
        }
        tapKey = keyCode;
        tapTime = now;
        dirty = true;
        redrawGrid();
        // Any empty letter cell returns here, so the check runs only on a full grid.
        for (int i = 0; i < solution.length; i++) {
            if (solution[i] != 0 && (cells[i] & 0xffff) == 0) {
                return true;
            }
        }
        // A silent check marks nothing. A solved grid opens the main menu.
        if (checkWhenFull && checkSolution(true)) {
            GameMenu.recreate(4);
            changeState(6, true);
        }
        return true;
    }

    /** Moves the cursor step by step to the next cell in a word, keeping the direction if it can. */
    private static void moveBy(int step) {
        // Steps on through blocks and stops at the border, where nothing changes.
        for (int i = cursorIndex + step;; i += step) {
            int x = i % gridWidth;
            int y = i / gridWidth;
            if (x < 1 || x > gridWidth - 2 || y < 1 || y > gridHeight - 2) {
                return;
            }
            if (inWord(i, 0) || inWord(i, 1)) {
                moveCursor(i, direction, 0, false, false, true, true);
                return;
            }
        }
    }

    /** Empties the cursor cell; on an empty cell, steps back in the word and empties that one. */
    private static void clearCell() {
        int step = direction == 0 ? 1 : gridWidth;
        // Backspace: on an empty cell that is not the word's first, the cursor steps back one and
        // that cell is emptied.
        if ((cells[cursorIndex] & 0xffff) == 0 && cursorIndex != wordStartX + wordStartY * gridWidth) {
            moveCursor(cursorIndex - step, direction, 0, false, false, true, true);
        }
        cells[cursorIndex] = 0;
        tapCell = -1;
        dirty = true;
        redrawGrid();
    }

    // ---- helpers the page browser calls ----

    /** Text options PageScreen sets while it builds a text: [0] is 3 when the font is 11 px high, else 0. */
    static int[] textOptions = new int[1];

    /** 1 while a page load shows its progress bar: PageScreen.fetch saves it before a load and restores it. */
    static int repaintHint;

    /** Address of a wap& page action, and whether it still has to be opened. */
    static String wapUrl;
    static boolean openWap;

    /** The page browser opens: let its pages have the memory the game does not hold any longer. */
    static void prepareScreen() {
        System.gc();
    }

    /** The page browser closes: free what its pages and images held. */
    static void clearPageResources() {
        System.gc();
    }

    /** A load with a progress bar: one pass of the loop, so that the popup shows before the read blocks. */
    static void requestRepaint() {
        // repaintHint is 1 while the progress popup is up; this pass draws it before the blocking
        // read.
        repaintHint = 1;
        serviceEvents();
    }

    /** After a load: puts back the hint saved before it and, if asked, runs one pass so the result shows. */
    static void restoreRepaintHint(int hint, boolean repaint) {
        repaintHint = hint;
        if (repaint) {
            serviceEvents();
        }
    }

    /**
     * Setting 0, the only one asked for: the height in px of the text font. The pages are laid out
     * for it (sent as &f=), and it sizes the close button and the text editor.
     */
    static int getSetting(int id) {
        return fontHeight(0);
    }

    /** Hands wapUrl to the phone's browser; the game ends if the phone asks for that. */
    static void launchWap() {
        if (!openWap) {
            return;
        }
        openWap = false;
        try {
            // platformRequest returns true when the MIDlet must end before the phone can act on
            // the request.
            if (midlet.platformRequest(wapUrl)) {
                quit();
            }
        } catch (Exception e) {
            // the phone cannot open the address: stay in the game
        }
    }

    /** Sends text as an SMS to number; false when it was not sent (also on a phone without WMA). */
    static boolean sendSms(String number, String text) {
        MessageConnection connection = null;
        try {
            connection = (MessageConnection) Connector.open("sms://" + number);
            TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(text);
            connection.send(message);
            return true;
        } catch (Throwable e) {
            return false;
        } finally {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (IOException e) {
            }
        }
    }
}
