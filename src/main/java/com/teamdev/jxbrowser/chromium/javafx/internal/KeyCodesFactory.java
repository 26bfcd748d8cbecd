package com.teamdev.jxbrowser.chromium.javafx.internal;

/**
 * Internal class, not part of the public API.
 */
public class KeyCodesFactory {

  public static KeyCodes create() {
    return new KeyCodes();
  }
}
