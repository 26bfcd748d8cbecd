// Stand-in for the browser engine's OnTooltipChangeMessage.
package com.teamdev.jxbrowser.chromium.internal.ipc.message;

public class OnTooltipChangeMessage extends Message {

  private final String tooltipText;

  public OnTooltipChangeMessage(int uid, String tooltipText) {
    super(uid, MessageType.OnTooltipChange);
    this.tooltipText = tooltipText;
  }

  public String getTooltipText() {
    return tooltipText;
  }
}
