/*
 * Runs a tile-map adventure game on a 240x320 MIDP full-screen canvas. The constructor starts a
 * game thread whose run loop ticks about every 100 ms: it calls the update method that gameState
 * selects, then repaints, and paint picks the matching draw method from gameState and, during
 * play, from subMode. Key callbacks on the event thread set bits in keyState, and the synchronized
 * update methods test those bits and clear them once they act. A session moves from splash screens
 * (0) to the menu (1), the scrolling intro (-1), map loading (2, 4, 5), tile wipes (-21, -20) and
 * play (3); in play, subMode 1 to 5 selects pause, game over, stage banner, dialog or quest count.
 * The images array, the static text-scroll fields shared by the intro and the dialog box, and the
 * sprite-table cache are filled lazily and emptied by releaseResources, while stage and collected
 * flags persist in record 1 of the RMS store "lz3".
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Implements Runnable so the constructor can start the game thread on this same object. That
 * thread and the platform event thread share every field below, and the methods that read and
 * clear keyState are synchronized against keyPressed and keyReleased.
 */
public class GameCanvas extends FullCanvas implements Runnable {
    /**
     * Used to switch sound on or off from the sound option screen and to call notifyDestroyed once
     * run leaves its loop.
     */
    public GameMidlet midlet;

    // Canvas dimensions
    public static final int screenW = 240;
    /**
     * Of these two, only screenW is read, as the wrap width of the intro text; the drawing code
     * writes 240 and 320 directly, so changing these values does not resize anything else.
     */
    public static final int screenH = 320;

    // Input state
    public int keyState;
    /**
     * Takes player.stats[1] when nextLevel moves on to a stage that exists, and startGame sets it
     * back to 0.
     */
    public int savedValue;
    /**
     * Set by loadSave when record 1 already existed and by every successful saveGame. The main
     * menu reads it to decide whether moving between items passes through item 1, which loads the
     * saved stage.
     */
    public boolean saveExists;
    /**
     * run loops while this is true. stopRunning clears it from the exit menu item, and run then
     * saves the game and destroys the MIDlet.
     */
    public boolean running;
    public boolean busy;
    public boolean wasPressed;

    // Key bit masks, set in keyPressed and cleared in keyReleased
    public final int keyUp;
    /**
     * Each mask is a distinct power of two assigned in the constructor, from 1 for keyUp up to
     * 262144 (bit 18) for keyFire, so any combination of held keys fits in the one int keyState.
     */
    public final int keyDown;
    public final int keyLeft;
    public final int keyRight;
    public final int keyNum0;
    public final int keyNum1;
    public final int keyNum2;
    public final int keyNum3;
    public final int keyNum4;
    public final int keyNum5;
    public final int keyNum6;
    public final int keyNum7;
    public final int keyNum8;
    public final int keyNum9;
    public final int keyStar;
    public final int keyPound;
    public final int keySoftLeft;
    public final int keySoftRight;
    public final int keyFire;

    private short[] tileBuffer;
    /**
     * Static, so it is shared by every canvas; nextLevel refills it to 40 when play moves on to
     * another stage.
     */
    public static int ammo;

    // State machines
    public int menuState;
    public final int menuY;

    /**
     * First line of the help or info page being shown. The menu adds 8 per page and resets it to 0
     * when leaving; once it passes the end of the array, the draw method draws nothing and the
     * next menu tick returns to the item.
     */
    public int textIndex;
    public final int tileHalf;
    /**
     * Which of the three splash images runLoadingScreens is showing (0 to 2); drawSplash uses it
     * to choose the background colour and anchor.
     */
    public int splashIndex;
    public final int tileSize;
    public final int stepSize;

    /**
     * Screen centre (120, 160), used as the anchor point for centred images and for the spinner
     * hexagon built in the constructor.
     */
    public int centerX;
    public int centerY;

    /**
     * Upper scroll limits in world pixels, computed by enterMap from the map size.
     */
    public int maxScrollX;
    public int maxScrollY;

    /**
     * Lower scroll limits, set to 16 by enterMap so the camera never shows the outermost tile row
     * or column.
     */
    public int minScrollX;
    public int minScrollY;

    /**
     * World pixel of the viewport's top-left corner. enterMap derives it so that scrollX +
     * player.screenX is the centre of the player's start tile.
     */
    public int scrollX;
    public int scrollY;

    /**
     * Frames left for the current splash image; 16 frames at 62 ms each gives about one second.
     */
    public int frameCountdown;
    /**
     * Reset to 0 whenever a map load starts or completes.
     */
    public int stepCounter;

    /**
     * Starts at six times the width of one wide glyph and, while the sound option screen is open,
     * grows by 3 per menu tick until it reaches at least 240.
     */
    public int textWidth;

    /**
     * Source for randomInt.
     */
    public Random random;
    /**
     * Labels of the six main menu entries in menuState order 0 to 5; the menu itself draws the
     * strip images[4] instead of these strings.
     */
    public String[] menuItems;
    /**
     * Paged eight lines at a time by drawHelp, so its 22 entries give three pages starting at
     * indexes 0, 8 and 16.
     */
    public String[] helpLines;
    public String[] infoLines;

    // Game state
    public int gameState;
    /**
     * In-play sub-state read by drawGameView and updateState: 0 play, 1 pause, 2 game over, 3
     * stage banner, 4 dialog, 5 quest counts.
     */
    public int subMode;
    /**
     * Current stage, 1 to 11. It is stored as byte 0 of the save record, so it must stay within
     * the byte range.
     */
    public int stage; // map index
    /**
     * Created by enterMap on first use and reset on later maps; releaseResources releases it and
     * sets it to null.
     */
    public Hero player;
    /**
     * Created lazily by loadMap and set back to null by releaseResources, so every map load builds
     * a fresh scroller.
     */
    public TileScroller map;
    /**
     * Enemy and Npc rosters built by enterLevel and emptied, after clearRefs on each entry, by
     * releaseResources.
     */
    public Vector enemies;
    public Vector objects;
    /**
     * 80 image slots. Slot 0 is reused for the splash, menu background and intro skip icon; most
     * other slots are loaded on first draw from "/v<index>.png". releaseResources clears every
     * slot, which is why loadCommonImages must run before the menu is drawn again.
     */
    public Image[] images;
    /**
     * Cycles by 0x101010 per tick: 0x707070, 0x808080 and so on up to 0xF0F0F0. Only a value above
     * 0xE0E0E0 wraps, so 0xF0F0F0 is drawn once before the value returns to 0x707070.
     * drawSoundOption uses it for the two lines around its banner.
     */
    public int fadeColor;
    /**
     * Rises by 0x202020 per tick and is capped at 0xF0F0F0; setMenuState puts it back to 0xA0A0A0
     * on every menu move.
     */
    public int fadeLevel;
    /**
     * Menu transition timer. Every move sets it to 23, and updateMenu then subtracts a growing
     * waitStep each tick, taking 20, 14, 5 and then 0 with steps 3, 6, 9 and 12. Keys are only
     * acted on once it reaches 0, and drawMainMenu uses it to open the menu frame and slide the
     * arrows.
     */
    public int waitTimer;

    public int waitStep;
    /**
     * Six points of a hexagon around the screen centre, running clockwise from top-left: upper
     * pair at y-11, side points at x±13, lower pair at y+11. drawSpinner places one dot on each.
     */
    public int[][] positions;
    /**
     * Index of the leading spinner dot, advanced by one on each spinner paint and wrapping from 5
     * to 0.
     */
    int spinIndex;
    /**
     * Twenty persisted quest flags, one byte each in the save record. drawStats counts from 1 to 7
     * and 11 to 13; updateDialog sets 0, 8 to 10 and 14 to 19; enterLevel leaves out certain Npcs
     * while 14 to 19 are set.
     */
    public boolean[] collected;
    /**
     * While true, the end of dialog 7 adds an Npc next to the player; startGame sets it back to
     * true.
     */
    public boolean questReady;
    /**
     * Image slot of the speaker portrait, 54 to 60, chosen per dialog index by showDialog and
     * loaded on demand by drawDialog.
     */
    int portraitIndex;
    /**
     * True while the dialog text is sliding up by one line; presses are ignored until the slide
     * ends.
     */
    boolean scrolling;

    /**
     * Pixels per tick of the dialog slide. It grows by one each tick up to 10 and is only reset by
     * layoutDialog and endDialog, so later lines of one dialog start faster.
     */
    int scrollSpeed;
    /**
     * One string per dialog step, filled in the constructor and wrapped to 188 px only when shown.
     */
    String[] dialogLines;

    /**
     * Intro picture drawn at the top of the intro screen; its height fixes where the intro text
     * stops scrolling.
     */
    private static Image background;
    /**
     * Top y of the scrolling text area. Lines within one line height (intro) or half a line
     * (dialog) of it are faded toward black.
     */
    private static int scrollLimit;
    /**
     * Index in textLines of the line drawn at textY; each finished slide step advances it by one.
     */
    private static int firstLine;
    /**
     * Upper bound on how many lines are drawn from firstLine on.
     */
    private static int visibleLines;
    /**
     * Static and shared: the intro and the dialog box both draw from it, so whichever was laid out
     * last is the text on screen.
     */
    private static String[] textLines;
    /**
     * One small plain system font for all text; paint sets it on the Graphics every frame.
     */
    private static final Font font;
    /**
     * Line pitch is the font baseline plus 8 px of spacing; with a baseline of 12, for example,
     * lines sit 20 px apart.
     */
    private static final int lineHeight;
    /**
     * Set once the current text has been read or skipped; updateIntro and updateDialog poll it to
     * leave the text.
     */
    private static boolean scrollDone;
    /**
     * Y of the line at firstLine. The slide moves it up and, on passing the limit, resets it and
     * advances firstLine, which reads as scrolling.
     */
    private static int textY;

    static  {
        // The font must be created before lineHeight, which is computed from it.
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        lineHeight = font.getBaselinePosition() + 8;
    }

    /**
     * Step of the logo slide run by updateLogoSlide while gameState is -2.
     */
    int logoStep;
    /**
     * Horizontal shake of the logo after the slide. updateLogoSlide flips its sign every tick and
     * moves it one step toward zero: 6, -5, 4, -3, 2, -1, 0.
     */
    int shakeOffset;
    /**
     * Starts at -60 and rises by 13 per tick, giving -47, -34, -21, -8 and then 5, which is
     * clamped to 0 and starts the slide.
     */
    int titleOffset;
    /**
     * Starts at 240 and falls by 15 per tick, reaching 0 after 16 ticks, when the shake begins.
     */
    int slideOffset;
    /**
     * Index into dialogLines of the step on screen; endDialog sets it to -1 so no case in
     * showDialog or updateDialog matches.
     */
    int dialogIndex;
    /**
     * Per-map sprite data cache, keyed by sprite name for the image and by name plus "frame",
     * "action", "module", "collide" or "attack" for the tables. A non-null entry under the plain
     * name counts as "already loaded".
     */
    Hashtable resourceCache;

    // Resource caches
    int[][] actions;
    /**
     * Results of the last getter or loadResource call. The getters return these fields, so a
     * returned table stays in them only until the next call replaces it.
     */
    int[][][] frames;
    int[][] modules;
    int[][] collisions;
    int[][] attacks;
    Image cachedImage;

    /**
     * Tile column offset of the wipe in drawTransition; starts at -7 and the wipe ends once
     * wipeOffset * 16 reaches 240, that is at 15.
     */
    int wipeOffset;

    /**
     * Assigns the key masks and fixed tables, loads the first splash image, and only then starts
     * the game thread, so run never sees half-initialised fields. gameState is left at its default
     * 0, so the first tick runs runLoadingScreens.
     */
    public GameCanvas(GameMidlet midlet) {
        keyUp = 1;
        keyDown = 2;
        keyLeft = 4;
        keyRight = 8;
        keyNum0 = 16;
        keyNum1 = 32;
        keyNum2 = 64;
        keyNum3 = 128;
        keyNum4 = 256;
        keyNum5 = 512;
        keyNum6 = 1024;
        keyNum7 = 2048;
        keyNum8 = 4096;
        keyNum9 = 8192;
        keyStar = 16384;
        keyPound = 32768;
        keySoftLeft = 65536;
        keySoftRight = 131072;
        keyFire = 262144;

        // Set before the thread starts; run would exit at once if it were false.
        running = true;
        menuState = 0;
        menuY = 100;
        tileHalf = 8;
        tileSize = 16;
        stepSize = 8;
        centerX = 120;
        centerY = 160;

        stepCounter = 0;

        // Width of one wide glyph, used as a unit for textWidth.
        int charWidth = font.charWidth('是');
        textWidth = charWidth * 6;

        random = new Random();
        menuItems = new String[]{"开始游戏", "继续游戏", "帮助", "关于", "设置", "退出"};
        helpLines = new String[]{"本游戏是一款轻松", "的冒险游戏！玩家", "操作狐仙翩翩进行",
            "冒险。游戏中要和", "不同角色对话来了", "解故事情节，捡到", "武器和道具提升技",
            "能，可以使用卷轴", "攻击敌人，吃三个", "玩具熊或汉堡包就", "可以增加一个生命",
            "。", "", "操作说明", "4/6键：行走/跑动",
            "2键：向上跳", "1/3键：斜上方跳",
            "8键：趴下", "5键：攻击",
            "长按住左右键：加速", "*键：切换武器", "#键：查看任务情况"};
        infoLines = new String[]{"游戏版本  V1.0.0", "服务提供商", "示例网络公司",
            "客服电话", "000-00000000", "E-MAIL",
            "service@", "studio.example"};
        stage = 1;
        // Highest slot index used in this class is 60, so 80 slots leave room.
        images = new Image[80];
        fadeColor = 0x707070;
        fadeLevel = 0xA0A0A0;
        waitTimer = 23;
        waitStep = 3;
        // Offsets of ±6/±11 and ±13/0 from the centre put six dots on a roughly regular hexagon
        // for the loading spinner.
        positions = new int[][]{{centerX-6, centerY-11}, {centerX+6, centerY-11}, {centerX+13, centerY}, {centerX+6, centerY+11}, {centerX-6, centerY+11}, {centerX-13, centerY}};
        // Twenty flags; with the stage byte this gives the 21-byte save record written by saveGame
        // and created by loadSave.
        collected = new boolean[20];
        questReady = true;
        // Default portrait until showDialog picks one.
        portraitIndex = 54;
        // Indexed by dialogIndex. showDialog picks a portrait per index and updateDialog gives each
        // index its ending effect, so lines can't be added, removed or reordered without changing
        // both switches.
        dialogLines = new String[]{
            "\u7fe9\u7fe9\uff0c\u53ef\u6536\u5230\u6211\u7684\u4fe1\uff1f",
            "\u6211\u770b\u4e86\u4fe1\u7acb\u523b\u8d76\u6765\u4e86\u3002",
            "\u5509\uff0c\u4e0a\u4ed9\u4f60\u4e00\u5b9a\u8981\u6551\u6551\u5c0f\u5029\uff0c\u5979\u7684\u9b42\u9b44\u88ab\u8001\u5996\u753b\u76ae\u6240\u6444\u53d6\u4e86\uff0c\u73b0\u5728\u5c0f\u5029\u5982\u884c\u5c38\u8d70\u8089\u4e00\u822c\u3002",
            "\u6b64\u4e8b\uff0c\u6211\u5df2\u77e5\u9053\uff0c\u8fd9\u753b\u76ae\u602a\u662f\u60f3\u7ec3\u5438\u9b42\u5927\u6cd5\uff0c\u800c\u5c0f\u5029\u662f\u62e5\u6709\u767e\u5e74\u529f\u529b\u7684\u534a\u4eba\u534a\u4ed9\u7684\u9b42\u9b44\uff01\u5982\u679c\u5728\u4e03\u4e03\u56db\u5341\u4e5d\u5929\u7684\u65f6\u95f4\u5185\u6ca1\u627e\u56de\u9b42\u9b44\uff0c\u5c0f\u5029\u5c31\u4f1a\u9b42\u98de\u9b44\u6563\uff01",
            "\u554a\u5440\uff0c\u8fd9\u53ef\u600e\u4e48\u529e\uff1f",
            "\u522b\u6025\uff0c\u5f53\u52a1\u4e4b\u6025\u662f\u5c3d\u5feb\u627e\u9f50\u5c0f\u5029\u7684\u4e09\u9b42\u4e03\u9b44\uff01",
            "\u5f53\u65f6\u5c0f\u5029\u9b42\u9b44\u88ab\u6253\u6563\u65f6\uff0c\u6211\u770b\u5230\u6709\u4e00\u9b42\u6563\u843d\u5728\u4e86\u5bfa\u5185\u3002",
            "\u597d\u3002\u6211\u8fd9\u5c31\u53bb\u627e\u9f50\u5c0f\u5029\u59d0\u59d0\u7684\u9b42\u9b44\u3002",
            "\u5c0f\u72d0\u4ed9\u7fe9\u7fe9\uff0c\u521a\u624d\u71d5\u8d64\u4fa0\u98de\u9e3d\u4f20\u4e66\u4e0e\u6211\uff0c\u8bf4\u5728\u5bfa\u5916\u7684\u4e71\u575f\u6797\u4e2d\u6709\u89c1\u5230\u5c0f\u5029\u7684\u9b42\u9b44\u3002",
            "\u597d\u7684\uff0c\u6211\u8fd9\u5c31\u53bb\u3002",
            "\u6211\u5df2\u7b49\u4f60\u591a\u65f6\u3002\u5c0f\u5029\u7684\u7b2c\u4e8c\u9b42\u843d\u5728\u4e86\u4e1c\u8fb9\u7684\u4e71\u575f\u5c97\uff0c\u5feb\u53bb\u627e\u5427\u3002",
            "\u591a\u8c22\u5927\u4fa0\uff01",
            "\u7fe9\u7fe9\u4e0a\u4ed9\uff0c\u6587\u6b8a\u83e9\u8428\u8bf7\u4e0a\u4ed9\u4e0a\u4e94\u53f0\u5c71\u3002",
            "\u6587\u6b8a\u83e9\u8428\u5728\u5149\u660e\u9876\uff0c\u5feb\u53bb\u5427\uff01",
            "\u83e9\u8428\u627e\u6211\uff01",
            "\u963f\uff0c\u7fe9\u7fe9\u6211\u5df2\u77e5\u9053\u77e5\u9053\u4f60\u6b63\u5728\u627e\u5c0f\u5029\u9b42\u9b44\uff0c\u4f60\u53ef\u77e5\u9053\u8fd9\u753b\u76ae\u5996\u602a\u4ece\u6211\u8fd9\u91cc\u5077\u8d70\u4e86\u4e00\u6837\u6cd5\u5b9d\uff0c\u53eb\u6df7\u5929\u955c\u3002\u6b64\u7269\u53ef\u4ee5\u7a7f\u8d8a\u65f6\u7a7a\uff0c\u4e0d\u53d7\u65f6\u95f4\uff0c\u5730\u70b9\u548c\u56fd\u5bb6\u7684\u7ea6\u675f\u3002",
            "\u554a\uff0c\u90a3\u8001\u602a\u6709\u4e86\u6b64\u6cd5\u5b9d\u5c31\u66f4\u6709\u6301\u65e0\u6050\u4e86\uff01",
            "\u90a3\u53ae\uff0c\u8fd0\u7528\u6b64\u6df7\u5929\u955c\u628a\u5c0f\u5029\u7684\u9b42\u9b44\u85cf\u4e8e\u4e0d\u540c\u7684\u5730\u70b9\uff0c\u4f60\u901f\u53bb\u5427\u8fd9\u4e9b\u9b42\u9b44\u627e\u9f50\u3002",
            "\u597d\u7684\uff0c\u53ef\u6211\u600e\u83ab\u4e0a\u53bb\u554a\uff1f",
            "\u6211\u9001\u4e0e\u4f60\u4e00\u4e2a\u65f6\u7a7a\u95e8\uff0c\u5305\u4f60\u6765\u53bb\u81ea\u5982\uff0c\u800c\u4e14\u4f60\u8981\u53bb\u4e00\u8d9f\u5929\u6d77\u96ea\u9601\uff0c\u90a3\u6709\u4e00\u628a\u5b9d\u5200-\u51cc\u6ce2\u65a9\uff0c\u4f60\u627e\u5230\u5c31\u9001\u7ed9\u4f60\uff0c\u5feb\u53bb\u5427\u3002",
            "\u963f\uff0c\u4e0a\u4ed9\u6162\u884c\uff0c\u83e9\u8428\u8ba9\u6211\u544a\u8bc9\u4f60\uff0c\u5728\u8fd9\u96ea\u9601\u4e2d\u4e0d\u5149\u8981\u627e\u51cc\u6ce2\u65a9\u8fd8\u8981\u627e\u5230\u5c0f\u5029\u7684\u7b2c\u4e09\u9b42\u3002",
            "\u8fd8\u6709\uff0c\u8fd9\u51cc\u6ce2\u65a9\u662f\u897f\u6d77\u9f99\u738b\u7684\u5b9d\u8d1d\uff0c\u4f60\u8981\u627e\u6765\u53ef\u662f\u4e0d\u5bb9\u6613\u7684\u3002",
            "\u591a\u8c22\u7ae5\u5b50\u76f8\u544a\uff01",
            "\u72d0\u4ed9\u7fe9\u7fe9\u679c\u7136\u795e\u52c7\uff0c\u4f60\u5df2\u627e\u9f50\u4e09\u9b42\u8fd8\u6709\u4e03\u9b44\u3002\u4ece\u6211\u8eab\u540e\u7684\u65f6\u7a7a\u95e8\uff0c\u53bb\u5230\u53e6\u5916\u4e00\u4e2a\u65f6\u7a7a\u627e\u53bb\u5427\uff01",
            "\u591a\u8c22\u83e9\u8428\u6307\u70b9\uff01",
            "\u7fe9\u7fe9\uff0c\u8fd9\u662f\u5f02\u90a6\u56fd\u5bb6\u7f57\u9a6c\u5c3c\u4e9a\uff0c\u4e4b\u524d\u83e9\u8428\u5df2\u9001\u71d5\u8d64\u4fa0\u6765\u6b64\uff0c\u4f60\u5feb\u53bb\u627e\u4ed6\u5427\uff01",
            "\u6211\u5949\u6587\u6b8a\u83e9\u8428\u4e4b\u547d\u5df2\u7b49\u4f60\u591a\u65f6\u3002\u5c0f\u5029\u7684\u7b2c\u4e00\u9b44\u88ab\u8001\u5996\u85cf\u5728\u4e86\u6b64\u5904\u3002",
            "\u597d\u751f\u5947\u602a\uff0c\u90a3\u753b\u76ae\u8001\u602a\u600e\u77e5\u9053\u6709\u8fd9\u6837\u4e00\u4e2a\u5f02\u90a6\u56fd\u5ea6\uff1f",
            "\u7fe9\u7fe9\uff0c\u4f60\u6709\u6240\u4e0d\u77e5\uff0c\u8fd9\u8001\u602a\u52fe\u7ed3\u6b64\u56fd\u5ea6\u7684\u602a\u7269--\u4e00\u4e2a\u53eb\u5fb7\u79d1\u62c9\u7684\u5438\u8840\u9b3c\u548c\u4e00\u4e2a\u4e0d\u6b7b\u6212\u7075\uff0c\u4e09\u4eba\u5174\u98ce\u4f5c\u6d6a\uff0c\u65e0\u6076\u4e0d\u4f5c\u3002[site.example]",
            "\u7adf\u7136\u6709\u8fd9\u7b49\u4e8b\uff0c\u5f85\u6211\u53bb\u65a9\u5996\u9664\u9b54\uff01",
            "\u4f60\u5148\u5728\u5438\u8840\u57ce\u5821\u627e\u5230\u5c0f\u5029\u7684\u7b2c\u4e00\u9b44\u3002",
            "\u597d\u65b0\u9c9c\u7684\u5c0f\u9b3c\uff01",
            "\u4f60\u4e2a\u5927\u9f3b\u5b50\u5996\u602a\uff0c\u5feb\u4ea4\u51fa\u9b42\u9b44\u3002",
            "\u60f3\u5f97\u7f8e\uff0c\u6211\u8981\u5438\u5e72\u4f60\u7684\u8840\uff01",
            "\u8c01\u6015\u8c01\u554a\uff0c\u770b\u62db\uff01[site.example]",
            "\u7fe9\u7fe9\uff0c\u4f60\u4e3a\u6b64\u95f4\u767e\u59d3\u9664\u4e86\u4e00\u5bb3\u3002",
            "\u5927\u4fa0\u8fc7\u5956\u4e86\uff0c\u8fd9\u662f\u7fe9\u7fe9\u5e94\u505a\u7684\uff01\u4e0d\u77e5\u5176\u4ed6\u9b42\u9b44\u5728\u4f55\u5904\uff1f",
            "\u7fe9\u7fe9\uff0c\u4f60\u4ece\u6b64\u95e8\u8fdb\u53bb\u5c31\u4f1a\u5230\u5230\u4e16\u754c\u7684\u5c3d\u5934\uff0c\u5230\u65f6\u4f1a\u6709\u4eba\u548c\u4f60\u63a5\u5934\u3002",
            "\u7fe9\u7fe9\uff0c\u662f\u6211\uff0c\u6b64\u5904\u662f\u4e16\u754c\u5c3d\u5934\u2014\u6d1e\u5e95\u6b7b\u7075\u57ce\uff0c\u662f\u7531\u6212\u7075\u7edf\u6cbb\uff0c\u6211\u7684\u6cd5\u672f\u5728\u8fd9\u91cc\u65bd\u5c55\u4e0d\u4e86\uff0c\u53ea\u6709\u9760\u4f60\u4e86\uff0c\u4f46\u6211\u4f1a\u5e2e\u52a9\u4f60\u7684\uff0c\u5728\u6b64\u5904\u6709\u4e09\u4e2a\u9b42\u9b44\u5feb\u53bb\u627e\u5230\u5427\u3002",
            "\u7a7f\u8fc7\u8fd9\u4e2a\u7ed3\u754c\uff0c\u662f\u4e00\u6761\u957f\u5eca\uff0c\u8d70\u8fc7\u957f\u5eca\uff0c\u5c31\u662f\u6212\u7075\u7684\u8001\u5de2\u6d1e\u5e95\u6b7b\u7075\u57ce\uff0c\u4e00\u5b9a\u8981\u6253\u8d25\u4ed6\u3002",
            "\u8fd9\u4e2a\u6212\u7075\u957f\u7684\u4ec0\u4e48\u6837\u963f\u3002",
            "\u4f60\u770b\u8fc7\u300a\u6307\u73af\u738b\u300b\u5417\uff1f\u5c31\u662f\u90a3\u91cc\u7684\u9a91\u7740\u9f99\u7684\u602a\u7269\u3002",
            "\u4f60\u592a\u5f3a\u5927\u4e86\uff01\u5feb\u56de\u5170\u82e5\u5bfa\u5427\u3002\u5b81\u91c7\u81e3\u7b49\u6025\u4e86\uff01",
            "\u592a\u597d\u4e86\uff0c\u7fe9\u7fe9\uff0c\u5c0f\u5029\u6709\u6551\u4e86\uff01",
            "\u5feb\u53bb\u6551\u5c0f\u5029\u5427!",
            "\u7fe9\u7fe9\uff0c\u4f60\u6253\u8d25\u4e86\u6212\u7075\uff0c\u90a3\u753b\u76ae\u8001\u602a\u77e5\u9053\u6b64\u4e8b\u540e\uff0c\u8eb2\u5230\u4e86\u5170\u82e5\u5bfa\uff0c\u4f60\u5feb\u53bb\u9664\u6389\u5b83\uff0c\u514d\u5f97\u5b83\u518d\u51fa\u6765\u5bb3\u4eba\u3002",
            "\u597d\u7684\uff0c\u6211\u4e5f\u76fc\u7740\u8fd9\u4e00\u523b\u5462\uff01",
            "\u554a\uff0c\u662f\u4f60\uff0c\u65e9\u77e5\u9053\u6211\u5438\u98df\u4f60\u7684\u9b42\u9b44\u597d\u4e86\u3002",
            "\u54fc\uff0c\u4f60\u4e2a\u6ca1\u8138\u6ca1\u76ae\u7684\u8001\u5996\u602a\uff0c\u4e0d\u5728\u5bb6\u5b89\u751f\u7684\u753b\u4f60\u7684\u8138\uff0c\u504f\u8981\u51fa\u6765\u60f9\u4e8b\uff0c\u770b\u6211\u600e\u4e48\u6536\u62fe\u4f60\uff01",
            "\u73b0\u5728\uff0c\u6211\u4eec\u6765\u5b66\u4e60\u5b9d\u5251\u7684\u7528\u6cd5\u3002\u5b83\u662f\u5c0f\u72d0\u4ed9\u7fe9\u7fe9\u7684\u8d34\u8eab\u6b66\u5668\uff0c\u6309OK\uff08\u6216\u8005\u6570\u5b575\uff09\u952e\u653b\u51fb\u654c\u4eba\u3002",
            "\u5f97\u5230\u4e86\u4e00\u4e2a\u8d64\u706b\u98de\u9556\uff0c\u5c5e\u6d88\u8017\u54c1\uff0c\u6309*\u952e\u53ef\u4ee5\u5728\u5de6\u4e0a\u89d2\u7684\u6b66\u5668\u680f\u91cc\u770b\u5230\u5b83\uff0c\u7136\u540e\u518d\u6309OK\uff08\u6216\u8005\u6570\u5b575\uff09\u952e\u5c06\u5b83\u629b\u51fa\u6740\u654c\u3002\u9700\u8981\u6ce8\u610f\u7684\u662f\uff1a\u6700\u591a\u540c\u65f6\u53ea\u80fd\u643a\u5e263\u4e2a\u3002",
            "\u83b7\u5f97\u51cc\u6ce2\u65a9\u3002"
        };
        // Logo starts 60 px off its final place; see updateLogoSlide for the tick count.
        titleOffset = -60;
        // Same start value as startWipe and loadMap use, so a wipe begins fully off the left edge.
        wipeOffset = -7;
        this.midlet = midlet;
        // The same image runLoadingScreens loads for splash 0, so a paint arriving before run gets
        // going already has something to draw.
        images[0] = loadImage("/mw.png");
        // Started last, once every field above is set.
        new Thread(this).start();
    }
 
    /**
     * Runs on the event thread, either from the repaint and serviceRepaints pair in run and
     * runLoadingScreens or from a system repaint.
     */
    protected void paint(Graphics g) {
        g.setFont(font);
        // States 2, 4 and 5 and any unlisted value show the spinner, because in those states the
        // game thread is blocked inside loadMap. State 6 draws nothing, which nextLevel and the
        // return to the menu rely on while resources are freed.
        switch (gameState) {
            case 0:
                drawSplash(g);
                break;
            case 1:
                drawMainMenu(g);
                break;
            case 2:
                drawSpinner(g);
                break;
            case 3:
                drawGameView(g);
                break;
            case 4:
                drawSpinner(g);
                break;
            case 5:
                drawSpinner(g);
                break;
            case 6:
                break;
            // Both wipe states draw the game view and then the wipe on top of it; drawTransition
            // tells them apart by the passed state.
            case -21:
            case -20:
                drawTransition(g ,gameState);
                break;
            case -2:
                drawStartup(g);
                break;
            case -1:
                drawIntro(g);
                break;
            default:
                drawSpinner(g);
                break;
        }
        // Collects garbage after every frame, on the painting thread.
        System.gc();
    }

    // Draws the in-game screen for the current sub-mode.
    public void drawGameView(Graphics g) {
        // Every sub-mode except 5 draws the world and HUD first and the overlay last, so overlays
        // sit on top; sub-mode 5 replaces the whole screen with the quest counts.
        switch (subMode) {
            case 0:
                drawWorldLayer(g);
                drawHud(g);
                break;
            case 1:
                drawWorldLayer(g);
                drawHud(g);
                drawPause(g, 0, 0);
                break;
            case 2:
                drawWorldLayer(g);
                drawHud(g);
                drawGameOver(g, 0, 0);
                break;
            case 3:
                drawWorldLayer(g);
                drawHud(g);
                drawLevelBanner(g);
                break;
            case 4:
                drawWorldLayer(g);
                drawHud(g);
                drawDialog(g);
                break;
            case 5:
                drawStats(g);
                break;
        }
    }

    /**
     * Dialog box drawn over the bottom three text lines of the screen: portrait from portraitIndex
     * at left, wrapped text at x = 52, and tiled frame images along its top and bottom.
     */
    public void drawDialog(Graphics g) {
        // Frame images 50 to 53 and the portrait are loaded on first use and stay until
        // releaseResources clears them.
        if(this.images[50] == null) {
            this.images[50] = loadImage("/v50.png");
        }

        if(this.images[51] == null) {
            this.images[51] = loadImage("/v51.png");
        }

        if(this.images[52] == null) {
            this.images[52] = loadImage("/v52.png");
        }

        if(this.images[53] == null) {
            this.images[53] = loadImage("/v53.png");
        }

        if(this.images[this.portraitIndex] == null) {
            this.images[this.portraitIndex] = loadImage("/v" + this.portraitIndex + ".png");
        }

        // The frame tile's size sets how many tiles cover the width. With a 32 px tile, tiles is
        // 240/32 = 7, and the loop below runs i from 0 to 7, drawing 8 tiles over 256 px so the
        // remainder is covered too.
        int tileWidth = this.images[51].getWidth();
        int tileHeight = this.images[51].getHeight();
        int tiles = 240 / tileWidth;
        // Resets any clip left by earlier draw calls before the box clip is set.
        g.setClip(0, 0, 240, 320);
        g.setColor(2370117);
        // Box height is three lines; textY, scrollLimit and visibleLines set in layoutDialog are
        // measured against this same top edge.
        g.setClip(0, 320 - 3 * lineHeight, 240, 3 * lineHeight);
        g.fillRect(0, 320 - 3 * lineHeight, 240, 3 * lineHeight);
        // Portrait is bottom-aligned at x = 2 and may stand taller than the box, since the box
        // clip is still in force.
        g.drawImage(this.images[this.portraitIndex], 2, 320 - this.images[this.portraitIndex].getHeight(), 0);
        int y = textY;

        // Draws from firstLine until visibleLines are done, the text runs out, or the next
        // baseline would fall into the bottom half-line fade zone. The line index is advanced in
        // the body while the loop step moves y.
        for(int line = firstLine; line < firstLine + visibleLines && line < textLines.length && y < 320 - lineHeight / 2; y += lineHeight) {
            int visible = lineHeight;
            // visible is how far into the box the line is, capped at one line height. With
            // lineHeight 20 the box top is 260; a line at y = 265 is inside the top fade zone (y <
            // 270) and gets visible = 265 - 250 = 15.
            if(y < scrollLimit + lineHeight / 2) {
                visible = y - (scrollLimit - lineHeight / 2);
            } else if(y + lineHeight > 320 - lineHeight / 2) {
                visible = 320 - lineHeight / 2 - y;
            }

            // lines near the edges of the box fade towards black
            int color;
            if(visible < lineHeight) {
                // Scales the red, green and blue parts of the full colour 14672074 separately by
                // visible/lineHeight, each masked back into its own byte. At visible 15 of 20 a
                // line is drawn at three quarters of full brightness, and at 0 it is black.
                color = (14614528 * visible / lineHeight & 16711680) | (57344 * visible / lineHeight & '\uff00') | 202 * visible / lineHeight;
            } else {
                color = 14672074;
            }

            g.setColor(color);
            // Anchor 20 is TOP|LEFT; x = 52 leaves room for the portrait, and 240 - 52 = 188 is
            // the wrap width used in layoutDialog.
            g.drawString(textLines[line], 52, y, 20);
            ++line;
        }

        // images[51] lines the box's top edge and images[50] its bottom edge, both drawn over the
        // text so the fading lines slide under them.
        for(int i = 0; i <= tiles; ++i) {
            g.drawImage(this.images[51], i * tileWidth, 320 - 3 * lineHeight, 0);
            g.drawImage(this.images[50], i * tileWidth, 320 - tileHeight, 0);
        }

        // Icon fixed at the bottom-right corner of the box.
        g.drawImage(this.images[53], 224, 312, 0);
    }

    // Picks the speaker portrait for the current dialog line, then shows the line.
    public void showDialog() {
        // Every index from 0 to 51 has a case, so any valid dialog step sets a portrait; any other
        // index keeps the previous portraitIndex.
        switch(this.dialogIndex) {
        case 0:
        case 2:
        case 4:
        case 6:
        case 8:
        case 43:
            this.portraitIndex = 55;
            break;
        case 1:
        case 3:
        case 5:
        case 7:
        case 9:
        case 11:
        case 14:
        case 16:
        case 18:
        case 22:
        case 24:
        case 27:
        case 29: 
        case 32:
        case 34:
        case 36:
        case 40: 
        case 44:
        case 46:
        case 48:
        case 49:
        case 50:
        case 51:
            this.portraitIndex = 54;
            break;
        case 10:
        case 26:
        case 28: 
        case 30: 
        case 35:
        case 37:
        case 45:
            this.portraitIndex = 56;
            break;
        case 12:
        case 13: 
        case 20:
        case 21:
        case 25:
        case 38: 
        case 39:
        case 41: 
        case 42:
            this.portraitIndex = 60;
            break;
        case 15:
        case 17:
        case 19:
        case 23:
            this.portraitIndex = 57;
            break;
        case 31:
        case 33:
            this.portraitIndex = 58;
            break;
        case 47:
            this.portraitIndex = 59;
            break;
        }

        // Must come after the portrait choice, because layoutDialog switches to sub-mode 4 and
        // drawDialog then needs portraitIndex.
        this.layoutDialog(this.dialogIndex);
    }

    /**
     * Puts the game into sub-mode 4 and lays out the dialog text for dialogLines[dialogIndex];
     * dialogIndex must be a valid index or the array access throws.
     */
    public void layoutDialog(int dialogIndex) {
        // Sub-mode 4 makes drawGameView draw the dialog box and updateState route ticks to
        // updateDialog.
        this.subMode = 4;
        this.scrollDone = false;
        this.scrolling = false;
        this.scrollSpeed = 1;
        firstLine = 0;
        // The box is three lines tall and its top is the fade limit. With lineHeight 20 this is
        // 260, and textY becomes 270, half a line below it.
        this.scrollLimit = 320 - 3 * lineHeight;
        // Four lines rather than three, so a line coming up from below can be drawn while the text
        // slides.
        this.visibleLines = 4;
        textY = 320 - 2 * lineHeight - lineHeight / 2;
        // 188 px is the box width to the right of the text x of 52.
        textLines = wrapText(this.dialogLines[dialogIndex], 188, this.font);
    }

    /**
     * Banner shown in sub-mode 3; its two images are loaded on first use.
     */
    public void drawLevelBanner(Graphics g) {
        g.setClip(0, 0, 240, 320);
        if(this.images[38] == null) {
            this.images[38] = loadImage("/v38.png");
        }

        // Anchor 3 is HCENTER|VCENTER, so the banner is centred on the screen.
        g.drawImage(this.images[38], this.centerX, this.centerY, 3);
        if(this.images[33] == null) {
            this.images[33] = loadImage("/v33.png");
        }

        // Anchor 40 is BOTTOM|RIGHT, placing this image in the bottom-right corner.
        g.drawImage(this.images[33], 240, 320, 40);
    }

    /**
     * Shows the three-part and seven-part quest counts over a black screen; the # key returns to
     * play.
     */
    public void drawStats(Graphics g) {
        g.setClip(0, 0, 240, 320);
        // full-screen clear background
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(16777215);
        int top = 10;
        int rowHeight = font.getHeight() + 1;
        int hunCount = 0;
        int poCount = 0;
        // Takes the highest flag that is set, not the number of flags set. With collected[12] true
        // and collected[13] false the first count is 2, whatever collected[11] holds.
        if(collected[13])
            hunCount = 3;
        else if(collected[12])
            hunCount = 2;
        else if(collected[11])
            hunCount = 1;
        // Same rule over flags 1 to 7: the count is the index of the highest one that is set.
        if(collected[7])
            poCount = 7;
        else if(collected[6])
            poCount = 6;
        else if(collected[5])
            poCount = 5;
        else if(collected[4])
            poCount = 4;
        else if(collected[3])
            poCount = 3;
        else if(collected[2])
            poCount = 2;
        else if(collected[1])
            poCount = 1;
        // Anchor 17 is TOP|HCENTER, centring each row at x = 120.
        g.drawString("魂：    " + hunCount + " /3", centerX, top, 17);
        g.drawString("魄：    " + poCount + " /7", centerX, top + rowHeight, 17);
        g.drawString("按#键返回", centerX, 320 - rowHeight, 17);
    }

    /**
     * Paint order is map, objects, enemies, player, so later layers cover earlier ones. The
     * sprites take the scroll position to place themselves in world coordinates.
     */
    private void drawWorld(Graphics g) {
        int viewX = scrollX;
        int viewY = scrollY;
        map.paint(g, 0, 0);
        
        // During the -20 wipe only the map is drawn; sprites are left out.
        if ( this.gameState == -20 )
            return;
        
        for(int k = 0; k < objects.size(); ++k) {
            ((Npc)objects.elementAt(k)).draw(g, viewX, viewY);
        }

        for(int k = 0; k < enemies.size(); ++k) {
            ((Enemy)enemies.elementAt(k)).paint(g, viewX, viewY);
        }

        player.draw(g);
        // On stage 9 a second map layer is drawn after the player, so it covers the sprites.
        if(this.stage == 9) {
            this.map.drawMap(g, viewX, viewY);
        }
    }

    public void drawWorldLayer(Graphics g) {        
        drawWorld(g);
    }

	/* Characters of the CJK and full-width blocks; a line may break
	 * after any one of them.
	 */
	private static boolean isWideChar(int c) {
		// Characters from U+2E80 up to but not including the Hangul syllables block, CJK
		// compatibility ideographs, and the full-width forms. For example '是' (U+662F) counts as
		// wide, while ASCII letters and spaces do not.
		return
			( c >= 0x2E80  && c < 0xac00    ) ||
			( c >= 0xf900  && c < 0xfb00    ) ||
			( c >= 0xff00  && c < 0xffe0    ) ;
	}
	
	/* Returns the index at which the piece of text starting at index
	 * ends: after a wide character, or after the next space, or before
	 * the next wide character.
	 */
	private static int nextLineBreak(String str, int index) {
		// A wide character is a piece of its own, so text in those scripts may break after any
		// character.
		if (isWideChar( str.charAt(index) ))
			return index+1;
		else {
			// p stays 0, so this loop only skips spaces when index is 0 and the text starts with a
			// space; for any later index the next space can never be at position 0.
			int p=0, end;
			while ( (end = str.indexOf(' ',index)) == p )
				++index;
			// The piece runs through the next space, so the space stays with the word before it;
			// wrapText trims it later. With no space left, the piece runs to the end of the text.
			end = (-1 == end) ? str.length() : end+1;
			// A run of narrow characters stops before the first wide one. In "ab是", the piece
			// starting at 0 ends at 2, leaving '是' as its own piece.
			for ( int w=index+1; w < end; ++w ) {
				if (isWideChar( str.charAt(w) ))
					return w;
			}
			return end;
		}
	}

	/* Splits str into trimmed lines no wider than nSize pixels in the
	 * given font, breaking at newlines; a piece that alone is too wide
	 * is cut to fit.
	 */
	public static String[] wrapText(String str, int nSize, Font type) {
		// The outer loop makes one output line per pass from index ind; the inner loop keeps
		// adding pieces from nextLineBreak while the trimmed line still fits in nSize pixels.
		Vector sliced = new Vector();
                
		int ind=0, eol;
		String slice = null;
		int length = str.length();

		do {
                    eol = ind;
                    // Found once per output line, so each line stops at the first newline after
                    // its start.
                    int newline = str.indexOf('\n', eol);

                    do {
                    	// head is where the piece being tried begins, and prev is the line as it
                    	// was before that piece, kept for backing off.
                    	int head=eol;
                        String prev = slice;
                        eol = nextLineBreak(str, eol);
                        /* If a newline was found, stop at or before it.
                         */
                        if ( newline > -1 && newline < eol )
                            eol = newline;
                        // Trimming means a trailing space never counts toward the width.
                        slice = str.substring(ind, eol).trim();
                        // If each wide glyph were 12 px, a 188 px line would take 15 of them (180
                        // px); the 16th would make 192 px and the line would back off to 15.
                        if (type.stringWidth(slice) > nSize) {
                            // If even the first piece of a line is too wide, there is no earlier
                            // break to fall back on, so the piece is cut by characters instead.
                            if (head == ind) {
                        	    /* Break point isn't reachable, try breaking words.
                        	     */
                        	    for ( int i = slice.length()-1; 0 < i; --i) {
                        		    String substr = slice.substring(0,i);
                        		    if ( type.stringWidth(substr) < nSize ) {
                        			    slice = substr;
                        			    eol = head+i;
                        			    break;
                        		    }
                                }
                        	    break;
                            }
                            // Otherwise the piece is undone: the line ends where the piece began,
                            // and it will start the next line.
                            eol = head;
                            slice = prev;
                            break;
                        }
                        // The newline itself is skipped so the next line begins after it.
                        if (eol == newline) {
                            eol = eol + 1;
                            break;
                        }
                    } while(eol < length);
                    
                    // One entry per pass. The loop only ends once eol reaches the text length, so
                    // every character is placed or trimmed.
                    sliced.addElement(slice);
                    ind=eol;
                    
            } while(eol < length);

            String[] outStr = new String[sliced.size()];
            sliced.copyInto(outStr);
            return outStr;
    }

    /**
     * Intro screen: black background, picture at the top, centred story text that scrolls up and
     * fades at both edges, and a skip icon.
     */
    private void drawIntro(Graphics g) {
        g.setFont(font);
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.drawImage(background, 0, 0, 0);
        
    	{
            int ly = textY;
            int end = firstLine+visibleLines;
            if ( end > textLines.length )
                end = textLines.length;
            // Stops one full line before the bottom edge; lines within that last line height fade
            // out.
            for(int line = firstLine; line < end && ly < 320-lineHeight; ++line) {
                int outRGB;
                int distance = lineHeight;
                if(ly < scrollLimit + lineHeight) {
                    // Measured from scrollLimit itself, unlike drawDialog which uses half a
                    // line; a line at scrollLimit is drawn black.
                    distance = ly - scrollLimit;
                } else if(ly + lineHeight > 320 - lineHeight) {
                    distance = 320 - lineHeight - ly;
                }

                if(distance < lineHeight) {
                    // The same per-channel scaling as in drawDialog, so a line at distance 0 from
                    // an edge is black and one a full line away is at full brightness.
                    outRGB = (14614528 * distance / lineHeight & 16711680) | (57344 * distance / lineHeight & '\uff00') | 202 * distance / lineHeight;
                } else {
                    outRGB = 14672074;
                }

                g.setColor(outRGB);

                String ls = textLines[line];
                // Anchor 17 is TOP|HCENTER, so each intro line is centred at x = 120.
                g.drawString(ls, this.centerX, ly, 17);
                ly += lineHeight;
            }
         }
        
        // images[0] holds the skip icon loaded by startGame; the clip keeps it to its 16x12 corner
        // cell at the bottom-left.
        if(null != this.images[0]){
            g.setClip(0, 308, 16, 12);
            g.drawImage(this.images[0], 0, 308, 0);
        }
    }

    /**
     * Draws the weapon icon and the health bar at the top-left, black bars on stage 1, and the
     * return icon during play.
     */
    public void drawHud(Graphics g) {
        g.setClip(5, 5, 30, 30);
        if(this.images[11] == null) {
            this.images[11] = loadImage("/v11.png");
        }

        // images[11] is a horizontal strip of 30 px cells; moving it left by weaponIndex * 30
        // inside the 30x30 clip shows the current weapon's cell.
        g.drawImage(this.images[11], 5 - this.player.weaponIndex * 30, 5, 0);
        if(this.images[12] == null) {
            this.images[12] = loadImage("/v12.png");
        }

        int left = 40;
        // images[12] is a bar strip: columns 0-12 hold the left cap, 13-18 an empty cell, 19-24 a
        // full cell and 25-37 the right cap. This clip is 19 px wide, so it shows the cap plus the
        // first empty cell at x = 53.
        g.setClip(left, 5, 19, 15);
        g.drawImage(this.images[12], left, 5, 0);

        int i;
        for(i = 1; i < 10; ++i) {
            // Each 6 px slot at x = 53 + 6i shows image columns 13-18, the empty cell, so together
            // with the cap there are ten empty slots from x = 53 to 112.
            g.setClip(left + 13 + 6 * i, 5, 6, 15);
            g.drawImage(this.images[12], left + 6 * i, 5, 0);
        }

        // Drawn 25 px to the left of the clip so that image columns 25-37, the right cap, land at
        // x = 113.
        g.setClip(left + 73, 5, 13, 15);
        g.drawImage(this.images[12], left + 48, 5, 0);

        for(i = 0; i < this.player.health; ++i) {
            g.setClip(left + 13 + 6 * i, 5, 6, 15);
            // Drawing one cell further left (-6) puts image columns 19-24, the full cell, in each
            // slot from i = 0 up to health - 1, over the empty ones.
            g.drawImage(this.images[12], left + 6 * i - 6, 5, 0);
        }
        // Stage 1 gets black bars over the top and bottom 60 px; they are drawn after the weapon
        // icon and health bar and cover them.
        if(stage == 1){
            g.setColor(0);
            g.setClip(0, 0, 240, 320);
            g.fillRect(0, 0, 240, 60);
            g.fillRect(0, 260, 240, 60);
        }
        if(this.images[40] == null) {
            this.images[40] = loadImage("/return.png");
        }

        // The return icon is shown only while playing, not under the pause, game over, banner or
        // dialog overlays.
        if(this.subMode == 0) {
            g.setClip(224, 306, 15, 14);
            g.drawImage(this.images[40], 224, 306, 0);
        }

    }

    // Fills the 240x320 viewport with a flat color.
    public void fillScreen(Graphics g, int color) {
        g.setColor(color);
        g.setClip(0, 0, 240, 320);
        g.fillRect(0, 0, 240, 320);
    }

    // Draws the rotating indicator shown while a map loads.
    public void drawSpinner(Graphics g) {
        g.setColor(0);
        g.setClip(0, 0, 240, 320);
        g.fillRect(0, 0, 240, 320);
        if(this.images[13] == null) {
            this.images[13] = loadImage("/v13.png");
        }

        int index = this.spinIndex;

        for(int i = 0; i < 6; ++i) {
            int frame;
            if(i > 2) {
                frame = 3;
            } else {
                frame = i;
            }

            g.setClip(this.positions[index][0], this.positions[index][1], 10, 10);
            // images[13] is a vertical strip of 10x10 frames; moving it up by frame * 10 inside
            // the 10x10 clip picks the frame.
            g.drawImage(this.images[13], this.positions[index][0], this.positions[index][1] - frame * 10, 0);
            // Walks backward from the lead dot, wrapping 0 to 5, so the trail follows the lead
            // counter-clockwise.
            --index;
            if(index < 0) {
                index = 5;
            }
        }

        // Advances on every spinner paint, so the spin rate follows repaints rather than game
        // ticks.
        ++this.spinIndex;
        if(this.spinIndex > 5) {
            this.spinIndex = 0;
        }

        g.setClip(0, 0, 240, 320);
        if(this.images[35] == null) {
            this.images[35] = loadImage("/v35.png");
        }

        // Caption drawn centred 30 px below the hexagon.
        g.drawImage(this.images[35], this.centerX, this.centerY + 30, 3);
    }

    /**
     * Splash screens 0 and 1 are centred on white (anchor 3); screen 2 sits bottom-centred on
     * black (anchor 33, BOTTOM|HCENTER).
     */
    public void drawSplash(Graphics g) {
        switch(this.splashIndex) {
            case 0:
                fillScreen(g, 16777215);
                g.drawImage(this.images[0], this.centerX, this.centerY, 3);
                break;
            case 1:
                fillScreen(g, 16777215);
                g.drawImage(this.images[0], this.centerX, this.centerY, 3);
                break;
            case 2:
                fillScreen(g, 0);
                g.drawImage(this.images[0], this.centerX, 320, 33);
                break;
        }

    }

    private void drawMainMenu(Graphics g) {
        // States 0 to 5 are the item carousel; 10 and 11 are the help and info pages and 12 is the
        // sound question.
        switch(this.menuState) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
		case 5:
			fillScreen(g,0);
			// Anchor 36 is BOTTOM|LEFT, so the background is aligned to the bottom-left corner.
			g.drawImage(this.images[0], 0, 320, 36);
			int bottom = 25;
			// The frame opens as waitTimer falls. At 23 the clip is 14 px wide at x = 118, and at
			// 0 it is the full 60 px from x = 95, so every move replays a short opening effect.
			g.setClip(95 + this.waitTimer, 320 - bottom - 19, 60 - 2 * this.waitTimer, 38);
                        g.drawImage(this.images[3], this.centerX, 320 - bottom, 3);
                        g.setClip(98, 320 - bottom - 5, 44, 14);
                        // images[4] is a vertical strip of 14 px item labels; moving it up by
                        // menuState * 14 shows the current item's label in the 44x14 window.
                        g.drawImage(this.images[4], 98, 320 - bottom - 5 - this.menuState * 14, 20);
                        g.setClip(74 + this.waitTimer, 320 - bottom - 18, 21, 37);
                        // The left arrow, image columns 0-20, slides from x = 97 inward to 74 as
                        // the timer runs down.
                        g.drawImage(this.images[5], 74 + this.waitTimer, 320 - bottom - 18, 20);
                        g.setClip(145 - this.waitTimer, 320 - bottom - 18, 21, 37);
                        // The image is drawn 21 px to the left of its clip, so the right arrow
                        // shows image columns 21-41 and mirrors the left one, moving from x = 122
                        // to 145.
                        g.drawImage(this.images[5], 124 - this.waitTimer, 320 - bottom - 18, 20);
                        break;
                case 10:   
                    drawHelp(g);
                    break;
                case 11:
                    drawCredits(g);
                    break;
                case 12:
                    drawSoundOption(g);
                    break;
            }

    }

    /**
     * Logo screens for updateLogoSlide; step 0 draws the image without clearing the screen first.
     */
    private void drawStartup(Graphics g) {
        switch(this.logoStep) {
            case 0:
                g.drawImage(this.images[0], this.centerX, 320, 33);
                break;
            case 1:
                fillScreen(g, 0);
                g.drawImage(this.images[0], this.centerX, 320, 33);
                break;
            case 2:
                fillScreen(g, 0);
                g.drawImage(this.images[0], this.centerX, 320, 33);
                break;
        }
    }

    /**
     * Pause overlay: a centred panel plus two labels anchored BOTTOM|LEFT (36) and BOTTOM|RIGHT
     * (40) over the two soft keys, which updateState reads in sub-mode 1.
     */
    public void drawPause(Graphics g, int x, int y) {
        g.setClip(0, 0, 240, 320);
        if(this.images[32] == null) {
            this.images[32] = loadImage("/v32.png");
        }

        g.drawImage(this.images[32], this.centerX, this.centerY, 3);
        if(this.images[39] == null) {
            this.images[39] = loadImage("/v39.png");
        }

        g.drawImage(this.images[39], 0, 320, 36);
        if(this.images[37] == null) {
            this.images[37] = loadImage("/v37.png");
        }

        g.drawImage(this.images[37], 240, 320, 40);
    }

    /**
     * Game-over overlay with its soft-key labels; in sub-mode 2 left restarts the map and right
     * returns to the menu.
     */
    public void drawGameOver(Graphics g, int x, int y) {
        g.setClip(0, 0, 240, 320);
        if(this.images[36] == null) {
            this.images[36] = loadImage("/v36.png");
        }

        g.drawImage(this.images[36], this.centerX, this.centerY, 3);
        if(this.images[34] == null) {
            this.images[34] = loadImage("/v34.png");
        }

        g.drawImage(this.images[34], 0, 320, 36);
        if(this.images[33] == null) {
            this.images[33] = loadImage("/v33.png");
        }

        g.drawImage(this.images[33], 240, 320, 40);
    }

    /**
     * Sound question: a coloured band with two-tone text, and soft-key labels "是" on the left and
     * "否" on the right, matching updateMenu, where left turns sound on and right turns it off.
     */
    public void drawSoundOption(Graphics g) {
        g.setColor(0);
        g.setClip(0, 0, 240, 320);
        g.fillRect(0, 0, 240, 320);
        g.setColor(15636520);
        g.fillRect(0, this.centerY - 40, 240, 20);
        g.setColor(this.fadeColor);
        g.drawLine(0, this.centerY - 40, 240, this.centerY - 40);
        g.drawLine(0, this.centerY - 20, 240, this.centerY - 20);
        g.setColor(17408);
        g.drawString("是否开启声音", this.centerX, this.centerY - 38, 17);
        // The green copy of the text is clipped to the top half of a text line, over the dark one,
        // which gives the two-tone look.
        g.setClip(0, this.centerY - 38, 240, this.font.getHeight() / 2);
        g.setColor(43520);
        g.drawString("是否开启声音", this.centerX, this.centerY - 38, 17);
        g.setClip(0, 280, 240, 40);
        g.setColor(16777215);
        g.drawString("是", 0, 320 - this.font.getHeight(), 0);
        // Right-aligned by subtracting the width of one wide glyph, which here equals the width of
        // "否".
        g.drawString("否", 240 - this.font.charWidth('关'), 320 - this.font.getHeight(), 0);
    }

    // Draws one page of up to 8 info lines.
    public void drawCredits(Graphics g) {
        // Once the menu has paged past the end, nothing is drawn until the next menu tick returns
        // to item 3.
        if(this.textIndex >= this.infoLines.length) {
            return;
        }

        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        if ( null == this.images[55] )
            this.images[55] = loadImage("/border.png");
        g.drawImage(this.images[55], 0, 0, 0 );
        g.setClip(0, 0, 240, 320);
        g.setColor(7221507);
        int top = 80;
        int row = 0;
        int rowHeight = font.getHeight() + 1;

        for(int index = this.textIndex; index < this.infoLines.length; ++index) {
            g.drawString(this.infoLines[index], centerX, top + row * rowHeight, 17);
            // The footer goes after the eighth row or after the last line. infoLines has 8
            // entries, so at textIndex 0 the test 0 + 8 < 8 fails and the footer offers return
            // rather than next page.
            if(++row == 8 || index == this.infoLines.length - 1) {
                g.setColor(4473924);
                if(this.textIndex + 8 < this.infoLines.length) {
                    g.drawString("按5键或ok键翻页", this.centerX, 320 - rowHeight, 17);
                } else {
                    g.drawString("按5键或ok键返回", this.centerX, 320 - rowHeight, 17);
                }
                break;
            }
        }
    }

    // Draws one page of up to 8 help lines.
    public void drawHelp(Graphics g) {
        // Same guard as drawCredits; the menu tick that follows returns to item 2.
        if(this.textIndex >= this.helpLines.length) {
            return;
        }

        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        if ( null == this.images[55] )
            this.images[55] = loadImage("/border.png");
        g.drawImage(this.images[55], 0, 0, 0 );        
        g.setColor(7221507);
        int top = 80;
        int row = 0;
        int rowHeight = font.getHeight() + 1;

        for(int index = this.textIndex; index < this.helpLines.length; ++index) {
            g.drawString(this.helpLines[index], centerX, top + row * rowHeight, 17);
            if(++row == 8 || index == this.helpLines.length - 1) {
                g.setColor(4473924);
                // With 22 help lines, pages start at 0 and 8 with a next-page hint; on the page at
                // 16, 16 + 8 < 22 fails and the hint says return.
                if(this.textIndex + 8 < this.helpLines.length) {
                    g.drawString("按5键或ok键翻页", this.centerX, 320 - rowHeight, 17);
                } else {
                    g.drawString("按5键或ok键返回", this.centerX, 320 - rowHeight, 17);
                }
                break;
            }
        }
    }

    // Loads a PNG from the MIDlet resources; a failure is logged and yields null.
    public static Image loadImage(String id) {
        Image img = null;
        try {
            img = Image.createImage(id);
        } catch(IOException ex) {
            logError("load " + id + " error!");
        }
        return img;
    }

    /**
     * Only live play is paused; overlays and other states are left as they are. keyState is zeroed
     * because releases that happen while the canvas is hidden may never arrive, and stale held
     * keys would otherwise act on return.
     */
    public synchronized void pauseGame() {
        if(this.gameState == 3 && this.subMode == 0) {
            this.keyState = 0;
            this.subMode = 1;
        }
    }

    public void showNotify() {
    }

    /**
     * Called by the platform when the canvas is hidden, for example by an incoming call, so the
     * game pauses instead of running unseen.
     */
    public void hideNotify() {
        this.pauseGame();
    }

    /**
     * Codes -1..-7 are the soft, fire and arrow keys; 35, 42 and 48..57 are the character codes of
     * #, * and 0..9. Other keys are ignored. Key handlers and the update methods that clear key
     * bits on the game thread are synchronized, so no press or release is lost between them.
     */
    public synchronized void keyPressed(int keyCode) {
        switch(keyCode) {
        case -7: // right soft key
            this.keyState |= keySoftRight;
            break;
        case -6: // left soft key
            this.keyState |= keySoftLeft;
            break;
        case -5: // fire
            this.keyState |= keyFire;
            break;
        case -4: // right
            this.keyState |= keyRight;
            break;
        case -3: // left
            this.keyState |= keyLeft;
            break;
        case -1: // up
            this.keyState |= keyUp;
            break;
        case -2: // down
            this.keyState |= keyDown;
            break;
       case KEY_NUM0:
            this.keyState |= keyNum0;
            break;
       case KEY_NUM1:
            this.keyState |= keyNum1;
            break;
       case KEY_NUM2:
            this.keyState |= keyNum2;
            break;
       case KEY_NUM3:
            this.keyState |= keyNum3;
            break;
       case KEY_NUM4:
            this.keyState |= keyNum4;
            break;
       case KEY_NUM5:
            this.keyState |= keyNum5;
            break;
       case KEY_NUM6:
            this.keyState |= keyNum6;
            break;
       case KEY_NUM7:
            this.keyState |= keyNum7;
            break;
       case KEY_NUM8:
            this.keyState |= keyNum8;
            break;
       case KEY_NUM9:
            this.keyState |= keyNum9;
            break;
       case KEY_STAR:
            this.keyState |= keyStar;
            break;
       case KEY_POUND:
            this.keyState |= keyPound;
            break;
        }
    }

    /**
     * Clears only the released key's bit. If an update method already cleared it after acting on
     * it, clearing it again does nothing.
     */
    public synchronized void keyReleased(int keyCode) {
        switch(keyCode) {
        case -7: // right soft key
            this.keyState &= ~keySoftRight;
            break;
        case -6: // left soft key
            this.keyState &= ~keySoftLeft;
            break;
        case -5: // fire
            this.keyState &= ~keyFire;
            break;
        case -4: // right
            this.keyState &= ~keyRight;
            break;
        case -3: // left
            this.keyState &= ~keyLeft;
            break;
        case -1: // up
            this.keyState &= ~keyUp;
            break;
        case -2: // down
            this.keyState &= ~keyDown;
            break;
       case KEY_NUM0:
            this.keyState &= ~keyNum0;
            break;
       case KEY_NUM1:
            this.keyState &= ~keyNum1;
            break;
       case KEY_NUM2:
            this.keyState &= ~keyNum2;
            break;
       case KEY_NUM3:
            this.keyState &= ~keyNum3;
            break;
       case KEY_NUM4:
            this.keyState &= ~keyNum4;
            break;
       case KEY_NUM5:
            this.keyState &= ~keyNum5;
            break;
       case KEY_NUM6:
            this.keyState &= ~keyNum6;
            break;
       case KEY_NUM7:
            this.keyState &= ~keyNum7;
            break;
       case KEY_NUM8:
            this.keyState &= ~keyNum8;
            break;
       case KEY_NUM9:
            this.keyState &= ~keyNum9;
            break;
       case KEY_STAR:
            this.keyState &= ~keyStar;
            break;
       case KEY_POUND:
            this.keyState &= ~keyPound;
            break;
        }
    }

    /**
     * Only lowers the flag; run saves and calls notifyDestroyed when it next checks the loop
     * condition.
     */
    private void stopRunning() {
        this.running = false;
    }

    /**
     * The unsigned shift makes the value non-negative, so the result is 0 to n-1; n must be
     * positive. For example nextInt() = -6 shifts to 2147483645, and % 10 gives 5.
     */
    public int randomInt(int n) {
        return (this.random.nextInt() >>> 1) % n;
    }

    /**
     * Called once per tick by updateMenu and updateState, so both colours advance at the frame
     * rate.
     */
    public void updateFade() {
        if(this.fadeColor > 0xE0E0E0) {
            this.fadeColor = 0x707070;
        } else {
            this.fadeColor += 0x101010;
        }

        this.fadeLevel += 0x202020;
        if(this.fadeLevel >= 0xF0F0F0) {
            this.fadeLevel = 0xF0F0F0;
        }
    }

    /**
     * Static because it only touches the static text fields. The text area starts 8 px below the
     * picture: with a 100 px picture and lineHeight 20, scrollLimit is 108, visibleLines is (320 -
     * 108) / 20 = 10, and the first line enters at y = 300.
     */
    private static void initIntroText() {
        GameCanvas.scrollDone = false;
        GameCanvas.background = loadImage("/v1.png");
        firstLine = 0;
        scrollLimit = background.getHeight() + 8;
        visibleLines = (320 - scrollLimit) / lineHeight;
        textY = 320 - lineHeight;
        // Wrapped to the full 240 px screen width, since intro lines are centred with nothing
        // beside them.
        textLines = wrapText("\u6625\u6696\u82b1\u5f00\uff0c\u4e07\u7269\u590d\u82cf\uff0c\u6253\u8d25\u4e86\u5916\u661f\u751f\u7269\u7684\u72d0\u4ed9\u7fe9\u7fe9\u51c6\u5907\u6e38\u5386\u4eba\u95f4\uff0c\u5374\u4e0d\u60f3\u6536\u5230\u4e86\u5b81\u91c7\u81e3\u7684\u9e21\u6bdb\u4fe1\u3002\u4fe1\u4e0a\u8bf4\uff0c\u5c0f\u5029\u7684\u9b42\u9b44\u88ab\u4e00\u4e2a\u53eb\u753b\u76ae\u602a\u7684\u5343\u5e74\u5996\u602a\u7ed9\u6444\u8d70\u4e86\u3002\u8fd9\u4e2a\u753b\u76ae\u6709\u4e00\u6837\u4ece\u5982\u6765\u4f5b\u7956\u90a3\u5077\u6765\u4e86\u4e00\u6837\u53eb\u6df7\u6c8c\u955c\u7684\u6cd5\u5b9d\u3002\u6df7\u6c8c\u955c\u53ef\u4ee5\u7a7f\u68ad\u4e8e\u8fc7\u53bb\u672a\u6765\u4e4b\u95f4\uff0c\u91cd\u8981\u7684\u662f\u8fd8\u53ef\u4ee5\u5728\u4efb\u610f\u65f6\u7a7a\u505c\u7559\u3002\u753b\u76ae\u602a\u628a\u5c0f\u5029\u7684\u4e09\u9b42\u4e03\u9b44\u5206\u522b\u653e\u5728\u4e86\u4e0d\u540c\u7684\u65f6\u7a7a\uff0c\u6709\u4e0d\u540c\u7684\u602a\u7269\u770b\u5b88\u3002\u5982\u679c\u5728\u4e03\u4e03\u56db\u5341\u4e5d\u5929\u7684\u65f6\u95f4\u5185\u6ca1\u627e\u56de\u9b42\u9b44\uff0c\u5c0f\u5029\u5c31\u4f1a\u9b42\u98de\u9b44\u6563\u3002\u72d0\u4ed9\u7fe9\u7fe9\u7acb\u5373\u52a8\u8eab\uff0c\u8e0f\u4e0a\u4e86\u5bfb\u627e\u9b42\u9b44\u7684\u5192\u9669\u4e4b\u65c5---",
                screenW,font);
    }

    // Per-frame update while a map is being played, by sub-mode.
    public synchronized void updateState() {
        // Runs in every sub-mode, so the fade colours keep cycling under overlays.
        this.updateFade();
        switch(this.subMode) {
            case 0:
                // Order within a tick is player, enemies, objects, so enemies and objects react to
                // the player's new state in the same tick.
                this.player.update();

                int i;
                for(i = 0; i < this.enemies.size(); ++i) {
                    ((Enemy)this.enemies.elementAt(i)).update();
                }

                for(i = 0; i < this.objects.size(); ++i) {
                    ((Npc)this.objects.elementAt(i)).update();
                }

                // Right soft key pauses, and the bit is cleared so the same press does not resume
                // on the next tick.
                if((this.keyState & keySoftRight) != 0) {
                    this.keyState &= ~keySoftRight;
                    this.subMode = 1;
                }

                return;
            case 1:
                // In pause, right resumes and left leaves for the menu; the left branch is
                // explained below.
                if((this.keyState & keySoftRight) != 0) {
                    this.keyState &= ~keySoftRight;
                    this.subMode = 0;
                } else if((this.keyState & keySoftLeft) != 0) {
                    this.keyState &= ~keySoftLeft;
                    this.subMode = 0;
                    // gameState is set to 6 before resources are freed so that a paint in between
                    // draws nothing, not the map being released nor the freed intro; state 1
                    // follows once the menu images are loaded again.
                    this.gameState = 6;
                    this.releaseResources();
                    this.loadCommonImages();
                    this.gameState = 1;
                    // Empty hook, called after each return to the menu.
                    this.onPauseHook();
                }
                break;
            // After game over, right leaves for the menu and left sets gameState 4, so the next
            // run tick calls loadMap and restarts the current stage.
            case 2:
                if((this.keyState & keySoftRight) != 0) {
                    this.keyState &= ~keySoftRight;
                    this.subMode = 0;
                    this.gameState = 6;
                    this.releaseResources();
                    this.loadCommonImages();
                    this.gameState = 1;
                    this.onPauseHook();
                } else if((this.keyState & keySoftLeft) != 0) {
                    this.keyState &= ~keySoftLeft;
                    this.subMode = 0;
                    this.gameState = 4;
                }
                break;
            // From the stage banner only the right soft key acts, returning to the menu.
            case 3:
                if((this.keyState & keySoftRight) != 0) {
                    this.keyState &= ~keySoftRight;
                    this.subMode = 0;
                    this.gameState = 6;
                    this.releaseResources();
                    this.loadCommonImages();
                    this.gameState = 1;
                    this.onPauseHook();
                }
                break;
            case 4:
                this.updateDialog();
                break;
            case 5:
                this.updateStats();
        }

    }

    /**
     * Every menu move resets fadeLevel, so the fade starts again from 0xA0A0A0.
     */
    public void setMenuState(int state) {
        this.menuState = state;
        this.fadeLevel = 0xA0A0A0;
    }

    /**
     * 0 is the menu background, 3 the frame, 4 the label strip and 5 the arrows, as drawMainMenu
     * uses them; releaseResources clears them all, so this must run before the menu is shown
     * again.
     */
    public void loadCommonImages() {
        this.images[0] = loadImage("/v0.png");
        this.images[3] = loadImage("/v3.png");
        this.images[4] = loadImage("/v4.png");
        this.images[5] = loadImage("/v5.png");
    }

    /**
     * Only # leaves the quest screen, returning to play.
     */
    public void updateStats() {
        if((this.keyState & keyPound) != 0) {
            this.keyState &= ~keyPound;
            this.subMode = 0;
        }

    }

    /**
     * Runs the whole splash sequence inside one run tick, painting each frame itself. Each image
     * shows for 16 frames of 62 ms, and the first two get an extra second, which is roughly 2 s, 2
     * s and 1 s.
     */
    public void runLoadingScreens() {
        while(this.splashIndex <= 2) {
            this.frameCountdown = 16;
            switch(this.splashIndex) {
                case 0:
                    this.images[0] = loadImage("/mw.png");
                    break;
                case 1:
                    this.images[0] = loadImage("/company.png");
                    break;
                case 2:
                    this.images[0] = loadImage("/v0.png");
            }

            while(this.frameCountdown > 0) {
                --this.frameCountdown;
                this.repaint();
                this.serviceRepaints();
                this.sleep(62L);
            }

            if(this.splashIndex < 2) {
                this.sleep(1000L);	//startup image delay 1 second
            }

            ++this.splashIndex;
            // Each splash image is dropped before the next loads, so only one is held at a time.
            this.images[0] = null;
        }

        // After the splashes the menu images are loaded and the save is read before switching to
        // the menu, so saveExists is known on the first menu tick.
        this.loadCommonImages();
        this.loadSave();
        this.gameState = 1;
        System.gc();
    }

    /**
     * Menu ticks: while waitTimer is above 0 it counts down with growing steps; at 0, keys are
     * read for the current menuState. Up/left and down/right move between items, fire/5 or the
     * left soft key select, and the right soft key leaves a sub-page.
     */
    public synchronized void updateMenu() {
        this.updateFade();
        if(this.waitTimer <= 0) {
            this.waitTimer = 0;
            // Putting waitStep back to 3 makes the next countdown start slowly again.
            this.waitStep = 3;
            switch(this.menuState) {
            case 0:
                // From the first item, up/left goes to the exit item, and down/right goes to item
                // 1 only when a save exists, otherwise to help.
                if((this.keyState & (keyUp | keyLeft)) != 0) {
                    this.keyState &= ~(keyUp | keyLeft);
                    this.setMenuState(5);
                    this.waitTimer = 23;
                } else if((this.keyState & (keyDown | keyRight)) != 0) {
                    this.keyState &= ~(keyDown | keyRight);
                    if(this.saveExists) {
                        this.setMenuState(1);
                    } else {
                        this.setMenuState(2);
                    }

                    this.waitTimer = 23;
                } else if((this.keyState & (keyFire | keyNum5)) != 0) {
                    this.keyState &= ~(keyFire | keyNum5);
                    // Starts a new game through the intro, whatever the save holds.
                    this.startGame();
                } else if((this.keyState & keySoftLeft) != 0) {
                    this.keyState &= ~keySoftLeft;
                    this.startGame();
                }
                break;
            case 1:
                if((this.keyState & (keyUp | keyLeft)) != 0) {
                    this.keyState &= ~(keyUp | keyLeft);
                    this.setMenuState(0);
                    this.waitTimer = 23;
                } else if((this.keyState & (keyDown | keyRight)) != 0) {
                    this.keyState &= ~(keyDown | keyRight);
                    this.setMenuState(2);
                    this.waitTimer = 23;
                } else if((this.keyState & (keyFire | keyNum5)) != 0) {
                    this.keyState &= ~(keyFire | keyNum5);
                    // Continue: gameState 2 makes the next run tick call loadMap with the stage
                    // read by loadSave.
                    this.gameState = 2;
                    this.stepCounter = 0;
                    this.waitTimer = 23;
                } else if((this.keyState & keySoftLeft) != 0) {
                    this.keyState &= ~keySoftLeft;
                    this.gameState = 2;
                    this.stepCounter = 0;
                    this.waitTimer = 23;
                }
                break;
            case 2:
                if((this.keyState & (keyUp | keyLeft)) != 0) {
                    this.keyState &= ~(keyUp | keyLeft);
                    if(this.saveExists) {
                        this.setMenuState(1);
                    } else {
                        this.setMenuState(0);
                    }

                    this.waitTimer = 23;
                } else if((this.keyState & (keyDown | keyRight)) != 0) {
                    this.keyState &= ~(keyDown | keyRight);
                    this.setMenuState(3);
                    this.waitTimer = 23;
                } else if((this.keyState & (keyFire | keyNum5)) != 0) {
                    this.keyState &= ~(keyFire | keyNum5);
                    // Opens the help pages without touching waitTimer, so the first page is read
                    // on the very next tick.
                    this.setMenuState(10);
                } else if((this.keyState & keySoftLeft) != 0) {
                    this.keyState &= ~keySoftLeft;
                    this.setMenuState(10);
                }
                break;
            case 3:
                if((this.keyState & (keyUp | keyLeft)) != 0) {
                    this.keyState &= ~(keyUp | keyLeft);
                    this.setMenuState(2);
                    this.waitTimer = 23;
                } else if((this.keyState & (keyDown | keyRight)) != 0) {
                    this.keyState &= ~(keyDown | keyRight);
                    this.setMenuState(5);
                    this.waitTimer = 23;
                } else if((this.keyState & (keyFire | keyNum5)) != 0) {
                    this.keyState &= ~(keyFire | keyNum5);
                    this.setMenuState(11);
                } else if((this.keyState & keySoftLeft) != 0) {
                    this.keyState &= ~keySoftLeft;
                    this.setMenuState(11);
                }
                break;
            case 4:
                if((this.keyState & (keyUp | keyLeft)) != 0) {
                    this.keyState &= ~(keyUp | keyLeft);
                    this.setMenuState(3);
                    this.waitTimer = 23;
                } else if((this.keyState & (keyDown | keyRight)) != 0) {
                    this.keyState &= ~(keyDown | keyRight);
                    this.setMenuState(5);
                    this.waitTimer = 23;
                } else if((this.keyState & (keyFire | keyNum5)) != 0) {
                    this.keyState &= ~(keyFire | keyNum5);
                    // Item 4 opens the sound question with fire/5 only; the left soft key is not
                    // handled here.
                    this.setMenuState(12);
                }
                break;
            case 5:
                if((this.keyState & (keyUp | keyLeft)) != 0) {
                    this.keyState &= ~(keyUp | keyLeft);
                    this.setMenuState(3);
                    this.waitTimer = 23;
                } else if((this.keyState & (keyDown | keyRight)) != 0) {
                    this.keyState &= ~(keyDown | keyRight);
                    this.setMenuState(0);
                    this.waitTimer = 23;
                } else if((this.keyState & (keyFire | keyNum5)) != 0) {
                    this.keyState &= ~(keyFire | keyNum5);
                    // Exit: run finishes its current tick, saves and destroys the MIDlet.
                    this.stopRunning();
                } else if((this.keyState & keySoftLeft) != 0) {
                    this.keyState &= ~keySoftLeft;
                    this.stopRunning();
                }
                break;
            case 10:
                // Paging past the last page returns to item 2, as does the right soft key at any
                // time.
                if(this.textIndex >= this.helpLines.length) {
                    this.setMenuState(2);
                    this.textIndex = 0;
                    this.waitTimer = 23;
                } else if((this.keyState & (keyFire | keyNum5)) != 0) {
                    this.keyState &= ~(keyFire | keyNum5);
                    this.textIndex += 8;
                } else if((this.keyState & keySoftRight) != 0) {
                    this.keyState &= ~keySoftRight;
                    this.setMenuState(2);
                    this.textIndex = 0;
                    this.waitTimer = 23;
                }
                break;
            case 11:
                // Same paging rule for the info pages, returning to item 3.
                if(this.textIndex >= this.infoLines.length) {
                    this.setMenuState(3);
                    this.textIndex = 0;
                    this.waitTimer = 23;
                } else if((this.keyState & (keyFire | keyNum5)) != 0) {
                    this.keyState &= ~(keyFire | keyNum5);
                    this.textIndex += 8;
                } else if((this.keyState & keySoftRight) != 0) {
                    this.keyState &= ~keySoftRight;
                    this.setMenuState(3);
                    this.textIndex = 0;
                    this.waitTimer = 23;
                }
                break;
            case 12:
                if(this.textWidth < 240) {
                    this.textWidth += 3;
                }

                if((this.keyState & keySoftRight) != 0) {
                    this.keyState &= ~keySoftRight;
					// The right soft key, labelled "否", turns sound off and the left, labelled
					// "是", turns it on; both return to item 0.
					this.midlet.soundEnabled = false;
                    this.setMenuState(0);
                    this.waitTimer = 23;
                }

                if((this.keyState & keySoftLeft) != 0) {
                    this.keyState &= ~keySoftLeft;
					this.midlet.soundEnabled = true;
                    this.setMenuState(0);
                    this.waitTimer = 23;
                }
            }
        } else {
            // The step grows by 3 after each subtraction, so the countdown speeds up; the clamp
            // keeps it from going below 0.
            this.waitTimer -= this.waitStep;
            this.waitStep += 3;
            if(this.waitTimer < 0) {
                this.waitTimer = 0;
            }
        }

    }

    /**
     * Called each dialog tick until scrollDone. While a slide is running, textY rises by
     * scrollSpeed; otherwise fire/5, down/right or the right soft key either start the next slide
     * or finish the text.
     */
    public void updateScroll() {
        if(this.scrolling){
            textY -= this.scrollSpeed;
        	// A slide ends once the line has risen past half a line above the box top; textY then
        	// returns to its start, half a line below the top, and firstLine moves on. With
        	// lineHeight 20 from 270 and speeds 1 to 6, textY passes 250 on the sixth tick.
        	if ( textY < scrollLimit - lineHeight/2 ) {
        		textY = scrollLimit + lineHeight/2;
        		++firstLine;
        		scrolling = false;
        	}
            // Incrementing and then undoing past 10 holds the speed at 10.
            ++this.scrollSpeed;
            if(this.scrollSpeed > 10) {
                --this.scrollSpeed;
            }
        }else  if((this.keyState & (keyFire | keyNum5)) != 0) {
            this.keyState &= ~(keyFire | keyNum5);
            // The text counts as done once firstLine reaches length - 2. With 3 wrapped lines the
            // first press slides and the second finishes; with 1 or 2 lines the first press
            // finishes.
            if(GameCanvas.firstLine + 1 >= GameCanvas.textLines.length-1) {
                this.scrollDone = true;
            } else {
                this.scrolling = true;
            }
        } else if((this.keyState & (keyDown | keyRight)) != 0) {
            this.keyState &= ~(keyDown | keyRight);
            if(GameCanvas.firstLine + 1 >= GameCanvas.textLines.length-1) {
                this.scrollDone = true;
            } else {
                this.scrolling = true;
            }
        } else if((this.keyState & keySoftRight) != 0) {
            this.keyState &= ~keySoftRight;
            if(GameCanvas.firstLine + 1 >= GameCanvas.textLines.length-1) {
                this.scrollDone = true;
            } else {
                this.scrolling = true;
            }
        }
    }

    // Advances the dialog; when a line is done, either shows the next one or ends the dialog with its effect.
    public void updateDialog() {
        // Each case waits for scrollDone, then either steps to the next line with nextDialog or
        // ends the dialog with endDialog plus that index's effect. The ends are 7, 9, 11, 12, 13,
        // 19, 22, 24, 25, 30, 34, 37, 38, 41, 42, 44, 46, 48, 49, 50 and 51.
        switch(this.dialogIndex) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
            if(this.scrollDone) {
                this.nextDialog();
            } else {
                this.updateScroll();
            }
            break;
        case 7:
            if(this.scrollDone) {
                // Adds an Npc built with arguments 15 and 3 one tile left of and one tile below
                // the player, but only while questReady is true.
                this.endDialog();
                if(this.questReady) {
                    this.objects.addElement(new Npc(this, this.player, this.player.tileX - 1, this.player.tileY + 1, 15, 3, 0));
                }
            } else {
                this.updateScroll();
            }
            break;
        case 8:
            if(this.scrollDone) {
                this.nextDialog();
            } else {
                this.updateScroll();
            }
            break;
        case 9:
            if(this.scrollDone) {
                this.endDialog();
            } else {
                this.updateScroll();
            }
            break;
        case 10:
            if(this.scrollDone) {
                this.nextDialog();
            } else {
                this.updateScroll();
            }
            break;
        case 11:
            if(this.scrollDone) {
                // Sets flag 14, which makes enterLevel leave out one Npc on stage 3 from then on.
                this.collected[14] = true;
                this.endDialog();
            } else {
                this.updateScroll();
            }
            break;
        case 12:
            if(this.scrollDone) {
                this.endDialog();
                // Ends the dialog and sets the player to state 18.
                this.player.setState(18);
            } else {
                this.updateScroll();
            }
            break;
        case 13:
            if(this.scrollDone) {
                // Sets flag 15, which removes one Npc from stage 4 in later loads.
                this.collected[15] = true;
                this.endDialog();
            } else {
                this.updateScroll();
            }
            break;
        case 14:
        case 15:
        case 16:
        case 17:
        case 18:
            if(this.scrollDone) {
                this.nextDialog();
            } else {
                this.updateScroll();
            }
            break;
        case 19:
            if(this.scrollDone) {
                this.endDialog();
            } else {
                this.updateScroll();
            }
            break;
        case 20:
        case 21:
            if(this.scrollDone) {
                this.nextDialog();
            } else {
                this.updateScroll();
            }
            break;
        case 22:
            if(this.scrollDone) {
                this.endDialog();
            } else {
                this.updateScroll();
            }
            break;
        case 23:
            if(this.scrollDone) {
                this.nextDialog();
            } else {
                this.updateScroll();
            }
            break;
        case 24:
            if(this.scrollDone) {
                this.endDialog();
            } else {
                this.updateScroll();
            }
            break;
        case 25:
            if(this.scrollDone) {
                this.endDialog();
            } else {
                this.updateScroll();
            }
            break;
        case 26:
        case 27:
        case 28:
        case 29:
            if(this.scrollDone) {
                this.nextDialog();
            } else {
                this.updateScroll();
            }
            break;
        case 30:
            if(this.scrollDone) {
                // Sets flag 16, which drops two Npcs from stage 6 in later loads.
                this.collected[16] = true;
                this.endDialog();
            } else {
                this.updateScroll();
            }
            break;
        case 31:
        case 32:
        case 33:
            if(this.scrollDone) {
                this.nextDialog();
            } else {
                this.updateScroll();
            }
            break;
        case 34:
            if(this.scrollDone) {
                this.endDialog();
                // endDialog does not touch collected, so setting a flag before or after it gives
                // the same result.
                this.collected[8] = true;
            } else {
                this.updateScroll();
            }
            break;
        case 35:
        case 36:
            if(this.scrollDone) {
                this.nextDialog();
            } else {
                this.updateScroll();
            }
            break;
        case 37:
            if(this.scrollDone) {
                this.endDialog();
            } else {
                this.updateScroll();
            }
            break;
        case 38:
            if(this.scrollDone) {
                // Sets flag 17, which removes one Npc from stage 8 in later loads.
                this.collected[17] = true;
                this.endDialog();
            } else {
                this.updateScroll();
            }
            break;
        case 39:
        case 40:
            if(this.scrollDone) {
                this.nextDialog();
            } else {
                this.updateScroll();
            }
            break;
        case 41:
            if(this.scrollDone) {
                this.endDialog();
            } else {
                this.updateScroll();
            }
            break;
        case 42:
            if(this.scrollDone) {
                this.endDialog();
            } else {
                this.updateScroll();
            }
            break;
        case 43:
            if(this.scrollDone) {
                this.nextDialog();
            } else {
                this.updateScroll();
            }
            break;
        case 44:
            if(this.scrollDone) {
                // Sets flag 18, which removes one Npc from stage 11.
                this.collected[18] = true;
                this.endDialog();
            } else {
                this.updateScroll();
            }
            break;
        case 45:
            if(this.scrollDone) {
                this.nextDialog();
            } else {
                this.updateScroll();
            }
            break;
        case 46:
            if(this.scrollDone) {
                // Sets flag 19, which removes another Npc from stage 11.
                this.collected[19] = true;
                this.endDialog();
            } else {
                this.updateScroll();
            }
            break;
        case 47:
            if(this.scrollDone) {
                this.nextDialog();
            } else {
                this.updateScroll();
            }
            break;
        case 48:
            if(this.scrollDone) {
                this.endDialog();
                this.collected[9] = true;
            } else {
                this.updateScroll();
            }
            break;
        case 49:
            if(this.scrollDone) {
                this.endDialog();
                this.collected[10] = true;
            } else {
                this.updateScroll();
            }
            break;
        case 50:
            if(this.scrollDone) {
                this.endDialog();
                this.collected[0] = true;
            } else {
                this.updateScroll();
            }
            break;
        case 51:
            if(this.scrollDone) {
                this.endDialog();
            } else {
                this.updateScroll();
            }
        }

    }

    /**
     * Past stage 11 the stage wraps to 1, and the game frees the map and returns to the menu under
     * gameState 6, so nothing is painted in between. Otherwise it keeps player.stats[1], refills
     * ammo to 40 and sets gameState 6, for which run has no case, so the game thread idles until
     * gameState is changed.
     */
    public void nextLevel() {
        ++this.stage;
        if(this.stage > 11) {
            this.stage = 1;
            this.gameState = 6;
            this.releaseResources();
            this.loadCommonImages();
            this.gameState = 1;
        } else {
            this.savedValue = this.player.stats[1];
            ammo = 40;
            this.busy = false;
            this.gameState = 6;
        }

    }

    /**
     * Slides the intro text up one pixel per 100 ms tick. The story ends when every line has
     * scrolled out, or at once on fire/5 or the left soft key. It then frees the picture and text
     * and sets gameState 2, so the next tick loads stage 1.
     */
    private synchronized void updateIntro() {
        if ( scrollDone ) {
        		background = null;
        		textLines = null;
                firstLine = 0;
                System.gc();
                gameState = 2;
                stepCounter = 0;
        } else {
		    --textY;
		    // A line leaving the top limit is replaced by the next one, one line height lower.
		    if ( textY < scrollLimit ) {
				textY = scrollLimit + lineHeight;
				++firstLine;
		    }
		    
		    if ( firstLine >= textLines.length ) {
		        scrollDone = true;
		    }
		    if ( (keyState & (keyFire | keyNum5)) != 0 ) {
		        keyState &= ~(keyFire | keyNum5);
		        // Both skip keys are cleared whichever one was pressed, so the other bit cannot
		        // carry over into the next state.
		        keyState &= ~keySoftLeft;
		        scrollDone = true;
		    } else if ( (keyState & keySoftLeft) != 0 ) {
		        keyState &= ~(keyFire | keyNum5);
		        keyState &= ~keySoftLeft;
		        scrollDone = true;
		    }
        }
    }

    /**
     * Logo intro for gameState -2: the title drops in over 6 ticks, the logo slides in from the
     * right over 16 ticks, then it shakes and hands over to the menu (gameState 1).
     */
    private void updateLogoSlide() {
        switch(this.logoStep) {
        case 0:
            this.logoStep = 1;
            break;
        case 1:
            this.titleOffset += 13;
            if(this.titleOffset >= 0) {
                this.titleOffset = 0;
            }

            if(this.titleOffset == 0) {
                this.logoStep = 2;
                this.slideOffset = 240;
                this.shakeOffset = 0;
            }
            break;
        case 2:
            if(this.slideOffset != 0) {
                this.slideOffset -= 15;
                if(this.slideOffset <= 0) {
                    this.shakeOffset = 6;
                    this.slideOffset = 0;
                }
            } else {
                // The sign flips every tick and the size shrinks by one: from 6 it takes -5, 4,
                // -3, 2, -1, 0, and the tick that finds 0 switches to the menu.
                this.shakeOffset = -this.shakeOffset;
                if(this.shakeOffset > 0) {
                    --this.shakeOffset;
                } else if(this.shakeOffset < 0) {
                    ++this.shakeOffset;
                } else {
                    this.gameState = 1;
                }
            }
        }        
    }

    /**
     * Game thread. Each pass updates the current state, repaints and waits synchronously, then
     * yields until 100 ms have passed since the pass began, giving about 10 ticks per second when
     * an update is quick.
     */
    public void run() {
        long frameStart = 0L;
        while(this.running) {
            frameStart = System.currentTimeMillis();
            switch(this.gameState) {
            case -21:
            	// Reveal wipe after a map load: wipeOffset goes from -7 to 15 (15 * 16 = 240) in
            	// 22 ticks, and then play begins.
            	if ( this.wipeOffset*16 >= 240 ) {
            		this.gameState = 3;
            	} else {
            	    ++this.wipeOffset;
            	}
            	break;
            case -20:
            	// Covering wipe at a stage exit: once the screen is black the stage number
            	// advances and state 5 saves and loads the new stage.
            	if ( this.wipeOffset*16 >= 240 ) {
            		++this.stage;
            		this.gameState = 5;
            	} else {
            	    ++this.wipeOffset;
            	}
            	break;
            case -2:
                this.updateLogoSlide();
                break;
            case -1:
                this.updateIntro();
                break;
            case 0:
                this.runLoadingScreens();
                break;
            case 1:
                this.updateMenu();
                break;
            case 2:
                this.loadMap();
                break;
            case 3:
                this.updateState();
                break;
            case 4:
                this.loadMap();
                break;
            case 5:
                // Saves before loading. saveGame already clears the new stage's flags, so loadMap
                // skips that step for state 5.
                this.saveGame();
                this.loadMap();
            }

            this.repaint();
            this.serviceRepaints();
            while(System.currentTimeMillis() - frameStart < 100L) {
                Thread.yield();
            }
        }

        // Runs once the loop has ended, so the game is saved on exit from the menu.
        this.saveGame();
        midlet.notifyDestroyed();            
    }

    public void clearCollected() {
        for(int i = 0; i < this.collected.length; ++i) {
            this.collected[i] = false;
        }

    }

    /**
     * Clears the flags that belong to the current stage: stage 2 flag 11, stage 3 flag 12, stage 5
     * flag 13, stage 6 flag 1, stage 7 flags 2 and 3, stage 8 flags 4 to 6, stage 10 flag 7. A
     * stage that is loaded or reloaded therefore starts without its own pieces counted.
     */
    public void clearStageFlags() {
        switch(this.stage) {
        case 2:
            this.collected[11] = false;
            break;
        case 3:
            this.collected[12] = false;
            break;
        case 5:
            this.collected[13] = false;
            break;
        case 6:
            this.collected[1] = false;
            break;
        case 7:
            this.collected[2] = false;
            this.collected[3] = false;
            break;
        case 8:
            this.collected[4] = false;
            this.collected[5] = false;
            this.collected[6] = false;
            break;
        case 10:
            this.collected[7] = false;
        }

    }

    /**
     * Record 1 holds the stage in byte 0 and collected[i] in byte i + 1. A new store gets stage 1
     * and all flags clear, and saveExists stays false so the menu hides item 1.
     */
    public void loadSave() {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("lz3", true);
            if(recordStore.getNumRecords() <= 0) {
                byte[] saveData = new byte[]{1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
            
                recordStore.addRecord(saveData, 0, saveData.length);
                this.saveExists = false;
            } else {
                byte[] save = recordStore.getRecord(1);
                this.stage = save[0];

                for(int i = 0; i < this.collected.length; ++i) {
                    if(save[i + 1] > 0) {
                        this.collected[i] = true;
                    }
                }

                // A zero or negative stage byte falls back to stage 1.
                if(this.stage <= 0) {
                    this.stage = 1;
                }

                this.saveExists = true;
            }

            recordStore.closeRecordStore();
            recordStore = null;
            System.gc();
        } catch(Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Overwrites record 1, which loadSave creates before the menu first appears. The current
     * stage's own flags are cleared first, so a saved game resumes that stage with its pieces
     * still to find.
     */
    public void saveGame() {
        clearStageFlags();

        try {
            RecordStore recordStore = RecordStore.openRecordStore("lz3", true);
            // The stage must fit in a signed byte; it is at most 11 here.
            byte[] saveData = new byte[]{(byte)this.stage, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
            byte[] flags = new byte[this.collected.length];

            int i;
            for(i = 0; i < this.collected.length; ++i) {
                if(this.collected[i]) {
                    flags[i] = 1;
                } else {
                    flags[i] = 0;
                }
            }

            for(i = 0; i < this.collected.length; ++i) {
                saveData[i + 1] = flags[i];
            }

            recordStore.setRecord(1, saveData, 0, saveData.length);
            recordStore.closeRecordStore();
            recordStore = null;
            this.saveExists = true;
            System.gc();
        } catch(RecordStoreFullException ex) {
            ex.printStackTrace();
        } catch(RecordStoreNotFoundException ex) {
            ex.printStackTrace();
        } catch(RecordStoreException ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Frees everything tied to a map: Npc and Enemy references, the sprite cache, the player, the
     * map and every image slot including the menu images. The map is set to null, so loadMap
     * builds a fresh one, and the menu needs loadCommonImages afterwards.
     */
    public void releaseResources() {
        if(this.objects != null) {
            for(int i = 0; i < this.objects.size(); ++i) {
                Npc npc = (Npc)this.objects.elementAt(i);
                if(npc != null) {
                    npc.clearRefs();
                }
            }

            this.objects.removeAllElements();
            this.objects = null;
        }

        if(this.enemies != null) {
            for(int i = 0; i < this.enemies.size(); ++i) {
                Enemy enemy = (Enemy)this.enemies.elementAt(i);
                if(enemy != null) {
                    enemy.clearRefs();
                }
            }

            this.enemies.removeAllElements();
            this.enemies = null;
        }

        if(this.resourceCache != null) {
            this.resourceCache.clear();
            this.resourceCache = null;
            this.actions = null;
            this.frames = null;
            this.modules = null;
            this.attacks = null;
            this.collisions = null;
        }

        System.gc();
        if(null != this.player) {
            this.player.release();
        }

        this.player = null;
        if(null != this.map) {
            this.map.release();
        }

        this.map = null;

        // All 80 slots are cleared, so each lazily loaded image is read again on its next draw.
        for(int i = 0; i < this.images.length; ++i) {
            if(this.images[i] != null) {
                this.images[i] = null;
            }
        }

        if(GameCanvas.background != null) {
            GameCanvas.background = null;
        }

        System.gc();
    }

    /**
     * Prints an interrupted sleep and returns early.
     */
    public void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch(InterruptedException ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Moves the camera first and the player on screen only for the part the camera cannot take.
     * With scrollX 100, max 104 and amount 8, next is 108, so the camera moves 4 and the player 4;
     * once at the limit, the whole amount moves the player.
     */
    public void scrollRight(int amount) {
        if(this.scrollX < this.maxScrollX) {
            int next = this.scrollX + amount;
            if(next >= this.maxScrollX) {
                amount = this.maxScrollX - this.scrollX;
                this.player.moveRight(next - this.maxScrollX);
            }

            this.scrollX += amount;
            this.map.scrollRight(amount);
        } else {
            this.player.moveRight(amount);
        }

    }

    /**
     * Mirror of scrollRight toward minScrollX: the camera takes what it can and the player moves
     * left by the rest.
     */
    public void scrollLeft(int amount) {
        if(this.scrollX > this.minScrollX) {
            int next = this.scrollX - amount;
            if(next <= this.minScrollX) {
                amount = this.scrollX - this.minScrollX;
                this.player.moveLeft(this.minScrollX - next);
            }

            this.scrollX -= amount;
            this.map.scrollLeft(amount);
        } else {
            this.player.moveLeft(amount);
        }

    }

    /**
     * Same split vertically: the camera scrolls up until minScrollY and the remainder moves the
     * player up.
     */
    public void scrollUp(int amount) {
        if(this.scrollY > this.minScrollY) {
            int next = this.scrollY - amount;
            if(next <= this.minScrollY) {
                amount = this.scrollY - this.minScrollY;
                this.player.moveUp(this.minScrollY - next);
            }

            this.scrollY -= amount;
            this.map.scrollUp(amount);
        } else {
            this.player.moveUp(amount);
        }

    }

    /**
     * Same split downward: the camera stops at maxScrollY and the excess moves the player down.
     */
    public void scrollDown(int amount) {
        if(this.scrollY < this.maxScrollY) {
            int next = this.scrollY + amount;
            if(next >= this.maxScrollY) {
                amount = this.maxScrollY - this.scrollY;
                this.player.moveDown(next - this.maxScrollY);
            }

            this.scrollY += amount;
            this.map.scrollDown(amount);
        } else {
            this.player.moveDown(amount);
        }

    }

    /**
     * Moves the camera and moves the player back on screen by the same amount, so the player's
     * world position stays fixed. The amount is clamped to the room left, and at the limit nothing
     * happens.
     */
    public void scrollRightLimited(int amount) {
        if(this.scrollX < this.maxScrollX) {
            if(this.scrollX + amount > this.maxScrollX) {
                amount = this.maxScrollX - this.scrollX;
            }

            this.scrollX += amount;
            this.map.scrollRight(amount);
            this.player.moveLeft(amount);
        }

    }

    /**
     * Leftward version: the camera moves left and the player moves right on screen by the clamped
     * amount.
     */
    public void scrollLeftLimited(int amount) {
        if(this.scrollX > this.minScrollX) {
            if(this.scrollX - amount < this.minScrollX) {
                amount = this.scrollX - this.minScrollX;
            }

            this.scrollX -= amount;
            this.map.scrollLeft(amount);
            this.player.moveRight(amount);
        }

    }

    /**
     * Camera down and player up on screen by the same clamped amount, keeping the world position.
     */
    public void scrollDownLimited(int amount) {
        if(this.scrollY < this.maxScrollY) {
            if(this.scrollY + amount > this.maxScrollY) {
                amount = this.maxScrollY - this.scrollY;
            }

            this.scrollY += amount;
            this.map.scrollDown(amount);
            this.player.moveUp(amount);
        }

    }

    /**
     * Camera up and player down on screen by the clamped amount; nothing moves once minScrollY is
     * reached.
     */
    public void scrollUpLimited(int amount) {
        if(this.scrollY > this.minScrollY) {
            if(this.scrollY - amount < this.minScrollY) {
                amount = this.scrollY - this.minScrollY;
            }

            this.scrollY -= amount;

            this.map.scrollUp(amount);
            this.player.moveDown(amount);
        }

    }

    /**
     * Needs this.map already loaded, since the limits come from its size. It puts the camera so
     * the player's screen spot stays on the centre of tile (row, col), then clamps the camera to
     * the range and, where clamped, moves the player's screen spot instead.
     */
    private void enterMap(int stageId, int row, int col) {
        this.resourceCache = new Hashtable(30);
        if(this.player == null) {
            this.player = new Hero(this, stageId);
        } else {
            this.player.reset(stageId);
        }

        this.scrollX = col * 16 + 8 - this.player.screenX;
        this.scrollY = row * 16 + 8 - this.player.screenY;
        // Keeps one tile of margin on each side. A 60-column map gives 59 * 16 - 240 = 704.
        this.maxScrollX = (this.map.mapColumns - 1) * 16 - 240;
        this.minScrollX = 16;
        this.maxScrollY = (this.map.mapRows - 1) * 16 - 320;
        this.minScrollY = 16;
        // Example: start column 2 with screenX 120 gives scrollX = 40 - 120 = -80, which is
        // clamped to 16; screenX becomes 40 - 16 = 24, so the player still stands on that tile.
        if(this.scrollX < this.minScrollX) {
            this.scrollX = this.minScrollX;
            this.player.screenX = col * 16 + 8 - this.scrollX;
        }

        if(this.scrollX > this.maxScrollX) {
            this.scrollX = this.maxScrollX;
            this.player.screenX = col * 16 + 8 - this.scrollX;
        }

        if(this.scrollY < this.minScrollY) {
            this.scrollY = this.minScrollY;
            this.player.screenY = row * 16 + 8 - this.scrollY;
        }

        if(this.scrollY > this.maxScrollY) {
            this.scrollY = this.maxScrollY;
            this.player.screenY = row * 16 + 8 - this.scrollY;
        }

        // Redrawn only after the camera is final, so the map buffer matches the clamped position.
        this.map.redrawRegion(this.scrollX, this.scrollY);
    }

    // Places the player and builds the Npc/Enemy rosters for the given stage.
    public void enterLevel(int stageId, int row, int col) {
        this.enterMap(stageId, row, col);
        // A repaint is requested and the thread sleeps 50 ms before the rosters are built, giving
        // the event thread a chance to paint between the two steps.
        this.repaint();
        this.sleep(50L);
        // Fresh rosters for every entry. Stage 9 has no case, so it starts with both lists empty.
        this.enemies = new Vector();
        this.objects = new Vector();
        switch(stageId) {
            case 1:
                this.objects.addElement(new Npc(this, this.player, 15, 23, 10, 0, 0));
                break;
            case 2:
                this.enemies.addElement(new Enemy(this, this.player, 9, 2, 0, 0));
                this.enemies.addElement(new Enemy(this, this.player, 8, 48, 1, -4));
                this.enemies.addElement(new Enemy(this, this.player, 19, 92, 1, 1));
                this.enemies.addElement(new Enemy(this, this.player, 9, 8, 1, -4));
                this.enemies.addElement(new Enemy(this, this.player, 9, 5, 1, 16));
                this.enemies.addElement(new Enemy(this, this.player, 16, 27, 2, 0));
                this.enemies.addElement(new Enemy(this, this.player, 17, 68, 2, 0));
                this.enemies.addElement(new Enemy(this, this.player, 10, 19, 6, 0));
                this.objects.addElement(new Npc(this, this.player, 11, 94, 3, 0, 0));
                this.objects.addElement(new Npc(this, this.player, 7, 60, 9, 0, 1));
                this.objects.addElement(new Npc(this, this.player, 5, 66, 9, 0, 0));
                this.objects.addElement(new Npc(this, this.player, 17, 63, 2, 10, 0));
                this.objects.addElement(new Npc(this, this.player, 16, 5, 6, 0, 0));
                this.objects.addElement(new Npc(this, this.player, 8, 93, 6, 0, 0));
                this.objects.addElement(new Npc(this, this.player, 12, 50, 6, 0, 0));
                this.objects.addElement(new Npc(this, this.player, 5, 27, 6, 0, 0));
                break;
            case 3:
                this.enemies.addElement(new Enemy(this, this.player, 28, 23, 1, -4));
                this.enemies.addElement(new Enemy(this, this.player, 10, 27, 3, 1));
                this.enemies.addElement(new Enemy(this, this.player, 28, 67, 3, 0));
                this.enemies.addElement(new Enemy(this, this.player, 29, 42, 18, 0));
                this.enemies.addElement(new Enemy(this, this.player, 16, 33, 2, 0));
                // Npcs tied to flags 14 to 19 are left out once updateDialog has set the matching
                // flag, so a finished conversation is not offered again when the stage reloads.
                if(!this.collected[14]) {
                    this.objects.addElement(new Npc(this, this.player, 6, 77, 11, 0, 0));
                }

                this.objects.addElement(new Npc(this, this.player, 14, 72, 16, 9, 0));
                this.objects.addElement(new Npc(this, this.player, 9, 30, 5, 0, 0));
                this.objects.addElement(new Npc(this, this.player, 7, 52, 9, 0, 0));
                this.objects.addElement(new Npc(this, this.player, 19, 68, 9, 1, 0));
                this.objects.addElement(new Npc(this, this.player, 11, 51, 3, 0, 0));
                this.objects.addElement(new Npc(this, this.player, 22, 11, 3, 0, 0));
                this.objects.addElement(new Npc(this, this.player, 24, 70, 3, 0, 0));
                this.objects.addElement(new Npc(this, this.player, 3, 30, 6, 0, 0));
                this.objects.addElement(new Npc(this, this.player, 22, 34, 6, 0, 0));
                this.objects.addElement(new Npc(this, this.player, 13, 13, 7, 0, 0));
                this.objects.addElement(new Npc(this, this.player, 19, 54, 7, 0, 0));
                break;
            case 4:
                this.enemies.addElement(new Enemy(this, this.player, 8, 45, 0, 0));
                this.enemies.addElement(new Enemy(this, this.player, 28, 41, 3, 0));
                this.enemies.addElement(new Enemy(this, this.player, 28, 21, 3, 0));
                this.enemies.addElement(new Enemy(this, this.player, 4, 22, 2, 0));
                this.enemies.addElement(new Enemy(this, this.player, 25, 69, 2, 0));
                this.objects.addElement(new Npc(this, this.player, 18, 34, 6, 0, 0));
                this.objects.addElement(new Npc(this, this.player, 17, 60, 6, 0, 0));
                this.objects.addElement(new Npc(this, this.player, 11, 33, 7, 0, 0));
                this.objects.addElement(new Npc(this, this.player, 12, 1, 1, 0, 0));
                this.objects.addElement(new Npc(this, this.player, 14, 53, 1, 0, 0));
                this.objects.addElement(new Npc(this, this.player, 27, 23, 5, 0, 0));
                if(!this.collected[15]) {
                    this.objects.addElement(new Npc(this, this.player, 8, 13, 13, 0, 0));
                }

                this.objects.addElement(new Npc(this, this.player, 8, 51, 12, 0, 0));
                this.objects.addElement(new Npc(this, this.player, 16, 6, 9, 1, 0));
                this.objects.addElement(new Npc(this, this.player, 7, 27, 9, 1, 0));
                this.objects.addElement(new Npc(this, this.player, 9, 67, 9, 1, 0));
                this.objects.addElement(new Npc(this, this.player, 23, 53, 3, 0, 0));
                this.objects.addElement(new Npc(this, this.player, 7, 63, 3, 0, 0));
                break;
            case 5:
                this.enemies.addElement(new Enemy(this, this.player, 7, 5, 0, 0));
                this.enemies.addElement(new Enemy(this, this.player, 29, 36, 1, -4));
                this.enemies.addElement(new Enemy(this, this.player, 52, 28, 3, 0));
                this.enemies.addElement(new Enemy(this, this.player, 29, 26, 3, 0));
                this.enemies.addElement(new Enemy(this, this.player, 26, 17, 10, 0));
                this.enemies.addElement(new Enemy(this, this.player, 16, 11, 8, 0));
                this.enemies.addElement(new Enemy(this, this.player, 16, 17, 8, 0));
                this.enemies.addElement(new Enemy(this, this.player, 16, 6, 14, 0));
                this.objects.addElement(new Npc(this, this.player, 5, 9, 16, 0, 0));
                this.objects.addElement(new Npc(this, this.player, 39, 37, 1, 0, 0));
                this.objects.addElement(new Npc(this, this.player, 44, 30, 9, 1, 0));
                this.objects.addElement(new Npc(this, this.player, 36, 9, 9, 1, 0));
                this.objects.addElement(new Npc(this, this.player, 6, 22, 9, 0, 0));
                this.objects.addElement(new Npc(this, this.player, 20, 33, 3, 0, 0));
                this.objects.addElement(new Npc(this, this.player, 18, 31, 3, 0, 0));
                this.objects.addElement(new Npc(this, this.player, 26, 28, 3, 0, 0));
                this.objects.addElement(new Npc(this, this.player, 28, 30, 5, 0, 0));
                this.objects.addElement(new Npc(this, this.player, 46, 23, 6, 0, 0));
                this.objects.addElement(new Npc(this, this.player, 22, 28, 6, 0, 0));
                this.objects.addElement(new Npc(this, this.player, 20, 4, 7, 0, 0));
                this.objects.addElement(new Npc(this, this.player, 10, 21, 7, 0, 0));
                break;
            case 6:
            	this.enemies.addElement(new Enemy(this, this.player, 24, 3, 0, 0));
                this.enemies.addElement(new Enemy(this, this.player, 12, 41, 1, 1));
                this.enemies.addElement(new Enemy(this, this.player, 28, 63, 9, 0));
                this.enemies.addElement(new Enemy(this, this.player, 8, 32, 9, 0));
                this.enemies.addElement(new Enemy(this, this.player, 24, 8, 10, 17));
                this.objects.addElement(new Npc(this, this.player, 6, 47, 3, 0, 0));
                this.objects.addElement(new Npc(this, this.player, 7, 50, 3, 0, 0));
                this.objects.addElement(new Npc(this, this.player, 24, 45, 3, 0, 0));
                this.objects.addElement(new Npc(this, this.player, 23, 48, 3, 0, 0));
                this.objects.addElement(new Npc(this, this.player, 17, 74, 9, 1, 0));
                this.objects.addElement(new Npc(this, this.player, 18, 31, 6, 0, 0));
                this.objects.addElement(new Npc(this, this.player, 24, 14, 6, 0, 0));
                this.objects.addElement(new Npc(this, this.player, 16, 63, 6, 0, 0));
                this.objects.addElement(new Npc(this, this.player, 4, 53, 6, 0, 0));
                if(!this.collected[16]) {
                    this.objects.addElement(new Npc(this, this.player, 7, 15, 13, 0, 0));
                    this.objects.addElement(new Npc(this, this.player, 21, 56, 11, 0, 0));
                }
                break;
            case 7:
            	this.enemies.addElement(new Enemy(this, this.player, 87, 5, 0, 0));
                this.enemies.addElement(new Enemy(this, this.player, 87, 8, 1, 17));
                this.enemies.addElement(new Enemy(this, this.player, 87, 11, 15, 0));
                this.enemies.addElement(new Enemy(this, this.player, 19, 3, 9, 1));
                this.enemies.addElement(new Enemy(this, this.player, 33, 17, 5, 0));
                this.enemies.addElement(new Enemy(this, this.player, 52, 3, 10, 0));
                this.objects.addElement(new Npc(this, this.player, 30, 22, 6, 0, 0));
                this.objects.addElement(new Npc(this, this.player, 22, 14, 7, 0, 0));
                this.objects.addElement(new Npc(this, this.player, 55, 19, 7, 0, 0));
                this.objects.addElement(new Npc(this, this.player, 72, 20, 7, 0, 0));
                this.objects.addElement(new Npc(this, this.player, 24, 10, 9, 1, 0));
                this.objects.addElement(new Npc(this, this.player, 69, 2, 9, 1, 0));
                this.objects.addElement(new Npc(this, this.player, 50, 12, 9, 0, 0));
                this.objects.addElement(new Npc(this, this.player, 19, 19, 3, 0, 0));
                break;
            case 8:
            	this.enemies.addElement(new Enemy(this, this.player, 19, 96, 0, 0));
                this.enemies.addElement(new Enemy(this, this.player, 19, 51, 1, 17));
                this.enemies.addElement(new Enemy(this, this.player, 16, 17, 7, 0));
                this.enemies.addElement(new Enemy(this, this.player, 17, 36, 8, 0));
                this.enemies.addElement(new Enemy(this, this.player, 16, 84, 7, 0));
                this.enemies.addElement(new Enemy(this, this.player, 7, 60, 7, 0));
                this.enemies.addElement(new Enemy(this, this.player, 19, 56, 7, 0));
                this.enemies.addElement(new Enemy(this, this.player, 6, 96, 7, 0));
                this.objects.addElement(new Npc(this, this.player, 11, 32, 9, 1, 0));
                this.objects.addElement(new Npc(this, this.player, 5, 53, 9, 0, 0));
                this.objects.addElement(new Npc(this, this.player, 10, 22, 3, 0, 0));
                this.objects.addElement(new Npc(this, this.player, 12, 20, 3, 0, 0));
                this.objects.addElement(new Npc(this, this.player, 5, 47, 3, 0, 0));
                this.objects.addElement(new Npc(this, this.player, 8, 72, 3, 0, 0));
                this.objects.addElement(new Npc(this, this.player, 14, 19, 3, 0, 0));
                this.objects.addElement(new Npc(this, this.player, 4, 43, 17, 0, 0));
                this.objects.addElement(new Npc(this, this.player, 16, 92, 17, 0, 0));
                this.objects.addElement(new Npc(this, this.player, 7, 36, 6, 0, 0));
                this.objects.addElement(new Npc(this, this.player, 7, 51, 6, 0, 0));
                this.objects.addElement(new Npc(this, this.player, 3, 68, 6, 0, 0));
                this.objects.addElement(new Npc(this, this.player, 13, 71, 7, 0, 0));
                this.objects.addElement(new Npc(this, this.player, 7, 77, 7, 0, 0));
                this.objects.addElement(new Npc(this, this.player, 3, 83, 1, 0, 0));
                this.objects.addElement(new Npc(this, this.player, 16, 41, 5, 0, 0));
                if(!this.collected[17]) {
                    this.objects.addElement(new Npc(this, this.player, 8, 14, 13, 0, 0));
                }
                break;
            case 10:
            	 this.enemies.addElement(new Enemy(this, this.player, 30, 56, 0, 0));
                 this.enemies.addElement(new Enemy(this, this.player, 13, 32, 1, 1));
                 this.enemies.addElement(new Enemy(this, this.player, 30, 42, 16, 17));
                 this.enemies.addElement(new Enemy(this, this.player, 20, 15, 8, 0));
                 this.enemies.addElement(new Enemy(this, this.player, 5, 37, 8, 0));
                 this.enemies.addElement(new Enemy(this, this.player, 7, 66, 5, 0));
                 this.enemies.addElement(new Enemy(this, this.player, 31, 16, 5, 0));
                 this.enemies.addElement(new Enemy(this, this.player, 21, 42, 11, 0));
                 this.objects.addElement(new Npc(this, this.player, 30, 18, 5, 0, 0));
                 this.objects.addElement(new Npc(this, this.player, 14, 11, 9, 1, 0));
                 this.objects.addElement(new Npc(this, this.player, 12, 54, 9, 1, 0));
                 this.objects.addElement(new Npc(this, this.player, 18, 66, 9, 1, 0));
                 this.objects.addElement(new Npc(this, this.player, 18, 51, 2, 10, 0));
                 this.objects.addElement(new Npc(this, this.player, 23, 7, 3, 0, 0));
                 this.objects.addElement(new Npc(this, this.player, 28, 30, 6, 0, 0));
                 this.objects.addElement(new Npc(this, this.player, 6, 56, 6, 0, 0));
                 this.objects.addElement(new Npc(this, this.player, 13, 22, 7, 0, 0));
                 this.objects.addElement(new Npc(this, this.player, 24, 53, 7, 0, 0));
            break;
            case 11:
            this.enemies.addElement(new Enemy(this, this.player, 31, 26, 1, -4));
            this.enemies.addElement(new Enemy(this, this.player, 12, 56, 2, 0));
            this.enemies.addElement(new Enemy(this, this.player, 16, 68, 2, 0));
            this.enemies.addElement(new Enemy(this, this.player, 21, 41, 3, 1));
            this.enemies.addElement(new Enemy(this, this.player, 30, 57, 3, 0));
            this.enemies.addElement(new Enemy(this, this.player, 30, 5, 18, 0));
            this.enemies.addElement(new Enemy(this, this.player, 30, 43, 18, 0));
            this.enemies.addElement(new Enemy(this, this.player, 30, 70, 17, 0));
            this.objects.addElement(new Npc(this, this.player, 4, 65, 9, 0, 0));
            this.objects.addElement(new Npc(this, this.player, 24, 2, 9, 1, 0));
            this.objects.addElement(new Npc(this, this.player, 21, 46, 2, 10, 0));
            this.objects.addElement(new Npc(this, this.player, 4, 55, 6, 0, 0));
            this.objects.addElement(new Npc(this, this.player, 24, 49, 6, 0, 0));
            this.objects.addElement(new Npc(this, this.player, 24, 34, 7, 0, 0));
            this.objects.addElement(new Npc(this, this.player, 16, 63, 7, 0, 0));
            this.objects.addElement(new Npc(this, this.player, 17, 3, 7, 0, 0));
            if(!this.collected[18]) {
                this.objects.addElement(new Npc(this, this.player, 7, 22, 10, 0, 0));
            }
            if(!this.collected[19]) {
                this.objects.addElement(new Npc(this, this.player, 5, 39, 11, 0, 0));
            }
            break;
            }
        // Frees garbage from building the rosters and paints once more before play starts.
        System.gc();
        this.repaint();
        this.sleep(50L);
    }

    /**
     * Writes to standard output, which shows up in an emulator console.
     */
    public static void logError(String message) {
        System.out.println(message);
    }

    /**
     * A non-null entry under the plain name means the whole set was already loaded, so the stored
     * table is taken from the cache. Otherwise loadResource reads everything and this returns the
     * field it filled.
     */
    public int[][][] getFrames(String name) {
        if(this.resourceCache.get(name) != null) {
            this.frames = (int[][][])this.resourceCache.get(name + "frame");
        } else {
            this.loadResource(name);
        }

        return this.frames;
    }

    /**
     * Same pattern as getFrames, for the action table stored under name + "action".
     */
    public int[][] getActions(String name) {
        if(this.resourceCache.get(name) != null) {
            this.actions = (int[][])this.resourceCache.get(name + "action");
        } else {
            this.loadResource(name);
        }

        return this.actions;
    }

    /**
     * Same pattern for the module table stored under name + "module".
     */
    public int[][] getModules(String name) {
        if(this.resourceCache.get(name) != null) {
            this.modules = (int[][])this.resourceCache.get(name + "module");
        } else {
            this.loadResource(name);
        }

        return this.modules;
    }

    /**
     * Same pattern for the collision table stored under name + "collide".
     */
    public int[][] getCollisions(String name) {
        if(this.resourceCache.get(name) != null) {
            this.collisions = (int[][])this.resourceCache.get(name + "collide");
        } else {
            this.loadResource(name);
        }

        return this.collisions;
    }

    /**
     * Same pattern for the attack table stored under name + "attack".
     */
    public int[][] getAttacks(String name) {
        if(this.resourceCache.get(name) != null) {
            this.attacks = (int[][])this.resourceCache.get(name + "attack");
        } else {
            this.loadResource(name);
        }

        return this.attacks;
    }

    /**
     * Returns the sprite image stored under the plain name, loading the full set first on a miss.
     */
    public Image getImage(String name) {
        if(this.resourceCache.get(name) != null) {
            this.cachedImage = (Image)this.resourceCache.get(name);
        } else {
            this.loadResource(name);
        }

        return this.cachedImage;
    }

    // Loads a sprite's image and its frame, action, module, collide and attack tables, caching them by name.
    public void loadResource(String name) {
        if(this.resourceCache.get(name) != null) {
            this.actions = (int[][])this.resourceCache.get(name + "action");
            this.frames = (int[][][])this.resourceCache.get(name + "frame");
            this.modules = (int[][])this.resourceCache.get(name + "module");
            this.collisions = (int[][])this.resourceCache.get(name + "collide");
            this.attacks = (int[][])this.resourceCache.get(name + "attack");
            this.cachedImage = (Image)this.resourceCache.get(name);
        } else {
            // The image is cached under the plain name before the tables are read, so later
            // lookups treat the name as loaded even if reading the tables fails.
            this.cachedImage = loadImage("/" + name + ".png");
            this.resourceCache.put(name, this.cachedImage);
            // The table resource is opened by the bare name. A relative name resolves against this
            // class's package, which here is the default package.
            InputStream in = this.getClass().getResourceAsStream(name);
            DataInputStream data = new DataInputStream(in);

            try {
            	// The file has five sections in the order frames, actions, modules, collide,
            	// attack. Each starts with a short count, and each entry has a short length
            	// followed by that many shorts; frame entries hold triples of shorts.
            	short count = data.readShort();
                this.frames = new int[count][][];

                short i;
                int size;
                int j;
                int k;
                for(i = 0; i < count; ++i) {
                    size = data.readShort();
                    this.frames[i] = new int[size][];

                    for(j = 0; j < size; ++j) {
                        this.frames[i][j] = new int[3];

                        for(k = 0; k < 3; ++k) {
                            this.frames[i][j][k] = data.readShort();
                        }
                    }
                }

                // Each section is cached as soon as it is read, so the get methods can fetch it by
                // name + suffix.
                this.resourceCache.put(name + "frame", this.frames);
                count = data.readShort();
                this.actions = new int[count][];

                for(i = 0; i < count; ++i) {
                    size = data.readShort();
                    this.actions[i] = new int[size];

                    for(j = 0; j < size; ++j) {
                        this.actions[i][j] = data.readShort();
                    }
                }

                this.resourceCache.put(name + "action", this.actions);
                count = data.readShort();
                this.modules = new int[count][];

                for(i = 0; i < count; ++i) {
                    size = data.readShort();
                    this.modules[i] = new int[size];

                    for(j = 0; j < size; ++j) {
                        this.modules[i][j] = data.readShort();
                    }
                }

                this.resourceCache.put(name + "module", this.modules);
                count = data.readShort();
                this.collisions = new int[count][];

                for(i = 0; i < count; ++i) {
                    size = data.readShort();
                    this.collisions[i] = new int[size];

                    for(j = 0; j < size; ++j) {
                        this.collisions[i][j] = data.readShort();
                    }
                }

                this.resourceCache.put(name + "collide", this.collisions);
                count = data.readShort();
                this.attacks = new int[count][];

                for(i = 0; i < count; ++i) {
                    size = data.readShort();
                    this.attacks[i] = new int[size];

                    for(j = 0; j < size; ++j) {
                        this.attacks[i][j] = data.readShort();
                    }
                }

                this.resourceCache.put(name + "attack", this.attacks);
            } catch(Exception ex) {
                ex.printStackTrace();
            } finally {
                try {
                    data.close();
                } catch(Exception ex) {
                }
            }

        }
    }

    /**
     * Starts the -20 wipe; wipeOffset must begin at -7 so the wipe enters from off the left of
     * the screen.
     */
    public void startWipe() {
        this.wipeOffset = -7;
        this.gameState = -20;
    }

    // Draws the game view with a tile-wipe transition over it; mode is gameState (-21 or -20).
    public void drawTransition(Graphics g, int mode) {
        // The game view is drawn first and the wipe is painted over it in black.
        this.drawGameView(g);

        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        int row;
        int col;
        int edge;

        switch(mode) {
        case -21:
            // For the reveal, 21 rows of 16 px cover all 320 px. Columns right of 7 + wipeOffset
            // are fully black, and the 8 columns before that form a stair edge whose black
            // L-shapes grow by 2 px per column. At -7 the screen is all black; at 15 the edge is
            // off screen and everything shows.
            for(row = 0; row < 21; ++row) {
                edge = 16;
                for(col = 0; col < 8; ++col) {
                    g.setColor(0);
                    g.fillRect((col + this.wipeOffset) * 16 + edge, row * 16, 16 - edge, 16);
                    g.fillRect((col + this.wipeOffset) * 16, row * 16 + edge, 16, 16 - edge);
                    g.fillRect((7 + this.wipeOffset) * 16, row * 16, 240 - (7 + this.wipeOffset) * 16, 16);
                    edge = edge - 2;
                    if(edge <= 0 ) {
                        edge = 0;
                    }
                }
            }
            break;
        case -20:
            // For the cover, black fills from x = 0 to wipeOffset * 16, led by 8 columns of black
            // squares shrinking from 16 px to 2 px. At 15 the screen is fully black, and run then
            // advances the stage.
            for(row = 0; row < 21; ++row) {
            	edge = 16;
                for(col = 0; col < 8; ++col) {
                    g.setColor(0);
                    g.fillRect((col + this.wipeOffset) * 16, row * 16, edge, edge);
                    edge = edge - 2;
                    if(edge <= 0 ) {
                        edge = 0;
                    }
                }
                g.setColor(0);
                g.fillRect(0, row * 16, this.wipeOffset * 16, 16);            
            }
            break;
        }

    }

    /**
     * Ends the dialog and resumes play; dialogIndex -1 matches no case in updateDialog or
     * showDialog.
     */
    public void endDialog() {
        this.dialogIndex = -1;
        this.subMode = 0;
        this.scrollDone = false;
        this.scrolling = false;
        this.scrollSpeed = 1;
    }

    /**
     * Jumps to any dialog step; showDialog picks its portrait and lays out the text.
     */
    public void startDialog(int dialogIndex) {
        this.dialogIndex = dialogIndex;
        this.showDialog();
    }

    /**
     * Moves to the next step; used by updateDialog when a line is read and the conversation goes
     * on.
     */
    public void nextDialog() {
        ++this.dialogIndex;
        this.showDialog();
    }

    /**
     * Adds an Npc built with arguments 15 and 2 at the given spot. objects must already exist,
     * that is, a level has been entered.
     */
    public void spawnItem(int x, int y) {
        this.objects.addElement(new Npc(this, this.player, x, y, 15, 2, 0));
    }

    /**
     * Same kind of Npc, placed two tiles left of and two tiles above the player's tile.
     */
    public void spawnItemAbove() {
        this.objects.addElement(new Npc(this, this.player, this.player.tileX - 2, this.player.tileY - 2, 15, 2, 0));
    }

    /**
     * Adds an Npc built with arguments 15 and 3 at the given spot.
     */
    public void spawnPickup(int x, int y) {
        this.objects.addElement(new Npc(this, this.player, x, y, 15, 3, 0));
    }

    /**
     * Same as spawnPickup, but placed two tiles left of and one tile below the player's tile.
     */
    public void spawnItemBelow() {
        this.objects.addElement(new Npc(this, this.player, this.player.tileX - 2, this.player.tileY + 1, 15, 3, 0));
    }

    /**
     * New game: lays out the intro text, switches to the intro state, sets stage 1 and clears all
     * quest flags, ignoring any save. images[0] becomes the skip icon drawn by drawIntro.
     */
    public void startGame() {
        initIntroText();
        this.gameState = -1;
        this.stage = 1;
        this.savedValue = 0;
        this.waitTimer = 23;
        this.questReady = true;
        this.images[0] = loadImage("/skip.png");
        this.clearCollected();
    }

    /**
     * Runs on the game thread while paint shows the spinner. It frees the old map, clears the
     * current stage's flags unless saveGame just did so (state 5), builds a map if none exists,
     * loads the stage and then picks the next state.
     */
    public void loadMap() {
        this.releaseResources();
        if(this.gameState != 5) {
            this.clearStageFlags();
        }

        
       if(this.map == null) {
            this.map = new TileScroller(this, 240, 320, 16);
        }

        this.map.loadMap(this.stage);
        this.stepCounter = 0;
        // Stages 2 and 10 start behind the reveal wipe from column -7; every other stage goes
        // straight to play.
        if ( this.stage != 2 && this.stage != 10 ) {
            this.gameState = 3;
	    } else {
	        this.wipeOffset = -7;
	    	this.gameState = -21;
	    }
    }

    /**
     * Empty hook; updateState calls it after each return to the main menu.
     */
    public void onPauseHook() {
    }

    public void onResumeHook() {
    }

    public void onStartHook() {
    }

    public void onEndHook() {
    }

    public void onTickHook() {
    }

    public void onInitHook() {
    }

}
