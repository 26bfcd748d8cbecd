// Stand-in for the browser engine's OnTakeFocusMessage: focus leaves the page.
package com.teamdev.jxbrowser.chromium.internal.ipc.message;

public class OnTakeFocusMessage extends Message {

  private final boolean reverse;

  public OnTakeFocusMessage(int uid, boolean reverse) {
    super(uid, MessageType.OnTakeFocus);
    this.reverse = reverse;
  }

  public boolean isReverse() {
    return reverse;
  }
}
