/*
 * Keeps a game scene's logic in static state shared with GameScene2. initDefaults fills the
 * per-level tuning table, and loadConfig turns a hashtable of numbered keys into flat int records.
 * buildEdgeTable stores line of sight and distance for every pair of spots. findPath reads that
 * table to turn a start and a goal into waypoints with speed parts, so spots must be loaded and
 * the table built first. scrollCamera eases the camera toward a point, and updateStage and
 * setStage step through a scripted stage sequence. The rest builds the header and footer images,
 * sorts the drawing order, reserves doors and spawns objects.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StageController {
    public static final String[] spriteNames = new String[]{
            "", "go2", "go1", "go", "go", "beg2", "beg1", "beg", "beg", "stay",
            "ris", "book", "game", "ris2", "book2", "game2", "podnos4", "yborka2", "shvabra1",
            "podnos3", "yborka1", "shvabra2", "moet", "shvabra", "podnos2", "podnos1", "podnos",
            "podnos", "shvabra_go2", "shvabra_go1", "shvabra_go", "shvabra_go"
    };
    static final String[] altSpriteNames = new String[]{
            "", "go2", "go1", "go3", "go3", "beg3", "beg", "beg2", "beg2", "stay",
            "kapr", "stay2", "kapr2", "mashet2", "kapr3", "mashet", "kapr1", "divan", "otdixaet",
            "otdixaet3", "otdixaet2", "book", "book2", "bath", "risyet", "est", "game",
            "otdixaet2", "11", "22", "pesok", "pesok2", "derevo", "trava"
    };
    static int[][] slotData = new int[6][0];
    /**
     * Road rectangles from config kind 7, five ints each: key id, left, top, width and height,
     * with the newest record first. The config gives a centre and half sizes, so centre (50, 40)
     * with half sizes (10, 5) is stored as 40, 35, 20, 10.
     */
    static int[] roadSegments = new int[0];
    /**
     * Wall rectangles from config kind 8, in the same five-int layout as roadSegments.
     */
    static int[] wallSegments = new int[0];
    /**
     * Records of config kinds 9 (toolSlots) and 10 (objectSlots). Each holds an id and a point,
     * and its ints 3 and 4 are left at -1.
     */
    static int[] toolSlots = new int[0];
    static int[] objectSlots = new int[0];
    /**
     * Cursor targets. drawCursor takes the first of these three that is not -1, and uses it only
     * to choose the highlighted cursor frame.
     */
    static int primaryTarget = -1;
    static int secondaryTarget = -1;
    static int tertiaryTarget = -1;
    /**
     * Signed scroll rate per axis from computeScrollSpeed, measured as time per 100 units rather
     * than units per time. A value of 0 means the axis is at rest. interpolateScroll is only
     * called while the rate is not 0, so its division never sees 0.
     */
    private static int scrollVelX;
    private static int scrollVelY;
    /**
     * Time and position at which the current rate took effect on each axis. interpolateScroll
     * measures from them, so they are reset whenever the rate changes.
     */
    private static long anchorTimeX;
    private static long anchorTimeY;
    private static int anchorX;
    private static int anchorY;
    /**
     * Last eased camera position per axis before clamping. It is kept between calls so that the
     * next call continues from it.
     */
    private static int targetX;
    private static int targetY;
    /**
     * Per-direction flags for stage 10. checkTrigger sets each one once its key has been seen and
     * matched again, and setStage clears all four.
     */
    private static boolean movedUp;
    private static boolean movedDown;
    private static boolean movedLeft;
    private static boolean movedRight;
    /**
     * Scratch values for isPathClear. They are static fields shared by every isPathClear call, not
     * locals.
     */
    private static long dyAbs;
    private static long dxAbs;
    private static long dySq;
    private static long dxSq;
    private static long sumSq;
    private static long hypot;
    private static long unitOne;
    private static long stepCount;
    private static long stepY;
    private static long stepX;
    private static long totalSteps;
    private static long accX;
    private static long accY;
    /**
     * Current stage of the scripted sequence, -1 until first set. updateStage does nothing for a
     * value without a case, including the Integer.MAX_VALUE set after stage 70.
     */
    public static int stage = -1;
    static int frameCounter;
    /**
     * Time the stage began, or -1 while a stage waits for its dialog to close before timing
     * starts. In stage 10, checkTrigger reuses it as the time a tracked key was seen, with -1
     * meaning no key is tracked.
     */
    static int stageStartTime;
    /**
     * From stage 20 on, this is the offset of the stage's actor in GameScene2.objects. During
     * stage 10, checkTrigger stores the tracked key code here, and Integer.MIN_VALUE after a
     * match.
     */
    private static int currentActorIndex;
    /**
     * Text of the stage dialog. setStage sets it to null before choosing new text, and updateStage
     * treats null as no dialog open.
     */
    public static String stageMessage = "";
    public static String lastStageMessage = "";
    static int pendingSlot = -1;
    static int coinTarget = -1; // the coin record the player walks to
    static int savedTarget; // the player's FIELD_TARGET while it fetches that coin
    /**
     * Layout positions of the price label and its text. buildDialogImages sets them only when
     * showCost is true.
     */
    static int textX;
    static int textY;
    static int labelX;
    static int labelY;
    static int labelInnerWidth;

    /**
     * Resets every row of GameScene2.levelTable to -1, then writes columns 0 to 7 for rows 0 to
     * 14. updateStage subtracts columns 1 and 2 from GameScene2.time to backdate actor fields.
     * buildDialogImages prints column 5 followed by '$' as the price. Any row or column not
     * written here stays -1.
     */
    public static final void initDefaults() {
        for (int i = 0; i < GameScene2.levelTable.length; i++) {
            MenuDialog.fillAll(GameScene2.levelTable[i], -1);
        }

        // Row 0. Later rows use the same column order, and column 5 grows from 200 here to 4000 in
        // row 14, apart from row 8, which drops to 930.
        GameScene2.levelTable[0][0] = 100;
        GameScene2.levelTable[0][1] = 8000;
        GameScene2.levelTable[0][2] = 16000;
        GameScene2.levelTable[0][3] = 2;
        GameScene2.levelTable[0][4] = 2;
        GameScene2.levelTable[0][5] = 200;
        GameScene2.levelTable[0][6] = 120;
        GameScene2.levelTable[0][7] = 3;

        GameScene2.levelTable[1][0] = 110;
        GameScene2.levelTable[1][1] = 8000;
        GameScene2.levelTable[1][2] = 16000;
        GameScene2.levelTable[1][3] = 2;
        GameScene2.levelTable[1][4] = 2;
        GameScene2.levelTable[1][5] = 400;
        GameScene2.levelTable[1][6] = 150;
        GameScene2.levelTable[1][7] = 3;

        GameScene2.levelTable[2][0] = 120;
        GameScene2.levelTable[2][1] = 8000;
        GameScene2.levelTable[2][2] = 20000;
        GameScene2.levelTable[2][3] = 2;
        GameScene2.levelTable[2][4] = 2;
        GameScene2.levelTable[2][5] = 550;
        GameScene2.levelTable[2][6] = 150;
        GameScene2.levelTable[2][7] = 3;

        GameScene2.levelTable[3][0] = 130;
        GameScene2.levelTable[3][1] = 10000;
        GameScene2.levelTable[3][2] = 18000;
        GameScene2.levelTable[3][3] = 3;
        GameScene2.levelTable[3][4] = 2;
        GameScene2.levelTable[3][5] = 800;
        GameScene2.levelTable[3][6] = 180;
        GameScene2.levelTable[3][7] = 4;

        GameScene2.levelTable[4][0] = 140;
        GameScene2.levelTable[4][1] = 10000;
        GameScene2.levelTable[4][2] = 18000;
        GameScene2.levelTable[4][3] = 3;
        GameScene2.levelTable[4][4] = 2;
        GameScene2.levelTable[4][5] = 850;
        GameScene2.levelTable[4][6] = 180;
        GameScene2.levelTable[4][7] = 4;

        GameScene2.levelTable[5][0] = 150;
        GameScene2.levelTable[5][1] = 10000;
        GameScene2.levelTable[5][2] = 18000;
        GameScene2.levelTable[5][3] = 3;
        GameScene2.levelTable[5][4] = 2;
        GameScene2.levelTable[5][5] = 1200;
        GameScene2.levelTable[5][6] = 180;
        GameScene2.levelTable[5][7] = 4;

        GameScene2.levelTable[6][0] = 160;
        GameScene2.levelTable[6][1] = 8000;
        GameScene2.levelTable[6][2] = 16000;
        GameScene2.levelTable[6][3] = 3;
        GameScene2.levelTable[6][4] = 3;
        GameScene2.levelTable[6][5] = 1250;
        GameScene2.levelTable[6][6] = 210;
        GameScene2.levelTable[6][7] = 5;

        GameScene2.levelTable[7][0] = 170;
        GameScene2.levelTable[7][1] = 8000;
        GameScene2.levelTable[7][2] = 16000;
        GameScene2.levelTable[7][3] = 3;
        GameScene2.levelTable[7][4] = 3;
        GameScene2.levelTable[7][5] = 1600;
        GameScene2.levelTable[7][6] = 210;
        GameScene2.levelTable[7][7] = 5;

        GameScene2.levelTable[8][0] = 180;
        GameScene2.levelTable[8][1] = 8000;
        GameScene2.levelTable[8][2] = 16000;
        GameScene2.levelTable[8][3] = 3;
        GameScene2.levelTable[8][4] = 3;
        GameScene2.levelTable[8][5] = 930;
        GameScene2.levelTable[8][6] = 210;
        GameScene2.levelTable[8][7] = 5;

        GameScene2.levelTable[9][0] = 210;
        GameScene2.levelTable[9][1] = 8000;
        GameScene2.levelTable[9][2] = 16000;
        GameScene2.levelTable[9][3] = 4;
        GameScene2.levelTable[9][4] = 3;
        GameScene2.levelTable[9][5] = 2000;
        GameScene2.levelTable[9][6] = 270;
        GameScene2.levelTable[9][7] = 6;

        GameScene2.levelTable[10][0] = 220;
        GameScene2.levelTable[10][1] = 8000;
        GameScene2.levelTable[10][2] = 16000;
        GameScene2.levelTable[10][3] = 4;
        GameScene2.levelTable[10][4] = 3;
        GameScene2.levelTable[10][5] = 2100;
        GameScene2.levelTable[10][6] = 270;
        GameScene2.levelTable[10][7] = 6;

        GameScene2.levelTable[11][0] = 230;
        GameScene2.levelTable[11][1] = 8000;
        GameScene2.levelTable[11][2] = 16000;
        GameScene2.levelTable[11][3] = 4;
        GameScene2.levelTable[11][4] = 3;
        GameScene2.levelTable[11][5] = 2200;
        GameScene2.levelTable[11][6] = 270;
        GameScene2.levelTable[11][7] = 6;

        GameScene2.levelTable[12][0] = 300;
        GameScene2.levelTable[12][1] = 8000;
        GameScene2.levelTable[12][2] = 14000;
        GameScene2.levelTable[12][3] = 4;
        GameScene2.levelTable[12][4] = 4;
        GameScene2.levelTable[12][5] = 2800;
        GameScene2.levelTable[12][6] = 330;
        GameScene2.levelTable[12][7] = 7;

        GameScene2.levelTable[13][0] = 310;
        GameScene2.levelTable[13][1] = 8000;
        GameScene2.levelTable[13][2] = 14000;
        GameScene2.levelTable[13][3] = 4;
        GameScene2.levelTable[13][4] = 4;
        GameScene2.levelTable[13][5] = 3200;
        GameScene2.levelTable[13][6] = 330;
        GameScene2.levelTable[13][7] = 7;

        GameScene2.levelTable[14][0] = 320;
        GameScene2.levelTable[14][1] = 8000;
        GameScene2.levelTable[14][2] = 14000;
        GameScene2.levelTable[14][3] = 4;
        GameScene2.levelTable[14][4] = 4;
        GameScene2.levelTable[14][5] = 4000;
        GameScene2.levelTable[14][6] = 330;
        GameScene2.levelTable[14][7] = 7;
    }

    /**
     * Splits each hashtable key into a list of numbers, treats each value as an int array, then
     * adds or updates a record chosen by the first number. Keys are digit groups joined by '_', so
     * "13_2_40" gives [13, 2, 40]. Values are read from index 1 upward and index 0 is never read
     * here. New records are prepended, and Hashtable key order is not defined, so record order
     * after loading follows the hashtable's enumeration.
     */
    static final void loadConfig(Hashtable hashtable) {
        Enumeration enumeration = hashtable.keys();

        while (enumeration.hasMoreElements()) {
            String keyStr;
            String str = keyStr = (String) enumeration.nextElement();
            // There is one more part than there are '_' characters, so "5" yields one part and
            // "2_1_7" yields three.
            byte partCount = 1;
            char[] chars = str.toCharArray();

            // keys are decimal numbers separated by '_'
            int idx;
            for (idx = 0; idx < chars.length; idx++) {
                if (chars[idx] == 95) {
                    partCount = (byte) (partCount + 1);
                }
            }

            int[] parsedParts = new int[partCount];
            // Place value of the next digit while the key is scanned right to left; it restarts at
            // 1 after each '_'.
            byte digitWeight = 1;
            idx = chars.length - 1;

            // Scans the key from its last character back to its first. Once idx drops below 0,
            // every part is parsed, the record is applied and the loop exits.
            while (true) {
                if (idx <= -1) {
                    int[] keyParts = parsedParts;
                    int[] valueArr = (int[]) hashtable.get(keyStr);
                    GameScene2.lastTick = 0;
                    // The first key part picks the record kind, and unknown kinds are skipped. The
                    // second and third parts carry a subtype or an id, depending on the kind.
                    switch (keyParts[0]) {
                        case 1:
                            // Kind 1: subtype 1 sets the scene start point. Any other subtype sets
                            // the bonus count and limit, which spawnItems copies into each spawned
                            // object.
                            if (keyParts[1] == 1) {
                                GameScene2.startX = valueArr[1];
                                GameScene2.startY = valueArr[2];
                            } else {
                                GameScene2.bonusCount = valueArr[1];
                                GameScene2.bonusLimit = valueArr[2];
                            }
                            break;
                        case 2:
                            // Kind 2 builds door records of seven ints: id, two coordinate pairs,
                            // then the object index and reserved flag that assignSlot writes. A
                            // missing id gets a new record filled with -1 at offset 0. Subtype 1
                            // fills ints 1 and 2 and any other subtype fills ints 3 and 4, so two
                            // keys for the same id build one record.
                            int doorId = keyParts[2];
                            if (findDoorSlot(doorId) == -1) {
                                int[] doorArr = new int[GameScene2.doors.length + 7];
                                MenuDialog.fillAll(doorArr, -1);
                                doorArr[0] = doorId;
                                System.arraycopy(GameScene2.doors, 0, doorArr, 7, GameScene2.doors.length);
                                GameScene2.doors = doorArr;
                            }

                            // The door is looked up again because an existing record sits at its
                            // own offset, while a new one was just placed at offset 0.
                            int doorIdx = findDoorSlot(doorId);
                            if (keyParts[1] == 1) {
                                GameScene2.doors[doorIdx + 1] = valueArr[1];
                                GameScene2.doors[doorIdx + 2] = valueArr[2];
                            } else {
                                GameScene2.doors[doorIdx + 3] = valueArr[1];
                                GameScene2.doors[doorIdx + 4] = valueArr[2];
                            }
                            break;
                        case 3:
                            // Kind 3 builds spots of five ints: x and y, then cost, predecessor
                            // and visited flag. Those last three start at -1 and are rewritten by
                            // findPath.
                            int[] spotArr = new int[GameScene2.spots.length + 5];
                            MenuDialog.fillAll(spotArr, -1);
                            spotArr[0] = valueArr[1];
                            spotArr[1] = valueArr[2];
                            System.arraycopy(GameScene2.spots, 0, spotArr, 5, GameScene2.spots.length);
                            GameScene2.spots = spotArr;
                            break;
                        case 4:
                            // Kind 4 builds fixture records of six ints, merged by id the same way
                            // as doors: subtype 1 fills ints 1 and 2, other subtypes fill ints 3
                            // and 4, and int 5 stays -1 here.
                            int fixtureId = keyParts[2];
                            if (findFixtureSlot(fixtureId) == -1) {
                                int[] fixtureArr = new int[GameScene2.fixtures.length + 6];
                                MenuDialog.fillAll(fixtureArr, -1);
                                fixtureArr[0] = fixtureId;
                                System.arraycopy(GameScene2.fixtures, 0, fixtureArr, 6, GameScene2.fixtures.length);
                                GameScene2.fixtures = fixtureArr;
                            }

                            int fixtureIdx = findFixtureSlot(fixtureId);
                            if (keyParts[1] == 1) {
                                GameScene2.fixtures[fixtureIdx + 1] = valueArr[1];
                                GameScene2.fixtures[fixtureIdx + 2] = valueArr[2];
                            } else {
                                GameScene2.fixtures[fixtureIdx + 3] = valueArr[1];
                                GameScene2.fixtures[fixtureIdx + 4] = valueArr[2];
                            }
                            break;
                        case 5:
                            int slotId = keyParts[1];
                            // Kind 5 adds three ints per bonus spot: id, x and y.
                            int[] bonusArr = new int[GameScene2.bonusSpots.length + 3];
                            MenuDialog.fillAll(bonusArr, -1);
                            bonusArr[0] = slotId;
                            bonusArr[1] = valueArr[1];
                            bonusArr[2] = valueArr[2];
                            System.arraycopy(GameScene2.bonusSpots, 0, bonusArr, 3, GameScene2.bonusSpots.length);
                            GameScene2.bonusSpots = bonusArr;
                            break;
                        case 6:
                            // Kind 6 sets the cursor, the drag start and the initial cursor to one
                            // point; setStage(10) later moves the cursor back to it.
                            GameScene2.cursorX = GameScene2.dragStartX = GameScene2.initialCursorX = valueArr[1];
                            GameScene2.cursorY = GameScene2.dragStartY = GameScene2.initialCursorY = valueArr[2];
                            break;
                        case 7:
                            int segIdx = keyParts[1];
                            // Kind 7 turns a centre (value ints 1 and 2) and half sizes (value
                            // ints 3 and 4) into left, top, width and height. All five ints are
                            // written, so no -1 fill is needed.
                            int[] roadArr = new int[roadSegments.length + 5];
                            roadArr[0] = segIdx;
                            roadArr[1] = valueArr[1] - valueArr[3];
                            roadArr[2] = valueArr[2] - valueArr[4];
                            roadArr[3] = valueArr[3] << 1;
                            roadArr[4] = valueArr[4] << 1;
                            System.arraycopy(roadSegments, 0, roadArr, 5, roadSegments.length);
                            roadSegments = roadArr;
                            break;
                        case 8:
                            int[] wallArr = new int[wallSegments.length + 5];
                            wallArr[0] = keyParts[1];
                            wallArr[1] = valueArr[1] - valueArr[3];
                            wallArr[2] = valueArr[2] - valueArr[4];
                            wallArr[3] = valueArr[3] << 1;
                            wallArr[4] = valueArr[4] << 1;
                            System.arraycopy(wallSegments, 0, wallArr, 5, wallSegments.length);
                            wallSegments = wallArr;
                            break;
                        case 9:
                            int type9 = keyParts[1];
                            // Kinds 9 and 10 each prepend an id and a point.
                            int[] toolArr = new int[toolSlots.length + 5];
                            MenuDialog.fillAll(toolArr, -1);
                            toolArr[0] = type9;
                            toolArr[1] = valueArr[1];
                            toolArr[2] = valueArr[2];
                            System.arraycopy(toolSlots, 0, toolArr, 5, toolSlots.length);
                            toolSlots = toolArr;
                            break;
                        case 10:
                            int type10 = keyParts[1];
                            int[] objArr = new int[objectSlots.length + 5];
                            MenuDialog.fillAll(objArr, -1);
                            objArr[0] = type10;
                            objArr[1] = valueArr[1];
                            objArr[2] = valueArr[2];
                            System.arraycopy(objectSlots, 0, objArr, 5, objectSlots.length);
                            objectSlots = objArr;
                            break;
                        case 12:
                            int slotId12 = keyParts[1];
                            // Kind 12 adds three ints per slot (id, x, y) to GameScene2.slots, and
                            // every int is written.
                            int[] slots12 = new int[GameScene2.slots.length + 3];
                            slots12[0] = slotId12;
                            slots12[1] = valueArr[1];
                            slots12[2] = valueArr[2];
                            System.arraycopy(GameScene2.slots, 0, slots12, 3, GameScene2.slots.length);
                            GameScene2.slots = slots12;
                            break;
                        case 13:
                            int hotspotType = keyParts[1];
                            int hotspotId = keyParts[2];
                            // Kind 13 builds hotspots of five ints: type, id, x, y, with int 4
                            // left at -1. buildActionList skips hotspots whose int 4 is -1, so
                            // these are drawn only if int 4 is changed elsewhere.
                            int[] hotspotArr13 = new int[GameScene2.hotspots.length + 5];
                            MenuDialog.fillAll(hotspotArr13, -1);
                            hotspotArr13[0] = hotspotType;
                            hotspotArr13[1] = hotspotId;
                            hotspotArr13[2] = valueArr[1];
                            hotspotArr13[3] = valueArr[2];
                            System.arraycopy(GameScene2.hotspots, 0, hotspotArr13, 5, GameScene2.hotspots.length);
                            GameScene2.hotspots = hotspotArr13;
                            break;
                        case 20:
                            int type20 = keyParts[1];
                            // Kind 20 also adds a hotspot, but it takes the id from value index 3
                            // and does not fill the array with -1. Its int 4 is therefore 0, and
                            // buildActionList includes it. Key "20_5" with value ints 1 to 3
                            // holding 30, 60, 9 gives 5, 9, 30, 60, 0.
                            int[] hotspotArr20 = new int[GameScene2.hotspots.length + 5];
                            hotspotArr20[0] = type20;
                            hotspotArr20[1] = valueArr[3];
                            hotspotArr20[2] = valueArr[1];
                            hotspotArr20[3] = valueArr[2];
                            System.arraycopy(GameScene2.hotspots, 0, hotspotArr20, 5, GameScene2.hotspots.length);
                            GameScene2.hotspots = hotspotArr20;
                            break;
                        default:
                            break;
                    }
                    break;
                }

                // Char 95 is '_', which ends a part: the place value is reset and the scan moves
                // on to the part before it.
                if (chars[idx] == 95) {
                    digitWeight = 1;
                    partCount = (byte) (partCount - 1);
                } else {
                    // Char 48 is '0', so this adds the digit times its place value. For "40", the
                    // 0 adds 0 and the 4 adds 40.
                    parsedParts[partCount - 1] = parsedParts[partCount - 1] + (chars[idx] - 48) * digitWeight;
                    digitWeight = (byte) (digitWeight * 10);
                }
                idx--;
            }
        }
    }

    /**
     * Returns the offset of the first door record whose id matches, stepping seven ints at a time,
     * or -1 when there is none.
     */
    private static int findDoorSlot(int key) {
        for (int i = 0; i < GameScene2.doors.length; i += 7) {
            if (GameScene2.doors[i] == key) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same search over fixture records, six ints each.
     */
    private static int findFixtureSlot(int key) {
        for (int i = 0; i < GameScene2.fixtures.length; i += 6) {
            if (GameScene2.fixtures[i] == key) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Fills GameScene2.paths[pathIdx] with a route from the start to the goal that walks between
     * spots. A queue grows outward from the start. Each dequeued point that sees the goal offers a
     * total cost for it; otherwise its neighbours receive costs and predecessors. If no dequeued
     * point sees the goal, the path entry is left as it was. speed affects only the stored speed
     * parts, not the route.
     */
    static final void findPath(int pathIdx,
                               int startX,
                               int startY,
                               int goalX,
                               int goalY,
                               int speed) {
        // Clears the cost, predecessor and visited flag of every spot, because they still hold the
        // previous search's results.
        for (int spotIdx = 0; spotIdx < GameScene2.spots.length; spotIdx += 5) {
            GameScene2.spots[spotIdx + 2] = -1;
            GameScene2.spots[spotIdx + 3] = -1;
            GameScene2.spots[spotIdx + 4] = -1;
        }

        // Goal record in spot layout: x, y, best cost, the spot the goal is seen from (-1 for the
        // start), and one unused int.
        int[] goal = new int[5];
        goal[0] = goalX;
        goal[1] = goalY;
        goal[2] = -1;
        goal[3] = -1;
        goal[4] = -1;
        // Spot offset -1 stands for the start point, which has no spot record.
        int[] startNode = createPathNode(-1);
        int found = 0;
        Vector queue = new Vector(20);
        queue.addElement(startNode);

        // breadth-first search over the spots, keeping the cheapest cost per spot
        while (!queue.isEmpty()) {
            int[] node = (int[]) queue.firstElement();
            queue.removeElementAt(0);
            int nodeSpot = node[0];
            int currentX;
            int currentY;
            int currentCost;
            int previousSpotIndex;
            if (nodeSpot == -1) {
                currentX = startX;
                currentY = startY;
                currentCost = 0;
                previousSpotIndex = -1;
            } else {
                currentX = GameScene2.spots[nodeSpot];
                currentY = GameScene2.spots[nodeSpot + 1];
                currentCost = GameScene2.spots[nodeSpot + 2];
                previousSpotIndex = nodeSpot;
            }

            // A point that sees the goal is not expanded further. The goal keeps the cheapest cost
            // seen so far and the spot that cost came from.
            if (isPathClear(currentX, currentY, goalX, goalY)) {
                long distSq = squaredDistance(currentX, currentY, goalX, goalY);
                int dist = (int) MathUtil.sqrt(distSq);
                if (goal[2] != -1) {
                    if (currentCost + dist < goal[2]) {
                        goal[2] = currentCost + dist;
                        goal[3] = previousSpotIndex;
                    }
                } else {
                    goal[2] = currentCost + dist;
                    goal[3] = previousSpotIndex;
                    found = 1;
                }
            } else {
                // Every other spot is a neighbour candidate. From the start, line of sight is
                // tested directly and the straight distance is used. Between spots, the pair table
                // from buildEdgeTable supplies both, so that table must match the current spots.
                for (int i = 0; i < GameScene2.spots.length; i += 5) {
                    if (previousSpotIndex != i) {
                        int spotX = GameScene2.spots[i];
                        int spotY = GameScene2.spots[i + 1];
                        int edgeCost;
                        if (nodeSpot == -1) {
                            if (!isPathClear(currentX, currentY, spotX, spotY)) {
                                continue;
                            }

                            long spotDistSq = squaredDistance(currentX, currentY, spotX, spotY);
                            edgeCost = (int) MathUtil.sqrt(spotDistSq);
                        } else {
                            if (!isConnected(currentX, currentY, spotX, spotY)) {
                                continue;
                            }

                            edgeCost = getEdgeCost(currentX, currentY, spotX, spotY);
                        }

                        // A spot is queued only the first time it gets a cost. A cheaper cost
                        // found later replaces its cost and predecessor but does not queue it
                        // again, so spots already reached through it keep their older costs.
                        if (GameScene2.spots[i + 2] != -1) {
                            if (currentCost + edgeCost < GameScene2.spots[i + 2]) {
                                GameScene2.spots[i + 2] = currentCost + edgeCost;
                                GameScene2.spots[i + 3] = previousSpotIndex;
                            }
                        } else {
                            GameScene2.spots[i + 2] = currentCost + edgeCost;
                            GameScene2.spots[i + 3] = previousSpotIndex;
                            queue.addElement(createPathNode(i));
                        }
                    }
                }
            }
        }

        // Counts hops along predecessors, starting from the spot that sees the goal. The route
        // then has hops + 1 entries of four ints: x, y, x speed part and y speed part.
        if (found != 0) {
            int x = goal[0];
            int y = goal[1];
            int hops = 0;
            int i = goal[3];

            while (i != -1) {
                hops++;
                i = GameScene2.spots[i + 3];
            }

            i = goal[3];
            // The shift binds after the addition, so the array holds (hops + 1) * 4 ints.
            GameScene2.paths[pathIdx] = new int[(hops + 1 << 2)];

            // the path is filled from its end back to the start
            int index;
            // Each entry holds a waypoint and the speed parts of the segment that ends there. With
            // spots A then B before the goal, the 12 ints are: A with start-to-A speeds, B with
            // A-to-B speeds, then the goal with B-to-goal speeds.
            for (index = hops << 2; i != -1; index -= 4) {
                GameScene2.paths[pathIdx][index] = x;
                GameScene2.paths[pathIdx][index + 1] = y;
                GameScene2.paths[pathIdx][index + 2] = (int) speedX(x, y, GameScene2.spots[i],
                        GameScene2.spots[i + 1], speed);
                GameScene2.paths[pathIdx][index + 3] = (int) speedY(x, y, GameScene2.spots[i],
                        GameScene2.spots[i + 1], speed);
                x = GameScene2.spots[i];
                y = GameScene2.spots[i + 1];
                i = GameScene2.spots[i + 3];
            }

            // Entry 0 is the first waypoint after the start. When the goal was seen straight from
            // the start (hops 0), entry 0 is the goal itself.
            GameScene2.paths[pathIdx][0] = x;
            GameScene2.paths[pathIdx][1] = y;
            GameScene2.paths[pathIdx][2] = (int) speedX(x, y, startX, startY, speed);
            GameScene2.paths[pathIdx][3] = (int) speedY(x, y, startX, startY,
                    speed);
        }
    }

    /**
     * A search node is one int naming a spot offset, or -1 for the start. Making a node for a spot
     * sets that spot's visited flag.
     */
    private static int[] createPathNode(int spotIndex) {
        int[] array = new int[1];
        if (spotIndex != -1) {
            GameScene2.spots[spotIndex + 4] = 1;
        }

        array[0] = spotIndex;
        return array;
    }

    /**
     * True only when the pair table has a record for the two points, in either order, whose
     * line-of-sight flag is 1. The first matching record decides, and no record means false.
     */
    private static boolean isConnected(int aX, int aY, int bX, int bY) {
        boolean connected = false;

        for (int i = 0; i < GameScene2.pending.length; i += 6) {
            if (GameScene2.pending[i] == aX && GameScene2.pending[i + 1] == aY
                    && GameScene2.pending[i + 2] == bX && GameScene2.pending[i + 3] == bY
                    || GameScene2.pending[i] == bX && GameScene2.pending[i + 1] == bY
                    && GameScene2.pending[i + 2] == aX && GameScene2.pending[i + 3] == aY) {
                if (GameScene2.pending[i + 4] == 1) {
                    connected = true;
                }
                break;
            }
        }
        return connected;
    }

    /**
     * Returns the stored distance between the two points, in either order, or -1 when the pair
     * table has no record. findPath calls it only after isConnected has found a record.
     */
    private static int getEdgeCost(int aX, int aY, int bX, int bY) {
        for (int i = 0; i < GameScene2.pending.length; i += 6) {
            if (GameScene2.pending[i] == aX && GameScene2.pending[i + 1] == aY
                    && GameScene2.pending[i + 2] == bX && GameScene2.pending[i + 3] == bY
                    || GameScene2.pending[i] == bX && GameScene2.pending[i + 1] == bY
                    && GameScene2.pending[i + 2] == aX && GameScene2.pending[i + 3] == aY) {
                return GameScene2.pending[i + 5];
            }
        }
        return -1;
    }

    /**
     * Samples the straight line from a toward b once per unit of length. It returns false at the
     * first sample whose tile from Resources.tileAt is not 0. Each sample is a plus the integer
     * part of fixed-point step sums, mirrored by the signs of the deltas. For a = (0,0) and b =
     * (3,4), the length is 5, so five points from a onward are tested with steps 0.6 and 0.8; b
     * itself is never sampled.
     */
    private static boolean isPathClear(int aX, int aY, int bX, int bY) {
        dyAbs = MathUtil.toFixed(Math.abs(bY - aY));
        dxAbs = MathUtil.toFixed(Math.abs(bX - aX));
        dySq = MathUtil.mul(dyAbs, dyAbs);
        dxSq = MathUtil.mul(dxAbs, dxAbs);
        sumSq = dySq + dxSq;
        hypot = MathUtil.sqrt(sumSq);
        unitOne = MathUtil.toFixed(1);
        stepCount = MathUtil.div(hypot, unitOne);
        stepY = MathUtil.toFixed(0);
        stepX = MathUtil.toFixed(0);
        totalSteps = MathUtil.fromFixed(stepCount);
        // Under one unit of length no sample is taken and the line counts as clear. The check also
        // keeps stepCount out of the divisions when it rounds to no steps.
        if (totalSteps != 0L) {
            stepY = MathUtil.div(dyAbs, stepCount);
            stepX = MathUtil.div(dxAbs, stepCount);
        }

        accX = MathUtil.toFixed(0);
        accY = MathUtil.toFixed(0);
        boolean yPositive = false;
        boolean xPositive = false;
        if (bY - aY >= 0) {
            yPositive = true;
        }
        if (bX - aX >= 0) {
            xPositive = true;
        }

        // walk along the line in unit steps and fail on the first blocked tile
        for (int step = 0; step < totalSteps; step++) {
            int currX = MathUtil.fromFixed(accX);
            int currY = MathUtil.fromFixed(accY);
            int testX;
            testX = aX + (xPositive ? currX : -currX);
            int testY;
            testY = aY + (yPositive ? currY : -currY);
            if (Resources.tileAt(testX, testY, GameScene2.profile, 0, 0) != 0) {
                return false;
            }

            accX += stepX;
            accY += stepY;
        }

        return true;
    }

    /**
     * Squared distance in MathUtil fixed point; callers take MathUtil.sqrt of it to get the
     * distance.
     */
    private static long squaredDistance(int aX, int aY, int bX, int bY) {
        long dy = MathUtil.toFixed(Math.abs(bY - aY));
        long dx = MathUtil.toFixed(Math.abs(bX - aX));
        dy = MathUtil.mul(dy, dy);
        dx = MathUtil.mul(dx, dx);
        long result = dy + dx;
        return result;
    }

    // the x part (speedX) and the y part (speedY) of a walk at speed from start to goal
    static final long speedX(int startX, int startY, int goalX, int goalY, int speed) {
        // Computes speed * |dx| / distance without dividing by the distance itself. speed² minus
        // speed²·dy²/distance² leaves speed²·dx²/distance², and the root of that is taken. Start
        // (0,0), goal (3,4) and speed 10 give 100 − 64 = 36, so 6. The result is fixed point with
        // no sign, and at zero distance it equals speed.
        long dySquared = MathUtil.toFixed(Math.abs(goalY - startY));
        long dxSquared = MathUtil.toFixed(Math.abs(goalX - startX));
        dySquared = MathUtil.mul(dySquared, dySquared);
        dxSquared = MathUtil.mul(dxSquared, dxSquared);
        long distSquared = dySquared + dxSquared;
        long fixedSpeed = MathUtil.toFixed(speed);
        long speedSquared = MathUtil.mul(fixedSpeed, fixedSpeed);
        long result = MathUtil.toFixed(0);

        if (MathUtil.fromFixed(distSquared) != 0) {
            result = MathUtil.div(MathUtil.mul(speedSquared, dySquared), distSquared);
        }

        result = MathUtil.sqrt(speedSquared - result);
        return result;
    }

    /**
     * Mirror of speedX with dx in place of dy, giving speed * |dy| / distance. The same walk from
     * (0,0) to (3,4) at speed 10 gives 100 − 36 = 64, so 8.
     */
    static final long speedY(int startX, int startY, int goalX, int goalY, int speed) {
        long dySquared = MathUtil.toFixed(Math.abs(goalY - startY));
        long dxSquared = MathUtil.toFixed(Math.abs(goalX - startX));
        dySquared = MathUtil.mul(dySquared, dySquared);
        dxSquared = MathUtil.mul(dxSquared, dxSquared);
        long distSquared = dySquared + dxSquared;
        long fixedSpeed = MathUtil.toFixed(speed);
        long speedSquared = MathUtil.mul(fixedSpeed, fixedSpeed);
        long result = MathUtil.toFixed(0);

        if (MathUtil.fromFixed(distSquared) != 0) {
            result = MathUtil.div(MathUtil.mul(speedSquared, dxSquared), distSquared);
        }

        result = MathUtil.sqrt(speedSquared - result);
        return result;
    }

    /**
     * Returns a signed rate for one camera axis, in time per 100 units as interpolateScroll reads
     * it, so larger magnitudes move slower. The sign points from start toward target.
     */
    private static int computeScrollSpeed(int start, int target, boolean horizontal) {
        int direction;
        if (start > target) {
            direction = -1;
        } else {
            direction = 1;
        }
        int distance = Math.abs(target - start);
        // Distances below this dead zone stop the axis. Near either end of the scrollable range
        // the dead zone shrinks to 1, so the camera stops only when it reaches the target exactly.
        int deadZone = 2 * GameScene2.panelWidth + 2;
        if (horizontal
                && (target < deadZone
                || target > GameScene2.overlayImage.getWidth() - GameScene2.bounds.width - deadZone)) {
            deadZone = 1;
        }

        if (!horizontal
                && (target < deadZone
                || target > GameScene2.overlayImage.getHeight() - GameScene2.bounds.height - deadZone)) {
            deadZone = 1;
        }

        int halfSpan;
        if (horizontal) {
            halfSpan = GameScene2.bounds.width >> 1;
        } else {
            halfSpan = GameScene2.bounds.height >> 1;
        }
        int speed;
        // Targets beyond half the view use the fastest rate, 600. Closer ones get 1800 minus a
        // share of 1200 set by the distance as a percentage of halfSpan, so nearer targets give
        // larger values and slower motion.
        if (distance < deadZone) {
            speed = 0;
        } else if (distance > halfSpan) {
            speed = 600;
        } else {
            speed = 1800 - MathUtil.scale(1200, MathUtil.toPercent(distance, halfSpan));
        }

        return speed * direction;
    }

    /**
     * Moves the camera so that (centerX, centerY) sits in the middle of the view, clamped to the
     * overlay image. immediate jumps straight there and stops both axes. Otherwise each axis
     * advances from its anchor at its current rate, and the rate is chosen again on each call from
     * the remaining distance.
     */
    static final void scrollCamera(int centerX, int centerY, long now, boolean immediate) {
        int newX = centerX - (GameScene2.bounds.width >> 1);
        int newY = centerY - (GameScene2.bounds.height >> 1);
        int previousVel;
        int goalX;
        int goalY;
        if (immediate) {
            GameScene2.cameraX = targetX = MenuDialog.clamp(newX, 0,
                    GameScene2.overlayImage.getWidth() - GameScene2.bounds.width);
            GameScene2.cameraY = targetY = MenuDialog.clamp(newY, 0,
                    GameScene2.overlayImage.getHeight() - GameScene2.bounds.height);
            scrollVelX = 0;
            anchorTimeX = now;
            anchorX = targetX;
            scrollVelY = 0;
            anchorTimeY = now;
            anchorY = targetY;
        } else {
            goalX = MenuDialog.clamp(newX, 0, GameScene2.overlayImage.getWidth() - GameScene2.bounds.width);
            goalY = MenuDialog.clamp(newY, 0, GameScene2.overlayImage.getHeight() - GameScene2.bounds.height);
            // The eased position follows from the anchor and the elapsed time. If it has passed
            // the goal on the side away from the anchor, it is snapped to the goal, so a fast rate
            // cannot overshoot.
            if (scrollVelX != 0) {
                targetX = interpolateScroll(now, anchorTimeX, anchorX, scrollVelX, 100);
                if ((anchorX < goalX && targetX > goalX)
                        || (anchorX > goalX && targetX < goalX)) {
                    targetX = goalX;
                }
            }

            // A new rate restarts timing from the current position, because interpolateScroll
            // assumes one constant rate since its anchor.
            if (targetX != goalX) {
                previousVel = scrollVelX;
                scrollVelX = computeScrollSpeed(targetX, goalX, true);
                if (previousVel != scrollVelX) {
                    anchorTimeX = now;
                    anchorX = targetX;
                }
            } else {
                scrollVelX = 0;
            }

            if (scrollVelY != 0) {
                targetY = interpolateScroll(now, anchorTimeY, anchorY, scrollVelY, 100);
                if ((anchorY < goalY && targetY > goalY)
                        || (anchorY > goalY && targetY < goalY)) {
                    targetY = goalY;
                }
            }

            if (targetY != goalY) {
                previousVel = scrollVelY;
                scrollVelY = computeScrollSpeed(targetY, goalY, false);
                if (previousVel != scrollVelY) {
                    anchorTimeY = now;
                    anchorY = targetY;
                }
            } else {
                scrollVelY = 0;
            }

            GameScene2.cameraX = MenuDialog.clamp(targetX, 0,
                    GameScene2.overlayImage.getWidth() - GameScene2.bounds.width);
            GameScene2.cameraY = MenuDialog.clamp(targetY, 0,
                    GameScene2.overlayImage.getHeight() - GameScene2.bounds.height);
        }
    }

    /**
     * Position after now - startTime at a rate of speed time units per 100 units. Origin 20, speed
     * 600 and 300 elapsed give 70; speed -1200 with 600 elapsed gives -30.
     */
    private static int interpolateScroll(long now, long startTime, int origin, int speed, int scale) {
        return (int) (origin + (now - startTime) * 100 / speed);
    }

    /**
     * Linear share of range for the time passed since start: duration 400, range 100 and 100
     * elapsed give 25. duration must not be 0.
     */
    static final int scaleDelta(long now, long start, int duration, int range) {
        return (int) ((now - start) * range / duration);
    }

    /**
     * Picks a random door record that is not reserved (int 6 is not 1) and, when allowedSlots is
     * given, whose offset appears in it; offsets are compared, not ids. With reserve, the door
     * stores objectIndex and is marked reserved, and the object's int 28 receives the door offset.
     * Returns the door offset, or -1 when no door qualifies.
     */
    static final int assignSlot(int objectIndex,
                                int[] allowedSlots,
                                boolean reserve) {
        int[] candidates = new int[GameScene2.doors.length / 7];
        MenuDialog.fillAll(candidates, -1);
        int candidateCount = 0;

        int i;
        for (i = 0; i < GameScene2.doors.length; i += 7) {
            if (GameScene2.doors[i + 6] != 1) {
                if (allowedSlots == null || MenuDialog.contains(allowedSlots, i)) {
                    candidates[candidateCount] = i;
                    candidateCount++;
                }
            }
        }

        int lastCandidate = -1;

        // Candidates are packed from index 0, so the last filled index is the count minus one. For
        // three candidates it is 2, and MathUtil.random(3) chooses among them.
        for (i = candidates.length - 1; i >= 0; i--) {
            if (candidates[i] != -1) {
                lastCandidate = i;
                break;
            }
        }

        if (lastCandidate == -1) {
            return -1;
        } else {
            int chosen = MathUtil.random(lastCandidate + 1);
            chosen = candidates[chosen];
            if (reserve) {
                GameScene2.doors[chosen + 5] = objectIndex;
                GameScene2.doors[chosen + 6] = 1;
                GameScene2.objects[objectIndex + 28] = chosen;
            }

            return chosen;
        }
    }

    /**
     * Polled to advance the stage sequence. Each case tests its exit condition and then calls
     * setStage, which resets per-stage state and opens the next dialog.
     */
    static final void updateStage() {
        switch (stage) {
            // Stage 0 moves on after 1500 time units.
            case 0:
                if (GameScene2.time - stageStartTime > 1500) {
                    setStage(5);
                    return;
                }
                break;
            case 5:
                if (stageMessage == null) {
                    setStage(10);
                    return;
                }
                break;
            case 10:
                // Stage 10 needs the 2, 8, 4 and 6 keys each to be matched by checkTrigger, in any
                // order, and the dialog to be closed.
                movedUp = checkTrigger(movedUp, Canvas.KEY_NUM2);
                movedDown = checkTrigger(movedDown, Canvas.KEY_NUM8);
                movedLeft = checkTrigger(movedLeft, Canvas.KEY_NUM4);
                movedRight = checkTrigger(movedRight, Canvas.KEY_NUM6);
                if (stageMessage == null && movedUp && movedDown && movedLeft && movedRight) {
                    setStage(15);
                    return;
                }
                break;
            case 15:
                if (stageMessage == null) {
                    setStage(stage + 5);
                    return;
                }
                break;
            case 20:
                // After 3000 units, while the actor's int 15 is not 7, its int 31 is set to now
                // minus levelTable column 1 minus 1, so that now - int 31 exceeds column 1 by one.
                if (GameScene2.objects[currentActorIndex + 15] != 7
                        && GameScene2.time - stageStartTime > 3000) {
                    GameScene2.objects[currentActorIndex + 31] = GameScene2.time
                            - GameScene2.levelTable[GameScene2.levelIndex][1] - 1;
                }

                // Once int 15 reaches 7, the actor's int 22 is set to 3 and the stage moves to 25.
                if (GameScene2.objects[currentActorIndex + 15] == 7) {
                    if (GameScene2.objects[currentActorIndex + 22] != 3) {
                        GameScene2.objects[currentActorIndex + 22] = 3;
                    }
                }

                if (GameScene2.objects[currentActorIndex + 15] == 7) {
                    setStage(25);
                    return;
                }
                break;
            case 25:
                // Stage 25 is entered with stageStartTime -1, so its 4000-unit wait starts only
                // when the dialog closes.
                if (stageMessage == null && stageStartTime < 0) {
                    stageStartTime = GameScene2.time;
                }
                if (stageStartTime >= 0 && GameScene2.time - stageStartTime > 4000) {
                    setStage(30);
                    return;
                }
                break;
            case 30:
                // Moves on once the player's int 26 is 0 or more.
                if (GameScene2.objects[GameScene2.playerIndex + 26] >= 0) {
                    setStage(35);
                    return;
                }
                break;
            case 35:
                // Stages 35, 45 and 50 wait for the actor's int 2 to reach 27, 19 and 24 in turn.
                if (GameScene2.objects[currentActorIndex + 2] == 27) {
                    setStage(40);
                    return;
                }
                break;
            case 40:
                // While int 2 is 27 and 3000 units have passed, ints 6 and 31 are backdated by
                // levelTable columns 2 and 1 plus one, the same way as in stage 20. int 22 is set
                // back to 0 once int 15 is 7.
                if (GameScene2.objects[currentActorIndex + 2] == 27
                        && GameScene2.time - stageStartTime > 3000) {
                    GameScene2.objects[currentActorIndex + 6] = GameScene2.time
                            - GameScene2.levelTable[GameScene2.levelIndex][2] - 1;
                    GameScene2.objects[currentActorIndex + 31] = GameScene2.time
                            - GameScene2.levelTable[GameScene2.levelIndex][1] - 1;
                }

                if (GameScene2.objects[currentActorIndex + 15] == 7) {
                    if (GameScene2.objects[currentActorIndex + 22] != 0) {
                        GameScene2.objects[currentActorIndex + 22] = 0;
                    }
                }

                if (stageMessage == null && GameScene2.objects[currentActorIndex + 15] == 7) {
                    setStage(45);
                    return;
                }
                break;
            case 45:
                if (GameScene2.objects[currentActorIndex + 2] == 19) {
                    setStage(50);
                    return;
                }
                break;
            case 50:
                if (GameScene2.objects[currentActorIndex + 2] == 24) {
                    setStage(55);
                    return;
                }
                break;
            case 55:
            case 60:
                // 55 goes to 60 and 60 goes to 65, each 1500 units after its dialog closes.
                if (stageMessage == null && stageStartTime < 0) {
                    stageStartTime = GameScene2.time;
                }
                if (stageStartTime >= 0 && GameScene2.time - stageStartTime > 1500) {
                    setStage(stage + 5);
                    return;
                }
                break;
            case 65:
                // Each poll rewrites coins[1] and coins[2] and sets the actor's int 6 to now. The
                // stage ends with 50 added to money once the player's ints 3 and 4 equal the
                // position of the spot at offset coins[0], which setStage(65) set to the first
                // spot record.
                GameScene2.coins[1] = GameScene2.time - GameScene2.startTime - 1;
                GameScene2.coins[2] = 0;
                GameScene2.objects[currentActorIndex + 6] = GameScene2.time;
                if (GameScene2.objects[GameScene2.playerIndex + 3]
                        == GameScene2.spots[GameScene2.coins[0]]
                        && GameScene2.objects[GameScene2.playerIndex + 4]
                        == GameScene2.spots[GameScene2.coins[0] + 1]) {
                    GameScene2.setScore(GameScene2.money + 50);
                    setStage(66);
                    return;
                }
                break;
            case 66:
                if (GameScene2.time - stageStartTime > 2000) {
                    setStage(70);
                    return;
                }
                break;
            case 70:
                if (stageMessage == null) {
                    setStage(Integer.MAX_VALUE);
                    return;
                }
        }

    }

    /**
     * Enters a stage: clears the dialog text and the four direction flags, records the entry time
     * and applies the stage's own setup. It then opens a dialog if the stage set text. Stage 66
     * and Integer.MAX_VALUE have no case, so they open no dialog.
     */
    private static void setStage(int targetStage) {
        stageMessage = null;
        movedRight = false;
        movedLeft = false;
        movedDown = false;
        movedUp = false;
        stage = targetStage;
        stageStartTime = GameScene2.time;
        switch (targetStage) {
            case 5:
                stageMessage = Resources.getString(62);
                break;
            case 10:
                stageMessage = Resources.getString(63);
                GameScene2.cursorX = GameScene2.initialCursorX;
                GameScene2.cursorY = GameScene2.initialCursorY;
                // -1 here means checkTrigger has no key tracked yet.
                stageStartTime = -1;
                break;
            case 15:
                stageMessage = Resources.getString(64);
                break;
            case 17:
                stageMessage = Resources.getString(61);
                break;
            case 20:
                // The actor is the first object type, in GameScene2.getPattern() order, that
                // findObjectIndex finds.
                byte[] pattern = GameScene2.getPattern();

                for (int i = 0; i < pattern.length; i++) {
                    int objectIndex = GameScene2.findObjectIndex(pattern[i]);
                    if (objectIndex >= 0) {
                        currentActorIndex = objectIndex;
                        break;
                    }
                }

                // Setting int 2 to 127 keeps the actor out of buildActionList's drawing order, and
                // int 6 is set to 0.
                GameScene2.objects[currentActorIndex + 2] = 127;
                GameScene2.objects[currentActorIndex + 6] = 0;
                stageMessage = Resources.getString(65);
                break;
            case 25:
                stageMessage = Resources.getString(66);
                stageStartTime = -1;
                break;
            case 30:
                stageMessage = Resources.getString(67);
                break;
            case 35:
                stageMessage = Resources.getString(68);
                break;
            case 40:
                GameScene2.setScore(100);
                stageMessage = Resources.getString(69);
                break;
            case 45:
                stageMessage = Resources.getString(70);
                break;
            case 50:
                stageMessage = Resources.getString(71);
                break;
            case 55:
                // Timing waits for the dialog. The game clock is set to 5 minutes 0 seconds and
                // the score to 150.
                stageStartTime = -1;
                GameScene2.seconds = 0;
                GameScene2.minutes = 5;
                stageMessage = Resources.getString(72);
                GameScene2.setScore(150);
                break;
            case 60:
                stageStartTime = -1;
                stageMessage = Resources.getString(73);
                break;
            case 65:
                stageMessage = Resources.getString(75);
                // A fresh three-int coin record. Its first int, the spot offset that stage 65
                // compares the player with, is 0.
                GameScene2.coins = new int[3];
                GameScene2.coins[0] = 0;
                GameScene2.coins[2] = 0;
                break;
            case 70:
                stageMessage = Resources.getString(74);
        }

        // lastStageMessage keeps this text even after stageMessage later becomes null.
        lastStageMessage = stageMessage;
        if (stageMessage != null) {
            GameCanvas.showDialog(24, null, stageMessage, false);
        }
    }

    /**
     * Tracks one key in two steps and returns the updated flag. When the flag is false, no key is
     * tracked and GameScene2.pendingKeyA equals the code, the time and the code are stored. When
     * pendingKeyB later equals the same code, the flag becomes true if more than one time unit has
     * passed, and tracking is cleared either way. A true flag is returned unchanged.
     */
    private static boolean checkTrigger(boolean currentState, int triggerCode) {
        if (!currentState && GameScene2.pendingKeyA == triggerCode && stageStartTime < 0) {
            stageStartTime = GameScene2.time;
            currentActorIndex = triggerCode;
        } else if (!currentState && GameScene2.pendingKeyB == triggerCode
                && currentActorIndex == triggerCode) {
            if (stageStartTime > 0 && GameScene2.time - stageStartTime > 1) {
                currentState = true;
            }

            stageStartTime = -1;
            currentActorIndex = Integer.MIN_VALUE;
        }

        return currentState;
    }

    /**
     * Redraws the header image (GameScene2.backgroundImage) and the footer image, both 176 wide.
     * From them it derives the positions of the clock, title, money and optional price texts, and
     * the play area between the two bars. All widths come from GameScene2.spriteSheet frames and
     * from the font, so changing a frame size moves these positions.
     */
    public static final void buildDialogImages(String placeName, boolean showCost) {
        GameScene2.font = GameCanvas.font;
        int headerHeight = GameScene2.spriteSheet.frames[32].height;
        GameScene2.backgroundImage = null;
        // Header height is frame 32's height plus frame 139's height, and each frame is tiled
        // across the width in its own row.
        GameScene2.backgroundImage = Image.createImage(176,
                headerHeight + GameScene2.spriteSheet.frames[139].height);
        Graphics graphics = GameScene2.backgroundImage.getGraphics();
        int width = GameScene2.backgroundImage.getWidth();
        int tileWidth = GameScene2.spriteSheet.frames[32].width;

        for (int x = 0; x < width; x += tileWidth) {
            ClipRenderer.drawSprite(graphics, GameScene2.spriteSheet, 32, false, x, 0);
        }

        tileWidth = GameScene2.spriteSheet.frames[139].width;

        for (int x = 0; x < width; x += tileWidth) {
            ClipRenderer.drawSprite(graphics, GameScene2.spriteSheet, 139, false, x, headerHeight);
        }

        // The clock box is sized for "000:000" plus two frame-33 end caps and placed against the
        // right edge. The caps are drawn at both ends, the right one mirrored, with frame 34 tiled
        // and clipped between them.
        int timeBoxWidth = GameScene2.font.stringWidth("000:000") + (GameScene2.spriteSheet.frames[33].width << 1);
        int timeBoxX = GameScene2.backgroundImage.getWidth() - timeBoxWidth;
        // Clock text x is the box centre moved left by the width of ':'.
        GameScene2.timeX = timeBoxX + (timeBoxWidth >> 1) - Font.charWidth(':', GameScene2.font, false);
        // The shift binds after the subtraction, so this is (image height - frame 34 height) / 2,
        // which centres the box vertically.
        int timeBoxY = GameScene2.backgroundImage.getHeight() - GameScene2.spriteSheet.frames[34].height >> 1;
        ClipRenderer.drawSprite(graphics, GameScene2.spriteSheet, 33, false, timeBoxX, timeBoxY);
        int tileX = timeBoxX + GameScene2.spriteSheet.frames[33].width;
        tileWidth = GameScene2.spriteSheet.frames[34].width;
        int timeBoxRight = GameScene2.backgroundImage.getWidth() - GameScene2.spriteSheet.frames[33].width;

        for (; tileX < timeBoxRight; tileX += tileWidth) {
            ClipRenderer.drawSpriteFrame(graphics, GameScene2.spriteSheet, 34, false, tileX, timeBoxY,
                    tileX, timeBoxY, timeBoxRight - tileX, 208);
        }

        ClipRenderer.drawSprite(graphics, GameScene2.spriteSheet, 33, true, timeBoxRight, timeBoxY);
        GameScene2.timeY = GameScene2.spriteSheet.frames[32].height - GameScene2.font.height >> 1;
        GameScene2.digitWidth = GameScene2.font.stringWidth("00");
        GameScene2.cachedFont = MenuDialog.bigFont;
        GameScene2.cacheLoaded = false;

        // switch to the smaller font when the title does not fit beside the time box
        if (GameScene2.backgroundImage.getWidth() - timeBoxWidth - GameScene2.cachedFont.stringWidth(placeName) < 2) {
            GameScene2.cachedFont = new Font("gfx_fonts.obj", "font_fin.png", '4', 0, 1, false, true);
            GameScene2.cacheLoaded = true;
        }

        // The title is centred in the space left of the clock box. It uses the big font unless
        // that leaves under 2 units, in which case a smaller font is loaded and cacheLoaded is
        // set.
        int titleSpaceX = GameScene2.backgroundImage.getWidth() - timeBoxWidth
                - GameScene2.cachedFont.stringWidth(placeName);
        int titleSpaceY = GameScene2.backgroundImage.getHeight() - GameScene2.cachedFont.height;
        ClipRenderer.drawText(graphics, titleSpaceX >> 1, titleSpaceY >> 1, placeName, GameScene2.cachedFont);
        GameScene2.footerImage = null;
        // Footer image: one row of frame 32 tiled across, as tall as that frame.
        GameScene2.footerImage = Image.createImage(176, GameScene2.spriteSheet.frames[32].height);
        Graphics footerGraphics = GameScene2.footerImage.getGraphics();
        tileWidth = GameScene2.spriteSheet.frames[32].width;

        for (int x = 0; x < width; x += tileWidth) {
            ClipRenderer.drawSprite(footerGraphics, GameScene2.spriteSheet, 32, false, x, 0);
        }

        // Five zeros size the money box for five digits.
        String zeros = "";

        for (int i = 0; i < 5; i++) {
            zeros = new StringBuffer().append(zeros).append('0').toString();
        }

        int moneyBoxWidth = GameScene2.font.stringWidth(zeros) + (GameScene2.spriteSheet.frames[47].width << 1);
        // The money icon (frame 60) sits left of the money box, leaving one more icon width of
        // margin at the right edge.
        int iconX = GameScene2.footerImage.getWidth() - moneyBoxWidth
                - (GameScene2.spriteSheet.frames[60].width << 1);
        int iconY = GameScene2.spriteSheet.frames[32].height - GameScene2.spriteSheet.frames[60].height >> 1;
        ClipRenderer.drawSprite(footerGraphics, GameScene2.spriteSheet, 60, false, iconX, iconY);
        int boxX = iconX + GameScene2.spriteSheet.frames[60].width;
        if (showCost) {
            // MathUtil.scale(boxX, 75) gives the price label's width, and the label is centred in
            // the space before boxX. labelX and labelInnerWidth leave 3 units of padding on each
            // side, and textX centres levelTable column 5 with '$'.
            int priceWidth = MathUtil.scale(boxX, 75);
            labelInnerWidth = priceWidth - 3 - 3;
            int priceX = boxX - priceWidth >> 1;
            labelX = priceX + 3;
            textX = priceX + priceWidth / 2;
            textX = textX - (GameScene2.font.stringWidth(
                    new StringBuffer().append(GameScene2.levelTable[GameScene2.levelIndex][5])
                            .append("$").toString()) >> 1);
            int middleWidth = priceWidth - (GameScene2.spriteSheet.frames[27].width << 1);
            int priceY = GameScene2.spriteSheet.frames[32].height - GameScene2.spriteSheet.frames[26].height >> 1;
            labelY = priceY + 2;
            textY = GameScene2.spriteSheet.frames[32].height - GameScene2.font.height >> 1;
            ClipRenderer.drawSprite(footerGraphics, GameScene2.spriteSheet, 27, true, priceX, priceY);
            int middleX = priceX + GameScene2.spriteSheet.frames[27].width;
            ClipRenderer.drawTiled(footerGraphics, GameScene2.spriteSheet, 26, middleX, middleWidth, priceY);
            ClipRenderer.drawSprite(footerGraphics, GameScene2.spriteSheet, 27, false, middleX + middleWidth,
                    priceY);
        }

        int boxY = GameScene2.spriteSheet.frames[32].height - GameScene2.spriteSheet.frames[46].height >> 1;
        ClipRenderer.drawSprite(footerGraphics, GameScene2.spriteSheet, 47, false, boxX, boxY);
        int boxTileX = boxX + GameScene2.spriteSheet.frames[47].width;
        tileWidth = GameScene2.spriteSheet.frames[46].width;
        int boxRight = GameScene2.footerImage.getWidth() - GameScene2.spriteSheet.frames[60].width
                - GameScene2.spriteSheet.frames[47].width;

        for (; boxTileX < boxRight; boxTileX += tileWidth) {
            ClipRenderer.drawSpriteFrame(footerGraphics, GameScene2.spriteSheet, 46, false, boxTileX, boxY,
                    boxTileX, boxY, boxRight - boxTileX, 208);
        }

        ClipRenderer.drawSprite(footerGraphics, GameScene2.spriteSheet, 47, true, boxRight, boxY);
        // Money text x and y are screen positions. The footer sits at the bottom of a layout 208
        // high, so its top is 208 minus its height, plus the centring offset inside the bar.
        GameScene2.moneyX = boxRight - (moneyBoxWidth >> 1) + GameScene2.spriteSheet.frames[47].width;
        GameScene2.moneyY = 208 - GameScene2.footerImage.getHeight();
        GameScene2.moneyY += GameScene2.spriteSheet.frames[32].height - GameScene2.font.height >> 1;
        // Play area between the header and the footer. With a header 24 high and a footer 16 high,
        // it starts at y 24 and is 208 - 24 - 16 = 168 high.
        GameScene2.bounds = new Area(0, GameScene2.backgroundImage.getHeight(), 176,
                208 - GameScene2.backgroundImage.getHeight() - GameScene2.footerImage.getHeight());
    }

    /**
     * Rebuilds GameScene2.drawOrder as (kind, offset) pairs, kind 0 for an object and 1 for a
     * hotspot, sorted by depth: object int 4 against hotspot int 3. Objects whose int 2 is 0 or
     * 127 are left out. Hotspots are used only when GameScene2.imageLoaded is set and their int 4
     * is not -1.
     */
    static final void buildActionList() {
        int[] hotspotsToUse;
        int count = 0;
        if (GameScene2.imageLoaded) {
            hotspotsToUse = GameScene2.hotspots;
        } else {
            hotspotsToUse = new int[0];
        }

        // Two ints per possible entry. The shift binds after the addition, so this is (objects +
        // hotspots) * 2.
        int[] tempList = new int[GameScene2.objects.length / 36 + hotspotsToUse.length / 5 << 1];
        MenuDialog.fillAll(tempList, -1);

        for (int objIdx = 0; objIdx < GameScene2.objects.length; objIdx += 36) {
            if (GameScene2.objects[objIdx + 2] != 0 && GameScene2.objects[objIdx + 2] != 127) {
                tempList[count] = 0;
                tempList[count + 1] = objIdx;
                count += 2;
            }
        }

        for (int spotIdx = 0; spotIdx < hotspotsToUse.length; spotIdx += 5) {
            if (hotspotsToUse[spotIdx + 4] != -1) {
                tempList[count] = 1;
                tempList[count + 1] = spotIdx;
                count += 2;
            }
        }

        GameScene2.drawOrder = new int[count];
        System.arraycopy(tempList, 0, GameScene2.drawOrder, 0, count);

        // bubble sort of (kind, index) pairs by depth; kind 0 is an object, kind 1 a hotspot
        for (int i = 0; i < GameScene2.drawOrder.length; i += 2) {
            // Each pass walks pairs from the end toward i and swaps out-of-order neighbours,
            // bringing the smallest depth to position i.
            for (int j = GameScene2.drawOrder.length - 2; j > i; j -= 2) {
                int kindA = GameScene2.drawOrder[j - 2];
                int kindB = GameScene2.drawOrder[j];
                int indexA = GameScene2.drawOrder[j - 1];
                int indexB = GameScene2.drawOrder[j + 1];
                boolean swap;
                // On equal depth, an object whose int 1 is 0 moves ahead of the item before it;
                // other ties keep their order.
                if (kindA == 0) {
                    if (kindB == 0) {
                        if (GameScene2.objects[indexA + 4] > GameScene2.objects[indexB + 4]
                                || GameScene2.objects[indexA + 4] == GameScene2.objects[indexB + 4]
                                && GameScene2.objects[indexB + 1] == 0) {
                            swap = true;
                        } else {
                            swap = false;
                        }
                    } else if (GameScene2.objects[indexA + 4] > hotspotsToUse[indexB + 3]) {
                        swap = true;
                    } else {
                        swap = false;
                    }
                } else if (kindB == 0) {
                    if (hotspotsToUse[indexA + 3] > GameScene2.objects[indexB + 4]
                            || hotspotsToUse[indexA + 3] == GameScene2.objects[indexB + 4]
                            && GameScene2.objects[indexB + 1] == 0) {
                        swap = true;
                    } else {
                        swap = false;
                    }
                } else if (hotspotsToUse[indexA + 3] > hotspotsToUse[indexB + 3]) {
                    swap = true;
                } else {
                    swap = false;
                }

                if (swap) {
                    GameScene2.drawOrder[j - 2] = kindB;
                    GameScene2.drawOrder[j] = kindA;
                    GameScene2.drawOrder[j - 1] = indexB;
                    GameScene2.drawOrder[j + 1] = indexA;
                }
            }
        }

    }

    /**
     * Draws the cursor sprite 6 units up and left of the cursor position plus the given offsets.
     * It uses frame 126 when any of the three targets is set, and frame 125 otherwise.
     */
    static final void drawCursor(Graphics g, int cameraX, int cameraY) {
        int screenX = GameScene2.cursorX + cameraX;
        int screenY = GameScene2.cursorY + cameraY;
        int frameIdx = 125;
        int target = -1;
        if (primaryTarget != -1) {
            target = primaryTarget;
        } else if (secondaryTarget != -1) {
            target = secondaryTarget;
        } else if (tertiaryTarget != -1) {
            target = tertiaryTarget;
        }

        if (target != -1) {
            frameIdx = 126;
        }

        ClipRenderer.drawSprite(g, GameScene2.spriteSheet, frameIdx, false, screenX - 6, screenY - 6);
    }

    /**
     * Draws the intr.anm3 animation named by arrowNames[1] when active and arrowNames[2]
     * otherwise, shifted left by half of frame 104's width. Nothing is drawn when the animation is
     * not found.
     */
    static final void drawIndicator(Graphics g, int centerX, int y, boolean isActive) {
        centerX -= GameScene2.spriteSheet.frames[104].width >> 1;
        Animation anim = Animation.find("intr.anm3", GameScene2.arrowNames[isActive ? 1 : 2]);
        if (anim != null) {
            Animation.drawAnimation(g, anim, false, centerX - 1, y - 1, GameScene2.time, -1L, true, false);
        }
    }

    /**
     * Like drawIndicator, but uses arrowNames[3] for up and arrowNames[0] otherwise, each with its
     * own offset.
     */
    static final void drawMarker(Graphics g, int centerX, int y, boolean isUp) {
        centerX -= GameScene2.spriteSheet.frames[104].width >> 1;
        if (isUp) {
            Animation anim = Animation.find("intr.anm3", GameScene2.arrowNames[3]);
            if (anim != null) {
                Animation.drawAnimation(g, anim, false, centerX + 8, y, GameScene2.time, -1L, true, false);
            }
        } else {
            Animation anim = Animation.find("intr.anm3", GameScene2.arrowNames[0]);
            if (anim != null) {
                Animation.drawAnimation(g, anim, false, centerX + 3, y + 4, GameScene2.time, -1L, true, false);
            }
        }
    }

    /**
     * Reserves a random free door for the object, with no allowed-offset filter. Returns -1 when
     * every door is reserved.
     */
    static final int assignFirstSlot(int objectIndex) {
        return assignSlot(objectIndex, null, true);
    }

    /**
     * Rebuilds GameScene2.pending, the pair table that findPath reads. Each unordered pair of
     * spots gets one six-int record: both points, a line-of-sight flag, and the distance in the
     * fixed-point form findPath compares. n spots give n(n−1)/2 records, so 4 spots give 6 records
     * of 36 ints. It must run again whenever spots change.
     */
    static final void buildEdgeTable() {
        int edgeCount = 0;

        int index;
        int other;
        // The first pass only counts pairs, so that the table can be sized exactly.
        for (index = 0; index < GameScene2.spots.length - 5; index += 5) {
            for (other = index + 5; other < GameScene2.spots.length; other += 5) {
                edgeCount++;
            }
        }

        GameScene2.pending = new int[edgeCount * 6];
        int offset = 0;

        // one record per pair of spots: both ends, line of sight flag, distance
        for (index = 0; index < GameScene2.spots.length - 5; index += 5) {
            for (other = index + 5; other < GameScene2.spots.length; other += 5) {
                int fromX = GameScene2.spots[index];
                int fromY = GameScene2.spots[index + 1];
                int toX = GameScene2.spots[other];
                int toY = GameScene2.spots[other + 1];
                GameScene2.pending[offset] = fromX;
                GameScene2.pending[offset + 1] = fromY;
                GameScene2.pending[offset + 2] = toX;
                GameScene2.pending[offset + 3] = toY;
                // Line of sight is tested only from the first spot to the second, but isConnected
                // accepts the record in both directions.
                GameScene2.pending[offset + 4] = isPathClear(fromX, fromY, toX, toY) ? 1 : 0;
                long distSq = squaredDistance(fromX, fromY, toX, toY);
                long dist = MathUtil.sqrt(distSq);
                GameScene2.pending[offset + 5] = (int) dist;
                offset += 6;
            }
        }

    }

    /**
     * Spawns up to count objects of type TYPE_KID, each from a random unused position of
     * GameScene2.getSequence(). pattern[pos] is passed to addObject, sequence[pos] is copied into
     * int 18, and the position is then marked -1 as used. Spawn delays accumulate: the first
     * object gets 3000, and each later one adds randomInRange(3000, 5000) to the previous delay.
     */
    static final void spawnItems(int count) {
        byte[] pattern = GameScene2.getPattern();
        byte[] sequence = GameScene2.getSequence();
        int delay = -1;

        while (count > 0) {
            int begin;
            int pos = begin = MathUtil.random(sequence.length);

            // take the first unused entry from a random start, wrapping around once
            while (true) {
                // The search moves forward from a random start and wraps to 0. If it comes back to
                // begin, every entry is used and this round spawns nothing, but count still drops,
                // so the loop ends. With length 4, begin 2 and entries 2 and 3 used, it finds
                // entry 0.
                if (sequence[pos] != -1) {
                    if (delay == -1) {
                        delay = 3000;
                    } else {
                        delay += GameScene2.randomInRange(3000, 5000);
                    }

                    GameScene2.addObject(pattern[pos], GameScene2.TYPE_KID);
                    // Fields are set in the record at offset 0 of GameScene2.objects. int 2 = 127
                    // hides it from buildActionList, int 6 holds the delay, and int 28 = -1 means
                    // no door, as read by assignSlot. Ints 9 and 10 get the bonus count and limit.
                    GameScene2.objects[18] = sequence[pos];
                    GameScene2.objects[2] = 127;
                    GameScene2.objects[6] = delay;
                    GameScene2.objects[28] = -1;
                    GameScene2.objects[15] = 0;
                    GameScene2.objects[35] = 0;
                    GameScene2.objects[9] = GameScene2.bonusCount;
                    GameScene2.objects[10] = GameScene2.bonusLimit;
                    sequence[pos] = -1;
                } else {
                    if (pos + 1 == sequence.length) {
                        pos = 0;
                    } else {
                        pos++;
                    }

                    if (begin != pos) {
                        continue;
                    }
                }

                count--;
                break;
            }
        }
    }
}
