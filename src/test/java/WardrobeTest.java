/*
 * Buys and wears a cloth in the wardrobe, then tries to buy one that costs more than the coins
 * left. It starts at level 3 with 2000 coins and moves through the menus to screen 11. After each
 * key press it checks the coins and each cloth's status column in LevelScreen.slots. It also
 * checks that the nanny sprite sheet now shares frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WardrobeTest {

    private static int status(int clothId) {
        return LevelScreen.slots[LevelScreen.indexOfId(clothId)][2];
    }

    /**
     * Waits until the given screen shows and no dialog is open.
     */
    private static void waitForScreen(final int screen) {
        Phone.waitFor("screen " + screen, new Phone.Condition() {
            public boolean holds() {
                return Phone.screen() == screen && Phone.dialog() == null;
            }
        });
    }

    @Test
    public void buyingAndWearingAClothDressesTheNanny() {
        // Both values are set before Phone.start() so the game starts with them.
        Phone.set(GameCanvas.class, "currentLevel", new Integer(3));
        LevelScreen.coins = 2000;
        Phone.start();
        Phone.choose(9);
        Phone.waitForDialog(19);
        Phone.press(56);
        Phone.press(53);
        Phone.waitForDialog(5);
        Phone.choose(45);
        waitForScreen(11);

        // the third cloth: 14, for sale at 1800
        Phone.press(54);
        Phone.press(54);
        Phone.press(53);
        Phone.sleep(200);
        // 2000 minus the price of 1800 leaves 200.
        assertEquals(200, LevelScreen.coins);
        assertEquals(2, status(14));
        Phone.press(53);
        Phone.sleep(200);
        // A second 5 changes cloth 14 from status 2 to 3 and cloth 12 to 2.
        assertEquals(3, status(14));
        assertEquals(2, status(12));
        SpriteSheet nanny = Resources.loadSheet("gfx_anm.obj", "nyanya.png");
        // assertSame checks that both frames are the same object, not just equal.
        assertSame(nanny.frames[405], nanny.frames[5]);

        // the next one costs more than is left: a message, and 5 takes it away
        Phone.press(54);
        Phone.press(53);
        Phone.sleep(200);
        assertTrue(LevelScreen.isMessageShown());
        Phone.press(53);
        Phone.sleep(200);
        assertFalse(LevelScreen.isMessageShown());
        // The failed purchase leaves 200 coins, and cloth 13 stays at status 1.
        assertEquals(200, LevelScreen.coins);
        assertEquals(1, status(13));

        Phone.press(-7);
        Phone.waitForDialog(5);
    }
}
