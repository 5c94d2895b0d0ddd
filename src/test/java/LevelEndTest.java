/*
 * Plays a level from a chosen step through the menus and ends it early by cutting its clock, then
 * checks the dialogs for a win and for a loss. playStep writes the saved step, passes Help so the
 * main menu is made again with its continue item, and answers every notice on the way. It then
 * confirms the level's opening dialog and waits until the level's clock has started. The two tests
 * then set a score above or below the target and follow the dialogs that come next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelEndTest {

    private static void playStep(int step) {
        Phone.set(GameCanvas.class, "currentLevel", new Integer(step));
        Phone.start();
        // the main menu is made again, with Continue, when Help closes
        Phone.choose(16);
        Phone.waitForDialog(16);
        Phone.press(53);
        Phone.start();
        Phone.choose(9);
        // no tutorial; notices of new clothes in the wardrobe come first, one for each unlock passed
        while (Phone.dialogKind() != 5 || !Phone.dialog().isOpen()) {
            // Dialog 19 takes 8 first, then the next if confirms it with 5 in the same pass, since
            // the dialog stays open after 8; dialog 25 is confirmed with 5 alone.
            if (Phone.dialogKind() == 19 && Phone.dialog().isOpen()) {
                Phone.press(56);
            }
            if ((Phone.dialogKind() == 19 || Phone.dialogKind() == 25) && Phone.dialog().isOpen()) {
                Phone.press(53);
            }
            Phone.sleep(50);
        }
        Phone.choose(44);
        Phone.waitForDialog(18);
        Phone.press(53);
        Phone.waitFor("the level running", new Phone.Condition() {
            public boolean holds() {
                return Phone.screen() == 5 && Phone.dialog() == null && GameScene2.startTime >= 0;
            }
        });
        // the level's clock cut to its last two seconds
        Phone.set(GameScene2.class, "totalTime", new Integer(GameScene2.time - GameScene2.startTime + 2000));
    }

    @Test
    public void winningTheLastLevelShowsTheResultsThenTheEndOfTheGame() {
        playStep(21);
        // The score is 50 over the level's cost, so the asserts expect the step to move from 21 to
        // 22 and the coins to equal those 50.
        GameScene2.setScore(GameScene2.getCost() + 50);
        Phone.waitForDialog(17);
        assertEquals(22, ((Integer) Phone.get(GameCanvas.class, "currentLevel")).intValue());
        assertEquals(50, LevelScreen.coins);
        Phone.press(53);
        Phone.waitForDialog(9);
        assertEquals(Resources.getString(21), Phone.dialogText());
        Phone.press(53);
        Phone.waitForDialog(3);
    }

    @Test
    public void aLevelUnderTheTargetIsFailedAndYesPlaysItAgain() {
        playStep(1);
        // A score of 100 is set under the target of step 1, so the failure dialog 13 opens, and 5
        // plays the level again.
        GameScene2.setScore(100);
        Phone.waitForDialog(13);
        assertEquals(Resources.getString(26), Phone.dialogText());
        Phone.press(53);
        Phone.waitFor("the level again", new Phone.Condition() {
            public boolean holds() {
                return Phone.dialog() == null && GameScene2.startTime >= 0;
            }
        });
        // from its start again, with no money
        assertTrue(GameScene2.time - GameScene2.startTime < 1000);
        assertEquals(0, GameScene2.money);
        // The step stays at 1, because a failed level does not move currentLevel on.
        assertEquals(1, ((Integer) Phone.get(GameCanvas.class, "currentLevel")).intValue());
    }
}
