import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends EmulatorTest {
    /** The top screen, below any tip (LoadingScreen) pinned over it, is main menu 0 (GameMenu.menus[0]). */
    static boolean mainMenuShown() {
        for (int i = Navigator.screens.size() - 1; i >= 0; i--) {
            Object screen = Navigator.screens.elementAt(i);
            if (!(screen instanceof LoadingScreen)) {
                return GameMenu.menus[0] != null && screen == GameMenu.menus[0];
            }
        }
        return false;
    }

    @Test
    public void reachesMainMenu() throws Exception {
        startGame();
        waitUntil("main menu (0) on top", 30000, StartTest::mainMenuShown);
        assertTrue(Navigator.topScreen() == GameMenu.menus[0] || Navigator.topScreen() instanceof LoadingScreen);
        screenshot("start-main-menu");
    }
}
