/*
 * Converts JavaFX input events into integer event codes and modifier masks. Two static tables,
 * filled once when the class loads and only read after that, map mouse and key event types to
 * their enum codes. The modifier methods OR flag values together, and a helper finds the window
 * that holds a node.
 */
package com.teamdev.jxbrowser.chromium.javafx.internal;

import java.util.HashMap;
import java.util.Map;

import javafx.event.EventType;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.stage.Window;

/**
 * Internal class, not part of the public API.
 */
public class FXUtil {
  /**
   * Only six mouse event types have entries; clicks, for example, have none.
   */
  private static final Map<EventType<MouseEvent>, MouseEventType> mouseEventTypes =
          new HashMap<EventType<MouseEvent>, MouseEventType>();
  private static final Map<EventType<KeyEvent>, KeyEventType> keyEventTypes =
          new HashMap<EventType<KeyEvent>, KeyEventType>();

  static {
    mouseEventTypes.put(MouseEvent.MOUSE_PRESSED, MouseEventType.MOUSE_PRESSED);
    mouseEventTypes.put(MouseEvent.MOUSE_RELEASED, MouseEventType.MOUSE_RELEASED);
    mouseEventTypes.put(MouseEvent.MOUSE_MOVED, MouseEventType.MOUSE_MOVED);
    mouseEventTypes.put(MouseEvent.MOUSE_ENTERED, MouseEventType.MOUSE_ENTERED);
    mouseEventTypes.put(MouseEvent.MOUSE_EXITED, MouseEventType.MOUSE_EXITED);
    mouseEventTypes.put(MouseEvent.MOUSE_DRAGGED, MouseEventType.MOUSE_DRAGGED);

    keyEventTypes.put(KeyEvent.KEY_PRESSED, KeyEventType.KEY_PRESSED);
    keyEventTypes.put(KeyEvent.KEY_RELEASED, KeyEventType.KEY_RELEASED);
    keyEventTypes.put(KeyEvent.KEY_TYPED, KeyEventType.KEY_TYPED);
  }

  public static int getNativeEventType(MouseEvent event) {
    EventType eventType = event.getEventType();
    MouseEventType nativeType = mouseEventTypes.get(eventType);
    if (nativeType != null) {
      return nativeType.getValue();
    }
    // 0 marks an unmapped type such as MOUSE_CLICKED, because table keys are matched by exact
    // event type.
    return 0;
  }

  public static int getNativeEventType(KeyEvent event) {
    EventType eventType = event.getEventType();
    KeyEventType nativeType = keyEventTypes.get(eventType);
    if (nativeType != null) {
      return nativeType.getValue();
    }
    // Any key event type other than pressed, released or typed, such as the KEY_ANY supertype,
    // returns 0.
    return 0;
  }

  public static int getModifiers(KeyEvent event) {
    // Each held modifier adds its flag by bitwise OR. Shift plus Ctrl gives SHIFT_DOWN_MASK |
    // CTRL_DOWN_MASK, and no modifiers gives 0.
    int mask = 0;
    if (event.isShiftDown()) {
      mask = mask | KeyModifiers.SHIFT_DOWN_MASK.getValue();
    }
    if (event.isControlDown()) {
      mask = mask | KeyModifiers.CTRL_DOWN_MASK.getValue();
    }
    if (event.isAltDown()) {
      mask = mask | KeyModifiers.ALT_DOWN_MASK.getValue();
    }
    if (event.isMetaDown()) {
      mask = mask | KeyModifiers.META_DOWN_MASK.getValue();
    }
    return mask;
  }

  public static int getModifiers(ScrollEvent event) {
    // Builds the same four-flag mask as for key events, from the scroll event's modifier state.
    int mask = 0;
    if (event.isShiftDown()) {
      mask = mask | KeyModifiers.SHIFT_DOWN_MASK.getValue();
    }
    if (event.isControlDown()) {
      mask = mask | KeyModifiers.CTRL_DOWN_MASK.getValue();
    }
    if (event.isAltDown()) {
      mask = mask | KeyModifiers.ALT_DOWN_MASK.getValue();
    }
    if (event.isMetaDown()) {
      mask = mask | KeyModifiers.META_DOWN_MASK.getValue();
    }
    return mask;
  }

  public static int getModifiers(MouseEvent event) {
    int mask = 0;
    if (event.isShiftDown()) {
      mask = mask | KeyModifiers.SHIFT_DOWN_MASK.getValue();
    }
    if (event.isControlDown()) {
      mask = mask | KeyModifiers.CTRL_DOWN_MASK.getValue();
    }
    if (event.isAltDown()) {
      mask = mask | KeyModifiers.ALT_DOWN_MASK.getValue();
    }
    if (event.isMetaDown()) {
      mask = mask | KeyModifiers.META_DOWN_MASK.getValue();
    }
    // Unlike the key and scroll versions, mouse masks also include the buttons held. Dragging with
    // the left button while holding Shift sets both SHIFT_DOWN_MASK and LEFT_BUTTON_MASK.
    if (event.isPrimaryButtonDown()) {
      mask = mask | KeyModifiers.LEFT_BUTTON_MASK.getValue();
    }
    if (event.isMiddleButtonDown()) {
      mask = mask | KeyModifiers.MIDDLE_BUTTON_MASK.getValue();
    }
    if (event.isSecondaryButtonDown()) {
      mask = mask | KeyModifiers.RIGHT_BUTTON_MASK.getValue();
    }
    return mask;
  }

  public static Window getWindowForNode(Node node) {
    // Returns null for a null node, for a node not yet in a scene, and for a scene not yet shown
    // in a window.
    if (node != null) {
      Scene scene = node.getScene();
      if (scene != null) {
        return scene.getWindow();
      }
    }
    return null;
  }
}
