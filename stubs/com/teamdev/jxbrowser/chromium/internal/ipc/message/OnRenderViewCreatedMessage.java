// Stand-in for the browser engine's OnRenderViewCreatedMessage.
package com.teamdev.jxbrowser.chromium.internal.ipc.message;

public class OnRenderViewCreatedMessage extends Message {

  public OnRenderViewCreatedMessage(int uid) {
    super(uid, MessageType.OnRenderViewCreated);
  }
}
