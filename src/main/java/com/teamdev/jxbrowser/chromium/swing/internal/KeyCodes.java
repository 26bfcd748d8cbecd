package com.teamdev.jxbrowser.chromium.swing.internal;

import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps AWT key codes to the Windows virtual-key codes the engine takes. Both are equal for
 * letters, digits, function keys, arrows and most others; only the keys listed here differ.
 */
public class KeyCodes {

  private static final Map<Integer, Integer> nativeCodes = new HashMap<Integer, Integer>();

  static {
    int[][] pairs = {
        {KeyEvent.VK_ENTER, 0x0D},
        {KeyEvent.VK_DELETE, 0x2E},
        {KeyEvent.VK_INSERT, 0x2D},
        {KeyEvent.VK_PRINTSCREEN, 0x2C},
        {KeyEvent.VK_HELP, 0x2F},
        {KeyEvent.VK_META, 0x5B},
        {KeyEvent.VK_WINDOWS, 0x5B},
        {KeyEvent.VK_CONTEXT_MENU, 0x5D},
        {KeyEvent.VK_SEMICOLON, 0xBA},
        {KeyEvent.VK_EQUALS, 0xBB},
        {KeyEvent.VK_COMMA, 0xBC},
        {KeyEvent.VK_MINUS, 0xBD},
        {KeyEvent.VK_PERIOD, 0xBE},
        {KeyEvent.VK_SLASH, 0xBF},
        {KeyEvent.VK_BACK_QUOTE, 0xC0},
        {KeyEvent.VK_OPEN_BRACKET, 0xDB},
        {KeyEvent.VK_BACK_SLASH, 0xDC},
        {KeyEvent.VK_CLOSE_BRACKET, 0xDD},
        {KeyEvent.VK_QUOTE, 0xDE},
        {KeyEvent.VK_KP_UP, 0x26},
        {KeyEvent.VK_KP_DOWN, 0x28},
        {KeyEvent.VK_KP_LEFT, 0x25},
        {KeyEvent.VK_KP_RIGHT, 0x27}
    };
    for (int[] pair : pairs) {
      nativeCodes.put(pair[0], pair[1]);
    }
    // F13 to F24 follow F12 in the native numbering.
    for (int i = 0; i < 12; i++) {
      nativeCodes.put(KeyEvent.VK_F13 + i, 0x7C + i);
    }
  }

  public int toNativeKeyCode(int keyCode) {
    Integer nativeCode = nativeCodes.get(keyCode);
    return nativeCode != null ? nativeCode : keyCode;
  }
}
