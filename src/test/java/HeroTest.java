/*
 * Drives the hero with real key presses inside one running MIDlet that every test shares.
 * startGame reaches the menu and begins a new game once. Each test then loads the stage it needs
 * and sets the hero on chosen cells. It then waits on fields that Hero, Enemy and GameCanvas
 * change from frame to frame.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The hero's moves, fights, hurts, soul count, pause and leaving a stage, each on a stage
 * loaded for it in one running MIDlet.
 */
public class HeroTest {
    /**
     * Shared by all tests; JUnit fixes no method order, so each test loads its own stage instead
     * of relying on an earlier test.
     */
    static GameCanvas c;

    @BeforeClass
    public static void startGame() {
        c = Play.toMenu();
        Play.newGame();
        // The sword lesson (dialog 49) is taken as read, so no enemy stops play with it.
        c.collected[10] = true;
    }

    static int worldX() {
        return c.player.worldX();
    }

    static int worldY() {
        return c.player.worldY();
    }

    @Test
    public void movingWalksRunsJumpsCrouchesAndTheViewFollows() {
        Play.loadStage(1);
        Hero h = c.player;
        int x = worldX();
        Play.hold(Play.RIGHT, 250);
        assertTrue("walks right", worldX() > x);
        // A multiple of 6 holds whether the hold stayed a walk (6 a frame) or passed four held
        // frames into a run (12 a frame).
        assertEquals(0, (worldX() - x) % 6);
        // Pressed without release, 6 keeps heldFrames climbing past 4, so control chooses action
        // 2.
        c.keyPressed('6');
        Play.until("a run", 3000, () -> h.action == 2);
        // from is read only after the run has begun, so every later step is 12 and the difference
        // stays a multiple of 12.
        int from = worldX();
        Play.until("a step", 1000, () -> worldX() != from);
        assertEquals("runs 12 a frame", 0, (worldX() - from) % 12);
        c.keyReleased('6');
        Play.hold(Play.LEFT, 3000);
        assertEquals("stops one and a half tiles inside the map", 24, worldX());
        assertEquals("the view stops one tile inside", c.minScrollX, c.scrollX);
        int y = worldY();
        Play.press('2');
        // A jump sets speedY to -28 and fall adds 4 in the same update, so the first frame already
        // lifts the feet by 24.
        assertTrue("jumps up", worldY() < y);
        Play.until("landing", 3000, () -> h.onGround());
        // fall stops on the first floor centre line crossed going down, so the jump returns to the
        // same line y.
        assertEquals(y, worldY());
        x = worldX();
        // '3' sets speedX to 6; in the air control keeps calling moveAcross(speedX), so the
        // landing lies to the right.
        Play.press('3');
        Play.until("landing", 3000, () -> h.onGround());
        assertTrue("jumps up-right", worldX() > x);
        assertEquals(y, worldY());
        c.keyPressed(Play.DOWN);
        Play.until("a crouch", 1000, () -> h.action == 5);
        // A crouch lasts only while the key is down: the next grounded frame with no key calls
        // setAction(0).
        c.keyReleased(Play.DOWN);
        Play.until("standing", 1000, () -> h.action == 0);
    }

    @Test
    public void fallsThroughAirAndLandsOnTheFirstFloorBelow() {
        Play.loadStage(2);
        // Rows 5 and 7 to 12 of stage 2 are floors; the hero dropped between 5 and 7 lands on 7.
        Play.placeHero(6, 20);
        // If the feet start at 104, row 6's centre line, speedY grows 4, 8, 12. The third step's
        // target of 128 crosses row 7's line at 120, and the feet snap there.
        Play.until("landing", 3000, () -> c.player.onGround());
        assertEquals(7, c.player.tileX);
        // onGround needs (y & 15) == 8, the cell's centre line: 7 * 16 + 8 = 120.
        assertEquals(7 * 16 + 8, worldY());
        // Jumping passes up through floors and lands on the highest floor under its top, five
        // rows up.
        Play.placeHero(12, 20);
        Play.until("standing", 2000, () -> c.player.onGround());
        // From row 12's line, 200, the rise is 24 + 20 + 16 + 12 + 8 + 4 = 84, topping out at 116.
        // The first downward step, to 120, crosses row 7's line.
        Play.press(Play.UP);
        Play.until("landing", 3000, () -> c.player.onGround());
        assertEquals(7, c.player.tileX);
        // The view follows the hero up and down as far as the map lets it.
        assertEquals(Math.max(c.minScrollY, worldY() - 200), c.scrollY);
    }

    @Test
    public void fightingHitsStaggersAndKillsAndAJarDrops() {
        Play.loadStage(3);
        Enemy boy = Play.enemyOfKind(3);
        // dropType 1 is the Npc kind of the health pickup that objectOfKind(1) looks for below.
        assertEquals(1, boy.dropType);
        for (int i = 0; i < 20 && boy.health == boy.maxHealth; ++i) {
            Play.placeHero(boy.tileX, boy.tileY - 2);
            // Direction 0 faces the larger column, where the boy stands two columns on.
            c.player.direction = 0;
            c.keyPressed('5');
            // A blow from the boy can hurt the hero first; the swing follows once the hurt is over.
            Play.until("a swing", 3000, () -> c.player.action == 6);
            c.keyReleased('5');
            Play.until("the swing's end", 1000, () -> c.player.action != 6 || boy.health < boy.maxHealth);
        }
        assertTrue("hit", boy.health < boy.maxHealth);
        assertTrue("staggers unless attacking", boy.state == 3 || boy.state == 2);
        Play.defeat(boy);
        Npc drop = Play.objectOfKind(1);
        assertNotNull("the enemy's drop", drop);
        // Npc.update drops a pickup row by row but never changes its column.
        assertEquals(boy.tileY, drop.tileY);
        Play.loadStage(2);
        Play.defeat(Play.jarDropping(1));
        assertNotNull("the jar's item", Play.objectOfKind(1));
    }

    @Test
    public void starCyclesTheWeaponsTheHeroHasAndDartsAreSpent() {
        Play.loadStage(2);
        Hero h = c.player;
        Play.press('*');
        // With no darts, scrolls or blade, nextWeapon's loop comes round to the sword.
        assertEquals("only the sword", 0, h.weaponIndex);
        h.stats[2] = 1;
        h.stats[3] = 1;
        h.stats[1] = 1;
        int[] cycle = {1, 2, 3, 0};
        for (int weapon : cycle) {
            Play.press('*');
            assertEquals(weapon, h.weaponIndex);
        }
        Play.press('*');
        // After the sword the cycle starts again at darts.
        assertEquals(1, h.weaponIndex);
        Enemy bat = Play.enemyOfKind(2);
        Play.placeHero(bat.tileX, bat.tileY - 3);
        h.direction = 0;
        Play.press('5');
        Play.until("the dart's hit", 2000, () -> bat.health < bat.maxHealth);
        assertEquals(0, h.stats[2]);
        // attack spends the last dart and resets weaponIndex to 0 at once, while the dart is still
        // flying.
        assertEquals("no darts left, back to the sword", 0, h.weaponIndex);
        h.stats[1] = 0;
        Play.press('*');
        Play.press('*');
        // With stats[1] at 0, each press passes over darts, scrolls and blade and stops back on
        // the sword.
        assertEquals("no blade before the Dragon King falls", 0, h.weaponIndex);
    }

    @Test
    public void hazardsAndEnemiesHurtAndLivesRunOutToGameOver() {
        Play.loadStage(2);
        Hero h = c.player;
        Play.placeHero(19, 40);
        Play.until("standing", 2000, () -> h.onGround());
        // Hero.update tests the cell one row above its own, so a hazard at row 18 hurts the hero
        // standing in row 19.
        c.map.setTile(18, 40, h.hazardTiles[0]);
        Play.until("a hurt", 2000, () -> h.action == 14);
        assertEquals(9, h.health);
        // takeHit returns at once while action 14 plays, so the 3 damage is ignored.
        h.takeHit(3, 0);
        assertEquals("no hit while hurt", 9, h.health);
        Play.until("the hurt's end", 2000, () -> h.action != 14);
        // Each hurt frame moves the hero 6 back from the way it faces.
        assertTrue("knocked back out of the hazard", h.tileY < 40);
        h.health = 1;
        Play.placeHero(19, 40);
        Play.until("a lost life", 3000, () -> h.action == 15);
        assertEquals(2, h.stats[0]);
        // Health 1 minus 1 reaches 0: a life goes (3 to 2), health refills to 10 and action 15
        // plays.
        assertEquals(10, h.health);
        h.stats[0] = 1;
        h.health = 1;
        Play.placeHero(19, 40);
        Play.until("game over", 5000, () -> c.subMode == 2);
        Play.press(Play.SOFT_LEFT);
        // The retry builds a new Hero whose reset gives three lives on the same stage.
        Play.until("the retry", 20000, () -> c.gameState == 3 && c.player != h);
        assertEquals(2, c.stage);
        assertEquals(3, c.player.stats[0]);

        Enemy bat = Play.enemyOfKind(2);
        long end = System.currentTimeMillis() + 30000;
        // The hero is set above the bat every 500 ms until a blow lands or 30 seconds pass.
        while (c.player.health == 10 && System.currentTimeMillis() < end) {
            Play.placeHero(bat.tileX, bat.tileY - 1);
            Play.sleep(500);
        }
        assertTrue("an enemy's attack lowers health", c.player.health < 10);

        c.map.setTile(18, 40, c.player.hazardTiles[0]);
        c.player.stats[0] = 1;
        c.player.health = 1;
        Play.placeHero(19, 40);
        Play.until("game over", 5000, () -> c.subMode == 2);
        Play.press(Play.SOFT_RIGHT);
        Play.until("the menu", 5000, () -> c.gameState == 1);
    }

    @Test
    public void hashShowsTheSoulCountAndReturns() {
        Play.loadStage(2);
        Play.press('#');
        // Hero.update turns '#' into subMode 5 and clears the key bit, so one press counts once.
        assertEquals(5, c.subMode);
        Play.press('#');
        assertEquals(0, c.subMode);
    }

    @Test
    public void pauseFromTheSoftKeyAndFromTheHost() {
        Play.loadStage(1);
        Play.press(Play.SOFT_RIGHT);
        assertEquals(1, c.subMode);
        int x = worldX();
        Play.hold(Play.RIGHT, 300);
        // While paused, the held key must not move the hero.
        assertEquals("no moves while paused", x, worldX());
        Play.press(Play.SOFT_RIGHT);
        assertEquals(0, c.subMode);
        ((GameMidlet) Play.midlet()).pauseApp();
        // A pause from the host must give the same subMode as the soft key.
        assertEquals(1, c.subMode);
        // A host paint that lands while the stage is being released on the way to the menu.
        RuntimeException[] thrown = new RuntimeException[1];
        // A scenery Npc whose clearRefs, after nulling world and hero, paints the canvas
        // mid-release; any RuntimeException is kept for the assertion below.
        c.objects.addElement(new Npc(c, c.player, 10, 10, 2, 0, 0) {
            public void clearRefs() {
                super.clearRefs();
                try {
                    c.paint(Image.createImage(240, 320).getGraphics());
                } catch (RuntimeException e) {
                    thrown[0] = e;
                }
            }
        });
        Play.press(Play.SOFT_LEFT);
        Play.until("the menu", 5000, () -> c.gameState == 1);
        assertNull("a paint while leaving for the menu", thrown[0]);
    }

    @Test
    public void doorsAndDialogTwelveLeaveTheStageAndStageElevenEndsTheGame() throws Exception {
        Play.loadStage(4);
        Enemy door = Play.enemyOfKind(0);
        Play.placeHero(door.tileX, door.tileY);
        Play.until("stage 5", 20000, () -> c.stage == 5 && c.gameState == 3);
        RecordStore store = RecordStore.openRecordStore("lz3", false);
        // The first byte of record 1 holds the stage to resume, 5 after leaving stage 4.
        assertEquals("the next stage is saved", 5, store.getRecord(1)[0]);
        store.closeRecordStore();

        Play.loadStage(3);
        // Dialog 12 ends a stage as a door does, by setting triggered.
        c.startDialog(12);
        Play.readDialog();
        Play.until("stage 4", 20000, () -> c.stage == 4 && c.gameState == 3);

        Play.loadStage(11);
        c.startDialog(12);
        Play.readDialog();
        // On stage 11, leaveStage sets subMode 3 instead of calling nextLevel.
        Play.until("the end banner", 3000, () -> c.subMode == 3);
        Play.press(Play.SOFT_RIGHT);
        Play.until("the menu", 5000, () -> c.gameState == 1);
    }
}
