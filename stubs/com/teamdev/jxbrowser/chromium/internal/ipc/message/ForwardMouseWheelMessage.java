// Stand-in for the browser engine's ForwardMouseWheelMessage: a wheel event for the page.
package com.teamdev.jxbrowser.chromium.internal.ipc.message;

public class ForwardMouseWheelMessage extends Message {

  private final int wheelDelta;
  private final int eventType;

  public ForwardMouseWheelMessage(int uid, int x, int y, int absoluteX, int absoluteY,
      int globalX, int globalY, int scrollType, int wheelDeltaX, int wheelDelta, long when,
      int modifiers, boolean preciseDeltas, int eventType) {
    super(uid, MessageType.ForwardMouseWheel);
    this.wheelDelta = wheelDelta;
    this.eventType = eventType;
  }

  public int getWheelDelta() {
    return wheelDelta;
  }

  public int getEventType() {
    return eventType;
  }
}
