// Stand-in for the browser engine's DisposePopupMessage.
package com.teamdev.jxbrowser.chromium.internal.ipc.message;

public class DisposePopupMessage extends Message {

  public DisposePopupMessage(int uid) {
    super(uid, MessageType.DisposePopup);
  }
}
