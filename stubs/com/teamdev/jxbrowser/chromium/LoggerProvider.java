// Stand-in for the browser engine's loggers.
package com.teamdev.jxbrowser.chromium;

import java.util.logging.Logger;

public class LoggerProvider {

  public static Logger getBrowserLogger() {
    return Logger.getLogger("chromium.browser");
  }

  public static Logger getIPCLogger() {
    return Logger.getLogger("chromium.ipc");
  }
}
