/*
 * Checks the high score table against ScoreStore, the record store behind it, which keeps one
 * record per difficulty. storedScore opens a new ScoreStore each time, so the values it reads come
 * from the store and not from the canvas's open copy. submitScore writes runScore to the current
 * difficulty's record only when it beats the value already there.
 */
package obtatra;

import org.junit.Test;

import static obtatra.Phone.FIRE;
import static obtatra.Phone.canvas;
import static obtatra.Phone.go;
import static obtatra.Phone.onUi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 10: the high scores, and the store's rules they rest on. */
public class ScoresTest extends OnMainMenu {

    private static int storedScore(int difficulty) {
        ScoreStore store = new ScoreStore();
        assertTrue(store.openStore());
        store.selectRecord(difficulty);
        return store.getLevel();
    }

    @Test
    public void highScoresShowTheRunScoreSubmittedAndKeepIt() {
        Phone.startMission();
        // 1200 meets the target; the fire on the next briefing submits it for difficulty 1.
        Phone.endMission(1200);
        go(FIRE, canvas.missionStartState);
        Phone.press(FIRE);
        Phone.toMainMenu();

        Phone.openItem(4, canvas.highScoreState);
        Phone scores = Phone.frame();
        assertTrue(scores.texts.toString(), scores.shows("排名第 1. 分数 1200"));
        // Row 2 shows difficulty 2's record, whatever other tests have left there.
        assertTrue(scores.shows("排名第 2. 分数 " + storedScore(2)));
        go(FIRE, canvas.mainMenuState);
        assertEquals("a store opened anew, as after a restart", 1200, storedScore(1));
    }

    @Test
    public void onlyAHigherScoreReplacesTheRecordOfItsDifficulty() {
        onUi(() -> {
            GameCanvas.difficulty = 2;
            CityGame.runScore = 500;
            canvas.submitScore();
            CityGame.runScore = 400;
            canvas.submitScore();
        });
        assertEquals("a lower score leaves the record", 500, storedScore(2));
        onUi(() -> {
            CityGame.runScore = 600;
            canvas.submitScore();
            GameCanvas.difficulty = 3;
            CityGame.runScore = 50;
            canvas.submitScore();
            // Set back to 1, so later tests start at the default level.
            GameCanvas.difficulty = 1;
        });
        assertEquals("a higher one replaces it", 600, storedScore(2));
        assertEquals("each difficulty keeps its own", 50, storedScore(3));
    }

    @Test
    public void aStoreThatFailedToOpenRefusesInsteadOfThrowing() {
        ScoreStore unopened = new ScoreStore();
        // Without openStore, both selectRecord and saveScore return false.
        assertFalse(unopened.selectRecord(1));
        assertFalse(unopened.saveScore(1, 500));
    }
}
