package com.teamdev.jxbrowser.chromium.swing;

import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.events.DisposeEvent;
import com.teamdev.jxbrowser.chromium.events.DisposeListener;
import com.teamdev.jxbrowser.chromium.internal.ReflectionUtil;
import com.teamdev.jxbrowser.chromium.internal.ipc.Channel;
import com.teamdev.jxbrowser.chromium.internal.ipc.IPC;
import com.teamdev.jxbrowser.chromium.swing.internal.WidgetView;

/**
 * A Swing view bound to one browser. Its IPC and channel come from that browser, and disposing
 * the browser disposes the view.
 */
public class BrowserView extends WidgetView {

  private final Browser browser;

  public BrowserView(Browser browser) {
    // The browser's IPC and channel accessors are invoked reflectively.
    super((IPC) ReflectionUtil.invokeMethod(browser, "getIPC"),
          (Channel) ReflectionUtil.invokeMethod(browser, "getChannel"));
    this.browser = browser;
    this.browser.addDisposeListener(new DisposeListener<Browser>() {
      @Override
      public void onDisposed(DisposeEvent<Browser> event) {
        BrowserView.this.dispose();
      }
    });
  }

  public Browser getBrowser() {
    return browser;
  }
}
