/*
 * Plays missions by forcing their end: endMission runs the clock out and sets the parts, and the
 * result screen compares them with the target of 1000. Meeting the target leads to the next
 * briefing. After mission 8 the run totals 1000 + 7 × 2000 = 15000, and the game-over screen,
 * number 2, shows that score and stores it.
 */
package obtatra;

import org.junit.Test;

import static obtatra.Phone.FIRE;
import static obtatra.Phone.canvas;
import static obtatra.Phone.go;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 8: the mission's end, the result's thresholds and the game over after the eighth. */
public class MissionTest extends OnMainMenu {

    @Test
    public void metTargetsLeadToTheNextBriefingAndTheEighthToGameOver() {
        Phone.startMission();
        Phone result = Phone.endMission(1000);
        assertTrue(result.shows("零件 1000"));
        assertTrue("exactly the target is met", result.shows("下一个任务 : 2"));
        go(FIRE, canvas.missionStartState);
        assertEquals(1000, CityGame.runScore);
        assertTrue(Phone.frame().shows("任务 2。"));

        for (int mission = 2; mission <= 8; mission++) {
            Phone.press(FIRE);
            Phone.until("play", Phone::playing);
            Phone.endMission(2000);
            Phone.press(FIRE);
            Phone.ready();
        }
        assertEquals("game over", 2, canvas.currentScreen);
        assertEquals(15000, CityGame.runScore);
        assertTrue(Phone.frame().shows("您的分数为： 15000。"));
        go(FIRE, canvas.mainMenuState);
        canvas.scores.selectRecord(1);
        assertEquals(15000, canvas.scores.getLevel());
    }

    @Test
    public void partsShortOfTheTargetFailTheMissionAndStillCount() {
        Phone.startMission();
        // 900 falls short of the 1000 target, yet it still adds to runScore.
        assertTrue(Phone.endMission(900).shows("任务失败"));
        go(FIRE, canvas.mainMenuState);
        assertEquals(900, CityGame.runScore);
    }
}
