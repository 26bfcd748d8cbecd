package com.teamdev.jxbrowser.chromium.javafx.internal;

/**
 * Internal enumeration, not part of the public API.
 */
public enum KeyModifiers {
  /**
   * The java.awt.event.InputEvent *_DOWN_MASK values, the same masks the Swing view sends.
   */
  SHIFT_DOWN_MASK(64),
  CTRL_DOWN_MASK(128),
  META_DOWN_MASK(256),
  ALT_DOWN_MASK(512),
  LEFT_BUTTON_MASK(1024),
  MIDDLE_BUTTON_MASK(2048),
  RIGHT_BUTTON_MASK(4096);

  private final int value;

  private KeyModifiers(int value) {
    this.value = value;
  }

  public final int getValue() {
    return value;
  }
}
