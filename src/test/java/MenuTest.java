/*
 * Drives the main menu through the headless phone: its item values and title, the Help and About
 * texts, the sound question and item 12. Each test starts at the main menu and, after each dialog
 * closes, calls Phone.start again to wait until the main menu is back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {

    @Before
    public void mainMenu() {
        Phone.start();
    }

    private static int[] menuValues() {
        // Reads the open dialog's private values array by reflection; the assert compares the
        // whole array, so both the items and their order are checked.
        return (int[]) Phone.get(Phone.dialog(), "values");
    }

    @Test
    public void startReachesTheMainMenu() {
        assertArrayEquals(new int[] {10, 16, 15, 17, 12, 22}, menuValues());
        assertEquals(Resources.getString(38), Phone.get(Phone.dialog(), "title"));
    }

    @Test
    public void helpAndAboutShowTheirTexts() {
        Phone.choose(16);
        Phone.waitForDialog(16);
        assertEquals(Resources.getString(40), Phone.dialogText());
        Phone.press(53);
        Phone.start();
        Phone.choose(17);
        Phone.waitForDialog(14);
        assertTrue(Phone.dialogText(), Phone.dialogText().indexOf("Version 1.0.0") >= 0);
        Phone.press(53);
        Phone.start();
    }

    @Test
    public void soundQuestionSwitchesTheMusic() {
        Phone.choose(15);
        Phone.waitForDialog(15);
        // 8 moves the answer from yes to no
        Phone.press(56);
        Phone.press(53);
        Phone.start();
        assertFalse(SoundPlayer.isEnabled());
        Phone.choose(15);
        Phone.waitForDialog(15);
        // This time the cursor is left where it is and 5 confirms the yes answer, so the music is
        // switched back on.
        Phone.press(53);
        Phone.start();
        assertTrue(SoundPlayer.isEnabled());
    }

    @Test
    public void moreGamesAsksTheHostAndComesBack() {
        Phone.choose(12);
        Phone.start();
        assertEquals(3, Phone.screen());
    }
}
