// Stand-in for the browser engine's OnGetParentForWindowlessPluginMessage; the view answers with
// the native window handle.
package com.teamdev.jxbrowser.chromium.internal.ipc.message;

public class OnGetParentForWindowlessPluginMessage extends Message {

  private long handle;

  public OnGetParentForWindowlessPluginMessage(int uid) {
    super(uid, MessageType.OnGetParentForWindowlessPlugin);
  }

  public long getHandle() {
    return handle;
  }

  public void setHandle(long handle) {
    this.handle = handle;
  }
}
