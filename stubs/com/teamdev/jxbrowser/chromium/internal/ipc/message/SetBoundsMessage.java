// Stand-in for the browser engine's SetBoundsMessage: the view's size.
package com.teamdev.jxbrowser.chromium.internal.ipc.message;

import java.awt.Rectangle;

public class SetBoundsMessage extends Message {

  private final Rectangle bounds;

  public SetBoundsMessage(int uid, Rectangle bounds) {
    super(uid, MessageType.SetBounds);
    this.bounds = bounds;
  }

  public Rectangle getBounds() {
    return bounds;
  }
}
