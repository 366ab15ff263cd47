/*
 * Walks the main menu, help, about and settings screens by key. Each test starts on the main menu
 * with item 1 selected and leaves on the main menu. The settings tests restore difficulty 1 and
 * sound on before they leave, because GameCanvas.difficulty is static and shared with later tests.
 */
package obtatra;

import org.junit.Test;

import static obtatra.Phone.DOWN;
import static obtatra.Phone.FIRE;
import static obtatra.Phone.LEFT;
import static obtatra.Phone.RIGHT;
import static obtatra.Phone.SOFT_LEFT;
import static obtatra.Phone.SOFT_RIGHT;
import static obtatra.Phone.UP;
import static obtatra.Phone.canvas;
import static obtatra.Phone.go;
import static obtatra.Phone.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs 2, 9 and 11: the main menu, settings, help and about. */
public class MenuTest extends OnMainMenu {

    /**
     * The main menu draws this hint on some animFrame values only: it is shown at 25 and hidden at
     * 5.
     */
    static final String HINT = "(用上，下，#号选择)";

    @Test
    public void mainMenuMovesWrapsBlinksItsHintAndOpensAnItem() {
        // Items run from 1 to 6, and up from 1 wraps to 6.
        press(UP);
        assertEquals(6, canvas.menuIndex);
        press(DOWN);
        assertEquals(1, canvas.menuIndex);
        press(DOWN);
        assertEquals(2, canvas.menuIndex);

        Phone.onUi(() -> GameCanvas.animFrame = 25);
        assertTrue(Phone.frame().shows(HINT));
        Phone.onUi(() -> GameCanvas.animFrame = 5);
        assertFalse(Phone.frame().shows(HINT));

        // '#' works as select, opening item 2, help.
        go('#', canvas.howToPlayState);
    }

    @Test
    public void helpAndAboutShowTheirTextAndReturnOnAKey() {
        press(DOWN);
        // '*' also opens the selected item.
        go('*', canvas.howToPlayState);
        assertTrue(Phone.frame().shows("如何去玩 :"));
        // Fire leaves help, and '3' leaves about below, so either screen returns on any of these
        // keys.
        go(FIRE, canvas.mainMenuState);

        press(DOWN);
        press(DOWN);
        press(DOWN);
        assertEquals(5, canvas.menuIndex);
        // Soft left also opens the selected item, here item 5, about.
        go(SOFT_LEFT, canvas.aboutState);
        assertTrue(Phone.frame().shows("游戏名称:疾速都市"));
        go('3', canvas.mainMenuState);
    }

    private static Phone openSettings() {
        // Item 3 is settings; the frame is painted so its rows can be read.
        Phone.openItem(3, canvas.settingsState);
        return Phone.frame();
    }

    @Test
    public void settingsKeepOnTheRightSoftKeyAndRestoreOnTheLeft() {
        Phone shown = openSettings();
        // The rows start on the level, 初级, which is difficulty 1, with sound on.
        assertTrue(shown.shows("难度 初级"));
        assertTrue(shown.shows("声音[开]"));
        // Right raises the level to 2, but soft left discards the change, leaving difficulty 1.
        press(RIGHT);
        go(SOFT_LEFT, canvas.mainMenuState);
        assertEquals("nothing kept yet: the starting level", 1, GameCanvas.difficulty);

        openSettings();
        // Sets the level to 2, moves down to the sound row and turns sound off; soft right keeps
        // both changes.
        press(RIGHT);
        press(DOWN);
        press(RIGHT);
        go(SOFT_RIGHT, canvas.mainMenuState);
        shown = openSettings();
        assertTrue(shown.shows("难度 中级"));
        assertTrue(shown.shows("声音[关]"));

        // Soft left drops these changes: difficulty goes back to the kept 2 and sound stays off.
        press(UP);
        press(RIGHT);
        press(DOWN);
        press(LEFT);
        go(SOFT_LEFT, canvas.mainMenuState);
        assertEquals(2, GameCanvas.difficulty);
        shown = openSettings();
        assertTrue(shown.shows("声音[关]"));

        // Left takes the level from 2 to 1; down and right turn sound back on, and soft right
        // keeps both for the other tests.
        press(LEFT);
        press(DOWN);
        press(RIGHT);
        go(SOFT_RIGHT, canvas.mainMenuState);
        assertEquals(1, GameCanvas.difficulty);
    }

    @Test
    public void settingsRowsAndLevelsWrapAndTheSoundRowLeavesTheLevel() {
        openSettings();
        // Levels wrap both ways: left from 1 gives 3, and right from 3 gives 1.
        press(LEFT);
        assertEquals("below the first level wraps to the third", 3, GameCanvas.difficulty);
        assertTrue(Phone.frame().shows("难度 高级"));
        press(RIGHT);
        assertEquals("past the third level wraps to the first", 1, GameCanvas.difficulty);
        // Up from the level row wraps to the sound row, so right there toggles sound and leaves
        // difficulty at 1.
        press(UP);
        press(RIGHT);
        assertEquals("up from the first row is the sound row", 1, GameCanvas.difficulty);
        assertTrue(Phone.frame().shows("声音[关]"));
        // Down from the sound row returns to the level row, and right raises it to 2; soft left
        // then discards both changes.
        press(DOWN);
        press(RIGHT);
        assertEquals("down from the sound row wraps to the level", 2, GameCanvas.difficulty);
        go(SOFT_LEFT, canvas.mainMenuState);
    }
}
