/*
 * Plays step 1 and opens the pause menu once for each of its five items, checking what each item
 * does before the level runs again. pause presses key -6 and waits for dialog 2, and
 * waitForTheLevel waits for screen 5 with no dialog. The last item, 38, asks first and ends at the
 * main menu on screen 3.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseMenuTest {

    private static void pause() {
        Phone.press(-6);
        Phone.waitForDialog(2);
    }

    private static void waitForTheLevel() {
        Phone.waitFor("the level running", new Phone.Condition() {
            public boolean holds() {
                return Phone.screen() == 5 && Phone.dialog() == null;
            }
        });
    }

    @Test
    public void everyItemOfThePauseMenuDoesItsJob() {
        Phone.set(GameCanvas.class, "currentLevel", new Integer(1));
        Phone.start();
        Phone.choose(9);
        Phone.waitForDialog(19);
        // 8 and then 5 answer the tutorial question with no, so the level starts without it.
        Phone.press(56);
        Phone.press(53);
        Phone.choose(44);
        Phone.waitForDialog(18);
        Phone.press(53);
        waitForTheLevel();

        pause();
        assertArrayEquals(new int[] {9, 25, 53, 15, 38}, (int[]) Phone.get(Phone.dialog(), "values"));
        Phone.choose(9);
        waitForTheLevel();
        int time = GameScene2.time;
        Phone.sleep(500);
        assertTrue("the clock runs again", GameScene2.time > time);

        pause();
        Phone.choose(53);
        Phone.waitForDialog(18);
        assertTrue(Phone.dialogText(), Phone.dialogText().indexOf("400") >= 0);
        Phone.press(53);
        waitForTheLevel();

        pause();
        Phone.choose(15);
        Phone.waitForDialog(10);
        Phone.press(56);
        Phone.press(53);
        waitForTheLevel();
        assertFalse(SoundPlayer.isEnabled());

        // Money of 300 is set first, so the check after item 25 shows that it restarts the level
        // with the money back at 0.
        GameScene2.setScore(300);
        pause();
        Phone.choose(25);
        Phone.waitForDialog(13);
        Phone.press(53);
        waitForTheLevel();
        assertEquals(0, GameScene2.money);

        pause();
        Phone.choose(38);
        Phone.waitForDialog(6);
        Phone.press(53);
        Phone.waitForDialog(3);
        assertEquals(3, Phone.screen());
    }
}
