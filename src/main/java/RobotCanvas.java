/*
 * Runs a side-scrolling platform game on a 128x160 MIDP canvas. A worker thread started by
 * startThread ticks every sleepMs milliseconds: it reads the input flags that keyPressed and
 * keyReleased set, moves the robot, camera, enemies and projectiles, checks tiles for damage and
 * pickups, draws the scene into an off-screen image and calls repaint, and paint copies that image
 * and adds the energy bar and banners. The level lives in three 50x40 byte grids indexed
 * [column][row] with 16-pixel cells: map holds terrain loaded from a resource, tiles holds moving
 * things such as enemies and animations, and overlay holds hazards and pillars placed by
 * setupStage. The camera (mapScrollX, mapScrollY) is in world pixels, while the robot and
 * projectiles use screen pixels, so every camera move has to shift them the other way. The reached
 * level is kept as one int in a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class RobotCanvas
extends Canvas
implements Runnable
{
  /**
   * Set by the constructor and handed out by getInstance, which also rebuilds the back buffer and
   * images that unloadImages drops during a pause.
   */
  public static RobotCanvas instance = null;
  Thread thread = null;
  /**
   * Delay between ticks; at 50 ms the 10-tick sound cooldown lasts about half a second and the
   * 5-tick fire cooldown allows about four shots a second.
   */
  int sleepMs = 50;
  /**
   * run checks this once, at the end of a tick, so stopThread lets the current tick finish before
   * the loop exits.
   */
  boolean stopRequested;
  /**
   * Movement flags set in keyPressed and all cleared in keyReleased; LEFT and RIGHT each refuse to
   * start while the other is set.
   */
  boolean moveLeft;
  boolean moveRight;
  boolean jumping;
  /**
   * Recomputed by the ground test in fallAndScroll or fallInPlace on ticks without a jump rise.
   */
  boolean falling;
  boolean introActive;
  /**
   * Terrain codes read from the level file; pickups and the explosive cell are rewritten in place
   * when used.
   */
  byte[][] map;
  /**
   * Codes for enemies, the key marker and animations, redrawn from here by renderLevel; loadLevel
   * clears it.
   */
  byte[][] tiles;
  /**
   * Codes 1 to 6 are pillar parts and 101 is damaging floor, both drawn last by drawFloorTiles.
   */
  private byte[][] overlay;
  /**
   * One explosion runs at a time: its cell and its current frame code, which counts 50 to 53.
   */
  boolean explosionPending;
  int explosionCol;
  int explosionRow;
  byte explosionFrame;
  /**
   * X offsets of the 29-pixel frames in the robot strip; drawPlayer indexes it by playerState, or
   * by playerState - 10 for the airborne states 13 and 18, giving frames 3 and 8.
   */
  int[] frameOffsets;
  int frameCounter;
  /**
   * Static pause flag: while false, run stops updating enemies and drawing and counts idleFrames
   * toward unloading images and leaving for the menu.
   */
  static boolean running = true;
  /**
   * Per-enemy enable flags for indices 0 to 8; run calls advanceEnemy or retreatEnemy for an index
   * only when its flag is set, so a cleared one stops at the end of its pixel offset and keeps its
   * column.
   */
  boolean slot0Active;
  boolean slot1Active;
  boolean slot2Active;
  boolean slot3Active;
  boolean slot4Active;
  boolean slot5Active;
  boolean slot6Active;
  boolean slot7Active;
  boolean slot8Active;
  /**
   * Horizontal pixel shift for explosion frames in drawSpecialTiles; set to 0 when the robot sets
   * one off.
   */
  int tileShift;
  /**
   * Number of enemy indices, from 0, that run updates each tick; setupStage sets 7 on every level
   * it knows.
   */
  byte enemyCount;
  /**
   * Chooses the taller rise table in scrollUpSteps; set by a springboard and cleared when that
   * jump's counter reaches 0.
   */
  boolean highJump;
  /**
   * Frame offsets in the enemy strip, indexed by enemyAnimOffset / 4; with offsets 0, 4, 8 and 12
   * the right table uses entries 0 to 3, and -enemyAnimOffset / 4 picks 0 to 3 from the left
   * table.
   */
  int[] walkOffsetsRight;
  int[] walkOffsetsLeft;
  /**
   * Blocks movement and jump keys while the camera recentres upward; run clears it each tick and
   * sets it again while it is still scrolling, and keyReleased sets it when a look-down ends.
   */
  boolean keyLocked;
  /**
   * Enemy cells in map columns and rows; advanceEnemy and retreatEnemy change enemyCol by one and
   * move the enemy's code in tiles with it.
   */
  int[] enemyCol;
  int[] enemyRow;
  /**
   * 0 walks right and 1 walks left; the ground test in run and the robot-distance test in
   * advanceEnemy and retreatEnemy flip it.
   */
  int[] enemyState;
  /**
   * Pixel offset within the cell, moving 4 per tick up to 12 or down to -12; the next step moves
   * the enemy a whole 16-pixel cell and resets it to 0.
   */
  int[] enemyAnimOffset;
  /**
   * Code written into tiles for each enemy index; renderLevel maps codes 11 to 19 back to indices
   * 0 to 8.
   */
  byte[] enemyTiles;
  /**
   * Ticks the level-number banner stays up after the curtain opens; reset to 10 when it expires so
   * the next level shows it again.
   */
  byte showLevelTimer;
  /**
   * Robot pose: 0 standing facing left, 1 to 4 walking left, 5 standing facing right, 6 to 9
   * walking right, 13 airborne facing left and 18 airborne facing right. Firing and landing code
   * treat values below 5 and 13 as facing left.
   */
  int playerState;
  /**
   * Set within a tick when fallInPlace leaves the robot at y 128 or lower, so the next block can
   * hand the fall back to map scrolling; cleared at the end of that step.
   */
  int landedCount;
  /**
   * Pixels moved per walking tick; rises by 2 (or 4 in scrollBack) per tick to 8 and returns to 0
   * on any key release.
   */
  int walkSpeed;
  /**
   * Hit points and also the red bar's width in pixels; 94 fills the 95-pixel frame. Hits take 16
   * or 32, and run ends the game once it is 0 or below, so six 16-point hits kill from full.
   */
  int energy;
  /**
   * How far each half of the opening curtain has slid, 0 to 64 in steps of 8.
   */
  int introOffset;
  /**
   * Ticks between touching the exit and nextLevel running.
   */
  byte exitTimer;
  /**
   * Current level, 1 to 8; selects the map resource, the setupStage layout and the key-marker
   * cell.
   */
  int level;
  /**
   * When set, camera moves also shift camOffsetX and camOffsetY, which checkHazards compares with
   * the robot's cell.
   */
  boolean followCam;
  boolean hitFlash;
  boolean gameOver;
  /**
   * True while loadLevel fills the grids; checkPickups and checkHazards do nothing meanwhile.
   */
  boolean loading;
  /**
   * Fixed at 50 by 40 in loadLevel, matching the grid sizes.
   */
  int mapWidth;
  int mapHeight;
  /**
   * Camera in world pixels. 480 is the starting and lowest view (640 - 160); at 48 the code stops
   * scrolling up and moves the robot on screen instead. Horizontally 672 is the right limit (800 -
   * 128).
   */
  int mapScrollY;
  int mapScrollX;
  /**
   * Remaining rise steps of a jump, 7 down to 0; each tick consumes one in scrollUpSteps or
   * stepUp, and keys start a jump only at 0.
   */
  int jumpCounter;
  /**
   * Set by the key pickup and needed, together with standing on the exit cell, to finish the
   * level.
   */
  boolean hasKey;
  /**
   * Set at the exit; run counts exitTimer down and then calls nextLevel.
   */
  boolean levelEndPending;
  boolean showLevel;
  private static Image fontImage;
  /**
   * Shows the three story pages in paint; FIRE steps screenPage 0 to 2 and then clears it.
   */
  boolean titleScreen;
  boolean soundOn;
  /**
   * Ticks before playSound will play again; run lowers it by one per tick.
   */
  int cooldown;
  /**
   * Graphics of the 128x160 off-screen image that renderLevel draws each tick and paint copies;
   * unloadImages drops both and getInstance, continueGame and newGame recreate them.
   */
  static Graphics backBuffer;
  private static Image backImage;
  /**
   * Terrain images indexed by map code; tileImages[1] doubles as the marker that images are
   * loaded.
   */
  private static Image[] tileImages;
  private static Image[] spriteImages;
  /**
   * Pillar images indexed directly by overlay codes 1 to 6.
   */
  private static Image[] edgeImages;
  /**
   * Screen offsets moved with the camera while followCam is set, read by checkHazards.
   */
  private int camOffsetX;
  private int camOffsetY;
  /**
   * Robot position on screen; the feet row is the cell holding playerY + 15, the body is 29 pixels
   * wide and the sprite rises 31 pixels above playerY. Its world position is mapScroll plus this.
   */
  int playerX;
  int playerY;
  /**
   * One-frame muzzle-flash flags, set when a bomb leaves and cleared by drawPlayer after drawing.
   */
  boolean shotLeft;
  boolean shotRight;
  /**
   * Held while FIRE is down and the robot is not walking; run spawns a bomb every 5 ticks while it
   * stays set.
   */
  boolean firing;
  /**
   * Direction per bomb slot, 2 fired left and 1 fired right; shellKinds uses 1 for shots from
   * right-walking enemies and 2 from left-walking ones.
   */
  int[] bombKinds;
  int[] shellKinds;
  /**
   * Live bombs occupy indices bombStart to bombCount - 1 and live shells shellStart to shellCount
   * - 1; updateBombs and updateShells reset a range to 0 once it holds no object and its start is
   * above 0.
   */
  int bombStart;
  int shellStart;
  int bombCooldown;
  int shellCooldown;
  /**
   * Whether the last update pass found any live shell or bomb.
   */
  boolean anyShell;
  boolean anyBomb;
  int bombCount;
  int shellCount;
  /**
   * Screen positions recorded per enemy index by renderLevel, used by advanceEnemy and
   * retreatEnemy to turn toward a robot on the same screen row.
   */
  private int[] enemyX;
  private int[] enemyY;
  /**
   * X offset and width of each capital Cyrillic glyph in the font strip, indexed by code point -
   * 1040; each offset is the previous offset plus the previous width.
   */
  private int[] fontOffsets;
  private int[] fontWidths;
  /**
   * Extra pixels gathered from 10-pixel glyphs while drawCyrillic lays out one string.
   */
  int textOffset;
  /**
   * Set on reaching the exit with the key; stops horizontal moves, damage and most keys until
   * nextLevel runs, and setupStage clears it.
   */
  boolean exiting;
  int exitAnim;
  /**
   * Flipped between 0 and -16 for each code-45 cell drawn, giving a 0 or -2 pixel shift.
   */
  int waterAnim;
  /**
   * 30 slots each; bombs are added while fewer than 29 are used and shells while 28 or fewer, so
   * the index written stays below 30.
   */
  protected BlockCollision[] bombs;
  protected EnemyCollision[] shells;
  /**
   * Alternates on each drawPlayer call while hitFlash or transition is set, so the robot is drawn
   * every other frame.
   */
  byte animToggle;
  /**
   * Counts 0 to 8 for the blinking key marker, which is drawn while it is below 4.
   */
  byte coinFrame;
  /**
   * Set by the diagonal jump keys so that landing clears the movement they started.
   */
  boolean jumpingSideways;
  boolean levelComplete;
  /**
   * Story page shown while titleScreen is set, 0 to 2.
   */
  byte screenPage;
  /**
   * Ticks counted while paused; at 5 images are dropped, at 30 the thread stops and a menu opens.
   */
  static int idleFrames;
  /**
   * Level read by loadProgress; 0 when nothing was saved, which callers treat as level 1.
   */
  int savedLevel;
  /**
   * Upward lift applied to explosion frames in drawSpecialTiles; the third frame sets it to 5.
   */
  int spriteBob;
  /**
   * Size of the last rise step applied by scrollUpSteps.
   */
  int dropAmount;
  boolean transition;
  /**
   * Held while DOWN is down and the robot stands still; run scrolls the view 16 pixels per tick
   * toward y 480 to show what lies below.
   */
  boolean lookingDown;
  
  /**
   * Rebuilds the back buffer and images, clears the pause state and returns the canvas made by the
   * constructor, or null if none has been constructed.
   */
  public static final RobotCanvas getInstance() {
    backImage = Image.createImage(128, 160);
    backBuffer = backImage.getGraphics();
    loadImages();
    running = true;
    idleFrames = 0;
    return instance;
  }
  
  /**
   * Frees image memory during a pause. Clearing tileImages[1] also makes run skip rendering, and
   * continueGame and newGame test that slot to decide whether to reload.
   */
  private final void unloadImages() {
    backImage = null;
    backBuffer = null;
    for (int i = 0; i < 66; i++) {
      tileImages[i] = null;
    }
    for (int j = 1; j < 12; j++) {
      spriteImages[j] = null;
    }
    fontImage = null;
    System.gc();
  }
  
  /**
   * Loads three image groups in separate try blocks, so a missing resource is logged and the other
   * groups still load; within a group, entries after the failing one stay null.
   */
  private static final void loadImages() {
    // Slot 0 is left null because overlay codes 1 to 6 index this array directly.
    edgeImages = new Image[7];
    int i = 1;
    try {
      for (; i < 7; i++) {
        edgeImages[i] = Image.createImage(
        "/1_2/" + i + ".png");
      }
    } catch (Exception e) {
      System.out.println("Images Loading Error");
    }
    try {
      fontImage = Image.createImage("/9");
      // Indices 5, 7, 8, 10 and 11 are not loaded here.
      spriteImages = new Image[13];
      spriteImages[0] = Image.createImage("/15");
      spriteImages[1] = Image.createImage("/22");
      spriteImages[2] = Image.createImage("/06");
      spriteImages[3] = Image.createImage("/8");
      spriteImages[4] = Image.createImage("/6");
      spriteImages[6] = Image.createImage("/2");
      spriteImages[9] = Image.createImage("/5");
      spriteImages[12] = Image.createImage("/14");
      System.gc();
    } catch (Exception e) {
      System.out.println("Images Loading Error");
    }
    try {
      tileImages = new Image[66];
      int j;
      // Index 0 and the codes excluded below stay null; map code n is drawn with tileImages[n].
      for (j = 1; j < 66; j++) {
        if ((j != 40) && (j != 46) && (j != 47) && (j != 48) && (j != 54) && (j != 56) && (j != 57) && (j != 59) && (j != 64))
        {
          tileImages[j] = Image.createImage("/1/" + j);
        }
      }
      System.gc();
    } catch (Exception e) {
      System.out.println("Images Loading Error1");
    }
  }
  
  /**
   * Plays a sound at most once per 10 ticks, and not with sound off or on the end screen; callers
   * that must be heard, such as death and the first explosion frame, set cooldown to 0 first.
   */
  public final void playSound(int sound) {
    if ((cooldown != 0) || (!soundOn) || (levelComplete)) {
      return;
    }
    MusicPlayer player = new MusicPlayer();
    player.play(sound);
    cooldown = 10;
  }
  
  /**
   * Sets starting values, loads images, creates the back buffer and publishes itself as instance;
   * the level grids are allocated here but filled by loadLevel.
   */
  public RobotCanvas() {
  	explosionPending = false;
  	explosionFrame = 50;
  	frameOffsets = new int[] { 0, 29, 
  	    58, 87, 116, 145, 
  	    174, 203, 232, 261, 290 };
  	frameCounter = 0;
  	highJump = false;
  	walkOffsetsRight = new int[] { 116, 145, 
  	    174, 203, 116, 145, 
  	    174, 203 };
  	walkOffsetsLeft = new int[] { 87, 0, 29, 58 };
  	keyLocked = false;
  	enemyCol = new int[12];
  	enemyRow = new int[12];
  	enemyState = new int[] { 0, 0, 
  	    0, 0, 0, 0, 
  	    0, 0, 0, 0, 
  	    0, 0, 0, 0 };
  	enemyAnimOffset = new int[] { 0, 0, 
  	    0, 0, 0, 0, 
  	    0, 0, 0, 0, 
  	    0, 0, 0, 0 };
  	// Codes 11 to 19 for indices 0 to 8 are what renderLevel recognises as enemies.
  	enemyTiles = new byte[] { 11, 12, 
  	    13, 14, 15, 
  	    16, 17, 18, 
  	    19, 0, 20, 21 };
  	showLevelTimer = 10;
  	playerState = 0;
  	walkSpeed = 0;
  	// 94 is full energy: it fills the bar and is what health pickups restore.
  	energy = 94;
  	introActive = true;
  	introOffset = 0;
  	followCam = false;
  	hitFlash = false;
  	gameOver = false;
  	hasKey = false;
  	levelEndPending = false;
  	showLevel = true;
  	soundOn = true;
  	cooldown = 0;
  	firing = false;
  	bombKinds = new int[40];
  	shellKinds = new int[40];
  	bombStart = 0;
  	shellStart = 0;
  	bombCooldown = 0;
  	shellCooldown = 0;
  	anyShell = false;
  	anyBomb = false;
  	bombCount = 0;
  	shellCount = 0;
  	enemyX = new int[20];
  	enemyY = new int[20];
  	fontOffsets = new int[] { 0, 8, 16, 24, 32, 42, 50, 60, 
  	    68, 76, 84, 92, 100, 
  	    110, 118, 126, 134, 
  	    142, 150, 158, 166, 
  	    176, 184, 192, 200, 
  	    210, 220, 228, 238, 
  	    246, 254, 264 };
  	fontWidths = new int[] { 8, 8, 8, 8, 10, 8, 10, 8, 8, 8, 
  	    8, 8, 10, 8, 8, 8, 
  	    8, 8, 8, 8, 10, 8, 
  	    8, 8, 10, 10, 8, 10, 
  	    8, 8, 10, 8 };
  	textOffset = 0;
  	exiting = false;
  	exitAnim = 0;
  	waterAnim = 0;
  	bombs = new BlockCollision[30];
  	shells = new EnemyCollision[30];
  	animToggle = 0;
  	coinFrame = 0;
  	jumpingSideways = false;
  	levelComplete = false;
  	screenPage = 0;
  	spriteBob = 0;
  	transition = false;
    
    // Indexed [column][row]: 50 columns by 40 rows of 16-pixel cells, an 800x640 map.
    map = new byte[50][40];
    tiles = new byte[50][40];
    overlay = new byte[50][40];
    // 480 shows the bottom 160 pixels of the map; the robot starts at screen x 30, y 128.
    mapScrollY = 480;
    mapScrollX = 0;
    playerX = 30;
    playerY = 128;
    
    loadImages();
    backImage = Image.createImage(128, 160);
    backBuffer = backImage.getGraphics();
    instance = this;
    setFullScreenMode(true);
  }
  
  /**
   * Reads the current level's terrain from /l<level>.m as 2000 bytes, one per cell, row by row
   * into map[col][row], clearing tiles and overlay, then places enemies and overlay. A missing
   * resource or read error is logged and the cells not reached keep their old contents; a read
   * past the end of data stores -1.
   */
  public final void loadLevel() {
    // All enemy flags start cleared; setupStage sets the ones the level uses.
    slot0Active = false;
    slot1Active = false;
    slot2Active = false;
    slot3Active = false;
    slot4Active = false;
    slot5Active = false;
    slot6Active = false;
    slot7Active = false;
    slot8Active = false;
    try {
      loading = true;
      InputStream stream = 
        getClass().getResourceAsStream("/l" + level + ".m");
      mapWidth = 50;
      mapHeight = 40;
      for (int row = 0; row < mapHeight; row++)
      {
        for (int col = 0; col < mapWidth; col++)
        {
          map[col][row] = ((byte)stream.read());
          tiles[col][row] = 0;
          overlay[col][row] = 0;
        }
      }
      stream.close();
    } catch (Exception e) {
      System.out.println("_Er");
    }
    System.gc();
    // Runs even after a read error, so enemies and overlay are still placed.
    setupStage();
    loading = false;
    // Restores the normal tick delay after the longer one set when restarting from game over.
    sleepMs = 50;
    if (gameOver) {
      gameOver = false;
    }
  }
  
  /**
   * Writes a 2-column, 8-row pillar into overlay: codes 1 and 2 on top, 3 and 4 for the six middle
   * rows, 5 and 6 at the bottom, each drawn with edgeImages of the same index. cols + 1 must stay
   * below 50 and rows + 7 below 40; placeBlock(31, 1) fills columns 31 and 32, rows 1 to 8.
   */
  final void placeBlock(int cols, int rows)
  {
    overlay[cols][rows] = 1;
    overlay[(cols + 1)][rows] = 2;
    overlay[cols][(rows + 1)] = 3;
    overlay[(cols + 1)][(rows + 1)] = 4;
    overlay[cols][(rows + 2)] = 3;
    overlay[(cols + 1)][(rows + 2)] = 4;
    overlay[cols][(rows + 3)] = 3;
    overlay[(cols + 1)][(rows + 3)] = 4;
    overlay[cols][(rows + 4)] = 3;
    overlay[(cols + 1)][(rows + 4)] = 4;
    overlay[cols][(rows + 5)] = 3;
    overlay[(cols + 1)][(rows + 5)] = 4;
    overlay[cols][(rows + 6)] = 3;
    overlay[(cols + 1)][(rows + 6)] = 4;
    overlay[cols][(rows + 7)] = 5;
    overlay[(cols + 1)][(rows + 7)] = 6;
  }
  
  /**
   * Marks cells from (inclusive) to to (exclusive) on one row as code 101, drawn by drawFloorTiles
   * and damaging while the robot's feet cell is on one. fillHazard(41, 44, 38) covers columns 41,
   * 42 and 43 of row 38.
   */
  final void fillHazard(int from, int to, int row)
  {
    for (int i = from; i < to; i++) {
      overlay[i][row] = 101;
    }
  }
  
  /**
   * Sets enemy start cells, enable flags, hazard rows and pillars for levels 1 to 8; any other
   * level only gets exiting and exitAnim reset. Enemies are given cells but not written into
   * tiles, so each one is drawn from its first column step on.
   */
  private final void setupStage() {
    // Enemy k starts at (enemyCol[k], enemyRow[k]) and run walks it along that row while the cell
    // diagonally below and ahead holds code 3, 4 or 5.
    if (level == 1) {
      enemyCol[0] = 8;enemyCol[1] = 30;
      enemyRow[0] = 8;enemyRow[1] = 8;
      enemyCol[2] = 26;enemyCol[3] = 36;
      enemyRow[2] = 14;enemyRow[3] = 20;
      enemyCol[4] = 10;enemyCol[5] = 15;
      enemyRow[4] = 26;enemyRow[5] = 32;
      enemyCol[6] = 38;enemyRow[6] = 32;
      
      slot0Active = true;
      slot1Active = true;
      slot2Active = true;slot3Active = true;
      slot4Active = true;slot5Active = true;
      slot6Active = true;
      slot7Active = false;
      slot8Active = false;
      
      enemyCount = 7;
      
      fillHazard(41, 44, 38);
      fillHazard(9, 25, 26);
      placeBlock(31, 1);
      placeBlock(37, 1);
    }
    if (level == 2)
    {
      enemyCol[0] = 10;enemyCol[1] = 20;
      enemyRow[0] = 17;enemyRow[1] = 23;
      enemyCol[2] = 28;enemyCol[3] = 41;
      enemyRow[2] = 8;enemyRow[3] = 8;
      enemyCol[4] = 45;enemyCol[5] = 37;
      enemyRow[4] = 20;enemyRow[5] = 26;
      enemyCol[6] = 44;enemyRow[6] = 32;
      
      slot0Active = true;
      slot1Active = true;
      slot2Active = true;slot3Active = true;
      slot4Active = true;slot5Active = true;
      slot6Active = true;
      slot7Active = false;
      slot8Active = false;
      
      enemyCount = 7;
      
      fillHazard(19, 28, 38);
      fillHazard(32, 46, 38);
      fillHazard(32, 38, 14);
      fillHazard(19, 28, 17);
      
      placeBlock(8, 1);
      placeBlock(24, 1);
      placeBlock(34, 1);
      placeBlock(44, 1);
      
      placeBlock(5, 31);
      placeBlock(11, 31);
    }
    if (level == 3)
    {
      enemyCol[0] = 19;enemyCol[1] = 30;
      enemyRow[0] = 8;enemyRow[1] = 14;
      enemyCol[2] = 19;enemyCol[3] = 25;
      enemyRow[2] = 20;enemyRow[3] = 26;
      enemyCol[4] = 30;enemyCol[5] = 19;
      enemyRow[4] = 32;enemyRow[5] = 38;
      enemyCol[6] = 30;enemyRow[6] = 38;
      
      slot0Active = true;
      slot1Active = true;
      slot2Active = true;slot3Active = true;
      slot4Active = true;slot5Active = true;
      slot6Active = true;
      slot7Active = false;
      slot8Active = false;
      enemyCount = 7;
      
      fillHazard(12, 16, 14);
      fillHazard(12, 16, 26);
      fillHazard(34, 38, 20);
      
      placeBlock(14, 1);
      placeBlock(30, 1);
    }
    if (level == 4)
    {
      enemyCol[0] = 8;enemyCol[1] = 18;
      enemyRow[0] = 8;enemyRow[1] = 8;
      enemyCol[2] = 22;enemyCol[3] = 8;
      enemyRow[2] = 17;enemyRow[3] = 20;
      enemyCol[4] = 12;enemyCol[5] = 32;
      enemyRow[4] = 26;enemyRow[5] = 13;
      enemyCol[6] = 40;enemyRow[6] = 38;
      
      slot0Active = true;
      slot1Active = true;
      slot2Active = true;slot3Active = true;
      slot4Active = true;slot5Active = true;
      slot6Active = true;
      slot7Active = false;
      slot8Active = false;
      enemyCount = 7;
      
      fillHazard(22, 31, 17);
      fillHazard(22, 31, 38);
      
      placeBlock(4, 1);
      placeBlock(14, 1);
      placeBlock(24, 1);
      placeBlock(40, 1);
      
      placeBlock(37, 31);
      placeBlock(43, 31);
    }
    if (level == 5)
    {
      enemyCol[0] = 9;enemyCol[1] = 38;
      enemyRow[0] = 8;enemyRow[1] = 8;
      enemyCol[2] = 28;enemyCol[3] = 8;
      enemyRow[2] = 20;enemyRow[3] = 26;
      enemyCol[4] = 18;enemyCol[5] = 29;
      enemyRow[4] = 26;enemyRow[5] = 32;
      enemyCol[6] = 40;enemyRow[6] = 38;
      
      slot0Active = true;
      slot1Active = true;
      slot2Active = true;slot3Active = true;
      slot4Active = true;slot5Active = true;
      slot6Active = true;
      slot7Active = false;
      slot8Active = false;
      enemyCount = 7;
      
      fillHazard(23, 27, 14);
      fillHazard(33, 37, 14);
      fillHazard(23, 27, 20);
      fillHazard(23, 27, 32);
      fillHazard(13, 17, 32);
      fillHazard(43, 46, 38);
      
      placeBlock(4, 1);
      placeBlock(14, 1);
      placeBlock(24, 1);
      placeBlock(34, 1);
      placeBlock(44, 1);
    }
    if (level == 6)
    {
      enemyCol[0] = 23;enemyCol[1] = 38;
      enemyRow[0] = 8;enemyRow[1] = 8;
      enemyCol[2] = 24;enemyCol[3] = 23;
      enemyRow[2] = 14;enemyRow[3] = 20;
      enemyCol[4] = 30;enemyCol[5] = 11;
      enemyRow[4] = 26;enemyRow[5] = 32;
      enemyCol[6] = 40;enemyRow[6] = 38;
      
      slot0Active = true;
      slot1Active = true;
      slot2Active = true;slot3Active = true;
      slot4Active = true;slot5Active = true;
      slot6Active = true;
      slot7Active = false;
      slot8Active = false;
      enemyCount = 7;
      
      fillHazard(34, 38, 14);
      fillHazard(34, 38, 26);
      fillHazard(12, 16, 20);
      
      placeBlock(18, 1);
      placeBlock(34, 1);
    }
    if (level == 7)
    {
      enemyCol[0] = 8;enemyCol[1] = 28;
      enemyRow[0] = 8;enemyRow[1] = 8;
      enemyCol[2] = 18;enemyCol[3] = 28;
      enemyRow[2] = 20;enemyRow[3] = 26;
      enemyCol[4] = 38;enemyCol[5] = 20;
      enemyRow[4] = 26;enemyRow[5] = 32;
      enemyCol[6] = 40;enemyRow[6] = 38;
      
      slot0Active = true;
      slot1Active = true;
      slot2Active = true;slot3Active = true;
      slot4Active = true;slot5Active = true;
      slot6Active = true;
      slot7Active = false;
      slot8Active = false;
      enemyCount = 7;
      
      fillHazard(13, 17, 14);
      fillHazard(33, 37, 14);
      fillHazard(23, 27, 20);
      fillHazard(33, 37, 32);
      
      placeBlock(4, 1);
      placeBlock(14, 1);
      placeBlock(24, 1);
      placeBlock(34, 1);
      placeBlock(44, 1);
    }
    if (level == 8)
    {
      enemyCol[0] = 11;enemyCol[1] = 21;
      enemyRow[0] = 8;enemyRow[1] = 8;
      enemyCol[2] = 31;enemyCol[3] = 41;
      enemyRow[2] = 8;enemyRow[3] = 8;
      enemyCol[4] = 18;enemyCol[5] = 21;
      enemyRow[4] = 20;enemyRow[5] = 26;
      enemyCol[6] = 20;enemyRow[6] = 38;
      
      slot0Active = true;
      slot1Active = true;
      slot2Active = true;slot3Active = true;
      slot4Active = true;slot5Active = true;
      slot6Active = true;
      slot7Active = true;
      slot8Active = false;
      enemyCount = 7;
      
      fillHazard(23, 27, 14);
      fillHazard(33, 37, 14);
      fillHazard(28, 32, 20);
      fillHazard(13, 17, 26);
      
      placeBlock(44, 1);
    }
    // Cleared after the layout so the robot can move and take damage again on the new level.
    exiting = false;
    exitAnim = 0;
  }
  
  /**
   * Restarts the current level after game over or a reload: restores position, camera, energy and
   * flags, reloads the map and empties both projectile lists. The curtain is reopened after
   * loadLevel so it plays over the freshly built map.
   */
  private final void resetPlayer()
  {
    introOffset = 0;
    walkSpeed = 0;
    jumpCounter = 0;
    mapScrollY = 480;
    mapScrollX = 0;
    playerX = 30;
    playerY = 128;
    energy = 94;
    camOffsetX = 0;
    camOffsetY = 0;
    playerState = 5;
    hasKey = false;
    followCam = false;
    hitFlash = false;
    levelEndPending = false;
    showLevel = true;
    moveLeft = false;
    moveRight = false;
    jumping = false;
    falling = false;
    frameCounter = 0;
    loadLevel();
    introActive = true;
    
    // The lists are emptied by resetting their index ranges; the slot objects stay in the arrays
    // until overwritten.
    shellStart = 0;
    shellCount = 0;
    bombStart = 0;
    bombCount = 0;
  }
  
  /**
   * Moves to the next level and saves it. Finishing level 8 instead sets levelComplete, stores
   * level 1 so a later continue starts over, and skips loading so the end screen stays up: from 8,
   * level becomes 9, the level < 9 test fails, and 1 is saved.
   */
  private final void nextLevel()
  {
    if (level != 9) {
      level += 1;
    }
    if (level < 9)
    {
      saveProgress();
    }
    else
    {
      levelComplete = true;
      level = 1;
      
      saveProgress();
    }
    introOffset = 0;
    walkSpeed = 0;
    jumpCounter = 0;
    mapScrollY = 480;
    mapScrollX = 0;
    playerX = 30;
    playerY = 128;
    camOffsetX = 0;
    camOffsetY = 0;
    playerState = 5;
    hasKey = false;
    followCam = false;
    hitFlash = false;
    levelEndPending = false;
    showLevel = true;
    moveLeft = false;
    moveRight = false;
    jumping = false;
    falling = false;
    
    if (!levelComplete) {
      loadLevel();
    }
    introActive = true;
  }
  
  final void drawIntroScreen(Graphics g) {
    g.setColor(249, 93, 11);
    g.setClip(0, 0, getWidth(), getHeight());
    g.fillRect(0, 0, getWidth(), getHeight());
    if (screenPage == 0) {
      drawCyrillic(g, 
        "ОЧЕРЕДНОЙ", 
        27, 27, 3);
      
      drawCyrillic(g, 
        "ЭКСПЕРИМЕНТ ПО", 
        7, 36, 3);
      
      drawCyrillic(g, 
        "СОЗДАНИЮ БИО-", 
        14, 45, 3);
      
      drawCyrillic(g, 
        "МЕХАНИЧЕСКОГО", 
        11, 54, 3);
      
      drawCyrillic(g, 
        "ОРУЖИЯ", 
        39, 63, 3);
      
      drawCyrillic(g, 
        "ЗАКОНЧИЛСЯ", 
        24, 72, 3);
      
      drawCyrillic(g, 
        "ПОЛНЫМ", 
        38, 81, 3);
      
      drawCyrillic(g, 
        "ПРОВАЛОМ,", 
        31, 90, 3);
      
      drawCyrillic(g, 
        "ЛАБОРАТОРНЫЙ", 
        15, 99, 3);
      
      drawCyrillic(g, 
        "КОМПЛЕКС", 
        31, 108, 3);
      
      drawCyrillic(g, 
        "ЗАПОЛНЕН", 
        32, 117, 3);
      
      drawCyrillic(g, 
        "СОТНЯМИ", 
        35, 126, 3);
    }
    if (screenPage == 1) {
      drawCyrillic(g, 
        "КРОВОЖАДНЫХ", 
        17, 27, 3);
      
      drawCyrillic(g, 
        "БИОАГРЕССОРОВ.", 
        12, 36, 3);
      
      drawCyrillic(g, 
        "У ВАС ЕСТЬ ШАНС", 
        3, 45, 3);
      
      drawCyrillic(g, 
        "ОСТАНОВИТЬ ИХ", 
        12, 54, 3);
      
      drawCyrillic(g, 
        "ПРИ ПОМОЩИ", 
        22, 63, 3);
      
      drawCyrillic(g, 
        "ШТУРМОВОГО", 
        22, 72, 3);
      
      drawCyrillic(g, 
        "РОБОТА,С ПОЛНЫМ", 
        2, 81, 3);
      
      drawCyrillic(g, 
        "БОЕКОМПЛЕКТОМ", 
        10, 90, 3);
      
      drawCyrillic(g, 
        "ПЛАЗМЕННОГО", 
        19, 99, 3);
      
      drawCyrillic(g, 
        "ОРУЖИЯ.ДЛЯ", 
        22, 108, 3);
      
      drawCyrillic(g, 
        "ЭТОГО НАЙДИТЕ", 
        11, 117, 3);
      
      drawCyrillic(g, 
        "НА КАЖДОМ", 
        25, 126, 3);
    }
    if (screenPage == 2) {
      drawCyrillic(g, 
        "УРОВНЕ", 
        40, 27, 3);
      
      drawCyrillic(g, 
        "ЛАБОРАТОРИИ", 
        20, 36, 3);
      
      drawCyrillic(g, 
        "ПУЛЬТ", 
        44, 45, 3);
      
      drawCyrillic(g, 
        "УПРАВЛЕНИЯ", 
        24, 54, 3);
      
      drawCyrillic(g, 
        "РЕАКТОРОМ И", 
        19, 63, 3);
      
      drawCyrillic(g, 
        "ОТКЛЮЧИТЕ ЕГО,", 
        11, 72, 3);
      
      drawCyrillic(g, 
        "ЛИШИВ", 
        43, 81, 3);
      
      drawCyrillic(g, 
        "БИОАГРЕССОРОВ", 
        12, 90, 3);
      
      drawCyrillic(g, 
        "ОСНОВНОГО", 
        28, 99, 3);
      
      drawCyrillic(g, 
        "ИСТОЧНИКА", 
        28, 108, 3);
      
      drawCyrillic(g, 
        "ЭНЕРГИИ.", 
        36, 117, 3);
    }
  }
  
  /**
   * Draws the orange end card; the three lines appear only while levelComplete is set.
   */
  final void drawEndScreen(Graphics g) {
    g.setColor(249, 93, 11);
    g.setClip(0, 0, getWidth(), getHeight());
    g.fillRect(0, 0, getWidth(), getHeight());
    if (levelComplete) {
      drawCyrillic(g, 
        "ПОЗДРАВЛЯЕМ,", 
        18, 67, 3);
      
      drawCyrillic(g, 
        "МИССИЯ", 
        39, 76, 3);
      
      drawCyrillic(g, 
        "ВЫПОЛНЕНА.", 
        27, 85, 3);
    }
  }
  
  /**
   * Writes the current explosion frame into tiles at the stored cell; 53 ends it by clearing the
   * cell. run calls this each tick with explosionFrame rising from 50, so codes 50, 51 and 52 last
   * one tick each and drawSpecialTiles draws them.
   */
  final void setExplosionFrame(byte value) {
    if (value != 53) {
      tiles[explosionCol][explosionRow] = value;
    } else {
      tiles[explosionCol][explosionRow] = 0;
      explosionPending = false;
    }
  }
  
  /**
   * Starts a 3-tick explosion at a cell; if one is still running its cell is cleared first, so at
   * most one explosion is shown.
   */
  final void startExplosion(int col, int row) {
    if (!explosionPending) {
      explosionCol = col;
      explosionRow = row;
      explosionFrame = 50;
    } else {
      tiles[explosionCol][explosionRow] = 0;
      explosionCol = col;
      explosionRow = row;
      explosionFrame = 50;
    }
    explosionPending = true;
  }
  
  /**
   * Starts a new tick thread and sets whether sounds play; stopRequested is cleared before start
   * so the new loop does not exit on a flag left by stopThread.
   */
  public final void startThread(boolean sound) {
    thread = new Thread(this);
    stopRequested = false;
    thread.start();
    if (sound) {
      soundOn = true;
    } else {
      soundOn = false;
    }
  }
  
  /**
   * One tick per pass: explosion and projectiles, firing, camera recentring, curtain and banner
   * timers, vertical motion, level end, damage and pickups, walking, enemies, pause handling, then
   * drawing, sleeping and the death check. Tile checks use the camera values changed earlier in
   * the same tick, and renderLevel comes last so the frame shows this tick's state. The loop ends
   * after a tick that sees stopRequested.
   */
  public final void run()
  {
    for (;;)
    {
      try
      {
        // Explosion frames advance before anything moves so the new code is in tiles when
        // renderLevel draws.
        if (explosionPending)
        {
          setExplosionFrame(explosionFrame);
          System.out.println("" + explosionFrame);
          explosionFrame++;
        }
        // Both lists are updated before a new bomb is added, so a bomb fired this tick first moves
        // on the next.
        updateBombs();
        updateShells();
        // A bomb is spawned only with FIRE held, fewer than 29 slots used and the 5-tick cooldown
        // spent.
        if ((!gameOver) && 
          (!titleScreen) && 
          (!levelComplete) && 
          (firing) && 
          (bombCount < 29) && 
          (bombCooldown == 0)) {
          // Facing left: spawn 8 pixels left of the robot and 10 above playerY, 10 higher while
          // jumping, 3 lower while falling and 2 higher while walking; later tests win, so walking
          // overrides the airborne offsets.
          if ((playerState < 5) || (playerState == 13))
          {
            int j = 0;
            if (jumping) {
              j = -10;
            }
            if (falling) {
              j = 3;
            }
            if (moveLeft) {
              j = -2;
            }
            bombs[bombCount] = new BlockCollision(this, 
              playerX - 8, playerY - 10 + j);
            
            bombKinds[bombCount] = 2;
            playSound(2);
            shotLeft = true;
          }
          // Facing right: spawn at playerX + 26, near the front of the 29-pixel body, with the
          // same vertical offsets and 3 more pixels forward in the air or while walking.
          if ((playerState > 4) && (playerState != 13))
          {
            int i = 0;
            int j = 0;
            if (jumping)
            {
              j = -10;
              i = 3;
            }
            if (falling) {
              j = 3;
              i = 3;
            }
            if (moveRight)
            {
              j = -2;
              i = 3;
            }
            bombs[bombCount] = new BlockCollision(this, 
              playerX + 26 + i, playerY - 10 + j);
            
            bombKinds[bombCount] = 1;
            shotRight = true;
            playSound(2);
          }
          bombCount += 1;
          bombCooldown = 5;
        }
        if (bombCooldown > 0) {
          bombCooldown -= 1;
        }
        if (shellCooldown > 0) {
          shellCooldown -= 1;
        }
        // Wraps from 120 back to 0.
        if (frameCounter < 120) {
          frameCounter += 1;
        } else {
          frameCounter = 0;
        }
        // Standing or airborne facing right with nothing held, the view pans right 4 pixels per
        // tick and the robot moves 4 left on screen to show more ahead; from playerX 30 it goes
        // 26, then 22, and stops below 24.
        if ((playerX >= 24) && (!moveRight) && (mapScrollX < 668) && ((playerState == 5) || (playerState == 18)))
        {
          if (mapScrollX < 672)
          {
            playerX -= 4;
            mapScrollX += 4;
          }
          else
          {
            mapScrollX = 672;
            playerX -= mapScrollX - 672;
          }
          if (followCam) {
            camOffsetX -= 4;
          }
        }
        // Mirror case facing left: while the robot is at x 80 or less the view pans left and the
        // robot moves right on screen, with mapScrollX clamped at 0.
        if ((playerX <= 80) && (!moveLeft) && (mapScrollX > 0) && ((playerState == 0) || (playerState == 13)))
        {
          playerX += 4;
          if (mapScrollX > 4) {
            mapScrollX -= 4;
          } else {
            mapScrollX = 0;
          }
          if (followCam) {
            camOffsetX += 4;
          }
        }
        // Looking down scrolls the view 16 pixels per tick and moves the robot up by the same
        // amount so it stays at its world spot; projectiles move too because they hold screen
        // positions.
        if ((playerY > 40) && (!jumping) && (!falling) && (mapScrollY != 480) && (lookingDown))
        {
          mapScrollY += 16;
          playerY -= 16;
          moveBombsUp(16);
          moveShellsUp(16);
          if (followCam) {
            camOffsetY -= 16;
          }
        }
        // keyLocked is recomputed each tick and stays true only while the upward recentring below
        // is still scrolling.
        keyLocked = false;
        // With no jump, fall or look-down, the view scrolls back up 16 per tick until the robot is
        // below y 124 or the view reaches 48; playerY 96 becomes 112, then 128.
        if ((playerY <= 124) && (!jumping) && (!falling) && (!lookingDown) && (mapScrollY != 48))
        {

          mapScrollY -= 16;
          playerY += 16;
          moveBombsDown(16);
          moveShellsDown(16);
          if (followCam) {
            camOffsetY += 16;
          }
          keyLocked = true;
        }
        // The curtain opens 8 pixels per tick on each side: eight ticks reach 64 and the ninth
        // clears introActive.
        if (introActive)
        {
          if (introOffset < 64) {
            introOffset += 8;
          } else {
            introActive = false;
          }
        }
        // Once the curtain is open the level banner stays up for showLevelTimer ticks.
        if ((!introActive) && (showLevel) && (!titleScreen)) {
          if (showLevelTimer > 0) {
            showLevelTimer -= 1;
          } else {
            showLevel = false;
            showLevelTimer = 10;
          }
        }
        // Vertical motion has three cases. Normally the robot keeps its screen y and the map
        // moves: scrollUpSteps applies one rise step, and fallAndScroll tests for ground and
        // scrolls down 8 while falling.
        if ((mapScrollY != 48) && (playerY > 48) && (!lookingDown))
        {
          scrollUpSteps();
          fallAndScroll();
        }
        // At the top of the map the view cannot rise, so stepUp and fallInPlace move the robot's
        // screen y; ending at y 128 or lower marks a landing for the next case.
        if ((mapScrollY == 48) && (playerY <= 128))
        {
          stepUp();
          fallInPlace();
          if (playerY >= 128) {
            landedCount += 1;
          }
        }
        // Below y 128 at the top edge, control returns to scrolling. Falling from playerY 128,
        // fallInPlace sets 136 and landedCount 1, this block clamps back to 128 and fallAndScroll
        // scrolls the map 8, so the fall continues as scrolling.
        if ((mapScrollY == 48) && (playerY > 128))
        {
          if (landedCount != 0) {
            playerY = 128;
          }
          scrollUpSteps();
          fallAndScroll();
        }
        landedCount = 0;
        // Counts exitTimer down; at 0 it reloads through nextLevel with curtain and banner reset.
        if (levelEndPending) {
          if (exitTimer > 0) {
            exitTimer -= 1;
          } else {
            introOffset = 0;
            introActive = true;
            showLevel = true;
            nextLevel();
            levelEndPending = false;
          }
        }
        // checkHazards clears hitFlash first, so the flag stays set only on ticks that deal damage
        // after this point.
        checkHazards();
        checkPickups();
        
        // Horizontal movement, blocked by solid tiles next to the robot
        if (!exiting)
        {
          if ((moveLeft) && ((mapScrollX != 672) || (playerX <= 84)) && 
            (map[((mapScrollX + playerX) / 16)][(mapScrollY / 16 + (playerY + 15) / 16)] != 3) && 
            (map[((mapScrollX + playerX) / 16)][(mapScrollY / 16 + (playerY + 15) / 16)] != 1) && 
            (map[((mapScrollX + playerX) / 16)][(mapScrollY / 16 + (playerY + 15) / 16)] != 9) && 
            (map[((mapScrollX + playerX) / 16)][(mapScrollY / 16 + playerY / 16)] != 9) && 
            (map[((mapScrollX + playerX) / 16)][(mapScrollY / 16 + playerY / 16)] != 49) && 
            (map[((mapScrollX + playerX) / 16)][(mapScrollY / 16 + playerY / 16)] != 50) && 
            (map[((mapScrollX + playerX) / 16)][(mapScrollY / 16 + playerY / 16)] != 51) && 
            (map[((mapScrollX + playerX) / 16)][(mapScrollY / 16 + playerY / 16)] != 11)) {
            scrollBack();
          }
          if ((moveLeft) && (mapScrollX <= 0) && 
            (map[((mapScrollX + playerX) / 16)][(mapScrollY / 16 + (playerY + 15) / 16)] != 3) && 
            (map[((mapScrollX + playerX) / 16)][(mapScrollY / 16 + (playerY + 15) / 16)] != 1) && 
            (map[((mapScrollX + playerX) / 16)][(mapScrollY / 16 + (playerY + 15) / 16)] != 9) && 
            (map[((mapScrollX + playerX) / 16)][(mapScrollY / 16 + playerY / 16)] != 9) && 
            (map[((mapScrollX + playerX) / 16)][(mapScrollY / 16 + playerY / 16)] != 49) && 
            (map[((mapScrollX + playerX) / 16)][(mapScrollY / 16 + playerY / 16)] != 50) && 
            (map[((mapScrollX + playerX) / 16)][(mapScrollY / 16 + playerY / 16)] != 51) && 
            (map[((mapScrollX + playerX) / 16)][(mapScrollY / 16 + playerY / 16)] != 11))
          {
            if (walkSpeed < 8) {
              walkSpeed += 2;
            }
            playerX -= walkSpeed;
          }
          if ((moveLeft) && (playerX > 84) && (mapScrollX == 672) && 
            (map[((mapScrollX + playerX) / 16)][(mapScrollY / 16 + (playerY + 15) / 16)] != 3) && 
            (map[((mapScrollX + playerX) / 16)][(mapScrollY / 16 + (playerY + 15) / 16)] != 1) && 
            (map[((mapScrollX + playerX) / 16)][(mapScrollY / 16 + (playerY + 15) / 16)] != 9) && 
            (map[((mapScrollX + playerX) / 16)][(mapScrollY / 16 + playerY / 16)] != 9) && 
            (map[((mapScrollX + playerX) / 16)][(mapScrollY / 16 + playerY / 16)] != 49) && 
            (map[((mapScrollX + playerX) / 16)][(mapScrollY / 16 + playerY / 16)] != 50) && 
            (map[((mapScrollX + playerX) / 16)][(mapScrollY / 16 + playerY / 16)] != 51) && 
            (map[((mapScrollX + playerX) / 16)][(mapScrollY / 16 + playerY / 16)] != 11))
          {
            if (walkSpeed < 8) {
              walkSpeed += 2;
            }
            if (playerX - walkSpeed >= 84) {
              playerX -= walkSpeed;
            } else {
              playerX = 84;
            }
          }
          if ((moveRight) && (mapScrollX >= 0) && (playerX >= 20) && (mapScrollX != 672) && 
            (map[((mapScrollX + playerX + 29) / 16)][(mapScrollY / 16 + (playerY + 15) / 16)] != 3) && 
            (map[((mapScrollX + playerX + 29) / 16)][(mapScrollY / 16 + (playerY + 15) / 16)] != 1) && 
            (map[((mapScrollX + playerX + 29) / 16)][(mapScrollY / 16 + (playerY + 15) / 16)] != 9) && 
            (map[((mapScrollX + playerX + 29) / 16)][(mapScrollY / 16 + (playerY + 15) / 16)] != 49) && 
            (map[((mapScrollX + playerX + 29) / 16)][(mapScrollY / 16 + (playerY + 15) / 16)] != 50) && 
            (map[((mapScrollX + playerX + 29) / 16)][(mapScrollY / 16 + (playerY + 15) / 16)] != 51) && 
            (map[((mapScrollX + playerX + 29) / 16)][(mapScrollY / 16 + (playerY + 15) / 16)] != 11) && 
            (map[((mapScrollX + playerX + 29) / 16)][(mapScrollY / 16 + (playerY + 15) / 16)] != 63)) {
            scrollForward();
          }
          if ((moveRight) && (mapScrollX <= 0) && (playerX <= 20) && 
            (map[((mapScrollX + playerX + 29) / 16)][(mapScrollY / 16 + (playerY + 15) / 16)] != 3) && 
            (map[((mapScrollX + playerX + 29) / 16)][(mapScrollY / 16 + (playerY + 15) / 16)] != 1) && 
            (map[((mapScrollX + playerX + 29) / 16)][(mapScrollY / 16 + (playerY + 15) / 16)] != 9) && 
            (map[((mapScrollX + playerX + 29) / 16)][(mapScrollY / 16 + (playerY + 15) / 16)] != 49) && 
            (map[((mapScrollX + playerX + 29) / 16)][(mapScrollY / 16 + (playerY + 15) / 16)] != 50) && 
            (map[((mapScrollX + playerX + 29) / 16)][(mapScrollY / 16 + (playerY + 15) / 16)] != 51) && 
            (map[((mapScrollX + playerX + 29) / 16)][(mapScrollY / 16 + (playerY + 15) / 16)] != 11) && 
            (map[((mapScrollX + playerX + 29) / 16)][(mapScrollY / 16 + (playerY + 15) / 16)] != 63))
          {
            if (walkSpeed < 8) {
              walkSpeed += 2;
            }
            playerX += walkSpeed;
          }
          if ((moveRight) && (mapScrollX == 672) && (playerX >= 20) && 
            (map[((mapScrollX + playerX + 29) / 16)][(mapScrollY / 16 + (playerY + 15) / 16)] != 3) && 
            (map[((mapScrollX + playerX + 29) / 16)][(mapScrollY / 16 + (playerY + 15) / 16)] != 1) && 
            (map[((mapScrollX + playerX + 29) / 16)][(mapScrollY / 16 + (playerY + 15) / 16)] != 9) && 
            (map[((mapScrollX + playerX + 29) / 16)][(mapScrollY / 16 + (playerY + 15) / 16)] != 49) && 
            (map[((mapScrollX + playerX + 29) / 16)][(mapScrollY / 16 + (playerY + 15) / 16)] != 50) && 
            (map[((mapScrollX + playerX + 29) / 16)][(mapScrollY / 16 + (playerY + 15) / 16)] != 51) && 
            (map[((mapScrollX + playerX + 29) / 16)][(mapScrollY / 16 + (playerY + 15) / 16)] != 11) && 
            (map[((mapScrollX + playerX + 29) / 16)][(mapScrollY / 16 + (playerY + 15) / 16)] != 63))
          {
            if (walkSpeed < 8) {
              walkSpeed += 2;
            }
            playerX += walkSpeed;
          }
        }
        // Springboard tile under the robot
        if (((map[((mapScrollX + playerX + 8) / 16)][((mapScrollY + playerY + 16) / 16)] == 2) || 
          (map[((mapScrollX + playerX) / 16)][((mapScrollY + playerY + 16) / 16)] == 2)) && 
          (energy > 0) && (!jumping))
        {
          jumping = true;
          highJump = true;
          // A springboard starts the counter only if no rise is in progress, and the jumping test
          // above keeps it from retriggering mid-air.
          if (jumpCounter == 0) {
            jumpCounter = 7;
          }
        }
        // Code 45 in the cells 8 pixels above playerY, at the robot's left edge, middle or right
        // edge, costs 16 energy per tick through hurtSmall.
        if (((map[((mapScrollX + playerX + 14) / 16)][((mapScrollY + playerY - 8) / 16)] == 45) || 
          (map[((mapScrollX + playerX + 29) / 16)][((mapScrollY + playerY - 8) / 16)] == 45) || 
          (map[((mapScrollX + playerX) / 16)][((mapScrollY + playerY - 8) / 16)] == 45)) && 
          (energy > 0)) {
          hurtSmall();
        }
        // Overlay code 101 in the robot's feet cell, tested at its left edge and 20 pixels in,
        // costs 16 energy per tick; the sound is limited by playSound's cooldown.
        if (((overlay[((mapScrollX + playerX + 20) / 16)][((mapScrollY + playerY + 15) / 16)] == 101) || 
          (overlay[((mapScrollX + playerX) / 16)][((mapScrollY + playerY + 15) / 16)] == 101)) && 
          (energy > 0) && (!exiting) && (running))
        {
          energy -= 16;
          hitFlash = true;
          playSound(0);
        }
        // Code 58 in the robot's feet cell at its middle column is replaced by 12 so it triggers
        // once, starts an explosion there and costs 32 energy; the sound comes from the
        // explosion's first frame.
        if ((map[(mapScrollX / 16 + (playerX + 16) / 16)][(mapScrollY / 16 + (playerY + 15) / 16)] == 58) && 
          (energy > 0))
        {
          map[(mapScrollX / 16 + (playerX + 16) / 16)][(mapScrollY / 16 + (playerY + 15) / 16)] = 12;
          startExplosion(mapScrollX / 16 + (playerX + 16) / 16, mapScrollY / 16 + (playerY + 15) / 16);
          tileShift = 0;
          loseEnergy();
        }
        if (cooldown > 0) {
          cooldown -= 1;
        }
        // Each enemy walks while the cell diagonally below and ahead (column plus or minus 1, row
        // + 1) holds 3, 4 or 5, and turns when it does not. The offset grows 0, 4, 8, 12 and the
        // fourth tick steps a whole cell, so 16 pixels take four ticks.
        if (running) {
          for (int k = 0; k < enemyCount; k++)
          {
            if ((enemyState[k] == 0) && (
              (map[(enemyCol[k] + 1)][(enemyRow[k] + 1)] == 3) || 
              (map[(enemyCol[k] + 1)][(enemyRow[k] + 1)] == 4) || 
              (map[(enemyCol[k] + 1)][(enemyRow[k] + 1)] == 5)))
            {
              if (enemyAnimOffset[k] < 12)
              {
                enemyAnimOffset[k] += 4;
              }
              else
              {
                if ((k == 0) && (slot0Active)) {
                  advanceEnemy(k);
                }
                if ((k == 1) && (slot1Active)) {
                  advanceEnemy(k);
                }
                if ((k == 2) && (slot2Active)) {
                  advanceEnemy(k);
                }
                if ((k == 3) && (slot3Active)) {
                  advanceEnemy(k);
                }
                if ((k == 4) && (slot4Active)) {
                  advanceEnemy(k);
                }
                if ((k == 5) && (slot5Active)) {
                  advanceEnemy(k);
                }
                if ((k == 6) && (slot6Active)) {
                  advanceEnemy(k);
                }
                if ((k == 7) && (slot7Active)) {
                  advanceEnemy(k);
                }
                if ((k == 8) && (slot8Active)) {
                  advanceEnemy(k);
                }
              }
            } else if (enemyState[k] == 0) {
              // No ground ahead: turn to walk left; the left test below runs in the same tick with
              // the new state.
              enemyState[k] = 1;
            }
            if ((enemyState[k] == 1) && (
              (map[(enemyCol[k] - 1)][(enemyRow[k] + 1)] == 3) || 
              (map[(enemyCol[k] - 1)][(enemyRow[k] + 1)] == 4) || 
              (map[(enemyCol[k] - 1)][(enemyRow[k] + 1)] == 5)))
            {
              if (enemyAnimOffset[k] > -12)
              {
                enemyAnimOffset[k] -= 4;
              }
              else
              {
                if ((k == 0) && (slot0Active)) {
                  retreatEnemy(k);
                }
                if ((k == 1) && (slot1Active)) {
                  retreatEnemy(k);
                }
                if ((k == 2) && (slot2Active)) {
                  retreatEnemy(k);
                }
                if ((k == 3) && (slot3Active)) {
                  retreatEnemy(k);
                }
                if ((k == 4) && (slot4Active)) {
                  retreatEnemy(k);
                }
                if ((k == 5) && (slot5Active)) {
                  retreatEnemy(k);
                }
                if ((k == 6) && (slot6Active)) {
                  retreatEnemy(k);
                }
                if ((k == 7) && (slot7Active)) {
                  retreatEnemy(k);
                }
                if ((k == 8) && (slot8Active)) {
                  retreatEnemy(k);
                }
              }
            } else if (enemyState[k] == 1) {
              // No ground behind either: turn back to walk right.
              enemyState[k] = 0;
            }
          }
        }
        // While paused, ticks are counted: at 5 (about 250 ms) images are released, and at 30 the
        // loop is told to stop and the menu opens, or the options screen after the end card.
        if (!running) {
          idleFrames += 1;
        }
        if (idleFrames == 5)
        {
          unloadImages();
          System.gc();
        }
        if (idleFrames == 30)
        {
          stopThread();
          if (!levelComplete) {
            ShootRobotShoot
              .getInstance().showMenu(1);
          }
          if (levelComplete)
          {
            levelComplete = false;
            repaint();
            ShootRobotShoot
              .getInstance()
              .showOptions();
          }
        }
        // Drawing needs the images, so it is skipped from the moment unloadImages drops them.
        if ((running) && 
          (tileImages[1] != null))
        {
          renderLevel();
          repaint();
        }
        Thread.sleep(
          sleepMs);
        // Death is checked after drawing, so the frame that killed the robot is shown first;
        // cooldown is cleared once so the death sound plays, and walking and jump flags drop.
        if (energy <= 0)
        {
          if (!gameOver) {
            cooldown = 0;
            playSound(0);
          }
          gameOver = true;
          moveLeft = false;
          jumping = false;
          moveRight = false;
        }
        if (stopRequested) {
          break;
        }
      }
      catch (InterruptedException e) {}
    }
  }
  
  /**
   * Asks run to finish its current tick and exit; it does not wait for the thread.
   */
  public final void stopThread() {
    stopRequested = true;
    thread = null;
  }
  
  /**
   * Takes 16 energy with flash and sound, except while exiting or paused.
   */
  final void hurtSmall() {
    if ((!exiting) && (running)) {
      energy -= 16;
      hitFlash = true;
      playSound(0);
    }
  }
  
  /**
   * Like hurtSmall but takes 32.
   */
  final void hurtLarge() {
    if ((!exiting) && (running)) {
      energy -= 32;
      hitFlash = true;
      playSound(0);
    }
  }
  
  /**
   * Takes 32 without a sound; the explosion that comes with it plays its own.
   */
  final void loseEnergy() {
    if ((!exiting) && (running)) {
      energy -= 32;
      hitFlash = true;
    }
  }
  
  /**
   * Moves an enemy one column right by clearing its old cell in tiles and writing its code into
   * the new one, and resets its offset. It turns left when enemyX + 32 > playerX with equal screen
   * y, using the position from the last frame: enemyX 60 and playerX 80 give 92 > 80.
   */
  final void advanceEnemy(int i) {
    tiles[enemyCol[i]][enemyRow[i]] = 0;
    enemyCol[i] += 1;
    tiles[enemyCol[i]][enemyRow[i]] = enemyTiles[i];
    enemyAnimOffset[i] = 0;
    
    if ((enemyX[i] + 32 > playerX) && (playerY == enemyY[i])) {
      enemyState[i] = 1;
    }
  }
  
  /**
   * Mirror of advanceEnemy: one column left, turning right when enemyX + 32 < playerX on the same
   * screen row.
   */
  final void retreatEnemy(int i) {
    tiles[enemyCol[i]][enemyRow[i]] = 0;
    enemyCol[i] -= 1;
    tiles[enemyCol[i]][enemyRow[i]] = enemyTiles[i];
    enemyAnimOffset[i] = 0;
    
    if ((enemyX[i] + 32 < playerX) && (playerY == enemyY[i])) {
      enemyState[i] = 0;
    }
  }
  
  /**
   * Handles the cells the robot touches; skipped while loading, after game over or with no energy.
   */
  private final void checkPickups()
  {
    if ((!loading) && (!gameOver) && (energy > 0)) {
      // Code 52 at the middle column 8 pixels above playerY is the key: it becomes 53 so it is
      // taken once, and a level-specific cell in tiles gets 67, which renderLevel draws as a
      // blinking marker.
      if (map[(mapScrollX / 16 + (playerX + 16) / 16)][(mapScrollY / 16 + (playerY - 8) / 16)] == 52)
      {
        hasKey = true;
        map[(mapScrollX / 16 + (playerX + 16) / 16)][(mapScrollY / 16 + (playerY - 8) / 16)] = 53;
        playSound(1);
        switch (level)
        {
        case 1: 
          tiles[34][11] = 67;
          break;
        case 2: 
          tiles[44][29] = 67;
          break;
        case 3: 
          tiles[30][35] = 67;
          break;
        case 4: 
          tiles[40][35] = 67;
          break;
        case 5: 
          tiles[9][29] = 67;
          break;
        case 6: 
          tiles[18][35] = 67;
          break;
        case 7: 
          tiles[39][29] = 67;
          break;
        case 8: 
          tiles[19][35] = 67;
        }
      }
      // Code 38 in the feet cell at the left edge ends the level when the key is held and the
      // robot is grounded; exitTimer gives 3 ticks before nextLevel.
      if ((map[(mapScrollX / 16 + playerX / 16)][(mapScrollY / 16 + (playerY + 15) / 16)] == 38) && 
        (hasKey) && (!falling) && (!jumping))
      {
        hasKey = false;
        exiting = true;
        exitTimer = 3;
        levelEndPending = true;
        playSound(1);
      }
      // Code 55 in the robot's top cell, at its left edge or 16 pixels in, restores full energy
      // and becomes 12; it stays in place while energy is already full.
      if ((map[(mapScrollX / 16 + playerX / 16)][(mapScrollY / 16 + playerY / 16)] == 55) && 
        (energy != 94))
      {
        map[(mapScrollX / 16 + playerX / 16)][(mapScrollY / 16 + playerY / 16)] = 12;
        energy = 94;
        playSound(1);
      }
      if ((map[(mapScrollX / 16 + (playerX + 16) / 16)][(mapScrollY / 16 + playerY / 16)] == 55) && 
        (energy != 94))
      {
        map[(mapScrollX / 16 + (playerX + 16) / 16)][(mapScrollY / 16 + playerY / 16)] = 12;
        energy = 94;
        playSound(1);
      }
    }
  }
  
  /**
   * Clears hitFlash for the tick, then takes 32 energy when the robot's screen cell matches the
   * cell at camOffsetX and camOffsetY + 16; the mapScroll terms on both sides cancel, so only
   * screen cells are compared.
   */
  private final void checkHazards() {
    hitFlash = false;
    if ((!loading) && 
      (!gameOver) && (energy > 0) && 
      (!levelComplete))
    {
      if ((mapScrollX / 16 + playerX / 16 == mapScrollX / 16 + camOffsetX / 16) && 
        (mapScrollY / 16 + playerY / 16 == mapScrollY / 16 + (camOffsetY + 16) / 16) && 
        (energy > 0)) {
        hurtLarge();
      }
    }
  }
  
  /**
   * Pans left for a left walk. Away from the edge walkSpeed grows by 4 up to 8 and projectiles
   * shift right to keep their world spot; within 8 pixels of 0 it pans 4, then 2 per tick, so from
   * mapScrollX 6 one tick gives 2 and the next 0.
   */
  private final void scrollBack() {
    if (mapScrollX > 8)
    {
      if (walkSpeed < 8) {
        walkSpeed += 4;
      }
      mapScrollX -= walkSpeed;
      if (followCam) {
        camOffsetX += walkSpeed;
      }
      shiftBombsRight(walkSpeed);
      shiftShellsRight(walkSpeed);
    }
    else
    {
      if (mapScrollX > 4)
      {
        mapScrollX -= 4;
        if (followCam) {
          camOffsetX += 4;
        }
      }
      else if (mapScrollX > 0)
      {
        mapScrollX -= 2;
        if (followCam)
        {
          camOffsetX += 2;
          shiftBombsRight(2);
          shiftShellsRight(2);
        }
      }
    }
  }
  
  /**
   * Pans right for a right walk. Past 664 the step is the exact remainder so the view stops on
   * 672, for example 4 from 668; otherwise walkSpeed grows by 2 up to 8. Projectiles shift left by
   * the same amount.
   */
  private final void scrollForward()
  {
    if (mapScrollX > 664)
    {
      walkSpeed = 672 - mapScrollX;
      mapScrollX += walkSpeed;
      if (followCam) {
        camOffsetX -= walkSpeed;
      }
      shiftBombsLeft(walkSpeed);
      shiftShellsLeft(walkSpeed);
    }
    else
    {
      if (walkSpeed < 8) {
        walkSpeed += 2;
      }
      mapScrollX += walkSpeed;
      shiftBombsLeft(walkSpeed);
      shiftShellsLeft(walkSpeed);
      if (followCam) {
        camOffsetX -= walkSpeed;
      }
    }
  }
  
  /**
   * Projectiles hold screen coordinates, so each camera pan moves them the opposite way; these
   * helpers visit only the live index range and skip empty slots.
   */
  final void shiftBombsLeft(int amount) {
    for (int i = bombStart; i < bombCount; i++) {
      if (bombs[i] != null) {
        try {
          bombs[i].x -= amount;
        } catch (Exception e) {
          System.out.println("Error drawBomb");
        }
      }
    }
  }
  
  final void shiftBombsRight(int amount) {
    for (int i = bombStart; i < bombCount; i++) {
      if (bombs[i] != null) {
        try {
          bombs[i].x += amount;
        } catch (Exception e) {
          System.out.println("Error drawBomb");
        }
      }
    }
  }
  
  final void shiftShellsLeft(int amount) {
    for (int i = shellStart; i < shellCount; i++) {
      if (shells[i] != null) {
        try {
          shells[i].x -= amount;
        } catch (Exception e) {
          System.out.println("Error drawBomb");
        }
      }
    }
  }
  
  final void shiftShellsRight(int amount) {
    for (int i = shellStart; i < shellCount; i++) {
      if (shells[i] != null) {
        try {
          shells[i].x += amount;
        } catch (Exception e) {
          System.out.println("Error drawBomb");
        }
      }
    }
  }
  
  /**
   * Copies the back buffer, then draws on top in order: energy bar, level banner, game-over card,
   * story pages, end card, and last the curtain, which returns early. Paused or with the buffer
   * freed, it only fills the screen dark.
   */
  public final void paint(Graphics g) {
    if ((running) && (backBuffer != null) && (backImage != null))
    {
      if (backImage != null) {
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, used for every image in this class.
        g.drawImage(backImage, 0, 0, 20);
      }
      g.setClip(0, 0, 128, 160);
      g.setColor(0, 0, 0);
      // Black box 98x7, white outline, then a red fill as wide as energy, at most 94.
      g.fillRect(15, 5, 98, 7);
      g.setColor(255, 255, 255);
      g.drawRect(16, 6, 95, 4);
      g.setColor(255, 0, 0);
      g.fillRect(17, 7, energy, 3);
      if ((showLevel) && (!introActive))
      {
        // The banner comes from the left part of spriteImages[1] in an 82x27 window; the level is
        // zero-padded to two digits, so level 3 draws "03".
        g.setClip(23, 66, 82, 27);
        g.drawImage(spriteImages[1], 23, 66, 20);
        
        String str = "";
        if (level < 10) {
          str = "0" + level;
        }
        if (level >= 10) {
          str = "" + level;
        }
        drawDigits(g, str, 
          37, 76, 0);
      }
      if (gameOver)
      {
        g.setClip(23, 66, 82, 27);
        // Game over shows the part of the same strip 82 pixels further right, in the same window.
        g.drawImage(spriteImages[1], -59, 66, 20);
      }
      if (titleScreen) {
        drawIntroScreen(g);
      }
      if (levelComplete) {
        drawEndScreen(g);
      }
      // Two dark panels, each clipped so its inner edge sits introOffset pixels from x 64; at
      // introOffset 64 both clips are empty and the level shows.
      if (introActive) {
        g.setClip(
          0, 0, 
          64 - introOffset, 160);
        g.setColor(20, 0, 40);
        g.fillRect(0, 0, 64, 160);
        g.setClip(
          64 + introOffset, 0, 128, 160);
        g.setColor(20, 0, 40);
        g.fillRect(64, 0, 128, 160);
        return;
      }
    }
    else
    {
      g.setColor(20, 0, 40);
      g.setClip(0, 0, 128, 160);
      g.fillRect(0, 0, 128, 160);
    }
  }
  
  /**
   * Vertical counterpart, called with the amount the view moved down, so bombs keep their world
   * spot.
   */
  final void moveBombsUp(int amount) {
    for (int i = bombStart; i < bombCount; i++) {
      if (bombs[i] != null) {
        try {
          bombs[i].y -= amount;
        } catch (Exception e) {
          System.out.println("Error drawBomb");
        }
      }
    }
  }
  
  final void moveBombsDown(int amount) {
    for (int i = bombStart; i < bombCount; i++) {
      if (bombs[i] != null) {
        try {
          bombs[i].y += amount;
        } catch (Exception e) {
          System.out.println("Error drawBomb");
        }
      }
    }
  }
  
  final void moveShellsUp(int amount) {
    for (int i = shellStart; i < shellCount; i++) {
      if (shells[i] != null) {
        try {
          shells[i].y -= amount;
        } catch (Exception e) {
          System.out.println("Error drawBomb");
        }
      }
    }
  }
  
  final void moveShellsDown(int amount) {
    for (int i = shellStart; i < shellCount; i++) {
      if (shells[i] != null) {
        try {
          shells[i].y += amount;
        } catch (Exception e) {
          System.out.println("Error drawBomb");
        }
      }
    }
  }
  
  /**
   * Ground test and fall while the map scrolls. Only when the feet line up with a cell boundary
   * ((mapScrollY + playerY + 16) % 16 == 0) does it look for codes 3, 4 or 5 in the row below, at
   * columns near the robot's edges for its facing. Ground stops the fall, ends a diagonal jump's
   * movement and turns airborne poses back to standing; otherwise falling is set and the view
   * drops 8, with projectiles moved up to match.
   */
  final void fallAndScroll() {
    if (!jumping) {
      try {
        if (((mapScrollY + playerY + 16) % 16 == 0) && 
          ((playerState == 18) || 
          (playerState == 9) || 
          (playerState == 6) || 
          (playerState == 7) || 
          (playerState == 8)) && (
          (map[((mapScrollX + playerX + 25) / 16)][
          ((mapScrollY + playerY + 16) / 16)] == 3) || 
          (map[((mapScrollX + playerX + 25) / 16)][
          ((mapScrollY + playerY + 16) / 16)] == 4) || 
          (map[((mapScrollX + playerX + 25) / 16)][
          ((mapScrollY + playerY + 16) / 16)] == 5) || 
          (map[((mapScrollX + playerX + 6) / 16)][
          ((mapScrollY + playerY + 16) / 16)] == 3) || 
          (map[((mapScrollX + playerX + 6) / 16)][
          ((mapScrollY + playerY + 16) / 16)] == 4) || 
          (map[((mapScrollX + playerX + 6) / 16)][
          ((mapScrollY + playerY + 16) / 16)] == 5))) {
          falling = false;
          if (jumpingSideways)
          {
            moveLeft = false;
            moveRight = false;
          }
          if (playerState == 13) {
            playerState = 0;
          }
          if (playerState == 18) {
            playerState = 5;
          }
        } else if (((mapScrollY + playerY + 16) % 16 != 0) || (
          (map[((mapScrollX + playerX + 25) / 16)][
          ((mapScrollY + playerY + 16) / 16)] != 3) && 
          (map[((mapScrollX + playerX + 25) / 16)][
          ((mapScrollY + playerY + 16) / 16)] != 4) && 
          (map[((mapScrollX + playerX + 25) / 16)][
          ((mapScrollY + playerY + 16) / 16)] != 5) && 
          (map[((mapScrollX + playerX + 8) / 16)][
          ((mapScrollY + playerY + 16) / 16)] != 3) && 
          (map[((mapScrollX + playerX + 8) / 16)][
          ((mapScrollY + playerY + 16) / 16)] != 4) && 
          (map[((mapScrollX + playerX + 8) / 16)][
          ((mapScrollY + playerY + 16) / 16)] != 5))) {
          falling = true;
        }
        if (((mapScrollY + playerY + 16) % 16 == 0) && 
          ((playerState == 13) || 
          (playerState == 4) || 
          (playerState == 1) || 
          (playerState == 2) || 
          (playerState == 3)) && (
          (map[((mapScrollX + playerX + 29) / 16)][
          ((mapScrollY + playerY + 16) / 16)] == 3) || 
          (map[((mapScrollX + playerX + 11) / 16)][
          ((mapScrollY + playerY + 16) / 16)] == 3) || 
          (map[((mapScrollX + playerX + 11) / 16)][
          ((mapScrollY + playerY + 16) / 16)] == 4) || 
          (map[((mapScrollX + playerX + 11) / 16)][
          ((mapScrollY + playerY + 16) / 16)] == 5) || 
          (map[((mapScrollX + playerX + 6) / 16)][
          ((mapScrollY + playerY + 16) / 16)] == 3) || 
          (map[((mapScrollX + playerX + 6) / 16)][
          ((mapScrollY + playerY + 16) / 16)] == 4) || 
          (map[((mapScrollX + playerX + 6) / 16)][
          ((mapScrollY + playerY + 16) / 16)] == 5))) {
          falling = false;
          if (jumpingSideways)
          {
            moveLeft = false;
            moveRight = false;
          }
          if (playerState == 13) {
            playerState = 0;
          }
          if (playerState == 18) {
            playerState = 5;
          }
        } else if (((mapScrollY + playerY + 16) % 16 != 0) || (
          (map[((mapScrollX + playerX + 29) / 16)][
          ((mapScrollY + playerY + 16) / 16)] != 3) && 
          (map[((mapScrollX + playerX + 11) / 16)][
          ((mapScrollY + playerY + 16) / 16)] != 3) && 
          (map[((mapScrollX + playerX + 11) / 16)][
          ((mapScrollY + playerY + 16) / 16)] != 4) && 
          (map[((mapScrollX + playerX + 11) / 16)][
          ((mapScrollY + playerY + 16) / 16)] != 5) && 
          (map[((mapScrollX + playerX + 6) / 16)][
          ((mapScrollY + playerY + 16) / 16)] != 3) && 
          (map[((mapScrollX + playerX + 6) / 16)][
          ((mapScrollY + playerY + 16) / 16)] != 4) && 
          (map[((mapScrollX + playerX + 6) / 16)][
          ((mapScrollY + playerY + 16) / 16)] != 5))) {
          falling = true;
        }
      } catch (Exception e) {
        System.out.println("Error down");
      }
      // Falling turns walking poses into the airborne pose of the same facing.
      if (falling)
      {
        if ((playerState > 4) && (playerState != 13)) {
          playerState = 18;
        }
        if (playerState < 5) {
          playerState = 13;
        }
        mapScrollY += 8;
        try
        {
          moveBombsUp(8);
          moveShellsUp(8);
        } catch (Exception e) {
          System.out.println("Error down");
        }
        if (followCam) {
          camOffsetY -= 8;
        }
      }
    }
  }
  
  /**
   * Same ground test as fallAndScroll, used at the top edge where the view cannot move, so a fall
   * moves the robot 8 pixels down the screen instead.
   */
  final void fallInPlace() {
    if (!jumping)
    {
      if (((mapScrollY + playerY + 16) % 16 == 0) && 
        ((playerState == 18) || 
        (playerState == 9) || 
        (playerState == 6) || 
        (playerState == 7) || 
        (playerState == 8)) && (
        (map[((mapScrollX + playerX + 25) / 16)][
        ((mapScrollY + playerY + 16) / 16)] == 3) || 
        (map[((mapScrollX + playerX + 25) / 16)][
        ((mapScrollY + playerY + 16) / 16)] == 4) || 
        (map[((mapScrollX + playerX + 25) / 16)][
        ((mapScrollY + playerY + 16) / 16)] == 5) || 
        (map[((mapScrollX + playerX + 6) / 16)][
        ((mapScrollY + playerY + 16) / 16)] == 3) || 
        (map[((mapScrollX + playerX + 6) / 16)][
        ((mapScrollY + playerY + 16) / 16)] == 4) || 
        (map[((mapScrollX + playerX + 6) / 16)][
        ((mapScrollY + playerY + 16) / 16)] == 5))) {
        falling = false;
        if (jumpingSideways)
        {
          moveLeft = false;
          moveRight = false;
        }
        if (playerState == 13) {
          playerState = 0;
        }
        if (playerState == 18) {
          playerState = 5;
        }
      } else if (((mapScrollY + playerY + 16) % 16 != 0) || (
        (map[((mapScrollX + playerX + 25) / 16)][
        ((mapScrollY + playerY + 16) / 16)] != 3) && 
        (map[((mapScrollX + playerX + 25) / 16)][
        ((mapScrollY + playerY + 16) / 16)] != 4) && 
        (map[((mapScrollX + playerX + 25) / 16)][
        ((mapScrollY + playerY + 16) / 16)] != 5) && 
        (map[((mapScrollX + playerX + 8) / 16)][
        ((mapScrollY + playerY + 16) / 16)] != 3) && 
        (map[((mapScrollX + playerX + 8) / 16)][
        ((mapScrollY + playerY + 16) / 16)] != 4) && 
        (map[((mapScrollX + playerX + 8) / 16)][
        ((mapScrollY + playerY + 16) / 16)] != 5))) {
        falling = true;
      }
      if (((mapScrollY + playerY + 16) % 16 == 0) && 
        ((playerState == 13) || 
        (playerState == 4) || 
        (playerState == 1) || 
        (playerState == 2) || 
        (playerState == 3)) && (
        (map[((mapScrollX + playerX + 29) / 16)][
        ((mapScrollY + playerY + 16) / 16)] == 3) || 
        (map[((mapScrollX + playerX + 11) / 16)][
        ((mapScrollY + playerY + 16) / 16)] == 3) || 
        (map[((mapScrollX + playerX + 11) / 16)][
        ((mapScrollY + playerY + 16) / 16)] == 4) || 
        (map[((mapScrollX + playerX + 11) / 16)][
        ((mapScrollY + playerY + 16) / 16)] == 5) || 
        (map[((mapScrollX + playerX + 6) / 16)][
        ((mapScrollY + playerY + 16) / 16)] == 3) || 
        (map[((mapScrollX + playerX + 6) / 16)][
        ((mapScrollY + playerY + 16) / 16)] == 4) || 
        (map[((mapScrollX + playerX + 6) / 16)][
        ((mapScrollY + playerY + 16) / 16)] == 5))) {
        falling = false;
        if (jumpingSideways)
        {
          moveLeft = false;
          moveRight = false;
        }
        if (playerState == 13) {
          playerState = 0;
        }
        if (playerState == 18) {
          playerState = 5;
        }
      } else if (((mapScrollY + playerY + 16) % 16 != 0) || (
        (map[((mapScrollX + playerX + 29) / 16)][
        ((mapScrollY + playerY + 16) / 16)] != 3) && 
        (map[((mapScrollX + playerX + 11) / 16)][
        ((mapScrollY + playerY + 16) / 16)] != 3) && 
        (map[((mapScrollX + playerX + 11) / 16)][
        ((mapScrollY + playerY + 16) / 16)] != 4) && 
        (map[((mapScrollX + playerX + 11) / 16)][
        ((mapScrollY + playerY + 16) / 16)] != 5) && 
        (map[((mapScrollX + playerX + 6) / 16)][
        ((mapScrollY + playerY + 16) / 16)] != 3) && 
        (map[((mapScrollX + playerX + 6) / 16)][
        ((mapScrollY + playerY + 16) / 16)] != 4) && 
        (map[((mapScrollX + playerX + 6) / 16)][
        ((mapScrollY + playerY + 16) / 16)] != 5))) {
        falling = true;
      }
      if (falling)
      {
        if ((playerState > 4) && (playerState != 13)) {
          playerState = 18;
        }
        if (playerState < 5) {
          playerState = 13;
        }
        playerY += 8;
      }
    }
  }
  
  /**
   * Steps the walk cycle once per drawn frame: left poses go 1, 2, 3, 4, 1 and right poses 6 to 9;
   * nothing changes in the air, and while exiting the robot stays in its standing pose.
   */
  final void advanceWalkFrame() {
    if ((moveLeft) && (!falling) && (!jumping))
    {
      if (playerState < 4) {
        playerState += 1;
      } else {
        playerState = 1;
      }
      if (exiting) {
        playerState = 0;
      }
    }
    if ((moveRight) && (!falling) && (!jumping))
    {
      if (playerState < 9) {
        playerState += 1;
      } else {
        playerState = 6;
      }
      if (exiting) {
        playerState = 5;
      }
    }
  }
  
  /**
   * Each bomb shows an 8x8 window of spriteImages[0] starting 11 pixels into the strip; the first
   * 11 pixels hold the muzzle flash.
   */
  public final void drawBombs(Graphics g)
  {
    for (int i = bombStart; i < bombCount; i++) {
      if (bombs[i] != null)
      {
        g.setClip(bombs[i].x, bombs[i].y, 8, 8);
        g.drawImage(spriteImages[0], 
          bombs[i].x - 11, bombs[i].y, 20);
      }
    }
  }
  
  /**
   * Draws the robot frame for playerState into a 29x47 window whose top is 31 pixels above
   * playerY, then any muzzle flash. While hitFlash or transition is set it draws on alternate
   * calls only, which makes it flicker, and skips drawing in that state while exiting. Drawing
   * also advances the walk cycle.
   */
  public final void drawPlayer(Graphics g)
  {
    try
    {
      if ((hitFlash) || (transition)) {
        if (!exiting) {
          if (animToggle == 0)
          {
            if (playerState < 10)
            {
              g.setClip(playerX, playerY - 16 - 15, 29, 47);
              g.drawImage(spriteImages[4], 
                playerX - frameOffsets[playerState], 
                playerY - 16 - 15, 20);
              advanceWalkFrame();
            }
            else
            {
              g.setClip(playerX, playerY - 16 - 15, 29, 47);
              g.drawImage(spriteImages[4], 
                playerX - frameOffsets[(playerState - 10)], 
                playerY - 16 - 15, 20);
              advanceWalkFrame();
            }
            animToggle = 1;
          }
          else
          {
            animToggle = 0;
          }
        }
      } else {
        if (playerState < 10)
        {
          g.setClip(playerX, playerY - 16 - 15, 29, 47);
          g.drawImage(spriteImages[4], 
            playerX - frameOffsets[playerState], 
            playerY - 16 - 15, 20);
          advanceWalkFrame();
        }
        else
        {
          g.setClip(playerX, playerY - 16 - 15, 29, 47);
          g.drawImage(spriteImages[4], 
            playerX - frameOffsets[(playerState - 10)], 
            playerY - 16 - 15, 20);
          advanceWalkFrame();
        }
      }
      if (shotLeft)
      {
        int j = 0;
        int i = 0;
        // Airborne or walking left, the flash moves 2 left and 3 up to follow the raised shot.
        if ((playerState == 13) || (moveLeft))
        {
          j = -2;
          i = -3;
        }
        g.setClip(j + (playerX - 9), i + (playerY - 10), 11, 8);
        g.drawImage(spriteImages[0], 
          playerX - 9 + j, playerY - 10 + i, 20);
        shotLeft = false;
      }
      if (shotRight)
      {
        int j = 0;
        int i = 0;
        if ((playerState == 18) || (moveRight))
        {
          j = 1;
          i = -2;
        }
        g.setClip(j + (playerX + 27), i + (playerY - 10), 11, 8);
        g.drawImage(spriteImages[0], 
          j + (playerX + 27 - 27), i + (playerY - 10), 20);
        shotRight = false;
      }
      // Counts up to 3 while the exit is in progress.
      if ((exiting) && (exitAnim < 3)) {
        exitAnim += 1;
      }
    }
    catch (Exception e)
    {
      System.out.println("Error DrawImage");
    }
  }
  
  /**
   * Draws explosion frames from tiles: codes 50, 51 and 52 pick 34-pixel frames at offsets 0, 34
   * and 68 in spriteImages[12], placed 6 pixels left and 17 above the cell. The first frame also
   * plays sound 4, clearing cooldown so it is not blocked.
   */
  public final void drawSpecialTiles(Graphics g)
  {
    for (int i = 0; i < 10; i++) {
      for (int j = 0; j < 13; j++) {
        // Same 10-by-13 cell window and bounds test as in renderLevel.
        if ((mapScrollY / 16 + j < 40) && 
          (mapScrollY / 16 + j > -1) && 
          (mapScrollX / 16 + i < 50) && 
          (tiles[(mapScrollX / 16 + i)][(mapScrollY / 16 + j)] != 0)) {
          switch (tiles[(mapScrollX / 16 + i)][(mapScrollY / 16 + j)])
          {
          case 50: 
            g.setClip(
              i * 16 - mapScrollX % 16 + tileShift - 6, 
              j * 16 - mapScrollY % 16 - 17 - spriteBob, 34, 34);
            
            g.drawImage(spriteImages[12], 
              i * 16 - mapScrollX % 16 + tileShift - 6, 
              j * 16 - mapScrollY % 16 - 17 - spriteBob, 20);
            if (!gameOver)
            {
              cooldown = 0;
              playSound(4);
            }
            break;
          case 51: 
            g.setClip(
              i * 16 - mapScrollX % 16 + tileShift - 6, 
              j * 16 - mapScrollY % 16 - 17 - spriteBob, 34, 34);
            
            g.drawImage(spriteImages[12], 
              i * 16 - mapScrollX % 16 - 34 + tileShift - 6, 
              j * 16 - mapScrollY % 16 - 17 - spriteBob, 20);
            break;
          case 52: 
            g.setClip(
              i * 16 - mapScrollX % 16 + tileShift - 6, 
              j * 16 - mapScrollY % 16 - 17 - spriteBob, 34, 34);
            
            g.drawImage(spriteImages[12], 
              i * 16 - mapScrollX % 16 - 68 + tileShift - 6, 
              j * 16 - mapScrollY % 16 - 17 - spriteBob, 20);
            
            spriteBob = 5;
          }
        }
      }
    }
  }
  
  /**
   * Draws overlay cells over everything else: code 101 from spriteImages[9] and pillar codes 1 to
   * 6 from edgeImages.
   */
  public final void drawFloorTiles(Graphics g)
  {
    for (int i = 0; i < 10; i++) {
      for (int j = 0; j < 13; j++) {
        if ((mapScrollY / 16 + j < 40) && 
          (mapScrollY / 16 + j > -1) && 
          (mapScrollX / 16 + i < 50) && 
          (overlay[(mapScrollX / 16 + i)][(mapScrollY / 16 + j)] != 0)) {
          switch (overlay[(mapScrollX / 16 + i)][(mapScrollY / 16 + j)])
          {
          case 101: 
            g.setClip(
              i * 16 - mapScrollX % 16, 
              j * 16 - mapScrollY % 16, 16, 16);
            
            g.drawImage(spriteImages[9], 
              i * 16 - mapScrollX % 16, 
              j * 16 - mapScrollY % 16, 20);
            break;
          }
          if ((overlay[(mapScrollX / 16 + i)][(mapScrollY / 16 + j)] > 0) && 
            (overlay[(mapScrollX / 16 + i)][(mapScrollY / 16 + j)] < 7))
          {
            g.setClip(
              i * 16 - mapScrollX % 16, 
              j * 16 - mapScrollY % 16, 16, 16);
            
            g.drawImage(edgeImages[overlay[(mapScrollX / 16 + i)][(mapScrollY / 16 + j)]], 
              i * 16 - mapScrollX % 16, 
              j * 16 - mapScrollY % 16, 20);
          }
        }
      }
    }
  }
  
  /**
   * Builds the frame in the back buffer in layers: terrain from map, then enemies and animations
   * from tiles, then the robot, projectiles, explosions and overlay. A cell lands at cell * 16
   * minus the camera's offset within a cell: with mapScrollX 40, column 2 is drawn at x -8.
   */
  public final void renderLevel()
  {
    if (tileImages[1] != null)
    {
      backBuffer.setClip(0, 0, 128, 160);
      for (int i = 0; i < 10; i++) {
        for (int j = 0; j < 13; j++) {
          // The window is 10 columns by 13 rows from the camera's cell, enough to cover partial
          // cells; cells past column 49 or row 39 are skipped, so at mapScrollX 672 columns 42 to
          // 49 fill the screen and i = 8 and 9 are dropped.
          if ((mapScrollY / 16 + j < 40) && 
            (mapScrollY / 16 + j > -1) && 
            (mapScrollX / 16 + i < 50) && 
            (map[(mapScrollX / 16 + i)][(mapScrollY / 16 + j)] != 0) && 
            (map[(mapScrollX / 16 + i)][(mapScrollY / 16 + j)] != 40) && 
            (map[(mapScrollX / 16 + i)][(mapScrollY / 16 + j)] != 46) && 
            (map[(mapScrollX / 16 + i)][(mapScrollY / 16 + j)] != 47) && 
            (map[(mapScrollX / 16 + i)][(mapScrollY / 16 + j)] != 48) && 
            (map[(mapScrollX / 16 + i)][(mapScrollY / 16 + j)] != 54) && 
            (map[(mapScrollX / 16 + i)][(mapScrollY / 16 + j)] != 56) && 
            (map[(mapScrollX / 16 + i)][(mapScrollY / 16 + j)] != 59) && 
            (map[(mapScrollX / 16 + i)][(mapScrollY / 16 + j)] != 64))
          {
            // Codes outside 0 to 65 are not drawn, including the -1 stored for bytes past the end
            // of the map file.
            if ((map[(mapScrollX / 16 + i)][(mapScrollY / 16 + j)] > -1) && 
              (map[(mapScrollX / 16 + i)][(mapScrollY / 16 + j)] <= 65) && 
              (map[(mapScrollX / 16 + i)][(mapScrollY / 16 + j)] != 45))
            {
              backBuffer.drawImage(tileImages[map[(mapScrollX / 16 + i)][(mapScrollY / 16 + j)]], 
                i * 16 - mapScrollX % 16, j * 16 - mapScrollY % 16, 20);
            }
            // Code 45 is drawn as tile 12 with tile 45 on top, shifted 0 or -2 pixels by waterAnim
            // / 8.
            if ((map[(mapScrollX / 16 + i)][(mapScrollY / 16 + j)] > -1) && 
              (map[(mapScrollX / 16 + i)][(mapScrollY / 16 + j)] <= 65) && 
              (map[(mapScrollX / 16 + i)][(mapScrollY / 16 + j)] == 45))
            {
              if (waterAnim == 0) {
                waterAnim = -16;
              } else {
                waterAnim = 0;
              }
              backBuffer.drawImage(tileImages[12], 
                i * 16 - mapScrollX % 16, j * 16 - mapScrollY % 16, 20);
              
              backBuffer.drawImage(tileImages[45], 
                i * 16 - mapScrollX % 16, j * 16 - mapScrollY % 16 + waterAnim / 8, 20);
            }
          }
        }
      }
      for (int i = 0; i < 10; i++) {
        for (int j = 0; j < 13; j++) {
          if ((mapScrollY / 16 + j < 40) && 
            (mapScrollY / 16 + j > -1) && 
            (mapScrollX / 16 + i < 50) && 
            (tiles[(mapScrollX / 16 + i)][(mapScrollY / 16 + j)] != 0)) {
            // Codes 11 to 19 give the enemy index k; the next switch uses k only for those codes.
            int k = 0;
            switch (tiles[(mapScrollX / 16 + i)][(mapScrollY / 16 + j)])
            {
            case 11: 
              k = 0;
              break;
            case 12: 
              k = 1;
              break;
            case 13: 
              k = 2;
              break;
            case 14: 
              k = 3;
              break;
            case 15: 
              k = 4;
              break;
            case 16: 
              k = 5;
              break;
            case 17: 
              k = 6;
              break;
            case 18: 
              k = 7;
              break;
            case 19: 
              k = 8;
            }
            switch (tiles[(mapScrollX / 16 + i)][(mapScrollY / 16 + j)])
            {
            case 11: 
            case 12: 
            case 13: 
            case 14: 
            case 15: 
            case 16: 
            case 17: 
            case 18: 
            case 19: 
              // The screen position is saved for advanceEnemy and retreatEnemy, and the enemy may
              // fire from 12 pixels above its cell row.
              enemyX[k] = (i * 16 - mapScrollX % 16 + enemyAnimOffset[k]);
              enemyY[k] = (j * 16 - mapScrollY % 16);
              if (enemyState[k] == 0)
              {
                backBuffer.setClip(
                  i * 16 - mapScrollX % 16 + enemyAnimOffset[k], 
                  j * 16 - mapScrollY % 16 - 31, 29, 47);
                
                backBuffer.drawImage(spriteImages[6], 
                  i * 16 - mapScrollX % 16 + enemyAnimOffset[k] - walkOffsetsRight[(enemyAnimOffset[k] / 4)], 
                  j * 16 - mapScrollY % 16 - 31, 20);
                
                fireShell(
                  i * 16 - mapScrollX % 16 + enemyAnimOffset[k], 
                  j * 16 - mapScrollY % 16 - 12, enemyState[k]);
              }
              if (enemyState[k] == 1)
              {
                backBuffer.setClip(
                  i * 16 - mapScrollX % 16 + enemyAnimOffset[k], 
                  j * 16 - mapScrollY % 16 - 31, 29, 47);
                
                backBuffer.drawImage(spriteImages[6], 
                  i * 16 - mapScrollX % 16 + enemyAnimOffset[k] - walkOffsetsLeft[(-1 * enemyAnimOffset[k] / 4)], 
                  j * 16 - mapScrollY % 16 - 31, 20);
                
                fireShell(
                  i * 16 - mapScrollX % 16 + enemyAnimOffset[k], 
                  j * 16 - mapScrollY % 16 - 12, enemyState[k]);
              }
              break;
            }
            switch (tiles[(mapScrollX / 16 + i)][(mapScrollY / 16 + j)])
            {
            // coinFrame counts 0 to 8 and the marker shows for 0 to 3, so with one marker on
            // screen it is visible 4 ticks in every 9.
            case 67: 
              if (coinFrame < 4)
              {
                backBuffer.setClip(
                  i * 16 - mapScrollX % 16 + 10, 
                  j * 16 - mapScrollY % 16 - 4, 11, 11);
                
                backBuffer.drawImage(spriteImages[3], 
                  i * 16 - mapScrollX % 16 + 10, 
                  j * 16 - mapScrollY % 16 - 4, 20);
              }
              if (coinFrame < 8) {
                coinFrame++;
              } else {
                coinFrame = 0;
              }
              break;
            // Codes 70, 71 and 72 rewrite themselves each frame to loop three 15-pixel frames from
            // spriteImages[10]; codes 80 to 82 play three 30-pixel frames from spriteImages[7]
            // once and then clear the cell.
            case 70: 
              backBuffer.setClip(
                i * 16 - mapScrollX % 16, 
                j * 16 - mapScrollY % 16 - 16, 15, 26);
              
              backBuffer.drawImage(spriteImages[10], 
                i * 16 - mapScrollX % 16, 
                j * 16 - mapScrollY % 16 - 16, 20);
              
              tiles[(mapScrollX / 16 + i)][(mapScrollY / 16 + j)] = 71;
              break;
            case 71: 
              backBuffer.setClip(
                i * 16 - mapScrollX % 16, 
                j * 16 - mapScrollY % 16 - 16, 15, 26);
              
              backBuffer.drawImage(spriteImages[10], 
                i * 16 - mapScrollX % 16 - 15, 
                j * 16 - mapScrollY % 16 - 16, 20);
              
              tiles[(mapScrollX / 16 + i)][(mapScrollY / 16 + j)] = 72;
              break;
            case 72: 
              backBuffer.setClip(
                i * 16 - mapScrollX % 16, 
                j * 16 - mapScrollY % 16 - 16, 15, 26);
              
              backBuffer.drawImage(spriteImages[10], 
                i * 16 - mapScrollX % 16 - 30, 
                j * 16 - mapScrollY % 16 - 16, 20);
              
              tiles[(mapScrollX / 16 + i)][(mapScrollY / 16 + j)] = 70;
              break;
            case 80: 
              backBuffer.setClip(
                i * 16 - mapScrollX % 16 - 5, 
                j * 16 - mapScrollY % 16 - 5, 30, 29);
              
              backBuffer.drawImage(spriteImages[7], 
                i * 16 - mapScrollX % 16, 
                j * 16 - mapScrollY % 16 - 5, 20);
              
              tiles[(mapScrollX / 16 + i)][(mapScrollY / 16 + j)] = 81;
              break;
            case 81: 
              backBuffer.setClip(
                i * 16 - mapScrollX % 16 - 5, 
                j * 16 - mapScrollY % 16 - 5, 30, 29);
              
              backBuffer.drawImage(spriteImages[7], 
                i * 16 - mapScrollX % 16 - 30, 
                j * 16 - mapScrollY % 16 - 5, 20);
              
              tiles[(mapScrollX / 16 + i)][(mapScrollY / 16 + j)] = 82;
              break;
            case 82: 
              backBuffer.setClip(
                i * 16 - mapScrollX % 16 - 5, 
                j * 16 - mapScrollY % 16 - 5, 30, 29);
              
              backBuffer.drawImage(spriteImages[7], 
                i * 16 - mapScrollX % 16 - 60, 
                j * 16 - mapScrollY % 16 - 5, 20);
              
              tiles[(mapScrollX / 16 + i)][(mapScrollY / 16 + j)] = 0;
            }
          }
        }
      }
      // Errors in these layers are logged, so the tick still reaches repaint.
      try
      {
        if (!gameOver) {
          drawPlayer(backBuffer);
        }
        drawBombs(backBuffer);
        drawShells(backBuffer);
        drawSpecialTiles(backBuffer);
        drawFloorTiles(backBuffer);
      }
      catch (Exception e) {
        System.out.println("Error bg");
      }
    }
  }
  
  /**
   * Turns key presses into flags for the tick thread; most actions are refused during the curtain,
   * story, end screen, exit, game over or camera recentring.
   */
  protected final void keyPressed(int keyCode)
  {
    // Star or key code -76 pauses; run then counts idleFrames until it frees images and returns to
    // the menu.
    if (((keyCode == KEY_STAR) || (keyCode == -76)) && 
      (!gameOver) && 
      (!introActive) && 
      (!levelComplete) && 
      (running))
    {
      running = false;
      repaint();
    }
    // Keys 1 and 3 start a diagonal jump left or right, with jumpingSideways so that landing
    // clears the movement.
    if ((keyCode == KEY_NUM1) && 
      (!falling) && 
      (jumpCounter == 0) && 
      (!gameOver) && 
      (!introActive) && 
      (!titleScreen) && 
      (!exiting) && 
      (!levelComplete) && 
      (!keyLocked) && 
      (!lookingDown))
    {
      jumping = true;
      jumpCounter = 7;
      playerState = 13;
      jumpingSideways = true;
      moveLeft = true;
    }
    if ((keyCode == KEY_NUM3) && 
      (!falling) && 
      (jumpCounter == 0) && 
      (!gameOver) && 
      (!introActive) && 
      (!titleScreen) && 
      (!exiting) && 
      (!levelComplete) && 
      (!keyLocked) && 
      (!lookingDown))
    {
      jumping = true;
      jumpCounter = 7;
      jumpingSideways = true;
      playerState = 18;
      moveRight = true;
    }
    switch (getGameAction(keyCode))
    {
    // UP starts a straight jump of 7 rise steps and keeps the facing through the airborne pose.
    case UP: 
      if ((!falling) && 
        (jumpCounter == 0) && 
        (!gameOver) && 
        (!introActive) && 
        (!titleScreen) && 
        (!exiting) && 
        (running) && 
        (!levelComplete) && 
        (!keyLocked) && 
        (!lookingDown))
      {
        jumping = true;
        jumpCounter = 7;
        if (playerState > 4) {
          playerState = 18;
        }
        if (playerState < 5) {
          playerState = 13;
        }
      }
      break;
    // Walking starts only if the other direction is not held; in the air it just sets the airborne
    // pose.
    case LEFT: 
      if ((!gameOver) && 
        (!introActive) && 
        (!titleScreen) && 
        (!exiting) && 
        (running) && 
        (!levelComplete) && 
        (!keyLocked) && 
        (!moveRight) && 
        (!lookingDown))
      {
        moveLeft = true;
        if ((!jumping) && (!falling)) {
          playerState = 1;
        } else {
          playerState = 13;
        }
      }
      break;
    case RIGHT: 
      if ((!gameOver) && 
        (!introActive) && 
        (!titleScreen) && 
        (!exiting) && 
        (running) && 
        (!levelComplete) && 
        (!keyLocked) && 
        (!moveLeft) && 
        (!lookingDown))
      {
        moveRight = true;
        if ((!jumping) && (!falling)) {
          playerState = 6;
        } else {
          playerState = 18;
        }
      }
      break;
    // Looking down is only allowed standing still with no walk held.
    case DOWN: 
      if ((!jumping) && 
        (!falling) && 
        (!gameOver) && 
        (!introActive) && 
        (!titleScreen) && 
        (!exiting) && 
        (running) && 
        (!levelComplete) && 
        (!keyLocked) && 
        (!moveLeft) && 
        (!moveRight)) {
        lookingDown = true;
      }
      break;
    // FIRE does several jobs: on the end screen it pauses, which leads run to the options screen;
    // on the story it turns pages; after game over it restarts the level; otherwise, while not
    // walking, it starts firing.
    case FIRE: 
      if (levelComplete) {
        if (running) {
          running = false;
        }
      }
      if (titleScreen) {
        if (screenPage < 2) {
          screenPage++;
        } else {
          titleScreen = false;
        }
      }
      if (gameOver)
      {
        sleepMs = 3000;
        resetPlayer();
      }
      if ((!gameOver) && 
        (!titleScreen) && 
        (!levelComplete) && 
        (!moveLeft) && 
        (!moveRight)) {
        firing = true;
      }
    }
  }
  
  /**
   * Any release stops walking, firing and looking down, resets walkSpeed and returns a grounded
   * robot to the standing pose of its facing; a jump in progress keeps its pose. Ending a
   * look-down locks keys until run finishes scrolling back.
   */
  protected final void keyReleased(int keyCode)
  {
    walkSpeed = 0;
    if (lookingDown) {
      keyLocked = true;
    }
    lookingDown = false;
    moveLeft = false;
    moveRight = false;
    jumpingSideways = false;
    if ((playerState > 4) && (!jumping) && (!falling)) {
      playerState = 5;
    }
    if ((playerState < 5) && (!jumping) && (!falling)) {
      playerState = 0;
    }
    firing = false;
  }
  
  /**
   * Applies one rise step per tick by scrolling the view up, chosen by jumpCounter from 7 down to
   * 1. Normal steps are 28, 7, 6, 5, 4, 3, 3 (56 pixels); a springboard jump uses 56, 23, 10, 9,
   * 8, 3, 3 (112). The tests run from 1 up to 7, so the lowered counter cannot match a later test
   * and one step fires per call; at 1 the jump ends and the ground test takes over.
   */
  final void scrollUpSteps()
  {
    if (!highJump)
    {
      if (jumpCounter == 1)
      {
        jumpCounter = 0;
        mapScrollY -= 3;
        jumping = false;
        if (followCam) {
          camOffsetY += 3;
        }
        dropAmount = 3;moveBombsDown(3);
        moveShellsDown(3);
      }
      if (jumpCounter == 2)
      {
        jumpCounter = 1;
        mapScrollY -= 3;
        if (followCam) {
          camOffsetY += 3;
        }
        dropAmount = 3;moveBombsDown(3);
        moveShellsDown(3);
      }
      if (jumpCounter == 3)
      {
        jumpCounter = 2;
        mapScrollY -= 4;
        if (followCam) {
          camOffsetY += 4;
        }
        dropAmount = 4;moveBombsDown(4);
        moveShellsDown(4);
      }
      if (jumpCounter == 4)
      {
        jumpCounter = 3;
        mapScrollY -= 5;
        if (followCam) {
          camOffsetY += 5;
        }
        dropAmount = 5;moveBombsDown(5);
        moveShellsDown(5);
      }
      if (jumpCounter == 5)
      {
        jumpCounter = 4;
        mapScrollY -= 6;
        if (followCam) {
          camOffsetY += 6;
        }
        dropAmount = 6;moveBombsDown(6);
        moveShellsDown(6);
      }
      if (jumpCounter == 6)
      {
        jumpCounter = 5;
        mapScrollY -= 7;
        if (followCam) {
          camOffsetY += 7;
        }
        dropAmount = 7;moveBombsDown(7);
        moveShellsDown(7);
      }
      if (jumpCounter == 7)
      {
        jumpCounter = 6;
        mapScrollY -= 28;
        if (followCam) {
          camOffsetY += 28;
        }
        dropAmount = 28;moveBombsDown(28);
        moveShellsDown(28);
      }
    }
    else
    {
      if (jumpCounter == 1)
      {
        jumpCounter = 0;
        mapScrollY -= 3;
        jumping = false;
        highJump = false;
        if (followCam) {
          camOffsetY += 3;
        }
        dropAmount = 3;moveBombsDown(3);
        moveShellsDown(3);
      }
      if (jumpCounter == 2)
      {
        jumpCounter = 1;
        mapScrollY -= 3;
        if (followCam) {
          camOffsetY += 3;
        }
        dropAmount = 3;moveBombsDown(3);
        moveShellsDown(3);
      }
      if (jumpCounter == 3)
      {
        jumpCounter = 2;
        mapScrollY -= 8;
        if (followCam) {
          camOffsetY += 8;
        }
        dropAmount = 8;moveBombsDown(8);
        moveShellsDown(8);
      }
      if (jumpCounter == 4)
      {
        jumpCounter = 3;
        mapScrollY -= 9;
        if (followCam) {
          camOffsetY += 9;
        }
        dropAmount = 9;moveBombsDown(9);
        moveShellsDown(9);
      }
      if (jumpCounter == 5)
      {
        jumpCounter = 4;
        mapScrollY -= 10;
        if (followCam) {
          camOffsetY += 10;
        }
        dropAmount = 10;moveBombsDown(10);
        moveShellsDown(10);
      }
      if (jumpCounter == 6)
      {
        jumpCounter = 5;
        mapScrollY -= 23;
        if (followCam) {
          camOffsetY += 23;
        }
        dropAmount = 23;moveBombsDown(23);
        moveShellsDown(23);
      }
      if (jumpCounter == 7)
      {
        jumpCounter = 6;
        mapScrollY -= 56;
        if (followCam) {
          camOffsetY += 56;
        }
        dropAmount = 56;moveBombsDown(56);
        moveShellsDown(56);
      }
    }
  }
  
  /**
   * Same normal rise table as scrollUpSteps, moving the robot's screen y because the view is at
   * its top; there is no high-jump table here.
   */
  final void stepUp()
  {
    if (jumpCounter == 1)
    {
      jumpCounter = 0;
      playerY -= 3;
      jumping = false;
    }
    if (jumpCounter == 2)
    {
      jumpCounter = 1;
      playerY -= 3;
    }
    if (jumpCounter == 3)
    {
      jumpCounter = 2;
      playerY -= 4;
    }
    if (jumpCounter == 4)
    {
      jumpCounter = 3;
      playerY -= 5;
    }
    if (jumpCounter == 5)
    {
      jumpCounter = 4;
      playerY -= 6;
    }
    if (jumpCounter == 6)
    {
      jumpCounter = 5;
      playerY -= 7;
    }
    if (jumpCounter == 7)
    {
      jumpCounter = 6;
      playerY -= 28;
    }
  }
  
  /**
   * Loads the level for the current level number and starts the tick thread facing right.
   */
  final void startLevel(boolean sound) {
    playerState = 5;
    loadLevel();
    startThread(sound);
  }
  
  /**
   * Resumes from the saved level, defaulting to 1, and shows the story first on level 1.
   */
  final void startGame(boolean sound) {
    loadProgress();
    levelComplete = false;
    if (savedLevel == 0) {
      level = 1;
    } else {
      level = savedLevel;
    }
    if (level == 1) {
      titleScreen = true;
    }
    running = true;
    startLevel(sound);
  }
  
  /**
   * Like startGame, but first reloads images and resets the level when a pause released them,
   * detected by tileImages[1] being null; screenPage is reset so the story starts at page 0.
   */
  final void continueGame(boolean sound) {
    loadProgress();
    levelComplete = false;
    if (savedLevel == 0) {
      level = 1;
    } else {
      level = savedLevel;
    }
    if (level == 1)
    {
      titleScreen = true;
      screenPage = 0;
    }
    if (tileImages[1] == null)
    {
      backImage = Image.createImage(128, 160);
      backBuffer = backImage.getGraphics();
      loadImages();
      idleFrames = 0;
      resetPlayer();
    }
    running = true;
    startLevel(sound);
  }
  
  /**
   * Starts at level 1 and saves it at once, so a later continue does not resume an older level;
   * reloads images first if a pause released them.
   */
  final void newGame(boolean sound) {
    level = 1;
    levelComplete = false;
    if (tileImages[1] == null)
    {
      backImage = Image.createImage(128, 160);
      backBuffer = backImage.getGraphics();
      loadImages();
      idleFrames = 0;
      resetPlayer();
    }
    saveProgress();
    screenPage = 0;
    titleScreen = true;
    running = true;
    startLevel(sound);
  }
  
  /**
   * Draws the digits of str from spriteImages[2], digit n at offset 8 * n in the strip; other
   * characters are skipped but keep their 8-pixel slot. Anchor 3 centres on x1, so two digits
   * start 8 pixels left. The caller's clip is restored at the end.
   */
  public final void drawDigits(Graphics g, 
    String str, 
    int x1, int y1, int anchor)
  {
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipHeight = g.getClipHeight();
    int clipWidth = g.getClipWidth();
    if (anchor == 3)
    {
      x1 -= str.length() * 8 / 2;
      anchor = 0;
    }
    if (anchor == 0) {
      for (int m = 0; m < str.length(); m++)
      {
        // Characters '0' to '9' are codes 48 to 57.
        int n = str.charAt(m);
        if (n > 47)
        {
          if (n < 58)
          {
            n -= 48;
            g.setClip(x1 + m * 8, y1, 8, 8);
            if (spriteImages[2] != null) {
              g.drawImage(spriteImages[2], 
                x1 + m * 8 - 8 * n, y1, 20);
            }
          }
        }
      }
    }
    g.setClip(clipX, clipY, clipWidth, clipHeight);
  }
  
  /**
   * Draws capital Cyrillic letters, '-', '.' and ',' from the font strip, one 8-pixel slot per
   * character; other characters such as spaces leave their slot blank. Anchor 3 is accepted but
   * draws from x1 like anchor 0. The caller's clip is restored afterward.
   */
  public final void drawCyrillic(Graphics g, 
    String str, 
    int x1, int y1, int anchor)
  {
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipHeight = g.getClipHeight();
    int clipWidth = g.getClipWidth();
    if (anchor == 3) {
      anchor = 0;
    }
    textOffset = 0;
    if (anchor == 0) {
      for (int n = 0; n < str.length(); n++)
      {
        char m = str.charAt(n);
        // Punctuation sits after the 32 letters: 272 is the last letter's offset 264 plus its
        // width 8, then 280 and 288.
        if (m == '-')
        {
          g.setClip(x1 + n * 8 + textOffset, y1, 8, 8);
          g.drawImage(fontImage, 
            x1 + n * 8 + textOffset - 272, y1, 20);
        }
        if (m == '.')
        {
          g.setClip(x1 + n * 8 + textOffset, y1, 8, 8);
          g.drawImage(fontImage, 
            x1 + n * 8 + textOffset - 280, y1, 20);
        }
        if (m == ',')
        {
          g.setClip(x1 + n * 8 + textOffset, y1, 8, 8);
          g.drawImage(fontImage, 
            x1 + n * 8 + textOffset - 288, y1, 20);
        }
        // Capital Cyrillic letters, U+0410 to U+042F
        if ((m > 1039) && (m < 1072))
        {
          // Glyph index = code point - 1040, so the letter at 1040 is 0 and the one at 1071 is 31.
          int glyph = m - 1040;
          g.setClip(x1 + n * 8 + textOffset, y1, fontWidths[glyph], 8);
          g.drawImage(fontImage, 
            x1 + n * 8 + textOffset - fontOffsets[glyph], y1, 20);
          if ((glyph == 4) || 
            (glyph == 6) || 
            (glyph == 12) || 
            (glyph == 20) || 
            (glyph == 24) || 
            (glyph == 25) || 
            (glyph == 27) || 
            (glyph == 30)) {
            textOffset += 2;
          }
        }
      }
    }
    g.setClip(clipX, clipY, clipWidth, clipHeight);
  }
  
  /**
   * Reads the saved level from record 1 of the "Robot" store into savedLevel. A store with no
   * records yet (next ID 1) is closed unread, leaving savedLevel as it was; errors are ignored.
   */
  private final void loadProgress() {
    try {
      RecordStore store = RecordStore.openRecordStore(
        "Robot", true);
      if (store.getNextRecordID() == 1) {
        store.closeRecordStore();
      } else {
        byte[] record = store.getRecord(1);
        DataInputStream stream = new DataInputStream(
          new ByteArrayInputStream(record));
        savedLevel = stream.readInt();
        stream.close();
        store.closeRecordStore();
      }
    } catch (Exception e) {}
  }
  
  /**
   * Stores level as a 4-byte big-endian int in record 1, adding the record the first time (next ID
   * 1) and overwriting it after; errors are ignored.
   */
  public final void saveProgress()
  {
    try
    {
      RecordStore store = 
        RecordStore.openRecordStore("Robot", true);
      
      ByteArrayOutputStream bytes = 
        new ByteArrayOutputStream();
      DataOutputStream out = 
        new DataOutputStream(bytes);
      out.writeInt(level);
      out.close();
      
      byte[] data = bytes.toByteArray();
      if (store.getNextRecordID() == 1)
        store.addRecord(data, 0, data.length);
      else
        store.setRecord(1, data, 0, data.length);
      store.closeRecordStore();
    } catch (Exception e) {}
  }
  
  /**
   * Synchronized on this canvas like updateShells. Hands each live bomb its index through
   * updateBlocks, with the loop bound read once before the loop. When no slot in the range holds a
   * bomb and bombStart is above 0, both bounds go back to 0 so slots are reused from the start.
   */
  public final synchronized void updateBombs() {
    anyBomb = false;
    int count = bombCount;
    for (int i = bombStart; i < count; i++) {
      if (bombs[i] != null)
      {
        bombs[i].updateBlocks(i);
        anyBomb = true;
      }
    }
    if ((!anyBomb) && 
      (bombCount != 0) && 
      (bombStart != 0))
    {
      bombStart = 0;
      bombCount = 0;
    }
  }
  
  /**
   * Shells use the same 8x8 window of spriteImages[0] as bombs.
   */
  public final void drawShells(Graphics g) {
    for (int i = shellStart; i < shellCount; i++) {
      if (shells[i] != null)
      {
        g.setClip(shells[i].x, shells[i].y, 8, 8);
        g.drawImage(spriteImages[0], 
          shells[i].x - 11, shells[i].y, 20);
      }
    }
  }
  
  /**
   * Called while drawing an enemy: a right-walking enemy (state 0) fires when the robot is at or
   * right of x1, a left-walking one when it is at or left of x1, and both only when y1 - 10 <
   * playerY < y1 + 16; with y1 100 that is 91 to 115. Shots start at x1 + 29 or x1 - 4, and one
   * 5-tick cooldown spaces shots from all enemies.
   */
  final void fireShell(int x1, int y1, int state)
  {
    if ((!gameOver) && 
      (!titleScreen) && 
      (!levelComplete) && 
      (shellCount <= 28) && 
      (shellCooldown == 0))
    {
      if (state == 0)
      {
        if ((x1 <= playerX) && 
          (y1 - 10 < playerY) && 
          (y1 + 16 > playerY))
        {
          shells[shellCount] = 
            new EnemyCollision(this, x1 + 29, y1);
          
          shellKinds[shellCount] = 1;
          shellCount += 1;
          shellCooldown = 5;
          playSound(2);
        }
      }
      if ((state == 1) && (x1 >= playerX) && 
        (y1 - 10 < playerY) && 
        (y1 + 16 > playerY))
      {
        shells[shellCount] = new EnemyCollision(this, x1 - 4, y1);
        
        shellKinds[shellCount] = 2;
        shellCount += 1;
        shellCooldown = 5;
        playSound(2);
      }
    }
  }
  
  /**
   * Mirror of updateBombs for enemy shells, handing each live shell its index through
   * updateBullets.
   */
  public final synchronized void updateShells()
  {
    anyShell = false;
    int count = shellCount;
    for (int i = shellStart; i < count; i++) {
      if (shells[i] != null)
      {
        shells[i].updateBullets(i);
        anyShell = true;
      }
    }
    if ((!anyShell) && 
      (shellCount != 0) && 
      (shellStart != 0))
    {
      shellStart = 0;
      shellCount = 0;
    }
  }
}
