/*
 * Shows a Browser in a JavaFX node by passing the browser's IPC link and channel to the WidgetView
 * base, and ties the view's life to the browser's. On Mac, a nested handler turns Meta key
 * shortcuts into editor commands that it runs on the browser.
 */
package com.teamdev.jxbrowser.chromium.javafx;

import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.EditorCommand;
import com.teamdev.jxbrowser.chromium.events.DisposeEvent;
import com.teamdev.jxbrowser.chromium.events.DisposeListener;
import com.teamdev.jxbrowser.chromium.internal.Environment;
import com.teamdev.jxbrowser.chromium.internal.MacShortcutSupport;
import com.teamdev.jxbrowser.chromium.internal.ReflectionUtil;
import com.teamdev.jxbrowser.chromium.internal.ipc.Channel;
import com.teamdev.jxbrowser.chromium.internal.ipc.IPC;
import com.teamdev.jxbrowser.chromium.javafx.internal.MacShortcutsCommandFactory;
import com.teamdev.jxbrowser.chromium.javafx.internal.WidgetView;

import javafx.scene.input.KeyEvent;

public class BrowserView extends WidgetView {

  private final Browser browser;

  public BrowserView(Browser browser) {
    // The browser's IPC and channel accessors are invoked reflectively.
    super((IPC) ReflectionUtil.invokeMethod(browser, "getIPC"),
          (Channel) ReflectionUtil.invokeMethod(browser, "getChannel"));
    if (Environment.isMac()) {
      setMacShortcutSupport(new MacShortcuts());
    }
    this.browser = browser;
    // Disposing the browser also disposes this view, so the view's life ends with its browser's.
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

  final class MacShortcuts implements MacShortcutSupport {
    private BrowserView view;

    private MacShortcuts() { view = BrowserView.this; }

    @Override
    public void handleKeyPress(Object obj) {
      KeyEvent event = (KeyEvent) obj;
      // Only Meta-modified presses are handled; a key code for which the factory returns no
      // command is ignored.
      if (event.isMetaDown()) {
        EditorCommand command = MacShortcutsCommandFactory.create(event.getCode());
        if (command != null) {
          view.browser.executeCommand(-2L, command, null);
        }
      }
    }
  }
}
