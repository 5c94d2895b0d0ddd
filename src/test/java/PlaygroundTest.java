/*
 * Loads level index 4 of scene 3 through Phone.level and plays it frame by frame with a simple
 * player. The player carries a kid at a play place to the nearest free bench, picks up coins, and
 * otherwise taps the nearest kid that wants the nanny. The first test checks each payout against
 * the bar drain computed with MathUtil, the win when the clock runs out and the coins added to the
 * wallet, then a lost run with no input. The second test seeds the random source and stacks two
 * kids to see which one the cursor picks. The helpers read GameScene2's flat object array at fixed
 * offsets and move the cursor by writing its static fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Random;

import org.junit.Test;

// The playground (scene 3, TowerPlacer) of LEVEL_DATA step 6, played through GameScene2.update on a clock the test keeps.
public class PlaygroundTest {
    private static final int LEVEL = 4;

    private static boolean wantsNanny(int kid) {
        int state = GameScene2.objects[kid + 15];
        return state == 101 || state == 103 || state == 104;
    }

    /**
     * A kid counts as on a bench when its offset 28 equals the id of some box in roadSegments
     * times 7; boxes are five ints each with the id first, and the same times-7 link is asserted
     * after a bench is chosen.
     */
    private static boolean onBench(int kid) {
        int door = GameScene2.objects[kid + 28];
        for (int i = 0; i < StageController.roadSegments.length; i += 5) {
            if (door == StageController.roadSegments[i] * 7) {
                return true;
            }
        }
        return false;
    }

    /**
     * Squared distance: it is only used to compare which of two points is nearer, and leaving out
     * the square root does not change that order.
     */
    private static int distance(int x1, int y1, int x2, int y2) {
        return (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2);
    }

    /**
     * Both the cursor and the drag start are written, so the key press that follows starts and
     * ends at (x, y).
     */
    private static void cursor(int x, int y) {
        GameScene2.cursorX = GameScene2.dragStartX = x;
        GameScene2.cursorY = GameScene2.dragStartY = y;
    }

    /**
     * Calls GameScene2's private static applyBonus by reflection, so the expected price (stage 5)
     * and drain speed (stage 7) come out the way the game computes them.
     */
    private static int applyBonus(int price, int stage) throws Exception {
        Method m = GameScene2.class.getDeclaredMethod("applyBonus", new Class[] {int.class, int.class});
        m.setAccessible(true);
        return ((Integer) m.invoke(null, new Object[] {new Integer(price), new Integer(stage)})).intValue();
    }

    @Test
    public void kidsPlayTheNannyTakesThemToTheBenchesAndTheTargetWinsTheLevel() throws Exception {
        Phone.start();
        GameScene2 scene = Phone.level(3, LEVEL);
        int[] rules = GameScene2.levelTable[LEVEL];
        // rules[0] is used both as the price of a served kid and as the value of one coin;
        // rules[3] is the kid count and rules[6] the length in seconds.
        int price = applyBonus(rules[0], 5);
        int drainSpeed = applyBonus(1000, 7);
        // The wallet before the level, so the check at the win can show that only the money over
        // the target is added.
        int wallet = LevelScreen.coins;

        // the kids come in one by one and each takes a place
        int time = Phone.play(scene, 0, 20000);
        int kids = 0;
        // Objects are blocks of OBJECT_SIZE ints, and 1 at offset 1 marks a kid; a kid that has
        // taken a place has offset 2 not equal to 127 and offset 28 set.
        for (int kid = 0; kid < GameScene2.objects.length; kid += GameScene2.OBJECT_SIZE) {
            if (GameScene2.objects[kid + 1] == 1) {
                kids++;
                assertTrue(GameScene2.objects[kid + 2] != 127);
                assertTrue(GameScene2.objects[kid + 28] >= 0);
            }
        }
        assertEquals(rules[3], kids);

        // a player: a kid at a play place is picked up and taken to a free bench; coins are picked up
        int served = 0;
        int coins = 0;
        boolean over = false;
        while (!over) {
            int[] o = GameScene2.objects;
            int nanny = GameScene2.playerIndex;
            // No new action is started in the last two seconds on the level's clock; the loop then
            // only runs frames until the level ends.
            boolean late = GameScene2.minutes == 0 && GameScene2.seconds < 2;
            // In state 4 the nanny carries a kid, and offset 26 holds that kid's object index.
            if (!late && o[nanny + 15] == 4) {
                int kid = o[nanny + 26];
                int[] boxes = StageController.roadSegments;
                int bench = -1;
                // Finds the free box nearest the nanny. A box is free when slot 5 of its fixture
                // is -1, and fixtures are six ints each in box order, so the box at i = 10 (box 2)
                // uses fixture index 12.
                for (int i = 0; i < boxes.length; i += 5) {
                    if (GameScene2.fixtures[i / 5 * 6 + 5] == -1 && (bench < 0
                            || distance(boxes[i + 1], boxes[i + 2], o[nanny + 3], o[nanny + 4])
                            < distance(boxes[bench + 1], boxes[bench + 2], o[nanny + 3], o[nanny + 4]))) {
                        bench = i;
                    }
                }
                if (bench >= 0) {
                    // Aims at the middle of the box: its x plus half its width, and its y plus
                    // half its height.
                    cursor(boxes[bench + 1] + boxes[bench + 3] / 2, boxes[bench + 2] + boxes[bench + 4] / 2);
                    time = Phone.key(scene, time, 53);
                    assertEquals(boxes[bench] * 7, o[kid + 28]);
                    assertEquals(1, o[kid + 15]);
                    // both walk there; the kid pays what is left of its bar when the nanny gets there
                    int money = GameScene2.money;
                    // Offset 35 is read as the start time that moveTowards uses for the bar below.
                    int since = o[kid + 35];
                    while (GameScene2.money == money && !over) {
                        over = scene.update(time);
                        time += 40;
                    }
                    if (!over) {
                        // The bar moves from 100 towards 15 at drainSpeed from since to time - 40
                        // - 4000. The 40 is taken off because the loop added 40 after the frame
                        // that paid, and the pay expected is the price scaled by that percent.
                        int percent = MathUtil.moveTowards(100, 15, since, time - 40 - 4000, drainSpeed);
                        assertEquals(MathUtil.scale(price, percent), GameScene2.money - money);
                        assertEquals(-1, o[nanny + 26]);
                        served++;
                        // the kid sits down on the bench (and goes to play again later)
                        while (o[kid + 15] != 6 && !over) {
                            over = scene.update(time);
                            time += 40;
                        }
                        assertTrue(over || onBench(kid));
                    }
                    // continue skips the idle frame at the bottom, since frames have already run
                    // here.
                    continue;
                }
            }
            if (!late && (o[nanny + 15] == 0 || o[nanny + 15] == 5) && o[nanny + 2] == 9) {
                int[] c = GameScene2.coins;
                int coin = -1;
                // Coins are three ints each; the first coin chosen is one whose offset 2 is not 1
                // and whose offset 1 is earlier than the time since the level started.
                for (int i = 0; i < c.length && coin < 0; i += 3) {
                    if (c[i + 2] != 1 && c[i + 1] < time - GameScene2.startTime) {
                        coin = i;
                    }
                }
                if (coin >= 0) {
                    int money = GameScene2.money;
                    cursor(GameScene2.spots[c[coin]], GameScene2.spots[c[coin] + 1] - 7);
                    time = Phone.key(scene, time, 53);
                    // Frames run while the nanny stays in state 1 after the tap, and the pickup is
                    // counted only if the money grew by exactly rules[0].
                    while (o[nanny + 15] == 1 && !over) {
                        over = scene.update(time);
                        time += 40;
                    }
                    if (GameScene2.money == money + rules[0]) {
                        coins++;
                    }
                    continue;
                }
                int wanted = -1;
                // With no coin to take, the player taps 10 pixels above the nearest kid that wants
                // the nanny, and that kid's id at offset 0 must become selectedId.
                for (int kid = 0; kid < o.length; kid += GameScene2.OBJECT_SIZE) {
                    if (o[kid + 1] == 1 && wantsNanny(kid) && (wanted < 0
                            || distance(o[kid + 3], o[kid + 4], o[nanny + 3], o[nanny + 4])
                            < distance(o[wanted + 3], o[wanted + 4], o[nanny + 3], o[nanny + 4]))) {
                        wanted = kid;
                    }
                }
                if (wanted >= 0) {
                    cursor(o[wanted + 3], o[wanted + 4] - 10);
                    time = Phone.key(scene, time, 53);
                    assertEquals(o[wanted], GameScene2.selectedId);
                    continue;
                }
            }
            // Once over is true, the short circuit skips the update, so the loop ends even when a
            // branch above set it.
            over = over || scene.update(time);
            time += 40;
        }
        assertTrue(served > 2);
        assertTrue(coins > 0);
        // the clock ran out: the money made it, the level is won and the money over the target is the nanny's
        assertEquals(0, GameScene2.minutes * 60 + GameScene2.seconds);
        assertTrue(time - GameScene2.startTime >= (rules[6] - 1) * 1000);
        assertTrue(GameScene2.money >= GameScene2.getCost());
        assertTrue(GameScene2.isDone());
        // The wallet grows only by the money over the cost; for example, money 650 with a cost of
        // 500 adds 150.
        assertEquals(wallet + GameScene2.money - GameScene2.getCost(), LevelScreen.coins);
        wallet = LevelScreen.coins;

        // the same level where the nanny stands still: no money, the level is lost
        scene = Phone.level(3, LEVEL);
        // Runs one second past the level's length with no input, and the level must end before
        // that bound.
        time = Phone.play(scene, 0, rules[6] * 1000 + 1000);
        assertTrue(time < rules[6] * 1000 + 1000);
        assertEquals(0, GameScene2.money);
        assertFalse(GameScene2.isDone());
        assertEquals(wallet, LevelScreen.coins);
    }

    @Test
    public void theCursorOverTwoKidsPicksTheOneDrawnOnTop() {
        Phone.start();
        ((Random) Phone.get(MathUtil.class, "random")).setSeed(1);
        GameScene2 scene = Phone.level(3, LEVEL);
        int time = Phone.play(scene, 0, 20000);
        int[] o = GameScene2.objects;
        // the kid that came in last (object 0) and another both want the nanny
        int other = -1;
        // Frames run until object 0 and some other kid want the nanny at the same time; the inner
        // scan stops as soon as object 0 no longer does, and the level must not end meanwhile.
        while (other < 0) {
            for (int kid = GameScene2.OBJECT_SIZE; kid < o.length && wantsNanny(0); kid += GameScene2.OBJECT_SIZE) {
                if (o[kid + 1] == 1 && wantsNanny(kid)) {
                    other = kid;
                }
            }
            assertFalse(scene.update(time));
            time += 40;
        }
        // the other kid stands just in front of it, above everyone else; the cursor is on both
        int top = o[4];
        // top is the smallest y among all objects, that is, the highest on screen.
        for (int i = 0; i < o.length; i += GameScene2.OBJECT_SIZE) {
            top = Math.min(top, o[i + 4]);
        }
        // Object 0 is put 20 above everyone and the other kid 1 below it, with the same x, offset
        // 5 and offset 2. This puts the cursor over both, and the assert expects the lower kid,
        // the one drawn on top.
        o[4] = top - 20;
        o[other + 3] = o[3];
        o[other + 4] = top - 19;
        o[other + 5] = o[5];
        o[other + 2] = o[2];
        cursor(o[3], o[4] - 10);
        scene.update(time);
        assertEquals(o[other], StageController.primaryTarget);
    }
}
