package com.teamdev.jxbrowser.chromium.javafx.internal;

/**
 * Internal enumeration, not part of the public API.
 */
public enum MouseButtonType {
  /**
   * The button numbers the Swing view sends.
   */
  NOBUTTON(0),
  PRIMARY(1),
  MIDDLE(2),
  SECONDARY(3);

  private final int value;

  private MouseButtonType(int value) {
    this.value = value;
  }

  public final int getValue() {
    return value;
  }
}
