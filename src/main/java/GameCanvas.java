/*
 * Canvas that runs a fixed-step game loop and draws it through a byte state machine: 1 initialises
 * input, 2 runs the input screen, 3 runs the game scene and 5 ends the loop. startGame shows one
 * canvas, computes the screen sizes in pixels and in fixed point, queues state 1 and starts a
 * thread on a second canvas object. That thread calls updateLogic and then renderFrame every 66
 * ms, and renderFrame repaints through instance. Key events build the keyState bitmask that the
 * scenes read. All shared state is static, and setState or requestExit only queue nextState, which
 * the next tick applies.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

  public static String message = null;

  public int hideCount = 0;

  public static boolean paused = false;

  public static byte gameState = 0;
  public static byte nextState = 0;

  public static long sgTickStart = 0, sgTickRest = 0;
  public static int stateFrames = 0;

  public static long fpsTimestamp = 0;
  public static int frameCount = 0;
  public static int fps = 0;
  public static boolean showFps = false;
  public static String adUrl;

  public static GameCanvas instance = null;

  public static int SCREEN_W = 0;
  public static int SCREEN_W_HALF = 0;
  public static int SCREEN_H = 0;
  public static int SCREEN_H_HALF = 0;

  // Screen dimensions in 8-bit fixed point
  public static int SCREEN_WFP = 0;
  public static int SCREEN_WFP_HALF = 0;
  public static int SCREEN_HFP = 0;
  public static int SCREEN_HFP_HALF = 0;

  public static short sgKeyLast;
  public static boolean keyJustPressed;
  public static short keyState;
  public static short sgKey = 0;

  public static boolean keyFDown = false, keyBDown = false;

  public static int sgStateBeforeBg = Integer.MAX_VALUE;

  public static int sgSizChgCnt = 0;

  public static final void startGame() {
    instance = new GameCanvas();
    Display.getDisplay(Atlantis.sInstance).setCurrent(instance);

    instance.setFullScreenMode(true);
    showFps = Atlantis.sInstance.getProperty("Show-FPS");
    SCREEN_H = instance.getHeight();
    SCREEN_W = instance.getWidth();
    SCREEN_W_HALF = SCREEN_W >> 1;
    SCREEN_H_HALF = SCREEN_H >> 1;

    // Shifting by 8 gives 256 units per pixel; for example, a width of 240 becomes 61440.
    SCREEN_WFP = SCREEN_W << 8;
    SCREEN_WFP_HALF = SCREEN_W_HALF << 8;
    SCREEN_HFP = SCREEN_H << 8;
    SCREEN_HFP_HALF = SCREEN_H_HALF << 8;

    keyState = 0;
    nextState = 1;

    // The loop thread uses only static state, and it repaints through instance, so it can run on
    // this separate object.
    GameCanvas canvas = new GameCanvas();
    Thread canvasThread = new Thread(canvas);
    canvasThread.start();
  }

  public final void paint(Graphics g) {
    try {
      // While the canvas is hidden, paint draws nothing.
      if (paused) {
        return;
      }
      renderState(g);

      // fps holds the number of frames painted during the last window that ran past one second.
      if (showFps) {
        frameCount++;
        long currentTime = System.currentTimeMillis();
        if (currentTime > fpsTimestamp + 1000) {
          fps = frameCount;
          frameCount = 0;
          fpsTimestamp = currentTime;
        }
        // The clip is reset to the full screen before the counter box is drawn over the left third
        // of the width, 20 pixels high.
        clipToScreen(g);
        g.setColor(0);
        g.fillRect(0, 0, SCREEN_W / 3, 20);
        g.setColor(0xffffff);
        g.drawString("FLS: " + fps, 0, 0, 0);
      }
    } catch (Throwable t) {
    }
  }

  /**
   * Sets one keyState bit per key, and the bit stays set until keyReleased clears it; for example,
   * code -5 or '5' (53) sets bit 1. Code -10 is ignored.
   */
  public final void keyPressed(int keyCode) {
    switch (keyCode) {
      case -10:
        return;
      case -9:
      case -8:
      case -7:
      case 7:
        keyState |= 0x2000;
        // Codes -8 and -9 also set their own down flags. The early return for -9 has the same
        // effect as the break.
        if (keyCode == -8) {
          keyFDown = true;
        }
        if (keyCode == -9) {
          keyBDown = true;
          return;
        }
        break;
      case -6:
      case 6:
        keyState |= 0x1000;
        return;
      case -5:
      case 53:
        keyState |= 1;
        return;
      case -4:
      case 54:
        keyState |= 4;
        return;
      case -3:
      case 52:
        keyState |= 0x10;
        return;
      case -2:
      case 56:
        keyState |= 8;
        return;
      case -1:
      case 50:
        keyState |= 2;
        return;
      case 35:
        keyState |= 0x800;
        return;
      case 42:
        keyState |= 0x400;
        return;
      case 48:
        keyState |= 0x200;
        return;
      case 49:
        keyState |= 0x20;
        return;
      case 51:
        keyState |= 0x40;
        return;
      case 55:
        keyState |= 0x80;
        return;
      case 57:
        keyState |= 0x100;
        return;
      // Any key code without a mapping clears every held bit.
      default:
        keyState = 0;
        break;
    }
  }

  /**
   * Uses the same mapping as keyPressed, but collects the released bit in sgKey and then clears it
   * from keyState.
   */
  public final void keyReleased(int keyCode) {
    switch (keyCode) {
      case -10:
        break;
      case -9:
      case -8:
      case -7:
      case 7:
        sgKey |= 0x2000;
        // Releasing any of -9, -8, -7 or 7 clears both down flags.
        if (keyFDown) {
          keyFDown = false;
        }
        if (keyBDown) {
          keyBDown = false;
        }
        break;
      case -6:
      case 6:
        sgKey |= 0x1000;
        break;
      case -5:
      case 53:
        sgKey |= 1;
        break;
      case -4:
      case 54:
        sgKey |= 4;
        break;
      case -3:
      case 52:
        sgKey |= 0x10;
        break;
      case -2:
      case 56:
        sgKey |= 8;
        break;
      case -1:
      case 50:
        sgKey |= 2;
        break;
      case 35:
        sgKey |= 0x800;
        break;
      case 42:
        sgKey |= 0x400;
        break;
      case 48:
        sgKey |= 0x200;
        break;
      case 49:
        sgKey |= 0x20;
        break;
      case 51:
        sgKey |= 0x40;
        break;
      case 55:
        sgKey |= 0x80;
        break;
      case 57:
        sgKey |= 0x100;
        break;
      // An unmapped release leaves sgKey at 0, so no held bit is cleared.
      default:
        sgKey = 0;
        break;
    }

    keyState &= ~sgKey;
    sgKey = 0;
  }

  public final void hideNotify() {
    hideCount++;
    paused = true;

    // Only game modes 3, 4 and 6 inside state 3, and outside phase 1, ask the scene to pause.
    if ((GameScene.gameMode == 3 || GameScene.gameMode == 4
         || GameScene.gameMode == 6) && gameState == 3 && LevelEngine.phase != 1) {
      GameScene.pause(3);
    }

    // The current music index is saved so that showNotify can restart the same track.
    sgStateBeforeBg = GameUtil.musicIndex;
    GameUtil.stopSounds();
  }

  public final void showNotify() {
    collectGarbage();

    paused = false;
    // Keys held while the canvas was hidden are dropped, so none stay pressed.
    keyState = 0;

    // Music restarts only if sound or music-only is on, the saved index has music, and neither the
    // current nor the pending phase is 3.
    if ((GameUtil.soundOn || GameUtil.musicOnly) && GameUtil.hasMusic(sgStateBeforeBg)
        && LevelEngine.phase != 3 && LevelEngine.pendingPhase != 3) {
      GameUtil.selectMusic(sgStateBeforeBg);
    }

    if (GameScene.gameMode == 127 || InputState.stageType == 127) {
      sgKeyLast = 0;
    }
  }

  public final void sizeChanged(int w, int h) {
    // Only the displayed canvas updates the shared sizes; for example, 240 by 320 gives halves of
    // 120 and 160 and fixed-point sizes of 61440 and 81920.
    if (this == instance) {
      sgSizChgCnt++;

      SCREEN_W = w;
      SCREEN_W_HALF = SCREEN_W >> 1;
      SCREEN_H = h;
      SCREEN_H_HALF = SCREEN_H >> 1;

      SCREEN_WFP = SCREEN_W << 8;
      SCREEN_WFP_HALF = SCREEN_W_HALF << 8;
      SCREEN_HFP = SCREEN_H << 8;
      SCREEN_HFP_HALF = SCREEN_H_HALF << 8;
    }
  }

  public final void run() {
    try {
      try {
        Thread.sleep(500);
      } catch (InterruptedException e) {
      }

      // The loop waits until startGame has set instance, because renderFrame repaints through it.
      while (instance == null) {
        Thread.yield();
      }

      while (gameState != 5) {
        sgTickStart = System.currentTimeMillis();

        // Errors inside one tick are swallowed so that the loop keeps running.
        try {
          updateLogic();
          renderFrame();
        } catch (RuntimeException e) {
        } catch (Throwable t) {
        }

        // Aim for a fixed tick of 66 ms
        sgTickRest = 66 - (System.currentTimeMillis() - sgTickStart);
        // For example, a tick that took 20 ms sleeps 46 ms, and one that took 70 ms only yields.
        if (sgTickRest > 0) {
          try {
            Thread.sleep(sgTickRest);
          } catch (Exception e) {
          }
        } else {
          Thread.yield();
        }
      }
    } catch (Throwable t) {
    }

    try {
      // The MIDlet is shut down once state 5 ends the loop or an error escapes it.
      Atlantis.sInstance.destroyApp(true);
      Atlantis.sInstance.notifyDestroyed();
    } catch (Exception e) {
    }
  }

  public static final void clipToScreen(Graphics g) {
    g.setClip(0, 0, SCREEN_W, SCREEN_H);
  }

  private static void updateLogic() {
    // True when some key is held and keyState equals the value saved at the end of the previous
    // tick.
    keyJustPressed = keyState != 0 && keyState == sgKeyLast;

    // A queued state takes effect at the start of the tick.
    if (nextState != 0) {
      gameState = nextState;
      nextState = 0;
    }

    // nextState is 0 at this point, so prepareState runs on every tick in which neither scene has
    // a pending load.
    if (nextState == 0 && InputState.pendingLoad == 0 && GameScene.pendingLoad == 0) {
      prepareState();
    }

    if (!paused) {
      switch (gameState) {
        case 1:
          InputState.init();
          // State 1 runs once and then hands over to the input screen on the next tick.
          nextState = 2;
          break;
        case 2:
          InputState.update();
          break;
        case 3:
          GameScene.update();
      }
    }

    sgKeyLast = keyState;
    stateFrames++;
  }

  private static void renderFrame() {
    instance.repaint();
    // serviceRepaints waits until paint has finished, so each tick's frame is drawn before the
    // tick is timed.
    instance.serviceRepaints();
  }

  private static void renderState(Graphics g) {
    // While the level is in state 4, the loading screen replaces the scene.
    if (gameState == 3 && GameScene.levelState == 4) {
      drawLoadingScreen(g);
    } else {
      switch (gameState) {
        // States 1 and 4, and any unknown state, show the loading screen.
        case 1:
        case 4:
        default:
          renderLoading(g);
          drawLoadingScreen(g);
          break;
        case 2:
          InputState.render(InputState.stageType, g);
          break;
        case 3:
          GameScene.render(g);
      }
    }
  }

  private static void prepareState() {
    switch (gameState) {
      case 2:
        InputState.prepare();
        break;
      case 3:
        GameScene.prepare();
    }
  }

  public static final void setState(int newState) {
    // The frame counter restarts now, but the state itself changes at the next updateLogic.
    stateFrames = 0;
    nextState = (byte)newState;
  }

  public static final void requestExit() {
    // The run loop sees state 5 after the next tick applies it and then stops.
    nextState = 5;
  }

  private static void renderLoading(Graphics g) {
    drawLoadingScreen(g);
  }

  private static void drawLoadingScreen(Graphics g) {
    clipToScreen(g);
    g.setColor(13089414);
    g.fillRect(0, 0, SCREEN_W, SCREEN_H);
    g.setColor(0, 0, 0);
    // The BOTTOM anchor places the text just above the screen's centre.
    g.drawString("Please Wait...", SCREEN_W / 2, SCREEN_H / 2, Graphics.HCENTER | Graphics.BOTTOM);
  }

  public static final void collectGarbage() {
    System.gc();
  }
}
