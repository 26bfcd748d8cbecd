// Stand-in for the browser engine's FocusMessage.
package com.teamdev.jxbrowser.chromium.internal.ipc.message;

public class FocusMessage extends Message {

  public FocusMessage(int uid) {
    super(uid, MessageType.Focus);
  }
}
