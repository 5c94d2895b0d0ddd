import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

// Each mini-game as GameCanvas drives it, on the test's clock: a frame every 50 ms, and like the
// game's clock it never goes back.
public class MiniGameTest {
    /**
     * Passed for "no key" in place of a key code.
     */
    private static final int NO_KEY = 2147483642;
    /**
     * Static so it keeps rising across runs, since update expects a clock that never goes back.
     */
    private static int clock = 1000;

    // plays one run, keys from move(), painting every frame; {coins added, ms until update said it ended}
    private static int[] play(int scene, boolean playing) {
        Phone.start();
        GameScene.scene = scene;
        // Every step of the loading bar, 0 to 100 in 5s, as the game loads it.
        for (int p = 0; p <= 100; p += 5) {
            GameScene.enter(p);
        }
        GameScene.reset(0);
        int start = clock;
        GameScene.start(start);
        int coins = LevelScreen.coins;
        Graphics g = Image.createImage(176, 208).getGraphics();
        // The clock moves 50 ms before each update, so the first frame is at start + 50.
        while (!GameScene.update(clock += 50)) {
            GameScene.paint(g);
            if (playing) {
                int[] keys = move(scene, clock - start);
                GameScene.setKeys(keys[0], keys[1]);
            }
            // A run still going after 60 s fails here rather than looping without end.
            assertTrue("no end", clock - start < 60000);
        }
        int[] result = {LevelScreen.coins - coins, clock - start};
        // What the wallet gains is the money made, or nothing when the game is not active.
        assertEquals(GameScene2.money * (GameScene.isActive() ? 1 : 0), result[0]);
        GameScene.leave();
        return result;
    }

    // the key pressed and the key let go at ms into the game
    private static int[] move(int scene, int ms) {
        if (scene == 35) {
            // tap 4 or 6 toward the lane of the food that comes down next
            int[] items = (int[]) Phone.get(GameScene.class, "items");
            int[] plate = (int[]) Phone.get(GameScene.class, "plate");
            int next = 0;
            // Ten ints an item: the lowest item still above the plate (field 3 under plate[3]) is
            // followed next.
            for (int i = 10; i < 30; i += 10) {
                if (items[i + 3] < plate[3] && (items[next + 3] >= plate[3] || items[i + 3] > items[next + 3])) {
                    next = i;
                }
            }
            // Within 12 pixels of the plate's x no key is pressed.
            int key = items[next + 2] < plate[1] - 12 ? 52 : items[next + 2] > plate[1] + 12 ? 54 : NO_KEY;
            return new int[] {key, key};
        }
        if (scene == 36) {
            // sweep the room row by row, up from the middle, taking what the cursor meets
            int k = ms % 2200;
            if (k == 0) {
                return new int[] {ms / 2200 % 2 == 0 ? 54 : 52, NO_KEY};
            }
            return new int[] {k == 50 ? 50 : 53, k == 300 ? 50 : NO_KEY};
        }
        // visit every place in turn and press 5 at each
        return new int[] {new int[] {54, 53, 54, 53, 56, 53}[ms / 50 % 6], NO_KEY};
    }

    @Test
    public void canteenPaysForTheFoodThePlateCatches() {
        int[] played = play(35, true);
        int[] idle = play(35, false);
        assertTrue(played[0] + " > " + idle[0], played[0] > idle[0]);
        // 20 s of play, then 1.5 s for the last plate (in frames of 50 ms)
        assertEquals(20000 + 1550 + 50, idle[1]);
        assertEquals(idle[1], played[1]);
    }

    @Test
    public void roomPaysForTheToysTaken() {
        int[] played = play(36, true);
        int[] idle = play(36, false);
        assertTrue(played[0] > 0);
        assertEquals(0, idle[0]);
        // 16.5 s of play, 1 s after
        assertEquals(16500 + 1050 + 50, idle[1]);
        assertTrue(played[1] <= idle[1]);
    }

    @Test
    public void playgroundPaysOnlyForTheCaughtKid() {
        int[] played = play(37, true);
        int[] idle = play(37, false);
        assertTrue(played[0] > 0);
        assertTrue(played[1] < 15000);
        // no catch in 15 s: the kid is shown for 2 s, and nothing is paid
        assertEquals(0, idle[0]);
        // 15 s, 2 s showing the kid, and one 50 ms frame.
        assertEquals(15000 + 2050, idle[1]);
    }
}
