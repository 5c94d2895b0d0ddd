/*
 * Runs the game on one canvas and one game thread. run() first restores saved progress. It then
 * loops, each frame doing timing, dialog checks, a per-screen state machine, key dispatch and a
 * blocking repaint, until running is cleared, and finally saves and releases assets. setScreen
 * switches screens, and pushState/popState wrap a step-by-step loading screen around screens that
 * need assets. Key events arrive on the system thread, are buffered under the canvas lock, and are
 * handed once per frame to handleKey, which routes them by keyInputSource. Dialog results return
 * through handleDialogResult, which drives the menus and level progression.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The constructor stores the object in instance so that static helpers such as clearPending can
 * call handleKey on it.
 */
public final class GameCanvas extends FullCanvas implements Runnable
{
  /**
   * Scratch size for building a menu's value list before it is trimmed to the real item count.
   */
  private static final int MENU_BUILD_BUFFER = 20;
  private static final String RMS_NAME = "sd_14HFF24_xy8";
  private static String moreGamesUrl;
  private static MIDlet midlet;
  private static GameCanvas instance;
  private static long startTime;
  /**
   * Game clock in scaled milliseconds; it does not advance while paused or across a frame gap
   * longer than two seconds.
   */
  private static int elapsed;
  /**
   * Real milliseconds since the loop started; dialog fades are timed against it, so they keep
   * moving while the game is paused.
   */
  private static int frameTime;
  private static boolean paused;
  private static boolean running;
  /**
   * Handshake with paint: the loop clears it before repaint and waits until paint sets it again,
   * and paint draws nothing while it is already set.
   */
  private static boolean renderReady = true;
  /**
   * Slot 0 holds the current screen id; slot 1 holds a sub-state, or the target screen while
   * loading; slot 2 holds the loading progress from 0 to 100.
   */
  private static final int[] currentScreen = new int[5];
  /**
   * Saves slots 1 to 4 of currentScreen while the loading screen borrows them; popState copies
   * them back.
   */
  private static final int[] pendingScreen = new int[currentScreen.length - 1];
  /**
   * Slot 0 is the elapsed time when the screen was entered and slot 1 when the sub-state was
   * entered.
   */
  private static final int[] screenTimer = new int[currentScreen.length];
  // Held keys; 2147483642 marks an empty slot
  private static int[] keyBuffer = new int[3];
  /**
   * Only the last press and release since the previous frame are kept; the loop reads and empties
   * both under the canvas lock.
   */
  private static int keysPressed;
  private static int keysReleased;
  /**
   * Chooses the consumer in handleKey: 1 dialog, 2 GameScene2, 8 LevelScreen, 9 GameScene; -1
   * drops keys.
   */
  private static byte keyInputSource;
  private static int currentLevel;
  /**
   * Highest slot unlock level already announced, so that each unlock notice appears only once and
   * survives restarts through the saved record.
   */
  private static int announcedUnlockLevel = 0;
  private static Image splash;
  private static MenuDialog dialog;
  private static byte prevKeySource;
  private static boolean prevPaused;
  /**
   * A non-negative confirmCooldown counts confirm presses; the dialog closes once the count
   * reaches a quarter of confirmBuffer's length.
   */
  private static int[] confirmBuffer = new int[0];
  private static int confirmCooldown = -1;
  private static String[] soundPaths = {"win", "lose", "menu", "kid"};
  private static boolean musicEnabled;
  static SpriteSheet spritesMain;
  static SpriteSheet spritesAux;
  /**
   * Triples of type, then two values: type 1 gives GameScene2's scene type and level index, type 2
   * gives a GameScene scene id with an unused third value, and type 3 is skipped. The table holds
   * 66 numbers, so 22 levels.
   */
  private static final int[] LEVEL_DATA = {
      1, 1, 0,  1, 1,  1, 
      2, 36, 0,  1, 2,  2, 
      1, 1,  3, 2, 36, 0, 
      1, 3,  4, 1, 1,  5, 
      2, 35, 0, 
      1, 2, 6,  1, 2,  7, 
      2, 35, 0,  1, 3,  8, 
      1, 3, 9,  2, 35, 0, 
      1, 1, 10, 1, 2,  11, 
      2, 37, 0,  1, 3, 12,
      1, 3, 13, 2, 37, 0,
      1, 3, 14
  };
  private static boolean offerTutorial = true;
  private static boolean hintShown;
  public static Font font;
  private static GameScene2 scene;

  // ── Constructor ───────────────────────────────────────────────────

  GameCanvas(MIDlet midlet)
  {
    GameCanvas.midlet = midlet;
    instance = this;
  }

  // ── Level loading ─────────────────────────────────────────────────

  private static final void setPhase(int phase)
  {
    // Invoked by the loading screen with progress 0, 5, ..., 95, so each case here runs once per
    // load; other values do nothing.
    switch (phase)
    {
      case 30:
        StageController.initDefaults();
        break;
      case 40:
        LevelScreen.initSlots();
        break;
      case 60:
        break;
      case 70:
        musicEnabled = SoundPlayer.isEnabled();
        SoundPlayer.init(soundPaths.length);
        for (int i = 0; i < soundPaths.length; i++)
          SoundPlayer.load("/" + soundPaths[i], 0, i == 2 ? -1 : 1);
        // The names are dropped once the sounds are loaded.
        soundPaths = null;
        break;
    }
  }

  // ── Menu handling ─────────────────────────────────────────────────

  private final void handleDialogResult()
  {
    // The dialog field is cleared before any branch runs, so a dialog opened below becomes the new
    // current one.
    MenuDialog menu = dialog;
    dialog = null;
    // clearPending sets keyInputSource to -1, so the source saved by presentDialog is restored
    // after it, along with the paused flag.
    byte savedSource = prevKeySource;
    clearPending();
    keyInputSource = savedSource;
    paused = prevPaused;

    switch (menu.getKind())
    {
      case 1:
        // Kind 1 is the restart confirmation opened from the main menu; answer 0 sets progress to
        // level 0 and saves it before starting.
        if (menu.getToggle() == 0)
        {
          offerTutorial = true;
          currentLevel = 0;
          saveProgress();

          if (currentLevel > 0)
            showDialog(1, null, Resources.getString(11), true);
          else
            advanceLevel(currentLevel);
        }
        else
          setScreen(3);
        break;
      case 2:
      case 5:
        // Pause menu (2) and level menu (5) share item values, so the chosen value alone picks the
        // action.
        switch (menu.getSelectedValue())
        {
          case 15:
            showDialog(10, Resources.getString(15), Resources.getString(33), true);
            break;
          case 25:
            showDialog(13, Resources.getString(25), Resources.getString(26), true);
            break;
          case 38:
            showDialog(6, Resources.getString(22), Resources.getString(14), true);

            if (menu.getKind() == 5)
              handleDialogResult();
            break;
          case 44:
            pushState(5);
            break;
          case 45:
            // LevelScreen needs the current level before pushState starts loading it.
            LevelScreen.level = currentLevel;
            pushState(11);
            break;
          case 53:
          {
            // Screen 5 is the GameScene2 scene; any other screen takes GameScene's title.
            String caption = currentScreen[0] == 5 ? GameScene2.getCaption() : GameScene.getTitle();
            showDialog(18, Resources.getString(53), caption, false);
            break;
          }
        }
        break;
      case 3:
        switch (menu.getSelectedValue())
        {
          case 9:
            advanceLevel(currentLevel);
            break;
          case 10:
            // Restarting with progress asks for confirmation through kind 1 first; with none it
            // starts at once, offering the tutorial again.
            if (currentLevel > 0)
              showDialog(1, null, Resources.getString(11), true);
            else
            {
              offerTutorial = true;
              advanceLevel(currentLevel);
            }
            break;
          case 12:
            try
            {
              // MIDP platformRequest returns true when the MIDlet must exit before the request can
              // be served, so the loop is stopped; otherwise the menu returns. A failure shows
              // kind 26, which also leads back to the menu.
              if (midlet.platformRequest(moreGamesUrl))
                running = false;
              else
                showMainMenu();
            }
            catch (Exception e)
            {
              showDialog(26, null, Resources.getString(13), false);
            }
            break;
          case 15:
            showDialog(15, Resources.getString(15), Resources.getString(33), true);
            break;
          case 16:
            showDialog(16, Resources.getString(16), Resources.getString(40), false);
            break;
          case 17:
            showDialog(14, Resources.getString(17),
                MenuDialog.replaceMarker(Resources.getString(18), '$',
                    midlet.getAppProperty("MIDlet-Version")), false);
            break;
          case 22:
            showDialog(12, Resources.getString(22), Resources.getString(14), true);
            break;
        }
        break;
      case 6:
        // Kind 6 is the leave confirmation; answer 0 goes to the main menu, any other answer
        // resumes the screen underneath.
        if (menu.getToggle() == 0)
        {
          setScreen(3);
          return;
        }
        break;
      case 7:
      case 10:
      case 11:
      case 15:
        // Sound dialogs: a negative toggle changes nothing, 0 enables and 1 disables. Music
        // restarts only on the main menu. Kind 15 comes from the main menu and rebuilds it; the
        // other kinds fall back to the screen they covered.
        if (menu.getToggle() >= 0)
        {
          boolean enabled = menu.getToggle() == 0;
          SoundPlayer.setEnabled(enabled);
          musicEnabled = enabled;

          if (!enabled)
            SoundPlayer.stop();
          else
            switch (currentScreen[0])
            {
              case 3:
                SoundPlayer.play(2);
                break;
            }

          if (menu.getKind() == 15)
          {
            setScreen(3);
            return;
          }
        }
        break;
      case 9:
        setScreen(3);
        break;
      case 12:
        // Kind 12 is the exit confirmation; answer 0 ends the loop, so run() saves and destroys
        // the MIDlet.
        if (menu.getToggle() == 0)
        {
          running = false;
          return;
        }
        setScreen(3);
        break;
      case 13:
        // Kind 13 is the retry prompt after a failed level; answer 0 restarts the live scene, or
        // the mini-game from sub-state 53, and any other answer goes to the main menu.
        if (menu.getToggle() == 0)
        {
          if (scene != null)
          {
            scene.startLevel();
            return;
          }

          enterScreen(53);
          return;
        }
        setScreen(3);
        break;
      case 14:
      case 16:
        if (menu.getKind() == 16)
          hintShown = true;
        setScreen(3);
        break;
      // Intentional fall-through: the first-level hint is marked as seen, then the level starts
      // like kind 17.
      case 20:
        hintShown = true;
      case 17:
        advanceLevel(currentLevel);
        break;
      case 18:
        // Restarting the mini-game here, once the intro dialog closes, makes its clock start from
        // this moment rather than from screen entry.
        if (currentScreen[0] == 13)
        {
          enterScreen(53);
          return;
        }
        break;
      case 19:
        // The tutorial offer is answered only once. Answer 0 loads the tutorial room at stage 0,
        // index 0; other answers start the saved level.
        offerTutorial = false;

        if (menu.getToggle() == 0)
        {
          GameScene2.sceneType = GameScene2.SCENE_ROOM;
          StageController.stage = 0;
          GameScene2.levelIndex = 0;
          pushState(5);
          return;
        }
        advanceLevel(currentLevel);
        break;
      case 24:
        StageController.stageMessage = null;
        break;
      case 25:
        // Kind 25 is the unlock notice; re-entering screen 14 announces the next pending unlock or
        // shows the level menu.
        setScreen(14);
        break;
      case 26:
        showMainMenu();
        break;
    }
  }

  private static final void setScreen(int targetScreen)
  {
    // Any open dialog is discarded without its result, and the game is unpaused.
    if (dialog != null)
    {
      dialog = null;
      paused = false;
    }

    clearPending();

    // Tear-down of the screen being left; it must run before currentScreen[0] changes.
    switch (currentScreen[0])
    {
      case 3:
        splash = null;
        break;
      case 5:
        scene.reset();
        scene = null;
        break;
      case 11:
        LevelScreen.releaseAssets();
        break;
      case 13:
        GameScene.leave();
        break;
    }

    SoundPlayer.stop();
    currentScreen[0] = targetScreen;
    screenTimer[0] = elapsed;

    // Set-up of the new screen; the timer above is already set, so the time checks in run()
    // measure from this moment.
    switch (targetScreen)
    {
      case 1:
        splash = null;
        splash = Resources.loadImage("logo_shamrock.png");
        break;
      case 3:
        showMainMenu();
        SoundPlayer.play(2);
        break;
      case 5:
        clearPending();
        keyInputSource = 2;

        // A negative stage marks a level just started by advanceLevel, and its caption is shown
        // first.
        if (StageController.stage < 0)
        {
          showDialog(18, Resources.getString(53), GameScene2.getCaption(), false);
          return;
        }
        break;
      case 7:
        // Kind 17 is the results screen; paint reads currentScreen[1] for its layout, and
        // nextLevel sets that right after this call.
        showDialog(17, Resources.getString(34), "", false);
        SoundPlayer.play(0);
        break;
      case 10:
        splash = null;
        splash = Resources.loadImage("cover.jpg");
        break;
      case 11:
        clearPending();
        keyInputSource = 8;
        break;
      case 13:
        // The mini-game is started at once, but it does not update while the title dialog keeps
        // the game paused.
        enterScreen(53);
        showDialog(18, Resources.getString(53), GameScene.getTitle(), false);
        break;
      case 14:
        int[] nameIds;
        String[] menuNames;
        int li;
        int unlockLevel;
        // Slots are walked in order until one needs a level above currentLevel. Example:
        // currentLevel 4, unlock levels 0, 2, 4, 6, announced 2: slot 4 is announced and saved,
        // and the notice leads back here, where nothing is new, so the menu appears.
        for (li = 0; li < LevelScreen.slots.length; li++)
        {
          unlockLevel = LevelScreen.slots[li][1];

          if (unlockLevel > currentLevel)
            break;

          if (announcedUnlockLevel < unlockLevel)
          {
            announcedUnlockLevel = unlockLevel;
            saveProgress();
            showDialog(25, null, Resources.getString(39), false);
            return;
          }
        }

        // Level menu values: 44 plays the scene, 45 opens LevelScreen, 38 asks to leave.
        nameIds = new int[]{
            44, 45, 38
        };
        menuNames = new String[nameIds.length];

        for (li = 0; li < nameIds.length; li++)
          menuNames[li] = Resources.getString(nameIds[li]);

        showMenu(5, Resources.getString(46), nameIds, menuNames);
        break;
      case 500:
        showDialog(7, Resources.getString(15), Resources.getString(33), true);
        break;
    }
  }

  // ── Dialogs and menus ─────────────────────────────────────────────

  public static final void showDialog(int kind, String title, String message, boolean confirm)
  {
    // A running press count restarts at zero with an empty buffer, so the new dialog closes on a
    // single confirm press.
    if (confirmCooldown >= 0)
    {
      confirmCooldown = 0;
      confirmBuffer = new int[0];
    }

    dialog = new MenuDialog(kind, title, message, confirm);
    dialog.resetIcons(69, -1);
    presentDialog();
  }

  private static final void presentDialog()
  {
    // The input context is saved only when not already paused, so nested dialogs keep the context
    // from before the first one.
    if (!paused)
    {
      prevKeySource = keyInputSource;
      prevPaused = paused;
    }
    paused = true;
    int i;
    // The held left soft key is dropped without a release event, so the press that opened this
    // dialog cannot reach it or the layer underneath.
    if ((i = MenuDialog.indexOf(keyBuffer, -6)) > -1)
      MenuDialog.removeAt(keyBuffer, i, 2147483642);
    clearPending();
    // Keys reach the dialog only after the run loop sees it open and switches keyInputSource to 1.
    dialog.beginFadeIn(frameTime);
  }

  private static void showMenu(int kind, String title, int values[], String[] labels)
  {
    if (confirmCooldown >= 0)
    {
      confirmCooldown = 0;
      confirmBuffer = new int[0];
    }

    dialog = new MenuDialog(kind, title, values, labels);
    dialog.resetIcons(69, -1);
    presentDialog();
  }

  // ── Game thread ───────────────────────────────────────────────────

  public final void run()
  {
    // The canvas is made current from the game thread, so drawing starts only once run() is
    // executing.
    setFullScreenMode(true);
    Display.getDisplay(midlet).setCurrent(this);
    clearPending();
    renderReady = true;
    running = true;
    paused = false;
    startTime = System.currentTimeMillis();
    elapsed = 0;
    frameTime = 0;
    RecordStore recordStore = null;

    try
    {
      // Opened without creating it; if no store exists the exception is swallowed and the defaults
      // stay.
      recordStore = RecordStore.openRecordStore(RMS_NAME, false, 0, false);

      // Only the first record is read, and the field order must match saveProgress exactly, or
      // later values are misread.
      if (recordStore.getNumRecords() > 0)
      {
        RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, false);
        byte[] record = enumeration.nextRecord();
        DataInputStream input = new DataInputStream(new ByteArrayInputStream(record));
        musicEnabled = input.readBoolean();
        currentLevel = input.readInt();
        LevelScreen.coins = input.readInt();
        offerTutorial = input.readBoolean();
        hintShown = input.readBoolean();
        announcedUnlockLevel = input.readInt();

        for (int i = 0; i < LevelScreen.slots.length; i++)
          LevelScreen.slots[i][2] = input.readInt();
      }
    }
    catch (Exception e)
    {
    }
    finally
    {
      if (recordStore != null)
        try
        {
          recordStore.closeRecordStore();
        }
        catch (RecordStoreException e)
        {
        }
    }

    // Each frame goes timing, dialog checks, screen logic, keys, render, in that order; keys are
    // handled after the logic so its screen changes take effect first.
    while (running)
    {
      // Time management
      int deltaTime = (int) (System.currentTimeMillis() - startTime - frameTime);
      frameTime += deltaTime;

      if (!paused && (deltaTime <= 2000))
        elapsed += (deltaTime * 80 + 50) / 100;

      if (dialog != null)
      {
        // Input moves to the dialog only once its fade-in has finished opening it, with held keys
        // released first.
        if ((keyInputSource != 1) && dialog.isOpen())
        {
          clearPending();
          keyInputSource = 1;
        }

        if (dialog.isClosed())
          handleDialogResult();
      }

      switch (currentScreen[0])
      {
        // Startup chain: screen 0, logo for 1000 clock ms, cover, load step 15, sound question at
        // 500, then the main menu.
        case 0:
          setScreen(1);
          break;
        case 1:
          if (elapsed - screenTimer[0] > 1000)
            setScreen(10);
          break;
        case 2:
        {
          // At 100 percent the full bar stays up until 1500 clock ms after the loading screen was
          // entered, then popState opens the target.
          if (currentScreen[2] >= 100)
          {
            if (elapsed - screenTimer[0] > 1500)
              popState();
            break;
          }

          // Load the pending screen step by step while the progress bar fills
          int target = currentScreen[1];
          int progress = currentScreen[2];

          switch (target)
          {
            case 5:
              if (scene == null)
                scene = GameScene2.createScene(GameScene2.sceneType);
              scene.setPhase(progress);
              break;
            case 11:
              LevelScreen.loadForStep(progress);
              break;
            case 13:
              GameScene.enter(progress);
              break;
            case 15:
              setPhase(progress);
              break;
          }

          // Progress runs 0, 5, ..., 95, then 100, so each target gets 20 load calls before the
          // bar completes.
          if (progress < 96)
            progress += 5;
          currentScreen[2] = progress;
          break;
        }
        case 5:
          // The scene is not updated while the retry dialog is up; an update returning true ends
          // the level.
          if (((dialog != null) && (dialog.getKind() == 13)) || (scene == null)
              || !scene.update(elapsed))
          {
            break;
          }
          nextLevel(false);
          break;
        case 10:
          // Sub-state 0 loads fonts, strings, sprite sheets and animations in a single frame,
          // which comes after the cover was drawn once by setScreen(10).
          switch (currentScreen[1])
          {
            case 0:
              font = new Font(
                  "gfx_fonts.obj",
                  "font_fin.png",
                  '4', -3, 1, false, true);
              Resources.loadText((new StringBuffer()).append("EN").append(".str").toString());
              Resources.loadPack("gfx.obj");
              spritesMain = Resources.loadSheet("gfx.obj", "narezka.png");
              Resources.prepareSheet(spritesMain);
              spritesAux = Resources.loadSheet("gfx.obj", "narezka2.png");
              Resources.prepareSheet(spritesAux);
              MenuDialog.loadResources();
              Resources.loadPack("gfx_anm.obj");
              moreGamesUrl = midlet.getAppProperty("MoreGames-URL");

              // A blank MoreGames-URL counts as absent, which hides menu item 12.
              if ((moreGamesUrl != null))
                if ((moreGamesUrl = moreGamesUrl.trim()).length() == 0)
                  moreGamesUrl = null;
              currentScreen[1] = 1;
              break;
            default:
              if (elapsed - screenTimer[0] > 2000)
                pushState(15);
              break;
          }
          break;
        case 13:
          // Mini-game sub-states: 55 waits for a dialog, 56 plays while unpaused until update
          // returns true, 57 waits for the dialog and then scores the result.
          switch (currentScreen[1])
          {
            case 55:
              if ((dialog != null) && !dialog.isClosed())
                break;
              enterScreen(56);
              break;
            case 56:
              if ((paused) || !GameScene.update(elapsed))
                break;
              enterScreen(57);
              break;
            case 57:
              if ((dialog != null) && !dialog.isClosed())
                break;
              nextLevel(true);
              break;
          }
          break;
        case 15:
          setScreen(500);
          break;
        case 500:
          if (dialog != null)
            break;
          setScreen(3);
          break;
      }

      int pressed;
      int released;

      // Locked against keyPressed and keyReleased, which run on the system thread, so no event is
      // lost between reading and clearing.
      synchronized (this)
      {
        pressed = keysPressed;
        released = keysReleased;
        keysReleased = 2147483642;
        keysPressed = 2147483642;
      }

      if (pressed != 2147483642 || released != 2147483642)
        handleKey(pressed, released);

      // Frame rendering
      renderReady = false;
      // The loop then waits in 50 ms steps until paint has drawn the frame; an interrupt ends the
      // game.
      repaint();

      try
      {
        while (!renderReady)
          Thread.sleep(50);
      }
      catch (Exception e)
      {
        running = false;
      }
    }

    // Shutdown
    saveProgress();
    // Switching to screen 0 runs the current screen's tear-down before the shared sheets are
    // released.
    setScreen(0);
    Resources.releaseSheet(spritesMain);
    Resources.releaseSheet(spritesAux);
    spritesAux = null;
    spritesMain = null;
    splash = null;
    Resources.releaseSheet(font.sheet);
    font = null;
    MenuDialog.releaseResources();
    midlet.notifyDestroyed();
  }

  // ── Input handling ────────────────────────────────────────────────

  private final void handleKey(int keyCode, int releasedKey)
  {
    MenuDialog currentMenu;

    // A key pair is delivered only to the consumer named by keyInputSource; with -1 it is ignored.
    switch (keyInputSource)
    {
      case 1:
        if ((dialog == null) || !dialog.isOpen())
          break;

        currentMenu = dialog;

        switch (keyCode)
        {
          case -7:
            // The right soft key closes the dialog only when it shows a right icon.
            if (dialog.getRightIcon(false) == -1)
              break;

            dialog.close(frameTime);
            break;
          case -6:
          case KEY_NUM5:
            // Without a press count one confirm starts the fade-out; with one, the dialog fades
            // out only after enough presses, and the count is then reset.
            if (confirmCooldown < 0)
            {
              currentMenu.beginFadeOut(frameTime);
              break;
            }

            if (++confirmCooldown >= (confirmBuffer.length / 4))
            {
              confirmBuffer = new int[0];
              confirmCooldown = -1;
              currentMenu.beginFadeOut(frameTime);
            }
            break;
          case KEY_NUM2:
            // Up and down both toggle the dialog's selection, and the flag gives the scroll
            // direction.
            currentMenu.toggle();
            currentMenu.setScrollDirection(false);
            break;
          case KEY_NUM8:
            currentMenu.toggle();
            currentMenu.setScrollDirection(true);
            break;
        }
        break;

      case 2:
        // The left soft key opens the pause menu only before the stage starts or when no stage
        // message is shown; otherwise GameScene2 receives it.
        if ((keyCode == -6)
            && ((StageController.stage < 0)
            || (StageController.stageMessage == null)))
          showPauseMenu();
        else
          GameScene2.setPending(keyCode, releasedKey);
        return;

      case 8:
        switch (keyCode)
        {
          case -7:
            // The right soft key leaves LevelScreen for the level, unless a message is on screen.
            if (!LevelScreen.isMessageShown())
              advanceLevel(currentLevel);
            return;
          case -6:
          case KEY_NUM5:
            LevelScreen.confirmAction();
            return;
          case KEY_NUM4:
            LevelScreen.startSlide(false, elapsed);
            return;
          case KEY_NUM6:
            LevelScreen.startSlide(true, elapsed);
            return;
        }
        return;

      case 9:
        // During the mini-game only sub-state 56 takes keys, with the left soft key opening the
        // pause menu.
        switch (currentScreen[1])
        {
          case 56:
            if (keyCode == -6)
            {
              showPauseMenu();
              return;
            }

            GameScene.setKeys(keyCode, releasedKey);
            break;
        }
        break;
    }
  }

  private static final void showMainMenu()
  {
    int[] menuItems = new int[MENU_BUILD_BUFFER];
    int menuIdx = 0;

    // Continue is offered only for saved progress inside the table: 1 to 21 of the 22 levels.
    if ((currentLevel > 0) && (currentLevel < LEVEL_DATA.length / 3))
      menuItems[menuIdx++] = 9;

    menuItems[menuIdx++] = 10;
    menuItems[menuIdx++] = 16;
    menuItems[menuIdx++] = 15;
    menuItems[menuIdx++] = 17;

    if (moreGamesUrl != null)
      menuItems[menuIdx++] = 12;

    menuItems[menuIdx++] = 22;
    // The list is trimmed to the real count so that labels and values stay in step.
    int[] resizedMenu = new int[menuIdx];
    System.arraycopy(menuItems, 0, resizedMenu, 0, resizedMenu.length);
    String[] menuLabels = new String[resizedMenu.length];

    for (int i = 0; i < resizedMenu.length; i++)
      menuLabels[i] = Resources.getString(resizedMenu[i]);

    showMenu(3, Resources.getString(38), resizedMenu, menuLabels);
  }

  private static final void showPauseMenu()
  {
    int[] menuItems = new int[MENU_BUILD_BUFFER];
    int menuIdx = 0;
    menuItems[menuIdx++] = 9;

    // Item 25, the retry prompt, is listed only while the stage has not started, when stage is
    // negative.
    if (StageController.stage < 0)
      menuItems[menuIdx++] = 25;

    menuItems[menuIdx++] = 53;
    menuItems[menuIdx++] = 15;
    menuItems[menuIdx++] = 38;
    int[] resizedMenu = new int[menuIdx];
    System.arraycopy(menuItems, 0, resizedMenu, 0, resizedMenu.length);
    String[] menuLabels = new String[resizedMenu.length];

    for (int i = 0; i < resizedMenu.length; i++)
      menuLabels[i] = Resources.getString(resizedMenu[i]);

    showMenu(2, null, resizedMenu, menuLabels);
  }

  // ── Level progression ─────────────────────────────────────────────

  private static final void advanceLevel(int levelToRestart)
  {
    // Type-3 entries are skipped; starting past the last entry shows kind 9, which returns to the
    // main menu.
    int levelCount = LEVEL_DATA.length / 3;
    // Skip entries of type 3
    while (levelToRestart < levelCount)
    {
      if (LEVEL_DATA[levelToRestart * 3] != 3)
        break;

      levelToRestart++;
    }

    if (levelToRestart >= levelCount)
    {
      showDialog(9, null, Resources.getString(21), false);
    }
    else
    {
      // Starting from level 0 resets coins and unlock notices. A slot starts at 1 when its unlock
      // level is 0, otherwise at 0, and the slots with ids 9 and 12 start at 3; all of this is
      // saved.
      if (levelToRestart == 0)
      {
        LevelScreen.coins = 0;
        announcedUnlockLevel = 0;

        for (int i = 0; i < LevelScreen.slots.length; i++)
          LevelScreen.slots[i][2] = LevelScreen.slots[i][1] == 0 ? 1 : 0;

        LevelScreen.slots[LevelScreen.indexOfId(9)][2] = 3;
        LevelScreen.slots[LevelScreen.indexOfId(12)][2] = 3;
        saveProgress();
      }

      // While the tutorial is still on offer, the kind 19 answer decides, and currentLevel stays
      // unchanged until then.
      if (offerTutorial)
      {
        showDialog(19, null, Resources.getString(60), true);
        return;
      }

      int dataOffset;
      currentLevel = levelToRestart;

      // Level 0 shows the help once through kind 20, whose result marks it seen and calls this
      // method again.
      if ((currentLevel == 0) && !hintShown)
      {
        if (dialog == null)
          showDialog(20, Resources.getString(16),
              Resources.getString(40), false);
      }
      else
      {
        // A negative stage marks a fresh start; type 1 levels pass through screen 14 first for
        // unlocks, and type 2 levels load directly.
        StageController.stage = -1;
        dataOffset = currentLevel * 3;

        switch (LEVEL_DATA[dataOffset])
        {
          case 1:
            GameScene2.sceneType = LEVEL_DATA[dataOffset + 1];
            GameScene2.levelIndex = LEVEL_DATA[dataOffset + 2];
            setScreen(14);
            break;
          case 2:
            GameScene.scene = LEVEL_DATA[dataOffset + 1];
            pushState(13);
            break;
        }
      }
    }
  }

  private static final void clearPending()
  {
    // Release every key still held before switching input context
    for (int i = 0; (i < keyBuffer.length)
        && (keyBuffer[i] != 2147483642); i++)
      instance.handleKey(
          2147483642,
          keyBuffer[i]);

    // The releases above are delivered while the old source is still set, so the previous consumer
    // sees every held key come up before input is cut.
    keyInputSource = -1;
    keysReleased = 2147483642;
    keysPressed = 2147483642;
    MenuDialog.fillAll(keyBuffer, 2147483642);
  }

  protected final synchronized void keyPressed(int keyCode)
  {
    keyCode = normalizeKey(keyCode);

    // A key already held is ignored, so auto-repeat does not register fresh presses; keysPressed
    // is set only when replace reports a free slot.
    if (!MenuDialog.contains(keyBuffer, keyCode))
    {
      if (MenuDialog.replace(keyBuffer, keyCode, 2147483642) > -1)
        keysPressed = keyCode;
    }
  }

  protected final synchronized void keyReleased(int keyCode)
  {
    keyCode = normalizeKey(keyCode);
    int removePos;
    // A release counts only for a key that is recorded as held.
    if ((removePos = MenuDialog.indexOf(keyBuffer, keyCode)) > -1)
    {
      MenuDialog.removeAt(keyBuffer, removePos, 2147483642);
      keysReleased = keyCode;
    }
  }

  public final void paint(Graphics g)
  {
    // Repaints not requested by the run loop draw nothing.
    if (renderReady)
      return;

    g.translate(0, 0);
    // The layout assumes a fixed 176 by 208 screen throughout.
    g.setClip(0, 0, 176, 208);
    fillBackground(g, true);

    switch (currentScreen[0])
    {
      case 1:
        fillBackground(g, false);
        g.drawImage(splash, (176 - splash.getWidth()) >> 1,
            (208 - splash.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
        break;
      case 2:
      {
        // Loading bar
        int barX = MathUtil.scale(176, 20);
        int barY = MathUtil.scale(208, 65);
        int barWidth = 176 - barX - barX;
        ClipRenderer.drawSprite(g, spritesMain, 33, false, barX, barY);
        ClipRenderer.drawSprite(g, spritesMain, 35, false,
            176 - barX - spritesMain.frames[35].width, barY);
        int innerX = barX + spritesMain.frames[33].width;
        int innerWidth = MathUtil.scale(barWidth - spritesMain.frames[33].width
            - spritesMain.frames[35].width, currentScreen[2]) + spritesMain.frames[35].width;

        for (int x = innerX; x < innerX + innerWidth - spritesMain.frames[35].width; x += spritesMain.frames[34].width)
          ClipRenderer.drawSpriteFrame(g, spritesMain, 34, false, x, barY, x, barY,
              innerX + innerWidth - x - spritesMain.frames[35].width, 208);

        String percent = (new StringBuffer()).append(currentScreen[2]).append("%").toString();
        ClipRenderer.drawText(g, 88 - (font.stringWidth(percent) >> 1),
            barY + ((spritesMain.frames[34].height - font.lineHeight) >> 1), percent, font);
        break;
      }
      case 5:
        if (scene != null)
          scene.paint(g);
        break;
      case 7:
        // The results screen draws its dialog, then clips to the dialog's current fade height so
        // the rows open with it.
        if (dialog.getKind() == 17)
        {
          dialog.paint(g, frameTime);
          int clipHeight = MenuDialog.getFadeOffset();
          int clipY = (208 - clipHeight) >> 1;
          g.setClip(0, clipY, 176, clipHeight);
          ClipRenderer.setClip(0, clipY, 176, clipHeight);
          String[] labels;
          String[] values;

          // Sub-state 0 follows a GameScene2 level and adds a cost row; the mini-game result shows
          // only two rows.
          if (currentScreen[1] == 0)
          {
            labels = new String[]{
                Resources.getString(50), Resources.getString(51), Resources.getString(52)
            };
            values = new String[]{
                (new StringBuffer()).append(GameScene2.getMoney()).toString(),
                currentScreen[1] == 0 ? (new StringBuffer()).append(GameScene2.getCost()).toString() : "0",
                (new StringBuffer()).append(LevelScreen.coins).toString()
            };
          }
          else
          {
            labels = new String[]{
                Resources.getString(50), Resources.getString(52)
            };
            values = new String[]{
                (new StringBuffer()).append(GameScene2.getMoney()).toString(),
                (new StringBuffer()).append(LevelScreen.coins).toString()
            };
          }

          int[] indices = labels.length == 2 ? new int[]{ 10, 61 } : new int[]{
              10, 10, 61
          };
          int[] heights = new int[labels.length];
          int maxWidth = 0;

          // Each row is as tall as its icon or a text line, whichever is greater, and the widest
          // icon sets the icon column width.
          for (int j = 0; j < heights.length; j++)
          {
            if ((indices[j] >= 0)
                && (spritesMain.frames[indices[j]].height > font.lineHeight))
              heights[j] = spritesMain.frames[indices[j]].height;
            else
              heights[j] = font.lineHeight;

            if (spritesMain.frames[indices[j]].width > maxWidth)
              maxWidth = spritesMain.frames[indices[j]].width;
          }

          int xOffset = MathUtil.scale(176, 15);
          int rowWidth = 176 - xOffset - xOffset;
          int y = MathUtil.scale(208, 35);

          for (int j = 0; j < labels.length; j++)
          {
            ClipRenderer.drawText(g, xOffset, y
                + ((heights[j] - font.lineHeight) >> 1), labels[j], font);

            // Icons are centred in a right-hand column, and values are right-aligned just left of
            // it.
            if (indices[j] >= 0)
              ClipRenderer.drawSprite(g, spritesMain, indices[j], false, xOffset
                  + rowWidth - maxWidth
                  + ((maxWidth - spritesMain.frames[indices[j]].width) >> 1), y
                  + ((heights[j] - spritesMain.frames[indices[j]].height) >> 1));

            ClipRenderer.drawText(g, xOffset + rowWidth - maxWidth
                - font.stringWidth(values[j]) - 1, y
                + ((heights[j] - font.lineHeight) >> 1), values[j], font);

            y += heights[j] + 1;
          }

          g.setClip(0, 0, 176, 208);
          ClipRenderer.resetClip();
          // Returning here keeps the dialog from being painted a second time below.
          renderReady = true;
          return;
        }
        break;
      case 10:
        g.drawImage(splash, (176 - splash.getWidth()) >> 1,
            (208 - splash.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
        break;
      case 11:
        LevelScreen.paint(g, elapsed);
        break;
      case 13:
        GameScene.paint(g);
        break;
    }

    if (dialog != null)
      dialog.paint(g, frameTime);

    renderReady = true;
  }

  private final int normalizeKey(int keyCode)
  {
    // The soft keys are matched by absolute value, so devices reporting either sign map to -6 and
    // -7.
    if (Math.abs(keyCode) == Math.abs(-6))
      return -6;

    if ((Math.abs(keyCode) == Math.abs(-7)))
      return -7;

    if (((keyCode >= KEY_NUM0) && (keyCode <= KEY_NUM9)) || (keyCode == KEY_POUND)
        || (keyCode == KEY_STAR))
      return keyCode;

    try
    {
      int keyAction;

      // Other keys become their digit equivalents through the game action. An unmapped key returns
      // the action value, often 0, and a failing lookup returns the raw code.
      switch (keyAction = getGameAction(keyCode))
      {
        case LEFT:
          return KEY_NUM4;
        case RIGHT:
          return KEY_NUM6;
        case FIRE:
          return KEY_NUM5;
        case DOWN:
          return KEY_NUM8;
        case UP:
          return KEY_NUM2;
        default:
          return keyAction;
      }
    }
    catch (Throwable e)
    {
    }

    return keyCode;
  }

  protected final void showNotify()
  {
  }

  protected final void hideNotify()
  {
    // When the canvas is hidden during either game screen, the pause menu opens unless a dialog is
    // already up.
    switch (currentScreen[0])
    {
      case 5:
      case 13:

        if (dialog != null)
          break;

        showPauseMenu();
        break;
    }
  }

  static final void stop()
  {
    running = false;
  }

  static final boolean isRunning()
  {
    return running;
  }

  private static final void saveProgress()
  {
    try
    {
      // The store is deleted and recreated so that it holds a single record, the one that run()
      // reads back.
      RecordStore.deleteRecordStore(RMS_NAME);
    }
    catch (RecordStoreException e)
    {
    }

    RecordStore recordStore = null;

    try
    {
      // Any failure while writing is swallowed and leaves the previous save lost, since the store
      // was already deleted.
      recordStore = RecordStore.openRecordStore(RMS_NAME, true, 0, true);
      ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
      DataOutputStream output = new DataOutputStream(byteStream);
      output.writeBoolean(musicEnabled);
      output.writeInt(currentLevel);
      output.writeInt(LevelScreen.coins);
      output.writeBoolean(offerTutorial);
      output.writeBoolean(hintShown);
      output.writeInt(announcedUnlockLevel);

      for (int slotIndex = 0; slotIndex < LevelScreen.slots.length; slotIndex++)
        output.writeInt(LevelScreen.slots[slotIndex][2]);

      byte[] serializedData = byteStream.toByteArray();
      byteStream.close();
      recordStore.addRecord(serializedData, 0, serializedData.length);
    }
    catch (Exception e)
    {
    }
    finally
    {
      if (recordStore != null)
        try
        {
          recordStore.closeRecordStore();
        }
        catch (RecordStoreException e)
        {
        }
    }
  }

  private static final void fillBackground(Graphics g, boolean dark)
  {
    if (dark)
      g.setColor(1, 2, 4);
    else
      g.setColor(255, 255, 255);
    g.fillRect(0, 0, 176, 208);
  }

  private static void nextLevel(boolean miniGame)
  {
    // The mini-game reports success through GameScene.isActive, and the scene through
    // GameScene2.isDone.
    boolean levelComplete = miniGame ? GameScene.isActive()
        : GameScene2.isDone();

    if (levelComplete)
    {
      // A stage of Integer.MAX_VALUE replays advanceLevel at the same level without counting it as
      // cleared.
      if (StageController.stage == Integer.MAX_VALUE)
      {
        advanceLevel(currentLevel);

        return;
      }

      // The level is counted and saved before the results screen, whose layout depends on which
      // game ended.
      currentLevel++;
      saveProgress();
      setScreen(7);
      currentScreen[1] = (miniGame ? 1 : 0);
    }
    else
    {
      // A failure offers the retry dialog and plays the second sound.
      showDialog(13, Resources.getString(20),
          Resources.getString(26), true);
      SoundPlayer.play(1);
    }
  }

  private static final void enterScreen(int subState)
  {
    currentScreen[1] = subState;
    screenTimer[1] = elapsed;

    // Sub-state 53 resets the mini-game and then goes straight to 56, which starts it on the
    // current clock and routes input to it.
    switch (subState)
    {
      case 53:
        GameScene.reset(0);
        enterScreen(56);
        return;
      case 55:
        return;
      case 56:
        GameScene.start(elapsed);
        clearPending();
        keyInputSource = 9;
        break;
    }
  }

  private static final void pushState(int screenId)
  {
    // setScreen(2) runs first so the old screen is torn down; the copy then saves slots 1 to 4
    // before the loading target and progress overwrite them.
    setScreen(2);
    System.arraycopy(currentScreen, 1, pendingScreen, 0, pendingScreen.length);
    currentScreen[1] = screenId;
    currentScreen[2] = 0;
  }

  private static final void popState()
  {
    // The target is read before the saved slots are restored over it.
    int savedState = currentScreen[1];
    System.arraycopy(pendingScreen, 0,
        currentScreen, 1, pendingScreen.length);

    setScreen(savedState);
  }

  public static final void drawMessage(Graphics g, String text)
  {
    int textWidth = MathUtil.scale(176, 90);
    String[] lines = font.wrap(text, textWidth);
    // The frame is at least as tall as the three border pieces, or taller when the text lines, two
    // spare lines, 4 pixels and two borders need more.
    int neededHeight = spritesAux.frames[2].height + spritesAux.frames[5].height
        + spritesAux.frames[12].height;
    int frameHeight = neededHeight;
    neededHeight = (lines.length + 2) * font.lineHeight + 4
        + spritesAux.frames[12].height + spritesAux.frames[5].height;

    if (frameHeight < neededHeight)
      frameHeight = neededHeight;

    // The frame is centred vertically, and string 23 sits just above its bottom border.
    int frameY = (208 - frameHeight) >> 1;
    LevelScreen.drawFrameBorder(g, spritesAux, 0, frameY, 176, frameHeight);
    ClipRenderer.drawText(g, spritesAux.frames[6].width, frameY
        + frameHeight - spritesAux.frames[12].height - 2 - font.lineHeight, Resources
        .getString(23), font);
    // The wrapped text is centred on the screen height, leaving out one bottom-border height.
    int textY = ((208 - lines.length * font.lineHeight
        - spritesAux.frames[12].height) >> 1);
    ClipRenderer.drawLines(g, lines, MathUtil.scale(176, 5), textY, textWidth, frameHeight,
        font, 0, true, null);
  }

  protected final void pointerPressed(int x, int y)
  {
  }

  protected final void pointerDragged(int x, int y)
  {
  }

  protected final void pointerReleased(int x, int y)
  {
  }

}
