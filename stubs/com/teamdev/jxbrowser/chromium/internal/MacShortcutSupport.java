// Stand-in for the browser engine's macOS shortcut hook.
package com.teamdev.jxbrowser.chromium.internal;

public interface MacShortcutSupport<T> {
  void handleKeyPress(T event);
}
