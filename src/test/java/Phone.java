import java.lang.reflect.Field;

import org.microemu.app.Headless;

// Starts the game in MicroEmulator's headless host, once a test JVM, and reads GameCanvas's state.
final class Phone {
    /**
     * The emulator is launched once a JVM; later calls only wait for the main menu.
     */
    private static boolean started;

    /**
     * synchronized so two callers cannot both launch it.
     */
    static synchronized void start() {
        if (!started) {
            started = true;
            Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", "nanny.jad", "Midlet"});
            // after the splash, the cover and the loading bar: the sound question
            waitForDialog(7);
            press(53);
        }
        // Every call waits for screen 3 with dialog 3 open, whatever screen was left before.
        waitFor("the main menu", new Condition() {
            public boolean holds() {
                return screen() == 3 && dialogKind() == 3;
            }
        });
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(String what, Condition condition) {
        // 20 s of real time, then a failure naming the screen and dialog seen.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; screen " + screen()
                        + ", dialog " + dialogKind());
            }
            sleep(20);
        }
    }

    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Rethrown unchecked so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }

    static Object get(Class owner, String name) {
        try {
            // Declared in owner itself, not inherited; static only, as the field is read from
            // null.
            Field f = owner.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void set(Class owner, String name, Object value) {
        try {
            Field f = owner.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static int screen() {
        // currentScreen is an int array; element 0 is the screen shown.
        return ((int[]) get(GameCanvas.class, "currentScreen"))[0];
    }

    static MenuDialog dialog() {
        return (MenuDialog) get(GameCanvas.class, "dialog");
    }

    static int dialogKind() {
        MenuDialog d = dialog();
        return d == null ? -1 : d.getKind();
    }

    static String dialogText() {
        MenuDialog d = dialog();
        Object message = get(d, "message");
        String[] lines = (String[]) get(d, "lines");
        // A message wins over the lines; the lines are joined with single spaces.
        if (message != null) {
            return (String) message;
        }
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            text.append(i > 0 ? " " : "").append(lines[i]);
        }
        return text.toString();
    }

    static Object get(Object owner, String name) {
        try {
            // The field must be declared in the object's own runtime class.
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // a key pressed and let go, once the open dialog (if any) takes keys
    static void press(int key) {
        waitFor("a dialog that takes keys", new Condition() {
            public boolean holds() {
                // No dialog counts as ready; an open one takes keys only while keyInputSource is
                // 1.
                return dialog() == null
                        || dialog().isOpen() && ((Byte) get(GameCanvas.class, "keyInputSource")).byteValue() == 1;
            }
        });
        GameCanvas canvas = (GameCanvas) get(GameCanvas.class, "instance");
        canvas.keyPressed(key);
        // 120 ms after each event, so the game thread sees the press and the release apart.
        sleep(120);
        canvas.keyReleased(key);
        sleep(120);
    }

    // chooses the menu item whose value is id
    static void choose(int id) {
        waitFor("an open menu", new Condition() {
            public boolean holds() {
                return dialog() != null && dialog().isOpen();
            }
        });
        // Presses 8 at most 11 times, then gives up.
        for (int i = 0; dialog().getSelectedValue() != id; i++) {
            if (i > 10) {
                throw new AssertionError("no menu item " + id);
            }
            press(56);
            // the cursor moves when the dialog is painted
            sleep(150);
        }
        press(53);
    }

    static void waitForDialog(final int kind) {
        waitFor("dialog " + kind, new Condition() {
            public boolean holds() {
                return dialogKind() == kind && dialog().isOpen();
            }
        });
    }

    // a level loaded as the loading bar loads it (GameCanvas screen 2, target 5), not yet started
    static GameScene2 level(int sceneType, int levelIndex) {
        // -1 so the scene builds its stage anew.
        StageController.stage = -1;
        GameScene2.levelIndex = levelIndex;
        GameScene2 scene = GameScene2.createScene(sceneType);
        // All 21 phases, 0 to 100 in 5s.
        for (int progress = 0; progress <= 100; progress += 5) {
            scene.setPhase(progress);
        }
        return scene;
    }

    // the level's clock from 'from' to 'to' in frames of 40 ms; the time it stopped at, at its end or at 'to'
    static int play(GameScene2 scene, int from, int to) {
        int time = from;
        // Returns the time of the frame that ended the level, or the first time not below 'to'.
        while (time < to && !scene.update(time)) {
            time += 40;
        }
        return time;
    }

    // a key pressed and let go at the level's next two frames
    static int key(GameScene2 scene, int time, int key) {
        // Pressed on the first frame, let go on the second; the time after both is returned.
        GameScene2.setPending(key, 2147483642);
        scene.update(time);
        GameScene2.setPending(2147483642, key);
        scene.update(time + 40);
        return time + 80;
    }
}
