/*
 * Runs a maze driving game on a 176x208 canvas. The player drives a car through a 16x16 maze of
 * 24-pixel tiles and collects items while three cops patrol or chase it, and progress and high
 * scores are kept in a record store. The field screen decides both what paint draws and how
 * keyPressed reacts, and key handlers change it and request repaints. GameLoop, started by the
 * constructor, loads the sprites and then ticks every 20 ms, changing the same fields that paint
 * and keyPressed use on the UI thread. SoundThread plays the latest requested clip. restoreState
 * must follow getInstance to read the records and show the splash.
 */
package be.welmebex.mrdollar;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/** 
* Manages the GUI screens, displays appropriate screen, initializes the logic threads.
*/
public final class GameManager extends GameCanvas implements GameConstants
{
    /** Singleton instance. */
    private static GameManager instance = null;

    /** Keys for storing high score records. */
    private static final byte recordKeys[] = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};

    /** Name of the current player and high score names. */
    private String playerName = "player", playerNames[] = {"april", "marc", "jenny", "jim", "betty", "pepe", "jessica", "johny", "alicia", "dave"};

    /** High score values. */
    private int highScores[] = {1111, 1010, 999, 888, 777, 666, 555, 444, 333, 222};

    /** Number of high scores. */
    private final int scoreCount = playerNames.length;

    /** Colour of the transparent pixels in the sprite images and the colour that replaces it. */
    private int keyColor = 0xFFFF00FF, maskColor = 0;

    /** Mapping of directions to opposite directions. */
    private static final int reverseDirection[] = {0, 2, 1, 4, 3};

    /** Coordinates of the starting position of the player at each level. */
    private static final int startXs[] = {180, 180, 180, 180, 180, 180, 180, 180},
        startYs[] = {204, 204, 204, 204, 204, 204, 204, 228};

    /** Widths of the sprite frames in the sprite sets of various player types. */
    private static final int spriteWidths[][][] =
        {
            {{24, 24, 24, 24}, {24, 24, 24, 24}, {24, 24, 24, 24}, {24, 24, 24, 24}, {24, 24, 24, 24}},
            {{24, 24, 24, 24}, {24, 24, 24, 24}, {24, 24, 24, 24}, {24, 24, 24, 24}, {24, 24, 24, 24}},
            {{24, 24, 24, 24}, {24, 24, 24, 24}, {24, 24, 24, 24}, {24, 24, 24, 24}, {24, 24, 24, 24}},
            {{24, 24, 24, 24}, {24, 24, 24, 24}, {24, 24, 24, 24}, {24, 24, 24, 24}, {24, 24, 24, 24}},
        },
        turnSpriteWidths[][][] =
        {
            {{24, 24, 24, 24}, {24, 24, 24, 24}, {24, 24, 24, 24}, {24, 24, 24, 24}, {24, 24, 24, 24}, {24, 24, 24, 24}, {24, 24, 24, 24}, {24, 24, 24, 24}},
            {{24, 24, 24, 24}, {24, 24, 24, 24}, {24, 24, 24, 24}, {24, 24, 24, 24}, {24, 24, 24, 24}, {24, 24, 24, 24}, {24, 24, 24, 24}, {24, 24, 24, 24}},
            {{24, 24, 24, 24}, {24, 24, 24, 24}, {24, 24, 24, 24}, {24, 24, 24, 24}, {24, 24, 24, 24}, {24, 24, 24, 24}, {24, 24, 24, 24}, {24, 24, 24, 24}},
            {{24, 24, 24, 24}, {24, 24, 24, 24}, {24, 24, 24, 24}, {24, 24, 24, 24}, {24, 24, 24, 24}, {24, 24, 24, 24}, {24, 24, 24, 24}, {24, 24, 24, 24}},
        };

    /** Sprite sets read from the sprite images, cop start positions and the level tables. */
    private static final int imageDirections[] = {1, 2, 3},
        copStartX[][] = {{36, 324, 60}, {60, 324, 324}, {84, 300, 300}, {60, 324, 324}, {36, 348, 300}, {60, 300, 84}, {60, 324, 324}, {84, 300, 300}},
        copStartY[][] = {{60, 36, 372}, {84, 84, 372}, {36, 36, 372}, {60, 84, 348}, {60, 60, 372}, {84, 60, 372}, {36, 36, 372}, {60, 36, 372}},
        turnOrders[][] = {{1, 3, 2, 4}, {3, 4, 2, 1}, {2, 1, 3, 4}},
        chaseDistances[][] = {{30, 30, 30}, {40, 40, 40}, {45, 45, 45}, {50, 50, 50}, {55, 55, 55}, {60, 60, 60}, {70, 70, 70}, {80, 80, 80}, {208, 208, 208}},
        chaserCounts[] = {0, 0, 1, 1, 2, 2, 3, 3},
        copTypes[][] = {{0, 0, 0}, {0, 0, 1}, {0, 1, 1}, {1, 1, 1}, {1, 1, 2}, {1, 2, 2}, {2, 2, 2}, {2, 2, 2}},
        bonusThresholds[] = {550, 800, 1050, 1250};

    /** Durations in milliseconds of the traffic light phases. */
    private final static long phaseDurations[] = {7000, 2000, 10000, 3000};

    /** The current traffic light phase (0 red, 1 red and yellow, 2 green, 3 yellow). */
    private int phase;

    /** When the current traffic light phase will end (ms since epoch). */
    private long phaseEnd;

    /** Main menu layout. */
    private static final int menuItemCount = mainMenuItems.length, menuHeight = 13 * menuItemCount, menuTop = 207 - menuHeight - 7;

    /** Filenames of sprites of the various actors. */
    private static final String
        carSpritePaths[] = {"/p/player.png", "/p/cop_man.png", "/p/cop_man_siren.png", "/p/cop_bik.png", "/p/cop_bik_siren.png", "/p/cop_car.png", "/p/cop_car_siren.png"},
        turnSpritePaths[] = {"/p/turn_player.png", "/p/turn_man.png", "/p/turn_man_siren.png", "/p/turn_bik.png", "/p/turn_bik_siren.png", "/p/turn_car.png", "/p/turn_car_siren.png"};

    /**
     * turnFrames holds the turn frames in reverse order. Turn counters start at its length and
     * count down, and paint reads entry counter - 1, so the frames show as 0, 1, 2, 3.
     * turnFrameTable[from][to] gives the turn sprite set for a right-angle turn between directions
     * (1 down, 2 up, 3 left, 4 right) and -1 where no turn applies; for example down to left is
     * set 0 and left to down is set 1. mainSpriteIndices names the two turn sets read from each
     * turn image; the other six sets are derived from them.
     */
    private static final int
        turnFrames[] = {3, 2, 1, 0},
        turnFrameTable[][] = {{-1, -1, -1, -1, -1}, {-1, -1, -1, 0, 2}, {-1, -1, -1, 4, 6}, {-1, 1, 5, -1, -1}, {-1, 3, 7, -1, -1}},
        mainSpriteIndices[] = {0, 4};

    /** The game logic thread. */
    private GameLoop gameLoop;

    /** The sound playing thread. */
    private SoundThread soundThread;

    /** The current screen and the number of items of the shown menu. */
    public int
        screen,
        menuCount;

    /** Index of the selected menu item. */
    private int menuSelection;

    /**
     * True while the level clock and game logic run. Only resumeGame sets it and only pauseGame
     * clears it, and GameLoop moves nothing while it is false.
     */
    public boolean                                  running;                        // We are running.

    /**
     * Direction codes are 0 none, 1 down, 2 up, 3 left and 4 right, and reverseDirection maps each
     * to its opposite. nextDirection holds a perpendicular key press until movePlayer reaches the
     * next tile centre. savedDirection is non-zero only while the car was stopped with the fire
     * key, so a second press resumes the same way.
     */
    public int
        currentDirection,               // Direction (DOWN/UP/LEFT/RIGHT) of the current player move.
        nextDirection,                  // Direction (DOWN/UP/LEFT/RIGHT) of the future player move.
        savedDirection;                 // Direction kept while the car is stopped.

    /**
     * Set by movePlayer when the car stands still on a tile listed in stationTiles. While it is
     * set, each fuel tick refuels instead of burning fuel. Any direction key or restarting the car
     * clears it.
     */
    public boolean                                    atStation;

    /**
     * Starts at 160 in each level. movePlayer takes 2 per second, so a full tank lasts 80 seconds
     * without refuelling, and at zero or below the game ends. paint clips the fuel icon to 8 +
     * fuel pixels wide, so the value is also the bar width.
     */
    public int                                        fuel;                           // The number of fuel units left.

    /**
     * Timestamp in milliseconds. movePlayer changes the fuel once this time has passed and then
     * moves it 1000 ms ahead.
     */
    public long                                       fuelDeadline;                   // When the fuel is updated next.

    /** The fuel sprite. */
    public Image                                      fuelIcon;

    /** List of tiles next to fuel stations in the current maze. */
    public int                                        stationTiles[];

    /** The number of entries in the station list. */
    public int                                        stationCount;

    /** List of traffic light tiles in the current maze. */
    public int                                        lightTiles[];

    /** The number of entries in the traffic light list. */
    public int                                        lightTileCount;

    /**
     * needsRedraw asks paint to redraw a whole screen. hudDirty asks for the 24-pixel top bar on
     * the play screen and for the typed name on the name screen. paint clears each flag after
     * drawing the part it covers.
     */
    public boolean
         needsRedraw,                                 // The display needs redrawing.
         hudDirty;                                    // The HUD needs redrawing.

    /**
     * Both are set only around a synchronous repaint in keyPressed, so drawMenu can repaint the
     * old selection in its plain colour before the selection index changes.
     */
    private boolean
         menuFlashing, // The menu selection is moving.
         menuPressed; // An option has just been changed.

    /**
     * loadBackground sets it when a splash image is ready, so the first paint of that splash
     * starts its 3-second timer. On the name screen keyPressed sets it around a repaint, so the
     * key under the cursor is drawn unselected before the cursor moves.
     */
    public boolean                                    transitioning; // Screen is being changed.

    /** When the splash screen was shown. */
    public long                                       splashDeadline;

    /** Current level. */
    private int                                       level;

    /** Last loaded level. */
    private int                                       loadedLevel;

    /** Scroll offset of help text. */
    private int                                       helpScroll;

    /**
     * Highest helpScroll value the down key can reach. paint sets 7 for help and 0 for credits,
     * and 0 makes keyPressed ignore scrolling.
     */
    private int                                       helpMaxScroll;

    /** Map location of the player. */
    private int                                       playerX, playerY;

    /** Current score value. */
    private int                                       points, extraPoints, tickets;

    /** The current state of the game cycle (0 normal, 1 magic collected, 2 start of the level). */
    private int                                       playState;

    /** Collected items, reached ticket bonuses and the level bonus. */
    private int                                       collectedItems, bonusIndex, levelBonus;

    /** When the last playState transition happened. */
    private long                                      stateStartTime;

    /**
     * True once the cop sprites have been inverted for the current magic, so GameLoop inverts them
     * only once per magic. The 10-second expiry and resetCop(3) clear it.
     */
    private boolean                                   magicApplied;

    /** Whether an extra ticket was won in this level. */
    private boolean                                   extraTicket;

    /** Cop positions, directions and speeds. */
    private int                                       copX[], copY[], copDirections[], lastCopDirections[], copSpeedX[], copSpeedY[];

    /** Distances at which the cops start to follow the player. */
    private int                                       copChaseDistances[];

    /** Siren flags of the cops. */
    private int                                       copSirens[];

    /** Turn animation of the player. */
    private int                                       animIndex, animSequence[];

    /** Turn animations of the cops. */
    private int                                       copTurnFrames[], copAnimSequences[][];

    /** Number of cops that chase the player. */
    private int                                       chasingCops;

    /** Number of collectible items for one level. */
    private int
        totalCollectibles,
        collectibleCount;

    /** Current and initial tiles of the maze and the view position. */
    private int                                       tiles[][], baseTiles[][], viewX, viewY;

    /** Sprites of the player when moving and turning. */
    private int
        playerSpriteSets[][][],
        turnSprites[][][],

    /** Sprites of cops moving and turning in all directions, first dimension type. */
        copSpriteSets[][][][][],
        copTurnSpriteSets[][][][][],
        spriteSet,
        copTurnSprite[],

    /** Current sprites of the cops. */
        copSpriteFrames[][][][],

    /** Current frame widths of the cops. */
        copFrameWidths[][];

    /** Current frames of player movement. */
    private int                                       playerFrames[][], playerFrameWidths[], playerFrameIndex, flashFrame, copFrame;

    /**
     * Whether the pixel arrays currently hold inverted colours. The set methods invert the shared
     * arrays in place and do nothing when the state already matches, because a second inversion
     * would undo the first.
     */
    private boolean                                   copsInverted, playerInverted;

    /** When this level was started and the displayed elapsed seconds. */
    private long                                      levelStartTime, elapsedTime;

    /** The level background and the small logo. */
    public Image                                      levelImage, logoImage;

    /**
     * Drawing surface of the 384x384 levelImage, which is 16 tiles of 24 pixels per side.
     * prepareLevel creates it once and loadLevel paints each maze into it.
     */
    private Graphics                                  offscreenGraphics;

    /**
     * Scratch values shared by paint and by the loading and level code, including code that runs
     * on the GameLoop thread. No method relies on one of them keeping its value between calls.
     */
    public int
        loopIndex,
        spaceIndex,
        textX,
        textY,
        spriteWidth,
        spriteHeight,
        mapOffsetX,
        mapEndX,
        mapEndY,
        firstTileCol,
        tileCol,
        tileRow;

    /**
     * Font last set in paint. Its metrics are used for the HUD, the command bar and the key sizes.
     */
    public Font                                       font;

    /**
     * Background image reloaded each time drawMenu fully redraws the main menu or drawBackdrop
     * runs. It stays null when the file cannot be loaded.
     */
    public Image                                      panelImage;

    /**
     * Scratch strings used while laying out text in paint. The help layout consumes text one word
     * at a time into word.
     */
    public String
             text,
             word;

    /**
     * Cursor position in keyboardRows on the name screen. showNameEntry puts it on the middle key,
     * and keyPressed wraps it at every edge.
     */
    private int selectedRow,
                selectedCol;

    /** Whether the current player score is greater than a registered high score. */
    private boolean qualifies = false;

    /** Image of characters (glyphs). */
    public Image                                      fontImage;

    /** Bitmaps of glyphs used in text drawing. */
    public int[][]                                      fontGlyphs = null;

    /** Width of glyph image. */
    public int                                         fontSheetWidth = 424,
                                                         /** Height of bitmaps of glyphs used in text drawing. */
                                                         glyphHeight = 11;

    /** Widths of the glyphs. */
    public int glyphWidths [] =    {5, 5, 5, 5, 5, 4, 5, 5, 4, 4, 5, 3, 8, 5, 5, 5, 5, 5, 5, 4, 5, 5, 8, 6, 5, 4, 7, 6, 6, 7, 6, 6,
                                    7, 8, 5, 7, 6, 6, 9, 8, 8, 5, 9, 6, 7, 7, 7, 7, 11, 7, 7, 7, 6, 5, 6, 6, 6, 6, 6, 6, 6, 6, 3, 5,
                                    3, 4, 3, 6, 4, 4, 7, 6, 8};

    /** Bitmap offsets of glyphs used in text drawing. */
    public int[] glyphOffsets = null;

    /**
     * Creates a new game field and starts the logic threads. 
     */ 
    private GameManager()
    {
        // false keeps key events flowing to keyPressed and keyRepeated, which drive all input
        // here.
        super(false);

        // All drawing assumes a 176x208 area with the origin at the top left, so the canvas takes
        // the whole display.
        setFullScreenMode(true);

        // Start at the main menu.
        this.showMainMenu(true);

        // Long.MAX_VALUE keeps the splash timer in GameLoop from firing until paint stores the
        // time a splash was first shown.
        splashDeadline = Long.MAX_VALUE;
        this.level = 0;
        // -1 differs from level 0, so the first prepareLevel call loads the maze instead of
        // returning early.
        this.loadedLevel = -1;

        // One slot per cop; every cop loop in the class runs over exactly three.
        this.copX = new int[3];
        this.copY = new int[3];
        this.copDirections = new int[3];
        this.lastCopDirections = new int[3];
        this.copSpeedX = new int[3];
        this.copSpeedY = new int[3];
        // tiles is the live maze, in which collected items turn into 1. baseTiles keeps the kinds
        // decoded by loadLevel (0 blocks movement, 2 item, 3 magic), and resetGame copies it back
        // into tiles. Any non-zero tile can be driven on.
        this.tiles = new int[16][16];
        this.baseTiles = new int[16][16];
        // Initialize data buffers.
        this.playerSpriteSets = null;
        // The sprite sets stay null until GameLoop loads them. paint and the inversion code touch
        // them only inside try blocks, so drawing before loading finishes does not fail.
        this.turnSprites = null;
        this.copSpriteSets = null;
        this.copTurnSpriteSets = null;
        // Per cop, the turn sprite set chosen from turnFrameTable while its turn animation plays.
        this.copTurnSprite = new int[8];
        this.playerFrames = null;
        // Per cop, a reference into copSpriteSets for the current direction, indexed
        // [side][frame], and the matching row of frame widths.
        this.copSpriteFrames = new int[3][][][];
        this.copFrameWidths = new int[3][];

        // Animation counters advanced once per play-screen paint, each cycling from 0 to 3.
        this.playerFrameIndex = 0;
        this.flashFrame = 0;
        this.copFrame = 0;
        this.copsInverted = false;
        this.playerInverted = false;

        // The fuel icon and the station and traffic light lists are created lazily by prepareLevel
        // and loadLevel.
        this.fuelIcon = null;
        this.stationTiles = null;
        this.stationCount = 0;
        this.lightTiles = null;
        this.lightTileCount = 0;
        this.qualifies = false;

        // Start the game loop thread.
        this.gameLoop = new GameLoop();
        // The logic thread loads the logo and the sprites itself before its first tick, so the
        // canvas can be shown before loading ends.
        if (null != this.gameLoop)
        {
            this.gameLoop.start();
        }

        // Start the sound playing thread.
        this.soundThread = new SoundThread();
        // This thread also prefetches the sound clips.
        if (null != this.soundThread)
        {
            this.soundThread.start();
        }
    }

    private void resetView()
    {
        // Places the top-left corner of the 176x184 map window at map pixel (104, 100); the clamps
        // keep both offsets from going negative. movePlayer scrolls the window from here, within
        // 0..208 horizontally and 0..200 vertically, which is the map size 384 minus the window
        // size.
        this.viewX = 104;
        this.viewX = 0 < this.viewX ? this.viewX : 0;
        this.viewY = 100;
        this.viewY = 0 < this.viewY ? this.viewY : 0;
    }

    /** Begins the ongoing game level. */
    private void startLevel(boolean resetFuel)
    {
        // Inverted colours mark the 3-second start phase (playState 2). GameLoop switches them
        // back when the phase ends.
        setPlayerInverted(true);

        playState = 2;

        // Zero tells GameLoop to record the start time on its first running tick, so the 3 seconds
        // begin only once the logic runs.
        stateStartTime = 0;

        // This is false after a lost ticket. The level's score, item count and fuel are then kept
        // and only the car is put back.
        if (resetFuel)
        {
            extraPoints = 0;
            collectedItems = 0;
            fuel = 160;
        }

        // The first fuel update comes 2 seconds after the start and later ones every second.
        fuelDeadline = System.currentTimeMillis() + 2000;

        // Initialize the sprite.
        playerFrameIndex = 0;
        currentDirection = 0;
        savedDirection = 0;
        atStation = false;
        // Direction 0 uses the down frames, because loadPlayerSprites puts those same arrays into
        // slot 0.
        playerFrames = playerSpriteSets[currentDirection];
        playerFrameWidths = spriteWidths[0][currentDirection];
        nextDirection = 0;

        // The initial position of the player.
        playerX = startXs[loadedLevel];
        // The start coordinates are tile centres (180 % 24 == 12). They are indexed by
        // loadedLevel, so prepareLevel must run before this.
        playerY = startYs[loadedLevel];
    }

    /** Switches the sirens of all cops on. */
    private void setAltFrames()
    {
        // Value 1 selects side 1 of each cop sprite set, which is loaded from the second image of
        // each cop pair in carSpritePaths. paint uses it as the middle index of copSpriteFrames
        // and copTurnSpriteSets.
        for (int index = 0; index < 3; index ++)
        {
            copSirens [index] = 1;
        }
    }

    /** Switches the sirens of all cops off. */
    private void clearAltFrames()
    {
        // Back to side 0, the first image of each cop pair.
        for (int index = 0; index < 3; index ++)
        {
            copSirens [index] = 0;
        }
    }

    /** Puts a cop, or all cops if the index is 3, to the start position. */
    private void resetCop(int index)
    {
        // Index 3 means all three cops. A cop restarts at its level position facing right (4) with
        // a speed of 1 pixel per tick on both axes, and with no remembered last direction.
        if (3 != index)
        {
            copX[index] = copStartX[loadedLevel][index];
            copY[index] = copStartY[loadedLevel][index];
            copDirections[index] = 4;
            // copSpriteSets is indexed by cop type 0..2, while spriteWidths keeps the player in
            // row 0, so the cop row there is type + 1.
            copSpriteFrames[index] = copSpriteSets[copTypes[level][index]][4];
            copFrameWidths[index] = spriteWidths[copTypes[level][index] + 1][4];
            lastCopDirections[index] = 0;
            copSpeedX[index] = 1;
            copSpeedY[index] = 1;
            return;
        }

        for (int copIndex = 0; copIndex < 3; copIndex++)
        {
            copX[copIndex] = copStartX[loadedLevel][copIndex];
            copY[copIndex] = copStartY[loadedLevel][copIndex];
            copDirections[copIndex] = 4;
            copSpriteFrames[copIndex] = copSpriteSets[copTypes[level][copIndex]][4];
            copFrameWidths[copIndex] = spriteWidths[copTypes[level][copIndex] + 1][4];
            lastCopDirections[copIndex] = 0;
            copSpeedX[copIndex] = 1;
            copSpeedY[copIndex] = 1;
        }
        // Only the all-cops reset clears the pending magic inversion flag; a single paralysed cop
        // leaves it set.
        magicApplied = false;
    }

    /** Initializes the current game level. */
    private void resetGame(boolean restartGame)
    {
        /* Initialize buffers when restarting the game. */
        if (restartGame)
        {
            // Only a new game refills the three tickets and restarts the ticket bonus thresholds;
            // moving to the next level keeps both.
            tickets = 3;
            bonusIndex = 0;
        }

        levelBonus = 0;
        extraTicket = false;

        // While paused, levelStartTime holds elapsed milliseconds, so 0 makes resumeGame start the
        // clock now. -1 makes the first second update the HUD time.
        levelStartTime = 0;
        elapsedTime = -1;

        // totalCollectibles was counted by loadLevel. movePlayer completes the level when
        // collectedItems reaches this count.
        collectibleCount = totalCollectibles;

        // Puts back every item collected in an earlier attempt at the same level.
        for (int row = 0; row < 16; row++)
        {
            for (int col = 0; col < 16; col++)
            {
                tiles[row][col] = baseTiles[row][col];
            }
        }

        // The order matters. startLevel puts the player at the start with a full tank, resetCop(3)
        // resets the cops and the magic flag, and setCopsInverted(false) undoes any inversion left
        // by a magic.
        startLevel(true);
        resetCop(3);
        setCopsInverted(false);
        hudDirty = true;
        needsRedraw = true;

        currentDirection = 0;
        nextDirection = 0;

        // Start the traffic lights.
        phase = 2;
        // The lights start green for 10000 ms and then cycle through red 7000, red and yellow
        // 2000, green 10000 and yellow 3000.
        phaseEnd = System.currentTimeMillis() + phaseDurations[phase];
        resetView();
    }

    /**
     * Initializes the single game class instance. 
     */ 
    public static GameManager getInstance()
    {
        // The first call builds the canvas and starts both threads. Later calls return the same
        // object until shutdown clears it.
        if (null == instance)
        {
            instance = new GameManager();
        }

        return instance;
    }

    /**
     * Kills the game threads. 
     */ 
    public final void shutdown()
    {
        // The threads stop at their next loop check. Clearing instance lets getInstance build a
        // fresh canvas afterwards.
        if (null != this.gameLoop)
        {
            this.gameLoop.terminate();
            this.gameLoop = null;
        }

        if (null != this.soundThread)
        {
            this.soundThread.shutdown();
            this.soundThread = null;
        }
        instance = null;
    }

    /** Initializes the current state of the game from saved settings. */
    public final GameManager restoreState()
    {
        // Both loaders return false when the store is missing or empty, and createRecords then
        // writes the fifteen default records. High scores are read first, so an empty store is
        // filled before the progress records are read.
        if (!loadHighScores())
        {
            createRecords(null);
        }

        if (!loadProgress())
        {
            createRecords(null);
        }

        // showMainMenu prepares the menu for the loaded level. loadBackground then switches to the
        // first splash if its image loads; otherwise the menu stays as the screen.
        showMainMenu(true);
        // levelImage also serves as the splash image. prepareLevel later replaces it with the map
        // image.
        levelImage = null;
        loadBackground(false);
        needsRedraw = true;
        menuFlashing = false;
        menuPressed = false;
        // Keeps GameLoop in its idle loop, where it handles the splash timer.
        running = false;

        return this;
    }

    /**
     * Loads a splash image and shows it. 
     * @param secondSplash - if true loads the second splash image, otherwise the first one. 
     */
    private void loadBackground(boolean secondSplash)
    {
        // Tries a JPEG and then a PNG of the same name. On success screen becomes 8 for the first
        // image or 9 for the second.
        try
        {
            levelImage = Image.createImage((secondSplash ? "/m/l2" : "/m/l1") + ".jpg");
            screen = secondSplash ? 9 : 8;
            transitioning = true;
        }
        catch (Throwable any)
        {
            try
            {
                levelImage = Image.createImage((secondSplash ? "/m/l2" : "/m/l1") + ".png");
                screen = secondSplash ? 9 : 8;
                transitioning = true;
            }
            catch (Throwable ignored) {}
        }

        // If the first splash is missing, the code goes straight to the second one. If that fails
        // too, screen and levelImage keep their earlier values.
        if (!secondSplash && null == levelImage)
        {
            try
            {
                levelImage = Image.createImage("/m/l2.jpg");
                screen = 9;
                transitioning = true;
            }
            catch (Throwable any)
            {
                try
                {
                    levelImage = Image.createImage("/m/l2.png");
                    screen = 9;
                    transitioning = true;
                }
                catch (Throwable ignored) {}
            }
        }
    }

    /** Displays Hall-of-fame. */
    private void showHallOfFame()
    {
        // Screen 10 lists playerNames and highScores. Fire, 5 or the right soft key there returns
        // to the menu.
        screen = 10;
        transitioning = false;
        needsRedraw = true;
    }

    /** Shows the name entering screen. */
    private void showNameEntry()
    {
        // The cursor starts on the middle key of the middle row. needsRedraw draws the whole
        // keyboard; hudDirty stays false until the name changes.
        screen = 11;
        selectedRow = keyboardRows.length / 2;
        selectedCol = keyboardRows[selectedRow].length / 2;
        needsRedraw = true;
        hudDirty = false;
    }

    /** Shows the main menu. */
    private void showMainMenu(boolean resetMenu)
    {
        // With no saved game (level -1) the cursor starts on item 1, new game, because item 0,
        // continue, is hidden then. menuCount 7 is the number of main items keyPressed cycles
        // through.
        screen = 1;
        if (resetMenu)
        {
            menuSelection = level == -1 ? 1 : 0;
        }
        menuCount = menuItemCount;
        transitioning = false;
        needsRedraw = true;
    }

    /** Shows the pause menu. */
    private void showOptions()
    {
        // Pause menu with four items, as handled in keyPressed: 0 resume, 1 restart the level, 2
        // main menu, 3 quit.
        screen = 2;
        menuSelection = 0;
        menuCount = pauseMenuItems.length;
        needsRedraw = true;
    }

    /**
    * Inverts the player sprites. 
    * @param reverse - if true the player is inverted.  
    */ 
    private void setPlayerInverted(boolean reverse)
    {
        // Inverts every frame of directions 1 to 4 in place. Direction 0 is skipped because its
        // frames are the same arrays as direction 1, so visiting it would invert them twice.
        if (reverse != playerInverted)
        {
            try
            {
                for (int direction = 0; direction < reverseDirection.length; direction++)
                {
                    if (0 != direction)
                    {
                        for (int sprite = 0; sprite < 4; sprite++)
                        {
                            int pixels[] = playerSpriteSets[direction][sprite];
                            for (int pixel = 0; pixel < pixels.length; pixel++)
                            {
                                // Don't replace the transparent pixels.
                                if (pixels[pixel] != maskColor)
                                {
                                    // Clearing the alpha byte before the bitwise not inverts the
                                    // colour and makes it opaque: 0xFF102030 becomes 0xFFEFDFCF,
                                    // and the same step turns it back. The result always has alpha
                                    // 0xFF, so it can never equal the transparent maskColor 0, and
                                    // the test above still finds the transparent pixels later.
                                    pixels[pixel] = ~(pixels[pixel] & 0xFFFFFF);
                                }
                            }
                        }
                    }
                }
            }
            catch (Throwable any) { }
            playerInverted = reverse;
        }
    }

    /**
     * Inverts the sprites of the cops.
     * @param reverse - if true the sprites are inverted.  
     */ 
    private void setCopsInverted(boolean reverse)
    {
        // Applies the same in-place inversion to every cop type and to both sides.
        if (reverse != copsInverted)
        {
            int pixels[] = null;

            for (int copType = 0; copType < copSpriteSets.length; copType ++)
            {
                try
                {
                    int copSprites[][][][] = copSpriteSets[copType];
                    // Direction 0 is skipped because it shares its arrays with direction 1.
                    for (int direction = 0; direction < reverseDirection.length; direction++)
                    {
                        if (0 != direction)
                        {
                            for (int side = 0; side < 2; side ++)
                            {
                                for (int sprite = 0; sprite < 4; sprite++)
                                {
                                    pixels = copSprites[direction][side][sprite];
                                    for (int pixel = 0; pixel < pixels.length; pixel++)
                                    {
                                        // Don't replace the transparent pixels.
                                        if (pixels[pixel] != maskColor)
                                        {
                                            pixels[pixel] = ~ (pixels[pixel] & 0xFFFFFF);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                catch (Throwable any) { }
            }
            for (int copType = 0; copType < copTurnSpriteSets.length; copType ++)
            {
                try
                {
                    int copSprites[][][][] = copTurnSpriteSets[copType];
                    // Only the even turn sets are visited. loadTurnSprites builds each odd set
                    // from the same frame arrays in reverse order, so inverting both would undo
                    // the change.
                    for (int turnSet = 0; turnSet < 8; turnSet += 2)
                    {
                        for (int side = 0; side < 2; side ++)
                        {
                            for (int sprite = 0; sprite < 4; sprite++)
                            {
                                pixels = copSprites[turnSet][side][sprite];
                                for (int pixel = 0; pixel < pixels.length; pixel++)
                                {
                                    // Don't replace the transparent pixels.
                                    if (pixels[pixel] != maskColor)
                                    {
                                        pixels[pixel] = ~ (pixels[pixel] & 0xFFFFFF);
                                    }
                                }
                            }
                        }
                    }
                }
                catch (Throwable any) { }
            }
            copsInverted = reverse;
        }
    }

    /**
     * Loads the moving sprites of the player and of the cops.
     * @return true if all sprites were loaded, false otherwise.
     */
    private boolean loadPlayerSprites()
    {
        // Loads carSpritePaths in order: image 0 is the player, and images 1 to 6 are three cop
        // types with two sides each. Each image holds twelve 24-pixel-high frames side by side,
        // four each for down, up and left. Right is mirrored from left, and standing reuses down.
        int pixels[] = null,
            width,
            side = 0,
            spriteSystemIndex;

        Image spriteImage = null;
        for (int imageIndex = 0; imageIndex < carSpritePaths.length; imageIndex++)
        {
            try
            {
                // Load the sprites.
                int sprites[][][] = new int [reverseDirection.length][4][];
                if (imageIndex == 0)
                {
                    spriteSystemIndex = 0;
                }
                else
                {
                    // Maps the image index to a sprite system and a side. For example, image 4
                    // gives system (4 - 1) / 2 + 1 = 2 and side 3 % 2 = 1, the second side of cop
                    // type 1.
                    spriteSystemIndex = (imageIndex - 1) / 2 + 1;
                    side = (imageIndex - 1) % 2;
                }
                spriteImage = Image.createImage(carSpritePaths[imageIndex]);

                // Reads the whole strip as ARGB ints so extractSprite can cut frames out of it.
                pixels = new int[spriteImage.getWidth() * spriteImage.getHeight()];
                spriteImage.getRGB(pixels, 0, spriteImage.getWidth(),
                        0, 0,
                        spriteImage.getWidth(), spriteImage.getHeight());

                int offset = 0,
                    spriteWidth;
                // offset moves right by each frame's width, so frames are read in the order down,
                // up, left, with frames 0 to 3 each. The widths come from spriteWidths, and their
                // total must not exceed the image width.
                for (int i = 0; i < imageDirections.length; i++)
                {
                    // Read the sprites left to right.
                    for (int frame = 0; frame < 4; frame++)
                    {
                        spriteWidth = spriteWidths[spriteSystemIndex][imageDirections[i]][frame];
                        sprites[imageDirections[i]][frame] = extractSprite(pixels, offset, spriteImage.getWidth(), spriteWidth, 24);
                        offset += spriteWidth;
                    }
                }

                // The standing sprites are the down moving ones.
                for (int frame = 0; frame < 4; frame++)
                {
                    // The arrays are shared rather than copied, which is why the inversion code
                    // skips direction 0.
                    sprites[0] [frame] = sprites[1] [frame];
                }

                // Mirror the left moving sprites to get the right moving ones.
                sprites[4][0] = new int[sprites[3][0].length];
                pixels = sprites[4][0];
                int sourcePixels[] = sprites[3][0];

                // Mirror: output pixel n of a row takes source pixel width - 1 - n of the same
                // row. With width 24, row 0 reads source 23 down to 0; after 24 pixels indexI
                // moves to 47, so row 1 reads 47 down to 24.
                width = spriteWidths[spriteSystemIndex][3][0];
                int
                    limit = width * 24,
                    indexI = width - 1,
                    indexJ = 0,
                    index = 0;

                while (index < limit)
                {
                    // Mirror such that left going pixels are read from the right.
                    pixels[index ++] = sourcePixels[indexI - indexJ ++];
                    // When wrapping lines skip the entire line up and reset counters.
                    if (index % width == 0)
                    {
                        indexI += width;
                        indexJ = 0;
                    }
                }

                // The same mirror for frames 1 to 3, each with its own width.
                for (int spriteIndex = 1; spriteIndex < 4; spriteIndex++)
                {
                    sprites[4][spriteIndex] = new int[sprites[3][spriteIndex].length];
                    pixels = sprites[4][spriteIndex];
                    sourcePixels = sprites[3][spriteIndex];

                    width = spriteWidths[spriteSystemIndex][3][spriteIndex];
                    int limitLocal = width * 24, indexLocal = 0,
                            indexILocal = width - 1, indexJLocal = 0;

                    while (indexLocal < limitLocal)
                    {
                        pixels[indexLocal++] = sourcePixels[indexILocal - indexJLocal++];
                        if (indexLocal % width == 0)
                        {
                            indexILocal += width;
                            indexJLocal = 0;
                        }
                    }
                }

                // System 0 is the player. Cop systems are stored as copSpriteSets[system -
                // 1][direction][side][frame], and the table is allocated on the first cop image so
                // both sides share it.
                switch (spriteSystemIndex)
                {
                    case 0:
                        playerSpriteSets = sprites;
                        break;
                    case 1:
                    case 2:
                    case 3:
                        if (null == copSpriteSets)
                        {
                            copSpriteSets = new int[3][reverseDirection.length][2][4][];
                        }
                        loopIndex = 0;
                        while (loopIndex < reverseDirection.length)
                        {
                            for (int j = 0; j < 4; j ++)
                            {
                                copSpriteSets[spriteSystemIndex - 1][loopIndex][side] [j] = sprites[loopIndex][j];
                            }
                            loopIndex++;
                        }
                        break;
                }
            }
            catch (Throwable any)
            {
                // A failed image stops the load and leaves later sets unset. GameLoop ignores the
                // result, and the drawing code catches the errors caused by missing sets.
                return false;
            }
        }

        // Freshly loaded pixels are not inverted, so the flags must say so before any toggle.
        copsInverted = false;
        playerInverted = false;
        playerFrames = playerSpriteSets[0];
        playerFrameWidths = spriteWidths[0][0];

        return true;
    }

    /**
     * Loads the turning sprites of the player and of the cops.
     * @return true if all sprites were loaded, false otherwise.
     */
    private boolean loadTurnSprites()
    {
        // Loads turnSpritePaths with the same player, cop and side layout as loadPlayerSprites.
        // Each image holds two turns of four frames, sets 0 and 4; every other set of the eight in
        // turnFrameTable is derived from them.
        Image turnImage = null;
        int pixels[] = null,
            width,
            side = 0,
            spriteSystemIndex;

        for (int imageIndex = 0; imageIndex < turnSpritePaths.length; imageIndex++)
        {
            try
            {
                // Load the sprites.
                int sprites[][][] = new int [8][4][];

                if (imageIndex == 0)
                {
                    spriteSystemIndex = 0;
                }
                else
                {
                    spriteSystemIndex = (imageIndex - 1) / 2 + 1;
                    side = (imageIndex - 1) % 2;
                }

                turnImage = Image.createImage(turnSpritePaths[imageIndex]);
                pixels = new int[turnImage.getWidth() * turnImage.getHeight()];

                turnImage.getRGB(pixels, 0, turnImage.getWidth(), 0, 0,
                        turnImage.getWidth(), turnImage.getHeight());
                int
                    offset = 0,
                    spriteWidth;
                // Reads set 0 and then set 4, four frames each, from left to right.
                for (int i = 0; i < mainSpriteIndices.length; i++)
                {
                    // Read the sprites left to right.
                    for (int frame = 0; frame < 4; frame++)
                    {
                        spriteWidth = turnSpriteWidths[spriteSystemIndex][mainSpriteIndices[i]][frame];
                        sprites[mainSpriteIndices[i]][frame] = extractSprite(pixels, offset, turnImage.getWidth(), spriteWidth, 24);
                        offset += spriteWidth;
                    }
                }
                for (int index = 0; index < 8; index += 4)
                {
                    // The reversed frame order of the loaded turn.
                    for (int spriteIndex = 0; spriteIndex < 4; spriteIndex++)
                    {
                        // Set 1 + index is the same turn played backwards. It holds the same
                        // arrays in reverse order, so frame 3 of set 1 is frame 0 of set 0. These
                        // shared arrays are why setCopsInverted only visits even sets.
                        sprites[1 + index][4 - spriteIndex - 1] = sprites[index][spriteIndex];
                    }

                    // Mirror the loaded turn.
                    sprites[2 + index][0] = new int[sprites[index][0].length];
                    pixels = sprites[2 + index][0];
                    int sourcePixels[] = sprites[index][0];

                    // Set 2 + index is the mirror image of set index, built by the same row
                    // reversal as the moving sprites.
                    width = turnSpriteWidths[spriteSystemIndex][index][0];
                    int
                        limit = width * 24,
                        indexI = width - 1,
                        indexJ = 0,
                        pixelIndex = 0;

                    while (pixelIndex < limit)
                    {
                        pixels[pixelIndex ++] = sourcePixels[indexI - indexJ++];

                        // When wrapping lines skip the entire line up and reset counters.
                        if (pixelIndex % width == 0)
                        {
                            indexI += width;
                            indexJ = 0;
                        }
                    }

                    for (int spriteIndex = 1; spriteIndex < 4; spriteIndex++)
                    {
                        sprites[2 + index][spriteIndex] = new int[sprites[index][spriteIndex].length];
                        pixels = sprites[2 + index][spriteIndex];
                        sourcePixels = sprites[index][spriteIndex];

                        width = turnSpriteWidths[spriteSystemIndex][index][spriteIndex];
                        int
                            limitLocal = width * 24,
                            indexLocal = 0,
                            indexILocal = width - 1,
                            indexJLocal = 0;

                        while (indexLocal < limitLocal)
                        {
                            pixels[indexLocal++] = sourcePixels[indexILocal - indexJLocal++];
                            if (indexLocal % width == 0)
                            {
                                indexILocal += width;
                                indexJLocal = 0;
                            }
                        }
                    }

                    // The reversed frame order of the mirrored turn.
                    for (int spriteIndex = 0; spriteIndex < 4; spriteIndex++)
                    {
                        // Set 3 + index is the mirrored turn played backwards, again sharing its
                        // arrays with set 2 + index.
                        sprites[3 + index][4 - spriteIndex - 1] = sprites[2 + index][spriteIndex];
                    }
                }

                // Cop turn sets go to copTurnSpriteSets[system - 1][set][side][frame].
                switch (spriteSystemIndex)
                {
                    case 0:
                        this.turnSprites = sprites;
                        break;
                    case 1:
                    case 2:
                    case 3:
                        if (null == copTurnSpriteSets)
                        {
                            copTurnSpriteSets = new int[3][8][2][4][];
                        }
                        loopIndex = 0;
                        while (loopIndex < 8)
                        {
                            for (int j = 0; j < 4; j ++)
                            {
                                copTurnSpriteSets[spriteSystemIndex - 1][loopIndex][side] [j] = sprites[loopIndex][j];
                            }
                            loopIndex++;
                        }
                        break;
                }
            }
            catch (Throwable any)
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Reads the maze of the current level and paints it into the level image. 
     * @return true if the current level was loaded, false otherwise. 
     */
    private boolean loadLevel()
    {
        // Decodes levelMaps[level] into baseTiles, counts the items, records fuel station and
        // traffic light positions, and paints all 256 tiles into levelImage through
        // offscreenGraphics, which prepareLevel must create first. It returns false if anything
        // throws, and the work already done stays.
        try
        {
            totalCollectibles = 0;

            // Cut the tile set into tiles.
            Image tilesImage = Image.createImage(648, 24);
            // The tile sheet /l/l0 is drawn into a 648-pixel strip, which holds 27 tiles of 24
            // pixels. Each tile is then read back as 576 (24 x 24) ARGB ints.
            tilesImage.getGraphics().drawImage(Image.createImage("/l/l0"), 0, 0, Graphics.TOP | Graphics.LEFT);
            int sprites[][] = new int[27][];
            for (int i = 0; i < 27; i ++)
            {
                sprites[i] = new int[576];
                tilesImage.getRGB(sprites[i], 0, 24, i * 24, 0, 24, 24);
            }

            // stationTiles holds col,row pairs, with room for 32 tiles; lightTiles has room for
            // two pairs. The arrays are reused from level to level and only their counts are
            // reset.
            if (null == stationTiles)
            {
                stationTiles = new int[64];
            }
            stationCount = 0;
            if (null == lightTiles)
            {
                lightTiles = new int[4];
            }
            lightTileCount = 0;

            // Bits 8-9 hold the tile kind, bits 10-12 the transformation, the low byte the tile image.
            for (int row = 0, tileY = 0, tileX; row < 16; row++, tileY += 24)
            {
                tileX = 0;
                for (int col = 0, tile = 0, rotation = 0; col < 16; col++, tileX += 24)
                {
                    // Example: a map value 0x0502 gives kind (0x0502 & 0x300) >> 8 = 1, transform
                    // 0x400 (a 90 degree rotation) and tile image 2.
                    tile = levelMaps[level][row][col];
                    switch (baseTiles[row][col] = (tile & 0x300) >> 8)
                    {
                        case 0:
                            // Remember the road tiles next to a fuel station.
                            if ((tile & 0xFF) == 6)
                            {
                                // A kind-0 tile showing image 6 is a fuel station, and each
                                // neighbour that can be driven on becomes a refuelling tile. Left
                                // and upper neighbours are read from baseTiles, which is already
                                // filled there because rows and columns run in increasing order.
                                // Right and lower neighbours are not decoded yet, so the raw map
                                // value is used for them.
                                if (col > 0 && baseTiles[row][col - 1] != 0)
                                {
                                    stationTiles[stationCount ++] = col - 1;
                                    stationTiles[stationCount ++] = row;
                                }
                                if (row > 0 && baseTiles[row - 1][col] != 0)
                                {
                                    stationTiles[stationCount ++] = col;
                                    stationTiles[stationCount ++] = row - 1;
                                }
                                if (col < 15 && (levelMaps[level][row][col + 1] >> 8) != 0)
                                {
                                    stationTiles[stationCount ++] = col + 1;
                                    stationTiles[stationCount ++] = row;
                                }
                                if (row < 15 && (levelMaps[level][row + 1][col] >> 8) != 0)
                                {
                                    stationTiles[stationCount ++] = col;
                                    stationTiles[stationCount ++] = row + 1;
                                }
                            }
                            break;
                        case 2:
                            // Kind 2 tiles count as items. Images 25 and 26 among them are traffic
                            // lights and are listed in lightTiles, which paint uses for the lamps
                            // and movePlayer uses for the red light check. Kind 3, magic, also
                            // counts as an item.
                            totalCollectibles ++;
                            // Remember the traffic lights.
                            if ((tile & 0xFF) != 25 && (tile & 0xFF) != 26)
                            {
                                break;
                            }
                            lightTiles[lightTileCount ++] = col;
                            lightTiles[lightTileCount ++] = row;
                            break;
                        case 3:
                            totalCollectibles ++;
                            break;
                    }
                    // Bits 10 to 12 select one of six transforms; any other value draws the tile
                    // unchanged.
                    switch (tile & 0x1C00)
                    {
                    case 0x400:
                        rotation = Sprite.TRANS_ROT90;
                        break;
                    case 0x800:
                        rotation = Sprite.TRANS_ROT180;
                        break;
                    case 0xC00:
                        rotation = Sprite.TRANS_ROT270;
                        break;
                    case 0x1000:
                        rotation = Sprite.TRANS_MIRROR;
                        break;
                    case 0x1400:
                        rotation = Sprite.TRANS_MIRROR_ROT180;
                        break;
                    default:
                        rotation = Sprite.TRANS_NONE;
                        break;
                    }
                    // Untransformed tiles are copied straight from the pixel array. The others go
                    // through a temporary image so drawImage can apply the transform.
                    if (Sprite.TRANS_NONE == rotation)
                    {
                        offscreenGraphics.drawRGB(sprites[tile & 0xFF], 0, 24,
                                tileX, tileY,
                                24, 24, false);
                    }
                    else
                    {
                        // With the right anchor, x is the right edge, so x is tileX + 24 and the
                        // tile's left edge lands on tileX.
                        offscreenGraphics.drawImage(Image.createImage(Image.createRGBImage(sprites[tile & 0xFF], 24, 24, true), 0, 0, 24, 24, rotation),
                                tileX + 24, tileY,
                                Graphics.TOP | Graphics.RIGHT);
                    }
                }
            }

            return true;
        }
        catch (Throwable any)
        {
            return false;
        }
    }

    /**
     * Loads the level maze and resets the cop buffers when the level changed. 
     */
    private void prepareLevel()
    {
        // Returns at once when this level's maze is already in levelImage, so restarting the same
        // level keeps the cop buffers and the painted map.
        if (level == loadedLevel)
        {
            return;
        }
        try
        {
            if (null == fuelIcon)
            {
                try
                {
                    fuelIcon = Image.createImage("/m/fuel_indicator.gif");
                }
                catch (Throwable any) {}
            }
            if (null == offscreenGraphics)
            {
                // 384 is 16 tiles of 24 pixels. The image is created only once and reused for
                // every level, so loadLevel overwrites every tile.
                levelImage = Image.createImage(384, 384);
                offscreenGraphics = levelImage.getGraphics();
            }
            loadLevel();
        }
        catch (Throwable any) {}

        // loadedLevel follows level whatever loadLevel returned; the player and cop start
        // positions are read with it.
        loadedLevel = level;
        // Per-cop distance in pixels: chaseCop keeps a cop on its fixed route until the player
        // comes within this distance on at least one axis. In level 0 it is 30.
        copChaseDistances = chaseDistances[level];
        if (null == copSirens)
        {
            copSirens = new int[3];
        }
        // Clears the player turn animation and each cop's turn counter and sequence, so no turn
        // carried over from the previous level plays.
        animIndex  = 0;
        if (null == copTurnFrames)
        {
            copTurnFrames = new int[3];
        }
        loopIndex = 0;
        while (loopIndex < 3)
        {
            copTurnFrames [loopIndex] = 0;
            loopIndex ++;
        }
        animSequence = null;
        if (null == copAnimSequences)
        {
            copAnimSequences = new int [3][];
        }
        loopIndex = 0;
        while (loopIndex < 3)
        {
            copAnimSequences [loopIndex] = null;
            loopIndex ++;
        }
        clearAltFrames();
        // Sirens go off and the number of chasing cops comes from chaserCounts: none in levels 0
        // and 1, one in 2 and 3, two in 4 and 5, three in 6 and 7. GameLoop drives cops whose
        // index is below chasingCops through chaseCop and the rest through moveCopRandomly.
        chasingCops = chaserCounts[level];
    }

    /**
     * Draws the main menu or the pause menu.
     * @param graphics - the graphics object used for drawing.  
     * @param fullscreen - true for the main menu.
     */
    private void drawMenu(Graphics graphics, boolean fullscreen)
    {
        try
        {
            // The main menu panel is 13 pixels tall per item and its top is menuTop = 207 - height
            // - 7. The pause panel is fixed at 95 x 80 at (45, 65).
            int left = fullscreen ? 108 : 45,
                top = fullscreen ? menuTop : 65,
                width = fullscreen ? 60 : 95,
                height = fullscreen ? menuHeight : 80;

            // A full main menu redraw may touch the whole screen. Otherwise the clip covers only
            // the panel and its 5-pixel border, so the rest of the screen stays as drawn.
            if (needsRedraw && fullscreen)
            {
                graphics.setClip(0, 0, 176, 208);
            }
            else
            {
                graphics.setClip(left - 5, top - 5, width + 5 - 1, height + 5 - 1);
            }
            // The background image is reloaded on each full main menu redraw.
            if (needsRedraw && fullscreen)
            {
                try
                {
                    // Draw the full size menu background.
                    panelImage = Image.createImage("/m/b.jpg");
                }
                catch (Throwable any)
                {
                    try
                    {
                        panelImage = Image.createImage("/m/b.png");
                    }
                    catch (Throwable e) {}
                }
                if (null != panelImage)
                {
                    graphics.drawImage(panelImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                }
                if (null == panelImage)
                {
                    graphics.setColor(0xFF333333);
                    // Without the background image, only a dark strip is filled behind the menu.
                    graphics.fillRect(left - 1, top + 26 - 1, 176, 10);
                }
            }
            // Builds the panel as one ARGB buffer of (width + 10) x (height + 10): two top border
            // rows; height + 6 body rows, each with two border pixels, a translucent 0xAA222222
            // fill and two more border pixels; then two bottom rows. For the main menu, width 60
            // gives 70 pixels per row.
            if (needsRedraw || fullscreen)
            {
                // Translucent panel with a bevelled border.
                int panelPixels[] = new int[(width + 10) * (height + 10)], index = 0;
                for (int i = 0; i < width + 10; i++)
                {
                    panelPixels[index ++] = 0xFF666666;
                }
                for (int i = 0; i < width + 10; i++)
                {
                    panelPixels[index ++] = 0xFF888888;
                }
                for (int i = 0; i < height + 10 - 4; i++)
                {
                    panelPixels[index ++] = 0xFF666666;
                    panelPixels[index ++] = 0xFF888888;
                    for (int j = 0; j < width + 10 - 4; j ++)
                    {
                        panelPixels[index ++] = 0xAA222222;
                    }
                    panelPixels[index ++] = 0xFF222222;
                    panelPixels[index ++] = 0xFF000000;
                }
                for (int i = 0; i < width + 10; i++)
                {
                    panelPixels[index ++] = 0xFF222222;
                }
                for (int i = 0; i < width + 10; i++)
                {
                    panelPixels[index ++] = 0xFF000000;
                }
                // drawRGB with alpha blends the translucent fill over whatever is below it.
                graphics.drawRGB(panelPixels, 0, width + 10, left - 5, top - 5, width + 10, height + 10, true);
            }

            Font oldFont = graphics.getFont();
            // The menu uses the system font; the old font is put back at the end.
            graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));

            if (fullscreen)
            {
                needsRedraw = false;
                int y = menuTop;
                for (int i = 0; i < mainMenuItems.length; i++)
                {
                    // Item 0, continue, is hidden when no saved game exists (level -1), but its
                    // 13-pixel row stays reserved.
                    if (i != 0 || level != -1)
                    {
                        int color;
                        if (menuSelection == i && !menuFlashing)
                        {
                            color = 0xFF00FF00;
                        }
                        else
                        {
                            color = 0xFFFFFF00;
                        }
                        text = mainMenuItems[i];
                        graphics.setColor(color);
                        if (i == 2)
                        {
                            // Item 2 shows the sound state; the trailing space in "on " makes it
                            // as long as "off".
                            text += soundThread.enabled ? "on " : "off";
                        }
                        graphics.drawString(text, 108, y, Graphics.TOP | Graphics.LEFT);
                    }
                    y += 13;
                }
            }
            else
            {
                graphics.setColor(0x1D93BA);
                // Centres the title in a 95-pixel area that starts at x 42.
                graphics.drawString("+ Game paused +",
                        42 + (95 - graphics.getFont().stringWidth("+ Game paused +")) / 2, 65, Graphics.TOP | Graphics.LEFT);
                // Colour for the erase pass: yellow for a full redraw or a moving highlight, and
                // this colour after a left or right press.
                if (menuPressed)
                {
                    graphics.setColor(0xFF980233);
                }
                if (needsRedraw || menuFlashing)
                {
                    graphics.setColor(0xFFFFFF00);
                }
                // Repaint all items, or only the selected one.
                int first = needsRedraw ? 0 : !menuPressed && !menuFlashing ? pauseMenuItems.length : menuSelection;
                // The range of items to redraw: all of them on a full redraw, only the selected
                // one while erasing, and none in the plain case, where the green pass below
                // repaints just the highlight. Example: selection 2 while flashing draws item 2 in
                // yellow at y 84 + 2 x 13 = 110.
                int last = needsRedraw ? pauseMenuItems.length : menuSelection + 1;
                int y = 84 + first * 13;
                for (; first < last; first++)
                {
                    graphics.drawString(pauseMenuItems[first], 48, y, Graphics.TOP | Graphics.LEFT);
                    y += 13;
                }
                // The plain pass draws only the highlight, in green, over the item already on
                // screen.
                if (!menuPressed && !menuFlashing)
                {
                    graphics.setColor(0xFF00FF00);
                    graphics.drawString(pauseMenuItems[menuSelection], 48, 84 + menuSelection * 13, Graphics.TOP | Graphics.LEFT);
                }
            }
            graphics.setFont(oldFont);
        }
        catch (Throwable any) {}
    }

    /**
     * Indicates when a cop is in the view port.
     * @param copIndex - the cop index.  
     * @return true if the cop is in the view false otherwise.
     */  
    private boolean isCopVisible(int copIndex)
    {
        // The view shows map pixels viewX..viewX + 176 by viewY..viewY + 184 below the 24-pixel
        // HUD. A cop counts as visible when its centre lies inside, edges included.
        if (copX[copIndex] >= viewX && copX[copIndex] <= viewX + 176
                && copY[copIndex] >= viewY && copY[copIndex] <= viewY + 184)
        {
            return true;
        }
        return false;
    }

    /**
     * Adds the next ticket if the points are sufficient.
     * @return true if a new ticket was added, false otherwise.
     */
    private boolean checkBonus()
    {
        // The thresholds 550, 800, 1050 and 1250 apply in order to the running total shown in the
        // HUD. At most one ticket is added per call, and each threshold pays once per game.
        // Example: at 560 with bonusIndex 0 a ticket is added, and the next one needs 800.
        if (bonusIndex < bonusThresholds.length &&
                bonusThresholds[bonusIndex] <= points + extraPoints + levelBonus)
        {
            tickets ++;
            bonusIndex ++;
            hudDirty = true;
            return true;
        }
        return false;
    }

    /**
     * Indicates when the latest score is better than one of the current high scores.
     * @return true when the score is better than at least one high score, false otherwise.
     */
    private boolean isHighScore()
    {
        // Returns true if points beats any entry. insertScore keeps the list highest first, so in
        // that case the last entry is beaten.
        for (int scoreIndex = scoreCount - 1; 0 <= scoreIndex; scoreIndex--)
        {
            if (points > highScores[scoreIndex])
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Sets the new record in a high score list. 
     */
    private void insertScore()
    {
        int scoreIndex;
        // Shifts lower entries down one place until an entry at least as high as points is found;
        // the last entry drops off. Example with the defaults and 1000 points: entries 9 to 2
        // shift down, the loop stops at index 1 (1010), and 1000 goes into index 2.
        for (scoreIndex = scoreCount - 1; 0 < scoreIndex && points > highScores[scoreIndex]; scoreIndex--)
        {
            highScores[scoreIndex] = highScores[scoreIndex - 1];
            playerNames[scoreIndex] = playerNames[scoreIndex - 1];
        }
        // If scoreIndex is still at the last slot, points beat nothing and the list is unchanged.
        // When the loop reached index 0, points goes first only if it beats the old top score;
        // otherwise it goes just below it.
        if (scoreIndex < scoreCount - 1)
        {
            if (0 == scoreIndex && points > highScores[0])
            {
                highScores[0] = points;
                playerNames[0] = playerName;
            }
            else
            {
                highScores[scoreIndex + 1] = points;
                playerNames[scoreIndex + 1] = playerName;
            }
        }
        // Writes the whole list and the current player name to records 1 to 10 and 15.
        saveHighScores();
    }

    /**
     * Computes the bonus for the last level. 
     */
    private void computeLevelBonus()
    {
        int seconds;
        // Adds 10 per remaining ticket plus a speed bonus: +10 under 120 s, another +10 under 90 s
        // and +30 more under 60 s. Example: 3 tickets in 75 s gives 30 + 10 + 10 = 50. It adds to
        // levelBonus, which resetGame clears.
        levelBonus += tickets * 10;

        // While running, levelStartTime is the start timestamp; while paused it already holds the
        // elapsed milliseconds. completeLevel pauses first, so the second branch applies there.
        if (running)
        {
            seconds = (int)((System.currentTimeMillis() - levelStartTime) / 1000);
        }
        else
        {
            seconds = (int)(levelStartTime / 1000);
        }
        if (seconds < 120)
        {
            levelBonus += 10;
        }
        if (seconds < 90)
        {
            levelBonus += 10;
        }
        if (seconds < 60)
        {
            levelBonus += 30;
        }
    }

    /**
     * Finishes the last level. 
     */
    private void completeLevel()
    {
        // The order matters: pauseGame turns levelStartTime into elapsed time before
        // computeLevelBonus reads it, and the level's points are then folded into points, which
        // the caller stores next with saveProgress.
        soundThread.play(1, 1);
        screen = 3;
        transitioning = false;
        needsRedraw = true;

        pauseGame();
        computeLevelBonus();
        // During play the HUD showed points + extraPoints + levelBonus. After this, the next
        // startLevel(true) and resetGame clear extraPoints and levelBonus.
        points += levelBonus + extraPoints;
    }

    /**
     * Finishes the game. 
     * @param addLevelPoints - whether the points of the level are added.
     */
    private void showFinalScore(boolean addLevelPoints)
    {
        // addLevelPoints is true when the game ends during a level (out of tickets or fuel) whose
        // points were not yet added. After the last level, completeLevel has already added them.
        if (addLevelPoints)
        {
            points += levelBonus + extraPoints;
        }
        screen = 5;
        transitioning = false;
        needsRedraw = true;

        pauseGame();
    }

    /**
     * Formats the elapsed time to mm:ss format. 
     */
    private String formatElapsedTime()
    {
        // Example: 125 seconds gives "02", then elapsedTime becomes 5 and the result is "02:05".
        // elapsedTime is left holding only the seconds part.
        String minutes = (elapsedTime < 600 ? "0" : "") + Long.toString(elapsedTime / 60);
        elapsedTime %= 60;
        return minutes + ":" + (elapsedTime < 10 ? "0" : "") + Long.toString(elapsedTime);
    }

    /**
     * Draw the background which will be used to display different kinds of text. 
     */
    private void drawBackdrop(Graphics graphics)
    {
        // Shared backdrop for the text screens: a dark fill, the panel image centred at y 30 if it
        // loads, then a translucent 0xAA555555 layer over the whole 176x208 screen that dims both.
        if (needsRedraw)
        {
            graphics.setClip(0, 0, 176, 208);
        }
        // Cleared first, so a failed load leaves no earlier image to draw.
        panelImage = null;
        try
        {
            panelImage = Image.createImage("/m/pdbig.jpg");
        }
        catch (Throwable any) {}
        graphics.setColor(0xFF333333);
        graphics.fillRect(0, 0, 176, 208);
        if (null != panelImage)
        {
            graphics.drawImage(panelImage, (176 - panelImage.getWidth()) / 2, 30, Graphics.TOP | Graphics.LEFT);
        }

        // A full-screen ARGB buffer is built on each call; drawRGB with alpha blends it over what
        // was drawn.
        int bits[] = new int[176 * 208];
        for (int i = 176 * 208 - 1; i >= 0; i--)
        {
            bits[i] = 0xAA555555;
        }
        graphics.drawRGB(bits, 0, 176, 0, 0, 176, 208, true);
    }

    /**
     * Loads the specific sprite from the specified sprite collection. 
     * @param pixels - the sprite collection.
     * @param offset - the offset of the sprite within the sprite collection.
     * @param width - the width of the sprite collection.
     * @param spriteWidth - the width of the sprite .
     * @param h - the height of the sprite.
     * @return the requested sprite.
     */
    private int[] extractSprite(int pixels[], int offset, int width, int spriteWidth, int h)
    {
        // Copies a spriteWidth x h block that starts at column offset of a sheet whose rows are
        // width pixels apart. It turns keyColor into maskColor 0, which drawRGB with alpha treats
        // as fully transparent. Example: offset 48 on a 288-wide sheet reads row r from index 48 +
        // r x 288.
        int sprite[] = new int[spriteWidth * h];
        int sourceIndex = offset, destinationIndex = 0;
        for (int row = 0; row < h; row++)
        {
            for (int col = 0; col < spriteWidth; col ++)
            {
                if (pixels[sourceIndex + col] == keyColor)
                {
                    sprite[destinationIndex + col] = maskColor;
                }
                else
                {
                    sprite[destinationIndex + col] = pixels[sourceIndex + col];
                }
            }
            // Moves the source down one sheet row and the destination by one sprite row.
            sourceIndex += width;
            destinationIndex += spriteWidth;
        }

        return sprite;
    }

    /**
     * Displays the current screen.  
     * @param graphics - the graphics object used for drawing.
     */
    public final void paint(Graphics graphics)
    {
        try
        {
            // glyphOffsets is a running sum of glyphWidths: widths 5, 5, 5 give offsets 0, 5, 10.
            if (null == glyphOffsets)
            {
                glyphOffsets = new int[glyphWidths.length];
                glyphOffsets[0] = 0;
                for (int i = 0, len = glyphOffsets.length - 1; i < len; i ++)
                {
                    glyphOffsets[i + 1] = glyphOffsets[i] + glyphWidths[i];
                }
            }

            // Create the character set buffer.
            if (null == fontGlyphs)
            {
                // The glyphs sit side by side in /m/font.png in the index order used by drawText,
                // and fontSheetWidth is the row stride. If the image is missing, fontGlyphs stays
                // null, drawText draws nothing, and the load is tried again on each paint.
                try
                {
                    fontImage = Image.createImage("/m/font.png");
                    int[] pixels = new int [fontImage.getWidth() * fontImage.getHeight()];
                    fontImage.getRGB(pixels, 0, fontImage.getWidth(), 0, 0,
                            fontImage.getWidth(), fontImage.getHeight());
                    fontGlyphs = new int[glyphWidths.length][];

                    int offset = 0;
                    for (int glyph = 0; glyph < fontGlyphs.length; glyph++)
                    {
                        // Each glyph starts where the previous one ended, so the strip must hold
                        // the glyphs in exactly the order of glyphWidths.
                        fontGlyphs[glyph] = extractSprite(pixels, offset, fontSheetWidth, glyphWidths[glyph], glyphHeight);
                        offset += glyphWidths[glyph];
                    }
                }
                catch (Throwable any) { }
            }

            // Each case draws one screen. needsRedraw and hudDirty let a case skip the parts that
            // are still on screen.
            switch (screen)
            {
            case 0:
            {
                // Without hudDirty, the clip leaves out the top 24-pixel bar so the HUD stays as
                // drawn.
                if (hudDirty)
                {
                    graphics.setClip(0, 0, 176, 208);
                }
                else
                {
                    graphics.setClip(0, 24, 176, 184);
                }
                if (null != levelImage)
                {
                    // Map pixel (x, y) appears at screen position (x - viewX, y - viewY + 24).
                    graphics.drawImage(levelImage,
                            -viewX,
                            -viewY + 24,
                            Graphics.TOP | Graphics.LEFT);
                    needsRedraw = false;
                }
                // Items are drawn over the map rather than into it, so collected ones vanish
                // without repainting levelImage. mapOffsetX and textY are the screen position,
                // minus one, of a tile centre, with columns starting at the second visible one and
                // rows at the first. Example: viewX 104 gives 36 - 8 - 1 = 27 and column (27 +
                // 104) / 24 = 5, whose centre 132 lies at screen x 28.
                graphics.setColor(0xFFFFFF00);
                // Paint the collectible items of the visible tiles.
                mapOffsetX = 36 - viewX % 24 - 1;
                mapEndX = 172;
                firstTileCol = (mapOffsetX + viewX) / 24;
                textY = 36 - viewY % 24 - 1;
                mapEndY = 204;
                // Example: viewY 100 gives textY 31 and row (31 + 100 - 24) / 24 = 4, whose centre
                // 108 lies at screen y 32.
                tileRow = (textY + viewY - 24) / 24;
                spriteWidth = 2;
                spriteHeight = 2;
                while (textY < mapEndY)
                {
                    tileCol = firstTileCol;
                    textX = mapOffsetX;
                    while (textX < mapEndX)
                    {
                        // Kind 2 is drawn as a 4x4 yellow square with one 2x2 quarter in black;
                        // the quarter moves round with flashFrame (frame % 2 picks left or right,
                        // frame / 2 top or bottom). Kind 3 alternates between an 8-pixel and a
                        // 4-pixel disc.
                        switch (tiles[tileRow][tileCol])
                        {
                        case 2:
                            graphics.fillRect(textX, textY, 4, 4);
                            graphics.setColor(0xFF000000);
                            graphics.fillRect(textX + flashFrame % 2 * spriteWidth,
                                    textY + flashFrame / 2 * spriteHeight,
                                    spriteWidth, spriteHeight);
                            graphics.setColor(0xFFFFFF00);
                            break;
                        case 3:
                            graphics.setColor(0xFFFFAA00);
                            switch (flashFrame)
                            {
                            case 0:
                            case 2:
                                graphics.fillArc(textX - 4, textY - 4, 8, 8, 0, 360);
                                break;
                            case 1:
                            case 3:
                                graphics.fillArc(textX - spriteWidth, textY - spriteHeight, 4, 4, 0, 360);
                                break;
                            }
                            graphics.setColor(0xFFFFFF00);
                            break;
                        }
                        textX += 24;
                        tileCol ++;
                    }
                    textY += 24;
                    tileRow ++;
                }
                // Paint the traffic lights.
                loopIndex = 0;
                // Positions in lightTiles are col,row pairs, so the loop steps by 2.
                while (loopIndex < lightTileCount)
                {
                    // The lamps sit at the right edge of the light tile, 7 pixels in and 4 down:
                    // red at the top, yellow 3 pixels lower and green 6 lower. They follow phase:
                    // 0 red, 1 red and yellow, 2 green, 3 yellow.
                    textX = (lightTiles[loopIndex] + 1) * 24 - 7;
                    textY = lightTiles[loopIndex + 1] * 24 + 4;
                    if (textX >= viewX && textX <= viewX + 384 && textY >= viewY && textY <= viewY + 384)
                    {
                        textX -= viewX;
                        // Converts map coordinates to screen coordinates with the 24-pixel HUD
                        // offset.
                        textY -= viewY - 24;
                        switch (phase)
                        {
                        case 0:
                        case 1:
                            graphics.setColor(0xFFFF0000);
                            graphics.fillRect(textX, textY, 4, 2);
                            if (phase == 1)
                            {
                                graphics.setColor(0xFFFFFF00);
                                graphics.fillRect(textX, textY + 3, 4, 2);
                            }
                            break;
                        case 2:
                            graphics.setColor(0xFF00FF00);
                            graphics.fillRect(textX, textY + 6, 4, 2);
                            break;
                        case 3:
                            graphics.setColor(0xFFFFFF00);
                            graphics.fillRect(textX, textY + 3, 4, 2);
                            break;
                        }
                    }
                    loopIndex += 2;
                }
                try
                {
                    // Sprites are drawn centred on the position: 24-pixel-high frames at y - 12
                    // and x - width / 2. A standing car always shows frame 0.
                    if (animIndex == 0)
                    {
                        spriteWidth = playerFrameWidths[currentDirection == 0 ? 0 : playerFrameIndex];
                        graphics.drawRGB(playerFrames[currentDirection == 0 ? 0 : playerFrameIndex], 0, spriteWidth, playerX - spriteWidth / 2 - viewX, playerY - 12 - viewY + 24, spriteWidth, 24, true);
                    }
                    else
                    {
                        // During a turn animIndex counts down from 4, so turnFrames[animIndex -
                        // 1] shows turn frames 0, 1, 2, 3 in order.
                        int frame = animSequence[animIndex - 1];
                        spriteWidth = turnSpriteWidths[0][spriteSet][frame];
                        graphics.drawRGB(turnSprites[spriteSet][frame], 0, spriteWidth, playerX - spriteWidth / 2 - viewX, playerY - 12 - viewY + 24, spriteWidth, 24, true);
                    }
                }
                catch (Throwable any) { }
                if (null != copSpriteSets)
                {
                    loopIndex = 0;
                    while (loopIndex < 3)
                    {
                        if (isCopVisible(loopIndex))
                        {
                            try
                            {
                                // copSirens picks the side and copFrame the frame.
                                if (copTurnFrames[loopIndex] == 0)
                                {
                                    spriteWidth = copFrameWidths[loopIndex][copFrame];
                                    spriteHeight = 24;
                                    textY = copY[loopIndex] - spriteHeight / 2 - viewY + 24 - 1;
                                    // Cut the part below the screen.
                                    spriteHeight -= textY + spriteHeight < 208 ? 0 : (textY + spriteHeight) % 208;
                                    // The height is cut so the sprite ends at screen row 208.
                                    // Example: textY 200 gives 224 % 208 = 16 rows cut and 8
                                    // drawn.
                                    graphics.drawRGB(copSpriteFrames[loopIndex][copSirens[loopIndex]][copFrame], 0, spriteWidth, copX[loopIndex] - spriteWidth / 2 - viewX - 1, textY, spriteWidth, spriteHeight, true);
                                }
                                else
                                {
                                    int copType = copTypes[level][loopIndex];
                                    int frame = copAnimSequences[loopIndex][copTurnFrames[loopIndex] - 1];
                                    int turnSet = copTurnSprite[loopIndex];
                                    // Turn frame widths, like the moving ones, use row type + 1
                                    // because row 0 belongs to the player.
                                    spriteWidth = turnSpriteWidths[copType + 1][turnSet][frame];
                                    spriteHeight = 24;
                                    textY = copY[loopIndex] - spriteHeight / 2 - viewY + 24 - 1;
                                    spriteHeight -= textY + spriteHeight < 208 ? 0 : (textY + spriteHeight) % 208;
                                    graphics.drawRGB(copTurnSpriteSets[copType][turnSet][copSirens[loopIndex]][frame], 0, spriteWidth, copX[loopIndex] - spriteWidth / 2 - viewX - 1, textY, spriteWidth, spriteHeight, true);
                                }
                            }
                            catch (Throwable any) { }
                        }
                        loopIndex ++;
                    }
                }
                if (hudDirty)
                {
                    // HUD: tickets, an item icon with the same black-quarter animation, the
                    // running score points + extraPoints + levelBonus, the mm:ss time and the fuel
                    // bar.
                    graphics.setColor(0xFF333333);
                    graphics.fillRect(0, 0, 176, 24);
                    if (null != logoImage)
                    {
                        graphics.drawImage(logoImage, 7, 3, Graphics.TOP | Graphics.LEFT);
                    }
                    graphics.setColor(0xFFFFFF);
                    graphics.drawString("" + tickets, 22, 4, Graphics.TOP | Graphics.LEFT);
                    graphics.setColor(0xFFFFFF00);
                    textX = 74;
                    graphics.fillArc(74, textY = 4 + (graphics.getFont().getHeight() - 4) / 2 - 1, 4, 4, 0, 360);
                    graphics.setColor(0xFF000000);
                    graphics.fillRect(textX + flashFrame % 2, textY + flashFrame / 2, 1, 1);
                    graphics.setColor(0xFFFFFF00);
                    graphics.setColor(0xFFFFFF);
                    graphics.drawString("" + (points + extraPoints + levelBonus), 80, 4, Graphics.TOP | Graphics.LEFT);
                    graphics.setColor(0xFFFFFF);
                    graphics.drawString(formatElapsedTime(), 135, 4, Graphics.TOP | Graphics.LEFT);
                    // The fuel indicator is clipped by the amount of fuel.
                    graphics.setClip(0, 0, 8 + fuel, 208);
                    // The clip just set, 8 + fuel pixels wide, shows only part of the icon, so 160
                    // fuel shows it up to x 168.
                    graphics.drawImage(fuelIcon, 8, 20, Graphics.TOP | Graphics.LEFT);
                    hudDirty = false;
                }
                // The animation frames advance once per play paint, so their speed follows the
                // repaint rate set by GameLoop.
                playerFrameIndex = (playerFrameIndex + 1) % 4;
                copFrame = (copFrame + 1) % 4;
                flashFrame = (flashFrame + 1) % 4;
            }
            break;
            case 1:
            case 2:
            {
                // Screen 1 is the main menu and screen 2 the pause panel over the last play frame.
                drawMenu(graphics, screen == 1);

                needsRedraw = false;
            }
            break;
            case 3:
            {
                drawBackdrop(graphics);

                // Level summary, shown until any key, which keyPressed uses to start the next
                // level or, after level 7, to end the game.
                graphics.setColor(0xFFFFEEAA);
                graphics.setFont(font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                text = levelBonus > 0 ? "Great !" : "Not so bad !";
                drawText(text, graphics, (176 - measureText(text)) / 2, 25);
                text = "You received ";
                drawText(text, graphics, (176 - measureText(text)) / 2, 65);
                text = levelBonus + " bonus points";
                drawText(text, graphics, (176 - measureText(text)) / 2, 90);
                // extraTicket was set by GameLoop when checkBonus added a ticket during this
                // level.
                if (extraTicket)
                {
                    text = " and ";
                    drawText(text, graphics, (176 - measureText(text)) / 2, 115);
                    text = " one extra ticket";
                    drawText(text, graphics, (176 - measureText(text)) / 2, 140);
                }
                // There are 8 levels, numbered 0 to 7.
                if (level + 1 < levelMaps.length)
                {
                    text = "Warm-up for next level";
                    drawText(text, graphics, (176 - measureText(text)) / 2, 180);
                }
            }
            break;
            case 5:
            {
                drawBackdrop(graphics);

                graphics.setColor(0xFFFFEEAA);
                graphics.setFont(font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                text = "You collected";
                drawText(text, graphics, (176 - measureText(text)) / 2, 30);
                text = points + " " + " points";
                drawText(text, graphics, (176 - measureText(text)) / 2, 50);
                // The assignment stores the result for keyPressed, which sends a qualifying player
                // to name entry on the next key.
                if (qualifies = isHighScore())
                {
                    text = "You awarded to";
                    drawText(text, graphics, (176 - measureText(text)) / 2, 80);
                    text = "Hall of Fame";
                    drawText(text, graphics, (176 - measureText(text)) / 2, 100);
                }
            }
            break;
            case 6:
            case 7:
                try
                {
                    drawBackdrop(graphics);

                    // Help and credits share one layout: a title, an underline, a word-wrapped
                    // body between y 30 and 177, and a command bar.
                    graphics.setFont(font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
                    graphics.setColor(0xFF00FF00);
                    text = screen == 6 ? "HELP" : "CREDITS";
                    graphics.drawString(text, 4, 5, Graphics.TOP | Graphics.LEFT);
                    graphics.setColor(0xFFFFFFFF);
                    textY = 5 + font.getHeight() + 2;
                    // Underline.
                    graphics.drawLine(2, textY, 174, textY);

                    graphics.setFont(font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
                    graphics.setColor(0xFFFFFF00);
                    textX = 10;
                    textY = 30;

                    if (screen == 6)
                    {
                        // The help text uses the markup parsed below. Each line ends with "\n " so
                        // the word splitter sees the newline and then a space.
                        text = "The target is to collect all items in each level. Seems easy?" +
                                " Yeah, but there are some things you should beware!\n" +
                                " <n> First you are watched by cops - copman, copbike or copcar." +
                                " In first levels they are just walking around, but in higher" +
                                " levels they are always trying to catch you.\n" +
                                " <n> There are 4 magics in each level. About 10 seconds after" +
                                " colecting it, you are able to paralyse cop unit by touching it." +
                                " Otherwise touching cops means loosing one ticket.\n" +
                                " <n> There is a fuel indicator in top part of display. Keep an" +
                                " eye on it! Loosing all fuel in any level means end of game. You" +
                                " can refuel by stopping at fuel station - press 5 or joystick to stop your car. Each unit of fuel costs you a point.\n" +
                                " <n> You can also find several crossings in each level. You can not" +
                                " cross it, when there is red light. If you do so, all cop units" +
                                " will start to catch you with no remorse. They will stop only" +
                                " when they will get you. Or you can stop them by collecting a" +
                                " magic or by finishing level, of course.\n" +
                                " <n> <r>Have a lot of fun\n ";
                    }
                    else
                    {
                        // Uses the same markup; helpMaxScroll 0 keeps it from scrolling.
                        text = "_________________________Code\n <r>John Smith\n Graphics_____________________\n <p>Alex Brown\n <p>Peter Green\n <p>John Smith\n ________________________Audio\n <r>John Smith\n <c>________________________\n <c>\u00ff 2006 Example Studio\n <c>All rights reserved\n <c>www.studio.example ";
                    }

                    textX = 4;
                    // helpScroll -1 marks the first paint after keyPressed opened the screen: the
                    // limit is set here, and the scroll is reset to 0 after the layout.
                    if (helpScroll == -1)
                    {
                        helpMaxScroll = screen == 6 ? 7 : 0;
                    }
                    // Words are separated by spaces; <p> indents, <l> aligns left, <c> centres, <r> aligns right, <n> starts a paragraph.
                    int lineIndex = 0;
                    // Consumes text one space-terminated word at a time; both texts end with a
                    // space, so the last word is found too. lineIndex counts laid-out lines, and
                    // only lines at or after helpScroll move textY down or get drawn, which is how
                    // scrolling works.
                    while (text.length() > 0)
                    {
                        word = text.substring(0, spaceIndex = text.indexOf(' '));
                        text = text.substring(spaceIndex + 1);
                        if (word.startsWith("<p>"))
                        {
                            word = word.substring(3);
                            textX += 2;
                        }
                        if (word.startsWith("<l>"))
                        {
                            word = word.substring(3);
                            textX = 4;
                        }
                        if (word.startsWith("<c>"))
                        {
                            word = word.substring(3);
                            // Centres the rest of the line: the word plus the text up to the next
                            // "\n", or the rest of the text when there is none, inside 168 pixels
                            // starting at x 4. <r> does the same against x 169.
                            textX = 4 + (168 - measureText(word + " " +
                                text.substring(0, text.indexOf("\n") != -1 ? text.indexOf("\n") : text.trim().length()))) / 2;
                        }
                        if (word.startsWith("<r>"))
                        {
                            word = word.substring(3);
                            textX = 169 - measureText(word + " " +
                                text.substring(0, text.indexOf("\n") != -1 ? text.indexOf("\n") : text.trim().length()));
                        }
                        if (word.startsWith("<n>"))
                        {
                            word = word.substring(3);
                            textX = 4;
                            if (lineIndex >= helpScroll)
                            {
                                // A paragraph adds half a glyph line of extra gap.
                                textY += glyphHeight / 2 + 1;
                            }
                            lineIndex ++;
                        }
                        // Wraps when the word would pass x 172. spaceIndex is reused here to hold
                        // the word width. Only the help screen moves down on a wrap.
                        if (textX + (spaceIndex = measureText(word)) > 172)
                        {
                            textX = 4;
                            if (lineIndex >= helpScroll && screen == 6)
                            {
                                textY += glyphHeight + 2;
                            }
                            lineIndex ++;
                        }
                        // Nothing is drawn below y 177, which keeps the body above the scroll mark
                        // and the command bar.
                        if (textY < 177 && lineIndex >= helpScroll)
                        {
                            textX = drawText(word.trim(), graphics, textX, textY);
                        }
                        // A word ending in "\n" closes the line, so the next word starts at x 4
                        // one line lower.
                        if (word.endsWith("\n"))
                        {
                            textX = 4;
                            if (lineIndex >= helpScroll)
                            {
                                textY += glyphHeight + 2;
                            }
                            lineIndex ++;
                            continue;
                        }
                        // Gap of 3 pixels between words, the same width drawText uses for a space.
                        textX += 3;
                    }
                    if (helpScroll == -1)
                    {
                        helpScroll = 0;
                    }
                    graphics.setColor(0xFFFFFFFF);
                    // The arrow marks show when more text lies above or below.
                    if (helpScroll > 0)
                    {
                        // Scroll up mark.
                        graphics.drawLine(172, 32, 172, 36);
                        graphics.drawLine(171, 33, 173, 33);
                    }

                    if (screen == 6 && helpScroll < helpMaxScroll)
                    {
                        // Scroll down mark.
                        graphics.drawLine(172, 179, 172, 183);
                        graphics.drawLine(171, 182, 173, 182);
                    }

                    // Create the command panel.
                    graphics.setColor(0xFFFFFFFF);
                    textY = 189;
                    // Separator above the command bar; the right soft key label sits at its right
                    // end.
                    graphics.drawLine(2, textY, 174, textY);

                    graphics.setFont(font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));

                    graphics.setColor(0xFF0000FF);
                    graphics.drawString("MENU", 172 - font.stringWidth("MENU"), 192, Graphics.TOP | Graphics.LEFT);
                }
                catch (Throwable any) { }
                break;

            case 8:
            case 9:
                // Splash screens: the image is centred on a dark fill, and screen 9 adds a caption
                // line.
                graphics.setClip(0, 0, 176, 208);
                graphics.setColor(0xFF343434);
                graphics.fillRect(0, 0, getWidth(), getHeight());
                if (null != levelImage)
                {
                    graphics.drawImage(levelImage, (176 - levelImage.getWidth()) / 2, (208 - levelImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                    if (screen == 9)
                    {
                        graphics.setColor(0xFFFFFF);
                        graphics.setFont(font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
                        graphics.drawString("www.studio.example", (176 - font.stringWidth("www.studio.example")) / 2, 178, Graphics.TOP | Graphics.LEFT);
                    }
                }
                else
                {
                    // Without an image the splash is skipped: the first leads to the second, the
                    // second to the main menu, and the new screen is painted at once.
                    if (screen == 8)
                    {
                        loadBackground(true);
                    }
                    else
                    {
                        showMainMenu(true);
                    }
                    repaint();
                    serviceRepaints();
                }
                // First paint after loadBackground: the splash time is taken now, and GameLoop
                // moves on after 3000 ms. No timer starts once the menu is the screen.
                if (transitioning)
                {
                    if (screen != 1)
                    {
                        splashDeadline = System.currentTimeMillis();
                    }
                    transitioning = false;
                }
                break;
            case 10:
            {
                // Hall of fame: names at x 38 and scores right-aligned at x 140, 15 pixels apart.
                drawBackdrop(graphics);
                graphics.setFont(font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
                graphics.setColor(0xFF00FF00);
                graphics.drawString("Hall of Fame", 4, 5, Graphics.TOP | Graphics.LEFT);
                graphics.setColor(0xFFFFFFFF);
                textY = 5 + font.getHeight() + 2;
                // Underline.
                graphics.drawLine(2, textY, 174, textY);
                textY = 189;
                graphics.drawLine(2, textY, 174, textY);

                graphics.setColor(0xFF0000FF);
                graphics.drawString("MENU", 172 - font.stringWidth("MENU"), 192, Graphics.TOP | Graphics.LEFT);

                textY = 30;
                for (int i = 0; i < scoreCount; i++)
                {
                    drawText(playerNames[i], graphics, 38, textY);
                    String score = "" + highScores[i];
                    String output = "";
                    int textWidth = score.length();
                    // Inserts a space before each group of three digits, counted from the right.
                    // Example: "1111" gives "1 111"; a three-digit score such as "999" gets a
                    // leading space, " 999".
                    for (int j = 0; j < textWidth; j++)
                    {
                        // Insert a space between thousands.
                        if (0 == (j + 3 - textWidth % 3) % 3)
                        {
                            output += " ";
                        }
                        output += score.charAt(j);
                    }
                    drawText(output, graphics, 140 - measureText(output), textY);
                    textY += 15;
                }
            }
            break;
            case 11:
            {
                // Name screen. When only the name changed (hudDirty), the backdrop is redrawn
                // inside the 25-pixel band at y 43 that holds the name, and the clip is then
                // opened again for the text.
                if (!needsRedraw && hudDirty)
                {
                    graphics.setClip(0, 43, 176, 25);
                }
                if (needsRedraw || hudDirty)
                {
                    drawBackdrop(graphics);
                }
                if (!needsRedraw && hudDirty)
                {
                    graphics.setClip(0, 0, 176, 208);
                }
                if (needsRedraw || hudDirty)
                {
                    text = "Input your name";
                    textY = 15;
                    drawText(text, graphics, (176 - measureText(text)) / 2, textY);
                    textY += 30;
                    // The trailing underscore marks where the next letter goes.
                    drawText(playerName + "_", graphics, 38, textY);
                    hudDirty = false;
                }

                graphics.setColor(0xFFBBAA77);
                graphics.setFont(font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
                textY += 30;
                // Keys are sized from the width of "m" and the font height, and key cells are
                // keyWidth + 8 pixels apart.
                int keyWidth = font.stringWidth("m") - 1;
                int keyHeight = font.getHeight();
                if (needsRedraw)
                {
                    // Paint the whole keyboard.
                    for (int row = 0; row < keyboardRows.length; row++)
                    {
                        // Centres each row: its total width is keys x (keyWidth + 8) - 8.
                        textX = (176 - (keyboardRows[row].length * (keyWidth + 8) - 8)) / 2;
                        for (int col = 0; col < keyboardRows[row].length; col++)
                        {
                            text = keyboardRows[row][col];
                            if (selectedRow == row && selectedCol == col)
                            {
                                graphics.setColor(0);
                                graphics.fillRoundRect(textX - 3, textY - 3, keyWidth + 3, keyHeight + 1, 4, 4);
                                graphics.setColor(0xFFFFEEAA);
                            }
                            else
                            {
                                graphics.setColor(0x66666666);
                                graphics.fillRoundRect(textX - 3, textY - 3, keyWidth + 3, keyHeight + 1, 4, 4);
                                graphics.setColor(0xFFBBAA77);
                            }
                            graphics.drawRoundRect(textX - 3, textY - 3, keyWidth + 3, keyHeight + 1, 4, 4);
                            drawText(text, graphics, textX, textY);
                            textX += 8 + keyWidth;
                        }
                        textY += 22;
                    }
                    needsRedraw = false;
                }
                else
                {
                    // Paint only the selected key.
                    int spanLength = keyboardRows[selectedRow].length * (keyWidth + 8) - 8;
                    text = keyboardRows[selectedRow][selectedCol];
                    textX = (176 - spanLength) / 2;
                    textX += selectedCol * (keyWidth + 8);
                    // 75 is the keyboard top of the full layout (15 + 30 + 30), and rows are 22
                    // pixels apart.
                    textY = 75;
                    textY += selectedRow * 22;
                    // keyPressed repaints with transitioning set before moving the cursor, so this
                    // pass redraws the old key unselected; the next repaint draws the new key
                    // selected.
                    if (transitioning)
                    {
                        graphics.setColor(0x66666666);
                        graphics.fillRoundRect(textX - 3, textY - 3, keyWidth + 3, keyHeight + 1, 4, 4);
                        graphics.setColor(0xFFBBAA77);
                        transitioning = false;
                    }
                    else
                    {
                        graphics.setColor(0);
                        graphics.fillRoundRect(textX - 3, textY - 3, keyWidth + 3, keyHeight + 1, 4, 4);
                        graphics.setColor(0xFFFFEEAA);
                    }
                    graphics.drawRoundRect(textX - 3, textY - 3, keyWidth + 3, keyHeight + 1, 4, 4);
                    drawText(text, graphics, textX, textY);
                }
                graphics.setFont(font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));

                graphics.setColor(0xFF0000FF);
                graphics.drawString("CLEAR", 5, 192, Graphics.TOP | Graphics.LEFT);
                // STORE is greyed while the name is empty, matching keyPressed, which stores only
                // a non-empty name.
                if (playerName.length() == 0)
                {
                    graphics.setColor(0xFF333333);
                }
                graphics.drawString("STORE", 172 - font.stringWidth("MENU"), 192, Graphics.TOP | Graphics.LEFT);
                break;
            }
            }
        }
        catch (Throwable any)
        {
            // Do not allow exceptions propagate further.
        }
    }

    /** 
     * Draws a string using a font built from segments of glyphs.
     * @param message - the string to display.
     * @param graphics - the graphics object used for drawing.
     * @param left - the x coordinate of the string topleft corner.
     * @param top - the y coordinate of the string topleft corner.
     * @return the right horizontal offset of the added string.
     */
    private int drawText(String message, Graphics graphics, int left, int top)
    {
        // Draws text with the bitmap font: a-z are glyphs 0 to 25, A-Z 26 to 51, 0-9 52 to 61,
        // then a few punctuation marks and three characters above the ASCII range. Any other
        // character, a space included, moves 3 pixels. Returns the x after the last glyph; for
        // example "Ab" at x 10 returns 10 + 7 + 5 = 22.
        char currentChar;
        int
            glyphIndex,
            glyphWidth;

        for (int i = 0; i < message.length(); i++)
        {
            currentChar = message.charAt(i);

            // Correct the left position for the j glyph.
            if ('j' == currentChar)
            {
                // j sits one pixel further left and overlaps the previous glyph; measureText
                // subtracts the same pixel.
                left --;
            }
            if ('a' <= currentChar && 'z' >= currentChar)
            {
                glyphIndex = currentChar - 'a';
            }
            else if ('A' <= currentChar && 'Z' >= currentChar)
            {
                glyphIndex = currentChar - 'A' + 26;
            }
            else if ('0' <= currentChar && '9' >= currentChar)
            {
                glyphIndex = currentChar - '0' + 52;
            }
            else
            {
                switch (currentChar)
                {
                case '!':
                    glyphIndex = 62;
                    break;
                case ',':
                    glyphIndex = 64;
                    break;
                case '-':
                    glyphIndex = 65;
                    break;
                case '.':
                    glyphIndex = 66;
                    break;
                case '<':
                    glyphIndex = 68;
                    break;
                case '>':
                    glyphIndex = 69;
                    break;
                case '?':
                    glyphIndex = 63;
                    break;
                case '_':
                    glyphIndex = 67;
                    break;
                case '\u00fd':
                    glyphIndex = 70;
                    break;
                case '\u00fe':
                    glyphIndex = 71;
                    break;
                case '\u00ff':
                    glyphIndex = 72;
                    break;
                default:
                    left += 3;
                    continue;
                }
            }
            // A missing glyph bitmap (font not loaded) throws here, and the character is skipped
            // without advancing.
            try
            {
                glyphWidth = glyphWidths[glyphIndex];
                graphics.drawRGB(fontGlyphs[glyphIndex], 0, glyphWidth,
                    left,
                    top,
                    glyphWidth,
                    glyphHeight,
                    true);
                left += glyphWidth;
            }
            catch (Throwable any) {}
        }
        return left;
    }

    /** 
     * Calculates the width of a text.
     * @param text - the text to measure.
     * @return the pixel width of the text. 
     */
    private int measureText(String text)
    {
        // Gives the widths drawText uses for letters, digits and unknown characters (3 pixels).
        // The listed punctuation and special characters add nothing here.
        char currentChar;
        int
            glyphIndex,
            glyphWidth = 0;

        for (int i = 0; i < text.length(); i++)
        {
            currentChar = text.charAt(i);
            if ('a' <= currentChar && 'z' >= currentChar)
            {
                glyphIndex = currentChar - 'a';
            }
            else if ('A' <= currentChar && 'Z' >= currentChar)
            {
                glyphIndex = currentChar - 'A' + 26;
            }
            else if ('0' <= currentChar && '9' >= currentChar)
            {
                glyphIndex = currentChar - '0' + 52;
            }
            else
            {
                switch (currentChar)
                {
                case '!':
                case ',':
                case '-':
                case '.':
                case '<':
                case '>':
                case '?':
                case '_':
                case '\u00fd':
                case '\u00fe':
                case '\u00ff':
                    continue;
                default:
                    glyphWidth += 3;
                    continue;
                }
            }
            glyphWidth += glyphWidths[glyphIndex];
            if ('j' == currentChar)
            {
                // The j glyph is drawn one pixel to the left.
                glyphWidth--;
            }
        }

        return glyphWidth;
    }

    /**
     * Processes key-repeat events.
     * @param keyCode - the code of the repeatedly pressed.
     */  
    public final void keyRepeated(int keyCode)
    {
        // Held keys repeat the press, so the menu cursor and the car keep responding.
        keyPressed(keyCode);
    }

    /**
     * Processes key pressed events.
     * @param key - the code of the pressed key.
     */  
    public final void keyPressed(int key)
    {
        // Key handling depends on screen. The negative codes are the device keys named in the
        // comments below, the KEY_NUM constants are the keypad, and code 3 also selects on the
        // menu and name screens.
        switch (screen)
        {
            case 0:
            {
                switch (key)
                {
                    case -7: // right soft key
                    case -6: // left soft key
                        // Either soft key stops the clocks before the pause menu opens.
                        pauseGame();
                        showOptions();
                        break;
                    case -5: // fire
                    case KEY_NUM5:
                        // Stop or start the car.
                        if (currentDirection != 0)
                        {
                            // Fire stops the car and remembers its direction. Pressing it again
                            // resumes that direction and leaves the station, which ends
                            // refuelling.
                            savedDirection = currentDirection;
                            currentDirection = 0;
                            break;
                        }
                        if (savedDirection != 0)
                        {
                            currentDirection = savedDirection;
                            savedDirection = 0;
                            atStation = false;
                        }
                        break;
                    case -4: // right
                    case KEY_NUM6:
                        // Right is accepted unless the car is at the right edge; for a car stopped
                        // with fire, only when it stands on a row centre (y % 24 == 12). While the
                        // car moves vertically the turn waits in nextDirection until movePlayer
                        // reaches a tile centre; otherwise it takes effect at once. Example:
                        // moving down at y 100, pressing right queues 4, and the turn happens at y
                        // 108 if the tile to the right is a road.
                        if (playerX < 379 && (savedDirection == 0 || playerY % 24 == 12))
                        {
                            if (currentDirection != 2 && currentDirection != 1)
                            {
                                currentDirection = 4;
                                nextDirection = 0;
                            }
                            else
                            {
                                // Turning in the perpendicular direction.
                                nextDirection = 4;
                            }
                            savedDirection = 0;
                            atStation = false;
                        }
                        break;
                    case -3: // left
                    case KEY_NUM4:
                        // Left works like right, with the edge at x 5.
                        if (playerX > 5 && (savedDirection == 0 || playerY % 24 == 12))
                        {
                            if (currentDirection != 2 && currentDirection != 1)
                            {
                                currentDirection = 3;
                                nextDirection = 0;
                            }
                            else
                            {
                                // Turning in the perpendicular direction.
                                nextDirection = 3;
                            }
                            savedDirection = 0;
                            atStation = false;
                        }
                        break;
                    case -2: // down
                    case KEY_NUM8:
                        // Down needs a column centre (x % 24 == 12) when stopped with fire; during
                        // a horizontal move it is queued.
                        if (playerY < 379 && (savedDirection == 0 || playerX % 24 == 12))
                        {
                            if (currentDirection != 3 && currentDirection != 4)
                            {
                                currentDirection = 1;
                                nextDirection = 0;
                            }
                            else
                            {
                                // Turning in the perpendicular direction.
                                nextDirection = 1;
                            }
                            savedDirection = 0;
                            atStation = false;
                        }
                        break;
                    case -1: // up
                    case KEY_NUM2:
                        // Up works like down, with the edge at y 5.
                        if (playerY > 5 && (savedDirection == 0 || playerX % 24 == 12))
                        {
                            if (currentDirection != 3 && currentDirection != 4)
                            {
                                currentDirection = 2;
                                nextDirection = 0;
                            }
                            else
                            {
                                // Turning in the perpendicular direction.
                                nextDirection = 2;
                            }
                            savedDirection = 0;
                            atStation = false;
                        }
                        break;
                }
                // Repaints after every key, even one that was ignored.
                repaint();
                return;
            }
            case 1:
            case 2:
            {
                switch (key)
                {
                    case -5:
                    case 3:
                    case KEY_NUM5:
                        if (screen == 1)
                        {
                            if (menuSelection == 0)
                            {
                                // Continue the saved game.
                                if (level != -1)
                                {
                                    // Continue: the saved level read by loadProgress is loaded if
                                    // it is not the maze in memory; otherwise the paused level
                                    // resumes where it was.
                                    soundThread.play(2, 1);
                                    screen = 0;
                                    if (level != loadedLevel)
                                    {
                                        prepareLevel();
                                        resetGame(false);
                                    }
                                    resumeGame();
                                }
                                break;
                            }
                            if (menuSelection == 1)
                            {
                                // New game.
                                soundThread.play(2, 1);
                                // New game from level 0 with score 0; resetGame(true) refills the
                                // tickets.
                                screen = 0;
                                points = 0;
                                level = 0;
                                prepareLevel();
                                resetGame(true);
                                resumeGame();
                                break;
                            }
                            if (menuSelection == 3)
                            {
                                showHallOfFame();
                                break;
                            }
                            if (menuSelection == 6)
                            {
                                MDMIDlet.instance.quit();
                                break;
                            }
                            if (menuSelection == 4)
                            {
                                // Show help text.
                                screen = 6;
                                // -1 tells paint to set the scroll limit on its first pass.
                                helpScroll = -1;
                                break;
                            }
                            if (menuSelection == 5)
                            {
                                // Show credits text.
                                screen = 7;
                                helpScroll = -1;
                            }
                            break;
                        }
                        // Pause menu: resume, restart this level keeping tickets and points
                        // (resetGame(false)), main menu, or quit.
                        if (menuSelection == 0)
                        {
                            screen = 0;
                            needsRedraw = true;
                            resumeGame();
                            break;
                        }
                        if (menuSelection == 1)
                        {
                            screen = 0;
                            resetGame(false);
                            resumeGame();
                            break;
                        }
                        if (menuSelection == 2)
                        {
                            showMainMenu(true);
                            break;
                        }
                        if (menuSelection == 3)
                        {
                            MDMIDlet.instance.quit();
                        }
                        break;
                    case -4:
                    case KEY_NUM6:
                        if (screen == 1)
                        {
                            // Left and right first repaint the item in the pressed colour, then
                            // toggle the sound when item 2 is selected; the final repaint shows
                            // the new on/off text.
                            menuPressed = true;
                            repaint();
                            serviceRepaints();
                            menuPressed = false;
                            if (menuSelection == 2)
                            {
                                soundThread.toggle();
                            }
                        }
                        break;
                    case -3:
                    case KEY_NUM4:
                        if (screen == 1)
                        {
                            menuPressed = true;
                            repaint();
                            serviceRepaints();
                            menuPressed = false;
                            if (menuSelection == 2)
                            {
                                soundThread.toggle();
                            }
                        }
                        break;
                    case -2:
                    case KEY_NUM8:
                        // Repaints the old item without its highlight, then moves the cursor with
                        // wrap-around, skipping item 0 when no saved game exists. Example: with
                        // menuCount 7, selection 6 goes to 0, and with level -1 on to 1.
                        menuFlashing = true;
                        repaint();
                        serviceRepaints();
                        menuFlashing = false;
                        menuSelection = (menuSelection + 1) % menuCount;
                        menuSelection = menuSelection == 0 && level == -1 ? (menuSelection + 1) % menuCount : menuSelection;
                        break;
                    case -1:
                    case KEY_NUM2:
                        menuFlashing = true;
                        repaint();
                        serviceRepaints();
                        menuFlashing = false;
                        // Up: selection 1 goes to 0, and with level -1 wraps on to 6.
                        menuSelection = (menuSelection + menuCount - 1) % menuCount;
                        menuSelection = menuSelection == 0 && level == -1 ? (menuSelection + menuCount - 1) % menuCount : menuSelection;
                        break;
                }
                repaint();
                return;
            }
            case 3:
            {
                if ((level + 1) == levelMaps.length)
                {
                    // All levels completed.
                    saveProgress(true);
                    // After level 7, saveProgress(true) has marked the saved game as finished
                    // (level -1, which also hides continue) before the final score is shown.
                    showFinalScore(false);
                    repaint();
                    return;
                }
                // The next level keeps tickets, points and bonusIndex; resetGame(false) clears
                // only per-level values.
                screen = 0;
                nextLevel();
                prepareLevel();
                resetGame(false);
                resumeGame();
                return;
            }
            case 5:
            {
                // qualifies was set by the last paint of the score screen.
                if (qualifies)
                {
                    // Enter name.
                    showNameEntry();
                }
                else
                {
                    showHallOfFame();
                }
                repaint();
                return;
            }
            case 6:
            case 7:
            case 10:
            {
                switch (key)
                {
                    case -7:
                    case -5:
                    case KEY_NUM5:
                    {
                        showMainMenu(false);
                        repaint();
                        return;
                    }
                    case -2:
                    case KEY_NUM8:
                    {
                        // Down steps helpScroll, which paint compares with lineIndex. From 0 it
                        // goes to 2, 4, 6 and then 9, where it stays; the odd values 1, 3 and 5
                        // are stepped over, and 7 becomes 9.
                        if (0 < helpMaxScroll)
                        {
                            helpScroll = helpScroll < helpMaxScroll ? helpScroll + 1 : helpMaxScroll;
                            if (1 == helpScroll || 3 == helpScroll
                                || 5 == helpScroll)
                            {
                                helpScroll ++;
                            }
                            if (7 == helpScroll)
                            {
                                helpScroll = 9;
                            }
                            needsRedraw = true;
                            repaint();
                        }
                        return;
                    }
                    case -1:
                    case KEY_NUM2:
                    {
                        if (0 < helpMaxScroll)
                        {
                            // Up steps back: 9 goes to 6 (by way of 8), then to 4, 2 and 0.
                            helpScroll = helpScroll >= 1 ? helpScroll - 1 : 0;
                            if (1 == helpScroll || 3 == helpScroll
                                || 5 == helpScroll)
                            {
                                helpScroll --;
                            }
                            if (8 == helpScroll)
                            {
                                helpScroll = 6;
                            }
                            needsRedraw = true;
                            repaint();
                        }
                        return;
                    }
                    default:
                        return;
                }
            }
            case 8:
            case 9:
            {
                // Any key skips the splash: the first leads to the second, the second to the main
                // menu.
                if (screen == 8)
                {
                    loadBackground(true);
                }
                else
                {
                    showMainMenu(true);
                }
                repaint();
                return;
            }
            case 11:
            {
                switch (key)
                {
                    // The right soft key stores a non-empty name in the high score list and opens
                    // the hall of fame; the left soft key deletes the last letter.
                    case -7:
                        if (playerName.length() > 0)
                        {
                            qualifies = false;
                            insertScore();
                            showHallOfFame();
                        }
                        break;
                    case -6:
                        if (playerName.length() > 0)
                        {
                            playerName = playerName.substring(0, playerName.length() - 1);
                            hudDirty = true;
                        }
                        break;
                    case -5:
                    case 3:
                    case KEY_NUM5:
                        if (playerName.length() < 10)
                        {
                            // Appends the key under the cursor, up to 10 characters.
                            playerName += keyboardRows[selectedRow][selectedCol];
                            hudDirty = true;
                        }
                        break;
                    case -4:
                    case KEY_NUM6:
                        // Repaints the old key unselected before the cursor moves; see the name
                        // screen in paint.
                        transitioning = true;
                        repaint();
                        serviceRepaints();
                        transitioning = false;
                        selectedCol = (selectedCol + 1) % keyboardRows[selectedRow].length;
                        break;
                    case -3:
                    case KEY_NUM4:
                        transitioning = true;
                        repaint();
                        serviceRepaints();
                        transitioning = false;
                        selectedCol = (selectedCol + keyboardRows[selectedRow].length - 1) % keyboardRows[selectedRow].length;
                        break;
                    case -2:
                    case KEY_NUM8:
                        transitioning = true;
                        repaint();
                        serviceRepaints();
                        transitioning = false;
                        selectedRow = (selectedRow + 1) % keyboardRows.length;
                        // After a row change the column is clamped to the last key of the new row.
                        selectedCol = selectedCol < keyboardRows[selectedRow].length ? selectedCol : keyboardRows[selectedRow].length - 1;
                        break;
                    case -1:
                    case KEY_NUM2:
                        transitioning = true;
                        repaint();
                        serviceRepaints();
                        transitioning = false;
                        selectedRow = (selectedRow + keyboardRows.length - 1) % keyboardRows.length;
                        selectedCol = selectedCol < keyboardRows[selectedRow].length ? selectedCol : keyboardRows[selectedRow].length - 1;
                        break;
                }
                repaint();
                return;
            }
        }
    }

    /** Resumes the game and its timers. */
    public final void resumeGame()
    {
        // levelStartTime and stateStartTime switch meaning: while running they hold the start
        // time, and while paused the elapsed milliseconds, so resume and pause calls must
        // alternate. Example: paused after 30000 ms and resumed at time T, the start becomes T -
        // 30000 and the clock goes on from 30 s.
        needsRedraw = true;
        running = true;

        menuSelection = 1;

        levelStartTime = System.currentTimeMillis() - levelStartTime;
        stateStartTime = System.currentTimeMillis() - stateStartTime;
    }

    /** Pauses the game and its timers. */
    public final void pauseGame()
    {
        // Turns both start times back into elapsed milliseconds; see resumeGame.
        running = false;

        levelStartTime = System.currentTimeMillis() - levelStartTime;
        stateStartTime = System.currentTimeMillis() - stateStartTime;
    }

    /** Increases the current game level. */
    private void nextLevel()
    {
        // Stays within levels 0 to 7; after level 7 the level is unchanged.
        int newLevelIndex = level + 1;
        if (newLevelIndex >= 0 && newLevelIndex < levelMaps.length)
        {
            level = newLevelIndex;
        }
    }

    /**
     * Tries to load the last saved state of the level and points.
     * @return true if the state was loaded, false otherwise.
     */  
    private boolean loadProgress()
    {
        // Reads records 11 to 14 of the store named after the application. Returns false when the
        // store is missing or empty, and the fields then keep their values.
        boolean loaded = false;

        try
        {
            RecordStore store = RecordStore.openRecordStore(MDMIDlet.instance.getAppProperty("MIDlet-Name"), false);

            if (null != store)
            {
                if (store.getNumRecords() > 0)
                {
                    loaded = true;

                    // Read the last completed level.
                    byte record[] = store.getRecord(11);
                    // The record holds the last completed level, so play continues with the next
                    // one: 2 gives 3. -1 (no game in progress) stays -1.
                    level = record[0] + (record[0] == -1 ? 0 : 1);

                    // Read points, 7 bits per byte.
                    record = store.getRecord(12);
                    // Points are stored low 7 bits first and ended by a 0 byte. Example: the bytes
                    // 44, 2, 0 give 44 + (2 << 7) = 300.
                    points = 0;
                    int shift = 0;
                    for (int index = 0; record[index] != 0; index ++)
                    {
                        if (shift > 0)
                        {
                            points |= (record[index] & 0x07F) << shift;
                        }
                        else
                        {
                            points |= record[index] & 0x07F;
                        }
                        shift += 7;
                    }

                    // Read tickets.
                    tickets = store.getRecord(13)[0];

                    // Read bonusIndex.
                    bonusIndex = store.getRecord(14)[0];
                }

                store.closeRecordStore();
            }
        }
        catch (Throwable any) {}
        return loaded;
    }

    /**
     * Records the last state of the level and points.
     * @param reset - records the first level if true.
     */  
    private void saveProgress(boolean reset)
    {
        // Writes records 11 to 14, first creating all 15 records when the store is new. reset
        // marks the game as over or finished: the level becomes -1, in memory as well, and the
        // points are stored as 0.
        try
        {
            RecordStore store = RecordStore.openRecordStore(MDMIDlet.instance.getAppProperty("MIDlet-Name"), true);

            if (null != store)
            {
                if (store.getNumRecords() == 0)
                {
                    // Create all score records.
                    createRecords(store);
                }

                byte outputBuffer[] = new byte[20];

                // Record the current level.
                level = reset ? -1 : level;
                // Saves the level just completed; loadProgress adds one.
                outputBuffer[0] = (byte)level;
                store.setRecord(11, outputBuffer, 0, 1);

                // Record points, 7 bits per byte.
                int index;
                if (reset)
                {
                    outputBuffer[0] = 0;
                    outputBuffer[1] = 0;
                    index = 1;
                }
                else
                {
                    // Same 7-bit encoding as loadProgress, each group with the top bit set so that
                    // no group byte is 0: 300 is written as 0xAC and 0x82, followed by the closing 0.
                    int remaining = points;
                    index = 0;
                    while (remaining > 0)
                    {
                        outputBuffer[index] = (byte)(remaining & 0x7F | 0x80);
                        remaining >>= 7;
                        index ++;
                    }
                }
                // Closes the points record; after a reset it is stored as two 0 bytes.
                outputBuffer[index ++] = 0;
                store.setRecord(12, outputBuffer, 0, index);

                // Record tickets.
                outputBuffer[0] = (byte)tickets;
                // Tickets and bonusIndex each fit in one byte.
                store.setRecord(13, outputBuffer, 0, 1);

                // Record bonusIndex.
                outputBuffer[0] = (byte)bonusIndex;
                store.setRecord(14, outputBuffer, 0, 1);
            }

            store.closeRecordStore();
        }
        catch (Throwable any) {}
    }

    /**
     * Loads high scores from records. 
     * @return true if score records exist, false otherwise.
     */
    private boolean loadHighScores()
    {
        // Records 1 to 10 each hold a name, a 0 byte, the score in 7-bit groups low first, and a
        // closing 0. Record 15 holds the last entered player name.
        boolean loaded = false;

        try
        {
            RecordStore store = RecordStore.openRecordStore(MDMIDlet.instance.getAppProperty("MIDlet-Name"), false);

            if (null != store)
            {
                if (store.getNumRecords() > 0)
                {
                    int index;
                    loaded = true;

                    // Read high scores.
                    byte record[] = null;
                    for (int i = 0; i < scoreCount; i++)
                    {
                        record = store.getRecord(recordKeys[i]);

                        // Read player's name.
                        index = 0;
                        playerNames[i] = "";
                        while (record[index] != 0)
                        {
                            // Each byte becomes one char, so names are read back as single-byte
                            // characters.
                            playerNames[i] += (char)record[index];
                            index ++;
                        }

                        // Read the high score.
                        index ++;
                        highScores[i] = 0;
                        int shift = 0;
                        // Same 7-bit decoding as the points in loadProgress, starting after the
                        // name's 0 byte.
                        while (record[index] != 0)
                        {
                            if (shift > 0)
                            {
                                highScores[i] |= (record[index] & 0x07F) << shift;
                            }
                            else
                            {
                                highScores[i] |= record[index] & 0x07F;
                            }
                            shift += 7;
                            index ++;
                        }
                    }
                    // Read player's name.
                    record = store.getRecord(15);
                    index = 0;
                    playerName = "";
                    while (record[index] != 0)
                    {
                        playerName += (char)record[index];
                        index ++;
                    }
                }

                store.closeRecordStore();
            }
        }
        catch (Throwable any) {}
        return loaded;
    }

    /** Writes high scores to records. */
    private void saveHighScores()
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore(MDMIDlet.instance.getAppProperty("MIDlet-Name"), true);

            if (null != store)
            {
                if (store.getNumRecords() == 0)
                {
                    // Create all score records.
                    createRecords(store);
                }

                // One 20-byte buffer serves every record: the name, its 0, the score bytes and a
                // closing 0 must fit. Names typed on the name screen are at most 10 letters, and a
                // score below 2^21 takes at most three bytes.
                byte outputBuffer[] = new byte[20];

                byte stringBytes[] = null;
                for (int i = 0; i < playerNames.length; i++)
                {
                    // Write the name of the player.
                    int index = 0;
                    stringBytes = playerNames[i].getBytes();
                    for (index = 0; index < stringBytes.length; index++)
                    {
                        outputBuffer[index] = stringBytes[index];
                    }
                    outputBuffer[index ++] = 0;

                    // Write the value of the high score.
                    int highScore = highScores[i];
                    while (highScore > 0)
                    {
                        outputBuffer[index ++] = (byte)(highScore & 0x7F | 0x80);
                        highScore = highScore >> 7;
                    }
                    outputBuffer[index ++] = 0;

                    // recordKeys holds the ids 1 to 10 that createRecords gives these records.
                    store.setRecord(recordKeys[i], outputBuffer, 0, index);
                }
                // Write player's name.
                int index = 0;
                stringBytes = playerName.getBytes();
                for (index = 0; index < stringBytes.length; index++)
                {
                    outputBuffer[index] = stringBytes[index];
                }
                outputBuffer[index ++] = 0;

                store.setRecord(15, outputBuffer, 0, index);
            }

            store.closeRecordStore();
        }
        catch (Throwable any) {}
    }

    /**
     * Creates all records when the store is empty. 
     * @param store - the persistent storage, or null to open it.
     */
    private void createRecords(RecordStore store)
    {
        // Fills an empty store in a fixed order, so the records get ids 1 to 15 (record ids start
        // at 1 in a new store): ten high scores, level -1, points 0, tickets 3, bonusIndex 0, then
        // the player name.
        try
        {
            RecordStore inputStore = store;
            if (null == store)
            {
                inputStore = RecordStore.openRecordStore(MDMIDlet.instance.getAppProperty("MIDlet-Name"), true);
            }

            if (null != inputStore)
            {
                if (inputStore.getNumRecords() == 0)
                {
                    // Write high score values into records, one for each score.
                    byte outputBuffer[] = new byte[20];

                    byte stringBytes[] = null;
                    for (int i = 0; i < scoreCount; i++)
                    {
                        // Write the name of the player.
                        int index = 0;
                        stringBytes = playerNames[i].getBytes();
                        for (index = 0; index < stringBytes.length; index++)
                        {
                            outputBuffer[index] = stringBytes[index];
                        }
                        outputBuffer[index ++] = 0;

                        // Write the value of the high score.
                        int highScore = highScores[i];
                        while (highScore > 0)
                        {
                            outputBuffer[index ++] = (byte)(highScore & 0x7F | 0x80);
                            highScore = highScore >> 7;
                        }
                        outputBuffer[index ++] = 0;

                        inputStore.addRecord(outputBuffer, 0, index);
                    }

                    // Write the records of the level and the points.
                    outputBuffer[0] = -1;
                    // Records 11 and 12: no saved game and zero points.
                    inputStore.addRecord(outputBuffer, 0, 1);
                    outputBuffer[0] = 0;
                    inputStore.addRecord(outputBuffer, 0, 1);

                    // Write the records of the tickets and the bonus index.
                    outputBuffer[0] = 3;
                    // Records 13 and 14: three tickets and no bonus reached.
                    inputStore.addRecord(outputBuffer, 0, 1);
                    outputBuffer[0] = 0;
                    inputStore.addRecord(outputBuffer, 0, 1);

                    // Write a record where to store player's name.
                    int index = 0;
                    stringBytes = playerName.getBytes();
                    for (index = 0; index < stringBytes.length; index++)
                    {
                        outputBuffer[index] = stringBytes[index];
                    }
                    outputBuffer[index ++] = 0;

                    inputStore.addRecord(outputBuffer, 0, index);
                }

                inputStore.closeRecordStore();
            }
        }
        catch (Throwable any) {}
    }

    /** Loads the sprites and runs the game logic. */
    private final class GameLoop extends Thread
    {
        /**
         * Cleared by terminate; every loop here checks it.
         */
        private boolean active = true;

        public final void run()
        {
            try
            {
                try
                {
                    // Loads the logo and all sprites on this thread before the first tick.
                    // Failures are ignored, and the drawing code catches missing sprites.
                    Thread.sleep(5);
                    logoImage = Image.createImage("/m/pdmicro.png");
                    Thread.sleep(5);
                    loadPlayerSprites();
                    Thread.sleep(5);
                    loadTurnSprites();
                }
                catch (Throwable any) {}
                while (active)
                {
                    // One tick every 20 ms or more. The player moves 2 pixels per tick, so
                    // crossing a 24-pixel tile takes 12 ticks.
                    Thread.sleep(20);
                    // Pause while the canvas is hidden.
                    if (!isShown() && running)
                    {
                        // When something else covers the canvas, the clocks stop until the canvas
                        // shows again.
                        pauseGame();
                        while (!isShown() && active)
                        {
                            Thread.sleep(300);
                        }
                        resumeGame();
                        repaint();
                        serviceRepaints();
                    }
                    if (running)
                    {
                        // playState 1 (magic) lasts 10 s from stateStartTime with the cops
                        // inverted. playState 2 (start) lasts 3 s from the first running tick with
                        // the player inverted. Both end in state 0.
                        switch (playState)
                        {
                            case 1:
                                // The magic works for 10 seconds.
                                if (System.currentTimeMillis() >= stateStartTime + 10000)
                                {
                                    playState = 0;
                                    stateStartTime = 0;
                                    setCopsInverted(false);
                                    magicApplied = false;
                                    break;
                                }
                                if (!magicApplied)
                                {
                                    // The first tick of a magic inverts the cop sprites once.
                                    setCopsInverted(true);
                                    magicApplied = true;
                                }
                                break;
                            case 2:
                                if (stateStartTime == 0)
                                {
                                    // Starts the 3-second start phase on the first running tick.
                                    stateStartTime = System.currentTimeMillis();
                                    break;
                                }
                                if (System.currentTimeMillis() >= stateStartTime + 3000)
                                {
                                    playState = 0;
                                    stateStartTime = 0;
                                    // The start phase ends and the player sprites get their normal
                                    // colours back.
                                    setPlayerInverted(false);
                                }
                                break;
                        }
                        boolean moved = false;
                        // Cops whose index is below chasingCops chase and the rest wander. |= calls
                        // the move for every cop.
                        for (int cop = 0; cop < 3; cop++)
                        {
                            moved |= cop < chasingCops ? chaseCop(cop) : moveCopRandomly(cop);
                        }
                        if (phaseEnd < System.currentTimeMillis())
                        {
                            // Advances the light phase when its time is up: 0 red, 1 red and
                            // yellow, 2 green, 3 yellow.
                            phase = (phase + 1) % 4;
                            phaseEnd = System.currentTimeMillis() + phaseDurations[phase];
                        }
                        // The non-short-circuit | makes movePlayer run even when a cop already
                        // moved.
                        boolean changed = moved | movePlayer();
                        // movePlayer may have left the play screen (level done or out of fuel);
                        // collisions and ticket bonuses are then skipped.
                        if (screen == 0)
                        {
                            int collision;
                            changed |= (collision = checkCopCollisions()) != 0;
                            // Paralysing a cop gives 10 in checkCopCollisions and 25 here, 35 in
                            // all. Several cops in the same tick still get the 25 only once.
                            if (collision == 2)
                            {
                                extraPoints += 25;
                            }
                            // A ticket added here is reported on the level summary through
                            // extraTicket.
                            boolean ticketAdded = checkBonus();
                            needsRedraw |= ticketAdded;
                            extraTicket |= ticketAdded;
                        }
                        long seconds;
                        // Seconds since the level start; the HUD is redrawn whenever the count
                        // passes the shown value.
                        if (elapsedTime < (seconds = (System.currentTimeMillis() - levelStartTime) / 1000))
                        {
                            if (running)
                            {
                                elapsedTime = seconds;
                            }
                            hudDirty = true;
                            changed = true;
                        }
                        if (changed)
                        {
                            repaint();
                            serviceRepaints();
                        }
                        continue;
                    }
                    // While paused or on the menus the loop polls every 100 ms, and its only job
                    // is timing the splash screens.
                    while (!running && active)
                    {
                        // Leave the splash screens after 3 seconds.
                        if ((screen == 8 || screen == 9) && !transitioning
                                && splashDeadline + 3000 < System.currentTimeMillis())
                        {
                            // Waits for !transitioning, so the 3 seconds count from the time paint
                            // stored. The first splash leads to the second; the second opens the
                            // menu and turns the timer off.
                            if (screen == 8)
                            {
                                loadBackground(true);
                            }
                            else
                            {
                                showMainMenu(true);
                                splashDeadline = Long.MAX_VALUE;
                            }
                            repaint();
                        }
                        Thread.sleep(100);
                    }
                }
            }
            catch (Throwable any) {}
        }

        /**
         * Checks whether a cop touches the player.
         * @return 0 for no contact, 1 if a ticket was lost, 2 if a cop was paralysed.
         */
        private synchronized int checkCopCollisions()
        {
            // Touching means centres less than 10 pixels apart on both axes. Nothing happens
            // during the start phase.
            int result = 0;
            if (playState == 2)
            {
                return 0;
            }
            switch (playState)
            {
                case 0:
                    for (int cop = 0; cop < 3; cop++)
                    {
                        int dx;
                        int dy;
                        if ((dx = copX[cop] - playerX) > -10 && dx < 10
                                && (dy = copY[cop] - playerY) > -10 && dy < 10)
                        {
                            result = 1;
                        }
                    }
                    // A catch costs a ticket: the alarm ends, the player restarts with its current
                    // fuel, and the view resets, while the cops stay where they are. At zero
                    // tickets the saved game is reset and the final score is shown.
                    if (result == 1)
                    {
                        resetAlarm();
                        soundThread.play(5, 1);
                        startLevel(false);
                        resetView();
                        tickets--;
                        hudDirty = true;
                        if (tickets == 0)
                        {
                            saveProgress(true);
                            showFinalScore(true);
                            soundThread.play(0, 1);
                        }
                        needsRedraw = true;
                    }
                    break;
                case 1:
                    // Under a magic every touched cop goes back to its start and gives 10 points.
                    for (int cop = 0; cop < 3; cop++)
                    {
                        int dx;
                        int dy;
                        if ((dx = copX[cop] - playerX) > -10 && dx < 10
                                && (dy = copY[cop] - playerY) > -10 && dy < 10)
                        {
                            soundThread.play(7, 1);
                            resetCop(cop);
                            extraPoints += 10;
                            result = 2;
                            hudDirty = true;
                            needsRedraw = true;
                        }
                    }
                    break;
            }
            return result;
        }

        /** Makes all cops chase the player. */
        private synchronized void triggerAlarm()
        {
            // Threshold 208 and chasingCops 3 make all three cops chase and use side 1 sprites
            // until resetAlarm, which a magic or a catch calls.
            soundThread.play(6, 1);
            copChaseDistances = chaseDistances[8];
            chasingCops = 3;
            setAltFrames();
        }

        /** Restores the cop behaviour of the level. */
        private synchronized void resetAlarm()
        {
            // Back to the level's thresholds, chaser count and side 0 sprites.
            copChaseDistances = chaseDistances[level];
            chasingCops = chaserCounts[level];
            clearAltFrames();
        }

        /**
         * Updates the fuel, moves the player and the view and collects the items.
         * @return true if a repaint is needed.
         */
        private synchronized boolean movePlayer()
        {
            // Runs once per tick. Fuel comes first; then, at a tile centre, turns, collection and
            // level completion; then 2 pixels of movement with view scrolling; then the station
            // and red light checks. Returns true when something on screen changed.
            boolean moved = false;
            if (fuelDeadline < System.currentTimeMillis())
            {
                // Refuelling needs a positive running score: each second adds 4 fuel for 1 point,
                // and at 160 or above fuel is set back to 158. Otherwise 2 fuel burns per second,
                // with a warning sound below 12.
                if (atStation && points + extraPoints + levelBonus > 0)
                {
                    // Refuel for points.
                    if (fuel < 160)
                    {
                        fuel += 4;
                        extraPoints--;
                    }
                    else
                    {
                        fuel = 158;
                    }
                }
                else
                {
                    if (0 < fuel && 12 > fuel)
                    {
                        soundThread.play(3, 1);
                    }
                    fuel -= 2;
                }
                // Running out of fuel ends the game like losing the last ticket.
                if (fuel <= 0)
                {
                    tickets = 0;
                    saveProgress(true);
                    showFinalScore(true);
                    soundThread.play(0, 1);
                    return true;
                }
                // The next fuel update comes one second later.
                fuelDeadline = System.currentTimeMillis() + 1000;
                hudDirty = true;
            }
            if (animIndex == 0)
            {
                // Decisions happen only at tile centres (both coordinates % 24 == 12). After a
                // turn animation animSequence is still set, so the next tick takes the else
                // branch, clears it, and moves off the centre instead of deciding again.
                if (animSequence == null && playerX % 24 == 12 && playerY % 24 == 12)
                {
                    // The player is in the middle of a tile.
                    if ((currentDirection != 0 || nextDirection != 0) && canMove(playerX, playerY, nextDirection))
                    {
                        // Only a queued turn gets here, since canMove with direction 0 is false. A
                        // right-angle turn plays the four turn frames first; a reversal changes
                        // direction at once.
                        if (currentDirection != nextDirection && nextDirection != reverseDirection[currentDirection])
                        {
                            animIndex = turnFrames.length;
                            animSequence = turnFrames;
                            spriteSet = turnFrameTable[currentDirection][nextDirection];
                        }
                        currentDirection = nextDirection;
                        nextDirection = 0;
                        playerFrames = playerSpriteSets[currentDirection];
                        playerFrameWidths = spriteWidths[0][currentDirection];
                    }
                    // Collects the item on the current tile: a plain item gives 1, a magic gives 4
                    // and starts playState 1. The tile becomes 1 so it cannot be taken twice.
                    switch (tiles[playerY / 24][playerX / 24])
                    {
                        case 2:
                        {
                            extraPoints += 1;
                            collectedItems++;
                            tiles[playerY / 24][playerX / 24] = 1;
                            hudDirty = true;
                            break;
                        }
                        case 3:
                        {
                            // A magic lets the player paralyse the cops.
                            resetAlarm();
                            // A magic also cancels a running alarm.
                            extraPoints += 4;
                            collectedItems++;
                            tiles[playerY / 24][playerX / 24] = 1;
                            playState = 1;
                            stateStartTime = System.currentTimeMillis();
                            hudDirty = true;
                            soundThread.play(4, 1);
                            break;
                        }
                    }
                    // All items are taken: the last state is painted, then completeLevel adds the
                    // points and saveProgress stores them.
                    if (collectedItems == collectibleCount)
                    {
                        hudDirty = true;
                        repaint();
                        serviceRepaints();
                        completeLevel();
                        saveProgress(false);
                        return true;
                    }
                }
                else
                {
                    animSequence = null;
                }
                // While the turn animation plays, the car stands still.
                if (animSequence != null)
                {
                    return true;
                }
                // The car moves 2 pixels per tick between tile centres 12 and 372 and stops where
                // the next tile is 0 at a centre. The view follows it, vertically within 0..200
                // and horizontally within 0..208: the map size 384 minus the 184 x 176 window.
                switch (currentDirection)
                {
                    case 1:
                        if (playerY < 372)
                        {
                            if (playerY % 24 == 12 && isWall(playerX, playerY + 24))
                            {
                                currentDirection = 0;
                            }
                            else
                            {
                                playerY += 2;
                                moved = true;
                                if (playerY >= 372)
                                {
                                    playerY = 372;
                                    // At the bottom edge a queued turn is kept; at the other edges
                                    // the car simply stops.
                                    if (nextDirection == 0)
                                    {
                                        currentDirection = 0;
                                    }
                                }
                            }
                        }
                        else
                        {
                            currentDirection = 0;
                        }
                        // Scrolls down only once the player is past y 92 and the view is not at
                        // its limit, which keeps the car inside the window.
                        if (moved && viewY < 200 && playerY > 92 && playerY % 2 == 0)
                        {
                            viewY += 2;
                            viewY = viewY < 200 ? viewY : 200;
                        }
                        break;
                    case 2:
                        if (playerY > 12)
                        {
                            if (playerY % 24 == 12 && isWall(playerX, playerY - 24))
                            {
                                currentDirection = 0;
                            }
                            else
                            {
                                playerY -= 2;
                                moved = true;
                                if (playerY <= 12)
                                {
                                    playerY = 12;
                                    currentDirection = 0;
                                }
                            }
                        }
                        else
                        {
                            currentDirection = 0;
                        }
                        // Scrolls up only while the player is above y 292.
                        if (moved && viewY > 0 && playerY < 292 && playerY % 2 == 0)
                        {
                            viewY -= 2;
                            viewY = viewY > 0 ? viewY : 0;
                        }
                        break;
                    case 3:
                        if (playerX > 12)
                        {
                            if (playerX % 24 == 12 && isWall(playerX - 24, playerY))
                            {
                                currentDirection = 0;
                            }
                            else
                            {
                                playerX -= 2;
                                moved = true;
                                if (playerX <= 12)
                                {
                                    playerX = 12;
                                    currentDirection = 0;
                                }
                            }
                        }
                        else
                        {
                            currentDirection = 0;
                        }
                        // Scrolls left only while the player is left of x 296.
                        if (moved && viewX > 0 && playerX < 296 && playerX % 2 == 0)
                        {
                            viewX -= 2;
                            viewX = viewX > 0 ? viewX : 0;
                        }
                        break;
                    case 4:
                        if (playerX < 372)
                        {
                            if (playerX % 24 == 12 && isWall(playerX + 24, playerY))
                            {
                                currentDirection = 0;
                            }
                            else
                            {
                                playerX += 2;
                                moved = true;
                                if (playerX >= 372)
                                {
                                    playerX = 372;
                                    currentDirection = 0;
                                }
                            }
                        }
                        else
                        {
                            currentDirection = 0;
                        }
                        // Scrolls right only once the player is past x 88.
                        if (moved && viewX < 208 && playerX > 88 && playerX % 2 == 0)
                        {
                            viewX += 2;
                            viewX = viewX < 208 ? viewX : 208;
                        }
                        break;
                }
                // A car stopped on a station tile starts refuelling on the next fuel tick.
                if (currentDirection == 0)
                {
                    // Stopped next to a fuel station.
                    int col = playerX / 24;
                    int row = playerY / 24;
                    for (int i = 0; i < stationCount; i += 2)
                    {
                        if (col == stationTiles[i] && row == stationTiles[i + 1])
                        {
                            atStation = true;
                            break;
                        }
                    }
                }
                else
                {
                    // Switches the player frames to the current direction.
                    playerFrames = playerSpriteSets[currentDirection];
                    playerFrameWidths = spriteWidths[0][currentDirection];
                }
                // Only the pure red phase 0 sets off the alarm; red and yellow does not. Standing
                // on a light tile during red sets it off again on each tick.
                if (phase == 0)
                {
                    // Crossing at the red light.
                    int col = playerX / 24;
                    int row = playerY / 24;
                    for (int i = 0; i < lightTileCount; i += 2)
                    {
                        if (col == lightTiles[i] && row == lightTiles[i + 1])
                        {
                            triggerAlarm();
                            return true;
                        }
                    }
                }
            }
            else
            {
                moved = true;
                animIndex--;
            }
            return moved;
        }

        /** Indicates whether the neighbouring tile in the given direction is in the list of occupied tiles. */
        private boolean isBlockedByCop(int x, int y, int direction, int[] occupied)
        {
            // Tests whether the tile next to (x, y) in the given direction lies in occupied, a
            // list of col,row pairs. A move off the map edge is never blocked here, because
            // canMove handles that; direction 0 tests the tile itself.
            int col = x / 24;
            int row = y / 24;
            switch (direction)
            {
                case 1:
                    if (row == 15)
                    {
                        return false;
                    }
                    row++;
                    break;
                case 2:
                    if (row == 0)
                    {
                        return false;
                    }
                    row--;
                    break;
                case 3:
                    if (col == 0)
                    {
                        return false;
                    }
                    col--;
                    break;
                case 4:
                    if (col == 15)
                    {
                        return false;
                    }
                    col++;
                    break;
            }
            for (int i = 0; i < occupied.length; i += 2)
            {
                if (col == occupied[i] && row == occupied[i + 1])
                {
                    return true;
                }
            }
            return false;
        }

        /** Indicates whether the neighbouring tile in the given direction is a road. */
        private boolean canMove(int x, int y, int direction)
        {
            // True when the neighbouring tile in the given direction is inside the map and
            // non-zero; direction 0 always gives false.
            int col = x / 24;
            int row = y / 24;
            if (col < 0 && col >= 16 && row < 0 && row >= 16)
            {
                return false;
            }
            switch (direction)
            {
                case 1:
                    if (row == 15)
                    {
                        return false;
                    }
                    if (tiles[row + 1][col] != 0)
                    {
                        return true;
                    }
                    break;
                case 2:
                    if (row == 0)
                    {
                        return false;
                    }
                    if (tiles[row - 1][col] != 0)
                    {
                        return true;
                    }
                    break;
                case 3:
                    if (col == 0)
                    {
                        return false;
                    }
                    if (tiles[row][col - 1] != 0)
                    {
                        return true;
                    }
                    break;
                case 4:
                    if (col == 15)
                    {
                        return false;
                    }
                    if (tiles[row][col + 1] != 0)
                    {
                        return true;
                    }
                    break;
            }
            return false;
        }

        /** Indicates whether the tile at the map position is a wall. */
        private boolean isWall(int x, int y)
        {
            if (x <= 0 && x >= 384 && y <= 0 && y >= 384)
            {
                return true;
            }
            // Tile kind 0 is the only kind that stops movement.
            if (tiles[y / 24][x / 24] == 0)
            {
                return true;
            }
            return false;
        }

        /**
         * Moves a cop that walks around at random.
         * @return true if the cop moved.
         */
        private synchronized boolean moveCopRandomly(int cop)
        {
            // A wandering cop, at each tile centre, picks at random among the roads ahead or to
            // the side, not counting the way back, and avoids tiles near the other two cops.
            boolean moved = false;
            if (copTurnFrames[cop] == 0)
            {
                if (copAnimSequences[cop] == null && copX[cop] % 24 == 12 && copY[cop] % 24 == 12)
                {
                    // Tiles taken by the other cops.
                    int other1;
                    int other2;
                    // Each other cop blocks the tiles under two corners of a 24-pixel box around
                    // its centre: a cop at (60, 36) blocks (2, 1) and (3, 2).
                    int[] occupied = {(copX[other1 = (cop + 1) % 3] - 12) / 24, (copY[other1] - 12) / 24,
                            (copX[other1] + 12) / 24, (copY[other1] + 12) / 24,
                            (copX[other2 = (cop + 2) % 3] - 12) / 24, (copY[other2] - 12) / 24,
                            (copX[other2] + 12) / 24, (copY[other2] + 12) / 24};
                    boolean[] blocked = new boolean[4];
                    for (int direction = 1; direction < 5; direction++)
                    {
                        blocked[direction - 1] = isBlockedByCop(copX[cop], copY[cop], direction, occupied);
                    }
                    int[] options = new int[4];
                    int count = 0;
                    int reverse = reverseDirection[copDirections[cop]];
                    for (int direction = 1; direction <= options.length; direction++)
                    {
                        if (reverse != direction && canMove(copX[cop], copY[cop], direction) && !blocked[direction - 1])
                        {
                            options[count++] = direction;
                        }
                    }
                    // With no choice left, the cop keeps its direction and the straight move below
                    // runs into the wall check.
                    if (count > 0)
                    {
                        int random;
                        // Random.nextInt can be negative, so the remainder is made non-negative:
                        // -7 with count 3 gives -1, then 1.
                        int choice = (random = new Random().nextInt() % count) * (random < 0 ? -1 : 1);
                        // A right-angle change starts the four-frame turn animation before the cop
                        // moves on.
                        if (options[choice] != 0 && copDirections[cop] != options[choice] && options[choice] != reverseDirection[copDirections[cop]])
                        {
                            copTurnFrames[cop] = turnFrames.length;
                            copAnimSequences[cop] = turnFrames;
                            copTurnSprite[cop] = turnFrameTable[copDirections[cop]][options[choice]];
                        }
                        copDirections[cop] = options[choice];
                        copSpriteFrames[cop] = copSpriteSets[copTypes[level][cop]][copDirections[cop]];
                        copFrameWidths[cop] = spriteWidths[copTypes[level][cop] + 1][copDirections[cop]];
                    }
                }
                else
                {
                    copAnimSequences[cop] = null;
                }
                if (copAnimSequences[cop] != null)
                {
                    return true;
                }
                // Moves copSpeedX or copSpeedY pixels (1 after resetCop) and stops at walls and at
                // the map edges 12 and 372, where the direction becomes 0.
                switch (copDirections[cop])
                {
                    case 1:
                        if (copY[cop] < 372)
                        {
                            if (copY[cop] % 24 == 12 && isWall(copX[cop], copY[cop] + 24))
                            {
                                copDirections[cop] = 0;
                                break;
                            }
                            copY[cop] += copSpeedY[cop];
                            moved = true;
                            if (copY[cop] >= 372)
                            {
                                copY[cop] = 372;
                                copDirections[cop] = 0;
                            }
                            break;
                        }
                        copDirections[cop] = 0;
                        break;
                    case 2:
                        if (copY[cop] > 12)
                        {
                            if (copY[cop] % 24 == 12 && isWall(copX[cop], copY[cop] - 24))
                            {
                                copDirections[cop] = 0;
                                break;
                            }
                            copY[cop] -= copSpeedY[cop];
                            moved = true;
                            if (copY[cop] <= 12)
                            {
                                copY[cop] = 12;
                                copDirections[cop] = 0;
                            }
                            break;
                        }
                        copDirections[cop] = 0;
                        break;
                    case 3:
                        if (copX[cop] > 12)
                        {
                            if (copX[cop] % 24 == 12 && isWall(copX[cop] - 24, copY[cop]))
                            {
                                copDirections[cop] = 0;
                                break;
                            }
                            copX[cop] -= copSpeedX[cop];
                            moved = true;
                            if (copX[cop] <= 12)
                            {
                                copX[cop] = 12;
                                copDirections[cop] = 0;
                            }
                            break;
                        }
                        copDirections[cop] = 0;
                        break;
                    case 4:
                        if (copX[cop] < 372)
                        {
                            if (copX[cop] % 24 == 12 && isWall(copX[cop] + 24, copY[cop]))
                            {
                                copDirections[cop] = 0;
                                break;
                            }
                            copX[cop] += copSpeedX[cop];
                            moved = true;
                            if (copX[cop] >= 372)
                            {
                                copX[cop] = 372;
                                copDirections[cop] = 0;
                            }
                            break;
                        }
                        copDirections[cop] = 0;
                        break;
                }
                if (copDirections[cop] == 0)
                {
                    // Pick a random direction.
                    copDirections[cop] = new Random().nextInt() % 4;
                    copDirections[cop] *= copDirections[cop] < 0 ? -1 : 1;
                    // Shifts the range 0..3 to 1..4. An unusable direction stops the cop again at
                    // the next check.
                    copDirections[cop]++;
                    copSpriteFrames[cop] = copSpriteSets[copTypes[level][cop]][copDirections[cop]];
                    copFrameWidths[cop] = spriteWidths[copTypes[level][cop] + 1][copDirections[cop]];
                }
            }
            else
            {
                // During a turn animation the cop only counts frames down.
                moved = true;
                copTurnFrames[cop]--;
            }
            return moved;
        }

        /**
         * Moves a cop that follows (or, under a magic, avoids) the player when near.
         * @return true if the cop moved.
         */
        private synchronized boolean chaseCop(int cop)
        {
            // A chasing cop, at a tile centre or when stopped, ranks the four directions and takes
            // the first that is a road and not next to another cop. The way back is put last, so
            // cops only turn back as a last resort.
            boolean moved = false;
            if (copTurnFrames[cop] == 0)
            {
                int[] order = new int[turnOrders[cop].length];
                int direction = copDirections[cop];
                int reverse;
                // A stopped cop has no current direction, so the way back is taken from the last
                // direction it moved in.
                if ((reverse = reverseDirection[direction]) == 0)
                {
                    reverse = reverseDirection[lastCopDirections[cop]];
                }
                int dx;
                // horizontal and vertical are the directions toward the player on each axis.
                int horizontal = (dx = copX[cop] - playerX) < 0 ? 4 : 3;
                int distX = dx < 0 ? -dx : dx;
                int dy;
                int vertical = (dy = copY[cop] - playerY) < 0 ? 1 : 2;
                int distY = dy < 0 ? -dy : dy;
                try
                {
                    if (copAnimSequences[cop] == null
                            && (copDirections[cop] == 0 || copX[cop] % 24 == 12 && copY[cop] % 24 == 12))
                    {
                        // Far away means more than copChaseDistances[cop] pixels on both axes; the
                        // cop then follows its own fixed order from turnOrders.
                        if (distX > copChaseDistances[cop] && distY > copChaseDistances[cop])
                        {
                            // Far away: the default order of directions.
                            for (int k = 0; k < turnOrders[cop].length; k++)
                            {
                                order[k] = turnOrders[cop][k];
                            }
                        }
                        else if (playState == 1)
                        {
                            // Run away from the player.
                            copSirens[cop] = 0;
                            // Fleeing order: away from the player, first on the axis where it is
                            // closer, then the two directions toward the player.
                            if (cop < chasingCops)
                            {
                                order[0] = reverseDirection[distX < distY ? horizontal : vertical];
                                order[1] = reverseDirection[distX < distY ? vertical : horizontal];
                                order[2] = distX < distY ? vertical : horizontal;
                                order[3] = distX < distY ? horizontal : vertical;
                            }
                            else
                            {
                                // order is still all zeros here, so these tests pick the first
                                // arrangement and the cop keeps its turnOrders sequence.
                                if (order[0] != horizontal && order[0] != vertical)
                                {
                                    order[0] = turnOrders[cop][0];
                                    order[1] = turnOrders[cop][1];
                                }
                                else
                                {
                                    order[0] = turnOrders[cop][1];
                                    order[1] = turnOrders[cop][0];
                                }
                                if (order[2] != horizontal && order[2] != vertical)
                                {
                                    order[2] = turnOrders[cop][2];
                                    order[3] = turnOrders[cop][3];
                                }
                                else
                                {
                                    order[2] = turnOrders[cop][3];
                                    order[3] = turnOrders[cop][2];
                                }
                            }
                        }
                        else
                        {
                            // Chase the player.
                            copSirens[cop] = 1;
                            // Near and no magic: side 1 sprites and the chase order.
                            if (cop < chasingCops)
                            {
                                if (distX == 0 || distY == 0)
                                {
                                    int swap = distX;
                                    distX = distY;
                                    distY = swap;
                                }
                                // Example: cop at (60, 36) and player at (132, 204) give
                                // horizontal 4, vertical 1 and distances 72 and 168, so the order
                                // is 4, 1, 2, 3, closing the smaller gap first. When one distance
                                // is 0 the two are swapped, so the cop moves along the row or
                                // column it shares with the player.
                                order[0] = distX < distY ? horizontal : vertical;
                                order[1] = distX < distY ? vertical : horizontal;
                                order[2] = reverseDirection[distX < distY ? vertical : horizontal];
                                order[3] = reverseDirection[distX < distY ? horizontal : vertical];
                            }
                            else
                            {
                                if (order[1] != horizontal && order[1] != vertical)
                                {
                                    order[0] = turnOrders[cop][0];
                                    order[1] = turnOrders[cop][1];
                                }
                                else
                                {
                                    order[0] = turnOrders[cop][1];
                                    order[1] = turnOrders[cop][0];
                                }
                                if (order[3] != horizontal && order[3] != vertical)
                                {
                                    order[2] = turnOrders[cop][2];
                                    order[3] = turnOrders[cop][3];
                                }
                                else
                                {
                                    order[2] = turnOrders[cop][3];
                                    order[3] = turnOrders[cop][2];
                                }
                            }
                        }
                        // Move the reverse direction to the end.
                        int k;
                        // Moves the way back to the end: order 4, 1, 2, 3 with reverse 2 becomes
                        // 4, 1, 3, 2.
                        for (k = 0; k < turnOrders[cop].length && order[k] != reverse; k++) {}
                        while (true)
                        {
                            k++;
                            if (k >= turnOrders[cop].length)
                            {
                                break;
                            }
                            order[k - 1] = order[k];
                        }
                        order[turnOrders[cop].length - 1] = reverse;
                        // Tiles taken by the other cops.
                        int other1;
                        int other2;
                        int[] occupied = {(copX[other1 = (cop + 1) % 3] - 12) / 24, (copY[other1] - 12) / 24,
                                (copX[other1] + 12) / 24, (copY[other1] + 12) / 24,
                                (copX[other2 = (cop + 2) % 3] - 12) / 24, (copY[other2] - 12) / 24,
                                (copX[other2] + 12) / 24, (copY[other2] + 12) / 24};
                        boolean[] blocked = new boolean[4];
                        for (int side = 1; side < 5; side++)
                        {
                            blocked[side - 1] = isBlockedByCop(copX[cop], copY[cop], side, occupied);
                        }
                        int choice;
                        // The first usable entry wins. If none is usable, the index runs past the
                        // array and the catch below stops the cop for this tick.
                        for (choice = 0; (!canMove(copX[cop], copY[cop], order[choice]) || blocked[order[choice] - 1])
                                && choice < turnOrders[cop].length; choice++) {}
                        if (order[choice] != 0 && copDirections[cop] != order[choice] && order[choice] != reverseDirection[copDirections[cop]])
                        {
                            copTurnFrames[cop] = turnFrames.length;
                            copAnimSequences[cop] = turnFrames;
                            copTurnSprite[cop] = turnFrameTable[copDirections[cop]][order[choice]];
                        }
                        copDirections[cop] = order[choice];
                        copSpriteFrames[cop] = copSpriteSets[copTypes[level][cop]][copDirections[cop]];
                        copFrameWidths[cop] = spriteWidths[copTypes[level][cop] + 1][copDirections[cop]];
                    }
                    else
                    {
                        copAnimSequences[cop] = null;
                    }
                    if (copAnimSequences[cop] != null)
                    {
                        return true;
                    }
                    // Between centres the cop moves copSpeed pixels straight on; walls are checked
                    // only when choosing at a centre.
                    if (copDirections[cop] != 0)
                    {
                        switch (copDirections[cop])
                        {
                            case 1:
                                if (copY[cop] < 372)
                                {
                                    copY[cop] += copSpeedY[cop];
                                    moved = true;
                                    if (copY[cop] > 372)
                                    {
                                        copY[cop] = 372;
                                        copDirections[cop] = 0;
                                    }
                                }
                                break;
                            case 2:
                                if (copY[cop] > 12)
                                {
                                    copY[cop] -= copSpeedY[cop];
                                    moved = true;
                                    if (copY[cop] <= 12)
                                    {
                                        copY[cop] = 12;
                                        copDirections[cop] = 0;
                                    }
                                }
                                break;
                            case 3:
                                if (copX[cop] > 12)
                                {
                                    copX[cop] -= copSpeedX[cop];
                                    moved = true;
                                    if (copX[cop] <= 12)
                                    {
                                        copX[cop] = 12;
                                        copDirections[cop] = 0;
                                    }
                                }
                                break;
                            case 4:
                                if (copX[cop] < 372)
                                {
                                    copX[cop] += copSpeedX[cop];
                                    moved = true;
                                    if (copX[cop] >= 372)
                                    {
                                        copX[cop] = 372;
                                        copDirections[cop] = 0;
                                    }
                                }
                                break;
                        }
                    }
                }
                catch (Throwable any)
                {
                    // Any error while choosing or moving leaves the cop stopped, and a stopped cop
                    // chooses again on the next tick.
                    copDirections[cop] = 0;
                }
                if (copDirections[cop] != 0)
                {
                    // Remembers the last real direction, so a stopped cop still knows which way is
                    // back.
                    lastCopDirections[cop] = copDirections[cop];
                }
                return moved;
            }
            // During a turn animation the cop only counts frames down.
            moved = true;
            copTurnFrames[cop]--;
            return moved;
        }

        /** Stops the thread. */
        public final void terminate()
        {
            // The loop ends at its next check, after the current sleep.
            active = false;
        }
    }

    /** Loads and plays the sounds. */
    private final class SoundThread extends Thread
    {
        /**
         * Eight players, one per entry of soundFiles, created and prefetched at start.
         * pendingSound is a single slot: play overwrites it, and the loop starts the clip within
         * about 200 ms.
         */
        private boolean active = true;
        private Player[] players = new Player[soundFiles.length];
        public boolean enabled = true;
        private int pendingSound = -1;

        public final void run()
        {
            try
            {
                try
                {
                    Thread.sleep(5);
                }
                catch (Throwable any) {}
                for (byte index = 0; index < players.length; index++)
                {
                    if (players[index] == null)
                    {
                        // Clips are loaded as MIDI from /s/. An error stops the prefetching of the
                        // remaining clips, which are then created on first play.
                        InputStream stream = getClass().getResourceAsStream("/s/" + soundFiles[index]);
                        players[index] = Manager.createPlayer(stream, "audio/midi");
                        players[index].prefetch();
                    }
                    Thread.sleep(5);
                }
            }
            catch (Throwable any) {}
            while (active)
            {
                try
                {
                    Thread.sleep(200);
                }
                catch (Throwable any) {}
                // Only the latest request in each 200 ms window plays. For example, losing the
                // last ticket requests clip 5 and then clip 0 in the same tick, and only clip 0 is
                // heard.
                if (enabled && -1 != pendingSound)
                {
                    try
                    {
                        if (players[pendingSound] == null)
                        {
                            InputStream stream = getClass().getResourceAsStream("/s/" + soundFiles[pendingSound]);
                            players[pendingSound] = Manager.createPlayer(stream, "audio/midi");
                            players[pendingSound].prefetch();
                        }
                        if (players[pendingSound] != null)
                        {
                            players[pendingSound].start();
                        }
                    }
                    catch (Throwable any) {}
                    // The slot is cleared after the attempt even if it failed, so a failing clip
                    // is not retried on every pass.
                    pendingSound = -1;
                }
                try
                {
                    Thread.sleep(5);
                }
                catch (Throwable any) {}
            }
        }

        /** Requests a sound to be played. */
        public final void play(int sound, int count)
        {
            // Requests are dropped while the sound is off.
            if (enabled)
            {
                this.pendingSound = sound;
            }
        }

        /** Switches the sound on or off. */
        public final void toggle()
        {
            // Turning the sound off does not stop a clip that is already playing.
            enabled = !enabled;
        }

        /** Stops the thread and releases the players. */
        public final void shutdown()
        {
            // Stops the loop, closes the players and drops their references.
            active = false;
            if (players != null)
            {
                for (int i = 0; i < players.length; i++)
                {
                    if (players[i] != null)
                    {
                        players[i].close();
                    }
                    players[i] = null;
                }
            }
        }
    }
}
