/*
 * Drives the MIDlet under test. start launches it in MicroEmulator's headless host with an
 * in-memory record store and keeps its GameCanvas. Every key press and paint then goes through
 * onUi onto the event thread, while until polls from the test thread. The waiting steps build on
 * each other: press waits for ready, go then waits for the target screen, and the mission helpers
 * use both. As a Graphics, a Phone records every string and image a paint draws, and forwards the
 * calls to a 176 by 208 image graphics so the drawing still happens.
 */
package obtatra;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Test helper: starts the MIDlet in MicroEmulator's headless host, presses keys and paints frames
 * on the host's event thread (in turn with its own key and paint events), and records what a
 * frame draws.
 */
class Phone extends Graphics {

    /**
     * Key codes as the canvas receives them: the arrows are -1 to -4, fire is -5, and the soft
     * keys are -6 and -7.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static GameCanvas canvas;

    final List<String> texts = new ArrayList<String>();
    final List<Image> images = new ArrayList<Image>();
    /**
     * Only the calls overridden below are forwarded to this graphics.
     */
    private final Graphics real = Image.createImage(176, 208).getGraphics();

    static GameCanvas start() {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "obtatra.Main"});
        // canvas is read from the static Main.game once Headless.main returns.
        canvas = Main.game;
        return canvas;
    }

    static CityGame game() {
        return canvas.game;
    }

    static Settings player() {
        return canvas.game.vehicles[CityGame.playerIndexAlt];
    }

    /** Runs r on the event thread and rethrows what it throws. */
    static void onUi(final Runnable r) {
        final CountDownLatch done = new CountDownLatch(1);
        final Throwable[] thrown = new Throwable[1];
        // callSerially queues the step behind the host's pending key and paint events, so a step
        // never overlaps with them.
        Display.getDisplay(canvas.midlet).callSerially(new Runnable() {
            public void run() {
                try {
                    r.run();
                } catch (Throwable t) {
                    thrown[0] = t;
                } finally {
                    done.countDown();
                }
            }
        });
        try {
            // Fails instead of hanging when the event thread has not run the step within 10
            // seconds.
            assertTrue("the event thread did not run the step", done.await(10, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        if (thrown[0] != null) {
            // Rethrown on the test thread, so an assertion failing inside r fails the test.
            throw new AssertionError(thrown[0]);
        }
    }

    static void until(String what, BooleanSupplier condition) {
        // Polls every 10 ms and fails after 15 seconds.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static boolean playing() {
        return canvas.canvasMode == Main.STATE_PLAYING;
    }

    /** Waits until the screen takes keys: play, or a menu whose heading has slid in. */
    static void ready() {
        // In play, keys are taken at once. On a menu, pressFlag must be 0 and slideOffset must be
        // within 5 of half the screen width; with a width of 176 that means above 83.
        until("the screen to take keys", () -> playing()
                || canvas.pressFlag == 0 && canvas.slideOffset > canvas.screenWidth / 2 - 5);
    }

    static void press(final int key) {
        ready();
        onUi(() -> {
            // Press and release happen in one step, so no frame sees the key held.
            canvas.keyPressed(key);
            canvas.keyReleased(key);
        });
    }

    /** Presses the key and waits for the screen it leads to. */
    static void go(int key, int screen) {
        press(key);
        ready();
        // ready first lets the new screen's slide begin, then this waits for currentScreen to
        // match.
        until("screen " + screen, () -> canvas.currentScreen == screen);
    }

    /** On the main menu: moves the arrow down to the item and opens it with fire. */
    static void openItem(int item, int screen) {
        // Only moves down, relying on the menu wrapping from 6 to 1 when the item lies above.
        while (canvas.menuIndex != item) {
            press(DOWN);
        }
        go(FIRE, screen);
    }

    static Phone frame() {
        final Phone g = new Phone();
        // Paints into a new recorder, so each returned frame holds only that paint's strings and
        // images.
        onUi(() -> canvas.paint(g));
        return g;
    }

    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            frame();
        }
    }

    /** From any screen back to the main menu, through the keys each screen takes. */
    static void toMainMenu() {
        // Waits out the intro screens 7 and 10, then presses at most 20 times until play has ended
        // and currentScreen is 4, the main menu.
        until("the intro", () -> canvas.currentScreen != 7 && canvas.currentScreen != 10);
        for (int i = 0; i < 20 && (playing() || canvas.currentScreen != 4); i++) {
            ready();
            if (playing()) {
                press(SOFT_LEFT);
            } else if (canvas.currentScreen == 1) {
                // Screen 1 is left with fire on item 2, so the arrow is first moved there from
                // item 1.
                if (canvas.menuIndex == 1) {
                    press(DOWN);
                }
                press(FIRE);
            } else if (canvas.currentScreen == -102) {
                // Screen -102 is left with soft left, and every other screen with fire.
                press(SOFT_LEFT);
            } else {
                press(FIRE);
            }
        }
        // Up wraps, so this reaches item 1 from any item.
        while (canvas.menuIndex != 1) {
            press(UP);
        }
    }

    /** From the main menu: bike select, briefing, and play once the briefing has slid out. */
    static void startMission() {
        go(FIRE, canvas.carStatsState);
        go(FIRE, canvas.missionStartState);
        press(FIRE);
        // Fire on the briefing only starts its slide out; play begins some frames later.
        until("play", Phone::playing);
    }

    /** Lets the clock of the mission in play run out, then sets the parts (no pickup in the last frame can add to them); returns the result. */
    static Phone endMission(int parts) {
        onUi(() -> {
            canvas.timeLeft = 1;
            canvas.paint(new Phone());
            // parts is held in hundreds, so 1200 is stored as 12.
            player().parts = (byte) (parts / 100);
        });
        // Screen 11 is the result, which is read once it has slid in.
        until("the result", () -> canvas.currentScreen == 11);
        ready();
        return frame();
    }

    boolean shows(String text) {
        return texts.contains(text);
    }

    String textStartingWith(String prefix) {
        for (String t : texts) {
            if (t.startsWith(prefix)) {
                return t;
            }
        }
        return null;
    }

    /**
     * Each string is kept whole, so shows needs the exact string, not a piece of it.
     */
    public void drawString(String str, int x, int y, int anchor) {
        texts.add(str);
        real.drawString(str, x, y, anchor);
    }

    public void drawImage(Image img, int x, int y, int anchor) {
        images.add(img);
        real.drawImage(img, x, y, anchor);
    }

    public void setColor(int rgb) {
        real.setColor(rgb);
    }

    public void setColor(int red, int green, int blue) {
        real.setColor(red, green, blue);
    }

    public void fillRect(int x, int y, int width, int height) {
        real.fillRect(x, y, width, height);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        real.drawLine(x1, y1, x2, y2);
    }

    public void setClip(int x, int y, int width, int height) {
        real.setClip(x, y, width, height);
    }

    public void translate(int x, int y) {
        real.translate(x, y);
    }

    public void setFont(Font font) {
        real.setFont(font);
    }
}
