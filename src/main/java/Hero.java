import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The player, the fox fairy. Its anchor is at its feet: screenX, screenY on the screen and
 * (screenX + scrollX, screenY + scrollY) in the world. tileX is its row and tileY its column, as
 * in Enemy. Actions index the sprite's action table: 0 idle, 1 walk, 2 run, 3 jump, 4 fall, 5
 * crouch, 6 sword, 7 blade, 8 throw a dart, 9 read a scroll, 14 hurt and 15 losing a life, the two
 * that Enemy.tryHitPlayer never hits; row 10 animates a dart in flight.
 */
public class Hero {
    protected GameCanvas world;
    protected Image image;
    public int screenX;
    public int screenY;
    public int tileX;
    public int tileY;
    public int action;
    protected int frameIndex;
    // 0 faces a larger column and draws the frame as stored, 1 draws it mirrored, as in Enemy.
    protected int direction;
    /**
     * Icon of the HUD strip: 0 sword, 1 fire darts, 2 scrolls, 3 the blade.
     */
    public int weaponIndex;
    public int health;
    /**
     * 0 lives, 1 the blade (1 once the Dragon King has fallen, carried into the next stage), 2
     * darts, 3 scrolls, 4 food eaten towards the next life.
     */
    public int[] stats;
    public boolean triggered;
    // Values of the map's type layer: the floor cell a character stands in, and the cell that
    // hurts whoever stands below it.
    public int[] solidTiles = {1};
    public int[] hazardTiles = {2};
    protected int speedY;
    protected int speedX;
    protected int heldFrames;
    // A thrown dart flies while dartFrames is above 0.
    protected int dartX;
    protected int dartY;
    protected int dartStep;
    protected int dartFrames;
    protected int[][] animations;
    protected int[][][] frameParts;
    protected int[][] partBounds;
    protected int[][] bodyBoxes;
    protected int[][] attackBoxes;

    public Hero(GameCanvas world, int stage) {
        this.world = world;
        this.animations = world.getActions("pianpian");
        this.frameParts = world.getFrames("pianpian");
        this.partBounds = world.getModules("pianpian");
        this.bodyBoxes = world.getCollisions("pianpian");
        this.attackBoxes = world.getAttacks("pianpian");
        this.image = world.getImage("pianpian");
        this.reset(stage);
    }

    /**
     * Starts a stage: three lives, a full health bar, the blade if the last stage carried it
     * (GameCanvas.savedValue), and the feet at the centre of the screen's lower half.
     */
    public void reset(int stage) {
        // Lives start at three; the blade carries over from the last stage. Darts, scrolls and
        // food start empty.
        this.stats = new int[]{3, this.world.savedValue, 0, 0, 0};
        this.health = 10;
        this.weaponIndex = 0;
        this.triggered = false;
        this.speedY = 0;
        this.dartFrames = 0;
        this.direction = 0;
        this.screenX = this.world.centerX;
        // 200 is the row that update keeps the feet on by scrolling the view, as centerX is for
        // the column.
        this.screenY = 200;
        this.setState(0);
        // Stage 5 opens with dialog 20 every time it is started.
        if (stage == 5) {
            this.world.startDialog(20);
        }
    }

    public void release() {
        this.world = null;
        this.image = null;
    }

    public int worldX() {
        return this.screenX + this.world.scrollX;
    }

    public int worldY() {
        return this.screenY + this.world.scrollY;
    }

    public void moveRight(int amount) {
        this.screenX += amount;
    }

    public void moveLeft(int amount) {
        this.screenX -= amount;
    }

    public void moveUp(int amount) {
        this.screenY -= amount;
    }

    public void moveDown(int amount) {
        this.screenY += amount;
    }

    /**
     * 18 has no animation: it ends the stage as a door does (dialog 12).
     */
    public void setState(int nextState) {
        // 18 leaves action and frameIndex as they are. The next update sees triggered and calls
        // leaveStage instead of animating.
        if (nextState == 18) {
            this.triggered = true;
            return;
        }
        this.action = nextState;
        this.frameIndex = 0;
    }

    public void update() {
        if (this.triggered) {
            this.leaveStage();
            return;
        }
        int keys = this.world.keyState;
        // The key bit is cleared so one press acts once. The return skips movement, falling and
        // the view for this frame.
        if ((keys & this.world.keyPound) != 0) {
            this.world.keyState &= ~this.world.keyPound;
            this.world.subMode = 5;
            return;
        }
        if ((keys & this.world.keyStar) != 0) {
            this.world.keyState &= ~this.world.keyStar;
            this.nextWeapon();
        }
        // The dart moves before the hero acts, so a dart thrown this frame first moves on the next
        // one.
        this.updateDart();
        switch (this.action) {
            case 6:
            case 7:
            case 8:
            case 9:
            case 14:
            case 15: {
                // Swings, throws, hurts and lost lives play out without control; a hurt knocks the
                // hero back a step a frame, out of the hazard or the blow.
                if (this.action == 14) {
                    this.moveAcross((this.direction == 0) ? -6 : 6);
                }
                // A frame strikes only where its attack box has width. Facing 1 mirrors the box
                // around the feet. For box {10, -30, 40, -10} at worldX 100, facing 0 covers
                // 110..140 and facing 1 covers 60..90. The strike repeats on every frame that has
                // a box.
                int[] box = this.attackBoxes[this.animations[this.action][this.frameIndex]];
                if (box[2] > box[0]) {
                    int x = (this.direction == 0) ? (this.worldX() + box[0]) : (this.worldX() - box[2]);
                    this.hitEnemies(x, this.worldY() + box[1], box[2] - box[0], box[3] - box[1], (this.action == 7) ? 4 : 2, 0);
                }
                // The frame is advanced after its box is used, so frame 0 strikes too.
                ++this.frameIndex;
                if (this.frameIndex >= this.animations[this.action].length) {
                    this.setState(0);
                }
                break;
            }
            default: {
                this.control(keys);
                break;
            }
        }
        this.fall();
        // The view follows: whatever the clamped scrolls left on screen is taken back.
        if (this.screenX > this.world.centerX) {
            this.world.scrollRightLimited(this.screenX - this.world.centerX);
        } else if (this.screenX < this.world.centerX) {
            this.world.scrollLeftLimited(this.world.centerX - this.screenX);
        }
        if (this.screenY > 200) {
            this.world.scrollDownLimited(this.screenY - 200);
        } else if (this.screenY < 200) {
            this.world.scrollUpLimited(200 - this.screenY);
        }
        // A shift by 4 divides by 16. For worldY 120, tileX is row 7 and the feet are on that
        // row's centre line.
        this.tileX = this.worldY() >> 4;
        this.tileY = this.worldX() >> 4;
        // The feet stand in the floor cell, so the row above holds the body. A hazard there costs
        // 1 health a frame until the hurt action shields the hero.
        if (this.world.map.getTile(this.tileX - 1, this.tileY) == this.hazardTiles[0]) {
            this.takeHit(1, 1);
        }
        // Stage 9 is a corridor with no door: its far end ends the stage.
        if (this.world.stage == 9 && this.tileY >= this.world.map.mapColumns - 3) {
            this.triggered = true;
        }
    }

    /**
     * Keys while the hero is free: 4/6 or left/right walk and, held past four frames, run; 2 or up
     * jumps, 1 and 3 jump up-left and up-right; 8 or down crouches; 5 or fire attacks.
     */
    protected void control(int keys) {
        GameCanvas w = this.world;
        // The attack takes the key even when nothing starts. With a dart in flight attack returns
        // with the action below 6, and the hero still moves this frame.
        if ((keys & (w.keyNum5 | w.keyFire)) != 0) {
            w.keyState &= ~(w.keyNum5 | w.keyFire);
            this.attack();
            if (this.action >= 6) {
                return;
            }
        }
        int step = 0;
        if ((keys & (w.keyLeft | w.keyNum4)) != 0) {
            step = -1;
            this.direction = 1;
        } else if ((keys & (w.keyRight | w.keyNum6)) != 0) {
            step = 1;
            this.direction = 0;
        }
        // In the air a direction key sets the sideways speed and it is kept. With no key, a 1 or 3
        // jump keeps drifting at 6.
        if (!this.onGround()) {
            if (step != 0) {
                this.speedX = step * 6;
            }
            this.moveAcross(this.speedX);
            this.setAction((this.speedY < 0) ? 3 : 4);
            return;
        }
        this.speedX = 0;
        if ((keys & (w.keyUp | w.keyNum2 | w.keyNum1 | w.keyNum3)) != 0) {
            if ((keys & w.keyNum1) != 0) {
                this.speedX = -6;
                this.direction = 1;
            } else if ((keys & w.keyNum3) != 0) {
                this.speedX = 6;
                this.direction = 0;
            }
            w.keyState &= ~(w.keyUp | w.keyNum2 | w.keyNum1 | w.keyNum3);
            // fall adds 4 before each move, so the rise is 24+20+16+12+8+4 = 84 px over six
            // frames, just over five rows.
            this.speedY = -28;
            this.setAction(3);
        } else if ((keys & (w.keyDown | w.keyNum8)) != 0) {
            this.setAction(5);
        } else if (step != 0) {
            // heldFrames only clears when standing with no key. On the sixth held frame the walk
            // of 6 px becomes a run of 12.
            ++this.heldFrames;
            boolean run = this.heldFrames > 4;
            this.setAction(run ? 2 : 1);
            this.moveAcross(step * (run ? 12 : 6));
        } else {
            this.heldFrames = 0;
            this.setAction(0);
        }
    }

    /**
     * Keeps an animation running while the action stays the same.
     */
    protected void setAction(int next) {
        if (this.action != next) {
            this.setState(next);
        } else {
            ++this.frameIndex;
            if (this.frameIndex >= this.animations[this.action].length) {
                this.frameIndex = 0;
            }
        }
    }

    /**
     * Sword and blade strike through the attack box of their frames; a dart flies off and a scroll
     * strikes every enemy on screen, each spent by its use.
     */
    protected void attack() {
        switch (this.weaponIndex) {
            case 1: {
                // Only one dart flies at a time. A second press leaves the dart count alone.
                if (this.dartFrames > 0) {
                    return;
                }
                --this.stats[2];
                this.dartX = this.worldX();
                // The dart starts 24 px above the feet. It moves 16 px a frame for 10 frames, a
                // range of 160 px.
                this.dartY = this.worldY() - 24;
                this.dartStep = (this.direction == 0) ? 16 : -16;
                this.dartFrames = 10;
                this.setState(8);
                break;
            }
            case 2: {
                --this.stats[3];
                // The scroll strikes the whole view in world coordinates: damage 4, type 2.
                this.hitEnemies(this.world.scrollX, this.world.scrollY, GameCanvas.screenW, GameCanvas.screenH, 4, 2);
                this.setState(9);
                break;
            }
            case 3: {
                this.setState(7);
                break;
            }
            default: {
                this.setState(6);
                break;
            }
        }
        // Spending the last dart or scroll falls back to the sword.
        if (this.stats[2] <= 0 && this.weaponIndex == 1 || this.stats[3] <= 0 && this.weaponIndex == 2) {
            this.weaponIndex = 0;
        }
    }

    /**
     * * steps to the next weapon the hero has; the sword is always there.
     */
    protected void nextWeapon() {
        // Four steps reach every weapon. Since the sword always qualifies, the loop never ends on
        // a weapon the hero lacks.
        for (int i = 0; i < 4; ++i) {
            this.weaponIndex = (this.weaponIndex + 1) % 4;
            if (this.weaponIndex == 0 || this.weaponIndex == 1 && this.stats[2] > 0 || this.weaponIndex == 2 && this.stats[3] > 0 || this.weaponIndex == 3 && this.stats[1] > 0) {
                return;
            }
        }
    }

    protected void updateDart() {
        if (this.dartFrames <= 0) {
            return;
        }
        // The dart's box is 16 by 8 around its point. Every enemy it meets this frame is hit, and
        // then it stops.
        --this.dartFrames;
        this.dartX += this.dartStep;
        if (this.hitEnemies(this.dartX - 8, this.dartY - 4, 16, 8, 3, 1)) {
            this.dartFrames = 0;
        }
    }

    /**
     * Calls onHit on every enemy whose body (its collide box, mirrored as it faces) meets the
     * world rectangle. The Dragon King's fall leaves the hero its blade.
     */
    protected boolean hitEnemies(int x, int y, int w, int h, int damage, int type) {
        boolean hit = false;
        for (int i = 0; i < this.world.enemies.size(); ++i) {
            Enemy enemy = (Enemy) this.world.enemies.elementAt(i);
            int[] body = enemy.getBodyBox();
            // Facing 1 mirrors the enemy's box around its anchor, as for the hero.
            int ex = (enemy.direction == 0) ? (enemy.pixelX + body[0]) : (enemy.pixelX - body[2]);
            if (intersects(x, y, w, h, ex, enemy.pixelY + body[1], body[2] - body[0], body[3] - body[1])) {
                enemy.onHit(damage, type);
                // Kind 14 is the Dragon King. Its death grants the blade, which reset carries into
                // the next stage.
                if (enemy.kind == 14 && enemy.health <= 0) {
                    this.stats[1] = 1;
                }
                hit = true;
            }
        }
        return hit;
    }

    public static boolean intersects(int x, int y, int w, int h, int x2, int y2, int w2, int h2) {
        // Empty or negative sizes never meet. The tests are strict, so boxes that only share an
        // edge, as 0..10 and 10..20 do, don't meet.
        return w > 0 && h > 0 && w2 > 0 && h2 > 0 && x < x2 + w2 && x2 < x + w && y < y2 + h2 && y2 < y + h;
    }

    /**
     * True when the world rectangle meets the body box of the hero's frame.
     */
    public boolean overlaps(int x, int y, int w, int h) {
        int[] box = this.bodyBoxes[this.animations[this.action][this.frameIndex]];
        int bx = (this.direction == 0) ? (this.worldX() + box[0]) : (this.worldX() - box[2]);
        return intersects(bx, this.worldY() + box[1], box[2] - box[0], box[3] - box[1], x, y, w, h);
    }

    /**
     * Standing means the feet rest on the centre line of a floor cell.
     */
    protected boolean onGround() {
        int y = this.worldY();
        // Feet stand only on the centre line of a floor cell, at y mod 16 = 8. A rising hero never
        // stands, so jumps pass up through floors.
        return this.speedY >= 0 && (y & 15) == 8 && this.world.map.getTile(y >> 4, this.worldX() >> 4) == this.solidTiles[0];
    }

    /**
     * Rises through floors and lands on the first floor whose centre line the feet cross going
     * down.
     */
    protected void fall() {
        if (this.onGround()) {
            this.speedY = 0;
            return;
        }
        int y = this.worldY();
        this.speedY += 4;
        // The fall is capped at 16 px a frame, one row.
        if (this.speedY > 16) {
            this.speedY = 16;
        }
        int target = y + this.speedY;
        if (this.speedY > 0) {
            // The search starts at the first row whose centre lies strictly below y. For y 120
            // that is row 8, so the floor already left is skipped. For y 116 it is row 7 at 120.
            for (int row = (y + 8) >> 4; row * 16 + 8 <= target; ++row) {
                if (this.world.map.getTile(row, this.worldX() >> 4) == this.solidTiles[0]) {
                    target = row * 16 + 8;
                    this.speedY = 0;
                    break;
                }
            }
        }
        // The feet are kept between the last row's centre line and 24 px from the top.
        int bottom = this.world.map.mapRows * 16 - 8;
        if (target > bottom) {
            target = bottom;
            this.speedY = 0;
        }
        if (target < 24) {
            target = 24;
            this.speedY = 0;
        }
        // Both fall and moveAcross move the hero only through the view's scroll calls.
        if (target > y) {
            this.world.scrollDown(target - y);
        } else if (target < y) {
            this.world.scrollUp(y - target);
        }
    }

    /**
     * Walks by amount through the view's scroll, kept one and a half tiles inside the map.
     */
    protected void moveAcross(int amount) {
        int x = this.worldX();
        int target = x + amount;
        // The feet stay 24 px, a tile and a half, from either side. With 40 columns the right
        // limit is 640 - 24 = 616.
        int right = this.world.map.mapColumns * 16 - 24;
        if (target > right) {
            target = right;
        }
        if (target < 24) {
            target = 24;
        }
        if (target > x) {
            this.world.scrollRight(target - x);
        } else if (target < x) {
            this.world.scrollLeft(x - target);
        }
    }

    /**
     * Hurt and lost-life actions can't be hit again. At no health a life goes; with none left the
     * game-over frame shows.
     */
    public void takeHit(int damage, int type) {
        // Hits are ignored while hurt or losing a life, so a hazard takes 1 health per hurt, not 1
        // per frame.
        if (this.action == 14 || this.action == 15) {
            return;
        }
        this.health -= damage;
        if (this.health > 0) {
            this.setState(14);
            return;
        }
        // Losing a life refills health to 10. The last life leaves health at 0 and shows game over
        // (subMode 2).
        --this.stats[0];
        if (this.stats[0] > 0) {
            this.health = 10;
            this.setState(15);
        } else {
            this.health = 0;
            this.world.subMode = 2;
        }
    }

    /**
     * A jar the hero broke has spilled its item: a swing still under way stops.
     */
    public void onSpawnHit(int type) {
        // Only the attack actions 6 to 9 are cut short.
        if (this.action >= 6 && this.action <= 9) {
            this.setState(0);
        }
    }

    /**
     * Doors, the portal, dialog 12 and the last boss set triggered. Stage 11 ends the game with
     * the banner; others move on, and gameState 5 saves and loads the next stage.
     */
    protected void leaveStage() {
        // triggered is cleared first, so the stage is left once even if update runs again before
        // the next stage loads.
        this.triggered = false;
        if (this.world.stage == 11) {
            this.world.subMode = 3;
            return;
        }
        this.world.nextLevel();
        this.world.gameState = 5;
    }

    /**
     * Blinks while hurt or losing a life; a flying dart is drawn with animation row 10.
     */
    public void draw(Graphics g) {
        // While hurt or losing a life, only even frames are drawn, which makes the hero blink.
        if ((this.action != 14 && this.action != 15) || (this.frameIndex & 1) == 0) {
            drawSprite(g, this.image, this.frameParts[this.animations[this.action][this.frameIndex]], this.partBounds, this.screenX, this.screenY, this.direction != 0);
        }
        if (this.dartFrames > 0) {
            int[] row = this.animations[10];
            // dartFrames counts down, so row 10 plays backwards as the dart flies.
            drawSprite(g, this.image, this.frameParts[row[this.dartFrames % row.length]], this.partBounds, this.dartX - this.world.scrollX, this.dartY - this.world.scrollY, this.dartStep < 0);
        }
    }

    /**
     * Draws each module of a frame, cut from the sheet by a clip; mirrored, the module offsets are
     * negated around x as in Enemy.drawFlipped.
     */
    public static void drawSprite(Graphics g, Image image, int[][] frameDef, int[][] modules, int x, int y, boolean mirrored) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        for (int i = 0; i < frameDef.length; ++i) {
            int[] module = modules[frameDef[i][0]];
            int y2 = y + frameDef[i][2];
            if (mirrored) {
                // The flipped sheet puts a module at width - (x + w). With a sheet 100 wide and a
                // module at 10 width 20, that is 70, so the sheet is drawn at x2 - 70 and the clip
                // keeps 70..90 on x2..x2+20.
                int x2 = x - frameDef[i][1] - module[2];
                g.setClip(x2, y2, module[2], module[3]);
                dg.drawImage(image, x2 - (image.getWidth() - (module[0] + module[2])), y2 - module[1], 0, DirectGraphics.FLIP_HORIZONTAL);
            } else {
                int x2 = x + frameDef[i][1];
                g.setClip(x2, y2, module[2], module[3]);
                g.drawImage(image, x2 - module[0], y2 - module[1], 0);
            }
        }
    }
}
