/*
 * Shows a browser popup as a heavyweight Swing popup that holds a second WidgetView bound to the
 * popup's Browser IPC channel. show() obtains that channel, places the popup at the given bounds
 * offset by the widget's screen position, and attaches listeners. It then shows the popup on the
 * event thread. When the widget stops showing, its window moves or the window loses focus,
 * dispose() runs, which sends DisposePopupMessage while the channel is open and detaches the
 * listeners. The popup is hidden only once the channel is removed, and entering is then re-enabled
 * on the widget.
 */
package com.teamdev.jxbrowser.chromium.swing.internal;

import com.teamdev.jxbrowser.chromium.internal.ipc.Channel;
import com.teamdev.jxbrowser.chromium.internal.ipc.ChannelType;
import com.teamdev.jxbrowser.chromium.internal.ipc.IPC;
import com.teamdev.jxbrowser.chromium.internal.ipc.events.IPCChannelAdapter;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.DisposePopupMessage;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.MessageUIDGenerator;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.Method;

import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingUtilities;

public class PopupView {

  private final int channelId;
  final WidgetView widget;
  private final Rectangle bounds;
  private final PopupWindowListener windowListener;
  private final PopupComponentListener componentListener;
  private final PopupHierarchyListener hierarchyListener;
  /**
   * Set in show() and read later by the event-thread runnables.
   */
  Popup popup;
  private Channel channel;
  /**
   * Remembered so that dispose() unregisters from the same window show() registered with.
   */
  private Window window;

  public PopupView(WidgetView widget, int channelId, Rectangle bounds) {
    this.widget = widget;
    this.channelId = channelId;
    this.bounds = bounds;
    windowListener = new PopupWindowListener();
    componentListener = new PopupComponentListener();
    hierarchyListener = new PopupHierarchyListener();
  }

  /**
   * Can run several times because more than one listener may fire. The message is sent only while
   * the channel is open, and removing listeners a second time has no effect in AWT.
   */
  public void dispose() {
    if (channel != null && !channel.isClosed()) {
      channel.send(new DisposePopupMessage(MessageUIDGenerator.generate()));
    }
    widget.removeHierarchyListener(hierarchyListener);
    // The window that show() listened to, even if the widget has since left it.
    if (window != null) {
      window.removeComponentListener(componentListener);
      window.removeWindowFocusListener(windowListener);
    }
  }

  public void show() {
    final IPC ipc = widget.getIPC();
    // If no Browser channel with this id is registered yet, waitChannel is called first. A null
    // channel then abandons show() before any popup or listener is created.
    if (!ipc.hasChannel(channelId, ChannelType.Browser)) {
      ipc.waitChannel(channelId, ChannelType.Browser);
    }
    channel = ipc.getChannel(channelId, ChannelType.Browser);
    if (channel == null) {
      return;
    }
    final Channel browserChannel = channel;
    WidgetView view = new WidgetView(ipc, channel);
    view.setPreferredSize(bounds.getSize());
    // Translate from browser into screen coordinates.
    Point loc = widget.getLocationOnScreen();
    // For example, bounds at (10, 40) with the widget on screen at (200, 100) give (210, 140).
    int x = bounds.x + loc.x;
    int y = bounds.y + loc.y;
    try {
      PopupFactory sharedInstance = PopupFactory.getSharedInstance();
      Class c = sharedInstance.getClass();
      // Climbs from the shared factory's runtime class up to PopupFactory so that its private
      // getHeavyWeightPopup can be invoked, which forces a heavyweight popup. Any reflective
      // failure is rethrown unchecked.
      while (!c.isAssignableFrom(PopupFactory.class)) {
        c = c.getSuperclass();
      }
      Method method = c.getDeclaredMethod("getHeavyWeightPopup", Component.class, Component.class,
          Integer.TYPE, Integer.TYPE);
      method.setAccessible(true);
      popup = (Popup) method.invoke(sharedInstance, widget, view, x, y);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    widget.addHierarchyListener(hierarchyListener);
    window = SwingUtilities.getWindowAncestor(widget);
    if (window != null) {
      window.addComponentListener(componentListener);
      window.addWindowFocusListener(windowListener);
    }
    // Reacts only to removal of the Browser channel with this popup's id, and unregisters itself
    // on the first match.
    ipc.addIPCChannelListener(new IPCChannelAdapter() {
      @Override
      public void onChannelRemoved(Channel channel) {
        boolean isBrowser = channel.getType() == ChannelType.Browser;
        boolean isTarget = channel.getChannelId() == browserChannel.getChannelId();
        if (isTarget && isBrowser) {
          ipc.removeIPCChannelListener(this);
          SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
              popup.hide();
              widget.setSuppressEnter(false);
            }
          });
        }
      }
    });
    // Enter suppression starts just before the popup appears and is cleared after it hides.
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        widget.setSuppressEnter(true);
        popup.show();
      }
    });
  }

  /**
   * Disposes when a SHOWING_CHANGED event leaves the widget not showing.
   */
  final class PopupHierarchyListener implements HierarchyListener {

    private PopupView popupView = PopupView.this;

    @Override
    public void hierarchyChanged(HierarchyEvent e) {
      if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) {
        if (!popupView.widget.isShowing()) {
          popupView.dispose();
        }
      }
    }

  }

  /**
   * Any move of the owning window disposes the popup.
   */
  final class PopupComponentListener extends ComponentAdapter {

    private PopupView popupView = PopupView.this;

    @Override
    public void componentMoved(ComponentEvent e) {
      popupView.dispose();
    }

  }

  /**
   * The owning window losing focus disposes the popup.
   */
  final class PopupWindowListener extends WindowAdapter {

    private PopupView popupView = PopupView.this;

    @Override
    public void windowLostFocus(WindowEvent e) {
      popupView.dispose();
    }

  }

}
