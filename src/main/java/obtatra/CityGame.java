/*
 * Runs a top-down city driving game on the lcdui canvas: it builds a 120 by 120 tile map, spawns
 * the player's car along with computer-driven cops and chasers, and moves them with thrust,
 * friction, wall bounces and shoves. It then draws the map, trails, cars, effects, edge markers
 * and HUD. Vehicles and effects are Settings records in fixed slot arrays, and a slot is live
 * while its timer is above zero. All drawing is placed relative to the followed vehicle,
 * playerVehicleSlot, so the view stays centred on it. The update methods change this state and the
 * draw methods read it, except drawTrails, which also records trail points. initDriveTable must
 * run before generateMap, because generateMap's spawns copy driveTable.
 */
package obtatra;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game engine: vehicles, effects, map generation and drawing.
 */
class CityGame {

    // Configuration of the maximum number of things
    static byte vehicleCount = 14;
    static byte effectCount = 20;
    /**
     * Each vehicle keeps this many trail points in effectPositions, with index 0 the newest.
     * drawTrails only joins the points from trailLength - 5 down to 0, so with fewer than 5 points
     * no segment is drawn.
     */
    static byte trailLength = 6;       // Length of the tyre trails

    // TERRAIN
    static byte mapSize = 120;         // Size of the map in tiles
    /**
     * Tile size in pixels. Positions are divided by it to find a mapCells index, and resetLevel,
     * spawnVehicle and the block offsets also hard-code 16, so the two must stay equal.
     */
    static byte cellSize = 16;         // The size of a tile
    /**
     * Length of tileImages. mapCells values index it directly, so every value placed on the map,
     * up to 104 for the pickups, must stay below it.
     */
    static int tileTypes = 108;        // The number of tile images
    /**
     * These three are used only as tileImages indices (14, 25 and 26) by the image load and clear
     * methods.
     */
    static byte tileCount = 14;
    static byte cashTile = 25;
    static byte cashSlot = 26;

    // Teams and vehicle modes
    static byte copRole = 0;
    /**
     * Role numbers serve two purposes. A vehicle's mode picks its carImages row, while initialMode
     * holds its team. The team selects the driveTable row, the speed clamp in stepVehicle and
     * which counters are bumped; copRole and chaserRole are the two teams assignRoles spawns.
     */
    static byte chaserRole = 1;
    static byte stateRole = 2;
    static byte thiefRole = 3;
    static byte smokeRole = 4;
    static byte driverRole = 5;
    static byte carImageSets = 6;      // Number of car image sets
    static byte minDriveTimer = 10;    // Vehicles below this timer are not driven
    static byte effectImageSets = 6;   // Number of effect image sets

    /**
     * spawnEffect returns this value when every effect slot is busy, and spawnSmoke treats it as
     * meaning no slot.
     */
    static byte maxEffects = 32;       // This is how many effects may be in play
    /**
     * Both are passed to the Settings constructor for every vehicle and effect slot. spawnRole
     * also names the effect mode that checkVehicleCollision lets hit computer cars.
     */
    static byte startTile = 0;
    static byte spawnRole = 0;

    /**
     * The slot assignRoles first gives to the player's car; resetLevel puts this slot at the start
     * position.
     */
    static byte playerSlot;
    /**
     * pickTarget can move this to the nearest cop, so input, pickups, edge arrows and the HUD
     * follow whatever slot it names, which may differ from playerSlot.
     */
    static byte playerIndexAlt = 0;    // The vehicle under control
    /**
     * Every screen position, map scroll and exhaust distance check is computed relative to this
     * slot's position.
     */
    static byte playerVehicleSlot;     // The vehicle the view follows
    /**
     * Slots handed out by spawnVehicle in assignRoles. Each one equals vehicleCount if no free
     * slot was found.
     */
    static byte copSlot1;
    static byte copSlot2;
    /**
     * pickTarget gives targetSlot and chaserSlot distance penalties and sets their state from how
     * near to home they are.
     */
    static byte targetSlot;
    static byte chaserSlot1;
    static byte chaserSlot2;
    static byte chaserSlot3;
    static byte chaserSlot;

    /**
     * drawMap swings flashCounter between -1 and 5 and flips blinkState at each end.
     */
    static byte flashCounter = 0;
    static byte blinkState = 0;

    /**
     * Holds vehicleCount when no vehicle is marked. stepVehicle gives the marked vehicle a speed
     * cap 2 lower, and updateVehicleAi scores it and then clears the mark.
     */
    static int playerIndex;
    static int runScore = 0;
    /**
     * updateInput counts frames in which a direction key is down while the controlled raw heading
     * equals 0, 2, 4 or 6 (for up, right, down and left). Any other heading zeroes both values.
     */
    static int streakTimer = 0;
    static int streakCounter;
    /**
     * Static loop counter shared by the constructor, resolveWallHit, drawEdgeMarkers and
     * spawnVehicle. A method looping over it must not call another method that changes it.
     */
    static int loopIndex;
    /**
     * Chooses the block layout (missionsDone % 3), adds to the number of cash pickups and becomes
     * each spawned vehicle's starting state.
     */
    static int missionsDone;
    /**
     * These are set outside this class. Half of each, rounded down to whole tiles, is the screen
     * point where the followed vehicle's position is drawn.
     */
    static int mapHeightPx;            // The height of the game part of the screen
    static int mapWidthPx;             // The width of the game part of the screen

    // Key states
    static boolean upHeld;
    /**
     * Held flags are only cleared here by generateMap. Pressed flags latch until updateInput
     * clears them at the end of its pass, so a short tap still counts for one frame.
     */
    static boolean upActionHeld;
    static boolean upPressed;
    static boolean upActionPressed;
    static boolean rightHeld;
    static boolean rightActionHeld;
    static boolean rightPressed;
    static boolean rightActionPressed;
    static boolean downHeld;
    static boolean downActionHeld;
    static boolean downPressed;
    static boolean downActionPressed;
    static boolean leftHeld;
    static boolean leftActionHeld;
    static boolean leftPressed;
    static boolean leftActionPressed;
    static boolean fireHeld;
    static boolean firePressed;
    static boolean fireActionHeld;
    static boolean fireActionPressed;
    static boolean poundHeld;
    static boolean poundPressed = false;
    static boolean starHeld;
    static boolean starPressed;
    static boolean key0Held;
    static boolean key0Pressed;
    static boolean key1Held;
    static boolean key1Pressed;
    static boolean key3Held = false;
    static boolean key3Pressed;
    static boolean key7Held;
    static boolean key7Pressed;
    static boolean key9Held;
    static boolean key9Pressed;

    /**
     * Indexed by the mapCells value. Several slots share one Image object, and slots that are
     * never loaded stay null.
     */
    public Image[] tileImages;    // All the tiles used to create the map
    /**
     * Rows are picked by vehicle mode. Columns 0 to 7 are the eight driving directions clockwise
     * from up, and 8 to 11 are the shadows, which drawVehicles always takes from row 0.
     */
    public Image[][] carImages;
    /**
     * Row 0 holds exhaust frames, row 2 the HUD icons and row 3 the spark. drawEffects picks the
     * row by effect mode and the column by animation frame.
     */
    public Image[][] hudImages;
    public Image logoImage;
    public Image arrowRight;
    public Image arrowLeft;
    public Image arrowImage;
    public Image fireImage;
    public Image snowImage;
    public Image policeImage;
    public Image speedImage;
    public Image titleHeading;
    public Image titleImage;
    public Image menuBack;
    public Image selectImage;
    /**
     * drawMap sets these to 16 minus the followed position's remainder within its tile, so they
     * run from 1 to 16.
     */
    public byte hudOffsetX, hudOffsetY;     // The X and Y offset of the tiles
    /**
     * Column 0 is doubled into hitPoints (the speed cap), column 1 becomes energy (thrust per
     * step) and column 2 becomes gravity. Only rows 1 and 2 are filled, by initDriveTable.
     */
    public int[][] driveTable;              // Speed, acceleration and gravity per team
    /**
     * Indexed by vehicle slot, then point (0 is the newest), then x or y in world pixels. Each
     * point is a rear point 16 px right of and 32 px below the vehicle's position.
     */
    public int[][][] effectPositions;       // Trail points per vehicle
    /**
     * Indexed [column][row] in tiles. resolveWallHit treats values 20 to 99 as walls; 0 and 1 are
     * plain ground where pickups may be placed; 102 to 104 are pickups that turn into 1 when
     * collected.
     */
    private byte[][] mapCells;

    private GameCanvas game;
    private Main midlet;
    Display display;

    /**
     * Each counter array keeps a total in index 0 and a per-level tally in index mapOffset, so
     * mapOffset must stay between 1 and 3.
     */
    int[] pointsCounters;
    int[] scoreCounters;
    int[] penaltyCounters;
    int[] heatCounters;
    int[] vehicleHitCount;
    int[] bonusCounters;
    int[] timeCounters;
    int[] hitCounters;

    /**
     * Vehicle records by slot, used here as follows: bonus and distance hold the position in
     * pixels, scrollOffset and coins the box size, and fallSpeed and jumpHeight the x and y speed.
     * gridHeight is the heading, divided by player to give the sprite direction. startX is the
     * height above ground and bulletCount its vertical speed. ammo is the throttle and timer the
     * life.
     */
    Settings[] vehicles;
    /**
     * Effect slots. A slot is free when its timer is 0, and updateSmoke counts each live timer
     * down by one per call.
     */
    Settings[] smokeEffects;
    /**
     * Permutation of vehicle slots in draw order. drawVehicles re-sorts it in place, so it stays
     * nearly sorted from one frame to the next and the sort stays cheap.
     */
    byte[] tileOrder;
    /**
     * Home position of each slot in world pixels. It is recorded when the vehicle spawns and by
     * resetLevel, and isNearHome tests against it.
     */
    int[][] spawnPoints;

    Random randomSource;
    private int frameCounter;
    /**
     * Only its parity is read: friction and trail recording run on even values. generateMap sets
     * it to 0.
     */
    int tickCount;
    int lapNumber = 1;
    int mapOffset = 1;
    byte difficulty;
    int spawnCount;
    int scoreTotal;
    int selectedCar;
    int bikeClass;
    /**
     * drawHud and addTimeBonus use the canvas's timeLeft, not this field.
     */
    int timeLeft;
    int heatPoints;
    /**
     * Width of the wall border in tiles. generateMap sets them to 14 rows and 15 columns, and
     * spawn areas and the start position are derived from them.
     */
    int startRow;
    int startCol;

    /**
     * Allocates every table at the sizes given by the static counts. driveTable stays all zero
     * until initDriveTable fills it.
     */
    CityGame(GameCanvas game) {
        difficulty = 1;
        startRow = 0;
        spawnCount = 0;
        vehicles = new Settings[vehicleCount];
        smokeEffects = new Settings[maxEffects];
        randomSource = new Random();
        this.game = game;
        frameCounter = 1;
        driveTable = new int[12][3];
        // Allocates 20 trail rows, more than the 14 vehicle slots that read them.
        effectPositions = new int[20][trailLength][2];
        mapCells = new byte[mapSize][mapSize];
        tileOrder = new byte[vehicleCount];
        spawnPoints = new int[vehicleCount][2];
        pointsCounters = new int[4];
        scoreCounters = new int[4];
        penaltyCounters = new int[4];
        heatCounters = new int[4];
        vehicleHitCount = new int[4];
        bonusCounters = new int[4];
        timeCounters = new int[4];
        hitCounters = new int[4];

        // tileOrder starts as the identity order, so the first sort in drawVehicles begins from
        // slot order.
        for (loopIndex = 0; loopIndex < vehicleCount; loopIndex++) {
            vehicles[loopIndex] = new Settings(startTile);
            tileOrder[loopIndex] = (byte) loopIndex;
        }
        for (loopIndex = 0; loopIndex < maxEffects; loopIndex++) {
            smokeEffects[loopIndex] = new Settings(spawnRole);
        }

        // The image tables start empty until loadImages and loadCashImage fill them.
        tileImages = new Image[tileTypes];
        carImages = new Image[carImageSets][12];
        hudImages = new Image[effectImageSets][8];
    }

    // Sort the vehicles by depth, then draw their shadows and bodies
    void drawVehicles(Object g) {
        // Bubble sort of tileOrder by each vehicle's ground line (distance - startX), ascending.
        // Vehicles higher on the screen are drawn first, so lower ones overlap them.
        boolean sort = true;   // This is true if we're modifying the array
        int ti = 0;
        byte tempChar2;
        while (sort) {
            sort = false;
            for (int x2 = ti; x2 < vehicleCount - 1; x2++) {
                if ((vehicles[tileOrder[x2]].distance - vehicles[tileOrder[x2]].startX) >
                    (vehicles[tileOrder[x2 + 1]].distance - vehicles[tileOrder[x2 + 1]].startX)) {
                    tempChar2 = tileOrder[x2];
                    tileOrder[x2] = tileOrder[x2 + 1];
                    tileOrder[x2 + 1] = tempChar2;     // Swap the thing here
                    if (!sort) {
                        ti = Math.max(x2 - 1, 0);    // The next pass starts just before the first swap
                    }
                    sort = true;
                }
            }
        }

        // Only live slots are drawn; dead ones keep their place in tileOrder.
        for (byte x = 0; x < vehicleCount; x++) {
            if (vehicles[tileOrder[x]].timer > 0) {
                int sx = vehicles[tileOrder[x]].bonus;
                int sy = vehicles[tileOrder[x]].distance;
                sx = sx - vehicles[playerVehicleSlot].bonus;
                // Screen x is the offset from the followed vehicle plus half the play width
                // rounded to whole tiles, minus half this vehicle's width. With mapWidthPx 176
                // that centre is 176 / 16 / 2 * 16 = 80.
                sx = sx + (mapWidthPx / cellSize / 2) * cellSize - (vehicles[tileOrder[x]].scrollOffset / 2);
                sy = sy - vehicles[playerVehicleSlot].distance;
                // Screen y subtracts the vehicle's whole height (coins) rather than half of it.
                sy = sy + (mapHeightPx / cellSize / 2) * cellSize - (vehicles[tileOrder[x]].coins);
                int defTime = 0;
                if (vehicles[tileOrder[x]].runSpeed > 0) {
                    defTime = 1;
                }
                else
                    if (vehicles[tileOrder[x]].gridWidth > 0 &&
                        vehicles[tileOrder[x]].totalScore / vehicles[tileOrder[x]].enemyCount != 0) {
                        defTime = 2;
                    }
                    else {
                        defTime = 0;
                    }
                defTime = 1;
                // These fixed offsets, plus the nudges below for each direction (heading / player,
                // 0 up, then clockwise to 7), line the sprite up with the vehicle's box.
                sx += 16;
                sy += 24;
                // Offset the sprite by its heading
                if (vehicles[tileOrder[x]].gridHeight / vehicles[tileOrder[x]].player == 0) {
                    sx += 2;
                }
                if (vehicles[tileOrder[x]].gridHeight / vehicles[tileOrder[x]].player == 1) {
                    sx -= 5;
                    sy += 4;
                }
                if (vehicles[tileOrder[x]].gridHeight / vehicles[tileOrder[x]].player == 2) {
                    sx -= 4;
                    sy += 8;
                }
                if (vehicles[tileOrder[x]].gridHeight / vehicles[tileOrder[x]].player == 3) {
                    sx -= 4;
                    sy += 4;
                }
                if (vehicles[tileOrder[x]].gridHeight / vehicles[tileOrder[x]].player == 4) {
                    sx += 4;
                    sy += 6;
                }
                if (vehicles[tileOrder[x]].gridHeight / vehicles[tileOrder[x]].player == 5) {
                    sx -= 8;
                    sy += 4;
                }
                if (vehicles[tileOrder[x]].gridHeight / vehicles[tileOrder[x]].player == 6) {
                    sx -= 10;
                    sy += 8;
                }
                if (vehicles[tileOrder[x]].gridHeight / vehicles[tileOrder[x]].player == 7) {
                    sx -= 10;
                }
                if (defTime != 0) {
                    // Shadow first
                    if ((vehicles[tileOrder[x]].gridHeight / vehicles[tileOrder[x]].player == 0)
                        || (vehicles[tileOrder[x]].gridHeight / vehicles[tileOrder[x]].player == 4)) {
                        // Shadows are drawn 2 px down and right, before the body. Opposite
                        // directions share one shadow image: 0 and 4 use column 8, 1 and 5 column
                        // 9, 2 and 6 column 10, 3 and 7 column 11.
                        drawImage2(g, carImages[0][8], sx + 2, sy + 2, Graphics.TOP | Graphics.LEFT);
                    }
                    if ((vehicles[tileOrder[x]].gridHeight / vehicles[tileOrder[x]].player == 1)
                        || (vehicles[tileOrder[x]].gridHeight / vehicles[tileOrder[x]].player == 5)) {
                        drawImage2(g, carImages[0][9], sx + 2, sy + 2, Graphics.TOP | Graphics.LEFT);
                    }
                    if ((vehicles[tileOrder[x]].gridHeight / vehicles[tileOrder[x]].player == 2)
                        || (vehicles[tileOrder[x]].gridHeight / vehicles[tileOrder[x]].player == 6)) {
                        drawImage2(g, carImages[0][10], sx + 2, sy + 2, Graphics.TOP | Graphics.LEFT);
                    }
                    if ((vehicles[tileOrder[x]].gridHeight / vehicles[tileOrder[x]].player == 3)
                        || (vehicles[tileOrder[x]].gridHeight / vehicles[tileOrder[x]].player == 7)) {
                        drawImage2(g, carImages[0][11], sx + 2, sy + 2, Graphics.TOP | Graphics.LEFT);
                    }
                    // The body comes from the vehicle's mode row and is lifted by startX, so a hop
                    // shows as height.
                    drawImage2(g, carImages[vehicles[tileOrder[x]].mode]
                             [vehicles[tileOrder[x]].gridHeight / vehicles[tileOrder[x]].player],
                             sx, sy - vehicles[tileOrder[x]].startX,
                             Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    void reset() {
    }

    /**
     * Turns the key flags into the controlled vehicle's throttle (ammo) and heading. The throttle
     * starts at 0 every frame, so the car coasts when no key is down.
     */
    protected void updateInput(Object g) {
        vehicles[playerIndexAlt].ammo = 0;
        // Up gives forward throttle without turning.
        if (upHeld || upActionHeld || upPressed || upActionPressed) {
            if (vehicles[playerIndexAlt].gridHeight == 0) {
                streakCounter++;
            }
            else {
                streakTimer = 0;
                streakCounter = 0;
            }
            vehicles[playerIndexAlt].ammo = 1;
        }
        if (rightHeld || rightActionHeld || rightPressed || rightActionPressed) {
            if (vehicles[playerIndexAlt].gridHeight == 2) {
                streakCounter++;
            }
            else {
                streakTimer = 0;
                streakCounter = 0;
            }
            // Right turns one of the 16 heading steps clockwise per frame while held, wrapping
            // from 15 to 0.
            vehicles[playerIndexAlt].gridHeight++;
            if (vehicles[playerIndexAlt].gridHeight > 15) {
                vehicles[playerIndexAlt].gridHeight = 0;
            }
            vehicles[playerIndexAlt].ammo = 1;
        }
        if (downHeld || downActionHeld || downPressed || downActionPressed) {
            if (vehicles[playerIndexAlt].gridHeight == 4) {
                streakCounter++;
            }
            else {
                streakTimer = 0;
                streakCounter = 0;
            }
            // Down sets the throttle to -1, so stepVehicle thrusts opposite to the heading.
            vehicles[playerIndexAlt].ammo = -1;
        }
        if (leftHeld || leftActionHeld || leftPressed || leftActionPressed) {
            if (vehicles[playerIndexAlt].gridHeight == 6) {
                streakCounter++;
            }
            else {
                streakTimer = 0;
                streakCounter = 0;
            }
            // Left turns one step anticlockwise, wrapping from 0 to 15. With right also held, the
            // two turns cancel out.
            vehicles[playerIndexAlt].gridHeight--;
            if (vehicles[playerIndexAlt].gridHeight < 0) {
                vehicles[playerIndexAlt].gridHeight = 15;
            }
            vehicles[playerIndexAlt].ammo = 1;
        }
        if (!fireHeld && !firePressed && !fireActionHeld && !fireActionPressed) {
        }

        // Clear the keys pressed in this frame
        poundPressed = false;
        fireActionPressed = false;
        firePressed = false;
        starPressed = false;
        downActionPressed = false;
        key0Pressed = false;
        rightActionPressed = false;
        key1Pressed = false;
        leftActionPressed = false;
        key3Pressed = false;
        upActionPressed = false;
        key7Pressed = false;
        key9Pressed = false;
        rightPressed = false;
        leftPressed = false;
        downPressed = false;
        upPressed = false;
        // Refreshes facingLeft from the new heading.
        updateVehicleFrame(vehicles[playerIndexAlt]);
    }

    /**
     * Puts the player slot at the start point, standing still. With startCol 15 and startRow 14
     * that is x (15 + 88) * 16 = 1648 and y (14 + 3) * 16 = 272.
     */
    void resetLevel() {
        int x2 = 12;
        // Set player position
        spawnPoints[playerSlot][0] = vehicles[playerSlot].bonus = (startCol + 8 + 80) * 16;
        spawnPoints[playerSlot][1] = vehicles[playerSlot].distance = (startRow + 3) * 16;
        vehicles[playerSlot].jumpHeight = 0;
        vehicles[playerSlot].fallSpeed = 0;
        vehicles[playerSlot].totalScore = 0;
        vehicles[playerSlot].runSpeed = 0;
        vehicles[playerSlot].gridWidth = 0;
        // Heading 12 divided by a player value of 2 gives direction 6, the left-facing sprite.
        vehicles[playerSlot].gridHeight = (byte) x2;
        updateVehicleFrame(vehicles[playerSlot]);
        // Setting vehicleCount clears playerIndex, so no vehicle gets the marked speed cap or
        // scoring.
        playerIndex = vehicleCount;
        // Start all trails at the vehicles
        for (byte y = 0; y < vehicleCount; y++) {
            // Every trail point starts at its vehicle's rear point, so no stray lines appear
            // before the first points are recorded.
            for (byte z = (byte) (trailLength - 1); z >= 0; z--) {
                effectPositions[y][z][0] = vehicles[y].bonus + 16;
                effectPositions[y][z][1] = vehicles[y].distance + 32;
            }
        }
        // parts is the cash count, which drawHud shows times 100.
        vehicles[playerIndexAlt].parts = 0;
    }

    // Collects the pickups under the player's vehicle
    byte collectPickups(Counters a, byte ti) {
        // Only the controlled vehicle collects. It probes up to nine cells: the centre, the four
        // corners, then the midpoints of the right, left, bottom and top edges. Example: x 100 and
        // width 36 give columns 6, 7 and 8 for left, centre and right.
        if (ti == playerIndexAlt) {
            int x = (a.x + a.width / 2) / cellSize;
            int y = (a.y + a.height / 2) / cellSize;
            int sx = a.x / cellSize;
            int sy = a.y / cellSize;
            int mx = (a.x + a.width) / cellSize;
            int my = (a.y + a.height) / cellSize;

            // Each chain stops at its first hit, so one call collects at most one speed-up, one
            // cash and one clock.
            if (collectSpeedUpAt(ti, x, y) == 0) {
                if (collectSpeedUpAt(ti, sx, sy) == 0) {
                    if (collectSpeedUpAt(ti, mx, sy) == 0) {
                        if (collectSpeedUpAt(ti, sx, my) == 0) {
                            if (collectSpeedUpAt(ti, mx, my) == 0) {
                                if (collectSpeedUpAt(ti, mx, y) == 0) {
                                    if (collectSpeedUpAt(ti, sx, y) == 0) {
                                        if (collectSpeedUpAt(ti, x, my) == 0) {
                                            collectSpeedUpAt(ti, x, sy);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            if (collectCashAt(ti, x, y) == 0) {
                if (collectCashAt(ti, sx, sy) == 0) {
                    if (collectCashAt(ti, mx, sy) == 0) {
                        if (collectCashAt(ti, sx, my) == 0) {
                            if (collectCashAt(ti, mx, my) == 0) {
                                if (collectCashAt(ti, mx, y) == 0) {
                                    if (collectCashAt(ti, sx, y) == 0) {
                                        if (collectCashAt(ti, x, my) == 0) {
                                            collectCashAt(ti, x, sy);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            if (addTimeBonus(x, y) == 0) {
                if (addTimeBonus(sx, sy) == 0) {
                    if (addTimeBonus(mx, sy) == 0) {
                        if (addTimeBonus(sx, my) == 0) {
                            if (addTimeBonus(mx, my) == 0) {
                                if (addTimeBonus(mx, y) == 0) {
                                    if (addTimeBonus(sx, y) == 0) {
                                        if (addTimeBonus(x, my) == 0) {
                                            addTimeBonus(x, sy);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Always returns 0; moveVehicle ignores the result.
        return 0;
    }

    void activateVehicle(byte ti, int offsetX, int offsetY) {
        // Only a slot whose timer has run out is revived, to 1. Team 1 bumps the heat tally and
        // other teams bump the hit tally, each as a total and for the current level.
        if (vehicles[ti].timer <= 0) {
            vehicles[ti].timer = 1;
            if (vehicles[ti].initialMode == 1) {
                heatCounters[0]++;
                heatCounters[mapOffset]++;
            }
            else {
                hitCounters[0]++;
                hitCounters[mapOffset]++;
            }
        }
        if (vehicles[ti].timer <= 0 && ti != playerIndexAlt) {
            vehicles[ti].timer = 0;
        }
    }

    void advanceAnimation(byte ti) {
        // Counts frames while the throttle is off. When the count reaches soundOn * enemyCount - 1
        // it clears gridWidth and starts again; for example, 4 and 3 reset at 11.
        if (vehicles[ti].ammo == 0) {
            vehicles[ti].totalScore++;
        }
        if (vehicles[ti].totalScore >=
            vehicles[ti].soundOn * vehicles[ti].enemyCount - 1) {
            vehicles[ti].gridWidth = 0;
            vehicles[ti].totalScore = 0;
        }
    }

    public void initDriveTable() {
        // Fills the cop row (1) and the chaser row (2): top speeds 9 and 7, which spawnVehicle
        // doubles to 18 and 14, thrust 1, and gravity 4 and 6. Without this, spawned cars get zero
        // thrust and a zero speed cap.
        runScore = 0;
        driveTable[1][0] = 9;
        driveTable[1][1] = 1;
        driveTable[1][2] = 4;
        driveTable[2][0] = 7;
        driveTable[2][1] = 1;
        driveTable[2][2] = 6;
    }

    // Returns the index + 1 of the vehicle the area overlaps, or 0
    byte findCollision(Counters a, byte ti) {
        // Trims the caller's Counters in place. x and y move in by 8 while width and height shrink
        // by 8, so only the left and top edges move inwards.
        int gap = 5;
        a.x += 8;
        a.y += 8;
        a.width -= 8;
        a.height -= 8;
        for (int x = 0; x < vehicleCount; x++) {
            // Tests only the four corners of the area against each other live vehicle's box,
            // shifted 5 px up and left. The first match in slot order wins.
            if (x != ti && vehicles[x].timer > 0
                && ((a.x <= vehicles[x].bonus + vehicles[x].scrollOffset - gap)
                   && (a.y <= vehicles[x].distance + vehicles[x].coins - gap)
                   && (a.y >= vehicles[x].distance - gap)
                   && (a.x >= vehicles[x].bonus - gap)
                  || ((a.x + a.width) <= vehicles[x].bonus + vehicles[x].scrollOffset - gap)
                   && (a.y <= vehicles[x].distance + vehicles[x].coins - gap)
                   && (a.y >= vehicles[x].distance - gap)
                   && ((a.x + a.width) >= vehicles[x].bonus - gap)
                  || (a.x <= vehicles[x].bonus + vehicles[x].scrollOffset - gap)
                   && ((a.y + a.height) <= vehicles[x].distance + vehicles[x].coins - gap)
                   && ((a.y + a.height) >= vehicles[x].distance - gap)
                   && (a.x >= vehicles[x].bonus - gap)
                  || ((a.x + a.width) <= vehicles[x].bonus + vehicles[x].scrollOffset - gap)
                   && ((a.y + a.height) <= vehicles[x].distance + vehicles[x].coins - gap)
                   && ((a.y + a.height) >= vehicles[x].distance - gap)
                   && ((a.x + a.width) >= vehicles[x].bonus - gap))) {
                // When the vehicle that was hit has a nonzero gravity value, the moving vehicle ti
                // itself is passed to activateVehicle.
                if (vehicles[x].gravity != 0) {
                    activateVehicle(ti, vehicles[x].gravity, 0);
                }
                // Returns slot + 1 so that 0 can mean no hit.
                return (byte) (x + 1);
            }
        }
        return 0;
    }

    void updateSmoke(Object g) {
        // Ages every live effect and moves it with thrust on both axes. Sparks thrust 1 upwards
        // per step against a downward pull of 2, so they start rising at -4 to -7 and then fall.
        // The frame count wraps at soundOn * enemyCount, which drawEffects divides by enemyCount
        // to choose the image.
        for (byte x2 = 0; x2 < maxEffects; x2++) {
            if (smokeEffects[x2].timer != 0) {
                smokeEffects[x2].timer--;
                stepVehicle(smokeEffects[x2], (byte) 1, (byte) 1, x2);
                if (smokeEffects[x2].totalScore >= smokeEffects[x2].soundOn * smokeEffects[x2].enemyCount) {
                    smokeEffects[x2].totalScore = 0;
                }
            }
        }
    }

    /**
     * Counts frames while the throttle is off. At the end of the cycle, the marked vehicle
     * (playerIndex) sets the followed vehicle's x speed to its own plus or minus 20, depending on
     * facing. It also sets the followed vehicle's y speed to three times its own, then is unmarked
     * and given flag 5.
     */
    void updateVehicleAi(byte ti) {
        if (vehicles[ti].ammo == 0) {
            vehicles[ti].totalScore++;
        }
        if (vehicles[ti].totalScore >= vehicles[ti].enemyCount * vehicles[ti].soundOn - 1) {
            if (ti == playerIndex) {
                if (vehicles[ti].facingLeft == 0) {
                    vehicles[playerVehicleSlot].fallSpeed = (byte) (vehicles[ti].fallSpeed + 20);
                    // The map middle in pixels is 120 / 2 * 16 = 960. Only a release more than 128
                    // px past it, on the side faced, is counted: into scoreCounters for team 0 and
                    // bonusCounters otherwise.
                    int middle = mapSize / 2 * 16;
                    if (vehicles[ti].bonus > middle + 128) {
                        if (vehicles[ti].initialMode == 0) {
                            scoreCounters[0]++;
                            scoreCounters[mapOffset]++;
                        }
                        else {
                            bonusCounters[0]++;
                            bonusCounters[mapOffset]++;
                        }
                    }
                }
                else {
                    vehicles[playerVehicleSlot].fallSpeed = (byte) (vehicles[ti].fallSpeed - 20);
                    int middle = mapSize / 2 * 16;
                    if (vehicles[ti].bonus < middle - 128) {
                        if (vehicles[ti].initialMode == 0) {
                            scoreCounters[0]++;
                            scoreCounters[mapOffset]++;
                        }
                        else {
                            bonusCounters[0]++;
                            bonusCounters[mapOffset]++;
                        }
                    }
                }
                vehicles[playerVehicleSlot].jumpHeight = (byte) (vehicles[ti].jumpHeight * 3);
                playerIndex = vehicleCount;
                vehicles[ti].flag = 5;
            }
            vehicles[ti].runSpeed = 0;
            vehicles[ti].totalScore = 0;
        }
    }

    void assignRoles() {
        // Frees every slot first, so spawnVehicle hands out slots in order: the player, three cops
        // and four chasers, 8 of the 14 slots.
        for (int tempInt = 0; tempInt < vehicleCount; tempInt++) {
            vehicles[tempInt].timer = 0;
        }
        // selectedCar counts from 1, so car 1 spawns as team 0 and car 2 as team 1.
        byte tempChar2 = spawnVehicle((byte) (selectedCar - 1), selectedCar - 1);
        playerSlot = tempChar2;
        playerIndexAlt = tempChar2;
        // The player's car starts as the start-placed, controlled and followed slot.
        playerVehicleSlot = tempChar2;
        copSlot1 = spawnVehicle(copRole, copRole);
        copSlot2 = spawnVehicle(copRole, copRole);
        targetSlot = spawnVehicle(copRole, copRole);
        chaserSlot1 = spawnVehicle(chaserRole, chaserRole);
        chaserSlot2 = spawnVehicle(chaserRole, chaserRole);
        chaserSlot3 = spawnVehicle(chaserRole, chaserRole);
        chaserSlot = spawnVehicle(chaserRole, chaserRole);
    }

    // Detects if the area is in a wall and throws sparks if so
    byte resolveWallHit(Counters a, byte ti) {
        // Tests the cells under the four corners, with the right and bottom probes pulled 4 px
        // inwards; a cell from 20 to 99 is a wall. The corners are checked top-left, top-right,
        // bottom-left, bottom-right, and a later hit overwrites an earlier one, so the spark point
        // is the last wall corner in that order.
        int x2 = 4;
        int x = 0, y = 0;
        if ((mapCells[a.x / cellSize][a.y / cellSize] > 19) &&
            (mapCells[a.x / cellSize][a.y / cellSize] < 100)) {
            x = a.x;
            y = a.y;
        }
        if ((mapCells[(a.x + (a.width - x2)) / cellSize][a.y / cellSize] > 19) &&
            (mapCells[(a.x + (a.width - x2)) / cellSize][a.y / cellSize] < 100)) {
            x = a.x + (a.width - x2);
            y = a.y;
        }
        if ((mapCells[a.x / cellSize][(a.y + (a.height - x2)) / cellSize] > 19) &&
            (mapCells[a.x / cellSize][(a.y + (a.height - x2)) / cellSize] < 100)) {
            x = a.x;
            y = a.y + (a.height - x2);
        }
        if ((mapCells[(a.x + (a.width - x2)) / cellSize][(a.y + (a.height - x2)) / cellSize] > 19) &&
            (mapCells[(a.x + (a.width - x2)) / cellSize][(a.y + (a.height - x2)) / cellSize] < 100)) {
            x = a.x + (a.width - x2);
            y = a.y + (a.height - x2);
        }
        // (0, 0) serves as the marker for no hit.
        if (x == 0 && y == 0) {
            return 0;
        }
        // Explode on hitting a wall
        for (loopIndex = 0; loopIndex < Math.abs(vehicles[ti].fallSpeed) + Math.abs(vehicles[ti].jumpHeight); loopIndex++) {
            // Throws one spark per unit of the vehicle's speed, so a speed of (6, -3) throws 9.
            // Fewer appear if the effect slots run out.
            spawnSmoke(3, x, y, (nextRandom() % 8) - 4, -4 - (nextRandom() % 4), 2, 8,
                       1, 16, 0, 30);
        }
        return 1;
    }

    // Speed-up pickup
    int collectSpeedUpAt(byte ti, int x, int y) {
        // A speed-up tile (104) becomes ground 1 and raises the vehicle's speed cap, hitPoints, by
        // 1 or 2. It returns 1 so collectPickups stops probing.
        if (setTileIfEmpty(x, y, 104, 1) == 1) {
            vehicles[ti].hitPoints += 1 + (nextRandom() % 2);
            return 1;
        }
        return 0;
    }

    void updateVehicles(Object g) {
        // Input runs first, so the controlled car's throttle and heading are set before it moves
        // this frame.
        updateInput(g);

        // For each live slot: count flag down, move with wall and car collisions, steer computer
        // cars, then emit exhaust.
        for (byte x2 = 0; x2 < vehicleCount; x2++) {
            if (vehicles[x2].timer > 0) {
                if (vehicles[x2].flag > 0) {
                    vehicles[x2].flag--;
                }
                moveVehicle(x2);

                if (x2 != playerIndexAlt) {
                    updateDriver(x2);
                }

                // Only show smoke on these guys if they are near the screen
                if (vehicles[x2].bonus > vehicles[playerIndexAlt].bonus - mapWidthPx / 2 - cellSize &&
                    vehicles[x2].bonus < vehicles[playerIndexAlt].bonus + mapWidthPx / 2 + cellSize &&
                    vehicles[x2].distance > vehicles[playerIndexAlt].distance - mapHeightPx / 2 - cellSize &&
                    vehicles[x2].distance < vehicles[playerIndexAlt].distance + mapHeightPx / 2 + cellSize) {
                    // Exhaust only spawns within half a screen plus one tile of the controlled
                    // vehicle, which saves effect slots. Each offset places the puff at the rear
                    // for its direction; for example, direction 0 (up) puffs below at (+12, +24).
                    if (vehicles[x2].gridHeight / vehicles[x2].player == 0) {
                        // Exhaust uses mode 0 with no speed or thrust and lives 7 steps. Its frame
                        // is count / 3, so only frames 0 to 2 show.
                        spawnSmoke(0, vehicles[x2].bonus + nextRandom() % 2 + 12,
                                   vehicles[x2].distance + nextRandom() % 2 + 24, 0, 0, 0, 7, 0, 3, 4, 3);
                    }
                    if (vehicles[x2].gridHeight / vehicles[x2].player == 1) {
                        spawnSmoke(0, vehicles[x2].bonus + nextRandom() % 2 - 2,
                                   vehicles[x2].distance + nextRandom() % 2 + 22, 0, 0, 0, 7, 0, 3, 4, 3);
                    }
                    if (vehicles[x2].gridHeight / vehicles[x2].player == 2) {
                        spawnSmoke(0, vehicles[x2].bonus + nextRandom() % 2 - 6,
                                   vehicles[x2].distance + nextRandom() % 2 + 10, 0, 0, 0, 7, 0, 3, 4, 3);
                    }
                    if (vehicles[x2].gridHeight / vehicles[x2].player == 3) {
                        spawnSmoke(0, vehicles[x2].bonus + nextRandom() % 2 - 1,
                                   vehicles[x2].distance + nextRandom() % 2 - 1, 0, 0, 0, 7, 0, 3, 4, 3);
                    }
                    if (vehicles[x2].gridHeight / vehicles[x2].player == 4) {
                        spawnSmoke(0, vehicles[x2].bonus + nextRandom() % 2 + 4,
                                   vehicles[x2].distance + nextRandom() % 2 - 4, 0, 0, 0, 7, 0, 3, 4, 3);
                    }
                    if (vehicles[x2].gridHeight / vehicles[x2].player == 5) {
                        spawnSmoke(0, vehicles[x2].bonus + nextRandom() % 2 + 18,
                                   vehicles[x2].distance + nextRandom() % 2 - 3, 0, 0, 0, 7, 0, 3, 4, 3);
                    }
                    if (vehicles[x2].gridHeight / vehicles[x2].player == 6) {
                        spawnSmoke(0, vehicles[x2].bonus + nextRandom() % 2 + 28,
                                   vehicles[x2].distance + nextRandom() % 2 + 2, 0, 0, 0, 7, 0, 3, 4, 3);
                    }
                    if (vehicles[x2].gridHeight / vehicles[x2].player == 7) {
                        spawnSmoke(0, vehicles[x2].bonus + nextRandom() % 2 + 22,
                                   vehicles[x2].distance + nextRandom() % 2 + 16, 0, 0, 0, 7, 0, 3, 4, 3);
                    }
                }
            }
        }
    }

    /**
     * Trial-steps the vehicle: first on both axes, then on y only, then on x only. maxLevel
     * records whether x is allowed and borderSize whether y is. Position, speed and count are
     * restored after each failed trial and again before the final step.
     */
    void moveVehicle(byte ti) {
        Counters a = new Counters();
        // Capture current state so we can roll back if needed
        int oldbonus = vehicles[ti].bonus;
        // The starting state kept for rolling back: x, y, speed and animation count.
        int oldbonus5 = vehicles[ti].distance;
        byte oldbonus9 = vehicles[ti].fallSpeed;
        byte oldbonus10 = vehicles[ti].jumpHeight;
        int oldbonus12 = vehicles[ti].totalScore;
        vehicles[ti].maxLevel = 1;
        vehicles[ti].borderSize = 1;
        byte b;

        // hhh and jjj keep the speed after an unobstructed step; they are used later for hop
        // height and shoves.
        stepVehicle(vehicles[ti], (byte) 1, (byte) 1, ti);
        byte hhh = vehicles[ti].fallSpeed;
        byte jjj = vehicles[ti].jumpHeight;
        a.width = vehicles[ti].scrollOffset;
        a.height = vehicles[ti].coins;
        a.x = vehicles[ti].bonus;
        a.y = vehicles[ti].distance;

        // The full step hit a wall, so retry from the start with the x speed zeroed and thrust on
        // y only.
        if ((b = resolveWallHit(a, ti)) != 0) {
            // Try moving vertically only
            vehicles[ti].bonus = oldbonus;
            vehicles[ti].distance = oldbonus5;
            vehicles[ti].fallSpeed = (byte) 0;
            vehicles[ti].jumpHeight = oldbonus10;
            vehicles[ti].totalScore = oldbonus12;
            stepVehicle(vehicles[ti], (byte) 0, (byte) 1, ti);
            a.width = vehicles[ti].scrollOffset;
            a.height = vehicles[ti].coins;
            a.x = vehicles[ti].bonus;
            a.y = vehicles[ti].distance;

            // y alone also hits a wall, so y is blocked. Retry with the y speed zeroed and thrust
            // on x only.
            if ((b = resolveWallHit(a, ti)) != 0) {
                // Try moving horizontally only
                vehicles[ti].borderSize = 0;
                vehicles[ti].bonus = oldbonus;
                vehicles[ti].distance = oldbonus5;
                vehicles[ti].fallSpeed = oldbonus9;
                vehicles[ti].jumpHeight = 0;
                vehicles[ti].totalScore = oldbonus12;
                stepVehicle(vehicles[ti], (byte) 1, (byte) 0, ti);
                a.width = vehicles[ti].scrollOffset;
                a.height = vehicles[ti].coins;
                a.x = vehicles[ti].bonus;
                a.y = vehicles[ti].distance;
                // Both single axes hit, so x is blocked as well.
                if ((b = resolveWallHit(a, ti)) != 0) {
                    vehicles[ti].maxLevel = 0;
                }
            }
            else {
                // y alone was clear, so only x is blocked.
                vehicles[ti].maxLevel = 0;
            }
        }

        // Restores the start before the real step. A successful first trial is simply repeated
        // from the same state.
        vehicles[ti].bonus = oldbonus;
        vehicles[ti].distance = oldbonus5;
        vehicles[ti].fallSpeed = oldbonus9;
        vehicles[ti].jumpHeight = oldbonus10;
        vehicles[ti].totalScore = oldbonus12;
        // Integer division rounds towards zero, so speed 7 bounces to -3 and speed 1 to 0, which
        // stops slow cars dead.
        if (vehicles[ti].maxLevel == 0) {
            // Hitting a wall bounces back with half the speed
            vehicles[ti].fallSpeed = (byte) (-oldbonus9 / 2);
            // Only a vehicle on the ground (startX 0) starts a hop. Its bulletCount is (2 +
            // |speed|) >> 2 on the faster axis, so speed 10 gives 12 >> 2 = 3.
            if (vehicles[ti].startX == 0) {
                if (Math.abs(oldbonus9) > Math.abs(oldbonus10)) {
                    vehicles[ti].bulletCount = (byte) (2 + Math.abs(hhh) >> 2);
                }
                else {
                    vehicles[ti].bulletCount = (byte) (2 + Math.abs(jjj) >> 2);
                }
            }
        }
        // A blocked y axis applies the same half-speed bounce to the vertical speed.
        if (vehicles[ti].borderSize == 0) {
            vehicles[ti].jumpHeight = (byte) (-oldbonus10 / 2);
            if (vehicles[ti].startX == 0) {
                if (Math.abs(oldbonus9) > Math.abs(oldbonus10)) {
                    vehicles[ti].bulletCount = (byte) (2 + Math.abs(hhh) >> 2);
                }
                else {
                    vehicles[ti].bulletCount = (byte) (2 + Math.abs(jjj) >> 2);
                }
            }
        }
        // Final step: blocked axes get no thrust but still move by their reversed half speed.
        stepVehicle(vehicles[ti], vehicles[ti].maxLevel, vehicles[ti].borderSize, ti);
        // Found a car collision where we can impart momentum
        byte c = findCollision(a, ti);
        // a still holds the area from the last trial, already trimmed by findCollision. On a hit
        // the mover goes back to its start.
        if (c != 0) {
            vehicles[ti].bonus = oldbonus;
            vehicles[ti].distance = oldbonus5;
            int other = c - 1;
            // The controlled car receives a third of the mover's starting speed and other cars all
            // of it, so speed 9 passes on 3 or 9.
            if (other == playerIndexAlt) {
                vehicles[other].fallSpeed += oldbonus9 / 3;
                vehicles[other].jumpHeight += oldbonus10 / 3;
            }
            else {
                vehicles[other].fallSpeed += oldbonus9;
                vehicles[other].jumpHeight += oldbonus10;
            }
            // When the controlled car rams, the other car also gets its speed after the step, plus
            // a minimum shove. At speed 1 the loops add 3 + 2 + 1 = 6, at speed 0 they add 10
            // (sign +1), and from speed 4 up they add nothing.
            if (ti == playerIndexAlt) {
                int signX;
                if (hhh < 0) {
                    signX = -1;
                }
                else {
                    signX = 1;
                }
                int signY;
                if (jjj < 0) {
                    signY = -1;
                }
                else {
                    signY = 1;
                }
                vehicles[other].fallSpeed += hhh;
                vehicles[other].jumpHeight += jjj;
                // Slow pushes still give a minimum shove
                for (int x = 0; x < 5; x++) {
                    if (Math.abs(hhh) < x) {
                        vehicles[other].fallSpeed += (5 - x) * signX;
                    }
                }
                for (int x = 0; x < 5; x++) {
                    if (Math.abs(jjj) < x) {
                        vehicles[other].jumpHeight += (5 - x) * signY;
                    }
                }
            }
            // Push the two vehicles apart
            int halfWidths = vehicles[ti].scrollOffset / 2 + vehicles[other].scrollOffset / 2;
            // On each axis where the two cars are closer than the sum of their half sizes, the
            // mover is nudged 3 px away.
            if (Math.abs(vehicles[ti].bonus - vehicles[other].bonus) - halfWidths < 0) {
                if (vehicles[ti].bonus < vehicles[other].bonus) {
                    vehicles[ti].bonus -= 3;
                }
                else {
                    vehicles[ti].bonus += 3;
                }
            }
            int halfHeights = vehicles[ti].coins / 2 + vehicles[other].coins / 2;
            if (Math.abs(vehicles[ti].distance - vehicles[other].distance) - halfHeights < 0) {
                if (vehicles[ti].distance < vehicles[other].distance) {
                    vehicles[ti].distance -= 3;
                }
                else {
                    vehicles[ti].distance += 3;
                }
            }
            // Rebuilds the area at the nudged position; the nudge is undone if that area lands in
            // a wall.
            a.width = vehicles[ti].scrollOffset;
            a.height = vehicles[ti].coins;
            a.x = vehicles[ti].bonus;
            a.y = vehicles[ti].distance;
            // Stop cars from being pushed into walls
            if (resolveWallHit(a, ti) != 0) {
                vehicles[ti].bonus = oldbonus;
                vehicles[ti].distance = oldbonus5;
            }
            // The hop height here comes from the controlled car's speed, not this car's.
            if (vehicles[ti].startX == 0) {
                if (Math.abs(vehicles[playerIndexAlt].fallSpeed) > Math.abs(vehicles[playerIndexAlt].jumpHeight)) {
                    vehicles[ti].bulletCount = (byte) (2 + Math.abs(vehicles[playerIndexAlt].fallSpeed) >> 2);
                }
                else {
                    vehicles[ti].bulletCount = (byte) (2 + Math.abs(vehicles[playerIndexAlt].jumpHeight) >> 2);
                }
            }

            // The mover bounces back at half its starting speed and throws one spark per unit of
            // that bounce speed.
            vehicles[ti].fallSpeed = (byte) (-oldbonus9 / 2);
            vehicles[ti].jumpHeight = (byte) (-oldbonus10 / 2);
            // Generate sparks
            for (int x = 0; x < Math.abs(vehicles[ti].fallSpeed) + Math.abs(vehicles[ti].jumpHeight); x++) {
                spawnSmoke(3, vehicles[ti].bonus, vehicles[ti].distance, (nextRandom() % 8) - 4, -4 - (nextRandom() % 4), 2, 8,
                           1, 16, 0, 30);
            }
        }

        // The pickup tests use the area left in a, which findCollision has trimmed.
        collectPickups(a, ti);
    }

    // Picks the nearest cop to control and the nearest chaser to send home
    void pickTarget() {
        // Both searches start at 512, so only live vehicles with a timer above 10 that are under
        // 512 px away (x plus y distance) can be picked. With none in range, playerIndexAlt keeps
        // its value and the chaser choice stays at slot 0.
        int chaserDist = 512;
        int copDist = 512;
        byte tempChar2 = 0;
        byte oldSlot = playerIndexAlt;
        for (byte x = 0; x < vehicleCount; x++) {
            if (vehicles[x].timer > 10) {
                int dist = Math.abs(vehicles[playerVehicleSlot].bonus - vehicles[x].bonus)
                        + Math.abs(vehicles[playerVehicleSlot].distance - vehicles[x].distance);
                if (vehicles[x].initialMode == copRole) {
                    // The target cop is made 24 px less attractive, or 48 if it is away from home,
                    // unless it is the marked vehicle.
                    if (x == targetSlot && playerIndex != x) {
                        dist += 24;
                        if (!isNearHome(x, 25)) {
                            dist += 24;
                        }
                    }
                    if (dist < copDist) {
                        playerIndexAlt = x;
                        copDist = dist;
                        // If the car being left is in stateRole mode, each cop found closer gains
                        // 2 state, up to at most 41.
                        if (vehicles[oldSlot].mode == stateRole && vehicles[x].state < 40) {
                            vehicles[x].state += 2;
                        }
                    }
                }
                else if (vehicles[x].initialMode == chaserRole) {
                    // The reserved chaser is penalised 48 px, and thieves only qualify when within
                    // 25 px of home.
                    if (x == chaserSlot) {
                        dist += 48;
                    }
                    if (dist < chaserDist && (vehicles[x].mode != thiefRole
                        || vehicles[x].mode == thiefRole && isNearHome(x, 25))) {
                        tempChar2 = x;
                        chaserDist = dist;
                    }
                }
            }
        }
        // The chosen cop's state rises by 1 per call up to 40, unless it is the marked vehicle.
        if (playerIndexAlt != playerIndex && vehicles[playerIndexAlt].state < 40) {
            vehicles[playerIndexAlt].state++;
        }
        // The inner test reduces to this: a non-thief that is the marked vehicle gets 20, and
        // anything else gets 40.
        if (isNearHome(tempChar2, 125) || tempChar2 != playerIndex) {
            if (vehicles[tempChar2].mode != thiefRole
                && (tempChar2 == playerIndex || vehicles[tempChar2].mode == thiefRole)) {
                vehicles[tempChar2].state = 20;
            }
            else {
                vehicles[tempChar2].state = 40;
            }
        }
        // targetSlot and chaserSlot get 40 near home and 0 away from it, overriding any value set
        // above.
        if (isNearHome(targetSlot, 25)) {
            vehicles[targetSlot].state = 40;
        }
        else {
            vehicles[targetSlot].state = 0;
        }
        if (isNearHome(chaserSlot, 25)) {
            vehicles[chaserSlot].state = 40;
        }
        else {
            vehicles[chaserSlot].state = 0;
        }
    }

    boolean isNearHome(byte ti, int dist) {
        // Box test, strict on both axes: dist 25 accepts up to 24 px off in x and up to 24 px in
        // y.
        return Math.abs(vehicles[ti].bonus - spawnPoints[ti][0]) < dist
                && Math.abs(vehicles[ti].distance - spawnPoints[ti][1]) < dist;
    }

    // Marks off-screen vehicles at the screen edges
    void drawEdgeMarkers(Object g) {
        // Walks the slots from last to first using the shared loopIndex. Vehicles in driverRole
        // mode get no marker.
        int slotIndex = 2;
        loopIndex = vehicleCount - 1;
        while (loopIndex >= 0) {
            if (vehicles[loopIndex].timer > 0 && vehicles[loopIndex].mode != driverRole) {
                int sx = vehicles[loopIndex].bonus;
                int sy = vehicles[loopIndex].distance;
                // Same screen transform as the sprites, but without the half-size correction.
                sx = sx - vehicles[playerVehicleSlot].bonus + mapWidthPx / cellSize / 2 * cellSize;
                sy = sy - vehicles[playerVehicleSlot].distance + mapHeightPx / cellSize / 2 * cellSize;
                // A vehicle outside the play area, or inside the 12 px HUD strip at the bottom, is
                // pinned 5 px from the left or top, or 10 px from the right or above the strip.
                // The controlled vehicle always enters this branch so it can get an arrow.
                if (sx < 0 || sy < 0 || sx > mapWidthPx || sy > mapHeightPx - 12 || loopIndex == playerIndexAlt) {
                    if (sx < 0) {
                        sx = 5;
                    }
                    if (sx > mapWidthPx) {
                        sx = mapWidthPx - 10;
                    }
                    if (sy < 0) {
                        sy = 5;
                    }
                    if (sy > mapHeightPx - 12) {
                        sy = mapHeightPx - 12 - 10;
                    }
                    // Nearer vehicles get a bigger mark
                    int maxOffset = 8 - (Math.abs(vehicles[playerVehicleSlot].bonus - vehicles[loopIndex].bonus)
                            + Math.abs(vehicles[playerVehicleSlot].distance - vehicles[loopIndex].distance)) / 64;
                    // The mark loses one size step per 64 px of distance. At 128 px, 8 - 2 = 6
                    // gives a 5 px square; at 512 px or more the size floors at 0, giving a 2 px
                    // square.
                    if (maxOffset < 0) {
                        maxOffset = 0;
                    }
                    // The controlled vehicle only gets an arrow when its pinned position sits on
                    // an edge, checked left, right, top, then bottom.
                    if (loopIndex == playerIndexAlt) {
                        if (sx == 5) {
                            drawImage2(g, arrowLeft, sx, sy, Graphics.HCENTER | Graphics.VCENTER);
                        }
                        else if (sx == mapWidthPx - 10) {
                            drawImage2(g, arrowRight, sx, sy, Graphics.HCENTER | Graphics.VCENTER);
                        }
                        else if (sy == 5) {
                            drawImage2(g, arrowImage, sx, sy, Graphics.HCENTER | Graphics.VCENTER);
                        }
                        else if (sy == mapHeightPx - 12 - 10) {
                            drawImage2(g, logoImage, sx, sy, Graphics.HCENTER | Graphics.VCENTER);
                        }
                    }
                    else {
                        // Chaser-team marks are grey and all others red.
                        if (vehicles[loopIndex].initialMode == chaserRole) {
                            ((Graphics) g).setColor(0x888888);
                        }
                        else {
                            ((Graphics) g).setColor(0xFF6666);
                        }
                        ((Graphics) g).fillRect(sx, sy, 2 + maxOffset / 2, 2 + maxOffset / 2);
                    }
                }
            }
            loopIndex--;
        }
    }

    // Speed, cash and time
    void drawHud(Object g) {
        // Speed is the larger absolute axis speed of the controlled car, shown with a trailing 0,
        // so 7 reads as 70.
        int pickTotal = 0;
        byte jumpR;
        if (Math.abs(vehicles[playerIndexAlt].fallSpeed) > Math.abs(vehicles[playerIndexAlt].jumpHeight)) {
            jumpR = (byte) Math.abs(vehicles[playerIndexAlt].fallSpeed);
        }
        else {
            jumpR = (byte) Math.abs(vehicles[playerIndexAlt].jumpHeight);
        }
        // Speed
        ((Graphics) g).setColor(0x000000);
        // Each figure is drawn in black and then in colour 1 px right and 1 px up, giving a drop
        // shadow.
        game.font.stringWidth("" + jumpR + "0");
        ((Graphics) g).drawString("" + jumpR + "0", mapWidthPx - 20, mapHeightPx - 11, Graphics.TOP | Graphics.LEFT);
        ((Graphics) g).setColor(0xFF8888);
        ((Graphics) g).drawString("" + jumpR + "0", mapWidthPx - 20 + 1, mapHeightPx - 11 - 1, Graphics.TOP | Graphics.LEFT);
        drawImage2(g, hudImages[2][2], mapWidthPx - 20 - 8, mapHeightPx - 7, Graphics.HCENTER | Graphics.VCENTER);
        // Cash
        ((Graphics) g).setColor(0x000000);
        // Cash shows parts times 100, so 3 collected reads as 300.
        game.font.stringWidth("" + (vehicles[playerIndexAlt].parts * 100));
        ((Graphics) g).drawString("" + (vehicles[playerIndexAlt].parts * 100), 16, mapHeightPx - 11, Graphics.TOP | Graphics.LEFT);
        ((Graphics) g).setColor(0x88FF88);
        ((Graphics) g).drawString("" + (vehicles[playerIndexAlt].parts * 100), 17, mapHeightPx - 11 - 1, Graphics.TOP | Graphics.LEFT);
        drawImage2(g, hudImages[2][0], 8, mapHeightPx - 8, Graphics.HCENTER | Graphics.VCENTER);
        // Time
        ((Graphics) g).setColor(0x000000);
        // The canvas's timeLeft counts tenths of a second, 600 per minute. 1234 gives 2 minutes
        // and (1234 - 1200) / 10 = 3 seconds, shown as 2:03.
        int minutes = game.timeLeft / 600;
        int seconds = (game.timeLeft - minutes * 600) / 10;
        // Seconds below 10 get a leading 0.
        if (seconds < 10) {
            ((Graphics) g).drawString("" + minutes + ":0" + seconds, mapWidthPx / 2 - 4, mapHeightPx - 11,
                                      Graphics.TOP | Graphics.LEFT);
            ((Graphics) g).setColor(0xAAAAAA);
            ((Graphics) g).drawString("" + minutes + ":0" + seconds, mapWidthPx / 2 - 4 + 1, mapHeightPx - 11 - 1,
                                      Graphics.TOP | Graphics.LEFT);
        }
        else {
            ((Graphics) g).drawString("" + minutes + ":" + seconds, mapWidthPx / 2 - 4, mapHeightPx - 11,
                                      Graphics.TOP | Graphics.LEFT);
            ((Graphics) g).setColor(0xAAAAAA);
            ((Graphics) g).drawString("" + minutes + ":" + seconds, mapWidthPx / 2 - 4 + 1, mapHeightPx - 11 - 1,
                                      Graphics.TOP | Graphics.LEFT);
        }
        drawImage2(g, hudImages[2][1], mapWidthPx / 2 - 12, mapHeightPx - 7, Graphics.HCENTER | Graphics.VCENTER);
    }

    // Draws the tyre trails and records new trail points
    void drawTrails(Object g) {
        // For each live vehicle, draws the stored trail and then advances it. Recording happens
        // here, so trails only grow while this method runs.
        int colorSteps = 0x080808;
        for (int x2 = 0; x2 < vehicleCount; x2++) {
            if (vehicles[x2].timer > 0) {
                // The colour darkens by 0x080808 before each segment: 0x555555 for point 1, then
                // 0x4D4D4D for point 0.
                int color = 0x5D5D5D;
                // Only the newest segments are drawn, from index trailLength - 5 down to 0.
                // Segment 0 joins the newest stored point to the vehicle's current rear point
                // (+16, +32).
                for (int z = (byte) (trailLength - 5); z >= 0; z--) {
                    int px = effectPositions[x2][z][0];
                    int py = effectPositions[x2][z][1];
                    // Same screen transform as the sprites, including the half-width and
                    // full-height corrections.
                    int sx = px - vehicles[playerVehicleSlot].bonus + mapWidthPx / cellSize / 2 * cellSize - vehicles[x2].scrollOffset / 2;
                    int sy = py - vehicles[playerVehicleSlot].distance + mapHeightPx / cellSize / 2 * cellSize - vehicles[x2].coins;
                    int endX = sx;
                    int endY = sy;
                    int sx2;
                    int sy2;
                    if (z == 0) {
                        sx2 = vehicles[x2].bonus;
                        sy2 = vehicles[x2].distance;
                        sx2 += 16;
                        sy2 += 32;
                    }
                    else {
                        sx2 = effectPositions[x2][z - 1][0];
                        sy2 = effectPositions[x2][z - 1][1];
                    }
                    int startX = sx2 - vehicles[playerVehicleSlot].bonus + mapWidthPx / cellSize / 2 * cellSize - vehicles[x2].scrollOffset / 2;
                    int startY = sy2 - vehicles[playerVehicleSlot].distance + mapHeightPx / cellSize / 2 * cellSize - vehicles[x2].coins;
                    ((Graphics) g).setColor(color -= colorSteps);
                    // Only draw trails near the screen
                    if (startX > -20 && startX < mapWidthPx + 20 && startY > -20 && startY < mapHeightPx + 20) {
                        // smokeRole vehicles get a single 1 px line. Others get a five-line
                        // stroke, offset by +5 and +16 and moved 5 px further by translate, which
                        // is undone afterwards so later drawing is unaffected.
                        if (vehicles[x2].mode == smokeRole) {
                            ((Graphics) g).drawLine(startX + 1, startY + 1, endX + 1, endY + 1);
                        }
                        else {
                            int offsetX = 6;
                            int offsetY = -10;
                            ((Graphics) g).translate(5, 0);
                            ((Graphics) g).drawLine(11 + startX - offsetX, 6 + startY - offsetY, 11 + endX - offsetX, 6 + endY - offsetY);
                            ((Graphics) g).drawLine(11 + startX - offsetX + 1, 6 + startY - offsetY, 11 + endX - offsetX + 1, 6 + endY - offsetY);
                            ((Graphics) g).drawLine(11 + startX - offsetX, 6 + startY - offsetY + 1, 11 + endX - offsetX, 6 + endY - offsetY + 1);
                            ((Graphics) g).drawLine(11 + startX - offsetX - 1, 6 + startY - offsetY, 11 + endX - offsetX - 1, 6 + endY - offsetY);
                            ((Graphics) g).drawLine(11 + startX - offsetX, 6 + startY - offsetY - 1, 11 + endX - offsetX, 6 + endY - offsetY - 1);
                            ((Graphics) g).translate(-5, 0);
                        }
                    }
                }
                // Points shift from the oldest end down, so each copies its neighbour before that
                // neighbour is overwritten; then index 0 takes the current rear point. This only
                // happens on even ticks when either speed exceeds 1, so a parked car keeps its
                // trail.
                for (int z = (byte) (trailLength - 1); z >= 0; z--) {
                    if ((Math.abs(vehicles[x2].fallSpeed) > 1 || Math.abs(vehicles[x2].jumpHeight) > 1)
                        && tickCount % 2 == 0) {
                        if (z == 0) {
                            int sx = vehicles[x2].bonus;
                            int sy = vehicles[x2].distance;
                            sx += 16;
                            sy += 32;        // Bottom of the collision area
                            effectPositions[x2][z][0] = sx;
                            effectPositions[x2][z][1] = sy;
                        }
                        else {
                            effectPositions[x2][z][0] = effectPositions[x2][z - 1][0];
                            effectPositions[x2][z][1] = effectPositions[x2][z - 1][1];
                        }
                    }
                }
            }
        }
    }

    // Takes a free effect slot; returns maxEffects if none is free
    int spawnEffect(int x, int y, int heading, byte mode, byte energy) {
        // First-fit search for a slot whose timer is 0. The defaults give 20 steps of life, an 8
        // px box, no friction (cellSize 0), direction equal to the heading (player 1) and full
        // throttle.
        int i1;
        for (i1 = 0; i1 < maxEffects; i1++) {
            if (smokeEffects[i1].timer == 0) {
                smokeEffects[i1].timer = 20;
                smokeEffects[i1].scrollOffset = 8;
                smokeEffects[i1].coins = 8;
                smokeEffects[i1].bonus = x;
                smokeEffects[i1].distance = y;
                smokeEffects[i1].totalScore = 0;
                smokeEffects[i1].fallSpeed = 0;
                smokeEffects[i1].jumpHeight = 0;
                smokeEffects[i1].mode = mode;
                smokeEffects[i1].gridHeight = (byte) heading;
                smokeEffects[i1].player = 1;
                smokeEffects[i1].hitPoints = smokeEffects[i1].energy = energy;
                smokeEffects[i1].ammo = 1;
                smokeEffects[i1].gravity = 1;
                smokeEffects[i1].cellSize = 0;
                smokeEffects[i1].difficulty = 0;
                smokeEffects[i1].soundOn = 0;
                smokeEffects[i1].enemyCount = 1;
                smokeEffects[i1].facingLeft = 1;
                smokeEffects[i1].runSpeed = 0;
                smokeEffects[i1].gridWidth = 0;
                return i1;
            }
        }
        // Reaching this point means i1 equals maxEffects, the value meaning no slot.
        return i1;
    }

    byte checkVehicleCollision(Counters a, byte ti) {
        // Collision for effect slot ti: strict tests of its corners against each live vehicle's
        // full box, with no trimming and no gap.
        for (int x2 = 0; x2 < vehicleCount; x2++) {
            if (vehicles[x2].timer > 0 &&
                (((a.x < vehicles[x2].bonus + vehicles[x2].scrollOffset)
                   && (a.y < vehicles[x2].distance + vehicles[x2].coins)
                   && (a.y > vehicles[x2].distance)
                   && (a.x > vehicles[x2].bonus))
                || ((a.x + a.width < vehicles[x2].bonus + vehicles[x2].scrollOffset)
                   && (a.y < vehicles[x2].distance + vehicles[x2].coins)
                   && (a.y > vehicles[x2].distance)
                   && (a.x + a.width > vehicles[x2].bonus))
                || ((a.x < vehicles[x2].bonus + vehicles[x2].scrollOffset)
                   && (a.y + a.height < vehicles[x2].distance + vehicles[x2].coins)
                   && (a.y + a.height > vehicles[x2].distance)
                   && (a.x > vehicles[x2].bonus))
                || ((a.x + a.width < vehicles[x2].bonus + vehicles[x2].scrollOffset)
                   && (a.y + a.height < vehicles[x2].distance + vehicles[x2].coins)
                   && (a.y + a.height > vehicles[x2].distance)
                   && (a.x + a.width > vehicles[x2].bonus)))) {
                // Mode spawnRole effects hit computer cars, and mode 10 effects hit only the
                // controlled car. Either one revives the car through activateVehicle, frees the
                // effect and returns 2.
                if (x2 != playerIndexAlt && smokeEffects[ti].mode == spawnRole) {
                    activateVehicle((byte) x2, smokeEffects[ti].gravity, 1);
                    smokeEffects[ti].timer = 0;
                    return 2;
                }
                if (x2 == playerIndexAlt && smokeEffects[ti].mode == 10) {
                    activateVehicle((byte) x2, smokeEffects[ti].gravity, 1);
                    smokeEffects[ti].timer = 0;
                    return 2;
                }
            }
        }
        // Otherwise the result is the wall test: 1 for a wall, 0 for nothing.
        return resolveWallHit(a, ti);
    }

    // Clock pickup
    int addTimeBonus(int x, int y) {
        // A clock tile (102) turns to ground and adds 100, 200 or 300 tenths, that is 10 to 30
        // seconds, to the canvas's timer.
        if (setTileIfEmpty(x, y, 102, 1) == 1) {
            game.timeLeft += 100 + nextRandom() % 3 * 100;
            return 1;
        }
        return 0;
    }

    // Cash pickup
    int collectCashAt(byte ti, int x, int y) {
        // A cash tile (103) turns to ground 1 and adds 1 or 2 to parts.
        if (setTileIfEmpty(x, y, 103, 1) == 1) {
            vehicles[ti].parts += 1 + (nextRandom() % 2);
            return 1;
        }
        return 0;
    }

    /**
     * Turns a cell holding pu into index and credits 1 or 2 parts, the same as collectCashAt but
     * for any pair of tiles.
     */
    int spawnPickup(byte ti, int x, int y, byte pu, byte index) {
        if (setTileIfEmpty(x, y, pu, index) == 1) {
            vehicles[ti].parts += 1 + (nextRandom() % 2);
            return 1;
        }
        return 0;
    }

    /**
     * Changes a cell from src to dst only if it currently holds src, returning 1 in that case and
     * 0 otherwise. This is what makes each pickup collectable only once.
     */
    int setTileIfEmpty(int x, int y, int src, int dst) {
        if (mapCells[x][y] == src) {
            mapCells[x][y] = (byte) dst;
            return 1;
        }
        return 0;
    }

    /**
     * Plots three 1 px points in colour o: (x, y), and the two neighbours at x - 1 and x + 1 on
     * row y + l.
     */
    void drawDot(Graphics g, int x, int y, int o, int l) {
        g.setColor(o);
        g.fillRect(x + 1, y + l, 1, 1);
        g.fillRect(x - 1, y + l, 1, 1);
        g.fillRect(x, y, 1, 1);
    }

    /**
     * Takes a slot from spawnEffect, then overwrites speed (xs, ys), vertical pull (diff1), life
     * (timer1), thrust (mysound), speed cap (den) and animation cycle (sound, dude). Returns the
     * slot, or maxEffects when all are busy and nothing was spawned.
     */
    int spawnSmoke(int mode1, int x1, int y1, int xs, int ys,
                   int diff1, int timer1, int mysound, int den, int sound, int dude) {
        int index = spawnEffect(x1, y1, 0, (byte) mode1, (byte) mysound);
        if (index < maxEffects) {
            smokeEffects[index].mode = (byte) mode1;
            smokeEffects[index].fallSpeed = (byte) xs;
            smokeEffects[index].jumpHeight = (byte) ys;
            smokeEffects[index].difficulty = (byte) diff1;
            smokeEffects[index].timer = (byte) timer1;
            smokeEffects[index].energy = (byte) mysound;
            smokeEffects[index].hitPoints = (byte) den;
            smokeEffects[index].soundOn = (byte) sound;
            smokeEffects[index].enemyCount = (byte) dude;
        }
        return index;
    }

    // Steers a computer driven vehicle towards the followed vehicle
    void updateDriver(byte ti) {
        // Only vehicles whose timer is at least minDriveTimer steer; younger ones are left alone.
        if (vehicles[ti].timer >= minDriveTimer) {
            byte oldHeading = vehicles[ti].gridHeight;
            // state is fixed to 5 here, so the steering test below passes on about 5 in 40 calls.
            vehicles[ti].state = 5;
            if (nextRandom() % 40 < vehicles[ti].state) {
                vehicles[ti].gridHeight = 0;
                // The goal is a point beside the followed vehicle. Vertically it lies the
                // vehicle's height plus 4 px beyond it, on the far side from this car;
                // horizontally it lies the vehicle's width plus 4 px ahead, in the half it faces
                // (heading below 8 means rightward).
                int px = vehicles[playerVehicleSlot].bonus;
                int py = vehicles[playerVehicleSlot].distance;
                int targetY;
                if (vehicles[playerVehicleSlot].distance > vehicles[ti].distance) {
                    targetY = py + (vehicles[playerVehicleSlot].coins + 4);
                }
                else {
                    targetY = py - (vehicles[playerVehicleSlot].coins + 4);
                }
                int targetX;
                if (vehicles[playerVehicleSlot].gridHeight < 8) {
                    targetX = px + (vehicles[playerVehicleSlot].scrollOffset + 4);
                }
                else {
                    targetX = px - (vehicles[playerVehicleSlot].scrollOffset + 4);
                }
                // Diagonal cases first: down-right gives 3, down-left 5, up-right 1 and up-left 7.
                if (vehicles[ti].bonus < targetX && vehicles[ti].distance < targetY) {
                    vehicles[ti].gridHeight = 3;
                }
                if (vehicles[ti].bonus > targetX && vehicles[ti].distance < targetY) {
                    vehicles[ti].gridHeight = 5;
                }
                if (vehicles[ti].bonus < targetX && vehicles[ti].distance > targetY) {
                    vehicles[ti].gridHeight = 1;
                }
                if (vehicles[ti].bonus > targetX && vehicles[ti].distance > targetY) {
                    vehicles[ti].gridHeight = 7;
                }
                // Straight cases apply when one axis is level with the goal. If both axes match,
                // direction 0 stays.
                if (vehicles[ti].gridHeight == 0) {
                    if (vehicles[ti].bonus < targetX) {
                        vehicles[ti].gridHeight = 2;
                    }
                    if (vehicles[ti].bonus > targetX) {
                        vehicles[ti].gridHeight = 6;
                    }
                    if (vehicles[ti].distance < targetY) {
                        vehicles[ti].gridHeight = 4;
                    }
                    if (vehicles[ti].distance > targetY) {
                        vehicles[ti].gridHeight = 0;
                    }
                }
                // Doubling turns the 8-direction choice into a 16-step heading.
                vehicles[ti].gridHeight *= 2;
                // Turn one step towards the wanted heading
                if (vehicles[ti].gridHeight > oldHeading) {
                    // Turns one step towards the wanted heading, going through the wrap when that
                    // is shorter. Old 1 with wanted 14 gives 0; old 14 with wanted 2 gives 15.
                    if (oldHeading < 4 && vehicles[ti].gridHeight > 12) {
                        vehicles[ti].gridHeight = (byte) (oldHeading - 1);
                    }
                    else {
                        vehicles[ti].gridHeight = (byte) (oldHeading + 1);
                    }
                }
                else if (oldHeading > 12 && vehicles[ti].gridHeight < 4) {
                    vehicles[ti].gridHeight = (byte) (oldHeading + 1);
                }
                else if (vehicles[ti].gridHeight < oldHeading) {
                    vehicles[ti].gridHeight = (byte) (oldHeading - 1);
                }
                // The 16 headings wrap round
                if (vehicles[ti].gridHeight > 15) {
                    // Brings the heading back into 0 to 15, so 15 + 1 becomes 0 and 0 - 1 becomes
                    // 15.
                    vehicles[ti].gridHeight = 0;
                }
                if (vehicles[ti].gridHeight < 0) {
                    vehicles[ti].gridHeight = 15;
                }
            }
            // Computer cars always drive at full throttle, whether or not they turned on this
            // call.
            vehicles[ti].ammo = 1;
            updateVehicleFrame(vehicles[ti]);
        }
    }

    // Sets whether the vehicle faces left from its heading
    void updateVehicleFrame(Settings vehicle) {
        int direction = vehicle.gridHeight / vehicle.player;   // One of 8 directions, as in stepVehicle
        // Directions 1 to 3 (rightward) clear facingLeft and 5 to 7 set it. Straight up or down (0
        // or 4) keep the last value.
        if (direction != 1 && direction != 2 && direction != 3) {
            if (direction == 5 || direction == 6 || direction == 7) {
                vehicle.facingLeft = 1;
            }
        }
        else {
            vehicle.facingLeft = 0;
        }
    }

    /**
     * Advances one Settings record by one step: thrust, speed cap, friction, pull and hop. waxis
     * and depth (1 or 0) allow thrust on x and y, which moveVehicle uses to block an axis.
     */
    protected void stepVehicle(Settings a, byte waxis, byte depth, int ti) {
        // Thrust only happens while the throttle (ammo) is nonzero, and the same branch ticks the
        // animation count, wrapping at soundOn * enemyCount.
        if (a.ammo != 0) {
            a.totalScore++;
            if (a.totalScore >= a.soundOn * a.enemyCount) {
                a.totalScore = 0;
            }
            // The direction is heading / player, 0 up and then clockwise. Diagonals add the full
            // energy on both axes rather than splitting it.
            switch (a.gridHeight / a.player) {
                case 0:
                    if (depth == 1) {
                        a.jumpHeight -= a.energy * a.ammo;
                    }
                    break;
                case 1:
                    if (waxis == 1) {
                        a.fallSpeed += a.energy * a.ammo;
                    }
                    if (depth == 1) {
                        a.jumpHeight -= a.energy * a.ammo;
                    }
                    break;
                case 2:
                    if (waxis == 1) {
                        a.fallSpeed += a.energy * a.ammo;
                    }
                    break;
                case 3:
                    if (waxis == 1) {
                        a.fallSpeed += a.energy * a.ammo;
                    }
                    if (depth == 1) {
                        a.jumpHeight += a.energy * a.ammo;
                    }
                    break;
                case 4:
                    if (depth == 1) {
                        a.jumpHeight += a.energy * a.ammo;
                    }
                    break;
                case 5:
                    if (waxis == 1) {
                        a.fallSpeed -= a.energy * a.ammo;
                    }
                    if (depth == 1) {
                        a.jumpHeight += a.energy * a.ammo;
                    }
                    break;
                case 6:
                    if (waxis == 1) {
                        a.fallSpeed -= a.energy * a.ammo;
                    }
                    break;
                case 7:
                    if (waxis == 1) {
                        a.fallSpeed -= a.energy * a.ammo;
                    }
                    if (depth == 1) {
                        a.jumpHeight -= a.energy * a.ammo;
                    }
                    break;
                default:
                    break;
            }

            // Limit the speed of cars
            if (a.initialMode == copRole || a.initialMode == chaserRole) {
                // Cop and chaser teams are clamped on each axis to hitPoints, or hitPoints - 2 for
                // the marked vehicle; a cap of 18 keeps each speed within -18 to 18.
                byte maxOffset;
                if (ti == playerIndex) {
                    maxOffset = (byte) (a.hitPoints - 2);
                }
                else {
                    maxOffset = a.hitPoints;
                }
                if (a.fallSpeed > maxOffset) { a.fallSpeed = maxOffset; }
                if (a.jumpHeight > maxOffset) { a.jumpHeight = maxOffset; }
                if (a.fallSpeed < -maxOffset) { a.fallSpeed = (byte) -maxOffset; }
                if (a.jumpHeight < -maxOffset) { a.jumpHeight = (byte) -maxOffset; }
            }
        }

        // Friction every second frame
        if (tickCount % 2 == 0) {
            // Friction on even ticks pulls each speed towards 0 by cellSize without crossing it: 3
            // with friction 1 becomes 2, and 0 stays 0.
            if (a.fallSpeed > 0) {
                a.fallSpeed -= a.cellSize;
                if (a.fallSpeed < 0) {
                    a.fallSpeed = 0;
                }
            }
            if (a.fallSpeed < 0) {
                a.fallSpeed += a.cellSize;
                if (a.fallSpeed > 0) {
                    a.fallSpeed = 0;
                }
            }
            if (a.jumpHeight > 0) {
                a.jumpHeight -= a.cellSize;
                if (a.jumpHeight < 0) {
                    a.jumpHeight = 0;
                }
            }
            if (a.jumpHeight < 0) {
                a.jumpHeight += a.cellSize;
                if (a.jumpHeight > 0) {
                    a.jumpHeight = 0;
                }
            }
        }

        // difficulty is a constant pull on the vertical speed, 2 for sparks and 0 for spawned
        // vehicles.
        a.jumpHeight += a.difficulty;
        // bulletCount acts as the hop speed and loses 1 per step, while startX is the height. A
        // hop of 3 gives heights 2, 3, 3, 2 and then 0, at which point both reset.
        a.bulletCount--;
        a.bonus += a.fallSpeed;
        a.distance += a.jumpHeight;
        a.startX += a.bulletCount;
        if (a.startX <= 0) {
            a.bulletCount = 0;
            a.startX = 0;
        }
    }

    void drawMap(Object g) {
        // u and v are the followed vehicle's tile, and the offsets scroll the grid by the
        // remainder. For example, x 1650 is tile 103 with remainder 2, giving an offset of 14.
        byte u = (byte) (vehicles[playerVehicleSlot].bonus / cellSize);
        byte v = (byte) (vehicles[playerVehicleSlot].distance / cellSize);
        hudOffsetX = (byte) (cellSize - (vehicles[playerVehicleSlot].bonus - u * cellSize));
        hudOffsetY = (byte) (cellSize - (vehicles[playerVehicleSlot].distance - v * cellSize));
        // The first tiles to show on the screen
        byte startX = (byte) (u - mapWidthPx / cellSize / 2);
        // The top-left visible tile is the followed tile less half the screen measured in tiles.
        byte startY = (byte) (v - mapHeightPx / cellSize / 2);
        // flashCounter climbs past 4 and sets blinkState, then falls below 0 and clears it, a
        // ping-pong of 12 calls.
        if (blinkState == 0) {
            flashCounter++;
            if (flashCounter > 4) {
                blinkState = 1;
            }
        }
        else {
            flashCounter--;
            if (flashCounter < 0) {
                blinkState = 0;
            }
        }

        // Draws two more rows and columns than fit, so partial tiles at the edges are covered.
        // Images are centred on cell positions, shifted back one tile plus the scroll offset.
        for (byte y = startY; y < startY + (mapHeightPx / cellSize + 2); y++) {
            for (byte x = startX; x < startX + (mapWidthPx / cellSize + 2); x++) {
                byte tile = mapCells[x][y];
                drawImage2(g, tileImages[tile], (x - startX) * cellSize - cellSize + hudOffsetX,
                           (y - startY) * cellSize - cellSize + hudOffsetY, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
    }

    // Adds a vehicle at a free random spot
    byte spawnVehicle(byte state1, int vtype) {
        // Returns vehicleCount without spawning when every slot is in use; otherwise it takes the
        // first slot whose timer is exactly 0.
        boolean valid = false;
        Counters a = new Counters();
        byte ti;
        for (ti = 0; ti < vehicleCount && vehicles[ti].timer != 0; ti++) {
        }
        if (ti == vehicleCount) {
            return ti;
        }
        while (!valid) {
            // Picks a random tile inside the border and then multiplies by 16. With startCol 15
            // that gives columns 15 to 104, and with startRow 14 rows 14 to 105.
            vehicles[ti].bonus = startCol + nextRandom() % (mapSize - startCol * 2);
            vehicles[ti].distance = startRow + nextRandom() % (mapSize - startRow * 2);
            vehicles[ti].bonus *= 16;
            vehicles[ti].distance *= 16;
            // Standard car box of 36 by 32, with startX 0 so the tests see it on the ground.
            vehicles[ti].scrollOffset = 36;
            vehicles[ti].coins = 32;
            vehicles[ti].startX = 0;
            a.width = vehicles[ti].scrollOffset;
            a.height = vehicles[ti].coins;
            a.x = vehicles[ti].bonus;
            a.y = vehicles[ti].distance;
            // The wall test runs first because findCollision trims a in place. The loop retries
            // new spots until both tests pass.
            if (resolveWallHit(a, ti) == 0 && findCollision(a, ti) == 0) {
                valid = true;
            }
        }
        spawnPoints[ti][0] = vehicles[ti].bonus;
        spawnPoints[ti][1] = vehicles[ti].distance;
        if (state1 != smokeRole && state1 != stateRole && state1 != thiefRole) {
            vehicles[ti].soundOn = 0;
            vehicles[ti].enemyCount = 1;
        }
        else {
            vehicles[ti].soundOn = 0;
            vehicles[ti].enemyCount = 1;
        }
        vehicles[ti].fallSpeed = 0;
        vehicles[ti].jumpHeight = 0;
        vehicles[ti].ammo = 0;
        vehicles[ti].totalScore = 0;
        vehicles[ti].mode = state1;
        vehicles[ti].initialMode = (byte) vtype;
        vehicles[ti].player = 1;

        // Team rows come from driveTable. player 2 halves the 16 headings into 8 sprite
        // directions.
        if (vtype == copRole) {
            vehicles[ti].startY = 100;
            vehicles[ti].timer = 100;
            vehicles[ti].energy = (byte) this.driveTable[1][1];
            vehicles[ti].hitPoints = (byte) (this.driveTable[1][0] * 2);
            vehicles[ti].gravity = (byte) this.driveTable[1][2];
            vehicles[ti].player = 2;
        }
        else if (vtype == chaserRole) {
            vehicles[ti].startY = 100;
            vehicles[ti].timer = 100;
            vehicles[ti].energy = (byte) this.driveTable[2][1];
            vehicles[ti].hitPoints = (byte) (this.driveTable[2][0] * 2);
            vehicles[ti].gravity = (byte) this.driveTable[2][2];
            vehicles[ti].player = 2;
        }
        // stateRole and thiefRole vehicles live five times as long (500 from a team start of 100)
        // and get a smaller box of 28 by 20.
        if (state1 == stateRole || state1 == thiefRole) {
            vehicles[ti].startY *= 5;
            vehicles[ti].timer = vehicles[ti].startY;
            vehicles[ti].scrollOffset = 28;
            vehicles[ti].coins = 20;
        }
        // Every vehicle spawns with heading 1, friction 1, no pull, and a state equal to
        // missionsDone.
        vehicles[ti].gridHeight = 1;
        vehicles[ti].cellSize = 1;
        vehicles[ti].difficulty = 0;
        vehicles[ti].state = (byte) missionsDone;
        vehicles[ti].pageIndex = 0;
        // Mode overrides of the speed cap: smokeRole gets 40 with an 8 px box, stateRole and
        // thiefRole get 20, and driverRole gets 3 with an animation divisor of 5.
        if (state1 == smokeRole) {
            vehicles[ti].scrollOffset = 8;
            vehicles[ti].coins = 8;
            vehicles[ti].hitPoints = 40;
        }
        else if (state1 == stateRole || state1 == thiefRole) {
            vehicles[ti].hitPoints = 20;
        }
        if (state1 == driverRole) {
            vehicles[ti].hitPoints = 3;
            vehicles[ti].enemyCount = 5;
        }
        loopIndex = 0;
        return ti;
    }

    // Generates the map and places the vehicles
    public void generateMap() {
        // Clears the tick count and every key flag so no input carries over into the new level.
        startRow = 0;
        startCol = 0;
        tickCount = 0;
        key3Held = false;
        fireActionHeld = false;
        fireHeld = false;
        key7Held = false;
        downActionHeld = false;
        key9Held = false;
        rightActionHeld = false;
        poundHeld = false;
        leftActionHeld = false;
        starHeld = false;
        upActionHeld = false;
        key0Held = false;
        key1Held = false;
        rightHeld = false;
        leftHeld = false;
        downHeld = false;
        upHeld = false;
        poundPressed = false;
        fireActionPressed = false;
        firePressed = false;
        starPressed = false;
        downActionPressed = false;
        key0Pressed = false;
        rightActionPressed = false;
        key1Pressed = false;
        leftActionPressed = false;
        key3Pressed = false;
        upActionPressed = false;
        key7Pressed = false;
        key9Pressed = false;
        rightPressed = false;
        leftPressed = false;
        downPressed = false;
        upPressed = false;
        streakCounter = 0;
        // Border widths: 15 columns and 14 rows of wall on each side.
        startCol = 15;
        startRow = 14;

        // Ground, border and the row of buildings along the top
        for (int curs2 = 0; curs2 < mapSize - 1; curs2++) {
            // First pass over rows 0 to 118. Each cell gets random ground 0 or 1, wall 30 outside
            // the border, and a building front along the top border between columns 15 and 105.
            for (int z = 0; z < mapSize; z++) {
                if (nextRandom() % 2 == 1) {
                    mapCells[z][curs2] = 1;
                }
                else {
                    mapCells[z][curs2] = 0;
                }
                if (z < startCol
                   || curs2 < startRow
                   || z > mapSize - startCol
                   || curs2 > mapSize - startRow) {
                    mapCells[z][curs2] = 30;
                }
                // Rows 7 to 13 become brick (20), with 1 in 5 getting a window (22 or 23). Rows 12
                // and 13 are then replaced by lower wall 21, with doors half the time. Finally row
                // 13 becomes tile 9, which is below 20 and so can be driven on.
                if (curs2 < startRow && curs2 > startRow - 8
                   && z < mapSize - startCol + 1
                   && z > startCol - 1) {
                    mapCells[z][curs2] = 20;
                    if (nextRandom() % 5 == 1) {
                        mapCells[z][curs2] = (byte) (22 + nextRandom() % 2);
                    }
                }
                if (curs2 < startRow && curs2 > startRow - 3
                   && z < mapSize - startCol + 1
                   && z > startCol - 1) {
                    mapCells[z][curs2] = 21;
                    if (nextRandom() % 2 == 1) {
                        mapCells[z][curs2] = (byte) (24 + nextRandom() % 2);
                    }
                }
                if (curs2 < startRow && curs2 > startRow - 2
                   && z < mapSize - startCol + 1
                   && z > startCol - 1) {
                    mapCells[z][curs2] = 9;
                }
                if (curs2 < startRow && curs2 > startRow - 1
                   && z < mapSize - startCol + 1
                   && z > startCol - 1) {
                    mapCells[z][curs2] = 3;
                }
            }
        }
        // Blocks of buildings, laid out by the level style
        int xxt = 90;
        // Block grid: xxt and yyt span 90 tiles, stepped by jj columns and jj2 rows. Style 0 steps
        // 9 by 7, style 1 steps 7 by 9 and style 2 steps 10 by 10. Blocks are 10 by 10 tiles, so
        // smaller steps overlap and the later block overwrites the shared edge.
        int jj = 9;
        int yyt = 90;
        int jj2 = 7;
        int savex = 0;
        int savey = 0;
        if (missionsDone % 3 == 1) {
            xxt = 90;
            jj = 7;
            yyt = 90;
            jj2 = 9;
            savex = 0;
            savey = 0;
        }
        if (missionsDone % 3 == 2) {
            xxt = 90;
            jj = 10;
            yyt = 90;
            jj2 = 10;
            savex = 0;
            savey = 0;
        }
        // Blocks start at startCol on both axes, so their rows also begin at 15.
        for (int curs2 = 0; curs2 < yyt; curs2 += jj2) {
            for (int z = 0; z < xxt; z += jj) {
                // Style 0 fills only odd row bands. Bands 1, 5 and 9 leave out the first block and
                // bands 3, 7 and 11 the last; for example, band 3 (row 21) places blocks at
                // columns 0 to 72 and leaves out 81. The gaps alternate ends and form a winding
                // road. Style 1 does the same with column bands, and style 2 passes both tests.
                if ((missionsDone % 3 != 0 || curs2 / jj2 % 2 != 0
                        && (curs2 / jj2 != 1 && curs2 / jj2 != 5 && curs2 / jj2 != 9 ? z <= xxt - jj * 2 : z >= jj))
                    && (missionsDone % 3 != 1 || z / jj % 2 != 0
                        && (z / jj != 1 && z / jj != 5 && z / jj != 9 ? curs2 <= yyt - jj2 * 2 : curs2 >= jj2))) {
                    // Style 2 keeps 1 cell in 3 and places that block at a random grid position, 0
                    // to 9 steps each way. The loop counters are saved here and restored after the
                    // block is written.
                    if (missionsDone % 3 == 2) {
                        if (nextRandom() % 3 != 1) {
                            continue;
                        }
                        savex = z;
                        savey = curs2;
                        z = nextRandom() % 10 * jj;
                        curs2 = nextRandom() % 10 * jj2;
                    }
                    // Half the blocks use the first pattern (roof 30 and 31, walls 20 to 25) and
                    // half the second (32 to 40). In both, the top row, left column, right two
                    // columns and bottom two rows hold values below 20 and can be driven on, while
                    // the interior rows 1 to 7 are walls.
                    if (nextRandom() % 2 == 1) {
                        mapCells[startCol + z][startCol + curs2] = 4;
                        mapCells[startCol + z + 1][startCol + curs2] = 4;
                        mapCells[startCol + z + 2][startCol + curs2] = 4;
                        mapCells[startCol + z + 3][startCol + curs2] = 4;
                        mapCells[startCol + z + 4][startCol + curs2] = 4;
                        mapCells[startCol + z + 5][startCol + curs2] = 4;
                        mapCells[startCol + z + 6][startCol + curs2] = 4;
                        mapCells[startCol + z + 7][startCol + curs2] = 4;
                        mapCells[startCol + z + 8][startCol + curs2] = 4;
                        mapCells[startCol + z + 9][startCol + curs2] = 4;
                        mapCells[startCol + z][startCol + curs2 + 1] = 4;
                        mapCells[startCol + z + 1][startCol + curs2 + 1] = 30;
                        mapCells[startCol + z + 2][startCol + curs2 + 1] = 30;
                        mapCells[startCol + z + 3][startCol + curs2 + 1] = 30;
                        mapCells[startCol + z + 4][startCol + curs2 + 1] = 30;
                        mapCells[startCol + z + 5][startCol + curs2 + 1] = 30;
                        mapCells[startCol + z + 6][startCol + curs2 + 1] = 30;
                        mapCells[startCol + z + 7][startCol + curs2 + 1] = 30;
                        mapCells[startCol + z + 8][startCol + curs2 + 1] = 4;
                        mapCells[startCol + z + 9][startCol + curs2 + 1] = 4;
                        mapCells[startCol + z][startCol + curs2 + 2] = 4;
                        mapCells[startCol + z + 1][startCol + curs2 + 2] = 30;
                        mapCells[startCol + z + 2][startCol + curs2 + 2] = 30;
                        mapCells[startCol + z + 3][startCol + curs2 + 2] = 30;
                        mapCells[startCol + z + 4][startCol + curs2 + 2] = 30;
                        mapCells[startCol + z + 5][startCol + curs2 + 2] = 30;
                        mapCells[startCol + z + 6][startCol + curs2 + 2] = 30;
                        mapCells[startCol + z + 7][startCol + curs2 + 2] = 30;
                        mapCells[startCol + z + 8][startCol + curs2 + 2] = 4;
                        mapCells[startCol + z + 9][startCol + curs2 + 2] = 4;
                        mapCells[startCol + z][startCol + curs2 + 3] = 4;
                        mapCells[startCol + z + 1][startCol + curs2 + 3] = 31;
                        mapCells[startCol + z + 2][startCol + curs2 + 3] = 31;
                        mapCells[startCol + z + 3][startCol + curs2 + 3] = 31;
                        mapCells[startCol + z + 4][startCol + curs2 + 3] = 31;
                        mapCells[startCol + z + 5][startCol + curs2 + 3] = 31;
                        mapCells[startCol + z + 6][startCol + curs2 + 3] = 31;
                        mapCells[startCol + z + 7][startCol + curs2 + 3] = 31;
                        mapCells[startCol + z + 8][startCol + curs2 + 3] = 4;
                        mapCells[startCol + z + 9][startCol + curs2 + 3] = 4;
                        mapCells[startCol + z][startCol + curs2 + 4] = 4;
                        mapCells[startCol + z + 1][startCol + curs2 + 4] = 20;
                        mapCells[startCol + z + 2][startCol + curs2 + 4] = 22;
                        mapCells[startCol + z + 3][startCol + curs2 + 4] = 20;
                        mapCells[startCol + z + 4][startCol + curs2 + 4] = 23;
                        mapCells[startCol + z + 5][startCol + curs2 + 4] = 20;
                        mapCells[startCol + z + 6][startCol + curs2 + 4] = 20;
                        mapCells[startCol + z + 7][startCol + curs2 + 4] = 20;
                        mapCells[startCol + z + 8][startCol + curs2 + 4] = 4;
                        mapCells[startCol + z + 9][startCol + curs2 + 4] = 4;
                        mapCells[startCol + z][startCol + curs2 + 5] = 4;
                        mapCells[startCol + z + 1][startCol + curs2 + 5] = 20;
                        mapCells[startCol + z + 2][startCol + curs2 + 5] = 23;
                        mapCells[startCol + z + 3][startCol + curs2 + 5] = 23;
                        mapCells[startCol + z + 4][startCol + curs2 + 5] = 20;
                        mapCells[startCol + z + 5][startCol + curs2 + 5] = 22;
                        mapCells[startCol + z + 6][startCol + curs2 + 5] = 20;
                        mapCells[startCol + z + 7][startCol + curs2 + 5] = 23;
                        mapCells[startCol + z + 8][startCol + curs2 + 5] = 4;
                        mapCells[startCol + z + 9][startCol + curs2 + 5] = 4;
                        mapCells[startCol + z][startCol + curs2 + 6] = 4;
                        mapCells[startCol + z + 1][startCol + curs2 + 6] = 20;
                        mapCells[startCol + z + 2][startCol + curs2 + 6] = 20;
                        mapCells[startCol + z + 3][startCol + curs2 + 6] = 22;
                        mapCells[startCol + z + 4][startCol + curs2 + 6] = 20;
                        mapCells[startCol + z + 5][startCol + curs2 + 6] = 23;
                        mapCells[startCol + z + 6][startCol + curs2 + 6] = 20;
                        mapCells[startCol + z + 7][startCol + curs2 + 6] = 20;
                        mapCells[startCol + z + 8][startCol + curs2 + 6] = 8;
                        mapCells[startCol + z + 9][startCol + curs2 + 6] = 8;
                        mapCells[startCol + z][startCol + curs2 + 7] = 4;
                        mapCells[startCol + z + 1][startCol + curs2 + 7] = 21;
                        if (nextRandom() % 2 == 1) {
                            mapCells[startCol + z + 1][startCol + curs2 + 7] = (byte) (24 + nextRandom() % 2);
                        }
                        mapCells[startCol + z + 2][startCol + curs2 + 7] = 21;
                        if (nextRandom() % 2 == 1) {
                            mapCells[startCol + z + 2][startCol + curs2 + 7] = (byte) (24 + nextRandom() % 2);
                        }
                        mapCells[startCol + z + 3][startCol + curs2 + 7] = 21;
                        if (nextRandom() % 2 == 1) {
                            mapCells[startCol + z + 3][startCol + curs2 + 7] = (byte) (24 + nextRandom() % 2);
                        }
                        mapCells[startCol + z + 4][startCol + curs2 + 7] = 21;
                        if (nextRandom() % 2 == 1) {
                            mapCells[startCol + z + 4][startCol + curs2 + 7] = (byte) (24 + nextRandom() % 2);
                        }
                        mapCells[startCol + z + 5][startCol + curs2 + 7] = 21;
                        if (nextRandom() % 2 == 1) {
                            mapCells[startCol + z + 5][startCol + curs2 + 7] = (byte) (24 + nextRandom() % 2);
                        }
                        mapCells[startCol + z + 6][startCol + curs2 + 7] = 21;
                        if (nextRandom() % 2 == 1) {
                            mapCells[startCol + z + 6][startCol + curs2 + 7] = (byte) (24 + nextRandom() % 2);
                        }
                        mapCells[startCol + z + 7][startCol + curs2 + 7] = 21;
                        if (nextRandom() % 2 == 1) {
                            mapCells[startCol + z + 7][startCol + curs2 + 7] = (byte) (24 + nextRandom() % 2);
                        }
                        mapCells[startCol + z + 8][startCol + curs2 + 7] = 8;
                        mapCells[startCol + z + 9][startCol + curs2 + 7] = 8;
                        mapCells[startCol + z][startCol + curs2 + 8] = 11;
                        mapCells[startCol + z + 1][startCol + curs2 + 8] = 7;
                        mapCells[startCol + z + 2][startCol + curs2 + 8] = 9;
                        mapCells[startCol + z + 3][startCol + curs2 + 8] = 9;
                        mapCells[startCol + z + 4][startCol + curs2 + 8] = 9;
                        mapCells[startCol + z + 5][startCol + curs2 + 8] = 9;
                        mapCells[startCol + z + 6][startCol + curs2 + 8] = 9;
                        mapCells[startCol + z + 7][startCol + curs2 + 8] = 9;
                        mapCells[startCol + z + 8][startCol + curs2 + 8] = 9;
                        mapCells[startCol + z + 9][startCol + curs2 + 8] = 9;
                        mapCells[startCol + z][startCol + curs2 + 9] = 1;
                        mapCells[startCol + z + 1][startCol + curs2 + 9] = 1;
                        mapCells[startCol + z + 2][startCol + curs2 + 9] = 2;
                        mapCells[startCol + z + 3][startCol + curs2 + 9] = 3;
                        mapCells[startCol + z + 4][startCol + curs2 + 9] = 3;
                        mapCells[startCol + z + 5][startCol + curs2 + 9] = 3;
                        mapCells[startCol + z + 6][startCol + curs2 + 9] = 3;
                        mapCells[startCol + z + 7][startCol + curs2 + 9] = 3;
                        mapCells[startCol + z + 8][startCol + curs2 + 9] = 3;
                        mapCells[startCol + z + 9][startCol + curs2 + 9] = 3;
                    }
                    else {
                        // Warehouse
                        mapCells[startCol + z][startCol + curs2] = 4;
                        mapCells[startCol + z + 1][startCol + curs2] = 4;
                        mapCells[startCol + z + 2][startCol + curs2] = 4;
                        mapCells[startCol + z + 3][startCol + curs2] = 4;
                        mapCells[startCol + z + 4][startCol + curs2] = 4;
                        mapCells[startCol + z + 5][startCol + curs2] = 4;
                        mapCells[startCol + z + 6][startCol + curs2] = 4;
                        mapCells[startCol + z + 7][startCol + curs2] = 4;
                        mapCells[startCol + z + 8][startCol + curs2] = 4;
                        mapCells[startCol + z + 9][startCol + curs2] = 4;
                        mapCells[startCol + z][startCol + curs2 + 1] = 4;
                        mapCells[startCol + z + 1][startCol + curs2 + 1] = 36;
                        mapCells[startCol + z + 2][startCol + curs2 + 1] = 36;
                        mapCells[startCol + z + 3][startCol + curs2 + 1] = 36;
                        mapCells[startCol + z + 4][startCol + curs2 + 1] = 36;
                        mapCells[startCol + z + 5][startCol + curs2 + 1] = 36;
                        mapCells[startCol + z + 6][startCol + curs2 + 1] = 36;
                        mapCells[startCol + z + 7][startCol + curs2 + 1] = 36;
                        mapCells[startCol + z + 8][startCol + curs2 + 1] = 4;
                        mapCells[startCol + z + 9][startCol + curs2 + 1] = 4;
                        mapCells[startCol + z][startCol + curs2 + 2] = 4;
                        mapCells[startCol + z + 1][startCol + curs2 + 2] = 36;
                        mapCells[startCol + z + 2][startCol + curs2 + 2] = 36;
                        mapCells[startCol + z + 3][startCol + curs2 + 2] = 36;
                        mapCells[startCol + z + 4][startCol + curs2 + 2] = 36;
                        mapCells[startCol + z + 5][startCol + curs2 + 2] = 36;
                        mapCells[startCol + z + 6][startCol + curs2 + 2] = 36;
                        mapCells[startCol + z + 7][startCol + curs2 + 2] = 36;
                        mapCells[startCol + z + 8][startCol + curs2 + 2] = 4;
                        mapCells[startCol + z + 9][startCol + curs2 + 2] = 4;
                        mapCells[startCol + z][startCol + curs2 + 3] = 4;
                        mapCells[startCol + z + 1][startCol + curs2 + 3] = 38;
                        mapCells[startCol + z + 2][startCol + curs2 + 3] = 38;
                        mapCells[startCol + z + 3][startCol + curs2 + 3] = 38;
                        mapCells[startCol + z + 4][startCol + curs2 + 3] = 38;
                        mapCells[startCol + z + 5][startCol + curs2 + 3] = 38;
                        mapCells[startCol + z + 6][startCol + curs2 + 3] = 38;
                        mapCells[startCol + z + 7][startCol + curs2 + 3] = 38;
                        mapCells[startCol + z + 8][startCol + curs2 + 3] = 4;
                        mapCells[startCol + z + 9][startCol + curs2 + 3] = 4;
                        mapCells[startCol + z][startCol + curs2 + 4] = 4;
                        mapCells[startCol + z + 1][startCol + curs2 + 4] = 34;
                        mapCells[startCol + z + 2][startCol + curs2 + 4] = 32;
                        mapCells[startCol + z + 3][startCol + curs2 + 4] = 34;
                        mapCells[startCol + z + 4][startCol + curs2 + 4] = 35;
                        mapCells[startCol + z + 5][startCol + curs2 + 4] = 34;
                        mapCells[startCol + z + 6][startCol + curs2 + 4] = 34;
                        mapCells[startCol + z + 7][startCol + curs2 + 4] = 34;
                        mapCells[startCol + z + 8][startCol + curs2 + 4] = 4;
                        mapCells[startCol + z + 9][startCol + curs2 + 4] = 4;
                        mapCells[startCol + z][startCol + curs2 + 5] = 4;
                        mapCells[startCol + z + 1][startCol + curs2 + 5] = 34;
                        mapCells[startCol + z + 2][startCol + curs2 + 5] = 35;
                        mapCells[startCol + z + 3][startCol + curs2 + 5] = 35;
                        mapCells[startCol + z + 4][startCol + curs2 + 5] = 34;
                        mapCells[startCol + z + 5][startCol + curs2 + 5] = 32;
                        mapCells[startCol + z + 6][startCol + curs2 + 5] = 34;
                        mapCells[startCol + z + 7][startCol + curs2 + 5] = 35;
                        mapCells[startCol + z + 8][startCol + curs2 + 5] = 4;
                        mapCells[startCol + z + 9][startCol + curs2 + 5] = 4;
                        mapCells[startCol + z][startCol + curs2 + 6] = 4;
                        mapCells[startCol + z + 1][startCol + curs2 + 6] = 34;
                        mapCells[startCol + z + 2][startCol + curs2 + 6] = 34;
                        mapCells[startCol + z + 3][startCol + curs2 + 6] = 34;
                        mapCells[startCol + z + 4][startCol + curs2 + 6] = 34;
                        mapCells[startCol + z + 5][startCol + curs2 + 6] = 34;
                        mapCells[startCol + z + 6][startCol + curs2 + 6] = 34;
                        mapCells[startCol + z + 7][startCol + curs2 + 6] = 34;
                        mapCells[startCol + z + 8][startCol + curs2 + 6] = 8;
                        mapCells[startCol + z + 9][startCol + curs2 + 6] = 8;
                        mapCells[startCol + z][startCol + curs2 + 7] = 4;
                        mapCells[startCol + z + 1][startCol + curs2 + 7] = 34;
                        if (nextRandom() % 2 == 1) {
                            mapCells[startCol + z + 1][startCol + curs2 + 7] = (byte) (39 + nextRandom() % 2);
                        }
                        mapCells[startCol + z + 2][startCol + curs2 + 7] = 34;
                        if (nextRandom() % 2 == 1) {
                            mapCells[startCol + z + 2][startCol + curs2 + 7] = (byte) (39 + nextRandom() % 2);
                        }
                        mapCells[startCol + z + 3][startCol + curs2 + 7] = 34;
                        if (nextRandom() % 2 == 1) {
                            mapCells[startCol + z + 3][startCol + curs2 + 7] = (byte) (39 + nextRandom() % 2);
                        }
                        mapCells[startCol + z + 4][startCol + curs2 + 7] = 34;
                        if (nextRandom() % 2 == 1) {
                            mapCells[startCol + z + 4][startCol + curs2 + 7] = (byte) (39 + nextRandom() % 2);
                        }
                        mapCells[startCol + z + 5][startCol + curs2 + 7] = 34;
                        if (nextRandom() % 2 == 1) {
                            mapCells[startCol + z + 5][startCol + curs2 + 7] = (byte) (39 + nextRandom() % 2);
                        }
                        mapCells[startCol + z + 6][startCol + curs2 + 7] = 34;
                        if (nextRandom() % 2 == 1) {
                            mapCells[startCol + z + 6][startCol + curs2 + 7] = (byte) (39 + nextRandom() % 2);
                        }
                        mapCells[startCol + z + 7][startCol + curs2 + 7] = 34;
                        if (nextRandom() % 2 == 1) {
                            mapCells[startCol + z + 7][startCol + curs2 + 7] = (byte) (39 + nextRandom() % 2);
                        }
                        mapCells[startCol + z + 8][startCol + curs2 + 7] = 8;
                        mapCells[startCol + z + 9][startCol + curs2 + 7] = 8;
                        mapCells[startCol + z][startCol + curs2 + 8] = 11;
                        mapCells[startCol + z + 1][startCol + curs2 + 8] = 7;
                        mapCells[startCol + z + 2][startCol + curs2 + 8] = 9;
                        mapCells[startCol + z + 3][startCol + curs2 + 8] = 9;
                        mapCells[startCol + z + 4][startCol + curs2 + 8] = 9;
                        mapCells[startCol + z + 5][startCol + curs2 + 8] = 9;
                        mapCells[startCol + z + 6][startCol + curs2 + 8] = 9;
                        mapCells[startCol + z + 7][startCol + curs2 + 8] = 9;
                        mapCells[startCol + z + 8][startCol + curs2 + 8] = 9;
                        mapCells[startCol + z + 9][startCol + curs2 + 8] = 9;
                        mapCells[startCol + z][startCol + curs2 + 9] = 1;
                        mapCells[startCol + z + 1][startCol + curs2 + 9] = 1;
                        mapCells[startCol + z + 2][startCol + curs2 + 9] = 2;
                        mapCells[startCol + z + 3][startCol + curs2 + 9] = 3;
                        mapCells[startCol + z + 4][startCol + curs2 + 9] = 3;
                        mapCells[startCol + z + 5][startCol + curs2 + 9] = 3;
                        mapCells[startCol + z + 6][startCol + curs2 + 9] = 3;
                        mapCells[startCol + z + 7][startCol + curs2 + 9] = 3;
                        mapCells[startCol + z + 8][startCol + curs2 + 9] = 3;
                        mapCells[startCol + z + 9][startCol + curs2 + 9] = 3;
                    }
                    // Puts the saved counters back, so style 2's random jump does not disturb the
                    // loop.
                    if (missionsDone % 3 == 2) {
                        z = savex;
                        curs2 = savey;
                    }
                }
            }
        }
        // Cash pickups
        int bobi = 12 + missionsDone;
        // Places 12 + missionsDone cash tiles, each on a random plain ground cell (0 or 1). The
        // inner loop retries until it finds one.
        while (bobi > 0) {
            boolean choice = false;
            while (!choice) {
                int x2 = nextRandom() % mapSize;
                int y2 = nextRandom() % mapSize;
                if (mapCells[x2][y2] < 2) {
                    mapCells[x2][y2] = 103;
                    choice = true;
                    bobi--;
                }
            }
        }
        // Clock and speed-up pickups
        int tbomb = 1 + nextRandom() % 4;
        // Then places 1 to 4 more pickups, each a clock (102) or a speed-up (104) with even odds,
        // on ground cells the same way.
        while (tbomb > 0) {
            boolean choice = false;
            while (!choice) {
                int x2 = nextRandom() % mapSize;
                int y2 = nextRandom() % mapSize;
                if (mapCells[x2][y2] < 2) {
                    if (nextRandom() % 2 == 1) {
                        mapCells[x2][y2] = 102;
                    }
                    else {
                        mapCells[x2][y2] = 104;
                    }
                    choice = true;
                    tbomb--;
                }
            }
        }
        // Frees all effect and vehicle slots before assignRoles respawns the vehicles, which needs
        // the finished map for its wall tests. resetLevel then moves the player to the start.
        for (int tickY = 0; tickY < maxEffects; tickY++) {
            smokeEffects[tickY].timer = 0;
        }
        for (int tickY = 0; tickY < vehicleCount; tickY++) {
            vehicles[tickY].timer = 0;
        }
        vehicles[playerIndexAlt].timer = vehicles[playerIndexAlt].startY;
        assignRoles();
        resetLevel();
    }

    /**
     * Casts the untyped arguments to Graphics and Image so that callers can pass Object.
     */
    public void drawImage2(Object g, Object sprite, int x, int y, int corner) {
        ((Graphics) g).drawImage((Image) sprite, x, y, corner);
    }

    void drawEffects(Object g) {
        // Draws live effects centred and 5 px lower than the sprite transform, skipping those at
        // or past the top or left edge. The image is hudImages[mode][count / enemyCount], so an
        // exhaust count of 5 with divisor 3 shows frame 1.
        for (byte tempInt = 0; tempInt < maxEffects; tempInt++) {
            if (smokeEffects[tempInt].timer > 0) {
                int sx = smokeEffects[tempInt].bonus;
                int sy = smokeEffects[tempInt].distance;
                sx = sx - vehicles[playerVehicleSlot].bonus;
                sx = sx + (mapWidthPx / cellSize / 2) * cellSize;
                sy = sy - vehicles[playerVehicleSlot].distance;
                sy = sy + ((mapHeightPx / cellSize / 2) * cellSize) + 5;
                if (sx > 0 && sy > 0 && smokeEffects[tempInt].timer > 0) {
                    drawImage2(g, hudImages[smokeEffects[tempInt].mode][smokeEffects[tempInt].totalScore / smokeEffects[tempInt].enemyCount], sx,
                               sy, Graphics.HCENTER | Graphics.VCENTER);
                }
            }
        }
    }

    public void clearUpperImages() {
        // Drops the references in tileImages 26 to 36 so those images can be reclaimed.
        // loadCashImage refills the same range.
        tileImages[cashSlot] = null;
        tileImages[27] = null;
        tileImages[28] = null;
        tileImages[29] = null;
        tileImages[30] = null;
        tileImages[31] = null;
        tileImages[32] = null;
        tileImages[33] = null;
        tileImages[34] = null;
        tileImages[35] = null;
        tileImages[36] = null;
    }

    public void clearImages() {
        // Drops references to most map, car and effect images. Slots not listed here keep their
        // images.
        tileImages[0] = null;
        tileImages[1] = null;
        tileImages[2] = null;
        tileImages[10] = null;
        tileImages[12] = null;
        tileImages[tileCount] = null;
        tileImages[15] = null;
        tileImages[16] = null;
        tileImages[17] = null;
        tileImages[18] = null;
        tileImages[19] = null;
        tileImages[20] = null;
        tileImages[21] = null;
        tileImages[22] = null;
        tileImages[23] = null;
        tileImages[24] = null;
        tileImages[cashTile] = null;
        tileImages[37] = null;
        tileImages[38] = null;
        tileImages[39] = null;
        tileImages[40] = null;
        tileImages[41] = null;
        tileImages[42] = null;
        tileImages[43] = null;
        tileImages[44] = null;
        tileImages[45] = null;
        tileImages[46] = null;
        tileImages[47] = null;
        tileImages[47] = null;
        carImages[copRole][0] = null;
        carImages[copRole][1] = null;
        carImages[copRole][2] = null;
        carImages[copRole][3] = null;
        carImages[copRole][4] = null;
        carImages[copRole][5] = null;
        carImages[copRole][6] = null;
        carImages[copRole][7] = null;
        carImages[copRole][8] = null;
        carImages[copRole][9] = null;
        carImages[copRole][10] = null;
        carImages[copRole][11] = null;
        carImages[chaserRole][0] = null;
        carImages[chaserRole][1] = null;
        carImages[chaserRole][2] = null;
        carImages[chaserRole][3] = null;
        carImages[chaserRole][4] = null;
        carImages[chaserRole][5] = null;
        carImages[chaserRole][6] = null;
        carImages[chaserRole][7] = null;
        carImages[chaserRole][9] = null;
        carImages[chaserRole][11] = null;
        carImages[driverRole][0] = null;
        carImages[driverRole][1] = null;
        carImages[stateRole][0] = null;
        carImages[stateRole][1] = null;
        carImages[thiefRole][0] = null;
        carImages[thiefRole][1] = null;
        carImages[smokeRole][0] = null;
        hudImages[0][0] = null;
        hudImages[0][1] = null;
    }

    public int nextRandom() {
        // Returns the absolute value of the next random int; callers take % n of it to pick from 0
        // to n - 1.
        return Math.abs(this.randomSource.nextInt());
    }

    String bikeName(int i) {
        // Fixed labels for 1 to 11. Any other value, including 0 and negatives, gets the default.
        switch (i) {
            case 1:
                return "雅马哈CBR250";
            case 2:
                return "本田xic3000";
            case 3:
                return "USA";
            case 4:
                return "FRA";
            case 5:
                return "CZK";
            case 6:
                return "FIN";
            case 7:
                return "SWI";
            case 8:
                return "NDL";
            case 9:
                return "JAP";
            case 10:
                return "ENG";
            case 11:
                return "GER";
            default:
                return "Aus";
        }
    }

    public Image loadCashImage() {
        // Loads one image into slot 26 and points slots 27 to 36 at it. Slots 30 to 36 are also
        // written by loadImages, so whichever runs last decides what those tiles show. Returns
        // null on failure.
        try {
            tileImages[cashSlot] = Image.createImage("/cash.png");
            tileImages[27] = tileImages[cashSlot];
            tileImages[28] = tileImages[27];
            tileImages[29] = tileImages[27];
            tileImages[30] = tileImages[27];
            tileImages[31] = tileImages[27];
            tileImages[32] = tileImages[27];
            tileImages[33] = tileImages[27];
            tileImages[34] = tileImages[27];
            tileImages[35] = tileImages[27];
            tileImages[36] = tileImages[27];
        } catch (Exception e) {
            tileImages[cashSlot] = null;
        }
        return tileImages[cashSlot];
    }

    public Image loadImages() {
        // Loads every image inside one try block. The first failure skips the rest and nulls
        // hudImages[0][0], so a null return means loading stopped early.
        try {
            tileImages[0] = Image.createImage("/road1.png");
            // Ground values 0 and 1 share one image, so the random mix of ground cells looks
            // uniform.
            tileImages[1] = tileImages[0];
            tileImages[2] = Image.createImage("/road2.png");
            tileImages[3] = Image.createImage("/road3.png");
            tileImages[4] = Image.createImage("/path1.png");
            tileImages[5] = Image.createImage("/path2.png");
            tileImages[6] = Image.createImage("/path1shad.png");
            tileImages[7] = Image.createImage("/path2shad.png");
            tileImages[8] = Image.createImage("/pathshad.png");
            tileImages[9] = Image.createImage("/pathshad2.png");
            tileImages[11] = Image.createImage("/bin.png");
            tileImages[20] = Image.createImage("/brick3.png");
            tileImages[21] = Image.createImage("/brick2.png");
            tileImages[22] = Image.createImage("/window1.png");
            tileImages[23] = Image.createImage("/window2.png");
            // Warehouse
            tileImages[32] = Image.createImage("/window-a.png");
            tileImages[34] = Image.createImage("/brick-a.png");
            tileImages[35] = Image.createImage("/window-a.png");
            tileImages[36] = Image.createImage("/roof.png");
            tileImages[38] = Image.createImage("/roofwall.png");
            tileImages[39] = Image.createImage("/roller-door.png");
            tileImages[40] = Image.createImage("/roller-door.png");
            tileImages[24] = Image.createImage("/door2.png");
            tileImages[25] = Image.createImage("/door2.png");
            // Roof squares
            tileImages[30] = Image.createImage("/roof1.png");
            tileImages[31] = Image.createImage("/roof2.png");
            // Pickups
            tileImages[102] = Image.createImage("/clock.png");
            tileImages[103] = Image.createImage("/cash.png");
            tileImages[104] = Image.createImage("/speedup.png");
            // Each car row holds directions 0 to 7 clockwise from up, then shadows 8 to 11 for the
            // direction pairs 0/4, 1/5, 2/6 and 3/7.
            carImages[copRole][0] = Image.createImage("/viperup.png");
            carImages[copRole][1] = Image.createImage("/viperrightup.png");
            carImages[copRole][2] = Image.createImage("/viperright.png");
            carImages[copRole][3] = Image.createImage("/viperrightdown.png");
            carImages[copRole][4] = Image.createImage("/viperdown.png");
            carImages[copRole][5] = Image.createImage("/viperleftdown.png");
            carImages[copRole][6] = Image.createImage("/viperleft.png");
            carImages[copRole][7] = Image.createImage("/viperleftup.png");
            carImages[copRole][8] = Image.createImage("/viperdownshadow.png");
            carImages[copRole][9] = Image.createImage("/viperleftdownshadow.png");
            carImages[copRole][10] = Image.createImage("/viperleftshadow.png");
            carImages[copRole][11] = Image.createImage("/viperrightdownshadow.png");
            carImages[chaserRole][0] = Image.createImage("/audiup.png");
            carImages[chaserRole][1] = Image.createImage("/audirightup.png");
            carImages[chaserRole][2] = Image.createImage("/audiright.png");
            carImages[chaserRole][3] = Image.createImage("/audirightdown.png");
            carImages[chaserRole][4] = Image.createImage("/audidown.png");
            carImages[chaserRole][5] = Image.createImage("/audileftdown.png");
            carImages[chaserRole][6] = Image.createImage("/audileft.png");
            carImages[chaserRole][7] = Image.createImage("/audileftup.png");
            carImages[chaserRole][8] = Image.createImage("/viper.png");
            carImages[chaserRole][9] = Image.createImage("/audi.png");
            // Rows 0 and 1 hold exhaust frames 0 to 4, row 2 the HUD icons and row 3 the spark
            // used by mode 3 effects.
            hudImages[0][0] = Image.createImage("/smoke3.png");
            hudImages[0][1] = Image.createImage("/smoke4.png");
            hudImages[0][2] = Image.createImage("/smoke5.png");
            hudImages[0][3] = Image.createImage("/smoke6.png");
            hudImages[0][4] = Image.createImage("/smoke6.png");
            hudImages[1][0] = Image.createImage("/smoke3.png");
            hudImages[1][1] = Image.createImage("/smoke4.png");
            hudImages[1][2] = Image.createImage("/smoke5.png");
            hudImages[1][3] = Image.createImage("/smoke6.png");
            hudImages[1][4] = Image.createImage("/smoke6.png");
            hudImages[2][0] = Image.createImage("/hud1.png");
            hudImages[2][1] = Image.createImage("/hud2.png");
            hudImages[2][2] = Image.createImage("/hud3.png");
            hudImages[3][0] = Image.createImage("/spark.png");
        } catch (Exception e) {
            hudImages[0][0] = null;
        }
        return hudImages[0][0];
    }
}
