/*
 * Runs one launch in a fixed order, kept by NAME_ASCENDING sorting. The a_ test checks that the
 * intro screens pass in order up to the title and that a key then opens the main menu. The z_ test
 * has to run last, because it ends the MIDlet by exiting through the menu's last item.
 */
package obtatra;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import static obtatra.Phone.canvas;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Jobs 1 and 12: the MIDlet's start and its exit, in this order, on one launch. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LaunchTest {

    @BeforeClass
    public static void launch() {
        Phone.start();
    }

    @Test
    public void a_startShowsLogoSplashTitleThenAnyKeyOpensTheMenu() {
        // Records the screens in the order they appear: 7, then 10, then titleState, which is 0.
        List<Integer> seen = new ArrayList<Integer>();
        Phone title = null;
        while (title == null) {
            int screen = canvas.currentScreen;
            Phone frame = Phone.frame();
            // Adds a screen only when it differs from the last one recorded, so many frames on one
            // screen count once.
            if (seen.isEmpty() || seen.get(seen.size() - 1) != screen) {
                seen.add(screen);
            }
            if (screen == canvas.titleState) {
                title = frame;
            }
        }
        assertEquals("logo, splash, title", "[7, 10, 0]", seen.toString());
        assertTrue(title.images.contains(Phone.game().titleImage));
        assertNotNull("the first paint starts the ticker", canvas.refreshTimer);

        Phone.go('5', canvas.mainMenuState);
        Phone menu = Phone.frame();
        assertTrue(menu.shows("开始游戏"));
        assertTrue(menu.shows("退出游戏"));
    }

    @Test
    public void z_exitDestroysTheMidletAndStopsTheTicker() throws Exception {
        Phone.toMainMenu();
        Main midlet = canvas.midlet;
        Phone.press(Phone.UP);
        // Up from item 1 wraps to item 6, which is exit.
        assertEquals("up from the first item wraps to exit", 6, canvas.menuIndex);
        Phone.press(Phone.FIRE);

        assertNull(canvas.refreshTimer);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
        int frame = GameCanvas.animFrame;
        // Waits 400 ms and checks that animFrame has not moved, which shows the ticker no longer
        // runs.
        Thread.sleep(400);
        assertEquals("no tick after the exit", frame, GameCanvas.animFrame);
    }
}
