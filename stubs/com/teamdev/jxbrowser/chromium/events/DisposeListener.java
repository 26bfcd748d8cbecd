// Stand-in for the browser engine's dispose listener.
package com.teamdev.jxbrowser.chromium.events;

public interface DisposeListener<T> {
  void onDisposed(DisposeEvent<T> event);
}
