// Stand-in for the browser engine's IPC channel. What the view sends is kept for its callers to
// read and goes to the channel's renderer stand-in; both the renderer's work and post, which
// delivers a renderer message to the listeners, run on the IPC thread.
package com.teamdev.jxbrowser.chromium.internal.ipc;

import com.teamdev.jxbrowser.chromium.LoggerProvider;
import com.teamdev.jxbrowser.chromium.internal.ipc.events.ChannelListener;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

public class Channel {

  private final IPC ipc;
  private final int channelId;
  private final ChannelType type;
  private final Renderer renderer;
  private final List<ChannelListener> listeners = new CopyOnWriteArrayList<ChannelListener>();
  private final List<Message> sentMessages = new ArrayList<Message>();
  private volatile boolean closed;

  Channel(IPC ipc, int channelId, ChannelType type) {
    this.ipc = ipc;
    this.channelId = channelId;
    this.type = type;
    this.renderer = new Renderer(this);
  }

  public int getChannelId() {
    return channelId;
  }

  public ChannelType getType() {
    return type;
  }

  public boolean isClosed() {
    return closed;
  }

  void close() {
    closed = true;
  }

  IPC getIPC() {
    return ipc;
  }

  public void addChannelListener(ChannelListener listener) {
    listeners.add(listener);
  }

  public void send(final Message message) {
    synchronized (sentMessages) {
      sentMessages.add(message);
    }
    ipc.execute(new Runnable() {
      @Override
      public void run() {
        renderer.onMessage(message);
      }
    });
  }

  public List<Message> getSentMessages() {
    synchronized (sentMessages) {
      return new ArrayList<Message>(sentMessages);
    }
  }

  /**
   * A listener that throws is logged, and delivery goes on.
   */
  public void post(final Message message) {
    ipc.execute(new Runnable() {
      @Override
      public void run() {
        for (ChannelListener listener : listeners) {
          try {
            listener.onMessageReceived(message);
          } catch (Throwable e) {
            LoggerProvider.getIPCLogger().log(Level.WARNING, "Listener failed", e);
          }
        }
      }
    });
  }
}
