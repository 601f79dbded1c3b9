/*
 * Stand-in for the handset maker's full-screen canvas, which no package registry serves. It is a
 * plain MIDP Canvas that hands each key code to KEYPRESSED and KEYRELEASED.
 */
package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

public abstract class FullCn extends Canvas {

  public abstract void KEYPRESSED(int keyCode);

  public abstract void KEYRELEASED(int keyCode);

  protected void keyPressed(int keyCode) {
    KEYPRESSED(keyCode);
  }

  protected void keyReleased(int keyCode) {
    KEYRELEASED(keyCode);
  }
}
