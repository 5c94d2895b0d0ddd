import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

// The canteen (scene 2, Enemy) of LEVEL_DATA step 3, played through GameScene2.update on a clock the test keeps.
// Each frame is painted too, as the game does: the nanny's actions end once their animations have been drawn.
public class CanteenTest {
    /**
     * Row of GameScene2.levelTable this canteen plays; its column 3 is the kid count and column 0
     * what a coin pays.
     */
    private static final int LEVEL = 2;
    private GameScene2 scene;
    private Graphics graphics;
    private int time;

    private void load(long seed) {
        // Phone.start comes first: the emulator has to be up before an Image can be made.
        Phone.start();
        graphics = Image.createImage(176, 208).getGraphics();
        ((Random) Phone.get(MathUtil.class, "random")).setSeed(seed);
        // what an earlier level left in the shared tables goes, as when the game leaves a level
        GameScene2.createScene(2).reset();
        // Scene type 2, loaded at LEVEL and not started; its clock runs from the 0 set below.
        scene = Phone.level(2, LEVEL);
        time = 0;
    }

    // one frame; true once the level has ended
    private boolean frame() {
        boolean end = scene.update(time);
        // The frame that ends the level is not painted.
        if (!end) {
            scene.paint(graphics);
        }
        // 40 ms a frame, the step Phone.play and Phone.key use too.
        time += 40;
        return end;
    }

    // frames until the condition holds (true) or the level ends (false)
    private boolean until(Phone.Condition condition) {
        // The condition is checked before any frame, so one already true costs no time; nothing
        // but the level's end stops the loop.
        while (!condition.holds()) {
            if (frame()) {
                return false;
            }
        }
        return true;
    }

    private static int[] o() {
        return GameScene2.objects;
    }

    /**
     * States 7, 11 and 12 are requests; field 25 stays -1 until serving starts, and serve() waits
     * for it to reach 0.
     */
    private static boolean asks(int kid) {
        int target = o()[kid + 15];
        return (target == 7 || target == 11 || target == 12) && o()[kid + 25] == -1;
    }

    private static int askingKid() {
        // The first live kid (field 1 is 1) in object order, as an offset into objects.
        for (int i = 0; i < o().length; i += GameScene2.OBJECT_SIZE) {
            if (o()[i + 1] == 1 && asks(i)) {
                return i;
            }
        }
        return -1;
    }

    // a coin out for less than 4 of its 12 seconds
    private static int newCoin() {
        // Three ints a coin: its spot, the ms after the start it comes out, and 1 once taken. One
        // out at 5000 counts from 5001 to 8999.
        int[] coins = GameScene2.coins;
        int now = GameScene2.time - GameScene2.startTime;
        for (int i = 0; i < coins.length; i += 3) {
            if (coins[i + 2] != 1 && coins[i + 1] < now && now < coins[i + 1] + 4000) {
                return i;
            }
        }
        return -1;
    }

    private void cursor(int x, int y) {
        // The drag start moves with the cursor; the one frame after lets the scene pick its
        // targets at the new point.
        GameScene2.cursorX = GameScene2.dragStartX = x;
        GameScene2.cursorY = GameScene2.dragStartY = y;
        frame();
    }

    // the cursor on the kid, 5; where the nanny stands by it, the cursor on the box of what it wants, 5;
    // false if the level ends first
    private boolean serve(final int kid) {
        final int nanny = GameScene2.playerIndex;
        int want = o()[kid + 22];
        int money = GameScene2.money;
        // 12 pixels above the kid's position, where primaryTarget is expected to find it.
        cursor(o()[kid + 3], o()[kid + 4] - 12);
        assertEquals(o()[kid], StageController.primaryTarget);
        // Key 53 is 5; Phone.key spends two frames, 80 ms.
        time = Phone.key(scene, time, 53);
        if (!until(new Phone.Condition() {
            public boolean holds() {
                return o()[nanny + 15] == 9 && o()[nanny + 26] == kid;
            }
        })) {
            return false;
        }
        // Five ints a box: slot, x, y, width, height; the cursor goes to the centre. With no box
        // for the slot the cursor stays put and the assert below fails.
        int[] boxes = StageController.wallSegments;
        for (int i = 0; i < boxes.length; i += 5) {
            if (boxes[i] == scene.getSlot(want)) {
                cursor(boxes[i + 1] + boxes[i + 3] / 2, boxes[i + 2] + boxes[i + 4] / 2);
            }
        }
        assertEquals(want, StageController.tertiaryTarget);
        time = Phone.key(scene, time, 53);
        if (!until(new Phone.Condition() {
            public boolean holds() {
                // 0 in field 25 marks the kid as served.
                return o()[kid + 25] == 0;
            }
        })) {
            return false;
        }
        // The kid has paid for what it was brought.
        assertTrue(GameScene2.money > money);
        return true;
    }

    @Test
    public void kidsAskTheNannyServesThemAndTheTargetWinsTheLevel() {
        load(3);
        final int nanny = GameScene2.playerIndex;
        // the kids come in and sit down, each at a fixture of its own
        assertTrue(until(new Phone.Condition() {
            public boolean holds() {
                for (int kid = 0; kid < o().length; kid += GameScene2.OBJECT_SIZE) {
                    if (o()[kid + 1] == 1 && o()[kid + 20] == -1) {
                        return false;
                    }
                }
                return true;
            }
        }));
        int kids = 0;
        for (int kid = 0; kid < o().length; kid += GameScene2.OBJECT_SIZE) {
            if (o()[kid + 1] == 1) {
                kids++;
                int fixture = o()[kid + 20];
                // Six ints a fixture: 3 and 4 are where the kid sits, 5 the object sitting there.
                assertEquals(kid, GameScene2.fixtures[fixture + 5]);
                assertEquals(GameScene2.fixtures[fixture + 3], o()[kid + 3]);
                assertEquals(GameScene2.fixtures[fixture + 4], o()[kid + 4]);
            }
        }
        assertEquals(GameScene2.levelTable[LEVEL][3], kids);

        // they ask, served kids pay; a coin is picked up where the nanny stands free
        int served = 0;
        boolean going = true;
        while (going) {
            going = until(new Phone.Condition() {
                public boolean holds() {
                    // && binds before ||: a coin counts only while the nanny's field 2 is 9.
                    return askingKid() >= 0 || newCoin() >= 0 && o()[nanny + 2] == 9;
                }
            });
            // Read again: until may have stopped for an asking kid with no coin out.
            int coin = newCoin();
            if (going && coin >= 0 && o()[nanny + 2] == 9) {
                int spot = GameScene2.coins[coin];
                int money = GameScene2.money;
                cursor(GameScene2.spots[spot], GameScene2.spots[spot + 1] - 7);
                assertEquals(coin, StageController.pendingSlot);
                time = Phone.key(scene, time, 53);
                going = until(new Phone.Condition() {
                    public boolean holds() {
                        return o()[nanny + 15] != 1;
                    }
                });
                // Each coin pays levelTable[LEVEL][0].
                assertEquals(money + GameScene2.levelTable[LEVEL][0], GameScene2.money);
            } else if (going) {
                // serve() returns false once the level has ended; that ends the loop, and the kid
                // is not counted.
                going = serve(askingKid());
                served += going ? 1 : 0;
            }
        }
        assertTrue(served >= 4);
        // the clock ran out with the target made: the level is won
        assertEquals(0, GameScene2.minutes * 60 + GameScene2.seconds);
        assertTrue(GameScene2.money >= GameScene2.getCost());
        assertTrue(GameScene2.isDone());

        // the same level where the kids ask and nobody serves them: no money, the level is lost
        load(3);
        boolean asked = false;
        while (!frame()) {
            asked |= askingKid() >= 0;
        }
        assertTrue(asked);
        assertEquals(0, GameScene2.money);
        assertFalse(GameScene2.isDone());
        // The shared tables are cleared so the next test starts from nothing.
        scene.reset();
    }

    @Test
    public void eachKindOfRequestIsServed() {
        load(5);
        // one kid: food first; each time it sits idle, the test has it ask what it has not had yet, as
        // Enemy.exit does after a meal (onAction 11: wash its table, 12: mop the floor by it)
        assertTrue(until(new Phone.Condition() {
            public boolean holds() {
                return askingKid() >= 0;
            }
        }));
        final int kid = askingKid();
        // The fixture's first field keys the hotspots of that table; the mop's hotspot is keyed by
        // 0.
        int fixture = GameScene2.fixtures[o()[kid + 20]];
        int plate = GameScene2.findHotspotIndex(0, fixture);
        int glass = GameScene2.findHotspotIndex(1, fixture);
        int mop = GameScene2.findHotspotIndex(2, 0);
        boolean[] served = new boolean[3];
        while (!(served[0] && served[1] && served[2])) {
            assertTrue(until(new Phone.Condition() {
                public boolean holds() {
                    // State 6: the kid sits idle and asks nothing.
                    return asks(kid) || o()[kid + 15] == 6;
                }
            }));
            if (!asks(kid)) {
                // 11 until request 1 has been served, then 12.
                scene.onAction(kid, served[1] ? 12 : 11);
            }
            int want = o()[kid + 22];
            assertTrue(serve(kid));
            // want is always 0, 1 or 2 here, an index into served.
            served[want] = true;
            if (want == 0) {
                // the meal on the kid's table
                assertEquals(1, GameScene2.hotspots[plate + 4]);
                assertEquals(1, GameScene2.hotspots[glass + 4]);
            }
            if (want == 2) {
                // the mop back in its corner
                assertEquals(1, GameScene2.hotspots[mop + 4]);
            }
        }
        scene.reset();
    }

    @Test
    public void aKidWaitsAtTheDoorWhileEverySeatIsTaken() {
        load(3);
        assertTrue(until(new Phone.Condition() {
            public boolean holds() {
                return kidAtTheDoor() >= 0;
            }
        }));
        final int kid = kidAtTheDoor();
        // every seat is taken while it waits at the door
        int[] fixtures = GameScene2.fixtures;
        int seat = -1;
        // Every free seat is given to the nanny, so none is left for the kid; seat remembers the
        // last one.
        for (int i = 0; i < fixtures.length; i += 6) {
            if (fixtures[i + 5] == -1) {
                fixtures[i + 5] = GameScene2.playerIndex;
                seat = i;
            }
        }
        int x = o()[kid + 3];
        int y = o()[kid + 4];
        // 50 frames, 2 s of level time.
        for (int i = 0; i < 50; i++) {
            frame();
        }
        // Still in state 4 and not moved: it waits where it stood.
        assertEquals(4, o()[kid + 15]);
        assertEquals(x, o()[kid + 3]);
        assertEquals(y, o()[kid + 4]);
        // a seat comes free: the kid goes and sits there
        fixtures[seat + 5] = -1;
        assertTrue(until(new Phone.Condition() {
            public boolean holds() {
                return o()[kid + 20] != -1;
            }
        }));
        assertEquals(seat, o()[kid + 20]);
        assertEquals(kid, fixtures[seat + 5]);
        scene.reset();
    }

    // a kid that has come in and stands at the door, or -1
    private static int kidAtTheDoor() {
        for (int i = 0; i < o().length; i += GameScene2.OBJECT_SIZE) {
            // State 4: in the room but not yet seated.
            if (o()[i + 1] == 1 && o()[i + 15] == 4) {
                return i;
            }
        }
        return -1;
    }
}
