import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: runs the real GameMidlet in MicroEmulator without a display and plays it through
 * keys, as a player would, on the game's own 100 ms frames.
 */
public class Play {
    /**
     * Key codes the canvas receives for the soft keys and directions. Digits and '#' are sent as
     * their characters.
     */
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    public static GameCanvas canvas;

    /**
     * Starts the MIDlet and waits for its canvas. rms is "memory", or "file" to keep the save
     * record under user.home for a later start.
     */
    public static GameCanvas start(String rms) {
        // With the system class loader, the MIDlet's classes are the test's own, so the instanceof
        // check and cast to GameCanvas can hold.
        Headless.main(new String[]{"--usesystemclassloader", "--rms", rms, "--quiet", "--device", "org/microemu/device/large/device.xml", "GameMidlet"});
        // midlet() is null until the emulator has started one, hence the check before getDisplay.
        until("the canvas", 20000, () -> midlet() != null && Display.getDisplay(midlet()).getCurrent() instanceof GameCanvas);
        canvas = (GameCanvas) Display.getDisplay(midlet()).getCurrent();
        return canvas;
    }

    public static MIDlet midlet() {
        return (MIDlet) MIDletBridge.getCurrentMIDlet();
    }

    /** Starts the MIDlet and waits until the main menu takes keys. */
    public static GameCanvas toMenu() {
        start("memory");
        until("the menu", 20000, () -> canvas.gameState == 1);
        sleep(600);
        return canvas;
    }

    public interface Condition {
        boolean holds();
    }

    /**
     * Polls every 20 ms. The AssertionError reports as a test failure naming what timed out.
     */
    public static void until(String what, long millis, Condition condition) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Holds a key for a few frames, then leaves the game a frame to see its release. */
    public static void press(int key) {
        hold(key, 250);
    }

    public static void hold(int key, long millis) {
        // The handlers run on the test thread. 250 ms spans two or three 100 ms frames, and the
        // 150 ms after release lets another frame see it.
        canvas.keyPressed(key);
        sleep(millis);
        canvas.keyReleased(key);
        sleep(150);
    }

    /** A new game from the menu: start, skip the story, wait for stage 1 in play. */
    public static void newGame() {
        press(FIRE);
        // FIRE on menu entry 0 opens the story (state -1). A second FIRE skips it.
        until("the story", 5000, () -> canvas.gameState == -1);
        press(FIRE);
        until("stage 1", 20000, () -> canvas.gameState == 3);
    }

    /** Pauses play and leaves to the menu from the pause overlay. */
    public static void quitToMenu() {
        // SOFT_RIGHT pauses play, and SOFT_LEFT on the pause overlay leaves to the menu.
        press(SOFT_RIGHT);
        press(SOFT_LEFT);
        until("the menu", 5000, () -> canvas.gameState == 1);
        sleep(600);
    }

    /** Loads a stage as the game-over retry does, and waits until it is played. */
    public static void loadStage(int stage) {
        // The stage is switched only from play or the menu, never mid-load. subMode 0 drops any
        // dialog or pause, and gameState 4 makes the game load canvas.stage.
        until("a stage in play or the menu", 30000, () -> canvas.gameState == 3 || canvas.gameState == 1);
        canvas.subMode = 0;
        canvas.stage = stage;
        canvas.gameState = 4;
        until("stage " + stage, 20000, () -> canvas.gameState == 3 && canvas.player != null);
        sleep(200);
    }

    /**
     * Puts the hero's feet on the centre of a cell while its updates are paused; the hero's own
     * update brings the view after it.
     */
    public static void placeHero(int row, int column) {
        int mode = canvas.subMode;
        // subMode 1 pauses updates. 150 ms lets a running frame finish before the hero is moved.
        canvas.subMode = 1;
        sleep(150);
        Hero hero = canvas.player;
        hero.speedY = 0;
        hero.setState(0);
        // Cell centre in screen space: column 3 with scrollX 20 gives 3*16+8-20 = 36.
        hero.screenX = column * 16 + 8 - canvas.scrollX;
        hero.screenY = row * 16 + 8 - canvas.scrollY;
        // The old mode comes back, and 300 ms lets the hero's update move the view.
        canvas.subMode = mode;
        sleep(300);
    }

    /** Presses 5 until the dialog box closes. */
    public static void readDialog() {
        until("a dialog", 5000, () -> canvas.subMode == 4);
        // Up to 200 presses of about 400 ms each, roughly 80 s, before the dialog is deemed stuck.
        for (int i = 0; i < 200 && canvas.subMode == 4; ++i) {
            press('5');
        }
        if (canvas.subMode == 4) {
            throw new AssertionError("dialog " + canvas.dialogIndex + " did not end");
        }
    }

    public static Enemy enemyOfKind(int kind) {
        for (int i = 0; i < canvas.enemies.size(); ++i) {
            Enemy enemy = (Enemy) canvas.enemies.elementAt(i);
            if (enemy.kind == kind) {
                return enemy;
            }
        }
        return null;
    }

    public static Enemy jarDropping(int dropType) {
        for (int i = 0; i < canvas.enemies.size(); ++i) {
            Enemy enemy = (Enemy) canvas.enemies.elementAt(i);
            if (enemy.kind == 1 && enemy.dropType == dropType) {
                return enemy;
            }
        }
        return null;
    }

    public static Npc objectOfKind(int kind) {
        for (int i = 0; i < canvas.objects.size(); ++i) {
            Npc npc = (Npc) canvas.objects.elementAt(i);
            if (npc.kind == kind) {
                return npc;
            }
        }
        return null;
    }

    /**
     * Stands the hero beside the enemy, facing it, and swings the sword until it is gone, keeping
     * the hero's health up; dialogs that start on the way are read.
     */
    public static void defeat(Enemy enemy) {
        long end = System.currentTimeMillis() + 90000;
        while (canvas.enemies.contains(enemy)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("enemy kind " + enemy.kind + " still stands");
            }
            if (canvas.subMode == 4) {
                readDialog();
                continue;
            }
            canvas.player.health = 10;
            // Two columns left of the enemy, with direction 0 facing it. Health is refilled every
            // swing, and the loop gives up after 90 s.
            placeHero(enemy.tileX, enemy.tileY - 2);
            canvas.player.direction = 0;
            press('5');
        }
    }
}
