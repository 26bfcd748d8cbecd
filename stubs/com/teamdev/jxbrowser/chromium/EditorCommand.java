// Stand-in for the browser engine's editor commands: the ones the views run.
package com.teamdev.jxbrowser.chromium;

public enum EditorCommand {
  CUT, COPY, PASTE, SELECT_ALL, UNDO
}
