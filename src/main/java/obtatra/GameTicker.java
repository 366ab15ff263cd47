/*
 * Drives per-tick animation for a GameCanvas as a TimerTask: while the canvas is not in the
 * playing state, it advances a shared frame counter and slides the screen offset in or out by 16
 * pixels. Every tick ends with a repaint.
 */
package obtatra;

import java.util.TimerTask;

class GameTicker extends TimerTask {

    int tickCount;
    int pauseTicks;
    GameCanvas game;

    GameTicker(GameCanvas gameCanvas) {
        game = gameCanvas;
    }

    public void run() {

        if (game.canvasMode != Main.STATE_PLAYING) {
            GameCanvas.animFrame += 1;
            // animFrame cycles through 0 to 40, giving 41 distinct frames.
            if (GameCanvas.animFrame > 40) {
                GameCanvas.animFrame = 0;
            }

            if (game.pressFlag != 1) {
                // slide in until the offset reaches half the screen width
                if (game.slideOffset < game.screenWidth / 2 - 2) {
                    // Example: a screen width of 176 gives a target of 86; the offset goes 0, 16,
                    // ..., 80, then 96 is clamped back to 86.
                    game.slideOffset += 16;
                }
                if (game.slideOffset > game.screenWidth / 2 - 2) {
                    game.slideOffset = game.screenWidth / 2 - 2;
                }
            } else {
                // Once it has slid out, the driving screen returns to play.
                if (game.slideOffset < -((game.screenWidth / 2)) + 3) {
                    if (game.currentScreen == Main.STATE_DRIVING) {
                        game.canvasMode = Main.STATE_PLAYING;
                    }
                    // Clearing pressFlag makes the following ticks slide back in.
                    game.pressFlag = 0;
                } else {
                    game.slideOffset -= 16;
                }
            }
        }
        game.repaint();
    }
}
