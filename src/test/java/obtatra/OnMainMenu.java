/*
 * Each subclass launches the game once before its tests, and every test begins by returning to the
 * main menu with item 1 selected.
 */
package obtatra;

import org.junit.Before;
import org.junit.BeforeClass;

/** Base of the test classes whose tests share one launch and each start on the main menu. */
public abstract class OnMainMenu {

    @BeforeClass
    public static void launch() {
        Phone.start();
    }

    @Before
    public void mainMenu() {
        Phone.toMainMenu();
    }
}
