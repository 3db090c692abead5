/*
 * Drives the menu through keys in four tests that JUnit runs in name order against one MIDlet. a_
 * starts the MIDlet with an in-memory record store, so no save exists. Each later test starts from
 * the menu entry the one before it left: b_ ends on entry 0, c_ on entry 3, and d_ moves down from
 * there to exit. Renaming or reordering the tests breaks that chain.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Start, menu moves, help and about, exit; one MIDlet for the class, in this order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    @Test
    public void a_startShowsThreeSplashesThenTheMenu() {
        GameCanvas c = Play.start("memory");
        boolean[] seen = new boolean[3];
        long end = System.currentTimeMillis() + 20000;
        while (c.gameState == 0 && System.currentTimeMillis() < end) {
            // Only indices 0 to 2 fit in seen, and an index counts only once image slot 0 is
            // loaded.
            if (c.splashIndex <= 2 && c.images[0] != null) {
                seen[c.splashIndex] = true;
            }
            Play.sleep(10);
        }
        assertTrue(seen[0] && seen[1] && seen[2]);
        Play.until("the menu", 5000, () -> c.gameState == 1);
        assertEquals(0, c.menuState);
        for (int slot : new int[]{0, 3, 4, 5}) {
            assertNotNull("menu image " + slot, c.images[slot]);
        }
        assertFalse(c.saveExists);
    }

    @Test
    public void b_menuMovesWrapAndSkipContinueWithoutASave() {
        GameCanvas c = Play.canvas;
        Play.sleep(600);
        // From entry 0, DOWN visits 2, 3 and 5 and then wraps to 0, skipping 1 and 4 while no save
        // exists; LEFT walks the same cycle backwards.
        int[] down = {2, 3, 5, 0};
        for (int expected : down) {
            Play.press(Play.DOWN);
            Play.sleep(400);
            assertEquals(expected, c.menuState);
        }
        int[] up = {5, 3, 2, 0};
        for (int expected : up) {
            Play.press(Play.LEFT);
            Play.sleep(400);
            assertEquals(expected, c.menuState);
        }
    }

    @Test
    public void c_helpAndAboutPagesTurnAndReturn() {
        GameCanvas c = Play.canvas;
        Play.press(Play.RIGHT);
        Play.sleep(400);
        Play.press(Play.FIRE);
        assertEquals(10, c.menuState);
        Play.press('5');
        assertEquals(8, c.textIndex);
        Play.press(Play.FIRE);
        Play.press(Play.FIRE);
        // Two FIRE presses leave the help pages, and back on entry 2 the page index has reset to
        // 0.
        Play.until("the help entry", 2000, () -> c.menuState == 2);
        assertEquals(0, c.textIndex);
        Play.sleep(400);
        Play.press(Play.DOWN);
        Play.sleep(400);
        Play.press(Play.FIRE);
        assertEquals(11, c.menuState);
        Play.press(Play.SOFT_RIGHT);
        assertEquals(3, c.menuState);
    }

    @Test
    public void d_exitSavesAndDestroysTheMidlet() throws Exception {
        GameCanvas c = Play.canvas;
        Play.sleep(400);
        Play.press(Play.DOWN);
        Play.sleep(400);
        assertEquals(5, c.menuState);
        Play.press(Play.FIRE);
        Play.until("the MIDlet to go", 5000, () -> !(Play.midlet() instanceof GameMidlet));
        assertFalse(c.running);
        // Exiting writes a save even with the in-memory store.
        assertTrue(c.saveExists);
    }
}
