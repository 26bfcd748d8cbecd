// Stand-in for the browser engine's OnRenderViewGoneMessage.
package com.teamdev.jxbrowser.chromium.internal.ipc.message;

public class OnRenderViewGoneMessage extends Message {

  public OnRenderViewGoneMessage(int uid) {
    super(uid, MessageType.OnRenderViewGone);
  }
}
