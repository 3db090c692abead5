/*
 * Checks stage loading in two tests that run in name order against one MIDlet. a_ starts a new
 * game from the menu. b_ reuses that running game to load each of the 11 stages in turn through
 * Play.loadStage.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A new game reaches stage 1 in play, and every stage loads its map and roster.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StageTest {

    @Test
    public void a_newGameScrollsTheStoryThenPlaysStageOne() {
        GameCanvas c = Play.toMenu();
        Play.press(Play.FIRE);
        Play.until("the story", 5000, () -> c.gameState == -1);
        assertEquals(1, c.stage);
        Play.sleep(500);
        // Half a second later the story is still running, so only the SOFT_LEFT below moves on,
        // through the spinner state 2 and into play.
        assertEquals("the story scrolls until a key skips it", -1, c.gameState);
        Play.press(Play.SOFT_LEFT);
        Play.until("the spinner", 5000, () -> c.gameState == 2);
        Play.until("stage 1", 20000, () -> c.gameState == 3);
        assertNotNull("spinner image", c.images[13]);
        Play.sleep(300);
        assertNotNull(c.map);
        assertNotNull(c.player);
        assertNotNull("HUD weapon icons", c.images[11]);
        assertNotNull("HUD health bar", c.images[12]);
        // The hero must start inside a view 240 pixels wide, between 60 and 260 pixels down.
        assertTrue(c.player.screenX > 0 && c.player.screenX < 240 && c.player.screenY > 60 && c.player.screenY < 260);
        assertEquals(1, c.objects.size());
    }

    @Test
    public void b_everyStageLoadsItsMapAndRosterOnFloors() {
        GameCanvas c = Play.canvas;
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Captures the game's printed output, so a loadMap error line fails the stage and shows up
        // in the failure message.
        System.setOut(new PrintStream(log, true));
        try {
            for (int stage = 1; stage <= 11; ++stage) {
                Play.loadStage(stage);
                assertFalse("stage " + stage + ": " + log, log.toString().contains("loadMap error"));
                assertTrue(c.map.mapColumns >= 17 && c.map.mapRows >= 22);
                // Stage 9 alone may have no enemies or objects.
                assertTrue("stage " + stage + " has a roster", stage == 9 || c.enemies.size() + c.objects.size() > 0);
                for (int i = 0; i < c.enemies.size(); ++i) {
                    Enemy e = (Enemy) c.enemies.elementAt(i);
                    // Every enemy and object must stand on a tile of value 1, the floor value this
                    // test checks for.
                    assertEquals("stage " + stage + " enemy at " + e.tileX + "," + e.tileY, 1, c.map.getTile(e.tileX, e.tileY));
                }
                for (int i = 0; i < c.objects.size(); ++i) {
                    Npc n = (Npc) c.objects.elementAt(i);
                    assertEquals("stage " + stage + " object at " + n.tileX + "," + n.tileY, 1, c.map.getTile(n.tileX, n.tileY));
                }
                assertTrue("the hero starts on a floor", c.player.onGround());
            }
        } finally {
            // Restored in finally, so a failed stage does not leave standard output captured.
            System.setOut(out);
        }
    }
}
