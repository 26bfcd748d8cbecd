/*
 * Shows a second browser channel as a popup placed over an owner WidgetView, and removes it again.
 * show looks up the channel, registers a channel-removal listener, and then builds and opens the
 * JavaFX Popup on the FX thread. dispose sends a dispose message over the channel and then, on the
 * FX thread, hides the popup and detaches its listeners from the owner window. Loss of window
 * focus or a window move triggers dispose.
 */
package com.teamdev.jxbrowser.chromium.javafx.internal;

import com.teamdev.jxbrowser.chromium.internal.ipc.Channel;
import com.teamdev.jxbrowser.chromium.internal.ipc.ChannelType;
import com.teamdev.jxbrowser.chromium.internal.ipc.IPC;
import com.teamdev.jxbrowser.chromium.internal.ipc.events.IPCChannelAdapter;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.DisposePopupMessage;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.MessageUIDGenerator;

import java.awt.Rectangle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Point2D;
import javafx.scene.Scene;
import javafx.scene.layout.StackPane;
import javafx.stage.Popup;
import javafx.stage.Window;

/**
 * Internal class, not part of the public API.
 */
public class PopupView {
  /**
   * This is the owner widget; show's task sets it ready when the popup opens, and it is set not
   * ready when the channel is removed.
   */
  final WidgetView widget;
  /**
   * It is written and read only on the FX thread, by show's task and the hide tasks.
   */
  Popup popup;
  private final int channelId;
  /**
   * Its x and y are offsets from the owner widget's screen position, and its width and height set
   * the minimum size of the popup content.
   */
  private final Rectangle bounds;
  private final PositionListener positionListener;
  private final FocusListener focusListener;
  private Channel channel;

  public PopupView(final WidgetView widget, final int channelId, final Rectangle bounds) {
    this.widget = widget;
    this.channelId = channelId;
    this.bounds = bounds;
    this.focusListener = new FocusListener();
    this.positionListener = new PositionListener();
  }

  public void dispose() {
    // The message is sent only while the channel is open; until show has found the channel, the
    // field is null and nothing is sent.
    if (channel != null && !channel.isClosed()) {
      channel.send(new DisposePopupMessage(MessageUIDGenerator.generate()));
    }
    Platform.runLater(
            new Runnable() {
              @Override
              public void run() {
                // No popup exists when the owner had no window as show's task ran.
                if (popup != null) {
                  popup.hide();
                }
                Scene fxScene = widget.getScene();
                if (fxScene != null) {
                  Window fxWindow = fxScene.getWindow();
                  if (fxWindow != null) {
                    fxWindow.focusedProperty().removeListener(focusListener);
                    fxWindow.yProperty().removeListener(positionListener);
                    fxWindow.xProperty().removeListener(positionListener);
                  }
                }
              }
            });
  }

  public void show() {
    final IPC ipc = widget.getIPC();
    if (!ipc.hasChannel(channelId, ChannelType.Browser)) {
      ipc.waitChannel(channelId, ChannelType.Browser);
    }
    channel = ipc.getChannel(channelId, ChannelType.Browser);
    // If the channel is still missing, show ends without adding a listener or creating a popup.
    if (channel == null) {
      return;
    }
    final WidgetView widgetView = new WidgetView(ipc, channel);
    // Local copy for the listener, whose own parameter named channel hides this field.
    final Channel closeChannel = channel;
    // Hides the popup once its browser channel is removed.
    ipc.addIPCChannelListener(new IPCChannelAdapter() {
      @Override
      public void onChannelRemoved(Channel channel) {
        boolean typeMatches = channel.getType() == ChannelType.Browser;
        boolean idMatches = channel.getChannelId() == closeChannel.getChannelId();
        if (idMatches && typeMatches) {
          ipc.removeIPCChannelListener(this);
          Platform.runLater(
                  new Runnable() {
                    @Override
                    public void run() {
                      if (popup != null) {
                        popup.hide();
                      }
                      widget.setReady(false);
                    }
                  });
        }
      }
    });

    Platform.runLater(
            new Runnable() {
              @Override
              public void run() {
                Scene fxScene = widget.getScene();
                Window fxWindow = null;
                if (fxScene != null) {
                  fxWindow = fxScene.getWindow();
                }
                if (fxWindow == null) {
                  return;
                }
                // Screen position of the owner widget: its layout offset in the scene, plus the
                // scene's offset in the window, plus the window's position.
                Point2D wcoord = new Point2D(
                        widget.getLayoutX() + fxScene.getX() + fxWindow.getX(),
                        widget.getLayoutY() + fxScene.getY() + fxWindow.getY());
                // For example, window x 100, scene x 8, layout x 20 and bounds.x 50 place the
                // popup at x 178; the int cast truncates fractions.
                int x = (int) (bounds.x + wcoord.getX());
                int y = (int) (bounds.y + wcoord.getY());
                StackPane stackPane = new StackPane();
                stackPane.getChildren().add(widgetView);
                stackPane.setMinWidth(bounds.width);
                stackPane.setMinHeight(bounds.height);
                widget.setReady(true);
                popup = new Popup();
                popup.getContent().add(stackPane);
                popup.setAutoHide(true);
                // A scroll over the owner must still reach it, so its handler disposes the popup.
                popup.setConsumeAutoHidingEvents(false);
                popup.show(fxWindow, x, y);
                // Listeners are added only once the popup is showing; after that, any focus loss
                // or x or y change of the owner window calls dispose.
                fxWindow.focusedProperty().addListener(focusListener);
                fxWindow.xProperty().addListener(positionListener);
                fxWindow.yProperty().addListener(positionListener);
              }
            });
  }

  final class FocusListener implements ChangeListener<Boolean> {
    private PopupView popupView;

    private FocusListener() { popupView = PopupView.this; }

    @Override
    public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue,
                        Boolean newValue) {
      boolean focused = newValue;
      if (!focused) {
        // Only a change to unfocused disposes the popup; regaining focus does nothing.
        popupView.dispose();
      }
    }
  }

  final class PositionListener implements ChangeListener<Number> {
    private PopupView popupView;

    private PositionListener() { popupView = PopupView.this; }

    @Override
    public void changed(ObservableValue<? extends Number> observable, Number oldValue,
                        Number newValue) {
      // Any move of the owner window on either axis disposes the popup rather than moving it,
      // since its screen position was fixed when it was shown.
      popupView.dispose();
    }
  }
}
