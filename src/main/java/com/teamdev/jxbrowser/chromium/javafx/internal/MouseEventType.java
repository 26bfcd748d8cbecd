package com.teamdev.jxbrowser.chromium.javafx.internal;

/**
 * Internal enumeration, not part of the public API.
 */
public enum MouseEventType {
  /**
   * These numbers are the native codes returned by FXUtil.getNativeEventType, not the ordinals.
   */
  MOUSE_PRESSED(501),
  MOUSE_RELEASED(502),
  MOUSE_MOVED(503),
  MOUSE_ENTERED(504),
  MOUSE_EXITED(505),
  MOUSE_DRAGGED(506);

  private final int value;

  private MouseEventType(int value) {
    this.value = value;
  }

  public final int getValue() {
    return value;
  }
}
