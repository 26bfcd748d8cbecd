package com.teamdev.jxbrowser.chromium.javafx.internal;

import javafx.scene.input.KeyCode;

/**
 * Internal class, not part of the public API.
 */
public class KeyCodes {

  private final com.teamdev.jxbrowser.chromium.swing.internal.KeyCodes codes =
      new com.teamdev.jxbrowser.chromium.swing.internal.KeyCodes();

  /**
   * JavaFX key codes are the AWT ones, so the Swing table serves here too.
   */
  public int toNativeKeyCode(KeyCode keyCode) {
    return codes.toNativeKeyCode(keyCode.getCode());
  }
}
