package com.teamdev.jxbrowser.chromium.javafx.internal;

import com.teamdev.jxbrowser.chromium.EditorCommand;

import javafx.scene.input.KeyCode;

/**
 * Internal class, not part of the public API.
 */
public class MacShortcutsCommandFactory {

  /**
   * Returns the editor command of a Command shortcut, or null when the key has none.
   */
  public static EditorCommand create(KeyCode code) {
    switch (code) {
      case X:
        return EditorCommand.CUT;
      case C:
        return EditorCommand.COPY;
      case V:
        return EditorCommand.PASTE;
      case A:
        return EditorCommand.SELECT_ALL;
      case Z:
        return EditorCommand.UNDO;
      default:
        return null;
    }
  }
}
