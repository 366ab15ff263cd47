/*
 * Drives the game from the main menu through bike select, the mission briefing and play, and
 * checks what each step leaves in the canvas, the CityGame and the player's Settings. Every test
 * inherits one launch and a return to the main menu from OnMainMenu. It then steers through Phone,
 * which runs key presses and paints on the event thread, so state read after a press or frame
 * reflects that whole step. Some tests set fields or call updateDriver and paint directly inside
 * onUi, to reach cases the keys can't set up quickly.
 */
package obtatra;

import javax.microedition.media.Player;

import org.junit.Test;

import static obtatra.Phone.DOWN;
import static obtatra.Phone.FIRE;
import static obtatra.Phone.LEFT;
import static obtatra.Phone.RIGHT;
import static obtatra.Phone.SOFT_LEFT;
import static obtatra.Phone.SOFT_RIGHT;
import static obtatra.Phone.UP;
import static obtatra.Phone.canvas;
import static obtatra.Phone.game;
import static obtatra.Phone.go;
import static obtatra.Phone.onUi;
import static obtatra.Phone.player;
import static obtatra.Phone.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** Jobs 3 to 7 and 13: bike select, the briefing, driving, pickups, pause and the music. */
public class DriveTest extends OnMainMenu {

    /**
     * Keeps the key down across the given number of painted frames, so the game sees it held
     * rather than tapped; unlike Phone.press, it does not first wait for the screen to be ready.
     */
    private static void hold(int key, int frames) {
        onUi(() -> canvas.keyPressed(key));
        Phone.frames(frames);
        onUi(() -> canvas.keyReleased(key));
    }

    /**
     * True when any entry of smokeEffects with this mode still has a positive timer; the tests
     * look for mode 0 behind a driving bike and mode 3 when it runs into a wall.
     */
    private static boolean effectActive(int mode) {
        for (Settings effect : game().smokeEffects) {
            if (effect.timer > 0 && effect.mode == mode) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void bikeSelectStartsTheRunAndPicksABikeOnceThePreviewHasSlid() {
        // Set to a non-zero value first, so the assert below can show that entering bike select
        // resets it.
        CityGame.runScore = 700;
        go(FIRE, canvas.carStatsState);
        assertEquals("the run score is cleared", 0, CityGame.runScore);
        // Spot checks of driveTable, which entering bike select fills: row 1 column 0 is 9, and
        // row 2 column 2 is 6.
        assertEquals(9, game().driveTable[1][0]);
        assertEquals(6, game().driveTable[2][2]);
        assertTrue(Phone.frame().shows("雅马哈CBR250"));

        // Both keys go in one event-thread step with no frame between them, so left arrives while
        // the slide started by right is still running; menuIndex stays 2.
        onUi(() -> {
            canvas.keyPressed(RIGHT);
            canvas.keyPressed(LEFT);
        });
        assertEquals("left is ignored while the preview slides", 2, canvas.menuIndex);
        // Five frames let the preview finish sliding before the next key counts.
        Phone.frames(5);
        assertTrue(Phone.frame().shows("本田xic3000"));
        press(LEFT);
        assertEquals(1, canvas.menuIndex);
        Phone.frames(5);
        press(RIGHT);
        Phone.frames(5);

        // After right, left and right the selection is back on 2, which the game keeps as
        // selectedCar.
        go(FIRE, canvas.missionStartState);
        assertEquals(2, game().selectedCar);
    }

    @Test
    public void briefingShowsTheMissionAndFireStartsPlay() {
        go(FIRE, canvas.carStatsState);
        go(FIRE, canvas.missionStartState);
        Phone briefing = Phone.frame();
        assertTrue(briefing.shows("任务 1。"));
        assertTrue(briefing.shows("收集 1000 零件!"));
        assertTrue(briefing.shows("必须在 120 秒内完成!"));

        // Set just before fire, so the value record 1 holds afterwards can only come from this
        // press.
        CityGame.runScore = 300;
        press(FIRE);
        // The 120-second limit on the briefing is held as 1200 in timeLeft.
        assertEquals(1200, canvas.timeLeft);
        assertEquals("no parts yet", 0, player().parts);
        // Record 1 belongs to difficulty 1, the starting level; the fire that starts play writes
        // runScore there.
        canvas.scores.selectRecord(1);
        assertEquals("fire submits the run's score", 300, canvas.scores.getLevel());
        assertEquals("a border wall", 1, game().setTileIfEmpty(0, 60, 30, 30));
        int cars = 0;
        // Counts the vehicles with a positive timer, which are the ones in play.
        for (Settings vehicle : game().vehicles) {
            if (vehicle.timer > 0) {
                cars++;
            }
        }
        assertEquals("the bike and seven computer cars", 8, cars);
        assertEquals("bike 1", 0, player().mode);

        // Fire only starts the change of screen, so the HUD is checked once canvasMode reaches
        // play.
        Phone.until("play", Phone::playing);
        Phone hud = Phone.frame();
        assertTrue(hud.shows("" + player().parts * 100));
        // The clock may already have ticked below two minutes, so either a reading starting with
        // 1:5 or 2:00 passes.
        assertTrue(hud.texts.toString(), hud.textStartingWith("1:5") != null || hud.shows("2:00"));
    }

    @Test
    public void fireOnTheFirstBriefingAfterALaunchAlwaysStartsPlay() {
        // Repeats 20 times on freshly built canvases, so a start that depends on timing would show
        // up. Each one skips the menus by setting canvasMode, currentScreen and a fully slid
        // slideOffset directly.
        for (int i = 0; i < 20; i++) {
            onUi(() -> {
                GameCanvas launched = new GameCanvas(canvas.midlet);
                launched.scores.openStore();
                launched.game.initDriveTable();
                launched.game.selectedCar = 1;
                launched.canvasMode = Main.STATE_MENU;
                launched.currentScreen = launched.missionStartState;
                // Half the screen width is the slid-in position that Phone.ready waits for, so
                // fire is taken at once.
                launched.slideOffset = launched.screenWidth / 2;
                launched.keyPressed(FIRE);
                assertEquals(Main.STATE_DRIVING, launched.currentScreen);
            });
        }
    }

    @Test
    public void theChosenBikeDrivesWithItsDriveTableRow() {
        go(FIRE, canvas.carStatsState);
        // One right from the default selection moves to the second bike, which uses row 2 of
        // driveTable.
        press(RIGHT);
        go(FIRE, canvas.missionStartState);
        press(FIRE);
        Settings bike = player();
        assertEquals("the second bike's images", 1, bike.mode);
        // Row 2 sets up the bike: column 0 doubled gives hitPoints, column 1 gives energy and
        // column 2 gives gravity, so with driveTable[2][2] at 6, gravity is 6.
        assertEquals(game().driveTable[2][0] * 2, bike.hitPoints);
        assertEquals(game().driveTable[2][1], bike.energy);
        assertEquals(game().driveTable[2][2], bike.gravity);
    }

    @Test
    public void drivingAcceleratesTurnsBrakesAndTheCarsSteerTowardsTheBike() {
        Phone.startMission();
        Settings bike = player();
        int x = bike.bonus;
        // gridHeight holds the heading: it starts at 12, and one right press turns it to 13.
        assertEquals("the bike starts heading left", 12, bike.gridHeight);
        hold(UP, 10);
        // Holding up at heading 12 lowers bonus, so that heading moves toward smaller bonus.
        assertTrue("up drives along the heading", bike.bonus < x);
        Phone hud = Phone.frame();
        // The HUD shows parts times 100, which with no parts yet is a single 0 and never "00".
        assertTrue(hud.texts.toString(), !hud.shows("00") && hud.shows("" + bike.parts * 100));
        assertTrue(effectActive(0));
        // The trail's first position has moved away from the starting bonus plus 16, so the trail
        // follows the bike.
        assertNotEquals("the trail follows", x + 16, game().effectPositions[CityGame.playerIndexAlt][0][0]);

        press(RIGHT);
        Phone.frame();
        assertEquals(13, bike.gridHeight);
        // Twenty frames of down first brake and then drive backwards, which leaves fallSpeed
        // positive.
        hold(DOWN, 20);
        assertTrue("down brakes, then reverses", bike.fallSpeed > 0);

        final StringBuilder headings = new StringBuilder();
        onUi(() -> {
            // Picks the vehicle after the player's, wrapping at 8, and puts it 300 to the right at
            // the same distance with heading 0.
            byte car = (byte) ((CityGame.playerIndexAlt + 1) % 8);
            Settings chaser = game().vehicles[car];
            chaser.bonus = bike.bonus + 300;
            chaser.distance = bike.distance;
            chaser.gridHeight = 0;
            // Runs updateDriver 400 times without painting and records each new heading. The first
            // two changes must be 15 and then 14, a turn that wraps below 0.
            for (int i = 0; i < 400; i++) {
                byte before = chaser.gridHeight;
                game().updateDriver(car);
                if (chaser.gridHeight != before) {
                    headings.append(" ").append(chaser.gridHeight);
                }
            }
        });
        assertTrue("a car level with and right of the bike turns up and left, round past 0:" + headings,
                headings.toString().startsWith(" 15 14"));
    }

    /** Puts the pickup on the bike's tile, runs one frame and returns the change of value. */
    private static int pickUp(int pickup, java.util.function.IntSupplier value) {
        // A one-element array lets the lambda, which runs on the event thread, hand the change
        // back.
        final int[] change = new int[1];
        onUi(() -> {
            Settings bike = player();
            // The bike's cell: half of scrollOffset is added to bonus, and half of coins to
            // distance, before each is divided by cellSize.
            int x = (bike.bonus + bike.scrollOffset / 2) / CityGame.cellSize;
            int y = (bike.distance + bike.coins / 2) / CityGame.cellSize;
            // Calls setTileIfEmpty with tile values 0 to 19, so placing the pickup does not depend
            // on which of these values the cell starts with.
            for (int tile = 0; tile < 20; tile++) {
                game().setTileIfEmpty(x, y, tile, pickup);
            }
            int before = value.getAsInt();
            // One paint is one game frame, and the value is read right before and right after it.
            canvas.paint(new Phone());
            change[0] = value.getAsInt() - before;
            // The pickup must have been taken in that single frame.
            assertEquals("the tile is ground again", 1, game().setTileIfEmpty(x, y, 1, 1));
        });
        return change[0];
    }

    @Test
    public void pickupsAddPartsTimeAndTopSpeed() {
        Phone.startMission();
        // Pickup 103 adds 1 or 2 to parts, so the HUD value rises by 100 or 200.
        int parts = pickUp(103, () -> player().parts);
        assertTrue("cash: " + parts, parts == 1 || parts == 2);
        assertTrue("the HUD shows the parts", Phone.frame().shows("" + player().parts * 100));
        // The frame itself takes 1 off timeLeft, so adding 1 back isolates the pickup's bonus of
        // 100, 200 or 300.
        int frames = pickUp(102, () -> canvas.timeLeft) + 1;
        assertTrue("clock: " + frames, frames == 100 || frames == 200 || frames == 300);
        // Pickup 104 raises hitPoints by 1 or 2.
        int speed = pickUp(104, () -> player().hitPoints);
        assertTrue("speed-up: " + speed, speed == 1 || speed == 2);
    }

    @Test
    public void aWallStopsTheBikeWithSparks() {
        Phone.startMission();
        Settings bike = player();
        // Heading 4 moves the bike toward larger bonus, toward the east border.
        onUi(() -> bike.gridHeight = 4);
        int start = bike.bonus;
        int furthest = start;
        boolean sparks = false;
        onUi(() -> canvas.keyPressed(UP));
        // Up is held across 30 frames while the furthest bonus reached and any spark effect (mode
        // 3) are recorded.
        for (int i = 0; i < 30; i++) {
            Phone.frame();
            furthest = Math.max(furthest, bike.bonus);
            sparks |= effectActive(3);
        }
        onUi(() -> canvas.keyReleased(UP));
        assertTrue("the bike drives right", furthest > start);
        // The bike's front, bonus plus scrollOffset less 4, must never reach column 106 converted
        // to pixels.
        assertTrue("the east border wall starts at tile 106: " + furthest,
                furthest + bike.scrollOffset - 4 < 106 * CityGame.cellSize);
        assertTrue(sparks);
    }

    @Test
    public void pauseHoldsThePlayAndContinueReturnsToIt() {
        Phone.startMission();
        // Soft left during play opens the pause screen.
        press(SOFT_LEFT);
        assertEquals(canvas.pauseState, canvas.currentScreen);
        int time = canvas.timeLeft;
        int x = player().bonus;
        // Waits for the pause screen to slide in, so its heading is drawn in the frame.
        Phone.ready();
        assertTrue(Phone.frame().shows("游戏暂停"));
        // Painting the pause screen does not run the clock.
        assertEquals("the clock stands", time, canvas.timeLeft);

        press(FIRE);
        Phone.until("play", Phone::playing);
        assertEquals(Main.STATE_DRIVING, canvas.currentScreen);
        // Going back to play may take a few ticks before this check, hence the margin of 5.
        assertTrue(canvas.timeLeft > time - 5);
        // The bike has not moved, since no key was held.
        assertEquals(x, player().bonus);

        onUi(() -> {
            // Hiding and then showing the canvas during play lands on pause rather than on play.
            canvas.hideNotify();
            canvas.showNotify();
        });
        assertEquals("back in the foreground: paused", canvas.pauseState, canvas.currentScreen);
        // Down and then fire picks the pause menu's second item, which leads to the main menu.
        press(DOWN);
        go(FIRE, canvas.mainMenuState);
    }

    @Test
    public void musicPlaysOnlyDuringPlayWithSoundOn() {
        // Paints one frame with music set to null, to show that a frame copes without a player;
        // the finally restores it even if that paint throws.
        Player loaded = canvas.music;
        onUi(() -> canvas.music = null);
        try {
            Phone.frame();
        } finally {
            onUi(() -> canvas.music = loaded);
        }
        Phone.frame();
        // Music is not started on the main menu.
        assertNotEquals(Player.STARTED, canvas.music.getState());
        Phone.startMission();
        Phone.frame();
        assertEquals(Player.STARTED, canvas.music.getState());
        press(SOFT_LEFT);
        Phone.frame();
        assertNotEquals("other screens stop it", Player.STARTED, canvas.music.getState());
        press(FIRE);
        Phone.until("play", Phone::playing);
        Phone.frame();
        assertEquals(Player.STARTED, canvas.music.getState());
        // hideNotify stops the music; showNotify follows so that later steps see the canvas shown
        // again.
        onUi(() -> canvas.hideNotify());
        Phone.frame();
        assertNotEquals("hidden", Player.STARTED, canvas.music.getState());
        onUi(() -> canvas.showNotify());

        // In settings, down moves to the sound row and right turns sound off; soft right keeps the
        // change.
        Phone.toMainMenu();
        Phone.openItem(3, canvas.settingsState);
        press(DOWN);
        press(RIGHT);
        go(SOFT_RIGHT, canvas.mainMenuState);
        Phone.toMainMenu();
        Phone.startMission();
        Phone.frame();
        assertNotEquals("sound off", Player.STARTED, canvas.music.getState());
        // Turns sound back on the same way, so later tests in the shared launch start with sound
        // on.
        Phone.toMainMenu();
        Phone.openItem(3, canvas.settingsState);
        press(DOWN);
        press(RIGHT);
        go(SOFT_RIGHT, canvas.mainMenuState);
    }
}
