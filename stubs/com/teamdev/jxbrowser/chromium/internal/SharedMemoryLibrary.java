// Stand-in for the browser engine's native library (macOS and Windows only): plain answers.
package com.teamdev.jxbrowser.chromium.internal;

public class SharedMemoryLibrary {

  private static final SharedMemoryLibrary INSTANCE = new SharedMemoryLibrary();

  public static SharedMemoryLibrary getInstance() {
    return INSTANCE;
  }

  public long getScreenId(long nsViewPtr) {
    return 0;
  }

  public boolean isCursorVisible() {
    return true;
  }
}
