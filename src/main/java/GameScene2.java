/*
 * Runs one timed level scene. A player and kid characters live as fixed-size int records in the
 * shared objects array, and coins, fixtures, doors and hotspots are held in flat tables. setPhase
 * takes numbered loading stages that load images, configs, animations and locator rectangles.
 * startLevel then builds the player record, frees every door and fixture and schedules the coins.
 * Each update moves characters through the abstract enter/exit hooks, expires coins, runs the
 * countdown, steers the cursor from key input and resolves what the cursor points at; paint draws
 * the result, and createScene picks the subclass supplying the hooks.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Abstract base for the scenes built by createScene; nearly all state is static, so it is shared
 * between instances, and reset is what clears it between levels.
 */
public abstract class GameScene2 {
    // locator slot records: id, dx, dy, width, height
    static final int SLOT_SIZE = 5;
    /**
     * Slot records are read by adding these offsets to a record base that steps by SLOT_SIZE, both
     * in slotData and in the road, wall, tool and object slot tables.
     */
    static final int SLOT_ID = 0;
    static final int SLOT_DX = 1;
    static final int SLOT_DY = 2;
    static final int SLOT_W = 3;
    static final int SLOT_H = 4;

    /**
     * Values stored at FIELD_TYPE; update, paint, onAction and beginMove switch on them to call
     * enter for the player and exit for kids.
     */
    public static final int TYPE_PLAYER = 0;
    public static final int TYPE_KID = 1;

    /**
     * Fixture records are six ints: id at 0, the walk-to point at 1 and 2 (used by startPath), the
     * fixture point at 3 and 4 (path end and findFixtureAt), and the occupier at 5, where -1 means
     * free.
     */
    static final int FIXTURE_SIZE = 6;
    static final int FIXTURE_ID = 0;

    /**
     * Door records are seven ints; findDoorAt matches 3 and 4 against an object's start point, and
     * 5 and 6 are set to -1 by startLevel and releaseDoor.
     */
    static final int DOOR_SIZE = 7;

    /**
     * Hotspot records are five ints; the type at 0 also indexes itemNames when drawItem looks up
     * the interior animation.
     */
    static final int HOTSPOT_SIZE = 5;
    static final int HOTSPOT_TYPE = 0;
    static final int HOTSPOT_ID = 1;
    static final int HOTSPOT_DX = 2;
    static final int HOTSPOT_DY = 3;

    /**
     * Coin records are three ints: the base index of a spot in spots (already multiplied by 5), a
     * time, and a flag. While the flag is not 1 the time is the appear time relative to startTime;
     * once it is 1 the coin is gone and the time is the absolute moment it was taken or timed out.
     */
    static final int COIN_SIZE = 3;
    static final int COIN_SLOT = 0;
    static final int COIN_TIME = 1;
    static final int COIN_FLAG = 2;
    // scene types
    public static final int SCENE_ROOM = 1;
    public static final int SCENE_CANTEEN = 2;
    public static final int SCENE_PLAYGROUND = 3;
    // object fields
    static final int FIELD_ID = 0;
    static final int FIELD_TYPE = 1;
    static final int FIELD_STATE = 2;
    static final int FIELD_INITX = 3;
    static final int FIELD_INITY = 4;
    static final int FIELD_MOVESTART = 6;
    static final int FIELD_STARTX = 9;
    static final int FIELD_STARTY = 10;
    static final int FIELD_TGTX = 13;
    static final int FIELD_TGTY = 14;
    static final int FIELD_TARGET = 15;
    static final int FIELD_PATH = 17;
    static final int FIELD_FIXTURE = 20;
    static final int FIELD_HOTSPOT = 26;
    static final int FIELD_LP = 34;
    static final int FIELD_LT = 35;

    /**
     * Some offsets are used as plain numbers: 5 facing (advanceMove sets 1 north, 2 south, 3 west,
     * 4 east), 7 and 8 per-axis speed, 11 and 12 per-axis start time, 18 animation group indexing
     * animFiles and slotData, 19 fixture index, 28 door index, 30 the player's animation repeat
     * counter, and 31 a queue time read by canOccupy.
     */
    static final int OBJECT_SIZE = 36;

    /**
     * Stride used to turn an animation state into an offset in slotData; it equals SLOT_SIZE,
     * which is the stride loadLocators writes with, so state n reads record n.
     */
    public static final int CHAR_FRAMES = 5;

    static SpriteSheet spriteSheet;

    static Font font;
    /**
     * reset releases cachedFont's sheet only when cacheLoaded is set.
     */
    static Font cachedFont;
    static boolean cacheLoaded;

    public static int levelIndex = 0; // index into levelTable
    /**
     * update replaces this with an empty array when the first frame runs in stage 0, reset sets it
     * to null, and startLevel fills it, so one of the latter two paths must run before the coin
     * loops.
     */
    static int[] coins; // coin records

    /**
     * Set in setPhase stage 95 to applyBonus(1000, 7); passed to MathUtil.moveTowards as the last
     * argument when a kid's usage bar drains.
     */
    private static int delay;

    /**
     * These three tables are indexed with sceneType - 1, so SCENE_ROOM picks the first entry and
     * SCENE_PLAYGROUND the last.
     */
    private static String[] levelCodes = { "11", "21", "31" };
    private static String[] roomNames = { 
        "komnata",
        "stolovka", 
        "ploshadka" };
    private static String[] roomImages = { 
        "komnata.png",
        "stolovka.png", 
        "ploshadka.png" };
    static Image backgroundImage;
    static Image footerImage;
    static int moneyX; // money text position
    static int moneyY;
    private static int moneyHalfWidth; // half width of money text
    private static String moneyText = "";  // money text
    static int timeX; // timer position
    static int timeY;
    static int digitWidth; // offset of minutes text left of the colon

    /**
     * One row per level. Columns read here: 0 the coin and reward amount, 3 the spawnItems
     * argument (row 0 column 3 also stores frameCounter across reset in tutorial stages), 4 the
     * limit of concurrent users, 5 the price, 6 the level length in seconds and 7 the number of
     * coins.
     */
    public static int[][] levelTable = new int[15][8];

    private static boolean finished; // level completed
    /**
     * update sets this only after a full frame, and the end-of-level check needs it, so the clock
     * reading 0:00 before the first frame cannot end the level.
     */
    private static boolean ready; // first update done

    static int playerIndex; // player object index

    protected static boolean imageLoaded;

    static int startX; // player start x
    static int startY; // player start y

    static int bonusCount;
    static int bonusLimit;

    public static Area bounds; // visible area
    static Object[] profile;

    /**
     * Read from profile[3] in stage 75; update takes 90 percent of it as a head start in ms for
     * cursor moves.
     */
    static int panelWidth;

    public static int time; // scene time
    /**
     * -1 means the level has not started; the first update after startLevel stores the frame time
     * here.
     */
    public static int startTime = -1; // level start time
    static int lastTick;

    /**
     * Flat array of OBJECT_SIZE-int records; addObject prepends, so a stored index goes stale
     * whenever an object is added.
     */
    public static int[] objects = new int[0];
    public static int[] hotspots = new int[0];
    /**
     * Names of animation files loaded through loadAnimOnce; reset releases each one and empties
     * the list.
     */
    private static Vector loadedAnims = new Vector();

    static final String[] animFiles = { 
        "anime.anm3","anime1.anm3", "anime2.anm3", "anime3.anm3", "anime4.anm3",
        "anime5.anm3" };

    static final String[] arrowNames = { "2", "3", "4", "strelka1" };
    private static String[] itemNames = { "plate", "glass", "mop" };

    public static final int[] menuIds = new int[] { 28, 29 }; 
    public static int[] spots = new int[0];
    public static int[] doors = new int[0];
    public static int[] fixtures = new int[0];
    public static int[] bonusSpots = new int[0];
    /**
     * Rows are indexed by object id; each path is groups of four ints (x, y, x speed, y speed).
     * Row 0 is the shared path that startPath copies into a new path.
     */
    public static int[][] paths = new int[9][0];

    public static int[] slots = new int[0];
    /**
     * Eight edge flags set by update for hidden kids, in order: top-left, top, top-right, left,
     * right, bottom-left, bottom, bottom-right; paint draws one arrow per set flag.
     */
    private static boolean[] wallFlags = new boolean[8];

    /**
     * Pairs of (kind, index): kind 0 points into objects, any other kind into hotspots for
     * drawItem. paint draws the pairs front to back, so later pairs are on top.
     */
    static int[] drawOrder;
    static int[] pending = new int[0];

    /**
     * 2147483642 marks no key; setPending stores both codes and update consumes and resets them
     * each frame.
     */
    static int pendingKeyA; // pressed key code
    static int pendingKeyB; // released key code

    public static int selectedId; // id of object selected

    static int dragStartX;
    static int cursorX; // cursor position in level coordinates

    static int dragStartY;
    static int cursorY;

    /**
     * Cursor position restored by startLevel.
     */
    static int initialCursorX;
    static int initialCursorY;

    /**
     * Held-move state: moveAxis 3 and 4 move the cursor left and right, 1 and 2 up and down;
     * moveStage 1 adds upward and 2 adds downward travel to a sideways move; moveActive is nonzero
     * while a key holds the move.
     */
    private static int moveStart;
    private static int moveDuration;
    private static int moveSpeed;
    private static byte moveAxis;
    private static byte moveStage;
    private static byte moveActive;

    public static int money;
    public static int minutes;
    public static int seconds;
    /**
     * Also set by createScene; stages 20, 75 and 0 of setPhase and getCaption read it.
     */
    public static int sceneType = SCENE_CANTEEN; // the level's scene: room, canteen or playground

    static Image overlayImage;

    static int cameraX; // left scroll position
    static int cameraY;
    /**
     * Level length in ms, set in setPhase stage 10 from levelTable column 6; startLevel and update
     * measure the clock and coin times against it.
     */
    private static int totalTime = -1; // total level time in ms

    /**
     * Advances the scene to videoTime and returns true when the scene should stop: when stage is
     * Integer.MAX_VALUE, or in normal play (negative stage) once the clock shows 0:00 after the
     * first frame. Otherwise it updates characters, coins, clock, cursor and targets, handles the
     * pending keys, and returns false.
     */
    public final boolean update(final int videoTime) {
        time = videoTime;
        if (startTime == -1) {
            StageController.stageStartTime = videoTime;
            startTime = videoTime;
            // In stage 0 the coin array is emptied, so no coins appear or expire during that
            // stage.
            if (StageController.stage == 0) {
                StageController.stageMessage = null;
                coins = new int[0];
            }
        }
        if (StageController.stage == Integer.MAX_VALUE) {
            return true;
        } else if (StageController.stage < 0 && ready && minutes == 0 && seconds == 0) {
            // The level counts as finished only if money reached the bonus-adjusted price;
            // LevelScreen.addCoins gets the surplus, e.g. money 150 against a price of 100 with no
            // bonus adds 50.
            if (money >= getCost()) { // level is done
                finished = true;
                LevelScreen.addCoins(money - applyBonus(levelTable[levelIndex][5], 6));
            }
            return true;
        }
        for (int blockIdx = 0; blockIdx < objects.length; blockIdx += OBJECT_SIZE) {
            int objectType = objects[blockIdx + FIELD_TYPE];
            // Records with state 0 are skipped entirely, so neither enter nor exit runs for them.
            if (objects[blockIdx + FIELD_STATE] != 0) {
                switch (objectType) {
                case TYPE_PLAYER:
                    enter(blockIdx);
                    break;
                case TYPE_KID: {
                    // Kids stay frozen in stages 0 to 19 and above 50; any negative stage, which
                    // is normal play, lets them run.
                    boolean disabled = StageController.stage >= 0 && StageController.stage < 20
                            || StageController.stage > 50;
                    if (!disabled) {
                        // after 4 seconds the progress drains from 100 down to 15
                        if (objects[blockIdx + FIELD_LT] < 0 
                                && time - objects[blockIdx + 16] > 4000) {
                            objects[blockIdx + FIELD_LT] = time;
                        } else if (objects[blockIdx + FIELD_LT] > 0 
                                && objects[blockIdx + FIELD_LP] != 15) {
                            objects[blockIdx + FIELD_LP] = MathUtil.moveTowards(
                                    100, 15, objects[blockIdx + FIELD_LT], 
                                    time - 4000, delay);
                        }
                        // exit runs for every enabled kid with a nonzero state, whichever usage
                        // branch was taken.
                        exit(blockIdx);
                    }
                    break;
                }
                default:
                    break;
                }
            }
        }
        for (int coinIdx = 0; coinIdx < coins.length; coinIdx += COIN_SIZE) {
            // A coin still present more than 12000 ms after its appear time is marked gone, and
            // its time becomes now so the shine animation plays from here; e.g. appear time 20000
            // expires once elapsed time exceeds 32000.
            if (coins[coinIdx + COIN_FLAG] != 1 && coins[coinIdx 
                    + COIN_TIME] + 12000 < time - startTime) {
                coins[coinIdx + COIN_FLAG] = 1; // timeout coins
                coins[coinIdx + COIN_TIME] = time;
            }
        }
        // The clock runs only in normal play and only while elapsed time is within totalTime. Any
        // remainder under 1000 ms already reads 0:00, e.g. 60000 total at 59600 elapsed gives 400
        // ms, so the end check fires even though the final frame lands past totalTime.
        if (StageController.stage < 0 && startTime != -1 && time - startTime 
                <= totalTime) { // update clock
            setRemainingTime(totalTime - (time - startTime));
        }
        if (StageController.stage >= 0) {
            StageController.updateStage();
        }
        if (moveActive > 0) {
            // A held move keeps stepping every frame, clamped to the room image size.
            moveStep(time, overlayImage.getWidth(), overlayImage.getHeight());
        }
        StageController.scrollCamera(cursorX, cursorY, time, false); // set scroll

        int objectIdx;
        for (int i = 0, arrLen = wallFlags.length; i < arrLen; i++) {
            wallFlags[i] = false;
        }
        // mark screen edges behind which characters are hidden
        for (objectIdx = 0; objectIdx < objects.length; objectIdx += OBJECT_SIZE) {
            if (objects[objectIdx + FIELD_TYPE] == TYPE_KID 
                    && isOpen(objectIdx) && objects[objectIdx + FIELD_ID] 
                    != selectedId) {
                int baseX = objects[objectIdx + FIELD_INITX];
                int baseY = objects[objectIdx + FIELD_INITY];
                int pgroup = objects[objectIdx + 18];
                int animIdx = objects[objectIdx + FIELD_STATE];
                int frameIdx = animIdx * CHAR_FRAMES;
                int x;
                int y;
                // Facing 4 mirrors the rectangle around the base point: x = base - dx - w. With a
                // centred rectangle (dx = -10, w = 20) both branches give base - 10.
                if (objects[objectIdx + 5] == 4) { // mirrored
                    x = baseX + (-StageController.slotData[pgroup][frameIdx 
                            + SLOT_DX] - StageController.slotData[pgroup][frameIdx 
                            + SLOT_W]);
                    y = baseY + StageController.slotData[pgroup][frameIdx 
                            + SLOT_DY];
                } else {
                    x = baseX + StageController.slotData[pgroup][frameIdx 
                            + SLOT_DX];
                    y = baseY + StageController.slotData[pgroup][frameIdx 
                            + SLOT_DY];
                }
                int footX = x + (StageController.slotData[pgroup][frameIdx 
                        + SLOT_W] >> 1);
                int footY = y;
                if (!MenuDialog.isInside(cameraX, cameraY, 
                        bounds.width, bounds.height, footX, footY)) {
                    int viewLeft = cameraX;
                    int viewTop = cameraY;
                    int viewRight = cameraX + bounds.width;
                    int viewBottom = cameraY + bounds.height;
                    if (footX <= viewLeft && footY <= viewTop) {
                        wallFlags[0] = true;
                    } else if (footX > viewLeft && footX < viewRight 
                            && footY < viewTop) {
                        wallFlags[1] = true;
                    } else if (footX >= viewRight && footY <= viewTop) {
                        wallFlags[2] = true;
                    } else if (footX < viewLeft && footY > viewTop 
                            && footY < viewBottom) {
                        wallFlags[3] = true;
                    } else if (footX > viewRight && footY > viewTop 
                            && footY < viewBottom) {
                        wallFlags[4] = true;
                    } else if (footX <= viewLeft && footY >= viewBottom) {
                        wallFlags[5] = true;
                    } else if (footX > viewLeft && footX < viewRight 
                            && footY > viewBottom) {
                        wallFlags[6] = true;
                    } else if (footX >= viewRight && footY >= viewBottom) {
                        wallFlags[7] = true;
                    }
                }
            }
        }
        // The three target ids are cleared every frame, so only what the cursor covers in this
        // frame can be acted on.
        StageController.buildActionList(); // init action target
        StageController.primaryTarget = -1;
        StageController.secondaryTarget = -1;
        StageController.tertiaryTarget = -1;

        StageController.pendingSlot = -1;
        // Only while the player is busy, pairs are walked from last to first so the topmost kid
        // under the cursor wins; setting orderIdx to -1 ends the loop after the first hit.
        if (isBusy(playerIndex)) {
            for (int orderIdx = drawOrder.length - 2; orderIdx >= 0; 
                                            orderIdx -= 2 /*last draws first*/) {
                int entry = drawOrder[orderIdx + 1];
                if (drawOrder[orderIdx] == 0 && objects[entry + FIELD_TYPE] == TYPE_KID && isOpen(entry)) {
                    int pgroup = objects[entry + 18];
                    int animIdx = objects[entry + FIELD_STATE];
                    int frameIdx = animIdx * CHAR_FRAMES;
                    int[] slotData = StageController.slotData[pgroup];
                    int x;
                    int y;
                    if (objects[entry + 5] == 4) {
                        x = objects[entry + FIELD_INITX] 
                            + (-slotData[frameIdx + SLOT_DX] 
                            - slotData[frameIdx + SLOT_W]);
                        y = objects[entry + FIELD_INITY] 
                            + slotData[frameIdx + SLOT_DY];
                    } else {
                        x = objects[entry + FIELD_INITX] 
                            + slotData[frameIdx + SLOT_DX];
                        y = objects[entry + FIELD_INITY] 
                            + slotData[frameIdx + SLOT_DY];
                    }
                    if (MenuDialog.isInside(x, y, slotData[frameIdx 
                            + SLOT_W], slotData[frameIdx + SLOT_H], cursorX, cursorY)) {
                        StageController.primaryTarget = objects[entry + FIELD_ID];
                        orderIdx = -1;
                    }
                } 
            }
        }
        // With player target 4, a road segment becomes the secondary target when its fixture
        // accepts the value at offset 22 of the object whose index the player's FIELD_HOTSPOT
        // holds, the fixture's occupier is -1, and the cursor is inside the segment.
        if (StageController.primaryTarget == -1 && 
                objects[playerIndex + FIELD_TARGET] == 4) {
            for (int i = 0; i < StageController.roadSegments.length; i += SLOT_SIZE) {
                int fixtId = StageController.roadSegments[i + SLOT_ID];
                if (canUse(fixtId, objects[objects[playerIndex 
                    + FIELD_HOTSPOT] + 22])) {
                    int fixtIdx = findFixtureIndex(fixtId);
                    if (fixtures[fixtIdx + 5] == -1 && 
                            MenuDialog.isInside(StageController.roadSegments[i + SLOT_DX], 
                            StageController.roadSegments[i + SLOT_DY], 
                            StageController.roadSegments[i + SLOT_W], 
                            StageController.roadSegments[i + SLOT_H], cursorX, cursorY)) {
                        StageController.secondaryTarget = StageController.roadSegments[i 
                                + SLOT_ID];
                        i = StageController.roadSegments.length;
                    }
                }
            }
        }
        // With player target 9, the wall segment whose id equals getSlot of that same carried
        // value becomes the tertiary target when the cursor is inside it.
        if (StageController.secondaryTarget == -1 && objects[playerIndex + FIELD_TARGET] 
                == 9) {
            int slotId = getSlot(objects[objects[playerIndex 
                    + FIELD_HOTSPOT] + 22]);
            int slotIdx = -1;
            for (int i = 0; i < StageController.wallSegments.length; i += SLOT_SIZE) {
                if (StageController.wallSegments[i + SLOT_ID] == slotId) {
                    slotIdx = i;
                    i = StageController.wallSegments.length;
                }
            }
            if (MenuDialog.isInside(StageController.wallSegments[slotIdx + SLOT_DX], 
                    StageController.wallSegments[slotIdx + SLOT_DY], 
                    StageController.wallSegments[slotIdx + SLOT_W], 
                    StageController.wallSegments[slotIdx + SLOT_H], cursorX, cursorY)) {
                StageController.tertiaryTarget = StageController.wallSegments[slotIdx + SLOT_ID];
            }
        }
        // In player state 9 the first visible coin whose 14 by 14 box, centred horizontally and
        // standing above the spot point, holds the cursor is remembered by its record index in
        // pendingSlot.
        if (objects[playerIndex + FIELD_STATE] == 9) {
            for (int bonusIdx = 0; bonusIdx < coins.length; 
                                            bonusIdx += COIN_SIZE) {
                if (isVisible(bonusIdx, false)) {
                    int slot = coins[bonusIdx + COIN_SLOT];
                    int x = spots[slot];
                    int y = spots[slot + 1];
                    if (MenuDialog.isInside(x - 7, y - 14, 14, 14, cursorX, cursorY)) {
                        StageController.pendingSlot = bonusIdx;
                        bonusIdx = coins.length;
                    }
                }
            }
        }
        if (pendingKeyA != 2147483642 || pendingKeyB != 2147483642) { // if key pressed
            int keyB = pendingKeyB;

            int key = pendingKeyA;

            // These key codes only dismiss a shown stage message; the press then does nothing
            // else.
            if (StageController.stageMessage != null && StageController.stageMessage.length() > 0
                    && (key == -6 || key == 53 || key == 8)) { // next()
                StageController.stageMessage = null;
            } else {
                int processedKey = key;
                // Moves start with their start time pushed back by 90 percent of panelWidth, e.g.
                // a panelWidth of 200 gives 180 ms, so the cursor jumps ahead on the first step.
                int tolerance = 90 * panelWidth / 100;
                // Diagonal keys are refused in stages 0 to 14 and straight keys in stages 0 to 15
                // except stage 10; negative stages allow both.
                boolean diagonalAllowed = StageController.stage >= 0 && StageController.stage < 15 
                        ? false : true;
                boolean straightAllowed = StageController.stage >= 0 && StageController.stage != 10 
                        && StageController.stage <= 15 ? false : true;

                // scroll: 1 up, 2 down, 3 left, 4 right; stage 1 and 2 add up and down
                if (diagonalAllowed && processedKey == 49) {
                    // Key 49 moves left and up, 51 right and up, 55 left and down and 57 right and
                    // down: the axis gives the sideways direction and moveStage the vertical one,
                    // as moveStep reads them.
                    startMove(time - tolerance, (byte) 3, 750, 90);
                    moveStage = 1;
                }
                if (diagonalAllowed && processedKey == 51) {
                    startMove(time - tolerance, (byte) 4, 750, 90);
                    moveStage = 1;
                }
                if (diagonalAllowed && processedKey == 55) {
                    startMove(time - tolerance, (byte) 3, 750, 90);
                    moveStage = 2;
                }
                if (diagonalAllowed && processedKey == 57) {
                    startMove(time - tolerance, (byte) 4, 750, 90);
                    moveStage = 2;
                }
                if (straightAllowed && processedKey == 52) {
                    startMove(time - tolerance, (byte) 3, 750, 90);
                }
                if (straightAllowed && processedKey == 54) {
                    startMove(time - tolerance, (byte) 4, 750, 90);
                }
                if (straightAllowed && processedKey == 50) {
                    startMove(time - tolerance, (byte) 1, 750, 90);
                }
                if (straightAllowed && processedKey == 56) {
                    startMove(time - tolerance, (byte) 2, 750, 90);
                }
                // The step is applied in the same frame as the key so the cursor reacts at once.
                if (moveActive > 0 && (processedKey == 50 
                        || processedKey == 52 
                        || processedKey == 54 
                        || processedKey == 56
                        || processedKey == 49 
                        || processedKey == 51 
                        || processedKey == 55 
                        || processedKey == 57)) {
                    moveStep(time, overlayImage.getWidth(), overlayImage.getHeight());
                }
                // A release stops the move only if the released key matches the current axis and
                // stage; the drag origin is moved to the cursor so the next move continues from
                // here.
                if (keyB == 50 && moveAxis == 1 && moveStage == 0 
                        || keyB == 52 && moveAxis == 3 && moveStage == 0 
                        || keyB == 54 && moveAxis == 4 && moveStage == 0 
                        || keyB == 56 && moveAxis == 2 && moveStage == 0 
                        || keyB == 49 && moveAxis == 3 && moveStage == 1 
                        || keyB == 51 && moveAxis == 4 && moveStage == 1 
                        || keyB == 55 && moveAxis == 3 && moveStage == 2 
                        || keyB == 57 && moveAxis == 4 && moveStage == 2) { // key released
                    dragStartX = cursorX;
                    dragStartY = cursorY;
                    moveActive = 0;
                    moveStage = 0;
                }
                // The action key handles one target, in order of priority: a coin, then a kid,
                // then a road segment, then a wall segment.
                if (key == 53) { // make action
                    if (StageController.pendingSlot != -1) {
                        // The player's current target is saved so onAction can restore it when the
                        // player reaches the coin; beginMove then walks to the coin's spot x and
                        // y.
                        StageController.coinTarget = StageController.pendingSlot;
                        StageController.savedTarget = objects[playerIndex + FIELD_TARGET];
                        beginMove(playerIndex, spots[coins[
                        StageController.pendingSlot + COIN_SLOT]], 
                        spots[coins[StageController.pendingSlot 
                        + COIN_SLOT] + 1], false);
                    } else if (StageController.primaryTarget != -1) {
                        onPhase(StageController.primaryTarget);
                    } else if (StageController.secondaryTarget != -1) {
                        if (objects[playerIndex + FIELD_TARGET] == 4) {
                            // The chosen fixture index is stored at offset 19 on both the player
                            // and the carried object, around the onSelect hook, before startPath
                            // sends both toward it.
                            int animObjIdx = objects[playerIndex 
                                    + FIELD_HOTSPOT];
                            int fixtureIdx = findFixtureIndex(
                                    StageController.secondaryTarget);
                            objects[playerIndex + 19] = fixtureIdx;
                            onSelect(animObjIdx);
                            objects[animObjIdx + 19] = fixtureIdx;
                            startPath(playerIndex, animObjIdx, 
                                    fixtureIdx, false);
                        }
                    } else if (StageController.tertiaryTarget != -1) {
                        if (objects[playerIndex + FIELD_TARGET] == 9) {
                            // bonusSpots holds triples of id, x and y; the index of the matching
                            // triple is kept at player offset 29 and the player walks to its
                            // point.
                            int bonusIdx = -1;
                            for (int i = 0; i < bonusSpots.length; i 
                                    += 3) {
                                if (bonusSpots[i] == StageController.tertiaryTarget) {
                                    bonusIdx = i;
                                    i = bonusSpots.length;
                                }
                            }
                            objects[playerIndex + 29] = bonusIdx;
                            beginMove(playerIndex, bonusSpots[bonusIdx + 1], 
                                    bonusSpots[bonusIdx + 2], false);
                        }
                    }
                }
            }
        }
        // Keys are cleared after each frame so a single press is handled once.
        pendingKeyB = 2147483642; // no key pressed
        pendingKeyA = 2147483642;
        ready = true;
        return false;
    }

    /**
     * Converts remaining ms to whole minutes and seconds, dropping the fraction, e.g. 125400 ms
     * gives 2 and 5.
     */
    private static void setRemainingTime(final int ms) {
        minutes = ms / 1000 / 60;
        seconds = (ms / 1000) % 60;
    }

    /**
     * Hook run before startPath when a road segment is chosen; empty here.
     */
    public void onSelect(int i) {
    }

    /**
     * Draws one frame in layer order: room image shifted by the camera, the drawOrder pairs, kid
     * overlays, fixture or slot markers, coins, cursor, edge arrows and the HUD.
     */
    public final void paint(Graphics graphics) {
        graphics.drawImage(overlayImage, bounds.x - cameraX, 
                bounds.y - cameraY, Graphics.TOP | Graphics.LEFT);
        final int offsetX = bounds.x - cameraX;
        final int offsetY = bounds.y - cameraY;

        // drawOrder is null until the scene builds it, and reset sets it back to null; the room
        // image is still drawn.
        if (drawOrder != null) {
            for (int entry = 0, entryCount = 
                        drawOrder.length; entry < entryCount; entry += 2) {
                int i = drawOrder[entry + 1]; // entry pointer
                if (drawOrder[entry] == 0) {
                    switch (objects[i + FIELD_TYPE]) {
                    case TYPE_PLAYER: {
                        int animIdx;
                        if ((animIdx = objects[i + FIELD_STATE]) >= 0 &&
                            animIdx < StageController.spriteNames.length
                        ) {
                            int x = objects[i + FIELD_INITX] + offsetX;
                            int y = objects[i + FIELD_INITY] + offsetY;
                            Animation anim = Animation.find(
                                    "nyanya.anm3", 
                                    StageController.spriteNames[animIdx]);
                            if (anim != null) {
                                // A repeat count of -1 loops the clip. A count of 1 or more plays
                                // it once from FIELD_MOVESTART; each time drawAnimation returns
                                // true the count drops and the clip restarts. At 0 the player is
                                // not drawn.
                                if (objects[i + 30] == -1) { // looped
                                    Animation.drawAnimation(graphics, anim, 
                                            objects[i + 5] == 3, x, y, 
                                            time, objects[i + FIELD_MOVESTART], 
                                            true, false);
                                } else if (objects[i + 30] >= 1 
                                        && Animation.drawAnimation(graphics, anim, 
                                        objects[i + 5] == 3, x, y, time, 
                                        objects[i + FIELD_MOVESTART], 
                                        false, false)) { // count down repeats
                                    objects[i + 30]--;
                                    objects[i + FIELD_MOVESTART] = time;
                                }
                            }
                        }
                        break;
                    }
                    case TYPE_KID: {
                        int animIdx;
                        if ((animIdx = objects[i + FIELD_STATE]) >= 0 &&
                            animIdx < StageController.altSpriteNames.length
                        ) {
                            int x = objects[i + FIELD_INITX] + offsetX;
                            int y = objects[i + FIELD_INITY] + offsetY;
                            int pgroup = objects[i + 18];
                            Animation anim = Animation.find(
                                    animFiles[pgroup], 
                                    StageController.altSpriteNames[animIdx]);
                            if (anim != null) {
                                Animation.drawAnimation(graphics, anim, 
                                        objects[i + 5] == 4, x, y, time, 
                                        objects[i + FIELD_MOVESTART], 
                                        true, false);
                            }
                            // The bar is drawn only after the drain has started (LT > 0): a 5 px
                            // frame 3 px below the base point, centred on it, as wide as sprite
                            // frame 104, with its fill width from MathUtil.scale of that width and
                            // LP.
                            if (objects[i + FIELD_LT] > 0) { // draw usage bar
                                int width = spriteSheet.frames[104].width;
                                y += 3;
                                int x1 = x - (width >> 1);
                                graphics.setColor(263091);
                                graphics.drawRect(x1, y, width, 5);
                                graphics.fillRect(x1, y, 
                                        MathUtil.scale(width, objects[i + 
                                        FIELD_LP]), 5);
                            }
                        }
                        break;
                    }
                    default:
                        break;
                    } 
                } else {
                    drawItem(graphics, i, offsetX, offsetY);
                }
            }
            // A second pass over the pairs draws kid overlays above every other drawOrder entry.
            for (int entry = 0, entryCount = drawOrder.length; 
                                    entry < entryCount; entry += 2) {
                int i = drawOrder[entry + 1]; // entry pointer
                if (drawOrder[entry] == 0 && objects[i + FIELD_TYPE] == TYPE_KID) {
                    int x = objects[i + FIELD_INITX] + offsetX;
                    int y = objects[i + FIELD_INITY] + offsetY;
                    // Overlays appear only while the player is busy and the subclass reports the
                    // kid blocked; they sit at the same foot point update uses for edge arrows.
                    if (isBusy(playerIndex) && isBlocked(i)) {
                        int pgroup = objects[i + 18];
                        int animIdx = objects[i + FIELD_STATE];
                        int frameIdx = animIdx * CHAR_FRAMES;
                        int[] slotData = StageController.slotData[pgroup];
                        int dx;
                        int dy;
                        if (objects[i + 5] == 4) {
                            dx = -slotData[frameIdx + 
                                    SLOT_DX] - slotData[frameIdx + SLOT_W];
                            dy = slotData[frameIdx + SLOT_DY];
                        } else {
                            dx = slotData[frameIdx + SLOT_DX];
                            dy = slotData[frameIdx + SLOT_DY];
                        }
                        int footX = dx + (slotData[frameIdx 
                                + SLOT_W] >> 1);
                        int footY = dy;
                        drawLayer(graphics, x + footX, y + footY, i);

                        // The indicator flag is true when the player's FIELD_HOTSPOT holds this
                        // kid's index.
                        if (objects[i + FIELD_ID] == selectedId) {
                            StageController.drawIndicator(graphics, x + footX, y + footY, 
                                    objects[playerIndex + FIELD_HOTSPOT] == i);
                        }
                    }
                }
            }
        }
        // With player target 4, each fixture that accepts the carried object gets the carried
        // layer drawn at its tool slot, with a marker flag true when the fixture is free; with
        // target 9, only the slot from getSlot is drawn.
        switch (objects[playerIndex + FIELD_TARGET]) {
            case 4:
                for (int idx = 0; idx < fixtures.length; idx 
                                        += FIXTURE_SIZE) {
                    if (canUse(fixtures[idx + FIXTURE_ID], 
                            objects[objects[playerIndex + FIELD_HOTSPOT] + 22])) {
                        int fixtureId = fixtures[idx + FIXTURE_ID];
                        int slotIdx = -1;
                        for (int i = 0; i < StageController.toolSlots.length; i += SLOT_SIZE) {
                            if (StageController.toolSlots[i + SLOT_ID] == fixtureId) {
                                slotIdx = i;
                                i = StageController.toolSlots.length;
                            }
                        }
                        int x = StageController.toolSlots[slotIdx + SLOT_DX] + offsetX;
                        int y = StageController.toolSlots[slotIdx + SLOT_DY] + offsetY;
                        drawLayer(graphics, x, y, objects[playerIndex + 
                                FIELD_HOTSPOT]);
                        StageController.drawMarker(graphics, x, y, 
                                fixtures[idx + 5] == -1);
                    }
                }
                break;
            case 9: {
                int slotId = getSlot(objects[objects[playerIndex + FIELD_HOTSPOT] + 22]);
                int slotIdx = -1;
                for (int i = 0; i < StageController.objectSlots.length; 
                                        i += SLOT_SIZE) {
                    if (StageController.objectSlots[i + SLOT_ID] == slotId) {
                        slotIdx = i;
                        i = StageController.objectSlots.length;
                    }
                }
                int x = StageController.objectSlots[slotIdx + SLOT_DX] + offsetX;
                int y = StageController.objectSlots[slotIdx + SLOT_DY] + offsetY;

                drawLayer(graphics, x, y, 
                        objects[playerIndex + FIELD_HOTSPOT]);

                StageController.drawMarker(graphics, x, y, true);
                break;
            }
            default:
                break;
        }
        // topmost render layer
        for (int bonusIdx = 0; bonusIdx < coins.length; 
                                        bonusIdx += COIN_SIZE) {
            // Passing true also shows coins taken in the last 550 ms, which play the taken
            // animation from their take time; the coin under the cursor uses a different clip
            // name.
            if (isVisible(bonusIdx, true)) {
                int slot = coins[bonusIdx + COIN_SLOT];
                int x = offsetX + spots[slot];
                int y = offsetY + spots[slot + 1];
                if (coins[bonusIdx + COIN_FLAG] == 1) {
                    Animation.drawAnim(graphics, "monetka1", "intr.anm3", 
                            false, x, y, time, coins[bonusIdx 
                            + COIN_TIME], true, false);
                } else {
                    Animation.drawAnim(graphics, 
                            StageController.pendingSlot == bonusIdx ? "monetka3" : 
                            "monetka", "intr.anm3", false, x, 
                            y, time, 0, true, false);
                }
            }
        }
        // The cursor is hidden in stages 0 to 9 and in stage 25.
        if (!(StageController.stage >= 0 && StageController.stage < 10) && 
                StageController.stage != 25) {
            StageController.drawCursor(graphics, offsetX, offsetY);
        }
        final int left = bounds.x;
        final int top = bounds.y;
        final int right = bounds.x + bounds.width;
        final int bottom = bounds.y + bounds.height;
        // draw arrows
        Graphics gfx = graphics;
        // Each arrow sits 10 px inside its edge or corner of the view bounds, using sprite frames
        // 117 to 124, one per flag.
        if (wallFlags[0]) {
            ClipRenderer.drawSprite(gfx, spriteSheet, 121, false, left + 10, 
                    top + 10);
        }
        if (wallFlags[1]) {
            ClipRenderer.drawSprite(gfx, spriteSheet, 117, false, left + (right 
                    - spriteSheet.frames[117].width) >> 1, top + 10);
        }
        if (wallFlags[2]) {
            ClipRenderer.drawSprite(gfx, spriteSheet, 119, false, right - 10 
                    - spriteSheet.frames[119].width, top + 10);
        }
        if (wallFlags[3]) {
            ClipRenderer.drawSprite(gfx, spriteSheet, 118, false, left + 10, 
                    top + (bottom - spriteSheet.frames[118].height) >> 1);
        }
        if (wallFlags[4]) {
            ClipRenderer.drawSprite(gfx, spriteSheet, 123, false, right - 10 
                    - spriteSheet.frames[123].width, top + (bottom 
                    - spriteSheet.frames[123].height) >> 1);
        }
        if (wallFlags[5]) {
            ClipRenderer.drawSprite(gfx, spriteSheet, 122, false, left + 10, 
                    bottom - 10 - spriteSheet.frames[122].height);
        }
        if (wallFlags[6]) {
            ClipRenderer.drawSprite(gfx, spriteSheet, 124, false, 
                    left + (right - spriteSheet.frames[124].width) >> 1, 
                    bottom - 10 - spriteSheet.frames[124].height);
        }
        if (wallFlags[7]) {
            ClipRenderer.drawSprite(gfx, spriteSheet, 120, false, 
                    right - 10 - spriteSheet.frames[120].width, 
                    bottom - 10 - spriteSheet.frames[120].height);
        }
        drawHud(graphics, minutes, seconds, true);
    }

    /**
     * With shine set, a coin taken less than 22 * 25 = 550 ms ago counts as visible. Otherwise a
     * coin is visible when not taken and its appear time is already behind the elapsed time, e.g.
     * an appear time of 10000 is visible from elapsed 10001 until it expires.
     */
    private static boolean isVisible(final int idx, final boolean shine) {
        if (shine && coins[idx + COIN_FLAG] 
                == 1 && coins[idx + COIN_TIME] 
                + 22 * 25 > time
        ) {
            return true;
        } else if (coins[idx + COIN_FLAG] != 1 && coins[idx 
                + COIN_TIME] < time - startTime) {
            return true;
        }
        return false;
    }

    /**
     * Takes the current cursor as the move origin and clears moveStage, so callers wanting a
     * diagonal must set moveStage after this call.
     */
    private static void startMove(int start, byte axis, int duration, int speed) {
        moveAxis = axis;
        dragStartX = cursorX;
        dragStartY = cursorY;
        moveStart = start;
        moveDuration = duration;
        moveSpeed = speed;
        moveActive = 1;
        moveStage = 0;
    }

    /**
     * scaleDelta gives the distance covered since moveStart, and it is added to or taken from the
     * drag origin. Axes 3 and 4 change x; axes 1 and 2 or a nonzero moveStage change y, so a
     * diagonal uses the same distance on both axes. Each coordinate goes through MenuDialog.clamp
     * with 0 and the given size.
     */
    private static void moveStep(int now, int maxX, int maxY) {
        if (moveAxis == 3 || moveAxis == 4) {
            int spd = StageController.scaleDelta(now, moveStart, 
                    moveDuration, moveSpeed);
            cursorX = dragStartX + (moveAxis == 3 ? -spd : spd);
            cursorX = MenuDialog.clamp(cursorX, 0, maxX);
        }
        if (moveAxis == 1 || moveAxis == 2 
                || moveStage == 1 || moveStage == 2
        ) {
            int spd = StageController.scaleDelta(now, moveStart, 
                    moveDuration, moveSpeed);
            cursorY = dragStartY + (moveAxis != 1 && moveStage != 1 
                    ? spd : -spd);
            cursorY = MenuDialog.clamp(cursorY, 0, maxY);
        }
    }

    /**
     * Performs one numbered loading step. Stage 60 calls loadLocators, which reads spriteSheet
     * (set only in stage 10) and looks up animations loaded in stage 40, so both must run before
     * it. Stage 95 starts the level with totalTime from stage 10.
     */
    public final void setPhase(int stage) {
        switch (stage) {
            case 95: // start level
                // The bonus from column 7 scales the base 1000 used as the drain parameter for
                // kids' usage bars.
                delay = applyBonus(1000, 7);
                startLevel();
                break;
            case 20: // preload level data
                // The geo data is open only while the scene config is read, and released before
                // the config is applied.
                Resources.loadGeo("1.geo", 0, 0);
                Hashtable sceneInfo = 
                        Resources.readConfig(levelCodes[sceneType - 1]);
                Resources.releaseGeo();
                StageController.loadConfig(sceneInfo);
                onEnter();
                break;
            case 75: // load room profile
                Resources.openData("1.pass");
                // The profile record is named after the scene; element 3 must be an Integer or the
                // cast fails.
                profile = Resources.readRecord(roomNames[
                        sceneType - 1]);
                panelWidth = ((Integer) profile[3]).
                        intValue();
                Resources.closeData();
                break;
            case 60: // build locator slots
                loadLocators(0);
                loadLocators(5);
                loadLocators(4);
                loadLocators(1);
                loadLocators(2);
                loadLocators(3);
                break;
            case 10: // init level
                spriteSheet = GameCanvas.spritesMain;

                // Column 6 holds seconds; the clock and coin schedule work in ms.
                totalTime = levelTable[levelIndex][6] 
                        * 1000;
                loadAnimOnce("intr.anm3");
                break;
            case 80:
                StageController.buildEdgeTable();
                break;
            case 40: // load animations
                for (int i = 0; i < animFiles.length; i++) {
                    if (animFiles[i] != null) {
                        loadAnimOnce(animFiles[i]);
                    }
                }
                break;
            case 0: // load room image
                overlayImage = 
                        Resources.loadImage(roomImages[sceneType 
                        - 1]);
                imageLoaded = true;
                break;
            case 90:
                Animation.loadAnim("intr.anm3");
                break;
            case 5:
                loadAnimOnce("nyanya.anm3");
                break;
            case 15:
                cameraY = cameraX = 0;
                StageController.buildDialogImages(
                        getTitle(), true);
                break;
            case 30:
                loadAnimOnce("interior.anm3");
                break;
            default:
                break;
        }
    }

    void onEnter() {
    }

    /**
     * Fills StageController.slotData[anim] with one SLOT_SIZE record per alternate sprite name,
     * from the LOCATOR1 and LOCATOR2 layers of that animation. Width and height are the corner
     * differences; dx = -w/2 centres the box, and dy puts it above the base point, raised by the
     * height of sprite frame 104. E.g. corners (0,0) and (20,60) with frame height 6 give w 20, dx
     * -10, dy -66, and h = MathUtil.scale(60, 185).
     */
    private static void loadLocators(final int anim) {
        String animFile = animFiles[anim];
        int frameHeight = spriteSheet.frames[104].height;
        // The array is new, so names without both locators, or whose lookup throws inside the try,
        // keep a zeroed record, while the index still advances and stays aligned with the sprite
        // names.
        int[] dataArr = StageController.slotData[anim] = 
                new int[SLOT_SIZE * StageController.altSpriteNames.length];
        int dataIdx = 0;
        for (int i = 0, count = StageController.altSpriteNames.length; 
                                    i < count; i++) {
            String spriteName;
            Animation anim0;
            int point1;
            int point2;
            if ((spriteName = StageController.altSpriteNames[i]).
                    length() > 0 && (point1 = Animation.findLayer(
                    anim0 = Animation.find(animFile, spriteName), 
                    "LOCATOR1", true
            )) >= 0 && (point2 = Animation.findLayer(anim0, "LOCATOR2", true)) 
                                        >= 0
            ) {
                try { // find locators
                    int x1 = Animation.layerCoord(anim0, true, 0, point1);
                    int y1 = Animation.layerCoord(anim0, false, 0, point1);
                    int x2 = Animation.layerCoord(anim0, true, 0, point2);
                    int y2 = Animation.layerCoord(anim0, false, 0, point2);
                    dataArr[dataIdx + SLOT_ID] = i;
                    dataArr[dataIdx + SLOT_W] = x2 - x1; // width
                    dataArr[dataIdx + SLOT_H] = y2 - y1; // height
                    dataArr[dataIdx + SLOT_DX] = -(dataArr[
                            dataIdx + SLOT_W] >> 1);
                    // dy must be computed before the height is scaled, since it uses the raw
                    // height.
                    dataArr[dataIdx + SLOT_DY] = -dataArr[
                            dataIdx + SLOT_H] - frameHeight;
                    dataArr[dataIdx + SLOT_H] = MathUtil.scale(
                            dataArr[dataIdx + SLOT_H], 185);
                } catch (Exception exception) {
                }
            }
            dataIdx += SLOT_SIZE;
        }
    }

    public static final int randomInRange(final int min, final int max) {
        return min + MathUtil.random(max - min);
    }

    /**
     * LP is set to 100. With animate, LT -1 starts the wait-then-drain in update; without it, LT 0
     * keeps the bar hidden and still.
     */
    public static final void startBlink(int index, boolean animate) {
        objects[index + FIELD_LP] = 100;
        objects[index + FIELD_LT] = animate ? -1 : 0;
    }

    /**
     * The new record goes at index 0 with its other fields filled with -1 through MenuDialog.fill.
     * Existing records shift by OBJECT_SIZE, which is why startLevel looks up playerIndex by id
     * after all setup.
     */
    static final void addObject(int id, int type) {
        int[] grown = new int[objects.length + OBJECT_SIZE];
        MenuDialog.fill(grown, -1, 0, OBJECT_SIZE);
        grown[FIELD_ID] = id;
        grown[FIELD_TYPE] = type;
        System.arraycopy(objects, 0, grown, OBJECT_SIZE, objects.length);
        objects = grown;
    }

    /**
     * Draws the HUD chrome and, if asked, the cost bar and label. The bar width is the percentage
     * of money to the raw price in column 5, capped at 100. Several stages blink elements with
     * time % 500 < 250, which is on for 250 ms and off for 250 ms.
     */
    public static final void drawHud(final Graphics graphics, int minutes, 
                                      int seconds, boolean drawCost) {
        graphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        final int footerY = bounds.y + bounds.height;
        graphics.drawImage(footerImage, 0, footerY, Graphics.TOP | Graphics.LEFT);
        if (drawCost && (StageController.stage < 0 || StageController.stage 
                > 60 || StageController.stage == 60 && time % 500 < 250)
        ) {
            int w = MathUtil.toPercent(money, levelTable[levelIndex][5]);
            if (w > 100) {
                w = 100;
            }
            graphics.setColor(133039);
            graphics.fillRect(StageController.labelX, footerY + 
                    StageController.labelY, MathUtil.scale(
                    StageController.labelInnerWidth, w), 
                    spriteSheet.frames[26].height 
                    - 4);

            String costText = getCost() + "$";
            int x = StageController.textX;
            int y = footerY + StageController.textY;
            ClipRenderer.drawText(graphics, x, y, costText, font);
        }
        int iconY = 207 - spriteSheet.frames[29].height;
        ClipRenderer.drawSprite(graphics, spriteSheet, 29, false, 1, iconY);

        // Money is shown in normal play and above stage 40, and blinks in stages 40, 55 and 65; it
        // is centred on moneyX using the half-width cached by setScore.
        if (StageController.stage < 0 || (StageController.stage 
                == 40 || StageController.stage == 55 || 
                StageController.stage == 65
        ) && time % 500 < 250 
                || StageController.stage > 40) { // draw money
            ClipRenderer.drawText(graphics, moneyX - moneyHalfWidth, 
                    moneyY, moneyText, font);
        }
        // The colon sits at timeX, minutes end digitWidth to its left and seconds start after the
        // colon's width; both are zero-padded, so 3 minutes 7 seconds reads 03:07.
        if (StageController.stage < 0 || StageController.stage == 55 
                && time % 500 < 250 || StageController.stage > 55
        ) {
            ClipRenderer.drawText(graphics, timeX, timeY, ":", font);
            String minutesStr = Integer.toString(minutes);
            if (minutes < 10) {
                minutesStr = "0" + minutesStr;
            }
            ClipRenderer.drawText(graphics, timeX 
                    - digitWidth, timeY, minutesStr, font);
            String secondsStr = Integer.toString(seconds);
            if (seconds < 10) {
                secondsStr = "0" + secondsStr;
            }

            ClipRenderer.drawText(graphics, timeX + 
                    Font.charWidth(':', font, false), 
                    timeY, secondsStr, font);
        }
    }

    /**
     * The hotspot type picks the interior clip name from itemNames, so the type must be 0, 1 or 2;
     * the clip loops with start time -1.
     */
    void drawItem(Graphics graphics, int hotspotIdx, int offsetX, 
                    int offsetY) {
        int x = hotspots[hotspotIdx + HOTSPOT_DX] + offsetX;
        int y = hotspots[hotspotIdx + HOTSPOT_DY] + offsetY;
        Animation anim;
        if ((anim = Animation.find("interior.anm3", itemNames[
                hotspots[hotspotIdx]])) != null) {
            Animation.drawAnimation(graphics, anim, false, x, y, time, 
                    -1L, true, false);
        }
    }

    /**
     * Linear scans like this one return the base index of the first matching record, or -1 if none
     * matches.
     */
    public static final int findObjectIndex(int find) {
        for (int idx = 0; idx < objects.length; idx += OBJECT_SIZE) {
            if (objects[idx + FIELD_ID] == find) {
                return idx;
            }
        }
        return -1;
    }

    private static int findFixtureIndex(int find) {
        for (int idx = 0; idx < fixtures.length; idx += FIXTURE_SIZE) {
            if (fixtures[idx + FIXTURE_ID] == find) {
                return idx;
            }
        }
        return -1;
    }

    public static final int findHotspotIndex(int type, int id) {
        for (int idx = 0; idx < hotspots.length; idx += HOTSPOT_SIZE) {
            if (hotspots[idx + HOTSPOT_TYPE] == type && hotspots[
                    idx + HOTSPOT_ID] == id) {
                return idx;
            }
        }
        return -1;
    }

    /**
     * slots records are three ints with the id first.
     */
    public static final int findSlotIndex(int find) {
        for (int idx = 0; idx < slots.length; idx += 3) {
            if (slots[idx] == find) {
                return idx;
            }
        }
        return -1;
    }

    /**
     * Returns true only when the file was not loaded yet; each file is loaded once until reset
     * releases it.
     */
    private static boolean loadAnimOnce(String animFile) {
        if (loadedAnims.contains(animFile)) {
            // add animation just once
            return false;
        }
        loadedAnims.addElement(animFile);
        Animation.loadAnim(animFile);
        return true;
    }

    /**
     * Gives the object at index a new target and restarts its motion from where it stands, then
     * runs enter or exit. Player target 3 with a pending coin is special: it either collects the
     * coin and returns, or cancels the coin and falls through to the normal reset.
     */
    public final void onAction(final int index, final int targetId) {
        // Sound 3 plays whenever a kid is given target 10.
        if (objects[index + FIELD_TYPE] == TYPE_KID && targetId == 10) {
            SoundPlayer.play(3);
        }
        if (targetId == 3 && index == playerIndex
                && StageController.coinTarget >= 0
        ) { // player reached a coin
            // coinTarget is a coin record base, so this reads the COIN_SLOT field, the base of the
            // spot in spots.
            int slot = coins[StageController.coinTarget];
            final boolean atX = spots[slot] == objects[
                    playerIndex + FIELD_INITX];
            final boolean atY = spots[slot + 1] == objects[
                    playerIndex + FIELD_INITY];
            // Collection needs the player exactly on the spot; a coin that expired on the way is
            // not paid but the player still returns to state 9 and its saved target.
            if (atX && atY) {
                if (isVisible(StageController.coinTarget, false)) {
                    // mark coin slot obsolete
                    coins[StageController.coinTarget + COIN_FLAG] = 1;
                    coins[StageController.coinTarget + COIN_TIME] = time;
                    setScore(money + levelTable[levelIndex][0]);
                }
                objects[index + FIELD_STATE] = 9;
                objects[index + FIELD_TARGET] = StageController.savedTarget;

                StageController.coinTarget = -1;
                return;
            } // coin pickup cancelled
            StageController.coinTarget = -1;
        }
        // The normal reset clears the path position and offsets 32 and 33, sets state to -1 and
        // restarts all three timers, with the start point set to the current position.
        objects[index + FIELD_TARGET] = targetId;

        objects[index + FIELD_PATH] = -1;
        objects[index + 33] = -1;
        objects[index + 32] = -1;
        objects[index + FIELD_STATE] = -1;

        objects[index + FIELD_MOVESTART] = time;
        objects[index + 11] = objects[
                index + 12] = time;

        objects[index + FIELD_STARTX] = 
                objects[index + FIELD_INITX];
        objects[index + FIELD_STARTY] = 
                objects[index + FIELD_INITY];
        if (objects[index + FIELD_TYPE] == TYPE_PLAYER) {
            enter(index);
        } else {
            exit(index);
        }
    }

    /**
     * Sends the object at index toward (resX, resY) through StageController.findPath, with target
     * 2 and speed 46 when setGoal is set, otherwise target 1 and speed 23. The path position is
     * reset to -1 so advanceMove starts the new path from its first waypoint.
     */
    final void beginMove(int index, int resX, int resY, boolean setGoal
    ) {
        // A player carrying something who heads for a coin drops it: the carried index and
        // selection are cleared, the repeat count set to -1, and savedTarget forced to 5 so the
        // coin pickup does not restore the carrying target.
        if (index == playerIndex && objects[index + FIELD_HOTSPOT] 
                >= 0 && StageController.coinTarget >= 0
        ) { // player drops the carried object
            objects[playerIndex + FIELD_HOTSPOT] = selectedId = -1;
            StageController.savedTarget = 5;
            objects[playerIndex + 30] = -1;
            objects[playerIndex + FIELD_HOTSPOT] = -1;
        }
        objects[index + FIELD_TARGET] = setGoal ? 2 : 1;
        objects[index + FIELD_PATH] = -1;

        int id = objects[index + FIELD_ID];
        int kind = objects[index + FIELD_TYPE];
        int speed = setGoal ? 46 : 23;
        StageController.findPath(id, objects[index + FIELD_INITX], 
        objects[index + FIELD_INITY], resX, resY, speed);
        if (kind == TYPE_PLAYER) {
            enter(index);
        } else {
            exit(index);
        }
    }

    /**
     * Walks the object at initIdx to the fixture's walk point and builds a path for the object at
     * destIdx. The path starts at initIdx's position from before the move, follows a copy of
     * paths[0], and ends at the fixture point. E.g. paths[0] with 2 waypoints (8 ints) gives 16
     * ints, with the fixture entry at 12 and the last shared waypoint at 8.
     */
    void startPath(int initIdx, int destIdx, int fixtureIdx, boolean setGoal
    ) {
        int initX = objects[initIdx + FIELD_INITX];
        int initY = objects[initIdx + FIELD_INITY];
        beginMove(initIdx, fixtures[fixtureIdx + 1], 
                fixtures[fixtureIdx + 2], false);
        objects[destIdx + FIELD_TARGET] = 1;
        objects[destIdx + FIELD_PATH] = -1;
        // generate new path: start point, common path, fixture point
        final int destId = objects[destIdx + FIELD_ID];
        paths[destId] = new int[paths[0].length + 4 + 4];
        System.arraycopy(paths[0], 0, paths[destId], 4, paths[0].length);
        int fixtureOffset = paths[destId].length - 4;
        int lastOffset = fixtureOffset - 4;
        int fixtX = fixtures[fixtureIdx + 3];
        int fixtY = fixtures[fixtureIdx + 4];
        // Each new leg's speeds come from StageController.speedX and speedY at 23, from the leg's
        // start: the last shared waypoint for the fixture leg, and destIdx's current position for
        // the first leg.
        int fromWayX = paths[destId][lastOffset];
        int fromWayY = paths[destId][lastOffset + 1];
        paths[destId][fixtureOffset] = fixtX;
        paths[destId][fixtureOffset + 1] = fixtY;
        paths[destId][fixtureOffset + 2] =
                            (int) StageController.speedX(fixtX, fixtY, 
                            fromWayX, fromWayY, 23);
        paths[destId][fixtureOffset + 3] = (int) StageController
                        .speedY(fixtX, fixtY, fromWayX, fromWayY, 23);
        int realX = objects[destIdx + FIELD_INITX];
        int realY = objects[destIdx + FIELD_INITY];
        paths[destId][0] = initX;
        paths[destId][1] = initY;
        paths[destId][2] =
                            (int) StageController.speedX(initX, initY, 
                            realX, realY, 23);
        paths[destId][3] = (int) StageController.speedY(initX, 
                            initY, realX, realY, 23);
        exit(destIdx);
    }

    /**
     * Moves the object one step along its path and returns false only once the path is used up.
     * Between waypoints x and y are interpolated separately from their own start times and speeds.
     * On arrival the next waypoint is loaded, the path position advances by 4, facing is set and
     * arrive runs.
     */
    public final boolean advanceMove(int feltIndex) {
        if (objects[feltIndex + FIELD_PATH] != -1 
                && (objects[feltIndex + FIELD_INITX] != objects[
                feltIndex + FIELD_TGTX] || objects[feltIndex + 
                FIELD_INITY] != objects[feltIndex + FIELD_TGTY])
        ) { // interpolate
            objects[feltIndex + FIELD_INITX] = MathUtil.moveTowards(objects[
                    feltIndex + FIELD_STARTX], objects[feltIndex 
                    + FIELD_TGTX], objects[feltIndex + 11], time, 
                    objects[feltIndex + 7]);
            objects[feltIndex + FIELD_INITY] = MathUtil.moveTowards(objects[
                    feltIndex + FIELD_STARTY], objects[feltIndex + 
                    FIELD_TGTY], objects[feltIndex + 12], time, 
                    objects[feltIndex + 8]);
        } else {
            // A path position of -1, left by onAction or beginMove, means start from the first
            // waypoint.
            if (objects[feltIndex + FIELD_PATH] == -1) {
                objects[feltIndex + FIELD_PATH] = 0;
            }
            int feltId = objects[feltIndex + FIELD_ID];
            int len = paths[feltId].length;
            int pathPos = objects[feltIndex + FIELD_PATH];
            if (pathPos == len) { // path end reached
                return false;
            }
            objects[feltIndex + FIELD_MOVESTART] = time;
            objects[feltIndex + 11] = 
                    objects[feltIndex + 12] = time;
            objects[feltIndex + FIELD_STARTX] = objects[
                    feltIndex + FIELD_INITX];
            objects[feltIndex + FIELD_STARTY] = objects[
                    feltIndex + FIELD_INITY];
            objects[feltIndex + FIELD_TGTX] = paths[feltId][pathPos];
            objects[feltIndex + FIELD_TGTY] = paths[feltId][pathPos + 1];
            objects[feltIndex + 7] = paths[feltId][pathPos + 2];
            objects[feltIndex + 8] = paths[feltId][pathPos + 3];
            objects[feltIndex + FIELD_PATH] += 4;
            int fromX = objects[feltIndex + FIELD_STARTX];
            int fromY = objects[feltIndex + FIELD_STARTY];
            int toX = objects[feltIndex + FIELD_TGTX];
            int toY = objects[feltIndex + FIELD_TGTY];
            // Facing follows the larger movement axis, with ties going to the vertical direction;
            // e.g. (0,0) to (10,3) faces east (4), and (0,0) to (3,3) faces south (2). Equal y
            // falls in the north branch, so a move of zero length faces north (1).
            int dir;
            int nDirX = Math.abs(toX - fromX);
            int nDirY = Math.abs(toY - fromY);
            if (toY > fromY) { // to south
                if (toX > fromX) { // to east
                    if (nDirX > nDirY) {
                        dir = 4; // EAST
                    } else {
                        dir = 2; // SOUTH
                    }
                } else { // to west
                    if (nDirX > nDirY) {
                        dir = 3; // WEST
                    } else {
                        dir = 2; // SOUTH
                    }
                }
            } else { // to north
                if (toX > fromX) { // to east
                    if (nDirX > nDirY) {
                        dir = 4; // EAST
                    } else {
                        dir = 1; // NORTH
                    }
                } else { // to west
                    if (nDirX > nDirY) {
                        dir = 3; // WEST
                    } else {
                        dir = 1; // NORTH
                    }
                }
            }
            objects[feltIndex + 5] = dir;
            arrive(feltIndex);
        }
        return true;
    }

    public static void setPending(int keyA, int keyB) {
        pendingKeyA = keyA;
        pendingKeyB = keyB;
    }

    /**
     * Finds the fixture whose point equals the start of the object's current leg.
     */
    public static final int findFixtureAt(int feltIndex) {
        for (int i = 0; i < fixtures.length; i += FIXTURE_SIZE) {
            if (fixtures[i + 3] == objects[feltIndex + FIELD_STARTX
                    ] && fixtures[i + 4] == objects[feltIndex + FIELD_STARTY]
            ) {
                return i;
            }
        }
        return -1;
    }

    public static final int findDoorAt(int feltIndex) {
        for (int i = 0; i < doors.length; i += DOOR_SIZE) {
            if (doors[i + 3] == objects[feltIndex 
                    + FIELD_STARTX] && doors[i + 4] 
                    == objects[feltIndex + FIELD_STARTY]
            ) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Offset 28 must hold a valid door index; the door's fields 5 and 6 are freed and the object's
     * door and queue time at 31 are cleared.
     */
    public static void releaseDoor(int feltIndex) {
        int doorIdx = objects[feltIndex + 28];
        doors[doorIdx + 5] = -1;
        doors[doorIdx + 6] = -1;
        objects[feltIndex + 31] = -1;
        objects[feltIndex + 28] = -1;
    }

    /**
     * Offset FIELD_FIXTURE must hold a valid fixture index; the fixture is marked free and the
     * object's fixture links are cleared along with the fields resetObject clears.
     */
    public static void releaseFixture(int feltIndex) {
        fixtures[objects[feltIndex + FIELD_FIXTURE] + 5] = -1; 

        objects[feltIndex + 19] = -1;
        objects[feltIndex + FIELD_FIXTURE] = -1;
        objects[feltIndex + 27] = -1;
        objects[feltIndex + 22] = -1;
        objects[feltIndex + 24] = -1;
        objects[feltIndex + 25] = -1;
    }

    public static void resetObject(int feltIndex) {
        objects[feltIndex + 27] = -1;
        objects[feltIndex + 22] = -1;
        objects[feltIndex + 24] = -1;
        objects[feltIndex + 25] = -1;
    }

    public static void clearTarget(int feltIndex) {
        objects[feltIndex + FIELD_HOTSPOT] = -1;
        selectedId = -1;
    }

    /**
     * Adds the bonus-adjusted reward from column 0, scaled by the kid's LP, with LP floored at 10;
     * e.g. an LP of 4 is paid as 10.
     */
    public static void addReward(int feltIndex) {
        if (objects[feltIndex + FIELD_LP] < 10) {
            setScore(money + MathUtil.scale(applyBonus(levelTable[
                    levelIndex][0], 5), 10));
            return;
        }
        setScore(money + MathUtil.scale(applyBonus(levelTable[
                levelIndex][0], 5), objects[feltIndex 
                + FIELD_LP]));
    }

    /**
     * Adjusts price by the values in column stage of the two worn LevelScreen slots; this
     * parameter is a column, not the game stage, and only columns 5 to 7 change the price. Two
     * nonzero values are merged as percentages, e.g. 120 and 150 give 180. A positive sum scales
     * by sum/100; a negative sum divides, e.g. price 100 with -200 gives 100 * 100 / 200 = 50. If
     * both values are 0 the price is unchanged.
     */
    private static int applyBonus(int price, int stage) {
        final int zeroPlace = LevelScreen.findWornOfKindZero();
        final int onePlace = LevelScreen.findWornOfKindOne();
        int zeroValue = LevelScreen.slots[zeroPlace][stage];
        int oneValue = LevelScreen.slots[onePlace][stage];
        switch (stage) {
            case 5:
            case 6:
            case 7:
                if (zeroValue != 0 || oneValue != 0) {
                    if (zeroValue != 0 && oneValue != 0) { // combine values
                        zeroValue = zeroValue * oneValue / 100;
                        oneValue = 0;
                    }
                    if (zeroValue + oneValue > 0) {
                        price = price * (zeroValue + oneValue) / 100;
                    } else {
                        price = price * 100 / -(zeroValue + oneValue);
                    }
                }
                break;
            default:
                break;
        }
        return price;
    }

    /**
     * The state changes only when offset 27 is 1 and the state differs; the animation clock
     * restarts so the new state plays from its first frame.
     */
    public static void setState(int feltIndex, int state) {
        if (objects[feltIndex + 27] 
                == 1 && objects[feltIndex + FIELD_STATE] 
                != state
        ) {
            objects[feltIndex + FIELD_MOVESTART] = time;
            objects[feltIndex + FIELD_STATE] = state;
        }
    }

    /**
     * Decides whether the kid at feltIndex may start using something now. Column 4 limits
     * concurrent users, and a limit of 0 refuses always. Other kids that are unlocked or have no
     * target at offset 22 count as occupied when they have a target and offset 25 is -1; the rest
     * are waiting. Reaching the limit refuses, and otherwise the kid goes only if its own time is
     * no later than the earliest waiting time.
     */
    public final boolean canOccupy(int feltIndex) {
        if (levelTable[levelIndex][4/*maxCharUsersAtOnce*/] 
                                            == 0
        ) {
            return false;
        }
        int occOldest = -1;
        int occTotal = 0;
        for (int index = 0; index < objects.length; index += OBJECT_SIZE) {
            if (objects[index + FIELD_TYPE] == TYPE_KID 
                    && feltIndex != index) {
                if ((objects[index + 22] == -1 
                        || !isLocked(objects[index + 22]
                ))) {
                    if (objects[index + 22] 
                            != -1 && objects[index + 25] == -1
                    ) { // occupied
                        occTotal++;
                        if (occTotal == levelTable[levelIndex][/*maxCharUsersAtOnce*/4]
                                ) { // max users limit reached
                            return false;
                        }
                    } else { // waiting
                        // A waiting kid's time is its queue time at offset 31 if set, otherwise
                        // its FIELD_MOVESTART; e.g. waiting times 5000 and 7000 against an own
                        // time of 6000 refuses.
                        if (occOldest == -1) {
                            if (objects[index + 31] != -1) {
                                occOldest = objects[index + 31];
                            } else {
                                occOldest = objects[index 
                            + FIELD_MOVESTART];
                            }
                        } else if (objects[index + 31] != -1) {
                            if (occOldest > objects[index + 31]) {
                                occOldest = objects[index + 31];
                            }
                        } else if (occOldest > objects[
                        index + FIELD_MOVESTART]) {
                            occOldest = objects[index 
                        + FIELD_MOVESTART];
                        }
                    }
                }
            }
        }
        if (occOldest == -1) { // no one in queue
            return true;
        }
        if (objects[feltIndex + 31] != -1) { 
            if (objects[feltIndex + 31] <= occOldest
            ) {
                return true;
            }
        } else if (objects[feltIndex + FIELD_MOVESTART] 
                <= occOldest
        ) {
            return true;
        }
        return false;
    }

    /**
     * Releases every loaded animation, the cached font sheet, the images and the intr clip, and
     * empties every table, so setPhase must reload before the next level. In tutorial stages it
     * first saves frameCounter into levelTable[0][3], which startLevel restores.
     */
    public void reset() {
        bounds = null;
        overlayImage = null;
        for (int i = 0; i < loadedAnims.size(); i++) { // always clear animations
            Animation.releaseAnim((String) loadedAnims.elementAt(i));
        }
        loadedAnims.removeAllElements();
        objects = new int[0];
        hotspots = new int[0];
        profile = null;
        spots = new int[0];
        doors = new int[0];
        fixtures = new int[0];
        bonusSpots = new int[0];
        paths = new int[9][0];
        slots = new int[0];
        StageController.slotData = new int[6][0];
        StageController.roadSegments = new int[0];
        StageController.wallSegments = new int[0];
        StageController.toolSlots = new int[0];
        StageController.objectSlots = new int[0];

        wallFlags = new boolean[8];
        drawOrder = null;
        pending = new int[0];
        finished = false;
        ready = false;
        footerImage = null;
        backgroundImage = null;
        if (StageController.stage >= 0) {
            levelTable[0][3] = 
                    StageController.frameCounter;
        }
        StageController.stageMessage = "";
        StageController.lastStageMessage = "";
        if (cacheLoaded) {
            Resources.releaseSheet(cachedFont.sheet);
        }
        cachedFont = null;
        coins = null;
        StageController.coinTarget = -1;
        Animation.releaseAnim("intr.anm3");
        spriteSheet = null;
        font = null;
    }

    /**
     * The cached half-width is recomputed only when the number of characters changes, so a score
     * change that keeps the same length reuses it; font must already be set.
     */
    public static final void setScore(int score) {
        money = score;
        final String oldText = moneyText;
        moneyText = String.valueOf(score);
        if (oldText.length() != moneyText.length()) {
            moneyHalfWidth = font.stringWidth(moneyText) >> 1;
        }
    }

    /**
     * sceneType is updated even for an unknown scene, which returns null.
     */
    public static final GameScene2 createScene(int scene) {
        sceneType = scene;
        GameScene2 level;
        switch (scene) {
        case SCENE_ROOM:
            level = new UnitBrain();
            break;
        case SCENE_CANTEEN:
            level = new Enemy();
            break;
        case SCENE_PLAYGROUND:
            level = new TowerPlacer();
            break;
        default:
            level = null;
            break;
        }
        return level;
    }

    /**
     * Resets flags, clock and score, then builds the player as the only record with state 127,
     * target 0 and the start point. Spawns items, frees doors and fixtures, and schedules the
     * coins over the level time. The cursor and camera are reset and onShow runs last.
     */
    public final void startLevel() {
        finished = false;
        ready = false;
        startTime = -1;
        setScore(0);

        // In tutorial stages frameCounter is restored from what reset saved, and the slot is set
        // to 1.
        if (StageController.stage >= 0) {
            StageController.frameCounter = 
                    levelTable[0][3];
            levelTable[0][3] = 1;
        }
        objects = new int[0];
        addObject(0, TYPE_PLAYER);
        objects[FIELD_STATE] = 127;
        objects[FIELD_TARGET] = 0;
        objects[FIELD_MOVESTART] = 0;
        objects[FIELD_STARTX] = startX;
        objects[FIELD_STARTY] = startY;

        StageController.spawnItems(levelTable[levelIndex][3]);

        for (int i = 0, count = doors.length; i < count; i += DOOR_SIZE) {
            doors[i + 5] = -1; 
            doors[i + 6] = -1; 
        }

        for (int i = 0, count = fixtures.length; i < count; i += FIXTURE_SIZE) {
            fixtures[i + 5/*occupiedBy*/] = -1;
        }
        playerIndex = findObjectIndex(0);

        // The coin count is the smaller of column 7 and the number of spots, since spots holds 5
        // ints per spot.
        int count = levelTable[levelIndex][7];
        if (spots.length / 5 < count) {
            count = spots.length / 5;
        }
        // This local list shadows the slots field and holds the spot numbers already used; each
        // pick is written into it through MenuDialog.replace, and MenuDialog.contains checks it so
        // no spot is picked twice.
        int[] slots = new int[count];
        MenuDialog.fillAll(slots, -1);
        coins = new int[count * COIN_SIZE];
        // coins appear at even intervals over the level time
        int interval = totalTime / (count + 1);
        int appearTime = interval;
        int i = 0;
        for (int n = 0; n < count; n++) {
            int slot;
            do {
                slot = randomInRange(0, spots.length / 5);
            } while (MenuDialog.contains(slots, slot));
            MenuDialog.replace(slots, slot, -1);
            coins[i + COIN_SLOT] = slot * 5;
            coins[i + COIN_TIME] = appearTime;
            coins[i + COIN_FLAG] = 0;
            i += COIN_SIZE; // next coin record
            appearTime += interval;
        }
        cursorX = initialCursorX;
        cursorY = initialCursorY;
        // The true flag passed to scrollCamera places the camera on the starting cursor at once.
        StageController.scrollCamera(cursorX, cursorY, 0L, true); // set start scroll

        setRemainingTime(totalTime);
        selectedId = -1;
        onShow();
    }

    protected void onShow() {
    }

    /**
     * Tutorial stages report done at once; normal play waits for the money check in update.
     */
    public static final boolean isDone() {
        if (StageController.stage >= 0) {
            return true;
        }
        return finished;
    }

    public static final int getMoney() {
        return money;
    }

    public static final int getCost() {
        return applyBonus(levelTable[levelIndex][/*price*/5], 6);
    }

    /**
     * The scene's caption, or in tutorial stages the last stage message, has its '$' marker
     * replaced by the current cost.
     */
    public static final String getCaption() {
        String format = "";
        switch (sceneType) {
        case SCENE_ROOM:
            format = Resources.getString(58);
            break;
        case SCENE_CANTEEN:
            format = Resources.getString(57);
            break;
        case SCENE_PLAYGROUND:
            format = Resources.getString(59);
            break;
        default:
            break;
        }
        // tutorial message
        if (StageController.stage >= 0) {
            format = StageController.lastStageMessage;
        }
        format = MenuDialog.replaceMarker(format, '$', "" + getCost());
        return format;
    }

    /**
     * A new array is built on each call, so callers may change the result.
     */
    public static final byte[] getPattern() {
        return new byte[] { 1, 3, 5, 2, 4, 6 };
    }

    public static final byte[] getSequence() {
        return new byte[] { 0, 1, 2, 3, 4, 5 };
    }

    /**
     * Called for the player whenever update, onAction or beginMove advance it.
     */
    abstract void enter(int index);

    /**
     * Called for kids in update, onAction and beginMove, and for the carried object after
     * startPath builds its path.
     */
    abstract void exit(int index);

    /**
     * Tells whether the fixture id accepts the value at offset 22 of the carried object; used for
     * road segment targeting and marker drawing.
     */
    abstract boolean canUse(int id, int anim);

    /**
     * Selects which kids can raise edge arrows and be hit by the cursor.
     */
    abstract boolean isOpen(int index);

    abstract boolean isBlocked(int index);

    abstract void drawLayer(Graphics graphics, int x, int y, int index);

    /**
     * Maps the carried object's offset 22 value to the id looked up in the wall and object slot
     * tables.
     */
    abstract int getSlot(int id);

    /**
     * Runs when the action key is pressed with a kid as the primary target, getting that kid's id.
     */
    abstract void onPhase(int entry);

    /**
     * Gates kid cursor hits in update and kid overlays in paint.
     */
    abstract boolean isBusy(int index);

    /**
     * Runs after each new waypoint is loaded in advanceMove.
     */
    abstract void arrive(int feltIndex);

    /**
     * Used by canOccupy to leave kids whose target is locked out of both the occupied count and
     * the queue.
     */
    abstract boolean isLocked(int id);

    /**
     * Supplies the text for the dialog images built in setPhase stage 15.
     */
    public abstract String getTitle();
}
