// Stand-in for the browser engine's OnShowPopupWidgetMessage: a popup page on another channel.
package com.teamdev.jxbrowser.chromium.internal.ipc.message;

import java.awt.Rectangle;

public class OnShowPopupWidgetMessage extends Message {

  private final int channelId;
  private final Rectangle popupBounds;

  public OnShowPopupWidgetMessage(int uid, int channelId, Rectangle popupBounds) {
    super(uid, MessageType.OnShowPopupWidget);
    this.channelId = channelId;
    this.popupBounds = popupBounds;
  }

  public int getChannelId() {
    return channelId;
  }

  public Rectangle getPopupBounds() {
    return popupBounds;
  }
}
