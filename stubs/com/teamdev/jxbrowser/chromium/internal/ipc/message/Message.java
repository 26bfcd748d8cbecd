// Stand-in for the browser engine's IPC message.
package com.teamdev.jxbrowser.chromium.internal.ipc.message;

public abstract class Message {

  private final int uid;
  private final MessageType type;

  protected Message(int uid, MessageType type) {
    this.uid = uid;
    this.type = type;
  }

  public MessageType getType() {
    return type;
  }
}
