import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.util.JadProperties;

/**
 * Base of the game's tests: MicroEmulator in-process (headless, memory RMS), once per JVM, and the
 * stand-in server (stubs/StandInServer.java) as a child process. Surefire gives each test class a JVM
 * of its own (reuseForks=false), so each class starts from an empty record store.
 */
public abstract class EmulatorTest {
    /** Key codes of MicroEmulator's default device (Canvas.KEY_NUM0..9 are 48..57). */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;
    /** Port of the stand-in: system property stub.port (8765), or a free one if that is taken. */
    public static int port = Integer.getInteger("stub.port", 8765);
    /** Set when the MIDlet calls notifyDestroyed. */
    public static volatile boolean destroyed;
    public static GameMidlet midlet;
    /** The built target/crossword.jad, read as MicroEmulator reads a JAD (as a manifest). */
    public static final JadProperties jad = new JadProperties();
    private static boolean up;
    private static Process server;
    private static File serverLog;

    @BeforeClass
    public static synchronized void setUpEmulator() throws Exception {
        // Runs once per JVM; each test class's @BeforeClass and startGame both call it.
        if (up) {
            return;
        }
        up = true;
        // The path is relative to the working directory, so the JAD must be built before the tests
        // run.
        try (InputStream in = new FileInputStream("target/crossword.jad")) {
            jad.read(in);
        }
        EmulatorContext ctx = new EmulatorContext() {
            // The display component has no UI, so the emulator runs headless.
            DisplayComponent dc = new NoUiDisplayComponent();
            InputMethod im = new J2SEInputMethod();
            DeviceDisplay dd = new J2SEDeviceDisplay(this);
            FontManager fm = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return dc; }
            public InputMethod getDeviceInputMethod() { return im; }
            public DeviceDisplay getDeviceDisplay() { return dd; }
            public FontManager getDeviceFontManager() { return fm; }
            // Resources the MIDlet asks for come from the test classpath.
            public InputStream getResourceAsStream(String name) { return EmulatorTest.class.getResourceAsStream(name); }
            // The MIDlet can never hand a URL to the platform.
            public boolean platformRequest(String url) { return false; }
        };
        Common common = new Common(ctx) {
            public String getAppProperty(String key) {
                if ("serverURL".equals(key)) {
                    return "http://127.0.0.1:" + port + "/x?";
                }
                // Any other key comes from the built JAD.
                return EmulatorTest.jad.getProperty(key);
            }
            public void notifyDestroyed(MIDletContext context) {
                // Only records the call, so a test can check it.
                destroyed = true;
            }
        };
        // "--rms memory" keeps record stores in memory, so a new JVM starts with none.
        common.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory")),
            new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
    }

    /** Starts the game once per JVM (GameMidlet, startApp through MIDletBridge) and returns it. */
    public static synchronized GameMidlet startGame() throws Exception {
        setUpEmulator();
        if (midlet == null) {
            // Cleared before each start, so it reflects only this MIDlet.
            destroyed = false;
            midlet = new GameMidlet();
            MIDletBridge.getMIDletAccess(midlet).startApp();
        }
        return midlet;
    }

    /**
     * Only valid after startGame has set midlet.
     */
    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Presses and releases a key (Canvas key code or game key code such as -1 up, -5 fire, -6/-7 soft keys). */
    public static void press(int keyCode) throws InterruptedException {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        // The pause lets the game handle the press and release before the next key arrives.
        Thread.sleep(80);
    }

    public static void press(int... keyCodes) throws InterruptedException {
        for (int k : keyCodes) {
            press(k);
        }
    }

    /** Polls until the condition holds; fails the test with the message after the timeout. */
    public static void waitUntil(String message, long timeoutMillis, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        // The condition is checked before the clock, so one that already holds never waits.
        // Assert.fail throws, which ends the loop.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                Assert.fail("timed out: " + message);
            }
            Thread.sleep(20);
        }
    }

    public static void waitUntil(String message, BooleanSupplier condition) throws InterruptedException {
        // The default timeout is 10 seconds.
        waitUntil(message, 10000, condition);
    }

    /** Paints the current screen into target/screenshots/NAME.png and returns the image. */
    public static BufferedImage screenshot(String name) throws Exception {
        DeviceDisplay dd = DeviceFactory.getDevice().getDeviceDisplay();
        // Full width and height, so the whole screen is captured.
        Image img = Image.createImage(dd.getFullWidth(), dd.getFullHeight());
        display().paint(img.getGraphics());
        // The cast holds because the J2SE device makes J2SEMutableImage images.
        BufferedImage bi = (BufferedImage) ((J2SEMutableImage) img).getImage();
        File f = new File("target/screenshots/" + name + ".png");
        f.getParentFile().mkdirs();
        ImageIO.write(bi, "png", f);
        return bi;
    }

    /** Starts the stand-in server once per JVM as `java stubs/StandInServer.java PORT` and waits until it answers. */
    public static synchronized void startServer() throws Exception {
        if (server != null) {
            return;
        }
        // Something already answers on the port, so port 0 lets the OS pick a free one.
        // getAppProperty builds serverURL from the new value.
        if (answers(port)) {
            try (ServerSocket s = new ServerSocket(0)) {
                port = s.getLocalPort();
            }
        }
        // The child uses this JVM's own java binary. Launching a single source file needs Java 11
        // or later.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // One log per port, with stderr merged into it. serverOutput reads it back.
        serverLog = new File("target/stub-" + port + ".log");
        serverLog.getParentFile().mkdirs();
        server = new ProcessBuilder(java, "stubs/StandInServer.java", String.valueOf(port))
            .redirectErrorStream(true).redirectOutput(serverLog).start();
        // Stops the child when this JVM exits, since each test class runs in a JVM of its own.
        Runtime.getRuntime().addShutdownHook(new Thread(EmulatorTest::stopServer));
        // Allows 30 seconds, which includes compiling the source. The test fails at once if the
        // process has died, and shows its output.
        long end = System.currentTimeMillis() + 30000;
        while (!answers(port)) {
            if (!server.isAlive() || System.currentTimeMillis() > end) {
                Assert.fail("stand-in server did not start:\n" + serverOutput());
            }
            Thread.sleep(100);
        }
    }

    public static synchronized void stopServer() {
        if (server != null) {
            server.destroy();
            // Cleared, so a later startServer starts a new one.
            server = null;
        }
    }

    /** What the stand-in printed so far (it prints each upload it stores). */
    public static String serverOutput() {
        try {
            return new String(Files.readAllBytes(serverLog.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    private static boolean answers(int p) {
        try (Socket s = new Socket()) {
            // Times out after 200 ms; any failure to connect counts as not answering.
            s.connect(new InetSocketAddress("127.0.0.1", p), 200);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // page browser helpers

    /** Moves the focus down (then up) to the widget that runs the action and presses fire. */
    static void focusAndFire(String action) throws Exception {
        focusAndFire(action, w -> action.equals(w.getProp(PageScreen.KEY_ACTION)));
    }

    static void focusAndFire(String what, Predicate<Widget2> target) throws Exception {
        // Up to 40 presses down, then 50 up, to reach widgets above the start. At 80 ms each that
        // is about 7 seconds.
        for (int i = 0; i < 90; i++) {
            Widget2 w = Navigator.focusedWidget;
            if (w != null && target.test(w)) {
                press(FIRE);
                return;
            }
            press(i < 40 ? DOWN : UP);
        }
        fail("cannot focus " + what);
    }

    static void waitForPage(String action) throws Exception {
        waitUntil("page with " + action, 20000, () -> pageReady() && withAction(action) != null);
    }

    /** A page is up and no load is running (the progress popup shows while one is). */
    static boolean pageReady() {
        try {
            // Caught because the game thread may be changing the tree while it is read. The page
            // must also be on the screen stack.
            return PageScreen.instance != null && PageScreen.instance.childCount() > 0 && !MessagePopup.isShowing()
                && Navigator.screens.contains(PageScreen.instance);
        } catch (RuntimeException e) {
            return false;
        }
    }

    static Widget2 withAction(String action) {
        try {
            for (Widget2 w : widgets(PageScreen.instance)) {
                if (action.equals(w.getProp(PageScreen.KEY_ACTION))) {
                    return w;
                }
            }
        } catch (RuntimeException e) {
            // the game thread is building the page
        }
        return null;
    }

    /**
     * Depth first, parent before its children, so the result is in screen order.
     */
    static List<Widget2> widgets(WidgetGroup group) {
        List<Widget2> all = new ArrayList<Widget2>();
        if (group != null) {
            for (int i = 0; i < group.childCount(); i++) {
                Widget2 w = group.getChild(i);
                all.add(w);
                if (w instanceof WidgetGroup) {
                    all.addAll(widgets((WidgetGroup) w));
                }
            }
        }
        return all;
    }

    /** Opens the browser from main menu entry 15 (accepting "go online?"), unless a page is shown. */
    static void openBrowser() throws Exception {
        if (PageScreen.instance != null) {
            return;
        }
        waitUntil("main menu", 20000, () -> GameMenu.menus[0] != null && Navigator.screens.contains(GameMenu.menus[0]));
        // Entry 15 is matched only on the main menu screen.
        focusAndFire("main menu entry 15", w -> w.eventArg == 15 && w.findScreen() == GameMenu.menus[0]);
        long end = System.currentTimeMillis() + 20000;
        while (!pageReady()) {
            if (System.currentTimeMillis() > end) {
                fail("no page shown");
            }
            // Iterates over a copy, since the game thread changes the stack. Every prompt gets
            // fire, which accepts it.
            for (Object s : Navigator.screens.toArray()) {
                if (s instanceof PromptScreen) {
                    press(FIRE);
                    waitUntil("the prompt closes", () -> !Navigator.screens.contains(s));
                }
            }
            Thread.sleep(100);
        }
    }

    /** Follows the stand-in's links from a shown page to the crossword and downloads it; the game then opens it. */
    static void download(String name) throws Exception {
        // When the page already links to the crossword, the index step is skipped.
        if (withAction("browse&p=cw&id=" + name) == null) {
            focusAndFire("browse&");
            waitForPage("browse&p=cw&id=" + name);
        }
        focusAndFire("browse&p=cw&id=" + name);
        waitForPage("download&id=" + name);
        focusAndFire("download&id=" + name);
        // State 5 is the playing state that openGameMenu waits for.
        waitUntil(name + " open", 20000, () -> Game.state == 5 && name.equals(Game.currentName));
    }

    static String text(Widget2 w) {
        Object t = w == null ? null : w.getProp(WidgetPainter.textKey);
        // Widget text is stored as char[]; anything else yields "".
        return t instanceof char[] ? new String((char[]) t) : "";
    }

    // menu helpers

    static void waitForMenu(int id) throws InterruptedException {
        waitUntil("menu " + id + " on top", 20000, () -> GameMenu.menus[id] != null && topScreen() == GameMenu.menus[id]);
    }

    /** Moves the focus with the down key to the entry of menu `id` whose command is `command`. */
    static void focus(int id, int command) throws InterruptedException {
        waitForMenu(id);
        // Only presses down. After 60 presses the failure lists the menu's entries and where the
        // focus is.
        for (int i = 0; i < 60; i++) {
            Widget2 w = Navigator.focusedWidget;
            if (w != null && w.eventArg == command && w.findScreen() == GameMenu.menus[id]) {
                return;
            }
            press(DOWN);
        }
        Widget2 w = Navigator.focusedWidget;
        fail("cannot focus entry " + command + " of menu " + id + ": entries " + Arrays.toString(entryIds(id))
            + ", focus " + (w == null ? "none" : w.getClass().getName() + " " + w.eventArg));
    }

    static void select(int id, int command) throws InterruptedException {
        focus(id, command);
        press(FIRE);
    }

    /** The play screen's soft key opens the game menu (4); a first-open help panel is closed first. */
    static void openGameMenu() throws InterruptedException {
        waitUntil("playing", 20000, () -> Game.state == 5 && !(topScreen() instanceof GameMenu));
        // the help panel may still be on its way up: close it whenever it is on top
        for (int i = 0; i < 20 && (GameMenu.menus[4] == null || topScreen() != GameMenu.menus[4]); i++) {
            // SOFT2 closes the help panel; SOFT1 asks for the game menu. Gives up after 20 tries.
            press(topScreen() instanceof MessagePanel ? SOFT2 : SOFT1);
            Thread.sleep(150);
        }
        waitForMenu(4);
    }

    /** Game menu entry 14 (right soft key); declines the offer to upload a solved crossword (148). */
    static void backToMainMenu() throws InterruptedException {
        openGameMenu();
        // The right soft key runs game menu entry 14.
        press(SOFT2);
        waitUntil("main menu", 20000, () -> topScreen() == GameMenu.menus[0] || topScreen() instanceof PromptScreen);
        if (topScreen() instanceof PromptScreen) {
            // Declines the upload offer.
            press(SOFT2);
        }
        waitForMenu(0);
    }

    /** Commands of the list entries of menu `id`, in order. */
    static int[] entryIds(int id) {
        List<Widget2> all = widgets(GameMenu.menus[id]);
        List<Integer> ids = new ArrayList<Integer>();
        for (Widget2 w : all) {
            // Only focusable children of a ListLayout count as entries.
            if (w.parent instanceof ListLayout && w.takesFocus) {
                ids.add(w.eventArg);
            }
        }
        int[] out = new int[ids.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = ids.get(i);
        }
        return out;
    }

    /** The topmost screen that is not a tip (tips are pinned LoadingScreens). */
    static Scene topScreen() {
        Object[] screens = Navigator.screens.toArray();
        for (int i = screens.length - 1; i >= 0; i--) {
            // Tips are skipped even when they are on top.
            if (!(screens[i] instanceof LoadingScreen)) {
                return (Scene) screens[i];
            }
        }
        return null;
    }
}
