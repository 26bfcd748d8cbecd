// Stand-in for the browser engine's environment checks, read from system properties at each call.
package com.teamdev.jxbrowser.chromium.internal;

public class Environment {

  public static boolean isWindows() {
    return System.getProperty("os.name", "").startsWith("Windows");
  }

  public static boolean isMac() {
    return System.getProperty("os.name", "").startsWith("Mac");
  }

  public static boolean isJRE6() {
    return System.getProperty("java.version", "").startsWith("1.6");
  }

  public static boolean isJRE7() {
    return System.getProperty("java.version", "").startsWith("1.7");
  }

  public static boolean isJRE8() {
    return System.getProperty("java.version", "").startsWith("1.8");
  }
}
