// Stand-in for the browser engine's ForwardMouseMessage: a mouse event for the page.
package com.teamdev.jxbrowser.chromium.internal.ipc.message;

public class ForwardMouseMessage extends Message {

  private final int eventType;
  private final int x;
  private final int y;
  private final int globalX;
  private final int globalY;
  private final int button;
  private final int clickCount;
  private final int modifiers;

  public ForwardMouseMessage(int uid, int eventType, int x, int y, int globalX, int globalY,
      int windowX, int windowY, int button, int clickCount, long when, int modifiers) {
    super(uid, MessageType.ForwardMouse);
    this.eventType = eventType;
    this.x = x;
    this.y = y;
    this.globalX = globalX;
    this.globalY = globalY;
    this.button = button;
    this.clickCount = clickCount;
    this.modifiers = modifiers;
  }

  public int getEventType() {
    return eventType;
  }

  public int getX() {
    return x;
  }

  public int getY() {
    return y;
  }

  public int getGlobalX() {
    return globalX;
  }

  public int getGlobalY() {
    return globalY;
  }

  public int getButton() {
    return button;
  }

  public int getClickCount() {
    return clickCount;
  }

  public int getModifiers() {
    return modifiers;
  }
}
