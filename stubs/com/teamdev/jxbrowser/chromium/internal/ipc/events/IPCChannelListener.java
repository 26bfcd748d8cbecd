// Stand-in for the browser engine's IPC listener: channel removal.
package com.teamdev.jxbrowser.chromium.internal.ipc.events;

import com.teamdev.jxbrowser.chromium.internal.ipc.Channel;

public interface IPCChannelListener {
  void onChannelRemoved(Channel channel);
}
