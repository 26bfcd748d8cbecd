/*
 * Creates a new KeyCodes on each call; the mapping table they use is static and shared.
 */
package com.teamdev.jxbrowser.chromium.swing.internal;

public class KeyCodesFactory {

  public static KeyCodes create() {
    return new KeyCodes();
  }
}
