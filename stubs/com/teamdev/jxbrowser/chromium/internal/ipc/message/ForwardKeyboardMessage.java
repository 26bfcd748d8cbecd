// Stand-in for the browser engine's ForwardKeyboardMessage: a key event for the page.
package com.teamdev.jxbrowser.chromium.internal.ipc.message;

public class ForwardKeyboardMessage extends Message {

  private final int eventType;
  private final int nativeKeyCode;
  private final char keyChar;
  private final int modifiers;

  public ForwardKeyboardMessage(int uid, int eventType, int nativeKeyCode, boolean systemKey,
      char keyChar, long when, int modifiers) {
    super(uid, MessageType.ForwardKeyboard);
    this.eventType = eventType;
    this.nativeKeyCode = nativeKeyCode;
    this.keyChar = keyChar;
    this.modifiers = modifiers;
  }

  public int getEventType() {
    return eventType;
  }

  public int getNativeKeyCode() {
    return nativeKeyCode;
  }

  public char getKeyChar() {
    return keyChar;
  }

  public int getModifiers() {
    return modifiers;
  }
}
