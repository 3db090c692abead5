/*
 * Plays the game's characters, pickups, souls and doors by putting the hero on cells and waiting
 * on the canvas fields that change. One game, started once at stage 1, is shared by every test.
 * The helpers build on each other: reach refills health and moves the hero, take and talkTo then
 * wait for the object to vanish or a dialog to open, and settle reads every dialog that follows.
 * Tests set and clear entries of collected directly, so a flag left set changes what later stages
 * show.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Dialogs, items, souls and doors, and the whole story from a new game to the end.
 */
public class NpcTest {
    static GameCanvas c;

    @BeforeClass
    public static void startGame() {
        c = Play.toMenu();
        Play.newGame();
    }

    /** Lets a few frames pass and reads any dialog that opened. */
    static void settle() {
        Play.sleep(400);
        // This loops because one dialog can open another: each pass reads a dialog to its end,
        // then waits 300 ms for the next.
        while (c.subMode == 4) {
            Play.readDialog();
            Play.sleep(300);
        }
    }

    /** Walks the hero onto an object's cell, as if reached on foot. */
    static void reach(Npc npc) {
        c.player.health = 10;
        Play.placeHero(npc.tileX, npc.tileY);
    }

    static void take(int kind) {
        Npc npc = Play.objectOfKind(kind);
        assertNotNull("an object of kind " + kind + " on stage " + c.stage, npc);
        reach(npc);
        // An object counts as taken once it leaves the objects vector; the wait is on that object
        // itself, not on its kind.
        Play.until("kind " + kind + " taken", 3000, () -> !c.objects.contains(npc));
        settle();
    }

    static void talkTo(int kind, int firstDialog) {
        reach(Play.objectOfKind(kind));
        Play.until("dialog " + firstDialog, 3000, () -> c.subMode == 4);
        assertEquals(firstDialog, c.dialogIndex);
        settle();
    }

    /** Defeats an enemy and waits for what it drops. */
    static void defeat(Enemy enemy) {
        assertNotNull(enemy);
        Play.defeat(enemy);
        settle();
    }

    static void passDoor(int nextStage) {
        Enemy door = Play.enemyOfKind(0);
        c.player.setState(0);
        Play.placeHero(door.tileX, door.tileY);
        // The door is enemy kind 0. The hero is reset to state 0 before the move, and the wait
        // allows 30 s for the stage to change and come into play.
        Play.until("stage " + nextStage, 30000, () -> c.stage == nextStage && c.gameState == 3);
        settle();
    }

    @Test
    public void reachingACharacterOpensItsDialogOncePerVisit() {
        Play.loadStage(1);
        Npc ning = Play.objectOfKind(10);
        reach(ning);
        Play.until("the dialog", 2000, () -> c.subMode == 4);
        assertEquals(0, c.dialogIndex);
        assertEquals("portrait", 55, c.portraitIndex);
        assertNotNull(c.images[55]);
        // Tries each key in turn until dialogIndex moves past 0, so the check passes whichever of
        // these keys scrolls the dialog.
        int[] keys = {'5', Play.FIRE, Play.DOWN, Play.RIGHT, Play.SOFT_RIGHT};
        for (int i = 0; i < keys.length && c.dialogIndex == 0; ++i) {
            Play.press(keys[i]);
            Play.sleep(300);
        }
        assertTrue("the keys scroll on", c.dialogIndex > 0);
        Play.readDialog();
        Npc portal = Play.objectOfKind(15);
        assertNotNull("dialog 7 puts the portal beside the hero", portal);
        // Moves the hero four columns away and then back onto the character; the second time, no
        // dialog opens.
        Play.placeHero(ning.tileX, ning.tileY - 4);
        reach(ning);
        Play.sleep(500);
        assertEquals("once a visit", 0, c.subMode);
        Play.placeHero(portal.tileX, portal.tileY);
        Play.until("stage 2", 20000, () -> c.stage == 2 && c.gameState == 3);
    }

    @Test
    public void aCharacterWhoseDialogSetItsFlagStaysHidden() {
        // Flag 14 hides character 11 once it is set; clearing it before and after this test keeps
        // the character visible to the story test.
        c.collected[14] = false;
        Play.loadStage(3);
        talkTo(11, 10);
        assertTrue(c.collected[14]);
        Play.loadStage(3);
        assertNull(Play.objectOfKind(11));
        c.collected[14] = false;
    }

    @Test
    public void pickupsGoToTheHero() {
        Play.loadStage(4);
        Hero h = c.player;
        h.health = 3;
        take(1);
        assertEquals(10, h.health);
        // With flag 0 cleared, the next dart counts as a first one: it opens dialog 50 and sets
        // the flag.
        c.collected[0] = false;
        Npc dart = Play.objectOfKind(5);
        reach(dart);
        Play.until("dialog 50", 3000, () -> c.subMode == 4 && c.dialogIndex == 50);
        settle();
        assertTrue(c.collected[0]);
        assertEquals(1, h.stats[2]);
        take(7);
        assertEquals(1, h.stats[3]);
        int lives = h.stats[0];
        take(6);
        take(6);
        assertEquals(lives, h.stats[0]);
        take(3);
        // Kinds 6, 6 and 3 are three meals. The first two leave lives unchanged; the third adds
        // one and puts stats[4] back to 0.
        assertEquals("three meals make a life", lives + 1, h.stats[0]);
        assertEquals(0, h.stats[4]);
    }

    @Test
    public void aDartPastThreeIsLeftLying() {
        Play.loadStage(3);
        // With flag 0 already set and three darts held, touching another dart neither takes it nor
        // raises the count.
        c.collected[0] = true;
        c.player.stats[2] = 3;
        Npc dart = Play.objectOfKind(5);
        reach(dart);
        Play.sleep(500);
        assertTrue(c.objects.contains(dart));
        assertEquals(3, c.player.stats[2]);
    }

    @Test
    public void soulsSetTheNextFlagOfTheirGroupAndOpenTheDoor() {
        Play.loadStage(6);
        c.collected[16] = true;
        c.collected[1] = true;
        c.collected[2] = false;
        c.collected[5] = true;
        // Places a soul three cells along tileY from the hero. With flag 1 set and flag 2 clear,
        // taking the soul sets 2 and leaves 3 alone.
        c.objects.addElement(new Npc(c, c.player, c.player.tileX, c.player.tileY + 3, 17, 0, 0));
        take(17);
        assertTrue("the first clear po flag", c.collected[2]);
        assertFalse(c.collected[3]);
        c.collected[2] = false;
        c.collected[5] = false;

        Play.loadStage(2);
        Enemy door = Play.enemyOfKind(0);
        Play.placeHero(door.tileX, door.tileY);
        Play.sleep(500);
        assertEquals("the door is shut without the hun", 2, c.stage);
        defeat(Play.jarDropping(16));
        reach(Play.objectOfKind(16));
        Play.until("dialog 8", 3000, () -> c.subMode == 4 && c.dialogIndex == 8);
        assertTrue(c.collected[11]);
        assertFalse(c.collected[12]);
        settle();
        // '#' switches subMode to 5, and a second press comes before the walk through the door.
        Play.press('#');
        assertEquals(5, c.subMode);
        Play.press('#');
        passDoor(3);
    }

    @Test
    public void theStoryRunsFromANewGameToTheEnd() {
        Play.quitToMenu();
        Play.newGame();
        // 1: the letter, then the portal.
        talkTo(10, 0);
        Play.placeHero(Play.objectOfKind(15).tileX, Play.objectOfKind(15).tileY);
        Play.until("stage 2", 20000, () -> c.stage == 2 && c.gameState == 3);
        // 2: a jar holds the hun.
        defeat(Play.jarDropping(16));
        take(16);
        passDoor(3);
        // 3: the hun's dialog ends the stage.
        talkTo(11, 10);
        take(16);
        Play.until("stage 4", 20000, () -> c.stage == 4 && c.gameState == 3);
        settle();
        // 4
        talkTo(13, 13);
        talkTo(12, 14);
        passDoor(5);
        // 5: the Dragon King's blade, then the third hun.
        defeat(Play.enemyOfKind(14));
        assertEquals(1, c.player.stats[1]);
        take(16);
        passDoor(6);
        assertEquals("the blade is carried on", 1, c.player.stats[1]);
        // 6
        talkTo(13, 25);
        talkTo(11, 26);
        defeat(Play.enemyOfKind(10));
        take(17);
        passDoor(7);
        // 7: the vampire and a jar give two po; the door wipes to stage 8.
        defeat(Play.jarDropping(17));
        take(17);
        defeat(Play.enemyOfKind(15));
        assertTrue(c.collected[8]);
        take(17);
        assertTrue(c.collected[3]);
        passDoor(8);
        // 8
        talkTo(13, 38);
        take(17);
        take(17);
        defeat(Play.jarDropping(17));
        take(17);
        assertTrue(c.collected[6]);
        passDoor(9);
        // 9: the corridor's far end.
        Play.placeHero(c.player.tileX, c.map.mapColumns - 3);
        Play.until("stage 10", 30000, () -> c.stage == 10 && c.gameState == 3);
        // 10
        defeat(Play.enemyOfKind(16));
        take(17);
        assertTrue(c.collected[7]);
        passDoor(11);
        // 11: the last boss's fall ends the game.
        talkTo(10, 43);
        talkTo(11, 45);
        defeat(Play.enemyOfKind(17));
        assertTrue(c.collected[9]);
        // After the last boss falls, subMode 3 shows the end banner, and SOFT_RIGHT returns to the
        // menu.
        Play.until("the end banner", 5000, () -> c.subMode == 3);
        Play.press(Play.SOFT_RIGHT);
        Play.until("the menu", 5000, () -> c.gameState == 1);
    }
}
