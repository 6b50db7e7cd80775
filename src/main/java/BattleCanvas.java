/*
 * Runs a turn-based tile-map battle game on a MIDP GameCanvas in three modes, kept in the static
 * mode field: 2 for logo, title and scrolling story screens, 0 for the unit shop, and 1 for the
 * battle map. A thread started by startLoop repaints and calls tick about every 100 ms. tick runs
 * Master.tick and update, counts transition steps, and once transitionDone is set calls
 * advanceStage, which stops the loop, releases the finished mode's objects, builds the next mode
 * and starts a new loop. Key presses go from keyPressed to handleKey, which dispatches on mode and
 * then on shopState or screenState. Battle flow is a state machine on screenState, and pushScreen
 * and popScreen keep a ring of ten earlier states.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class BattleCanvas extends GameCanvas implements Runnable {
   /**
    * Volatile because run, on the loop thread, compares itself against this field on every pass
    * while startLoop and stopLoop change it. Clearing it ends the loop after its current pass.
    */
   private volatile Thread loopThread = null;
   /**
    * Cleared by stopLoop and set at the end of each tick that throws no exception. paint draws
    * nothing while it is false, so no frame is drawn between a mode change and the next completed
    * tick.
    */
   private boolean frameReady = false;
   /**
    * Paired stacks for pushTranslate and popTranslate. Each pop must follow a push on both stacks,
    * or Stack.pop throws EmptyStackException.
    */
   public static Stack translateXStack = new Stack();
   public static Stack translateYStack = new Stack();
   /**
    * All four stay -1 until initScreen measures the first canvas, and later canvases keep these
    * values.
    */
   public static short screenWidth = -1;
   public static short screenHeight = -1;
   public static short halfWidth = -1;
   public static short halfHeight = -1;
   public static Image arrowImage = null;
   public static Image titleImage = null;
   public static Image spareImage = null;
   /**
    * Counts loading-screen paints while leaving the shop, and paint finishes that transition once
    * the count exceeds 10. buildShop zeroes it and the battle branch of paintStage clears it
    * again.
    */
   private int loadingTicks = 0;
   /**
    * Read only for the explosion offsets in paintUnitAnim, where tileSize / 4 puts the sprites 6
    * pixels into the cell. Map drawing uses the tile sheet's frame size instead.
    */
   public static int tileSize = 24;
   public static boolean paused;
   public static boolean musicEnabled = false;
   private boolean soundPending = false;
   private MidiPlayer midiPlayer = null;
   /**
    * Static copy of keyAction, written by keyPressed and zeroed by keyReleased.
    */
   public static int gameAction = 0;
   private MenuScreen menuScreen = null;
   private int menuIndex = 0;
   private int menuSlideDir = 0;
   private int menuSlideOffset = 0;
   /**
    * Anchor flag combinations for drawString and drawImage. They fit in a byte because the
    * Graphics anchor flags are small powers of two.
    */
   public static byte anchorTopLeft = Graphics.TOP | Graphics.LEFT;
   public static byte anchorTopRight = Graphics.TOP | Graphics.RIGHT;
   public static byte anchorTopCenter = Graphics.TOP | Graphics.HCENTER;
   private int idleCounter = 0;
   private int searchAttempts = 0;
   private boolean skipSearch = false;
   public int slowPeriod = 0;
   public static boolean showTileNumbers = false;
   private static boolean transitionFlag = false;
   /**
    * Transition state: transitionTile is the block drawn by the wipe and by the overlay,
    * transitionColumns is the side of the square block grid, transitionSteps is the tick count
    * after which tick ends the transition, and transitionTick counts ticks since startTransition.
    */
   private static Image transitionTile = null;
   private static int transitionTick = 0;
   private static int transitionColumns = 0;
   private static int transitionSteps = 0;
   private static int blockSize = 30;
   /**
    * transitioning is set by startTransition and makes handleKey ignore keys. transitionDone makes
    * paint stop drawing and makes the next tick call advanceStage.
    */
   public boolean transitioning = false;
   public boolean transitionDone = false;
   /**
    * While set, paint covers the battle screen with a grid of transitionTile and draws menuScreen
    * on top of it. The end of the save-message countdown in state 22 clears it.
    */
   public boolean overlayActive = false;
   public byte transitionStyle = 0;
   private boolean hideBackground = false;
   /**
    * Reset by enterStage and set only for stage 4. It keeps paintStage from drawing the black band
    * over the background on the game-over screen.
    */
   private boolean gameOver = false;
   /**
    * Set by tick when a transition's steps run out in shop, battle or most story screens, and by
    * advanceStage for every non-logo stage. paint then draws the loading screen instead of the
    * wipe.
    */
   public boolean showLoading = false;
   /**
    * While set, paint draws menuScreen's help pages instead of the stage, and state 3 sends keys
    * to menuScreen.
    */
   public static boolean helpVisible = false;
   public static int helpPage = 0;
   public boolean waiting = false;
   public static boolean locked = false;
   public static int counter = 0;
   private boolean battleReady = false;
   /**
    * Raw key code and game action of the key currently down. keyReleased zeroes both, so a code
    * that skips getGameAction leaves keyAction at 0 after a release.
    */
   public int keyCode = 0;
   public int keyAction = 0;
   /**
    * Fixed text metrics in pixels: lineHeight per text line and charWidth per character. textWidth
    * and most panel sizes are computed from these instead of from font measurements.
    */
   public static int lineHeight = 18;
   public static int charWidth = 16;
   /**
    * Current battle state, which update and handleKey switch on: 1 status panel, 2 result panel, 3
    * menu, 4 free cursor, 6 choosing a move cell, 7 choosing a target, 8 walking a path, 10
    * resolving an attack, 11 turn change, 12 unit finished, 13 enemy decision, 14 enemy step, 15
    * attack animation, 16 rest, 17 counterattack, 18 rest all, 19 item spawn, 20 message, 21 end
    * transition, 22 save message.
    */
   public static int screenState = 4;
   /**
    * Ring of 10 earlier states, written by pushScreen and read back by popScreen. More than 10
    * pushes without pops overwrite the oldest entries.
    */
   private static int[] screenHistory = new int[10];
   private static int historyIndex = 0;
   /**
    * The state that state 20 moves to when a key is pressed. showMessage sets it.
    */
   private static int nextScreen = 4;
   /**
    * True while the player moves. State 11 flips it and, when the player's turn begins, increments
    * turnNumber.
    */
   public static boolean playerTurn = false;
   public static int turnNumber = 1;
   private boolean retreated = false;
   /**
    * Movement cost per tile value, read as terrainCost[mapTiles[row][col]]. setupBattle picks one
    * of two tables by stage.
    */
   public static byte[] terrainCost = null;
   /**
    * Tile values indexed [row][col], copied from LevelData.maps for the current stage.
    */
   public static byte[][] mapTiles = null;
   public static SpriteSheet tileSheet = null;
   public static int mapColumns;
   public static int mapRows;
   /**
    * Map pickups, null when absent. State 8 collects one when the selected unit ends its walk on
    * its cell, and state 19 may place a new one.
    */
   public static MovingPoint energyItem = null;
   public static MovingPoint toolboxItem = null;
   /**
    * Map cursor in cell coordinates. States 4, 6 and 7 move it, and the camera follows it through
    * setFocus.
    */
   public static MovingPoint cursor = null;
   /**
    * activeMenu is the menu drawn and driven in state 3. It points at unitMenu, attackMenu,
    * optionsMenu or a submenu entered from them.
    */
   private Menu activeMenu = null;
   private Menu unitMenu = null;
   private Menu attackMenu = null;
   public Menu optionsMenu = null;
   private Menu confirmMenu = null;
   /**
    * Counts down in states 11 and 22. At 10 the message panel starts sliding out, and at 0 its
    * slot is cleared and the state moves on.
    */
   private int messageTimer = 0;
   /**
    * Battle totals for the result panel. startEnergy is the energy at battle start, so the panel
    * reports energy - startEnergy as the energy gained.
    */
   public int startEnergy = 0;
   public int enemiesKilled = 0;
   public int unitsLost = 0;
   /**
    * 0 shop, 1 battle, 2 story, matching the MODE_ constants. Static, so every method reads the
    * same value.
    */
   public static int mode = 0;
   public final int MODE_SHOP;
   public final int MODE_BATTLE;
   public final int MODE_STORY;
   /**
    * Index into Unit.targets for the target the cursor is on in state 7.
    */
   private int targetIndex;
   /**
    * Search result of floodReach, keyed by mapRows * col + row. With 12 rows, col 2 and row 3 give
    * key 27. Keys are unique because row is always below mapRows.
    */
   public static Hashtable reachNodes = new Hashtable();
   /**
    * Path nodes from the destination back to the start cell, which is last. advanceAlongPath takes
    * them from the end.
    */
   public static Vector movePath = new Vector();
   /**
    * Filled by floodReach during the enemy turn: for each of up to 10 targets, up to 10 nodes from
    * which that target is within attackRange.
    */
   public static boolean foundAttackSpot = false;
   public static Node[][] attackSpots = new Node[10][10];
   public static int[] attackSpotCounts = new int[10];
   /**
    * Five animation slots share these parallel arrays. Slot 4 plays single attacks, counterattacks
    * and one-at-a-time defeat rewards; slots 0..3 play the splash hits of type 6 and its batch of
    * rewards. animTick advances once per paintUnitAnim call, and a slot is done after animLength +
    * 1 calls.
    */
   private final int animSlots;
   private boolean[] animDone;
   private int[] animLength;
   private int[] animTick;
   private boolean[] animFlags;
   private int[] animExtra;
   private int[] textX;
   private int[] textY;
   /**
    * Damage-text position and velocity. textFloor is the target's y, where the falling text
    * bounces.
    */
   private int[] textFloor;
   private int[] textVelY;
   private int[] textVelX;
   /**
    * Flips between 1 and -1 on even steps so the hit target jitters sideways.
    */
   private int[] shakeOffset;
   private int[][] animPaths;
   /**
    * shotLength is how many steps the muzzle effect runs, impactTick is the step at which the hit
    * shows, and recoil is how far the attacker is pushed back at step 0.
    */
   private int[] shotLength;
   private int[] impactTick;
   private int[] impactDelay;
   /**
    * Attacker position when the slot started. After shotLength the attacker is walked back to it
    * one pixel per call.
    */
   private int[] attackerHomeX;
   private int[] attackerHomeY;
   private int[] recoil;
   public Unit[] animTargets;
   public Unit[] animAttackers;
   private boolean[] animMissed;
   private String[] animTexts;
   /**
    * True for reward animations started with a null attacker. These draw explosions instead of a
    * shot.
    */
   private boolean[] animNoAttacker;
   /**
    * aiUnit is the enemy unit decided on in state 13. aiNextScreen is where state 14 goes next: 8
    * to walk, 10 to attack in place or 16 to rest.
    */
   private Unit aiUnit;
   private int aiNextScreen;
   /**
    * Three panel slots in parallel arrays: slot 0 is a small panel at the top left, slot 1 the
    * centred unit-stat panel, and slot 2 messages, tips, banners and results. Each slot draws a
    * prebuilt ImageBuffer at (panelX + panelOffsetX, panelY + panelOffsetY).
    */
   public ImageBuffer[] panelBuffers;
   public int[] panelOffsetX;
   public int[] panelOffsetY;
   /**
    * Signed slide speed. A positive value slides the panel in until its offset is 0; a negative
    * value slides it out and drops the buffer once it is gone; 0 means still. panelStep is the
    * size used by showPanel and hidePanel.
    */
   public int[] panelSpeed;
   public int[] panelX;
   public int[] panelY;
   public int[] panelWidth;
   public int[] panelHeight;
   public int[] panelStep;
   public int[] panelPadding;
   /**
    * 0 slides horizontally from the left, 1 vertically from the top, 2 in from the left and out to
    * the right, and 3 vertically with the offset negated when drawn, so the panel comes up from
    * below.
    */
   public int[] panelSlideMode;
   public String[] panelTexts;
   public boolean[] panelVisible;
   /**
    * Set by clearSlot and cleared by setSlotBounds. While slot 2 is not cleared, the battle paint
    * draws that panel alone and skips slots 0 and 1 and the menu.
    */
   public boolean[] panelCleared;
   /**
    * ARGB colours with alpha in the top byte; 0xBB is about 73% opacity. darkRed has no alpha
    * byte.
    */
   public int shadeColor;
   public int darkRed;
   public int overlayBlack;
   public int overlayWhite;
   public final int SLIDE_LEFT;
   public final int SLIDE_TOP;
   public final int SLIDE_RIGHT;
   public final int SLIDE_BOTTOM;
   public int[] shopData;
   public int shopScroll;
   /**
    * Total units owned over all 14 types. buyUnit refuses to go past 8, and the shop shows 8 -
    * armySize as free space.
    */
   public static int armySize = 0;
   public static int energy = 0;
   public static int[] unitCounts = new int[14];
   public static int[] unitRanks = new int[14];
   public static int[] unitExperience = new int[14];
   /**
    * 0 or 1. The shop uses faction * 14 / 2, which is 0 or 7, as the first index into the 14-entry
    * unit tables.
    */
   public static int faction = 0;
   /**
    * Names by unit type: 0..6 for faction 0 and 7..13 for faction 1. Level-up messages index it
    * with Unit.type.
    */
   public static String[] unitNames = new String[]{
      "机甲机枪兵",
      "机甲火箭兵",
      "机甲冲锋兵",
      "机甲坦克兵",
      "机甲轰炸兵",
      "机甲特种兵",
      "机甲指挥官",
      "机甲机枪兵",
      "机甲火箭兵",
      "机甲冲锋兵",
      "机甲坦克兵",
      "机甲轰炸兵",
      "机甲特种兵",
      "机甲狙击兵"
   };
   public static String[] rankNames = new String[]{"下士", "中尉", "少校", "上校"};
   /**
    * Price by unit type in energy. Selling returns two thirds, rounded down, so 300 gives 200 and
    * 500 gives 333.
    */
   public static int[] unitPrices = new int[]{150, 200, 300, 500, 800, 1500, 2000, 150, 200, 300, 500, 800, 1500, 2000};
   private SpriteSheet shopBackground;
   private SpriteSheet shopIcons;
   private MovingPoint shopPoint;
   private Menu backMenu;
   private Menu tradeMenu;
   private Menu buyMenu;
   private Menu priceMenu;
   private Menu sellMenu;
   private Menu countMenu;
   private Menu buySellMenu;
   private Menu refundMenu;
   /**
    * Shop screens used by handleKey and paintStage: 0 main menu, 2 buying, 3 selling.
    */
   private final int SHOP_MAIN;
   private final int SHOP_TRADE;
   private final int SHOP_BUY;
   private final int SHOP_SELL;
   private int shopState;
   /**
    * Pre-rendered block of story lines, which storyStage 2 scrolls upward. Null when there is
    * nothing to scroll.
    */
   public Image scrollImage;
   public SpriteSheet logoSheet;
   public SpriteSheet backgroundSheet;
   public String logoPath;
   public String storyTitle;
   public String storyCaption;
   /**
    * 0 title, 1 caption fading in and out, 2 scrolling text. enterStage starts at the first stage
    * that has text, using the string "null" to mark a missing title or caption.
    */
   public int storyStage;
   public int storyTick;
   public boolean showBackground;
   public boolean storyPaused;
   public boolean fadingIn;
   /**
    * Counts 100 ms ticks down to 0, then ends a logo or starts the caption fade-out. At -1 or 0 no
    * countdown runs.
    */
   public int delayTicks;
   public int scrollOffset;
   /**
    * scrollY is the y of the top of the scrolling text and rises by scrollSpeed per tick. The
    * scroll ends once scrollY is above scrollEnd, which is minus the text height.
    */
   public int scrollY;
   public int scrollEnd;
   /**
    * Caption grey level from 0 to 255, changed by fadeStep per tick.
    */
   public int fadeLevel;
   public int fadeStep;
   public int scrollSpeed;
   /**
    * Static point whose current position is the map scroll offset. applyCamera translates by its
    * negation.
    */
   public static MovingPoint camera = new MovingPoint();
   public MovingPoint focusTarget;
   /**
    * Tile range drawn by paintStage, with the last values exclusive. updateCamera recomputes it
    * each tick.
    */
   public int firstVisibleCol;
   public int firstVisibleRow;
   public int lastVisibleCol;
   public int lastVisibleRow;
   /**
    * Largest camera offsets that keep the map's far edges on screen, set by initCamera.
    */
   public int maxCameraX;
   public int maxCameraY;
   public int cursorFrame;
   /**
    * Aim wobble for area targeting: shakeX swings between -6 and 6 and shakeY between -4 and 4,
    * one pixel per tick. State 10 turns it into a hit chance of 100 - 9 * (|shakeX| + |shakeY|),
    * so 2 and 1 give 73 and the extremes give 10.
    */
   public int shakeX;
   public int shakeY;
   public boolean shakeXRising;
   public boolean shakeYFalling;
   /**
    * Set by selectEnemy for types 6 and 13. It switches the cursor to a wobbling crosshair and the
    * target marks to effect frame 8.
    */
   public boolean areaTargeting;

   /**
    * Screen sizes are static and measured only while screenWidth is still -1, so by the first
    * canvas. slowPeriod is set every time.
    */
   public void initScreen() {
      if (screenWidth == -1) {
         screenWidth = (short)this.getWidth();
         screenHeight = (short)this.getHeight();
         halfWidth = (short)(screenWidth / 2);
         halfHeight = (short)(screenHeight / 2);
         Master.resourceClass = this.getClass();
      }

      slowPeriod = 5;
   }

   /**
    * Clears the transition state before starting, so the new screen does not begin already
    * finished. A thread is created only while none is recorded.
    */
   public synchronized void startLoop() {
      transitioning = false;
      transitionDone = false;
      transitionTick = 0;
      if (loopThread == null) {
         loopThread = new Thread(this);
         loopThread.start();
      }
   }

   /**
    * Only clears the field and frameReady. The running loop notices at its next check, after its
    * current pass.
    */
   public synchronized void stopLoop() {
      loopThread = null;
      frameReady = false;
   }

   /**
    * Style 0 prepares a black block and a square grid sized from the height: a 208-pixel screen
    * gives 208 / 30 + 1 = 7 blocks per side and 49 steps. paint fills each cell whose col + row is
    * below transitionTick, so the wipe runs diagonally from the top left and covers all 13
    * diagonals by tick 13, well before step 49. Style 1 uses 5 steps of moving white lines.
    */
   public void startTransition() {
      transitioning = true;
      if (transitionStyle == 0) {
         transitionTile = Image.createImage(blockSize, blockSize);
         Graphics gr = transitionTile.getGraphics();
         gr.setColor(0, 0, 0);
         gr.fillRect(0, 0, blockSize, blockSize);
         transitionColumns = screenHeight / blockSize + 1;
         transitionSteps = transitionColumns * transitionColumns;
      } else {
         transitionTile = Image.createImage(blockSize, blockSize);
         transitionSteps = 5;
      }
   }

   /**
    * Each pass asks for a repaint, runs tick and sleeps 100 ms, so the loop runs at most about ten
    * times a second; setDelay converts times at that rate. The loop ends when loopThread no longer
    * names this thread, or on an interrupt.
    */
   public void run() {
      Thread thisThread = Thread.currentThread();

      try {
         while (thisThread == loopThread) {
            this.repaint(0, 0, screenWidth, screenHeight);
            this.tick();
            Thread.sleep(100L);
         }
      } catch (InterruptedException ex) {
      }
   }

   /**
    * Reports a larger height than the platform for four specific values: 129 becomes 160, 144
    * becomes 208, and 182 or 187 becomes 204. screenHeight is taken from this, so all layout on
    * those devices uses the larger figure.
    */
   public int getHeight() {
      int height = super.getHeight();
      if (height == 129) {
         height = 160;
      } else if (height == 144) {
         height = 208;
      } else if (height == 187 || height == 182) {
         height = 204;
      }

      return height;
   }

   public void hideNotify() {
   }

   public void showNotify() {
   }

   /**
    * For codes other than -6, -7 and -11, it asks for the game action; getGameAction throws
    * IllegalArgumentException for a code it does not know, and that exception is swallowed.
    * handleKey then runs on the thread that delivers key events, not on the loop thread.
    */
   public void keyPressed(int aKey) {
      this.keyCode = aKey;

      try {
         if (aKey != -6 && aKey != -7 && aKey != -11) {
            this.keyAction = this.getGameAction(aKey);
         }
      } catch (Exception ex) {
      }

      gameAction = this.keyAction;
      this.handleKey(this.keyCode);
   }

   public void keyReleased(int aKey) {
      keyCode = 0;
      keyAction = 0;
      gameAction = 0;
   }

   /**
    * Starts a new thread for each sound, and only while musicEnabled is set, so playback does not
    * hold up the caller. The player comes from getMidiPlayer and is null until stage -2 has been
    * entered.
    */
   public void playSound(final int track, final int loopCount) {
      try {
         if (musicEnabled) {
            (new Thread(new Runnable() {
               public void run() {
                  BattleCanvas.getMidiPlayer(BattleCanvas.this).play(track, loopCount);
               }
            })).start();
         }
      } catch (Exception ex) {
         System.out.println("sfsf " + ex);
      }

   }

   /**
    * Synchronized, and called from run on the loop thread. When a running transition passes
    * transitionSteps, shop, battle and story screens other than stages -1, -2, -3, -4 and 4 switch
    * to the loading screen, which paint then finishes; the listed stages finish at once. Any
    * exception skips the rest of the tick, including setting frameReady.
    */
   private synchronized void tick() {
      try {
         Master.tick();
         this.update();
         if (transitioning) {
            ++transitionTick;
            if (transitionTick > transitionSteps) {
               if (mode == 2 && Master.stage != -1 && Master.stage != -2 && Master.stage != -3 && Master.stage != -4 && Master.stage != 4 || mode == 0 || mode == 1) {
                  showLoading = true;
               } else {
                  transitionDone = true;
               }
            }
         }

         // advanceStage replaces the loop thread. This tick still completes and sets frameReady
         // for the newly built screen.
         if (transitionDone) {
            this.advanceStage();
         }

         frameReady = true;
      } catch (Exception ex) {
      }

   }

   /**
    * Undoes any translation by subtracting the current one, then clips to the full screen.
    */
   public static void resetTranslate(Graphics g) {
      g.translate(-g.getTranslateX(), -g.getTranslateY());
      g.setClip(0, 0, screenWidth, screenHeight);
   }

   public static void pushTranslate(Graphics g) {
      translateXStack.push(new Integer(g.getTranslateX()));
      translateYStack.push(new Integer(g.getTranslateY()));
   }

   /**
    * Translates by the difference to the saved values: with a current x of 10 and a saved x of 3,
    * it translates by -7, leaving 3.
    */
   public static void popTranslate(Graphics g) {
      g.translate(-g.getTranslateX() + ((Integer)translateXStack.pop()).intValue(), -g.getTranslateY() + ((Integer)translateYStack.pop()).intValue());
   }

   /**
    * Draws nothing once transitionDone is set, because advanceStage is about to replace the
    * screen, or before the first tick. During a transition it draws the loading screen or the
    * wipe; otherwise it draws the help pages or the current stage, then the overlay. Exceptions
    * are swallowed, so a failed draw leaves the rest of that frame undrawn.
    */
   public void paint(Graphics g) {
      if (transitionDone) {
         return;
      }

      if (!frameReady) {
         return;
      }

      try {
         if (transitioning) {
            if (transitionTile == null) {
               return;
            }

            // Leaving the shop (mode 0) shows "第 N 关" with N = Master.level + 1 and keeps the
            // loading screen for 11 paints before finishing. Every other mode finishes on its
            // first loading paint.
            if (showLoading) {
               g.setColor(0);
               g.fillRect(0, 0, screenWidth, screenHeight);
               g.setFont(menuScreen.font);
               if (mode == 0) {
                  g.setClip(0, screenHeight / 3 - lineHeight / 2, screenWidth, lineHeight);
                  g.setColor(255, 0, 0);
                  g.drawString("第  " + (Master.level + 1) + "  关", screenWidth / 2, screenHeight / 3 - lineHeight / 2, anchorTopCenter);
                  g.setClip(0, screenHeight * 4 / 5, screenWidth, screenHeight / 5);
                  g.setColor(255, 255, 255);
                  g.drawString("加载中...", screenWidth / 2, screenHeight * 4 / 5, anchorTopCenter);
               } else {
                  g.setClip(0, screenHeight * 4 / 5, screenWidth, screenHeight / 5);
                  g.setColor(255, 255, 255);
                  g.drawString("加载中...", screenWidth / 2, screenHeight * 4 / 5, anchorTopCenter);
               }

               if (mode == 0) {
                  ++loadingTicks;
                  if (loadingTicks > 10) {
                     transitionDone = true;
                  }

                  return;
               }

               transitionDone = true;
               return;
            }

            if (transitionStyle == 0) {
               for (int col = 0; col < transitionColumns; ++col) {
                  for (int row = 0; row < transitionColumns; ++row) {
                     if (col + row < transitionTick) {
                        // Subtracting the current translation puts each block at screen
                        // coordinates, whatever translation the previous draw left.
                        g.drawImage(transitionTile, -g.getTranslateX() + col * blockSize, -g.getTranslateY() + row * blockSize, anchorTopLeft);
                     }
                  }
               }
            } else {
               resetTranslate(g);
               g.setColor(0xFFFFFF);

               // Horizontal lines every transitionSteps pixels, pushed down by transitionTick, so
               // over 5 ticks they sweep one full spacing.
               for (int y = 0; y < screenHeight; y += transitionSteps) {
                  g.drawLine(0, y + transitionTick, screenWidth, y + transitionTick);
               }
            }
         } else {
            if (helpVisible) {
               g.setFont(Menu.font);
               this.menuScreen.paintHelp(g);
            } else {
               this.paintStage(g);
            }

            // The overlay fills the whole screen with the transition block grid and draws
            // menuScreen over it.
            if (overlayActive) {
               resetTranslate(g);

               for (int col = 0; col < transitionColumns; ++col) {
                  for (int row = 0; row < transitionColumns; ++row) {
                     g.drawImage(transitionTile, col * blockSize, row * blockSize, anchorTopLeft);
                  }
               }

               this.menuScreen.paint(g);
            }
         }
      } catch (Exception ex) {
      }
   }

   /**
    * -6 and the FIRE game action both count as confirm. isCancel accepts only -7.
    */
   public boolean isConfirm() {
      return keyCode == -6 || keyAction == FIRE;
   }

   public boolean isCancel() {
      return keyCode == -7;
   }

   /**
    * Draws at the current origin, so callers translate to the text position first. A null string
    * draws nothing, and any exception is swallowed.
    */
   public static void drawLightText(Graphics g, String txt) {
      try {
         if (txt != null) {
            g.setFont(Menu.font);
            g.setColor(210, 253, 255);
            g.drawString(txt, 0, 0, anchorTopLeft);
         }
      } catch (Exception ex) {
      }

   }

   public static void drawGrayText(Graphics g, String txt) {
      try {
         if (txt != null) {
            g.setFont(Menu.font);
            g.setColor(168, 168, 168);
            g.drawString(txt, 0, 0, anchorTopLeft);
         }
      } catch (Exception ex) {
      }

   }

   /**
    * Assumes every character is charWidth wide: "保存中..." has 6 characters and gives 96.
    */
   public static int textWidth(String txt) {
      return txt.length() * charWidth;
   }

   /**
    * Full-screen mode is set before initScreen, so the first measured size is the full-screen one.
    * scrollY reads screenHeight before initScreen runs, so on the first canvas it takes -1;
    * enterStage sets it again for every screen that scrolls.
    */
   public BattleCanvas(boolean suppressKeyEvents) {
      super(suppressKeyEvents);
      this.MODE_SHOP = 0;
      this.MODE_BATTLE = 1;
      this.MODE_STORY = 2;
      this.targetIndex = 0;
      this.animSlots = 5;
      this.panelBuffers = new ImageBuffer[3];
      this.panelOffsetX = new int[3];
      this.panelOffsetY = new int[3];
      this.panelSpeed = new int[3];
      this.panelX = new int[3];
      this.panelY = new int[3];
      this.panelWidth = new int[3];
      this.panelHeight = new int[3];
      this.panelStep = new int[3];
      this.panelPadding = new int[3];
      this.panelSlideMode = new int[3];
      this.panelTexts = new String[3];
      this.panelVisible = new boolean[3];
      this.panelCleared = new boolean[3];
      this.shadeColor = 0x66000000;
      this.darkRed = 0x660000;
      this.overlayBlack = 0xBB000000;
      this.overlayWhite = 0xBBFFFFFF;
      this.SLIDE_LEFT = 0;
      this.SLIDE_TOP = 1;
      this.SLIDE_RIGHT = 2;
      this.SLIDE_BOTTOM = 3;
      this.shopData = null;
      this.shopScroll = 0;
      this.shopBackground = null;
      this.shopIcons = null;
      this.shopPoint = null;
      this.backMenu = null;
      this.tradeMenu = null;
      this.buyMenu = null;
      this.priceMenu = null;
      this.sellMenu = null;
      this.countMenu = null;
      this.buySellMenu = null;
      this.refundMenu = null;
      this.SHOP_MAIN = 0;
      this.SHOP_TRADE = 1;
      this.SHOP_BUY = 2;
      this.SHOP_SELL = 3;
      this.shopState = 0;
      this.scrollImage = null;
      this.logoSheet = null;
      this.backgroundSheet = null;
      this.logoPath = null;
      this.storyTitle = null;
      this.storyCaption = null;
      this.storyStage = 0;
      this.storyTick = 0;
      this.showBackground = true;
      this.storyPaused = false;
      this.fadingIn = true;
      this.delayTicks = -1;
      this.scrollOffset = 0;
      this.scrollY = screenHeight;
      this.scrollEnd = 0;
      this.fadeLevel = 0;
      this.fadeStep = 15;
      this.scrollSpeed = 1;
      this.focusTarget = null;
      this.firstVisibleCol = 0;
      this.firstVisibleRow = 0;
      this.lastVisibleCol = 0;
      this.lastVisibleRow = 0;
      this.maxCameraX = 0;
      this.maxCameraY = 0;
      this.cursorFrame = 0;
      this.shakeX = 0;
      this.shakeY = 0;
      this.shakeXRising = false;
      this.shakeYFalling = false;
      this.areaTargeting = false;
      this.setFullScreenMode(true);
      this.initScreen();
   }

   /**
    * Sets up a story-mode screen for Master.stage. -4, -3 and -2 are logos shown for 20 ticks
    * each; -2 also loads the title images and creates menuScreen and midiPlayer, which later
    * screens use. -1 is the title menu, 4 is game over, 2 and 3 show "胜利" and then scroll the
    * 15 lines of their ending, and other values build the scrolling help text.
    */
   public void enterStage() {
      fadingIn = true;
      gameOver = false;
      mode = 2;
      transitionStyle = 0;
      hideBackground = false;
      // Logo stages use the line-style transition and a 20-tick delay, after which update starts
      // the transition. A key press ends the logo sooner.
      if (Master.stage == -4) {
         transitionStyle = 1;
         logoSheet = new SpriteSheet("/logo1.png", 1);
         this.setDelay(2000);
         return;
      }

      if (Master.stage == -3) {
         transitionStyle = 1;
         logoSheet = new SpriteSheet("/logo2.png", 1);
         this.setDelay(2000);
         return;
      }

      if (Master.stage == -2) {
         transitionStyle = 1;
         logoSheet = new SpriteSheet("/logo3.png", 1);
         this.setDelay(2000);

         try {
            if (titleImage == null) {
               titleImage = Image.createImage("/title.png");
            }

            if (arrowImage == null) {
               arrowImage = Image.createImage("/j.png");
            }
         } catch (Exception ex) {
         }

         // menuScreen and midiPlayer are created only here. The title menu, help text,
         // loading-screen font and music all need stage -2 to have been entered first.
         this.menuScreen = new MenuScreen(this, 7, 210, 253, 255, screenHeight - 40, true);
         this.midiPlayer = new MidiPlayer();
         return;
      }

      if (Master.stage == 4) {
         gameOver = true;
      }

      // The title menu is drawn and driven by menuScreen, so no story text is prepared for it.
      if (Master.stage == -1) {
         return;
      }

      int lines = 0;
      if (Master.stage == 4) {
         storyTitle = "null";
         storyCaption = "游戏结束";
         logoPath = "/null";
         this.setDelay(2000);
      } else if (Master.stage != 2 && Master.stage != 3) {
         storyTitle = "null";
         storyCaption = "null";
         logoPath = "/null";
         lines = 13;
      } else {
         storyTitle = "null";
         storyCaption = "胜利";
         logoPath = "/null";
         lines = 15;
         this.setDelay(2000);
      }

      if (lines > 0) {
         if (scrollOffset > 0) {
            scrollOffset = 0;
         }

         int spacing = 5;
         // Each line takes lineHeight + 5 pixels, so 13 lines give scrollEnd = -299 and a
         // 299-pixel-high image, and 15 lines give -345.
         scrollEnd = -(lines * (lineHeight + spacing));
         scrollImage = Image.createImage(screenWidth - 8, -scrollEnd);
         Graphics gr = scrollImage.getGraphics();
         gr.setColor(0, 0, 0);
         gr.fillRect(0, 0, scrollImage.getWidth(), scrollImage.getHeight());

         // Help screens draw helpText[1..13] into the image. Stages 2 and 3 leave the image black,
         // because paintStage draws their ending lines directly; the image size still sets
         // scrollEnd.
         for (int line = 0; line < lines; ++line) {
            gr.setColor(210, 253, 255);
            gr.setFont(Menu.font);
            if (Master.stage != 2 && Master.stage != 3) {
               gr.drawString(menuScreen.helpText[line + 1], screenWidth / 2, 0, anchorTopCenter);
            }

            gr.translate(0, lineHeight + spacing);
         }
      }

      // A real logo path loads its sheet and lets the text run one line further before the scroll
      // ends.
      if (logoPath != null && !logoPath.equals("/null")) {
         logoSheet = new SpriteSheet(logoPath, 1);
         scrollEnd += lineHeight;
      }

      fadeLevel = 0;
      // Text starts one line above the bottom edge: on a 208-pixel screen scrollY is 190.
      scrollY = screenHeight - lineHeight;
      if (!storyTitle.equals("null")) {
         storyStage = 0;
      } else if (!storyCaption.equals("null")) {
         storyStage = 1;
      } else {
         storyStage = 2;
      }
   }

   public void paintTitleMenu(Graphics g) {
      this.menuScreen.paint(g);
   }

   /**
    * Enters shop mode at the main menu. The buy and sell lists are built by handleKey each time
    * those screens open. armySize is recounted from unitCounts, so it matches a loaded or reset
    * army.
    */
   public void buildShop() {
      mode = 0;
      menuIndex = 0;
      if (battleReady) {
         battleReady = false;
      }

      this.refundMenu = new Menu(1);
      this.refundMenu.addItem("s", null, (byte)0);
      this.refundMenu.clearColor = 0xFF333333;
      this.refundMenu.baseColor = 0xFF000000;
      this.refundMenu.renderItems(charWidth * 4);
      this.buySellMenu = new Menu(2);
      this.buySellMenu.addItem("BUY", null, (byte)0);
      this.buySellMenu.addItem("SELL", null, (byte)0);
      this.buySellMenu.renderItems(charWidth * 2);
      this.backMenu = new Menu(1);
      this.backMenu.addItem("返回", null, (byte)0);
      this.backMenu.renderItems(charWidth * 2);
      this.tradeMenu = new Menu(1);
      this.tradeMenu.addItem("TRADE", null, (byte)0);
      this.tradeMenu.renderItems(charWidth * 2);
      armySize = 0;

      for (int i = 0; i < 14; ++i) {
         armySize += unitCounts[i];
      }

      loadingTicks = 0;
   }

   /**
    * Builds the battle for Master.level. The stage becomes the level and the level then moves on
    * by one, up to 8, so finishing a battle leads to the next map and retreat can step back.
    * Resuming a save starts on the player's turn in state 4; a new battle starts in state 11,
    * which shows the first banner or tip and then hands the turn to the player.
    */
   public void setupBattle() {
      mode = 1;
      Master.stage = Master.level;
      if (Master.level < 8) {
         ++Master.level;
      }

      this.overlayActive = false;
      this.clearSlots();
      // Slot 0 is 86 by 34 pixels at (3, 3) and drops in from the top 8 pixels per paint. Slot 1
      // holds the unit stats centred on screen and slides in 40 pixels per paint.
      this.setSlotBounds(0, 3, 3, charWidth * 5 + 6, lineHeight + 4 + 6 + 6);
      this.panelSlideMode[0] = 1;
      this.panelStep[0] = 8;
      this.setSlotBounds(1, (screenWidth - Unit.statPanelWidth) / 2, (screenHeight - Unit.statPanelHeight) / 2, Unit.statPanelWidth, Unit.statPanelHeight);
      this.panelSlideMode[1] = 2;
      this.panelStep[1] = 40;
      retreated = false;
      if (Master.loadPending) {
         playerTurn = true;
         turnNumber = Master.toUnsigned(Master.saveData[1]);
         this.clearSlot(2);
         this.messageTimer = 0;
         screenState = 4;
      } else {
         playerTurn = false;
         turnNumber = 1;
         this.pushScreen(11);
      }

      // Map size per stage. A stage outside 0..8 keeps the size of the previous battle.
      switch (Master.stage) {
      case 0:
         mapColumns = 14;
         mapRows = 10;
         break;
      case 1:
         mapColumns = 16;
         mapRows = 12;
         break;
      case 2:
         mapColumns = 16;
         mapRows = 12;
         break;
      case 3:
         mapColumns = 16;
         mapRows = 14;
         break;
      case 4:
         mapColumns = 14;
         mapRows = 12;
         break;
      case 5:
         mapColumns = 16;
         mapRows = 12;
         break;
      case 6:
         mapColumns = 16;
         mapRows = 12;
         break;
      case 7:
         mapColumns = 16;
         mapRows = 14;
         break;
      case 8:
         mapColumns = 16;
         mapRows = 18;
         break;
      default:
         break;
      }

      // A copy of the stage's tiles, so LevelData.maps stays as loaded.
      mapTiles = new byte[mapRows][mapColumns];

      for (int row = 0; row < mapRows; ++row) {
         for (int col = 0; col < mapColumns; ++col) {
            mapTiles[row][col] = LevelData.maps[Master.stage][row][col];
         }
      }

      // Stages 0..3 charge 1 for tile values 0..8 and 10 for 9..18; stages 4..8 charge 1 for 0..7
      // and 10 for 8..19. A unit with 4 movement points can never enter a cost-10 tile.
      switch (Master.stage) {
      case 0:
      case 1:
      case 2:
      case 3:
         terrainCost = new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10};
         tileSheet = new SpriteSheet("/guan1.png", 9, 2);
         break;
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
         terrainCost = new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10};
         tileSheet = new SpriteSheet("/guan2.png", 10, 2);
         break;
      default:
         break;
      }

      // A nonzero saved column marks a pickup that was on the map. Its column and row are the
      // following byte pair.
      if (Master.loadPending) {
         if (Master.saveData[15] != 0) {
            energyItem = new MovingPoint();
            energyItem.setCell(Master.saveData[15], Master.saveData[16]);
         }

         if (Master.saveData[17] != 0) {
            toolboxItem = new MovingPoint();
            toolboxItem.setCell(Master.saveData[17], Master.saveData[18]);
         }
      }

      // Units are loaded before the cursor is placed on the first selected unit. initCamera needs
      // tileSheet and the map size, both set above.
      Unit.loadLevel();
      cursor = new MovingPoint();
      cursor.speed = 15;
      Unit.cycleNext();
      cursor.setCell(Unit.selectedUnit.col, Unit.selectedUnit.row);
      this.initCamera();
      this.setFocus(cursor);
      // Each item carries an action code. handleKey handles code 101 itself as a return to the
      // title, and passes the others through Menu.enter.
      this.attackMenu = new Menu(2);
      this.attackMenu.addItem("攻击", null, (byte)2);
      this.attackMenu.addItem("待机", null, (byte)5);
      this.attackMenu.renderItems(charWidth * 2 + 10);
      this.unitMenu = new Menu(5);
      this.unitMenu.addItem("移动", null, (byte)1);
      this.unitMenu.addItem("攻击", null, (byte)2);
      this.unitMenu.addItem("状态", null, (byte)6);
      this.unitMenu.addItem("全体待机", null, (byte)4);
      this.unitMenu.addItem("待机", null, (byte)3);
      this.unitMenu.renderItems(charWidth * 4 + 10);
      this.activeMenu = this.unitMenu;
      this.confirmMenu = new Menu(2);
      this.confirmMenu.addItem("是", null, (byte)101);
      this.confirmMenu.addItem("否", null, (byte)12);
      this.confirmMenu.renderItems(charWidth * 1);
      this.optionsMenu = new Menu(5);
      this.optionsMenu.addItem("保存进度", null, (byte)8);
      this.optionsMenu.addItem("读取进度", null, (byte)9);
      this.optionsMenu.addItem("撤    退", null, (byte)11);
      this.optionsMenu.addItem("游戏帮助", null, (byte)100);
      this.optionsMenu.addItem("返回菜单", this.confirmMenu, (byte)0);
      this.optionsMenu.renderItems(charWidth * 5);
      if (Master.loadPending) {
         // Starting energy is stored big-endian in two unsigned bytes: 5 and 20 give 5 * 256 + 20
         // = 1300.
         startEnergy = Master.toUnsigned(Master.saveData[48]) * 256 + Master.toUnsigned(Master.saveData[49]);
         unitsLost = Master.saveData[13];
         enemiesKilled = Master.saveData[14];
      } else {
         startEnergy = energy;
         enemiesKilled = 0;
         unitsLost = 0;
      }

      // Animations are set up last, and battleReady is raised only after everything else exists,
      // because paintStage draws nothing in battle mode until it is true.
      this.initAnimations();
      Master.loadPending = false;
      battleReady = true;
   }

   /**
    * Drops the objects built for the current mode before advanceStage builds the next one. In
    * battle mode this also unloads the units, the animation arrays, the panel buffers and the
    * battle menus.
    */
   public void releaseResources() {
      if (mode == 2) {
         scrollImage = null;
         logoPath = null;
         logoSheet = null;
         backgroundSheet = null;
         storyTitle = null;
         storyCaption = null;
      } else if (mode == 0) {
         this.clearMenus();
      } else if (mode == 1) {
         mapTiles = null;
         tileSheet = null;
         energyItem = null;
         toolboxItem = null;
         Unit.unloadLevel();
         this.setFocus(null);
         aiUnit = null;
         cursor = null;
         this.releaseAnimations();
         this.clearAllSlots();
         if (this.unitMenu != null) {
            this.unitMenu.clear();
            this.unitMenu = null;
         }

         if (this.attackMenu != null) {
            this.attackMenu.clear();
            this.attackMenu = null;
         }

         if (this.activeMenu != null) {
            this.activeMenu.clear();
            this.activeMenu = null;
         }

         if (this.optionsMenu != null) {
            this.optionsMenu.clear();
            this.optionsMenu = null;
         }
      }

   }

   public void exitApp() {
      Master.instance.destroyApp(true);
   }

   /**
    * One step of game logic per tick for the current mode. Story mode runs the delay countdown,
    * the fades and the scrolling, and shop mode has nothing timed. Battle mode steps the cursor
    * and the camera, then runs the screenState machine only on ticks when the camera is not
    * moving, so every state waits for the view to settle.
    */
   public void update() {
      if (mode == 2) {
         // Counts down only from a positive value. When it reaches 0, a logo starts its transition
         // and other screens start fading their caption out.
         if (this.delayTicks > 0) {
            --this.delayTicks;
            if (this.delayTicks == 0) {
               if (Master.stage != -2 && Master.stage != -3 && Master.stage != -4) {
                  this.fadingIn = false;
               } else {
                  this.startTransition();
               }
            }
         }

         if (Master.stage != -2 && Master.stage != -3 && Master.stage != -4) {
            if (Master.stage == -1) {
               return;
            }

            // Fading in adds 20 per tick and stops at 255, reached after 13 ticks from 0. Fading
            // out subtracts 20 and, once the level drops below 0, moves storyStage from 0 to 1 or
            // from 1 to 2.
            this.fadeStep = 20;
            if (this.storyStage < 2) {
               if (this.fadingIn) {
                  this.fadeLevel += this.fadeStep;
                  if (this.fadeLevel > 255) {
                     this.fadeLevel = 255;
                  }
               } else {
                  this.fadeLevel -= this.fadeStep;
                  if (this.fadeLevel < 0) {
                     this.stopTimer();
                     this.fadeLevel = 0;
                     ++this.storyStage;
                     this.fadingIn = true;
                  }
               }
            } else if (this.storyStage == 2) {
               // Without a scroll image the screen ends at once. Otherwise the text rises
               // scrollSpeed pixels per tick: from 190 to below -299 at speed 1 takes 490 ticks,
               // about 49 seconds.
               if (this.scrollImage == null) {
                  this.transitionDone = true;
                  return;
               }

               this.scrollY -= this.scrollSpeed;
               this.scrollOffset += this.scrollSpeed;
               if (this.scrollY < this.scrollEnd) {
                  if (this.logoSheet == null) {
                     this.transitionDone = true;
                  } else {
                     this.startTransition();
                  }
               }
            }

            return;
         }

         return;
      }

      if (mode == 0) {
         return;
      }

      if (mode == 1) {
         this.updateCursor(cursor);
         this.updateCamera();
         if (camera.moving) {
            return;
         }

         switch (screenState) {
         // Unit.hoveredUnit.drawInfoPanel(1) is called to fill slot 1 only while that slot has no
         // buffer.
         case 1:
            if (this.panelBuffers[1] == null) {
               Unit.hoveredUnit.drawInfoPanel(1);
            }
            break;
         case 8:
            // The move sound plays once, on the first tick of the walk.
            if (this.soundPending) {
               this.playSound(0, 1);
               this.soundPending = false;
            }

            if (advanceAlongPath()) {
               if (playerTurn) {
                  // After moving, types 6, 4, 13 and 11 cannot attack. Other types search again
                  // for targets from the new cell, and the attack entry is enabled only if one is
                  // in range.
                  if (Unit.selectedUnit.type != 6 && Unit.selectedUnit.type != 4 && Unit.selectedUnit.type != 13 && Unit.selectedUnit.type != 11) {
                     Unit.findTargets(Unit.selectedUnit.attackRange);
                     this.attackMenu.enabled[0] = Unit.targetCount != 0;
                  } else {
                     this.attackMenu.enabled[0] = false;
                  }

                  this.activeMenu = this.attackMenu;
                  // Stepping on the energy block pays |random % 100| + 30 * (stage + 1), so
                  // between 90 and 189 on stage 2. The message then leads to state 3 with
                  // attackMenu active.
                  if (energyItem != null && Unit.selectedUnit.col == energyItem.col && Unit.selectedUnit.row == energyItem.row) {
                     energyItem = null;
                     int gained = Math.abs(Master.random.nextInt() % 100) + 30 * (Master.stage + 1);
                     energy += gained;
                     this.showMessage(3, "获得能源: " + gained, Unit.selectedUnit, charWidth * 6);
                     break;
                  }

                  // The toolbox sets the unit's next hp to its maximum and raises
                  // Unit.healPending.
                  if (toolboxItem != null && Unit.selectedUnit.col == toolboxItem.col && Unit.selectedUnit.row == toolboxItem.row) {
                     toolboxItem = null;
                     Unit.selectedUnit.nextHp = Unit.selectedUnit.maxHp;
                     Unit.healPending = true;
                     this.showMessage(3, "回复生命!", Unit.selectedUnit, charWidth * 5);
                     break;
                  }

                  this.pushScreen(3);
                  break;
               }

               // On the enemy turn the walk ends in an attack when planAiAttack chose a target;
               // otherwise the unit is finished.
               if (Unit.targetUnit != null) {
                  this.pushScreen(10);
                  break;
               }

               this.pushScreen(12);
            }
            break;
         case 10: {
            // Hit chance falls by 9 for each pixel of aim wobble (see shakeX). Only the main hit
            // uses slot 4.
            int hitChance = 100 - 9 * (Math.abs(this.shakeX) + Math.abs(this.shakeY));
            int damage = Unit.computeDamage(false, hitChance, false);
            this.queueAttackAnim(4, Unit.selectedUnit, Unit.targetUnit, damage == 0 ? "失误" : "-" + damage, 0xFFFF0000, damage == 0, false);
            // Type 6 also hits each enemy on the four orthogonal neighbours of the target, each
            // with its own splash roll, in slots 0..3. Unit.targetUnit is set to each neighbour
            // before computeDamage, so afterwards it is reset to whatever unit stands on the
            // centre cell.
            if (Unit.selectedUnit.type == 6) {
               int col = Unit.targetUnit.col;
               int row = Unit.targetUnit.row;

               // Slots 0..3 are marked done first, so a neighbour with no enemy does not replay an
               // old animation.
               for (int i = 0; i < 4; ++i) {
                  this.animDone[i] = true;
               }

               if (row > 0 && Unit.grid[row - 1][col] != null) {
                  Unit.targetUnit = Unit.grid[row - 1][col];
                  if (Unit.targetUnit.isFriendly != Unit.selectedUnit.isFriendly) {
                     int splash = Unit.computeDamage(false, hitChance, true);
                     this.startAttackAnim(0, Unit.selectedUnit, Unit.grid[row - 1][col], splash == 0 ? "失误" : "-" + splash, 0xFFFF0000, splash == 0);
                  }
               }

               if (row < mapRows - 1 && Unit.grid[row + 1][col] != null) {
                  Unit.targetUnit = Unit.grid[row + 1][col];
                  if (Unit.targetUnit.isFriendly != Unit.selectedUnit.isFriendly) {
                     int splash = Unit.computeDamage(false, hitChance, true);
                     this.startAttackAnim(1, Unit.selectedUnit, Unit.grid[row + 1][col], splash == 0 ? "失误" : "-" + splash, 0xFFFF0000, splash == 0);
                  }
               }

               if (col > 0 && Unit.grid[row][col - 1] != null) {
                  Unit.targetUnit = Unit.grid[row][col - 1];
                  if (Unit.targetUnit.isFriendly != Unit.selectedUnit.isFriendly) {
                     int splash = Unit.computeDamage(false, hitChance, true);
                     this.startAttackAnim(2, Unit.selectedUnit, Unit.grid[row][col - 1], splash == 0 ? "失误" : "-" + splash, 0xFFFF0000, splash == 0);
                  }
               }

               if (col < mapColumns - 1 && Unit.grid[row][col + 1] != null) {
                  Unit.targetUnit = Unit.grid[row][col + 1];
                  if (Unit.targetUnit.isFriendly != Unit.selectedUnit.isFriendly) {
                     int splash = Unit.computeDamage(false, hitChance, true);
                     this.startAttackAnim(3, Unit.selectedUnit, Unit.grid[row][col + 1], splash == 0 ? "失误" : "-" + splash, 0xFFFF0000, splash == 0);
                  }
               }

               Unit.targetUnit = Unit.grid[row][col];
            }

            // The camera and cursor move to the target, and the attacker turns to face it, before
            // the animation state begins.
            this.setFocus(Unit.targetUnit);
            cursor.setCell(Unit.targetUnit.col, Unit.targetUnit.row);
            if (cursor.col < Unit.selectedUnit.col) {
               Unit.selectedUnit.facingLeft = true;
            } else if (cursor.col > Unit.selectedUnit.col) {
               Unit.selectedUnit.facingLeft = false;
            }

            this.soundPending = true;
            this.pushScreen(15);
            break;
         }
         case 11:
            // A message set up by pushScreen(11) stays until messageTimer runs down: at 10 it
            // starts sliding out and at 0 its slot is cleared. With 150 ticks that is 140 ticks on
            // screen; a key press in this state sets the timer to 1 and skips the slide.
            if (this.messageTimer > 0) {
               --this.messageTimer;
               if (this.messageTimer == 10) {
                  this.hidePanel(2);
                  break;
               }

               if (this.messageTimer == 0) {
                  this.clearSlot(2);
               }
               break;
            }

            // The turn passes only once the timer is 0. A new player turn increments turnNumber,
            // resets the units' turn flags and puts the cursor on the first unit. A new enemy turn
            // drops the camera focus and goes to state 13 for the first enemy.
            playerTurn = !playerTurn;
            if (playerTurn) {
               ++turnNumber;
               this.setFocus(cursor);
               Unit.resetTurnFlags();
               Unit.cycleNext();
               cursor.setCell(Unit.selectedUnit.col, Unit.selectedUnit.row);
               this.pushScreen(4);
               break;
            }

            this.setFocus(null);
            Unit.cycleNext();
            this.pushScreen(13);
            break;
         case 12: {
            // Runs after each unit's action. While both sides have units, it selects the next unit
            // of the side to move, or goes to state 19 when none is left. Once a side is empty, it
            // builds the 152 by 134 result panel in slot 2 and waits in state 2 for a key.
            if (Unit.selectedUnit != null) {
               Unit.selectedUnit.isDone = true;
            }

            if (Unit.ownCount != 0 && Unit.enemyCount != 0) {
               Unit.selectNextUnit();
               if (Unit.selectedUnit != null) {
                  cursor.setCell(Unit.selectedUnit.col, Unit.selectedUnit.row);
                  this.pushScreen(playerTurn ? 4 : 13);
                  break;
               }

               this.pushScreen(19);
               break;
            }

            // Losing all own units sends the next battle back to the first level.
            if (Unit.ownCount == 0) {
               Master.level = 0;
            }

            int width = charWidth * 8 + 24;
            int height = lineHeight * 5 + 39 + 5;
            int padding = 3;
            this.setSlotBounds(2, (screenWidth - width) / 2, (screenHeight - height) / 2, width, height);
            this.panelPadding[2] = padding;
            this.panelSlideMode[2] = 2;
            this.panelStep[2] = 20;
            this.showPanel(2, 1);
            this.panelBuffers[2].swapBuffers();
            this.pushScreen(2);
            break;
         }
         // Enemy decision. A unit below a fifth of its maximum hp rests; with maxHp 50, that is hp
         // 9 or less. Types 0, 1, 2, 3, 5, 7, 8, 9, 10 and 12 first try planAiAttack, and types
         // 13, 11, 4 and 6 attack from where they stand if a target is in range. Otherwise the
         // unit walks toward the nearest target it can approach, or rests.
         case 13:
            if (camera.moving) {
               break;
            }

            Unit.targetUnit = null;
            this.aiUnit = Unit.selectedUnit;
            if (this.aiUnit.hp < this.aiUnit.maxHp / 5) {
               this.aiNextScreen = 16;
               this.pushScreen(14);
               break;
            }

            if (this.aiUnit.type != 8 && this.aiUnit.type != 12 && this.aiUnit.type != 7 && this.aiUnit.type != 9 && this.aiUnit.type != 10 && this.aiUnit.type != 1
                  && this.aiUnit.type != 5 && this.aiUnit.type != 0 && this.aiUnit.type != 2 && this.aiUnit.type != 3 || !this.planAiAttack()) {
               if (this.aiUnit.type == 13 || this.aiUnit.type == 11 || this.aiUnit.type == 4 || this.aiUnit.type == 6) {
                  Unit.findTargets(this.aiUnit.attackRange);
                  if (Unit.targetCount > 0) {
                     Unit.sortTargets();
                     Unit.targetUnit = null;
                     // Type 13 takes the first sorted target whose isRanged is false, and attacks
                     // nothing here if every target is ranged. The other types take the first
                     // sorted target.
                     if (this.aiUnit.type == 13) {
                        for (int i = 0; i < Unit.targetCount; ++i) {
                           if (!Unit.targets[i].isRanged) {
                              Unit.targetUnit = Unit.targets[i];
                              break;
                           }
                        }
                     } else {
                        Unit.targetUnit = Unit.targets[0];
                     }

                     if (Unit.targetUnit != null) {
                        this.aiNextScreen = 10;
                        this.pushScreen(14);
                        break;
                     }
                  }
               }

               Unit.targetUnit = null;
               if (!this.skipSearch) {
                  Unit.findTargets(this.aiUnit.searchRange);
                  this.skipSearch = false;
               }

               if (Unit.targetCount > 0) {
                  Unit.sortTargets();
                  playerTurn = true;
                  // playerTurn is set true around floodReach, so only empty cells count as
                  // reachable and no attack spots are recorded. It is then restored.
                  floodReach(this.aiUnit.col, this.aiUnit.row, this.aiUnit.moveSpeed, null);
                  playerTurn = false;
                  Node spot = null;

                  // Tries targets in sorted order and stops at the first one that has a reachable
                  // cell at least attackRange away.
                  for (int i = 0; i < Unit.targetCount; ++i) {
                     spot = this.findNearestReach(Unit.targets[i]);
                     if (spot != null) {
                        break;
                     }
                  }

                  if (spot != null && spot.col < Unit.selectedUnit.col) {
                     Unit.selectedUnit.facingLeft = true;
                  } else if (spot != null && spot.col > Unit.selectedUnit.col) {
                     Unit.selectedUnit.facingLeft = false;
                  }

                  if (spot != null) {
                     moveUnitTo(spot.col, spot.row);
                     this.aiNextScreen = 8;
                     this.pushScreen(14);
                     break;
                  }
               }

               this.aiNextScreen = 16;
               this.pushScreen(14);
               break;
            }

            this.aiNextScreen = 8;
            this.pushScreen(14);
            break;
         case 14:
            // One tick between decision and action. The camera moves to the acting unit unless it
            // is resting, and the next state waits for the camera to settle before it runs.
            if (this.aiNextScreen != 16) {
               this.setFocus(Unit.selectedUnit);
            }

            this.pushScreen(this.aiNextScreen);
            break;
         case 15:
            // Type 6 waits for all five slots. When 1 to 5 units are in Unit.deadUnits, each takes
            // one of slots 0..4 for its reward animation, and the state stays here until those
            // finish.
            if (Unit.selectedUnit != null && Unit.selectedUnit.type == 6) {
               int allDone = 1;
               if (!this.animDone[4]) {
                  allDone = 0;
               }

               for (int i = 0; i < 4; ++i) {
                  if (!this.animDone[i]) {
                     allDone = 0;
                     break;
                  }
               }

               if (allDone == 0) {
                  break;
               }

               // Each reward is (30 + random % 10) * (stage + 1) / 2, and random % 10 lies in
               // -9..9, so stage 3 pays between 42 and 78. The loop reads
               // Unit.deadUnits.lastElement() on each pass, then Master.alert is called.
               int size = Unit.deadUnits.size();
               if (size > 0 && size < 6) {
                  for (int i = 0; i < size; ++i) {
                     Unit dead = (Unit)Unit.deadUnits.lastElement();
                     int reward = (30 + Master.random.nextInt() % 10) * (Master.stage + 1) / 2;
                     this.startAttackAnim(i, null, dead, dead.isFriendly ? null : "能源 " + reward, 0xFFFFFB97, false);
                     Unit.removeDefeated(reward);
                  }

                  Master.alert();
                  break;
               }

               if (Unit.levelUp(Unit.selectedUnit)) {
                  this.showMessage(12, unitNames[Unit.selectedUnit.type] + "升级!", Unit.selectedUnit, charWidth * 8);
                  break;
               }

               this.pushScreen(12);
               break;
            }

            // Other attackers use slot 4 alone. The state waits for that animation, then starts
            // one reward animation per pass while Unit.deadUnits is not empty.
            if (!this.animDone[4]) {
               break;
            }

            if (Unit.deadUnits.size() > 0) {
               int reward = (30 + Master.random.nextInt() % 10) * (Master.stage + 1) / 2;
               Unit dead = (Unit)Unit.deadUnits.lastElement();
               this.startAttackAnim(4, null, dead, dead.isFriendly ? null : "能源 " + reward, 0xFFFFFB97, false);
               Unit.removeDefeated(reward);
               break;
            }

            // popScreen returns to the state that entered 15. After an attack (10) on an adjacent
            // target whose type is not 8, 1, 11, 4, 13 or 6, state 10 is recorded again and
            // counterattack state 17 follows. After a counterattack, or when no counter applies,
            // the attacker's level-up check runs and the unit is finished in state 12, through a
            // message if it levelled up.
            this.setFocus(Unit.selectedUnit);
            if (Unit.targetUnit != null) {
               this.popScreen();
               if (screenState == 10) {
                  this.pushScreen(10);
                  if (Math.abs(Unit.selectedUnit.col - Unit.targetUnit.col) + Math.abs(Unit.selectedUnit.row - Unit.targetUnit.row) == 1 && Unit.targetUnit.type != 8
                        && Unit.targetUnit.type != 1 && Unit.targetUnit.type != 11 && Unit.targetUnit.type != 4 && Unit.targetUnit.type != 13 && Unit.targetUnit.type != 6) {
                     this.pushScreen(17);
                     break;
                  }
               } else if (screenState == 17) {
                  this.pushScreen(17);
               }
            }

            if (Unit.levelUp(Unit.selectedUnit)) {
               this.showMessage(12, unitNames[Unit.selectedUnit.type] + "升级!", Unit.selectedUnit, charWidth * 8);
               break;
            }

            this.pushScreen(12);
            break;
         case 16:
            Unit.healSelected();
            this.pushScreen(12);
            break;
         // The target strikes back with computeDamage(true, 0, false) in slot 4, with the attacker
         // and target roles swapped, and the camera returns to the original attacker.
         case 17: {
            int damage = Unit.computeDamage(true, 0, false);
            this.startAttackAnim(4, Unit.targetUnit, Unit.selectedUnit, damage == 0 ? "失误" : "-" + damage, 0xFFFF0000, damage == 0);
            this.setFocus(Unit.selectedUnit);
            cursor.setCell(Unit.selectedUnit.col, Unit.selectedUnit.row);
            if (cursor.col < Unit.targetUnit.col) {
               Unit.targetUnit.facingLeft = true;
            } else if (cursor.col > Unit.targetUnit.col) {
               Unit.targetUnit.facingLeft = false;
            }

            this.soundPending = true;
            this.pushScreen(15);
            break;
         }
         // Rests every remaining unit of the side in one tick, until selectNextUnit finds none.
         case 18:
            do {
               Unit.healSelected();
               Unit.selectedUnit.isDone = true;
               Unit.selectNextUnit();
            } while (Unit.selectedUnit != null);

            this.pushScreen(12);
            break;
         // Runs when a side has no unit left to act. After an enemy turn, except on turns 1, 4 and
         // 8, an energy block appears on 19 of 100 draws; if it does not, a toolbox gets the same
         // chance. Each item is placed only while that kind is absent, and at most one appears per
         // turn.
         case 19:
            if (!playerTurn && turnNumber != 1 && turnNumber != 4 && turnNumber != 8) {
               if (energyItem == null && Math.abs(Master.random.nextInt()) % 100 > 80) {
                  energyItem = new MovingPoint();
                  int free;
                  int col;
                  int row;

                  // pick a random free plain cell that is not already holding the other item
                  do {
                     free = 1;
                     // Cells are drawn from 3 to size - 4 on each axis: with 14 columns, random %
                     // 11 gives 0..10, and Math.max lifts it to 3..10. The loop repeats until the
                     // cell is plain (cost 1), empty and not holding the other item.
                     col = Math.max(3, Math.abs(Master.random.nextInt()) % (mapColumns - 3));
                     row = Math.max(3, Math.abs(Master.random.nextInt()) % (mapRows - 3));
                     if (terrainCost[mapTiles[row][col]] != 1) {
                        free = 0;
                     }

                     if (Unit.grid[row][col] != null) {
                        free = 0;
                     }

                     if (toolboxItem != null && toolboxItem.col == col && toolboxItem.row == row) {
                        free = 0;
                     }
                  } while (free == 0);

                  energyItem.setCell(col, row);
                  // The message returns to state 11 once it is dismissed.
                  this.showMessage(11, "发现一个能源块!", energyItem, charWidth * 8);
                  break;
               }

               if (toolboxItem == null && Math.abs(Master.random.nextInt() % 100) > 80) {
                  toolboxItem = new MovingPoint();
                  int free;
                  int col;
                  int row;

                  do {
                     free = 1;
                     col = Math.max(3, Math.abs(Master.random.nextInt()) % (mapColumns - 3));
                     row = Math.max(3, Math.abs(Master.random.nextInt()) % (mapRows - 3));
                     if (terrainCost[mapTiles[row][col]] != 1) {
                        free = 0;
                     }

                     if (Unit.grid[row][col] != null) {
                        free = 0;
                     }

                     if (energyItem != null && energyItem.col == col && energyItem.row == row) {
                        free = 0;
                     }
                  } while (free == 0);

                  toolboxItem.setCell(col, row);
                  this.showMessage(11, "发现一个工具箱!", toolboxItem, charWidth * 8);
                  break;
               }

               this.pushScreen(11);
               break;
            }

            this.pushScreen(11);
            break;
         // Starts the transition that ends the battle after the result panel.
         case 21:
            this.startTransition();
            break;
         // Counts down the save message like state 11, clears the overlay when it ends, then
         // returns to state 4.
         case 22:
            if (this.messageTimer > 0) {
               --this.messageTimer;
               if (this.messageTimer == 10) {
                  this.hidePanel(2);
                  break;
               }

               if (this.messageTimer == 0) {
                  this.clearSlot(2);
                  this.overlayActive = false;
               }
               break;
            }

            this.pushScreen(4);
            break;
         default:
            break;
         }
      }

   }

   /**
    * Runs on the loop thread from tick. stopLoop clears loopThread so this thread's loop ends
    * after its current pass; releaseResources drops the finished mode; the next screen is built;
    * and startLoop starts a fresh thread.
    */
   public void advanceStage() {
      this.stopLoop();
      this.releaseResources();
      if (mode == 2) {
         // Logos advance -4, -3, -2, then -1. From the title, a pending load resumes a battle and
         // a new game enters story stage 0 or 1 by faction. Stages 0 and 1 then reset the army and
         // open the shop, and endings 2 and 3 and game over 4 go back to the first logo.
         if (Master.stage != -2 && Master.stage != -3 && Master.stage != -4) {
            if (Master.stage == -1) {
               if (Master.loadPending) {
                  this.setupBattle();
               } else if (faction == 0) {
                  Master.stage = 0;
                  this.enterStage();
               } else {
                  Master.stage = 1;
                  this.enterStage();
               }
            } else if (Master.stage != 4 && Master.stage != 3 && Master.stage != 2) {
               resetResources();
               this.buildShop();
            } else {
               Master.stage = -4;
               this.enterStage();
            }
         } else {
            ++Master.stage;
            this.enterStage();
         }
      } else if (mode == 0) {
         // Leaving the shop always starts the battle for Master.level.
         this.setupBattle();
      } else if (mode == 1) {
         // A load from the options menu rebuilds the battle. With own units left, finishing stage
         // 8 without retreating shows the faction's ending; anything else returns to the shop,
         // where the stage value set here is replaced by setupBattle. With none left, the
         // game-over screen follows.
         if (Master.loadPending) {
            this.setupBattle();
         } else if (Unit.ownCount != 0) {
            if (Master.stage == 8 && !this.retreated) {
               if (faction == 0) {
                  Master.stage = 2;
               } else {
                  Master.stage = 3;
               }

               this.enterStage();
            } else {
               Master.stage = 3;
               this.buildShop();
            }
         } else {
            Master.stage = 4;
            this.enterStage();
         }
      }

      // Every stage except the logos shows the loading screen at the end of its transition.
      if (Master.stage != -2 && Master.stage != -3 && Master.stage != -4) {
         this.showLoading = true;
      } else if (this.showLoading) {
         this.showLoading = false;
      }

      this.startLoop();
   }

   /**
    * Reads the keyCode and keyAction that keyPressed set just before. Keys are dropped during
    * transitions; otherwise they are routed by mode, then by shopState in the shop and by
    * screenState in battle.
    */
   public void handleKey(int code) {
      if (transitioning) {
         return;
      }

      if (mode == 2) {
         // A key on a logo ends its delay and starts the transition at once.
         if (Master.stage == -2 || Master.stage == -3 || Master.stage == -4) {
            this.stopTimer();
            this.startTransition();
         }

         if (Master.stage <= -2) {
            return;
         }

         // Until menuScreen is confirmed, keys drive the title menu: -6 and -7 go to handleSelect,
         // direction actions to handleKey, and FIRE to handleSelect.
         if (!this.menuScreen.confirmed) {
            if (keyCode == -6 || keyCode == -7) {
               this.menuScreen.handleSelect(keyCode);
            }

            switch (keyAction) {
            case UP:
            case LEFT:
            case RIGHT:
            case DOWN:
               if (keyCode == -6 && keyCode == -7) {
                  break;
               }

               this.menuScreen.handleKey(keyAction);
               break;
            case FIRE:
               this.menuScreen.handleSelect(keyCode);
               break;
            default:
               break;
            }
         } else if (this.storyStage < 2) {
            this.stopTimer();
            this.fadingIn = false;
         } else if (this.storyStage == 2) {
            if (this.isConfirm()) {
               this.startTransition();
            } else if (this.isCancel()) {
               this.startTransition();
            }
         }
      } else if (mode == 0) {
         switch (shopState) {
         // Confirm opens buying (0) or selling (1), or starts the battle (2) when the army is not
         // empty. The buy and sell lists are rebuilt on each visit, so they show current energy
         // and counts.
         case 0: {
            int choice = -1;
            if (this.isConfirm()) {
               switch (this.menuIndex) {
               case 0:
                  shopState = 2;
                  this.buildShopButtons();
                  this.refreshBuy();
                  this.buyMenu.reset();
                  this.priceMenu.reset();
                  break;
               case 1:
                  shopState = 3;
                  this.buildSellButtons();
                  this.refreshSell();
                  this.sellMenu.reset();
                  this.countMenu.reset();
                  this.refreshRecycle();
                  break;
               case 2:
                  if (armySize != 0) {
                     this.startTransition();
                  }
                  break;
               default:
                  break;
               }

               this.buySellMenu.reset();
               return;
            }

            // Cancel leaves for the title menu only while the army is empty. It changes mode and
            // stage directly rather than through a transition.
            if (this.isCancel()) {
               if (armySize == 0) {
                  mode = 2;
                  Master.stage = -1;
                  this.menuScreen.inSubView = false;
                  this.menuScreen.confirmed = false;
               }

               return;
            }

            // Up and left go to the previous of the three entries, and down and right to the next,
            // wrapping: up from 0 gives 2.
            if (keyAction == DOWN) {
               ++this.menuIndex;
               if (this.menuIndex > 2) {
                  this.menuIndex = 0;
               }
            } else if (keyAction == UP) {
               --this.menuIndex;
               if (this.menuIndex < 0) {
                  this.menuIndex = 2;
               }
            } else if (keyAction == LEFT) {
               --this.menuIndex;
               if (this.menuIndex < 0) {
                  this.menuIndex = 2;
               }
            } else if (keyAction == RIGHT) {
               ++this.menuIndex;
               if (this.menuIndex > 2) {
                  this.menuIndex = 0;
               }
            }

            break;
         }
         case 2:
            if (this.isConfirm()) {
               // highlightOff means no row can be bought, so confirm only calls Master.alert.
               if (!this.buyMenu.highlightOff) {
                  this.buyUnit(this.buyMenu.cursor);
                  break;
               }

               Master.alert();
               break;
            }

            // Cancel drops the buy list, and paintStage draws nothing for this screen while it is
            // null.
            if (this.isCancel()) {
               shopState = 0;
               this.buyMenu = null;
               break;
            }

            // Both lists move together, so the price row stays beside its unit row.
            if (keyAction == UP) {
               this.buyMenu.selectPrevious();
               this.priceMenu.selectPrevious();
               break;
            }

            if (keyAction == DOWN) {
               this.buyMenu.selectNext();
               this.priceMenu.selectNext();
            }
            break;
         case 3:
            if (this.isConfirm()) {
               if (!this.sellMenu.highlightOff) {
                  this.sellUnit(this.sellMenu.cursor);
                  break;
               }

               Master.alert();
               break;
            }

            if (this.isCancel()) {
               shopState = 0;
               this.sellMenu = null;
               break;
            }

            // refreshRecycle rewrites the refund line for the newly selected row.
            if (keyAction == UP) {
               this.sellMenu.selectPrevious();
               this.countMenu.selectPrevious();
               this.refreshRecycle();
               break;
            }

            if (keyAction == DOWN) {
               this.sellMenu.selectNext();
               this.countMenu.selectNext();
               this.refreshRecycle();
            }
            break;
         default:
            break;
         }
      } else if (mode == 1) {
         switch (screenState) {
         case 1:
            // KEY_NUM7 also opens this panel from state 4.
            if (!this.isConfirm() && !this.isCancel() && keyCode != KEY_NUM7) {
               break;
            }

            this.hidePanel(1);
            this.overlayActive = false;
            this.popScreen();
            break;
         // Any key on the result panel starts the end-of-battle transition.
         case 2:
            this.pushScreen(21);
            break;
         case 3:
            // While help is open, cancel closes it and returns to the state before 3; other keys
            // go to menuScreen.
            if (helpVisible) {
               if (this.isCancel()) {
                  this.menuScreen.inSubView = false;
                  this.menuScreen.selectedIndex = 0;
                  helpVisible = false;
                  this.popScreen();
                  break;
               }

               this.menuScreen.handleSelect(code);
               break;
            }

            // Cancel climbs to the parent menu, or leaves the menu when already at the top.
            if (this.isCancel()) {
               if (this.activeMenu.parent == null) {
                  this.popScreen();
                  break;
               }

               this.activeMenu = this.activeMenu.parent;
               break;
            }

            if (keyAction == UP) {
               this.activeMenu.selectPrevious();
               break;
            }

            if (keyAction == DOWN) {
               this.activeMenu.selectNext();
               break;
            }

            if (this.isConfirm()) {
               // Action 101 returns to the title. It clears loopThread so the current loop stops,
               // releases the resources of all three modes by switching mode before each call, and
               // restarts through Master.instance.startApp.
               if (this.activeMenu.actions[this.activeMenu.cursor] == 101) {
                  Master.level = 0;
                  loopThread = null;
                  mode = 1;
                  this.releaseResources();
                  mode = 2;
                  this.releaseResources();
                  mode = 0;
                  this.releaseResources();
                  Master.stage = -1;
                  this.menuScreen.inSubView = false;
                  this.menuScreen.confirmed = false;
                  Master.instance.startApp();
                  return;
               }

               this.activeMenu = this.activeMenu.enter();
            }
            break;
         case 4: {
            // Confirm on an empty cell opens the options menu, with loading enabled only for a
            // valid save. On an own unit that has not acted, it opens the unit menu, with attack
            // enabled only if a target is in range. An enemy or a finished unit does nothing.
            if (this.isConfirm()) {
               if (Unit.hoveredUnit == null) {
                  this.activeMenu = this.optionsMenu;
                  this.optionsMenu.enabled[1] = Master.saveValid;
                  this.menuSlideDir = this.pickDirection(3);
                  this.pushScreen(3);
                  break;
               }

               if (Unit.hoveredUnit.isFriendly && !Unit.hoveredUnit.isDone) {
                  Unit.selectedUnit = Unit.hoveredUnit;
                  Unit.findTargets(Unit.selectedUnit.attackRange);
                  this.unitMenu.enabled[1] = Unit.targetCount != 0;
                  this.activeMenu = this.unitMenu;
                  this.menuSlideDir = this.pickDirection(1);
                  this.pushScreen(3);
               }
               break;
            }

            // Cancel jumps the cursor to the next unit.
            if (this.isCancel()) {
               Unit.selectNextUnit();
               cursor.setCell(Unit.selectedUnit.col, Unit.selectedUnit.row);
               break;
            }

            if (keyCode == KEY_NUM7 && Unit.hoveredUnit != null) {
               this.openStatus();
               break;
            }

            this.moveCursor();
            break;
         }
         case 6: {
            // Cancel returns the cursor to the unit and the state to the menu it came from.
            if (this.isCancel()) {
               cursor.setCell(Unit.selectedUnit.col, Unit.selectedUnit.row);
               this.popScreen();
               break;
            }

            if (this.isConfirm()) {
               // Only cells that floodReach marked reachable accept the move. Unit.grid changes at
               // once, and state 8 walks the unit along movePath.
               if (isReachable(cursor.col, cursor.row)) {
                  moveUnitTo(cursor.col, cursor.row);
                  this.soundPending = true;
                  this.pushScreen(8);
                  break;
               }

               Master.alert();
               break;
            }

            // Moving the cursor also turns the unit toward it.
            this.moveCursor();
            if (cursor.col < Unit.selectedUnit.col) {
               Unit.selectedUnit.facingLeft = true;
               break;
            }

            if (cursor.col > Unit.selectedUnit.col) {
               Unit.selectedUnit.facingLeft = false;
            }
            break;
         }
         case 7: {
            if (this.isCancel()) {
               this.areaTargeting = false;
               cursor.setCell(Unit.selectedUnit.col, Unit.selectedUnit.row);
               this.popScreen();
               break;
            }

            if (this.isConfirm()) {
               // Confirm works only on a unit listed in Unit.targets. The loop breaks on a match,
               // so i stays below targetCount and Master.alert is not called.
               if (Unit.hoveredUnit != null) {
                  int i;
                  for (i = 0; i < Unit.targetCount; ++i) {
                     if (Unit.hoveredUnit == Unit.targets[i]) {
                        Unit.targetUnit = Unit.hoveredUnit;
                        this.areaTargeting = false;
                        this.pushScreen(10);
                        break;
                     }
                  }

                  if (i == Unit.targetCount) {
                     Master.alert();
                  }
                  break;
               }

               Master.alert();
               break;
            }

            this.moveCursor();
            if (cursor.col < Unit.selectedUnit.col) {
               Unit.selectedUnit.facingLeft = true;
               break;
            }

            if (cursor.col > Unit.selectedUnit.col) {
               Unit.selectedUnit.facingLeft = false;
            }
            break;
         }
         // A key shortens the banner or save message by leaving one tick on the timer.
         case 11:
            this.messageTimer = 1;
            break;
         // A key dismisses the showMessage panel and goes to the state it named.
         case 20:
            this.clearSlot(2);
            this.pushScreen(nextScreen);
            break;
         case 22:
            this.messageTimer = 1;
            break;
         default:
            break;
         }
      }

   }

   /**
    * Draws the current mode's screen. In battle it also drives the panel slides, the menu slide-in
    * and the attack animations, whose state advances on each call.
    */
   public void paintStage(Graphics g) {
      if (mode == 2) {
         resetTranslate(g);
         if (Master.stage == -2 || Master.stage == -3 || Master.stage == -4) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, screenWidth, screenHeight);
            this.logoSheet.drawAt(g, 0, (screenWidth - this.logoSheet.frameWidth) / 2, (screenHeight - this.logoSheet.frameHeight) / 2);
            return;
         }

         g.setColor(0);
         g.fillRect(0, 0, screenWidth, screenHeight);
         // The black band from y = 104 over half the screen height is left out on the game-over
         // screen.
         if (this.backgroundSheet != null && this.showBackground && !this.hideBackground) {
            this.backgroundSheet.drawFrame(g, 0);
            if (this.showBackground && !this.gameOver) {
               g.setColor(0);
               g.fillRect(0, 104, screenWidth, screenHeight / 2);
            }
         }

         if (Master.stage == -1) {
            this.paintTitleMenu(g);
         }

         if (this.storyStage == 1) {
            // The caption is grey, with all three channels equal to fadeLevel: 128 gives 0x808080.
            g.setColor(this.fadeLevel * 65536 + this.fadeLevel * 256 + this.fadeLevel);
            g.setFont(Master.font);
            g.drawString(this.storyCaption, halfWidth, halfHeight - 10, anchorTopCenter);
            return;
         }

         // With a logo, the text also rises 2 pixels per paint on top of update's movement, and is
         // clipped to the area between the logo and the bottom margin.
         if (this.logoSheet != null) {
            this.scrollY -= 2;
            this.logoSheet.drawAt(g, 0, (screenWidth - this.logoSheet.frameWidth) / 2, 10);
            g.setClip(0, 10 + this.logoSheet.frameHeight + 10, screenWidth, screenHeight - 10 - this.logoSheet.frameHeight - 10 - 8);
            g.drawImage(this.scrollImage, halfWidth, this.scrollY, anchorTopCenter);
         } else {
            if (this.scrollImage == null) {
               return;
            }

            if (Master.stage != 2 && Master.stage != 3) {
               g.drawImage(this.scrollImage, halfWidth, this.scrollY, anchorTopCenter);
            } else {
               g.setClip(0, 0, screenWidth, screenHeight);
               g.setColor(255, 255, 255);

               for (int line = 0; line < 15; ++line) {
                  if (Master.stage == 2) {
                     g.drawString(this.menuScreen.helpText[line + 1 + 73], halfWidth, this.scrollY + line * (this.menuScreen.font.getHeight() + 5), anchorTopCenter);
                  } else {
                     g.drawString(this.menuScreen.helpText[line + 1 + 58], halfWidth, this.scrollY + line * (this.menuScreen.font.getHeight() + 5), anchorTopCenter);
                  }
               }
            }
         }
      } else if (mode == 0) {
         resetTranslate(g);
         g.setColor(0, 0, 0);
         g.fillRect(0, 0, screenWidth, screenHeight);
         resetTranslate(g);
         switch (shopState) {
         // Entries sit at quarters of screenHeight - 30: 44, 89 and 133 on a 208-pixel screen. The
         // selected entry is red, but start-battle turns red only when there is an army; without
         // one, a pulsing warning appears under it.
         case 0: {
            g.setClip(0, 0, screenWidth, screenHeight);
            if (this.menuIndex == 0) {
               g.setColor(255, 0, 0);
            } else {
               g.setColor(255, 255, 255);
            }

            g.drawString("征募部队", screenWidth / 2, (screenHeight - 30) / 4, anchorTopCenter);
            if (this.menuIndex == 1) {
               g.setColor(255, 0, 0);
            } else {
               g.setColor(255, 255, 255);
            }

            g.drawString("解散部队", screenWidth / 2, (screenHeight - 30) * 2 / 4, anchorTopCenter);
            if (this.menuIndex == 2 && armySize != 0) {
               g.setColor(255, 0, 0);
            } else {
               g.setColor(255, 255, 255);
            }

            g.drawString("开始战斗", screenWidth / 2, (screenHeight - 30) * 3 / 4, anchorTopCenter);
            if (this.menuIndex == 2 && armySize == 0) {
               g.setColor(Master.pulse, 0, 0);
               g.drawString("请先征募部队", screenWidth / 2, (screenHeight - 30) * 3 / 4 + (screenHeight - 30) / 8 + 3, anchorTopCenter);
            }

            // Each arrow is a 9 by 17 clip window on arrowImage, centred on the selected line. The
            // left window shows the image's columns 9..17 and the right window its columns 0..8.
            int arrowWidth = 9;
            int arrowHeight = 17;
            g.setClip(screenWidth / 8, (screenHeight - 30) * (1 + this.menuIndex) / 4 + (lineHeight - arrowHeight) / 2, arrowWidth, arrowHeight);
            g.drawImage(arrowImage, screenWidth / 8 - arrowWidth, (screenHeight - 30) * (1 + this.menuIndex) / 4 + (lineHeight - arrowHeight) / 2, anchorTopLeft);
            g.setClip(screenWidth * 7 / 8 - arrowWidth, (screenHeight - 30) * (1 + this.menuIndex) / 4 + (lineHeight - arrowHeight) / 2, arrowWidth, arrowHeight);
            g.drawImage(arrowImage, screenWidth * 7 / 8 - arrowWidth, (screenHeight - 30) * (1 + this.menuIndex) / 4 + (lineHeight - arrowHeight) / 2, anchorTopLeft);
            resetTranslate(g);
            break;
         }
         case 2:
            if (this.buyMenu == null) {
               return;
            }

            if (!this.buyMenu.ready) {
               return;
            }

            resetTranslate(g);
            // Unit names are drawn at (13, 37) with prices 105 pixels to their right. The header
            // bar above shows free space, 8 - armySize, and energy.
            g.translate(13, 37);
            this.buyMenu.paint(g);
            g.translate(105, 0);
            this.priceMenu.paint(g);
            resetTranslate(g);
            g.translate(5, 11);
            g.setColor(0x333333);
            g.fillRoundRect(0, 0, 166, 20, 3, 3);
            g.setColor(0);
            g.drawRoundRect(0, 0, 166, 20, 3, 3);
            g.translate(1, 1);
            g.setFont(this.menuScreen.font);
            g.setColor(255, 255, 255);
            g.drawString("  空间: " + (8 - armySize) + "         能源: " + energy, 0, 0, anchorTopLeft);
            break;
         case 3:
            if (this.sellMenu == null) {
               return;
            }

            if (!this.sellMenu.ready) {
               return;
            }

            resetTranslate(g);
            g.translate(13, 37);
            this.sellMenu.paint(g);
            g.translate(115, 0);
            this.countMenu.paint(g);
            resetTranslate(g);
            g.translate(5, 11);
            g.setColor(0x333333);
            g.fillRoundRect(0, 0, 166, 20, 3, 3);
            g.setColor(0);
            g.drawRoundRect(0, 0, 166, 20, 3, 3);
            g.translate(1, 1);
            g.setFont(this.menuScreen.font);
            g.setColor(255, 255, 255);
            g.drawString("  空间: " + (8 - armySize) + "         能源: " + energy, 0, 0, anchorTopLeft);
            // The refund line appears at the bottom only while something can be sold.
            if (!this.sellMenu.highlightOff) {
               resetTranslate(g);
               g.translate((screenWidth - this.refundMenu.width) / 2, screenHeight - this.refundMenu.height - 1);
               this.refundMenu.paint(g);
            }
            break;
         default:
            break;
         }

         resetTranslate(g);
         g.setFont(Menu.font);
         g.setColor(255, 234, 0);
         g.drawString("选择", 8, screenHeight - lineHeight, anchorTopLeft);
         // "返回" appears only where cancel does something: in the buy and sell lists, or on the
         // main menu while the army is empty.
         if (armySize == 0 || shopState != 0) {
            g.drawString("返回", screenWidth - 8 - Menu.font.stringWidth("返回"), screenHeight - lineHeight, anchorTopLeft);
         }

         resetTranslate(g);
      } else if (mode == 1) {
         // Nothing is drawn until setupBattle has finished.
         if (!battleReady) {
            return;
         }

         resetTranslate(g);
         g.setColor(0);
         g.fillRect(0, 0, screenWidth, screenHeight);
         applyCamera(g);
         if (tileSheet == null) {
            return;
         }

         // Only tiles in the range computed by updateCamera are drawn.
         for (int col = this.firstVisibleCol; col < this.lastVisibleCol; ++col) {
            for (int row = this.firstVisibleRow; row < this.lastVisibleRow; ++row) {
               tileSheet.drawTile(g, mapTiles[row][col], col * tileSheet.frameWidth, row * tileSheet.frameHeight, 1);
            }
         }

         if (energyItem != null) {
            Master.mapSprites.drawAt(g, 4 + Master.slowPhase, energyItem.curX, energyItem.curY);
         }

         if (toolboxItem != null) {
            Master.mapSprites.drawAt(g, 2 + Master.slowPhase, toolboxItem.curX, toolboxItem.curY);
         }

         Unit.draw(g);
         if (screenState == 6) {
            paintReachable(g);
         } else if (screenState == 7) {
            g.setClip(0, 0, mapColumns * tileSheet.frameWidth, mapRows * tileSheet.frameHeight);

            for (int i = 0; i < Unit.targetCount; ++i) {
               // Area attackers (types 6 and 13) mark their targets with effect frame 8. Other
               // attackers get the blinking highlight and a rounded outline.
               if (this.areaTargeting) {
                  Master.effectSprites.drawAt(g, 8, Unit.targets[i].col * tileSheet.frameWidth, Unit.targets[i].row * tileSheet.frameHeight);
               } else {
                  Master.highlightSprites.drawAt(g, Master.blinkPhase, Unit.targets[i].col * tileSheet.frameWidth, Unit.targets[i].row * tileSheet.frameHeight);
                  g.setClip(0, 0, mapColumns * tileSheet.frameWidth, mapRows * tileSheet.frameHeight);
                  g.drawRoundRect(Unit.targets[i].col * tileSheet.frameWidth, Unit.targets[i].row * tileSheet.frameHeight, tileSheet.frameWidth - 1, tileSheet.frameHeight - 1, 4, 4);
               }
            }

            g.setClip(0, 0, 176, 208);
         }

         // The attack sound plays once, when state 15 is first painted. Animations start only
         // after the camera has reached the target.
         if (screenState == 15) {
            if (this.soundPending) {
               this.playSound(1, 1);
               this.soundPending = false;
            }

            if (!camera.moving) {
               g.setClip(0, 0, mapColumns * tileSheet.frameWidth, mapRows * tileSheet.frameHeight);
               this.paintUnitAnim(4, g);
               if (Unit.selectedUnit != null && Unit.selectedUnit.type == 6) {
                  for (int i = 0; i < 4; ++i) {
                     this.paintUnitAnim(i, g);
                  }
               }
            }
         }

         if (playerTurn && screenState != 15) {
            this.paintCursor(cursor, g);
         }

         // With the overlay up nothing more is drawn here. While slot 2 holds an uncleared panel,
         // that panel is drawn alone, without slots 0 and 1 or the menu.
         if (this.overlayActive) {
            return;
         }

         if (!this.panelCleared[2]) {
            this.paintPanel(2, g);
            return;
         }

         g.setClip(0, 0, 176, 208);
         this.paintPanel(0, g);
         this.paintPanel(1, g);
         // The menu appears once the cursor has stopped. menuSlideOffset grows by 30 pixels per
         // paint horizontally or 20 vertically until it reaches the menu's width or height, and
         // from then on the menu sits at its resting place.
         if (screenState == 3 && !cursor.moving) {
            resetTranslate(g);
            applyCamera(g);
            resetTranslate(g);
            // slide the active menu in from the side chosen by pickDirection
            switch (this.menuSlideDir) {
            case 1:
               if (this.menuSlideOffset < this.activeMenu.width) {
                  g.translate(-this.activeMenu.width, (screenHeight - 16 - 3 - this.activeMenu.height) / 2 + 8);
                  this.menuSlideOffset += 30;
                  g.translate(this.menuSlideOffset, 0);
                  break;
               }

               g.translate(5, (screenHeight - 16 - 3 - this.activeMenu.height) / 2 + 8);
               break;
            case 2:
               if (this.menuSlideOffset < this.activeMenu.width) {
                  g.translate(screenWidth, (screenHeight - 16 - 3 - this.activeMenu.height) / 2 + 8);
                  this.menuSlideOffset += 30;
                  g.translate(-this.menuSlideOffset, 0);
                  break;
               }

               g.translate(screenWidth - this.activeMenu.width - 5, (screenHeight - 16 - 3 - this.activeMenu.height) / 2 + 8);
               break;
            case 3:
               if (this.menuSlideOffset < this.activeMenu.height) {
                  g.translate((screenWidth - 9 - this.activeMenu.width) / 2 + 3, -this.activeMenu.height);
                  this.menuSlideOffset += 20;
                  g.translate(0, this.menuSlideOffset);
                  break;
               }

               g.translate((screenWidth - 9 - this.activeMenu.width) / 2 + 3, 13);
               break;
            case 4:
               if (this.menuSlideOffset < this.activeMenu.height) {
                  g.translate((screenWidth - 9 - this.activeMenu.width) / 2 + 3, screenHeight);
                  this.menuSlideOffset += 20;
                  g.translate(0, -this.menuSlideOffset);
                  break;
               }

               g.translate((screenWidth - 9 - this.activeMenu.width) / 2 + 3, screenHeight - this.activeMenu.height - 16 - 5);
               break;
            default:
               break;
            }

            this.activeMenu.paint(g);
         } else if (screenState == 4) {
            // Back in state 4 the slide is reset, so the next menu slides in again.
            this.menuSlideDir = 0;
            this.menuSlideOffset = 0;
         }

         resetTranslate(g);
         if (this.loadingTicks > 0) {
            this.loadingTicks = 0;
         }
      }

   }

   /**
    * Battle mode only: draws the status panel in state 1 or the message panel in states 2 and 22,
    * then a pulsing bar at the bottom left.
    */
   public void paintOverlay(Graphics g) {
      if (mode != 1) {
         return;
      }

      if (screenState == 1) {
         this.paintPanel(1, g);
      } else if (screenState == 22 || screenState == 2) {
         this.paintPanel(2, g);
      }

      // The same pulsing grey as paintBar, but the bar is 5 pixels high and starts 8 pixels above
      // the bottom.
      int shade = Master.pulse / 3 + 170;
      g.setColor(0xFF000000 + shade * 65536 + shade * 256 + shade);
      g.fillRoundRect(3, screenHeight - 8, 15, 5, 2, 2);
      g.setColor(0xFF666666);
      g.drawRoundRect(3, screenHeight - 8, 15, 5, 2, 2);
   }

   /**
    * Returns true when the key was a direction. In state 7 directions cycle through Unit.targets
    * instead of moving freely: left and up go back, right and down go forward, wrapping, so with 3
    * targets, left from index 0 gives 2.
    */
   private boolean moveCursor() {
      if (screenState == 7) {
         if (keyAction == LEFT) {
            if (Unit.targetCount > 1) {
               --this.targetIndex;
               if (this.targetIndex < 0) {
                  this.targetIndex = Unit.targetCount - 1;
               }
            }

            cursor.setCell(Unit.targets[this.targetIndex].col, Unit.targets[this.targetIndex].row);
            return true;
         }

         if (keyAction == RIGHT) {
            if (Unit.targetCount > 1) {
               ++this.targetIndex;
               if (this.targetIndex > Unit.targetCount - 1) {
                  this.targetIndex = 0;
               }
            }

            cursor.setCell(Unit.targets[this.targetIndex].col, Unit.targets[this.targetIndex].row);
            return true;
         }

         if (keyAction == UP) {
            if (Unit.targetCount > 1) {
               --this.targetIndex;
               if (this.targetIndex < 0) {
                  this.targetIndex = Unit.targetCount - 1;
               }
            }

            cursor.setCell(Unit.targets[this.targetIndex].col, Unit.targets[this.targetIndex].row);
            return true;
         }

         if (keyAction == DOWN) {
            if (Unit.targetCount > 1) {
               ++this.targetIndex;
               if (this.targetIndex > Unit.targetCount - 1) {
                  this.targetIndex = 0;
               }
            }

            cursor.setCell(Unit.targets[this.targetIndex].col, Unit.targets[this.targetIndex].row);
            return true;
         }
      }

      // Outside target selection, each direction moves the cursor one cell.
      if (keyAction == LEFT) {
         cursor.move(-1, 0);
         return true;
      } else if (keyAction == RIGHT) {
         cursor.move(1, 0);
         return true;
      } else if (keyAction == UP) {
         cursor.move(0, -1);
         return true;
      } else if (keyAction == DOWN) {
         cursor.move(0, 1);
         return true;
      } else {
         return false;
      }
   }

   /**
    * Changes the battle state and records the old one in the ring for popScreen. Entering 3 resets
    * the active menu, entering 4 refocuses the camera on the cursor, and entering 11 prepares the
    * turn-change message.
    */
   private void pushScreen(int screen) {
      if (screen == 3) {
         this.activeMenu.reset();
      } else if (screen == 4) {
         this.setFocus(cursor);
      } else if (screen == 11) {
         // At the end of the player's turn no message is shown, so state 11 switches sides on its
         // next tick. At the end of the enemy turn, or at battle start, stage 0 shows tips on
         // turns 1, 4 and 8 for 150 ticks; otherwise a 76 by 30 banner shows turnNumber, before
         // state 11 increments it, for 20 ticks.
         if (playerTurn) {
            this.clearSlot(2);
            this.messageTimer = 0;
         } else if (Master.stage == 0 && turnNumber == 1) {
            int width = charWidth * 6 + 24;
            int height = lineHeight * 4 + 33;
            int padding = 3;
            this.setSlotBounds(2, (screenWidth - width) / 2, (screenHeight - height) / 2, width, height);
            this.panelPadding[2] = padding;
            this.panelSlideMode[2] = 2;
            this.panelStep[2] = 20;
            this.showPanel(2, 0);
            this.panelBuffers[2].swapBuffers();
            this.messageTimer = 150;
         } else if (Master.stage == 0 && turnNumber == 4) {
            int width = charWidth * 8 + 24 + charWidth / 2;
            int height = lineHeight * 5 + 39 + 5;
            int padding = 3;
            this.setSlotBounds(2, (screenWidth - width) / 2, (screenHeight - height) / 2, width, height);
            this.panelPadding[2] = padding;
            this.panelSlideMode[2] = 2;
            this.panelStep[2] = 20;
            this.showPanel(2, 2);
            this.panelBuffers[2].swapBuffers();
            this.messageTimer = 150;
         } else if (Master.stage == 0 && turnNumber == 8) {
            int width = charWidth * 8 + 24 + charWidth / 2;
            int height = lineHeight * 5 + 39 + 5;
            int padding = 3;
            this.setSlotBounds(2, (screenWidth - width) / 2, (screenHeight - height) / 2, width, height);
            this.panelPadding[2] = padding;
            this.panelSlideMode[2] = 2;
            this.panelStep[2] = 20;
            this.showPanel(2, 3);
            this.panelBuffers[2].swapBuffers();
            this.messageTimer = 150;
         } else {
            String s = "第 " + turnNumber + " 回合";
            int innerWidth = charWidth * 4;
            int padding = 6;
            int width = innerWidth + 2 * padding;
            int height = lineHeight + 2 * padding;
            this.setSlotBounds(2, (screenWidth - width) / 2, (screenHeight - height) / 2, width, height);
            this.panelPadding[2] = padding;
            this.panelSlideMode[2] = 2;
            this.panelStep[2] = 12;
            this.panelTexts[2] = s;
            this.panelVisible[2] = false;
            this.panelBuffers[2] = new ImageBuffer(1, this.panelWidth[2], this.panelHeight[2]);
            Graphics gr = this.panelBuffers[2].backImages[0].getGraphics();
            gr.setColor(0, 0, 0);
            gr.fillRect(1, 1, this.panelWidth[2] - 2, this.panelHeight[2] - 2);
            gr.translate(6, 6);
            drawLightText(gr, this.panelTexts[2]);
            this.panelSpeed[2] = this.panelStep[2];
            this.panelVisible[2] = true;
            this.panelBuffers[2].swapBuffers();
            this.messageTimer = 20;
         }
      }

      // The ring holds 10 entries, so the eleventh push overwrites the oldest.
      screenHistory[historyIndex++] = screenState;
      if (historyIndex == 10) {
         historyIndex = 0;
      }

      screenState = screen;
   }

   /**
    * Shows str in slot 2 at the top of the screen, dropping in 10 pixels per paint, and moves the
    * camera to mp. It sets screenState to 20 directly, so the state before it is not recorded; a
    * key in state 20 goes to next. With length 96 the panel is 104 by 26.
    */
   private void showMessage(int next, String str, MovingPoint mp, int length) {
      nextScreen = next;
      screenState = 20;
      int innerWidth = length;
      int margin = 4;
      int w = innerWidth + 2 * margin;
      int h = lineHeight + 2 * margin;
      this.setSlotBounds(2, (screenWidth - w) / 2, 5, w, h);
      this.panelPadding[2] = margin;
      this.panelSlideMode[2] = 1;
      this.panelStep[2] = 10;
      this.panelTexts[2] = str;
      this.panelVisible[2] = false;
      this.panelBuffers[2] = new ImageBuffer(1, this.panelWidth[2], this.panelHeight[2]);
      Graphics gr = this.panelBuffers[2].backImages[0].getGraphics();
      gr.setColor(0, 0, 0);
      gr.fillRect(1, 1, this.panelWidth[2] - 2, this.panelHeight[2] - 2);
      gr.translate(4, 4);
      drawLightText(gr, this.panelTexts[2]);
      this.panelSpeed[2] = this.panelStep[2];
      this.panelVisible[2] = true;
      this.panelBuffers[2].swapBuffers();
      this.setFocus(mp);
   }

   /**
    * Restores the state saved by the latest pushScreen. States set by assigning screenState
    * directly, as showMessage and openStatus do, are not on the ring.
    */
   private void popScreen() {
      --historyIndex;
      if (historyIndex == -1) {
         historyIndex = 9;
      }

      screenState = screenHistory[historyIndex];
   }

   /**
    * Opens help by selecting menuScreen entry 2 and confirming it with code -6. Does nothing if
    * help is already shown.
    */
   public void openHelp() {
      if (!helpVisible) {
         this.menuScreen.selectedIndex = 2;
         this.menuScreen.handleSelect(-6);
         helpVisible = true;
      }

   }

   /**
    * Sets state 4 first, so closing the status panel pops back to 4 whatever state it was opened
    * from.
    */
   public void openStatus() {
      screenState = 4;
      this.pushScreen(1);
   }

   /**
    * With no selected unit it backs out of the menu. Otherwise it enters state 6 and finds the
    * reachable cells from the unit's position with its moveSpeed.
    */
   public void startMove() {
      if (Unit.selectedUnit == null) {
         this.popScreen();
         return;
      }

      this.pushScreen(6);
      reachNodes.clear();
      floodReach(Unit.selectedUnit.col, Unit.selectedUnit.row, Unit.selectedUnit.moveSpeed, null);
   }

   /**
    * Undoes the level step that setupBattle made, so the same map is played next: leaving stage 2
    * with level 3 gives level 2, and stage 2 again. retreated makes advanceStage go to the shop
    * even on stage 8.
    */
   public void retreat() {
      this.retreated = true;
      if (Master.level > 0) {
         --Master.level;
      }

      this.startTransition();
   }

   /**
    * Shows a 108 by 30 saving message in slot 2 only when Master.saved reports success.
    * messageTimer 20 keeps it on screen for 10 ticks before it slides out, and state 22 then
    * returns to 4.
    */
   public void saveGame() {
      Master.saveGame();
      if (!Master.saved) {
         return;
      }

      this.messageTimer = 20;
      this.pushScreen(22);
      String s = "保存中...";
      int innerWidth = textWidth(s);
      int padding = 6;
      int width = innerWidth + 2 * padding;
      int height = lineHeight + 2 * padding;
      this.setSlotBounds(2, (screenWidth - width) / 2, (screenHeight - height) / 2, width, height);
      this.panelPadding[2] = padding;
      this.panelSlideMode[2] = 2;
      this.panelStep[2] = 20;
      this.panelTexts[2] = s;
      this.panelVisible[2] = false;
      this.panelBuffers[2] = new ImageBuffer(1, this.panelWidth[2], this.panelHeight[2]);
      Graphics g = this.panelBuffers[2].backImages[0].getGraphics();
      g.setColor(0, 0, 0);
      g.fillRect(1, 1, this.panelWidth[2] - 2, this.panelHeight[2] - 2);
      g.translate(6, 6);
      drawLightText(g, this.panelTexts[2]);
      this.panelSpeed[2] = this.panelStep[2];
      this.panelVisible[2] = true;
      this.panelBuffers[2].swapBuffers();
   }

   /**
    * Ends the selected unit's action on the next tick.
    */
   public void finishUnit() {
      this.pushScreen(12);
   }

   /**
    * Rests the selected unit on the next tick through state 16.
    */
   public void rest() {
      this.pushScreen(16);
   }

   public void backScreen() {
      this.popScreen();
   }

   /**
    * Rests every remaining unit through state 18.
    */
   public void restAll() {
      this.pushScreen(18);
   }

   /**
    * Needs at least one entry in Unit.targets: the cursor starts on the first target and the unit
    * turns to face it. Types 6 and 13 aim with the wobbling crosshair, whose offset lowers the hit
    * chance in state 10.
    */
   public void selectEnemy() {
      this.targetIndex = 0;
      cursor.setCell(Unit.targets[0].col, Unit.targets[0].row);
      if (cursor.col < Unit.selectedUnit.col) {
         Unit.selectedUnit.facingLeft = true;
      } else if (cursor.col > Unit.selectedUnit.col) {
         Unit.selectedUnit.facingLeft = false;
      }

      this.pushScreen(7);
      if (Unit.selectedUnit.type == 6 || Unit.selectedUnit.type == 13) {
         this.areaTargeting = true;
      }

   }

   /**
    * Resets only the counts. Old nodes stay in attackSpots but are ignored, because reads stop at
    * attackSpotCounts.
    */
   public static void clearAttackSpots() {
      foundAttackSpot = false;

      for (int i = 0; i < 10; ++i) {
         attackSpotCounts[i] = 0;
      }

   }

   /**
    * Depth-first search of the cells the selected unit can reach with movesLeft points. It stores
    * one Node per cell in reachNodes, holding the most points left on arrival and the parent it
    * came from. A call with parent null clears the table and charges nothing for the start cell.
    * Cells holding the other side's units block movement; own units can be passed, but their cells
    * are not marked reachable.
    */
   public static void floodReach(int col, int row, int movesLeft, Node parent) {
      if (parent == null) {
         reachNodes.clear();
      }

      if (col >= 0 && col < mapColumns && row >= 0 && row < mapRows) {
         if (Unit.grid[row][col] != null && Unit.grid[row][col].isFriendly != Unit.selectedUnit.isFriendly) {
            return;
         }

         // A cell is kept only if the points left after entering it are not negative: with 4
         // points, a cost-10 tile can never be entered.
         int remainMoves = parent == null ? movesLeft : movesLeft - terrainCost[mapTiles[row][col]];
         Integer key = new Integer(mapRows * col + row);
         Node n = null;
         int improved = 0;
         if (remainMoves < 0) {
            return;
         }

         // A cell already seen is taken again only when this route leaves more points. Its parent
         // is replaced and it is expanded again, so the better count reaches its neighbours;
         // routes that are equal or worse stop here.
         if (reachNodes.containsKey(key)) {
            n = (Node)reachNodes.get(key);
            if (remainMoves > n.cost) {
               n.cost = remainMoves;
               n.parent = parent;
               improved = 1;
            }
         }

         if (n != null && improved == 0) {
            return;
         }

         if (n == null) {
            reachNodes.put(key, n = new Node(col, row, remainMoves, parent));
            // On the player's turn only empty cells are destinations. Otherwise the unit's own
            // cell also counts, so an enemy may stay put, and each new reachable cell within
            // attackRange of a target is stored as an attack spot.
            if (playerTurn) {
               if (Unit.grid[row][col] == null) {
                  n.reachable = true;
               }
            } else if (Unit.grid[row][col] == null || row == Unit.selectedUnit.row && col == Unit.selectedUnit.col) {
               n.reachable = true;

               // remember cells from which each target can be attacked
               for (int i = 0; i < Unit.targetCount; ++i) {
                  if (Math.abs(Unit.targets[i].col - col) + Math.abs(Unit.targets[i].row - row) <= Unit.selectedUnit.attackRange && attackSpotCounts[i] < 10) {
                     attackSpots[i][attackSpotCounts[i]] = n;
                     ++attackSpotCounts[i];
                     foundAttackSpot = true;
                  }
               }
            }
         }

         // Neighbours are searched only while points remain. Every tile costs at least 1, so the
         // recursion is at most movesLeft + 1 calls deep.
         if (remainMoves > 0) {
            floodReach(col, row + 1, remainMoves, n);
            floodReach(col, row - 1, remainMoves, n);
            floodReach(col + 1, row, remainMoves, n);
            floodReach(col - 1, row, remainMoves, n);
         }

         return;
      }
   }

   /**
    * Marks every reachable node with the blinking highlight and an outline. The clip is set to the
    * map for each outline and reset afterwards.
    */
   private static void paintReachable(Graphics g) {
      Enumeration e = reachNodes.elements();

      while (e.hasMoreElements()) {
         Node n = (Node)e.nextElement();
         if (n.reachable) {
            Master.highlightSprites.drawAt(g, Master.blinkPhase, n.col * tileSheet.frameWidth, n.row * tileSheet.frameHeight);
            g.setClip(0, 0, mapColumns * tileSheet.frameWidth, mapRows * tileSheet.frameHeight);
            g.drawRoundRect(n.col * tileSheet.frameWidth, n.row * tileSheet.frameHeight, tileSheet.frameWidth - 1, tileSheet.frameHeight - 1, 4, 4);
         }
      }

      g.setClip(0, 0, 176, 208);
   }

   /**
    * False for cells outside the last search and for cells found but not marked reachable.
    */
   private static boolean isReachable(int col, int row) {
      Integer key = new Integer(mapRows * col + row);
      if (reachNodes.containsKey(key)) {
         if (!((Node)reachNodes.get(key)).reachable) {
            return false;
         }

         return true;
      }

      return false;
   }

   /**
    * Moves the unit in Unit.grid at once, before the walk is animated, and fills movePath from the
    * destination back through each parent to the start cell, which ends up last. A destination
    * missing from reachNodes leaves movePath empty.
    */
   public static void moveUnitTo(int col, int row) {
      Unit.grid[Unit.selectedUnit.row][Unit.selectedUnit.col] = null;
      Unit.grid[row][col] = Unit.selectedUnit;
      Integer key = new Integer(mapRows * col + row);
      Node n = (Node)reachNodes.get(key);
      movePath.removeAllElements();

      for (; n != null; n = n.parent) {
         movePath.addElement(n);
      }

   }

   /**
    * Called once per tick in state 8. While the unit is still moving it only updates it. Once the
    * unit stops, the next cell comes from the end of movePath, so the walk starts at the start
    * cell and ends at the destination. Returns true once the walk is over.
    */
   private static boolean advanceAlongPath() {
      Unit.selectedUnit.update();
      if (Unit.selectedUnit.moving) {
         return false;
      }

      if (movePath.size() == 0) {
         return true;
      }

      Node n = (Node)movePath.lastElement();
      movePath.removeElement(n);
      Unit.selectedUnit.setCell(n.col, n.row);
      return false;
   }

   /**
    * Allocates five slots and marks each one done, so paintUnitAnim draws nothing until
    * startAttackAnim starts a slot.
    */
   private void initAnimations() {
      this.animDone = new boolean[5];
      this.animLength = new int[5];
      this.animTick = new int[5];
      this.textX = new int[5];
      this.textY = new int[5];
      this.textFloor = new int[5];
      this.textVelY = new int[5];
      this.textVelX = new int[5];
      this.shakeOffset = new int[5];
      this.animPaths = new int[5][];
      this.shotLength = new int[5];
      this.impactTick = new int[5];
      this.impactDelay = new int[5];
      this.attackerHomeX = new int[5];
      this.attackerHomeY = new int[5];
      this.recoil = new int[5];
      this.animTargets = new Unit[5];
      this.animAttackers = new Unit[5];
      this.animMissed = new boolean[5];
      this.animTexts = new String[5];
      this.animNoAttacker = new boolean[5];

      for (int i = 0; i < 5; ++i) {
         this.animDone[i] = true;
         this.animLength[i] = 15;
         this.animTick[i] = 0;
         this.textX[i] = 0;
         this.textY[i] = 0;
         this.shakeOffset[i] = 1;
         this.shotLength[i] = 15;
         this.impactDelay[i] = 0;
         this.animTargets[i] = null;
         this.animAttackers[i] = null;
         this.animMissed[i] = false;
         this.animTexts[i] = null;
         this.animNoAttacker[i] = false;
      }

   }

   /**
    * Drops all slot arrays, clearing the unit references one by one first. initAnimations must run
    * again before another battle paints an animation.
    */
   private void releaseAnimations() {
      this.animDone = null;
      this.animLength = null;
      this.animTick = null;
      this.animFlags = null;
      this.animExtra = null;
      this.textX = null;
      this.textY = null;
      this.textFloor = null;
      this.textVelY = null;
      this.textVelX = null;
      this.shakeOffset = null;
      this.animPaths = null;
      this.shotLength = null;
      this.impactTick = null;
      this.impactDelay = null;
      this.attackerHomeX = null;
      this.attackerHomeY = null;
      this.recoil = null;

      for (int i = 0; i < 5; ++i) {
         this.animTargets[i] = null;
         this.animAttackers[i] = null;
         this.animTexts[i] = null;
      }

      this.animTargets = null;
      this.animAttackers = null;
      this.animTexts = null;
      this.animMissed = null;
      this.animNoAttacker = null;
   }

   private void queueAttackAnim(int i, Unit attacker, Unit target, String dmgTxt, int color, boolean isMiss, boolean extra) {
      this.startAttackAnim(i, attacker, target, dmgTxt, color, isMiss);
   }

   /**
    * Starts slot i. The damage text starts on the target and moves 3 pixels right per step, or
    * left when the target is in the last two columns, and 9 up. Timings depend on the attacker
    * type: 0, 7, 2 and 9 fire for 10 steps and hit on step 2; 5 and 12 fire for 2 steps with a
    * 6-pixel recoil; 6 fires for 20 steps and hits on step 10. A null attacker marks a reward
    * animation that hits on step 1.
    */
   public void startAttackAnim(int i, Unit attacker, Unit target, String dmgTxt, int color, boolean isMiss) {
      this.animMissed[i] = isMiss;
      this.animDone[i] = false;
      this.animTick[i] = 0;
      this.animAttackers[i] = attacker;
      this.animTargets[i] = target;
      if (this.animAttackers[i] == null) {
         this.animNoAttacker[i] = true;
      } else {
         this.animNoAttacker[i] = false;
      }

      this.textX[i] = this.animTargets[i].curX;
      this.textY[i] = this.animTargets[i].curY;
      if (dmgTxt != null) {
         this.animTexts[i] = dmgTxt;
      } else {
         this.animTexts[i] = null;
      }

      this.textFloor[i] = this.textY[i];
      this.textVelX[i] = 3 * (this.animTargets[i].col > mapColumns - 3 ? -1 : 1);
      this.textVelY[i] = -9;
      if (this.animNoAttacker[i]) {
         this.impactTick[i] = 1;
         this.impactDelay[i] = 10;
      } else {
         this.attackerHomeX[i] = this.animAttackers[i].curX;
         this.attackerHomeY[i] = this.animAttackers[i].curY;
         if (this.animAttackers[i].type != 0 && this.animAttackers[i].type != 7 && this.animAttackers[i].type != 2 && this.animAttackers[i].type != 9) {
            if (this.animAttackers[i].type != 5 && this.animAttackers[i].type != 12) {
               if (this.animAttackers[i].type != 3 && this.animAttackers[i].type != 10) {
                  if (this.animAttackers[i].type != 4 && this.animAttackers[i].type != 11) {
                     if (this.animAttackers[i].type != 1 && this.animAttackers[i].type != 8) {
                        if (this.animAttackers[i].type == 6) {
                           this.shotLength[i] = 20;
                           this.impactTick[i] = 10;
                           this.impactDelay[i] = 18;
                        } else {
                           this.shotLength[i] = 10;
                           this.impactTick[i] = 2;
                           this.impactDelay[i] = 10;
                        }
                     } else {
                        this.shotLength[i] = 4;
                        this.impactTick[i] = 4;
                        this.impactDelay[i] = 10;
                     }
                  } else {
                     this.shotLength[i] = 2;
                     this.impactTick[i] = 2;
                     this.impactDelay[i] = 10;
                     this.recoil[i] = 3;
                  }
               } else {
                  this.shotLength[i] = 2;
                  this.impactTick[i] = 2;
                  this.impactDelay[i] = 10;
                  this.recoil[i] = 3;
               }
            } else {
               this.shotLength[i] = 2;
               this.impactTick[i] = 2;
               this.impactDelay[i] = 10;
               this.recoil[i] = 6;
            }
         } else {
            this.shotLength[i] = 10;
            this.impactTick[i] = 2;
            this.impactDelay[i] = 10;
         }
      }

      // The slot runs 10 steps past impact, plus 5 more for rewards: type 6 gives 20 and a reward
      // gives 16.
      this.animLength[i] = 10 + this.impactTick[i] + (this.animNoAttacker[i] ? 5 : 0);
   }

   /**
    * Draws slot i and advances it one step per call, so its speed follows paint calls rather than
    * ticks. For an attack it raises Unit.healPending at the impact step, shakes the target after
    * impact unless the attack missed, draws the muzzle effect until shotLength, and then eases the
    * attacker home. A reward shows four random explosions until impact.
    */
   public void paintUnitAnim(int i, Graphics g) {
      if (this.animDone[i]) {
         return;
      }

      if (!this.animNoAttacker[i]) {
         if (this.animTick[i] == this.impactTick[i]) {
            Unit.healPending = true;
         }

         if (!this.animMissed[i]) {
            if (this.animTick[i] % 2 == 0) {
               this.shakeOffset[i] = -this.shakeOffset[i];
            }

            if (this.animTick[i] > this.impactTick[i]) {
               // The target's tile is redrawn first, covering the unit sprite drawn earlier, and
               // the damage frame is drawn over it shifted by shakeOffset: frame 8 for types above
               // 6, frame 6 for the others.
               if (this.animTargets[i].type > 6) {
                  tileSheet.drawTile(g, mapTiles[this.animTargets[i].row][this.animTargets[i].col], this.animTargets[i].curX, this.animTargets[i].curY, 1);
                  Master.mapSprites.drawFlipped(1, g, 8, this.animTargets[i].curX + this.shakeOffset[i], this.animTargets[i].curY, this.animTargets[i].facingLeft);
               } else {
                  tileSheet.drawTile(g, mapTiles[this.animTargets[i].row][this.animTargets[i].col], this.animTargets[i].curX, this.animTargets[i].curY, 1);
                  Master.mapSprites.drawFlipped(1, g, 6, this.animTargets[i].curX + this.shakeOffset[i], this.animTargets[i].curY, this.animTargets[i].facingLeft);
               }

               if ((this.animAttackers[i].type == 1 || this.animAttackers[i].type == 4 || this.animAttackers[i].type == 5 || this.animAttackers[i].type == 3 || this.animAttackers[i].type == 6
                     || this.animAttackers[i].type == 11 || this.animAttackers[i].type == 12 || this.animAttackers[i].type == 10 || this.animAttackers[i].type == 8)
                     && this.animTick[i] % 2 == 0) {
                  Master.effectSprites.drawAt(g, 6, this.animTargets[i].curX + Master.random.nextInt() % 8, this.animTargets[i].curY + Master.random.nextInt() % 5);
               }
            }
         }

         if (this.animTick[i] < this.shotLength[i]) {
            if (this.animAttackers[i].type != 0 && this.animAttackers[i].type != 7) {
               if (this.animAttackers[i].type != 2 && this.animAttackers[i].type != 9) {
                  if (this.animAttackers[i].type != 5 && this.animAttackers[i].type != 12) {
                     if (this.animAttackers[i].type != 3 && this.animAttackers[i].type != 10) {
                        if (this.animAttackers[i].type != 4 && this.animAttackers[i].type != 11) {
                           if (this.animAttackers[i].type == 1 || this.animAttackers[i].type == 8) {
                              if (this.animTick[i] < 2) {
                                 Master.effectSprites.drawFlipped(1, g, 2, this.animAttackers[i].curX + (this.animAttackers[i].facingLeft ? 8 : -8), this.animAttackers[i].curY, this.animAttackers[i].facingLeft);
                              } else if (this.animTick[i] == 2) {
                                 Master.effectSprites.drawFlipped(1, g, 4, this.animAttackers[i].curX + (this.animAttackers[i].facingLeft ? 8 : -8), this.animAttackers[i].curY, this.animAttackers[i].facingLeft);
                              }
                           }
                        } else {
                           Master.effectSprites.drawFlipped(1, g, 0, this.animAttackers[i].curX + (this.animAttackers[i].facingLeft ? -8 : 8), this.animAttackers[i].curY - 7, this.animAttackers[i].facingLeft);
                           if (this.animTick[i] == 0) {
                              // At step 0 the attacker is pushed back by recoil pixels, away from
                              // the way it faces; types 4 and 11 also drop by the same amount. The
                              // attacker is walked back after shotLength.
                              this.animAttackers[i].curX -= this.animAttackers[i].facingLeft ? -this.recoil[i] : this.recoil[i];
                              this.animAttackers[i].curY += this.recoil[i];
                           }
                        }
                     } else {
                        Master.effectSprites.drawFlipped(1, g, 0, this.animAttackers[i].curX + (this.animAttackers[i].facingLeft ? -8 : 8), this.animAttackers[i].curY - 5, this.animAttackers[i].facingLeft);
                        if (this.animTick[i] == 0) {
                           this.animAttackers[i].curX -= this.animAttackers[i].facingLeft ? -this.recoil[i] : this.recoil[i];
                        }
                     }
                  } else {
                     Master.effectSprites.drawFlipped(1, g, 0, this.animAttackers[i].curX + (this.animAttackers[i].facingLeft ? -10 : 10), this.animAttackers[i].curY - 7, this.animAttackers[i].facingLeft);
                     if (this.animTick[i] == 0) {
                        this.animAttackers[i].curX -= this.animAttackers[i].facingLeft ? -this.recoil[i] : this.recoil[i];
                     }
                  }
               } else if (this.animTick[i] % 2 == 0) {
                  Master.effectSprites.drawFlipped(1, g, 0, this.animAttackers[i].curX + (this.animAttackers[i].facingLeft ? -6 : 6), this.animAttackers[i].curY, this.animAttackers[i].facingLeft);
               }
            } else if (this.animTick[i] % 2 == 0) {
               Master.effectSprites.drawFlipped(1, g, 0, this.animAttackers[i].curX + (this.animAttackers[i].facingLeft ? -6 : 6), this.animAttackers[i].curY, this.animAttackers[i].facingLeft);
            }
         } else {
            // ease the attacker back to where it stood before the recoil
            if (this.animAttackers[i].curX != this.attackerHomeX[i]) {
               this.animAttackers[i].curX += this.attackerHomeX[i] > this.animAttackers[i].curX ? 1 : -1;
            }

            if (this.animAttackers[i].curY != this.attackerHomeY[i]) {
               this.animAttackers[i].curY += this.attackerHomeY[i] > this.animAttackers[i].curY ? 1 : -1;
            }
         }
      } else if (this.animTick[i] <= this.impactTick[i]) {
         Master.effectSprites.drawAt(g, 4, this.animTargets[i].curX + tileSize / 4 + Master.random.nextInt() % 10 + 5, this.animTargets[i].curY + tileSize / 4 + Master.random.nextInt() % 10 - 5);
         Master.effectSprites.drawAt(g, 4, this.animTargets[i].curX + tileSize / 4 + Master.random.nextInt() % 10 + 5, this.animTargets[i].curY + tileSize / 4 + Master.random.nextInt() % 10 - 5);
         Master.effectSprites.drawAt(g, 4, this.animTargets[i].curX + tileSize / 4 + Master.random.nextInt() % 10 + 5, this.animTargets[i].curY + tileSize / 4 + Master.random.nextInt() % 10 - 5);
         Master.effectSprites.drawAt(g, 4, this.animTargets[i].curX + tileSize / 4 + Master.random.nextInt() % 10 + 5, this.animTargets[i].curY + tileSize / 4 + Master.random.nextInt() % 10 - 5);
      }

      if (this.animTick[i] > this.impactTick[i]) {
         if (this.animTexts[i] != null) {
            g.setClip(0, 0, mapColumns * tileSheet.frameWidth, mapRows * tileSheet.frameHeight);
            g.setFont(Master.font);
            g.setColor(0, 0, 0);
            g.drawString(this.animTexts[i], this.textX[i] + 1, this.textY[i] + 1, anchorTopLeft);
            g.setColor(255, 0, 0);
            g.drawString(this.animTexts[i], this.textX[i], this.textY[i], anchorTopLeft);
         }

         // bouncing damage text
         this.textX[i] += this.textVelX[i];
         this.textY[i] += this.textVelY[i];
         // Gravity adds 8 per step, and a bounce keeps 90% of the speed. Starting at vy -9, the
         // text rises to 10 above the floor, lands on the fourth step with vy 15, and rebounds at
         // -13 with vx 2.
         if (this.textY[i] > this.textFloor[i]) {
            this.textY[i] = this.textFloor[i];
            this.textVelY[i] = -this.textVelY[i] * 9 / 10;
            this.textVelX[i] = this.textVelX[i] * 9 / 10;
         }

         this.textVelY[i] += 8;
      }

      // The post-increment ends the slot on the call where animTick equals animLength, after
      // animLength + 1 calls, and releases its units and text.
      if (this.animTick[i]++ == this.animLength[i]) {
         this.animDone[i] = true;
         this.animAttackers[i] = null;
         this.animTargets[i] = null;
         this.animTexts[i] = null;
      }
   }

   /**
    * Returns the reachable cell closest to target by grid distance but no nearer than attackRange,
    * or null. With attackRange 2, a cell at distance 2 beats one at 3, and cells at distance 1 are
    * skipped. Ties keep the first cell found in the table's order.
    */
   private Node findNearestReach(Unit target) {
      Enumeration e = reachNodes.elements();
      Node best = null;
      int bestVal = 9999;

      while (e.hasMoreElements()) {
         Node n = (Node)e.nextElement();
         if (n.reachable) {
            int distance = Math.abs(n.col - target.col) + Math.abs(n.row - target.row);
            if (distance < bestVal && distance >= this.aiUnit.attackRange) {
               bestVal = distance;
               best = n;
            }
         }
      }

      return best;
   }

   /**
    * Tries to move aiUnit to a cell from which it can attack, setting Unit.targetUnit and
    * movePath. Returns false when no target is near or no spot is found.
    */
   private boolean planAiAttack() {
      // The search radius is the usable walk plus reach: moveSpeed 4, searchRange 6 and
      // attackRange 1 give 5.
      Unit.findTargets(Math.min(this.aiUnit.moveSpeed, this.aiUnit.searchRange) + this.aiUnit.attackRange);
      if (Unit.targetCount > 0) {
         Unit.sortTargets();
         // clearAttackSpots must run before floodReach, which appends to attackSpotCounts.
         // attackSpots has room for 10 targets with 10 spots each.
         clearAttackSpots();
         ++this.searchAttempts;
         if (this.searchAttempts / 10 >= 3) {
            Unit.targetCount = 0;
            this.searchAttempts = 0;
            this.skipSearch = true;
            return false;
         }

         floodReach(this.aiUnit.col, this.aiUnit.row, this.aiUnit.moveSpeed, null);
         this.searchAttempts = 0;
         // Takes the first target in sorted order that has an attack spot. Types 1, 3, 5, 8, 10
         // and 12 prefer spots exactly 2 cells from it. Otherwise, or when no spot is at 2, the
         // spot with the most movement left, which is the shortest walk, wins.
         if (foundAttackSpot) {
            for (int i = 0; i < Unit.targetCount; ++i) {
               if (attackSpotCounts[i] > 0) {
                  int bestCost = -1;
                  int bestIdx = 0;
                  Unit.targetUnit = Unit.targets[i];
                  if (this.aiUnit.type == 1 || this.aiUnit.type == 3 || this.aiUnit.type == 5 || this.aiUnit.type == 8 || this.aiUnit.type == 10 || this.aiUnit.type == 12) {
                     for (int spot = 0; spot < attackSpotCounts[i]; ++spot) {
                        if (Math.abs(attackSpots[i][spot].col - Unit.targetUnit.col) + Math.abs(attackSpots[i][spot].row - Unit.targetUnit.row) == 2
                              && attackSpots[i][spot].cost > bestCost) {
                           bestCost = attackSpots[i][spot].cost;
                           bestIdx = spot;
                        }
                     }
                  }

                  if (bestCost == -1) {
                     for (int spot = 0; spot < attackSpotCounts[i]; ++spot) {
                        if (attackSpots[i][spot].cost > bestCost) {
                           bestCost = attackSpots[i][spot].cost;
                           bestIdx = spot;
                        }
                     }
                  }

                  moveUnitTo(attackSpots[i][bestIdx].col, attackSpots[i][bestIdx].row);
                  if (attackSpots[i][bestIdx].col < this.aiUnit.col) {
                     this.aiUnit.facingLeft = true;
                  } else if (attackSpots[i][bestIdx].col > this.aiUnit.col) {
                     this.aiUnit.facingLeft = false;
                  }

                  return true;
               }
            }
         }
      }

      return false;
   }

   /**
    * Empties all three slots and restores the defaults: step 20, padding 2, slide mode 0.
    */
   public void clearSlots() {
      for (int i = 0; i < 3; ++i) {
         this.panelBuffers[i] = null;
         this.panelOffsetX[i] = 0;
         this.panelOffsetY[i] = 0;
         this.panelSpeed[i] = 0;
         this.panelX[i] = 0;
         this.panelY[i] = 0;
         this.panelWidth[i] = 0;
         this.panelHeight[i] = 0;
         this.panelStep[i] = 20;
         this.panelPadding[i] = 2;
         this.panelSlideMode[i] = 0;
         this.panelTexts[i] = null;
         this.panelVisible[i] = false;
         this.panelCleared[i] = false;
      }

   }

   /**
    * Places a slot and parks it one full width to the left and one height up, so it slides in from
    * there. Clearing panelCleared makes slot 2 take over the battle paint.
    */
   public void setSlotBounds(int i, int x, int y, int width, int height) {
      this.panelX[i] = x;
      this.panelY[i] = y;
      this.panelWidth[i] = width;
      this.panelHeight[i] = height;
      this.panelOffsetX[i] = -this.panelWidth[i];
      this.panelOffsetY[i] = -this.panelHeight[i];
      this.panelCleared[i] = false;
   }

   /**
    * Setting panelCleared lets paintStage go back to drawing slots 0 and 1 and the menu.
    */
   public void clearSlot(int i) {
      this.panelBuffers[i] = null;
      this.panelTexts[i] = null;
      this.panelCleared[i] = true;
   }

   /**
    * Drops the buffers and texts but keeps the positions and the cleared flags.
    */
   public void clearAllSlots() {
      for (int i = 0; i < 3; ++i) {
         this.panelBuffers[i] = null;
         this.panelTexts[i] = null;
      }

   }

   /**
    * Renders one of four fixed panels into slot i and starts it sliding in: kind 0 is tutorial
    * text, 1 the mission result, 2 and 3 tips. The buffer is 10 pixels taller than the slot. Lines
    * start 12 pixels in and 9 down and are 24 pixels apart.
    */
   public void showPanel(int i, int kind) {
      this.panelVisible[i] = false;
      this.panelBuffers[i] = new ImageBuffer(1, this.panelWidth[i], this.panelHeight[i] + 10);
      Graphics gr = this.panelBuffers[i].backImages[0].getGraphics();
      gr.setColor(0, 0, 0);
      gr.fillRect(1, 1, this.panelWidth[i] - 2, this.panelHeight[i] + 10 - 2);
      int pad = 3;
      gr.setFont(this.menuScreen.font);
      if (kind == 0) {
         gr.translate(pad * 4, pad * 3);
         drawLightText(gr, "选择部队");
         gr.translate(0, lineHeight + pad * 2);
         drawLightText(gr, "进行操作");
         gr.translate(0, lineHeight + pad * 2);
         drawLightText(gr, "选择地面");
         gr.translate(0, lineHeight + pad * 2);
         drawLightText(gr, "弹出控制菜单");
      } else if (kind == 1) {
         gr.translate(pad * 4, pad * 3);
         if (Unit.ownCount == 0) {
            drawLightText(gr, "任务失败");
         } else {
            drawLightText(gr, "任务完成");
         }

         gr.translate(0, lineHeight + pad * 2 + 5);
         drawLightText(gr, "所用回合数: " + turnNumber);
         gr.translate(0, lineHeight + pad * 2);
         drawLightText(gr, "损失部队数: " + this.unitsLost);
         gr.translate(0, lineHeight + pad * 2);
         drawLightText(gr, "消灭敌人数: " + this.enemiesKilled);
         gr.translate(0, lineHeight + pad * 2);
         drawLightText(gr, "获得能源数: " + (energy - this.startEnergy));
         gr.translate(0, lineHeight + pad * 2);
      } else if (kind == 2) {
         gr.translate(pad * 4, pad * 3);
         drawLightText(gr, "提示：经验点数");
         gr.translate(0, lineHeight + pad * 2 + 5);
         drawLightText(gr, "- 部队攻击时会赚取");
         gr.translate(0, lineHeight + pad * 2);
         drawLightText(gr, "经验点数");
         gr.translate(0, lineHeight + pad * 2);
         drawLightText(gr, "- 攻击高等级的敌人");
         gr.translate(0, lineHeight + pad * 2);
         drawLightText(gr, "会获得较多经验");
      } else if (kind == 3) {
         gr.translate(pad * 4, pad * 3);
         drawLightText(gr, "提示：撤退");
         gr.translate(0, lineHeight + pad * 2 + 5);
         drawLightText(gr, "不要一味地去打");
         gr.translate(0, lineHeight + pad * 2);
         drawLightText(gr, "- 如果敌人太强，可");
         gr.translate(0, lineHeight + pad * 2);
         drawLightText(gr, "以先撤退，加强实");
         gr.translate(0, lineHeight + pad * 2);
         drawLightText(gr, "力之后再挑战！");
      }

      this.panelSpeed[i] = this.panelStep[i];
      this.panelVisible[i] = true;
   }

   /**
    * Reverses the slide. paintPanel drops the buffer once the panel is fully out.
    */
   public void hidePanel(int i) {
      this.panelSpeed[i] = -this.panelStep[i];
   }

   /**
    * Moves and draws slot i once per call. For a showMessage panel (mode 1, height 26, step 10),
    * the offset goes -26, -16, -6, then 4, which is clamped to 0, so the panel lands on the third
    * paint.
    */
   public void paintPanel(int i, Graphics g) {
      if (!this.panelVisible[i]) {
         return;
      }

      if (this.panelBuffers[i] == null) {
         return;
      }

      if (this.panelSlideMode[i] == 0) {
         this.panelOffsetY[i] = 0;
         if (this.panelSpeed[i] != 0) {
            this.panelOffsetX[i] += this.panelSpeed[i];
            if (this.panelSpeed[i] > 0) {
               if (this.panelOffsetX[i] >= 0) {
                  this.panelOffsetX[i] = 0;
                  this.panelSpeed[i] = 0;
               }
            } else if (this.panelOffsetX[i] <= -this.panelWidth[i]) {
               this.panelOffsetX[i] = -this.panelWidth[i];
               this.panelSpeed[i] = 0;
               this.panelBuffers[i] = null;
            }
         }
      } else if (this.panelSlideMode[i] != 1 && this.panelSlideMode[i] != 3) {
         if (this.panelSlideMode[i] == 2) {
            this.panelOffsetY[i] = 0;
            if (this.panelSpeed[i] != 0) {
               if (this.panelSpeed[i] > 0) {
                  this.panelOffsetX[i] += this.panelSpeed[i];
                  if (this.panelOffsetX[i] >= 0) {
                     this.panelOffsetX[i] = 0;
                     this.panelSpeed[i] = 0;
                  }
               } else {
                  this.panelOffsetX[i] -= this.panelSpeed[i];
                  if (this.panelOffsetX[i] >= screenWidth) {
                     this.panelOffsetX[i] = -this.panelWidth[i];
                     this.panelSpeed[i] = 0;
                     this.panelBuffers[i] = null;
                  }
               }
            }
         }
      } else {
         this.panelOffsetX[i] = 0;
         if (this.panelSpeed[i] != 0) {
            this.panelOffsetY[i] += this.panelSpeed[i];
            if (this.panelSpeed[i] > 0) {
               if (this.panelOffsetY[i] >= 0) {
                  this.panelOffsetY[i] = 0;
                  this.panelSpeed[i] = 0;
               }
            } else if (this.panelOffsetY[i] <= -this.panelHeight[i]) {
               this.panelOffsetY[i] = -this.panelHeight[i];
               this.panelSpeed[i] = 0;
               this.panelBuffers[i] = null;
            }
         }
      }

      if (this.panelBuffers[i] == null) {
         return;
      }

      // Mode 3 draws with the offset negated and then restores it, so the stored offset moves as
      // in mode 1 while the panel comes up from below.
      if (this.panelSlideMode[i] == 3) {
         this.panelOffsetY[i] = -this.panelOffsetY[i];
      }

      resetTranslate(g);
      this.panelBuffers[i].draw(g, 0, this.panelOffsetX[i] + this.panelX[i], this.panelOffsetY[i] + this.panelY[i]);
      if (this.panelSlideMode[i] == 3) {
         this.panelOffsetY[i] = -this.panelOffsetY[i];
      }

      // Slots 1 and 2 also draw the pulsing bar at the bottom left.
      if (i != 0) {
         this.paintBar(g);
      }
   }

   /**
    * Starting state of a new campaign: 1300 energy and no units.
    */
   public static void resetResources() {
      energy = 1300;
      resetArmy();
   }

   /**
    * Clears every count, rank and experience value. Rank values then start at 1 for types 3, 4, 10
    * and 11, and at 2 for types 5, 6, 12 and 13.
    */
   private static void resetArmy() {
      for (int i = 0; i < 14; ++i) {
         unitCounts[i] = 0;
         unitRanks[i] = 0;
         unitExperience[i] = 0;
      }

      unitRanks[3] = 1;
      unitRanks[4] = 1;
      unitRanks[10] = 1;
      unitRanks[11] = 1;
      unitRanks[5] = 2;
      unitRanks[6] = 2;
      unitRanks[12] = 2;
      unitRanks[13] = 2;
   }

   /**
    * Reads the faction from byte 2, the unit total from byte 5, the unit records from byte 70, and
    * the ranks and experience per type from bytes 30..43 and 50..63.
    */
   public static void loadArmy() {
      faction = Master.saveData[2];
      resetArmy();
      armySize = Master.saveData[5];
      int offset = 70;

      // each saved unit takes 8 bytes, its type is the third byte
      for (int i = 0; i < armySize; ++i) {
         // With three units, the types are read from bytes 72, 80 and 88.
         ++unitCounts[Master.saveData[offset + 2]];
         offset += 8;
      }

      for (int i = 0; i < 14; ++i) {
         unitRanks[i] = Master.saveData[30 + i];
         unitExperience[i] = Master.saveData[50 + i];
      }
   }

   /**
    * Builds the seven buy rows from the faction's half of the tables: names in buyMenu and prices
    * in priceMenu, kept row-aligned.
    */
   private void buildShopButtons() {
      int base = faction * 14 / 2;
      this.buyMenu = new Menu(7);
      this.buyMenu.addItem(unitNames[base + 0], null, (byte)0);
      this.buyMenu.addItem(unitNames[base + 1], null, (byte)0);
      this.buyMenu.addItem(unitNames[base + 2], null, (byte)0);
      this.buyMenu.addItem(unitNames[base + 3], null, (byte)0);
      this.buyMenu.addItem(unitNames[base + 4], null, (byte)0);
      this.buyMenu.addItem(unitNames[base + 5], null, (byte)0);
      this.buyMenu.addItem(unitNames[base + 6], null, (byte)0);
      this.buyMenu.clearColor = 0x99000000;
      this.buyMenu.renderItems(charWidth * 5);
      this.priceMenu = new Menu(7);
      this.priceMenu.addItem(" " + unitPrices[base + 0], null, (byte)0);
      this.priceMenu.addItem(" " + unitPrices[base + 1], null, (byte)0);
      this.priceMenu.addItem(" " + unitPrices[base + 2], null, (byte)0);
      this.priceMenu.addItem(" " + unitPrices[base + 3], null, (byte)0);
      this.priceMenu.addItem(" " + unitPrices[base + 4], null, (byte)0);
      this.priceMenu.addItem(" " + unitPrices[base + 5], null, (byte)0);
      this.priceMenu.addItem(" " + unitPrices[base + 6], null, (byte)0);
      this.priceMenu.clearColor = 0x99000000;
      this.priceMenu.renderItems(charWidth * 4);
   }

   /**
    * Builds the seven sell rows: names in sellMenu and owned counts in countMenu, row-aligned like
    * the buy lists.
    */
   private void buildSellButtons() {
      int base = faction * 14 / 2;
      this.sellMenu = new Menu(7);
      this.sellMenu.addItem(unitNames[base + 0], null, (byte)0);
      this.sellMenu.addItem(unitNames[base + 1], null, (byte)0);
      this.sellMenu.addItem(unitNames[base + 2], null, (byte)0);
      this.sellMenu.addItem(unitNames[base + 3], null, (byte)0);
      this.sellMenu.addItem(unitNames[base + 4], null, (byte)0);
      this.sellMenu.addItem(unitNames[base + 5], null, (byte)0);
      this.sellMenu.addItem(unitNames[base + 6], null, (byte)0);
      this.sellMenu.clearColor = 0x99000000;
      this.sellMenu.renderItems(charWidth * 5);
      this.countMenu = new Menu(7);
      this.countMenu.addItem("x" + unitCounts[base + 0], null, (byte)0);
      this.countMenu.addItem("x" + unitCounts[base + 1], null, (byte)0);
      this.countMenu.addItem("x" + unitCounts[base + 2], null, (byte)0);
      this.countMenu.addItem("x" + unitCounts[base + 3], null, (byte)0);
      this.countMenu.addItem("x" + unitCounts[base + 4], null, (byte)0);
      this.countMenu.addItem("x" + unitCounts[base + 5], null, (byte)0);
      this.countMenu.addItem("x" + unitCounts[base + 6], null, (byte)0);
      this.countMenu.clearColor = 0x99000000;
      this.countMenu.renderItems(charWidth * 4);
   }

   /**
    * Buys one unit of the given row when energy covers the price and fewer than 8 units are owned;
    * a refused purchase changes nothing. After refreshBuy, a cursor left on a disabled row is
    * reset.
    */
   private void buyUnit(int index) {
      int base = faction * 14 / 2;
      if (armySize >= 8) {
         return;
      }

      if (energy >= unitPrices[index]) {
         energy -= unitPrices[index];
         ++unitCounts[base + index];
         ++armySize;
         this.refreshBuy();
         if (!this.buyMenu.enabled[this.buyMenu.cursor]) {
            this.buyMenu.reset();
            this.priceMenu.reset();
         }
      }
   }

   /**
    * Sells one unit and refunds two thirds of the price, rounded down: 500 returns 333.
    */
   private void sellUnit(int index) {
      int base = faction * 14 / 2;
      --unitCounts[base + index];
      --armySize;
      energy += unitPrices[this.sellMenu.cursor] * 2 / 3;
      this.refreshSell();
      if (!this.sellMenu.enabled[this.sellMenu.cursor]) {
         this.sellMenu.reset();
         this.countMenu.reset();
      }

      this.refreshRecycle();
   }

   /**
    * Rewrites the sell and count labels from unitCounts and enables only rows that have units.
    * highlightOff is set when nothing is left to sell.
    */
   private void refreshSell() {
      int empty = 1;
      int base = faction * 14 / 2;
      this.sellMenu.labels[0] = unitNames[base + 0] + "              ";
      this.sellMenu.labels[1] = unitNames[base + 1];
      this.sellMenu.labels[2] = unitNames[base + 2];
      this.sellMenu.labels[3] = unitNames[base + 3];
      this.sellMenu.labels[4] = unitNames[base + 4];
      this.sellMenu.labels[5] = unitNames[base + 5];
      this.sellMenu.labels[6] = unitNames[base + 6];
      this.sellMenu.refresh();
      this.countMenu.labels[0] = "x" + unitCounts[base + 0];
      this.countMenu.labels[1] = "x" + unitCounts[base + 1];
      this.countMenu.labels[2] = "x" + unitCounts[base + 2];
      this.countMenu.labels[3] = "x" + unitCounts[base + 3];
      this.countMenu.labels[4] = "x" + unitCounts[base + 4];
      this.countMenu.labels[5] = "x" + unitCounts[base + 5];
      this.countMenu.labels[6] = "x" + unitCounts[base + 6];
      this.countMenu.refresh();

      for (int i = 0; i < 7; ++i) {
         this.sellMenu.enabled[i] = unitCounts[base + i] != 0;
         this.countMenu.enabled[i] = unitCounts[base + i] != 0;
         if (this.sellMenu.enabled[i]) {
            empty = 0;
         }
      }

      if (empty != 0) {
         this.sellMenu.highlightOff = true;
         this.countMenu.highlightOff = true;
      } else {
         this.sellMenu.highlightOff = false;
         this.countMenu.highlightOff = false;
      }
   }

   /**
    * A row is enabled when energy covers its price and the army is below 8. highlightOff is set
    * when no row is enabled, so confirm then only alerts.
    */
   private void refreshBuy() {
      int none = 1;
      int base = faction * 14 / 2;

      for (int i = 0; i < 7; ++i) {
         this.buyMenu.enabled[i] = energy >= unitPrices[base + i];
         this.priceMenu.enabled[i] = energy >= unitPrices[base + i];
         if (armySize >= 8) {
            this.buyMenu.enabled[i] = false;
            this.priceMenu.enabled[i] = false;
         }

         if (this.buyMenu.enabled[i]) {
            none = 0;
         }
      }

      if (none != 0) {
         this.buyMenu.highlightOff = true;
         this.priceMenu.highlightOff = true;
      } else {
         this.buyMenu.highlightOff = false;
         this.priceMenu.highlightOff = false;
      }
   }

   /**
    * Shows the refund for the selected sell row, two thirds of its price: 200 shows 133.
    */
   private void refreshRecycle() {
      this.refundMenu.labels[0] = "收回能源: " + unitPrices[this.sellMenu.cursor] * 2 / 3;
      this.refundMenu.renderItems(charWidth * 6);
      this.refundMenu.highlightOff = true;
   }

   private void clearMenus() {
      this.shopData = null;
      this.shopBackground = null;
      this.shopIcons = null;
      this.shopPoint = null;
      this.tradeMenu = null;
      this.backMenu = null;
      this.buyMenu = null;
      this.priceMenu = null;
      this.buySellMenu = null;
      this.sellMenu = null;
      this.countMenu = null;
      this.refundMenu = null;
   }

   /**
    * Converts milliseconds to 100 ms loop ticks: 2000 gives 20.
    */
   private void setDelay(int millis) {
      this.delayTicks = millis * 10 / 1000;
   }

   /**
    * Zeroing stops the countdown without its end action, which fires only when a decrement reaches
    * 0. Callers start the fade or the transition themselves.
    */
   public void stopTimer() {
      this.delayTicks = 0;
   }

   /**
    * With 16 columns of 24-pixel tiles on a 176-pixel screen, maxCameraX is 208. For a map
    * narrower than the screen the value is negative, and updateCamera then clamps the scroll to 0.
    */
   public void initCamera() {
      camera.speed = 15;
      this.maxCameraX = mapColumns * tileSheet.frameWidth - screenWidth;
      this.maxCameraY = mapRows * tileSheet.frameHeight - screenHeight;
      camera.setCell(0, 0);
   }

   /**
    * A null focus leaves the camera's target where it is. Marking the camera as moving makes the
    * battle state machine wait until it settles.
    */
   public void setFocus(MovingPoint mp) {
      this.focusTarget = mp;
      camera.moving = true;
   }

   /**
    * Aims the camera so the focus is centred, clamped to the map. It then recomputes the drawn
    * tile range with a margin of one tile before and three after: camera x 100 with 24-pixel tiles
    * on 176 pixels gives columns 3 up to 13.
    */
   public void updateCamera() {
      if (this.focusTarget != null) {
         camera.targetX = this.focusTarget.targetX - halfWidth;
         camera.targetY = this.focusTarget.targetY - halfHeight;
         camera.targetX = Math.max(0, Math.min(camera.targetX, this.maxCameraX));
         camera.targetY = Math.max(0, Math.min(camera.targetY, this.maxCameraY));
         camera.moving = true;
      }

      this.firstVisibleCol = Math.max(0, camera.curX / tileSheet.frameWidth - 1);
      this.firstVisibleRow = Math.max(0, camera.curY / tileSheet.frameHeight - 1);
      this.lastVisibleCol = Math.min(mapColumns, this.firstVisibleCol + screenWidth / tileSheet.frameWidth + 3);
      this.lastVisibleRow = Math.min(mapRows, this.firstVisibleRow + screenHeight / tileSheet.frameHeight + 3);
      camera.step();
   }

   public static void applyCamera(Graphics g) {
      resetTranslate(g);
      g.translate(-camera.curX, -camera.curY);
   }

   /**
    * Swings the area-targeting wobble one pixel per tick while it is active, and steps mp toward
    * its target cell.
    */
   public void updateCursor(MovingPoint mp) {
      if (this.areaTargeting) {
         if (this.shakeXRising) {
            ++this.shakeX;
            if (this.shakeX > 5) {
               this.shakeXRising = false;
            }
         } else {
            --this.shakeX;
            if (this.shakeX < -5) {
               this.shakeXRising = true;
            }
         }

         if (this.shakeYFalling) {
            --this.shakeY;
            if (this.shakeY < -3) {
               this.shakeYFalling = false;
            }
         } else {
            ++this.shakeY;
            if (this.shakeY > 3) {
               this.shakeYFalling = true;
            }
         }
      }

      if (!mp.moving) {
         return;
      }

      mp.step();
   }

   /**
    * Area attackers get a crosshair shifted by the wobble. Otherwise the cursor sprite blinks with
    * Master.blinkPhase.
    */
   public void paintCursor(MovingPoint mp, Graphics g) {
      applyCamera(g);
      if (this.areaTargeting) {
         Master.effectSprites.drawAt(g, 7, mp.curX + this.shakeX, mp.curY + this.shakeY);
      } else {
         Master.mapSprites.drawAt(g, this.cursorFrame + Master.blinkPhase, mp.curX, mp.curY);
      }
   }

   /**
    * Opaque gray with r = g = b = Master.pulse/3 + 170; pulse 30 gives 180.
    */
   public void paintBar(Graphics g) {
      resetTranslate(g);
      int shade = Master.pulse / 3 + 170;
      g.setColor(0xFF000000 + shade * 65536 + shade * 256 + shade);
      g.fillRoundRect(3, screenHeight - 6, 15, 3, 2, 2);
      g.setColor(0xFF666666);
      g.drawRoundRect(3, screenHeight - 6, 15, 3, 2, 2);
   }

   /**
    * Picks the side the menu slides in from. Axis 1 gives 1 (left) when the cursor is more than 4
    * columns into the view, else 2 (right); any other axis gives 3 (top) when the cursor is more
    * than 4 rows down, else 4 (bottom). The menu therefore lands on the side away from the cursor.
    */
   public int pickDirection(int axis) {
      int direction;
      if (axis == 1) {
         if (cursor.col - this.firstVisibleCol > 4) {
            direction = 1;
         } else {
            direction = 2;
         }
      } else if (cursor.row - this.firstVisibleRow > 4) {
         direction = 3;
      } else {
         direction = 4;
      }

      return direction;
   }

   /**
    * Lets playSound's inner Runnable reach the canvas's private player.
    */
   public static MidiPlayer getMidiPlayer(BattleCanvas canvas) {
      return canvas.midiPlayer;
   }
}
