/*
 * Holds helpers shared by the view tests: polling a condition until it holds, and filtering a
 * message log by type.
 */
package com.teamdev.jxbrowser.chromium;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teamdev.jxbrowser.chromium.internal.ipc.message.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * What the JavaFX and Swing view tests share.
 */
public final class ViewTests {

  public static void waitFor(Callable<Boolean> condition) throws Exception {
    // Polls every 20 ms and fails with "timed out" once 10 seconds pass without the condition
    // holding. An exception from the condition propagates immediately.
    long end = System.currentTimeMillis() + 10000;
    while (!condition.call()) {
      assertTrue(System.currentTimeMillis() < end, "timed out");
      Thread.sleep(20);
    }
  }

  /** The messages of the given type, in order. */
  public static <T> List<T> of(List<Message> messages, Class<T> type) {
    List<T> result = new ArrayList<T>();
    for (Message message : messages) {
      // isInstance also keeps messages of subclasses of the given type.
      if (type.isInstance(message)) {
        result.add(type.cast(message));
      }
    }
    return result;
  }
}
