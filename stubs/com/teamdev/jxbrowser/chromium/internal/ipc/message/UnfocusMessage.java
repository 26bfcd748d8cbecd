// Stand-in for the browser engine's UnfocusMessage.
package com.teamdev.jxbrowser.chromium.internal.ipc.message;

public class UnfocusMessage extends Message {

  public UnfocusMessage(int uid) {
    super(uid, MessageType.Unfocus);
  }
}
