/*
 * Saves step 2 by quitting through item 22 with the file record store under a fresh temporary
 * home. It then starts a second JVM on the same home, in which JUnit runs the nested test: that
 * test chooses item 9 and expects screen 13 with scene 36. The parent only checks the child's exit
 * code, and the child's output goes to again.log in that home.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;
import org.microemu.app.Headless;

// The progress kept in MicroEmulator's file record store (under user.home), across a start of the game again.
public class ProgressTest {

    /**
     * Unlike Phone.start, this starts a new host on each call with the file-backed record store,
     * answers the sound question and ends at dialog 3.
     */
    private static void startTheGame() {
        Headless.main(new String[] {"--rms", "file", "--usesystemclassloader", "--propertiesjad", "nanny.jad", "Midlet"});
        Phone.waitForDialog(7);
        Phone.press(53);
        Phone.waitForDialog(3);
    }

    @Test
    public void continueResumesAtTheSavedStepAfterTheGameStartsAgain() throws Exception {
        // createTempFile gives a unique name; the file is deleted and a directory is made in its
        // place.
        File home = File.createTempFile("nanny", "");
        home.delete();
        home.mkdirs();
        System.setProperty("user.home", home.getPath());
        startTheGame();
        // the player is at step 2, the room mini-game, and leaves
        Phone.set(GameCanvas.class, "currentLevel", new Integer(2));
        Phone.set(GameCanvas.class, "offerTutorial", Boolean.FALSE);
        Phone.choose(22);
        Phone.waitForDialog(12);
        Phone.press(53);
        Phone.waitFor("the end of the game", new Phone.Condition() {
            public boolean holds() {
                return Phone.screen() == 0;
            }
        });

        // the game again, in a VM of its own
        Process again = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "-Duser.home=" + home.getPath(),
                "org.junit.runner.JUnitCore", "ProgressTest$StartedAgain").redirectErrorStream(true)
                .redirectOutput(new File(home, "again.log")).start();
        assertEquals(0, again.waitFor());
    }

    public static class StartedAgain {
        @Test
        public void continueGoesToTheSavedStep() {
            startTheGame();
            Phone.choose(9);
            Phone.waitFor("the mini-game", new Phone.Condition() {
                public boolean holds() {
                    return Phone.screen() == 13;
                }
            });
            assertEquals(36, GameScene.scene);
        }
    }
}
