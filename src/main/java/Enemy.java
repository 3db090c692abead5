/*
 * Each instance is one map enemy whose kind, fixed in the constructor, selects its stats, its
 * sprite tables and its per-frame behaviour. The game loop is expected to call update once per
 * tick. update runs a per-kind state machine that reads and writes shared GameCanvas state
 * (collected flags, the enemies and objects vectors, dialogs and wipes) and the Hero (tiles,
 * action, triggered, takeHit), then turns the pixel position back into tile coordinates. paint
 * culls against a 240 by 320 view, draws a health bar once the enemy has been hit, and builds the
 * current frame from image modules, mirrored when direction is 1. onHit lowers health and moves
 * the state machine to its flinch or death state; the death animation removes the enemy and may
 * add an Npc or another Enemy.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Kind is switched on in three places: the constructor, update and onHit. A new kind needs a
 * branch in each, or it falls into the default routine and the default damage rule.
 */
public class Enemy {
    protected GameCanvas world;
    protected Hero hero;
    protected Image image;
    /**
     * Pixel position used for drawing, walking and hit boxes. pixelX is built from tileY and
     * pixelY from tileX, each as tile*16+8, and update converts back the same way with a shift by
     * 4.
     */
    protected int pixelX;
    protected int pixelY;
    /**
     * Distance kept from each horizontal map edge by walk and walkBack.
     */
    protected int edgeOffset;
    /**
     * Index into animations[state]. Every routine advances it once per update and must wrap, clamp
     * or reset it before it reaches the row length, because drawFrame, getAttackBox and getBodyBox
     * index with it directly.
     */
    protected int frameIndex;
    /**
     * Read only by paint: both give the margin used for screen culling, and hitHeight also sets
     * how far above pixelY the health bar sits.
     */
    protected int hitWidth;
    protected int hitHeight;
    protected int kind;
    protected int health;
    protected int maxHealth;
    protected int attack;
    protected int speed;
    protected int retreatSpeed;
    /**
     * 0 faces increasing pixelX: the sprite is drawn unmirrored, walk moves forward and the attack
     * box extends to the right. 1 mirrors all three. Every enemy starts at 1.
     */
    protected int direction;
    /**
     * In updateBoss and updateCharge, 0 idles, 1 walks, 2 attacks, 3 plays the flinch and 4 plays
     * death and then removes the enemy. Kind 1 uses 1 for breaking open, kind 13 uses 1 for its
     * single strike, and kind 12 uses only 0 and 4.
     */
    protected int state;
    /**
     * detectRangeY is the tileY reach of isPlayerNear; senseRangeY and senseRangeX bound
     * isPlayerInAttackZone.
     */
    protected int detectRangeY;
    protected int senseRangeY;
    protected int senseRangeX;
    /**
     * Recomputed from pixels at the end of every update, so routines that run later in the same
     * call see the tile of the previous step. They are compared directly with hero.tileX and
     * hero.tileY.
     */
    protected int tileX;
    protected int tileY;
    protected int spawnTileY;
    protected int spawnTileX;
    protected int shieldValue;
    protected int reserved;
    /**
     * A positive value is the Npc type added when the enemy dies. For kind 1, a negative value
     * adds a kind 4 enemy instead, and 0 adds nothing.
     */
    protected int dropType = -1;
    /**
     * Set by onHit so paint shows the health bar; cleared when the death animation ends.
     */
    protected boolean hurt;
    long lastHitTime;
    /**
     * animations[state] lists frame ids in play order. frameParts[frameId] lists parts as
     * {moduleId, offsetX, offsetY}. partBounds[moduleId] is {srcX, srcY, width, height} inside
     * image. bodyBoxes and attackBoxes are indexed by frame id.
     */
    protected int[][] animations;
    protected int[][][] frameParts;
    protected int[][] partBounds;
    protected int[][] bodyBoxes;
    /**
     * Each row is read by tryHitPlayer as {left, top, right, bottom} relative to pixelX and pixelY
     * when facing 0.
     */
    protected int[][] attackBoxes;

    /**
     * world is assigned before the switch because loadAssets reads its tables. Tile arguments (12,
     * 5) give pixelY 200 and pixelX 88, the centre of that tile. kind must be 0 to 18: any other
     * value matches no case, leaving the sprite tables null for the first paint or update.
     */
    public Enemy(GameCanvas world, Hero hero, int tileX, int tileY, int kind, int dropType) {
        this.world = world;
        this.hero = hero;
        this.pixelY = tileX * 16 + 8;
        this.pixelX = tileY * 16 + 8;
        this.tileX = tileX;
        this.tileY = tileY;
        this.spawnTileX = this.tileX;
        this.spawnTileY = this.tileY;
        this.direction = 1;
        this.kind = kind;
        this.dropType = dropType;
        switch (this.kind) {
            case 0:
                this.hitWidth = 26;
                this.hitHeight = 44;
                this.detectRangeY = 0;
                this.senseRangeY = 0;
                this.senseRangeX = 0;
                this.maxHealth = 6;
                this.health = this.maxHealth;
                this.attack = 0;
                this.speed = 0;
                this.retreatSpeed = 0;
                // Kind 0 replaces the dropType it was passed with 0.
                this.dropType = 0;
                loadAssets("men");
                break;
            case 1:
                this.hitWidth = 21;
                this.hitHeight = 27;
                this.detectRangeY = 4;
                this.senseRangeY = 3;
                this.senseRangeX = 2;
                this.maxHealth = 1;
                this.health = this.maxHealth;
                this.attack = 0;
                this.speed = 0;
                this.retreatSpeed = 0;
                // Kind 1 keeps the passed value; its sign decides in updateJar between an Npc, a
                // kind 4 enemy or nothing.
                this.dropType = dropType;
                loadAssets("v17");
                break;
            case 2:
                this.hitWidth = 37;
                this.hitHeight = 40;
                this.detectRangeY = 4;
                this.senseRangeY = 4;
                this.senseRangeX = 2;
                this.maxHealth = 8;
                this.shieldValue = 4;
                this.health = this.maxHealth;
                this.attack = 1;
                this.speed = 6;
                this.retreatSpeed = 6;
                loadAssets("bianfu");
                break;
            case 3:
                this.hitWidth = 24;
                this.hitHeight = 41;
                this.detectRangeY = 4;
                this.senseRangeY = 3;
                this.senseRangeX = 2;
                this.maxHealth = 10;
                this.shieldValue = 4;
                this.health = this.maxHealth;
                this.attack = 1;
                this.speed = 6;
                this.retreatSpeed = 6;
                loadAssets("tongzi");
                break;
            case 4:
                this.hitWidth = 32;
                this.hitHeight = 48;
                this.detectRangeY = 4;
                this.senseRangeY = 2;
                this.senseRangeX = 2;
                this.attack = 1;
                this.maxHealth = 12;
                this.shieldValue = 4;
                this.health = this.maxHealth;
                this.speed = 3;
                this.retreatSpeed = 3;
                loadAssets("nvgui");
                break;
            case 5:
                this.hitWidth = 60;
                this.hitHeight = 56;
                this.detectRangeY = 4;
                this.senseRangeY = 4;
                this.senseRangeX = 2;
                this.maxHealth = 12;
                this.shieldValue = 4;
                this.health = this.maxHealth;
                this.attack = 1;
                this.speed = 6;
                this.retreatSpeed = 8;
                loadAssets("nvwu");
                break;
            case 6:
                this.hitWidth = 45;
                this.hitHeight = 37;
                this.detectRangeY = 4;
                this.senseRangeY = 4;
                this.senseRangeX = 2;
                this.maxHealth = 18;
                this.shieldValue = 4;
                this.health = this.maxHealth;
                this.attack = 2;
                this.speed = 6;
                this.retreatSpeed = 6;
                loadAssets("linghunqiu");
                break;
            case 7:
                this.hitWidth = 30;
                this.hitHeight = 58;
                this.detectRangeY = 5;
                this.senseRangeY = 4;
                this.senseRangeX = 2;
                this.maxHealth = 10;
                this.health = this.maxHealth;
                this.attack = 1;
                // Kind 7 runs updateCharge with speed 0, so in its walk state it can still stop,
                // turn or attack, but each step moves 0 pixels.
                this.speed = 0;
                this.retreatSpeed = 0;
                loadAssets("chongguai");
                break;
            case 8:
                this.hitWidth = 49;
                this.hitHeight = 37;
                this.detectRangeY = 4;
                this.senseRangeY = 4;
                this.senseRangeX = 2;
                this.maxHealth = 15;
                this.shieldValue = 4;
                this.health = this.maxHealth;
                this.attack = 1;
                this.speed = 6;
                this.retreatSpeed = 6;
                loadAssets("longguai");
                break;
            case 9:
                this.hitWidth = 41;
                this.hitHeight = 45;
                this.detectRangeY = 4;
                this.senseRangeY = 3;
                this.senseRangeX = 2;
                this.maxHealth = 14;
                this.shieldValue = 4;
                this.health = this.maxHealth;
                this.attack = 1;
                this.speed = 6;
                this.retreatSpeed = 6;
                loadAssets("yuren");
                break;
            case 10:
                this.hitWidth = 42;
                this.hitHeight = 63;
                this.detectRangeY = 4;
                this.senseRangeY = 5;
                this.senseRangeX = 3;
                this.maxHealth = 22;
                this.shieldValue = 4;
                this.health = this.maxHealth;
                this.attack = 2;
                this.speed = 6;
                this.retreatSpeed = 6;
                loadAssets("kaijiaren");
                break;
            case 11:
                this.hitWidth = 41;
                this.hitHeight = 55;
                this.detectRangeY = 6;
                this.senseRangeY = 4;
                this.senseRangeX = 2;
                this.maxHealth = 14;
                this.shieldValue = 4;
                this.health = this.maxHealth;
                this.attack = 1;
                this.speed = 6;
                this.retreatSpeed = 6;
                loadAssets("shouren");
                break;
            case 12:
                this.hitWidth = 24;
                this.hitHeight = 80;
                this.detectRangeY = 8;
                this.senseRangeY = 4;
                this.senseRangeX = 2;
                this.maxHealth = 20;
                this.health = this.maxHealth;
                this.attack = 2;
                this.speed = 0;
                this.retreatSpeed = 0;
                loadAssets("shichui");
                break;
            case 13:
                this.hitWidth = 16;
                this.hitHeight = 32;
                this.detectRangeY = 1;
                this.senseRangeY = 1;
                this.senseRangeX = 1;
                this.maxHealth = 12;
                this.health = this.maxHealth;
                this.attack = 1;
                this.speed = 0;
                this.retreatSpeed = 0;
                loadAssets("shizhui");
                break;
            case 14:
                this.hitWidth = 69;
                this.hitHeight = 66;
                this.detectRangeY = 4;
                this.senseRangeY = 4;
                this.senseRangeX = 2;
                this.maxHealth = 30;
                this.shieldValue = 4;
                this.health = this.maxHealth;
                this.attack = 1;
                this.speed = 6;
                this.retreatSpeed = 6;
                loadAssets("longwang");
                break;
            case 15:
                this.hitWidth = 30;
                this.hitHeight = 64;
                this.detectRangeY = 4;
                this.senseRangeY = 3;
                this.senseRangeX = 2;
                this.maxHealth = 40;
                this.shieldValue = 4;
                this.health = this.maxHealth;
                this.attack = 1;
                this.speed = 6;
                this.retreatSpeed = 6;
                loadAssets("xixuegui");
                break;
            case 16:
                this.hitWidth = 56;
                this.hitHeight = 65;
                this.detectRangeY = 4;
                this.senseRangeY = 4;
                this.senseRangeX = 2;
                this.maxHealth = 45;
                this.shieldValue = 4;
                this.health = this.maxHealth;
                this.attack = 1;
                this.speed = 6;
                this.retreatSpeed = 6;
                loadAssets("jieling");
                break;
            case 17:
                this.hitWidth = 74;
                this.hitHeight = 74;
                this.detectRangeY = 4;
                this.senseRangeY = 4;
                this.senseRangeX = 2;
                this.maxHealth = 58;
                this.shieldValue = 4;
                this.health = this.maxHealth;
                this.attack = 1;
                this.speed = 6;
                this.retreatSpeed = 6;
                loadAssets("huapi");
                break;
            case 18:
                this.hitWidth = 35;
                this.hitHeight = 38;
                this.detectRangeY = 4;
                this.senseRangeY = 5;
                this.senseRangeX = 2;
                this.maxHealth = 10;
                this.shieldValue = 4;
                this.health = this.maxHealth;
                this.attack = 1;
                this.speed = 6;
                this.retreatSpeed = 6;
                loadAssets("yiren");
                break;
        }
    }

    /**
     * cameraX and cameraY are the world pixel coordinates of the screen's top-left corner, since
     * drawX is pixelX minus cameraX.
     */
    protected void paint(Graphics g, int cameraX, int cameraY) {
        // Culls with a margin of hitWidth and hitHeight around the 240 by 320 view. With cameraX
        // 100 and hitWidth 26, the enemy is drawn only for pixelX 75 through 365.
        if (this.pixelX <= cameraX - this.hitWidth || this.pixelX >= cameraX + 240 + this.hitWidth || this.pixelY <= cameraY - this.hitHeight || this.pixelY >= cameraY + 320 + this.hitHeight) {
            return;
        }
        int drawX = this.pixelX - cameraX;
        int drawY = this.pixelY - cameraY;
        if (this.hurt) {
            // The clip is reset first because the previous sprite draw leaves it at the size of
            // its last module, which would cut the bar off.
            g.setClip(drawX - 15, drawY - 5 - this.hitHeight, 30, 2);
            g.setColor(16777215);
            g.fillRect(drawX - 15, drawY - 5 - this.hitHeight, 30, 2);
            g.setColor(16711680);
            // White background with a red fill proportional to health. Health 6 of maxHealth 10
            // gives 600/10 = 60, then 60*30/100 = 18 of the 30 pixels. Scaling to a percentage
            // first keeps the result in 0 to 30 for health between 0 and maxHealth.
            g.fillRect(drawX - 15, drawY - 5 - this.hitHeight, (this.health * 100 / this.maxHealth) * 30 / 100, 2);
        }
        if (this.direction == 0) {
            this.drawFrame(g, drawX, drawY);
        }
        else {
            this.drawFlipped(g, drawX, drawY);
        }
    }

    /**
     * Each part sets the clip to its module's size at the part's screen spot, then draws the whole
     * image shifted back by the module's source corner. Only that module's pixels fall inside the
     * clip. Part offsets are relative to posX and posY, and the clip is left at the last part.
     */
    protected void drawFrame(Graphics g, int posX, int posY) {
        int frameId = this.animations[this.state][this.frameIndex];
        int[][] frameDef = this.frameParts[frameId];
        for (int i = 0; i < frameDef.length; ++i) {
            int moduleId = frameDef[i][0];
            int[] module = this.partBounds[moduleId];
            int x2 = posX + frameDef[i][1];
            int y2 = posY + frameDef[i][2];
            g.setClip(x2, y2, module[2], module[3]);
            g.drawImage(this.image, x2 - module[0], y2 - module[1], 0);
        }
    }

    /**
     * Mirrors the frame around posX: part offsets are negated horizontally, and the whole image is
     * drawn flipped by the Nokia DirectGraphics API, so each module's source position has to be
     * measured from the image's right edge.
     */
    protected void drawFlipped(Graphics g, int posX, int posY) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        int frameId = this.animations[this.state][this.frameIndex];
        int[][] frameDef = this.frameParts[frameId];
        for (int i = 0; i < frameDef.length; ++i) {
            int moduleId = frameDef[i][0];
            int[] module = this.partBounds[moduleId];
            // x2 becomes the right edge of the mirrored part, so the clip spans x2 minus the
            // module width up to x2.
            int x2 = posX - frameDef[i][1];
            int y2 = posY + frameDef[i][2];
            g.setClip(x2 - module[2], y2, module[2], module[3]);
            // After the flip, a module at srcX with width w starts at imageWidth - (srcX + w).
            // With image width 100, srcX 10 and w 20, that is 70, so the image is drawn at x2 - 20
            // - 70 = x2 - 90 and the module lands at x2 - 20, inside the clip.
            dg.drawImage(this.image, x2 - module[2] - (this.image.getWidth() - (module[0] + module[2])), y2 - module[1], 0, DirectGraphics.FLIP_HORIZONTAL);
        }
    }

    /**
     * Chooses the behaviour routine by kind: 0 waits on items, 13 lies in wait, 12 only attacks, 1
     * breaks open and spawns, 15 and 17 use updateBoss, and all others charge.
     */
    protected void update() {
        switch (this.kind) {
            case 0: {
                this.updateDoor();
                break;
            }
            case 13: {
                this.updateAmbush();
                break;
            }
            case 12: {
                this.updateSimple();
                break;
            }
            case 1: {
                this.updateJar();
                break;
            }
            case 17:
            case 15: {
                this.updateBoss();
                break;
            }
            default: {
                this.updateCharge();
                break;
            }
        }
        // Runs after every routine, including one that has just removed this enemy. pixelX 200
        // gives tileY 12 and pixelY 88 gives tileX 5, the reverse of the constructor's mapping.
        this.tileX = this.pixelY >> 4;
        this.tileY = this.pixelX >> 4;
    }

    /**
     * Used by kind 12, which never moves or turns. State 0 loops its animation and tests the
     * attack box on every frame except the one where it wraps. State 4 plays death once and
     * removes the enemy without any drop. Other states do nothing here.
     */
    public void updateSimple() {
        switch (this.state) {
            case 0: {
                ++this.frameIndex;
                if (this.frameIndex >= this.animations[this.state].length) {
                    this.frameIndex = 0;
                    break;
                }
                // The test repeats on every frame that overlaps the hero, so one animation loop
                // can call takeHit on several consecutive frames.
                if (this.tryHitPlayer()) {
                    this.hero.takeHit(this.attack, 0);
                    break;
                }
                break;
            }
            case 4: {
                ++this.frameIndex;
                if (this.frameIndex >= this.animations[this.state].length) {
                    this.frameIndex = 0;
                    this.world.enemies.removeElement(this);
                    break;
                }
                break;
            }
        }
    }

    /**
     * Used by kind 13. It waits in state 0 until isPlayerNear reports the hero and then plays
     * state 1 once, testing the attack box on each frame before removing itself. onHit ignores
     * kind 13, so the strike ending is the only way it leaves.
     */
    public void updateAmbush() {
        switch (this.state) {
            case 0: {
                ++this.frameIndex;
                if (this.frameIndex >= this.animations[this.state].length) {
                    this.frameIndex = 0;
                }
                // isPlayerNear can also start dialog 49 here, on every waiting frame until
                // collected[10] is set.
                if (this.isPlayerNear()) {
                    this.setState(1);
                    break;
                }
                break;
            }
            case 1: {
                ++this.frameIndex;
                if (this.frameIndex >= this.animations[this.state].length) {
                    this.frameIndex = 0;
                    this.world.enemies.removeElement(this);
                    break;
                }
                if (this.tryHitPlayer()) {
                    this.hero.takeHit(this.attack, 0);
                    break;
                }
                break;
            }
        }
    }

    /**
     * Kind 0 responds only on certain stages and, except on stage 4, only after a given collected
     * flag is set. Standing on its tile with hero action 0 sets the hero's triggered flag, or on
     * stage 7 calls startWipe.
     */
    public void updateDoor() {
        // On stages with no case, and on listed stages before their flag is set, nothing runs: the
        // frame stays at 0 and standing on the tile does nothing.
        switch (this.world.stage) {
            case 5: {
                if (!this.world.collected[13]) break;
                ++this.frameIndex;
                if (this.frameIndex >= this.animations[this.state].length) {
                    this.frameIndex = 0;
                }
                if (this.hero.tileX != this.tileX || this.hero.tileY != this.tileY || this.hero.action != 0) break;
                this.hero.triggered = true;
                break;
            }
            case 6: {
                // Stage 6 needs both flags 1 and 16 before the animation runs or the tile
                // responds.
                if (this.world.collected[1] && this.world.collected[16]) {
                    ++this.frameIndex;
                    if (this.frameIndex >= this.animations[this.state].length) {
                        this.frameIndex = 0;
                    }
                    if (this.hero.tileX == this.tileX && this.hero.tileY == this.tileY && this.hero.action == 0) {
                        this.hero.triggered = true;
                        break;
                    }
                    break;
                }
                break;
            }
            case 7: {
                if (this.world.collected[3]) {
                    ++this.frameIndex;
                    if (this.frameIndex >= this.animations[this.state].length) {
                        this.frameIndex = 0;
                    }
                    if (this.hero.tileX == this.tileX && this.hero.tileY == this.tileY && this.hero.action == 0) {
                        // Stage 7 is the only case that starts a wipe instead of setting
                        // triggered.
                        this.world.startWipe();
                        break;
                    }
                    break;
                }
                break;
            }
            case 8: {
                if (this.world.collected[6]) {
                    ++this.frameIndex;
                    if (this.frameIndex >= this.animations[this.state].length) {
                        this.frameIndex = 0;
                    }
                    if (this.hero.tileX == this.tileX && this.hero.tileY == this.tileY && this.hero.action == 0) {
                        this.hero.triggered = true;
                        break;
                    }
                    break;
                }
                break;
            }
            case 10: {
                if (this.world.collected[7]) {
                    ++this.frameIndex;
                    if (this.frameIndex >= this.animations[this.state].length) {
                        this.frameIndex = 0;
                    }
                    if (this.hero.tileX == this.tileX && this.hero.tileY == this.tileY && this.hero.action == 0) {
                        this.hero.triggered = true;
                        break;
                    }
                    break;
                }
                break;
            }
            case 4: {
                ++this.frameIndex;
                if (this.frameIndex >= this.animations[this.state].length) {
                    this.frameIndex = 0;
                }
                if (this.hero.tileX == this.tileX && this.hero.tileY == this.tileY && this.hero.action == 0) {
                    this.hero.triggered = true;
                    break;
                }
                break;
            }
            case 2: {
                if (this.world.collected[11]) {
                    ++this.frameIndex;
                    if (this.frameIndex >= this.animations[this.state].length) {
                        this.frameIndex = 0;
                    }
                    if (this.hero.tileX == this.tileX && this.hero.tileY == this.tileY && this.hero.action == 0) {
                        this.hero.triggered = true;
                        break;
                    }
                    break;
                }
                break;
            }
        }
    }

    /**
     * Used by kind 1, which stays still in state 0 until onHit moves it to state 1. It has no
     * attack and never tests the hero. Once the break animation has played through, what appears
     * depends on the sign of dropType.
     */
    public void updateJar() {
        switch (this.state) {
            case 1: {
                ++this.frameIndex;
                if (this.frameIndex >= this.animations[this.state].length) {
                    if (this.dropType > 0) {
                        // The Npc is placed at tileX - 2, for example tileX 12 gives 10. The spawn
                        // also calls onSpawnHit(0) on world.player.
                        this.world.objects.addElement(new Npc(this.world, this.hero, this.tileX - 2, this.tileY, this.dropType, 0, 0));
                        this.world.player.onSpawnHit(0);
                    }
                    else if (this.dropType < 0) {
                        // The new kind 4 enemy takes this tile and is given dropType 0, so it adds
                        // nothing when it dies.
                        this.world.enemies.addElement(new Enemy(this.world, this.hero, this.tileX, this.tileY, 4, 0));
                    }
                    // Removal happens in all three branches, including dropType 0, where nothing
                    // is spawned.
                    this.world.enemies.removeElement(this);
                    break;
                }
                break;
            }
        }
    }

    /**
     * Near means the same tileX and tileY within plus or minus detectRangeY; for example tileY 10
     * with range 4 covers 6 to 14. The first time, while collected[10] is false, it starts dialog
     * 49, and it does so again on every call until that flag is set.
     */
    public boolean isPlayerNear() {
        boolean alert = false;
        if (this.hero.tileX == this.tileX && this.hero.tileY <= this.tileY + this.detectRangeY && this.hero.tileY >= this.tileY - this.detectRangeY) {
            alert = true;
            if (!this.world.collected[10]) {
                this.world.startDialog(49);
            }
        }
        return alert;
    }

    /**
     * True only when the hero is on another tileY within senseRangeY, with hero.tileX in the range
     * tileX - senseRangeX + 1 to tileX, on the side the enemy faces. With tile (10, 20), ranges 3
     * and 2 and direction 0, hero tileY 21 to 23 and tileX 9 or 10 qualify, while tileY 20 never
     * does.
     */
    public boolean isPlayerInAttackZone() {
        boolean s = false;
        if (this.hero.tileY != this.tileY && this.hero.tileY >= this.tileY - this.senseRangeY && this.hero.tileY <= this.tileY + this.senseRangeY && this.hero.tileX <= this.tileX && this.hero.tileX > this.tileX - this.senseRangeX && (this.hero.tileY > this.tileY && this.direction == 0 || this.hero.tileY < this.tileY && this.direction == 1)) {
            s = true;
        }
        return s;
    }

    /**
     * Hero actions 14 and 15 are never hit. Otherwise the current frame's attack box is placed in
     * world pixels, mirrored when facing 1, and tested with hero.overlaps as x, y, width, height.
     */
    public boolean tryHitPlayer() {
        if (this.hero.action == 15 || this.hero.action == 14) {
            return false;
        }
        int[] hitBox = this.getAttackBox();
        // For box {5, -30, 25, -10}: facing 0 gives x = pixelX + 5, and facing 1 gives x = pixelX
        // - 25. Both have width 20, so the box becomes the mirror image around pixelX.
        int x = (this.direction == 0) ? (this.pixelX + hitBox[0]) : (this.pixelX - hitBox[2]);
        int y = this.pixelY + hitBox[1];
        int w = hitBox[2] - hitBox[0];
        int h = hitBox[3] - hitBox[1];
        return this.hero.overlaps(x, y, w, h);
    }

    /**
     * Every state change goes through here or resets frameIndex itself, so the new row starts at
     * frame 0. Callers that need another start, such as kind 4's frame 6, overwrite frameIndex
     * afterwards.
     */
    public void setState(int nextState) {
        this.frameIndex = 0;
        this.state = nextState;
    }

    /**
     * Looks one tile ahead in tileY, on the enemy's own tileX and on tileX - 1. The step passes
     * only if the first tile equals hero.solidTiles[0] and the second differs from
     * hero.hazardTiles[0]. Facing 1 at tile (10, 20), it reads tiles (10, 19) and (9, 19).
     */
    public boolean isFloorAhead() {
        boolean floorAhead = false;
        int t0;
        int t2;
        if (this.direction == 0) {
            t0 = this.world.map.getTile(this.tileX, this.tileY + 1);
            t2 = this.world.map.getTile(this.tileX - 1, this.tileY + 1);
        }
        else {
            t0 = this.world.map.getTile(this.tileX, this.tileY - 1);
            t2 = this.world.map.getTile(this.tileX - 1, this.tileY - 1);
        }
        if (t0 == this.hero.solidTiles[0] && t2 != this.hero.hazardTiles[0]) {
            floorAhead = true;
        }
        return floorAhead;
    }

    /**
     * Stops at the far map edge, taken as mapColumns*16 minus edgeOffset, clamps to it, turns round
     * and drops to idle frame 0.
     */
    public void walk(int step) {
        // The limit is tested before moving, so a step can overshoot and is clamped on the next
        // call. With mapColumns 20 and edgeOffset 0 the limit is 320: pixelX 318 plus step 6
        // becomes 324, then the next call sets 320 and turns around.
        if (this.pixelX >= this.world.map.mapColumns * 16 - this.edgeOffset) {
            this.pixelX = this.world.map.mapColumns * 16 - this.edgeOffset;
            this.direction = ((this.direction == 0) ? 1 : 0);
            this.state = 0;
            this.frameIndex = 0;
        }
        else {
            this.pixelX += step;
        }
    }

    /**
     * Mirror of walk against the low edge. pixelX 4 with step 6 becomes -2, and the next call
     * clamps to edgeOffset, flips direction and returns to state 0, frame 0.
     */
    public void walkBack(int step) {
        if (this.pixelX <= this.edgeOffset) {
            this.pixelX = this.edgeOffset;
            this.direction = ((this.direction == 0) ? 1 : 0);
            this.state = 0;
            this.frameIndex = 0;
        }
        else {
            this.pixelX -= step;
        }
    }

    /**
     * Returns the row stored in attackBoxes itself, not a copy, so callers must not change it.
     */
    public int[] getAttackBox() {
        int frameId = this.animations[this.state][this.frameIndex];
        return this.attackBoxes[frameId];
    }

    public int[] getBodyBox() {
        int frameId = this.animations[this.state][this.frameIndex];
        return this.bodyBoxes[frameId];
    }

    /**
     * Kinds 15 and 17 start a given dialog each time the player is near until the matching
     * collected flag is set.
     */
    public void startBossDialog() {
        switch (this.kind) {
            case 15: {
                if (!this.world.collected[8]) {
                    this.world.startDialog(31);
                    break;
                }
                break;
            }
            case 17: {
                if (!this.world.collected[9]) {
                    this.world.startDialog(47);
                    break;
                }
                break;
            }
        }
    }

    /**
     * Used by kinds 15 and 17. It follows updateCharge's states but adds startBossDialog while the
     * player is near, and special effects on death.
     */
    public void updateBoss() {
        switch (this.state) {
            case 0: {
                ++this.frameIndex;
                if (this.frameIndex >= this.animations[this.state].length) {
                    this.frameIndex = 0;
                    // nextInt may return a negative number, so the remainder ranges from -4 to 4.
                    // Only exactly 0 starts walking, which happens on roughly one wrap in five.
                    if (this.world.random.nextInt() % 5 == 0) {
                        this.setState(1);
                    }
                }
                if (this.isPlayerNear()) {
                    this.startBossDialog();
                    // Adding scrollX turns the hero's screen x into a world pixel x comparable
                    // with pixelX.
                    int playerX = this.hero.screenX + this.world.scrollX;
                    // Turning to face the hero uses up the whole call, so the random roll below
                    // only happens once the enemy already faces the player.
                    if (playerX <= this.pixelX && this.direction != 1) {
                        this.direction = 1;
                        break;
                    }
                    if (playerX > this.pixelX && this.direction != 0) {
                        this.direction = 0;
                        break;
                    }
                    // Once facing the player, out of nine random values 4 tries an attack and 3
                    // steps forward if the floor check passes.
                    switch (this.world.randomInt(9)) {
                        case 4: {
                            if (this.isPlayerInAttackZone()) {
                                this.setState(2);
                                break;
                            }
                            break;
                        }
                        case 3: {
                            if (this.isFloorAhead()) {
                                this.setState(1);
                                // The first step is taken in the same call as the state change.
                                // walk or walkBack can reset the state to 0 at once if the enemy
                                // is already at a map edge.
                                if (this.direction == 0) {
                                    this.walk(this.speed);
                                    break;
                                }
                                this.walkBack(this.speed);
                                break;
                            }
                            break;
                        }
                    }
                }
                break;
            }
            // The flinch set by onHit plays once and then returns to idle.
            case 3: {
                ++this.frameIndex;
                if (this.frameIndex >= this.animations[this.state].length) {
                    this.setState(0);
                    break;
                }
                break;
            }
            case 1: {
                ++this.frameIndex;
                if (this.frameIndex >= this.animations[this.state].length) {
                    this.frameIndex = 0;
                }
                // While walking, random value 2 stops, 4 attacks if the player is in the zone, and
                // any other value walks on or turns where the floor check fails.
                if (this.direction == 0) {
                    switch (this.world.randomInt(9)) {
                        case 4: {
                            if (this.isPlayerInAttackZone()) {
                                this.setState(2);
                                break;
                            }
                            break;
                        }
                        case 2: {
                            this.setState(0);
                            break;
                        }
                        default: {
                            if (this.isFloorAhead()) {
                                this.walk(this.speed);
                                break;
                            }
                            // When the floor check fails, the enemy only turns around; it stays in
                            // state 1 and moves on a later call.
                            this.direction = 1;
                            break;
                        }
                    }
                }
                else {
                    switch (this.world.randomInt(9)) {
                        case 4: {
                            if (this.isPlayerInAttackZone()) {
                                this.setState(2);
                                break;
                            }
                            break;
                        }
                        case 2: {
                            this.setState(0);
                            break;
                        }
                        default: {
                            if (this.isFloorAhead()) {
                                this.walkBack(this.speed);
                                break;
                            }
                            this.direction = 0;
                            break;
                        }
                    }
                }
                break;
            }
            // The attack plays once, hitting on any frame whose box overlaps the hero, then
            // returns to walking rather than idle.
            case 2: {
                ++this.frameIndex;
                if (this.frameIndex >= this.animations[this.state].length) {
                    this.setState(1);
                    break;
                }
                if (this.tryHitPlayer()) {
                    this.hero.takeHit(this.attack, 0);
                    break;
                }
                break;
            }
            case 4: {
                ++this.frameIndex;
                if (this.frameIndex >= this.animations[this.state].length) {
                    this.hurt = false;
                    // frameIndex is pulled back to the last frame because leaving it at the row
                    // length would index past the animation if this enemy were drawn or queried
                    // again.
                    this.frameIndex = this.animations[this.state].length - 1;
                    if (this.dropType > 0) {
                        // The drop is placed at tileX - 3, before the kind-specific effect.
                        this.world.objects.addElement(new Npc(this.world, this.hero, this.tileX - 3, this.tileY, this.dropType, 0, 0));
                    }
                    this.world.enemies.removeElement(this);
                    switch (this.kind) {
                        case 17: {
                            this.hero.triggered = true;
                            break;
                        }
                        case 15: {
                            // Kind 15 also adds an Npc of type 17 relative to the hero's tile
                            // rather than its own: hero.tileX - 1, hero.tileY + 3.
                            this.world.objects.addElement(new Npc(this.world, this.hero, this.hero.tileX - 1, this.hero.tileY + 3, 17, 0, 0));
                            break;
                        }
                    }
                    break;
                }
                break;
            }
        }
    }

    /**
     * Same state machine as updateBoss for the other kinds. Kind 4 restarts idle at frame 6, so
     * its idle animation must have at least seven frames, and kind 14 starts dialog 51 on death.
     */
    public void updateCharge() {
        switch (this.state) {
            case 0: {
                ++this.frameIndex;
                if (this.frameIndex >= this.animations[this.state].length) {
                    this.frameIndex = 0;
                    if (this.kind == 4) {
                        this.frameIndex = 6;
                    }
                    if (this.world.random.nextInt() % 5 == 0) {
                        this.setState(1);
                    }
                }
                if (this.isPlayerNear()) {
                    int playerX = this.hero.screenX + this.world.scrollX;
                    if (playerX <= this.pixelX && this.direction != 1) {
                        this.direction = 1;
                        break;
                    }
                    if (playerX > this.pixelX && this.direction != 0) {
                        this.direction = 0;
                        break;
                    }
                    switch (this.world.randomInt(9)) {
                        case 4: {
                            if (this.isPlayerInAttackZone()) {
                                this.setState(2);
                                break;
                            }
                            break;
                        }
                        case 3: {
                            if (this.isFloorAhead()) {
                                this.setState(1);
                                if (this.direction == 0) {
                                    this.walk(this.speed);
                                    break;
                                }
                                this.walkBack(this.speed);
                                break;
                            }
                            break;
                        }
                    }
                }
                break;
            }
            case 3: {
                ++this.frameIndex;
                if (this.frameIndex >= this.animations[this.state].length) {
                    this.setState(0);
                    if (this.kind == 4) {
                        this.frameIndex = 6;
                    }
                    break;
                }
                break;
            }
            case 1: {
                ++this.frameIndex;
                if (this.frameIndex >= this.animations[this.state].length) {
                    this.frameIndex = 0;
                }
                if (this.direction == 0) {
                    switch (this.world.randomInt(9)) {
                        case 4: {
                            if (this.isPlayerInAttackZone()) {
                                this.setState(2);
                                break;
                            }
                            break;
                        }
                        case 2: {
                            this.setState(0);
                            if (this.kind == 4) {
                                this.frameIndex = 6;
                                break;
                            }
                            break;
                        }
                        default: {
                            if (this.isFloorAhead()) {
                                this.walk(this.speed);
                                break;
                            }
                            this.direction = 1;
                            break;
                        }
                    }
                }
                else {
                    switch (this.world.randomInt(9)) {
                        case 4: {
                            if (this.isPlayerInAttackZone()) {
                                this.setState(2);
                                break;
                            }
                            break;
                        }
                        case 2: {
                            this.setState(0);
                            if (this.kind == 4) {
                                this.frameIndex = 6;
                                break;
                            }
                            break;
                        }
                        default: {
                            if (this.isFloorAhead()) {
                                this.walkBack(this.speed);
                                break;
                            }
                            this.direction = 0;
                            break;
                        }
                    }
                }
                break;
            }
            case 2: {
                ++this.frameIndex;
                if (this.frameIndex >= this.animations[this.state].length) {
                    this.setState(1);
                    break;
                }
                if (this.tryHitPlayer()) {
                    this.hero.takeHit(this.attack, 0);
                    break;
                }
                break;
            }
            case 4: {
                ++this.frameIndex;
                if (this.frameIndex >= this.animations[this.state].length) {
                    this.hurt = false;
                    this.frameIndex = this.animations[this.state].length - 1;
                    // Here the enemy is removed before the drop is added, the reverse of
                    // updateBoss; neither order reads the enemies vector afterwards.
                    this.world.enemies.removeElement(this);
                    if (this.dropType > 0) {
                        this.world.objects.addElement(new Npc(this.world, this.hero, this.tileX - 3, this.tileY, this.dropType, 0, 0));
                    }
                    if (this.kind == 14) {
                        this.world.startDialog(51);
                        break;
                    }
                    break;
                }
                break;
            }
        }
    }

    /**
     * Kinds 0 and 13 ignore hits. Kind 1 only starts breaking from state 0. Kind 12 loses health
     * with no flinch. Every other kind shows the bar and takes damage unless it is already
     * flinching or dying. For example, health 8 and dmg 3 leaves 5 and starts the flinch, and a
     * second hit during that flinch is ignored.
     */
    protected void onHit(int dmg, int type) {
        switch (this.kind) {
            case 0: {
                break;
            }
            case 13: {
                break;
            }
            case 1: {
                if (this.state == 0) {
                    this.setState(1);
                    break;
                }
                break;
            }
            case 12: {
                this.hurt = true;
                this.health -= dmg;
                if (this.health <= 0) {
                    this.setState(4);
                    break;
                }
                break;
            }
            default: {
                this.hurt = true;
                // hurt is set even when the hit is ignored, so the bar still appears, but health
                // does not change during states 3 and 4.
                if (this.state == 3 || this.state == 4) {
                    break;
                }
                this.health -= dmg;
                if (this.health <= 0) {
                    this.setState(4);
                    break;
                }
                // Kind 2 never flinches, and no kind flinches mid-attack, so state 2 plays to its
                // end.
                if (this.kind != 2 && this.state != 2) {
                    this.setState(3);
                    break;
                }
                break;
            }
        }
    }

    /**
     * After this call, any method that reaches world or hero, such as update, paint with hurt set,
     * or loadAssets, throws NullPointerException.
     */
    protected void clearRefs() {
        this.world = null;
        this.hero = null;
    }

    /**
     * All six tables are fetched from the world under the same resource name. The frame ids in
     * animations must index frameParts, bodyBoxes and attackBoxes, and the module ids must index
     * partBounds. world must already be set, which is why the constructor assigns it first.
     */
    public void loadAssets(String resName) {
        this.animations = this.world.getActions(resName);
        this.frameParts = this.world.getFrames(resName);
        this.partBounds = this.world.getModules(resName);
        this.bodyBoxes = this.world.getCollisions(resName);
        this.attackBoxes = this.world.getAttacks(resName);
        this.image = this.world.getImage(resName);
    }
}
