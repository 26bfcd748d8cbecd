// Stand-in for the browser engine's channel listener: messages from the renderer.
package com.teamdev.jxbrowser.chromium.internal.ipc.events;

import com.teamdev.jxbrowser.chromium.internal.ipc.message.Message;

public interface ChannelListener {
  void onMessageReceived(Message message);
}
