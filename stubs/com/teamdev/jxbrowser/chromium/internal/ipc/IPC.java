// Stand-in for the browser engine's IPC: channels by id and type, delivered on its own thread.
// Channels are made and removed here by the stand-ins instead of a browser process.
package com.teamdev.jxbrowser.chromium.internal.ipc;

import com.teamdev.jxbrowser.chromium.internal.ipc.events.IPCChannelListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class IPC {

  private static final long WAIT_MILLIS = 5000;

  private final List<Channel> channels = new ArrayList<Channel>();
  private final List<IPCChannelListener> listeners =
      new CopyOnWriteArrayList<IPCChannelListener>();
  private final ExecutorService thread = Executors.newSingleThreadExecutor(new ThreadFactory() {
    @Override
    public Thread newThread(Runnable runnable) {
      Thread thread = new Thread(runnable, "IPC");
      thread.setDaemon(true);
      return thread;
    }
  });
  private int lastChannelId;

  public synchronized Channel createChannel(ChannelType type) {
    Channel channel = new Channel(this, ++lastChannelId, type);
    channels.add(channel);
    notifyAll();
    return channel;
  }

  /**
   * Closes the channel and tells the listeners, on the IPC thread.
   */
  public void removeChannel(final Channel channel) {
    synchronized (this) {
      if (!channels.remove(channel)) {
        return;
      }
      channel.close();
    }
    execute(new Runnable() {
      @Override
      public void run() {
        for (IPCChannelListener listener : listeners) {
          listener.onChannelRemoved(channel);
        }
      }
    });
  }

  public boolean hasChannel(int channelId, ChannelType type) {
    return getChannel(channelId, type) != null;
  }

  public synchronized Channel getChannel(int channelId, ChannelType type) {
    for (Channel channel : channels) {
      if (channel.getChannelId() == channelId && channel.getType() == type) {
        return channel;
      }
    }
    return null;
  }

  /**
   * Waits a bounded time for the channel to be made.
   */
  public synchronized void waitChannel(int channelId, ChannelType type) {
    long end = System.currentTimeMillis() + WAIT_MILLIS;
    try {
      for (long left = WAIT_MILLIS; left > 0 && getChannel(channelId, type) == null;
          left = end - System.currentTimeMillis()) {
        wait(left);
      }
    } catch (InterruptedException ignored) {
    }
  }

  public void addIPCChannelListener(IPCChannelListener listener) {
    listeners.add(listener);
  }

  public void removeIPCChannelListener(IPCChannelListener listener) {
    listeners.remove(listener);
  }

  public List<IPCChannelListener> getIPCChannelListeners() {
    return new ArrayList<IPCChannelListener>(listeners);
  }

  void execute(Runnable task) {
    thread.execute(task);
  }
}
