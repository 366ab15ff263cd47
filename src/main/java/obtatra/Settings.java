/*
 * Groups grid geometry, level data and per-session values as plain protected fields with no
 * methods. Only the constructor assigns values: mode and initialMode come from its argument, timer
 * and parts start at 0 and gravity at 1. flag is set to 0, and every other field keeps Java's
 * default of zero or null.
 */
package obtatra;

class Settings {

    protected byte gridWidth;
    protected byte gridHeight;
    protected byte cellSize;
    protected byte borderSize;
    protected int startX;
    protected int startY;
    protected byte parts;
    protected byte maxLevel;
    /**
     * levelMap starts null, since nothing here allocates it.
     */
    protected int[][] levelMap;

    protected byte mode;
    protected byte difficulty;
    protected byte speedLevel;
    protected int timer;
    protected int scrollOffset;
    protected byte soundOn;
    protected byte state;
    protected byte pageIndex;
    protected byte player, enemyCount, bulletCount;
    protected byte jumpHeight, fallSpeed, runSpeed, hitPoints, energy, ammo;

    protected int coins;
    protected byte initialMode;
    protected int bonus;
    protected int distance;

    protected byte gravity;
    protected byte facingLeft;
    protected byte flag = 0;
    protected int totalScore;

    /**
     * The starting mode is kept in initialMode as well, and parts start at 0 with gravity 1.
     */
    Settings(byte mode) {
        this.mode = mode;
        this.initialMode = mode;
        timer = 0;
        gravity = 1;
        parts = 0;
    }
}
