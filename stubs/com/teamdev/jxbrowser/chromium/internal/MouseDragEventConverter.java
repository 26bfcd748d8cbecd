// Stand-in for the browser engine's touch converter: turns Windows touch drags into wheel events.
package com.teamdev.jxbrowser.chromium.internal;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.ArrayList;
import java.util.List;

public class MouseDragEventConverter {

  private Point last;

  /**
   * One wheel event per vertical move since the last drag event; a move up scrolls down.
   */
  public List<MouseWheelEvent> getMouseWheelEvents(MouseEvent event) {
    List<MouseWheelEvent> events = new ArrayList<MouseWheelEvent>();
    if (last != null && last.y != event.getY()) {
      int delta = last.y - event.getY();
      events.add(new MouseWheelEvent(event.getComponent(), MouseEvent.MOUSE_WHEEL,
          event.getWhen(), event.getModifiersEx(), event.getX(), event.getY(), 0, false,
          MouseWheelEvent.WHEEL_UNIT_SCROLL, Math.abs(delta), delta > 0 ? 1 : -1));
    }
    last = event.getPoint();
    return events;
  }

  public void reset() {
    last = null;
  }
}
