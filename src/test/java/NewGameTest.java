/*
 * Checks that item 10 asks first when a saved step of 4 exists, and that confirming resets the
 * step to 0 and offers the tutorial.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewGameTest {

    @Test
    public void newGameAsksFirstWhereProgressExists() {
        Phone.start();
        Phone.set(GameCanvas.class, "currentLevel", new Integer(4));
        Phone.choose(10);
        Phone.waitForDialog(1);
        Phone.press(53);
        // the progress is gone, and the tutorial is offered
        Phone.waitForDialog(19);
        assertEquals(0, ((Integer) Phone.get(GameCanvas.class, "currentLevel")).intValue());
        assertEquals(Resources.getString(60), Phone.dialogText());
    }
}
