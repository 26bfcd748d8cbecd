// Stand-in for the browser engine's empty IPC listener.
package com.teamdev.jxbrowser.chromium.internal.ipc.events;

import com.teamdev.jxbrowser.chromium.internal.ipc.Channel;

public abstract class IPCChannelAdapter implements IPCChannelListener {

  @Override
  public void onChannelRemoved(Channel channel) {
  }
}
