// Stand-in for the browser engine's ScreenChangedMessage (macOS).
package com.teamdev.jxbrowser.chromium.internal.ipc.message;

public class ScreenChangedMessage extends Message {

  private final long screenId;

  public ScreenChangedMessage(int uid, long screenId) {
    super(uid, MessageType.ScreenChanged);
    this.screenId = screenId;
  }
}
