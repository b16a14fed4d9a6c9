/*
 * Runs a full-screen game canvas on its own thread, in a loop that loads resources behind a timed
 * splash sequence and then moves between menu screens (ItemList) and a playing BallBoard scene.
 * The instance field state picks which loop the thread runs. The static mode picks what paint
 * draws and where keys go. Key events from the UI thread reach the loop through lastKey under this
 * object's monitor. Menus, text pages, fonts and languages come from bundled resources, options
 * and progress are kept in record stores, and subclasses supply the root menu, the scene, text
 * items and the activation callbacks.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public abstract class Screen extends FullCanvas
  implements Runnable
{
  /**
   * Set by the constructor; static helpers such as loadImage and repaintAndWait go through it, so
   * a Screen must be built before they are called.
   */
  public static Screen instance = null;

  /**
   * Set by startGame and cleared by refreshItems; keyPressed, keyReleased and paint use it in mode
   * 6 with no null check.
   */
  public static BallBoard scene;

  public ItemList menuScreen;

  public ItemList gameMenu;

  /**
   * Set to null while a screen switch is under way and while the scene is playing.
   */
  public ItemList currentScreen;

  public ItemList mainMenu;

  /**
   * Loop state of the game thread: 0 start, 1 loading, 2 menu, 4 playing, 5 exit. The thread
   * leaves gameLoop once it becomes 5.
   */
  public int state;

  /**
   * Chooses what paint draws and where keys go. Modes 0, 100, 3 and 2 step through the splash
   * sequence, 1 shows only the progress bar, 4 draws currentScreen, and 6 hands painting and most
   * keys to the scene.
   */
  public static int mode;

  private static Thread thread;

  public static int difficulty;

  public static int screenWidth;

  public static int screenHeight;

  public static int halfWidth;

  public static int halfHeight;

  public static Random random;

  /**
   * Last key pressed and not yet taken by the game loop; zero means none. Only one key is held, so
   * a second press before the loop reads it replaces the first.
   */
  public static int lastKey;

  private boolean hasLanguages;

  private int showTime;

  private int hideTime;

  private boolean visible;

  /**
   * Cleared by hideNotify and set by showNotify; waitIfHidden polls it to learn when the canvas is
   * back.
   */
  private boolean shown;

  /**
   * Set on each hide and cleared by waitIfHidden, so one hide is handled only once.
   */
  private boolean wasHidden;

  /**
   * Set when the canvas returns outside play, so the next key press restarts menu sound;
   * show(null) clears it.
   */
  private static boolean resumed;

  /**
   * Set when the scene is paused by a hide or by the pause key, and cleared by restartGame. While
   * it is set, showNotify does not restart sound.
   */
  public static boolean paused = false;

  /**
   * Start time, from nowMillis, of the current splash phase in loadStep.
   */
  private static int stateTime;

  /**
   * Count of loadStep calls; drawProgressBar turns it into the bar length.
   */
  private static int tick;

  /**
   * -1 until loadLanguages runs. After that it is the number of languages whose text file exists,
   * or 0 when there is no /lang resource.
   */
  public static int langCount = -1;

  /**
   * Index into langCodes. It may come from saved options, and loadLanguages picks one from the
   * locale when it is out of range.
   */
  public static int langIndex = -1;

  /**
   * After loadLanguages, only the first langCount entries are usable codes.
   */
  public static String[] langCodes;

  /**
   * readStrings refills this array in place when the language changes, so any code holding it sees
   * the new strings.
   */
  public static String[] texts;

  /**
   * Keeps text reloads from running while lists with flag 0x40 paint.
   */
  private final Object lock = new Object();

  /**
   * Filled from the bonusURL and portalURL key/value pairs in /lang; each stays null when its key
   * is absent.
   */
  public static String bonusUrl;

  public static String portalUrl;

  public static Image overlayImage;

  public Screen() {
    this.state = 0;
    instance = this;

    // Seeded from the clock so each run gives a different sequence.
    random = new Random(System.currentTimeMillis());
  }

  /**
   * Truncates to int. Differences of two results still give the right elapsed time across a wrap,
   * because int subtraction wraps too, as long as the gap is under about 24 days.
   */
  public static int nowMillis() {
    return (int)System.currentTimeMillis();
  }
  /**
   * Call once after construction. The new thread runs run(), which drives every state.
   */
  public void startThread() {
    thread = new Thread(this);
    thread.start();
  }

  /**
   * The game loop ends at its next state check, and a pending waitIfHidden wait also ends; the
   * thread then calls notifyDestroyed.
   */
  public void requestExit() {
    this.state = 5;
    SoundPlayer.stopCurrent();
  }

  /**
   * On return to view, the current sound event restarts unless paused is set.
   */
  public void showNotify() {
    this.shown = this.visible = true;

    this.showTime = nowMillis();

    if (!paused)
      SoundPlayer.playEvent(SoundPlayer.currentEvent);
  }

  /**
   * A running scene is paused on hide. The game thread later sees wasHidden through waitIfHidden
   * and moves to the pause menu.
   */
  public void hideNotify() {
    this.visible = this.shown = false;
    this.wasHidden = true;
    this.hideTime = nowMillis();

    SoundPlayer.stopCurrent();

    if (scene != null) {
      paused = true;
      scene.pause();
    }
  }

  /**
   * Returns true once per hide, after blocking in 100 ms steps until showNotify() runs again.
   * Outside play it sets resumed, so the next key press restarts menu sound. The host hides the
   * canvas while closing the MIDlet, so an exit request ends the wait and returns false.
   */
  private boolean waitIfHidden() {
    if (this.wasHidden) {
      this.wasHidden = false;
      if ((mode != 6) && (this.currentScreen != gameMenu))
      {
        resumed = true;
      }

      try
      {
        while (!this.shown) {
          if (this.state == 5)
            return false;
          Thread.sleep(100L);
        }
      }
      catch (Exception localException) {
      }
      return true;
    }
    return false;
  }

  public void keyPressed(int keyCode)
  {
    // During play, every key except the pause key (keyCodes[11]) goes straight to the scene on the
    // UI thread. The pause key is queued for the game loop, which checks for it in state 4.
    if ((mode == 6) && (keyCode != GMIDlet.keyCodes[11])) {
      scene.pressKey(keyCode); return;
    }
    // Taken under the same lock the game loop reads and clears it with, so no key is lost.
    synchronized (this) {
      lastKey = keyCode;
    }
  }

  public void keyReleased(int keyCode)
  {
    // Releases are forwarded only during play.
    if (mode != 6)
      return;
    scene.releaseKey(keyCode);
  }

  /**
   * An exception escaping the loop ends the MIDlet, just as a normal exit does.
   */
  public void run() {
    try {
      gameLoop();
    } catch (Exception localException) {
    }
    GMIDlet.midlet.notifyDestroyed();
  }

  private void gameLoop() {
    // Makes this canvas current before the first repaint so the splash can be seen.
    if (GMIDlet.display.getCurrent() != this)
      GMIDlet.display.setCurrent(this);

    int key = 0;
    // Layout uses a fixed 128 x 160 area whatever the device size; the halves are 64 and 80.
    screenWidth = 128;
    screenHeight = 160;

    halfWidth = (screenWidth >> 1);
    halfHeight = (screenHeight >> 1);

    ItemList.canvas = this;
    ItemList.display = GMIDlet.display;
    while (this.state != 5)
      switch (this.state) {
      // State 0 only moves to loading on the next pass.
      case 0:
        this.state = 1;
        break;
      case 1:
        // Calls to loadStep placed between the loaders let the splash phases advance and the
        // progress bar grow while resources load.
        loadStep();
        loadKeyCodes();

        loadStep();
        loadSprites();

        // Options are read before languages so that loadLanguages keeps a saved langIndex.
        loadOptions();

        loadStep();
        // Language selection must come before loadFont() and loadTexts(), which both read
        // langCodes[langIndex].
        hasLanguages = loadLanguages();

        loadStep();
        loadFont();

        loadStep();
        loadTexts();

        loadStep();
        afterLoad();

        // Waits until the splash sequence has run its full time, then builds and shows the root
        // menu and falls through into state 2 with no break.
        while (!loadStep())
          try {
            Thread.sleep(200L); } catch (InterruptedException localInterruptedException) {
          }
        this.mainMenu = createRootScreen();
        show(getRootScreen());
        this.state = 2;
        mode = 4;
        // Drops any key pressed during loading.
        lastKey = 0;
      case 2:
        // Menu loop: each pass takes at most one queued key, handles it, then paints and sleeps
        // 100 ms, so menus update at most about ten times a second.
        while (this.state == 2) {
          // Sound restarts on return only when resumed was not set; otherwise it waits for the
          // next key press below.
          if ((waitIfHidden()) && (this.currentScreen != gameMenu) && (!resumed)) {
            SoundPlayer.playEvent(0);
          }
          // Reads and clears the key under the same monitor used by keyPressed and paint.
          synchronized (this) {
            key = lastKey;
            lastKey = 0;
          }

          if (key != 0) {
            if (resumed) {
              resumed = false;
              if ((this.currentScreen != gameMenu) && (!paused))
                SoundPlayer.playEvent(0);
            }
            handleKey(this.currentScreen, key);
            // Stops when the key handler changed state, for example by starting a game, so the
            // outer switch runs the new state at once.
            if (this.state != 2)
              break;
          }
          idle();
        }
        break;
      case 4:
        // Play loop: the scene's pollFrame does the frame work, and painting in mode 6 goes
        // through scene.tick.
        while (this.state == 4) {
          synchronized (this) {
            key = lastKey;
            lastKey = 0;
          }
          // Checked after the key is taken, so a hide and a queued key in the same pass both lead
          // into the pause branch; any key other than pause is dropped.
          boolean hidden = waitIfHidden();

          int pausePressed = 0;
          if (key == GMIDlet.keyCodes[11]) {
            pausePressed = 1;
          }
          // A hide or the pause key leaves play for the pause menu. On a hide, hideNotify has
          // already paused the scene and stopped sound, so those steps run here only for the pause
          // key.
          if ((hidden) || (pausePressed != 0)) {
            paused = true;
            if (pausePressed != 0) scene.pause();
            this.state = 2;
            gameMenu.updateSelection();
            show(gameMenu);
            if (!hidden) SoundPlayer.stopCurrent();
            break;
          }

          // A true result from pollFrame ends the game; refreshItems drops the scene and returns
          // to the menu loop.
          if (scene.pollFrame()) {
            refreshItems();
          }
        }
      }
  }

  /**
   * One menu frame: paint synchronously, then sleep 100 ms.
   */
  public void idle()
  {
    repaintAndWait();
    try
    {
      Thread.sleep(100L);
    } catch (Exception localException) {
    }
  }

  /**
   * Advances the splash sequence by time, returns true once it has finished, and bumps tick on
   * every call. Mode 0 loads the first image. Mode 100 shows it for over 2 s, mode 3 shows the
   * loading image for over 2 s, and mode 2 shows the logo with the progress bar for over 2 s. Mode
   * 1, and any mode it does not list, returns true at once. Because the loading code polls until
   * true, the splash lasts over 6 s however fast loading is.
   */
  public boolean loadStep() {
    tick += 1;
    // Not used in mode 0, where stateTime is set for the first time.
    int elapsed = nowMillis() - stateTime;

    switch (mode) {
    case 0:
      loadSplashImage();
      mode = 100;
      repaintAndWait();
      stateTime = nowMillis();
      return false;
    case 100:
      if (elapsed > 2000) {
        releaseSplashImage();
        loadLoadingImage();
        mode = 3;
        repaintAndWait();
        stateTime = nowMillis();
      }
      return false;
    case 3:
      if (elapsed > 2000) {
        releaseLoadingImage();
        loadLogoImages();
        mode = 2;
        repaintAndWait();
        stateTime = nowMillis();
      }
      return false;
    case 2:
      repaintAndWait();
      if (elapsed > 2000) {
        mode = 1;
        releaseLogo();
        return true;
      }
      return false;
    }
    repaintAndWait();
    return true;
  }

  public void loadFont()
  {
    // When switchFontLanguage returns false, no font file is read.
    if (!BitmapFont.switchFontLanguage()) {
      return;
    }
    InputStream localInputStream = getClass().getResourceAsStream(BitmapFont.currentFontPath);
    // A null stream fails both in loadFont and in close, and both exceptions are swallowed.
    DebugLog.logMessage(localInputStream != null, "missing font file: " + BitmapFont.currentFontPath);
    try
    {
      BitmapFont.loadFont(new DataInputStream(localInputStream));
    } catch (Exception localException1) {
    } finally {
      try {
        localInputStream.close(); } catch (Exception localException2) {
      }
    }
  }

  /**
   * Reads /lang: a string list of language codes, then key/value UTF pairs up to end of stream.
   * Codes without a /text__<code>.txt resource are dropped by compacting the array. Returns true
   * only when langIndex was chosen from the device locale; a saved index in range is kept and
   * gives false.
   */
  private boolean loadLanguages() {
    InputStream localInputStream = getClass().getResourceAsStream("/lang");
    if (localInputStream == null) {
      langCount = 0;
      langCodes = null;
      return false;
    }
    try {
      DataInputStream localDataInputStream = new DataInputStream(localInputStream);
      langCodes = GMIDlet.readStrings(localDataInputStream);
      int i = 0;

      langCount = 0;
      // Compaction example: codes {a, b, c} with b's file missing keep a at 0, then copy c to slot
      // 1, giving langCount 2. Slots from langCount on are not used.
      for (i = 0; i < langCodes.length; i++) {
        DebugLog.logMessage(langCodes[i] != null, "invalid langCodes");
        String path = "/text__" + langCodes[i] + ".txt";

        // keep only languages whose text file is present
        InputStream localInputStream2 = getClass().getResourceAsStream(path);
        if (localInputStream2 == null) {
          langCodes[i] = null;
        }
        else {
          localInputStream2.close();
          langCodes[langCount] = langCodes[i];
          langCount += 1;
        }
      }

      // key/value pairs follow until the end of the stream
      while (true)
      {
        String key = localDataInputStream.readUTF();
        String value = localDataInputStream.readUTF();

        if ("portalURL".equals(key)) {
          portalUrl = value;
        }
        if ("bonusURL".equals(key))
          bonusUrl = value;
      }
    } catch (Exception localException1) {
    }
    finally {
      try {
        localInputStream.close(); } catch (Exception localException3) {
      }
    }
    // An index that is already valid, from saved options, is kept.
    if ((langIndex >= 0) && (langIndex < langCount)) {
      return false;
    }

    // Picks the first code that prefixes the locale, so a code "en" matches locale "en-US". With
    // no match, or no locale property, the first language is chosen.
    String locale = System.getProperty("microedition.locale");
    if (locale == null) {
      langIndex = 0;
    } else {
      int index = 0;
      for (index = 0; index < langCount; index++)
      {
        if (locale.startsWith(langCodes[index])) {
          break;
        }

      }

      if (index >= langCount)
      {
        index = 0;
      }
      langIndex = index;
    }

    return true;
  }

  /**
   * Reads /l in this order: a short that must equal keyCodes.length, that many key code bytes, a
   * difficulty byte, an unsigned image count, the frame sets, the sound data, and last whatever
   * readExtra takes.
   */
  private void loadKeyCodes()
  {
    InputStream localInputStream = getClass().getResourceAsStream("/l");
    DebugLog.logMessage(localInputStream != null, "missing /l");
    try
    {
      DataInputStream localDataInputStream = new DataInputStream(localInputStream);

      DebugLog.logMessage(localDataInputStream.readShort() == GMIDlet.keyCodes.length, "key codes");
      localDataInputStream.readFully(GMIDlet.keyCodes);
      loadStep();

      difficulty = localDataInputStream.readByte();

      int imageCount = localDataInputStream.readByte() & 0xFF;
      GMIDlet.initImages(9);
      int index = 0;
      while (index < imageCount) {
        GMIDlet.loadFrameSet(localDataInputStream, GMIDlet.images, GMIDlet.imageFlags, index, -1);
        // A frame set can fill several slots, and its flag gives how many; the step is at least 1,
        // so a zero flag cannot stall the loop. For example, flag 3 at index 0 moves the next read
        // to index 3.
        index += Math.max(1, GMIDlet.imageFlags[index]);
        loadStep();
      }

      SoundPlayer.load(localDataInputStream);

      readExtra(localDataInputStream);
    } catch (Exception localException1) {
    } finally {
      try {
        localInputStream.close(); } catch (Exception localException2) {
      }
    }
  }

  /**
   * Hook for subclass data that follows the sound section of /l; the base reads nothing.
   */
  public void readExtra(DataInputStream paramDataInputStream) throws Exception
  {
  }

  public void afterLoad()
  {
  }

  /**
   * Reads /spr: an unsigned byte image count and the fragments, then a short sprite count and that
   * many sprites, each given its index before it loads.
   */
  public void loadSprites() {
    InputStream localInputStream = getClass().getResourceAsStream("/spr");
    DebugLog.logMessage(localInputStream != null, "missing /spr");
    try {
      DataInputStream localDataInputStream = new DataInputStream(localInputStream);
      int count = localDataInputStream.readByte() & 0xFF;
      Sprite.allocateImages(count);
      Sprite.loadFragments(localDataInputStream);
      count = localDataInputStream.readShort();
      Sprite.allocateSprites(count);
      for (int index = 0; index < count; 
        index++) {
        Sprite sprite = new Sprite();
        sprite.spriteIndex = index;
        sprite.load(localDataInputStream);
        Sprite.sprites[index] = sprite;
      }
    } catch (Exception localException1) {
    }
    finally {
      try {
        localInputStream.close(); } catch (Exception localException3) {
      }
    }
  }

  /**
   * Shows the menu screen while the scene is built, then switches to play. Setting state 4 ends
   * the menu loop, and show(null) sets mode 6.
   */
  public void startGame() {
    SoundPlayer.stopCurrent();

    showMenu();
    scene = createScene();
    scene.reset();

    scene.resume();
    this.state = 4;
    show(null);
  }

  /**
   * Subclasses must override this; the base always throws.
   */
  public BallBoard createScene() {
    throw new IllegalArgumentException();
  }

  /**
   * Ends a game: stops sound, returns to the menu loop in mode 4, lets the scene run onStop, drops
   * it and plays menu sound.
   */
  public void refreshItems() {
    SoundPlayer.stopCurrent();
    this.state = 2;
    mode = 4;

    scene.onStop();
    scene = null;
    SoundPlayer.playEvent(0);
  }

  /**
   * Resumes play from the pause menu. show(null) returns to mode 6, then the scene resumes and
   * paused is cleared.
   */
  public void restartGame() {
    show(null);
    scene.resume();
    this.state = 4;
    paused = false;
  }

  /**
   * Synchronized on the same monitor as keyPressed and the loop's key reads, so a key press waits
   * for the paint in progress.
   */
  public synchronized void paint(Graphics paramGraphics) {
    BitmapFont.graphics = (GMIDlet.graphics = paramGraphics);
    try
    {
      Graphics localGraphics = GMIDlet.graphics;
      // Undoes any translation left by the previous paint, so drawing starts at the canvas origin.
      localGraphics.translate(-localGraphics.getTranslateX(), -localGraphics.getTranslateY());
      switch (mode) {
      case 1:
        drawProgressBar();
        break;
      case 2:
        screenWidth = 128; screenHeight = 160;
        drawLogoSplash();
        drawProgressBar();
        break;
      case 3:
        screenWidth = 128; screenHeight = 160;
        drawLoadingScreen();
        break;
      case 100:
        screenWidth = 128; screenHeight = 160;
        drawSplashScreen();
        break;
      case 4:
        drawScreen(this.currentScreen);
        break;
      case 6:
        scene.tick();
      }
    }
    catch (Exception localException)
    {
    }

    // Cleared even after an exception, so a failed paint still releases repaintAndWait.
    repaintPending = false;
  }

  private Image logoImage;

  private Image tileImage;

  private Image loadingImage;

  private Image splashImage;

  /**
   * Reads the logo and then its edge tile from /lm, in that order.
   */
  private void loadLogoImages() {
    InputStream localInputStream = getClass().getResourceAsStream("/lm");
    DebugLog.logMessage(localInputStream != null, "missing /lm");
    try
    {
      DataInputStream localDataInputStream = new DataInputStream(localInputStream);
      this.logoImage = GMIDlet.loadImage(localDataInputStream, -1);
      this.tileImage = GMIDlet.loadImage(localDataInputStream, -1);
    }
    catch (Exception localException1) {
    }
    finally {
      try {
        localInputStream.close(); } catch (Exception localException3) {
      }
    }
  }

  /**
   * Called when the splash ends, so both images can be collected.
   */
  private void releaseLogo() {
    this.tileImage = (this.logoImage = null);
  }

  /**
   * White background with the logo centred, and the tile repeated across the top and bottom rows.
   */
  private void drawLogoSplash() {
    if (this.logoImage == null) {
      return;
    }
    Graphics localGraphics = GMIDlet.graphics;
    localGraphics.setColor(255, 255, 255);

    localGraphics.setClip(0, 0, screenWidth, screenHeight);

    localGraphics.fillRect(0, 0, screenWidth, screenHeight);

    GMIDlet.drawImage(this.logoImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);

    // tile strips along the top and bottom edges
    int tileWidth = this.tileImage.getWidth();
    int tileHeight = this.tileImage.getHeight();
    int x = 0;
    // With a 128-wide screen and a tile 20 wide, tiles go at x 0, 20, up to 120, and the last one
    // is clipped at the right edge.
    int y = 0; for (x = 0; x < screenWidth; x += tileWidth)
      localGraphics.drawImage(this.tileImage, x, y, 0);
    // The bottom row sits flush with the lower edge of the screen.
    y = screenHeight - tileHeight;
    for (x = 0; x < screenWidth; x += tileWidth)
      localGraphics.drawImage(this.tileImage, x, y, 0);
  }

  /**
   * The loading image is drawn centred on a filled background, and only once it has loaded.
   */
  private void drawLoadingScreen() {
    if (this.loadingImage == null) return;
    Graphics localGraphics = GMIDlet.graphics;
    localGraphics.setColor(16777215);

    localGraphics.setClip(0, 0, screenWidth, screenHeight);

    localGraphics.fillRect(0, 0, screenWidth, screenHeight);

    localGraphics.drawImage(this.loadingImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
  }

  private void drawSplashScreen() {
    if (this.splashImage == null) {
      return;
    }
    Graphics localGraphics = GMIDlet.graphics;
    localGraphics.setColor(16777215);

    localGraphics.setClip(0, 0, screenWidth, screenHeight);

    localGraphics.fillRect(0, 0, screenWidth, screenHeight);

    localGraphics.drawImage(this.splashImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
  }

  private void loadLoadingImage() {
    // loadImage returns null for a missing or unreadable resource, and the draw methods then skip
    // it.
    this.loadingImage = loadImage("/br");
  }

  private void loadSplashImage() {
    this.splashImage = loadImage("/lingdong");
  }

  private void releaseLoadingImage() {
    this.loadingImage = null;
  }

  private void releaseSplashImage() {
    this.splashImage = null;
  }

  private static final int[] dimColors = { 8323072, 8355584, 32512 };

  private static final int[] barColors = { 16711680, 16776960, 65280 };

  /**
   * Draws a bar across the middle 60% of the width, 10% of the height above the bottom, coloured
   * by interpolateColor on two colour lists. On 128 x 160 the bar starts at x 26 and is 76 wide at
   * y 144. With tick 20 passed through clamp unchanged, progress is (20 - 10) * 256 / 20 = 128, so
   * the line ends at x 63.
   */
  private void drawProgressBar()
  {
    Graphics localGraphics = GMIDlet.graphics;

    localGraphics.setClip(0, 0, screenWidth, screenHeight);

    int centerX = screenWidth / 2;
    int barY = screenHeight - 10 * screenHeight / 100;
    int barWidth = screenWidth * 60 / 100;
    int progress = MathUtil.clamp(tick, 10, 30);
    progress -= 10;
    progress *= 256;
    progress /= 20;
    int barX = centerX - barWidth / 2;

    localGraphics.setColor(interpolateColor(dimColors, progress));
    // The outline sits one pixel outside the bar on each side.
    localGraphics.drawRect(barX - 1, barY - 1, barWidth + 2, 2);

    localGraphics.setColor(interpolateColor(barColors, progress));
    // At progress 0 the end point is barX - 1, one pixel left of the start.
    localGraphics.drawLine(barX, barY, barX + barWidth * progress / 256 - 1, barY);
  }

  /**
   * Blends across the colour stops, with progress from 0 to 256 spanning the whole array, one
   * 8-bit channel at a time. Any alpha bits are dropped. With three stops, 128 gives position =
   * 256, fromIndex = 1 and fraction 0, so exactly the middle stop; 256 gives the last stop.
   */
  private static int interpolateColor(int[] colors, int progress) {
    int last = colors.length - 1;

    int position = progress * last;

    int fromIndex = Math.min(last, position / 256);
    int toIndex = Math.min(last, fromIndex + 1);

    int fromColor = colors[fromIndex];
    int toColor = colors[toIndex];

    int fraction = position - 256 * fromIndex;

    // Each 8-bit channel is blended on its own, so no channel can carry into the next.
    int color = lerp(fromColor & 0xFF, toColor & 0xFF, fraction);
    color |= lerp(fromColor >> 8 & 0xFF, toColor >> 8 & 0xFF, fraction) << 8;
    color |= lerp(fromColor >> 16 & 0xFF, toColor >> 16 & 0xFF, fraction) << 16;
    return color;
  }

  /**
   * Linear blend with a 0..256 weight: 0 returns from, 256 returns to, and 64 lands a
   * quarter of the way.
   */
  public static int lerp(int from, int to, int weight)
  {
    return from + weight * (to - from) / 256;
  }

  /**
   * Resolved relative to the Screen subclass; returns null when the resource is missing.
   */
  public static Image loadImage(String paramString) {
    InputStream localInputStream = instance.getClass().getResourceAsStream(paramString);
    if (localInputStream == null)
      return null;
    return readImage(localInputStream);
  }

  /**
   * Closes the stream in every case and returns null if decoding fails; each successful decode is
   * followed by a 50 ms sleep.
   */
  private static Image readImage(InputStream paramInputStream) {
    try {
      Image image = Image.createImage(paramInputStream);
      try {
        Thread.sleep(50L);
      } catch (InterruptedException localInterruptedException2) {
      }
      return image;
    }
    catch (Exception localException)
    {
    }
    finally
    {
      try {
        paramInputStream.close(); } catch (Exception localException3) {
      }
    }
    return null;
  }

  /**
   * Clips to the destination rectangle and copies a width x height region from (srcX, srcY) in
   * the image to (destX, destY). The anchor is TOP|LEFT.
   */
  public static final void drawClippedRegion(Graphics paramGraphics, Image paramImage, int srcX, int srcY, int width, int height, int destX, int destY)
  {
    paramGraphics.setClip(destX, destY, width, height);
    paramGraphics.drawRegion(paramImage, srcX, srcY, width, height, 0, destX, destY, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Repeats the source region at (srcX, srcY), sized tileWidth x tileHeight, starting
   * from (destX, destY), rightward and downward until past the clip rectangle's right and
   * bottom edges. Tile width and height must be positive, or the loops never end.
   */
  public static void fillTiled(int destX, int destY, int clipX, int clipY, int clipWidth, int clipHeight, Image paramImage, int srcX, int srcY, int tileWidth, int tileHeight)
  {
    Graphics localGraphics = GMIDlet.graphics;
    localGraphics.setClip(clipX, clipY, clipWidth, clipHeight);

    int clipRight = clipX + clipWidth;
    int clipBottom = clipY + clipHeight;
    for (int y = destY; y < clipBottom; y += tileHeight) {
      for (int x = destX; x < clipRight; x += tileWidth)
        localGraphics.drawRegion(paramImage, srcX, srcY, tileWidth, tileHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }
  }

  /**
   * Waits for any ItemList worker to stop, by clearing ItemList.thread and polling
   * ItemList.running. The old screen gets onScreenHidden while currentScreen is null, and the new
   * one gets onScreenShown before it becomes current. Passing null enters play mode 6, while
   * passing a screen during mode 6 returns to mode 4. Showing the current screen again does
   * nothing.
   */
  public void show(ItemList paramItemList)
  {
    if (this.currentScreen == paramItemList) {
      return;
    }
    ItemList.thread = null;
    try
    {
      while (ItemList.running)
        Thread.sleep(10L); 
    } catch (Exception localException1) {
    }
    ItemList localItemList = this.currentScreen;
    this.currentScreen = null;
    if (localItemList != null)
      onScreenHidden(localItemList);
    if (paramItemList != null) {
      onScreenShown(paramItemList);
      this.currentScreen = paramItemList;

      if (mode == 6)
      {
        mode = 4;
      }

      this.currentScreen.updateLabels();

      // The main menu restarts menu sound each time it is shown.
      if (paramItemList == this.mainMenu)
        SoundPlayer.playEvent(0);
    }
    else {
      this.currentScreen = null;
      mode = 6;
      resumed = false;
    }
  }

  public void onScreenHidden(ItemList paramItemList) {
  }

  public void onScreenShown(ItemList paramItemList) {
  }

  /**
   * Builds a screen from texts[38], wrapped to the screen width with one item per line. Its left
   * and right commands both carry paramItemList, and this canvas is set as its listener.
   */
  public ItemList createMenu(ItemList paramItemList, int font) {
    ItemList localItemList = new ItemList(screenWidth, screenHeight, -1, -1);
    localItemList.textWidth = (screenWidth / 2);
    localItemList.alignment = 17;
    localItemList.flags |= 8193;

    String text = texts[38];

    String[] lines = ItemList.wrapText(text, screenWidth, font);
    for (int i = 0; i < lines.length; i++) {
      MenuItem item = new MenuItem(1, null, lines[i]);
      item.anchor = ((byte)font);
      item.y = 2;
      localItemList.add(item);
    }

    localItemList.leftCommand = new MenuItem(3, 9, paramItemList);
    localItemList.leftCommand.flags = 1;
    localItemList.rightCommand = new MenuItem(3, 10, paramItemList);

    localItemList.listener = this;
    localItemList.updateSelection();
    return localItemList;
  }

  /**
   * The list is 20 pixels narrower than the screen. Two pages are read from the given stream, or
   * from the text file when the stream is null.
   */
  public ItemList createInfoScreen(DataInputStream paramDataInputStream, MenuItem paramMenuItem)
  {
    ItemList localItemList = new ItemList(screenWidth - 20, screenHeight, -1, -1);
    localItemList.rightCommand = paramMenuItem;
    localItemList.flags = 280;
    localItemList.alignment = 20;

    localItemList.textWidth = 10;
    if (paramDataInputStream != null)
      readTextInto(localItemList, paramDataInputStream, 2);
    else {
      loadTextInto(localItemList, 6, 2);
    }
    return localItemList;
  }

  /**
   * Same layout as createInfoScreen, but a fixed heading item comes first and one block follows it
   * as plain items.
   */
  public ItemList createTextScreen(DataInputStream paramDataInputStream, MenuItem paramMenuItem)
  {
    ItemList localItemList = new ItemList(screenWidth - 20, screenHeight, -1, -1);
    localItemList.rightCommand = paramMenuItem;
    localItemList.flags = 280;
    localItemList.alignment = 20;
    localItemList.textWidth = 10;

    localItemList.addItem(2, "冬季趣味赛");

    if (paramDataInputStream != null)
      readTextInto(localItemList, paramDataInputStream, 1);
    else {
      loadTextInto(localItemList, 8, 1);
    }
    return localItemList;
  }

  /**
   * The text file is a run of blocks, each a short count followed by that many UTF strings, and
   * the first startBlock blocks are skipped. The info screen reads blocks 6 and 7 as two pages; the
   * text screen reads block 8.
   */
  public ItemList loadTextInto(ItemList paramItemList, int startBlock, int blockCount) {
    // Uses the current language's text file, or /text.txt when there was no /lang resource.
    String path = "/text.txt";
    if (langCodes != null) {
      path = "/text__" + langCodes[langIndex] + ".txt";
    }
    InputStream localInputStream = getClass().getResourceAsStream(path);
    DebugLog.logMessage(localInputStream != null, "missing " + path);
    try
    {
      DataInputStream localDataInputStream = new DataInputStream(localInputStream);
      // skip the preceding text blocks
      for (int i = 0; i < startBlock; 
        i++) {
        int lineCount = localDataInputStream.readShort();
        for (int k = 0; k < lineCount; k++) {
          localDataInputStream.readUTF();
        }
      }
      readTextInto(paramItemList, localDataInputStream, blockCount);
    } catch (Exception localException1) {
    } finally {
      try {
        localInputStream.close(); } catch (Exception localException2) {
      }
    }
    return paramItemList;
  }

  /**
   * blockCount is the number of blocks to read. With 1, all lines join items. With more, each block
   * becomes one page in itemGroups, starting on page 0 with no way back (scrollable false) and a
   * way forward (wrapAround true).
   */
  public ItemList readTextInto(ItemList paramItemList, DataInputStream paramDataInputStream, int blockCount) {
    try {
      if (blockCount == 1) {
        int lineCount = paramDataInputStream.readShort();
        while (lineCount-- > 0)
          addTextLine(paramItemList, paramDataInputStream.readUTF());
      } else {
        Vector[] pages = new Vector[blockCount];
        for (int page = 0; page < blockCount; page++) {
          int lineCount = paramDataInputStream.readShort();
          while (lineCount-- > 0) {
            addTextLine(paramItemList, paramDataInputStream.readUTF());
          }
          // Each page keeps the Vector that received its lines. A fresh Vector is made for every
          // page except the last, and afterwards items is set back to page 0.
          pages[page] = paramItemList.items;
          if (page + 1 < blockCount)
            paramItemList.items = new Vector();
        }
        paramItemList.itemGroups = pages;
        paramItemList.lastIndex = 0;
        paramItemList.scrollable = false;
        paramItemList.wrapAround = true;

        paramItemList.items = pages[0];
      }
    } catch (Exception localException) {
    }
    // Runs even when reading failed part way, so the list shows whatever lines were added.
    paramItemList.updateSelection();
    return paramItemList;
  }

  // Lines of the form "@I<n>[ text]" embed item n, optionally followed by text.
  public void addTextLine(ItemList paramItemList, String paramString)
  {
    // Parses one digit, then either a second digit or a single space, and the rest becomes text
    // beside the item. For example, "@I3 Snow" gives item 3 with text "Snow", "@I12" gives item 12
    // alone, and "@Ix" adds nothing.
    if (paramString.startsWith("@I")) {
      int pos = 2;
      int length = paramString.length();
      if (pos >= length)
        return;
      int id = paramString.charAt(pos) - '0';
      if ((id < 0) || (id > 9)) {
        return;
      }
      pos++;
      if (pos < length) {
        char c = paramString.charAt(pos);
        if (c == ' ') {
          pos++;
        } else if ((c >= '0') && (c <= '9')) {
          id = id * 10 + c - '0';
          pos++;
        }
      }

      MenuItem item;
      if (pos < length) {
        String text = paramString.substring(pos);
        // With text, the created item and a text item are wrapped together in one item. Without
        // text, the created item is added alone. Either way it cannot take focus.
        item = paramItemList.addItem(9, new MenuItem[] { createItem(paramItemList, id), new MenuItem(1, -1, text) }); } else {
        item = createItem(paramItemList, id);
        paramItemList.add(item);
      }
      item.focusable = false;
      return;
    }
    // Any other line, including an empty one, becomes a plain text item.
    paramItemList.addItem(2, paramString);
  }

  /**
   * Subclasses must override this to build item id; the base always throws.
   */
  public MenuItem createItem(ItemList paramItemList, int id)
  {
    throw new IllegalArgumentException();
  }

  /**
   * Lays the list out once, while fixedHeight is negative, by adding the background's padding to
   * scrollY and giving the list the rest of the screen; later draws reuse that layout. With flag
   * 0x10 the list gets the full remaining height, and scrollY becomes 5 when flag 0x1 is clear.
   * Other lists keep 4 pixels spare at the bottom; for example, scrollY 0 and padding 0 give
   * fixedHeight 156.
   */
  public void drawScreen(ItemList paramItemList) {
    if (paramItemList == null) return;
    Graphics localGraphics = GMIDlet.graphics;

    int padding = drawBackground(paramItemList, false);

    if ((paramItemList.flags & 0x10) != 0) {
      if (paramItemList.fixedHeight < 0) {
        if ((paramItemList.flags & 0x1) != 0)
          paramItemList.scrollY += padding;
        else {
          paramItemList.scrollY = 5;
        }
        paramItemList.fixedHeight = (screenHeight - paramItemList.scrollY);

        paramItemList.updateSelection();
      }

      // Lists with flag 0x40 paint under the text lock, so loadTexts cannot swap strings in the
      // middle of a draw.
      if ((paramItemList.flags & 0x40) != 0)
      {
        synchronized (this.lock) {
          paramItemList.paint(localGraphics);
        }
      }
      else paramItemList.paint(localGraphics);

    }
    else {
      if (paramItemList.fixedHeight < 0) {
        paramItemList.scrollY += padding;
        paramItemList.fixedHeight = (screenHeight - paramItemList.scrollY - 4);
        paramItemList.updateSelection();
      }

      if ((paramItemList.flags & 0x40) != 0)
      {
        synchronized (this.lock) {
          paramItemList.paint(localGraphics);
        }
      }
      else {
        paramItemList.paint(localGraphics);
      }
    }
    // Resets any translation the list left, ready for the next paint.
    localGraphics.translate(-localGraphics.getTranslateX(), -localGraphics.getTranslateY());
  }

  /**
   * Fills the screen with one colour and reports no padding. Subclasses may draw more and return a
   * padding, which drawScreen adds to scrollY.
   */
  public int drawBackground(ItemList paramItemList, boolean paramBoolean) {
    GMIDlet.graphics.setColor(32197);

    GMIDlet.graphics.fillRect(0, 0, screenWidth, screenHeight);
    return 0;
  }

  /**
   * Errors, including a store that does not exist, are ignored.
   */
  private void deleteStore(String paramString) {
    try {
      RecordStore.deleteRecordStore(paramString);
    } catch (RecordStoreException localRecordStoreException) {
    }
  }

  /**
   * Each store keeps its data in record 1. Returns null when the store is absent or unreadable,
   * and then deletes it so the same data is not read again.
   */
  private byte[] readStore(String paramString) {
    int failed = 0;
    RecordStore localRecordStore = null;
    try {
      localRecordStore = RecordStore.openRecordStore(paramString, false);
      return localRecordStore.getRecord(1);
    }
    catch (Exception localException) {
      failed = 1;
    } finally {
      if (localRecordStore != null)
        try {
          localRecordStore.closeRecordStore();
        }
        catch (RecordStoreException localRecordStoreException1) {
        }
      // a store that cannot be read is discarded
      if (failed != 0)
        try {
          RecordStore.deleteRecordStore(paramString);
        }
        catch (RecordStoreException localRecordStoreException2)
        {
        }
    }
    return null;
  }

  /**
   * Creates the store if needed, adds record 1 on the first write and overwrites it afterwards. On
   * any failure the store is deleted, so a later readStore finds nothing.
   */
  private void writeStore(String paramString, byte[] paramArrayOfByte) {
    int failed = 0;
    RecordStore localRecordStore = null;
    try {
      localRecordStore = RecordStore.openRecordStore(paramString, true);
      if (localRecordStore.getNumRecords() == 0) {
        localRecordStore.addRecord(paramArrayOfByte, 0, paramArrayOfByte.length);
      }
      else {
        localRecordStore.setRecord(1, paramArrayOfByte, 0, paramArrayOfByte.length);
      }
      // Logs when the stored size differs from the length written.
      DebugLog.logMessage(paramArrayOfByte.length == localRecordStore.getRecordSize(1), "invalid RMS");
    }
    catch (Exception localException2)
    {
      failed = 1;
    } finally {
      try {
        if (localRecordStore != null)
          localRecordStore.closeRecordStore();
        if (failed != 0)
          RecordStore.deleteRecordStore(paramString);
      }
      catch (RecordStoreException localRecordStoreException) {
      }
    }
  }

  /**
   * A record that fails to parse is deleted.
   */
  public void loadOptions() {
    byte[] record = readStore("WinterFun_op");
    if (record != null) {
      DataInputStream localDataInputStream = new DataInputStream(new ByteArrayInputStream(record));

      try
      {
        readOptions(localDataInputStream);
      }
      catch (Exception localException1)
      {
        deleteStore("WinterFun_op");
      }
    }
  }

  /**
   * The whole record is serialised first, so the store is written only when writeOptions
   * succeeded.
   */
  public void saveSettings() {
    ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream(150);
    DataOutputStream localDataOutputStream = new DataOutputStream(localByteArrayOutputStream);
    try {
      writeOptions(localDataOutputStream);
      writeStore("WinterFun_op", localByteArrayOutputStream.toByteArray());
    } catch (Exception localException) {
    }
  }

  /**
   * Record layout: the settings byte, then the langIndex byte. A stored -1 reads back as -1, which
   * loadLanguages treats as out of range.
   */
  public void readOptions(DataInputStream paramDataInputStream) throws Exception {
    GMIDlet.settings = paramDataInputStream.readByte();
    langIndex = paramDataInputStream.readByte();
  }

  public void writeOptions(DataOutputStream paramDataOutputStream) throws Exception {
    paramDataOutputStream.writeByte(GMIDlet.settings);
    paramDataOutputStream.writeByte(langIndex);
  }

  /**
   * Unlike loadOptions, a progress record that fails to parse is kept.
   */
  public void loadProgress() {
    byte[] record = readStore("WinterFun_le");
    if (record != null) {
      DataInputStream localDataInputStream = new DataInputStream(new ByteArrayInputStream(record));

      try
      {
        readProgress(localDataInputStream);
      }
      catch (Exception localException1)
      {
      }
    }
  }

  public void saveProgress() {
    ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream(150);
    DataOutputStream localDataOutputStream = new DataOutputStream(localByteArrayOutputStream);
    try {
      writeProgress(localDataOutputStream);
      writeStore("WinterFun_le", localByteArrayOutputStream.toByteArray());
    } catch (Exception localException) {
    }
  }

  /**
   * Hooks for subclasses; the base writes and reads no bytes.
   */
  public void readProgress(DataInputStream paramDataInputStream) throws Exception {
  }

  public void writeProgress(DataOutputStream paramDataOutputStream) throws Exception {
  }

  /**
   * Reloads every string for the current language under the text lock, then refreshes the visible
   * screen's labels so a language change shows at once.
   */
  public void loadTexts() {
    String path = "/text.txt";
    if (langCodes != null) {
      path = "/text__" + langCodes[langIndex] + ".txt";
    }
    InputStream localInputStream = getClass().getResourceAsStream(path);
    DebugLog.logMessage(localInputStream != null, "missing " + path);
    try
    {
      synchronized (this.lock) {
        readTexts(new DataInputStream(localInputStream));
      }
    }
    catch (Exception localException1)
    {
    }
    finally
    {
      try {
        localInputStream.close(); } catch (Exception localException3) {
      }
    }
    if (this.currentScreen != null)
      this.currentScreen.updateLabels();
  }

  public void readTexts(DataInputStream paramDataInputStream)
    throws Exception
  {
    texts = readStrings(texts, paramDataInputStream);
  }

  /**
   * On the first load the read array becomes the table. Later loads copy into the existing array,
   * whose length must match, so code holding that array sees the new strings.
   */
  public static String[] readStrings(String[] paramArrayOfString, DataInputStream paramDataInputStream)
    throws Exception
  {
    String[] loaded = GMIDlet.readStrings(paramDataInputStream);
    if (paramArrayOfString == null) {
      paramArrayOfString = loaded;
    } else {
      DebugLog.check(paramArrayOfString.length == loaded.length);
      for (int i = 0; i < loaded.length; i++)
        paramArrayOfString[i] = loaded[i];
    }
    return paramArrayOfString;
  }

  /**
   * Set by repaintAndWait and cleared at the end of paint; it is volatile so the waiting game
   * thread sees the clear made on the UI thread.
   */
  private static volatile boolean repaintPending = false;

  /**
   * Requests a paint, forces it with serviceRepaints, then polls every 10 ms until paint clears
   * the flag, so the caller goes on only after a frame is drawn. Calling it from inside paint
   * would wait forever.
   */
  public static void repaintAndWait()
  {
    repaintPending = true;
    instance.repaint();
    instance.serviceRepaints();

    try
    {
      while (repaintPending)
        Thread.sleep(10L);
    }
    catch (Exception localException) {
    }
  }

  /**
   * On paged lists, keyCodes[10] or key 6 moves to the next page and keyCodes[9] or key 4 to the
   * previous one; wrapAround allows moving forward and scrollable allows moving back. With two
   * pages, going forward from page 0 sets lastIndex 1 and clears wrapAround, and going back
   * returns to 0 and clears scrollable. Other keys go to the list.
   */
  public void handleKey(ItemList paramItemList, int keyCode) {
    if (paramItemList == null)
      return;
    if (paramItemList.itemGroups != null) {
      // page keys switch between item groups
      if ((keyCode == GMIDlet.keyCodes[10]) || (keyCode == GMIDlet.keyCodes[9]) || (keyCode == Canvas.KEY_NUM4) || (keyCode == Canvas.KEY_NUM6))
      {
        if ((keyCode == GMIDlet.keyCodes[10]) || (keyCode == Canvas.KEY_NUM6)) {
          if (paramItemList.wrapAround) {
            paramItemList.scrollable = true;
            if (++paramItemList.lastIndex == paramItemList.itemGroups.length - 1)
              paramItemList.wrapAround = false;
            else
              paramItemList.wrapAround = true;
          }
        } else if (paramItemList.scrollable) {
          paramItemList.wrapAround = true;
          if (--paramItemList.lastIndex == 0)
            paramItemList.scrollable = false;
          else {
            paramItemList.scrollable = true;
          }
        }
        paramItemList.items = paramItemList.itemGroups[paramItemList.lastIndex];
        paramItemList.updateSelection();
      } else {
        paramItemList.handleKey(keyCode);
      }
    }
    else paramItemList.handleKey(keyCode);
  }

  /**
   * Builds the menu screen on first use and draws it at once.
   */
  public void showMenu()
  {
    if (menuScreen == null) {
      menuScreen = createMenuScreen();
    }
    show(menuScreen);
    repaintAndWait();
  }

  /**
   * Maps platform key codes to action indices, and any other code to -1. Codes -3 and -4 map to 9
   * and 10, the same indices handleKey uses for the previous and next page.
   */
  public static int mapKey(int keyCode) {
    switch (keyCode) {
    case -6:
      return 0;
    case -7:
      return 1;
    case -1:
      return 7;
    case -2:
      return 8;
    case -3:
      return 9;
    case -4:
      return 10;
    case -5:
      return 3;
    case Canvas.KEY_NUM0:
      return 14;
    }
    return -1;
  }

  /**
   * gameLoop shows this screen once loading ends.
   */
  public ItemList getRootScreen() {
    return this.mainMenu;
  }

  public abstract ItemList createRootScreen();

  /**
   * The default is an empty full-screen list.
   */
  public ItemList createMenuScreen() {
    return new ItemList(screenWidth, screenHeight, -1, -1);
  }

  public abstract void itemActivated(MenuItem paramMenuItem, ItemList paramItemList);

  public abstract void selectionChanged(ItemList paramItemList, MenuItem paramMenuItem1, MenuItem paramMenuItem2);
}
