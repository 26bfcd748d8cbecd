package com.teamdev.jxbrowser.chromium.javafx.internal;

/**
 * Internal enumeration, not part of the public API.
 */
public enum KeyEventType {
  /**
   * The native codes returned by FXUtil.getNativeEventType, the same ids the Swing view sends.
   */
  KEY_TYPED(400),
  KEY_PRESSED(401),
  KEY_RELEASED(402);

  private final int value;

  private KeyEventType(int value) {
    this.value = value;
  }

  public final int getValue() {
    return value;
  }
}
