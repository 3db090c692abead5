/*
 * Runs the save round trip end to end: a first MIDlet run starts from an empty user.home, frees
 * stage 2's hun, walks through the door into stage 3 and then shuts the MIDlet down. A second run,
 * started in the same home, must offer Continue and resume there. A new game must then drop both
 * the stage and the soul flag.
 */
import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

/**
 * A stage change saves record 1 of "lz3"; after the MIDlet is started again Continue
 * resumes the saved stage with its souls, and a new game clears them.
 */
public class ContinueTest {

    @Test
    public void continueResumesTheSavedStageAfterARestart() throws Exception {
        // The temp file is deleted and remade as a directory, so user.home points at a new, empty
        // folder before the first start.
        File home = File.createTempFile("home", "");
        home.delete();
        home.mkdirs();
        System.setProperty("user.home", home.getPath());
        GameCanvas c = Play.start("file");
        Play.until("the menu", 20000, () -> c.gameState == 1);
        Play.sleep(600);
        Play.newGame();
        Play.loadStage(2);
        Play.defeat(Play.jarDropping(16));
        Play.until("the hun", 3000, () -> Play.objectOfKind(16) != null);
        Npc hun = Play.objectOfKind(16);
        // Touching the hun runs Npc.takeSoul(11, 13), which sets the first clear flag,
        // collected[11], and starts dialog 8; readDialog clears it before the door.
        Play.placeHero(hun.tileX, hun.tileY);
        Play.readDialog();
        Enemy door = Play.enemyOfKind(0);
        // The door sets triggered, and Hero.leaveStage calls nextLevel and sets gameState 5, the
        // step that saves stage 3.
        Play.placeHero(door.tileX, door.tileY);
        Play.until("stage 3", 20000, () -> c.stage == 3 && c.gameState == 3);
        Play.quitToMenu();
        Play.press(Play.UP);
        Play.sleep(400);
        Play.press(Play.FIRE);
        // The wait ends only once Play.midlet() no longer returns a GameMidlet.
        Play.until("the MIDlet to go", 5000, () -> !(Play.midlet() instanceof GameMidlet));

        GameCanvas again = Play.start("file");
        Play.until("the menu", 20000, () -> again.gameState == 1);
        assertTrue(again.saveExists);
        Play.sleep(600);
        Play.press(Play.DOWN);
        Play.sleep(400);
        // With saveExists true, one DOWN moves the menu to item 1, Continue.
        assertEquals("Continue shows", 1, again.menuState);
        Play.press(Play.FIRE);
        Play.until("the saved stage", 20000, () -> again.gameState == 3);
        assertEquals(3, again.stage);
        assertTrue("the hun of stage 2", again.collected[11]);

        Play.quitToMenu();
        Play.press(Play.LEFT);
        Play.sleep(400);
        Play.newGame();
        assertEquals(1, again.stage);
        assertFalse("a new game clears the souls", again.collected[11]);
    }
}
