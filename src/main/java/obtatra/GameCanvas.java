/*
 * Runs the game's full-screen canvas: the intro images, the menu screens, and the per-frame
 * drawing and timing of missions played by CityGame. The first paint opens the ScoreStore and
 * schedules a GameTicker task every 100 ms. Each paint then draws either the play field through
 * CityGame or a menu screen through drawScreen, chosen by canvasMode. In play, keys only set
 * static flags on CityGame; on menus, keyPressed moves currentScreen between integer states and
 * lowers slideOffset, which hides content until it is back above 83. Progress is shared through
 * timeLeft and the statics difficulty, CityGame.missionsDone and CityGame.runScore.
 */
package obtatra;

import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Screen states are plain ints compared against currentScreen. Besides the named final fields,
 * drawScreen and keyPressed also use the values 2 (game over), 3 (lap results) and 11 (mission
 * result) directly, and Main.STATE_DRIVING marks a running mission.
 */
class GameCanvas extends FullCanvas {
   /**
    * Null when loadMusic could not create the player; updateMusic checks for that before touching
    * it.
    */
   public Player music;
   private CommandListener commandListener;
   Random random;
   public Main midlet;
   /**
    * The intro runs logoState, then splashState, then titleState, and drawScreen advances each of
    * them itself rather than waiting for a key.
    */
   public final int logoState = 7;
   public final int splashState = 10;
   public static int initFlag = 1;
   /**
    * Fixed at 208 by 176 in the constructor, the same size handed to CityGame as its map size,
    * rather than read from the canvas.
    */
   public int screenHeight;
   public int screenWidth;
   public final int titleState = 0;
   /**
    * Cursor row shared by several screens: 1 to 6 on the main menu and 1 to 2 on pause. On the car
    * screen it holds the bike choice, 1 or 2, and also indexes driveTable and picks the bike name.
    */
   public int menuIndex;
   public final int mainMenuState = 4;
   public final int highScoreState = 9;
   /**
    * Negative raw key codes for the soft keys and direction keys. keyPressed and keyReleased
    * switch on keyCode with these, while menu navigation mostly goes through getGameAction.
    */
   public final int leftSoftKey = -6;
   public final int rightSoftKey = -7;
   private final int keyUp = -1;
   private final int keyDown = -2;
   private final int keyLeft = -3;
   private final int keyRight = -4;
   private final int keyFire = -5;
   /**
    * Snapshot of the settings taken when the settings screen is confirmed with the right soft key;
    * the left soft key copies it back.
    */
   private boolean savedSound = true;
   private int savedDifficulty = 1;
   /**
    * Row on the settings screen: 0 is difficulty, 1 is sound.
    */
   private int settingsRow = 0;
   /**
    * Resting x of the car preview strip while bike 1 is selected; for bike 2, carPreviewX slides
    * away from it by 15 px per frame.
    */
   private final int carHomeX = 90;
   private int carPreviewX = 90;
   /**
    * Each left or right press on the car screen clears this, and drawCarSelect sets it again once
    * the preview slide ends, so a new choice waits for the animation.
    */
   private boolean inputReady = true;
   private Image mobileImage = null;
   private Image splashImage = null;
   public final int howToPlayState = 8;
   public final int carStatsState = 6;
   public final int aboutState = -100;
   public final int missionStartState = -101;
   public final int settingsState = -102;
   public final int pauseState = 1;
   /**
    * Static counter read by drawScreen: the control hint appears only once it exceeds 20.
    */
   public static int animFrame;
   /**
    * Main.STATE_PLAYING routes paint and keyPressed to play; setScreen switches it to
    * Main.STATE_MENU.
    */
   public int canvasMode;
   public int currentScreen;
   /**
    * Frames the ready message has risen; drawReadyMessage resets it after 30.
    */
   int messageTimer;
   int transitionTimer;
   private int lineHeight;
   int animTick;
   /**
    * X position of the title heading on menu screens, and also the gate for menu content: screens
    * draw and accept keys only while it is above screenWidth / 2 - 5, which is 83.
    */
   int slideOffset;
   int spawnDelay;
   int textColor;
   int accentColor;
   int pendingAction;
   public CityGame game;
   public ScoreStore scores;
   public Font font;
   byte pressFlag;
   /**
    * Scratch string reused by every draw method; textWidth holds its measured width for centring.
    */
   String text;
   int textWidth;
   /**
    * Mission countdown in paint frames. paint lowers it once per play frame while gamePhase is 1,
    * and mission start sets it to 1200 minus 100 for each mission already done.
    */
   int timeLeft;
   /**
    * Forty falling streaks for drawSmoke. Column 0 is x; column 1 is y, where 0 means the slot is
    * free; column 2 is the fall speed, which also picks the streak size.
    */
   int particles[][];
   int score;
   /**
    * Frames spent on the current intro image; it counts from 0 to 11 and is reset at each intro
    * step.
    */
   byte introTimer;
   private boolean isHidden = false;
   private boolean soundOn;
   /**
    * 0 right after a mission or lap starts and 1 while the clock and vehicles run;
    * drawReadyMessage shows its goal text for 2.
    */
   int gamePhase;
   int frameIndex;
   byte keyHoldTicks;
   /**
    * Chosen difficulty, 1 to 3, shared statically. It raises each mission's parts target by 100
    * per level and selects which score record submitScore uses.
    */
   public static int difficulty = 1;
   public static int loadStep = 1;
   private TimerTask refreshTask;
   /**
    * Null until the first paint; paint treats null as not started, and cancelRefresh sets it back
    * to null.
    */
   public Timer refreshTimer;
   private Display display;
   int menuSelection;

   /**
    * Sets fixed 176 by 208 dimensions on both the canvas and CityGame, builds the game and the
    * score store, and loads the menu images. If any image fails to load, the constructor returns
    * at once with titleHeading null, skipping loadImages and the font setup, so font stays null.
    * Otherwise the small system font (face 0, style 0, size 8 in MIDP terms) sets lineHeight to
    * its height plus one, and every text layout steps by that amount.
    */
   public GameCanvas(Main midlet) {
      this.soundOn = true;
      // Music is loaded first; a failure leaves music null and is otherwise ignored.
      this.loadMusic();
      CityGame.mapWidthPx = 176;
      CityGame.mapHeightPx = 208;
      this.screenHeight = 208;
      this.screenWidth = 176;
      this.menuIndex = 1;
      this.messageTimer = 0;
      this.gamePhase = 0;
      this.transitionTimer = 0;
      this.textColor = 16769248;
      this.accentColor = 16736352;
      this.lineHeight = 11;
      this.frameIndex = 0;
      this.pendingAction = 0;
      this.spawnDelay = 0;
      this.animTick = 0;
      this.random = new Random();
      this.midlet = midlet;
      this.game = new CityGame(this);
      this.scores = new ScoreStore();
      this.display = Display.getDisplay(midlet);
      this.timeLeft = 1200;
      this.particles = new int[40][4];

      try {
         this.game.titleHeading = Image.createImage("/titleheading.png");
         this.game.arrowRight = Image.createImage("/arrowright.png");
         this.game.arrowLeft = Image.createImage("/arrowleft.png");
         this.game.titleImage = Image.createImage("/titlechar2.png");
         this.game.menuBack = Image.createImage("/menu_back.png");
         this.game.selectImage = Image.createImage("/select.png");
         this.mobileImage = Image.createImage("/mobile.png");
         this.splashImage = Image.createImage("/sp.png");
      } catch (Exception e) {
         this.game.titleHeading = null;
         return;
      }

      this.game.loadImages();
      this.font = Font.getDefaultFont();
      this.font = Font.getFont(0, 0, 8);
      this.lineHeight = this.font.getHeight() + 1;

      // Marks every streak slot free (y 0), so drawSmoke starts with none on screen.
      for(int i = 0; i < 40; ++i) {
         this.particles[i][1] = 0;
      }

   }

   /**
    * Shows the tally of the lap just completed, reading each counter array at index mapOffset. Row
    * one holds pointsCounters and vehicleHitCount, row two scoreCounters and bonusCounters, and
    * row three heatCounters and hitCounters. Left values sit at the centre minus 40 and right
    * values at the centre plus 40, with anchor 20 (TOP|LEFT).
    */
   void drawLapResults(Graphics g) {
      g.setColor(this.textColor);
      this.score = this.game.mapOffset;
      // mapOffset 1 and 2 name the lap out of three; any other value shows the all-laps-done text.
      if (this.game.mapOffset == 1) {
         this.text = "完成三圈中的第1圈!";
      } else if (this.game.mapOffset == 2) {
         this.text = "完成三圈中的第2圈!";
      } else {
         this.text = "完成三圈!";
      }

      this.textWidth = this.font.stringWidth(this.text);
      // Anchor 24 is TOP|RIGHT, so putting the right edge at the centre plus half the width
      // centres the text. For example, a 60 px string on the 176 px screen has its right edge at
      // 118 and spans 58 to 118.
      g.drawString(this.text, this.screenWidth / 2 + this.textWidth / 2, this.screenHeight / 2 - this.lineHeight * 3, 24);
      this.text = "终点";
      this.textWidth = this.font.stringWidth(this.text);
      g.drawString(this.text, this.screenWidth / 2 + this.textWidth / 2, this.screenHeight / 2 + this.lineHeight, 24);
      this.text = "" + this.game.pointsCounters[this.game.mapOffset];
      g.drawString(this.text, this.screenWidth / 2 - 40, this.screenHeight / 2 + this.lineHeight, 20);
      this.text = "" + this.game.vehicleHitCount[this.game.mapOffset];
      g.drawString(this.text, this.screenWidth / 2 + 40, this.screenHeight / 2 + this.lineHeight, 20);
      this.text = "发射";
      this.textWidth = this.font.stringWidth(this.text);
      g.drawString(this.text, this.screenWidth / 2 + this.textWidth / 2, this.screenHeight / 2 + this.lineHeight * 2, 24);
      this.text = "" + this.game.scoreCounters[this.game.mapOffset];
      g.drawString(this.text, this.screenWidth / 2 - 40, this.screenHeight / 2 + this.lineHeight * 2, 20);
      this.text = "" + this.game.bonusCounters[this.game.mapOffset];
      g.drawString(this.text, this.screenWidth / 2 + 40, this.screenHeight / 2 + this.lineHeight * 2, 20);
      this.text = "完成";
      this.textWidth = this.font.stringWidth(this.text);
      g.drawString(this.text, this.screenWidth / 2 + this.textWidth / 2, this.screenHeight / 2 + this.lineHeight * 3, 24);
      this.text = "" + this.game.heatCounters[this.game.mapOffset];
      g.drawString(this.text, this.screenWidth / 2 - 40, this.screenHeight / 2 + this.lineHeight * 3, 20);
      this.text = "" + this.game.hitCounters[this.game.mapOffset];
      g.drawString(this.text, this.screenWidth / 2 + 40, this.screenHeight / 2 + this.lineHeight * 3, 20);
   }

   /**
    * Advances and draws up to 40 falling streaks. A free slot (y below 1) is revived with about
    * one chance in ten per frame, at a random x within the screen width, y 1 and speed 8 to 31. A
    * live streak is drawn and then moved down by its speed. Example: a streak with speed 20
    * starting at y 1 is drawn at 1, 21, and so on up to 181, and is freed when it reaches 201.
    */
   void drawSmoke(Graphics g) {
      for(int i = 0; i < 40; ++i) {
         // Math.abs of nextInt() % 10 lies between 0 and 9, and 2 comes from a remainder of either
         // 2 or -2.
         if (Math.abs(this.random.nextInt() % 10) == 2 && this.particles[i][1] < 1) {
            this.particles[i][0] = Math.abs(this.random.nextInt() % this.screenWidth);
            this.particles[i][1] = 1;
            this.particles[i][2] = 8 + Math.abs(this.random.nextInt() % 24);
         }

         if (this.particles[i][1] > 0) {
            // Past screenHeight - 8 (200 px) the particle is freed instead of drawn and moved.
            if (this.particles[i][1] > this.screenHeight - 8) {
               this.particles[i][1] = 0;
            } else {
               this.drawParticle(g, this.particles[i][0], this.particles[i][1], 2236962, this.particles[i][2]);
               this.particles[i][1] += this.particles[i][2];
            }
         }
      }

   }

   /**
    * Size picks the streak shape: above 22 a 3 by 30 bar, 17 to 22 a 2 by 10 bar, and 16 or less a
    * 1 by 5 bar, each starting at (x, y) and extending downward.
    */
   void drawParticle(Graphics g, int x, int y, int color, int size) {
      if (size > 16) {
         g.setColor(color);
         if (size > 22) {
            g.fillRect(x, y, 3, 30);
         } else {
            g.fillRect(x, y, 2, 10);
         }
      } else {
         g.setColor(color);
         g.fillRect(x, y, 1, 5);
      }

   }

   protected void submitScore() {
      // Each difficulty has its own record. The stored value is replaced only when runScore is
      // higher.
      this.scores.selectRecord(difficulty);
      // getLevel reads the selected record, so selectRecord must run first. saveScore runs only
      // when saveLevel reports success. Example: with 1200 stored for difficulty 2, a runScore of
      // 1500 goes on to the saves, while a runScore of 1200 does not.
      int best = this.scores.getLevel();
      if (best < CityGame.runScore) {
         if (this.scores.saveLevel(difficulty)) {
            this.scores.saveScore(CityGame.runScore, 0);
         }
      }

   }

   /**
    * Draws a one-line message that rises one pixel per call from the screen centre, then starts
    * play. After 31 calls messageTimer passes 30, gamePhase becomes 1 and the timer resets, so the
    * text has climbed 31 px by then. It shows the goal text when gamePhase is 2 and the get-ready
    * text otherwise.
    */
   void drawReadyMessage(Graphics g) {
      ++this.messageTimer;
      g.setColor(0);
      String message;
      if (this.gamePhase == 2) {
         message = "GOAL!";
      } else {
         message = "GET READY!";
      }

      int w = this.font.stringWidth(message);
      g.drawString(message, this.screenWidth / 2 + w / 2, this.screenHeight / 2 - this.messageTimer, 24);
      if (this.messageTimer > 30) {
         this.gamePhase = 1;
         this.messageTimer = 0;
      }

   }

   // Each key sets a "held" flag (cleared on release) and a latched "pressed" flag.
   protected void mapKeyFlags(int keyCode, int gameAction) {
      // Two switches run in turn, so one key can set both its raw-code flags and its game-action
      // flags. On a device that maps the 2 key to UP, pressing 2 sets upActionHeld and upHeld
      // together.
      switch(keyCode) {
      // The left soft key pauses instead of setting flags: it moves the canvas to menu mode on the
      // pause screen, with the first pause row (resume) highlighted.
      case leftSoftKey:
         this.setScreen(this.pauseState);
         this.menuIndex = 1;
         break;
      case keyRight:
         CityGame.rightHeld = true;
         CityGame.rightPressed = true;
         break;
      case keyLeft:
         CityGame.leftHeld = true;
         CityGame.leftPressed = true;
         break;
      case keyDown:
         CityGame.downHeld = true;
         CityGame.downPressed = true;
         break;
      case keyUp:
         CityGame.upHeld = true;
         CityGame.upPressed = true;
         break;
      // 35 and 42 are the '#' and '*' key codes, and 48 to 57 are the digits 0 to 9.
      case 35:
         CityGame.poundHeld = true;
         CityGame.poundPressed = true;
         break;
      case 42:
         CityGame.starHeld = true;
         CityGame.starPressed = true;
         break;
      case 48:
         CityGame.key0Held = true;
         CityGame.key0Pressed = true;
         break;
      case 49:
         CityGame.key1Held = true;
         CityGame.key1Pressed = true;
         break;
      case 50:
         CityGame.upActionHeld = true;
         CityGame.upActionPressed = true;
         break;
      case 51:
         CityGame.key3Held = true;
         CityGame.key3Pressed = true;
         break;
      case 52:
         CityGame.leftActionHeld = true;
         CityGame.leftActionPressed = true;
         break;
      case 53:
         CityGame.fireActionHeld = true;
         CityGame.fireActionPressed = true;
         break;
      case 54:
         CityGame.rightActionHeld = true;
         CityGame.rightActionPressed = true;
         break;
      case 55:
         CityGame.key7Held = true;
         CityGame.key7Pressed = true;
         break;
      case 56:
         CityGame.downActionHeld = true;
         CityGame.downActionPressed = true;
         break;
      case 57:
         CityGame.key9Held = true;
         CityGame.key9Pressed = true;
         break;
      default:
         break;
      }

      // Game actions follow Canvas: 1 is UP, 2 LEFT, 5 RIGHT, 6 DOWN and 8 FIRE. Only FIRE has
      // flags of its own in this switch.
      switch(gameAction) {
      case 1:
         CityGame.upHeld = true;
         CityGame.upPressed = true;
         break;
      case 2:
         CityGame.leftHeld = true;
         CityGame.leftPressed = true;
         break;
      case 5:
         CityGame.rightHeld = true;
         CityGame.rightPressed = true;
         break;
      case 6:
         CityGame.downHeld = true;
         CityGame.downPressed = true;
         break;
      case 8:
         CityGame.fireHeld = true;
         CityGame.firePressed = true;
         break;
      default:
         break;
      }

   }

   /**
    * Acts on the canvas held in the static Main.game. It sets that canvas's canvasMode to
    * Main.STATE_MENU, so paint draws menus and keyPressed stops feeding CityGame flags, and then
    * selects nextState.
    */
   void setScreen(final int nextState) {
      Main.game.canvasMode = Main.STATE_MENU;
      Main.game.currentScreen = nextState;
   }

   /**
    * Called from every paint after the first, so the music follows the screen and the sound
    * setting within one frame.
    */
   private void updateMusic() {
      // Without a player (loadMusic failed) the game stays silent.
      if (this.music == null) {
         return;
      }

      // While driving, visible, with sound on, a stopped player is rewound to the start and
      // restarted.
      if (this.soundOn && this.music.getState() != Player.STARTED && this.currentScreen == Main.STATE_DRIVING && !this.isHidden) {
         try {
            // Rewinding first makes a finished track start over instead of resuming at its end. A
            // MediaException here is ignored, and start is tried anyway.
            this.music.setMediaTime(0L);
         } catch (MediaException e) {
         }

         this.startMusic();
      }

      if (!this.soundOn && this.music.getState() == Player.STARTED) {
         this.stopMusic();
      }

      // Any other screen stops the music, so it only plays while driving.
      if (this.currentScreen != Main.STATE_DRIVING) {
         this.stopMusic();
      }

   }

   /**
    * Draws eight centred rows, from three lineHeights above the centre to four below. The empty
    * rows still take their slots, which keeps the labelled rows at fixed positions.
    */
   void drawAbout(Graphics g) {
      g.setColor(this.textColor);
      this.text = "游戏名称:疾速都市";
      this.textWidth = this.font.stringWidth(this.text);
      g.drawString(this.text, this.screenWidth / 2 + this.textWidth / 2, this.screenHeight / 2 - this.lineHeight * 3, 24);
      this.text = "";
      this.textWidth = this.font.stringWidth(this.text);
      g.drawString(this.text, this.screenWidth / 2 + this.textWidth / 2, this.screenHeight / 2 - this.lineHeight * 2, 24);
      this.text = "";
      this.textWidth = this.font.stringWidth(this.text);
      g.drawString(this.text, this.screenWidth / 2 + this.textWidth / 2, this.screenHeight / 2 - this.lineHeight, 24);
      this.text = "客服电话:";
      this.textWidth = this.font.stringWidth(this.text);
      g.drawString(this.text, this.screenWidth / 2 + this.textWidth / 2, this.screenHeight / 2, 24);
      this.text = "";
      this.textWidth = this.font.stringWidth(this.text);
      g.drawString(this.text, this.screenWidth / 2 + this.textWidth / 2, this.screenHeight / 2 + this.lineHeight, 24);
      this.text = "客服邮箱:";
      this.textWidth = this.font.stringWidth(this.text);
      g.drawString(this.text, this.screenWidth / 2 + this.textWidth / 2, this.screenHeight / 2 + this.lineHeight * 2, 24);
      this.text = "";
      this.textWidth = this.font.stringWidth(this.text);
      g.drawString(this.text, this.screenWidth / 2 + this.textWidth / 2, this.screenHeight / 2 + this.lineHeight * 3, 24);
      this.text = "内容提供:示例游戏公司";
      this.textWidth = this.font.stringWidth(this.text);
      g.drawString(this.text, this.screenWidth / 2 + this.textWidth / 2, this.screenHeight / 2 + this.lineHeight * 4, 24);
   }

   /**
    * Draws every screen outside play. The three intro states get a white background and advance
    * themselves. All other screens draw menuBack with the title heading at x = slideOffset, and
    * only once slideOffset is above 83 do they draw the content for currentScreen. On the main
    * menu and pause screen they also draw the control hint.
    */
   void drawScreen(Graphics g) {
      if (this.currentScreen == this.logoState || this.currentScreen == this.splashState || this.currentScreen == this.titleState) {
         g.setColor(255, 255, 255);
         g.fillRect(0, 0, this.screenWidth, this.screenHeight);
         switch(this.currentScreen) {
         case titleState:
            // Releases the splash image; drawing the title needs only titleImage.
            this.splashImage = null;
            this.drawTitle(g);
            break;
         case logoState:
            g.drawImage(this.mobileImage, this.screenWidth >> 1, this.screenHeight >> 1, 3);
            // Each intro image stays while introTimer counts from 0 up to 11, so it is drawn on 12
            // frames before the next state begins; its image is released on leaving.
            if (this.introTimer > 10) {
               this.currentScreen = this.splashState;
               this.mobileImage = null;
               this.introTimer = 0;
            } else {
               ++this.introTimer;
            }
            break;
         case splashState:
            this.mobileImage = null;
            g.drawImage(this.splashImage, this.screenWidth >> 1, this.screenHeight >> 1, 3);
            if (this.introTimer > 10) {
               this.currentScreen = this.titleState;
               this.splashImage = null;
               this.introTimer = 0;
            } else {
               ++this.introTimer;
            }
         }
      } else {
         g.drawImage(this.game.menuBack, 0, 0, 0);
         g.drawImage(this.game.titleHeading, this.slideOffset, 16, 3);
      }

      if (this.currentScreen == this.titleState) {
         g.setColor(15658734);
      }

      // Content waits until the heading has slid past 83 px, the same gate keyPressed uses, so
      // menu text and menu keys stay off while the heading slides.
      if (this.slideOffset > this.screenWidth / 2 - 5) {
         switch(this.currentScreen) {
         case settingsState:
            this.drawSettings(g);
            break;
         case missionStartState:
            this.drawMissionInfo(g);
            break;
         case aboutState:
            this.drawAbout(g);
            break;
         case pauseState:
            this.drawPause(g);
            break;
         case 2:
            this.drawGameOver(g);
            break;
         case 3:
            this.drawLapResults(g);
            break;
         case mainMenuState:
            this.drawMainMenu(g);
            break;
         case carStatsState:
            this.drawCarSelect(g);
            break;
         case howToPlayState:
            this.drawHowToPlay(g);
            break;
         case highScoreState:
            this.drawHighScores(g);
            break;
         case 11:
            this.drawMissionResult(g);
         }

         // The hint shows on the main menu and the pause screen only after animFrame passes 20.
         if (this.currentScreen != this.titleState && (this.currentScreen == this.mainMenuState || this.currentScreen == this.pauseState) && animFrame > 20) {
            g.setColor(this.textColor);
            this.text = "(用上，下，#号选择)";
            this.textWidth = this.font.stringWidth(this.text);
            g.drawString(this.text, this.screenWidth / 2 + this.textWidth / 2, this.screenHeight - this.lineHeight * 2, 24);
         }
      }

   }

   /**
    * Shows CityGame.runScore, the parts total that each mission result has added to it.
    */
   void drawGameOver(Graphics g) {
      g.setColor(this.textColor);
      this.text = "游戏结束";
      this.textWidth = this.font.stringWidth(this.text);
      g.drawString(this.text, this.screenWidth / 2 + this.textWidth / 2, this.screenHeight / 2 - this.lineHeight, 24);
      this.score = CityGame.runScore;
      this.text = "您的分数为： " + this.score + "。";
      this.textWidth = this.font.stringWidth(this.text);
      g.drawString(this.text, this.screenWidth / 2 + this.textWidth / 2, this.screenHeight / 2 + this.lineHeight, 24);
   }

   void drawTitle(Graphics g) {
      g.drawImage(this.game.titleImage, this.screenWidth / 2, this.screenHeight / 2, 3);
   }

   /**
    * Draws two rows, one at the centre and one a lineHeight below it. The arrow's centre sits at
    * the centre minus 9 plus menuIndex times lineHeight, so menuIndex 1 points at the resume row
    * and 2 at the main-menu row. With a lineHeight of 13, menuIndex 1 puts the arrow at 108,
    * inside the row spanning 104 to 117.
    */
   void drawPause(Graphics g) {
      g.setColor(this.textColor);
      this.text = "游戏暂停";
      this.textWidth = this.font.stringWidth(this.text);
      // Anchor 17 is TOP|HCENTER, so the heading is centred on x without measuring it.
      this.drawOutlinedText(g, this.text, this.screenWidth / 2, 50, 17);
      this.text = "继续游戏";
      this.textWidth = this.font.stringWidth(this.text);
      this.drawOutlinedText(g, this.text, this.screenWidth / 2 - 20, this.screenHeight / 2, 20);
      this.text = "回主菜单";
      this.textWidth = this.font.stringWidth(this.text);
      this.drawOutlinedText(g, this.text, this.screenWidth / 2 - 20, this.screenHeight / 2 + this.lineHeight, 20);
      g.drawImage(this.game.arrowRight, this.screenWidth / 2 - 28, this.screenHeight / 2 - 9 + this.menuIndex * this.lineHeight, 3);
   }

   /**
    * Draws eight centred rows from three lineHeights above the centre to four below, the same
    * layout as drawAbout.
    */
   void drawHowToPlay(Graphics g) {
      g.setColor(this.textColor);
      this.text = "如何去玩 :";
      this.textWidth = this.font.stringWidth(this.text);
      g.drawString(this.text, this.screenWidth / 2 + this.textWidth / 2, this.screenHeight / 2 - this.lineHeight * 3, 24);
      this.text = "用数字键或者方向";
      this.textWidth = this.font.stringWidth(this.text);
      g.drawString(this.text, this.screenWidth / 2 + this.textWidth / 2, this.screenHeight / 2 - this.lineHeight * 2, 24);
      this.text = "键控制你的摩托。";
      this.textWidth = this.font.stringWidth(this.text);
      g.drawString(this.text, this.screenWidth / 2 + this.textWidth / 2, this.screenHeight / 2 - this.lineHeight, 24);
      this.text = "从地上捡起";
      this.textWidth = this.font.stringWidth(this.text);
      g.drawString(this.text, this.screenWidth / 2 + this.textWidth / 2, this.screenHeight / 2, 24);
      this.text = "摩托车零件，同时避免";
      this.textWidth = this.font.stringWidth(this.text);
      g.drawString(this.text, this.screenWidth / 2 + this.textWidth / 2, this.screenHeight / 2 + this.lineHeight, 24);
      this.text = "围追堵截";
      this.textWidth = this.font.stringWidth(this.text);
      g.drawString(this.text, this.screenWidth / 2 + this.textWidth / 2, this.screenHeight / 2 + this.lineHeight * 2, 24);
      this.text = "你的摩托!";
      this.textWidth = this.font.stringWidth(this.text);
      g.drawString(this.text, this.screenWidth / 2 + this.textWidth / 2, this.screenHeight / 2 + this.lineHeight * 3, 24);
      this.text = "要在时间内完成任务!";
      this.textWidth = this.font.stringWidth(this.text);
      g.drawString(this.text, this.screenWidth / 2 + this.textWidth / 2, this.screenHeight / 2 + this.lineHeight * 4, 24);
   }

   /**
    * Reads records 1, 2 and 3, which submitScore fills one per difficulty, so each row shows the
    * best run of that difficulty, in record order. selectRecord changes the store's current
    * record, so record 3 is left selected afterwards.
    */
   void drawHighScores(Graphics g) {
      g.setColor(this.textColor);
      this.text = "最高分 :";
      this.textWidth = this.font.stringWidth(this.text);
      g.drawString(this.text, this.screenWidth / 2 + this.textWidth / 2, this.screenHeight / 2 - this.lineHeight * 2, 24);
      this.scores.selectRecord(1);
      int dv1 = this.scores.getLevel();
      this.text = "排名第 1. 分数 " + dv1;
      this.textWidth = this.font.stringWidth(this.text);
      g.drawString(this.text, this.screenWidth / 2 + this.textWidth / 2, this.screenHeight / 2, 24);
      this.scores.selectRecord(2);
      int dv2 = this.scores.getLevel();
      this.text = "排名第 2. 分数 " + dv2;
      this.textWidth = this.font.stringWidth(this.text);
      g.drawString(this.text, this.screenWidth / 2 + this.textWidth / 2, this.screenHeight / 2 + this.lineHeight * 1, 24);
      this.scores.selectRecord(3);
      int dv3 = this.scores.getLevel();
      this.text = "排名第 3. 分数 " + dv3;
      this.textWidth = this.font.stringWidth(this.text);
      g.drawString(this.text, this.screenWidth / 2 + this.textWidth / 2, this.screenHeight / 2 + this.lineHeight * 2, 24);
   }

   /**
    * Draws six rows, with row k at the centre plus (k - 3) lineHeights and a top-left anchor. The
    * arrow's centre is 4 px below the top of row menuIndex. With a lineHeight of 13, menuIndex 1
    * puts the arrow at 104 - 39 + 13 + 4 = 82, inside the first row spanning 78 to 91.
    */
   void drawMainMenu(Graphics g) {
      this.text = "开始游戏";
      this.textWidth = this.font.stringWidth(this.text);
      this.drawOutlinedText(g, this.text, this.screenWidth / 2 - 30, this.screenHeight / 2 - this.lineHeight * 2, 20);
      this.text = "游戏帮助";
      this.textWidth = this.font.stringWidth(this.text);
      this.drawOutlinedText(g, this.text, this.screenWidth / 2 - 30, this.screenHeight / 2 - this.lineHeight, 20);
      this.score = difficulty;
      this.text = "游戏设置";
      this.textWidth = this.font.stringWidth(this.text);
      this.drawOutlinedText(g, this.text, this.screenWidth / 2 - 30, this.screenHeight / 2, 20);
      this.text = "最高分";
      this.textWidth = this.font.stringWidth(this.text);
      this.drawOutlinedText(g, this.text, this.screenWidth / 2 - 30, this.screenHeight / 2 + this.lineHeight * 1, 20);
      this.text = "游戏关于";
      this.textWidth = this.font.stringWidth(this.text);
      this.drawOutlinedText(g, this.text, this.screenWidth / 2 - 30, this.screenHeight / 2 + this.lineHeight * 2, 20);
      this.text = "退出游戏";
      this.textWidth = this.font.stringWidth(this.text);
      this.drawOutlinedText(g, this.text, this.screenWidth / 2 - 30, this.screenHeight / 2 + this.lineHeight * 3, 20);
      g.drawImage(this.game.arrowRight, this.screenWidth / 2 - 38, this.screenHeight / 2 - this.lineHeight * 3 + this.menuIndex * this.lineHeight + 4, 3);
   }

   /**
    * Shows the bike picked by menuIndex: its name, three bars from driveTable columns 0 to 2, and
    * a sliding preview. Bar lengths are the stat times 3 for columns 0 and 2 and times 15 for
    * column 1. Each bar's colour is set in steps, one for 3 or less, another for 4 and 5, and a
    * third above 5, with the last matching test winning.
    */
   void drawCarSelect(Graphics g) {
      g.drawImage(this.game.selectImage, 12, 53, 0);
      g.setColor(16578816);
      this.text = this.game.bikeName(this.menuIndex);
      this.textWidth = this.font.stringWidth(this.text);
      g.drawString(this.text, this.screenWidth / 2 + this.textWidth / 2 + 30, this.screenHeight / 2 + this.lineHeight + 65, 24);
      g.setColor(this.accentColor);
      if (this.game.driveTable[this.menuIndex][0] <= 3) {
         g.setColor(16711680);
      }

      if (this.game.driveTable[this.menuIndex][0] > 3) {
         g.setColor(16776960);
      }

      if (this.game.driveTable[this.menuIndex][0] > 5) {
         g.setColor(65280);
      }

      g.fillRect(this.screenWidth / 2 + 20, this.screenHeight / 2 + this.lineHeight * 2, this.game.driveTable[this.menuIndex][0] * 3, 5);
      g.setColor(this.accentColor);
      if (this.game.driveTable[this.menuIndex][1] <= 3) {
         g.setColor(16711680);
      }

      if (this.game.driveTable[this.menuIndex][1] > 3) {
         g.setColor(16776960);
      }

      if (this.game.driveTable[this.menuIndex][1] > 5) {
         g.setColor(65280);
      }

      g.fillRect(this.screenWidth / 2 + 20, this.screenHeight / 2 + this.lineHeight * 3, this.game.driveTable[this.menuIndex][1] * 15, 5);
      g.setColor(this.accentColor);
      if (this.game.driveTable[this.menuIndex][2] <= 3) {
         g.setColor(16711680);
      }

      if (this.game.driveTable[this.menuIndex][2] > 3) {
         g.setColor(16776960);
      }

      if (this.game.driveTable[this.menuIndex][2] > 5) {
         g.setColor(65280);
      }

      g.fillRect(this.screenWidth / 2 + 20, this.screenHeight / 2 + this.lineHeight * 4, this.game.driveTable[this.menuIndex][2] * 3, 5);
      g.setColor(this.textColor);
      g.drawImage(this.game.arrowLeft, this.screenWidth / 2 - 48, this.screenHeight / 2 - this.lineHeight - 5, 3);
      g.drawImage(this.game.arrowRight, this.screenWidth / 2 + 48, this.screenHeight / 2 - this.lineHeight - 5, 3);
      // The clip limits the preview to a 73 by 48 window, so the strip of carImages[1] frames 8
      // and 9 shows only inside it. The clip is reset to the full screen afterwards so later
      // drawing is not cut off.
      g.setClip(52, 60, 73, 48);
      g.drawImage(this.game.carImages[1][8], this.carPreviewX, this.screenHeight / 2 - this.lineHeight - 5, 3);
      g.drawImage(this.game.carImages[1][9], this.carPreviewX + 2 + this.game.carImages[1][9].getWidth(), this.screenHeight / 2 - this.lineHeight - 5, 3);
      // Slide the preview strip towards the selected bike; input is accepted again once it arrives
      if (this.menuIndex != 1) {
         // Bike 2 moves the strip left by 15 per frame until x is at most carHomeX minus frame 8's
         // width; bike 1 moves it right until it reaches 90. Example with a 40 px frame: 90, 75,
         // 60, 45, and then inputReady is set on the next frame because 45 is not above 50. Going
         // back it runs 45, 60, 75, 90.
         if (this.carPreviewX > this.carHomeX - this.game.carImages[1][8].getWidth()) {
            this.carPreviewX -= 15;
         } else {
            this.inputReady = true;
         }
      } else if (this.carPreviewX < this.carHomeX) {
         this.carPreviewX += 15;
      } else {
         this.inputReady = true;
      }

      g.setClip(0, 0, this.screenWidth, this.screenHeight);
   }

   /**
    * Difficulty 1, 2 and 3 each get their own label. The arrow steps 20 px per settingsRow,
    * matching the two rows drawn 20 px apart.
    */
   void drawSettings(Graphics g) {
      String diff;
      if (difficulty == 1) {
         diff = "初级";
      } else if (difficulty == 2) {
         diff = "中级";
      } else {
         diff = "高级";
      }

      this.text = "难度 " + diff;
      this.drawOutlinedText(g, this.text, this.screenWidth / 2 - 30, this.screenHeight / 2 - 20, 20);
      if (this.soundOn) {
         this.drawOutlinedText(g, "声音[开]", this.screenWidth / 2 - 30, this.screenHeight / 2, 20);
      } else {
         this.drawOutlinedText(g, "声音[关]", this.screenWidth / 2 - 30, this.screenHeight / 2, 20);
      }

      g.drawImage(this.game.arrowRight, this.screenWidth / 2 - 38, this.screenHeight / 2 - 20 + this.settingsRow * 20 + 4, 3);
   }

   /**
    * The mission number is missionsDone + 1. The parts goal is 800, plus 100 per mission number,
    * plus 100 per difficulty level, and the time limit is 130 minus 10 per mission number, in
    * seconds. Example: the first mission on difficulty 1 asks for 1000 parts in 120 seconds, and
    * the fourth on difficulty 3 asks for 1500 in 90.
    */
   void drawMissionInfo(Graphics g) {
      g.setColor(this.accentColor);
      int mult = CityGame.missionsDone + 1;
      this.text = "任务 " + mult + "。";
      this.textWidth = this.font.stringWidth(this.text);
      this.drawOutlinedText(g, this.text, this.screenWidth / 2 + this.textWidth / 2, this.screenHeight / 2 - this.lineHeight * 2, 24);
      g.setColor(this.textColor);
      int dv1 = 800 + mult * 100 + difficulty * 100;
      this.text = "收集 " + dv1 + " 零件!";
      this.textWidth = this.font.stringWidth(this.text);
      this.drawOutlinedText(g, this.text, this.screenWidth / 2 + this.textWidth / 2, this.screenHeight / 2, 24);
      g.setColor(this.accentColor);
      dv1 = 130 - mult * 10;
      this.text = "必须在 " + dv1 + " 秒内完成!";
      this.textWidth = this.font.stringWidth(this.text);
      this.drawOutlinedText(g, this.text, this.screenWidth / 2 + this.textWidth / 2, this.screenHeight / 2 + this.lineHeight * 2, 24);
   }

   /**
    * Shows the parts collected (parts * 100), followed by either the next mission number,
    * missionsDone + 1, or the failure text.
    */
   void drawMissionResult(Graphics g) {
      g.setColor(this.textColor);
      this.score = CityGame.missionsDone + 1;
      this.text = "任务结束! ";
      this.textWidth = this.font.stringWidth(this.text);
      g.drawString(this.text, this.screenWidth / 2 + this.textWidth / 2, this.screenHeight / 2 - this.lineHeight * 3, 24);
      this.text = "零件 " + this.game.vehicles[CityGame.playerIndexAlt].parts * 100;
      this.textWidth = this.font.stringWidth(this.text);
      g.drawString(this.text, this.screenWidth / 2 + this.textWidth / 2, this.screenHeight / 2, 24);
      // When this screen is reached through the timeout in paint, missionsDone is already one higher,
      // so this threshold equals the target drawMissionInfo showed. Example: second mission on
      // difficulty 2 needs 800 + 200 + 200 = 1200, so parts must be at least 12.
      if (this.game.vehicles[CityGame.playerIndexAlt].parts * 100 >= 800 + CityGame.missionsDone * 100 + difficulty * 100) {
         this.text = "下一个任务 : " + this.score;
      } else {
         this.text = "任务失败";
      }

      this.textWidth = this.font.stringWidth(this.text);
      g.drawString(this.text, this.screenWidth / 2 + this.textWidth / 2, this.screenHeight / 2 + this.lineHeight * 3, 24);
   }

   /**
    * Stops the music and marks the canvas hidden, which keeps updateMusic from restarting it until
    * showNotify runs.
    */
   public void hideNotify() {
      this.stopMusic();
      this.isHidden = true;
   }

   /**
    * Handles every key press. In play mode it only sets CityGame flags. On menus nothing happens
    * until slideOffset is above 83; after that the current screen decides what a key does. Each
    * screen change sets pressFlag and lowers slideOffset by 2, 4 or 5, which hides the next screen
    * until the heading slides back.
    */
   protected void keyPressed(int keyCode) {
      int gameAction = this.getGameAction(keyCode);
      if (this.canvasMode == Main.STATE_PLAYING) {
         this.mapKeyFlags(keyCode, gameAction);
      } else if (this.slideOffset > this.screenWidth / 2 - 5) {
         switch(this.currentScreen) {
         case settingsState:
            switch(keyCode) {
            // The right soft key confirms: the current sound and difficulty become the values a
            // later cancel returns to.
            case rightSoftKey:
               this.savedSound = this.soundOn;
               this.savedDifficulty = difficulty;
               this.pressFlag = 1;
               this.slideOffset -= 5;
               this.currentScreen = this.mainMenuState;
               break;
            // Left soft key restores the values saved by the last confirm (at first the starting
            // values), discarding changes made on this visit.
            case leftSoftKey:
               this.soundOn = this.savedSound;
               difficulty = this.savedDifficulty;
               this.pressFlag = 1;
               this.slideOffset -= 5;
               this.currentScreen = this.mainMenuState;
               break;
            // On the sound row, left and right do the same thing, a toggle. On the difficulty row
            // they cycle 1 to 3 with wrap, so right from 3 gives 1 and left from 1 gives 3.
            case keyRight:
               if (this.settingsRow == 1) {
                  this.soundOn = !this.soundOn;
                  break;
               }

               if (++difficulty > 3) {
                  difficulty = 1;
               }
               break;
            case keyLeft:
               if (this.settingsRow == 1) {
                  this.soundOn = !this.soundOn;
                  break;
               }

               if (--difficulty < 1) {
                  difficulty = 3;
               }
               break;
            // Up and down wrap between the two rows.
            case keyDown:
               ++this.settingsRow;
               if (this.settingsRow > 1) {
                  this.settingsRow = 0;
               }
               break;
            case keyUp:
               --this.settingsRow;
               if (this.settingsRow < 0) {
                  this.settingsRow = 1;
               }
               break;
            default:
               break;
            }
            break;
         // Any key starts the mission. It sets the time, submits the run's score so far, clears
         // the per-lap counters at indices 0 to 3, and builds a new map and level. gamePhase is
         // set to 0, so paint skips updates on the first frame.
         case missionStartState:
            this.pressFlag = 1;
            this.slideOffset -= 5;
            // timeLeft counts frames while drawMissionInfo shows 130 - (missionsDone + 1) * 10
            // seconds, i.e. 10 frames per displayed second. Example: missionsDone 2 gives 1000 frames
            // and "100" seconds.
            this.timeLeft = 1200 - CityGame.missionsDone * 100;
            this.submitScore();

            for(int lap = 0; lap < 4; ++lap) {
               this.game.pointsCounters[lap] = 0;
               this.game.scoreCounters[lap] = 0;
               this.game.penaltyCounters[lap] = 0;
               this.game.heatCounters[lap] = 0;
               this.game.vehicleHitCount[lap] = 0;
               this.game.bonusCounters[lap] = 0;
               this.game.timeCounters[lap] = 0;
               this.game.hitCounters[lap] = 0;
            }

            this.currentScreen = Main.STATE_DRIVING;
            this.game.generateMap();
            this.game.resetLevel();
            this.gamePhase = 0;
            break;
         case aboutState:
            this.pressFlag = 1;
            this.slideOffset -= 5;
            this.currentScreen = this.mainMenuState;
            break;
         // Any key leaves the title for the main menu, with a shorter slide of 2.
         case titleState:
            this.currentScreen = this.mainMenuState;
            this.pressFlag = 1;
            this.slideOffset -= 2;
            break;
         case pauseState:
            // Star, pound and the left soft key act as FIRE (game action 8), selecting the
            // highlighted row.
            if (keyCode == KEY_STAR || keyCode == KEY_POUND || keyCode == this.leftSoftKey) {
               gameAction = 8;
            }

            switch(gameAction) {
            // Up and down wrap between the two pause rows.
            case 1:
               --this.menuIndex;
               if (this.menuIndex < 1) {
                  this.menuIndex = 2;
               }
               break;
            case 6:
               ++this.menuIndex;
               if (this.menuIndex > 2) {
                  this.menuIndex = 1;
               }
               break;
            case 8:
               switch(this.menuIndex) {
               case 1:
                  this.pressFlag = 1;
                  this.slideOffset -= 2;
                  this.currentScreen = Main.STATE_DRIVING;
                  break;
               case 2:
                  this.currentScreen = this.mainMenuState;
                  this.pressFlag = 1;
                  this.slideOffset -= 5;
                  // menuIndex goes back to 1, so the main menu opens on its first row.
                  this.menuIndex = 1;
               }
            }
            break;
         // Game over: any key stores the score for the current difficulty and returns to the main
         // menu.
         case 2:
            this.submitScore();
            this.pressFlag = 1;
            this.slideOffset -= 2;
            this.currentScreen = this.mainMenuState;
            break;
         // Lap results: any key flips game.difficulty between 1 and -1, and any other value
         // becomes 1. After lap 3 it goes to the mission result; otherwise the next lap starts
         // with a full 1200 frames and mapOffset one higher.
         case 3:
            if (this.game.difficulty == 1) {
               this.game.difficulty = -1;
            } else {
               this.game.difficulty = 1;
            }

            if (this.game.mapOffset == 3) {
               this.pressFlag = 1;
               this.slideOffset -= 4;
               this.currentScreen = 11;
            } else {
               this.pressFlag = 1;
               this.slideOffset -= 5;
               this.timeLeft = 1200;
               this.currentScreen = Main.STATE_DRIVING;
               this.gamePhase = 0;
               ++this.game.mapOffset;
               this.game.resetLevel();
            }
            break;
         case mainMenuState:
            if (keyCode == KEY_STAR || keyCode == KEY_POUND || keyCode == this.leftSoftKey) {
               gameAction = 8;
            }

            switch(gameAction) {
            // Up and down wrap through the six rows. Rows 1 to 6 lead to the car screen, how to
            // play, settings, high scores, about, and exit.
            case 1:
               --this.menuIndex;
               if (this.menuIndex < 1) {
                  this.menuIndex = 6;
               }
               break;
            case 6:
               ++this.menuIndex;
               if (this.menuIndex > 6) {
                  this.menuIndex = 1;
               }
               break;
            case 8:
               switch(this.menuIndex) {
               case 1:
                  this.currentScreen = this.carStatsState;
                  // Title images are released and a collection requested before initDriveTable, so they
                  // are not held during play. This happens only once, since titleImage is null
                  // afterwards.
                  if (this.game.titleImage != null) {
                     this.game.titleImage = null;
                     this.game.reset();
                     System.gc();
                  }

                  this.game.initDriveTable();
                  this.pressFlag = 1;
                  this.slideOffset -= 5;
                  // Missions count from missionsDone 0, so the first mission shows as 1.
                  CityGame.missionsDone = 0;
                  break;
               case 2:
                  this.currentScreen = this.howToPlayState;
                  this.pressFlag = 1;
                  this.slideOffset -= 5;
                  break;
               case 3:
                  this.currentScreen = this.settingsState;
                  // Opening settings always starts on the difficulty row.
                  this.settingsRow = 0;
                  this.pressFlag = 1;
                  this.slideOffset -= 5;
                  break;
               case 4:
                  this.currentScreen = this.highScoreState;
                  this.pressFlag = 1;
                  this.slideOffset -= 5;
                  break;
               case 5:
                  this.currentScreen = this.aboutState;
                  this.pressFlag = 1;
                  this.slideOffset -= 5;
                  break;
               case 6:
                  // The exit row calls destroyApp(false) on the MIDlet.
                  this.midlet.destroyApp(false);
               }
            }
            break;
         case carStatsState:
            this.scores.selectRecord(1);
            this.menuSelection = 1;
            if (this.menuSelection < 1) {
               this.menuSelection = 1;
            }

            if (keyCode == KEY_STAR || keyCode == KEY_POUND || keyCode == this.leftSoftKey) {
               gameAction = 8;
            }

            // Left and right are accepted only while inputReady is set, and they clamp menuIndex
            // to 1 and 2 without wrapping. Each accepted press clears inputReady even at the
            // limit, and drawCarSelect sets it again after the slide.
            switch(gameAction) {
            case 2:
               if (this.inputReady) {
                  if (this.menuIndex > 1) {
                     --this.menuIndex;
                  }

                  this.inputReady = false;
               }
               break;
            case 5:
               if (this.inputReady) {
                  if (this.menuIndex < 2) {
                     ++this.menuIndex;
                  }

                  this.inputReady = false;
               }
               break;
            // FIRE confirms the bike: selectedCar takes menuIndex, bikeClass is 2 for bike 1 and 1
            // for bike 2, and the mission briefing follows.
            case 8:
               this.pressFlag = 1;
               this.slideOffset -= 5;
               this.currentScreen = this.missionStartState;
               this.game.selectedCar = this.menuIndex;
               if (this.menuIndex != 1) {
                  this.game.bikeClass = 1;
               } else {
                  this.game.bikeClass = 2;
               }
            }
            break;
         case howToPlayState:
            this.pressFlag = 1;
            this.slideOffset -= 5;
            this.currentScreen = this.mainMenuState;
            break;
         case highScoreState:
            this.pressFlag = 1;
            this.slideOffset -= 5;
            this.currentScreen = this.mainMenuState;
            break;
         // Mission result: any key adds the mission's parts to runScore and resets mapOffset to 1
         // and the level. It then goes to the next briefing, or to the main menu when the target
         // was missed.
         case 11:
            this.pressFlag = 1;
            this.slideOffset -= 4;
            this.currentScreen = this.missionStartState;
            // score keeps missionsDone for the eight-mission test below. The target check uses the
            // same formula as drawMissionResult, so both screens agree on pass or fail.
            this.score = CityGame.missionsDone;
            // Falling short of the target returns to the main menu, but the parts still add to
            // runScore.
            if (this.game.vehicles[CityGame.playerIndexAlt].parts * 100 < 800 + CityGame.missionsDone * 100 + difficulty * 100) {
               this.currentScreen = this.mainMenuState;
            }

            CityGame.runScore += this.game.vehicles[CityGame.playerIndexAlt].parts * 100;
            this.game.mapOffset = 1;
            // Once 8 missions have been counted (missionsDone above 7), the run ends on the game-over
            // screen after the score is submitted.
            if (this.score > 7) {
               this.submitScore();
               this.currentScreen = 2;
            }

            this.game.resetLevel();
         }

      }
   }

   /**
    * Clears only the held flags, using the same two switches as mapKeyFlags; the pressed flags are
    * left set. The soft keys have nothing to clear.
    */
   protected void keyReleased(int keyCode) {
      int gameAction = this.getGameAction(keyCode);
      switch(keyCode) {
      case keyRight:
         CityGame.rightHeld = false;
         break;
      case keyLeft:
         CityGame.leftHeld = false;
         break;
      case keyDown:
         CityGame.downHeld = false;
         break;
      case keyUp:
         CityGame.upHeld = false;
         break;
      case 35:
         CityGame.poundHeld = false;
         break;
      case 42:
         CityGame.starHeld = false;
         break;
      case 48:
         CityGame.key0Held = false;
         break;
      case 49:
         CityGame.key1Held = false;
         break;
      case 50:
         CityGame.upActionHeld = false;
         break;
      case 51:
         CityGame.key3Held = false;
         break;
      case 52:
         CityGame.leftActionHeld = false;
         break;
      case 53:
         CityGame.fireActionHeld = false;
         break;
      case 54:
         CityGame.rightActionHeld = false;
         break;
      case 55:
         CityGame.key7Held = false;
         break;
      case 56:
         CityGame.downActionHeld = false;
         break;
      case 57:
         CityGame.key9Held = false;
      }

      switch(gameAction) {
      case 1:
         CityGame.upHeld = false;
         break;
      case 2:
         CityGame.leftHeld = false;
         break;
      case 5:
         CityGame.rightHeld = false;
         break;
      case 6:
         CityGame.downHeld = false;
         break;
      case 8:
         CityGame.fireHeld = false;
      }

   }

   /**
    * Auto-repeat acts as a new press, so holding up or down keeps moving menu cursors, and in play
    * it sets the pressed flags again.
    */
   protected void keyRepeated(int keyCode) {
      this.keyPressed(keyCode);
   }

   /**
    * Drives each frame. The first call, recognised by refreshTimer being null, opens the score
    * store, reads record 1 into menuSelection, and schedules GameTicker every 100 ms after a 100
    * ms delay; later calls update the music instead. In play mode the clock and vehicle updates
    * run only while gamePhase is 1. The layers are then drawn in the order map, vehicles, effects,
    * trails, edge markers and HUD, each over the previous one.
    */
   protected void paint(Graphics g) {
      if (this.refreshTimer == null) {
         this.scores.openStore();
         this.scores.selectRecord(1);
         this.menuSelection = this.scores.getLevel();
         this.refreshTimer = new Timer();
         this.refreshTask = new GameTicker(this);
         this.refreshTimer.schedule(this.refreshTask, 100L, 100L);
      } else {
         this.updateMusic();
      }

      g.setFont(this.font);
      if (this.canvasMode == Main.STATE_PLAYING) {
         ++this.game.tickCount;
         if (this.gamePhase == 1) {
            --this.timeLeft;
            this.game.updateVehicles(g);
            this.game.updateSmoke(g);
         }

         this.game.drawMap(g);
         this.game.drawVehicles(g);
         this.game.drawEffects(g);
         this.game.drawTrails(g);
         this.game.drawEdgeMarkers(g);
         this.game.drawHud(g);
         // The first play frame after a start only draws; setting gamePhase to 1 here starts the
         // clock on the next frame.
         if (this.gamePhase != 1) {
            this.gamePhase = 1;
         }

         // On lap 3 the mission ends on time only when pointsCounters[0] and vehicleHitCount[0]
         // differ by 2 or more. Otherwise the clock is held: below 210 the decrement is undone, so
         // timeLeft settles at 210. For example, 211 drops to 210 and then stays there until the
         // gap reaches 2.
         if (this.game.mapOffset == 3) {
            if (this.game.pointsCounters[0] >= this.game.vehicleHitCount[0] + 2 || this.game.vehicleHitCount[0] >= this.game.pointsCounters[0] + 2) {
               if (this.timeLeft <= 0) {
                  this.setScreen(11);
               }
            } else if (this.timeLeft < 210) {
               this.timeLeft++;
            }
         } else if (this.timeLeft <= 0) {
            ++CityGame.missionsDone;
            this.setScreen(11);
         }
      } else {
         this.drawScreen(g);
      }

   }

   /**
    * Does nothing while sound is off; any exception from start is swallowed.
    */
   public void startMusic() {
      if (this.soundOn) {
         try {
            this.music.start();
         } catch (Exception e) {
         }
      }

   }

   /**
    * Coming back into view replays a left soft key press through keyPressed, which in play mode
    * lands on the pause screen. It then clears isHidden so updateMusic may restart the music.
    */
   public void showNotify() {
      this.keyPressed(this.leftSoftKey);
      this.isHidden = false;
   }

   /**
    * Builds a MIDI player from /back.mid, realizing and prefetching it before asking for
    * VolumeControl, which a player offers only once realized. It then sets the volume to 100, the
    * top of the 0 to 100 scale. A MediaException or IOException leaves music as far as it got, and
    * if createPlayer itself failed, music stays null.
    */
   private void loadMusic() {
      InputStream iStrm = this.getClass().getResourceAsStream("/back.mid");

      try {
         this.music = Manager.createPlayer(iStrm, "audio/midi");
         this.music.realize();
         this.music.prefetch();
         VolumeControl control = (VolumeControl)this.music.getControl("VolumeControl");
         control.setLevel(100);
      } catch (MediaException e) {
      } catch (IOException e) {
      }

   }

   /**
    * Stops only while soundOn is true; exceptions from stop are swallowed.
    */
   public void stopMusic() {
      if (this.soundOn) {
         try {
            this.music.stop();
         } catch (Exception e) {
         }
      }

   }

   /**
    * Stops the tick timer and forgets it. Because paint keys its setup on refreshTimer being null,
    * the next paint opens the store and schedules a new timer.
    */
   public void cancelRefresh() {
      if (this.refreshTimer != null) {
         this.refreshTimer.cancel();
         this.refreshTimer = null;
      }

   }

   /**
    * Draws text with a one-pixel white outline: four white copies around the point (x + 1, y), to
    * the left, right, above and below, then the black text at that point. The graphics colour is
    * left black afterwards, and the caller's colour has no effect on the text.
    */
   private void drawOutlinedText(Graphics g, String text, int x, int y, int anchor) {
      g.setColor(255, 255, 255);
      g.drawString(text, x, y, anchor);
      g.drawString(text, x + 2, y, anchor);
      g.drawString(text, x + 1, y - 1, anchor);
      g.drawString(text, x + 1, y + 1, anchor);
      g.setColor(0, 0, 0);
      g.drawString(text, x + 1, y, anchor);
   }
}
