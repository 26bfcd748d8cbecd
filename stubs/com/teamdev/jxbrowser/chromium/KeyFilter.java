// Stand-in for the browser engine's key filter: true stops the event.
package com.teamdev.jxbrowser.chromium;

public interface KeyFilter<T> {
  boolean filter(T event);
}
