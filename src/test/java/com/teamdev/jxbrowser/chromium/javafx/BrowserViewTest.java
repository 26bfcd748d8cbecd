/*
 * Drives a JavaFX BrowserView placed in a real stage between two text fields. The tests check
 * which messages the view sends on the browser's channel and how it reacts to messages posted to
 * it. Each test builds a fresh Browser, reads its IPC and channel reflectively, and waits for the
 * first frame to show the background. Events are fired on the FX thread through fx, and renderer
 * messages go through post, which waits for the IPC, Swing and FX threads so that assertions see
 * the outcome. sent and last read the channel's log of outgoing messages.
 */
package com.teamdev.jxbrowser.chromium.javafx;

import static com.teamdev.jxbrowser.chromium.ViewTests.of;
import static com.teamdev.jxbrowser.chromium.ViewTests.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.EditorCommand;
import com.teamdev.jxbrowser.chromium.KeyFilter;
import com.teamdev.jxbrowser.chromium.internal.ReflectionUtil;
import com.teamdev.jxbrowser.chromium.internal.ipc.Channel;
import com.teamdev.jxbrowser.chromium.internal.ipc.ChannelType;
import com.teamdev.jxbrowser.chromium.internal.ipc.IPC;
import com.teamdev.jxbrowser.chromium.internal.ipc.Renderer;
import com.teamdev.jxbrowser.chromium.internal.ipc.events.ChannelListener;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.*;
import com.teamdev.jxbrowser.chromium.javafx.internal.CursorType;
import com.teamdev.jxbrowser.chromium.javafx.internal.WidgetView;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.event.EventType;
import javafx.geometry.Point2D;
import javafx.scene.Cursor;
import javafx.scene.ImageCursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.BorderPane;
import javafx.stage.Popup;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BrowserViewTest {

  private Browser browser;
  private IPC ipc;
  private Channel channel;
  private BrowserView view;
  private TextField before;
  private TextField after;
  private Stage stage;

  @BeforeAll
  static void startFx() throws Exception {
    // Keeps the FX runtime alive after a test hides its last stage, since every test shares that
    // one runtime.
    Platform.setImplicitExit(false);
    // Platform.startup throws IllegalStateException when the runtime is already running, for
    // example when another test class in the same JVM started it.
    try {
      Platform.startup(new Runnable() {
        public void run() {
        }
      });
    } catch (IllegalStateException started) {
    }
    // The pointer rests in a corner, away from the windows, so no real mouse event comes in.
    new java.awt.Robot().mouseMove(0, 0);
  }

  @BeforeEach
  void show() throws Exception {
    browser = new Browser();
    ipc = (IPC) ReflectionUtil.invokeMethod(browser, "getIPC");
    channel = (Channel) ReflectionUtil.invokeMethod(browser, "getChannel");
    // Scene graph work must happen on the FX thread; fx blocks until the task has run.
    fx(new Runnable() {
      public void run() {
        view = new BrowserView(browser);
        before = new TextField();
        after = new TextField();
        BorderPane root = new BorderPane();
        root.setTop(before);
        // The fields above and below give focus traversal a neighbour on each side of the view,
        // which the focus test relies on.
        root.setCenter(view);
        root.setBottom(after);
        stage = new Stage();
        stage.setScene(new Scene(root, 300, 240));
        stage.show();
        stage.requestFocus();
      }
    });
    // The view counts as ready once its image exists and pixel 5,5 shows the renderer's
    // background.
    waitFor(new Callable<Boolean>() {
      public Boolean call() {
        return view.getImage() != null && pixel(view, 5, 5) == Renderer.BACKGROUND;
      }
    });
  }

  @AfterEach
  void hide() throws Exception {
    fx(new Runnable() {
      public void run() {
        stage.hide();
      }
    });
  }

  @Test
  void showsThePageAndTheMarkOfAPress() throws Exception {
    // A single-slot array lets the anonymous listener store a value; it ends up holding the latest
    // paint message the channel reported.
    final OnPaintMessage[] paint = new OnPaintMessage[1];
    channel.addChannelListener(new ChannelListener() {
      public void onMessageReceived(Message message) {
        paint[0] = message instanceof OnPaintMessage ? (OnPaintMessage) message : paint[0];
      }
    });
    fire(mouse(MouseEvent.MOUSE_PRESSED, 40, 50, false));
    waitFor(new Callable<Boolean>() {
      public Boolean call() throws Exception {
        // Checks both the backing image and a snapshot of the node, so the mark has to reach what
        // is drawn, not only the image. The mark of a press at 40,50 is expected at 42,52.
        return pixel(view, 42, 52) == Renderer.MARK && fx(new Callable<Boolean>() {
          public Boolean call() {
            return view.snapshot(null, null).getPixelReader().getArgb(42, 52) == Renderer.MARK;
          }
        });
      }
    });
    assertEquals(Renderer.BACKGROUND, pixel(view, 60, 70));
    // The same frame at a device scale factor of 2 is drawn at half the size.
    int width = paint[0].getClientWidth();
    int height = paint[0].getClientHeight();
    // Reuses the last frame's client size and memory file, with only the scale set to 2.0.
    post(new OnPaintMessage(0, 0, 0, 0, width, height, 0, 0, width, height,
        paint[0].getMemoryFilePath(), 2.0));
    // At scale 2 the image is drawn at half size, so the mark at 42,52 now shows at 21,26.
    assertEquals(Renderer.MARK, (int) fx(new Callable<Integer>() {
      public Integer call() {
        return view.snapshot(null, null).getPixelReader().getArgb(21, 26);
      }
    }));
  }

  @Test
  void sizeIsSentAsBoundsButNotWhileASideIsZero() throws Exception {
    fx(new Runnable() {
      public void run() {
        // Widening the stage past its 300 width must produce a new SetBoundsMessage.
        stage.setWidth(350);
      }
    });
    waitFor(new Callable<Boolean>() {
      public Boolean call() {
        return last(SetBoundsMessage.class).getBounds().width > 300;
      }
    });
    // The bounds are sent with origin 0,0 and the view's size truncated to int.
    assertEquals(new Rectangle((int) view.getWidth(), (int) view.getHeight()),
        last(SetBoundsMessage.class).getBounds());
    // Counting and resizing happen in the same FX task, so a zero-width resize is shown to add no
    // bounds message at all.
    assertEquals(0, (int) fx(new Callable<Integer>() {
      public Integer call() {
        int count = sent(SetBoundsMessage.class).size();
        view.resize(0, 100);
        return sent(SetBoundsMessage.class).size() - count;
      }
    }));
  }

  @Test
  void mouseEventsAreForwardedAndAPressTakesFocus() throws Exception {
    fire(mouse(MouseEvent.MOUSE_PRESSED, 20, 30, true));
    ForwardMouseMessage press = last(ForwardMouseMessage.class);
    // 501 is a press, and button 1 is PRIMARY in MouseButtonType. 64 | 1024 combines the shift and
    // left-button masks from KeyModifiers.
    assertEquals(Arrays.asList(501, 20, 30, 1, 1, 64 | 1024), Arrays.asList(press.getEventType(),
        press.getX(), press.getY(), press.getButton(), press.getClickCount(), press.getModifiers()));
    // A press also moves scene focus to the view.
    assertSame(view, stage.getScene().getFocusOwner());
    fire(mouse(MouseEvent.MOUSE_RELEASED, 1, 1, false), mouse(MouseEvent.MOUSE_MOVED, 1, 1, false),
        mouse(MouseEvent.MOUSE_ENTERED, 1, 1, false), mouse(MouseEvent.MOUSE_EXITED, 1, 1, false),
        mouse(MouseEvent.MOUSE_DRAGGED, 1, 1, false));
    List<Integer> types = new ArrayList<Integer>();
    for (ForwardMouseMessage message : sent(ForwardMouseMessage.class)) {
      types.add(message.getEventType());
    }
    // Covers the whole log: the earlier press plus the five events fired here. Released, moved,
    // entered, exited and dragged arrive as the AWT ids 502 to 506, in firing order.
    assertEquals(Arrays.asList(501, 502, 503, 504, 505, 506), types);
  }

  @Test
  void keysAreForwarded() throws Exception {
    fire(key(KeyEvent.KEY_PRESSED, KeyEvent.CHAR_UNDEFINED, KeyCode.A),
        key(KeyEvent.KEY_TYPED, "a", KeyCode.UNDEFINED),
        key(KeyEvent.KEY_RELEASED, KeyEvent.CHAR_UNDEFINED, KeyCode.A),
        key(KeyEvent.KEY_PRESSED, KeyEvent.CHAR_UNDEFINED, KeyCode.ENTER));
    List<ForwardKeyboardMessage> keys = sent(ForwardKeyboardMessage.class);
    assertEquals(4, keys.size());
    // Pressed, typed and released become 401, 400 and 402 as in KeyEventType. A keeps code 65,
    // while Enter becomes 13 (0x0D) through the KeyCodes table.
    assertEquals(Arrays.asList(401, 65, 400, (int) 'a', 402, 65, 401, 13), Arrays.asList(
        keys.get(0).getEventType(), keys.get(0).getNativeKeyCode(), keys.get(1).getEventType(),
        (int) keys.get(1).getKeyChar(), keys.get(2).getEventType(),
        keys.get(2).getNativeKeyCode(), keys.get(3).getEventType(),
        keys.get(3).getNativeKeyCode()));
  }

  @Test
  void keyRules() throws Exception {
    // A typed tab goes only right after a Tab press.
    fire(key(KeyEvent.KEY_TYPED, "\t", KeyCode.UNDEFINED));
    // A typed tab with no Tab press before it is dropped.
    assertEquals(0, sent(ForwardKeyboardMessage.class).size());
    fire(key(KeyEvent.KEY_PRESSED, KeyEvent.CHAR_UNDEFINED, KeyCode.TAB),
        key(KeyEvent.KEY_TYPED, "\t", KeyCode.UNDEFINED));
    assertEquals(400, last(ForwardKeyboardMessage.class).getEventType());
    assertEquals('\t', last(ForwardKeyboardMessage.class).getKeyChar());
    // A filter that returns true stops the event.
    view.setKeyFilter(new KeyFilter<KeyEvent>() {
      public boolean filter(KeyEvent event) {
        return event.getCode() == KeyCode.B;
      }
    });
    fire(key(KeyEvent.KEY_PRESSED, KeyEvent.CHAR_UNDEFINED, KeyCode.B),
        key(KeyEvent.KEY_PRESSED, KeyEvent.CHAR_UNDEFINED, KeyCode.C));
    // B is filtered out, so only C's press joins the two tab messages, for three in all. 67 is C's
    // code, which KeyCodes passes through unchanged.
    assertEquals(3, sent(ForwardKeyboardMessage.class).size());
    assertEquals(67, last(ForwardKeyboardMessage.class).getNativeKeyCode());
  }

  @Test
  void scrollIsForwardedAsWheel() throws Exception {
    fire(scroll(40));
    ForwardMouseWheelMessage wheel = last(ForwardMouseWheelMessage.class);
    assertEquals(0x21, wheel.getEventType());
    assertEquals(3, wheel.getWheelDelta());
  }

  @Test
  void focusIsReportedAndTakeFocusMovesIt() throws Exception {
    fx(new Runnable() {
      public void run() {
        view.requestFocus();
      }
    });
    // Focusing the view sends one FocusMessage. The page then giving focus away with false moves
    // focus to the field below and sends an UnfocusMessage; with true it moves to the field above.
    waitFor(sentCount(FocusMessage.class, 1));
    channel.post(new OnTakeFocusMessage(0, false));
    waitFor(focusOwnerIs(after));
    waitFor(sentCount(UnfocusMessage.class, 1));
    fx(new Runnable() {
      public void run() {
        view.requestFocus();
      }
    });
    waitFor(sentCount(FocusMessage.class, 2));
    channel.post(new OnTakeFocusMessage(0, true));
    waitFor(focusOwnerIs(before));
  }

  @Test
  void cursorFollowsThePage() throws Exception {
    post(new OnCursorChangeMessage(0, CursorType.TypeHand.ordinal(), null, 0, 0));
    // A known cursor type maps to its JavaFX cursor, while an unknown ordinal such as 999 falls
    // back to DEFAULT.
    assertEquals(Cursor.HAND, view.getCursor());
    post(new OnCursorChangeMessage(0, 999, null, 0, 0));
    assertEquals(Cursor.DEFAULT, view.getCursor());
    byte[] bgra = {0, 0, (byte) 255, (byte) 255, 0, 0, (byte) 255, (byte) 255};
    // A custom cursor carries its own pixels with width and height, here 2 by 1, and becomes an
    // ImageCursor.
    post(new OnCursorChangeMessage(0, CursorType.TypeCustom.ordinal(), bgra, 2, 1));
    ImageCursor cursor = (ImageCursor) view.getCursor();
    assertEquals(0xFFFF0000, cursor.getImage().getPixelReader().getArgb(1, 0));
  }

  @Test
  void tooltipIsSetAndCleared() throws Exception {
    post(new OnTooltipChangeMessage(0, "Hint"));
    assertEquals("Hint", tooltip().getText());
    // An empty text removes the tooltip rather than showing an empty one.
    post(new OnTooltipChangeMessage(0, ""));
    assertNull(tooltip());
  }

  @Test
  void popupShowsItsPageAndClosesOnScroll() throws Exception {
    // A fresh browser channel serves as the popup's page; showPopup asks the view to open it and
    // waits until it paints.
    Channel popupChannel = ipc.createChannel(ChannelType.Browser);
    Popup popup = showPopup(popupChannel);
    // Scrolling the page closes both the popup and its channel.
    fire(scroll(40));
    waitFor(closed(popupChannel, popup));
  }

  @Test
  void popupHoldsEnterBackAndClosesOnMoveRemovalAndFocusLoss() throws Exception {
    final Channel moved = ipc.createChannel(ChannelType.Browser);
    Popup popup = showPopup(moved);
    // While a popup is open, a typed Enter is held back from the page.
    fire(key(KeyEvent.KEY_TYPED, "\r", KeyCode.UNDEFINED));
    assertEquals(0, sent(ForwardKeyboardMessage.class).size());
    fx(new Runnable() {
      public void run() {
        // Moving the owning window closes the popup.
        stage.setX(stage.getX() + 10);
      }
    });
    waitFor(closed(moved, popup));
    // settle lets the close finish on every thread, so the next Enter reaches the page.
    settle();
    fire(key(KeyEvent.KEY_TYPED, "\r", KeyCode.UNDEFINED));
    assertEquals(1, sent(ForwardKeyboardMessage.class).size());

    Channel removed = ipc.createChannel(ChannelType.Browser);
    popup = showPopup(removed);
    // Removing the popup's channel from the IPC also closes the popup.
    ipc.removeChannel(removed);
    waitFor(closed(removed, popup));

    Channel unfocused = ipc.createChannel(ChannelType.Browser);
    popup = showPopup(unfocused);
    fx(new Runnable() {
      public void run() {
        Stage other = new Stage();
        other.setScene(new Scene(new TextField()));
        // Focus moving to another window closes the popup.
        other.show();
        other.requestFocus();
      }
    });
    waitFor(closed(unfocused, popup));
  }

  @Test
  void pageDragGoesOutAndComesBackIn() throws Exception {
    // The page reports a drag carrying a URL, text and HTML, and the drop at the end must carry
    // all three back.
    post(new OnStartDraggingMessage(0, "http://example.com/", "Example", "Text", "<b>Text</b>", ""));
    final Point2D[] path = new Point2D[3];
    fx(new Runnable() {
      public void run() {
        path[0] = view.localToScreen(50, 50);
        path[1] = after.localToScreen(150, 10);
        path[2] = view.localToScreen(150, 100);
      }
    });
    // Out of the page, over the field below it and back in: the drag leaves and enters again.
    java.awt.Robot robot = new java.awt.Robot();
    // A 50 ms delay between robot actions gives AWT time to recognize the gesture and deliver drag
    // enter, over and exit events.
    robot.setAutoDelay(50);
    robot.mouseMove((int) path[0].getX(), (int) path[0].getY());
    robot.mousePress(java.awt.event.InputEvent.BUTTON1_DOWN_MASK);
    for (Point2D to : path) {
      for (int i = 0; i < 10; i++) {
        // Ten small steps at each point give each boundary crossing several moves.
        robot.mouseMove((int) to.getX() + i, (int) to.getY() + i);
      }
    }
    robot.mouseRelease(java.awt.event.InputEvent.BUTTON1_DOWN_MASK);
    // Returns the pointer to the corner so later tests see no stray mouse events.
    robot.mouseMove(0, 0);
    waitFor(sentCount(DragEndedMessage.class, 1));
    List<DragTargetMessage.Flag> flags = new ArrayList<DragTargetMessage.Flag>();
    for (DragTargetMessage message : sent(DragTargetMessage.class)) {
      if (!flags.contains(message.getFlag())) {
        flags.add(message.getFlag());
      }
    }
    // Every flag must appear, in declaration order of first appearance, and the last message must
    // be the drop with the page's data.
    assertEquals(Arrays.asList(DragTargetMessage.Flag.values()), flags);
    DragTargetMessage drop = last(DragTargetMessage.class);
    assertEquals(DragTargetMessage.Flag.DragTargetDrop, drop.getFlag());
    assertEquals(Arrays.asList("http://example.com/", "Text", "<b>Text</b>"),
        Arrays.asList(drop.getURL(), drop.getText(), drop.getHTML()));
  }

  @Test
  void renderViewGoneAndChannelRemovalDetachInput() throws Exception {
    // The view's handlers change on the FX thread only: a render view that goes while an FX task
    // runs leaves that task's input attached.
    final CountDownLatch handled = new CountDownLatch(1);
    channel.addChannelListener(new ChannelListener() {
      public void onMessageReceived(Message message) {
        handled.countDown();
      }
    });
    // The gone message is handled while this FX task blocks, yet the press fired in the same task
    // still goes out as the first mouse message.
    assertTrue(fx(new Callable<Boolean>() {
      public Boolean call() throws Exception {
        channel.post(new OnRenderViewGoneMessage(0));
        boolean done = handled.await(10, TimeUnit.SECONDS);
        Event.fireEvent(view, mouse(MouseEvent.MOUSE_PRESSED, 5, 5, false));
        return done;
      }
    }));
    assertEquals(1, sent(ForwardMouseMessage.class).size());
    // After settling, the detach has reached the FX thread, so the next press sends nothing.
    settle();
    fire(mouse(MouseEvent.MOUSE_PRESSED, 5, 5, false));
    assertEquals(1, sent(ForwardMouseMessage.class).size());
    // A newly created render view attaches input again.
    post(new OnRenderViewCreatedMessage(0));
    fire(mouse(MouseEvent.MOUSE_PRESSED, 5, 5, false));
    assertEquals(2, sent(ForwardMouseMessage.class).size());
    // Removing the channel detaches input, even after settling.
    ipc.removeChannel(channel);
    settle();
    fire(mouse(MouseEvent.MOUSE_PRESSED, 5, 5, false));
    assertEquals(2, sent(ForwardMouseMessage.class).size());
  }

  @Test
  void pluginParentIsAnsweredWithTheWindowHandle() throws Exception {
    post(new OnGetParentForWindowlessPluginMessage(0));
    waitFor(sentCount(OnGetParentForWindowlessPluginMessage.class, 1));
    // The reply goes out as the same message type and carries a non-zero handle while the view
    // sits in a shown window.
    assertTrue(last(OnGetParentForWindowlessPluginMessage.class).getHandle() != 0);
    // A view outside any window answers 0.
    fx(new Runnable() {
      public void run() {
        ((BorderPane) view.getParent()).setCenter(null);
      }
    });
    post(new OnGetParentForWindowlessPluginMessage(0));
    waitFor(sentCount(OnGetParentForWindowlessPluginMessage.class, 2));
    assertEquals(0, last(OnGetParentForWindowlessPluginMessage.class).getHandle());
  }

  @Test
  void disposingTheBrowserDisposesTheView() throws Exception {
    // The view's channel listener is the single IPC listener here, and disposing the browser
    // removes it.
    assertEquals(1, ipc.getIPCChannelListeners().size());
    browser.dispose();
    assertEquals(0, ipc.getIPCChannelListeners().size());
  }

  @Test
  void commandShortcutsRunEditorCommandsOnMac() throws Exception {
    // The Mac behavior is fixed when the view is created, so os.name is switched only while a new
    // view is built, then restored.
    String os = System.getProperty("os.name");
    System.setProperty("os.name", "Mac OS X");
    try {
      fx(new Runnable() {
        public void run() {
          view = new BrowserView(browser);
          ((BorderPane) stage.getScene().getRoot()).setCenter(view);
        }
      });
    } finally {
      System.setProperty("os.name", os);
    }
    // Meta+C must run COPY, while plain V, without the modifier, must run nothing; the command
    // list then holds COPY alone.
    fire(new KeyEvent(KeyEvent.KEY_PRESSED, KeyEvent.CHAR_UNDEFINED, "", KeyCode.C, false, false,
        false, true), key(KeyEvent.KEY_PRESSED, KeyEvent.CHAR_UNDEFINED, KeyCode.V));
    assertEquals(Arrays.asList(EditorCommand.COPY), browser.getExecutedCommands());
  }

  private Popup showPopup(Channel popupChannel) throws Exception {
    // Asks the view to show the popup's page at 10,20, sized 120 by 80.
    channel.post(new OnShowPopupWidgetMessage(0, popupChannel.getChannelId(),
        new Rectangle(10, 20, 120, 80)));
    final Popup[] popup = new Popup[1];
    waitFor(new Callable<Boolean>() {
      public Boolean call() throws Exception {
        // Copies the window list on the FX thread, which owns it.
        for (Window window : fx(new Callable<List<Window>>() {
          public List<Window> call() {
            return new ArrayList<Window>(Window.getWindows());
          }
        })) {
          if (window instanceof Popup && window.isShowing()) {
            popup[0] = (Popup) window;
          }
        }
        return popup[0] != null;
      }
    });
    // The popup's first content node is a parent whose first child is the popup's own view.
    final WidgetView popupView = (WidgetView) ((javafx.scene.Parent) popup[0].getContent().get(0))
        .getChildrenUnmodifiable().get(0);
    waitFor(new Callable<Boolean>() {
      public Boolean call() {
        return popupView.getImage() != null && pixel(popupView, 5, 5) == Renderer.BACKGROUND;
      }
    });
    return popup[0];
  }

  // helpers

  private static int pixel(WidgetView view, int x, int y) {
    return view.getImage().getPixelReader().getArgb(x, y);
  }

  private Tooltip tooltip() {
    // Tooltip.install stores the tooltip in the node's properties under this key, so this returns
    // null when no tooltip is installed.
    return (Tooltip) view.getProperties().get("javafx.scene.control.Tooltip");
  }

  private Callable<Boolean> sentCount(final Class<? extends Message> type, final int count) {
    return new Callable<Boolean>() {
      public Boolean call() {
        return sent(type).size() == count;
      }
    };
  }

  private static Callable<Boolean> closed(final Channel popupChannel, final Popup popup) {
    return new Callable<Boolean>() {
      public Boolean call() {
        return popupChannel.isClosed() && !popup.isShowing();
      }
    };
  }

  private Callable<Boolean> focusOwnerIs(final Node node) {
    return new Callable<Boolean>() {
      public Boolean call() {
        return stage.getScene().getFocusOwner() == node;
      }
    };
  }

  private MouseEvent mouse(EventType<MouseEvent> type, double x, double y, boolean shift) {
    // Pressed and dragged events report the primary button as held down; the other types report no
    // button down.
    boolean primary = type == MouseEvent.MOUSE_PRESSED || type == MouseEvent.MOUSE_DRAGGED;
    // Scene coordinates are derived from the view-local ones, so the view sees consistent
    // positions.
    Point2D scene = view.localToScene(x, y);
    return new MouseEvent(type, scene.getX(), scene.getY(), x, y, MouseButton.PRIMARY, 1, shift, false, false, false,
        primary, false, false, false, false, false, null);
  }

  private static KeyEvent key(EventType<KeyEvent> type, String character, KeyCode code) {
    return new KeyEvent(type, character, "", code, false, false, false, false);
  }

  private static ScrollEvent scroll(double deltaY) {
    return new ScrollEvent(ScrollEvent.SCROLL, 5, 5, 5, 5, false, false, false, false, false,
        false, 0, deltaY, 0, deltaY, ScrollEvent.HorizontalTextScrollUnits.NONE, 0,
        ScrollEvent.VerticalTextScrollUnits.NONE, 0, 0, null);
  }

  private void fire(final Event... events) throws Exception {
    fx(new Runnable() {
      public void run() {
        for (Event event : events) {
          // Fired straight at the view, so neither hit testing nor focus decides who gets it.
          Event.fireEvent(view, event);
        }
      }
    });
  }

  /** Posts a renderer message and waits until the view has handled it on every thread. */
  private void post(Message message) throws Exception {
    // Counts down on the first message the channel reports. The await result isn't checked, so a
    // timeout simply moves on after 10 seconds.
    final CountDownLatch handled = new CountDownLatch(1);
    channel.addChannelListener(new ChannelListener() {
      public void onMessageReceived(Message message) {
        handled.countDown();
      }
    });
    channel.post(message);
    handled.await(10, TimeUnit.SECONDS);
    // The empty Swing and then FX tasks act as barriers: once they return, any work the view
    // queued on those threads before them has run.
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
      }
    });
    fx(new Runnable() {
      public void run() {
      }
    });
  }

  /** Lets the IPC, Swing and FX threads catch up; the view ignores the message. */
  private void settle() throws Exception {
    post(new FocusMessage(0));
  }

  private <T extends Message> List<T> sent(Class<T> type) {
    return of(channel.getSentMessages(), type);
  }

  private <T extends Message> T last(Class<T> type) {
    List<T> messages = sent(type);
    // Throws IndexOutOfBoundsException when no message of that type was sent.
    return messages.get(messages.size() - 1);
  }

  private static <T> T fx(Callable<T> task) throws Exception {
    FutureTask<T> future = new FutureTask<T>(task);
    Platform.runLater(future);
    // Waits up to 10 seconds. An exception from the task arrives wrapped in ExecutionException,
    // and running out of time throws TimeoutException.
    return future.get(10, TimeUnit.SECONDS);
  }

  private static void fx(Runnable task) throws Exception {
    FutureTask<Void> future = new FutureTask<Void>(task, null);
    Platform.runLater(future);
    future.get(10, TimeUnit.SECONDS);
  }
}
