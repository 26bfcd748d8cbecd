// Stand-in for the browser engine's dispose event.
package com.teamdev.jxbrowser.chromium.events;

public class DisposeEvent<T> {

  private final T source;

  public DisposeEvent(T source) {
    this.source = source;
  }
}
