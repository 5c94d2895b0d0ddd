/*
 * Plays level 0 of scene 1 frame by frame from the test, with the coins set to 0 first and the
 * scene reset after each test. serveAKid waits for a kid in state 7, taps it and taps the first
 * box that fits the kid's wish and is free. If the place needs a thing, it also fetches that
 * thing, and it stops once the money changes. One test serves two kids for 100 each and runs out
 * the clock to a win; the other does nothing and loses.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RoomLevelTest {
    private GameScene2 scene;
    /**
     * The level's clock, kept by the test: each frame moves it on by 40 and each key press by 80.
     */
    private int time;

    @Before
    public void firstLevel() {
        Phone.start();
        LevelScreen.coins = 0;
        scene = Phone.level(1, 0);
    }

    @After
    public void leave() {
        scene.reset();
    }

    // frames as GameCanvas runs them: the level updated, then painted
    private void frames(int count) {
        Graphics g = Image.createImage(176, 208).getGraphics();
        for (int i = 0; i < count; i++) {
            assertFalse("the level ended early", scene.update(time));
            scene.paint(g);
            time += 40;
        }
    }

    // points the cursor at (x, y) and presses 5
    private void act(int x, int y) {
        GameScene2.cursorX = GameScene2.dragStartX = x;
        GameScene2.cursorY = GameScene2.dragStartY = y;
        time = Phone.key(scene, time, 53);
    }

    // the nanny serves the first kid that asks; the money it paid
    private int serveAKid() {
        int before = GameScene2.money;
        int[] o = GameScene2.objects;
        int nanny = GameScene2.playerIndex;
        int kid = -1;
        while (kid < 0) {
            frames(1);
            o = GameScene2.objects;
            // Kids are read in blocks of 36 ints, and since the scan does not stop early, the last
            // kid in state 7 is taken.
            for (int i = 0; i < o.length; i += 36) {
                if (o[i + 1] == 1 && o[i + 15] == 7) {
                    kid = i;
                }
            }
        }
        act(o[kid + 3], o[kid + 4] - 10);
        while (o[nanny + 15] != 4) {
            frames(1);
        }
        // carrying the kid: the boxes of the places that fit its wish show; the first free one
        int[] boxes = StageController.roadSegments;
        int box = 0;
        // A box fits when canUse accepts its id for the kid's wish at offset 22, and it is free
        // when slot 5 of its fixture is -1; the scan goes on in steps of 5 until such a box is
        // found.
        while (!scene.canUse(boxes[box], o[kid + 22]) || GameScene2.fixtures[fixture(boxes[box]) + 5] != -1) {
            box += 5;
        }
        act(boxes[box + 1] + boxes[box + 3] / 2, boxes[box + 2] + boxes[box + 4] / 2);
        while (GameScene2.money == before) {
            frames(1);
            // The fetch starts when the nanny is in state 9, still holds this kid, and the kid's
            // offset 25 is -1; the thing tapped is the one whose id equals getSlot of the wish.
            if (o[nanny + 15] == 9 && o[nanny + 26] == kid && o[kid + 25] == -1) {
                // the place needs a thing: the nanny fetches it
                int[] things = StageController.wallSegments;
                int thing = 0;
                while (things[thing] != scene.getSlot(o[kid + 22])) {
                    thing += 5;
                }
                act(things[thing + 1] + things[thing + 3] / 2, things[thing + 2] + things[thing + 4] / 2);
            }
        }
        return GameScene2.money - before;
    }

    /**
     * Index of the fixture block, six ints each, whose first int is id, or -1 if there is none.
     */
    private static int fixture(int id) {
        for (int i = 0; i < GameScene2.fixtures.length; i += 6) {
            if (GameScene2.fixtures[i] == id) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void servedKidsPayAndTheTargetWinsTheLevel() {
        assertEquals(100, serveAKid());
        assertEquals(100, serveAKid());
        // After the two kids, the clock is run out with no input; 200000 is only a bound that the
        // level must end before.
        time = Phone.play(scene, time, 200000);
        assertTrue(time < 200000);
        assertEquals(0, GameScene2.minutes * 60 + GameScene2.seconds);
        assertTrue(GameScene2.isDone());
        // With the coins set to 0 before, the wallet ends at exactly the money over the target.
        assertEquals(GameScene2.money - GameScene2.getCost(), LevelScreen.coins);
    }

    @Test
    public void aNannyWhoDoesNothingLosesTheLevel() {
        time = Phone.play(scene, 0, 200000);
        assertTrue(time < 200000);
        assertFalse(GameScene2.isDone());
        assertEquals(0, LevelScreen.coins);
    }
}
