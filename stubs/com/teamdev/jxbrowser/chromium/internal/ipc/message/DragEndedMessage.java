// Stand-in for the browser engine's DragEndedMessage.
package com.teamdev.jxbrowser.chromium.internal.ipc.message;

public class DragEndedMessage extends Message {

  public DragEndedMessage(int uid) {
    super(uid, MessageType.DragEnded);
  }

  public DragEndedMessage(int uid, int x, int y, int globalX, int globalY, int operation) {
    super(uid, MessageType.DragEnded);
  }
}
