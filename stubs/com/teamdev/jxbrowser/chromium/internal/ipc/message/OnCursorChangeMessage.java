// Stand-in for the browser engine's OnCursorChangeMessage; custom cursors carry BGRA pixels.
package com.teamdev.jxbrowser.chromium.internal.ipc.message;

public class OnCursorChangeMessage extends Message {

  private final int cursorType;
  private final byte[] pixels;
  private final int width;
  private final int height;

  public OnCursorChangeMessage(int uid, int cursorType, byte[] pixels, int width, int height) {
    super(uid, MessageType.OnCursorChange);
    this.cursorType = cursorType;
    this.pixels = pixels;
    this.width = width;
    this.height = height;
  }

  public int getCursorType() {
    return cursorType;
  }

  public byte[] getPixels() {
    return pixels;
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }
}
