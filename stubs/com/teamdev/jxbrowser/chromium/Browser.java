// Stand-in for the browser engine's Browser: no engine runs; it sets up an IPC, one Browser-type
// channel and the renderer stand-in behind that channel.
package com.teamdev.jxbrowser.chromium;

import com.teamdev.jxbrowser.chromium.events.DisposeEvent;
import com.teamdev.jxbrowser.chromium.events.DisposeListener;
import com.teamdev.jxbrowser.chromium.internal.ipc.Channel;
import com.teamdev.jxbrowser.chromium.internal.ipc.ChannelType;
import com.teamdev.jxbrowser.chromium.internal.ipc.IPC;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Browser {

  private final IPC ipc = new IPC();
  private final Channel channel = ipc.createChannel(ChannelType.Browser);
  private final List<DisposeListener<Browser>> disposeListeners =
      new CopyOnWriteArrayList<DisposeListener<Browser>>();
  private final List<EditorCommand> executedCommands = new ArrayList<EditorCommand>();

  IPC getIPC() {
    return ipc;
  }

  Channel getChannel() {
    return channel;
  }

  public void addDisposeListener(DisposeListener<Browser> listener) {
    disposeListeners.add(listener);
  }

  /**
   * Keeps the command; no page runs it.
   */
  public synchronized void executeCommand(long frameId, EditorCommand command, String value) {
    executedCommands.add(command);
  }

  public synchronized List<EditorCommand> getExecutedCommands() {
    return new ArrayList<EditorCommand>(executedCommands);
  }

  public void dispose() {
    for (DisposeListener<Browser> listener : disposeListeners) {
      listener.onDisposed(new DisposeEvent<Browser>(this));
    }
    ipc.removeChannel(channel);
  }
}
