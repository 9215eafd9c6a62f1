import org.junit.Test;

public class StartTest extends EmulatorTest {
    /** The top screen, below any tip (LoadingScreen) pinned over it, is main menu 0. */
    static boolean mainMenuShown() {
        // The null check stops an unbuilt menu 0 from matching a null top screen.
        return GameMenu.menus[0] != null && topScreen() == GameMenu.menus[0];
    }

    @Test
    public void reachesMainMenu() throws Exception {
        startGame();
        waitUntil("main menu (0) on top", 30000, StartTest::mainMenuShown);
        screenshot("start-main-menu");
    }
}
