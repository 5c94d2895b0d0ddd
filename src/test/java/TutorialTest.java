/*
 * Plays the game's tutorial as a simulated player and checks that it ends at the first level. The
 * test starts the phone, picks a menu entry and waits for the tutorial screen. It then polls every
 * 100 ms, calling step() until StageController.stage becomes Integer.MAX_VALUE or four minutes
 * pass. step() reads the static object and segment arrays of GameScene2 and StageController and
 * answers with key presses or a cursor tap through act().
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TutorialTest {

    /**
     * Setting the drag start to the cursor point makes the press land as a tap with no drag; the
     * 400 ms sleep lets the game respond before the next step.
     */
    private static void act(int x, int y) {
        GameScene2.cursorX = GameScene2.dragStartX = x;
        GameScene2.cursorY = GameScene2.dragStartY = y;
        Phone.press(53);
        Phone.sleep(400);
    }

    private static GameScene2 scene() {
        return (GameScene2) Phone.get(GameCanvas.class, "scene");
    }

    // one step of a player who closes each message and does what it says
    private static void step() {
        // An open dialog of kind 24 is only closed this step; nothing else is done.
        if (Phone.dialogKind() == 24) {
            Phone.press(53);
            return;
        }
        // The loop below walks o in strides of 36, so each object is a 36-int record and
        // playerIndex is where the player's record starts.
        int[] o = GameScene2.objects;
        int nanny = GameScene2.playerIndex;
        if (StageController.stage == 10) {
            // At stage 10 the keys 2, 8, 4 and 6 are pressed once each, in that order.
            Phone.press(50);
            Phone.press(56);
            Phone.press(52);
            Phone.press(54);
        } else if (StageController.stage == 65) {
            int coin = GameScene2.coins[0];
            act(GameScene2.spots[coin], GameScene2.spots[coin + 1] - 7);
        } else if (o[nanny + 15] == 4) {
            // Each 5-int record is a key, then x, y, width and height; the tap goes to the centre,
            // e.g. x 10 and width 20 give 20, and only the first usable box is tapped.
            int[] boxes = StageController.roadSegments;
            for (int i = 0; i < boxes.length; i += 5) {
                if (scene().canUse(boxes[i], o[o[nanny + 26] + 22])) {
                    act(boxes[i + 1] + boxes[i + 3] / 2, boxes[i + 2] + boxes[i + 4] / 2);
                    return;
                }
            }
        } else if (o[nanny + 15] == 9 && o[nanny + 26] >= 0) {
            // Unlike the branch above, every matching record is tapped, with no early return.
            int[] things = StageController.wallSegments;
            for (int i = 0; i < things.length; i += 5) {
                if (things[i] == scene().getSlot(o[o[nanny + 26] + 22])) {
                    act(things[i + 1] + things[i + 3] / 2, things[i + 2] + things[i + 4] / 2);
                }
            }
        } else {
            // Every 36-int record whose fields 1 and 15 hold 1 and 7 is tapped 10 above its stored
            // y.
            for (int i = 0; i < o.length; i += 36) {
                if (o[i + 1] == 1 && o[i + 15] == 7) {
                    act(o[i + 3], o[i + 4] - 10);
                }
            }
        }
    }

    @Test
    public void theTutorialTeachesTheRoomAndLeadsToTheFirstLevel() {
        Phone.start();
        Phone.choose(10);
        Phone.waitForDialog(19);
        Phone.press(53);
        Phone.waitFor("the tutorial", new Phone.Condition() {
            public boolean holds() {
                return Phone.screen() == 5 && StageController.stage > 0;
            }
        });
        // seen keeps the highest stage reached; the inner check skips Integer.MAX_VALUE because
        // stage can change after the loop condition is read.
        int seen = 0;
        long end = System.currentTimeMillis() + 240000;
        while (StageController.stage != Integer.MAX_VALUE && System.currentTimeMillis() < end) {
            if (StageController.stage > seen && StageController.stage != Integer.MAX_VALUE) {
                seen = StageController.stage;
            }
            if (Phone.dialog() == null || Phone.dialog().isOpen()) {
                step();
            }
            Phone.sleep(100);
        }
        // Passes only if 70 was the highest stage seen before the tutorial ended.
        assertEquals(70, seen);
        // the help hint once, then the menu before the first level
        Phone.waitForDialog(20);
        Phone.press(53);
        Phone.waitForDialog(5);
        assertEquals(0, ((Integer) Phone.get(GameCanvas.class, "currentLevel")).intValue());
    }
}
