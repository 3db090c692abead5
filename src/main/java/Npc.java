import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Everything on a stage that is not fought: characters that speak (kinds 10 to 13), pickups (1
 * health, 3 and 6 food, 5 a fire dart, 7 a scroll), the hun (16) and po (17) souls, the time
 * portal (15) and scenery (2, 9). The anchor is at the feet, (column*16+8, row*16+8) as for Enemy,
 * and the sprite's action table has one row per kind.
 */
public class Npc {
    /**
     * Kind, stage and the dialog that a character starts on that stage.
     */
    static final int[][] DIALOGS = {{10, 1, 0}, {10, 11, 43}, {11, 3, 10}, {11, 6, 26}, {11, 11, 45}, {12, 4, 14}, {13, 4, 13}, {13, 6, 25}, {13, 8, 38}};
    /**
     * Soul flag and the dialog that its soul starts: the three hun, the second po of stage 7, the
     * third of stage 8 and the last.
     */
    static final int[][] SOUL_DIALOGS = {{11, 8}, {12, 12}, {13, 23}, {3, 35}, {6, 39}, {7, 42}};

    protected GameCanvas world;
    protected Hero hero;
    protected Image image;
    protected int pixelX;
    protected int pixelY;
    protected int tileX;
    protected int tileY;
    protected int kind;
    protected int frameIndex;
    protected boolean spoken;
    protected int[][] animations;
    protected int[][][] frameParts;
    protected int[][] partBounds;
    protected int[][] bodyBoxes;

    /**
     * tileX is the row and tileY the column. a and b play no part: kinds 2 and 9 are drawn as
     * scenery whatever they hold.
     */
    public Npc(GameCanvas world, Hero hero, int tileX, int tileY, int kind, int a, int b) {
        this.world = world;
        this.hero = hero;
        this.tileX = tileX;
        this.tileY = tileY;
        // The anchor is the centre of the cell's bottom, matching the hero's feet on a floor's
        // centre line.
        this.pixelY = tileX * 16 + 8;
        this.pixelX = tileY * 16 + 8;
        this.kind = kind;
        this.animations = world.getActions("wupin");
        this.frameParts = world.getFrames("wupin");
        this.partBounds = world.getModules("wupin");
        this.bodyBoxes = world.getCollisions("wupin");
        this.image = world.getImage("wupin");
    }

    /**
     * Drops a cell a frame until it stands on a floor, then acts on the hero's touch.
     */
    public void update() {
        // The frame advances before its body box is read, so the touch test uses the frame about
        // to be drawn.
        ++this.frameIndex;
        if (this.frameIndex >= this.animations[this.kind].length) {
            this.frameIndex = 0;
        }
        // The object drops one row a frame until it is in a floor cell or on the map's last row.
        // It reacts to nothing while dropping.
        if (this.world.map.getTile(this.tileX, this.tileY) != this.hero.solidTiles[0] && this.tileX < this.world.map.mapRows - 1) {
            ++this.tileX;
            this.pixelY += 16;
            return;
        }
        if (this.kind == 15) {
            // The portal opens as a door does, for the hero standing idle on its cell.
            if (this.hero.tileX == this.tileX && this.hero.tileY == this.tileY && this.hero.action == 0) {
                this.hero.triggered = true;
            }
            return;
        }
        // The body box is never mirrored: objects are always drawn unflipped.
        int[] box = this.bodyBoxes[this.animations[this.kind][this.frameIndex]];
        if (!this.hero.overlaps(this.pixelX + box[0], this.pixelY + box[1], box[2] - box[0], box[3] - box[1])) {
            return;
        }
        switch (this.kind) {
            case 10:
            case 11:
            case 12:
            case 13: {
                // Once a visit; the lines after the first follow in GameCanvas.updateDialog.
                if (!this.spoken) {
                    this.spoken = true;
                    // Each kind and stage pair appears once in DIALOGS. A character with no entry
                    // is still marked spoken and stays silent.
                    for (int i = 0; i < DIALOGS.length; ++i) {
                        if (DIALOGS[i][0] == this.kind && DIALOGS[i][1] == this.world.stage) {
                            this.world.startDialog(DIALOGS[i][2]);
                        }
                    }
                }
                return;
            }
            case 16: {
                // Hun take flags 11 to 13 and po take 1 to 7. A soul found with all its flags set
                // is still taken, with no dialog.
                this.takeSoul(11, 13);
                break;
            }
            case 17: {
                this.takeSoul(1, 7);
                break;
            }
            case 1: {
                this.hero.health = 10;
                break;
            }
            case 3:
            case 6: {
                // Three meals make a life.
                if (++this.hero.stats[4] >= 3) {
                    this.hero.stats[4] = 0;
                    ++this.hero.stats[0];
                }
                break;
            }
            case 5: {
                // At most three darts are carried; a fourth stays where it lies.
                if (this.hero.stats[2] >= 3) {
                    return;
                }
                ++this.hero.stats[2];
                // Dialog 50 shows only while collected[0] is clear.
                if (!this.world.collected[0]) {
                    this.world.startDialog(50);
                }
                break;
            }
            case 7: {
                ++this.hero.stats[3];
                break;
            }
            // Scenery and other kinds stay where they are.
            default: {
                return;
            }
        }
        this.world.objects.removeElement(this);
    }

    /**
     * Sets the first clear flag of collected[first..last], the flags that doors test, and starts
     * the dialog that follows that soul.
     */
    protected void takeSoul(int first, int last) {
        for (int i = first; i <= last; ++i) {
            if (!this.world.collected[i]) {
                this.world.collected[i] = true;
                for (int d = 0; d < SOUL_DIALOGS.length; ++d) {
                    if (SOUL_DIALOGS[d][0] == i) {
                        this.world.startDialog(SOUL_DIALOGS[d][1]);
                    }
                }
                return;
            }
        }
    }

    /**
     * Skips drawing when the anchor lies well outside the view, as Enemy.paint does.
     */
    public void draw(Graphics g, int viewX, int viewY) {
        if (this.pixelX < viewX - 64 || this.pixelX > viewX + 304 || this.pixelY < viewY - 64 || this.pixelY > viewY + 384) {
            return;
        }
        Hero.drawSprite(g, this.image, this.frameParts[this.animations[this.kind][this.frameIndex]], this.partBounds, this.pixelX - viewX, this.pixelY - viewY, false);
    }

    public void clearRefs() {
        this.world = null;
        this.hero = null;
    }
}
